// Stand-in for the Freshchat SDK (com.freshchat.consumer.sdk), which is not served: status of an SDK callback.
package com.freshchat.consumer.sdk;

public enum FreshchatCallbackStatus {
    STATUS_SUCCESS,
    STATUS_ERROR
}
