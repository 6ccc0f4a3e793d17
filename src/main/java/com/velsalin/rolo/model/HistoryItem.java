package com.velsalin.rolo.model;

import java.util.ArrayList;

/**
 * One row of the call/message history list, with the contact shown on it and the rows grouped under it.
 */
public class HistoryItem {

    private String contactId;
    private String displayName;
    private String photoPath;
    private String photoThumb;
    private String nameInitials;
    private boolean starred;
    private String colorCode;
    private ArrayList<HistoryItem> groupedItems;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoThumb() {
        return photoThumb;
    }

    public void setPhotoThumb(String photoThumb) {
        this.photoThumb = photoThumb;
    }

    public String getNameInitials() {
        return nameInitials;
    }

    public void setNameInitials(String nameInitials) {
        this.nameInitials = nameInitials;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public String getColorCode() {
        return colorCode;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public ArrayList<HistoryItem> getGroupedItems() {
        return groupedItems;
    }

    public void setGroupedItems(ArrayList<HistoryItem> groupedItems) {
        this.groupedItems = groupedItems;
    }
}

