/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core;

/** Entry point of Twitter Kit: the signed-in session and the API client for it. */
public class TwitterCore {

    private static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public TwitterApiClient getApiClient(TwitterSession session) {
        return new TwitterApiClient(session);
    }
}
