package com.velsalin.rolo.util;

import android.util.Log;

/**
 * Helpers shared by the whole app: logging, text and number checks, formatting, and opening the
 * app's screens.
 */
public class Utilities {

    private static final String TAG = "Rolo";

    public static void log(int priority, String message) {
        Log.println(priority, TAG, String.valueOf(message));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
