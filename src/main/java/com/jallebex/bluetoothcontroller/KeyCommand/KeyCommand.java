/*
 * Base for key commands sent to a lock over BLE. It holds the context, key id, location, starting
 * timestamp, BLE link and shared Lock that subclasses use, and it drives one request and reply
 * exchange. exec sends getRequestString encrypted, skips replies equal to the request (the echo),
 * parses the next reply as JSON and hands it to the subclass's handleResponse. LockResponse
 * decodes the common reply fields, and the enums map between names, numbers and constants. Events
 * from handling collect in a list that is created on first use and read through getEvents.
 */
package com.jallebex.bluetoothcontroller.KeyCommand;

import android.content.Context;
import android.location.Location;

import com.jallebex.bluetoothcontroller.BLE.BLE_Interface;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.Lock;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KeyCommand {
    private static final String TAG = "KeyCommand";

    /**
     * States the lock reports in the reply's state field; handlers compare them by constant name.
     */
    public enum eLockStates {
        UNKNOWN(0),
        TIME_OUT(1),
        TAG(2),
        TAG_RECHECK(3),
        UNAUTHORIZED(4),
        LOCKED(5),
        UNLOCKED(6),
        COMM_SUCCESS_LOCKED(7),
        COMM_SUCCESS_UNLOCKED(8),
        COMM_FAILURE(9),
        POLL(10);

        private final int value;

        eLockStates(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        static public int size() {
            return eLockStates.values().length;
        }

        /**
         * Exact, case-sensitive match; null or unmatched text gives UNKNOWN, whereas valueOf would
         * throw.
         */
        static public eLockStates getValueOf(String name){
            for (eLockStates state: values()) {
                if(state.name().equals(name)){
                    return state;
                }
            }
            return UNKNOWN;
        }

        static public eLockStates getValueOf(int value){
            for (eLockStates state: values()) {
                if(state.getValue() == value){
                    return state;
                }
            }
            return UNKNOWN;
        }

    }

    /**
     * The constant name is sent as the cmd field, so renaming a constant changes the request sent
     * to the lock.
     */
    public enum eKeyCommand {
        unknown(0),
        poll(1),
        open(2),
        close(3),
        comm_open(4),
        comm_close(5),
        fetch_events(6);

        private final int value;

        eKeyCommand(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        static public int size() {
            return eKeyCommand.values().length;
        }

    }
    Context mContext;
    String mKeyId;
    Location mLocation;
    long mTimestamp;
    BLE_Interface mBLEInterface;
    Lock mLock;
    eKeyCommand mKeyCommand;
    private ArrayList<Event> mEvents = null;
    /**
     * Name lookup for commands that falls back to unknown instead of throwing.
     */
    static public eKeyCommand getValueOf(String name){
        for (eKeyCommand command: eKeyCommand.values()) {
            if(command.name().equals(name)){
                return command;
            }
        }
        return eKeyCommand.unknown;
    }

    static public eKeyCommand getValueOf(int value){
        for (eKeyCommand command: eKeyCommand.values()) {
            if(command.getValue() == value){
                return command;
            }
        }
        return eKeyCommand.unknown;
    }


    /**
     * Package-private, so only classes in this package can construct commands.
     */
    KeyCommand(final Context context,
               final String keyId,
               final Lock lock,
               final Location passLocation,
               long timestamp,
               final eKeyCommand keyCommand,
               BLE_Interface bleInterface) {

        mContext = context;
        mKeyId = keyId;
        mLock = lock;
        mLocation = passLocation;
        mTimestamp = timestamp;
        mKeyCommand = keyCommand;
        mBLEInterface = bleInterface;
    }

    public eKeyCommand getKeyCommand() {
        return mKeyCommand;
    }

    /**
     * Returns null when waitData yields null before a non-echo reply or when the reply is not
     * valid JSON; otherwise it returns whatever handleResponse returns, which may also be null.
     */
    public KeyCommandResponse exec() {
        mBLEInterface.sendEncryptedData(getRequestString());
        String responseString = mBLEInterface.waitData();
        // skip the echo of our own request
        while (responseString != null && responseString.equals(getRequestString())) {
            responseString = mBLEInterface.waitData();
        }
        if (responseString == null) { // no answer in time
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            return handleResponse(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads mLock's current serial on every call, so changing the serial changes the next request;
     * for example serial 42 with close gives {"lock":{"serial":42,"cmd":"close"}}. Returns null if
     * building the JSON throws.
     */
    String getRequestString() { // default is to create a 'lock' command object...
        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonRequestBodyObject = new JSONObject();
        try {
            jsonRequestBodyObject.put("serial", mLock.getSerial());
            jsonRequestBodyObject.put("cmd", mKeyCommand.name());
            jsonRequest.put("lock", jsonRequestBodyObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jsonRequest.toString();
    }

    /**
     * Null is dropped, so handlers can pass an optional event without checking it first.
     */
    void pushEvent(Event event) {
        if (event == null) {
            return;
        }
        if(mEvents == null) {
            mEvents = new ArrayList<>();
        }
        mEvents.add(event);
    }


    /**
     * Returns null, not an empty list, when nothing was pushed.
     */
    public ArrayList<Event>getEvents() {
        return mEvents;
    }

    /**
     * Decoded lock object of a reply; any field stays null when its key is missing.
     */
    class LockResponse {
        String state = null;
        Boolean commissioned = null;
        Integer serial = null;
        Long rfId = null;
        String version = null;

        /**
         * Fallback used by latch replacement: an UNAUTHORIZED, uncommissioned answer with the
         * default serial.
         */
        LockResponse() {
            this.state = eLockStates.UNAUTHORIZED.name();
            this.commissioned = false;
            this.serial = Lock.DEFAULT_SERIAL;
        }

        /**
         * All fields are read inside one try, so the first JSONException stops parsing; a missing
         * comm key leaves serial, rfId and version null even if those keys are present.
         */
        LockResponse(JSONObject response) {
            try {
                JSONObject lock = response.getJSONObject("lock");
                state = lock.getString("state");
                commissioned = lock.getBoolean("comm");
                if(lock.has("serial")) {
                    serial = lock.getInt("serial");
                }

                if(lock.has("rfId")) {
                    long lockRfId = lock.getLong("rfId");
                    // A zero rfId is treated as absent and stays null.
                    if(lockRfId != 0) {
                        rfId = lockRfId;
                    }
                }

                if(lock.has("ver")) {
                    // Bits 16 to 23, 8 to 15 and 0 to 7 give major, minor and patch; for example
                    // 66051 (0x010203) becomes v1.2.3, and Locale.US keeps the digits ASCII.
                    long packedVersion = lock.getLong("ver");

                    // version is packed as major/minor/patch bytes
                    int major = (int)((packedVersion >> 16) & 0xFF);
                    int minor = (int)((packedVersion >> 8) & 0xFF);
                    int patch = (int)(packedVersion & 0xFF);

                    version = String.format(Locale.US, "v%d.%d.%d", major, minor, patch);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the parsed reply into the caller's response and may update mLock and push events; exec
     * calls it once per request.
     */
    public abstract KeyCommandResponse handleResponse(final JSONObject responseObject);

}
