/*
 * Pairs a contact list with a list of group names. Both are null until set, and the getters return
 * the stored lists themselves, so edits made through them change the book.
 */
package com.velsalin.rolo.model2;

import java.util.ArrayList;

public class ContactBook {

    private ArrayList<Contact> contacts;
    private ArrayList<String> groups;

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public ArrayList<String> getGroups() {
        return groups;
    }

    public void setGroups(ArrayList<String> groups) {
        this.groups = groups;
    }
}
