// Stands in for Rolo's backend server (not reachable from here): a small HTTP server on 127.0.0.1
// that keeps its own users, products, promo and referral codes, purchases, connection requests
// and the users' backups in memory and answers the app's JSON calls the way the app reads them ({"errorcode": ...}).
// The app is pointed at it by its KEY_SERVER_URL setting (see Utilities.getBaseUrl()).
package com.velsalin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer {

    private final HttpServer http;
    /** userid -> installid of registered users. */
    private final Map<String, String> users = new HashMap<>();
    /** userid -> phone number of registered users. */
    private final Map<String, String> phones = new HashMap<>();
    /** Connection requests between users (the JSON the app reads: xid, init_uuid, acc_uuid, status...). */
    private final List<JSONObject> connections = new ArrayList<>();
    /** userid -> users asked to upgrade their app by that user. */
    private final Map<String, List<String>> upgradeRequests = new HashMap<>();
    /** SMS invitations the server sent: [inviter userid, phone]. */
    private final List<String[]> smsInvites = new ArrayList<>();
    /** userid -> analytics events uploaded. */
    private final Map<String, JSONArray> events = new HashMap<>();
    private final JSONArray products = new JSONArray();
    /** promo code -> [productId, expiry time ms]. */
    private final Map<String, Object[]> promos = new HashMap<>();
    /** referral code -> [owner userid, free days]. */
    private final Map<String, Object[]> referralCodes = new HashMap<>();
    /** userid -> referral code applied (each user applies one). */
    private final Map<String, String> appliedReferrals = new HashMap<>();
    /** userid -> purchases the server accepted. */
    private final Map<String, JSONArray> purchases = new HashMap<>();
    /** order id -> userid who sent it first. */
    private final Map<String, String> orders = new HashMap<>();
    /** userid -> table -> rows of the user's backup (SyncManager pushes them, a restore pulls them). */
    private final Map<String, JSONObject> backups = new HashMap<>();

    public LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL the app's KEY_SERVER_URL setting takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- data the server holds (set up by whoever runs it) ----

    public synchronized void registerUser(String userId, String installId, String phone) {
        users.put(userId, installId);
        phones.put(userId, phone);
    }

    public synchronized void addProduct(JSONObject product) {
        products.put(product);
    }

    public synchronized void addPromo(String code, String productId, long expiresAt) {
        promos.put(code, new Object[]{productId, expiresAt});
    }

    public synchronized void addReferralCode(String code, String ownerUserId, int freeDays) {
        referralCodes.put(code, new Object[]{ownerUserId, freeDays});
    }

    public synchronized JSONArray getPurchases(String userId) {
        return purchases.get(userId);
    }

    public synchronized List<JSONObject> getConnections() {
        return new ArrayList<>(connections);
    }

    public synchronized List<String[]> getSmsInvites() {
        return new ArrayList<>(smsInvites);
    }

    public synchronized List<String> getUpgradeRequests(String userId) {
        return upgradeRequests.get(userId);
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject req = new JSONObject(readBody(exchange.getRequestBody()));
            reply = answer(exchange.getRequestURI().getPath(), req);
        } catch (JSONException e) {
            reply = error(400);
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject answer(String path, JSONObject req) throws JSONException {
        String userId = req.optString("userid", null);
        boolean known = userId != null && req.optString("installid", "").equals(users.get(userId));
        switch (path) {
            case "/purchase/list_product":
                return known ? ok().put("product", products.toString()) : error(401);
            case "/purchase/check_promo":
                return known ? checkPromo(req.optString("promo")) : error(401);
            case "/purchase/put_pinfo":
                return known ? putPurchase(userId, req) : error(401);
            case "/purchase/get_pinfo":
                return known && purchases.containsKey(userId) ? ok() : error(404);
            case "/purchase/apply_ref":
                return known ? applyReferral(userId, req.optString("promo")) : error(401);
            case "/conn/initiate":
                return known ? initiateConnections(userId, req.optJSONArray("acceptors")) : error(401);
            case "/conn/list":
                return known ? ok().put("connections", connectionsOf(userId)) : error(401);
            case "/conn/respond":
                return known ? respond(userId, req.optString("xid"), req.optInt("status")) : error(401);
            case "/conn/upgrade_request":
                return known ? requestUpgrade(userId, req.optString("to")) : error(401);
            case "/invite/sms":
                return known ? inviteBySms(userId, req.optString("phone")) : error(401);
            case "/events":
                return known ? storeEvents(userId, req.optJSONArray("events")) : error(401);
            case "/sync/push":
                return known ? storeBackup(userId, req) : error(401);
            case "/sync/pull":
                return known ? ok().put("tables", backupOf(userId)) : error(401);
            case "/sync/delete":
                return known ? deleteBackedUpLogs(userId, req.optString("type")) : error(401);
            default:
                return null;
        }
    }

    private JSONObject checkPromo(String code) throws JSONException {
        Object[] promo = promos.get(code);
        if (promo != null) {
            return (Long) promo[1] < System.currentTimeMillis() ? error(411) : ok().put("productId", promo[0]);
        }
        if (referralCodes.containsKey(code)) {
            return error(220);
        }
        return error(code.matches("[A-Z0-9]{6}") ? 412 : 404);
    }

    private JSONObject putPurchase(String userId, JSONObject purchase) throws JSONException {
        String orderId = purchase.optString("orderId");
        String productId = purchase.optString("productId");
        if (!hasProduct(productId)) {
            return error(404);
        }
        String firstBuyer = orders.get(orderId);
        if (firstBuyer != null && !firstBuyer.equals(userId)) {
            return error(410);   // an order already used by someone else: not a genuine payment
        }
        String promo = purchase.optString("promo", null);
        if (promo != null) {
            Object[] p = promos.get(promo);
            if (p == null || (Long) p[1] < System.currentTimeMillis()) {
                return error(411);
            }
        }
        orders.put(orderId, userId);
        if (!purchases.containsKey(userId)) {
            purchases.put(userId, new JSONArray());
        }
        purchases.get(userId).put(purchase);
        return ok();
    }

    private JSONObject applyReferral(String userId, String code) throws JSONException {
        Object[] ref = referralCodes.get(code);
        if (ref == null || ref[0].equals(userId) || appliedReferrals.containsKey(userId)) {
            return error(412);
        }
        appliedReferrals.put(userId, code);
        return ok().put("free_days", ref[1]);
    }

    /** A pending request from the user to each acceptor; 20 when an acceptor is no Rolo user. */
    private JSONObject initiateConnections(String userId, JSONArray acceptors) throws JSONException {
        if (acceptors == null || acceptors.length() == 0) {
            return error(400);
        }
        JSONArray made = new JSONArray();
        for (int i = 0; i < acceptors.length(); i++) {
            String acceptor = acceptors.getString(i);
            if (!users.containsKey(acceptor) || acceptor.equals(userId)) {
                return error(20);
            }
            JSONObject conn = findConnection(userId, acceptor);
            if (conn == null) {
                conn = new JSONObject().put("xid", "x" + (connections.size() + 1))
                        .put("init_uuid", userId).put("init_uid", phones.get(userId))
                        .put("acc_uuid", acceptor).put("acc_uid", phones.get(acceptor));
                connections.add(conn);
            }
            conn.put("status", 1).put("update_time", System.currentTimeMillis());
            made.put(conn);
        }
        return ok().put("connections", made);
    }

    /** The acceptor of a pending request accepts (5) or declines (4) it. */
    private JSONObject respond(String userId, String xid, int status) throws JSONException {
        for (JSONObject conn : connections) {
            if (conn.optString("xid").equals(xid)) {
                if (!conn.optString("acc_uuid").equals(userId) || conn.optInt("status") != 1
                        || (status != 5 && status != 4)) {
                    return error(403);
                }
                conn.put("status", status).put("update_time", System.currentTimeMillis());
                return ok().put("connections", new JSONArray().put(conn));
            }
        }
        return error(404);
    }

    private JSONArray connectionsOf(String userId) {
        JSONArray list = new JSONArray();
        for (JSONObject conn : connections) {
            if (conn.optString("init_uuid").equals(userId) || conn.optString("acc_uuid").equals(userId)) {
                list.put(conn);
            }
        }
        return list;
    }

    private JSONObject findConnection(String a, String b) {
        for (JSONObject conn : connections) {
            String init = conn.optString("init_uuid");
            String acc = conn.optString("acc_uuid");
            if ((init.equals(a) && acc.equals(b)) || (init.equals(b) && acc.equals(a))) {
                return conn;
            }
        }
        return null;
    }

    private JSONObject requestUpgrade(String userId, String to) throws JSONException {
        if (!users.containsKey(to)) {
            return error(20);
        }
        if (!upgradeRequests.containsKey(to)) {
            upgradeRequests.put(to, new ArrayList<String>());
        }
        upgradeRequests.get(to).add(userId);
        return ok();
    }

    /** Sends an invitation SMS to a number that is no Rolo user yet. */
    private JSONObject inviteBySms(String userId, String phone) throws JSONException {
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() < 7) {
            return error(400);
        }
        for (String p : phones.values()) {
            if (p != null && p.replaceAll("[^0-9]", "").endsWith(digits)) {
                return error(409);   // already a Rolo user
            }
        }
        smsInvites.add(new String[]{userId, phone});
        return ok();
    }

    private JSONObject storeEvents(String userId, JSONArray list) throws JSONException {
        if (list == null) {
            return error(400);
        }
        if (!events.containsKey(userId)) {
            events.put(userId, new JSONArray());
        }
        for (int i = 0; i < list.length(); i++) {
            events.get(userId).put(list.get(i));
        }
        return ok();
    }

    // ---- backups ----

    /** Keeps the rows of each table in a pushed chunk ({userid, installid, <table>: [rows]}). */
    private JSONObject storeBackup(String userId, JSONObject chunk) throws JSONException {
        JSONObject tables = backupOf(userId);
        java.util.Iterator<String> keys = chunk.keys();
        while (keys.hasNext()) {
            String table = keys.next();
            JSONArray rows = chunk.optJSONArray(table);
            if (rows == null) {
                continue;
            }
            JSONArray kept = tables.optJSONArray(table);
            if (kept == null) {
                kept = new JSONArray();
                tables.put(table, kept);
            }
            for (int i = 0; i < rows.length(); i++) {
                kept.put(rows.get(i));
            }
        }
        return ok();
    }

    private JSONObject backupOf(String userId) {
        if (!backups.containsKey(userId)) {
            backups.put(userId, new JSONObject());
        }
        return backups.get(userId);
    }

    /** Drops the backed-up call log ("call", log_type 333) or SMS ("sms", 222) rows of the user. */
    private JSONObject deleteBackedUpLogs(String userId, String type) throws JSONException {
        int logType = "call".equals(type) ? 333 : "sms".equals(type) ? 222 : 0;
        if (logType == 0) {
            return error(400);
        }
        JSONArray logs = backupOf(userId).optJSONArray("phone_logs");
        if (logs != null) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < logs.length(); i++) {
                if (logs.getJSONObject(i).optInt("log_type") != logType) {
                    kept.put(logs.get(i));
                }
            }
            backupOf(userId).put("phone_logs", kept);
        }
        return ok();
    }

    private boolean hasProduct(String productId) {
        for (int i = 0; i < products.length(); i++) {
            if (products.optJSONObject(i).optString("productId").equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject ok() throws JSONException {
        return error(200);
    }

    private static JSONObject error(int code) {
        try {
            return new JSONObject().put("errorcode", String.valueOf(code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }
}
