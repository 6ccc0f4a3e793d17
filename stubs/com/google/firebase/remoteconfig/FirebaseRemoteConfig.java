// Stand-in for Firebase Remote Config (not served). Without a configured Firebase app (see FirebaseApp)
// getInstance() fails the way Firebase does; the app then reads its defaults XML itself.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {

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

    /** Nothing was ever fetched: Firebase's static defaults. */
    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        return 0L;
    }

    public String getString(String key) {
        return "";
    }
}
