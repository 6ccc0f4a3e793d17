/* Stand-in for Twitter Kit (com.twitter.sdk.android, Twitter sign-in and API; not served, the service is gone): the members Rolo calls. */
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Tweets of a user. Twitter's API can't be reached from here: a call fails as it does offline. */
public class StatusesService {

    private final TwitterSession session;

    public StatusesService(TwitterSession session) {
        this.session = session;
    }

    public Call<List<Tweet>> userTimeline(Long userId, String screenName, Integer count, Long sinceId, Long maxId,
            Boolean trimUser, Boolean excludeReplies, Boolean contributeDetails, Boolean includeRetweets) {
        return new OfflineCall<>();
    }

    /** A request to api.twitter.com, which fails as the host can't be reached. */
    private static class OfflineCall<T> implements Call<T> {

        private boolean executed;
        private boolean canceled;

        @Override
        public Response<T> execute() throws IOException {
            executed = true;
            throw new IOException("api.twitter.com is not reachable");
        }

        @Override
        public void enqueue(Callback<T> callback) {
            executed = true;
            callback.onFailure(this, new IOException("api.twitter.com is not reachable"));
        }

        @Override
        public boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<T> clone() {
            return new OfflineCall<>();
        }

        @Override
        public Request request() {
            return new Request.Builder().url("https://api.twitter.com/1.1/statuses/user_timeline.json").build();
        }
    }
}
