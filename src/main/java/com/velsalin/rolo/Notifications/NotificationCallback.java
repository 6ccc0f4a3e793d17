/*
 * Single-method hook that NotificationHelper.notifyCallback invokes when set.
 */
package com.velsalin.rolo.Notifications;

public interface NotificationCallback {

    void onNotified();
}
