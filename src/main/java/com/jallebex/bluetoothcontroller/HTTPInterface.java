/*
 * Wraps the key service's REST endpoints in static calls that build JSON bodies, send them through
 * the shared SoG_Rest singleton and turn the replies into results for the app. logIn sets the base
 * URL and checks that the host is reachable. If the reply holds a token that parses and is valid,
 * logIn stores it in SoG_Rest for later calls, and logout clears it again. The other calls upload
 * events, lock–transaction pairs and the device config, or fetch transactions, lock data and a
 * dynamic lock. Several of them pass a "session" object or config flags from the reply on to
 * SoG_Rest or KeyNVM, and login failure text is left in the shared static LoginFailString.
 */
package com.jallebex.bluetoothcontroller;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jallebex.bluetoothcontroller.Network.SoG_Rest;
import com.jallebex.bluetoothcontroller.Network.SoG_Token;
import com.jallebex.bluetoothcontroller.SoG.Event;
import com.jallebex.bluetoothcontroller.SoG.Lock;
import com.jallebex.bluetoothcontroller.SoG.Transaction;
import com.jallebex.bluetoothcontroller.SoG.TransactionParser;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPInterface {
    private static final String TAG = HTTPInterface.class.getSimpleName();
    private static final int TIMEOUT = 5000;

    public static final int HTTP_LOGIN_SUCCESS = 200;
    public static final int HTTP_LOGIN_BAD_REQUEST = 400;
    public static final int HTTP_LOGIN_UNAUTHORIZED = 401;
    public static final int HTTP_LOGIN_INACTIVE_KEY = 418; // 418: "I'm a teapot"

    /**
     * Login failure and host-unavailable share the value -1. pingHost returns 0, -1 or -2, and
     * logIn compares the result against -2 and -1 to choose which message to show.
     */
    public static final int HTTP_LOGIN_UNSUCCESSFUL = -1;
    public static final int HTTP_HOST_UNAVAILABLE = -1;
    public static final int HTTP_INTERNET_UNAVAILABLE = -2;
    public static final int HTTP_HOST_AVAILABLE = 0;

    /**
     * Set by logIn on its failure paths, either to a string resource or to fixed text, for the
     * caller to show. It is not cleared on success, so it can still hold the text of an earlier
     * failure.
     */
    public static String LoginFailString = "";

    /**
     * Returns true whenever the system reports any active network entry. It does not check whether
     * that network is actually connected.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Makes no request when there is no network and returns HTTP_INTERNET_UNAVAILABLE. A ping that
     * returns null or a response that is not good both give HTTP_HOST_UNAVAILABLE, and only a good
     * response gives HTTP_HOST_AVAILABLE.
     */
    private static int pingHost(Context context) { // Pings the server if a network connection is available
        int ret = HTTP_HOST_UNAVAILABLE;
        if (isNetworkAvailable(context)) {
            SoG_Rest.Response response = SoG_Rest.getInstance().get("/keyservice/v1/ping");
            if (response != null && response.isGood()) {
                ret = HTTP_HOST_AVAILABLE;
            }
        } else {
            Log.d(TAG, "Internet Unavailable");
            ret = HTTP_INTERNET_UNAVAILABLE;
        }
        return ret;
    }

    public static int logIn(final Context context, String urlBase, String port, String username, String password, String keyId, String boxNo) {
        // The base URL and port must be set before the ping. The ping, the login POST and every
        // later call go through this same SoG_Rest instance using relative paths.
        SoG_Rest.getInstance().parseBaseUrl(urlBase, port);
        int pingHost = pingHost(context);
        if (pingHost == HTTP_INTERNET_UNAVAILABLE) {
            LoginFailString = context.getResources().getString(R.string.httpResponse_internet_unavailable);
            return HTTP_LOGIN_UNSUCCESSFUL;
        } else if (pingHost == HTTP_HOST_UNAVAILABLE) {
            LoginFailString = context.getResources().getString(R.string.httpResponse_host_unavailable);
            return HTTP_LOGIN_UNSUCCESSFUL;
        }

        JSONObject jsonRequest = new JSONObject();
        try {
            JSONObject key = new JSONObject();

            key.put("id", keyId);
            key.put("boxNo", boxNo);

            jsonRequest.put("username", username);
            jsonRequest.put("password", password);
            jsonRequest.put("key", key);
        } catch (JSONException e) {
            e.printStackTrace();
            return HTTP_LOGIN_UNSUCCESSFUL;
        }

        SoG_Rest.Response response = SoG_Rest.getInstance().post("/keyservice/v1/login", jsonRequest.toString());
        // Each of the three known rejection codes maps to its own string resource. Any other code
        // falls through to token parsing below.
        if (response.getResponseCode() == HTTP_LOGIN_BAD_REQUEST) {
            LoginFailString = context.getResources().getString(R.string.httpResponse_login_badRequest);
            return HTTP_LOGIN_UNSUCCESSFUL;
        } else if (response.getResponseCode() == HTTP_LOGIN_UNAUTHORIZED) {
            LoginFailString = context.getResources().getString(R.string.httpResponse_login_unauthorized);
            return HTTP_LOGIN_UNSUCCESSFUL;
        } else if (response.getResponseCode() == HTTP_LOGIN_INACTIVE_KEY) {
            LoginFailString = context.getResources().getString(R.string.httpResponse_login_inactiveKey);
            return HTTP_LOGIN_UNSUCCESSFUL;
        }

        // Only a token that both parses and is valid is installed in SoG_Rest and reported as
        // success. A parsed but invalid token sets "Login Expired", and a body that does not parse
        // leaves the message unchanged.
        SoG_Token sog_Token = new SoG_Token(response.getResponseBody());
        if (sog_Token.isParsed()) {
            if (sog_Token.isValid()) {
                SoG_Rest.getInstance().setSoGToken(sog_Token);
                return HTTP_LOGIN_SUCCESS;
            } else {
                LoginFailString = "Login Expired";
            }
        }

        // Any non-200 code replaces the message with "Unknown Error". A 200 reply with an unusable
        // token keeps the text set above, yet the method still returns failure.
        if (response.getResponseCode() != HTTP_LOGIN_SUCCESS) {
            LoginFailString = "Unknown Error";
        }

        return HTTP_LOGIN_UNSUCCESSFUL;
    }

    public static boolean logout() {
        SoG_Rest.Response response = SoG_Rest.getInstance().delete("/keyservice/v1/login");
        // The stored token is cleared only after the server confirms the logout. A missing or bad
        // reply leaves the token in place and returns false.
        if (response == null || !response.isGood()) {
            return false;
        }

        SoG_Rest.getInstance().setSoGToken(null);

        return true;
    }

    public static long[] postEvents(ArrayList<Event> events) {
        // An empty list returns null without making a request, which is the same value used for
        // failure.
        if (events.size() == 0) {
            return null;
        }

        JSONArray jsonEventArray = new JSONArray();
        for (Event event : events) {
            jsonEventArray.put(event.getServerJsonObject());
        }


        SoG_Rest.Response response = SoG_Rest.getInstance().post("/keyservice/api/v1/events", jsonEventArray.toString());
        if (!response.isGood()) {
            return null;
        }

        long[] ret;
        try {
            // The reply must be an array of objects, each with an "id". The ids are returned in
            // reply order, and any parse error or missing id discards them all and returns null.
            JSONArray jsonArray = new JSONArray(response.getResponseBody());
            ret = new long[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ret[i] = jsonObject.getLong("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return ret;
    }

    public static ArrayList<Transaction> getTransactions() {
        SoG_Rest.Response response = SoG_Rest.getInstance().get("/keyservice/api/v1/transactions");

        if (response == null) {
            return null;
        }

        if (response.isGood()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getResponseBody());
                // The transaction list is parsed before the session is applied. If the reply lacks
                // "transactions", the exception skips the session update as well as the return of
                // the list.
                JSONArray jsonArray = jsonObject.getJSONArray("transactions");
                TransactionParser transactionParser = new TransactionParser(jsonArray);

                if (jsonObject.has("session")) {
                    SoG_Rest.getInstance().updateSession(jsonObject.getJSONObject("session"));
                }

                return transactionParser.getTransactions();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        } else {
            return null;
        }

    }

    /**
     * Unlike the other fetches, this returns the raw response, so the caller parses the body and
     * can read the status. A bad response is returned untouched. For a good one, only the optional
     * "session" object is applied here, and a body that is not a JSON object is logged while the
     * response is still returned.
     */
    public static SoG_Rest.Response getLocks() {
        SoG_Rest.Response response = SoG_Rest.getInstance().get("/keyservice/api/v1/transactions/lock/perspective");
        if (response == null) {
            return null;
        }

        if (!response.isGood()) {
            return response;
        }

        try {
            JSONObject jsonObject = new JSONObject(response.getResponseBody());
            if (jsonObject.has("session")) {

                SoG_Rest.getInstance().updateSession(jsonObject.getJSONObject("session"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return response;
    }

    public static int postLocks(ArrayList<Lock> lockList) {
        JSONArray ret = new JSONArray();
        try {
            // Builds one entry per transaction of each lock, pairing the lock id with the
            // transaction id. For example, two locks with 2 and 1 transactions give three objects.
            // A JSON error stops the loop, but the entries built so far are still posted.
            for (Lock l : lockList) {
                for (Transaction t : l.getTransactions()) {
                    JSONObject json = new JSONObject();
                    json.put("lockId", l.getId());
                    json.put("transId", t.getId());
                    ret.put(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoG_Rest.Response response = SoG_Rest.getInstance().post("/keyservice/api/v1/transactions", ret.toString());

        return response.getResponseCode();
    }

    public static int postConfig() {
        JSONObject jsonConfig = new JSONObject();
        try {
            jsonConfig.put("id", KeyNVM.getInstance().getKeyId());
            jsonConfig.put("boxNo", KeyNVM.getInstance().getBoxNo());
            // Joins the version name and code with a dash. With the values in BuildConfig this
            // gives "1.3-103".
            String versionName = BuildConfig.VERSION_NAME + String.format(Locale.US, "-%d", BuildConfig.VERSION_CODE);
            jsonConfig.put("version", versionName);
            Location location = KeyNVM.getInstance().getLastLockLocation();

            // Coordinates are added only when a last lock location is stored, so the config can be
            // sent without them.
            if (location != null) {
                jsonConfig.put("longitude", location.getLongitude());
                jsonConfig.put("latitude", location.getLatitude());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoG_Rest.Response response = SoG_Rest.getInstance().post("/keyservice/api/v1/config", jsonConfig.toString());
        // Each setting is copied into KeyNVM only when its key is present, so absent keys leave
        // stored values unchanged. A type error on one key skips the keys checked after it.
        if (response.isGood()) {
            try {
                JSONObject jObject = new JSONObject(response.getResponseBody());
                if (jObject.has("manualMode")) {
                    KeyNVM.getInstance().setManualMode(jObject.getBoolean("manualMode"));
                }
                if (jObject.has("aclEnabled")) {
                    KeyNVM.getInstance().setAclEnabled(jObject.getBoolean("aclEnabled"));
                }
                if (jObject.has("time")) {
                    KeyNVM.getInstance().setServerTime(jObject.getLong("time"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return response.getResponseCode();
    }

    public static Lock getDynamicLock(long rfId) {

        // rfId is sent as a decimal query parameter. For example, 1234 gives
        // "...dynamic?rfId=1234".
        String url = "/keyservice/api/v1/transactions/dynamic" + "?rfId=" + String.valueOf(rfId);

        SoG_Rest.Response response = SoG_Rest.getInstance().get(url);

        if (response == null) {
            return null;
        }

        // A bad response, a missing "lock" key and a parse error all return null. Callers
        // therefore see the same result when no dynamic lock exists as when the request failed.
        if (response.isGood()) {
            try {
                JSONObject jsonObject = new JSONObject(response.getResponseBody());
                if (jsonObject.has("lock")) {
                    return new Lock(jsonObject.getJSONObject("lock"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }

        return null;
    }


}
