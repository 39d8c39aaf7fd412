/*
 * Holds an access token parsed from a JSON object with userId, token, exp and expIn fields, and
 * can write those fields back to a JSON string. The constructor never throws: on a parse error it
 * leaves parsed false, and any fields not yet read keep their defaults. Callers should check
 * isParsed before trusting isValid or the getters.
 */
package com.jallebex.bluetoothcontroller.Network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SoG_Token {
    private boolean parsed = false;
    private String userId;
    private String token;
    private long exp;
    private int expIn;

    public SoG_Token(String jsonData) {
        parsed = false;

        try {
            JSONObject json_data = new JSONObject(jsonData);
            userId = json_data.getString("userId");
            token = json_data.getString("token");
            exp = json_data.getLong("exp");
            expIn = json_data.getInt("expIn");
            parsed = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isValid() {
        // Compares whole seconds since the epoch, so exp must be in seconds: exp 1000 with now 999
        // is valid. After a failed parse exp is 0, so this returns false.
        long now = (long)(System.currentTimeMillis() / 1000.0);
        return (now < exp);
    }

    public void debugPrint() {
        // The token itself is replaced by a placeholder so it never reaches the log.
        Log.i("SoG_Token", "\n" +
                "usedId: " + userId + "\n" +
                "token : " + (token != null ? "<hidden>" : null) + "\n" +
                "exp   : " + String.format("%d", exp) + "\n" +
                "expIn : " + String.format("%d", expIn));
    }

    public String getJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
            object.put("token", token);
            object.put("exp", exp);
            object.put("expIn", expIn);
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null rather than partial JSON when building the object fails.
            return null;
        }
        return object.toString();
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public long getExp() {
        return exp;
    }

    public int getExpIn() {
        return expIn;
    }

    public boolean isParsed() {
        return parsed;
    }
}
