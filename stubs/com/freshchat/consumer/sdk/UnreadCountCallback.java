// Stand-in for the Freshchat SDK (com.freshchat.consumer.sdk), which is not served: answer of getUnreadCountAsync.
package com.freshchat.consumer.sdk;

public interface UnreadCountCallback {
    void onResult(FreshchatCallbackStatus status, int count);
}
