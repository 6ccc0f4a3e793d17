// Stand-in for the Freshchat SDK's AppInfoUtils (com.freshchat.consumer.sdk.util), missing from the kept
// SDK sources: the host app's version name and code from the package manager.
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppInfoUtils {
    private AppInfoUtils() {
    }

    private static PackageInfo info(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = info(context);
        return info != null ? info.versionName : null;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = info(context);
        return info != null ? info.versionCode : 0;
    }
}
