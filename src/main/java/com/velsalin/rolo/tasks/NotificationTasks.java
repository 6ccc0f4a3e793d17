package com.velsalin.rolo.tasks;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.contacts2.NotificationDao;
import com.velsalin.rolo.sync.ContactSyncer;

/**
 * The notification operations of BackgroundTask: the cards the notifications screen lists and
 * how many are unseen, a card's new status (read from the screen, cleared from the tray) and a
 * notification's status as NotificationIntentReceiver sets it; the missed calls marked seen once
 * their notification is cleared (248) and the name of the notification tone chosen (728).
 */
class NotificationTasks {

    private NotificationTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 140: case 248: case 728: case 827: case 828: case 831:
                return true;
            default:
                return false;
        }
    }

    static Object run(Context context, int type, Object arg, Object arg2) {
        switch (type) {
            case 248:
                ContactSyncer.getInstance().clearCallLogs();
                return Boolean.TRUE;
            case 728: {
                Ringtone tone = RingtoneManager.getRingtone(context, (Uri) arg);
                return tone == null ? null : tone.getTitle(context);
            }
            case 828:
                return NotificationDao.getInstance().getNotifications();
            case 831:
                return NotificationDao.getInstance().countActive();
            case 827:
                // arg: the new status (120 cleared, 130 read), arg2: the card's id
                return NotificationDao.getInstance().setStatus((Long) arg2, (Integer) arg);
            case 140: {
                // [notification id, new status, notification type]
                Object[] args = (Object[]) arg;
                return NotificationHelper.getInstance().updateNotificationStatus((Integer) args[0], (Integer) args[1], (Integer) args[2]);
            }
            default:
                return null;
        }
    }
}
