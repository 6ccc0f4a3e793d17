/*
 * Coordinates direct messaging to other app users. It decides whether a contact can receive such
 * messages, sends messages and acknowledgements as JSON posts to the user server's send_fcm_user
 * endpoint, and schedules queued sends and per-message timeout alarms. It also supplies the
 * dialogs, toasts, colours and broadcast filter that the messaging screens use. One lazily created
 * instance is shared, while the static enabled and ready flags act as global switches. Most
 * decisions read stored preferences, chiefly the ip_msg_option mode, where 10 means priority mode
 * and 20 secondary mode, with 10 as the default.
 */
package com.velsalin.rolo.ipmsg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.IdHelper;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.RatePromoteDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.activities.ActivityInviteToRolo;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import org.json.JSONObject;

/**
 * Keeps no instance fields: every method reads preferences, caches or remote config at call time,
 * so the singleton is only a shared entry point.
 */
public class IpMsgManager {
    private static IpMsgManager instance;

    /**
     * Only showInviteDialog checks this flag, so the invite prompt stays suppressed until other
     * code sets it to true.
     */
    public static boolean ready = false;
    /**
     * Global switch read by showInviteDialog and canSendIpMsg; when false, neither shows the
     * prompt nor allows sending.
     */
    public static boolean enabled = true;

    /**
     * These labels are resolved once, when the class is first loaded, so the application context
     * must already exist by then and a later locale change is not reflected in them.
     */
    public final static String callLabel = ApplicationNekt.getAppContext().getString(R.string.call).toUpperCase();
    public final static String replyLabel = ApplicationNekt.getAppContext().getString(R.string.not_btn_reply);
    public final static String retryLabel = ApplicationNekt.getAppContext().getString(R.string.retry).toUpperCase();
    public final static String smsLabel = ApplicationNekt.getAppContext().getString(R.string.not_btn_sms);

    public static IpMsgManager getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (IpMsgManager.class) {
                if (instance == null)
                    instance = new IpMsgManager();
            }
        }
        return instance;
    }

    /**
     * Maps a phone number to the contact's stored user id through the contact cache; returns null
     * when no contact matches the number or the cache has no id for its key.
     */
    private String getUuid(String value) {
        ContactItem contactItem = ContactCache.getInstance().getContactByNumber(value);
        if (contactItem != null) {
            return ContactCache.getInstance().getNonRoloUuid(contactItem.getKey());
        }
        return null;
    }

    /**
     * Builds a message bubble background, using the sender shape when me is true and the other
     * party's shape otherwise. The fill stays 0, which is fully transparent in ARGB, except for
     * the sender's bubble under theme id 11, and the outline always takes the theme accent colour.
     */
    public Drawable getThreadBackground(Resources.Theme theme, Context context, boolean me) {
        int bgDrawable;
        int bgColor = 0;
        if (me) {
            bgDrawable = R.drawable.rolo_msg_thread_me;
            if (ThemeSelection.getInstance().getThemeId() == 11) {
                bgColor = Utilities.getColor2(R.color.thread_ip_mg_bg_me);
            }
        } else {
            bgDrawable = R.drawable.rolo_msg_thread_them;
        }
        // The cast assumes the resource is a shape drawable; when the lookup yields null, a blank
        // GradientDrawable is used so the colour and stroke calls still work.
        GradientDrawable drawable = (GradientDrawable) Utilities.getDrawableCompat(context, bgDrawable);
        if (drawable == null)
            drawable = new GradientDrawable();

        drawable.setColor(bgColor);
        // The stroke width comes from a dimension resource and is truncated to whole pixels by the
        // int cast.
        drawable.setStroke((int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.thread_card_stroke), ThemeColorResolver.getInstance().resolveColor("colorAccent", theme));

        return drawable;
    }

    /**
     * Shows the invite prompt only while the stored state is 10, the default, or 20; any other
     * stored value suppresses it.
     */
    public void showInviteDialog(final Activity activity) {
        if (!enabled) {
            return;
        }
        if (!ready) {
            return;
        }
        int state = AppPreferences.getInt3("ip_msg_invite_dialog", 10);
        if (state == 10 || state == 20) {
            MessageDialog messageDialog = new MessageDialog(activity,
                    26,
                    activity.getString(R.string.ip_msg_invite_dialog_title),
                    activity.getString(R.string.ip_msg_invite_dialog_content),
                    new DialogCallback() {
                        // Accepting leaves the stored state unchanged in this callback.
                        @Override
                        public void onAccept() {
                        }

                        @Override
                        public void onCancel() {
                            // Rechecks the stored state at cancel time. Unless it has become 30
                            // meanwhile, it is set to 40, which keeps later calls from showing the
                            // prompt, and the invite screen opens with view type 3.
                            if (AppPreferences.getInt2("ip_msg_invite_dialog") != 30) {
                                AppPreferences.putInt("ip_msg_invite_dialog", 40);

                                Intent intent = new Intent(activity, ActivityInviteToRolo.class);
                                intent.putExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 3);
                                activity.startActivity(intent);
                            }
                        }
                    });
            // Touching outside the dialog does not dismiss it.
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.show();
        }
    }

    /**
     * Records of kind 444 get the accent colour and every other kind gets the primary text colour,
     * both resolved from the TextView's own theme.
     */
    public void applyTextColor(TextView text, MessageRecord record) {
        Resources.Theme theme = text.getContext().getTheme();
        if (record.getKind() == 444) {
            text.setTextColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", theme));
        } else {
            text.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", theme));
        }
    }

    /**
     * Does nothing when the user has turned off delivery receipts.
     */
    public void showDeliveryToast(final String messageId) {
        if (!SmsController.getInstance().getDeliveryReceiptPref()) {
            return;
        }
        // The lookup and the toast run on the main thread, so callers on a background thread can
        // use this; the database read happens on the main thread as well.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Nothing is shown when the id no longer matches a stored message.
                IpMessage record = LogsDatabase.getInstance().getMessage(messageId);

                if (record != null) {
                    // The record's text holds the recipient number. A known contact is named with
                    // its title and the number; otherwise only the number is shown.
                    String number = record.getText();
                    ContactItem item = ContactCache.getInstance().getContactByNumber(number);
                    if (item != null) {
                        Utilities.showToast(ApplicationNekt.getAppContext(),
                                ApplicationNekt.getAppContext().getString(R.string.ip_msg_delivery_ctc, item.getTitle(), number));
                    } else {
                        Utilities.showToast(ApplicationNekt.getAppContext(),
                                ApplicationNekt.getAppContext().getString(R.string.ip_msg_delivery_num, number));
                    }
                }

            }
        });
    }

    /**
     * Builds a message id by hashing the own user id, the recipient id and the current time, so
     * repeated sends of the same text get distinct ids. It then hands the send to the work
     * scheduler with the number reduced to its digits.
     */
    public void enqueueIpMsg(String to, String msg, String number) {
        long timestamp = System.currentTimeMillis();
        String seed = AppPreferences.getString2("userid") + to + timestamp;
        String msgId = IdHelper.getInstance().hashId(seed);

        RoloWorkScheduler.scheduleIpMessage(Utilities.extractDigits(number), msg, timestamp, msgId, 10, 200, to);
    }

    /**
     * Sends one message and returns true only when the server answers with errorcode 200. A
     * missing recipient id, an empty response, any other code or any exception gives false.
     */
    public boolean sendIpMsg(IpMessage record) {
        String number = record.getText();
        String uuid = getUuid(number);
        // Without a stored id for the number there is no recipient to address, so no request is
        // made.
        if (Utilities.isEmpty2(uuid)) {
            Utilities.log(Log.WARN, "IP Msg couldn't send: Unable to get UUID for: " + number);
            return false;
        }

        String url = Utilities.getRoloUserUrl() + "/send_fcm_user";

        try {
            String ownUid = AppPreferences.getString2("userid");
            String sourceNumber = AppPreferences.getString2("USER_PHONE_NUMBER");
            JSONObject json = new JSONObject();
            json.put("userid", ownUid);
            json.put("installid", AppPreferences.getString2("installid"));
            json.put("to", uuid);

            // A time-to-live from remote config is attached only in priority mode; otherwise the
            // request carries none.
            if (isPriorityOption()) {
                json.put("time_to_live", RemoteConfigManager.getInstance().getLong("priorityMsgTTL"));
            }

            JSONObject fcm = new JSONObject();
            // Type 133 marks a message payload, while sendAck uses 134 for acknowledgements.
            fcm.put("type", 133);
            fcm.put("msg_txt", record.getAddress());
            fcm.put("src_uuid", ownUid);
            fcm.put("src_ph", sourceNumber);
            fcm.put("msg_id", record.getMessageId());
            // Reports the sender's current mode; sendAck compares the same kind of value with 20
            // to decide whether its acknowledgement gets a time-to-live.
            fcm.put("src_mode", AppPreferences.getInt3("ip_msg_option", 10));

            json.put("data", fcm);

            String requestJson = json.toString();
            Utilities.log(Log.WARN, "###### IP Msg request: " + requestJson);

            String response = Utilities.postForString(url, requestJson);

            Utilities.log(Log.WARN, "###### IP Msg response: " + response);

            if (!Utilities.isEmpty2(response)) {
                JSONObject resp1 = new JSONObject(response);

                // optString returns an empty string when errorcode is absent, parseInt then
                // throws, and the catch below turns that into false.
                int code = Integer.parseInt(resp1.optString("errorcode"));
                if (code == 200) {
                    return true;
                }
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "Exception in sendIpMsg: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Checks in order: the global switch, the user's opt-in preference (off by default), network
     * access in priority mode, and then whether the contact can receive messages.
     */
    public boolean canSendIpMsg(ContactItem contactItem) {
        if (!enabled) {
            return false;
        }
        boolean isEnabled = AppPreferences.getBoolean2("is_ip_msg_enabled", false);
        if (!isEnabled) {
            return false;
        }

        // In priority mode an offline device is refused; secondary mode skips this network check.
        if (isPriorityOption() && !Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
            Utilities.log(Log.WARN, "### IP Msg not active when priority mode is set and device is in offline.");
            return false;
        }

        return isReachableContact(contactItem);
    }

    /**
     * Sends a delivery acknowledgement for messageId to the user id in to. Unlike sendIpMsg, any
     * non-empty response counts as success, and errorcode is not checked.
     */
    public boolean sendAck(String messageId, String to, int srcMode) {
        String url = Utilities.getRoloUserUrl() + "/send_fcm_user";

        try {
            String ownUid = AppPreferences.getString2("userid");
            JSONObject json = new JSONObject();
            json.put("userid", ownUid);
            json.put("installid", AppPreferences.getString2("installid"));
            json.put("to", to);

            // The time-to-live is left out only when the original sender reported mode 20; for any
            // other mode, including 10, the remote-config value is attached.
            if (srcMode != 20) {
                json.put("time_to_live", RemoteConfigManager.getInstance().getLong("ackMsgTTL"));
            }

            JSONObject fcm = new JSONObject();
            fcm.put("type", 134);
            fcm.put("src_uuid", ownUid);
            fcm.put("msg_id", messageId);
            fcm.put("src_mode", AppPreferences.getInt3("ip_msg_option", 10));

            json.put("data", fcm);

            String requestJson = json.toString();
            Utilities.log(Log.WARN, "###### IP Msg ack request: " + requestJson);

            String response = Utilities.postForString(url, requestJson);

            Utilities.log(Log.WARN, "###### IP Msg ack response: " + response);

            if (!Utilities.isEmpty2(response)) {
                return true;
            }

        } catch (Exception e) {
            Utilities.log(Log.WARN, "Exception in sendIPMsgAckReq: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Collects the six message-state broadcast actions so one receiver registered with this filter
     * hears all of them.
     */
    public IntentFilter getIpMsgFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ip_msg_delivered");
        filter.addAction("ip_msg_received");
        filter.addAction("ip_msg_send");
        filter.addAction("ip_msg_sent");
        filter.addAction("ip_msg_failed");
        filter.addAction("ip_msg_deleted");
        return filter;
    }

    /**
     * Shows the rate prompt while the shown flag is false. This method only reads the flag, so the
     * prompt appears on each call until something else sets it.
     */
    public void showRateDialog(Activity activity) {
        boolean rateShown = AppPreferences.getBoolean2("rate_for_ip_msg_dialog_shown", false);
        if (!rateShown) {
            RatePromoteDialog dialog = new RatePromoteDialog(activity, 102);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    /**
     * Sets a wake-up alarm that fires the alarm receiver with the message id once the
     * remote-config timeout has passed. The timeout is in seconds, so a value of 30 puts the
     * trigger 30000 ms from now.
     */
    public void scheduleTimeout(IpMessage record) {
        Context context = ApplicationNekt.getAppContext();
        long timeout = RemoteConfigManager.getInstance().getLong("ipMsgTimeout");
        long triggerAtMillis = System.currentTimeMillis() + (timeout * 1000);
        // The request code comes from the current time so that each call yields a distinct
        // PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would reuse one intent, and a
        // later call would replace the earlier alarm.
        int requestCode = Math.abs((int) System.currentTimeMillis());
        Intent intent = new Intent(context, IPMsgAlarmReceiver.class);
        intent.putExtra("intent_ip_msg_id", record.getMessageId());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        int currentApiVersion = Build.VERSION.SDK_INT;
        // From API 23, setExactAndAllowWhileIdle lets the alarm fire at the set time even in Doze;
        // older versions use plain set.
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
        Utilities.log(Log.WARN, "IP Msg alarm set for " + record.getMessageId() + " at " + triggerAtMillis);
    }

    /**
     * Re-reads the contact from the cache by key, so the check uses current data rather than the
     * caller's copy. It returns true only when the cache has a stored id for the contact, the
     * contact is visible and the contact has the messaging feature. A null argument or a contact
     * missing from the cache gives false.
     */
    public boolean isReachableContact(ContactItem contactItem) {
        if (contactItem != null) {
            contactItem = ContactCache.getInstance().getContactById(contactItem.getKey());
            if (contactItem != null) {
                boolean foundUUID = ContactCache.getInstance().getNonRoloUuid(contactItem.getKey()) != null;
                Utilities.log(Log.WARN, "### IP Msg: foundUUID: " + foundUUID + "| isRoloContact:" + contactItem.isVisible());
                return foundUUID && contactItem.isVisible() && ContactCache.getInstance().hasRoloMessagingFeature(contactItem.getKey());
            }
        }

        return false;
    }

    /**
     * Priority is the default: with no stored option, 10 is read and this returns true.
     */
    public boolean isPriorityOption() {
        int option = AppPreferences.getInt3("ip_msg_option", 10);
        return option == 10;
    }

    /**
     * True only for a stored 20; the default 10 makes it false.
     */
    public boolean isSecondaryOption() {
        int option = AppPreferences.getInt3("ip_msg_option", 10);
        return option == 20;
    }

    /**
     * Only schedules the service work; nothing is sent directly here.
     */
    public void flushQueue() {
        RoloWorkScheduler.scheduleIpMessageService();
    }

    public boolean isIpMsgDisabled() {
        return false;
    }

    /**
     * True only when the stored backup option is 12; an unset option reads as -1 and gives false.
     */
    public boolean isBackupEnabled() {
        return SettingsDao.getInstance().getIntOrDefault("rologramBackUpOption", -1) == 12;
    }
}
