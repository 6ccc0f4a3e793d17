/*
 * Serializable list of Email objects that starts empty; setEmails replaces it with the caller's
 * list.
 */
package com.velsalin.rolo.contact;

import java.io.Serializable;
import java.util.ArrayList;

public class EmailList implements Serializable{
    ArrayList<Email> emails = new ArrayList<Email>();

    public void setEmails( ArrayList<Email> emails){ this.emails = emails; }
}
