/*
 * Marker type with no methods; NotificationHelper only keeps instances in a set.
 */
package com.velsalin.rolo.Notifications;

public interface NotificationListener {
}
