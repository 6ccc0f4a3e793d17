/*
 * Holds a store purchase as its raw JSON plus a signature, with a few fields copied out of that
 * JSON in the constructor. Setters change only the copied fields and never rewrite purchaseJson,
 * and setPurchaseJson does not re-parse, so the two can drift apart. toString returns the raw JSON
 * text.
 */
package com.velsalin.rolo.billing.model;

import com.velsalin.rolo.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseInfo {

    String sku;
    String orderId;
    String packageName;
    String productId;
    long purchaseTime;
    int purchaseState;
    String developerPayload;
    String token;
    String signature;
    String purchaseJson;
    boolean autoRenewing;
    /**
     * Never read from the JSON; it stays false until setAcknowledged is called.
     */
    boolean acknowledged;


    public PurchaseInfo(String sku, String purhcaseJson, String signature) throws JSONException {
        this.sku = sku;
        purchaseJson = purhcaseJson;
        // Empty or null JSON skips parsing and leaves every copied field at null, 0 or false;
        // invalid JSON throws JSONException.
        if(!Utilities.isEmpty2(purchaseJson)) {
            JSONObject purchase = new JSONObject(purchaseJson);
            orderId = purchase.optString("orderId");
            packageName = purchase.optString("packageName");
            productId = purchase.optString("productId");
            purchaseTime = purchase.optLong("purchaseTime");
            purchaseState = purchase.optInt("purchaseState");
            developerPayload = purchase.optString("developerPayload");
            // token falls back to purchaseToken when the purchase has no token key, and is empty
            // if neither key is present.
            token = purchase.optString("token", purchase.optString("purchaseToken"));
            autoRenewing = purchase.optBoolean("autoRenewing");
        }
        // The signature is stored even when the purchase JSON is empty.
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public String getProductId() {
        return productId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPurchaseJson() {
        return purchaseJson;
    }

    public void setPurchaseJson(String purchaseJson) {
        this.purchaseJson = purchaseJson;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return purchaseJson;
    }

}
