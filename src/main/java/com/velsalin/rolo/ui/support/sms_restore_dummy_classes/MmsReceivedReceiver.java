/*
 * Reacts once a downloaded MMS has been stored. onMessageReceived confirms that the stored uri can
 * be queried, then tells conversation listeners and shows unread notifications, the latter only
 * when the app is the default SMS app. Errors from the download path are only logged.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.ui.support.SmsController;

/**
 * Handles incoming mms message after it has been downloaded
 */
public class MmsReceivedReceiver extends com.klinker.android.send_message.MmsReceivedReceiver {

    /**
     * @param context
     * @param messageUri : URI of stored message
     */
    @Override
    public void onMessageReceived(Context context, Uri messageUri) {
        if(messageUri == null) {
            log("onMessageReceived: panic: null uri");
            return;
        }
        // The cursor only confirms that the row can be queried and is closed at once; a null
        // cursor stops before any listener is notified.
        Cursor c = MmsHelper.queryUri(context, messageUri);
        if(c == null) {
            log("onMessageReceived: panic: null cursor, uri = " + messageUri.toString());
            return;
        }
        c.close();

        log("onMessageReceived: received msg uri: "+ messageUri.getPath() +", notifying listeners..");
        SmsController.getInstance().notifyConversationsChanged();
        if(SmsController.getInstance().isDefaultSmsApp())
            NotificationBuilder.getInstance().showUnreadSmsNotifications();
    }

    @Override
    public void onError(Context context, String msg) {
        log("onError: "+msg);
    }

    private void log(String s) {
        MmsHelper.logMms("MmsReceivedReceiver: "+s);
    }
}
