/*
 * Responds to the device being unlocked by dismissing the Roloscope notification and telling the
 * Roloscope manager the screen is back.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsalin.rolo.roloscope.RoloscopeManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

public class ScreenUnlockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Runs before the null check, so blocked background work ignores every intent, null ones
        // included.
        if (SyncManager.getInstance().isBackgroundWorkBlocked()) return;

        if (intent == null) {
            Utilities.log(Log.WARN,"========= ScreenUnlockReceiver Intent is null");
            return;
        }


        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            RoloscopeManager.getInstance().cancelNotification();
            RoloscopeManager.getInstance().onScreenResumed();
        }
    }
}
