/*
 * Holds one access grant for a lock, built from a JSON object, and checks whether it applies now
 * and at a given position. The constructor reads whichever keys are present. isTimeValid compares
 * the current epoch second with the start and end window. isDistanceValid accepts a position only
 * inside the radius around the stored coordinates. getJsonObject writes the set fields back to
 * JSON, and TransactionParser uses it to serialise lists of these objects.
 */
package com.jallebex.bluetoothcontroller.SoG;

import android.location.Location;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction implements Serializable {
    /**
     * Result codes of isTimeValid; only TRANSACTION_ACCESS means the current time is inside the
     * window.
     */
    public static final int TRANSACTION_LATE = -1;
    public static final int TRANSACTION_UNAUTHORIZED = -2;
    public static final int TRANSACTION_ACCESS = 0;

    private String id = null;
    private Lock lock = null;
    private String operation = null;
    /**
     * Window bounds in seconds since the epoch, because isTimeValid compares them with the current
     * time in seconds; zero means the key was absent.
     */
    private long start = 0;
    private long end = 0;
    private String jobCard = null;
    /**
     * Boxed so that null can mark an absent value; the location check runs only when all three are
     * non-null.
     */
    private Double longitude = null;
    private Double latitude = null;
    private Double radius = null;

    /**
     * Never read from or written to JSON; it changes only through setDynamic.
     */
    private boolean dynamic = false;

    /**
     * Missing keys keep their defaults. A JSONException, such as a value of the wrong type, stops
     * parsing at that key, so fields read before it stay set and later ones keep their defaults.
     */
    public Transaction(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getString("id");

            if (jsonObject.has("lock")) {
                this.lock = new Lock(jsonObject.getJSONObject("lock"));
            }

            if (jsonObject.has("operation"))
                this.operation = jsonObject.getString("operation");

            if (jsonObject.has("start"))
                this.start = jsonObject.getInt("start");

            if (jsonObject.has("end"))
                this.end = jsonObject.getInt("end");

            if (jsonObject.has("jobCard"))
                this.jobCard = jsonObject.getString("jobCard");

            if (jsonObject.has("longitude"))
                this.longitude = jsonObject.getDouble("longitude");

            if (jsonObject.has("latitude"))
                this.latitude = jsonObject.getDouble("latitude");

            if (jsonObject.has("radius"))
                this.radius = jsonObject.getDouble("radius");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void debugPrint() {
        Log.i("Transaction", "Transaction"
                + String.format("\n   - id          : %s", this.id)
                + String.format("\n   - operation   : %s", this.operation)
                + String.format("\n   - start       : %d", this.start)
                + String.format("\n   - end         : %d", this.end)
                + String.format("\n   - jobCard     : %s", this.jobCard)
                + String.format("\n   - longitude   : %f", this.longitude)
                + String.format("\n   - latitude    : %f", this.latitude)
                + String.format("\n   - radius      : %f", this.radius)
        );
    }

    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            if (id != null) jsonObject.put("id", id);
            // Zero bounds and null fields are left out, so a default value never appears in the
            // output.
            if (start != 0) jsonObject.put("start", start);
            if (end != 0) jsonObject.put("end", end);
            if (jobCard != null) jsonObject.put("jobCard", jobCard);
            if (longitude != null) jsonObject.put("longitude", longitude);
            if (latitude != null) jsonObject.put("latitude", latitude);
            if (radius != null) jsonObject.put("radius", radius);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public int isTimeValid() {          //0 = valid, -1 = after the end time, -2 = before the start time
        // Current time in whole seconds, matching the units of start and end.
        int now = (int) (System.currentTimeMillis() / 1000);

        if (now < this.start) {
            return TRANSACTION_UNAUTHORIZED;
        } else if (now > this.end) {
            return TRANSACTION_LATE;
        } else
            return TRANSACTION_ACCESS;
    }

    public boolean isDistanceValid(Location checkLocation) {
        // without a full location restriction any position is accepted
        boolean ret = true;

        if ((this.longitude != null) && (this.latitude != null) && (this.radius != null)) {
            // distanceBetween writes the distance in meters to index 0 and the initial bearing to
            // index 1, so a two-element array holds both.
            float[] distance = new float[2];
            Location.distanceBetween(this.latitude, this.longitude, checkLocation.getLatitude(), checkLocation.getLongitude(), distance);

            for (int i = 0; i < distance.length; i++) {
                Log.e("LOCDis", String.format("dis: %f", distance[i]));
            }
            // The position must be strictly closer than the radius, so with a radius of 50 a
            // distance of exactly 50 meters fails.
            if (!(distance[0] < this.radius)) {
                ret = false;
            }
        }
        return ret;
    }

    public String getId() {
        return this.id;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }

    public Lock getLock() {
        return this.lock;
    }

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public long getStart() {
        return this.start;
    }

    public long getEnd() {
        return this.end;
    }

    public String getJobCard() {
        return this.jobCard;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getRadius() {
        return this.radius;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public boolean isDynamic() {
        return this.dynamic;
    }
}
