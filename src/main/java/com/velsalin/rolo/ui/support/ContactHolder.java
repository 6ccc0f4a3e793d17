/*
 * Bundles a string key with a Publication and a Section; all three fields are final and set once
 * in the constructor.
 */
package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;

public class ContactHolder {
    public final String key;
    public final Publication account;
    public final Section contact;

    public ContactHolder(String key, Publication account, Section contact) {
        this.key = key;
        this.account = account;
        this.contact = contact;
    }
}
