/*
 * Converts ConversationOptions to and from a Bundle under two string keys, so that tag filters and
 * their view title can be passed where only a Bundle fits. Null options give an empty Bundle, and
 * a null Bundle gives default options.
 */
package com.freshchat.consumer.sdk.util;

import android.os.Bundle;

import com.freshchat.consumer.sdk.ConversationOptions;

import java.util.ArrayList;

public class ConversationOptionsBundle {

    public static Bundle toBundle(ConversationOptions options) {
        Bundle bundle = new Bundle();
        if (options != null) {
            // Tags are copied into a new ArrayList because putStringArrayList takes that type.
            ArrayList tags = new ArrayList(options.getTags());
            // An empty tag list is left out entirely, so fromBundle later returns unfiltered
            // default options.
            if (CollectionUtils.isCollectionNotEmpty(tags)) {
                bundle.putStringArrayList("CONVERSATION_TAG_LIST", tags);
            }
            if (StringUtils.isNotBlank(options.getFilteredViewTitle())) {
                bundle.putString("CONVERSATION_TAG_VIEW_TITLE", options.getFilteredViewTitle());
            }

        }
        return bundle;
    }

    public static ConversationOptions fromBundle(Bundle bundle) {
        ConversationOptions options = new ConversationOptions();
        // The title is read only when the tag key is present, so a bundle holding only a title
        // yields default options. The title may be null if it was never stored.
        if (bundle != null && bundle.containsKey("CONVERSATION_TAG_LIST")) {
            ArrayList<String> tags = bundle.getStringArrayList("CONVERSATION_TAG_LIST");
            String title = bundle.getString("CONVERSATION_TAG_VIEW_TITLE");

            options.filterByTags(tags, title);
        }

        return options;
    }
}
