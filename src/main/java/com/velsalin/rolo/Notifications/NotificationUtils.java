/*
 * Static helpers for the system side of notifications. They map item types to notification types
 * and channel ids, create the six channels, check and open notification-listener access, and keep
 * the missed-call clear timestamp. getNotificationType and getChannelId can be chained; e.g. type
 * 203 maps to 101, which selects the call channel. createNotificationChannels and getChannelId
 * share the same channel id constants, so a notification lands in a channel that was created.
 */
package com.velsalin.rolo.Notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityTransparent;
import com.velsalin.rolo.util.Utilities;

public class NotificationUtils {

    /**
     * Unlisted types return -1, which getChannelId sends to the information channel. Example: 6000
     * maps to 109, which getChannelId doesn't list either, so it also lands in information.
     */
    public static int getNotificationType(int type) {
        switch (type) {
            case 100:
            case 102:
                return 100;
            case 101:
                return 96;
            case 105:
            case 221:
            case 222:
                return 121;
            case 225:
                return 125;
            case 6000:
                return 109;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
                return 101;
            default:
                return -1;
        }
    }

    /**
     * A substring check of the package name within the stored list of enabled listener components.
     * A null setting means none are enabled and gives false.
     */
    public static boolean isNotificationListenerEnabled() {
        String pkgName = ApplicationNekt.getAppContext().getPackageName();
        final String flat = Settings.Secure.getString(ApplicationNekt.getAppContext().getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(pkgName);
    }

    /**
     * Several raw and mapped types share a channel; anything not listed, including -1, uses
     * INFORMATION_CHANNEL_ID.
     */
    public static String getChannelId(int i) {
        switch (i) {
            case 101:
            case 191:
                return NotificationUtils.CALL_CHANNEL_ID;
            case 121:
            case 122:
            case 5000:
                return NotificationUtils.OTHER_MESSAGING_CHANNEL_ID;
            case 98:
            case 125:
            case 681:
            case 691:
                return NotificationUtils.INFORMATION_CHANNEL_ID;
            case 99:
            case 6789:
                return NotificationUtils.REMINDERS_CHANNEL_ID;
            case 100:
            case 102:
            case 166:
            case 6000:
            case 7501:
                return NotificationUtils.STATUS_CHANNEL_ID;
            case 110:
            case 111:
            case 115:
            case 119:
            case 127:
                return NotificationUtils.ROLO_NETWORK_CHANNEL_ID;
            default:
                return NotificationUtils.INFORMATION_CHANNEL_ID;
        }
    }

    /**
     * Stores the current wall-clock time in milliseconds. NotificationIntentReceiver writes it
     * when missed-call notifications are cleared.
     */
    public static void saveMissedCallClearTime() {
        Utilities.log(5, "KEY_CALL_NOTIFICATION_CLEAR_TIME updating");
        AppPreferences.putLong("swipeClearMissedCallTime", System.currentTimeMillis());
    }

    public static void initMissedCallClearTime() {

        // Writes the time only when no positive value is stored yet and listener access is on;
        // later calls leave an existing value alone.
        long time = AppPreferences.getLong("swipeClearMissedCallTime");
        if (time <= 0 && NotificationUtils.isNotificationListenerEnabled()) {
            Utilities.log(5, "Set user seen time for very first time.");
            saveMissedCallClearTime();
        }
    }


    /**
     * These strings are the persisted channel ids. Changing one creates a new channel on API 26+,
     * and the old channel stays registered with its user settings.
     */
    public static final String CALL_CHANNEL_ID = "10001";
    public static final String OTHER_MESSAGING_CHANNEL_ID = "10002";
    public static final String REMINDERS_CHANNEL_ID = "10003";
    public static final String STATUS_CHANNEL_ID = "10004";
    public static final String ROLO_NETWORK_CHANNEL_ID = "10005";
    public static final String INFORMATION_CHANNEL_ID = "10006";

    public static void openNotificationAccessSettings() {
        try {
            // The flag is saved before the activity starts, so it is set even when the settings
            // screen can't be opened.
            AppPreferences.putBoolean("KEY_NOTIFICATION_ACCESS_CLICKED", true);
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // NEW_TASK is needed because the intent is started from the application context, not
            // an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ApplicationNekt.getAppContext().startActivity(intent);
        } catch (Exception ex) {
            Utilities.log(5, "Exception while redirecting notification access: " + ex.getMessage());
        }
    }

    public static void openTransparentActivity() {
        try {
            Intent intent = new Intent(ApplicationNekt.getAppContext(), ActivityTransparent.class);
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the transparent activity out of the back
            // stack and recents; MULTIPLE_TASK with NEW_TASK starts it in a fresh task.
            int flag = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
            intent.addFlags(flag);
            ApplicationNekt.getAppContext().startActivity(intent);
        } catch (Exception ex) {
            Utilities.log(5, "Exception when redirect to ActivityTransparent - " + ex.getLocalizedMessage());
        }
    }

    public static void createNotificationChannels() {
        // Channels exist only on API 26 (O) and later; below that the method does nothing. Call,
        // messaging and reminders get high importance, status low, and network and information
        // default. Re-creating an existing channel id does not change the importance the system
        // already holds for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(NotificationUtils.CALL_CHANNEL_ID, "Call", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(NotificationUtils.OTHER_MESSAGING_CHANNEL_ID, "Messaging", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(NotificationUtils.REMINDERS_CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // LOW importance means status notifications show without sound.
            NotificationChannel mChannel = new NotificationChannel(NotificationUtils.STATUS_CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_LOW);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(NotificationUtils.ROLO_NETWORK_CHANNEL_ID, "Rolo Network", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel(NotificationUtils.INFORMATION_CHANNEL_ID, "Information", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
