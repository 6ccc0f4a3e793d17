package com.twitter.sdk.android.core.internal.prefs;

/**
 * Interface to an object that serializes/deserializes preferences.
 */
public interface Serializer<T> {

    String serialize(T object);
    /**
     * May receive null when the stored key is absent.
     */
    T deserialize(String string);

}
