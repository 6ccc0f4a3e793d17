/*
 * Callback interface for chat events, for start, stop, refresh and resume signals, for progress
 * and count values, and for string messages.
 */
package com.freshchat.consumer.sdk.util;

public interface ChatEventListener {
    void onEvent(ChatEventNotifier.ChatEvent chatEvent);

    void onStart();

    void onStop();

    void onRefresh();

    void onResume();

    void onProgress(final int progress);

    void onCount(final int count);

    void onMessage(String asJson);
}
