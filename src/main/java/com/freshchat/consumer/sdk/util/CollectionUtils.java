/*
 * Null-tolerant helpers that treat a null collection or map the same as an empty one, plus a
 * normalising copy of a string collection.
 */
package com.freshchat.consumer.sdk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CollectionUtils {

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isCollectionNotEmpty(Collection<?> collection) {
        return !isCollectionEmpty(collection);
    }

    public static int collectionSize(Collection<?> collection) {
        if (collection != null) {
            return collection.size();
        }
        return 0;
    }

    public static boolean isMapEmpty(Map<?, ?> data) {
        return data == null || data.size() == 0;
    }

    /**
     * Always returns a new ArrayList, which is empty for null or empty input. Each element is
     * trimmed and lowercased with the default locale, so "  VIP " becomes "vip", and duplicates
     * are kept.
     */
    public static Collection<String> toLowerTrimmedCopy(Collection<String> values) {
        Collection<String> result = new ArrayList<>();
        if (CollectionUtils.isCollectionNotEmpty(values)) {
            for (Object value : values) {
                result.add(value.toString().trim().toLowerCase());
            }
        }
        return result;
    }

    public static boolean isMapNotEmpty(Map<?, ?> data) {
        return !isMapEmpty(data);
    }
}
