// Stands in for the SoG key service, the server that HTTPInterface and SoG_Rest call: a small HTTP server
// on 127.0.0.1 that loads its users, locks, transactions and inactive key ids from a data file
// (stubs/host/keyservice.json) and serves the endpoints the app uses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyService {
    private static final int EXP_IN = 3600;
    private static final String V1 = "/keyservice/v1";
    private static final String API = "/keyservice/api/v1";

    private final HttpServer mServer;
    private final JSONObject mData;
    private final Set<String> mInactiveKeys = new HashSet<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<String> mDelivered = new ArrayList<>();
    private final Map<String, JSONObject> mConfigs = new HashMap<>();

    private static class Session {
        String token = UUID.randomUUID().toString();
        JSONObject user;
        String keyId;
        long exp;

        Session(JSONObject user, String keyId) {
            this.user = user;
            this.keyId = keyId;
            renew();
        }

        void renew() {
            exp = now() + EXP_IN;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("userId", user.getString("id")).put("token", token)
                    .put("exp", exp).put("expIn", EXP_IN);
        }
    }

    private KeyService(JSONObject data) throws IOException, JSONException {
        mData = data;
        JSONArray inactive = data.getJSONArray("inactiveKeyIds");
        for (int i = 0; i < inactive.length(); i++) {
            mInactiveKeys.add(inactive.getString(i));
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mServer.start();
    }

    public static KeyService start(String dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new KeyService(new JSONObject(text));
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(mEvents);
    }

    // "lockId/transId" pairs the key reported as delivered
    public synchronized List<String> delivered() {
        return new ArrayList<>(mDelivered);
    }

    public synchronized JSONObject config(String keyId) {
        return mConfigs.get(keyId);
    }

    // tokens of the sessions that have not ended
    public synchronized List<String> sessions() {
        return new ArrayList<>(mSessions.keySet());
    }

    public synchronized void endSessions() {
        mSessions.clear();
    }

    public synchronized void setKeyInactive(String keyId) {
        mInactiveKeys.add(keyId);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer;
        try {
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getQuery(), exchange.getRequestHeaders().getFirst("Authorization"), body);
        } catch (JSONException | RuntimeException e) {
            answer = 400;
        }
        int code = answer instanceof Integer ? (Integer) answer : 200;
        byte[] out = (code == 200 ? answer.toString() : "").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            exchange.getResponseBody().write(out);
        }
        exchange.close();
    }

    // An Integer is an error status; anything else is the 200 answer's body.
    private Object route(String method, String path, String query, String auth, String body) throws JSONException {
        if (path.equals(V1 + "/ping")) {
            return "";
        }
        if (path.equals(V1 + "/login") && method.equals("POST")) {
            return login(new JSONObject(body));
        }
        Session session = session(auth);
        if (path.equals(V1 + "/login") && method.equals("DELETE")) {
            if (session == null) {
                return 401;
            }
            mSessions.remove(session.token);
            return "";
        }
        if (!path.startsWith(API)) {
            return 404;
        }
        if (session == null) {
            return 401;
        }
        if (mInactiveKeys.contains(session.keyId)) {
            return 418;
        }
        JSONObject user = session.user;
        switch (method + " " + path.substring(API.length())) {
            case "GET /transactions/lock/perspective": {
                JSONArray locks = new JSONArray();
                JSONArray all = mData.getJSONArray("locks");
                for (int i = 0; i < all.length(); i++) {
                    JSONArray transactions = forApp(transactions(user, all.getJSONObject(i).getString("id"), false));
                    if (transactions.length() > 0) {
                        locks.put(copy(all.getJSONObject(i)).put("transactions", transactions));
                    }
                }
                session.renew();
                return new JSONObject().put("locks", locks).put("session", session.json());
            }
            case "GET /transactions": {
                JSONArray transactions = new JSONArray();
                for (JSONObject t : transactions(user, null, null)) {
                    transactions.put(forApp(t).put("lock", copy(lock("id", t.getString("lock")))));
                }
                session.renew();
                return new JSONObject().put("transactions", transactions).put("session", session.json());
            }
            case "POST /transactions": {
                JSONArray pairs = new JSONArray(body);
                for (int i = 0; i < pairs.length(); i++) {
                    String lockId = pairs.getJSONObject(i).getString("lockId");
                    String transId = pairs.getJSONObject(i).getString("transId");
                    for (JSONObject t : transactions(user, lockId, null)) {
                        if (t.getString("id").equals(transId)) {
                            mDelivered.add(lockId + "/" + transId);
                        }
                    }
                }
                return "";
            }
            case "POST /events": {
                JSONArray events = new JSONArray(body);
                JSONArray ids = new JSONArray();
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    mEvents.add(event);
                    if (event.getInt("type") == 11) { // commissioned with this serial
                        JSONObject lock = lock("rfId", String.valueOf(event.getLong("rfId")));
                        if (lock != null) {
                            lock.put("serial", event.getInt("serial"));
                        }
                    }
                    ids.put(new JSONObject().put("id", event.getLong("id")));
                }
                return ids;
            }
            case "POST /config": {
                JSONObject config = new JSONObject(body);
                mConfigs.put(config.getString("id"), config);
                return new JSONObject().put("manualMode", user.getBoolean("manualMode"))
                        .put("aclEnabled", user.getBoolean("aclEnabled")).put("time", now());
            }
            case "GET /transactions/dynamic": {
                JSONObject lock = lock("rfId", query.substring(query.indexOf("rfId=") + 5));
                if (lock != null && user.getBoolean("aclEnabled")) {
                    JSONArray transactions = forApp(transactions(user, lock.getString("id"), true));
                    if (transactions.length() > 0) {
                        return new JSONObject().put("lock", copy(lock).put("transactions", transactions));
                    }
                }
                return new JSONObject();
            }
            default:
                return 404;
        }
    }

    private Object login(JSONObject request) throws JSONException {
        JSONObject key = request.optJSONObject("key");
        if (!request.has("username") || !request.has("password") || key == null
                || !key.has("id") || !key.has("boxNo")) {
            return 400;
        }
        JSONObject user = null;
        JSONArray users = mData.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("name").equals(request.getString("username"))) {
                user = users.getJSONObject(i);
            }
        }
        if (user == null || !user.getString("password").equals(request.getString("password"))) {
            return 401;
        }
        if (mInactiveKeys.contains(key.getString("id"))) {
            return 418;
        }
        Session session = new Session(user, key.getString("id"));
        mSessions.put(session.token, session);
        return session.json();
    }

    private Session session(String auth) {
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        Session session = mSessions.get(auth.substring(7));
        if (session != null && session.exp <= now()) {
            mSessions.remove(session.token);
            return null;
        }
        return session;
    }

    // The user's transactions in the data file, of one lock (lockId null: all) and of one kind (dynamic null: both).
    private List<JSONObject> transactions(JSONObject user, String lockId, Boolean dynamic) throws JSONException {
        List<JSONObject> ret = new ArrayList<>();
        JSONArray all = mData.getJSONArray("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (t.getString("user").equals(user.getString("name"))
                    && (lockId == null || lockId.equals(t.getString("lock")))
                    && (dynamic == null || dynamic == t.getBoolean("dynamic"))) {
                ret.add(t);
            }
        }
        return ret;
    }

    // A transaction as Transaction(JSONObject) reads it.
    private static JSONObject forApp(JSONObject transaction) throws JSONException {
        JSONObject json = copy(transaction);
        json.remove("lock");
        json.remove("user");
        json.remove("dynamic");
        return json;
    }

    private static JSONArray forApp(List<JSONObject> transactions) throws JSONException {
        JSONArray ret = new JSONArray();
        for (JSONObject t : transactions) {
            ret.put(forApp(t));
        }
        return ret;
    }

    private JSONObject lock(String field, String value) throws JSONException {
        JSONArray locks = mData.getJSONArray("locks");
        for (int i = 0; i < locks.length(); i++) {
            if (locks.getJSONObject(i).getString(field).equals(value)) {
                return locks.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }
}
