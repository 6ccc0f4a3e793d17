/*
 * Sends analytics events to the Facebook and Firebase helper singletons, and sends events that go
 * through trackEvent to PendingEventsManager as well. One lazily created instance holds both
 * helpers. On creation it passes any stored "userid" preference to Firebase. Higher-level methods
 * turn preference counts, permission results and purchases into event names before sending.
 * logCtcStats writes a preference flag after sending, and logFirstOpen reads its flag first so
 * that a stored flag stops it from sending again.
 */
package com.velsalin.rolo.analytics;

import android.app.Activity;
import android.util.Log;

import com.velsalin.rolo.pushdata.PendingEventsManager;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.util.Utilities;

/**
 * Interface for tracking the analytics events
 */
public class AnalyticsTracker {

    FirebaseAnalyticsHelper firebaseHelper = null;
    FacebookAnalytics facebookHelper = null;
    /**
     * This flag gates only the Facebook call in trackEvent; Firebase and the pending-events
     * dispatcher receive the event either way.
     */
    private boolean enabled = true;

    private AnalyticsTracker()
    {
        firebaseHelper = FirebaseAnalyticsHelper.getInstance();
        facebookHelper = FacebookAnalytics.getInstance();

        // Restores a stored user id so Firebase attributes events to it from the start; an empty
        // or absent value leaves the id unset.
        String userId = AppPreferences.getString("userid");
        if (!Utilities.isEmpty(userId)) {
            setUserId(userId);
        }
    }

    private static AnalyticsTracker instance = null;

    /**
     * The outer null check skips the lock once the instance exists, and the inner check stops two
     * threads that both saw null from each building a tracker.
     */
    public static AnalyticsTracker getInstance()
    {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    public void trackEventStub(String event) {
        //Stubbed function, meaning what ever is required can be added here
    }

    /**
     * Floors the value to a multiple of bucketRange and returns that bucket's bounds. For example,
     * 1234 with 500 gives 1234/500 = 2, then 2*500 = 1000, so the label is "1000-1500".
     * bucketRange must be nonzero or the division throws.
     */
    private String getRangeLabel(int valueToSearch, int bucketRange) {
        int startInt = valueToSearch / bucketRange;
        startInt = startInt * bucketRange;
        int endInt = startInt + bucketRange;

        return startInt+"-"+endInt;
    }

    /**
     * Sends the exact counts to both helpers directly, so unlike trackEvent it ignores the enabled
     * flag and never reaches the pending-events dispatcher.
     */
    private void logCtcCounts(String eventName, int rawCount, int totalCount, int optimizeCount) {
        firebaseHelper.logCtcCounts(eventName, rawCount, totalCount, optimizeCount);
        facebookHelper.logCtcStats(eventName, rawCount, totalCount, optimizeCount);
    }

    /**
     * The key is the prefix and the event joined with no separator, so an empty prefix reads the
     * key named by the event alone.
     */
    private boolean hasSentEvent(String prefix, String event) {
        String key = prefix + event;

        return AppPreferences.readBoolean(key);
    }

    /**
     * Maps the request code to a call, SMS or media group, and the status to allow (100), deny
     * (101) or, for any other status, dnd; a request code outside all three groups logs nothing.
     */
    private void logPermissionEvent(int requestCode, int status) {
        String event = null;
        switch (requestCode) {
            case 101:
            case 103:
            case 105:
            case 108:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 121:
            case 122:
            case 123:
            case 126:
            case 128:
            case 130:
                if (status == 100) {
                    event = "perms_call_allow";
                } else if (status == 101) {
                    event = "perms_call_deny";
                } else {
                    event = "perms_call_dnd";
                }
                break;

            case 102:
            case 104:
            case 106:
            case 107:
            case 109:
            case 110:
            case 118:
            case 125:
            case 129:
            case 131:
            case 133:
            case 134:
                if (status == 100) {
                    event = "perms_sms_allow";
                } else if (status == 101) {
                    event = "perms_sms_deny";
                } else {
                    event = "perms_sms_dnd";
                }
                break;

            case 119:
            case 120:
            case 124:
            case 127:
            case 135:
                if (status == 100) {
                    event = "perms_media_allow";
                } else if (status == 101) {
                    event = "perms_media_deny";
                } else {
                    event = "perms_media_dnd";
                }
                break;
        }
        if (event != null) {
            trackEvent(event);
        }

    }

    /**
     * A granted permission logs allow. When it is not granted and shouldShowRationaleFor returns
     * false, the request is logged as dnd; otherwise it is a plain deny.
     */
    public void logPermissionResult(int requestCode,Activity activity)
    {
            if (PermissionManager.getInstance().hasPermissionsFor(requestCode)) {
                logPermissionEvent(requestCode, 100);
            } else if (!PermissionManager.getInstance().shouldShowRationaleFor(activity, requestCode)) {
                //Request is no longer allowed, log it as do-not-disturb
                logPermissionEvent(requestCode, 102);
            } else {
                logPermissionEvent(requestCode, 101);
            }
        }



    public void trackEvent(String event) {

        if (enabled) {
            facebookHelper.logEvent(event);
        }
        firebaseHelper.logEvent(event);

        PendingEventsManager.getInstance().dispatchEvent(event);
    }

    public void setUserId(String userId) {
        firebaseHelper.setUserId(userId);
    }

    /**
     * Example: product "gold" with promo "SAVE10" sends "purchase_success" and "product_gold" to
     * both services, plus a Facebook purchase record carrying "gold" and "promo_SAVE10". Price and
     * unit reach only the log line, and the enabled flag and the dispatcher are bypassed.
     */
    public void logPurchase(String productId, String promoCode, String price, String unit) {
        //Track the product and promo code
        String promo = "no_promo";
        if (!Utilities.isEmpty(promoCode)) {
            promo = "promo_"+promoCode;
        }

        String prod = "product_"+productId;

        //Track event for product purchase success
        facebookHelper.logEvent("purchase_success");
        firebaseHelper.logEvent("purchase_success");

        if (!Utilities.isEmpty(promo)) {
            facebookHelper.logItemSelected(productId,promo);
        }

        if (!Utilities.isEmpty(prod)) {
            facebookHelper.logEvent(prod);
            firebaseHelper.logEvent(prod);
        }

        Utilities.log(Log.WARN, "product id "+productId+" promo code "+promoCode+" price "+price+"price unit "+unit);
    }

    public void logCtcStats() {
        //Fetch the counts from preferences and write them to firebase and facebook
        int duplicateCount = AppPreferences.getInt("optimize_ctc_count");
        int contactCount = AppPreferences.getInt("total_ctc_count");
        // Each bucket event name is the prefix glued directly to the range label, so 1234 raw
        // contacts gives "ctc_raw_count1000-1500".
        int rawCount = AppPreferences.getInt("total_raw_ctc_count");

        //For now send the range labels

        //Number of contacts before merge
        trackEvent("ctc_raw_count"+getRangeLabel(rawCount,500));

        //Number of contacts after merge
        trackEvent("ctc_after_merge_count"+getRangeLabel(contactCount, 500));

        //The number of duplicates count
        trackEvent("ctc_duplicates_count"+getRangeLabel(duplicateCount,500));

        //Number of contacts already imported, compared to the configured baseline.
        long threshold = RemoteConfigManager.getInstance().getLong("KEY_ANALYTICS_CTC_RANGE");
        // The remote-config threshold is appended to the event name as is. For example, 3000 raw
        // contacts against 2000 sends "ctc_count_range_above_2000", and a count equal to the
        // threshold counts as below.
        if (rawCount > threshold) {
            trackEvent("ctc_count_range_above_"+threshold);
        } else {
            trackEvent("ctc_count_range_below_"+threshold);
        }

        // The exact counts go out again as parameters of a single "merge_result" event, alongside
        // the bucketed names above.
        logCtcCounts("merge_result", rawCount, contactCount, duplicateCount);

        //We are done sending the events.
        AppPreferences.putBoolean("KEY_ANALYTICS_EVENT_SENT", true);
    }

    public void setUserType(String userType) {
        firebaseHelper.setUserType(userType);
    }

    public void logFirstOpen() {
        //Prevent multiple counts of firstOpen
        if (hasSentEvent("","app_first_open")) {
            return;
        }
        // These calls go straight to both helpers rather than through trackEvent, and the flag is
        // written only after both calls return.
        firebaseHelper.logEvent("app_first_open");
        facebookHelper.logEvent("app_first_open");

        AppPreferences.putBoolean("" + "app_first_open", true);
    }
}
