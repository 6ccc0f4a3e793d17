// Stand-in for the Freshchat SDK's ErrorReporter (com.freshchat.consumer.sdk.util), missing from the kept
// SDK sources. Without Freshchat's error service a reported exception is written to the log.
package com.freshchat.consumer.sdk.util;

import android.util.Log;

public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(Throwable e) {
        Log.e("FRESHCHAT", "Reported error", e);
    }

    public static void logException(Throwable e) {
        Log.w("FRESHCHAT", "Error", e);
    }
}
