/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core;

/** Holds the active (signed-in) session; none until a sign-in sets one. */
public class SessionManager<T> {

    private T activeSession;

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
