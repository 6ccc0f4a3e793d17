// Stand-in for the Freshchat SDK's LocaleHelper (com.freshchat.consumer.sdk.util), missing from the kept
// SDK sources: the locale the chat screens format in, the device's current one.
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static Locale getLocale(Context context) {
        if (context == null) {
            return Locale.getDefault();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
