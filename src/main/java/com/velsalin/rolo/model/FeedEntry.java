package com.velsalin.rolo.model;

/**
 * One entry of the home feed, with the contact it is about.
 */
public class FeedEntry {

    private String contactId;
    private String displayName;
    private String photoPath;
    private String photoThumb;
    private String nameInitials;
    private boolean starred;
    private String colorCode;

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setPhotoThumb(String photoThumb) {
        this.photoThumb = photoThumb;
    }

    public void setNameInitials(String nameInitials) {
        this.nameInitials = nameInitials;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }
}

