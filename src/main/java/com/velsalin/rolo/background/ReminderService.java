/*
 * Decides what to do when an alarm reaches this background intent service: either send one
 * scheduled message or fire one reminder. onHandleIntent routes by the "actionId" extra. Scheduled
 * messages go over the internet, through the platform scheduler, through a relay, or as plain SMS.
 * Reminders are read from ReminderStore and fired as a tap-to-open notification and/or an SMS to
 * the contact. In Doze, due reminders are gathered into one merged notification. Single and merged
 * notifications share notification id 99, so each new post replaces the one before it.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.BadgeUpdater;
import com.velsalin.rolo.Notifications.NotificationCounter;
import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.R;
import com.velsalin.rolo.alarms.ReminderAlarms;
import com.velsalin.rolo.alarms.ScheduledMessageAlarms;
import com.velsalin.rolo.analytics.Analytics;
import com.velsalin.rolo.data.ContactStore;
import com.velsalin.rolo.data.ProfileStore;
import com.velsalin.rolo.data.ReminderStore;
import com.velsalin.rolo.data.ScheduledMessageStore;
import com.velsalin.rolo.ipmsg.IpMessenger;
import com.velsalin.rolo.labels.ActionLabels;
import com.velsalin.rolo.model.ContactNumber;
import com.velsalin.rolo.model.Recipient;
import com.velsalin.rolo.model.Reminder;
import com.velsalin.rolo.model.ScheduledMessage;
import com.velsalin.rolo.permissions.PermissionManager;
import com.velsalin.rolo.session.SessionState;
import com.velsalin.rolo.settings.MessageRelay;
import com.velsalin.rolo.settings.Preferences;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.PopupActivity;
import com.velsalin.rolo.ui.support.BulkReminders;
import com.velsalin.rolo.ui.support.SmsAppState;
import com.velsalin.rolo.users.UserDirectory;
import com.velsalin.rolo.util.NativeScheduler;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Service that fires reminders and sends scheduled messages
 */
public class ReminderService extends IntentService {

    /**
     * The name passed to the IntentService superclass names its worker thread; onHandleIntent runs
     * there, one intent at a time.
     */
    public ReminderService() {
        super("ReminderService");
    }

    // create a reminder pending intent
    private PendingIntent createPendingIntent(Context context, String contactId, long reminderId, int requestCode) {

        // Tapping the notification opens HomeActivityNew, with its declared parent activities
        // stacked under it so Back leads into the app.
        Intent notificationIntent = new Intent(context, HomeActivityNew.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(HomeActivityNew.class);

        // "target_id" is added only when a contact is known; merged notifications pass null, so
        // they open the home screen with no contact selected.
        if (contactId != null)
            notificationIntent.putExtra("target_id", contactId);
        // "from_notification" carries the reminder id whether or not a contact id was given.
        notificationIntent.putExtra("from_notification", reminderId);
        stackBuilder.addNextIntent(notificationIntent);

        // With FLAG_UPDATE_CURRENT and the same request code, a later call reuses the existing
        // PendingIntent and overwrites its extras instead of creating a second one.
        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // this is called when a scheduled message needs to be sent out.
    private void sendScheduledMessage(long scheduleId) {
        // First, get the message
        ScheduledMessage scheduledMessage = ScheduledMessageStore.getInstance().getMessage(scheduleId);
        // An unknown scheduleId (null from the store) is only logged; no status change or
        // notification follows.
        if (scheduledMessage != null) {
            // if confirm before send is checked then show a
            // confirmation popup

            if (scheduledMessage.isConfirmBeforeSend()) {
                // When confirmation is required, the status is set to 2 and the popup is shown
                // with all pending messages; nothing is sent here and the method ends without the
                // sent-status update below.
                ScheduledMessageAlarms.getInstance().setStatus(scheduledMessage.getId(), 2);
                Utilities.log(5, "Confirm Before Send Checked. Need to show confirmation popup");
                final ArrayList<ScheduledMessage> mArrSmsLists = ScheduledMessageStore.getInstance().getPendingMessages();
                NotificationHelper.getInstance().showConfirmSend(this, scheduledMessage, mArrSmsLists);
            } else {

                //// Send right away
                boolean emulateSMS = false;
                // The recipient lookup decides the route. The internet branch uses it directly,
                // and the SMS branches use the message's own number.
                Recipient recipient = UserDirectory.getInstance().getRecipient(scheduledMessage.getRecipientId());

                // check to see if we need to send this message as a internet message
                if (!scheduledMessage.isNativeScheduled() && IpMessenger.getInstance().shouldSendOverInternet(recipient)) {

                    // With economy delivery and no network, the user gets a no-connection notice
                    // and the method returns early, so the status stays as it was and no sent
                    // confirmation appears.
                    if (IpMessenger.getInstance().isEconomyDelivery() && !Utilities.isNetworkAvailable(ApplicationNekt.getAppContext())) {
                        Utilities.log(5, "### IP Msg show notification for no connection economy delivery of scheduled msg.");

                        scheduledMessage.setContactId(recipient.getContactId());
                        NotificationHelper.getInstance().showNoConnectionNotice(scheduledMessage, recipient);
                        return;
                    } else {
                        // get uuid
                        String destinationUuid = UserDirectory.getInstance().getUuid(recipient.getContactId());
                        // Without a UUID for the contact the internet send is dropped and the
                        // method returns early, again leaving the status unchanged.
                        if (destinationUuid != null) {
                            Analytics.getInstance().logEvent("rologram_sch_msg");

                            // send the message with uuid
                            IpMessenger.getInstance().send(destinationUuid, scheduledMessage.getMessage(), scheduledMessage.getNumber());

                            Utilities.log(5, "Schedule ip msg sent successfully :" + scheduleId);
                        } else {
                            Utilities.log(5, "###### IP Msg invalid UUID in Schedule msg: " + recipient.getContactId());
                            return;
                        }
                    }
                } else {
                    // Messages that are natively scheduled, or whose recipient should not be
                    // reached over the internet, come here. emulateSMS is true when this app is
                    // not the default SMS app.
                    emulateSMS = !SmsAppState.getInstance().isDefaultSmsApp();
                    // Natively scheduled messages are passed to NativeScheduler. The id it returns
                    // is stored as a string on the message object.
                    if (scheduledMessage.isNativeScheduled()) {
                        Utilities.logSchedule("---> Scheduled date/time: " + Utilities.formatDateTime(scheduledMessage.getScheduledTime()));

                        // verify scheduling is allowed
                        if (!NativeScheduler.isAllowed()) {
                            // If native scheduling is not allowed, the method returns before the
                            // sent status and confirmation are recorded.
                            return;
                        }
                        // send the message via android scheduler
                        scheduledMessage.setNativeId("" + NativeScheduler.schedule(this, scheduledMessage));
                    } else {
                        // The relay is used only when all three hold: the app is not the default
                        // SMS app, the relay is enabled, and the relay is available. Otherwise the
                        // message goes through Utilities.sendSms.
                        if (emulateSMS && MessageRelay.getInstance().isEnabled() && MessageRelay.getInstance().isAvailable(ApplicationNekt.getAppContext())) {
                            final Context applicationContext = ApplicationNekt.getAppContext();

                            Utilities.sendSmsViaRelay(applicationContext, scheduledMessage.getNumber(), scheduledMessage.getMessage(), null, null, scheduledMessage.getSendOptions());
                        } else {
                            Utilities.sendSms(ApplicationNekt.getAppContext(), scheduledMessage.getNumber(), scheduledMessage.getMessage());
                        }
                    }

                    Utilities.log(5, "Schedule sms sent successfully :" + scheduleId);
                }

                // Reached by every completed route (internet, native, relay, direct SMS); status 3
                // is set before the sent confirmation is shown.
                ScheduledMessageAlarms.getInstance().setStatus(scheduledMessage.getId(), 3);
                // show notification for send confirmation
                NotificationHelper.getInstance().showSentConfirmation(this, scheduledMessage);
                Analytics.getInstance().logEvent("scheduled_sms_sent");
            }
        } else {
            // A null message from the store ends up here.
            Utilities.log(5, "Schedule sms not able to send ");
        }
    }

    // Fires an individual reminder
    private void fireReminder(Reminder cloudReminder, boolean isSms, ArrayList<Reminder> reminderList, ArrayList<Reminder> mergedList) {

        // The reminder's own id is kept so the non-SMS call branch below can pass it through
        // unchanged.
        long reminderId = cloudReminder.getId();
        String individualRecipientId = cloudReminder.getContactId();
        String phoneNumber;

        // Check if it belongs to an individual recipient or group of phone number
        if (Utilities.isEmpty(individualRecipientId)) {           // no contact id: use the reminder's own phone numbers
            // Without a contact id, only the first stored number is used. An empty first entry, or
            // no list at all, leaves phoneNumber null.
            ArrayList<String> phoneNumbers = cloudReminder.getPhoneNumbers();
            if (phoneNumbers != null && phoneNumbers.size() > 0) {
                phoneNumber = phoneNumbers.get(0);
                if(Utilities.isEmpty(phoneNumber))
                    phoneNumber = null;
            }
            else
                phoneNumber = null;
        } else {    // Contact Id exists: use the contact's number
            // With a contact id, the number comes from ContactStore and is normalized. A missing
            // contact record yields null.
            ContactNumber contactInfo = ContactStore.getInstance().getContactNumber(individualRecipientId);
            phoneNumber = contactInfo != null ? Utilities.normalizeNumber(contactInfo.getNumber()): null;
        }
        // An empty number is only logged here; later steps check it again before sending SMS, and
        // call actions simply carry the null.
        if(Utilities.isEmpty(phoneNumber))
            Utilities.log(5, "Invalid phone number");

        // Alarm type 3 sets both flags, type 1 only isCallAlarm, type 2 only isSMSAlarm. Any other
        // type sets neither, so only the notification-flag check below still applies.
        boolean isCallAlarm =  (cloudReminder.getAlarmType() == 3 || cloudReminder.getAlarmType() == 1) ? true : false;
        boolean isSMSAlarm =  (cloudReminder.getAlarmType() == 3 || cloudReminder.getAlarmType() == 2) ? true : false;
        boolean individualEnable = false;

        // Get list of recipient list
        ArrayList<Recipient> recipientList = cloudReminder.getRecipients();
        String contactId = null;
        // contactId is set only when the reminder has a contact id and at least one recipient;
        // that first recipient then decides individualEnable through UserDirectory.
        if (individualRecipientId != null && recipientList.size() > 0) {
            contactId = individualRecipientId;
        }
        if (contactId != null) {
            Recipient recipient = recipientList.get(0);
            if(recipient != null && recipient.getContactId() != null)
            individualEnable = UserDirectory.getInstance().isReminderEnabled(recipient.getContactId()); // check individualRecipient enable bit on phone
        }
        // From fireDueReminders (isSms true) a call alarm is shown on its own only when it is the
        // sole due reminder. Otherwise it is queued in mergedList for one merged notification.
        // From handleReminderFired (isSms false) it is shown directly, and the null lists are
        // never read.
        if (isCallAlarm) {
            if (isSms) {
                if (reminderList.size() == 1) {
                    showReminderNotification(cloudReminder, cloudReminder.getId(), phoneNumber, individualRecipientId);
                } else {
                    mergedList.add(cloudReminder);
                }
            } else {
                showReminderNotification(cloudReminder, reminderId, phoneNumber, individualRecipientId);
            }
        } else {    // reminder sms only, mark as done
            // For an SMS-only alarm whose recipient has the reminder feature enabled and whose
            // contact type is 3 or 5, the reminder is marked done here. The SMS block below then
            // does not send for it.
            if(isSMSAlarm) {
                if(individualEnable && (cloudReminder.getContactType() == 3 || cloudReminder.getContactType() == 5))
                    ReminderStore.getInstance().markDone(cloudReminder.getId());
            }
        }
        // The text SMS goes out only when the notification flag is 1 and the alarm includes SMS.
        int contactType = cloudReminder.getContactType();
        // check reminderstatus
        if (cloudReminder.getNotificationFlag() == 1) {
            if(isSMSAlarm) {
                // fire a reminder message in addition to the reminder alarm
                if (!individualEnable || contactType == 2 || contactType == 1 || Utilities.isEmpty(individualRecipientId)) {
                    // An SMS is wanted when the recipient is not enabled, the contact type is 1 or
                    // 2, or there is no contact id, but it still needs a non-empty number.
                    if(Utilities.isEmpty(phoneNumber)) {
                        Utilities.log(5, "Reminder Fired for other who not enable Reminder Feature; but has invalid recipient phone no");
                    } else  {
                        String userName = ProfileStore.getInstance().getUserName();

                        // The sender name falls back from the profile name to the account email,
                        // then to a single space, so the message never contains "null".
                        if (userName == null) userName = Utilities.getAccountEmail();
                        if (userName == null) userName = " ";
                        String message;
                        // For example, a reminder titled "Lunch" gives "Reminder: Lunch @
                        // <formatted time>", a newline, then "Sent by <name> via Rolo".
                        message = "Reminder" + ": " + cloudReminder.getTitle() + " @ " + Utilities.formatTime(cloudReminder.getTime()) + "\n" + "Sent by" + " " + userName + " via Rolo";
                        // Without permission 125 the message text is only logged and nothing is
                        // sent or updated.
                        if (PermissionManager.getInstance().isGranted(125)) {
                            // A flag already set to 1 stops a second SMS for the same reminder
                            // when it fires again.
                            if (cloudReminder.getSmsSentFlag() != 1) {
                                // check if the message belongs to this device
                                String current_installid = Preferences.getString("installid");
                                Utilities.log(5, "REMOTE-REM: cur dev " + current_installid + " rem from " + cloudReminder.getInstallId());

                                // Only the device whose install id matches, or any device when the
                                // reminder has no install id, sends the SMS. This keeps other
                                // devices sharing the reminder from sending it too.
                                if (Utilities.isEmpty(cloudReminder.getInstallId()) || cloudReminder.getInstallId().equalsIgnoreCase(current_installid)) {
                                    // publish sms
                                    Utilities.sendSms(ApplicationNekt.getAppContext(), phoneNumber, message);
                                    // The sent flag is set on the object before updateReminder
                                    // stores it with mode 3. For a type-3 alarm the reminder is
                                    // not marked done, because a call notification was also
                                    // raised.
                                    cloudReminder.setSmsSentFlag(1);
                                    if (!isCallAlarm)       // mark reminder as done only if no Call is initiated
                                        ReminderStore.getInstance().markDone(cloudReminder.getId());
                                    ReminderStore.getInstance().updateReminder(cloudReminder, 3);
                                    Utilities.log(5, "Reminder message sent for " + Utilities.maskPhoneNumber(phoneNumber));
                                }
                            } else {
                                Utilities.log(5, "While Firing SmS for Reminder: Sms already sent for this reminder. won't send during update.");
                            }

                        } else {
                            Utilities.log(5, "While Firing SmS for Reminder: Permission failed : " + message);
                        }
                    }
                }
            }
        } else {
            Utilities.log(5, "Notification not set for this reminder: " + reminderId + " Reminder status: " + cloudReminder.getStatus());
        }
    }

    /**
     * If notification merged, reminders need to be updated with this information
     */
    private void showMergedNotification(ArrayList<Reminder> mergedList) {
        int color = ContextCompat.getColor(ApplicationNekt.getAppContext(), R.color.colorSecondaryDark);
        // This uses channel id 99 and notification id 99, the same as showReminderNotification, so
        // a merged post replaces any single reminder notification and the reverse.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, com.velsalin.rolo.Notifications.NotificationUtils.getChannelId(99));
        int notificationId = 99;

        // The first element of mergedList supplies the reminder id for the tap intent; the list's
        // order comes from getDueReminders.
        Reminder reminderWithMaxTime = mergedList.get(0);
        try {

            // Reminders are recorded as merged in ReminderAlarms only when the device is idle.
            // Outside Doze the same merged notification is shown without that record.
            if (Utilities.isDeviceIdle()) {
                for (Reminder individualReminder : mergedList) {
                    Utilities.log(5, "Notifications merged due to Doze mode. Reminder id = " + individualReminder.getId());
                    ReminderAlarms.getInstance().markMerged(individualReminder.getId());
                }
            }
            Resources res = getResources();

            // The body text is the plural "new reminders" string for the list size, e.g. three
            // reminders pick the plural form with 3 filled in.
            mBuilder.a(R.drawable.notification_logo).c(color).
                    a((CharSequence) res.getString(R.string.quick_action_reminder)).
                    b((CharSequence) ApplicationNekt.getAppContext().getResources().
                            getQuantityString(R.plurals.new_reminders, mergedList.size(), mergedList.size()));


            long reminderId = reminderWithMaxTime.getId();
            mBuilder.d(false);
            mBuilder.a("event");
            mBuilder.b(1);

            NotificationHelper.getInstance().applySettings(mBuilder);

            try {
                // On API 19 only, the existing matching PendingIntent is cancelled first, so the
                // next call creates a fresh one instead of updating the old one.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createPendingIntent(this, null, reminderId, notificationId).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // No contact id is passed, so tapping a merged notification carries only the reminder
            // id.
            mBuilder.a(createPendingIntent(this, null, reminderId, notificationId));
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Any exception while building or posting is caught and logged, so a failed
            // notification does not stop the service.
            mNotificationManager.notify(notificationId, mBuilder.a());

        } catch (Exception ex) {
            ex.printStackTrace();
            Utilities.log(5, "Error while create reminder notifications - " + ex.getLocalizedMessage());
        }
    }

    /**
     *  A reminder is fired(on timeout) or merged to another TimeOut
     *
     *  if merged
     *          increase timeout for the reminder by 10 minutes
     *          Treat it as if alarm manager has fired it
     *
     */
    private void handleReminderFired(long reminderId) {
        // Entered if and only if there is a valid reminderId

        if(reminderId == 0)
            return;

        // Get the reminder information
        ReminderStore rbm = ReminderStore.getInstance();
        // reminderId 0 (the default when "rowId" is absent) has already returned above, so the
        // lookup runs only for a real id.
        Reminder reminder = rbm.getReminder(reminderId);

        // A reminder deleted before its alarm fired ends here without any notification.
        if(reminder == null) {
            Utilities.log(5, "No reminder object from db for: " + reminderId);
            return;
        }
        boolean fireAllReminders = false;
        // Only reminders with status 1 and a non-zero time are fired; all others are ignored
        // silently.
        if (reminder.getStatus() == 1 && reminder.getTime() != 0) {
            // In Doze, the next alarm is pushed 10 minutes past this reminder's time, and every
            // currently due reminder is fired together. For example, a 09:00 reminder sets the
            // next alarm to 09:10.
            if (Utilities.isDeviceIdle()) {
                // doze mode is enabled. update next reminder time and treat it as if alarm manager has it
                // merge it into other reminders which happens 10 minutes post this reminder
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(reminder.getTime());
                calendar.add(Calendar.MINUTE, 10);
                rbm.setNextAlarmTime(calendar.getTimeInMillis());
                fireAllReminders = true;

                Utilities.log(5, "Reminder fired in Doze mode.. " + reminder.getId());
            }
            else {
                // Outside Doze, the store is told this single reminder fired, and only it is
                // shown. isSms is false, so a call alarm is never queued for merging here.
                rbm.onReminderFired(reminderId);
                fireAllReminders = false;
            }
            if(fireAllReminders)
                fireDueReminders(reminder.getTime());
            else {  // was fired automatically by Alarm Manager
                fireReminder(reminder, false, null, null);
            }
        }
    }

    /**
     * Fires all the due alarms
     *
     * If call alarm is included and number of due alarms exceeds 1, this call is merged
     * to a notification
     *
     * @param notificationTime: Time stamp of the previous alarm that needs to be fired.
     */
    private void fireDueReminders(long notificationTime) {
        ArrayList<Reminder> reminderList = null;
        // single reminder or reminders at specific time, which need not be merged
        ArrayList<Reminder> mergedList = null;

        // A zero timestamp stops the batch. The time is only checked here and is not used to pick
        // reminders.
        if(notificationTime == 0) {
            Utilities.log(5, "Reminder time is not valid... ");
            return;
        }
        // Each due reminder from the store goes through fireReminder with the full list, so a list
        // of one is shown directly and larger lists queue their call alarms.
        reminderList = ReminderStore.getInstance().getDueReminders();
        mergedList = new ArrayList<>();
        for (Reminder individualReminder : reminderList) {
            fireReminder(individualReminder, true, reminderList, mergedList);
        }

        // mergedList holds only call-type alarms from a list of two or more, so an all-SMS batch
        // posts no merged notification.
        if (mergedList.size() > 0) {
            showMergedNotification(mergedList);
        }
    }

    // Add individual notification action
    public void addNotificationActions(NotificationCompat.Builder mBuilder,Reminder reminder,long reminderId,String phoneNumber,String individualRecipientId) {

        // The snooze action is added for every reminder, even one with neither a number nor a
        // contact.
        Intent notificationIntent = new Intent(this, PopupActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        notificationIntent.putExtra("ReminderId", reminderId);
        notificationIntent.putExtra("actionId", 94);
        // Request codes 1 and 2 keep the two actions' PendingIntents apart, because intents to the
        // same activity that differ only in extras would match. FLAG_UPDATE_CURRENT lets each new
        // notification overwrite the extras.
        PendingIntent activityIntent = PendingIntent.getActivity(this, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.addAction(R.drawable.notification_snooze, ActionLabels.snoozeLabel, activityIntent);

        // The call action needs a number or a contact id; with neither, only the snooze action
        // remains.
        if (Utilities.isEmpty(phoneNumber) && Utilities.isEmpty(individualRecipientId)) {
        } else {

            // Reminders with an attachment get no call action.
            if (reminder.getAttachment() == null) {

                Intent snoozeIntent = new Intent(this, PopupActivity.class);
                snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_NO_HISTORY);
                snoozeIntent.putExtra("ReminderId", reminderId);
                snoozeIntent.putExtra("actionId", 99);
                snoozeIntent.putExtra("contactId", individualRecipientId);
                snoozeIntent.putExtra("selectedPhoneNumber", phoneNumber);
                // This intent, with actionId 99, the contact id and the selected number, backs the
                // call action.
                PendingIntent callIntent = PendingIntent.getActivity(this, 2, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.notification_call_green, ActionLabels.callLabel, callIntent);
            }
        }
    }
    /**
     * An individual reminder notification, or a merged one when several reminders are due.
     */
    public void showReminderNotification(Reminder individualReminder, long reminderId, String phoneNumber, String individualRecipientId) {
        ArrayList<Reminder> reminderList = null;
        Recipient recipient = null;

        // Notification id 99 and channel 99 are shared with the merged notification, so each post
        // replaces the previous one.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, com.velsalin.rolo.Notifications.NotificationUtils.getChannelId(99));
        int notificationId = 99;
        Object[] lists;

        try {
            // The due list is fetched again here, so the reminder passed in is only the fallback
            // for the merged case. With exactly one due reminder, that one is used instead.
            reminderList = ReminderStore.getInstance().getDueReminders();
            // split reminders into non-bulk [0] and bulk [1] ones; bulk ones are shown separately
            lists = BulkReminders.splitBulk(reminderList);
            // Bulk reminders get their own notification. If nothing non-bulk is left the method
            // returns; otherwise only the non-bulk reminders continue.
            if (((ArrayList) lists[1]).size() > 0) {
                Utilities.log(5, String.format("---> Reminder notification, total[%d] bulk[%d]", reminderList.size(), ((ArrayList) lists[1]).size()));
                NotificationHelper.getInstance().showBulkReminders((ArrayList<Reminder>) lists[1]);
                reminderList = (ArrayList<Reminder>) lists[0];
                if (reminderList.size() == 0)
                    return;
            }

            int color = ContextCompat.getColor(ApplicationNekt.getAppContext(), R.color.colorSecondaryDark);
            Resources res = getResources();

            String notificationTitle, notificationMessage = "";
            Bitmap picture = null;
            // An empty list without bulk entries also ends here with no notification.
            if (reminderList == null || reminderList.size() == 0) {
                Utilities.log(5, "Empty reminder list received");
                return;
            } else {
                Utilities.log(5, "Reminder list size: " + reminderList.size());
                // Show rolled out message
                if (reminderList.size() == 1) {

                    // The parameter is replaced by the only due reminder. Its id is then used for
                    // the tap intent below, instead of the reminderId argument.
                    individualReminder = reminderList.get(0);
                    String contactId = null;

                    ArrayList<Recipient> recipientList = individualReminder.getRecipients();

                    notificationTitle = res.getString(R.string.quick_action_reminder);
                    // The first recipient supplies the photo, the display name shown as text, and
                    // the contact id used for the call action.
                    if (recipientList != null && recipientList.size() > 0) {
                        recipient = recipientList.get(0);
                        if (recipient != null) {
                            String photoURI = Utilities.getPhotoUri(recipient);
                            contactId = recipient.getContactId();
                            // A photo that cannot be loaded is dropped, and the notification is
                            // posted without a large icon.
                            if (photoURI != null) {
                                try {
                                    picture = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(photoURI));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    picture = null;
                                }
                            }
                            notificationMessage = recipient.getDisplayName(); //get non normalised name
                        }
                    } else {
                        // reminder with no recipients: a bulk reminder here means invalid data
                        if (BulkReminders.isBulk(individualReminder)) {
                            // A bulk reminder with no recipients here aborts the notification
                            // entirely.
                            Utilities.log(5, "---> PANIC Bulk SMS in regular reminders? id: " + individualReminder.getId());
                            return;
                        }
                    }
                    mBuilder.a(R.drawable.notification_logo).c(color).
                            a((CharSequence) notificationTitle).
                            b((CharSequence) notificationMessage);

                    if (picture != null) {
                        mBuilder.setLargeIcon(picture);
                    }
                    // The call action gets the recipient's contact id, while the tap intent below
                    // still uses the individualRecipientId argument.
                    addNotificationActions(mBuilder, individualReminder, reminderId, phoneNumber, contactId);

                } else {
                    // Multiple reminders -> so treat them as merged
                    if (Utilities.isDeviceIdle()) {
                        // With two or more reminders, each is recorded as merged only when the
                        // device is idle; the summary notification is built either way.
                        for (Reminder reminderInDoze : reminderList) {
                            Utilities.log(5, "Notifications merged due to Doze mode. Reminder id = " + reminderInDoze.getId());
                            ReminderAlarms.getInstance().markMerged(reminderInDoze.getId());
                        }
                    }

                    // In the merged case individualRecipientId is cleared after this, so the tap
                    // intent carries no contact and no per-contact actions are added.
                    mBuilder.a(R.drawable.notification_logo).c(color).
                            a((CharSequence) res.getString(R.string.quick_action_reminder)).
                            b((CharSequence) ApplicationNekt.getAppContext().getResources().
                                    getQuantityString(R.plurals.new_reminders, reminderList.size(), reminderList.size()));

                    // dont show individual actions int case of merged reminders.
                    individualRecipientId = null;
                }
            }

            // In the merged case this keeps the id of the reminder passed in; in the single case
            // it is the id of the sole due reminder.
            reminderId = individualReminder.getId();
            mBuilder.d(false);
            mBuilder.a("event");
            mBuilder.b(1);

            NotificationHelper.getInstance().applySettings(mBuilder);

            try {
                // As in showMergedNotification, the cancel on API 19 forces a new PendingIntent.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createPendingIntent(this, individualRecipientId, reminderId, notificationId).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            mBuilder.a(createPendingIntent(this, individualRecipientId, reminderId, notificationId));
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Exceptions are caught and logged, so a failure while building the notification does
            // not reach onHandleIntent.
            mNotificationManager.notify(notificationId, mBuilder.a());

        } catch (Exception ex) {
            ex.printStackTrace();
            Utilities.log(5, "Error while create reminder notifications - " + ex.getLocalizedMessage());
        }
    }

    /**
     * Service has started.
     * Sends the scheduled message for the id in the Intent, or fires the reminder with that id.
     *
     * @param intent : Contains the id of the reminder or scheduled message.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // When the session marks the service as disabled, the intent is dropped before any work is
        // done.
        if (SessionState.getInstance().isServiceDisabled())
            return;

        // Background priority applies to this worker thread only.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // A null intent is logged and ignored.
        if (intent == null) {
            Utilities.log(5, "========= ReminderService Intent is null");
            return;
        }

        // "rowId" holds a scheduled message id when actionId is 105, otherwise a reminder id. It
        // defaults to 0 when missing.
        long reminderId = intent.getLongExtra("rowId", 0);
        Utilities.log(5, "Alarm received. Reminder id: " + reminderId);

        int actionId = intent.getIntExtra("actionId", 0);
        // Scheduled messages return right away, so they never update the reminder counter or the
        // badge.
        if (actionId == 105) {
            sendScheduledMessage(reminderId);
            return;
        }

        // Every reminder intent counts as one in the "reminders" counter, whether or not it fires.
        NotificationCounter.getInstance().add(5, "reminders", 1);
        handleReminderFired(reminderId);
        // The badge is refreshed after the reminder is handled, so it reflects what that handling
        // changed.
        BadgeUpdater.getInstance().refresh();
    }

}
