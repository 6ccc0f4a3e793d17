/*
 * On incoming SMS, when this app is not the default SMS app and background work is allowed, starts
 * a bill scan and notifies conversation listeners.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean useSMSPref = SmsController.getInstance().isDefaultSmsApp();
        // The default-app check and its log run before the block check, so this line is logged
        // even when the broadcast is then ignored.
        Utilities.log(5, "---> SMS_RECEIVED: new SMS" + (useSMSPref ? ", doing nothing" : ", doing further processing.."));
        if (SyncManager.getInstance().isBackgroundWorkBlocked())
            return;

        if (useSMSPref)
            return;

        Utilities.startSmsBillScan();
        SmsController.getInstance().notifyConversationsChanged();
    }
}
