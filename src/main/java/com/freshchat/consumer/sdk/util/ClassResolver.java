/*
 * Resolves a class from a name, returning null for a blank name or when neither lookup finds it.
 */
package com.freshchat.consumer.sdk.util;

import android.content.Context;

public class ClassResolver {

    public static Class loadClass(Context context, String className) {
        if (StringUtils.isBlank(className)) {
            return null;
        }

        Class pushReceiverClass = null;
        try {
            pushReceiverClass = Class.forName(className);
        } catch (ClassNotFoundException ignored) {
        }
        try {
            // A name not found as given is retried under the app's package, so "Receiver" becomes
            // packageName + ".Receiver".
            if (pushReceiverClass == null) {
                pushReceiverClass = Class.forName(context.getPackageName() + "." + className);
            }
        } catch (ClassNotFoundException ignored) {
        }

        return pushReceiverClass;
    }
}
