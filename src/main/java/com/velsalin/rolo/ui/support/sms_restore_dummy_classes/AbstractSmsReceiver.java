/*
 * Base receiver that moves incoming message storage off the main thread. onReceive keeps the
 * broadcast alive with goAsync, and a worker thread calls the subclass's storeMessages. A non-null
 * uri is passed on to onMessagesStored; the thread then waits one second, calls
 * Utilities.startChromeSync and finishes the pending result.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.velsalin.rolo.util.Utilities;

/**
 * Receives incoming sms broadcasts and tries to save it.
 */
public abstract class AbstractSmsReceiver extends BroadcastReceiver {

    public abstract Uri storeMessages(Context context, Intent intent);

    public abstract void onMessagesStored(Context context, Uri msgUri);

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        log("onReceive: we are the default app");

        // goAsync keeps the broadcast open after onReceive returns, and pendingResult.finish at
        // the end of the thread closes it, so every path through run must reach that call.
        final PendingResult pendingResult = goAsync();

        new Thread(new Runnable() {
            @Override
            public void run() {
            Uri storedMessageUri = storeMessages(context, intent);
            if(storedMessageUri != null) {
                onMessagesStored(context, storedMessageUri);
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Utilities.startChromeSync();

            pendingResult.finish();
            }
        }).start();
    }

    public void log(String s) {
        Utilities.log(Log.WARN, "---> (IncomingSmsReceiver) "+s);
    }
}
