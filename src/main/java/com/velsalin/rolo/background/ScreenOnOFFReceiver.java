/*
 * On screen-on, a locked device gets the bubble hidden and the lock-screen hook called, while an
 * unlocked device gets a redraw if eligible.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.roloscope.RoloscopeManager;
import com.velsalin.rolo.util.Utilities;

public class ScreenOnOFFReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is ignored. Any action other than screen-on falls through with
        // no effect.
        if (intent == null || intent.getAction() == null) return;

        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            if(Utilities.isDeviceLocked(context)){
                RoloscopeManager.getInstance().hideBubble();
                RoloscopeManager.getInstance().onLockScreen();
            } else {
                Utilities.log(5, "Screen on in unlocked state. Redraw bubble if eligible.");
                RoloscopeManager.getInstance().redrawBubbleIfEligible();
            }
        }
    }
}
