// Stand-in for the Freshchat SDK's ChatEventNotifier (com.freshchat.consumer.sdk.util), missing from the
// kept SDK sources: only the event type its listeners receive.
package com.freshchat.consumer.sdk.util;

public final class ChatEventNotifier {
    private ChatEventNotifier() {
    }

    /** One chat event handed to a ChatEventListener. */
    public static class ChatEvent {
    }
}
