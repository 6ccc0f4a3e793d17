/*
 * Runs on the IntentService worker thread, waits 100 ms, then opens the home activity with no
 * history entry and no transition animation. The new-task flag is needed because the activity is
 * started from a service, not from an activity.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

public class RelaunchIntentService extends IntentService {
    public RelaunchIntentService() {
        super(RelaunchIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utilities.log(Log.WARN,"===== " + RelaunchIntentService.class.getName());

        // pause briefly and go to home screen
        SystemClock.sleep(100);

        Intent home = new Intent(this, HomeActivityNew.class);
        home.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(home);
    }
}
