package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.util.Utilities;

/**
 * One change in a connected profile (a new email, phone, link, photo, event, address, group, the
 * connection itself, a tag, or a help request / response posted), as listed in the profile-update
 * notification and the home feed card.
 */
public class ProfileUpdateItem {

    /** 0 email, 1 phone, 2 link, 3 photo, 4 event, 5 address, 6 group, 7 connected, 8 tag,
     *  9 help request posted, 10 response posted. */
    private final int type;
    private final String value;

    public ProfileUpdateItem(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public boolean hasValue() {
        return !Utilities.isEmpty2(value);
    }

    /** A help request the peer posted. */
    public boolean isRequest() {
        return type == 9;
    }

    /** A response the peer posted to a help request. */
    public boolean isHelp() {
        return type == 10;
    }

    public boolean isPostedRequest() {
        return isRequest();
    }

    public boolean isPostedRequestAlt() {
        return isHelp();
    }

    /** Email, phone and photo are held in the contact cache, which must then be reloaded. */
    public boolean needsCacheRefresh() {
        return type == 0 || type == 1 || type == 3;
    }
}
