/*
 * Builds the in-app notification list and records what the user has done with each item.
 * getNotifications first adds a synthesized merge item (type 100) when the status under
 * displayMergeBoastView and the contact counts say it is pending, then appends the DAO's pending
 * items. filterNotifications then drops items that fail isValid, extra app-update items (flag 101)
 * and flag-1 items. Status changes go to that preference for the merge item and to NotificationDao
 * for everything else. The listener set and the reminder-listener set each have their own lock
 * object.
 */
package com.velsalin.rolo.Notifications;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts2.NotificationDao;
import com.velsalin.rolo.model.MediaItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.NotificationPayload;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationHelper {

    /**
     * Separate monitors, so registering a notification listener never waits on reminder dispatch
     * and vice versa.
     */
    private final Object listenerLock = new Object();
    private final Object reminderLock = new Object();
    private static NotificationHelper instance;
    /**
     * Created lazily under listenerLock; as a HashSet, adding the same listener twice keeps one
     * entry.
     */
    private HashSet<NotificationListener> listeners;
    private HashSet<ReminderListener> reminderListeners;
    private NotificationCallback changeCallback;
    /**
     * Both labels are resolved once, when the class loads, so the application context must already
     * be available the first time NotificationHelper is touched; the SMS label is uppercased with
     * the default locale.
     */
    public static final String callBackButtonText = ApplicationNekt.getAppContext().
            getString(R.string.not_btn_call_back);
    public static final String sendSmsButtonText = ApplicationNekt.getAppContext().getString(R.string.send_sms).
            toUpperCase();

    public static NotificationHelper getInstance() {

        // Lazily created on the first call and reused afterwards.
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * Filters the list and handles unnecessary notifications
     */
    private void filterNotifications(ArrayList<MediaItem> notifications) {
        // Edits the list in place through the iterator, the only way to remove while looping.
        // isMoreNotifications marks that one valid app-update item (flag 101) was kept. Each later
        // one is removed and its DAO status set to 202, because 101 is not the merge type 100.
        // Example: flags [101, 5, 101, 1] leave [101, 5] when the first item passes isValid.
        boolean isMoreNotifications = false;
        Iterator<MediaItem> iterator = notifications.iterator();
        while (iterator.hasNext()) {
            MediaItem item = iterator.next();
            if (!isValid(item)) {
                iterator.remove();
                // continue is needed here, because a second iterator.remove() for the same element
                // would throw IllegalStateException.
                continue;
            }
            /**
             * Keep only the first app update notification
             */
            if (item.getFlags() == 101) {
                if (!isMoreNotifications) {
                    isMoreNotifications = true;
                } else {
                    iterator.remove();
                    updateNotificationStatus(item.getType(), 202, item.getFlags());
                }
            }

            // Flag-1 items are dropped without any status update.
            if (item.getFlags() == 1) {
                iterator.remove();
                Utilities.log(5, "AND-2935 Ignoring invalid notification type 1");
            }
        }
    }

    /**
     * Only app-update items (flag 101) are checked; every other flag is accepted as is.
     */
    private boolean isValid(MediaItem item) {

        /**
         * Verify the app update notification is valid or not
         */
        if (item.getFlags() == 101) {
            return isVersionSupported(item);
        }
        return true;
    }

    /**
     * Reads the item's path as JSON and returns true only when its version_code is strictly above
     * the installed versionCode. For example, 45 against 44 gives true, and 44 against 44 gives
     * false. A parse error, a missing key or a failed package lookup also gives false, so
     * filterNotifications removes that item.
     */
    private boolean isVersionSupported(MediaItem item) {

        try {
            JSONObject object = new JSONObject(item.getPath());
            int targetVersion = object.getInt("version_code");
            int currentVersion = ApplicationNekt.getAppContext().getPackageManager().getPackageInfo
                    (ApplicationNekt.getAppContext().getPackageName(), 0).versionCode;
            if (targetVersion > currentVersion) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(5, "Not able to parse payload " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Type and flags are set to the same value, so isValid inspects such an item only when type is
     * 101.
     */
    private MediaItem createNotification(int type) {

        MediaItem boast = new MediaItem();
        boast.setType(type);
        boast.setFlags(type);
        return boast;
    }

    /**
     * Adds a notification listener
     */
    public void addListener(NotificationListener listener) {
        // The set is created inside the lock, so two first registrations can't each build their
        // own set.
        synchronized (listenerLock) {
            if (listeners == null) {
                listeners = new HashSet<>();
            }
            listeners.add(listener);
        }
    }

    /**
     * Add reminder listener
     */
    public void addReminderListener(ReminderListener listener) {
        synchronized (reminderLock) {
            if (reminderListeners == null) {
                reminderListeners = new HashSet<>();
            }
            reminderListeners.add(listener);
        }
    }

    /**
     * Handles a newly added notification of the given type
     */
    public boolean addNotification(int type) {

        // 199 is none of the values hasPendingNotifications rejects (198, 201, and 200 with
        // updatePendingStatusOnly). The merge item therefore becomes pending once any contact
        // count is positive. Other types are only logged, and the result is always true.
        if (type == 100) {
            AnalyticsTracker.getInstance().trackEvent("merge_complete_notified");
            AppPreferences.putInt("displayMergeBoastView", 199);
        }
        Utilities.log(5, "################## Adding new notification " + type);
        return true;
    }


    /**
     * Update the status for the given notification
     */
    public boolean updateNotificationStatus(int type, int status, int notificationType) {

        // Merge items (notificationType 100) keep their status in the displayMergeBoastView
        // preference; any other type is written to NotificationDao by type. For the preference,
        // 202 deletes the key, so hasPendingNotifications reads its default 198 and reports
        // nothing pending. Other statuses are stored as given. Always returns true.
        String key = null;
        if (notificationType == 100) {
            key = "displayMergeBoastView";
        } else {
            key = null;
            NotificationDao.getInstance().setStatus(type, status);
        }
        if (key != null) {
            if (status == 202) {
                AppPreferences.remove(key);
            } else {
                AppPreferences.putInt(key, status);
            }
        }
        Utilities.log(5, "################## updating notification " + key + " status " + status + " id " + type);
        return true;
    }

    /**
     * checks if there are any pending notifications
     * present
     */
    public boolean hasPendingNotifications(boolean updatePendingStatusOnly) {

        // 198 is the default when nothing is stored; 198 and 201 both mean no merge item, whatever
        // the counts.
        int mergeBoastStatus = AppPreferences.getInt("displayMergeBoastView", 198);
        if (mergeBoastStatus == 198 || mergeBoastStatus == 201) {
            return false;
        } else {

            // With updatePendingStatusOnly set, 200 (the value removeNotification stores) also
            // hides the merge item.
            if (updatePendingStatusOnly) {
                /**
                 * Its already seen don't display again
                 */
                if (mergeBoastStatus == 200) {
                    return false;
                }
            }
            // Otherwise the item is pending only when at least one of the three counts is
            // positive; e.g. status 199 with optimize_ctc_count 3 gives true.
            return AppPreferences.getInt("optimize_ctc_count") > 0
                    || AppPreferences.getInt("total_ctc_count") > 0
                    || AppPreferences.getInt("total_raw_ctc_count") > 0;
        }
    }

    /**
     * Returns list of pending notifications
     */
    public ArrayList<MediaItem> getNotifications(boolean updatePendingStatusOnly) {

        // The merge item is added before the DAO items so it stays first; its flag 100 is never
        // removed by filterNotifications.
        ArrayList<MediaItem> notifications = new ArrayList<>();

        if (hasPendingNotifications(updatePendingStatusOnly)) {
            MediaItem item = createNotification(100);
            notifications.add(item);
        }
        notifications.addAll(NotificationDao.getInstance().
                getPendingItems(updatePendingStatusOnly));
        filterNotifications(notifications);
        return notifications;
    }

    /**
     * Notifies the change callback
     */
    public void notifyCallback() {

        // Does nothing while changeCallback is null.
        if (changeCallback != null) {
            changeCallback.onNotified();
        }
    }

    /**
     * Removes the listener
     */
    public void removeListener(NotificationListener listener) {

        synchronized (listenerLock) {
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Removes the reminder listener
     */
    public void removeReminderListener(ReminderListener listener) {
        synchronized (reminderLock) {
            if (reminderListeners != null) {
                reminderListeners.remove(listener);
            }
        }
    }

    /**
     * Remove notification
     */
    public boolean removeNotification(int type) {

        // Type 0 returns true without touching the merge status or the DAO.
        if (type == 0) {
            return true;
        }
        // Any other type first marks the merge item seen (200 under displayMergeBoastView); the
        // DAO result then becomes the return value.
        updateNotificationStatus(0, 200, 100);
        return NotificationDao.getInstance().markSent(type);
    }

    /**
     * Notify reminder listeners
     */
    public void notifyReminderListeners() {

        try {
            // An exception from any listener is logged, and the listeners after it are not called.
            synchronized (reminderLock) {
                if (reminderListeners != null) {
                    Iterator<ReminderListener> iterator = reminderListeners.iterator();
                    while (iterator.hasNext()) {
                        ReminderListener listener = iterator.next();
                        listener.onReminder();
                    }
                }
            }
        } catch (Exception e) {
            Utilities.log(5, "Not able to notify reminder listener: " + e.getMessage());
        }
    }

    /**
     * Gets the merge in progress notification
     */
    public MediaItem getMergeInProgressNotification() {

        // Flags equal 100, which isValid accepts, so a new item is returned rather than null.
        MediaItem boast = createNotification(100);
        if (isValid(boast)) {
            return boast;
        }
        return null;
    }

    /**
     * Gets the boast notification
     */
    public MediaItem getBoastNotification() {

        // Flag 6000 is also accepted by isValid, so a new item is returned.
        MediaItem boast = createNotification(6000);
        if (isValid(boast)) {
            return boast;
        }
        return null;
    }

    /**
     * Shows each active DAO payload that is not yet read through the push-data NotificationHelper,
     * a different class with the same simple name; read payloads are skipped.
     */
    public void dispatchPendingCards() {

        ArrayList<NotificationPayload> payLoads = NotificationDao.getInstance().getActiveNotifications();
        Iterator<NotificationPayload> iterator = payLoads.iterator();
        while (iterator.hasNext()) {
            NotificationPayload payload = iterator.next();
            if (!payload.isRead()) {
                com.velsalin.rolo.pushdata.NotificationHelper.getInstance().showNotification(payload, ApplicationNekt.getAppContext());
            }
        }
    }
}
