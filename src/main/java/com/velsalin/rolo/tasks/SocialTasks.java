package com.velsalin.rolo.tasks;

import android.content.Context;

import org.json.JSONObject;

import com.velsalin.rolo.billing.BillingManager;
import com.velsalin.rolo.homefeed.FeedSyncManager;
import com.velsalin.rolo.homefeed.HomeFeedManager;

/**
 * The home feed, connection and premium operations of BackgroundTask: the home tab's cards and
 * their refresh; the premium screen's products, promo codes and purchases.
 */
class SocialTasks {

    private SocialTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 52: case 55: case 61: case 259: case 260: case 261:
                return true;
            default:
                return false;
        }
    }

    static Object run(Context context, int type, Object arg, Object arg2) throws Exception {
        switch (type) {
            case 55:
                // the home tab's cards, built again from the local data (arg: why, for the log)
                return HomeFeedManager.getInstance().refreshCards((Integer) arg);
            case 61:
                // a home feed event (HomeFeedManager's reasons: 2 accepted, 7 resumed, ...) rebuilds the cards it touches
                return HomeFeedManager.getInstance().onRefreshRequest((Integer) arg, null);
            case 52:
                // pull to refresh: the contacts' social feeds (those due only, when true), then the cards
                return FeedSyncManager.getInstance().refreshAllFeeds((Boolean) arg);
            case 259:
                // the premium screen's products, from Rolo's server
                return BillingManager.getInstance().listProducts();
            case 260:
                // a promo (or referral) code checked on the server: its answer, {"errorcode", "productId"}
                return BillingManager.getInstance().checkPromo((String) arg);
            case 261:
                return putPurchase((String[]) arg, (String) arg2);
            default:
                return null;
        }
    }

    /**
     * Sends a purchase to the server: {purchase JSON, order id, promo code, "bypass" for a free
     * product} and its status; a free product is marked by its product id. True once the server took it.
     */
    private static Boolean putPurchase(String[] p, String status) throws Exception {
        String freeProductId = "bypass".equals(p[3]) ? new JSONObject(p[0]).optString("productId") : null;
        return BillingManager.getInstance().putPurchaseInfo(p[0], p[1], p[2], status, freeProductId);
    }
}
