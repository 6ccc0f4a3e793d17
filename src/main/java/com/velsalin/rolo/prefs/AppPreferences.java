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

    public static boolean getBoolean2(String key, boolean def) {
        return getBoolean(key, def);
    }

    public static int getInt3(String key, int def) {
        return getInt(key, def);
    }

    public static String getString2(String key) {
        return getString(key);
    }

    public static boolean getBoolean3(String key) {
        return getBoolean(key);
    }

    public static Long getLong2(String key) {
        return prefs().getLong(key, -1L);
    }

    /** The stage the app's first-run setup has reached (109 once contacts are merged). */
    public static int getSystemSetup() {
        return prefs().getInt("SystemSetup", 0);
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    /** An int setting, -1 when it was never set. */
    public static int getInt2(String key) {
        return prefs().getInt(key, -1);
    }

    public static int getIntValue(String key) {
        return getInt(key);
    }

    public static boolean readBoolean(String key) {
        return getBoolean(key);
    }

    public static boolean isFlagSet(String key) {
        return getBoolean(key);
    }

    public static boolean isEnabled(String key) {
        return getBoolean(key);
    }

    public static Set<String> getStringSet2(String key) {
        return getStringSet(key);
    }

    public static void setSystemSetup(int stage) {
        putInt("SystemSetup", stage);
    }

    /** The first-run setup stage; contacts are auto-merged once it reaches 109. */
    public static int getAutoMergeState() {
        return getSystemSetup();
    }

    /** Networks backups and uploads may use: 1 Wi-Fi and mobile data, 2 Wi-Fi only. */
    public static int getWifiOrMobileDataSetting() {
        return getInt("use_wifi_or_mobile_data", 1);
    }

    public static void setCallerIdState(boolean enabled) {
        putBoolean("caller_id_enabled", enabled);
    }

    /** Whether the caller overlay (Roloscope) shows on calls. */
    public static boolean isCallerIdEnabled() {
        return getBoolean("caller_id_enabled", true);
    }

    public static void setAppVersion(int versionCode) {
        putInt("app_version", versionCode);
    }

    /** The version code the app last ran with, 0 on the first run. */
    public static int getAppVersion() {
        return getInt("app_version", 0);
    }

    public String getPreference(String key) {
        return getString(key);
    }

    public int getIntOrDefault(String key, int def) {
        return getInt(key, def);
    }

    /** Stores a long; written at once when commit is set, else in the background. */
    public void putLong(String key, long value, boolean commit) {
        SharedPreferences.Editor editor = prefs().edit().putLong(key, value);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
