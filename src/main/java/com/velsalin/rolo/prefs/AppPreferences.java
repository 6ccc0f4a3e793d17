package com.velsalin.rolo.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.velsalin.rolo.ApplicationNekt;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings and state flags, kept in one SharedPreferences file.
 */
public class AppPreferences {

    private static final String FILE = "rolo_prefs";
    private static AppPreferences instance;

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return ApplicationNekt.getAppContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putStringSet(String key, Set<String> values) {
        prefs().edit().putStringSet(key, values).apply();
    }

    public static Set<String> getStringSet(String key) {
        return getStringSet(key, new HashSet<String>());
    }

    public static Set<String> getStringSet(String key, Set<String> def) {
        Set<String> values = prefs().getStringSet(key, null);
        return values == null ? def : new HashSet<>(values);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
