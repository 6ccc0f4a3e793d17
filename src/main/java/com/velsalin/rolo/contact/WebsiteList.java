/*
 * Serializable list of Website objects that starts empty. getWebsites returns the live list, so
 * changes a caller makes to it show up in this holder.
 */
package com.velsalin.rolo.contact;

import java.io.Serializable;
import java.util.ArrayList;

public class WebsiteList implements Serializable{

    ArrayList<Website> websites = new ArrayList<Website>();

    public ArrayList<Website> getWebsites() {
        return websites;
    }

    public void setWebsites(ArrayList<Website> websites) {
        this.websites = websites;
    }
}
