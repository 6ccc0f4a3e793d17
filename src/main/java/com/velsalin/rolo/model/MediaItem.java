/*
 * Describes one media entry by type, name, size, index, timestamp, duration, flags and file path,
 * and passes it between Android components as a Parcel. The Parcel constructor and writeToParcel
 * handle the eight fields in one fixed order, and both must keep that order.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable {

    private int type;
    private String name;
    private int size;
    private int index;
    private long timestamp;
    private long duration;
    private int flags;
    private String path;

    public MediaItem() {
    }

    /**
     * Sets only type, size, flags and timestamp, going through the setters. Name and path stay
     * null, and index and duration stay 0.
     */
    public MediaItem(int type, int size, int flags, long timestamp) {
        setType(type);
        setSize(size);
        setFlags(flags);
        setTimestamp(timestamp);
    }

    /**
     * Must read in the same order writeToParcel writes: type, name, size, index, timestamp,
     * duration, flags, path.
     */
    public MediaItem(Parcel in) {
        type = in.readInt();
        name = in.readString();
        size = in.readInt();
        index = in.readInt();
        timestamp = in.readLong();
        duration = in.readLong();
        flags = in.readInt();
        path = in.readString();
    }

    public String getPath() {
        return path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSize() {
        return size;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFlags() {
        return flags;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeInt(index);
        dest.writeLong(timestamp);
        dest.writeLong(duration);
        dest.writeInt(this.flags);
        dest.writeString(path);
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

}
