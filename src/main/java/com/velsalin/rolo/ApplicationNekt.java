package com.velsalin.rolo;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.velsalin.rolo.Notifications.NotificationUtils;

/**
 * Rolo's Application: the context the whole app reaches through getAppContext(), and the flags
 * that say what state the app is in.
 */
public class ApplicationNekt extends Application {

    private static ApplicationNekt instance;

    /** Set while a coach mark (tips overlay) shows: back closes it, notifications wait. */
    public static boolean isInitialized;
    /** Set while the business card screen is in front. */
    public static boolean isActive;
    /** Set once the duplicates review has been opened: local auto-merge then stops. */
    public static boolean isPaused;
    /** Set once the third-party SDKs (social, ads) are set up at the start. */
    public static boolean isSocialSdkReady;
    /** Set while the user merges duplicates by hand: auto-merge waits. */
    public static boolean manualMergeInProgress;
    /** Whether analytics events are sent. */
    public static boolean analyticsEnabled = true;

    /** Twitter sign-in of the profile import, kept while its sign-in screen is open. */
    public static com.twitter.sdk.android.core.identity.TwitterAuthClient twitterAuthClient;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationUtils.createNotificationChannels();
        // Tracks when the app comes to the front and goes to the back (app_launch / app_close).
        com.velsalin.rolo.background.ForegroundDetector.install(this);
        // Screen on/off can't be declared in the manifest: the caller overlay's bubble follows it.
        android.content.IntentFilter screen = new android.content.IntentFilter(android.content.Intent.ACTION_SCREEN_ON);
        screen.addAction(android.content.Intent.ACTION_SCREEN_OFF);
        registerReceiver(new com.velsalin.rolo.background.ScreenOnOFFReceiver(), screen);
        // The Facebook SDK (app events, login, sharing) is set up before anything logs to it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        isSocialSdkReady = true;
        // The periodic sync of every source's contacts (rescheduled only when its interval changes).
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePeriodicSync();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static ApplicationNekt getInstance() {
        return instance;
    }

    public static ApplicationNekt getApplication() {
        return instance;
    }

    /** Stores an event the server asked to hear about (remote config ROLO_EVENTS); PendingEventsManager uploads it when online. */
    public void queueEvent(String eventId) {
        com.velsalin.rolo.contacts2.EventDao.getInstance().logEvent(eventId);
    }
}
