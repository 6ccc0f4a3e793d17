/*
 * Callback run by NotificationHelper.notifyReminderListeners for each registered listener.
 */
package com.velsalin.rolo.Notifications;

public interface ReminderListener {
    public void onReminder();
}
