/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core.models;

/** One tweet: when, its ids, text, author and media. */
public class Tweet {

    public String createdAt;
    public long id;
    public String idStr;
    public String text;
    public User user;
    public TweetEntities entities;

    public long getId() {
        return id;
    }
}
