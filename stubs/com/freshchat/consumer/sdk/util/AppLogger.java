// Stand-in for the Freshchat SDK's AppLogger (com.freshchat.consumer.sdk.util), missing from the kept SDK
// sources: a debug log line under a tag.
package com.freshchat.consumer.sdk.util;

import android.util.Log;

public final class AppLogger {
    private AppLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
