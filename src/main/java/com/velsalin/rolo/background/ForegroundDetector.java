/*
 * Tracks whether the app as a whole is in the foreground by listening to every activity's
 * lifecycle callbacks. A pause schedules a check 500 ms later on a Handler; a resume in that
 * window cancels it, so moving between activities does not count as leaving. On a real transition
 * it sends an analytics event from a new thread and calls each registered ForegroundListener. The
 * first resume after a background period also reviews two pending permission flags and starts a
 * background cache reload.
 */
package com.velsalin.rolo.background;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = "com.velsalin.rolo.background.b";

    /**
     * isForeground is the app-level state; isPaused is set by any pause and cleared by a resume,
     * and the delayed check reads both.
     */
    private boolean isForeground = false, isPaused = true;
    private Handler handler;
    private List<ForegroundListener> listeners;
    /**
     * Holds the most recently scheduled check so a later pause or resume can cancel it before it
     * runs.
     */
    private Runnable backgroundCheck;
    private static ForegroundDetector instance;


    public interface ForegroundListener {
        void onForeground();
        void onBackground();
    }

    /**
     * Only the first call creates the instance and registers it; later calls return the same
     * instance without registering again.
     */
    public static ForegroundDetector install(Application application) {
        if (instance == null) {
            instance = new ForegroundDetector();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static ForegroundDetector getInstance(Application application) {
        if (instance == null) {
            install(application);
        }
        return instance;
    }

    public ForegroundDetector(){
        // The no-argument Handler binds to the constructing thread's Looper, so construction needs
        // a thread with a Looper, such as the main thread.
        handler = new Handler();
        listeners = new CopyOnWriteArrayList<ForegroundListener>();

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle){}

    @Override
    public void onActivityStarted(Activity activity){}

    @Override
    public void onActivityPaused(Activity activity){
        isPaused = true;

        // Cancelling the previous check first keeps at most one check pending.
        if (backgroundCheck != null)
            handler.removeCallbacks(backgroundCheck);

        handler.postDelayed(backgroundCheck = new Runnable() {
            @Override
            public void run() {
                // Only a foreground app still paused 500 ms after the last pause is treated as
                // gone to the background.
                if (isForeground && isPaused){
                    isForeground = false;
                    Runnable background = new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsTracker.getInstance().trackEvent("app_close");
                        }
                    };
                    // The analytics call runs on its own thread so the Handler's thread is not
                    // held up by it.
                    new Thread(background).start();

                    Utilities.log(Log.WARN,  "###################### went background");
                    for (ForegroundListener l : listeners) {
                        // Each listener is wrapped separately, so one that throws is logged and
                        // the rest are still notified.
                        try {
                            l.onBackground();
                        } catch (Exception e) {
                            Log.e(TAG, "Listener threw exception!", e);
                        }
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onActivityResumed(Activity activity){

        // Returning here leaves isPaused and isForeground unchanged and does not cancel a pending
        // background check.
        if(!ApplicationNekt.isSocialSdkReady) {
            Utilities.log(Log.WARN, "3rd party init not done.");
            return;
        }

        AnalyticsTracker.getInstance().logFirstOpen();

        DateFormats.applyTimeFormat();

        isPaused = false;
        // Captured before isForeground is set, so the branch below runs only on the first resume
        // after a background period.
        boolean wasBackground = !isForeground;
        isForeground = true;
        if (backgroundCheck != null)
            handler.removeCallbacks(backgroundCheck);


        if (wasBackground){
            Utilities.log(Log.WARN,"###################### went foreground");

            NotificationUtils.initMissedCallClearTime();

            // Each flag is removed only once its permission is found granted, so the check repeats
            // on every return to the foreground until then.
            if(AppPreferences.getBoolean3("KEY_NOTIFICATION_ACCESS_CLICKED")){
                if(NotificationUtils.isNotificationListenerEnabled()){
                    Utilities.log(Log.WARN,"Notification access given");
                    AnalyticsTracker.getInstance().trackEvent("notification_access_allow_success");
                    AppPreferences.remove("KEY_NOTIFICATION_ACCESS_CLICKED");
                }else {
                    Utilities.log(Log.WARN, "Notification access not given");
                }
            }
            if(AppPreferences.getBoolean3("KEY_ROLOSCOPE_ACCESS_CLICKED")){
                if (PermissionHelper.canDrawOverlays()) {
                    Utilities.log(Log.WARN, "Roloscope access given");
                    AnalyticsTracker.getInstance().trackEvent("roloscope_permission_granted");
                    AppPreferences.remove("KEY_ROLOSCOPE_ACCESS_CLICKED");
                } else {
                    Utilities.log(Log.WARN, "Roloscope access not given");
                }
            }
            Runnable foreground = new Runnable() {
                @Override
                public void run() {

                    AnalyticsTracker.getInstance().trackEvent("app_launch");

                    // When background work is blocked the launch event is still tracked but the
                    // cache reload is skipped.
                    if(SyncManager.getInstance().isBackgroundWorkBlocked()){
                        return;
                    }

                    // Lowers only this new thread's priority before the reload.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    ContactCache.getInstance().reloadSecondaryCache();
                }
            };
            new Thread(foreground).start();

            for (ForegroundListener l : listeners) {
                try {
                    l.onForeground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
        }else {
            Log.i(TAG, "still foreground");
        }

    }

    @Override
    public void onActivityStopped(Activity activity){}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle){}

    @Override
    public void onActivityDestroyed(Activity activity){}
}
