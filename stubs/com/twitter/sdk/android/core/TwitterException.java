/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core;

/** A Twitter request or sign-in that failed. */
public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
