/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;

/** Tweets of a user. Twitter's API can't be reached from here: a call fails as it does offline. */
public class StatusesService {

    private final TwitterSession session;

    public StatusesService(TwitterSession session) {
        this.session = session;
    }

    public Call<List<Tweet>> userTimeline(Long userId, String screenName, Integer count, Long sinceId, Long maxId,
            Boolean trimUser, Boolean excludeReplies, Boolean contributeDetails, Boolean includeRetweets) {
        return new Call<List<Tweet>>() {
            @Override
            public retrofit2.Response<List<Tweet>> execute() throws IOException {
                throw new IOException("api.twitter.com is not reachable");
            }
        };
    }
}
