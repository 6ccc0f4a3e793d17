// Stands in for Rolo's backend server (not reachable from here): a small HTTP server on 127.0.0.1
// that keeps its own users, products, promo and referral codes, purchases and connection requests
// in memory and answers the app's JSON calls the way the app reads them ({"errorcode": ...}).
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LocalServer {

    private final HttpServer http;
    /** userid -> installid of registered users. */
    private final Map<String, String> users = new HashMap<>();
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

    public synchronized void registerUser(String userId, String installId) {
        users.put(userId, installId);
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
