/*
 * Entry activity for incoming links: it asks Firebase Dynamic Links to resolve the launching
 * intent and, in the success callback, processes either the resolved link or, when no link data
 * comes back, the intent's own data URI. processUri takes the first path segment as the action,
 * keeps the remaining segments as extras, cancels the notification whose id is the
 * notification_type_msg extra, and hands off to DeepLinkHandler. Until onboarding is complete only
 * the app_fbk, app_faq and app_tour actions are passed on; anything else just finishes the
 * activity.
 */
package com.velsalin.rolo.ui.deeplink;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.DeepLinkHandler;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ParseDeepLinkActivity extends Activity {

    private void processUri(Uri uri) {
        Bundle bundle = new Bundle();
        List<String> pathSegments = uri.getPathSegments();

        ArrayList<String> extra = new ArrayList<String>();
        // A link with no path segments has no action and is dropped. For a path /share/42/x the
        // segments are [share, 42, x], the action is share, and after the first element is removed
        // extra is [42, x].
        String action = pathSegments.size() > 0 ? pathSegments.get(0) : null;
        if (action == null) {
            Utilities.log(Log.WARN, "Path is null, ignoring");
            return;
        }

        Utilities.log(Log.WARN, "Received path is " + action);
        extra.addAll(pathSegments);
        extra.remove(0);
        bundle.putStringArrayList("extra", extra);

        int type = getIntent().getIntExtra("notification_type_msg", -1);
        Utilities.log(Log.WARN, "Received notification type " + type);

        // -1 is the default when the intent carries no notification_type_msg extra, so the cancel
        // runs only for launches that carry that extra.
        if (type != -1) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(type);
            Utilities.log(Log.WARN, "Received notification id " + getIntent().getLongExtra("from_notification", -1));
        }

        if (!isOnboardingComplete() && !"app_fbk".equals(action) && !"app_faq".equals(action) && !"app_tour".equals(action)) {
            finish();
            return;
        }

        DeepLinkHandler.getInstance().handleDeepLink(this, action, uri, extra);
    }

    /**
     * Onboarding counts as complete once the stored ONBOARDING_STATE reaches 256; with nothing
     * stored the default of 10 counts as not complete.
     */
    private boolean isOnboardingComplete() {
        int state = AppPreferences.getInt3("ONBOARDING_STATE", 10);
        if (state < 256) {
            Utilities.log(Log.WARN, "User is not completed onboarding " + state);
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // Without a data URI there is nothing to parse and the activity just closes.
        if (intent != null && intent.getData() != null) {
            final Uri dataUri = getIntent().getData();
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(getIntent())
                    .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
                        // Prefers the resolved dynamic link and falls back to the raw data URI
                        // only when Firebase returns no link data at all; link data whose getLink
                        // is null is ignored without falling back.
                        public void handleLink(PendingDynamicLinkData pendingDynamicLinkData) {
                            if (pendingDynamicLinkData != null) {
                                Uri deepLink = pendingDynamicLinkData.getLink();
                                Utilities.log(Log.WARN, "Path is " + deepLink);
                                if (deepLink != null) {
                                    processUri(deepLink);
                                }
                            } else if (dataUri != null) {
                                Utilities.log(Log.WARN, "data is " + dataUri);
                                processUri(dataUri);
                            }
                        }

                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            handleLink(pendingDynamicLinkData);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Utilities.log(Log.WARN, "Path is null, ignoring" + e.getLocalizedMessage());
                        }
                    });

            finish();
        } else {
            finish();
        }
    }
}
