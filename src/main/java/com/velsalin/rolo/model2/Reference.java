/*
 * Links a Contact with a url string; contact is package-private, so model2 classes can read it
 * directly.
 */
package com.velsalin.rolo.model2;

public class Reference {

    Contact contact;
    private String url;

    public Contact getContact() {
        return contact;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }
}
