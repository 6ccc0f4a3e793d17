/*
 * Wraps one AppEventsLogger, created from the application context when the class loads, and sends
 * plain events, contact-count statistics and purchase records to Facebook. Count statistics expand
 * into a parameter event plus standard level and achievement events, using the same remote-config
 * threshold as AnalyticsTracker. shareAppInvite routes its own event through AnalyticsTracker,
 * which calls back into logEvent here.
 */
package com.velsalin.rolo.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.util.Utilities;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAnalytics {
    AppEventsLogger logger;
    private FacebookAnalytics()
    {
        logger = AppEventsLogger.newLogger(ApplicationNekt.getAppContext());
    }

    private static FacebookAnalytics instance = new FacebookAnalytics();

    public static FacebookAnalytics getInstance()
    {
        return instance;
    }

    /**
     * Returns the count of whole buckets in the value. For example, 2500 with 1000 gives 2500/1000
     * = 2, then 2*1000 = 2000, then 2000/1000, so the result is "2".
     */
    private String getLevel(int valueToSearch, int bucketRange) {
        int startInt = valueToSearch / bucketRange;
        startInt = startInt * bucketRange;

        return ""+(startInt/bucketRange);
    }

    private boolean isEnabled() {
        return true;
    }

    public void shareAppInvite(Activity activity) {
        String appLinkUrl = "";
        String  previewImageUrl = "";

        appLinkUrl = RemoteConfigManager.getInstance().getString("fbAppInviteURL");
        previewImageUrl = RemoteConfigManager.getInstance().getString("fbAppInviteImageURL");

        // If either URL is missing, the invite stops with only a warning log; when
        // AppInviteDialog.canShow() is false, the method also returns without logging any event.
        if (Utilities.isEmpty(appLinkUrl) || Utilities.isEmpty(previewImageUrl)) {
            Utilities.log(Log.WARN, "=========== FACEBOOK app invite url is empty");
            return;
        }

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();

            //Log the event
            AnalyticsTracker.getInstance().trackEvent("facebook_app_invite");

            AppInviteDialog.show(activity, content);
        }

    }
    public void logEvent(String eventName) {
        if (!isEnabled()) {
            return;
        }

        logger.logEvent(eventName);

        //In addition, for tutorial completion
        //we have to send a fb standard event
        if (!Utilities.isEmpty(eventName) && eventName.equals("tour_completed")) {
            logger.logEvent("fb_mobile_tutorial_completion");
        }
    }

    public void logCtcStats(String eventName, int rawCount, int totalCount, int optimizeCount) {

        if (!isEnabled()) {
            return;
        }

        //First the usual event
        Bundle params = new Bundle();
        params.putInt("ctc_raw_count", rawCount);
        params.putInt("ctc_after_merge_count", totalCount);
        params.putInt("ctc_duplicates_count", optimizeCount);

        logger.logEvent(eventName, params);

        //In addition add, a level achieved event
        Bundle levelBundle = new Bundle();
        String levelLabel = "fb_level";
        // A rawCount of 2500 becomes fb_level "2". The achievement below reuses the same level
        // text as its description and fires only when rawCount is strictly above the threshold.
        levelBundle.putString(levelLabel,getLevel(rawCount,1000));
        logger.logEvent("fb_mobile_level_achieved", levelBundle);

        //And an achievement unlocked event above the configured range
        long threshold = RemoteConfigManager.getInstance().getLong("KEY_ANALYTICS_CTC_RANGE");
        if (rawCount > threshold) {
            Bundle milestoneBundle = new Bundle();
            milestoneBundle.putString("fb_description",getLevel(rawCount,1000));
            logger.logEvent("fb_mobile_achievement_unlocked",milestoneBundle);
        }
    }

    public void logItemSelected(String buyItem, String promo) {

        if (!isEnabled()) {
            return;
        }

        Bundle params = new Bundle();
        //add item ids.
        params.putInt("fb_num_items", 1);
        params.putString("fb_content_type",promo);
        params.putString("fb_content_id",buyItem);

        // The purchase is recorded with a price of zero in INR, so only the item id and promo
        // label in params tell purchases apart.
        BigDecimal price = new BigDecimal(0);
        Currency currency = Currency.getInstance("INR");

        logger.logPurchase(price, currency, params);
    }
}
