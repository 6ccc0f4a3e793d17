/*
 * Keeps per-tab unread counts in AppPreferences and tells a single ChangeListener when they
 * change. Counts live under TAB_NOTIFICATION_ plus the tab type. Type 5 is the exception: it is
 * split into visitingcard, support and reminders sub-counts, with the sub-tab name appended to the
 * key. A separate list of CancelListener subscribers is called only through notifySubscribers. The
 * single instance is created when the class loads.
 */
package com.velsalin.rolo.Notifications;

import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.AppPreferences;

import java.util.ArrayList;

public class TabNotificationManager {

    /**
     * Notify tab indicator to pick updated data
     */
    private ChangeListener listener;

    private static TabNotificationManager instance = new TabNotificationManager();

    private TabNotificationManager() {
    }

    public static TabNotificationManager getInstance() {

        return instance;
    }

    /**
     * Example: type 5 with tab support gives TAB_NOTIFICATION_5support.
     */
    private String getTabKey(int type, String tabType) {
        return "TAB_NOTIFICATION_" + type + tabType;
    }

    private String getDefaultTabKey(int type) {
        return "TAB_NOTIFICATION_" + type;
    }

    /**
     * Reset the count for
     * the default tab types
     */
    public void resetTab(int type) {

        // Same as resetTabCounts(type, false), so the listener is notified.
        resetTabCounts(type, false);
    }

    /**
     * Add the count
     */
    public void addTabCount(int type, int total) {

        // Example: starting from nothing, two calls of addTabCount(3, 2) leave TAB_NOTIFICATION_3
        // at 4; a negative total lowers it.
        String key = getDefaultTabKey(type);
        int existingCount = AppPreferences.getInt(key, 0);
        existingCount += total;
        AppPreferences.putInt(key, existingCount);
        notifyListener();
    }

    /**
     * Reset the count for the given sub tab
     */
    public void resetSubTab(int type, String tab) {

        // Only type 5 has sub tabs. Unlike the other updates, this reset does not notify the
        // listener.
        if (type != 5) {
            return;
        }

        String key = getTabKey(type, tab);
        AppPreferences.putInt(key, 0);
    }

    /**
     * Add the count for the given sub tab
     */
    public void addSubTabCount(int type, String tab, int total) {

        // Sub-tab counts accumulate like default counts; e.g. addSubTabCount(5, "support", 1)
        // raises TAB_NOTIFICATION_5support by one.
        String key = getTabKey(type, tab);
        int existingCount = AppPreferences.getInt(key, 0);
        existingCount += total;
        AppPreferences.putInt(key, existingCount);
        notifyListener();
    }

    /**
     * Reset the tab with given name
     */
    public void resetTabCounts(int type, boolean ignoreNotification) {

        // Type 5 clears all three sub-counts; ignoreNotification true skips notifyListener.
        if (type == 5) {
            AppPreferences.putInt(getTabKey(type, "visitingcard"), 0);
            AppPreferences.putInt(getTabKey(type, "support"), 0);
            AppPreferences.putInt(getTabKey(type, "reminders"), 0);
        } else {
            AppPreferences.putInt(getDefaultTabKey(type), 0);
        }
        if (!ignoreNotification) {
            notifyListener();
        }
    }

    /**
     * Set the listener
     */
    public void setListener(ChangeListener listener) {

        // Only one listener is kept; a second call replaces the first.
        this.listener = listener;
    }

    private ArrayList<Listeners.CancelListener> subscribers;

    public void addSubscriber(Listeners.CancelListener listener) {

        if (subscribers == null) {
            // An ArrayList, so a subscriber added twice is called twice, and removeSubscriber
            // drops one copy.
            subscribers = new ArrayList<>(0);
        }
        subscribers.add(listener);
    }

    public void notifySubscribers() {

        if (subscribers != null) {
            for (Listeners.CancelListener subscriber : subscribers) {
                subscriber.onCancel();
            }
        }
    }

    /**
     * Clear the listener
     */
    public void clearListener(ChangeListener listener) {

        this.listener = null;
    }

    public void removeSubscriber(Listeners.CancelListener listener) {
        if (subscribers != null) {
            subscribers.remove(listener);
        }
    }

    /**
     * Has tab notifications
     */
    public boolean hasTabNotifications(int type) {
        // Type 5 has notifications when its three sub-counts sum to nonzero; other types check
        // their single count.
        if (type == 5) {
            return (AppPreferences.getInt((getTabKey(type, "visitingcard")), 0) +
                    AppPreferences.getInt((getTabKey(type, "support")), 0) +
                    AppPreferences.getInt((getTabKey(type, "reminders")), 0)) != 0;
        } else {
            return (AppPreferences.getInt((getDefaultTabKey(type)), 0) != 0);
        }
    }

    /**
     * Notify the listener to pull updated data
     */
    public void notifyListener() {

        // Does nothing while no listener is set.
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void clearSupportIfEmpty() {

        if (AppPreferences.getInt((getTabKey(5, "support")), 0) == 0) {
            return;
        }
    }
}
