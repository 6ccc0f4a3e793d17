/*
 * Carries one conversation's display and bookkeeping data and moves it between Android components
 * as a Parcel. Setters and getters store and return fields directly. The only setter that changes
 * its input is setMark, which stores null when Utilities.isEmpty2 reports the text empty. The
 * Parcel constructor and writeToParcel read and write the same twenty-five fields in the same
 * order, so both must change together when a field is added, moved or retyped. isActive and
 * isClosed derive two flags from kind alone.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ConversationInfo implements Parcelable {

    private long id;
    private long createdAt;
    private String title;
    private String subtitle;
    /**
     * The element type must offer a CREATOR, since the Parcel constructor rebuilds this list with
     * ContactItem.CREATOR.
     */
    private ArrayList<ContactItem> items;
    private ArrayList<String> tags;
    private int count;
    /**
     * Starts at -2 rather than 0, so an instance built with the no-argument constructor reports -2
     * until setStatus is called; the Parcel path overwrites it with whatever was written.
     */
    private int status = -2;
    private long lastUpdated;
    private long lastRead;
    private long lastSent;
    private long lastSeen;
    private long lastModified;
    private String summary;
    private String preview;
    private int unreadCount = 0;
    private int readCount = 0;
    private String photoUrl;
    private int kind = 0;
    private int level = 0;
    /**
     * Holds null or a value that passed the isEmpty2 check in setMark; the Parcel constructor
     * assigns the read string directly, so a value arriving that way skips that check.
     */
    private String mark = null;
    private String avatar;
    private int version;
    private int priority = 0;
    private String caption = null;


    public int getPriority() {
        return priority;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getItems and in what writeToParcel writes.
     */
    public void setItems(ArrayList<ContactItem> items) {
        this.items = items;
    }

    public long getId() {
        return id;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public int getLevel() {
        return level;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    /**
     * Returning 0 declares that the written data holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getKind() {
        return kind;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public void setLastRead(long lastRead) {
        this.lastRead = lastRead;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setLastSent(long lastSent) {
        this.lastSent = lastSent;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getSummary() {
        return summary;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setMark(String mark) {
        // Normalises empty input to null, so getMark callers can test for null alone; what counts
        // as empty is whatever isEmpty2 decides.
        this.mark = Utilities.isEmpty2(mark)?null:mark;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getLastRead() {
        return lastRead;
    }

    public long getLastSent() {
        return lastSent;
    }

    public int getCount() {
        return count;
    }

    public int getStatus() {
        return status;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this object and
     * what writeToParcel later writes.
     */
    public ArrayList<ContactItem> getItems() {
        return items;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    /**
     * True for kind 1 or 3; kind 2 and the default 0 give false. Kind 3 is both active and closed,
     * since isClosed also accepts it.
     */
    public boolean isActive() {
        return kind == 3 || (kind == 1);
    }

    /**
     * True for kind 2 or 3. For example, kind 1 is active but not closed, and kind 0 is neither.
     */
    public boolean isClosed() {
        return kind == 3 || kind == 2;
    }

    public String getAvatar() {
        return avatar;
    }

    /**
     * The Parcel framework uses this to rebuild instances; createFromParcel delegates to the
     * Parcel constructor, and newArray only allocates an empty array.
     */
    public static final Creator<ConversationInfo> CREATOR = new Creator<ConversationInfo>() {
        @Override
        public ConversationInfo createFromParcel(Parcel in) {
            return new ConversationInfo(in);
        }

        @Override
        public ConversationInfo[] newArray(int size) {
            return new ConversationInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reading any slot out of order
     * shifts every later value; for example, swapping two long reads silently exchanges two
     * timestamps, and reading a string where an int was written misaligns the rest.
     */
    public ConversationInfo(Parcel in) {
        id = in.readLong();
        createdAt = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        // Rebuilds the list with ContactItem.CREATOR to match writeTypedList below; a null list
        // written there comes back as null.
        items = in.createTypedArrayList(ContactItem.CREATOR);
        tags = in.createStringArrayList();
        count = in.readInt();
        status = in.readInt();
        lastUpdated = in.readLong();
        lastRead = in.readLong();
        lastSent = in.readLong();
        lastSeen = in.readLong();
        lastModified = in.readLong();
        summary = in.readString();
        preview = in.readString();
        unreadCount = in.readInt();
        readCount = in.readInt();
        photoUrl = in.readString();
        kind = in.readInt();
        level = in.readInt();
        mark = in.readString();
        avatar = in.readString();
        version = in.readInt();
        priority = in.readInt();
        caption = in.readString();
    }

    /**
     * Leaves status at -2, the counters, kind, level and priority at 0, and every string and list
     * null.
     */
    public ConversationInfo() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(createdAt);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeTypedList(items);
        dest.writeStringList(tags);
        dest.writeInt(count);
        dest.writeInt(status);
        dest.writeLong(lastUpdated);
        dest.writeLong(lastRead);
        dest.writeLong(lastSent);
        dest.writeLong(lastSeen);
        dest.writeLong(lastModified);
        dest.writeString(summary);
        dest.writeString(preview);
        dest.writeInt(unreadCount);
        dest.writeInt(readCount);
        dest.writeString(photoUrl);
        dest.writeInt(kind);
        dest.writeInt(level);
        dest.writeString(mark);
        dest.writeString(avatar);
        dest.writeInt(version);
        dest.writeInt(priority);
        dest.writeString(caption);
    }

    public int getVersion() {
        return version;
    }

    public String getCaption() {
        return caption;
    }

    public String getMark() {
        return mark;
    }
}
