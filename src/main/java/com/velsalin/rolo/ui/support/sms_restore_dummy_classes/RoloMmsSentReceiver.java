/*
 * Handles MMS send results. DualSimUtil records the sending SIM on the sent message, the intent
 * and result code are logged, and onSubmit is posted to SmsController's callback on the main
 * thread.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.klinker.android.send_message.MmsSentReceiver;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

/**
 * Receives the send status of MMS messages.
 */
public class RoloMmsSentReceiver extends MmsSentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        String sim_update = DualSimUtil.getInstance().updateSentMsgSim(context, intent);
        // A non-null return is a message to log, while the combined log line below prints true
        // when the return was null.
        if(sim_update != null) log(sim_update);

        log("intent="+ Utilities.getIntentExtrasString(intent)+
                ", res_code="+ resultCode+ ", sim_update="+ (sim_update == null));

        notifyListener();
    }

    private void notifyListener() {
        final Listeners.SubmitListener listener = SmsController.getInstance().getCallback();
        // With no callback registered nothing is posted, and the result code is never passed to
        // the listener.
        if(listener == null) return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSubmit();
            }
        });
    }

    private void log(String s) {
        Utilities.log(Log.WARN, "---> MmsSentReceiver: "+s);
    }
}
