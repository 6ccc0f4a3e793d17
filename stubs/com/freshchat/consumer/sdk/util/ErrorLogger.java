// Stand-in for the Freshchat SDK's ErrorLogger (com.freshchat.consumer.sdk.util), missing from the kept
// SDK sources: writes a caught exception to the log.
package com.freshchat.consumer.sdk.util;

import android.util.Log;

public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void logException(Throwable e) {
        Log.w("FRESHCHAT", "Error", e);
    }
}
