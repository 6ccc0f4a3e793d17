/*
 * Client for the app's purchase server: each public method builds a JSON body carrying the stored
 * userid and installid, posts it to an endpoint under Utilities.getPurchaseUrl(), and reads the
 * reply's errorcode, where 200 means success. Only putPurchaseInfo changes local state. It sets
 * premium-free preference flags before its call, then clears payment and premium flags through the
 * private helpers and PaymentManager according to the reply code. The class holds no instance
 * fields; all shared state lives in AppPreferences and PaymentManager.
 */
package com.velsalin.rolo.billing;

import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.billing.model.ProductList;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    /**
     * JSON key of the product list in the list_product reply, read by listProducts.
     */
    private static String productKey = "product";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static BillingManager instance = new BillingManager();

    private BillingManager() {
    }

    public static BillingManager getInstance() {

        return instance;
    }

    /**
     * Records the premium-free flags and the raw purchase JSON only when productId is non-empty;
     * an empty or null productId leaves preferences untouched. The pending flag and data stay
     * until putPurchaseInfo gets a reply: code 200 clears them but keeps KEY_PREMIUM_FREE, while
     * 411 or an unlisted code removes all three.
     */
    private void markPremiumFree(String productId, String purchaseJson) {
        if(!Utilities.isEmpty2(productId)) {
            AppPreferences.putBoolean("KEY_PREMIUM_FREE", true);
            AppPreferences.putBoolean("KEY_PREMIUM_FREE_PENDING_UPDATE", true);
            AppPreferences.putString("KEY_PREMIUM_FREE_DATA", purchaseJson);
            Utilities.log(5, "KEY_PREMIUM_FREE flag is set ");
        }
    }

    /**
     * Used for reply codes 410 and 411. It drops the same pending purchase keys as
     * clearPaymentInfo, then clears PaymentManager's payment info and flags. It sets
     * KEY_PAYMENT_VERFICATION_FAILED to true, the key that clearPaymentInfo removes.
     */
    private void clearFakePayment() {
        AppPreferences.remove("KEY_PAYMENT_PENDING_UPDATE");
        AppPreferences.remove("KEY_CURRENT_PURCHASE_STATUS");
        AppPreferences.remove("is_payment_screen_loaded");
        Utilities.log(5, "actionForFakePayment: payment info keys cleared");
        PaymentManager.getInstance().clearPaymentInfo();

        Utilities.log(5, "Fake: Clearing payment flags");

        PaymentManager.getInstance().clearPaymentFlags();
        AppPreferences.putBoolean("KEY_PAYMENT_VERFICATION_FAILED", true);
    }

    /**
     * Used after a 200 reply: removes the pending purchase keys together with the
     * verification-failed and failed-popup-shown keys, so earlier failure state does not outlive a
     * confirmed purchase.
     */
    private void clearPaymentInfo() {
        AppPreferences.remove("KEY_PAYMENT_PENDING_UPDATE");
        AppPreferences.remove("KEY_CURRENT_PURCHASE_STATUS");
        AppPreferences.remove("is_payment_screen_loaded");
        Utilities.log(5, "payment info keys cleared");
        PaymentManager.getInstance().clearPaymentInfo();
        AppPreferences.remove("KEY_PAYMENT_VERFICATION_FAILED");
        AppPreferences.remove("KEY_PAYMENT_FAILED_POPUP_ALREADY_SHOWN");

    }

    /**
     * Acts only when KEY_PREMIUM_FREE is set: removes the pending flag, the stored purchase JSON
     * and the promo-failure flag, but keeps KEY_PREMIUM_FREE itself.
     */
    private void clearPremiumPendingFlags() {
        if (AppPreferences.getBoolean3("KEY_PREMIUM_FREE")){
            Utilities.log(5, "KEY_PREMIUM_FREE_PENDING_UPDATE flag is clear ");
            AppPreferences.remove("KEY_PREMIUM_FREE_PENDING_UPDATE");
            AppPreferences.remove("KEY_PREMIUM_FREE_DATA");
            AppPreferences.remove("KEY_PAYMENT_VERFICATION_PROMO_FAILED");
        }
    }

    /**
     * Removes everything markPremiumFree set, including KEY_PREMIUM_FREE, but only if that flag is
     * currently set.
     */
    private void clearPremiumFreeOnPromoFailure() {
        if (AppPreferences.getBoolean3("KEY_PREMIUM_FREE")){
            Utilities.log(5, "KEY_PREMIUM_FREE promo verification failed, clearing flags ");
            AppPreferences.remove("KEY_PREMIUM_FREE");
            AppPreferences.remove("KEY_PREMIUM_FREE_PENDING_UPDATE");
            AppPreferences.remove("KEY_PREMIUM_FREE_DATA");
        }
    }

    /**
     * Asks the server to check a promo code. Returns the parsed response, or null
     * when there is no response or it cannot be parsed.
     */
    public JSONObject checkPromo(String promo){
        String url = Utilities.getPurchaseUrl() + "check_promo";
        JSONObject resp = null;
        JSONObject dataToSend = new JSONObject();
        try {
            dataToSend.put("userid", AppPreferences.getString2("userid"));
            dataToSend.put("installid", AppPreferences.getString2("installid"));
            dataToSend.put("promo", promo);
        } catch (JSONException e) {
            // A build error is only logged; the request is still posted with whatever fields were
            // added before the throw.
            Utilities.log(5,
                    "Exception while generating request for getUserInfoApi: "
                            + e.getLocalizedMessage());
        }

        // Blocking network call; an empty or null reply skips parsing, and resp stays null.
        String response = Utilities.postForString(url, dataToSend.toString());
        if (!Utilities.isEmpty2(response)) {
            try {
                // The parsed object is returned whatever its errorcode, so callers must check
                // errorcode themselves; only unparseable JSON or a non-numeric errorcode makes
                // this method return null.
                resp = new JSONObject(response);

                if (resp.has("errorcode")) {
                    if (Integer.parseInt(resp.optString("errorcode")) == 200) {
                        resp.optString("productId");
                    }
                }
            } catch (Exception e) {
                Utilities.log(5,
                        "Exception while parsing getAvailableSubscriptions response: "
                                + e.getLocalizedMessage());
                return null;
            }
        }

        return resp;
    }

    /**
     * Sends a purchase to put_pinfo and applies the server's verdict to local flags. Returns true
     * once a reply with a numeric errorcode has been handled, including 410, 411 and unlisted
     * codes. Returns false when nothing was sent, the reply was empty or had no errorcode, or
     * parsing or handling threw.
     */
    public boolean putPurchaseInfo(String purhcaseJson, String orderId, String promoCode, String purchaseStatus, String productId) {
        Utilities.log(5,"Put purchase called for status" + purchaseStatus);
        boolean succeeded = false;
        // An empty purchase JSON aborts before any preference or setting is touched.
        if(Utilities.isEmpty2(purhcaseJson))
        {
            Utilities.log(5,"PutPurchaseInfo should atleast have Product id; PURCHASEJSON IS NUll " + "failed for status" + purchaseStatus);
            return succeeded;
        }

        // Status "0" with IP messaging disabled and backup off stores backup option 12 and bumps
        // the logs database's updated time; this happens even if the upload below is never sent.
        if (IpMsgManager.getInstance().isIpMsgDisabled() && "0".equals(purchaseStatus)) {
            if (IpMsgManager.getInstance().isBackupEnabled() == false) {
                SettingsDao.getInstance().putInt("rologramBackUpOption", 12);
                Utilities.log(5, "Billing Req: Rologram backup option saved to db.");
                LogsDatabase.getInstance().touchUpdatedTime();
            }
        }

        // Flags are set before userid and installid are checked, so a purchase that cannot be sent
        // stays marked as pending premium-free.
        markPremiumFree(productId, purhcaseJson);

        // Only null counts as missing here; empty ids are still sent.
        if(AppPreferences.getString2("userid") != null && AppPreferences.getString2("installid") != null) {

            // send the data to the server
            String url = Utilities.getPurchaseUrl() + "put_pinfo";
            JSONObject dataToSend = null;
            try {
                // Starts from the purchase JSON itself, so all of its fields reach the server;
                // userid and installid overwrite any same-named fields in it.
                dataToSend = new JSONObject(purhcaseJson);
                dataToSend.put("userid", AppPreferences.getString2("userid"));
                dataToSend.put("installid", AppPreferences.getString2("installid"));
                if (!Utilities.isEmpty2(promoCode)){
                    dataToSend.put("promo", promoCode);
                }

                // The orderId argument is only tested for emptiness. When it is empty, an orderId
                // made of a fixed prefix and the current time in milliseconds is added. Otherwise
                // the purchase JSON's own orderId field, if any, is sent as is.
                if (Utilities.isEmpty2(orderId)) {
                    Utilities.log(5, "Order id is null....");
                    dataToSend.put("orderId", "GPA.TESTTEST" + System.currentTimeMillis());
                }

                 // A missing status is sent as purchaseState "0", the same value the backup check
                 // above and the recordPromo check below look for.
                 if (Utilities.isEmpty2(purchaseStatus)){
                     dataToSend.put("purchaseState", "0");
                 }else{
                     dataToSend.put("purchaseState", purchaseStatus);
                 }

            } catch (JSONException e) {
                Utilities.log(5,
                        "Exception while generating request for putPurchaseInfo: " + e.getLocalizedMessage());
                // Malformed purchase JSON returns false after markPremiumFree has already set its
                // flags.
                return false;
            }
            String response = Utilities.postForString(url, dataToSend.toString());

            if (!Utilities.isEmpty2(response)) {

                try {
                    JSONObject resp = new JSONObject(response);

                    // A reply without errorcode changes no flags and leaves succeeded false.
                    if (resp.has("errorcode")) {
                        // 410: payment rejected as fake, 411: promo expired
                        if (Integer.parseInt(resp.optString("errorcode")) == 200) {
                            // The promo is recorded only for status "0". The clears and the
                            // refresh run for every 200 reply, with refreshPaymentState called
                            // after the local flags are removed.
                            if (purchaseStatus.equalsIgnoreCase("0")) {
                                PaymentManager.getInstance().recordPromo(promoCode);
                            }
                            clearPaymentInfo();
                            clearPremiumPendingFlags();
                            PaymentManager.getInstance().refreshPaymentState();
                        }
                        else if (Integer.parseInt(resp.optString("errorcode")) == 410){
                            // 410 clears payment state as fake but leaves any premium-free flags
                            // in place.
                            clearFakePayment();
                            AnalyticsTracker.getInstance().trackEvent("fake_payment_detected");
                        }
                        else if (Integer.parseInt(resp.optString("errorcode")) == 411){
                            clearFakePayment();
                            // 411 marks the promo as failed and also revokes premium-free. This
                            // promo-failure flag is later removed by clearPremiumPendingFlags only
                            // on a 200 reply while KEY_PREMIUM_FREE is set.
                            AppPreferences.putBoolean("KEY_PAYMENT_VERFICATION_PROMO_FAILED", true);
                            clearPremiumFreeOnPromoFailure();
                            AnalyticsTracker.getInstance().trackEvent("promo_expired");
                        }
                        else{
                            // Any other code keeps payment state but revokes premium-free.
                            Utilities.log(5, "Put purchase response failed error code.... " + resp.toString());
                            clearPremiumFreeOnPromoFailure();
                        }
                        // Reached for every numeric errorcode, so true means the server gave a
                        // verdict, not that the purchase was accepted.
                        succeeded = true;
                    }
                } catch (Exception e) {
                    // Also catches a non-numeric errorcode, which parseInt rejects; succeeded then
                    // stays false.
                    Utilities.log(5,
                            "Exception while parsing getAvailableSubscriptions response: "
                                    + e.getLocalizedMessage());
                }

            }
        } else {
            Utilities.log(5, "Unable to send payment info, uid or install id is null");
        }
        return succeeded;

    }

    /**
     * Fetches the in-app product list (inapp set to 1). Returns null on an empty reply, a missing
     * or non-200 errorcode, an empty product field, or a product field that ProductList cannot
     * parse; errors are only logged.
     */
    public ProductList listProducts() {
        ProductList productList = null;
        String url = Utilities.getPurchaseUrl() + "list_product";
        JSONObject dataToSend = new JSONObject();
        try {
            dataToSend.put("userid", AppPreferences.getString2("userid"));
            dataToSend.put("installid", AppPreferences.getString2("installid"));
            dataToSend.put("inapp", 1);
        } catch (JSONException e) {
            Utilities.log(5,
                    "Exception while generating request for getUserInfoApi: "
                            + e.getLocalizedMessage());
        }

        String response = Utilities.postForString(url, dataToSend.toString());

        if (!Utilities.isEmpty2(response)) {
            try {
                JSONObject resp = new JSONObject(response);

                if (resp.has("errorcode")) {
                    if (Integer.parseInt(resp.optString("errorcode")) == 200) {
                        // ProductList parses this text as a JSON array, so the field may arrive
                        // either as an array or as a string holding one.
                        String productString = resp.optString(productKey);

                        if (!Utilities.isEmpty2(productString)) {
                            productList = new ProductList(productString);
                        }
                    }
                }
            } catch (Exception e) {
                Utilities.log(5,
                        "Exception while parsing getAvailableSubscriptions response: "
                                + e.getLocalizedMessage());
            }

        }
        return productList;
    }

    /**
     * Returns an empty string for a 200 reply and null for any other outcome. The reply body is
     * logged but not returned, so callers can only tell success from failure.
     */
    public String getPurchaseInfo() {
        String url = Utilities.getPurchaseUrl() + "get_pinfo";
        JSONObject dataToSend;
        try {
            dataToSend = new JSONObject();
            dataToSend.put("userid", AppPreferences.getString2("userid"));
            dataToSend.put("installid", AppPreferences.getString2("installid"));
        } catch (JSONException e) {
            Utilities.log(5,
                    "Exception while generating request for getUserInfoApi: "
                            + e.getLocalizedMessage());
            // A build failure returns null without posting anything.
            return null;
        }

        String response = Utilities.postForString(url, dataToSend.toString());
        Utilities.log(5,"Get Purchase Info : " + response);

        if (!Utilities.isEmpty2(response)) {

            try {
                JSONObject resp = new JSONObject(response);

                if (resp.has("errorcode")) {
                    if (Integer.parseInt(resp.optString("errorcode")) == 200) {
                        return "";
                    }
                }
            } catch (Exception e) {
                Utilities.log(5,
                        "Exception while parsing getAvailableSubscriptions response: "
                                + e.getLocalizedMessage());
            }


        }

        return null;
    }
}
