// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks, not served). Without the Firebase
// service the link is read from the opened URI itself: a dynamic link carries its deep link in the "link"
// query parameter; any other URI is no dynamic link (null data).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        String link = null;
        if (data != null && data.isHierarchical()) {
            link = data.getQueryParameter("link");
        }
        return Task.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
    }
}
