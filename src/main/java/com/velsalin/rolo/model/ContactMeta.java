/*
 * Serializable holder for a contact's label, number, title, nickname and organization, its
 * blocked, visible and starred flags, last-seen and last-contacted times, a rank and a list of
 * attachment messages. A new instance starts visible, not blocked and not starred, with both times
 * at 0.
 */
package com.velsalin.rolo.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactMeta implements Serializable {

    private String label, number, title, nickname, organization;
    private boolean blocked = false, visible = true, starred = false;
    private long lastSeen = 0, lastContacted = 0;

    /**
     * Defaults to 0 until setRank is called.
     */
    private int rank;
    /**
     * Exposed only through the getter, which hands back the list itself.
     */
    private ArrayList<IpMessage> attachments;

    public ArrayList<IpMessage> getAttachments() {
        return attachments;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLastContacted(long lastContacted) {
        this.lastContacted = lastContacted;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }


    public void setTitle(String title) {
        this.title = title;
    }


    public void setVisible(boolean visible) {
        this.visible = visible;
    }


    public boolean isBlocked() {
        return blocked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isStarred() {
        return starred;
    }


    public String getNumber() {
        return number;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
