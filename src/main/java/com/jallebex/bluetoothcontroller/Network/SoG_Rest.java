/*
 * Process-wide singleton HTTP client for the server's REST API. parseBaseUrl or setBaseUrl must
 * run first, because post, get and delete only join baseUrl and the given path. When a token with
 * a non-null value is held, each request carries it as a Bearer Authorization header;
 * updateSession replaces the token only with one that parses and is valid. Progress goes to an
 * optional registered Handler as Messages whose arg1 is NET_ARROW_UP or NET_ARROW_DOWN. Each
 * request blocks on the network and returns a Response holding the status code and body, or null
 * when the URL is malformed.
 */
package com.jallebex.bluetoothcontroller.Network;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SoG_Rest {
    private static final String TAG = "SoG_Rest";
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Values placed in Message.arg1 for the registered handler.
     */
    public static final int NET_ARROW_DOWN = 0;
    public static final int NET_ARROW_UP = 1;
    /**
     * Milliseconds, used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 5000;
    /**
     * Created eagerly; the constructor is package-private, so callers outside this package go
     * through getInstance.
     */
    private final static SoG_Rest __instance = new SoG_Rest();
    private Handler mArrowHandler = null;
    private SoG_Token sogToken = null;
    /**
     * While this is empty, a path without a scheme cannot form a URL, so the request methods
     * return null.
     */
    private String baseUrl = "";

    SoG_Rest() {

    }

    public static SoG_Rest getInstance() {
        return __instance;
    }

    public void parseBaseUrl(final String address, final String port) {
        String formattedBaseUrl = "";
        if (!( (address.toLowerCase().contains("http://")) || (address.toLowerCase().contains("https://")) ) ) {
            formattedBaseUrl += "http://";
        }
        formattedBaseUrl += address + ":" +  port;
        setBaseUrl(formattedBaseUrl);
    }

    public void setBaseUrl(final String url) {
        baseUrl = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public SoG_Token getSoGToken() {
        return sogToken;
    }

    public void setSoGToken(SoG_Token sogToken_in) {
        sogToken = sogToken_in;
    }

    /**
     * The token is built from the whole session JSON text; if it does not parse or is not valid,
     * the previous token is kept.
     */
    public void updateSession(JSONObject session) {
        SoG_Token token = new SoG_Token(session.toString());
        if (token.isParsed() && token.isValid()) {
            sogToken = token;
        }
    }

    public void registerArrowHandler(Handler handler) {
        mArrowHandler = handler;
    }

    /**
     * With no handler registered, arrow updates are dropped; otherwise a new Message is sent for
     * every call.
     */
    private void setNetworkArrow(int arrow) {
        if (mArrowHandler == null)
            return;

        Message msg = new Message();
        msg.arg1 = arrow;
        mArrowHandler.sendMessage(msg);
    }


    /**
     * Sends POST to end point path, optionally using JWT authorization, if it is available.
     *
     * @param path Path appended to the base URL.
     * @param data Data to send.
     *
     * @return 'Response' class containing response code (Good, Unauthorized, Inactive Key) and response body, if any.
     */
    public Response post(final String path, final String data) {
        // The path is appended as given, so baseUrl and path together must supply exactly one
        // separating slash.
        String urlString = baseUrl + path;
        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A malformed URL returns null, whereas a later I/O failure still returns a Response.
        if (null == url)
            return null;

        Response responseObject = new Response();

        try {
            // Set up HTTP POST
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);

            // Without a token, or with a token whose value is null, the request is sent without
            // authorization.
            if ((sogToken != null) && (sogToken.getToken() != null)) {
                String auth_token = "Bearer " + sogToken.getToken();
                urlConnection.addRequestProperty("Authorization", auth_token);
            }

            setNetworkArrow(NET_ARROW_UP);

            // Send data
            OutputStream os = urlConnection.getOutputStream();
            // The body is encoded as UTF-8; closing the writer flushes it before the response code
            // is requested.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            setNetworkArrow(NET_ARROW_UP);
            writer.write(data);
            writer.close();
            os.close();

            // Get response
            setNetworkArrow(NET_ARROW_DOWN);
            // The code is stored before the body is read, so a failure while reading the body
            // still leaves the code in the returned Response.
            responseObject.responseCode = urlConnection.getResponseCode();

            // Get response body, if any
            InputStream is = urlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                setNetworkArrow(NET_ARROW_DOWN);
                // Every line gets a trailing newline; a one-line body "{}" becomes "{}\n".
                sb.append(line).append("\n");
            }

            is.close();

            responseObject.responseBody = sb.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the exchange fails before a code arrives, for example on a connect timeout, the
        // Response keeps code -1 and a null body, so isGood() is false.
        return responseObject;
    }

    /**
     * Sends GET to end point path, optionally using JWT authorization, if it is available.
     *
     * @param path Path appended to the base URL.
     *
     * @return 'Response' class containing response code (Good, Unauthorized, Inactive Key) and response body, if any.
     * Use Response::isGood() to verify that the Response body is valid.
     */
    public Response get(final String path) {
        String urlString = baseUrl + path;
        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (null == url)
            return null;

        Response responseObject = new Response();

        try {
            // Set up HTTP GET
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);

            if ((sogToken != null) && (sogToken.getToken() != null)) {
                String auth_token = "Bearer " + sogToken.getToken();
                urlConnection.addRequestProperty("Authorization", auth_token);
            }

            // Both arrows are signalled before getResponseCode, which is where the request is sent
            // and its answer awaited.
            setNetworkArrow(NET_ARROW_UP);
            setNetworkArrow(NET_ARROW_DOWN);
            responseObject.responseCode = urlConnection.getResponseCode();

            // The body is read only for status 200; any other status returns a Response with a
            // null body.
            if (responseObject.isGood()) {
                // Get our response body into string form.
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    setNetworkArrow(NET_ARROW_DOWN);
                    sb.append(line).append("\n");
                }

                is.close();
                responseObject.responseBody = sb.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Here an I/O failure returns null instead of a Response, so callers must check for
            // null before calling isGood().
            return null;
        }
        return responseObject;
    }

    /**
     * Sends DELETE to end point path, optionally using JWT authorization, if it is available.
     *
     * @param path Path appended to the base URL.
     *
     * @return 'Response' class containing response code (Good, Unauthorized, Inactive Key) and response body, if any.
     * Use Response::isGood() to verify that the Response body is valid.
     */
    public Response delete(final String path)  {
        String urlString = baseUrl + path;
        URL url = null;

        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (null == url)
            return null;

        Response responseObject = new Response();

        try {
            // Set up HTTP DELETE
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setDoInput(true);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setReadTimeout(TIMEOUT);

            if ((sogToken != null) && (sogToken.getToken() != null)) {
                String auth_token = "Bearer " + sogToken.getToken();
                urlConnection.addRequestProperty("Authorization", auth_token);
            }

            setNetworkArrow(NET_ARROW_UP);
            setNetworkArrow(NET_ARROW_DOWN);
            responseObject.responseCode = urlConnection.getResponseCode();

            // As in get, only a 200 answer has its body read.
            if (responseObject.isGood()) {
                // Get our response body into string form.
                InputStream is = urlConnection.getInputStream();
                setNetworkArrow(NET_ARROW_DOWN);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    setNetworkArrow(NET_ARROW_DOWN);
                    sb.append(line).append("\n");
                }

                is.close();
                responseObject.responseBody = sb.toString();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // I/O failures return null, as they do in get.
            return null;
        }
        return responseObject;
    }

    // Response code and body of a request.
    public static class Response {
        public static final int RESPONSE_GOOD = 200;
        public static final int RESPONSE_UNAUTHORIZED = 401;
        public static final int RESPONSE_INACTIVE_KEY = 418;

        /**
         * Stays -1 until a status is read; any value other than 200 makes isGood() false.
         */
        private int responseCode = -1;
        private String responseBody = null;

        public boolean isGood() {
            return (responseCode == RESPONSE_GOOD);
        }
        public String getResponseBody() {
            return responseBody;
        }
        public int getResponseCode() {
            return responseCode;
        }
    }
}
