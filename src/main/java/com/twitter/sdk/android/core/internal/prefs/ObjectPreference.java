/*
 * Binds one preference key to a Serializer so that a typed value can be read and written as a
 * string. get passes the stored string, or null when the key is absent, to deserialize, so the
 * serializer must accept null. set writes through store.commit, while remove commits its own
 * editor directly.
 */
package com.twitter.sdk.android.core.internal.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

/**
 * Gets and sets an Object persisted as a preference.
 *
 */
public class ObjectPreference<T> {

    private final PreferenceStore store;
    private final Serializer<T> serializer;
    private final String key;

    public ObjectPreference(PreferenceStore store, Serializer<T> serializer, String key) {
        this.store = store;
        this.serializer = serializer;
        this.key = key;
    }

    public T get() {
        SharedPreferences preferences = store.getPreferences();
        return serializer.deserialize(preferences.getString(key, null));
    }

    @SuppressLint("CommitPrefEdits")
    public void set(T value) {
        store.commit(store.edit().putString(key, serializer.serialize(value)));
    }

    @SuppressLint("CommitPrefEdits")
    public void remove() {
        store.edit().remove(key).commit();
    }
}
