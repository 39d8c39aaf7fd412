/*
 * Turns a JSON array into Lock objects, one per element in order. getLocks returns null for an
 * empty array or when any element fails to parse, because the list is kept only after the whole
 * loop succeeds.
 */
package com.jallebex.bluetoothcontroller.SoG;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LockParser {
    private ArrayList<Lock> locks = null;

    public LockParser(JSONArray jsonArray) {
        try {
            ArrayList<Lock> tempLocks = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                tempLocks.add(new Lock(jsonObject));
            }

            if (tempLocks.size() > 0) {
                this.locks = tempLocks;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Lock> getLocks() {
        return this.locks;
    }
}
