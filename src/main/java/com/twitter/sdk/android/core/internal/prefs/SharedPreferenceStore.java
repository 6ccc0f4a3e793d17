/*
 * Backs PreferenceStore with one private SharedPreferences file chosen by name at construction,
 * rejecting a null Context. commit calls apply, so a write reaches memory at once and the disk
 * later, and true is returned without any result from the write.
 */
package com.twitter.sdk.android.core.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A simple implementation of the PreferenceStore interface backed by a SharedPreferences object.
 *
 */
public class SharedPreferenceStore implements PreferenceStore {

    private final SharedPreferences preferences;

    public SharedPreferenceStore(Context context, String preferenceName) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences getPreferences() {
        return preferences;
    }

    @Override
    public boolean commit(SharedPreferences.Editor editor) {
        editor.apply();
        return true;
    }

    @Override
    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }

}
