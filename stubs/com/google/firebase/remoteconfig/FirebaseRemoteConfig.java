// Stand-in for Firebase Remote Config (not served). Without a configured Firebase app (see FirebaseApp)
// getInstance() fails the way Firebase does; the app then reads its defaults XML itself.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private final Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public void setDefaults(int resourceId) {
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Task.failed(new IllegalStateException("no Firebase project configured"));
    }

    public boolean activateFetched() {
        return false;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    public long getLong(String key) {
        String v = values.get(key);
        return v == null ? 0L : Long.parseLong(v);
    }

    public String getString(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }
}
