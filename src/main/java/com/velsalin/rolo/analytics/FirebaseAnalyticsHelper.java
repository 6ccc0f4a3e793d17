/*
 * Holds one eagerly created FirebaseAnalytics instance with a five-minute session timeout, and
 * gives AnalyticsTracker user id, user type and event logging.
 */
package com.velsalin.rolo.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velsalin.rolo.ApplicationNekt;

public class FirebaseAnalyticsHelper {
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseAnalyticsHelper()
    {
        firebaseAnalytics = FirebaseAnalytics.getInstance(ApplicationNekt.getAppContext());
        //Keep the analytics session time out to 5 mins
        firebaseAnalytics.setSessionTimeoutDuration(5*60*1000);
    }

    private static FirebaseAnalyticsHelper instance = new FirebaseAnalyticsHelper();

    public static FirebaseAnalyticsHelper getInstance()
    {
        return instance;
    }

    public void setUserId(String userId) {
        firebaseAnalytics.setUserId(userId);
    }

    public void logCtcCounts(String eventName, int rawCount, int totalCount, int optimizeCount) {
        Bundle bundle = new Bundle();
        // These parameter names match the preference keys that AnalyticsTracker reads the counts
        // from.
        bundle.putInt("total_raw_ctc_count", rawCount);
        bundle.putInt("total_ctc_count", totalCount);
        bundle.putInt("optimize_ctc_count", optimizeCount);

        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public void setUserType(String userType) {
        firebaseAnalytics.setUserProperty("user_type", userType);
    }

    public void logEvent(String eventName) {
        // An empty bundle is passed, so every plain event is sent with no parameters.
        Bundle bundle = new Bundle();
        firebaseAnalytics.logEvent(eventName, bundle);
    }
}
