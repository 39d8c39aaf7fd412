/*
 * Reads the lock's stored event history over BLE. exec sends a read request once, then keeps
 * reading replies. handleResponse turns each reply into an event and collects it through
 * pushEvent, until a reply with time -1 and no keyId ends the loop with an empty
 * KeyCommandResponse. The collected events are then read through getEvents.
 */
package com.jallebex.bluetoothcontroller.KeyCommand;

import android.content.Context;
import android.location.Location;

import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.Lock;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyFetchEventsCommand extends KeyCommand {
    private static final String TAG = "KeyFetchEventsCommand";
    private static final boolean DEBUG_ENABLED = false;

    public KeyFetchEventsCommand(final Context context,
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
                eKeyCommand.fetch_events, bleInterface);
    }

    @Override
    public String getRequestString() { // format the command object...
        try {
            JSONObject jsonRequest = new JSONObject();
            // The request is {"read":null}; exec compares each reply against this string to skip
            // the echo.
            jsonRequest.put("read", JSONObject.NULL);
            return jsonRequest.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the base list unchanged, which is null when no event reply was collected.
     */
    @Override
    public ArrayList<Event> getEvents() {
        return super.getEvents();
    }

    @Override
    public KeyCommandResponse exec() {
        mBLEInterface.sendEncryptedData(getRequestString());

        KeyCommandResponse keyResponse = null;
        // The counter is shared by all loop passes and never reset; after ten extra empty waits,
        // the next empty waitData ends exec with null.
        int timeout = 10;
        // keep reading events until the end-of-history marker arrives
        while(keyResponse == null) {

        String responseString = mBLEInterface.waitData();
            while (responseString == null && timeout-- > 0) {
                responseString = mBLEInterface.waitData();
            }

            if (responseString == null) {
                // exit out right away
                return null;
            }

            while (responseString != null && responseString.equals(getRequestString())) {
                responseString = mBLEInterface.waitData();
            }
            if (responseString == null) { // none came after the echo: wait again while the timeout lasts
                continue;
            }

            try {
                JSONObject jsonObject = new JSONObject(responseString);
                // handleResponse returns null for ordinary events and for malformed replies, so
                // only the end marker stops the loop.
                keyResponse = handleResponse(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return keyResponse;
    }

    // Returns a response only for the end-of-history marker (time -1, no keyId); events are collected.
    @Override
    public KeyCommandResponse handleResponse(final JSONObject responseObject) {
        // Replies without event or time are skipped; a time other than -1 without a keyId is also
        // skipped.
        try {
            JSONObject event = responseObject.getJSONObject("event");
            if(event.has("time")) { // sanity..
                long time = event.getLong("time");
                if(!event.has("keyId")) {
                    if (time == -1) {
                        return new KeyCommandResponse();
                    }
                } else {
                    // The event is built from the reply's own fields, not from this command's key
                    // id, lock or timestamp.
                    pushEvent(new Event(event));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
