// Stands in for Rolo's backend server (not reachable from here): a small HTTP server on 127.0.0.1
// that keeps its own users (signed up by email with a mailed code), products, promo and referral codes, purchases, invitations, events
// and the users' backups in memory, hands messages and reminders on between its users, and answers the app's JSON
// calls the way the app reads them ({"errorcode": ...}).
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
    /** userid -> the name on the user's profile. */
    private final Map<String, String> names = new HashMap<>();
    /** userid -> users asked to upgrade their app by that user. */
    private final Map<String, List<String>> upgradeRequests = new HashMap<>();
    /** SMS invitations the server sent: [inviter userid, phone]. */
    private final List<String[]> smsInvites = new ArrayList<>();
    /** userid -> analytics events uploaded. */
    private final Map<String, JSONArray> events = new HashMap<>();
    /** userid -> the app logs sent with each diagnostics report (Settings > Advanced). */
    private final Map<String, List<String>> diagnostics = new HashMap<>();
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
    /** connection id -> connection {xid, init_uuid, init_uid, acc_uuid, acc_uid, status, update_time}. */
    private final Map<String, JSONObject> connections = new java.util.LinkedHashMap<>();
    /** userid -> table -> rows of the user's backup (SyncManager pushes them, a restore pulls them). */
    private final Map<String, JSONObject> backups = new HashMap<>();
    /** email -> userid of the users signed up with it. */
    private final Map<String, String> accounts = new HashMap<>();
    /** email -> [verification code mailed last, codes mailed, wrong codes tried]. */
    private final Map<String, Object[]> codes = new HashMap<>();
    /** userid -> what the server handed on to that user's phone (IP messages and their acks, reminders), oldest first. */
    private final Map<String, JSONArray> pushes = new HashMap<>();
    /** userid -> the card images (their cloud store urls) the user sent to be read, oldest first. */
    private final Map<String, List<String>> cardImages = new HashMap<>();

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

    /** The name on a registered user's profile (shown to those they refer). */
    public synchronized void setName(String userId, String name) {
        names.put(userId, name);
    }

    /** A user who signed up with this email before. */
    public synchronized void addAccount(String email, String userId) {
        accounts.put(email, userId);
    }

    /** The verification code last mailed to this email (what the user reads in the mail), or null. */
    public synchronized String getMailedCode(String email) {
        Object[] c = codes.get(email);
        return c == null ? null : (String) c[0];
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

    /** Adds a connection between two users: status 1 pending (from asks to), 5 connected. */
    public synchronized String addConnection(String from, String to, int status) throws JSONException {
        String xid = "x" + (connections.size() + 1);
        connections.put(xid, new JSONObject().put("xid", xid).put("init_uuid", from).put("init_uid", users.get(from))
                .put("acc_uuid", to).put("acc_uid", users.get(to)).put("status", status)
                .put("update_time", System.currentTimeMillis()));
        return xid;
    }

    /** The status of the connection between two users (either way), 0 when there is none. */
    public synchronized int getConnectionStatus(String a, String b) {
        JSONObject c = findConnection(a, b);
        return c == null ? 0 : c.optInt("status");
    }

    public synchronized List<String[]> getSmsInvites() {
        return new ArrayList<>(smsInvites);
    }

    public synchronized List<String> getUpgradeRequests(String userId) {
        return upgradeRequests.get(userId);
    }

    /** What the server handed on to the user's phone (each a push's data), oldest first; empty when nothing. */
    public synchronized JSONArray getPushes(String userId) throws JSONException {
        return new JSONArray(pushes.containsKey(userId) ? pushes.get(userId).toString() : "[]");
    }

    /** The card images the user sent to be read, oldest first. */
    public synchronized List<String> getCardImages(String userId) {
        return cardImages.containsKey(userId) ? new ArrayList<>(cardImages.get(userId)) : new ArrayList<String>();
    }

    /** The app logs the user sent as diagnostics, oldest first (empty when none). */
    public synchronized List<String> getDiagnostics(String userId) {
        return diagnostics.containsKey(userId) ? new ArrayList<>(diagnostics.get(userId)) : new ArrayList<String>();
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().matches("/oauth/(access_token|callback)/yahoo")) {
            refuseYahooSignIn(exchange);
            return;
        }
        JSONObject reply;
        try {
            JSONObject req = new JSONObject(readBody(exchange.getRequestBody()));
            reply = answer(exchange.getRequestURI().getPath(), req);
        } catch (JSONException e) {
            reply = error(400);
        }
        if (reply == null || reply == REFUSED) {
            exchange.sendResponseHeaders(reply == null ? 404 : 401, -1);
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

    /**
     * The Yahoo sign-in page the app opens (/oauth/access_token/yahoo): Yahoo can't be reached from
     * here, so it refuses as an OAuth service does, sending the browser back to the callback with
     * error=access_denied; the callback shows a short page saying so.
     */
    private void refuseYahooSignIn(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/oauth/access_token/")) {
            exchange.getResponseHeaders().add("Location", "/oauth/callback/yahoo?error=access_denied");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        byte[] body = "<html><body>Yahoo sign-in is not available.</body></html>".getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized JSONObject answer(String path, JSONObject req) throws JSONException {
        String userId = req.optString("userid", null);
        boolean known = userId != null && req.optString("installid", "").equals(users.get(userId));
        switch (path) {
            // ---- messages, reminders, cards, cloud identity, social proxy ----
            case "/user/send_fcm_user":
                return known ? handOn(userId, req.optString("to"), req.optJSONObject("data")) : error(401);
            case "/reminder/send":
                return known ? sendReminder(userId, req) : error(401);
            case "/sync/process_card":
                return known ? readCard(userId, req.optString("s3_url")) : error(401);
            case "/aws/cognito":
                return known ? ok().put("token", "local-" + userId + "-" + Long.toHexString(System.nanoTime()))
                        .put("identityId", "local:" + userId).put("expiry", cognitoExpiry()) : error(401);
            case "/oauth/shim_proxy/1":
                return REFUSED;
            // ----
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
            case "/conn/upgrade_request":
                return known ? requestUpgrade(userId, req.optString("to")) : error(401);
            case "/conn/list":
                return known ? listConnections(userId) : error(401);
            case "/conn/request":
                return known ? requestConnection(userId, req.optString("to")) : error(401);
            case "/conn/respond":
                return known ? respondToConnection(userId, req.optString("xid"), req.optInt("status")) : error(401);
            case "/invite/sms":
                return known ? inviteBySms(userId, req.optString("phone")) : error(401);
            case "/events":
                return known ? storeEvents(userId, req.optJSONArray("events")) : error(401);
            case "/user/diagnostics":
                if (!known || !req.has("logs")) {
                    return error(known ? 400 : 401);
                }
                if (!diagnostics.containsKey(userId)) {
                    diagnostics.put(userId, new ArrayList<String>());
                }
                diagnostics.get(userId).add(req.optString("logs"));
                return ok();
            case "/sync/push":
                return known ? storeBackup(userId, req) : error(401);
            case "/sync/pull":
                return known ? ok().put("tables", backupOf(userId)) : error(401);
            case "/user/is_register":
                return registeredEmails(req.optJSONArray("emails"));
            case "/user/send_otp":
                return mailCode(req.optString("email"));
            case "/user/signin":
                return signIn(req.optString("email"), req.optString("otp"), req.optString("installid"));
            case "/user/profile":
                return phones.containsKey(req.optString("uuid"))
                        ? ok().put("name", names.get(req.optString("uuid"))).put("phone", phones.get(req.optString("uuid")))
                        : error(404);
            case "/sync/delete":
                return known ? deleteBackedUpLogs(userId, req.optString("type")) : error(401);
            default:
                return null;
        }
    }

    private JSONObject registeredEmails(JSONArray emails) throws JSONException {
        JSONArray registered = new JSONArray();
        for (int i = 0; emails != null && i < emails.length(); i++) {
            if (accounts.containsKey(emails.optString(i))) {
                registered.put(new JSONObject().put("mail_id", emails.optString(i)));
            }
        }
        return ok().put("registered", registered);
    }

    /** Mails a new 6-digit code; a sixth mail to one address is refused (406). */
    private JSONObject mailCode(String email) throws JSONException {
        Object[] c = codes.get(email);
        int sent = c == null ? 0 : (Integer) c[1];
        if (sent >= 5) {
            return error(406);
        }
        String code = String.format("%06d", new java.util.Random().nextInt(1000000));
        codes.put(email, new Object[]{code, sent + 1, 0});
        return ok();
    }

    /** 200 new user, 201 returning user; 407 no code mailed, 405 wrong code, 406 after three wrong ones. */
    private JSONObject signIn(String email, String otp, String installId) throws JSONException {
        Object[] c = codes.get(email);
        if (c == null) {
            return error(407);
        }
        if (!c[0].equals(otp)) {
            c[2] = (Integer) c[2] + 1;
            return error((Integer) c[2] >= 3 ? 406 : 405);
        }
        codes.remove(email);
        String userId = accounts.get(email);
        boolean returning = userId != null;
        if (!returning) {
            userId = "u" + (users.size() + accounts.size() + 1);
            accounts.put(email, userId);
        }
        users.put(userId, installId);
        return error(returning ? 201 : 200).put("userid", userId);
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

    // ---- connections ----

    private JSONObject findConnection(String a, String b) {
        for (JSONObject c : connections.values()) {
            String from = c.optString("init_uuid");
            String to = c.optString("acc_uuid");
            if ((from.equals(a) && to.equals(b)) || (from.equals(b) && to.equals(a))) {
                return c;
            }
        }
        return null;
    }

    /** The user's connections, each with the other user's name and number in data1. */
    private JSONObject listConnections(String userId) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : connections.values()) {
            String from = c.optString("init_uuid");
            String to = c.optString("acc_uuid");
            if (from.equals(userId) || to.equals(userId)) {
                String peer = from.equals(userId) ? to : from;
                list.put(new JSONObject(c.toString()).put("data1",
                        new JSONObject().put("name", names.containsKey(peer) ? names.get(peer) : peer).put("phone_no", phones.get(peer))));
            }
        }
        return ok().put("connections", list);
    }

    /** A connection request to another Rolo user: 20 unknown user, 409 already connected or asked. */
    private JSONObject requestConnection(String userId, String to) throws JSONException {
        if (!users.containsKey(to) || to.equals(userId)) {
            return error(20);
        }
        JSONObject c = findConnection(userId, to);
        if (c != null && (c.optInt("status") == 1 || c.optInt("status") == 5)) {
            return error(409);
        }
        if (c != null) {
            connections.remove(c.optString("xid"));
        }
        return ok().put("xid", addConnection(userId, to, 1));
    }

    /** The one asked accepts (5) or declines (4) a pending request. */
    private JSONObject respondToConnection(String userId, String xid, int status) throws JSONException {
        JSONObject c = connections.get(xid);
        if (c == null || !c.optString("acc_uuid").equals(userId) || c.optInt("status") != 1
                || (status != 4 && status != 5)) {
            return error(404);
        }
        c.put("status", status).put("update_time", System.currentTimeMillis());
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

    // ---- messages, reminders, cards ----

    /** The answer that refuses the caller (HTTP 401): a social network's API needs a sign-in that can't be had here. */
    private static final JSONObject REFUSED = new JSONObject();

    /** Hands the data on to the user's phone (kept as the pushes it gets); 20 when no such user. */
    private JSONObject handOn(String from, String to, JSONObject data) throws JSONException {
        if (!users.containsKey(to) || data == null) {
            return error(20);
        }
        if (!pushes.containsKey(to)) {
            pushes.put(to, new JSONArray());
        }
        pushes.get(to).put(new JSONObject(data.toString()).put("from", from));
        return ok();
    }

    /**
     * A reminder set for one of the user's contacts goes to that contact's phone when the contact is a Rolo user
     * (the user's backed-up contact row of that ctcid names the user in data17), as the push setReminderFromFcm reads;
     * 20 when the contact is no Rolo user.
     */
    private JSONObject sendReminder(String userId, JSONObject req) throws JSONException {
        JSONArray rows = backupOf(userId).optJSONArray("contact_data");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String peer = row.optString("data17");
            if (row.optString("ctcid").equals(req.optString("ctcid")) && users.containsKey(peer)) {
                return handOn(userId, peer, new JSONObject().put("type", 103).put("sender_phone_number", phones.get(userId))
                        .put("data_type", 103).put("data1", req.optString("text")).put("data2", System.currentTimeMillis())
                        .put("data3", req.optLong("time")).put("data10", req.optString("installid"))
                        .put("data12", userId + "-" + req.optString("id")).put("data13", 2));
            }
        }
        return error(20);
    }

    /**
     * No card reader here: a card image is answered as the card service answers for one it can't read
     * (400 with its reader's code 450); 400 without that code when no image was sent.
     */
    private JSONObject readCard(String userId, String imageUrl) throws JSONException {
        if (imageUrl.isEmpty()) {
            return error(400);
        }
        if (!cardImages.containsKey(userId)) {
            cardImages.put(userId, new ArrayList<String>());
        }
        cardImages.get(userId).add(imageUrl);
        return error(400).put("ABBYY_errorcode", 450).put("errorstr", "The image could not be read as a business card");
    }

    /** A Cognito token's expiry, an hour from now, as the app reads it ("EEE, dd MMM yyyy HH:mm:ss zzz"). */
    private static String cognitoExpiry() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new java.util.Date(System.currentTimeMillis() + 3600_000L));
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
