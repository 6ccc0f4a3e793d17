// Stand-in for the Freshchat SDK's StorageUtils (com.freshchat.consumer.sdk.util), missing from the kept
// SDK sources: whether the app's external files folder can be written.
package com.freshchat.consumer.sdk.util;

import android.content.Context;
import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isExternalStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalFilesDir(null) != null;
    }
}
