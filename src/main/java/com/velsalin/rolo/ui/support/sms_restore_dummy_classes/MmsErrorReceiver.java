/*
 * Logs MMS error broadcasts, including their stack extra, and returns early when that extra is
 * null.
 */
package com.velsalin.rolo.ui.support.sms_restore_dummy_classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.sync.MmsHelper;

public class MmsErrorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String err_stack   = intent.getStringExtra("stack");

        log("mms error from provider, stack="+err_stack);

        if(err_stack == null) return;

        // Size errors match either phrase, so any stack containing "large" takes this branch
        // before the recipients check is reached.
        if(err_stack.contains("over size limit") || err_stack.contains("large")) {
            // oversized message, nothing is done
        } else if(err_stack.contains("recipients")) {
            // recipient error, nothing is done
        }
    }

    private void log(String s) {
        MmsHelper.logMms("MmsErrorReceiver: " + s);
    }
}
