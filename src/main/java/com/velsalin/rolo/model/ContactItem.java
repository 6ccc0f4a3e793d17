/*
 * A list row for one contact, sent between Android components as a Parcel. It holds a key, title,
 * photo and thumbnail urls, category, note and counts, plus selected, visible, favorite and
 * archived flags, tags and profile details. writeToParcel and the Parcel constructor must keep one
 * field order. Identity rests on key alone, since equals and hashCode both use only it. Several
 * getters derive values: getPhotoUrl and getThumbUrl fall back to other fields, getNameInitials
 * builds letters from title, and getColorCode turns key into a hex colour.
 */
package com.velsalin.rolo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactItem implements Parcelable{
	private String key;
	private String title;
	private String subtitle;
	private String summary;
	private String description;
	private String photoUrl;
	private String thumbUrl;
	private String category;
	private String note;
	private int count;
	private int rank;
	private String sortKey;

	/**
	 * Stays null until setTags is called; a null list is written and read back as null, so readers
	 * of getTags must handle null.
	 */
	ArrayList<String> tags = null;


	private boolean selected = false;
	private boolean visible = false;
	private boolean favorite = false;
	private boolean archived = false;
	private String alias = null;
	private String company;
	private String jobTitle;
	private String nickname;
	private String uuid;
	private boolean hasRoloProfile = false;
	private boolean roloConnection = false;
	private boolean fromPhonebook = false;
	private String profileName;


	public ContactItem() {
	}
	/**
	 * Mirrors writeToParcel field for field. The four single flags each arrive as their own
	 * one-element array, and the last three flags arrive packed in one three-element array; the
	 * array lengths here must match those written.
	 */
	public ContactItem(final Parcel in) {
		key = in.readString();
		title = in.readString();
		subtitle= in.readString();
		summary = in.readString();
		description = in .readString();
		category = in.readString();
		note = in.readString();
		count = in.readInt();
		rank = in.readInt();
		boolean [] flags = new boolean[1];
		in.readBooleanArray(flags);
		selected = flags[0];
		flags = new boolean[1];
		in.readBooleanArray(flags);
		visible = flags[0];
		flags = new boolean [1];
		in.readBooleanArray(flags);
		favorite = flags[0];		
		flags = new boolean[1];
		in.readBooleanArray(flags);
		archived = flags[0];
		photoUrl = in.readString();
		thumbUrl = in.readString();
		sortKey = in.readString();
		tags = in.createStringArrayList();
		alias = in.readString();
		company = in.readString();
		jobTitle = in.readString();
		nickname = in.readString();
		uuid = in.readString();
		// Index 0 is hasRoloProfile, 1 is roloConnection and 2 is fromPhonebook, the same order as
		// the array built in writeToParcel.
		flags = new boolean[3];
		in.readBooleanArray(flags);
		hasRoloProfile = flags[0];
		roloConnection = flags[1];
		fromPhonebook = flags[2];
		profileName = in.readString();
	}

	public void setRank(final int aRank) {
		rank = aRank;
	}

	public void setAlias(final String alias) {
		this.alias = alias;
	}


	public void setTags(final ArrayList<String> aTags) {
		tags = aTags;
	}

	public void setFavorite(final boolean isFlagged) {
		favorite = isFlagged;
	}
	public boolean isVisible() {
		return visible;
	}


	public void setCount(final int aCount) {
		count = aCount;
	}


	public void setPhotoUrl(final String anUrl) {
		photoUrl = anUrl;
	}

	public void setVisible(final boolean isVisible) {
		visible = isVisible;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public String getAlias() {

		return alias;
	}
	/**
	 * @param anUrl the thumbUrl to set
	 */
	public void setThumbUrl(final String anUrl) {
		thumbUrl = anUrl;
	}

	/**
	 * @param newValue the selected state to set
	 */
	public void setSelected(final boolean newValue) {
		selected = newValue;
	}

	public void setArchived(final boolean archived) {
		this.archived = archived;
	}


	/**
	 * @param aKey the sort key to set
	 */
	public void setSortKey(final String aKey) {
		sortKey = aKey;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public String getSortKey() {
		return sortKey;
	}


	/**
	 * @param title the title to set
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * @return the tags
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	public void setKey(final String aKey) {
		key = aKey;
	}


	public int getRank() {
		return rank;
	}


	public void setSubtitle(final String aSubtitle) {
		subtitle = aSubtitle;
	}

	public void setSummary(final String aSummary) {
		summary = aSummary;
	}


	/**
	 * Two items are equal only when both keys are non-null and equal; every other field is
	 * ignored, and an item with a null key equals no item. Because of the getClass check, an
	 * instance equals only instances of its exact class.
	 */
	@Override
	public boolean equals(final Object aRecord) {
		boolean isEqual = false;
		if (aRecord != null && getClass() == aRecord.getClass()) {
			final ContactItem record = (ContactItem)aRecord;
			if (key != null) {
				isEqual = (record.key != null && key.equals(record.key));
			}
		}
		return isEqual;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/** The first letters of the first two words of the contact's name, upper case; null without a name. */
	public String getNameInitials() {
		// A blank or null title gives null rather than an empty string.
		if (title == null || title.trim().length() == 0) {
			return null;
		}
		StringBuilder initials = new StringBuilder();
		// Splitting the trimmed title on runs of whitespace leaves no empty words, so charAt(0)
		// always exists. Only the first two words add a letter: "ada king lovelace" gives "AK" and
		// "cher" gives "C".
		for (String word : title.trim().split("\\s+")) {
			if (initials.length() < 2) {
				initials.append(Character.toUpperCase(word.charAt(0)));
			}
		}
		return initials.toString();
	}

	/** The contact's avatar colour (#RRGGBB), the palette's colour for its key. */
	public String getColorCode() {
		// Without a key there is nothing to derive a colour from, so null is returned.
		if (key == null) {
			return null;
		}
		// The mask keeps only the low 24 bits of the int from AvatarHelper.colorOf, dropping the
		// top byte, and the format pads to six upper-case hex digits: 0xFF0A33CC becomes
		// "#0A33CC".
		return String.format("#%06X", 0xFFFFFF & com.velsalin.rolo.ui.AvatarHelper.colorOf(key));
	}

	public void setDescription(final String aDescription) {
		description = aDescription;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal keys give equal hashes, and every null-key item hashes to
		// 0.
		return key == null ? 0 : key.hashCode();
	}

	public String getSubtitle() {
		return subtitle;
	}


	public void setCategory(final String aCategory) {
		category = aCategory;
	}


	/**
	 * @return the photo URL, or the summary when no photo URL is set
	 */
	public String getPhotoUrl() {
		return photoUrl == null ? summary : photoUrl;
	}

	public void setNote(final String aNote) {
		note = aNote;
	}

	/**
	 * @return the description when neither URL is set, otherwise the thumb URL
	 */
	public String getThumbUrl() {
		// When photoUrl is set but thumbUrl is not, the result is null, not description.
		return thumbUrl == null && photoUrl == null ? description : thumbUrl;
	}

	public String getCategory() {
		return category;
	}


	public String getNote() {
		return note;
	}


	public int getCount() {
		return count;
	}

	/**
	 * @return the archived
	 */
	public boolean isArchived() {
		return archived;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(final String company) {
		this.company = company;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(final String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(final String nickname) {
		this.nickname = nickname;
	}

	/** The Rolo user id of the contact's profile, when it has one. */
	public void setUuid(final String uuid) {
		this.uuid = uuid;
	}

	public boolean hasRoloProfile() {
		return hasRoloProfile;
	}

	public void setHasRoloProfile(final boolean hasRoloProfile) {
		this.hasRoloProfile = hasRoloProfile;
	}

	public boolean isRoloConnection() {
		return roloConnection;
	}

	public void setRoloConnection(final boolean roloConnection) {
		this.roloConnection = roloConnection;
	}

	/** The contact's own photo url. */
	public String getSummary() {
		return summary;
	}

	/** The local copy of the contact's photo. */
	public String getDescription() {
		return description;
	}

	/** The name on the contact's Rolo profile. */
	public void setProfileName(final String profileName) {
		this.profileName = profileName;
	}

	/** Set on contacts loaded straight from the phonebook rather than the app's database. */
	public void setFromPhonebook(final boolean fromPhonebook) {
		this.fromPhonebook = fromPhonebook;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The field order here is the contract with the Parcel constructor; a new field must go at
		// the same position in both.
		dest.writeString(key);
		dest.writeString(title);
		dest.writeString(subtitle);
		dest.writeString(summary);
		dest.writeString(description);
		dest.writeString(category);
		dest.writeString(note);
		dest.writeInt(count);
		dest.writeInt(rank);
		dest.writeBooleanArray(new boolean [] {selected});
		dest.writeBooleanArray(new boolean [] {visible});
		dest.writeBooleanArray(new boolean [] {favorite});
		dest.writeBooleanArray(new boolean [] {archived});
		dest.writeString(photoUrl);
		dest.writeString(thumbUrl);
		dest.writeString(sortKey);
		// writeStringList accepts a null list, and the constructor's createStringArrayList gives
		// it back as null.
		dest.writeStringList(tags);
		dest.writeString(alias);
		dest.writeString(company);
		dest.writeString(jobTitle);
		dest.writeString(nickname);
		dest.writeString(uuid);
		// The last three flags share one array: hasRoloProfile, roloConnection, fromPhonebook, in
		// that order.
		dest.writeBooleanArray(new boolean [] {hasRoloProfile, roloConnection, fromPhonebook});
		dest.writeString(profileName);
	}
	/**
	 * Creator used to rebuild ContactItem objects from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ContactItem> CREATOR
	= new Parcelable.Creator<ContactItem>() {

		@Override
		public ContactItem createFromParcel(final Parcel source) {
			return new ContactItem(source);
		}

		@Override
		public ContactItem[] newArray(final int size) {
			return new ContactItem[size];
		}
	};

}
