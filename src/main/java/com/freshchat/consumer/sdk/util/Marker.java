/*
 * Declares an empty interface, which adds no methods to implementing types.
 */
package com.freshchat.consumer.sdk.util;

public interface Marker {

}
