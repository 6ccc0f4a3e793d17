package com.freshchat.consumer.sdk.util;

import com.freshchat.consumer.sdk.beans.fragment.FragmentType;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;

/**
 * Checks to see if the supplied <code>{@link com.freshchat.consumer.sdk.beans.fragment.MessageFragment}</code> is an audio or image fragment based on its
 * type
 */
public class FragmentTypeChecker {

    /**
     * Compares integer type codes, so fragment must not be null.
     */
    public static boolean isAudioOrImage(MessageFragment fragment) {
        int type = fragment.getFragmentType();
        return type == FragmentType.AUDIO.asInt() || type == FragmentType.IMAGE.asInt();
    }
}
