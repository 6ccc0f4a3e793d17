/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core.models;

/** One picture of a tweet. */
public class MediaEntity {

    public String mediaUrlHttps;
}
