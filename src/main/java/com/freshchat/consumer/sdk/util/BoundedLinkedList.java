/*
 * A LinkedList capped at maxSize: add(E) appends, then removes the head once the size exceeds the
 * cap, so the oldest entry goes first.
 */
package com.freshchat.consumer.sdk.util;

import java.util.LinkedList;

public class BoundedLinkedList<E> extends LinkedList<E> {

    private int maxSize;

    @Override
    public boolean add(E object) {
        boolean added = super.add(object);
        if (size() > getMaxSize()) {
            removeFirst();
        }
        return added;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
