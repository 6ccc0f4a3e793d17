/*
 * Gates incoming MMS push broadcasts. When SmsController reports the app as the default SMS app,
 * the inherited PushReceiver processing runs; otherwise only the skip is logged and conversation
 * listeners are told that conversations changed.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.Context;
import android.content.Intent;

import com.android.mms.transaction.PushReceiver;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.ui.support.SmsController;

/**
 * Receives push notifications of incoming MMS message
 */
public class IncomingMmsReceiver extends PushReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(SmsController.getInstance().isDefaultSmsApp()) {
            MmsHelper.logMms("IncomingMmsReceiver: incoming message, calling PushReceiver to process further.");
            super.onReceive(context, intent);
        }
        else {
            MmsHelper.logMms("IncomingMmsReceiver: skip processing, Rolo not default.");
            SmsController.getInstance().notifyConversationsChanged();
        }
    }

}
