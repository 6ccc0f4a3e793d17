/*
 * Handles SMS sent broadcasts. Unless background work is blocked, it runs the call-state listeners
 * and handler, shows the result toast, logs it and signals Utilities that a status arrived.
 * getInstance lazily creates one shared instance for code that calls handleSentResult directly.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.CallHandler;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

public class SMSStatusReceiver extends BroadcastReceiver {
    private static SMSStatusReceiver instance;

    public static SMSStatusReceiver getInstance() {
        if (instance == null) {
            instance = new SMSStatusReceiver();
        }
        return instance;
    }

    private static void logSentStatus(String str) {
        Utilities.log(5, "---> SMS_SENT : " + str);
    }

    /**
     * The open listener is invoked before the setup check, so it runs on every sent result. The
     * submit listener and the call handler run only when the system setup value is 109. Exceptions
     * are printed and swallowed, so onReceive still shows its toast and logs.
     */
    public void handleSentResult(int resultCode) {
        try {
            Listeners.OpenListener openListener = CallStateManager.getInstance()
                    .getActionListener();
            if (openListener != null)
                openListener.onOpen();

            if ( AppPreferences.getSystemSetup() !=109) {
                Utilities.log(5, "Auto merge not done. Ignoring sent sms status");
                return;
            }

            Listeners.SubmitListener submitListener = CallStateManager.getInstance()
                    .getCallListener();
            if (submitListener != null)
                submitListener.onSubmit();

            CallHandler handler = CallStateManager.getInstance().getHandler();
            if (handler != null)
                handler.handle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SyncManager.getInstance().isBackgroundWorkBlocked()) {
            return;
        }

        // The result code is read again for the toast. Within one onReceive call it returns the
        // same value.
        handleSentResult(getResultCode());
        String str = SmsController.getInstance().showSendResultToast(context, getResultCode());
        logSentStatus(str);
        Utilities.onSmsStatusReceived();
    }
}
