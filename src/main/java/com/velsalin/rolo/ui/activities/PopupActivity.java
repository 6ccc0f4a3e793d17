/*
 * Acts on taps from notification actions. onCreate reads the actionId extra and runs one branch:
 * placing a call, sending or queuing a scheduled message, answering a connection request, or
 * handling a reminder, and most branches then finish. Calls and SMS go through Utilities helpers
 * that take a FileOperationListener, so status updates and finish happen in those callbacks rather
 * than inline. Scheduled-message status changes go to ScheduledSmsManager, and slower work runs as
 * BackgroundTask instances keyed by task action ids. Only task 248 is given a callback; its result
 * reaches handleResult through taskCallback and closes the activity.
 */
package com.velsalin.rolo.ui.activities;

import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.Notifications.TabNotificationManager;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ScheduledSmsManager;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.util.GroupMessageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class PopupActivity extends AppCompatActivity {
    /**
     * Set in the action-99 contact path from whether the cached contact is selected. It is passed
     * to loadPhoneNumbers and the recipient dialog, and when it is true, task 158 is not started
     * for the number the user picks.
     */
    private boolean suppressDefault;
    private ValueCallback taskCallback;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);
        // Only markNotified passes this callback; every other task here is started with a null
        // callback and reports nothing back.
        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object object, int taskActionId) {
                handleResult(object, taskActionId);
            }
        };

        // Each id handled below ends in return, so the reminder code at the end runs only for
        // other ids, including 99 and the default 0 when the extra is missing.
        int actionId = getIntent().getIntExtra("actionId", 0);
        if(actionId == 651) {
            final String phoneNumber = getIntent().getStringExtra("selectedPhoneNumber");
            Utilities.showSimSelectionForCall(this, phoneNumber, new FileOperationListener() {
                @Override
                public void onSuccess() {
                    // Once the call is placed, task 550 receives the dialled number and
                    // notification 122 is cancelled before finishing.
                    new BackgroundTask(PopupActivity.this, null, phoneNumber, 550).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR);
                    NotificationBuilder.getInstance().cancelNotification(122);
                    finish();
                }

                @Override
                public void onFailure() {
                    finish();
                }
            });
            return;
        }

        if(actionId == 681) {
            // When IP messaging is the secondary option and there is no network, a toast is shown
            // and the activity finishes with no send and no status change.
            if (IpMsgManager.getInstance().isSecondaryOption() && !Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
                Utilities.showToast(this, getString(R.string.ip_msg_no_connectivity));
                finish();
                return;
            }

            final ContactRecord2 note = getIntent().getParcelableExtra("scheduledData");

            ContactItem contactToSend = getIntent().getParcelableExtra("contactObject");

            // The contactObject extra's key is looked up for a non-null id. Whether or not one is
            // found, the record is still marked through handleSentWithoutConnection below.
            String nonRoloUuid = ContactCache.getInstance().getNonRoloUuid(contactToSend.getKey());
            if(nonRoloUuid != null){
                AnalyticsTracker.getInstance().trackEvent("rologram_sch_msg");
                // As in the 402 branch, the second argument is the message text and the third the
                // number; here the text comes from the record's nickname field.
                IpMsgManager.getInstance().enqueueIpMsg(nonRoloUuid,
                        note.getNickname(), note.getNumber());
                Utilities.log(5,"Schedule ip msg sent from retry notification successfully :" + note.getId());
            }else{
                Utilities.log(5,"###### IP Msg invalid UUID in Schedule msg retry notification: " + contactToSend.getKey());
            }

            handleSentWithoutConnection(note.getId());

            return;
        }

        if(actionId == 682) {
            final ContactRecord2 note = getIntent().getParcelableExtra("scheduledData");
            ContactItem contactToSend = getIntent().getParcelableExtra("contactObject");

            String number = note.getNumber();

            String nickname = note.getNickname();
            // The record's nickname is passed in the slot where sendScheduledMessage passes the
            // body. The status is updated only after the send callback reports success; on failure
            // the activity just finishes.
            Utilities.sendSmsWithSimChoice(this, number, nickname, new FileOperationListener() {
                @Override
                public void onSuccess() {
                    handleSentWithoutConnection(note.getId());
                }

                @Override
                public void onFailure() {
                    finish();
                }
            }, null, null);


            return;
        }

        if (actionId == 401) {
            // A missing SmsScheduleId extra yields 0, and that 0 is then passed to the status
            // update after the call.
            long smsScheduleId = getIntent().getLongExtra("SmsScheduleId", 0);
            final String phoneNumber = getIntent().getStringExtra("selectedPhoneNumber");
            Utilities.showSimSelectionForCall(this, phoneNumber, new FileOperationListener() {
                @Override
                public void onSuccess() {
                    // A completed call sets the scheduled record's status to 4, compared with 3
                    // after a send.
                    handleCallTapped(smsScheduleId);
                }

                @Override
                public void onFailure() {
                    finish();
                }
            });
            return;
        }

        if(actionId == 402) {
            final long smsScheduleId = getIntent().getLongExtra("SmsScheduleId", 0);
            final String phoneNumber = getIntent().getStringExtra("selectedPhoneNumber");
            final String smsMessage = getIntent().getStringExtra("schedule_message_body");
            final String contactId = getIntent().getStringExtra("contactId");
            final boolean isGroupSms = getIntent().getBooleanExtra("is_group_SMS", false);
            // With a contactId, a non-group message to a contact that canSendIpMsg accepts is
            // queued as an IP message. No contactId, a group message, or a contact that cannot
            // take IP messages each go to sendScheduledMessage.
            if(!Utilities.isEmpty2(contactId)){
                ContactItem contacToSend = ContactCache.getInstance().getContactById(contactId);
                if(isGroupSms == false && IpMsgManager.getInstance().canSendIpMsg(contacToSend)){
                    if (IpMsgManager.getInstance().isSecondaryOption() && !Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
                        Utilities.showToast(this, getString(R.string.ip_msg_no_connectivity));
                        finish();
                        return;
                    }

                    String nonRoloUuid =  ContactCache.getInstance().getNonRoloUuid(contacToSend.getKey());
                    if(nonRoloUuid != null){
                        AnalyticsTracker.getInstance().trackEvent("rologram_sch_msg");
                        IpMsgManager.getInstance().enqueueIpMsg(nonRoloUuid,
                                smsMessage, phoneNumber);
                        Utilities.log(5,"Schedule ip msg sent from notification successfully :" + smsScheduleId);
                    }else{
                        Utilities.log(5,"###### IP Msg invalid UUID in Schedule msg notification: " + contacToSend.getKey());
                    }

                    // Status 3 is set and the notification cleared whether or not an id was found
                    // for the contact.
                    handleSendTapped(smsScheduleId);
                }else{
                    sendScheduledMessage(phoneNumber, smsScheduleId, smsMessage, isGroupSms);
                }
            }else{
                sendScheduledMessage(phoneNumber, smsScheduleId, smsMessage, isGroupSms);
            }
            return;
        }

        if(actionId == 800) {
            String connectId = getIntent().getStringExtra("ConnectionConnectId");
            // Accept and decline hand their work to background tasks, so the activity can finish
            // straight after.
            acceptConnection(connectId);
            finish();
            return;
        }

        if(actionId == 801) {
            String connectId = getIntent().getStringExtra("ConnectionConnectId");
            declineConnection(connectId);
            finish();
            return;
        }

        if(actionId == 802) {
            String connectId = getIntent().getStringExtra("ConnectionConnectId");
            String jointId = getIntent().getStringExtra("contactId");
            openConnectionProfile(connectId, jointId);
            finish();
            return;
        }

        long reminderId = getIntent().getLongExtra("ReminderId", 0);
        boolean isBulkSmsReminderNotified = getIntent().getBooleanExtra("isBulkSmsReminderNotified", false);
        // The reminder id (0 when the extra is absent) is stored as createdAt on a
        // ConversationInfo with count 103; it is used only by the wait dialog in the non-99
        // branch.
        ConversationInfo todayReminder = new ConversationInfo();
        todayReminder.setCreatedAt(reminderId);
        todayReminder.setCount(103);
        int actionType = getIntent().getIntExtra("actionId", 0);
        if (actionType == 99) {
            // For action 99, notification types 101 and 121 both place a call to
            // selectedPhoneNumber. They differ only in what runs after success: 101 clears
            // notification 101 and marks items notified, while 121 dismisses notification 121.
            // Both return before the reminder sync below.
            boolean isScheduledMsg =getIntent().getIntExtra("notification_type_msg",-1) ==101;
            if(isScheduledMsg){
                 final String phoneNumber = getIntent().getStringExtra("selectedPhoneNumber");
                Utilities.showSimSelectionForCall(this, phoneNumber, new FileOperationListener() {
                    @Override
                    public void onSuccess() {
                        clearPendingNotifications();
                    }

                    @Override
                    public void onFailure() {
                        finish();
                    }
                });
                return;
            }
            boolean isScheduledSmsNotification =getIntent().getIntExtra("notification_type_msg",-1) ==121;
            if(isScheduledSmsNotification){
                    final String phoneNumber = getIntent().getStringExtra("selectedPhoneNumber");
                    Utilities.showSimSelectionForCall(this, phoneNumber, new FileOperationListener() {
                        @Override
                        public void onSuccess() {
                            dismissNotification();
                        }

                        @Override
                        public void onFailure() {
                            finish();
                        }
                    });
                    return;
            }
            final String contactId = getIntent().getStringExtra("contactId");
            if (!Utilities.isEmpty2(contactId)) {
                ContactItem contactItem = ContactCache.getInstance().getContactById(contactId);
                suppressDefault = (contactItem != null && contactItem.isSelected()) ? true : false;
                // suppressDefault is passed when loading the numbers; handleDefaultNumberPopup
                // then picks one to call or asks the user.
                ArrayList<Section> phoneNumbers = ContactStore.getInstance().loadPhoneNumbers(contactId, suppressDefault);
                handleDefaultNumberPopup(phoneNumbers);
            } else {
                final String phoneNumber = getIntent().getStringExtra("selectedPhoneNumber");
                // With neither a contactId nor a phone number, a toast is shown, the activity
                // finishes and the sync below is skipped.
                if (Utilities.isEmpty2(phoneNumber)) {
                    showNoPhoneNumberError();
                    return;
                }
                Utilities.showSimSelectionForCall(this, phoneNumber, new FileOperationListener() {
                    @Override
                    public void onSuccess() {
                        cancelNotification();
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        finish();
                    }
                });

            }
            // Reached once the call dialog has been started, for both the contact and the
            // plain-number paths, since the call itself completes in the listener.
            ReminderManager.getInstance().requestSync();
            TabNotificationManager.getInstance().resetSubTab(5, "reminders");

        } else	{
            new DialogHelper2().showWaitDialog(PopupActivity.this, todayReminder, null);
            ReminderManager.getInstance().requestSync();
            // Bulk-SMS reminders cancel notification 6789; other reminders reset the reminders
            // sub-tab instead.
            if (isBulkSmsReminderNotified) {
                NotificationBuilder.getInstance().cancelNotification(6789);
            } else {
                TabNotificationManager.getInstance().resetSubTab(5, "reminders");
            }
        }
	}

    /**
     * For a group, nothing happens, and finish is not called, when GroupMessageUtils.canSendSms()
     * is false. Otherwise a ContactRecord2 with the group thread id is sent and status 3 is set at
     * once. A single recipient gets status 3 only from the success callback.
     */
    private void sendScheduledMessage(String number, long smsScheduleId, String smsMessage, boolean isGroupSms) {
        if (isGroupSms) {
            if(!GroupMessageUtils.canSendSms())
                return;
            String threadId = getIntent().getStringExtra("GroupSmsThreadId");
            ContactRecord2 contact1 = new ContactRecord2(smsScheduleId, number, smsMessage, isGroupSms, threadId);
            GroupMessageUtils.sendGroupMessage(this, contact1);
            handleSendTapped(smsScheduleId);
        } else {

            Utilities.sendSmsWithSimChoice(this, number, smsMessage, new FileOperationListener() {
                @Override
                public void onSuccess() {
                    handleSendTapped(smsScheduleId);
                }

                @Override
                public void onFailure() {
                    finish();
                }
            }, null, null);
        }
    }

    private void openConnectionProfile(String connectId, String contactId) {
        // The connection notification is cancelled before the id is checked, so it clears even for
        // an empty id. A non-empty id only records a timestamp through logConnectionTime.
        NotificationBuilder.getInstance().cancelConnectionNotification(connectId);

        if(Utilities.isEmpty2(connectId)) {
            Utilities.log(5, "Conn: Notification Act: can't open Profile view; CONNECTION_ID is null");
            return;
        } else if (Utilities.isEmpty2(connectId)) {
            Utilities.log(5, "Conn: Notification Act: can't open Profile view; CONNECTION_ID is null");
            return;
        }
        Utilities.log(5, "Need to show profile view from Conn: Notification");
        logConnectionTime(connectId);
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Cancels notification 99 through the system NotificationManager, unlike the other paths,
        // which go through NotificationBuilder.
        notificationManager.cancel(99);
    }

    private void handleCallTapped(long smsScheduleId) {
        Utilities.log(5,"ScheduleSMS Notification: call button Tapped." + smsScheduleId);
        ScheduledSmsManager.getInstance().updateSmsStatus(smsScheduleId, 4);
        NotificationBuilder.getInstance().cancelMissedCallsNotification();
        finish();
    }

    private void handleSendTapped(long smsScheduleId){
        ScheduledSmsManager.getInstance().updateSmsStatus(smsScheduleId, 3);
        Utilities.log(5,"ScheduleSMS Notification: SEND button Tapped. " + smsScheduleId);
        NotificationBuilder.getInstance().cancelMissedCallsNotification();
        AnalyticsTracker.getInstance().trackEvent("scheduled_sms_sent");
        finish();
    }

    /**
     * The long schedule id is cast to int to serve as the notification id; values past the int
     * range wrap, so 2^32 + 5 becomes 5.
     */
    private void handleSentWithoutConnection(long smsScheduleId){
        ScheduledSmsManager.getInstance().updateSmsStatus(smsScheduleId, 3);
        NotificationBuilder.getInstance().cancelNotificationById((int) smsScheduleId);
        Utilities.log(5, "### Scheduled msg sent through no connection notification.");
        AnalyticsTracker.getInstance().trackEvent("scheduled_sms_sent");
        finish();
    }

   //Accept Pending connection request
    private void acceptConnection(String connectId) {
        // Cancelled before the id check so the notification always clears. The LabelEntry carries
        // the connection id, index 5 and flag true for task 287; decline uses index 4 and task
        // 289.
        NotificationBuilder.getInstance().cancelAcceptNotification(connectId);
        if(Utilities.isEmpty2(connectId)) {
            Utilities.log(5, "Conn: Notification Act: can't Accept; CONNECTION_ID is null");
            return;
        }
        logConnectionTime(connectId);
        LabelEntry labeEntry = new LabelEntry();
        labeEntry.setLabel(connectId);
        labeEntry.setIndex(5);
        labeEntry.setFlag(true);
        new BackgroundTask(this, null, labeEntry,
                287).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AnalyticsTracker.getInstance().trackEvent("conn_acc_from_notif");
    }

    /**
     * Starts task 248 through markNotified; the activity finishes only when that task's result
     * reaches handleResult, not here.
     */
    private void clearPendingNotifications() {
        NotificationBuilder.getInstance().cancelNotification(101);
        markNotified();
        NotificationUtils.saveMissedCallClearTime();
    }

    private void declineConnection(String connectId) {
        NotificationBuilder.getInstance().cancelAcceptNotification(connectId);
        if(Utilities.isEmpty2(connectId)) {
            Utilities.log(5, "Conn: Notification Act: can't Reject; CONNECTION_ID is null");
            return;
        }
        logConnectionTime(connectId);
        LabelEntry labeEntry = new LabelEntry();
        labeEntry.setLabel(connectId);
        labeEntry.setIndex(4);
        labeEntry.setFlag(true);
        new BackgroundTask(this, null, labeEntry,
                289).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AnalyticsTracker.getInstance().trackEvent("conn_decline_from_notif");
    }

    private void dismissNotification() {
        NotificationBuilder.getInstance().cancelNotification(121);
        finish();
    }

	private void showNoPhoneNumberError(){
		Utilities.showToast(this, getString(R.string.phone_number_not_available));
		finish();
	}

    public void markNotified(){
        new BackgroundTask(this, taskCallback,
                null, 248).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only task 248 is acted on; any other id is ignored and leaves the activity open.
     */
    public void handleResult(Object resultObject, int taskActionId) {
        switch (taskActionId) {
            case 248:
                finish();

        }
    }

    /**
     * Pairs connectId with the current time in a LabelEntry and passes it to task 290, with no
     * callback.
     */
    public void logConnectionTime(String connectId) {
        LabelEntry labeEntry = new LabelEntry();
        labeEntry.setLabel(connectId);
        labeEntry.setTimestamp(System.currentTimeMillis());
        new BackgroundTask(this, null, labeEntry, 290).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A null or empty list shows the no-number toast. While KEY_UPGRADE_DEFAULT_IN_PROGRESS is
     * set, the first non-null number is called. Otherwise the primary number is called, and the
     * recipient dialog appears only when there is no primary number.
     */
    public void handleDefaultNumberPopup(ArrayList<Section> phoneNumbers) {
        if (phoneNumbers == null || phoneNumbers.isEmpty()) {
            showNoPhoneNumberError();
        } else {

            boolean inProgress = AppPreferences.getBoolean("KEY_UPGRADE_DEFAULT_IN_PROGRESS");
            if(inProgress) {
                String number = Utilities.getFirstNonNullNumber(phoneNumbers);
                // When no non-null number exists, no dialog is shown and nothing in this method
                // finishes the activity.
                if (number != null) {
                    Utilities.showSimSelectionForCall(this, number, new FileOperationListener() {
                        @Override
                        public void onSuccess() {
                            cancelNotification();
                            finish();
                        }

                        @Override
                        public void onFailure() {
                            finish();
                        }
                    });
                }
            } else {
                String number = Utilities.getPrimaryNumber(phoneNumbers);
                if (number != null) {
                    Utilities.showSimSelectionForCall(this, number, new FileOperationListener() {
                        @Override
                        public void onSuccess() {
                            cancelNotification();
                            finish();
                        }

                        @Override
                        public void onFailure() {
                            finish();
                        }
                    });
                } else {
                    Utilities.log(5, "Open popup to set default number from PopupActivity");
                    Utilities.showRecipientDialog(this, phoneNumbers, new Listeners.ActionListener() {
                        @Override
                        public void onAction() {
                            finish();
                        }

                        @Override
                        public void onBind(final Section contactTree) {
                            Utilities.log(5, "Set default... in Popup activity : Notification ");

                            // The picked Section goes to task 158 only when suppressDefault is
                            // false; the call to its identifier is placed either way.
                            if (!suppressDefault) {
                                new BackgroundTask(ApplicationNekt.getAppContext(), null, contactTree, 158)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            Utilities.showSimSelectionForCall(PopupActivity.this, contactTree.getIdentifier(),
                                    new FileOperationListener() {
                                        @Override
                                        public void onSuccess() {
                                            cancelNotification();
                                            finish();
                                        }

                                        @Override
                                        public void onFailure() {
                                            finish();
                                        }
                                    });

                        }
                    }, false, new boolean[]{suppressDefault});
                }
            }
        }
    }

}
