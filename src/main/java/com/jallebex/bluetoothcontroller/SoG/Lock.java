/*
 * Holds one lock's data, built either from just an RF id or from a JSON object whose optional keys
 * fill the fields, and tracks three flags alongside it. The valid flag is set by a fully parsed
 * JSON object or by updateSerial. It is cleared by clearInfo, by setValid(false), or by reading
 * through getSerial a serial still equal to DEFAULT_SERIAL. Transactions sit in a list that is
 * created lazily and stays null until one is added, so callers of getTransactions must handle
 * null. clearInfo wipes the server-side details but keeps the RF id, position and commissioned
 * flag.
 */
package com.jallebex.bluetoothcontroller.SoG;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lock  implements Serializable {
    /**
     * Sentinel serial: getSerial treats a lock still holding this value as invalid, and both the
     * RF-id constructor and clearInfo reset the serial to it.
     */
    public static final int DEFAULT_SERIAL = 0x12345678;

    private int serial;
    private long rfId;
    private String id;
    private String description;
    private String state;
    private String comState;
    private Double longitude;
    private Double latitude;

    private ArrayList<Transaction> transactions;

    private boolean valid;
    private boolean commissioned;
    private boolean serialChanged;

    /**
     * Starts with only the RF id known, the sentinel serial and valid false, until updateSerial or
     * setValid marks the lock valid.
     */
    public Lock(long rfId) {
        this.serialChanged = false;
        this.commissioned = true;
        this.valid = false;
        this.transactions = null;

        this.rfId = rfId;
        this.serial = DEFAULT_SERIAL;
        this.id = null;
        this.description = null;
        this.state = null;
        this.comState = null;
        this.longitude = null;
        this.latitude = null;
    }

    /**
     * Each key is read only when present, so missing keys leave fields null; a missing "serial"
     * leaves the int at 0 rather than DEFAULT_SERIAL, and a missing "rfId" leaves 0. A
     * JSONException from a value of the wrong type stops parsing midway, leaving the fields read
     * so far set and valid false.
     */
    public Lock(JSONObject jsonObject) {
        this.serialChanged = false;
        this.commissioned = true;
        this.valid = false;
        this.transactions = null;

        try {
            if (jsonObject.has("id"))
                this.id = jsonObject.getString("id");

            if (jsonObject.has("serial"))
                this.serial = jsonObject.getInt("serial");

            if (jsonObject.has("rfId"))
                this.rfId = jsonObject.getLong("rfId");

            if (jsonObject.has("description"))
                this.description = jsonObject.getString("description");

            if (jsonObject.has("transactions")) {
                JSONArray object_transactions = jsonObject.getJSONArray("transactions");
                // The list is created on the first element, so an empty "transactions" array
                // leaves transactions null.
                for (int i = 0; i < object_transactions.length(); i++) {
                    if (this.transactions == null)
                        this.transactions = new ArrayList<>();
                    this.transactions.add(new Transaction(object_transactions.getJSONObject(i)));
                }
            }

            if (jsonObject.has("state"))
                this.state = jsonObject.getString("state");

            if (jsonObject.has("comState"))
                this.comState = jsonObject.getString("comState");

            if (jsonObject.has("longitude"))
                this.longitude = jsonObject.getDouble("longitude");

            if (jsonObject.has("latitude"))
                this.latitude = jsonObject.getDouble("latitude");

            // Reached only when every present key parsed without an exception.
            this.valid = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void debugPrint() {
        Log.i("Lock", "Lock"
                + String.format("\n   - id          : %s", this.id)
                + String.format("\n   - serial      : %d", this.serial)
                + String.format("\n   - rfId        : %s", this.rfId)
                + String.format("\n   - description : %s", this.description)
                + String.format("\n   - state       : %s", this.state)
                + String.format("\n   - comState    : %s", this.comState)
                + String.format("\n   - longitude   : %f", this.longitude)
                + String.format("\n   - latitude    : %f", this.latitude)
        );
    }

    public boolean isCommissioned() {
        return this.commissioned;
    }

    public void setCommissioned(boolean commissioned) {
        this.commissioned = commissioned;
    }

    public boolean getSerialChanged() {
        return this.serialChanged;
    }

    public String getId() {
        return this.id;
    }

    public void setSerial(int serial) {
        this.serial = serial;
    }

    /**
     * Unlike setSerial, this records that the serial changed and marks the lock valid.
     */
    public void updateSerial(int serial) {
        this.valid = true;
        this.serialChanged = true;

        this.serial = serial;
    }

    /**
     * Has a side effect: reading a serial that still equals DEFAULT_SERIAL clears valid, so later
     * isValid calls return false. It never sets valid back to true.
     */
    public int getSerial() {
        if (this.serial == DEFAULT_SERIAL)
            this.valid = false;
        return this.serial;
    }

    public void setRfId(long rfId) {
        this.rfId = rfId;
    }

    public long getRfId() {
        return this.rfId;
    }

    public String getDescription() {
        return this.description;
    }

    public String getState() {
        return this.state;
    }

    public String getComState() {
        return this.comState;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    /**
     * A transaction already in the list, as judged by Transaction.equals, is not added again.
     */
    public void addTransaction(Transaction transaction) {

        if (transactions == null) {
            transactions = new ArrayList<>();
        }

        if (!transactions.contains(transaction))
            transactions.add(transaction);
    }

    public ArrayList<Transaction> getTransactions() {
        return this.transactions;
    }

    public void removeTransactions() {
        this.transactions = null;
    }

    /**
     * Leaves rfId, longitude, latitude and commissioned untouched.
     */
    public void clearInfo() {
        this.serial = DEFAULT_SERIAL;
        this.id = null;
        this.description = null;
        this.state = null;
        this.comState = null;
        this.transactions = null;

        this.valid = false;
        this.serialChanged = false;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void removeDynamicTransactions() {
        if (this.transactions != null) {
            // Walks from the end so that removing index i does not shift the elements not yet
            // visited.
            for (int i = this.transactions.size() - 1; i >= 0; i--) {
                if (this.transactions.get(i).isDynamic())
                    this.transactions.remove(i);
            }
        }
    }
}
