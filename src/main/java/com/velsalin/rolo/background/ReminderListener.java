/*
 * Callback contract for reminder selection, dismissal, refresh and action choices.
 */
package com.velsalin.rolo.background;

public interface ReminderListener {
    void onReminderSelected(long reminderId);

    void onReminderDismissed(long reminderId);

    void onRefresh();

    void onActionSelected(int actionId);
}
