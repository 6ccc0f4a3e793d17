/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core.models;

import java.util.List;

/** Media attached to a tweet. */
public class TweetEntities {

    public List<MediaEntity> media;
}
