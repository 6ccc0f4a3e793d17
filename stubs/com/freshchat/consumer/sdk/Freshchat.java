// Stand-in for the Freshchat support-chat SDK (com.freshchat.consumer.sdk.Freshchat), which is not served.
// No chat server can be reached from here: the conversation screens open nothing and no message is ever unread.
package com.freshchat.consumer.sdk;

import android.content.Context;

public class Freshchat {
    private static Freshchat instance;
    private String pushToken;

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public static int getSDKVersionCode() {
        return 1;
    }

    public static void showFAQs(Context context) {
    }

    public static void showConversations(Context context) {
    }

    public void setPushRegistrationToken(String token) {
        pushToken = token;
    }

    public void getUnreadCountAsync(UnreadCountCallback callback) {
        callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, 0);
    }
}
