/*
 * Builds and posts push notifications from a NotificationPayload after parseNotificationData has
 * filled its fields from the raw JSON. The payload's general setters carry push values: for type
 * 103 the link holds the big-picture URL, actionText the icon URL, subtitle the push id, channel
 * the sound flag, iconUrl the priority and tag the sound file name. showNotification reads these
 * fields to load icons, pick priority and sound, and attach a delete broadcast and a content
 * intent. The payload id is the notification id and the request code of both pending intents, so a
 * later payload with the same id replaces the shown notification and its intents.
 */
package com.velsalin.rolo.pushdata;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationIntentReceiver;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.activities.ActivityNotifications;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.NotificationPayload;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralUtils;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
    private final static NotificationHelper instance = new NotificationHelper();
    /**
     * Raw resource used when the payload names no sound file.
     */
    private final String defaultSoundName="bubble_pops_11";
    ArrayList<String> pendingIds =null;
    private NotificationHelper() {

    }

    /**
     * Builds a back stack with the home activity below the notifications screen, so pressing back
     * from that screen leads home. The id cast to int is the request code, and FLAG_UPDATE_CURRENT
     * puts the new extras on any existing intent with that code.
     */
    private PendingIntent createPendingIntent(Context context, NotificationPayload mNotificationData, int msgCount) {
        Intent i = new Intent(context, ActivityNotifications.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        //add parent stack
        Intent backHomeIntent = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
        stackBuilder.addNextIntent(backHomeIntent);
        stackBuilder.addParentStack(HomeActivityNew.class);

        i.putExtra("from_notification", mNotificationData.getId());
        i.putExtra("actionId", mNotificationData.getSubtitle());
        i.putExtra("notification_type_msg", msgCount);
        i.putExtra("notification_subtype", mNotificationData.getType());

        //add pending intent
        stackBuilder.addNextIntent(i);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent((int)mNotificationData.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;

    }

    /**
     * Only an empty path field leads to the download; a non-empty path to a file that does not
     * exist returns null without trying the URL.
     */
    private Bitmap loadSmallIcon(NotificationPayload mNotificationData) {
        // Load from the local file if a path is set, else download from the icon URL
        String smallIconStr = mNotificationData.getExtra();
        if (!Utilities.isEmpty2(smallIconStr)) {
            File smallIconFile = new File(smallIconStr);
            if (smallIconFile.exists()) {
                return BitmapFactory.decodeFile(smallIconFile.getAbsolutePath());
            }
        } else {
            String iconUrl = mNotificationData.getActionText();
            if (!Utilities.isEmpty2(iconUrl)) {
                return downloadBitmap(iconUrl);
            }
        }
        return null;
    }

    /**
     * Makes a blocking HTTP request, so it must be called off the main thread. Returns null on
     * IOException, and decodeStream also gives null when the bytes are not a decodable image.
     */
    public static Bitmap downloadBitmap(String imageUrl) {

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return myBitmap;
        } catch (IOException e) {
            Utilities.log(Log.WARN, "Image failed to download");
            return null;
        }
    }

    public static NotificationHelper getInstance() {
        return instance;
    }
    /**
     * The vibration pattern alternates off and on, starting with off: wait 1 s, vibrate 1 s, pause
     * 1 s.
     */
    private void applyVibrationAndSound(NotificationCompat.Builder builder, NotificationPayload notificationData) {
        if(AppPreferences.getBoolean2("KEY_IS_VIBRATE_ENABLED",false))
            builder.setVibrate(new long[]{1000L, 1000L, 1000L});
        // use the sound file named in the payload, else the default sound
        Uri soundUri = null;
        String soundFile;
        if (!Utilities.isEmpty2(notificationData.getTag())) {
            soundFile = (notificationData.getTag());
            soundUri = Uri.parse("android.resource://" + ApplicationNekt.getAppContext().getPackageName() + "/raw/" + soundFile);
        }

        if (null == soundUri) {
            soundUri = Uri.parse("android.resource://" + ApplicationNekt.getAppContext().getPackageName() + "/raw/"+defaultSoundName);
        }
        Utilities.log(Log.WARN, "notificationData URI - "+ notificationData.getTag());
        if (soundUri != null) {
            builder.setSound(soundUri);
        }
    }

    /**
     * Follows the same rule as loadSmallIcon, with image as the local path and link as the URL,
     * which for type 103 holds the big-picture address.
     */
    private Bitmap loadLargeIcon(NotificationPayload mNotificationData ) {
        String largeIconStr = mNotificationData.getImage();
        if (!Utilities.isEmpty2(largeIconStr)) {
            File largeIconFile = new File(largeIconStr);
            if (largeIconFile.exists()) {
                return BitmapFactory.decodeFile(largeIconFile.getAbsolutePath());
            }
        } else {
            String iconUrl = mNotificationData.getLink();
            if (!Utilities.isEmpty2(iconUrl)) {
                return downloadBitmap(iconUrl);
            }

        }
        return null;

    }

    /**
     * Refreshes the free-days delta as a side effect, then suppresses the notification for premium
     * users. For everyone else it fires tip event 10 when no free days remain (delta 0 or less) or
     * 8 otherwise, and allows the notification.
     */
    private boolean shouldShowInviteeNotification() {
        ReferralUtils.logRefEvent("CleverTapHelper: got 110, invitee onboard, refreshing benefit info");
        Long freeDays = ReferralUtils.refreshFreeDaysDelta();
        if (PremiumStatus.getInstance().isPremium()) {
            ReferralUtils.logRefEvent("CleverTapHelper: premium user, so skip adding notification");
            return false;
        } else {
            if (freeDays <= 0) {
                TipManager.getInstance().onEvent(10);
            } else {
                TipManager.getInstance().onEvent(8);
            }
            return true;
        }
    }

    public void showNotification(NotificationPayload mNotificationData, Context context) {
        final int color = ContextCompat.getColor(context, R.color.colorSecondaryDark);
        // msgCounts is derived from the type and goes only into the content intent; the delete
        // intent sends the payload version under the same key.
        int msgCounts=NotificationUtils.getNotificationType(mNotificationData.getType());
        int pushNotificationType = mNotificationData.getType();


        Bitmap smallIcon = null;
        // Icons stay null for every type but 103, which leaves the app logo and the default style.
        Bitmap largeIcon = null;

        // CleverTap notifications carry their own icon and picture
        if(pushNotificationType == 103){
            smallIcon= loadSmallIcon(mNotificationData);
            largeIcon =loadLargeIcon(mNotificationData);
        }

        android.app.Notification notification = null;
        // Every notification goes to the channel for id 125, whatever its type.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                NotificationUtils.getChannelId(125));

        notificationBuilder
                .setSmallIcon(R.drawable.notification_logo)
                .setColor(color)
                .setContentTitle(mNotificationData.getTitle())
                .setContentText(mNotificationData.getName())
                .setAutoCancel(false)
                .setWhen(mNotificationData.getExpiry())
                .setCategory("event");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            notificationBuilder.setShowWhen(true);
        }

        // A priority of "high" in any case maps to 1 (PRIORITY_HIGH); any other value, including
        // null, maps to 2 (PRIORITY_MAX).
        if(mNotificationData.getIconUrl() != null && mNotificationData.getIconUrl().equalsIgnoreCase("high")){
            notificationBuilder.setPriority(1);
        }else{
            notificationBuilder.setPriority(2);
        }

        if (smallIcon!=null) {

            // The downloaded small icon is shown as the large icon, while the status-bar icon
            // stays the app logo.
            notificationBuilder.setLargeIcon(smallIcon);

        }



        if (largeIcon!=null) {
            // The expanded big-picture view repeats the collapsed title and text.
            NotificationCompat.BigPictureStyle bp = new NotificationCompat.BigPictureStyle().bigPicture(largeIcon)
                    .setBigContentTitle(mNotificationData.getTitle())
                    .setSummaryText(mNotificationData.getName());
            notificationBuilder.setStyle(bp);
        }

        // Sound and vibration are set only when the flag is the string "true"; otherwise the
        // builder gets neither.
        if(mNotificationData.getChannel()!=null){
            if(mNotificationData.getChannel().equalsIgnoreCase("true")){
                applyVibrationAndSound(notificationBuilder,mNotificationData);
            }
        }

        // The delete broadcast carries the id, push id, version and type, plus the fixed markers
        // 1000 and 1002 for NotificationIntentReceiver to read.
        Intent intent = new Intent(context,NotificationIntentReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from_notification", (int) mNotificationData.getId());
        bundle.putString("actionId", mNotificationData.getSubtitle());
        bundle.putInt("notification_type_msg", mNotificationData.getVersion());
        bundle.putInt("notification_subtype", mNotificationData.getType());
        bundle.putInt("mark_as_notified", 1000);
        bundle.putInt("intent_notification", 1002);

        intent.putExtras(bundle);

        //Delete Intent
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, (int) mNotificationData.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setDeleteIntent(deletePendingIntent);

        try {
            // On KitKat only, any existing content intent with this request code is cancelled and
            // then created again; the catch stops a failure here from blocking the post.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                createPendingIntent(context, mNotificationData, msgCounts).cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        PendingIntent pi = createPendingIntent(context, mNotificationData, msgCounts);
        notificationBuilder.setContentIntent(pi);
        notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with the same int id replaces a notification that is already showing.
        notificationManager.notify((int)mNotificationData.getId(), notification);
    }
    /**
     * Fills the payload in place and returns whether it should be shown; malformed JSON returns
     * false.
     */
    public boolean parseNotificationData(String note, NotificationPayload notificationData) {
        try {

            JSONObject notificationObj = new JSONObject(note);
            boolean showNotification = true;

            if(notificationData.getType() == 103) {

                // optString returns an empty string for a missing key, so absent fields become ""
                // rather than null and pass the null checks in showNotification.
                notificationData.setLink(notificationObj.optString("wzrk_bp"));
                notificationData.setActionText(notificationObj.optString("ico"));
                notificationData.setSubtitle(notificationObj.optString("wzrk_id"));
                notificationData.setChannel(notificationObj.optString("wzrk_sound"));
                notificationData.setIconUrl(notificationObj.optString("pr"));
                notificationData.setTag(notificationObj.optString("sound_file"));
                // do_not_notify only marks the payload as read and does not change the return
                // value.
                if(notificationObj.has("do_not_notify") && notificationObj.optString("do_not_notify") != null ) {
                    if(notificationObj.optString("do_not_notify").equalsIgnoreCase("true")) {
                        notificationData.setRead(true);
                        Utilities.log(Log.WARN, "Do not notify received for id: " + notificationData.getSubtitle());
                    }
                }

                // A missing or empty "nm" suppresses the notification.
                if(Utilities.isEmpty2(notificationObj.optString("nm"))) {
                    Utilities.log(Log.WARN, "CleverTap- Key: nm received as null." );
                    showNotification = false;
                }

                int eventType = notificationObj.optInt("event_type", -1);
                // invitee onboard event
                if(eventType == 110){
                    showNotification = shouldShowInviteeNotification();
                }
            } else if(notificationData.getType() == 101
                    ) {
                // For type 101 only the image URL is copied; any type other than 101 or 103
                // returns true with the payload unchanged.
                notificationData.setLink(notificationObj.optString("image_url"));
                }

            return showNotification;
        } catch (JSONException e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "@getNotificationObj - Failed to parse notification data");
            return false;
        }
    }
}
