/*
 * Sends an open command for one lock over BLE and turns the lock's JSON reply into a status
 * message, colour and lock position, recording events for each outcome. The inherited exec sends
 * the request built from mLock's serial and the open command, then passes the parsed reply to
 * handleResponse here. handleResponse syncs rfId, commissioned flag and validity into the shared
 * Lock object. On an UNAUTHORIZED answer with pending latch replacements, it re-sends the open
 * under each replacement serial before choosing the outcome.
 */
package com.jallebex.bluetoothcontroller.KeyCommand;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.R;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.Lock;
import com.jallebex.bluetoothcontroller.SoG.LockCache;
import com.jallebex.bluetoothcontroller.SoG.Transaction;
import com.jallebex.bluetoothcontroller.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyOpenCommand extends KeyCommand {
    public KeyOpenCommand(final Context context,
                             final String keyId,
                             final Lock sogLock,
                             final long time,
                             final Location passLocation,
                             BLE_Interface bleInterface) {

        super(context,
                keyId,
                sogLock,
                passLocation,
                time,
                eKeyCommand.open, bleInterface);
    }

    // Retries the open with the serial of each pending latch replacement until one unlocks.
    private LockResponse handleLatchReplacement() {
        // handleResponse calls this only after checking that this list is non-null and non-empty.
        ArrayList<Lock> latchReplacements = LockCache.getInstance().getLatchReplacements();
        // The UNAUTHORIZED fallback means an empty list reports the same outcome the lock already
        // gave.
        LockResponse lockResponse = new LockResponse();
        if(latchReplacements.isEmpty()){
            return lockResponse;
        }
        // getRequestString reads mLock's serial, so each attempt temporarily rewrites it and the
        // original is restored when none unlocks.
        int originalSerial = mLock.getSerial();

        for(Lock lock : latchReplacements){
            for(Transaction transaction : lock.getTransactions()){
                // Each matching transaction triggers one attempt with the serial of the lock that
                // owns it.
                if(transaction.getOperation().equals("LATCH_REPLACEMENT")){
                    mLock.setSerial(lock.getSerial());

                    // Replies are parsed here rather than passed to handleResponse, so attempts
                    // push no events of their own.
                    mBLEInterface.sendEncryptedData(getRequestString());
                    String responseString = mBLEInterface.waitData();
                    while (responseString != null && responseString.equals(getRequestString())) {
                        responseString = mBLEInterface.waitData();
                    }
                    if (responseString == null) { // no answer in time: this replacement failed
                        continue;
                    }

                    // A parse failure leaves lockResponse at its previous value, the UNAUTHORIZED
                    // fallback on the first attempt.
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        lockResponse = new LockResponse(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only UNLOCKED counts as success here; updateSerial then keeps the
                    // replacement serial on mLock, for example 205 instead of the original 100.
                    if(lockResponse.state.equals(eLockStates.UNLOCKED.name())){
                        mLock.updateSerial(lock.getSerial());
                        return lockResponse;
                    } else {
                         try {
                             // Waits one second after any answer other than UNLOCKED before the
                             // next candidate.
                             Thread.sleep(1000);
                         } catch (InterruptedException e) {
                             e.printStackTrace();
                         }
                    }
                }
            }
        }

        mLock.setSerial(originalSerial); // no replacement unlocked: the lock keeps its own serial
        return lockResponse;
    }

    /**
     * Called by exec with the parsed reply. TAG_RECHECK and the commissioning and poll states
     * match no case, so they leave the message null, the colour cyan and push no event.
     */
    public KeyCommandResponse handleResponse(final JSONObject responseObject) {

        final KeyCommandResponse commandResponse = new KeyCommandResponse();

        // rfId is only non-null for a non-zero value in the reply, so zero never replaces the
        // stored one.
        LockResponse lockResponse = new LockResponse(responseObject);
        if(lockResponse.rfId != null) {
            mLock.setRfId(lockResponse.rfId);
        }

        if(lockResponse.state == null) { // no usable state from the controller
            // A missing lock object or state lands here; the lock is marked invalid before any
            // latch-replacement attempt.
            commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_controller_comms_error), Color.RED);
            final Event event = new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_FAILED_AUTHORIZED_OPENING_LOCK_IN_UNKNOWN_STATE);
            pushEvent(event);

            mLock.setValid(false);

            return commandResponse;
        }

        // commissioned is null when the comm key was missing, and then the stored flag is kept.
        if(lockResponse.commissioned != null) {
            mLock.setCommissioned(lockResponse.commissioned); // synch in any secondary information the lock may send us when it responds.
        }

        // The replacement result replaces lockResponse, so the switch reports the last attempt's
        // state or the UNAUTHORIZED fallback.
        if(lockResponse.state.equals(eLockStates.UNAUTHORIZED.name()) &&
                LockCache.getInstance().getLatchReplacements() != null &&
                !LockCache.getInstance().getLatchReplacements().isEmpty()){
            lockResponse = handleLatchReplacement();
        }

        Event event = null;
        // Unrecognised or null names map to UNKNOWN instead of throwing.
        switch (eLockStates.getValueOf(lockResponse.state)) {
            case UNKNOWN:  // something else
                event = new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_FAILED_AUTHORIZED_OPENING_LOCK_IN_UNKNOWN_STATE);
                commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_unlock_fail), Color.RED);
                break;

            case TIME_OUT:
                event = new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_LOCK_COMMS_ERROR);
                commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_comms_error), Color.RED);
                mLock.setValid(false);
                break;

            case TAG:
                event = new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_NO_RF_TAG_FOUND_DURING_UNLOCKING);
                commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_latch_fault), Color.RED);
                break;

             case UNAUTHORIZED:
                event = new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_UNAUTHORIZED_ATTEMPTED_UNLOCKING);
                commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_unauthorized), Color.RED);
                break;

            // A lock still locked after an open is a failure, but the position is still reported
            // as LOCKED.
            case LOCKED:
                event = new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_FAILED_AUTHORIZED_OPENING_LOCK_IN_LOCKED_STATE);
                commandResponse.setLockPosition(KeyCommandResponse.eLockPosition.LOCKED);
                commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_unlock_fail), Color.RED);
                break;


            case UNLOCKED:
                event = new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_SUCCESSFULL_AUTHORIZED_UNLOCKING);

                // With mTimestamp at 1000, the unlocking event gets 1000 and the discovery event
                // 1001, yet the discovery event is pushed first.
                if (!mLock.isCommissioned()) {    // this handles the 'discoveredLock' case
                    if(Utils.compareLocationTimeToNow(mLocation, 30)) {
                        pushEvent(new Event(mKeyId, mTimestamp++, mLock, mLocation, Event.EVENT_UNCOMMISSIONED_LOCK_DISCOVERED));
                        commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_discoveredLock_unlock), Color.GREEN);
                    } else {
                        commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_unCommissioned_unlock), Color.GREEN);
                    }
                } else { // we are setup and do not need an extra event.
                    commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_authorized_unlock), Color.GREEN);
                }
                // The position is set to UNLOCKED on every unlocked path, commissioned or not.
                commandResponse.setLockPosition(KeyCommandResponse.eLockPosition.UNLOCKED);
                break;
        }

        // pushEvent ignores null, which covers states that match no case.
        pushEvent(event);

        return commandResponse;
    }


}
