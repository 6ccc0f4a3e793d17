/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core;

/** Told the outcome of a Twitter request or sign-in. */
public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
