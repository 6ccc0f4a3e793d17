/*
 * Keeps the SMS-scan feature's flags and counters in app preferences and drives its one-time
 * steps: the first scan, the notification raised when a scan finds results, and the intro dialog.
 * showScanIntroOnce shows the dialog only when scanning is allowed, a scan has found results and
 * the intro is not yet marked shown, then marks it shown so later calls do nothing.
 * reportAnalyticsEvent reads the same two flags to tell a first view from a repeat. So it has to
 * run before the intro is marked shown to report an intro event.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.util.Log;

import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.dialogs.ScanIntroDialog;
import com.velsalin.rolo.util.Utilities;

public class SmsScanController {

    private static String newBillsCountKey = "keyNewBillsCount";
    private static String userAllowedScanKey = "keyIsUserAllowedScan";
    private static String scanYieldedResultsKey = "keyIsScanYieldedResults";
    private static String introShownKey = "keyIsUserOnboardedAboutSmsScan";
    private static String irctcScanDoneKey = "keyDoneIrctcScanOnce";

    public static void setScanAllowed(boolean allowed) {
        logMessage("Scan permission turned " + (allowed ? "ON" : "OFF"));
        AppPreferences.putBoolean(userAllowedScanKey, allowed);
    }

    public static boolean isScanAllowed() {
        // Scanning counts as allowed until the user turns it off, since the default is true.
        return AppPreferences.getBoolean2(userAllowedScanKey, true);
    }

    /**
     * Storing true also tracks an analytics event and raises the scan notification; storing false
     * only resets the flag.
     */
    public static void setMaidenYield(boolean yielded) {

        AppPreferences.putBoolean(scanYieldedResultsKey, yielded);

        if (yielded) {

            AnalyticsTracker.getInstance().trackEvent("ezrem_reporting_maiden_scan");
            logMessage("maiden yield, raising notification");
            raiseScanNotification();

        } else {

            logMessage("resetting maiden yield status");
        }
    }

    public static boolean hasScanYieldedResults() {
        return AppPreferences.getBoolean2(scanYieldedResultsKey, false);
    }

    public static boolean isScanCandidate(String markString) {
        // A null mark never qualifies; otherwise it must hold bill or ticket JSON.
        return (markString != null && (BillerSms.isBillerJson(markString)
                || TravelSms.isTravelJson(markString)));
    }

    public static void setIntroShown(boolean shown) {
        logMessage("Setting scan intro dialog shown status to: "
                + (shown ? "shown" : "yet to show"));
        AppPreferences.putBoolean(introShownKey, shown);
    }

    public static boolean isIntroShown() {
        return AppPreferences.getBoolean2(introShownKey, false);
    }

    public static void showScanIntroOnce(Activity activity) {

        if (isScanAllowed() && hasScanYieldedResults() && !isIntroShown()) {

            showIntroDialog(activity);
            // Marked shown right after showing, so it appears once per stored flag; notification
            // 6791 is cancelled too.
            setIntroShown(true);

            NotificationBuilder.getInstance().cancelNotification(6791);
            logMessage("marking intro done");
        }
    }

    public static void reportAnalyticsEvent(int viewSource) {

        // A first view means results exist but the intro is not yet marked shown.
        boolean isFirstView = hasScanYieldedResults() && !isIntroShown();
        String analyticsEvent = null;

        // Sources 2, 1 and 3 pick a notification, badge or view-reminders event; any other source
        // only logs a null name.
        switch (viewSource) {

            case 2:
                analyticsEvent = isFirstView ? "ezrem_feature_intro_from_notif"
                        : "ezrem_viewed_from_notif";
                break;
            case 1:
                analyticsEvent = isFirstView ? "ezrem_feature_intro_from_badge"
                        : "ezrem_viewed_from_badge";
                break;
            case 3:
                analyticsEvent = isFirstView ? "ezrem_feature_intro_from_viewrem"
                        : "ezrem_viewed_from_viewrem";
                break;
            default:
                break;
        }

        logMessage("Analytics: reporting event: " + analyticsEvent);
        if (analyticsEvent != null)
            AnalyticsTracker.getInstance().trackEvent(analyticsEvent);
    }

    public static void addNewBillsCount(int scannedBills) {

        int newBillsCount = getNewBillsCount();
        // Adds to the stored total, so 2 stored plus 3 scanned gives 5; resetNewBillsCount sets it
        // back to 0.
        newBillsCount += scannedBills;

        AppPreferences.putInt(newBillsCountKey, newBillsCount);
        logMessage("New bills count updated to: " + newBillsCount);
    }

    public static int getNewBillsCount() {
        return AppPreferences.getInt3(newBillsCountKey, 0);
    }

    public static void resetNewBillsCount() {
        AppPreferences.putInt(newBillsCountKey, 0);
    }

    public static void showIntroDialog(Activity activity) {

        logMessage("showing dialog");
        ScanIntroDialog dialog = new ScanIntroDialog(activity);
        // Back or a tap outside dismisses the dialog.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public static boolean isIrctcScanDone() {
        return AppPreferences.getBoolean2(irctcScanDoneKey, false);
    }

    public static void markIrctcScanDone() {
        AppPreferences.putBoolean(irctcScanDoneKey, true);
    }

    public static void runMaidenScan() {

        String maidenScanKey = "keyMaidenScanDone";
        boolean scanDone = AppPreferences.getBoolean2(maidenScanKey, false);

        if (!scanDone) {

            logMessage("Initiating maiden scan for ezReminders..");
            int status = Utilities.startSmsBillScan();

            // The done flag is set only when the scan starts with status 0, so a failed start is
            // retried on the next call.
            if (status == 0) {

                AppPreferences.putBoolean(maidenScanKey, true);
                logMessage("successfully initiated scan for ezReminders..");

                // The intro notification is marked as notified only outside onboarding mode.
                if (!Utilities.isOnboardingMode())
                    NotificationBuilder.getInstance().markEzremIntroNotified(true);

            } else {
                logMessage("scan initiation failed for ezReminders..");
            }
        }
    }

    private static void logMessage(String message) {

        String r_message = "---> SmsScanController" + ": " + message;
        Utilities.log(Log.WARN, r_message);
    }

    private static void raiseScanNotification() {
        NotificationBuilder.getInstance().showSmsScanNotification();
    }
}
