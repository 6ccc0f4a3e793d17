/*
 * Extends ContactItem with a caption, timestamps, a pinned flag, a status and a list of nested
 * child items, and carries all of it across Android Parcels. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, after the superclass's own part. CREATOR
 * rebuilds each child the same way, so a whole tree of items travels in one parcel.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.calllog.CallType;

import java.util.ArrayList;

public class ProfileItem extends ContactItem implements Parcelable {

    private String caption;
    private long timestamp;
    private boolean pinned = false;

    private ArrayList<ProfileItem> children;

    // not written to the parcel
    private CallType owner;

    private long createdAt;
    private long updatedAt;
    private long seenAt;

    /**
     * Stays -1 unless setStatus or a parcel supplies another value.
     */
    private int status = -1;

    public ProfileItem() {
    }

    /**
     * super(p) must run first because ContactItem's fields come first in the parcel. Any field
     * added here needs a matching write at the same position in writeToParcel; otherwise every
     * later value is read from the wrong bytes.
     */
    public ProfileItem(Parcel p) {
        super(p);
        caption = p.readString();
        timestamp = p.readLong();
        // Any non-zero byte reads back as true.
        pinned = (p.readByte() != 0);
        // Uses CREATOR recursively for each child. A null list written by writeTypedList comes
        // back as null, not as an empty list.
        children = p.createTypedArrayList(CREATOR);
        createdAt = p.readLong();
        updatedAt = p.readLong();
        seenAt = p.readLong();
        status = p.readInt();
    }

    public void setTimestamp(long time) {
        timestamp = time;
    }

    public void setOwner(CallType user) {
        this.owner = user;
    }


    public void setCreatedAt(long value) {
        this.createdAt = value;
    }

    public void setChildren(ArrayList<ProfileItem> value) {
        this.children = value;
    }

    public void setStatus(int st) {
        this.status = st;
    }

    public void setSeenAt(long time) {
        this.seenAt = time;
    }

    public void setUpdatedAt(long value) {
        this.updatedAt = value;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public void setCaption(String label) {
        caption = label;
    }

    public ArrayList<ProfileItem> getChildren() {
        return children;
    }

    public String getCaption() {
        return caption;
    }

    public CallType getOwner() {
        return owner;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public long getCreatedAt() {
        return createdAt;
    }

    public long getSeenAt() {
        return seenAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(caption);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeTypedList(children);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeLong(seenAt);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<ProfileItem> CREATOR = new Parcelable.Creator<ProfileItem>() {
        @Override
        public ProfileItem createFromParcel(Parcel in) {
            return new ProfileItem(in);
        }

        @Override
        public ProfileItem[] newArray(int size) {
            return new ProfileItem[size];
        }
    };

    public int getStatus() {
        return status;
    }
}
