/*
 * Handles taps, action clicks and dismissals of system notifications, routed by the
 * notification_type_msg extra. Profile types (115, 119) and connection types (110, 111) mark the
 * item seen. Type 101 handles missed-call actions, 106 starts a background task, and 100 records
 * that the merge-in-progress notice was closed. Any other value, including the -1 default, resets
 * tab 0 unless intent_notification is 1002, then acts on mark_as_notified. Status updates run on
 * AsyncTask's thread pool rather than on the receiver's thread.
 */
package com.velsalin.rolo.Notifications;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.support.ConnUpdateHelper;
import com.velsalin.rolo.util.Utilities;

public class NotificationIntentReceiver extends BroadcastReceiver {

    /**
     * Only records the choice in KEY_MERGE_INPROGRESS_CLOSE; the notification itself is not
     * cancelled here.
     */
    private void closeMergeInProgress() {
        Utilities.log(5, "User preferred to close the inprogress merge");
        AppPreferences.putBoolean("KEY_MERGE_INPROGRESS_CLOSE", true);
    }

    /**
     * mediaId is used as the system notification id, so only a notification posted with that id is
     * removed.
     */
    private void cancelNotification(int mediaId, Context context) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(mediaId);
    }

    /**
     * The tracked event and the task arguments 120 and 827 are fixed; only id comes from the
     * intent.
     */
    private void handleActionClick(int id, String actionId) {
        AnalyticsTracker.getInstance().trackEvent("clevertap_swipe");
        new BackgroundTask(ApplicationNekt.getAppContext(), null, Integer.valueOf(120), Long.valueOf(id), 827).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void handleCallNotification(Bundle b, Context context) {
        // 1004 cancels system notification 101, clears call logs through ContactSyncer and saves
        // the clear time. 1005 cancels and saves the time without clearing logs. Any other value
        // does nothing.
        int intentType = b.getInt("intent_notification", -1);

        if (intentType == 1004) {
            NotificationBuilder.getInstance().cancelNotification(101);
            b.getString("notification_call_number");
            ContactSyncer.getInstance().clearCallLogs();
            NotificationUtils.saveMissedCallClearTime();
        } else if (intentType == 1005) {
            NotificationBuilder.getInstance().cancelNotification(101);
            NotificationUtils.saveMissedCallClearTime();
        }
    }

    private void handleConnectionClear(String connId) {
        Utilities.log(5, "Conn: Notification cleared by swipe/clear : " + connId);
        ConnectionsDb.getInstance().markNotificationViewed(connId);
    }

    private void handleProfileClear(String s) {
        Utilities.log(5, "Profile Change: Notification: cleared by swipe/clear :" + s);
        ConnUpdateHelper.markProfileSeen(s);
    }

    /**
     * Packs type, status and flags into one array for BackgroundTask code 140 and runs it on the
     * shared thread pool; nothing waits for it.
     */
    public void updateNotification(final int t, final int newStatus, final int flags) {

        new BackgroundTask(ApplicationNekt.getAppContext(), null, new Object[]{t,
                newStatus, flags}, 140).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing intent or extras bundle ends the broadcast with just a log line.
        if (intent == null) {
            Utilities.log(5, "========= NotificationIntentReceiver Intent is null");
            return;
        }

        Bundle b = intent.getExtras();
        if (b == null) {
            Utilities.log(5, "========= NotificationIntentReceiver bundle is null");
            return;
        }

        // Missing extras default to -1. For notification_type_msg that falls into the default
        // branch; for mark_as_notified it matches neither 1000 nor 1001, so only the tab reset
        // happens.
        int flags = b.getInt("notification_subtype", -1);
        int id = b.getInt("from_notification", -1);
        String url = b.getString("notification_redirect_url");
        int mark = b.getInt("mark_as_notified", -1);
        int inType = b.getInt("intent_notification", -1);
        int mediaId = b.getInt("notification_type_msg", -1);

        switch (mediaId) {

            case 115:
            case 119:
                handleProfileClear(b.getString("ProfileUUId"));
                break;

            case 110:
            case 111:
                handleConnectionClear(b.getString("ConnectionConnectId"));
                break;

            case 101:
                handleCallNotification(b, context);
                break;

            case 106:
                handleActionClick(id, b.getString("actionId"));
                break;

            case 100:
                closeMergeInProgress();
                break;

            default:
                // Intents flagged 1002 skip the tab reset but still get the mark handling below.
                if (inType != 1002) {
                    TabNotificationManager.getInstance().resetTab(0);
                }
                Utilities.log(5, "============= updated notification " + id);
                if (mark == 1000) {

                    // 200 is the status written for a handled notification; flags are forwarded
                    // unchanged.
                    updateNotification(id, 200, flags);
                } else if (mark == 1001) {

                    // Without a URL this returns before cancelling or updating, so the
                    // notification stays and its status is unchanged.
                    if (Utilities.isEmpty2(url)) {
                        Utilities.log(5, "============= redirection url is empty");
                        return;
                    }
                    cancelNotification(mediaId, context);
                    updateNotification(id, 200,
                            flags);
                    Uri uri = Uri.parse(url);
                    Intent newintent = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_TASK is required because a receiver's context is not an Activity.
                    newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(newintent);
                    } catch (ActivityNotFoundException e) {
                        Utilities.log(5, "Unable to redirect");
                    }
                }
        }

    }
}
