/*
 * A row model for a message list: title, subtitle, count, key, an optional ContactGroup, the
 * ContactItem it shows, a selection flag and a list position. count and position are boxed
 * Integers, so they stay null until their setters run and getPosition can return null.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.sync.ContactGroup;

public class MessageSummary {

    String title;
    String subtitle;
    Integer count;
    String key;
    /**
     * Starts null; getContactName then returns null instead of a title.
     */
    ContactGroup contact = null;
    ContactItem message;
    boolean selected = false;
    Integer position;

    public String getKey() {
        return key;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setMessage(ContactItem message) {
        this.message = message;
    }

    public void setContact(ContactGroup contact) {
        this.contact = contact;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Integer getPosition() {
        return position;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ContactItem getMessage() {
        return message;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getContactName() {
        // Reads the title field of the contact group directly.
        return contact != null ? contact.title : null;
    }

    public ContactGroup getContact() {
        return contact;
    }

}
