package com.velsalin.rolo.tasks;

import com.velsalin.rolo.contacts2.ScheduledSmsDao;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.ipmsg.IpMessageRecord;
import com.velsalin.rolo.sync.MmsHelper;

/**
 * The messages' background operations: the scheduled SMS whose alarms are set again, marking the
 * scheduled SMS shown as viewed, the compressed copy of a picture attached to an MMS, and the Rolo
 * messages of a number read once the user called it back from their notification.
 */
final class MessageTasks {

    private MessageTasks() {
    }

    static boolean handles(int type) {
        return type == 253 || type == 258 || type == 550 || type == 845;
    }

    static Object run(int type, Object arg) {
        switch (type) {
            // ScheduledSmsManager.init: the scheduled SMS still to go (of the last day on) -> ArrayList<ContactRecord2>
            case 253:
                return ScheduledSmsDao.getInstance().getDeliveredSms();
            // OrgScheduleSmsActivity opened from the "confirm before send" notification: those waiting are viewed -> Boolean
            case 258:
                return ScheduledSmsDao.getInstance().retryAll();
            // ActivityMmsAttachMedia: the picture's compressed copy beside it -> its path, null when it failed
            case 845:
                return compressImage((String) arg);
            // PopupActivity, the IP messages notification's CALL: the number's received messages are read -> how many
            case 550: {
                IpMessageRecord thread = LogsDatabase.getInstance().getThreadByAddress((String) arg);
                return thread == null ? 0 : LogsDatabase.getInstance().markReceivedAsRead(thread.getMessageId());
            }
            default:
                return null;
        }
    }

    private static String compressImage(String path) {
        int dot = path.lastIndexOf('.');
        String dest = (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + "_compressed.png";
        return MmsHelper.compressMmsAttachment(path, dest) && new java.io.File(dest).exists() ? dest : null;
    }
}
