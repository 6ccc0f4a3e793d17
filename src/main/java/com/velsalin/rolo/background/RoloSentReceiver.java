/*
 * Receives sent-status callbacks through the klinker send_message SentReceiver. Each update
 * records which SIM sent the message, then posts a UI refresh to the main thread. It then shows
 * the result toast and logs the intent, the result code and the SIM outcome. Any exception is
 * caught and logged with the intent and the result code.
 */
package com.velsalin.rolo.background;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.klinker.android.send_message.SentReceiver;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

public class RoloSentReceiver extends SentReceiver {

    /**
     * The submit listener is read when the posted runnable runs on the main looper, not when it is
     * posted. Utilities.onSmsStatusReceived runs immediately on the calling thread, before that
     * runnable.
     */
    private void refreshSentUi() {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Listeners.SubmitListener listener = SmsController.getInstance().getCallback();
                if (listener != null)
                    listener.onSubmit();
            }
        });

        Utilities.onSmsStatusReceived();
    }
    public static void logSentEvent(String str) {
        Utilities.log(5, "---> SmsSentReceiver: " + str);
    }

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        try {
            // A non-null return is logged as is. The summary below records sim_update=true when
            // the call returned null.
            String activeSub = DualSimUtil.getInstance().updateSentMsgSim(context, intent);
            if (activeSub != null)
                logSentEvent(activeSub);

            refreshSentUi();
            String str = SmsController.getInstance().showSendResultToast(context, resultCode);
            logSentEvent("intent=" + Utilities.intentToString(intent) + ", res_code="
                    + resultCode + ", sim_update=" + (activeSub == null)
                    + ", status=" + str);

        } catch (Exception e) {
            logSentEvent("Caught exception: " + e.getMessage() + "\nintent="
                    + Utilities.intentToString(intent) + "\nres_code=" + resultCode);
        }
    }


}
