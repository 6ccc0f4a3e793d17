package com.twitter.sdk.android.core.internal.prefs;

import android.content.SharedPreferences;

/**
 * Interface to a store for preferences.
 */
public interface PreferenceStore {

    SharedPreferences getPreferences();
    /**
     * Returns whether the edit was saved. An implementation may return true before the write
     * reaches disk.
     */
    boolean commit(SharedPreferences.Editor edit);
    SharedPreferences.Editor edit();
}
