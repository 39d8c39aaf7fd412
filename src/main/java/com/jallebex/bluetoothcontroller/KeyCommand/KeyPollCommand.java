/*
 * Polls a lock over BLE for its state and turns the lock's JSON answer into a KeyCommandResponse.
 * The constructor saves the lock's serial and puts Lock.DEFAULT_SERIAL on mLock, so the first poll
 * is made with the default serial. If the lock answers UNAUTHORIZED, handleResponse calls
 * handleOriginalSerial, which restores the saved serial, sends the request again and reads a new
 * answer. The answer then updates the shared Lock (commissioned flag, serial, validity) and fills
 * the response with version, position or an error message. A TIME_OUT state also pushes a
 * comms-error event.
 */
package com.jallebex.bluetoothcontroller.KeyCommand;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;

import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.R;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.Lock;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyPollCommand extends KeyCommand {

    // Serial of the lock before it is replaced by the poll serial.
    private final int mOriginalSerial;

    public KeyPollCommand(final Context context,
                          final String keyId,
                          Lock sogLock,
                          long timestamp,
                          Location location,
                          BLE_Interface bleInterface) {
        super(context, keyId, sogLock, location, timestamp, eKeyCommand.poll, bleInterface);
        // Must be read before the next line overwrites it; this field is the only copy that
        // handleOriginalSerial can restore.
        mOriginalSerial = mLock.getSerial();
        // mLock keeps the default serial unless an UNAUTHORIZED answer leads to
        // handleOriginalSerial or an answer carries a different serial.
        mLock.setSerial(Lock.DEFAULT_SERIAL);
    }


    // After an unauthorized response, restore the original serial and poll again,
    // skipping any echo of our own request.
    private LockResponse handleOriginalSerial() {
        mLock.setSerial(mOriginalSerial);
        // Sends the request again after the serial is restored, then reads answers from the same
        // BLE interface.
        mBLEInterface.sendEncryptedData(getRequestString());
        String lockResponse = mBLEInterface.waitData();
        // Discards each received string that equals the request just sent; the loop stops on the
        // first different string or on null.
        while (lockResponse != null && lockResponse.equals(getRequestString()))
            lockResponse = mBLEInterface.waitData();
        if (lockResponse == null) // no answer in time
            return null;

        // A malformed JSON answer leaves response null, which handleResponse treats the same as no
        // answer.
        LockResponse response = null;
        try {
            response = new LockResponse(new JSONObject(lockResponse));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    public KeyCommandResponse handleResponse(JSONObject response) {
        KeyCommandResponse commandResponse = new KeyCommandResponse();
        LockResponse lockResponse = new LockResponse(response);

        // Without a state the answer is unusable, so only the controller comms error is returned;
        // version and commissioned are not applied.
        if (lockResponse.state == null) {
            commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_controller_comms_error), Color.RED);
            return commandResponse;
        }

        // Version and commissioned may not be a part of the response
        //  Either update our Lock commission status or add the version to the KeyCommandResponse
        if (lockResponse.version != null)
            commandResponse.setLockVersion(lockResponse.version);
        if (lockResponse.commissioned != null)
            mLock.setCommissioned(lockResponse.commissioned);

        // Version and commissioned were taken from the first answer; after this the replacement
        // answer supplies only serial and state.
        if (lockResponse.state.equals(eLockStates.UNAUTHORIZED.name()))
            lockResponse = handleOriginalSerial();
        // The response returned here may hold a version but has no position and no message.
        if (lockResponse == null) // no usable answer with the original serial
            return commandResponse;

        // Update the serial if needed.
        if (null != lockResponse.serial) {
            // Only a differing serial is written back through updateSerial; it is compared with
            // the serial now on mLock, which is the default one unless the original was restored.
            if (lockResponse.serial != mLock.getSerial())
                mLock.updateSerial(lockResponse.serial);
        }

        // State names that match no case fall to default and leave the response without position
        // or message; UNAUTHORIZED here means the retry with the original serial was refused as
        // well.
        switch (eLockStates.getValueOf(lockResponse.state)) {
            case LOCKED:
                commandResponse.setLockPosition(KeyCommandResponse.eLockPosition.LOCKED);
                break;
            case UNLOCKED:
                commandResponse.setLockPosition(KeyCommandResponse.eLockPosition.UNLOCKED);
                break;
            case UNAUTHORIZED:
                commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_unauthorized), Color.RED);
                break;
            case TIME_OUT:
                // Logs the comms error as an event, then marks the lock invalid so it is not
                // treated as usable.
                pushEvent(new Event(mKeyId, mTimestamp, mLock, mLocation, Event.EVENT_LOCK_COMMS_ERROR));
                commandResponse.setResponseMessage(mContext.getResources().getString(R.string.lock_msg_comms_error), Color.RED);
                mLock.setValid(false);
                break;
            default:
                break;
        }

        return commandResponse;
    }
}
