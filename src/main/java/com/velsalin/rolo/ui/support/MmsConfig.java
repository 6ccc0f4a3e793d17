/*
 * Caches the MMS center URL, proxy and port, read from the default shared preferences, in one
 * process-wide instance. The first call, or any call with forceReload set, rereads the
 * preferences; other calls return the cached object and ignore the context passed in.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MmsConfig {
    private String mmscUrl;
    private String mmsProxy;
    private String mmsPort;

    private static MmsConfig instance;

    private MmsConfig() {
    }

    private static MmsConfig loadSettings(Context context) {
        MmsConfig config = new MmsConfig();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing keys read as empty strings rather than null.
        config.mmscUrl = preferences.getString("mmsc_url", "");
        config.mmsProxy = preferences.getString("mms_proxy", "");
        config.mmsPort = preferences.getString("mms_port", "");
        return config;
    }

    public static MmsConfig getInstance(Context context, boolean forceReload) {
        if (instance == null || forceReload) {
            instance = loadSettings(context);
        }

        return instance;
    }

    public String getMmscUrl() {
        return mmscUrl;
    }

    public String getMmsProxy() {
        return mmsProxy;
    }

    public String getMmsPort() {
        return mmsPort;
    }
}
