package com.velsalin.rolo.ui.support;

/**
 * A section header row of the contacts list: its type (101 favourites, 102 all contacts) and the
 * number of contacts under it.
 */
public class ContactHeader {

    private final int type;
    private final int count;

    public ContactHeader(int type, int count) {
        this.type = type;
        this.count = count;
    }

    public int getType() {
        return type;
    }

    public int getCount() {
        return count;
    }
}
