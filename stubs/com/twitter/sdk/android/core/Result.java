/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core;

/** The value a successful Twitter request or sign-in gives. */
public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
