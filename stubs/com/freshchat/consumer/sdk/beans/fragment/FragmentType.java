// Stand-in for the Freshchat SDK's FragmentType (com.freshchat.consumer.sdk.beans.fragment, missing from the
// kept SDK sources): the kinds of part a chat message is made of, with their wire numbers.
package com.freshchat.consumer.sdk.beans.fragment;

public enum FragmentType {
    TEXT(1),
    IMAGE(2),
    AUDIO(3),
    BUTTON(5);

    private final int value;

    FragmentType(int value) {
        this.value = value;
    }

    public int asInt() {
        return value;
    }
}
