/*
 * Receives the Play Store install-referrer broadcast and sorts the referrer string into one of two
 * cases. If no referrer uuid can be pulled from it, the string is handed to ReferralUtils as an
 * invitation and processing stops. Otherwise the uuid is saved under KEY_INSTALL_REFERRER, any
 * notifier registered on CallStateManager is called, and a non-empty campaign name is sent to
 * analytics. Broadcasts with any other action are ignored.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.ReferralUtils;
import com.velsalin.rolo.util.Utilities;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            Bundle extras = intent.getExtras();
            // Starts as empty so the closing log line still has a value when the intent carries no
            // extras.
            String referrer = "";
            if (extras != null) {
                referrer = extras.getString("referrer");
                if (!Utilities.isEmpty2(referrer)) {
                    Utilities.logLine("(InstallReceiver) referrer: " + referrer);
                    String referrerUuid = Utilities.getReferrerUuid(referrer);

                    if (Utilities.isEmpty2(referrerUuid)) {
                        // invite request, send to referral utils to parse
                        ReferralUtils.parseInvitation(referrer);
                        // Returning here also skips the closing referrer log.
                        return;
                    }
                    String campaignName = Utilities.getReferrerCampaignName(referrer);
                    // campaign based installs, track campaigns
                    if (!Utilities.isEmpty2(referrerUuid)) {
                        AppPreferences.putString("KEY_INSTALL_REFERRER", referrerUuid);

                        // The notifier is optional; the callback runs only when one has been set.
                        if (CallStateManager.getInstance().getNotifier() != null) {
                            CallStateManager.getInstance().getNotifier().onAction();
                            Utilities.log(Log.WARN, "Invoke callback of install referrer");

                        }
                    }
                    Utilities.log(Log.WARN, "Campaign: " + campaignName);
                    if (!Utilities.isEmpty2(campaignName)) {
                        // For example, campaign name "spring" is tracked as the event
                        // "campaign_spring".
                        AnalyticsTracker.getInstance().trackEvent("campaign_" + campaignName);
                    }
                }
            }
            Utilities.log(Log.WARN, "Referrer is: " + referrer);
        }
    }
}
