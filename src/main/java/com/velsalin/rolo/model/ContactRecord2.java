/*
 * A contact record that can be passed through an Android Parcel. It holds ids, timestamps,
 * nickname, number, email, two counters, a pinned flag, an avatar URI, an unread count,
 * visibility, a sort key, a lookup key, a row index and a source string. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, because a Parcel is read back
 * strictly in the order it was written. CREATOR connects the two for the platform.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactRecord2 extends ContactItem  implements Parcelable  {

	private long id;
	private long lastModified;
	private long createdTime;
	private long lastSync;
	
	private String nickname;
	private String number;
	private String email;
	
	private int rank2;
	
	private int count2;
	
	private boolean pinned = false;
	private String avatarUri;
	/**
	 * unreadCount and rowIndex start at -1, and sortKey2 starts as the text "-1", until they are
	 * set. visible2 holds only 1 or 0 and is written only by the boolean constructor and
	 * setVisible2.
	 */
	private int unreadCount = -1;
	private int visible2 = 0;

    private String sortKey2 = "-1";
    private int rowIndex = -1;
    private String lookupKey = null;
	
	private String source;
	
	public ContactRecord2() {
	}
	/**
	 * Fills only id, number, nickname, visibility and sort key; every other field keeps its
	 * default. A null sortKey replaces the "-1" default with null.
	 */
	public ContactRecord2(long id, String number, String nickname, boolean visible2, String sortKey) {
        this.id = id;
        this.number = number;
        this.nickname = nickname;
        this.visible2 = visible2 ? 1 : 0;
        this.sortKey2 = sortKey;
    }

	/**
	 * Reads four longs, then three strings, two ints, the pinned array, the avatar string, two
	 * ints and three strings, matching writeToParcel step for step. A field added to one method
	 * must go at the same position in the other, or every later read gets the wrong value.
	 */
	public ContactRecord2(Parcel p) {
        this.id = p.readLong();
        this.lastModified = p.readLong();
        this.createdTime = p.readLong();
        this.lastSync = p.readLong();
        this.nickname = p.readString();
        this.number = p.readString();
        this.email = p.readString();
        this.rank2 = p.readInt();
        this.count2 = p.readInt();
		// pinned is stored as a one-element boolean array, so reading it needs an array already
		// sized to length 1 to fill.
		boolean[] all = new boolean[1];
		p.readBooleanArray(all);
		this.pinned = all[0];
        this.avatarUri = p.readString();
        this.unreadCount = p.readInt();
        this.visible2 = p.readInt();
        this.sortKey2 = p.readString();
        this.lookupKey = p.readString();
        this.rowIndex = p.readInt();
        this.source = p.readString();
	}
	
	public String getSortKey2() {
        return sortKey2;
    }
    public int getRowIndex() {
        return rowIndex;
    }
    public String getLookupKey() {
		return lookupKey;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel d, int arg1) {
		d.writeLong(this.id);
		d.writeLong(this.lastModified);
		d.writeLong(this.createdTime);
		d.writeLong(this.lastSync);
		d.writeString(this.nickname);
		d.writeString(this.number);
		d.writeString(this.email);
		
		d.writeInt(this.rank2);
		d.writeInt(this.count2);
		
		// The flag is wrapped in a one-element array so that it matches readBooleanArray in the
		// Parcel constructor.
		boolean[] all = new boolean[1];
		all[0] = this.pinned;
		d.writeBooleanArray(all);
		d.writeString(this.avatarUri);
		d.writeInt(this.unreadCount);
		d.writeInt(this.visible2);
		d.writeString(this.sortKey2);
		d.writeString(this.lookupKey);
		d.writeInt(this.rowIndex);
		d.writeString(this.source);
	}
	
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
	public void setVisible2(boolean visible) {
		this.visible2 = visible ? 1 : 0;
	}
	public void setSource(String src) {
		this.source = src;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setSortKey2(String sortKey) {
		this.sortKey2 = sortKey;
	}
	
	public String getSource() {
		return source;
	}
	
	public void setAvatarUri(String uri) {
		this.avatarUri = uri;
	}
	public long getId() {
        return id;
    }
	public void setLookupKey(String key) {
		this.lookupKey = key;
	}
	public long getLastModified() {
        return lastModified;
    }
	public String getNickname() {
        return nickname;
    }
	public String getNumber() {
        return number;
    }
	public String getEmail() {
        return email;
    }
	public int getUnreadCount() {
		return unreadCount;
	}
	public String getAvatarUri() {
		return avatarUri;
	}
	
	public boolean isPinned() {
		return pinned;
	}
	
	/**
	 * Returns true only when visible2 is 1, so a record whose visibility was never set keeps 0 and
	 * reads as hidden.
	 */
	public boolean isVisible2() {
		return visible2 == 1;
	}
	
	/**
	 * The platform rebuilds records from a Parcel through this object, which delegates to the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<ContactRecord2> CREATOR = new Parcelable.Creator<ContactRecord2>() {
		public ContactRecord2 createFromParcel(Parcel in) {
			return new ContactRecord2(in);
		}

		public ContactRecord2[] newArray(int size) {
			return new ContactRecord2[size];
		}
	};
}
