/*
 * Builds and posts the app's Android notifications through one shared instance. Covered cases
 * include scheduled SMS reminders and deliveries, missed calls, unread SMS and IP messages,
 * connection requests and acceptances, profile changes, server messages, merge and restore
 * progress, bulk SMS reminders, upload status and an SMS scan intro. A show method fills a
 * NotificationCompat.Builder, adds buttons through the add...Action helpers and typically attaches
 * a content PendingIntent from a create...PendingIntent helper or a TaskStackBuilder rooted at
 * HomeActivityNew, often with a delete intent broadcast to NotificationIntentReceiver. Most show
 * methods pass the builder through applyVibrationAndRingtone. Cancel methods must use the same id,
 * and the same tag where one was used, as the method that posted.
 */
package com.velsalin.rolo.Notifications;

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
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.background.AttachmentFailedActionService;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.ipmsg.IpMessage;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.MediaItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.ActivityNotificationsSettings;
import com.velsalin.rolo.ui.activities.ActivityOrgNotes;
import com.velsalin.rolo.ui.activities.ActivityPostResp;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.activities.ActivityViewNotesHistory;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.OrgScheduleSmsActivity;
import com.velsalin.rolo.ui.activities.PopupActivity;
import com.velsalin.rolo.ui.support.BillerSms;
import com.velsalin.rolo.ui.support.ConnUpdateHelper;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.HelpRequest;
import com.velsalin.rolo.ui.support.HelpResponse;
import com.velsalin.rolo.ui.support.InteractionUtils;
import com.velsalin.rolo.ui.support.ProfileUpdateItem;
import com.velsalin.rolo.ui.support.SmsBillsHelper;
import com.velsalin.rolo.ui.support.TravelSms;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.GroupMessageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public class NotificationBuilder {
    /**
     * Eagerly created single instance handed out by getInstance; the private constructor keeps
     * other classes from making more. The class holds no other fields, so every method works only
     * from its arguments, AppPreferences and shared caches such as ContactCache and
     * NotificationHelper.
     */
    private static NotificationBuilder instance = new NotificationBuilder();


    private NotificationBuilder() {
    }

    /**
     * Builds a back stack of HomeActivityNew entries whose top entry carries the notified id, the
     * notification type and the subtype as extras. The request code is the notification type and
     * FLAG_UPDATE_CURRENT is used, so two notifications of one type share one PendingIntent whose
     * extras are replaced by the latest call, while different types keep separate ones. Callers on
     * API 19 call this twice with equal arguments, cancelling the first result, so the second call
     * creates a new PendingIntent instead of reusing the existing one.
     */
    private PendingIntent createHomePendingIntent(Context context, long notifiedSmsId, int notificationType, int notificationSubType) {
        Intent resultIntent = new Intent(context, HomeActivityNew.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The bare home intent is added before addParentStack, so the stack starts with a plain
        // HomeActivityNew entry and ends with the one holding the extras, which is the screen that
        // receives them.
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));
        stackBuilder.addParentStack(HomeActivityNew.class);
        resultIntent.putExtra("from_notification", notifiedSmsId);
        resultIntent.putExtra("notification_type_msg", notificationType);
        resultIntent.putExtra("notification_subtype", notificationSubType);
        stackBuilder.addNextIntent(resultIntent);
        // For a stack, the last intent together with the request code identifies the
        // PendingIntent, and extras do not count toward that identity; that is why the type alone
        // separates these PendingIntents.
        PendingIntent resultPending = stackBuilder.getPendingIntent(notificationType, PendingIntent.FLAG_UPDATE_CURRENT);
        return resultPending;
    }

    /**
     * Same stack shape as createHomePendingIntent, used by the missed call and new SMS
     * notifications. The subtype can swap the top screen, and a non-null record adds the extras
     * the home screen reads to open one conversation. The request code is the notification type
     * passed in, with FLAG_UPDATE_CURRENT.
     */
    private PendingIntent createSmsPendingIntent(Context context, long notifiedSmsId, int notificationType, int notificationSubType, MessageRecord logRecord) {
        Intent resultIntent = new Intent(context, HomeActivityNew.class);
        // 205: missed call notification that redirects to the notification settings
        if (notificationSubType == 205) {
            resultIntent = new Intent(context, ActivityNotificationsSettings.class);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));
        stackBuilder.addParentStack(HomeActivityNew.class);
        resultIntent.putExtra("from_notification", notifiedSmsId);
        resultIntent.putExtra("notification_type_msg", notificationType);
        resultIntent.putExtra("notification_subtype", notificationSubType);
        if (notificationType == 101) {
            // marks the intent as opened from the missed call notification
            resultIntent.putExtra("isRedirectedFromMissedCallNotification", true);
        }
        // showMissedCalls passes null, so only showSmsNotification, which passes its first record,
        // gets these thread extras; the thread id extra is filled from the record's phone number
        // field and the address from its normalized address.
        if (logRecord != null) {
            resultIntent.putExtra("SingleNotifiedSmsThreadId", logRecord.getPhoneNumber());
            resultIntent.putExtra("SingleNotifiedSmsAddr", logRecord.getNormalizedAddress());
        }
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPending = stackBuilder.getPendingIntent(notificationType, PendingIntent.FLAG_UPDATE_CURRENT);
        return resultPending;
    }

    /**
     * Opens the message thread for connId over a home entry; used for the scheduled SMS delivered
     * notification. The record is built from the contact cache when connId matches a contact, and
     * the thread position extra falls back to connId when no contact is found. The request code is
     * getScheduleNotificationId(notifiedID), so each reminder gets its own PendingIntent, and
     * FLAG_ONE_SHOT lets it fire only once.
     */
    private PendingIntent createThreadPendingIntent(Context context, String connId,
                                                    long notifiedID, boolean isGroup, String contactId) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));
        Intent resultIntent = new Intent(ApplicationNekt.getAppContext(), ActivityMessageThread.class);
        ContactItem contactItem = ContactCache.getInstance().getContactByNumber(connId);
        MessageRecord logRecord = Utilities.createContactData(connId, contactItem);
        // For a group, connId holds several space-separated numbers: the record's size becomes
        // their count, for example "111 222 333" gives 3, and its phone number field is replaced
        // by contactId, which showScheduleDelivered fills from the schedule's sort key.
        if (isGroup) {

            logRecord.setGroup(true);
            String title = GroupMessageUtils.buildGroupTitle(connId, 2);
            logRecord.setSubject(title);
            int count = connId.split(" ").length;
            logRecord.setSize(count);
            logRecord.setPhoneNumber(contactId);
        }

        // Type 5000 matches the channel type that showScheduleDelivered and showScheduleSms pass
        // to NotificationUtils.getChannelId.
        resultIntent.putExtra("notification_type_msg", 5000);
        resultIntent.putExtra("from_notification", notifiedID);
        resultIntent.putExtra("sms_log_data", logRecord);
        resultIntent.putExtra("sms_log_data_postion", (contactItem != null) ? contactItem.getTitle() : connId);

        stackBuilder.addNextIntent(resultIntent);
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPending = stackBuilder.getPendingIntent(
                getScheduleNotificationId(notifiedID),
                PendingIntent.FLAG_ONE_SHOT);
        return resultPending;
    }

    /**
     * Content intent for profile change notifications. backIntent and resultIntent name one
     * object, so the stack has a single home entry, and that entry carries the type, the notified
     * profile id and, when phoneNo is non-empty, the contact key under contactId. The request code
     * is the type passed in, 115 or 119 from showProfileChange, with FLAG_UPDATE_CURRENT.
     */
    private PendingIntent createContactPendingIntent(String notifiedContactId, String phoneNo, int notificationType) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());

        Intent backIntent = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
        stackBuilder.addNextIntent(backIntent);

        Intent resultIntent = backIntent;
        resultIntent.putExtra("notification_type_msg", notificationType);
        resultIntent.putExtra("from_notification", notifiedContactId);
        if (!Utilities.isEmpty2(phoneNo)) {
            resultIntent.putExtra("contactId", phoneNo);
        }


        PendingIntent resultPending = stackBuilder.getPendingIntent(
                notificationType,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return resultPending;
    }

    /**
     * Content intent for the scheduled SMS reminder posted by showScheduleSms. For a single
     * schedule (isBillerSms false) the stack ends in the message thread for callerNumber with type
     * 104; for the summary case it ends in OrgScheduleSmsActivity with fixed marker extras. The
     * request code is fixed at 1007 and FLAG_ONE_SHOT lets the PendingIntent fire only once.
     */
    private PendingIntent createMissedCallPendingIntent(boolean isBillerSms, String callerNumber, long notifiedID) {

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));

        Intent resultIntent = null;
        if (!isBillerSms) {
            resultIntent = new Intent(ApplicationNekt.getAppContext(), ActivityMessageThread.class);
            // The thread position extra below falls back to the raw number when the cache has no
            // contact for it.
            ContactItem contactItem = ContactCache.getInstance().getContactByNumber(callerNumber);
            MessageRecord logRecord = Utilities.createContactData(callerNumber, contactItem);
            resultIntent.putExtra("notification_type_msg", 104);
            resultIntent.putExtra("from_notification", notifiedID);
            resultIntent.putExtra("sms_log_data", logRecord);
            resultIntent.putExtra("sms_log_data_postion", (contactItem != null) ? contactItem.getTitle() : callerNumber);
            stackBuilder.addNextIntent(resultIntent);
        } else {
            resultIntent = new Intent(ApplicationNekt.getAppContext(), OrgScheduleSmsActivity.class);
            // The summary branch carries only the fixed markers 222 and 1008, with no schedule or
            // number, so OrgScheduleSmsActivity opens its general view of scheduled messages.
            resultIntent.putExtra("from_notification", 222);
            resultIntent.putExtra("mark_as_notified", 1008);
            stackBuilder.addNextIntent(resultIntent);
        }

        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPending = stackBuilder.getPendingIntent(
                1007,
                PendingIntent.FLAG_ONE_SHOT);
        return resultPending;
    }

    public static NotificationBuilder getInstance() {
        return instance;
    }

    /**
     * Builds the message record for a bulk SMS reminder from a biller or travel SMS.
     */
    private MessageRecord buildBulkSmsLogData(ConversationInfo info) {
        String body = info.getMark();
        int type;
        String address;
        String phoneNumber;
        // The conversation's mark holds a JSON body. Biller JSON is checked before travel JSON,
        // and either one yields an inbox-type record with that sender as address and that thread
        // id as phone number.
        if (BillerSms.isBillerJson(body)) {
            BillerSms billerSms = new BillerSms(body);
            type = Telephony.Sms.MESSAGE_TYPE_INBOX;
            address = billerSms.getSender();
            phoneNumber = billerSms.getThreadId();
        } else if (TravelSms.isTravelJson(body)) {
            TravelSms travelSms = new TravelSms(body);
            type = Telephony.Sms.MESSAGE_TYPE_INBOX;
            address = travelSms.address;
            phoneNumber = travelSms.threadId;
        } else {
            // Neither format matched: the type is -1 and address and phone number are null, so the
            // record carries no thread to open.
            type = -1;
            phoneNumber = null;
            address = null;
        }
        MessageRecord messageRecord = Utilities.createContactData(address, (ContactItem) null);
        // No contact item is passed, so the title is set to the raw address; showBulkSmsReminder
        // sends that title as the thread position extra.
        messageRecord.setTitle(address);
        Utilities.log(5, "---> showBulkSmsReminder, logData set with address/display name: " + messageRecord.getTitle());
        messageRecord.setPhoneNumber(phoneNumber);
        messageRecord.setType(type);
        return messageRecord;
    }

    /**
     * Posts every completed notification held by NotificationHelper, but only once
     * hasCompletedOnboarding is true. While ApplicationNekt.isInitialized is true it posts nothing
     * and sets displayMergeBoastViewPending instead, leaving the list for a later call. Items
     * whose flags are not 100 go to showServerMessage; flag 100, merge completed, goes to
     * showMergeCompletedNotification only when the onboarding mode check passes.
     */
    public void showPendingNotifications(Context applicationContext) {
        if (!hasCompletedOnboarding()) {
            return;
        }
        if (ApplicationNekt.isInitialized) {
            Utilities.log(5, "==== User is viewing coachmark. Not showing notification now");
            AppPreferences.putBoolean("displayMergeBoastViewPending", true);
            return;
        }
        ArrayList<MediaItem> completedNotificationList = NotificationHelper.getInstance().getNotifications(true);
        for (MediaItem notificationData : completedNotificationList) {
            if (notificationData.getFlags() != 100) {
                showServerMessage(notificationData, applicationContext);
            } else {
                // merge completed
                if (AppPreferences.getInt3("ONBOARDING_MODE", 0) == 1
                        || (AppPreferences.getInt3("ONBOARDING_MODE", 0) == 0 && AppPreferences.getBoolean3("KEY_ONBOARD_FEATURE_SCREEN_COMPLETED"))) {
                    Utilities.log(5, "Merge completed notification shown");
                    showMergeCompletedNotification(notificationData, applicationContext);
                } else {
                    Utilities.log(5, "Merge completed notification blocked due to Onboard feature popup");
                }
            }
        }
    }

    /**
     * Adds the buttons of a single scheduled SMS reminder. A schedule whose isVisible2 is false
     * gets a call button (actionId 401) and every schedule gets a send SMS button (actionId 402);
     * both open PopupActivity in a new task kept out of history and recents. The action string is
     * the current time in milliseconds, so each notification gets new PendingIntents rather than
     * updating earlier ones, and the request codes 1 and 2 keep the two buttons apart even when
     * both are stamped in the same millisecond.
     */
    public void addScheduleActions(Context mContext, NotificationCompat.Builder builder, ContactRecord2 schedule) {
        //calling options
        boolean isGroup = schedule.isVisible2();

        if (!isGroup) {
            Intent remindIntent1 = new Intent(mContext, PopupActivity.class);
            remindIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            remindIntent1.putExtra("SmsScheduleId", schedule.getId());
            remindIntent1.putExtra("actionId", 401);
            // Extras are added only when the value is present, so PopupActivity finds the key
            // missing rather than holding null; the email field is what goes out as contactId.
            if (schedule.getEmail() != null) {
                remindIntent1.putExtra("contactId", schedule.getEmail());
            }
            if (schedule.getNumber() != null) {
                remindIntent1.putExtra("selectedPhoneNumber", schedule.getNumber());
            }
            remindIntent1.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent remindPendingIntent1 = PendingIntent.getActivity(mContext, 1, remindIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.notification_call_green, Constants2.callLabel, remindPendingIntent1);
        }

        //send sms options
        Intent remindIntent2 = new Intent(mContext, PopupActivity.class);
        remindIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        remindIntent2.putExtra("SmsScheduleId", schedule.getId());
        remindIntent2.putExtra("actionId", 402);
        if (schedule.getEmail() != null) {
            remindIntent2.putExtra("contactId", schedule.getEmail());
        }
        if (schedule.getNumber() != null) {
            remindIntent2.putExtra("selectedPhoneNumber", schedule.getNumber());
        }
        if (schedule.getNickname() != null) {
            remindIntent2.putExtra("schedule_message_body", schedule.getNickname());
        }
        // Group sends also carry the schedule's sort key as the group thread id, the same value
        // createThreadPendingIntent puts in the group record's phone number.
        if (isGroup) {
            remindIntent2.putExtra("is_group_SMS", isGroup);
            remindIntent2.putExtra("GroupSmsThreadId", schedule.getSortKey2());

        }
        remindIntent2.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent remindPendingIntent2 = PendingIntent.getActivity(mContext, 2, remindIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.notification_sms_green, Constants2.sendLabel, remindPendingIntent2);
    }


    /**
     * Adds accept (actionId 800) and reject (actionId 801) buttons that open PopupActivity with
     * the connection id. Request codes 1 and 2, plus a millisecond action string, keep the two
     * PendingIntents apart from each other and from those of earlier notifications.
     */
    public void addConnectionActions(Context mContext, NotificationCompat.Builder builder, Connection conn) {
        //Accept options
        Intent conAction1 = new Intent(mContext, PopupActivity.class);
        conAction1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        conAction1.putExtra("ConnectionConnectId", conn.getConnectionId());
        conAction1.putExtra("actionId", 800);
        conAction1.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent conActionPendingIntent1 = PendingIntent.getActivity(mContext, 1, conAction1, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.notification_tick, Constants2.acceptLabel, conActionPendingIntent1);

        //Reject options
        Intent conAction2 = new Intent(mContext, PopupActivity.class);
        conAction2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        conAction2.putExtra("ConnectionConnectId", conn.getConnectionId());
        conAction2.putExtra("actionId", 801);
        conAction2.setAction(Long.toString(System.currentTimeMillis()));
        PendingIntent conActionPendingIntent2 = PendingIntent.getActivity(mContext, 2, conAction2, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.notification_close, Constants2.rejectLabel, conActionPendingIntent2);
    }

    /**
     * Posts the notice that a scheduled SMS was sent at its time, titled with the schedule's text
     * and with the contact's name as the expanded summary. The contact is looked up by the
     * schedule's email field; when found, its photo becomes the large icon, and a photo that
     * cannot be loaded only prints a trace. The id is getScheduleNotificationId(schedule id), the
     * same one cancelMessageNotification removes, and tapping opens the schedule's message thread.
     * Any exception is logged and nothing is posted.
     */
    public void showScheduleDelivered(Context mContext, ContactRecord2 schedule) {

        String contactId = schedule.getEmail();
        Bitmap largeIcon = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationUtils.getChannelId(5000));
        int notificationColor = ContextCompat.getColor(ApplicationNekt.getAppContext(),
                R.color.colorSecondaryDark);
        try {
            String contactName = "";
            // contactName stays empty when the id is null or not cached, which leaves the expanded
            // summary blank and the large icon unset.
            if (contactId != null) {
                ContactItem contactItem = ContactCache.getInstance().getContactById(contactId);
                if (contactItem != null) {
                    String photoUri = Utilities.getPhotoUrl(contactItem);
                    if (photoUri != null) {
                        try {
                            largeIcon = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(photoUri));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    contactName = contactItem.getTitle();
                }
            }
            String title = schedule.getNickname();
            // The body text is a fixed string resource, so only the title and summary differ
            // between schedules.
            String notificationMsg = ApplicationNekt.getAppContext().getString(R.string.sms_schedule_success_at_schedule_time);

            builder.setSmallIcon(R.drawable.notification_logo).setColor(notificationColor);
            builder.setContentTitle(title).setContentText(notificationMsg);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(notificationMsg);
            bigTextStyle.setSummaryText(contactName);
            builder.setStyle(bigTextStyle);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            long reminderId = schedule.getId();
            builder.setAutoCancel(false);
            builder.setCategory("event");
            builder.setPriority(1);
            applyVibrationAndRingtone(builder);
            int notificationId = getScheduleNotificationId(schedule.getId());
            try {
                // On API 19 only, the thread PendingIntent for this reminder is cancelled so the
                // next call creates a new one; both calls get the same arguments so they resolve
                // to the same PendingIntent. A failure here is only printed, so posting still goes
                // ahead.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createThreadPendingIntent(mContext, schedule.getNumber(), reminderId, schedule.isVisible2(), schedule.getSortKey2()).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent resultPending = createThreadPendingIntent(mContext, schedule.getNumber(), reminderId, schedule.isVisible2(), schedule.getSortKey2());

            builder.setContentIntent(resultPending);

            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(notificationId, builder.build());

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create Schedule Sms notifications : createNotificationForScheduleSmsDelivery "
                    + e.getLocalizedMessage());
        }
    }

    /**
     * Posts the reminder for scheduled SMS under the fixed id 104, so a newer reminder replaces
     * the last one and cancelMissedCallsNotification removes it. A list whose size is not exactly
     * one gives a summary with the count that opens OrgScheduleSmsActivity; a one-item or null
     * list shows the given schedule with its contact name, photo and call and SMS buttons, and
     * opens its thread. Any exception is logged and nothing is posted.
     */
    public void showScheduleSms(Context mContext, ContactRecord2 contact, ArrayList<ContactRecord2> list) {

        String notPhone = contact.getEmail();
        Bitmap largeIcon = null;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationUtils.getChannelId(5000));
        int notificationColor = ContextCompat.getColor(ApplicationNekt.getAppContext(),
                R.color.colorSecondaryDark);
        boolean isBillerSms = true;
        try {
            String contactName = "";


            // A null list goes to the single schedule branch, while an empty list comes here and
            // shows a count of 0; for example a list of 3 gives the summary text with 3.
            if (list != null && list.size() != 1) {
                Utilities.log(5, "Notification : Schedule Sms :" + list.size());
                isBillerSms = true;
                contactName = mContext.getResources().getString(R.string.notification_schedule_title);
                String notificationMsg = mContext.getResources().getString(R.string.notification_schedule_content, list.size());
                builder.setSmallIcon(R.drawable.notification_logo).setColor(notificationColor);
                builder.setContentTitle(contactName).setContentText(notificationMsg);

            } else {
                Utilities.log(5, "Notification : Schedule Sms :" + (list != null ? list.size() : 0));
                String contactId = contact.getEmail();
                if (contactId != null) {
                    ContactItem contactItem = ContactCache.getInstance().getContactById(contactId);
                    if (contactItem != null) {
                        String photoUri = Utilities.getPhotoUrl(contactItem);
                        if (photoUri != null) {
                            try {
                                largeIcon = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(photoUri));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        contactName = contactItem.getTitle();
                    }
                }
                String title = contact.getNickname();
                // The click target switches from the email field to the schedule's number, which
                // createMissedCallPendingIntent looks up in the contact cache to build the thread
                // record.
                notPhone = contact.getNumber();
                isBillerSms = false;
                builder.setSmallIcon(R.drawable.notification_logo).setColor(notificationColor);
                builder.setContentTitle(title).setContentText(contactName);

                if (largeIcon != null) {
                    builder.setLargeIcon(largeIcon);

                }
                //Adding yes and Reschedule actions in notification
                addScheduleActions(mContext, builder, contact);
            }
            long reminderId = contact.getId();
            builder.setAutoCancel(false);
            builder.setCategory("event");
            builder.setPriority(1);
            applyVibrationAndRingtone(builder);
            try {
                // As in showScheduleDelivered, API 19 cancels the earlier PendingIntent first;
                // isBillerSms and notPhone must match the next call so both resolve to the same
                // PendingIntent.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createMissedCallPendingIntent(isBillerSms, notPhone, reminderId).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent resultPending = createMissedCallPendingIntent(isBillerSms, notPhone, reminderId);

            builder.setContentIntent(resultPending);

            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(104, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create Schedule Sms notifications - " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts one notification per help request, skipping those whose latest response is the user's
     * own. Each is posted with the request id as tag and 127 as id, so different requests do not
     * replace each other, while a repeat for the same request replaces its earlier notification.
     * The title is the responder's name, falling back to "Unknown", and the shown time is the
     * request's latest time. Tapping opens ActivityPostResp for that request over the home screen.
     */
    public void notifyInteractions(final Context context, final ArrayList<HelpRequest> interactions,
                                   final ArrayList<HelpResponse> responses) {
        for (HelpRequest cr : interactions) {
            if (cr.isLatestRespOwn()) {
                cr.logState("NotifHandler.notifyNewInter() skipping self update: ");
                continue;
            }
            String name = null;
            ContactItem contact = cr.getResponseUser();
            if (contact != null) {
                name = contact.getTitle();
            }
            if (Utilities.isEmpty2(name)) {
                name = "Unknown";
                cr.logState("NotifHandler.notifyNewInteraction() unknown contact? ");
            }
            if (name == null) {
                cr.logState("NotifHandler.notifyNewInter() NULL display name, skipping update");

                continue;
            }

            MediaItem notificationData = new MediaItem();
            notificationData.setSize(127);
            notificationData.setType(127);

            InteractionUtils.getItemId(cr);

            //notification

            Bitmap largeIcon = InteractionUtils.loadProfileImage(context, contact);
            // The channel comes from type 127, the same value used as the notification id, the
            // request code and the type extra.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(127));
            int notificationColor = ContextCompat.getColor(ApplicationNekt.getAppContext(),
                    R.color.colorSecondaryDark);
            builder.setSmallIcon(R.drawable.notification_logo).setColor(notificationColor);

            String notificationText = InteractionUtils.buildNotificationText(cr);

            builder.setContentText(notificationText).setContentTitle(name).setAutoCancel(true).setCategory("event").setPriority(1).setShowWhen(true).setWhen(cr.getLatestTime().longValue());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setShowWhen(true);
            }
            applyVibrationAndRingtone(builder);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
            Intent resultIntent = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
            resultIntent.putExtra("notification_type_msg", 127);
            stackBuilder.addNextIntent(resultIntent);
            Intent replyIntent  = new Intent(ApplicationNekt.getAppContext(), ActivityPostResp.class);
            replyIntent.putExtra("obj_conn_help_req",cr);
            replyIntent.putExtra("notification_type_msg", 127);
            stackBuilder.addNextIntent(replyIntent);
            builder.setContentIntent(stackBuilder.getPendingIntent(127, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager mNotificationManager =
                    (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with a tag means cancelNotification(127) alone will not remove these;
            // cancelTaggedNotification with the request id and 127 does.
            mNotificationManager.notify(cr.getRequestId(), 127, builder.build());
            cr.logState("NotifHandler.notifyNewInteraction(): notifying ");
        }

    }

    /**
     * Posts an indeterminate progress notice for a running merge, unless
     * KEY_MERGE_INPROGRESS_CLOSE is true. Its id and channel come from type 102 through
     * NotificationUtils, it does not auto cancel, and tapping opens the home screen with subtype
     * 102. Dismissing it broadcasts type, subtype and marker extras to NotificationIntentReceiver.
     * No sound or vibration preference is applied.
     */
    public void showMergeInProgress(Context applicationContext) {
        if (AppPreferences.getBoolean2("KEY_MERGE_INPROGRESS_CLOSE", false)) {
            Utilities.log(5, "User preferred to not show inprogress merge, skipping");
            return;
        }
        int color =
                ContextCompat.getColor(ApplicationNekt.getAppContext(),
                        R.color.colorSecondaryDark);

        int notId = NotificationUtils.getNotificationType(102);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, NotificationUtils.getChannelId(102));

        String header = applicationContext.getString(R.string.merge_inprogress_notification_header);
        builder.setSmallIcon(R.drawable.notification_logo).setColor(color).setContentTitle(header);
        builder.setAutoCancel(false);
        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                createHomePendingIntent(applicationContext, 102L, notId, 102).cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PendingIntent resultPending = createHomePendingIntent(applicationContext, 102L, notId, 102);
        builder.setContentIntent(resultPending);
        // Max and progress of 0 with indeterminate true shows a moving bar with no percentage.
        builder.setProgress(0, 0, true);

        Intent notificationIntent = new Intent(applicationContext, NotificationIntentReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from_notification", 102);
        bundle.putInt("notification_subtype", 102);
        bundle.putInt("mark_as_notified", 1000);
        bundle.putInt("notification_type_msg", notId);
        bundle.putInt("intent_notification", 1002);
        notificationIntent.putExtras(bundle);
        // The delete intents here and in the other show methods use request code 100 with
        // FLAG_UPDATE_CURRENT and the same receiver, so the bundle of the most recent call is the
        // one delivered.
        PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(contentIntent);
        ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notId, builder.build());
    }

    /**
     * Posts the merge completed (flag 100) or restore completed (flag 6000) notice described by
     * notificationData, with the id and channel derived from the flag. The item's type goes into
     * the content and delete intents as from_notification and its flag as the subtype. Any other
     * flag leaves title and text null. Reached from showPendingNotifications,
     * showPendingMergeNotification and showQueuedNotification.
     */
    private void showMergeCompletedNotification(MediaItem notificationData, Context applicationContext) {

        int color =
                ContextCompat.getColor(ApplicationNekt.getAppContext(),
                        R.color.colorSecondaryDark);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, NotificationUtils.getChannelId(notificationData.getFlags()));

        int notId = NotificationUtils.getNotificationType(notificationData.getFlags());
        String message = null;
        String header = null;
        switch (notificationData.getFlags()) {
            case 100: {
                // merge completed
                message = applicationContext.getString(R.string.review_notification_message);
                header = applicationContext.getString(R.string.review_notification_header);
                break;
            }
            case 6000: {
                // restore completed
                message = applicationContext.getString(R.string.restore_completed_notification_body);
                header = applicationContext.getString(R.string.restore_completed_notification_heading);
                break;
            }
        }
        builder.setSmallIcon(R.drawable.notification_logo).setColor(color).setContentTitle(header).setContentText(message);
        builder.setAutoCancel(false);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        builder.setCategory("event");
        builder.setPriority(1);
        applyVibrationAndRingtone(builder);
        // This runs after applyVibrationAndRingtone and replaces its pattern, so a merge completed
        // notice always vibrates with the 1000 ms pattern, even when the vibrate preference is
        // off.
        if (notificationData.getFlags() == 100) {
            long[] pattern = {1000, 1000, 1000};
            builder.setVibrate(pattern);
        }

        Intent notificationIntent = new Intent(applicationContext, NotificationIntentReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from_notification", notificationData.getType());
        bundle.putInt("notification_subtype", notificationData.getFlags());
        bundle.putInt("mark_as_notified", 1000);
        bundle.putInt("intent_notification", 1002);
        notificationIntent.putExtras(bundle);
        PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setDeleteIntent(contentIntent);

        try {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                createHomePendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags()).cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PendingIntent resultPending = createHomePendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags());

        builder.setContentIntent(resultPending);
        ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notId, builder.build());
    }

    /**
     * Applies the user's sound and vibration choices to a builder. When KEY_IS_VIBRATE_ENABLED is
     * true the pattern is wait 1000 ms, vibrate 1000 ms, wait 1000 ms. For sound,
     * KEY_RINGTONE_SOUND_URI decides: empty uses the system default notification sound, "None" in
     * any letter case sets no sound, and any other value is parsed as the sound URI. The "None"
     * return comes after vibration is set, so a silent choice still vibrates when enabled.
     */
    public void applyVibrationAndRingtone(NotificationCompat.Builder builder) {
        Uri defaultRingtoneUri;
        //vibration
        if (AppPreferences.getBoolean2("KEY_IS_VIBRATE_ENABLED", false)) {
            long[] vibrate = new long[3];
            vibrate[0] = 1000;
            vibrate[1] = 1000;
            vibrate[2] = 1000;
            builder.setVibrate(vibrate);
        }
        //ringtone
        defaultRingtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        if (!Utilities.isEmpty2(AppPreferences.getString2("KEY_RINGTONE_SOUND_URI")) && !"None".equalsIgnoreCase(AppPreferences.getString2("KEY_RINGTONE_SOUND_URI"))) {
            defaultRingtoneUri = Uri.parse(AppPreferences.getString2("KEY_RINGTONE_SOUND_URI"));
        } else if (!Utilities.isEmpty2(AppPreferences.getString2("KEY_RINGTONE_SOUND_URI")) && "None".equalsIgnoreCase(AppPreferences.getString2("KEY_RINGTONE_SOUND_URI"))) {
            return;
        }
        if (defaultRingtoneUri != null) {
            builder.setSound(defaultRingtoneUri);
        }
    }

    /**
     * Posts a failure notice for a note whose attachment could not be sent, with the note's
     * subtitle as text and a RETRY button that starts AttachmentFailedActionService with the note.
     * There is no content intent. The action string "691::" plus getCreatedAt makes each note's
     * retry PendingIntent distinct even though all use request code 691, and the same value cast
     * to int, which keeps its low 32 bits, is the notification id.
     */
    public void showAttachmentFailed(com.velsalin.rolo.model.IpMessage attachmentData, ConversationInfo obj) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ApplicationNekt.getAppContext(),
                        NotificationUtils.getChannelId(691));
        int color = Utilities.getColor2(R.color.myPrimaryColor);
        builder.setSmallIcon(R.drawable.notification_logo).setColor(color).
                setContentTitle(ApplicationNekt.getAppContext().getString(R.string.attachment_fail_notification_title)).
                setContentText(obj.getSubtitle());
        Intent action1 = new Intent(ApplicationNekt.getAppContext(), AttachmentFailedActionService.class);
        action1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        action1.putExtra("actionId", 691);
        action1.putExtra("note_data", obj);
        action1.setAction("691::" + obj.getCreatedAt());
        PendingIntent actionPendingIntent1 = PendingIntent.getService(ApplicationNekt.getAppContext(),
                691,
                action1, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.retry_notification, "RETRY", actionPendingIntent1);
        applyVibrationAndRingtone(builder);
        NotificationManager mNotificationManager =
                (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify((int) obj.getCreatedAt(), builder.build());   // the note's row id, as the retry cancels it
    }

    /**
     * Posts a failure notice for a scheduled message with retry (actionId 681) and send as SMS
     * (actionId 682) buttons, both opening PopupActivity with the schedule and contact. The
     * expanded view lists the schedule text, its last modified time and the contact's title, so
     * contact must be non-null; there is no try here, so a null contact throws to the caller
     * before anything is posted. The schedule id goes into the action strings and the notification
     * id, so each failed schedule keeps its own notification and buttons.
     */
    public void showScheduledFailed(ContactRecord2 scheduleData, ContactItem contact) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ApplicationNekt.getAppContext(),
                        NotificationUtils.getChannelId(681));
        int color = Utilities.getColor2(R.color.myPrimaryColor);
        builder.setSmallIcon(R.drawable.notification_logo).setColor(color).
                setContentTitle(ApplicationNekt.getAppContext().getString(R.string.ip_msg_rologram_failed_notification)).
                setContentText(scheduleData.getNickname());

        NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
        bigTextStyle.addLine(scheduleData.getNickname());
        bigTextStyle.addLine(Utilities.formatDateTime(scheduleData.getLastModified()));
        bigTextStyle.addLine(contact.getTitle());
        builder.setStyle(bigTextStyle);
        // retry action
        Intent action1 = new Intent(ApplicationNekt.getAppContext(), PopupActivity.class);
        action1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        action1.putExtra("actionId", 681);
        action1.putExtra("scheduledData", scheduleData);
        action1.putExtra("contactObject", contact);
        action1.setAction("681::" + scheduleData.getId());
        PendingIntent actionPendingIntent1 = PendingIntent.getActivity(ApplicationNekt.getAppContext(),
                681,
                action1, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.retry_notification, IpMsgManager.retryLabel, actionPendingIntent1);

        // send as SMS action
        Intent action2 = new Intent(ApplicationNekt.getAppContext(), PopupActivity.class);
        action2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        action2.putExtra("actionId", 682);
        action2.putExtra("scheduledData", scheduleData);
        action2.putExtra("contactObject", contact);
        action2.setAction("682::" + scheduleData.getId());
        PendingIntent actionPendingIntent2 = PendingIntent.getActivity(ApplicationNekt.getAppContext(),
                682,
                action2, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.notification_sms_green, IpMsgManager.smsLabel, actionPendingIntent2);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        Intent resultIntent = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
        resultIntent.putExtra("notification_type_msg", 123);
        stackBuilder.addNextIntent(resultIntent);
        // Tapping opens the thread over home; because the last intent keys a stack's
        // PendingIntent, the "123::" plus id action keeps each schedule's content intent separate
        // under the shared request code 123.
        Intent replyIntent = new Intent(ApplicationNekt.getAppContext(), ActivityMessageThread.class);
        replyIntent.setAction("123::" + scheduleData.getId());
        MessageRecord messageRecord = Utilities.createContactData(scheduleData.getNumber(),contact);
        replyIntent.putExtra("notification_type_msg", 123);
        replyIntent.putExtra("scheduledData", scheduleData);
        replyIntent.putExtra("sms_log_data",messageRecord);
        stackBuilder.addNextIntent(replyIntent);
        builder.setContentIntent(stackBuilder.getPendingIntent(123, PendingIntent.FLAG_UPDATE_CURRENT));


        applyVibrationAndRingtone(builder);
        NotificationManager mNotificationManager =
                (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify((int) scheduleData.getId(), builder.build());
    }

    /**
     * Posts a message pushed from the server: the item's name is the title and its path holds a
     * JSON payload whose body is HTML. The body is converted to plain text for both the collapsed
     * and expanded views, and an OK button from the payload is added through addRedirectAction.
     * The id and channel come from the flags; tapping opens the home screen and dismissing reports
     * to NotificationIntentReceiver. Any failure once building starts is logged and nothing is
     * posted.
     */
    public void showServerMessage(MediaItem notificationData, Context applicationContext) {
        int notId = NotificationUtils.getNotificationType(notificationData.getFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, NotificationUtils.getChannelId(notificationData.getFlags()));
        try {
            int color =
                    ContextCompat.getColor(ApplicationNekt.getAppContext(),
                            R.color.colorSecondaryDark);
            String message = "";
            String okText = "";
            String okAction = "";
            // Keys are read in order and getString throws on a missing one, so reading stops at
            // the first gap and keeps the values read before it; for example a payload without
            // cancel_btn_text keeps the body and OK label but leaves okAction empty. The cancel
            // values are read but not kept, yet their absence still stops the reading.
            try {
                final String payload = notificationData.getPath();
                JSONObject jsonObject = new JSONObject(payload);
                message = jsonObject.getString("body_content");
                okText = jsonObject.getString("ok_btn_text");
                jsonObject.getString("cancel_btn_text");
                okAction = jsonObject.getString("ok_btn_action");
                jsonObject.getString("cancel_btn_action");
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "Not able to parse payload " + e.getLocalizedMessage());
            }

            Spanned body = null;
            // API 24 and later take the mode argument; older versions use the one-argument form.
            // If parsing failed, message is still "" and the body is empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                body = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                body = Html.fromHtml(message);
            }
            builder.setSmallIcon(R.drawable.notification_logo).setColor(color).setContentTitle(notificationData.getName()).setContentText(body.toString());
            builder.setAutoCancel(false);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body.toString()));
            builder.setCategory("event");
            builder.setPriority(1);
            applyVibrationAndRingtone(builder);

            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createHomePendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags()).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent resultPending = createHomePendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags());

            builder.setContentIntent(resultPending);
            // The OK button broadcasts the payload's ok_btn_action as the redirect URL; if parsing
            // stopped early, the label or URL is an empty string.
            addRedirectAction(okAction, okText, applicationContext, builder, 1, R.drawable.updates_notification_icon, notificationData);
            Intent notificationIntent = new Intent(applicationContext, NotificationIntentReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_notification", notificationData.getType());
            bundle.putInt("notification_subtype", notificationData.getFlags());
            bundle.putInt("mark_as_notified", 1000);
            bundle.putInt("intent_notification", 1002);
            notificationIntent.putExtras(bundle);
            PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(contentIntent);
            ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create server message notifications - " + e.getLocalizedMessage());
        }
    }

    /**
     * Adds a "call back" action that opens the popup to call the given number.
     */
    private void addCallAction(String contact, NotificationCompat.Builder builder, MediaItem notificationData) {
        // Targets PopupActivity with actionId 99 and the number to call; the activity is started
        // in a new task that stays out of history and recents.
        Intent callTo = new Intent(ApplicationNekt.getAppContext(), PopupActivity.class);
        callTo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        callTo.putExtra("actionId", 99);
        callTo.putExtra("selectedPhoneNumber", contact);
        callTo.putExtra("notification_type_msg", NotificationUtils.getNotificationType(notificationData.getFlags()));
        callTo.putExtra("intent_notification", 1004);
        // Request code 1004 and no action string mean every call back button built here shares one
        // PendingIntent, whose extras are those set by the latest call.
        PendingIntent callBackPendingIntent = PendingIntent.getActivity(ApplicationNekt.getAppContext(), 1004,
                callTo, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.notification_call_green,
                NotificationHelper.callBackButtonText, callBackPendingIntent);
    }

    /**
     * Adds one expanded line per call for the first maxContacts calls: the compact time, then the
     * cached contact's name with the number in parentheses, or the number alone. There is no bound
     * check here, so callers pass at most the list size; showMissedCalls passes the size, or 5
     * only when there are more than 5 calls.
     */
    private void addMissedCallLines(ArrayList<ProfileItem> contacts, NotificationCompat.InboxStyle inboxStyle,
                                    int maxContacts) {
        for (int i = 0; i < maxContacts; i++) {
            ProfileItem call = contacts.get(i);
            StringBuilder line = new StringBuilder();
            line.append(DateFormats.formatCompactTime(call.getTimestamp()));
            line.append(" - ");
            ContactItem contactItem = ContactCache.getInstance().getContactByNumber(call.getCaption());
            if (contactItem != null) {
                line.append(contactItem.getTitle());
                line.append(" (");
                line.append(call.getCaption());
                line.append(")");
            } else {
                line.append(call.getCaption());
            }
            inboxStyle.addLine(line.toString());
        }
    }

    /**
     * Raises the new SMS notification for the unseen messages from ContactSyncer, choosing the
     * layout by count: one group message gives 223, one other message 221, more than five 222. For
     * two to five messages no flag is set here, so MediaItem's starting flag is passed on, and
     * showSmsNotification treats any flag other than 221 and 223 as the summary case. Type and
     * size 105 decide the id, and the shown time is that of the first message in the list.
     */
    public void showUnreadSmsNotifications() {
        ArrayList<MessageRecord> messages = ContactSyncer.getInstance().getUnseenMessages();
        if (messages.size() > 0) {

            MediaItem data = new MediaItem();
            data.setSize(105);
            data.setType(105);
            if (messages.size() == 1) {
                if (messages.get(0).isGroup()) {
                    data.setFlags(223);
                } else {
                    data.setFlags(221);
                }
            } else if (messages.size() > 5) {
                data.setFlags(222);
            }
            data.setTimestamp(messages.get(0).getTimestamp());
            showSmsNotification(data, messages);
        }
    }

    /**
     * Posts the missed calls notification for the layout chosen by showMissedCallNotifications.
     * The flag sets the title, text, buttons and number of inbox lines: single caller layouts
     * (200, 201, 202, 205) add call back and SMS reply buttons for the first caller, while the
     * several caller layouts (203, 204) summarise the names. At most five lines are listed and
     * above five calls a summary gives the rest, for example 8 calls show 5 lines and a summary
     * with 3. It uses priority 2 and the call category, with no preference sound or vibration.
     */
    private void showMissedCalls(MediaItem notificationData, ArrayList<ProfileItem> calls) {
        Context applicationContext = ApplicationNekt.getAppContext();
        int notId = NotificationUtils.getNotificationType(notificationData.getFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, NotificationUtils.getChannelId(101));
        try {
            String header = "";
            String message = "";
            // showMissedCallNotifications, the only caller, passes a non-empty list, so the first
            // entry supplies the number and time shown.
            String callerNumber = calls.get(0).getCaption();
            long showWhen = calls.get(0).getTimestamp();
            Utilities.log(5, "MCA: Missed calls showWhen " + showWhen);
            int inboxLines = 0;
            switch (notificationData.getFlags()) {
                case 200: {
                    // single missed call
                    header = ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_header);
                    message = getMissedCallName(calls.get(0));
                    addCallAction(callerNumber, builder, notificationData);
                    addSmsReplyAction(callerNumber, builder, notificationData);
                    break;
                }
                case 201: {
                    // several calls from one caller
                    header = ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_header_with_count, calls.size());
                    message = getMissedCallName(calls.get(0));
                    inboxLines = calls.size();
                    addCallAction(callerNumber, builder, notificationData);
                    addSmsReplyAction(callerNumber, builder, notificationData);
                    break;
                }
                case 202: {
                    // more than five calls from one caller
                    header = ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_header_with_count, calls.size());
                    message = getMissedCallName(calls.get(0));
                    addCallAction(callerNumber, builder, notificationData);
                    addSmsReplyAction(callerNumber, builder, notificationData);
                    inboxLines = 5;
                    break;
                }
                case 203: {
                    // several callers
                    header = ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_header_with_count, calls.size());
                    message = missedCallSummary(calls);
                    inboxLines = calls.size();
                    break;
                }
                case 204: {
                    // more than five calls from several callers
                    header = ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_header_with_count, calls.size());
                    message = missedCallSummary(calls);
                    inboxLines = 5;
                    break;
                }
                // 205 is chosen first whenever the settings redirect is pending, whatever the
                // count, so only the first caller is named, and tapping opens
                // ActivityNotificationsSettings through createSmsPendingIntent's subtype check.
                case 205: {
                    // redirect to the notification settings
                    ProfileItem call = calls.get(0);
                    header = ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_header_with_from, getMissedCallName(call));
                    message = ApplicationNekt.getAppContext().getString(R.string.missed_call_notifications_message_redirect_settings);
                    callerNumber = call.getCaption();
                    addCallAction(callerNumber, builder, notificationData);
                    addSmsReplyAction(callerNumber, builder, notificationData);
                    break;
                }
            }
            builder.setSmallIcon(R.drawable.rolo_missed_call)
                    .setColor(Utilities.getColor2(R.color.myPrimaryColor))
                    .setContentTitle(header)
                    .setWhen(showWhen)
                    .setContentText(message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setShowWhen(true);
            }
            // 200 and 205 leave inboxLines at 0, so a single call shows plain text with no
            // expanded list.
            if (inboxLines > 0) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                addMissedCallLines(calls, inboxStyle, inboxLines);
                if (calls.size() > 5) {
                    inboxStyle.setSummaryText(ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_summary, calls.size() - 5));
                }
                builder.setStyle(inboxStyle);
            }
            builder.setAutoCancel(false);
            builder.setCategory("call");
            builder.setPriority(2);

            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createSmsPendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags(), null).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The null record leaves out the thread extras; the PendingIntent is keyed by notId
            // with FLAG_UPDATE_CURRENT.
            PendingIntent resultPending = createSmsPendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags(), null);

            builder.setContentIntent(resultPending);

            // Dismissing sends the type, subtype and derived notification type to
            // NotificationIntentReceiver with marker 1005, the same marker the new SMS
            // notification uses.
            Intent notificationIntent = new Intent(applicationContext, NotificationIntentReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_notification", notificationData.getType());
            bundle.putInt("notification_subtype", notificationData.getFlags());
            bundle.putInt("notification_type_msg", NotificationUtils.getNotificationType(notificationData.getFlags()));
            bundle.putInt("mark_as_notified", 1000);
            bundle.putInt("intent_notification", 1005);
            notificationIntent.putExtras(bundle);
            PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(contentIntent);
            ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create server message notifications - " + e.getLocalizedMessage());
        }
    }

    /**
     * Adds up to maxContacts lines, clamped to the list size, so 5 with 3 records gives 3 lines.
     * Each line is the cached contact's name or the record body, then " - " and the record's
     * address; the body is what is looked up as a number, as in getSmsDisplayName and smsSummary.
     */
    private void addSmsLines(ArrayList<MessageRecord> smsLogRecords, NotificationCompat.InboxStyle inboxStyle,
                             int maxContacts) {
        if (maxContacts > smsLogRecords.size()) {
            maxContacts = smsLogRecords.size();
        }
        for (int i = 0; i < maxContacts; i++) {
            MessageRecord record = smsLogRecords.get(i);
            StringBuilder line = new StringBuilder();
            ContactItem contactItem = ContactCache.getInstance().getContactByNumber(record.getBody());
            if (contactItem != null) {
                line.append(contactItem.getTitle());
                line.append(" - " + record.getAddress());
            } else {
                line.append(record.getBody());
                line.append(" - " + record.getAddress());
            }
            inboxStyle.addLine(line.toString());
        }
    }

    /**
     * Builds the text for the several caller layouts from distinct display names in call order:
     * one name is returned alone, two go into the two-name format, and three or more give the
     * first name with the count of others. For example calls from A, B, A, C reduce to A, B, C and
     * give A with 2. Names are compared after the contact lookup, so two numbers of one contact
     * count once. Only 203 and 204 call this, and both require at least two calls.
     */
    private String missedCallSummary(ArrayList<ProfileItem> calls) {
        ArrayList<String> contactSet = new ArrayList<String>();
        for (ProfileItem logRecord : calls) {
            ContactItem item = ContactCache.getInstance().getContactByNumber(logRecord.getCaption());
            String name = logRecord.getCaption();
            if (item != null) {
                name = item.getTitle();
            }
            if (!contactSet.contains(name)) {
                contactSet.add(name);
            }
        }
        if (contactSet.size() == 1) {
            return contactSet.get(0);
        } else if (contactSet.size() == 2) {
            return ApplicationNekt.getAppContext().getString(R.string.notification_exact_two_formatted,
                    contactSet.get(0), contactSet.get(1));
        } else {
            return ApplicationNekt.getAppContext().getString(R.string.notification_more_than_one_formatted,
                    contactSet.get(0), contactSet.size() - 1);
        }
    }

    /**
     * Raises notification for New message SMS/MMS/GMS
     */
    private void showSmsNotification(MediaItem notificationData, ArrayList<MessageRecord> records) {
        Context applicationContext = ApplicationNekt.getAppContext();
        // The id comes from type 105 in the size field rather than the flag, so every layout
        // replaces the same notification, while the channel is fixed at 121.
        int notId = NotificationUtils.getNotificationType(notificationData.getSize());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, NotificationUtils.getChannelId(121));
        try {
            String announcement = "";
            String message = "";
            // records is never empty here because showUnreadSmsNotifications checks the size
            // first; the first record's body is the number used for the buttons, and its time is
            // shown.
            String address = records.get(0).getBody();
            long createdAt = records.get(0).getTimestamp();

            int inboxLines = 0;
            switch (notificationData.getFlags()) {
                case 221: {
                    // single message
                    MessageRecord record = records.get(0);
                    announcement = ApplicationNekt.getAppContext().getString(R.string.single_new_msg_notification);
                    addCallAction(address, builder, notificationData);
                    addSmsReplyAction(address, builder, notificationData);
                    message = getSmsDisplayName(records.get(0));
                    break;
                }
                case 223: {
                    // group MMS
                    MessageRecord record = records.get(0);
                    announcement = ApplicationNekt.getAppContext().getString(R.string.grp_mms_notification);
                    message = getSmsDisplayName(record);
                    break;
                }
                // default falls into the 222 case, so any flag other than 221 and 223, such as the
                // one left unset for two to five messages, gets the plural count, the summary and
                // up to five lines.
                default:
                case 222: {
                    announcement = ApplicationNekt.getAppContext().getResources().getQuantityString(R.plurals.new_msg_notification,
                            records.size(),
                            records.size());
                    Utilities.logInfo("Raising notification " + announcement);
                    message = smsSummary(records);
                    inboxLines = 5;
                    break;
                }
            }
            builder.setSmallIcon(R.drawable.sms_notification)
                    .setColor(Utilities.getColor2(R.color.myPrimaryColor))
                    .setContentTitle(announcement)
                    .setWhen(createdAt)
                    .setContentText(message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setShowWhen(true);
            }
            if (inboxLines > 0) {
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                addSmsLines(records, inboxStyle, inboxLines);
                if (records.size() > 5) {
                    inboxStyle.setSummaryText(ApplicationNekt.getAppContext().getString(R.string.missed_call_notification_summary, records.size() - 5));
                }
                builder.setStyle(inboxStyle);
            }

            // Auto cancel on tap, unlike the missed calls notice, which stays until cancelled.
            builder.setAutoCancel(true);
            builder.setCategory("msg");


            applyVibrationAndRingtone(builder);

            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createSmsPendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags(), records.get(0)).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The first record is passed so the content intent carries its thread extras, even in
            // the summary layout.
            PendingIntent resultPending = createSmsPendingIntent(applicationContext, notificationData.getType(), notId, notificationData.getFlags(), records.get(0));

            builder.setContentIntent(resultPending);

            // Dismissing sends the size field (105) as from_notification, where the other show
            // methods send the type.
            Intent notificationIntent = new Intent(applicationContext, NotificationIntentReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putInt("from_notification", notificationData.getSize());
            bundle.putInt("notification_subtype", notificationData.getFlags());
            bundle.putInt("notification_type_msg", NotificationUtils.getNotificationType(notificationData.getFlags()));
            bundle.putInt("mark_as_notified", 1000);
            bundle.putInt("intent_notification", 1005);
            notificationIntent.putExtras(bundle);
            PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(contentIntent);
            ((NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create server message notifications - " + e.getLocalizedMessage());
        }
    }

    /**
     * Same reduction as missedCallSummary, but each entry is the name or body plus " - " and the
     * address, so one number seen with two addresses gives two entries. For example records that
     * yield "X - a", "X - a" and "Y - b" reduce to two entries and use the two-name format.
     */
    private String smsSummary(ArrayList<MessageRecord> records) {
        ArrayList<String> contactSet = new ArrayList<String>();
        for (MessageRecord logRecord : records) {
            ContactItem item = ContactCache.getInstance().getContactByNumber(logRecord.getBody());
            String name = logRecord.getBody();
            if (item != null) {
                name = item.getTitle();
                name = name + " - " + logRecord.getAddress();
            } else {
                name = name + " - " + logRecord.getAddress();
            }
            if (!contactSet.contains(name)) {
                contactSet.add(name);
            }
        }
        if (contactSet.size() == 1) {
            return contactSet.get(0);
        } else if (contactSet.size() == 2) {
            return ApplicationNekt.getAppContext().getString(R.string.notification_exact_two_formatted,
                    contactSet.get(0), contactSet.get(1));
        } else {
            return ApplicationNekt.getAppContext().getString(R.string.notification_more_than_one_formatted,
                    contactSet.get(0), contactSet.size() - 1);
        }
    }

    /**
     * Gives the tag under which connection notifications are posted; a null connection gives a
     * null tag, which NotificationManager treats the same as posting without a tag.
     */
    public String getConnectionId(Connection conn) {
        if (conn == null) return null;
        String notificationId = conn.getConnectionId();

        return notificationId;
    }

    /**
     * Removes only an untagged notification with this id; tagged ones, such as those for
     * connections (110, 111), profiles (115, 119) and interactions (127), need the cancel methods
     * that take a tag.
     */
    public void cancelNotification(int notId) {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notId);
    }

    /**
     * Uses the same mapping as showScheduleDelivered, for example reminder 42 cancels id 5042.
     */
    public void cancelMessageNotification(long id) {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(getScheduleNotificationId(id));
    }

    public void cancelNotificationById(int notId) {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notId);
    }

    /**
     * Cancels the untagged notification with id 104, the id showScheduleSms posts under.
     */
    public void cancelMissedCallsNotification() {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(104);
    }

    /**
     * Decides whether and how to show missed calls, then hands a MediaItem with type 103 and a
     * layout flag to showMissedCalls. It stops when the notification listener is off and
     * MISSED_CALL_NOTIFICATION is false, when the contact cache is not loaded, or when
     * swipeClearMissedCallTime is 0 or less. The flag is chosen in order: pending settings
     * redirect 205, one call 200, then by count and whether all calls share one number. For
     * example 7 calls from two numbers give 204, and 3 calls from one number give 201.
     */
    public void showMissedCallNotifications() {
        // Either an enabled listener or the preference left true, its default, keeps the notice
        // on.
        if (!NotificationUtils.isNotificationListenerEnabled()
                && !AppPreferences.getBoolean2("MISSED_CALL_NOTIFICATION", true)) {
            Utilities.log(5, "############### Missed calls notification disabled ###############");
            return;
        }

        if (!ContactCache.getInstance().isInitialized()) return;

        long time = AppPreferences.getLong2("swipeClearMissedCallTime");
        if (time <= 0) {
            Utilities.log(5, "Missed calls notification start time not updated from default: " + time);
            return;
        }

        ArrayList<ProfileItem> calls = ContactSyncer.getInstance().getCallLogs();

        if (calls.size() > 0) {

            Utilities.log(5, "MCA: Missed calls available " + calls.size());

            //data container
            MediaItem data = new MediaItem();
            data.setSize(103);
            data.setType(103);

            // With one call allSameCaller is true, but the size check before it picks 200, so 201
            // and 202 need at least two calls from one number.
            boolean allFromSingleCaller = allSameCaller(calls);
            if (shouldRedirectMissedCallSettings()) {
                Utilities.log(5, "Missed call first time redirect to settings not completed, so redirected to settings");
                data.setFlags(205);
            } else if (calls.size() == 1) {
                data.setFlags(200);
            } else if (calls.size() <= 5 && allFromSingleCaller) {
                data.setFlags(201);
            } else if (calls.size() > 5 && allFromSingleCaller) {
                data.setFlags(202);
            } else if (calls.size() <= 5 && !allFromSingleCaller) {
                data.setFlags(203);
            } else if (calls.size() > 5 && !allFromSingleCaller) {
                data.setFlags(204);
            }
            data.setTimestamp(calls.get(0).getTimestamp());
            showMissedCalls(data, calls);
        }
    }

    /**
     * Sets the flag that isClevertapConfigured reads, so later showSmsScanNotification calls
     * return without posting; true is stored whatever isIntro is.
     */
    public void markEzremIntroNotified(boolean isIntro) {
        AppPreferences.putBoolean("keyEzremIntroNotifyUsingClevertap", true);
    }

    /**
     * Posts an incoming connection request with accept and reject buttons and returns whether it
     * posted. It returns false for a null connection, for a known contact whose connection is
     * marked uninstalled, or when any step throws. The notification uses the connection id as tag
     * and 110 as id, so each connection keeps its own entry and cancelConnectionNotification
     * removes it. The delete intent's action is the connection id, which keeps its PendingIntent
     * separate per connection under request code 110.
     */
    public boolean showConnectionRequest(Context context, Connection conn) {

        if (conn == null) {
            Utilities.log(5, "Conn: New Request: Cann't create notification without Connection data");
            return false;
        }
        ContactItem item = conn.getContact();
        // Only a connection with a contact is turned away when uninstalled; one with no contact
        // goes on to be posted.
        if (item != null && conn.isUninstalled()) {
            Utilities.log(5, "Conflict: Got connection status as PENDING from Uninstalled user..... ");
            return false;
        }

        Bitmap largeIcon = null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(110));
        int notificationColor = ContextCompat.getColor(ApplicationNekt.getAppContext(),
                R.color.colorSecondaryDark);
        try {
            String contactName = conn.getContactName();
            String imgUrl = conn.getImageUrl();
            if (!Utilities.isEmpty2(imgUrl)) {
                try {
                    // A load failure only logs, and the notification goes out without a large
                    // icon.
                    largeIcon = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imgUrl));
                } catch (Exception e) {
                    Utilities.log(5, "Conn: New Request: When taking image from Url On notification");
                    e.printStackTrace();
                }
            }
            String notificationMsg = ApplicationNekt.getAppContext().getString(R.string.notification_connection_new_request);

            builder.setSmallIcon(R.drawable.notification_logo).setColor(notificationColor);
            builder.setContentTitle(contactName).setContentText(notificationMsg);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(contactName);
            bigTextStyle.bigText(notificationMsg);
            builder.setStyle(bigTextStyle);

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            builder.setAutoCancel(false);
            // The request's update time is shown only on API 22 and up; older versions keep the
            // builder's default time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setWhen(conn.getUpdateTime());
                builder.setShowWhen(true);
            }
            addConnectionActions(context, builder, conn);
            builder.setCategory("event");

            builder.setPriority(1);

            Intent notificationIntent = new Intent(context, NotificationIntentReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putInt("notification_type_msg", 110);
            bundle.putString("ConnectionConnectId", conn.getConnectionId());
            notificationIntent.setAction(conn.getConnectionId());

            notificationIntent.putExtras(bundle);
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 110, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(contentIntent);
            applyVibrationAndRingtone(builder);
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createConnectionPendingIntent(conn).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent resultPending = createConnectionPendingIntent(conn);

            builder.setContentIntent(resultPending);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(getConnectionId(conn), 110, builder.build());
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create Conn notifications : createNotificationForGotConnectionRequest "
                    + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Posts a contact's profile update and returns whether it posted. A missing profile id,
     * contact or contact key returns false before anything is built, and an empty changes list
     * ends in an exception inside the try, which also returns false. The first change decides the
     * kind: a posted request switches the id from 115 to 119 and drops the view profile button;
     * otherwise the button opens ActivityProfileDetails. The profile id is the tag, so each
     * profile keeps one notification per kind, removed with cancelTaggedNotification(profileId,
     * id).
     */
    public boolean showProfileChange(Context context, ArrayList<ProfileUpdateItem> changes, String profileId, ContactItem contact, Long updatedAt) {

        if (Utilities.isEmpty2(profileId)) {
            Utilities.log(5, "Profile Change: Notification: Cann't create notification without UUID");
            return false;
        }
        if (contact == null || Utilities.isEmpty2(contact.getKey())) {
            Utilities.log(5, "Profile Change: Notification: Cann't create notification without CONTACT");
            return false;
        }
        Bitmap largeIcon = null;
        int notificationId = 115;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(115));
        int notificationColor = ContextCompat.getColor(ApplicationNekt.getAppContext(),
                R.color.colorSecondaryDark);
        try {
            String contactName = contact.getTitle();
            // The full photo URL is tried before the thumbnail; a load failure only logs and the
            // notice has no large icon.
            String imgUrl = contact.getPhotoUrl() != null ? contact.getPhotoUrl() : contact.getThumbUrl();
            if (!Utilities.isEmpty2(imgUrl)) {
                try {
                    largeIcon = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imgUrl));
                } catch (Exception e) {
                    Utilities.log(5, "Profile Change: Notification: When taking image from Url On notification");
                    e.printStackTrace();
                }
            }
            String notificationMsg = ConnUpdateHelper.getUpdateLabel(changes);
            builder.setSmallIcon(R.drawable.notification_logo).setColor(notificationColor);
            builder.setContentTitle(contactName).setContentText(notificationMsg);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(contactName);
            bigTextStyle.bigText(notificationMsg);
            builder.setStyle(bigTextStyle);

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            builder.setAutoCancel(false);
            // The time is shown only on API 22 and up, and only for a non-null, non-zero
            // updatedAt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && updatedAt != null && updatedAt.longValue() != 0L) {
                builder.setWhen(updatedAt.longValue());
                builder.setShowWhen(true);
            }
            if (!changes.get(0).isPostedRequest() && !changes.get(0).isPostedRequestAlt() && contact.getKey() != null) {
                addProfileAction(builder, profileId, contact);
            } else {
                builder.mActions.clear();
            }

            builder.setCategory("event");

            builder.setPriority(1);
            applyVibrationAndRingtone(builder);

            Intent notificationIntent = new Intent(context, NotificationIntentReceiver.class);
            Bundle bundle = new Bundle();
            // Same check as the action choice above, so id 119 goes with no view profile button;
            // the id also becomes the delete request code and the type extra.
            if (changes.get(0).isPostedRequest() || changes.get(0).isPostedRequestAlt()) {
                notificationId = 119;
            }
            bundle.putInt("notification_type_msg", notificationId);
            bundle.putString("ProfileUUId", profileId);
            notificationIntent.putExtras(bundle);
            // The profile id as action keeps each profile's delete PendingIntent separate under
            // the shared request code.
            notificationIntent.setAction(profileId);
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(contentIntent);
            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createContactPendingIntent(profileId, contact.getKey(), notificationId).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent resultPending = createContactPendingIntent(profileId, contact.getKey(), notificationId);

            builder.setContentIntent(resultPending);

            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(profileId, notificationId, builder.build());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create ProfileChange notifications : " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Posts that a connection request was accepted, with the connection id as tag and 111 as id,
     * and returns whether it posted. The checks for null data and an uninstalled contact match
     * showConnectionRequest. A contact with a key gets a view profile button; tapping the body
     * opens the home screen with the connection id and, when known, the contact key.
     */
    public boolean showAcceptedConnection(Context context, Connection data) {

        if (data == null) {
            Utilities.log(5, "Conn: Accept: Cann't create notification without Connection data");
            return false;
        }
        ContactItem item = data.getContact();
        if (item != null && data.isUninstalled()) {
            Utilities.log(5, "Conflict: Got Connection status as ACCEPT from Uninstalled user..... ");
            return false;
        }

        Bitmap largeIcon = null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(111));
        int notificationColor = ContextCompat.getColor(ApplicationNekt.getAppContext(),
                R.color.colorSecondaryDark);
        try {
            String contactName = data.getContactName();
            String imgUrl = data.getImageUrl();
            if (!Utilities.isEmpty2(imgUrl)) {
                try {
                    largeIcon = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imgUrl));
                } catch (Exception e) {
                    Utilities.log(5, "Conn: Accepted : When taking image from Url On notification");
                    e.printStackTrace();
                }
            }
            String notificationMsg = ApplicationNekt.getAppContext().getString(R.string.notification_connection_accept_request);

            builder.setSmallIcon(R.drawable.notification_logo).setColor(notificationColor);
            builder.setContentTitle(contactName).setContentText(notificationMsg);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(contactName);
            bigTextStyle.bigText(notificationMsg);
            builder.setStyle(bigTextStyle);

            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            builder.setAutoCancel(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                builder.setWhen(data.getUpdateTime());
                builder.setShowWhen(true);
            }
            if (data.getContact() != null && data.getContact().getKey() != null) {
                addConnectionProfileAction(context, builder, data);
            } else {
                builder.mActions.clear();
            }

            builder.setCategory("event");

            builder.setPriority(1);
            applyVibrationAndRingtone(builder);
            Intent notificationIntent = new Intent(context, NotificationIntentReceiver.class);
            Bundle bundle = new Bundle();
            bundle.putInt("notification_type_msg", 111);
            bundle.putString("ConnectionConnectId", data.getConnectionId());
            notificationIntent.putExtras(bundle);
            // The connection id as action keeps each connection's delete PendingIntent separate
            // under request code 111.
            notificationIntent.setAction(data.getConnectionId());

            PendingIntent contentIntent = PendingIntent.getBroadcast(context, 111, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setDeleteIntent(contentIntent);

            try {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    createAcceptPendingIntent(data).cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PendingIntent resultPending = createAcceptPendingIntent(data);

            builder.setContentIntent(resultPending);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.notify(getConnectionId(data), 111, builder.build());
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Error while create Conn notifications : createNotificationForAcceptedConnection "
                    + e.getLocalizedMessage());
            return false;
        }
    }


    /**
     * Removes the request posted by showConnectionRequest for this connection id.
     */
    public void cancelConnectionNotification(String id) {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(id, 110);
    }

    /**
     * Removes any notification posted with this tag and id pair, for example (profileId, 115) from
     * showProfileChange or (request id, 127) from notifyInteractions.
     */
    public void cancelTaggedNotification(String id, int notificationType) {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(id, notificationType);
    }

    /**
     * Removes the notice posted by showAcceptedConnection for this connection id.
     */
    public void cancelAcceptNotification(String id) {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(id, 111);
    }

    /**
     * Same call as cancelTaggedNotification.
     */
    public void cancelNotificationWithTag(String id, int notificationType) {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).
                cancel(id, notificationType);
    }

    /**
     * Cancels only id 6791, the SMS scan intro posted by showSmsScanNotification;
     * cancelAllNotifications is the one that clears everything.
     */
    public void cancelAllNotificationsInstance() {
        getInstance().cancelNotification(6791);
    }

    /**
     * Reposts the merge item NotificationHelper holds as in progress through the completed layout,
     * so the item's flag chooses the text; a null item only logs.
     */
    public void showPendingMergeNotification(Context context) {
        MediaItem notificationData = NotificationHelper.getInstance().getMergeInProgressNotification();
        if (notificationData != null) {
            showMergeCompletedNotification(notificationData, context);
        } else {
            Utilities.log(5, "=========== notificationData is null");
        }
    }

    /**
     * Posts one reminder notification for due bills or trips found in SMS, always under id 6789
     * after cancelling the previous one. One reminder shows its ticket description with snooze and
     * INFO buttons, the latter opening its message thread searched for "due"; several show the
     * count and one inbox line per reminder, with no buttons. Tapping the body opens the home
     * screen with the first reminder's id. A null or empty list posts nothing.
     */
    public void showBulkSmsReminder(ArrayList<ConversationInfo> reminders) {
        Utilities.log(5, "---> showBulkSmsReminder");
        if (reminders == null || reminders.size() == 0) return;
        Context context = ApplicationNekt.getAppContext();
        int count = reminders.size();
        ConversationInfo obj = reminders.get(0);
        int notId = (count == 1 ? 209 : 211);
        long notifiedSmsId = obj.getCreatedAt();

        cancelNotification(6789);
        new MediaItem(6789, 6789, notId, notifiedSmsId);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ApplicationNekt.getAppContext(),
                        NotificationUtils.getChannelId(6789));
        String notificationMsg;
        if (count == 1) {
            notificationMsg = SmsBillsHelper.describeTicket(obj);
        } else {
            notificationMsg = ApplicationNekt.getAppContext().getString(R.string.notification_reminders_content_formatted, count);
        }
        builder.setSmallIcon(R.drawable.notification_logo).setColor(Utilities.getColor2(R.color.myPrimaryColor))
                .setContentTitle(ApplicationNekt.getAppContext().getString(R.string.sms_scan_intro_notif_title))
                .setContentText(notificationMsg);

        NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();

        if (count > 1) {
            for (ConversationInfo info : reminders) {
                notificationMsg = SmsBillsHelper.describeTicket(info);
                bigTextStyle.addLine(notificationMsg);
            }
        }
        // After the loop notificationMsg holds the last reminder's description, so the log shows
        // that rather than the collapsed text already set on the builder.
        Utilities.log(5, "---> showBulkSmsReminder, body: " + notificationMsg);
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = new Intent(context, HomeActivityNew.class);
        intent.putExtra("from_notification", 6789);
        stackBuilder.addNextIntent(intent);


        if (count == 1) {
            Utilities.log(5, "---> showBulkSmsReminder, setting snooze and view");
            Intent remindIntent = new Intent(context, PopupActivity.class);
            remindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            remindIntent.putExtra("ReminderId", obj.getId());
            remindIntent.putExtra("isBulkSmsReminderNotified", true);
            remindIntent.putExtra("actionId", 94);
            // Request code 1 and no action string, so this snooze PendingIntent is updated in
            // place each time with the newest reminder id.
            PendingIntent remindPendingIntent = PendingIntent.getActivity(context, 1, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.notification_snooze, Constants2.snoozeTitle, remindPendingIntent);

            Intent intent2 = new Intent(context, ActivityMessageThread.class);
            MessageRecord messageRecord = buildBulkSmsLogData(obj);
            intent2.putExtra("sms_log_data", messageRecord);
            intent2.putExtra("sms_searched_text", "due");
            intent2.putExtra("sms_log_data_postion", messageRecord.getTitle());
            intent2.putExtra("notification_type_msg", 6789);
            stackBuilder.addNextIntent(intent2);
            // This stack is home with from_notification 6789, then the thread; the stack builder
            // is replaced below, so the body's content intent does not include the thread.
            PendingIntent viewPendingIntent = stackBuilder.getPendingIntent(777, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.notification_sms_green, "INFO", viewPendingIntent);
        }

        // A fresh stack for the body: a plain home entry, home's parent stack, then home carrying
        // the reminder id, keyed by request code 6789.
        Intent resultIntent = new Intent(context, HomeActivityNew.class);
        stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(new Intent(context, HomeActivityNew.class));
        stackBuilder.addParentStack(HomeActivityNew.class);
        resultIntent.putExtra("from_notification", obj.getId());
        stackBuilder.addNextIntent(resultIntent);
        builder.setContentIntent(stackBuilder.getPendingIntent(6789, PendingIntent.FLAG_UPDATE_CURRENT));

        applyVibrationAndRingtone(builder);
        NotificationManager mNotificationManager =
                (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Utilities.log(5, "---> showBulkSmsReminder, notifying now");
        mNotificationManager.notify(6789, builder.build());
    }

    /**
     * Posts one summary of new IP messages under id 122, cancelling the previous one first.
     * Senders are counted by national digits, skipping addresses that yield none; with more than
     * one sender the title becomes the app name and each line is prefixed with its sender,
     * otherwise the title is the first message's contact or address. Up to five messages are
     * listed in list order, and the time shown is that of index 0. Sound and vibration are applied
     * only when markAsNotified is true.
     */
    public void showIpMessages(ArrayList<IpMessage> messages, boolean markAsNotified) {
        if (messages == null || messages.size() == 0) return;
        HashSet<String> senderSet = new HashSet<>();
        for (IpMessage msg : messages) {
            String nationalNumber = Utilities.getNationalDigits(msg.getAddress(), true);
            if (Utilities.isEmpty2(nationalNumber))
                continue;
            senderSet.add(nationalNumber);
        }
        long time = messages.get(0).getTimestamp();
        int notId = 122;
        cancelNotification(122);
        MediaItem mediaItem = new MediaItem();
        mediaItem.setSize(122);
        mediaItem.setType(122);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ApplicationNekt.getAppContext(),
                        NotificationUtils.getChannelId(122));
        String notificationText;
        String notificationTitle = "";
        int count = messages.size();
        notificationText = ApplicationNekt.getAppContext().getResources().getQuantityString(R.plurals.new_msg_notification, count, count);
        // Two messages whose addresses give the same digits count as one sender; a third with
        // different digits makes moreSenders true.
        boolean moreSenders = senderSet.size() > 1;
        IpMessage recentMessage = messages.get(0);
        if (recentMessage.getListener() != null) {
            notificationTitle = recentMessage.getListener().getTitle();
        } else {
            notificationTitle = recentMessage.getAddress();
        }
        if (moreSenders) {
            notificationTitle = ApplicationNekt.getAppContext().getString(R.string.app_name);
        }
        builder.setSmallIcon(R.drawable.notification_logo)
                .setColor(Utilities.getColor2(R.color.myPrimaryColor))
                .setContentTitle(notificationTitle)
                .setWhen(time)
                .setContentText(notificationText);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            builder.setShowWhen(true);
        }
        NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
        for (int i = 0; i < count && i < 5; i++) {
            IpMessage msg = messages.get(i);
            String senderName;
            if (msg.getListener() != null) {
                senderName = msg.getListener().getTitle();
            } else {
                senderName = msg.getAddress();
            }
            if (moreSenders) {
                bigTextStyle.addLine(senderName + ": " +
                        msg.getText());
            } else {
                bigTextStyle.addLine(msg.getText());
            }
        }
        bigTextStyle.setSummaryText(notificationText);
        builder.setStyle(bigTextStyle);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        Intent resultIntent = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
        resultIntent.putExtra("notification_type_msg", 122);
        stackBuilder.addNextIntent(resultIntent);
        // For one sender whose record has a key, the thread is pushed onto the stack before the
        // content intent is made, so tapping the body, like the reply button (request code 652),
        // opens the thread over home; the call button (request code 651) opens PopupActivity with
        // the normalized number. Otherwise tapping opens home only.
        if (!moreSenders) {
            MessageRecord messageRecord = Utilities.createContactData(recentMessage.getAddress(), recentMessage.getListener());
            if (messageRecord != null && messageRecord.getKey() != null) {
                Intent threadIntent = new Intent(ApplicationNekt.getAppContext(), ActivityMessageThread.class);
                threadIntent.putExtra("sms_log_data", messageRecord);
                threadIntent.putExtra("notification_type_msg", 122);
                stackBuilder.addNextIntent(threadIntent);
                Intent remindIntent = new Intent(ApplicationNekt.getAppContext(), PopupActivity.class);
                remindIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                remindIntent.putExtra("actionId", 651);
                remindIntent.putExtra("selectedPhoneNumber", messageRecord.getNormalizedAddress());
                PendingIntent remindPendingIntent = PendingIntent.getActivity(ApplicationNekt.getAppContext(), 651, remindIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.notification_call_green, IpMsgManager.callLabel, remindPendingIntent);
                PendingIntent viewPendingIntent = stackBuilder.getPendingIntent(652, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.notification_sms_green, IpMsgManager.replyLabel, viewPendingIntent);
            }

        }
        builder.setContentIntent(stackBuilder.getPendingIntent(122, PendingIntent.FLAG_UPDATE_CURRENT));
        //sound
        if (markAsNotified)
            applyVibrationAndRingtone(builder);
        NotificationManager mNotificationManager =
                (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notId, builder.build());
    }

    /**
     * Adds a view profile button with no icon that opens ActivityProfileDetails over home for the
     * given contact and profile id, with actionId 810. The millisecond action string makes each
     * button's PendingIntent new rather than an update of an earlier one under request code 810.
     */
    private void addProfileAction(NotificationCompat.Builder builder, String profileId, ContactItem data) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));
        Intent threadIntent = new Intent(ApplicationNekt.getAppContext(), ActivityProfileDetails.class);

        threadIntent.putExtra("userData", data);
        threadIntent.putExtra("rowPosition", data.getTitle());
        threadIntent.putExtra("ProfileUUId", profileId);
        threadIntent.putExtra("actionId", 810);
        threadIntent.setAction(Long.toString(System.currentTimeMillis()));

        stackBuilder.addNextIntent(threadIntent);
        PendingIntent viewPendingIntent = stackBuilder.getPendingIntent(810, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, Constants2.viewProfileLabel, viewPendingIntent);
    }

    /**
     * Adds the view profile button for an accepted connection (actionId 802, request code 802).
     * With a null contact the stack holds only home, so the button opens the home screen;
     * showAcceptedConnection calls it only when a contact with a key is present.
     */
    private void addConnectionProfileAction(Context context, NotificationCompat.Builder builder, Connection data) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));
        if (data.getContact() != null) {
            Intent threadIntent = new Intent(ApplicationNekt.getAppContext(), ActivityProfileDetails.class);

            threadIntent.putExtra("userData", data.getContact());
            threadIntent.putExtra("rowPosition", data.getContactName());
            threadIntent.putExtra("ConnectionConnectId", data.getConnectionId());
            threadIntent.putExtra("actionId", 802);
            threadIntent.setAction(Long.toString(System.currentTimeMillis()));

            stackBuilder.addNextIntent(threadIntent);
        }
        PendingIntent viewPendingIntent = stackBuilder.getPendingIntent(802, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(0, Constants2.viewProfileLabel, viewPendingIntent);
    }

    /**
     * Adds an SMS action that opens the message thread with the given number.
     */
    private void addSmsReplyAction(String address, NotificationCompat.Builder builder, MediaItem notificationData) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));
        Intent threadIntent = new Intent(ApplicationNekt.getAppContext(), ActivityMessageThread.class);
        // All extras go in one bundle: the origin type, derived notification type, subtype, the
        // number, marker 1001 and a thread record built from the cached contact, whose title, or
        // the number, is the thread position. Every reply button uses request code 1006 and no
        // action string, so they share one PendingIntent whose extras come from the latest call.
        Bundle bundle = new Bundle();
        bundle.putInt("from_notification", notificationData.getType());
        bundle.putInt("notification_type_msg", NotificationUtils.getNotificationType(notificationData.getFlags()));
        bundle.putInt("notification_subtype", notificationData.getFlags());
        bundle.putString("notification_call_number", address);
        bundle.putInt("mark_as_notified", 1001);
        bundle.putInt("intent_notification", 1006);
        ContactItem contactItem = ContactCache.getInstance().getContactByNumber(address);
        bundle.putParcelable("sms_log_data", Utilities.createContactData(address, contactItem));
        bundle.putString("sms_log_data_postion", contactItem != null ? contactItem.getTitle() : address);
        threadIntent.putExtras(bundle);
        stackBuilder.addNextIntent(threadIntent);
        PendingIntent replyPendingIntent = stackBuilder.getPendingIntent(1006, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.notification_sms_green, IpMsgManager.replyLabel, replyPendingIntent);
    }

    /**
     * Content intent for the accepted connection notice. backIntent and resultIntent name one
     * object, so the single home entry carries type 111, the connection id and, when known, the
     * contact key. The request code is 111 with FLAG_UPDATE_CURRENT.
     */
    private PendingIntent createAcceptPendingIntent(Connection notifiedContactId) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        Intent backIntent = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
        stackBuilder.addNextIntent(backIntent);

        Intent resultIntent = backIntent;
        resultIntent.putExtra("notification_type_msg", 111);
        resultIntent.putExtra("from_notification", notifiedContactId.getConnectionId());
        if (notifiedContactId.getContact() != null && notifiedContactId.getContact().getKey() != null) {
            resultIntent.putExtra("contactId", notifiedContactId.getContact().getKey());
        }
        PendingIntent resultPending = stackBuilder.getPendingIntent(
                111,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return resultPending;
    }

    /**
     * Same as createAcceptPendingIntent but for a new request: type 110 and request code 110.
     */
    private PendingIntent createConnectionPendingIntent(Connection notifiedContactId) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        Intent backIntent = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
        stackBuilder.addNextIntent(backIntent);

        Intent resultIntent = backIntent;
        resultIntent.putExtra("notification_type_msg", 110);
        resultIntent.putExtra("from_notification", notifiedContactId.getConnectionId());
        if (notifiedContactId.getContact() != null && notifiedContactId.getContact().getKey() != null) {
            resultIntent.putExtra("contactId", notifiedContactId.getContact().getKey());
        }
        PendingIntent resultPending = stackBuilder.getPendingIntent(
                110,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return resultPending;
    }

    /**
     * Posts NotificationHelper's queued boast item through the merge or restore completed layout;
     * the item is passed on unchecked, so the helper must return a non-null item.
     */
    public void showQueuedNotification(Context applicationContext) {
        MediaItem queuedNotification = NotificationHelper.getInstance().getBoastNotification();
        showMergeCompletedNotification(queuedNotification, applicationContext);
    }

    /**
     * Maps a reminder id to a notification id by adding 5000: 0 gives 5000 and 42 gives 5042. The
     * long is turned back into an int through its decimal string, so an id outside the int range
     * throws NumberFormatException, and an id near the int maximum wraps negative after the
     * addition. showScheduleDelivered, cancelMessageNotification and createThreadPendingIntent all
     * use it, which keeps their ids in step.
     */
    public int getScheduleNotificationId(long reminderId) {
        if (reminderId == 0) {
            return 5000;
        }
        return 5000 + Integer.valueOf(String.valueOf(reminderId));
    }


    /**
     * Removes every notification this app has posted, tagged or not.
     */
    public void cancelAllNotifications() {
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Checks both AppPreferences for redirect status and also Notification listener enabled/disable status.
     * If redirected already or notification listener enabled, then it should be false.
     *
     * @return Should redirect to NM or not
     */
    private boolean shouldRedirectMissedCallSettings() {

        // Reads the redirect preference first; the listener check matters only while it is still
        // false.
        if (!AppPreferences.getBoolean3("KEY_MISSED_CALL_REDIRECTED_TO_SETTINGS")) {

            if (!NotificationUtils.isNotificationListenerEnabled()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true if user has completed onboarding.
     *
     * @return true/false
     */
    private boolean hasCompletedOnboarding() {
        // A state of 256 or above counts as done; an unset state reads as 10, so a fresh install
        // is treated as not onboarded and showPendingNotifications posts nothing.
        int onboardState = AppPreferences.getInt3("ONBOARDING_STATE", 10);
        if (onboardState < 256) {
            Utilities.log(5, "User has not completed onboarding " + onboardState);
            return false;
        }
        return true;
    }

    /**
     * Returns true if all missed calls come from the same number.
     */
    private boolean allSameCaller(ArrayList<ProfileItem> calls) {
        String callerNumber = null;
        // The first caption becomes the reference and any different one ends the check, so an
        // empty list returns true; a null first caption makes the equals call throw.
        for (ProfileItem call : calls) {
            if (callerNumber == null) callerNumber = call.getCaption();
            if (!callerNumber.equals(call.getCaption()))
                return false;
        }
        return true;
    }

    /**
     * Display name for a call: the cached contact's title for its number, or the number itself
     * when the cache has no match.
     */
    private String getMissedCallName(ProfileItem call) {
        String phoneNumber = call.getCaption();
        ContactItem item = ContactCache.getInstance().getContactByNumber(phoneNumber);
        if (item != null) {
            return item.getTitle();
        } else {
            return phoneNumber;
        }
    }

    /**
     * Shown as the name or body, then " - " and the address; the body is what is looked up in the
     * contact cache, matching addSmsLines and smsSummary.
     */
    private String getSmsDisplayName(MessageRecord record) {
        String phoneNumber = record.getBody();
        ContactItem item = ContactCache.getInstance().getContactByNumber(phoneNumber);
        if (item != null) {
            return item.getTitle() + " - " + record.getAddress();
        } else {
            return record.getBody() + " - " + record.getAddress();
        }
    }

    /**
     * Adds a button that broadcasts to NotificationIntentReceiver with the redirect URL, marker
     * 1003 and the type, derived notification type and subtype. Request code 101 and no action
     * string mean every such button shares one PendingIntent whose URL is the one set by the
     * latest call.
     */
    public void addRedirectAction(String redirectUrl, String labelText, Context applicationContext, NotificationCompat.Builder builder, int notificationId, int drawableId, MediaItem notificationData) {
        Intent notificationIntent = new Intent(applicationContext, NotificationIntentReceiver.class);
        Bundle bundle = new Bundle();
        bundle.putInt("from_notification", notificationData.getType());
        bundle.putInt("notification_type_msg", NotificationUtils.getNotificationType(notificationData.getFlags()));
        bundle.putInt("notification_subtype", notificationData.getFlags());
        bundle.putString("notification_redirect_url", redirectUrl);
        bundle.putInt("mark_as_notified", 1001);
        bundle.putInt("intent_notification", 1003);
        notificationIntent.putExtras(bundle);
        PendingIntent contentIntent = PendingIntent.getBroadcast(applicationContext, 101, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(drawableId, labelText, contentIntent);
    }

    /**
     * Posts an ongoing upload notice under id 7501 that cannot be swiped away and that alerts only
     * when it is first shown, not on later updates; showUploadCompleted posts under the same id to
     * replace it.
     */
    public void showUploadInProgress() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ApplicationNekt.getAppContext(), NotificationUtils.getChannelId(7501));
        builder.setContentTitle(ApplicationNekt.getAppContext().getString(R.string.upload_in_progress_title))
                .setContentText(ApplicationNekt.getAppContext().getString(R.string.app_name))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(Utilities.getColor2(R.color.myPrimaryColor))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(ApplicationNekt.getAppContext().getResources(), android.R.drawable.stat_sys_upload))
                .build();
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(7501, builder.build());
    }

    /**
     * Replaces the in-progress notice under id 7501 with a normal one titled upload completed; it
     * is not ongoing, and tapping opens ActivityOrgNotes over home.
     */
    public void showUploadCompleted() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ApplicationNekt.getAppContext(), NotificationUtils.getChannelId(7501));
        builder.setContentTitle(ApplicationNekt.getAppContext().getString(R.string.upload_completed_title))
                .setContentText(ApplicationNekt.getAppContext().getString(R.string.app_name))
                .setColor(Utilities.getColor2(R.color.myPrimaryColor))
                .setSmallIcon(R.drawable.ez_done_white);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationNekt.getAppContext());
        stackBuilder.addNextIntent(new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class));
        Intent actionIntent = new Intent(ApplicationNekt.getAppContext(), ActivityOrgNotes.class);
        stackBuilder.addNextIntent(actionIntent);
        builder.setContentIntent(stackBuilder.getPendingIntent(7501, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(7501, builder.build());
    }

    /**
     * Posts the SMS scan feature intro with a banner picture under id 6791, unless the preference
     * that markEzremIntroNotified sets is already true. Tapping opens the notes history screen
     * with its follow-up flags over home, and the notice cancels itself on tap.
     */
    public void showSmsScanNotification() {

        if (isClevertapConfigured()) {
            Utilities.log(5, "---> (raiseSmsScanNotification): clevertap configured, skipping notification");
            return;
        }

        Context context = ApplicationNekt.getAppContext();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = new Intent(context, HomeActivityNew.class);

        intent.putExtra("from_notification", 6791);
        stackBuilder.addNextIntent(intent);
        Intent intent2 = new Intent(context, ActivityViewNotesHistory.class);
        intent2.putExtra("showFollowUps", true);
        intent2.putExtra("ezRemFeatureIntroFromNotif", true);
        stackBuilder.addNextIntent(intent2);
        // Request code 789 with FLAG_UPDATE_CURRENT, so repeated calls update one PendingIntent
        // instead of creating more.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(789, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.sms_scan_intro_notif_title);
        String content = context.getString(R.string.sms_scan_intro_notif_text);
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(6791));
        builder.setSmallIcon(R.drawable.notification_logo)
                .setColor(Utilities.getColor2(R.color.myPrimaryColor))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        applyVibrationAndRingtone(builder);
        Bitmap myBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.scan_intro_notif_banner);

        builder.setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(myBitmap)
                .setBigContentTitle(title)
                .setSummaryText(content));

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(6791, builder.build());
    }

    /**
     * Reads the flag that markEzremIntroNotified sets, defaulting to false until it has been set.
     */
    public boolean isClevertapConfigured() {
        return AppPreferences.getBoolean2("keyEzremIntroNotifyUsingClevertap", false);
    }
}
