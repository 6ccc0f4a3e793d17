package com.velsalin.rolo;

import android.app.Application;
import android.content.Context;

/**
 * Rolo's Application: the context the whole app reaches through getAppContext(), and the flags
 * that say what state the app is in.
 */
public class ApplicationNekt extends Application {

    private static ApplicationNekt instance;

    public static boolean isInitialized;
    public static boolean isActive;
    public static boolean isPaused;
    public static boolean isSocialSdkReady;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isInitialized = true;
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
}
