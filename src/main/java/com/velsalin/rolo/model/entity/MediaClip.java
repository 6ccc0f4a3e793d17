/*
 * Describes a media clip by title, artist, duration, timestamp, file path, width and height,
 * thumbnail, rotation, quality and bitrate, and moves it between Android components as a Parcel.
 * The private Parcel constructor, reached through CREATOR, and writeToParcel both handle all
 * eleven fields in declaration order, so a new field must take the same slot in both. Setters and
 * getters store and return values unchanged.
 */
package com.velsalin.rolo.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaClip implements Parcelable {
    private String title;
    /**
     * duration is an int while timestamp is a long, and the Parcel methods use readInt/writeInt
     * and readLong/writeLong to match. Changing either type means updating both methods.
     */
    private int duration;
    private String artist;
    private long timestamp;
    private String path;
    private int width;
    private int height;
    private String thumbnail;
    private int rotation;
    private int quality;
    private int bitrate;

    /**
     * Leaves every string null and every number 0.
     */
    public MediaClip() {
    }

    /**
     * Reads fields in declaration order, which is the order writeToParcel writes them; a mismatch
     * would shift every later value.
     */
    private MediaClip(Parcel in) {
        title = in.readString();
        duration = in.readInt();
        artist = in.readString();
        timestamp = in.readLong();
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        thumbnail = in.readString();
        rotation = in.readInt();
        quality = in.readInt();
        bitrate = in.readInt();
    }

    public String getTitle() {
        return title;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDuration() {
        return duration;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getWidth() {
        return width;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getHeight() {
        return height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRotation() {
        return rotation;
    }

    public int getQuality() {
        return quality;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * The Parcel framework uses this to rebuild instances. Since the Parcel constructor is
     * private, this is the only outside route to it.
     */
    public static final Creator<MediaClip> CREATOR = new Creator<MediaClip>() {
        @Override
        public MediaClip createFromParcel(Parcel in) {
            return new MediaClip(in);
        }

        @Override
        public MediaClip[] newArray(int size) {
            return new MediaClip[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(duration);
        dest.writeString(artist);
        dest.writeLong(timestamp);
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(thumbnail);
        dest.writeInt(rotation);
        dest.writeInt(quality);
        dest.writeInt(bitrate);
    }
}
