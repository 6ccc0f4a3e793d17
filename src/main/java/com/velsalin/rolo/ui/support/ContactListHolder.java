/*
 * Mutable wrapper around a ContactItem list; the list starts null until assigned.
 */
package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.model.ContactItem;

import java.util.ArrayList;

public class ContactListHolder {
    public ArrayList<ContactItem> contacts;
}
