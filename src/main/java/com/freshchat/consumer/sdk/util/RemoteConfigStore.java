/*
 * Persists a RemoteConfig in SdkSettings and rebuilds it from there. applyRemoteConfig copies
 * account state, session timeout, enabled features, conversation settings and refresh intervals
 * into the settings. getRemoteConfig later reads the same fields back into a fresh RemoteConfig,
 * or returns a DefaultRemoteConfig when the account key was never stored. The two methods mirror
 * each other field for field, so a new setting must be written in one and read in the other.
 */
package com.freshchat.consumer.sdk.util;

import android.content.Context;

import com.freshchat.consumer.sdk.beans.ConversationConfig;
import com.freshchat.consumer.sdk.beans.DefaultRemoteConfig;
import com.freshchat.consumer.sdk.beans.RefreshIntervals;
import com.freshchat.consumer.sdk.beans.RemoteConfig;
import com.freshchat.consumer.sdk.core.SdkSettings;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class RemoteConfigStore {

    /**
     * remoteConfig must be non-null; it is dereferenced at once.
     */
    public static void applyRemoteConfig(Context context, RemoteConfig remoteConfig) {

        SdkSettings prefs = SdkSettings.getInstance(context);

        prefs.setAccountActive(remoteConfig.isAccountActive());

        prefs.setSessionTimeoutInterval(remoteConfig.getSessionTimeoutInterval());

        ConversationConfig convConfig = remoteConfig.getConversationConfig();
        // A missing conversation config or interval block leaves the previously stored values
        // untouched instead of clearing them.
        if (convConfig != null) {
            prefs.setActiveConvFetchBackoffRatio(convConfig.getActiveConvFetchBackoffRatio());
            prefs.setActiveConvWindow(convConfig.getActiveConvWindow());
            prefs.setLaunchDeeplinkFromNotification(convConfig.shouldLaunchDeeplinkFromNotification());
        }

        Set<String> enabledFeatures = remoteConfig.getEnabledFeatures();
        // Features are stored as a JSON array of strings; readRemoteConfig parses them back into a
        // set.
        prefs.setEnabledFeatures(new JSONArray(enabledFeatures));

        RefreshIntervals intervals = remoteConfig.getRefreshIntervals();
        if (intervals != null) {
            prefs.setRemoteConfigFetchInterval(intervals.getRemoteConfigFetchInterval());
            prefs.setResponseTimeExpectationsFetchInterval(intervals.getResponseTimeExpectationsFetchInterval());
            prefs.setActiveConvMinFetchInterval(intervals.getActiveConvMinFetchInterval());
            prefs.setActiveConvMaxFetchInterval(intervals.getActiveConvMaxFetchInterval());
            prefs.setMsgFetchIntervalNormal(intervals.getMsgFetchIntervalNormal());
            prefs.setMsgFetchIntervalLaidback(intervals.getMsgFetchIntervalLaidback());
            prefs.setFaqFetchIntervalNormal(intervals.getFaqFetchIntervalNormal());
            prefs.setFaqFetchIntervalLaidback(intervals.getFaqFetchIntervalLaidback());
            prefs.setChannelsFetchIntervalNormal(intervals.getChannelsFetchIntervalNormal());
            prefs.setChannelsFetchIntervalLaidback(intervals.getChannelsFetchIntervalLaidback());
        }
    }

    public static RemoteConfig getRemoteConfig(Context context) {
        if (isAccountActive(context)) {
            return readRemoteConfig(context);
        }
        // Returned when nothing has been stored under the account key.
        return new DefaultRemoteConfig();
    }

    private static boolean isAccountActive(Context context) {
        // Tests only that the key exists, not its value, so a stored false still makes
        // getRemoteConfig read the saved config instead of the default.
        return SdkSettings.getInstance(context).contains("RC_IS_ACCOUNT_ACTIVE");
    }

    private static RemoteConfig readRemoteConfig(Context context) {
        SdkSettings prefs = SdkSettings.getInstance(context);
        RemoteConfig remoteConfig = new RemoteConfig();

        remoteConfig.setAccountActive(prefs.isAccountActive());

        // Support only String array
        JSONArray enabledFeaturesArray = prefs.getEnabledFeatures();
        int length = enabledFeaturesArray.length();
        // A HashSet collapses duplicate feature names, so ["a","a","b"] reads back as {a, b}.
        Set<String> enabledFeatures = new HashSet<>(length);

        for (int i = 0; i < length; i++) {
            try {
                // An element that getString rejects is skipped, so one bad entry doesn't lose the
                // rest of the list.
                String enabledFeature = enabledFeaturesArray.getString(i);
                enabledFeatures.add(enabledFeature);
            } catch (Exception ignored) {
            }
        }
        remoteConfig.setEnabledFeatures(enabledFeatures);

        remoteConfig.setSessionTimeoutInterval(prefs.getSessionTimeoutInterval());

        // Conversation config and intervals are always rebuilt, even if applyRemoteConfig skipped
        // them, so their values are whatever SdkSettings' getters return for unset keys.
        ConversationConfig convConfig = new ConversationConfig();
        convConfig.setActiveConvWindow(prefs.getActiveConvWindow());
        convConfig.setActiveConvFetchBackoffRatio(prefs.getActiveConvFetchBackoffRatio());
        convConfig.setLaunchDeeplinkFromNotification(prefs.shouldLaunchDeeplinkFromNotification());
        remoteConfig.setConversationConfig(convConfig);

        RefreshIntervals intervals = new RefreshIntervals();
        intervals.setRemoteConfigFetchInterval(prefs.getRemoteConfigFetchInterval());
        intervals.setResponseTimeExpectationsFetchInterval(prefs.getResponseTimeExpectationsFetchInterval());
        intervals.setActiveConvMinFetchInterval(prefs.getActiveConvMinFetchInterval());
        intervals.setActiveConvMaxFetchInterval(prefs.getActiveConvMaxFetchInterval());
        intervals.setMsgFetchIntervalNormal(prefs.getMsgFetchIntervalNormal());
        intervals.setMsgFetchIntervalLaidback(prefs.getMsgFetchIntervalLaidback());
        intervals.setFaqFetchIntervalNormal(prefs.getFaqFetchIntervalNormal());
        intervals.setFaqFetchIntervalLaidback(prefs.getFaqFetchIntervalLaidback());
        intervals.setChannelsFetchIntervalNormal(prefs.getChannelsFetchIntervalNormal());
        intervals.setChannelsFetchIntervalLaidback(prefs.getChannelsFetchIntervalLaidback());
        remoteConfig.setRefreshIntervals(intervals);

        return remoteConfig;
    }
}
