// Stand-in for the Freshchat SDK's MessageFragment (com.freshchat.consumer.sdk.beans.fragment, missing from
// the kept SDK sources): one part of a chat message and its FragmentType number.
package com.freshchat.consumer.sdk.beans.fragment;

public class MessageFragment {
    private int fragmentType;

    public int getFragmentType() {
        return fragmentType;
    }

    public void setFragmentType(int fragmentType) {
        this.fragmentType = fragmentType;
    }
}
