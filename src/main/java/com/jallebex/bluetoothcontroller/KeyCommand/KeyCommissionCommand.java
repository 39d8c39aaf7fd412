/*
 * Sends a commissioning command to a lock and records whether it worked. The constructor maps open
 * to comm_open and every other command to comm_close, so the inherited getRequestString sends one
 * of these two. exec passes the reply to handleResponse here, which sets the shared Lock's
 * commissioned flag and pushes one success or failure event. Any parsing problem is caught, and
 * the caller then gets a response with no message.
 */
package com.jallebex.bluetoothcontroller.KeyCommand;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.R;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.Lock;

import org.json.JSONObject;

public class KeyCommissionCommand extends KeyCommand {

    public KeyCommissionCommand(final Context context,
                             final String keyId,
                             final Lock sogLock,
                             final long time,
                             final Location passLocation,
                             eKeyCommand keyCommand,
                             BLE_Interface bleInterface) {
        // Close, unknown or any other non-open command all become comm_close.
        super(context,
                keyId,
                sogLock,
                passLocation,
                time,
                keyCommand == eKeyCommand.open ? eKeyCommand.comm_open : eKeyCommand.comm_close,
                bleInterface);
    }

    @Override // This is a response from the controller to a Open or Close command.
    public KeyCommandResponse handleResponse(final JSONObject responseObject) {

        KeyCommandResponse commandResponse = new KeyCommandResponse();


        try {   // wrap all the exceptions here, including unknown state names
            JSONObject lock = responseObject.getJSONObject("lock");
            // getString throws instead of returning null when the key is missing, so a missing
            // lock or state reaches the catch and produces no event.
            final String stateName = lock.getString("state");
            if (stateName == null) {
                return null;
            }

            // valueOf throws on an unrecognised name, unlike getValueOf; the catch absorbs it, so
            // an unknown state leaves mLock unchanged and pushes no event.
            switch (eLockStates.valueOf(stateName)) {
                case COMM_SUCCESS_LOCKED:
                    // mTimestamp is not incremented because this method pushes at most one event.
                    pushEvent(new Event(mKeyId, mTimestamp, mLock, mLocation, Event.EVENT_SUCCESSFULL_COMMISSIONING_OF_LOCK));
                    mLock.setCommissioned(true);
                    commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_commission_success_lock), Color.GREEN);
                    break;

                case COMM_SUCCESS_UNLOCKED:
                    pushEvent(new Event(mKeyId, mTimestamp, mLock, mLocation, Event.EVENT_SUCCESSFULL_COMMISSIONING_OF_LOCK));
                    mLock.setCommissioned(true);
                    commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_commission_success_unlock), Color.GREEN);
                    break;

                // Any recognised state other than the two success states counts as failure and
                // clears the commissioned flag.
                default:
                    pushEvent(new Event(mKeyId, mTimestamp, mLock, mLocation, Event.EVENT_FAILED_COMMISSIONING_OF_LOCK));
                    mLock.setCommissioned(false);
                    commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_commission_error), Color.RED);
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return commandResponse;
    }
}
