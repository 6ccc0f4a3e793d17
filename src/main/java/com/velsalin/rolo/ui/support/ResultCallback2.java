package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.model.ContactItem;

/**
 * Answer of ContactOptionsDialog: the contact the user chose first, the other one second.
 */
public interface ResultCallback2 {
    void onResult(ContactItem chosen, ContactItem other);
}
