/*
 * Holds one lock event: key id, a numeric type from the constant table, the lock's RF id and
 * serial, a time value and optional coordinates. An event is built either from a Lock and Location
 * or from a stored JSON object. getLockJsonString wraps the fields under "event" with "lon" and
 * "lat" keys, the form the JSON constructor reads back. getServerJsonObject gives a flat object
 * with "longitude" and "latitude", the raw time as "id" and time divided by 1000 as "time".
 * EventCache matches server results against getTime(), so the time value also serves as the
 * event's identity.
 */
package com.jallebex.bluetoothcontroller.SoG;

import android.location.Location;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Event {
    public static final int EVENT_KEY_POWER_UP_N_A = 0;
    public static final int EVENT_UNCOMMISSIONED_LOCK_DISCOVERED = 1;

    public static final int EVENT_SUCCESSFULL_AUTHORIZED_UNLOCKING = 2;
    public static final int EVENT_SUCCESSFULL_AUTHORIZED_LOCKING = 3;
    public static final int EVENT_SUCCESSFULL_AUTHORIZED_LATE_LOCKING = 4;

    public static final int EVENT_FAILED_AUTHORIZED_OPENING_LOCK_IN_LOCKED_STATE = 5;
    public static final int EVENT_FAILED_AUTHORIZED_CLOSING_LOCK_IN_UNLOCKED_STATE = 6;
    public static final int EVENT_FAILED_AUTHORIZED_OPENING_LOCK_IN_UNKNOWN_STATE = 7;
    public static final int EVENT_FAILED_AUTHORIZED_CLOSING_LOCK_IN_UNKNOWN_STATE = 8;

    public static final int EVENT_UNAUTHORIZED_ATTEMPTED_UNLOCKING = 9;
    public static final int EVENT_UNAUTHORIZED_ATTEMPTED_LOCKING = 10;
    public static final int EVENT_SUCCESSFULL_COMMISSIONING_OF_LOCK = 11;
    public static final int EVENT_FAILED_COMMISSIONING_OF_LOCK = 12;
    public static final int EVENT_NO_RF_TAG_FOUND_DURING_UNLOCKING = 13;
    public static final int EVENT_NO_RF_TAG_FOUND_DURING_LOCKING = 14;
    public static final int EVENT_RECHECK_OF_RF_TAG_BEFORE_CLOSING_FAILED = 15;
    public static final int EVENT_DURESS_ALARM_KEYHOLDER_PANIC_N_A = 16;
    public static final int EVENT_TAMPER_ALARM_KEY_ENCLOSURE_OPENED_N_A = 17;

    /**
     * Type codes are not contiguous: 0 to 17, 22, 25 and 31 to 37.
     */
    public static final int EVENT_FAILED_AUTHORIZED_OPENING_NO_GPS_SIGNAL = 31;
    public static final int EVENT_FAILED_AUTHORIZED_CLOSING_NO_GPS_SIGNAL = 32;
    public static final int EVENT_FAILED_AUTHORIZED_OPENING_NOT_IN_SCHEDULED_AREA = 33;
    public static final int EVENT_FAILED_AUTHORIZED_CLOSING_NOT_IN_SCHEDULED_AREA = 34;
    public static final int EVENT_FAILED_AUTHORIZED_OPENING_KEY_TIME_INVALID = 35;
    public static final int EVENT_FAILED_AUTHORIZED_CLOSING_KEY_TIME_INVALID = 36;

    public static final int EVENT_POSSIBLE_SPOOFING_DETECTED = 37;

    public static final int EVENT_LOCK_COMMS_ERROR = 22;
    public static final int EVENT_LOCK_COMMS_INITIALISATION_ERROR = 25;

    private String keyId;
    private int type;
    private long rfId;
    private int serial;
    private long time;
    /**
     * Boxed so that a missing location stays null and is left out of both JSON forms.
     */
    private Double longitude;
    private Double latitude;

    // CSTR from Lock object
    public Event(final String keyId, final long time, final Lock lock, final Location location, final int eventType) {
        this.keyId = keyId;
        // lock must be non-null; the RF id and serial are taken as they are now, so later changes
        // on the lock do not reach this event.
        this.rfId = lock.getRfId();
        this.serial = lock.getSerial();
        this.time = time;
        this.type = eventType;

        // Without a location both coordinates stay null.
        if (null != location) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    // CSTR from JSONObject
    public Event(final JSONObject event) {
        // Each key is optional, and an absent key leaves its field at 0 or null; a value of the
        // wrong type throws at that key, so fields read after it keep their defaults.
        try {
            if (event.has("keyId"))
                keyId = event.getString("keyId");
            if (event.has("type"))
                type = event.getInt("type");
            if (event.has("rfId"))
                rfId = event.getLong("rfId");
            if (event.has("serial"))
                serial = event.getInt("serial");
            if (event.has("time"))
                time = event.getLong("time");

            if (event.has("lon"))
                longitude = event.getDouble("lon");

            if (event.has("lat"))
                latitude = event.getDouble("lat");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void debugPrint() {
        String debug_string = "Event";
        debug_string += String.format("\n   - key id      : %s", keyId);
        debug_string += String.format("\n   - type        : %d", type);
        debug_string += String.format("\n   - rfId        : %s", rfId);
        debug_string += String.format("\n   - serial      : %s", serial);
        debug_string += String.format("\n   - time        : %d", time);
        // A null coordinate is printed as "null" by String.format rather than raising an error.
        debug_string += String.format("\n   - longitude   : %f", longitude);
        debug_string += String.format("\n   - latitude    : %f", latitude);
        Log.i("Event", debug_string);
    }

    // Get the Json representation of this event for stored events.
    public String getLockJsonString() {

        try {
            // The outer object exists only to nest the fields under "event", which
            // EventCache.getStoredEvents unwraps.
            JSONObject event_object = new JSONObject();
            JSONObject event = new JSONObject();

            if (null != keyId)
                event.put("keyId", keyId);

            event.put("type", type);
            event.put("rfId", rfId);
            event.put("serial", serial);
            event.put("time", time);

            if (null != longitude)
                event.put("lon", longitude);

            if (null != latitude)
                event.put("lat", latitude);

            event_object.put("event", event);
            return event_object.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getServerJsonObject() {
        try {
            JSONObject event_object = new JSONObject();

            // Carries the undivided time; EventCache compares the ids returned after posting with
            // getTime(), so this must stay the raw value.
            event_object.put("id", time);

            if (null != keyId)
                event_object.put("keyId", keyId);

            event_object.put("type", type);
            event_object.put("rfId", rfId);
            event_object.put("serial", serial);
            // Divides by 1000 and truncates toward zero; for example, a time of 12345 is sent as
            // 12.
            event_object.put("time", (long)((time / 1000.0)));

            if (null != longitude)
                event_object.put("longitude", longitude);
            if (null != latitude)
                event_object.put("latitude", latitude);

            return event_object;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    public int getSerial() {
        return this.serial;
    }

    public long getTime() {
        return this.time;
    }

    public void setType(int type) {
        this.type = type;
    }

}
