package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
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
    private boolean first;
    private boolean last;

    private static final int[] ICONS = {R.drawable.prof_update_email, R.drawable.prof_update_phone,
            R.drawable.link_connected, R.drawable.prof_update_photo, R.drawable.prof_update_event,
            R.drawable.prof_update_address, R.drawable.group_sms, R.drawable.connected_tick,
            R.drawable.prof_update_tag, R.drawable.help_questionmark, R.drawable.help_questionmark};
    private static final int[] TEXTS = {R.string.prof_update_email, R.string.prof_update_phone,
            R.string.prof_update_link, R.string.prof_update_photo, R.string.prof_update_event,
            R.string.prof_update_address, R.string.prof_update_group, R.string.prof_update_connected,
            R.string.prof_update_tag, R.string.prof_update_request, R.string.prof_update_response};
    private static final int[] LABELS = {R.string.prof_label_email, R.string.prof_label_phone,
            R.string.prof_label_link, R.string.prof_label_photo, R.string.prof_label_event,
            R.string.prof_label_address, R.string.prof_label_group, R.string.prof_label_connected,
            R.string.prof_label_tag, R.string.prof_label_request, R.string.prof_label_response};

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

    /** Icon of the row shown for this change. */
    public int getIconRes() {
        return ICONS[type];
    }

    /** Text of the row shown for this change, e.g. "New number: 98450 12345". */
    public String getText() {
        return ApplicationNekt.getAppContext().getString(TEXTS[type], value);
    }

    /** What the peer did, when this is the only change, e.g. "added a number". */
    public String getLabel() {
        return ApplicationNekt.getAppContext().getString(LABELS[type]);
    }

    public boolean isEmptyValue() {
        return !hasValue();
    }

    /** A detail (e-mail, number, link, photo, date, address, group, tag) whose row can be left out when it has no value. */
    public boolean isSkippable() {
        return type != 7 && type != 9 && type != 10;
    }

    /** A detail that is no longer there: a skippable change without a value. */
    public boolean isRemoval() {
        return isSkippable() && !hasValue();
    }

    /** The connection itself (no profile to open from its notification). */
    public boolean isSpecialChange() {
        return type == 7;
    }

    /** A help request or response the peer posted. */
    public boolean isStatusChange() {
        return isRequest() || isHelp();
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }
}
