/*
 * Decides whether house ads may show and passes slot requests to a HouseAdPicker. Static
 * applyAdConfig copies per-screen enable flags from remote config into preferences. Unless told to
 * skip, it also stores, for each screen, the time after which its ad may appear. An instance
 * picks, replaces and destroys ads, and checks premium status and a global disable preference on
 * every pick.
 */
package com.velsalin.rolo.houseads;

import android.content.Context;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;

/**
 * The util function to initialize, pick the ads
 * to be shown. Refresh/destroy the ads on screen
 *
 */
public class HouseAdManager {

    Context context;
    private HouseAdPicker picker;
    /**
     * If the constructor returns early, picker stays null and getAd returns null for the life of
     * this manager.
     */
    public HouseAdManager(int flag, Context context, BackupObserver listener) {
        if (!ApplicationNekt.isSocialSdkReady && !isAdAllowed()) {
            Utilities.log(Log.WARN, "Ads disabled, 3rd party init not done.");
            return;
        }

        this.context = context;
        picker = new HouseAdPicker();
    }

    /**
     * The config value is in hours and is stored as an absolute time in milliseconds. For example,
     * 24 gives now + 24*60*60*1000 = now + 86,400,000. The event name ends with the raw hour
     * count, as in "ad_home_display_delay_in_hr_24".
     */
    private static void enableAdAfterDelay(String configKey, String prefKey, String analyticEventKey) {
        long delay = RemoteConfigManager.getInstance().getLong(configKey);
        AnalyticsTracker.getInstance().trackEvent(analyticEventKey + delay);

        delay = System.currentTimeMillis() + (delay * 60 * 60 * 1000); //convert to milliseconds
        AppPreferences.putLong(prefKey, delay);

        Utilities.log(Log.WARN, "AD Enabled after : " + configKey + " - " + delay);
    }

    /**
     * The preference stores the inverse of the config value, so a config of true marks the screen
     * as not enabled.
     */
    private static void setAdEnabledFromConfig(String configKey, String prefKey, String analyticsDisabledKey, String analyticsEnabledKey) {
        boolean disabled = RemoteConfigManager.getInstance().getBoolean(configKey);
        AppPreferences.putBoolean(prefKey, !disabled);
        if (disabled) {
            AnalyticsTracker.getInstance().trackEvent(analyticsEnabledKey);
        } else {
            AnalyticsTracker.getInstance().trackEvent(analyticsDisabledKey);
        }

        Utilities.log(Log.WARN, "AD status from config :" + configKey + " - " + disabled);
    }

    public static void applyAdConfig(boolean skipDelay)
    {
        //Disable ad based on configuration
        setAdEnabledFromConfig("adDisabledOnCallLog","KEY_AD_CALLLOG_ENABLED","ad_enabled_in_calllog","ad_disabled_in_calllog");
        setAdEnabledFromConfig("adDisabledOnSMSLog","KEY_AD_SMSLOG_ENABLED","ad_enabled_in_smslog","ad_disabled_in_smslog");
        setAdEnabledFromConfig("adDisabledOnContacts","KEY_AD_CTC_ENABLED","ad_enabled_in_ctc_list","ad_disabled_in_ctc_list");
        setAdEnabledFromConfig("adDisabledOnHome","KEY_AD_HOME_ENABLED","ad_enabled_in_home","ad_disabled_in_home");
        setAdEnabledFromConfig("adDisabledOnVisCardList","KEY_AD_VISCARD_ENABLED","ad_enabled_in_viscard_list","ad_disabled_in_viscard_list");
        setAdEnabledFromConfig("adDisabledOnRemList","KEY_AD_REM_ENABLED","ad_enabled_in_org_reminders","ad_disabled_in_org_reminders");
        setAdEnabledFromConfig("adDisabledOnNotesList","KEY_AD_NOTE_ENABLED","ad_enabled_in_org_notes","ad_disabled_in_org_notes");

        // With skipDelay, the per-screen enable flags are refreshed but the stored delay times
        // keep their earlier values.
        if (skipDelay) {
            return;
        }

        //Set the time after which each ad is enabled

        enableAdAfterDelay("adDelayOnCallLog","KEY_AD_CALLLOG_AFTER","ad_callog_display_delay_in_hr_");
        enableAdAfterDelay("adDelayOnSMSLog","KEY_AD_SMSLOG_AFTER","ad_smslog_display_delay_in_hr_");
        enableAdAfterDelay("adDelayOnContacts","KEY_AD_CTC_AFTER","ad_ctclist_display_delay_in_hr_");
        enableAdAfterDelay("adDelayOnHome","KEY_AD_HOME_AFTER","ad_home_display_delay_in_hr_");
        enableAdAfterDelay("adDelayOnVisCardList","KEY_AD_VISCARD_AFTER","ad_vis_display_delay_in_hr_");
        enableAdAfterDelay("adDelayOnRemList","KEY_AD_REM_AFTER","ad_rem_display_delay_in_hr_");
        enableAdAfterDelay("adDelayOnNotesList","KEY_AD_NOTE_AFTER","ad_note_display_delay_in_hr_");
    }

    private boolean isAdAllowed() {
        // Premium and free-premium users never get ads; other users get them unless
        // KEY_ADS_DISABLED is set, which counts as false when absent.
        boolean hasDeviceNoAds = (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium()) ? true : false;
        if(!hasDeviceNoAds) {
            boolean hasAdsGloballyDisabled = AppPreferences.getBoolean("KEY_ADS_DISABLED", false);
            if (hasAdsGloballyDisabled) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * The flag reaches the picker as its position. When ads are not allowed, the method returns
     * null without calling the picker.
     */
    public AdHolder getAd(int flag) {
        if (picker != null) {
            AdHolder holder = null;
            if(isAdAllowed())
                holder = picker.pickAd(flag);
            return  holder;

        }
        return null;
    }

    /**
     * The picker returns null, meaning the current ad stays, unless the current ad's id is in the
     * viewed-ads preference set.
     */
    public AdHolder getReplacementAd(AdHolder existingAd, int flag) {
        //Pick the ad and return it.
        return picker.refreshAd(existingAd, flag);
    }


    /**
     * Any exception from the view's onDestroy is logged and swallowed, so it never reaches the
     * caller.
     */
    public void destroyAd(AdHolder existingAd) {
        //Release any resource that may have been allocated for showing Vmax Ad
        try {
            if (existingAd.getView() != null) {
                existingAd.getView().onDestroy();
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "AD DESTROY CRASH " + e.getLocalizedMessage());
        }
    }

    public int getAdPosition(int type) {
        // Type 100 reads the first position key, and every other type reads the second; the
        // remote-config long is cast to int.
        String key = (type == 100) ? "KEY_PREF_AD_POSITION_TYPE1" : "KEY_PREF_AD_POSITION_TYPE2";

        return (int) RemoteConfigManager.getInstance().getLong(key);
    }

}
