/*
 * Handles alarm broadcasts for reminders and scheduled messages. onReceive reads the rowId and
 * actionId extras. Action 105 goes to handleScheduledMessage, which either sends the stored
 * message now (as a group message, as an SMS by SIM, as a plain SMS, or as an IP message) and sets
 * its status to 3, or sets its status to 2 and shows a confirmation notification. Any other action
 * goes to handleReminderFired. In idle mode that method reschedules the alarm and sweeps all
 * upcoming reminders through fireDueReminders; otherwise it processes the single reminder. Every
 * reminder notification posted here uses id 99, so a newer one replaces the older.
 */
package com.velsalin.rolo.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.Notifications.TabNotificationManager;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.contacts2.ScheduledSmsDao;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.reminder.ScheduledSmsManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.PopupActivity;
import com.velsalin.rolo.ui.support.SmsBillsHelper;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.GroupMessageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * The back stack is built from HomeActivityNew's declared parents, and the activity intent
     * goes on top. actionId is the PendingIntent request code. Both callers pass 99, so with
     * FLAG_UPDATE_CURRENT each call rewrites the extras of the same PendingIntent rather than
     * creating a second one. target_id is added only for a non-null contactId, and
     * from_notification always carries rowId.
     */
    private PendingIntent createPendingIntent(Context ctx, String contactId, long rowId, int actionId) {
        Intent actionIntent = new Intent(ctx, HomeActivityNew.class);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(ctx);
        taskStackBuilder.addParentStack(HomeActivityNew.class);
        if (contactId != null)
            actionIntent.putExtra("target_id", contactId);
        actionIntent.putExtra("from_notification", rowId);
        taskStackBuilder.addNextIntent(actionIntent);
        return taskStackBuilder.getPendingIntent(actionId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A blocked state drops the alarm without logging or any other work.
        if (SyncManager.getInstance().isBackgroundWorkBlocked()) {
            return;
        }

        // This lowers the priority of whichever thread is running onReceive.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        if (intent == null) {
            Utilities.log(5, "========= ReminderService Intent is null");
            return;
        }

        // Both extras default to 0 when absent. A rowId of 0 makes handleReminderFired return at
        // once, and an actionId of 0 falls through to the reminder path.
        long rowId = intent.getLongExtra("rowId", 0);
        Utilities.log(5, "Alarm received. Reminder id: " + rowId);
        int actionId = intent.getIntExtra("actionId", 0);
        // Scheduled-message alarms skip the tab counter and the listener notification below.
        if (actionId == 105) {
            handleScheduledMessage(rowId);
            return;
        }

        // The reminders sub-tab count goes up by 1 before the reminder is loaded, so it rises even
        // when handleReminderFired later returns early.
        TabNotificationManager.getInstance().addSubTabCount(5, "reminders", 1);
        handleReminderFired(rowId);
        // Listeners are notified whatever handleReminderFired did, including when it returned
        // early.
        NotificationHelper.getInstance().notifyReminderListeners();
    }

    /**
     * Loads the scheduled record by rowId. A missing record is only logged. Status 3 is written
     * only after a send attempt by SMS or IP message. The early returns for the no-SMS, no-network
     * and missing-UUID cases leave the status as it was.
     */
    private void handleScheduledMessage(long rowId) {
        ContactRecord2 msg2 = ScheduledSmsDao.getInstance().getScheduledSms(rowId);
        if (msg2 == null) {
            Utilities.log(5, "Schedule sms not able to send ");
            return;
        }

        // A record whose isPinned() is true is not sent here. It takes the confirmation branch at
        // the bottom instead.
        if (!msg2.isPinned()) {
            // The record's getEmail() value is the key used to look up the contact.
            ContactItem contactItem = ContactCache.getInstance().getContactById(msg2.getEmail());

            // The SMS route is taken for group messages (isVisible2), or when IP messaging cannot
            // reach this contact. Otherwise the message goes as an IP message.
            if (msg2.isVisible2() || !IpMsgManager.getInstance().canSendIpMsg(contactItem)) {
                // useSMSPref is true when this app is not the default SMS app. Only in that case
                // is the dual-SIM sender considered, and then only for non-group messages.
                boolean useSMSPref = !SmsController.getInstance().isDefaultSmsApp();

                if (msg2.isVisible2()) {
                    Utilities.debugLog("---> Scheduled date/time: " + Utilities.formatDateTime(msg2.getLastModified()));
                    // If group SMS cannot be sent, the method returns with no status change and no
                    // notification.
                    if (!GroupMessageUtils.canSendSms())
                        return;

                    long convid = GroupMessageUtils.sendGroupMessage(ApplicationNekt.getAppContext(), msg2);
                    // The conversation id returned by the group send is stored on msg2 as a string
                    // sort key, before msg2 is passed to showScheduleDelivered.
                    msg2.setSortKey2("" + convid);

                } else if (useSMSPref && DualSimUtil.getInstance().isSubscriptionApiAvailable() && DualSimUtil.getInstance().isDualSimReady(ApplicationNekt.getAppContext()))
                    Utilities.sendSmsWithSim(ApplicationNekt.getAppContext(), msg2.getNumber(), msg2.getNickname(), null, null, msg2.getUnreadCount());
                else
                    Utilities.sendSms(ApplicationNekt.getAppContext(), msg2.getNumber(), msg2.getNickname());

                Utilities.log(5, "Schedule sms sent successfully :" + rowId);
            } else {
                // With the secondary option set and no network, nothing is sent. The record's
                // email field is overwritten with the contact key, a failure notification is
                // shown, and the status stays unchanged.
                if (IpMsgManager.getInstance().isSecondaryOption() && !Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
                    Utilities.log(5, "### IP Msg show notification for no connection economy delivery of scheduled msg.");
                    msg2.setEmail(contactItem.getKey());
                    NotificationBuilder.getInstance().showScheduledFailed(msg2, contactItem);
                    return;
                } else {
                    // An IP message needs the contact's UUID. Without one, the method logs and
                    // returns with no status update and no notification.
                    String uuid = ContactCache.getInstance().getUuidForContactId(contactItem.getKey());
                    if (uuid != null) {
                        AnalyticsTracker.getInstance().trackEvent("rologram_sch_msg");
                        IpMsgManager.getInstance().enqueueIpMsg(uuid, msg2.getNickname(), msg2.getNumber());
                        Utilities.log(5, "Schedule ip msg sent successfully :" + rowId);
                    } else {
                        Utilities.log(5, "###### IP Msg invalid UUID in Schedule msg: " + contactItem.getKey());
                        return;
                    }
                }
            }

            // now update the table and status message
            ScheduledSmsManager.getInstance().updateSmsStatus(msg2.getId(), 3);
            // The delivered notification and the analytics event follow the status update, so both
            // fire for every route that reached this point.
            NotificationBuilder.getInstance().showScheduleDelivered(ApplicationNekt.getAppContext(), msg2);
            AnalyticsTracker.getInstance().trackEvent("scheduled_sms_sent");

        } else{
            // Status 2 is written before the notification is built. The notification receives
            // every active scheduled SMS, not just this one.
            ScheduledSmsManager.getInstance().updateSmsStatus(msg2.getId(), 2);
            Utilities.log(5, "Confirm Before Send Checked. Need to show confirmation popup");
            ArrayList<ContactRecord2> scheduleList = ScheduledSmsDao.getInstance().getActiveSms();
            NotificationBuilder.getInstance().showScheduleSms(ApplicationNekt.getAppContext(),msg2,scheduleList );
        }
    }

    /**
     * Works out the recipient number and then decides two things: whether to show a local
     * notification, and whether to text the recipient. An empty title means a bare phone reminder,
     * whose number is the first non-empty tag. Otherwise the contact's primary number is
     * normalized. Kind 1 enables only the local notification, kind 2 only the remote SMS, and kind
     * 3 both. For example, kind 3 makes both smsEnabled and remoteEnabled true.
     */
    private void processReminder(ConversationInfo reminder, boolean isBulk, ArrayList<ConversationInfo> allReminders,
                                 ArrayList<ConversationInfo> bulkReminders) {
        // createdAt serves as the reminder id for notification intents and the notified marks.
        long rid = reminder.getCreatedAt();

        boolean isPhone;
        String contactId = reminder.getTitle();
        isPhone = Utilities.isEmpty(contactId);
        String recepientPhone = null;
        if (isPhone) {
            ArrayList<String> phones = reminder.getTags();
            if (phones != null && phones.size() > 0) {
                recepientPhone = phones.get(0);
                if (Utilities.isEmpty(recepientPhone)) recepientPhone = null;
            }
        } else {
            ProfileBundle bundle = ContactStore.getInstance().getContactInfo(contactId);
            if (bundle != null) {
                recepientPhone = Utilities.normalizeNumber(Utilities.getPrimaryNumber(bundle.getEntries()));
            }
        }
        // An empty number is only logged here. The local notification still goes ahead, while the
        // remote SMS branch below returns early.
        if (Utilities.isEmpty(recepientPhone))
            Utilities.log(5, "Invalid phone number");

        boolean smsEnabled = (reminder.getKind() == 3 || reminder.getKind() == 1);
        boolean remoteEnabled = (reminder.getKind() == 3 || reminder.getKind() == 2);

        ArrayList<ContactItem> items = reminder.getItems();
        ContactItem ci = null;
        // The first contact item is read only when contactId is non-null, and items is assumed
        // non-null at that point.
        if (contactId != null && items.size() > 0)
            ci = items.get(0);


        // isRemote reflects whether the cached contact has the reminder feature. It stays false
        // when there is no item or no key.
        boolean isRemote = false;
        if (ci != null && ci.getKey() != null) {
            isRemote = ContactCache.getInstance().hasReminderFeature(ci.getKey());
        }
        int reminderStatus = reminder.getReadCount();
        // In a bulk sweep, the lone upcoming reminder gets its own notification. When there are
        // several, each is collected into bulkReminders so fireDueReminders can post one merged
        // notification.
        if (smsEnabled){
            if (isBulk){
                if (allReminders.size() == 1){
                    showReminderNotification(reminder, reminder.getCreatedAt(), recepientPhone, contactId);
                }
                else {
                    bulkReminders.add(reminder);
                }
            }
            else
                showReminderNotification(reminder, rid, recepientPhone, contactId);
        } else if (remoteEnabled) {
            // For a remote-only reminder on a feature-enabled contact, a read count of 3 or 5
            // marks it notified without any local notification.
            if (isRemote && (reminder.getReadCount() == 3 || reminder.getReadCount() == 5)) {
                ReminderManager.getInstance().markAsNotified(reminder.getCreatedAt());
            }
        }

        int status = reminder.getStatus();
        // An unread count of 1 is the gate for the whole remote SMS step. Any other value only
        // logs.
        if (reminder.getUnreadCount() == 1) { // notification is set
            if (remoteEnabled) {
                // This device texts the recipient in three cases: the contact lacks the reminder
                // feature, the captured read count is 1 or 2, or there is no contact id.
                if (!isRemote || (reminderStatus == 2 || reminderStatus == 1 || Utilities.isEmpty(contactId))) {
                    if (Utilities.isEmpty(recepientPhone)) {
                        Utilities.log(5, "Reminder Fired for other who not enable Reminder Feature; but has invalid recipient phone no");
                        return;
                    }
                    // The sender falls back from the profile email, to the account email, to a
                    // single space. This keeps the literal "null" out of the text.
                    String myemail = ProfileDbManager.getInstance().getUserEmail();
                    if (myemail == null)
                        myemail = Utilities.getAccountEmail();
                    if (myemail == null)
                        myemail = " ";
                    // The message reads "Reminder: <subtitle> @ <formatted time>", then on a new
                    // line "Sent by <email> via Rolo".
                    String ss = "Reminder: " + reminder.getSubtitle() + " @ " + Utilities.formatReminderTime(reminder.getLastSent()) + "\nSent by " + myemail + " via Rolo";
                    if (PermissionManager.getInstance().hasPermissionsFor(125)) {
                        // Level 1 means this reminder's SMS was already sent. It is set right
                        // after sending, so a repeated fire of the same object logs instead of
                        // texting again.
                        if (reminder.getLevel() != 1) {
                            String uid = AppPreferences.getString2("installid");
                            Utilities.log(5, "REMOTE-REM: cur dev " + uid + " rem from " + reminder.getCaption());
                            // Only the device whose install id matches the caption sends the SMS,
                            // or any device when the caption is empty. Other devices log and skip.
                            if (Utilities.isEmpty(reminder.getCaption()) || reminder.getCaption().equalsIgnoreCase(uid)) {
                                Utilities.sendSms( ApplicationNekt.getAppContext(), recepientPhone, ss);
                                reminder.setLevel(1);
                                // Only remote-only reminders are marked notified here. Reminders
                                // with a local notification are marked on the path in
                                // handleReminderFired.
                                if (!smsEnabled) {
                                    ReminderManager.getInstance().markAsNotified(reminder.getCreatedAt());
                                }
                                ReminderManager.getInstance().updateDeliveryStatus(reminder, 3);
                                Utilities.log(5, "Reminder message sent for " + Utilities.maskPhoneNumber(recepientPhone));
                            }
                        } else Utilities.log(5, "While Firing SmS for Reminder: Sms already sent for this reminder. won't send during update.");
                    } else {
                        Utilities.log(5, "While Firing SmS for Reminder: Permission failed : " + ss);
                    }
                }
            }
        } else {
            // The reminder status is logged here only for diagnosis and plays no part in the
            // decision.
            Utilities.log(5, "Notification not set for this reminder: " + rid + " Reminder status: " + status);
        }
    }

    /**
     * Builds one merged notification for several due reminders, titled with the localized plural
     * count, for example "3 new reminders" style text for three entries. It is posted under id 99,
     * replacing any single reminder notification. The content intent carries the first reminder's
     * createdAt and no contact id. Any failure is printed and logged, and no notification is
     * posted.
     */
    private void showBulkNotification(ArrayList<ConversationInfo> bulkReminders){
        int iconColour = ContextCompat.getColor(ApplicationNekt.getAppContext(), R.color.colorSecondaryDark);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ApplicationNekt.getAppContext(), NotificationUtils.getChannelId(99));
        ConversationInfo reminder = bulkReminders.get(0);
        try {
            // In idle mode, every merged reminder's alarm is cancelled, including the 10-minute
            // retry set by handleReminderFired, so none fires again separately.
            if (Utilities.isDeviceIdle()) { // Notification merged due to doze mode
                for (ConversationInfo info : bulkReminders){
                    Utilities.log(5, "Notifications merged due to Doze mode. Reminder id = " + info.getCreatedAt());
                    com.velsalin.rolo.reminder.ReminderManager.getInstance().cancelAlarm(info.getCreatedAt());
                }
            }
            builder.setSmallIcon(R.drawable.notification_logo)
                    .setColor(iconColour)
                    .setContentTitle((CharSequence) ApplicationNekt.getAppContext().getResources().getString(R.string.quick_action_reminder))
                    .setContentText((CharSequence) ApplicationNekt.getAppContext().getResources().getQuantityString(R.plurals.new_reminders,bulkReminders.size(),bulkReminders.size()));
            long rid = reminder.getCreatedAt();
            builder.setAutoCancel(false);
            builder.setCategory("event");
            // A priority of 1 is NotificationCompat's high priority. setAutoCancel(false) keeps
            // the notification after it is tapped.
            builder.setPriority(1);
            NotificationBuilder.getInstance().applyVibrationAndRingtone(builder);
            try {
                 // On API 19 only, the existing PendingIntent with request code 99 is cancelled
                 // first, so the next call creates a new one instead of updating it in place.
                 if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { // cancel the existing pending intent first on API 19
                    PendingIntent pi = createPendingIntent(ApplicationNekt.getAppContext(), null, rid,
                            99);
                    pi.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent p = createPendingIntent(ApplicationNekt.getAppContext(),
                    null, rid, 99);
            builder.setContentIntent(p);

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(99, notification);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create reminder notifications - "
                    + e.getLocalizedMessage());
        }

    }
    /**
     * Only reminders with status 1 and a non-zero reminder time (getLastSent) are handled. In idle
     * mode the alarm is re-set 10 minutes after the reminder time; for example, 09:00 becomes
     * 09:10. All upcoming reminders are then swept together. Otherwise the reminder is marked
     * notified and processed alone, with isBulk false and null lists.
     */
    private void handleReminderFired(long rid) {
        if (rid == 0) return;
        ReminderManager rm = ReminderManager.getInstance();
        ConversationInfo reminder = rm.getReminderById(rid);
        if (reminder == null) {
            Utilities.log(5, "No reminder object from db for: " + rid);
            return;
        }

        int status = reminder.getStatus();
        boolean fireBulk = true;
        if (status == 1) {
            if (reminder.getLastSent() == 0) {
                return;
            }
            // The rescheduled alarm acts as a retry, and the sweep still runs right away with
            // fireBulk left true.
            if (Utilities.isDeviceIdle()) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reminder.getLastSent());
                calendar.add(Calendar.MINUTE, 10);
                com.velsalin.rolo.reminder.ReminderManager.getInstance().scheduleAlarm(rid, calendar.getTimeInMillis());
                Utilities.log(5, "Reminder fired in Doze mode.. " + reminder.getCreatedAt());
            } else {
                rm.setRemindersAsNotified(rid);
                fireBulk = false;
            }
            if (fireBulk)
                fireDueReminders(reminder.getLastSent());
            else
                processReminder(reminder, false, null, null);
        }
    }

    /**
     * The parameter holds the reminder time passed from handleReminderFired and is only checked
     * for zero. Each upcoming reminder is run through processReminder in bulk mode, and the ones
     * collected in bulkReminders are then posted as one merged notification. With exactly one
     * upcoming reminder, processReminder shows it directly and the list stays empty.
     */
    private void fireDueReminders(long rid) {
        if (rid == 0){
            Utilities.log(5, "Reminder time is not valid... ");
            return;
        }
        ArrayList<ConversationInfo> allReminders = ReminderManager.getInstance().getUpcomingReminders();
        ArrayList<ConversationInfo> bulkReminders = new ArrayList<ConversationInfo>();
        for (ConversationInfo info : allReminders){
            processReminder(info, true, allReminders, bulkReminders);
        }

        if (bulkReminders.size() > 0){
            showBulkNotification(bulkReminders);
        }
    }

    /**
     * Adds a Snooze action, which opens PopupActivity with actionId 94 and request code 1. When a
     * number or contact id is present and the reminder has no avatar, it also adds a Call action
     * with actionId 99 and request code 2. Both use FLAG_UPDATE_CURRENT, so the latest
     * notification's ReminderId and phone extras overwrite earlier ones for the same request code.
     */
    public void addNotificationActions(NotificationCompat.Builder builder, ConversationInfo reminder, long rid, String number,
                                       String contactId) {
        Intent notificationIntent = new Intent(ApplicationNekt.getAppContext(), PopupActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("ReminderId", rid);
        notificationIntent.putExtra("actionId", 94);
        PendingIntent alarmIntent = PendingIntent.getActivity(ApplicationNekt.getAppContext(), 1, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.addAction(R.drawable.notification_snooze, Constants2.snoozeTitle,
                alarmIntent);
        // Without a number or contact id there is nothing to call, so only Snooze is shown.
        if (Utilities.isEmpty(number) && Utilities.isEmpty(contactId))
            return;
        if (reminder.getAvatar() == null) {
            Intent homeIntent = new Intent(ApplicationNekt.getAppContext(), PopupActivity.class);
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            homeIntent.putExtra("ReminderId", rid);
            homeIntent.putExtra("actionId", 99);
            homeIntent.putExtra("contactId", contactId);
            homeIntent.putExtra("selectedPhoneNumber", number);
            PendingIntent homeAlarmIntent = PendingIntent.getActivity(
                    ApplicationNekt.getAppContext(), 2, homeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.notification_call_green,
                    Constants2.callLabel, homeAlarmIntent);

        }
    }

    /**
     * Rebuilds the notification from all upcoming reminders rather than only the one passed in.
     * Entries split off by SmsBillsHelper into resp[1] go to showBulkSmsReminder, and resp[0] then
     * becomes the list. One remaining reminder gets a titled notification with its contact name,
     * photo and actions. Several get a merged count notification with no target contact. Both are
     * posted under id 99, and errors are printed and logged.
     */
    public void showReminderNotification(ConversationInfo reminder, long rid, String number, String contactId) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ApplicationNekt.getAppContext(), NotificationUtils.getChannelId(
                99));
        ContactItem ci = null;
        try {
            ArrayList<ConversationInfo> allReminders = ReminderManager.getInstance().getUpcomingReminders();
            // resp is read as two lists: index 1 holds those shown separately, and index 0 holds
            // the rest. allReminders is replaced only when index 1 is non-empty.
            Object[] resp = SmsBillsHelper.partitionMessages(allReminders);
            ArrayList<ConversationInfo> bulkReminders = (ArrayList<ConversationInfo>) resp[1];
            if (bulkReminders.size() > 0) {
                Utilities.log(5, String.format("---> Reminder notification, total[%d] bulk[%d]", allReminders.size(), bulkReminders.size()));
                NotificationBuilder.getInstance().showBulkSmsReminder(bulkReminders);
                allReminders = (ArrayList<ConversationInfo>) resp[0];
                if (allReminders.size() == 0)
                    return;
            }
            int iconColour = ContextCompat.getColor(ApplicationNekt.getAppContext(),
                    R.color.colorSecondaryDark);
            // This also covers the case where no split happened and the fresh query returned
            // nothing.
            if (allReminders == null || allReminders.size() == 0){
                Utilities.log(5,  "Empty reminder list received");
                return;
            }
            Utilities.log(5, "Reminder list size: " + allReminders.size());
            String contactString = "";
            String contactPic = null;
            Bitmap contactBitmap = null;
            if (allReminders.size() == 1) { // list contains only one item
                reminder = allReminders.get(0);
                ArrayList<ContactItem> items = reminder.getItems();
                String title = ApplicationNekt.getAppContext().getResources().getString(R.string.quick_action_reminder);
                String itemContactId = null;
                if (items != null && items.size() > 0) {
                    ci = items.get(0);
                    if (ci != null) {
                        contactPic = Utilities.getContactPhotoUri(ci);
                        itemContactId = ci.getKey();
                        if (contactPic != null) {
                            try {
                                // A failure to load the photo is printed, and the notification is
                                // posted without a large icon.
                                contactBitmap = MediaStore.Images.Media.getBitmap(
                                        ApplicationNekt.getAppContext().getContentResolver(),
                                        Uri.parse(contactPic));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        contactString = ci.getTitle();
                    }
                }else{
                    // A single reminder with no contact items but with an SMS body should have
                    // been split off above. In that case no notification is posted.
                    if (SmsBillsHelper.hasSmsBody(reminder)) {
                        Utilities.log(5, "---> PANIC Bulk SMS in regular reminders? id: " + reminder.getCreatedAt());
                        return;
                    }
                }
                builder.setSmallIcon(R.drawable.notification_logo)
                        .setColor(iconColour)
                        .setContentTitle((CharSequence) title)
                        .setContentText((CharSequence) contactString);
                if (contactBitmap != null)
                    builder.setLargeIcon(contactBitmap);

                // The Call action uses the caller's number together with the listed reminder's
                // contact key, not the contactId parameter.
                addNotificationActions(builder, reminder, rid, number, itemContactId);
            } else {
                // Same idle-mode merge as in showBulkNotification: each listed reminder's alarm is
                // cancelled.
                if (Utilities.isDeviceIdle()) { // Notification merged due to doze mode
                    for (ConversationInfo info : allReminders){
                        Utilities.log(5, "Notifications merged due to Doze mode. Reminder id = " + info.getCreatedAt());
                        com.velsalin.rolo.reminder.ReminderManager.getInstance().cancelAlarm(info.getCreatedAt());
                    }
                }
                builder.setSmallIcon(R.drawable.notification_logo)
                        .setColor(iconColour)
                        .setContentTitle((CharSequence) ApplicationNekt.getAppContext().getResources().getString(R.string.quick_action_reminder))
                        .setContentText((CharSequence) ApplicationNekt.getAppContext().getResources().getQuantityString(R.plurals.new_reminders,allReminders.size(),allReminders.size()));
                // contactId is cleared so the merged notification's content intent carries no
                // target_id.
                contactId = null;
            }
            // In the single case this is the listed reminder's id. In the merged case it is the
            // reminder passed in by the caller.
            rid = reminder.getCreatedAt();
            builder.setAutoCancel(false);
            builder.setCategory("event");
            builder.setPriority(1);
            NotificationBuilder.getInstance().applyVibrationAndRingtone(builder);
            try {
                 // Same API 19 cancel-then-recreate step as in showBulkNotification, using the
                 // same request code 99.
                 if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) { // cancel the existing pending intent first on API 19
                    PendingIntent pi = createPendingIntent(ApplicationNekt.getAppContext(), contactId, rid,
                            99);
                    pi.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent p = createPendingIntent(ApplicationNekt.getAppContext(),
                    contactId, rid, 99);
            builder.setContentIntent(p);

            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(99, notification);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create reminder notifications - "
                    + e.getLocalizedMessage());
        }

    }
}
