/*
 * Gathers one profile's data into lists of sections, categories, groups, media items, notes, tags,
 * accounts and links, plus settings, a level and locked and dirty flags. mergeFrom folds a
 * ParsedProfileInfo into these lists. Sections are deduplicated by normalized identifier and
 * categories by title, with each repeat merged into the existing element, while the other lists
 * only grow. Lists stay null until their first add or set, so getters can return null. pruneGroups
 * trims the group list in place.
 */
package com.velsalin.rolo.model;

import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ProfileBundle  implements Serializable{

	ArrayList<Section> entries;
	ArrayList<Category> items;

	ArrayList<Object> extras;
	ArrayList<Section> backupEntries;
	private ArrayList<Contact> groups;
	private ArrayList<ContactEntry> mediaItems;
	private ArrayList<ContactRecord> notes;
	private ArrayList<PersonName> tags;
	private ArrayList<ContactDetail> accounts;
	private ArrayList<Identifier> links;
	private int level = 0;

	private boolean locked = false;
	private boolean dirty = false;
	private Attribute settings = null;

	/**
	 * Reduces the text to digits with Utilities.extractDigits, then passes that through
	 * Utilities.normalizeNumber. It is used on both sides of every identifier comparison, so
	 * stored and incoming identifiers go through the same reduction; null stays null.
	 */
	private String normalize(final String aText) {
		String value = aText;
		if (value != null) {			
			value = Utilities.extractDigits(value);
			value = Utilities.normalizeNumber(value);
		}
		return value;
	}

	public ProfileBundle() {
	}

	public ArrayList<Section> getEntries() {
		return entries;
	}


	public void setLevel(final int privacy) {
		level = privacy;
	}

	public void setSettings(final Attribute attribute) {
		settings = attribute;		
	}

	public void addItem(final Category item) {
		if (items == null) {
			items = new ArrayList<Category>();
		}
		items.add(item);
	}
	public void addEntry(final Section entry) {
		if (entries == null) {
			entries = new ArrayList<Section>();
		}
		entries.add(entry);
	}

	public void mergeFrom(final ParsedProfileInfo info) {
		if (info != null) {
			if (info.getAddress() != null) {
				setSettings(info.getAddress());
			}
			// The key set starts with the normalized identifiers already held, and add returns
			// false for a repeat. A duplicate, including one repeated within the incoming list, is
			// therefore merged into the first matching entry instead of being added. Each incoming
			// section is marked done either way.
			if (info.getEmails() != null && info.getEmails().size() > 0) {
				final HashSet<String> keys = new HashSet<String>(0);
				collectEntryKeys(keys);

				for (final Section entry :info.getEmails()) {
					entry.setDone(true);
					if (keys.add(normalize(entry.getIdentifier()))) {
						addEntry(entry);
					}
					else {
						mergeEntry(entry);
					}
				}
			}
			// Categories are matched by exact title here, but updateItem matches ignoring case, so
			// titles that differ only in case are both added as separate items. Each incoming
			// category is marked valid.
			if (info.getPhones() != null && info.getPhones().size() > 0) {
				final HashSet<String> keys = new HashSet<String>(0);
				collectItemKeys(keys);
				for (final Category item :info.getPhones()) {
					item.setValid(true);
					if (keys.add(item.getTitle())) {
						addItem(item);
					}
					else {
						updateItem(item);
					}					
				}
			}
			// Accounts, links, media items and notes are appended without any duplicate check.
			// Accounts and links are first marked primary, media items selected and notes
			// expanded.
			if (info.getLinks() != null && info.getLinks().size() > 0) {
				for (final ContactDetail account : info.getLinks()) {
					account.setPrimary(true);
					addAccount(account);
				}
			}
			if (info.getEvents() != null && info.getEvents().size() > 0) {
				for (final Identifier link : info.getEvents()) {
					link.setPrimary(true);
					addLink(link);
				}
			}
			if (info.getGroups() != null && info.getGroups().size() > 0) {
				for (final ContactEntry mediaItem : info.getGroups()) {
					mediaItem.setSelected(true);
					addMediaItem(mediaItem);
				}
			}
			if (info.getTags() != null && info.getTags().size() > 0) {
				for (final ContactRecord note : info.getTags()) {
					note.setExpanded(true);
					addNote(note);
				}
			}
		}
	}
	private void addNote(final ContactRecord aRecord) {
		if (notes == null) {
			notes = new ArrayList<ContactRecord>();
		}
		notes.add(aRecord);
	}
	private void addAccount(final ContactDetail account) {
		if (accounts == null) {
			accounts = new ArrayList<ContactDetail>();
		}
		accounts.add(account);


	}


	private void addLink(final Identifier link) {
		if (links == null) {
			links = new ArrayList<Identifier>();
		}
		links.add(link);
	}


	private void addMediaItem(final ContactEntry mediaItem) {
		if (mediaItems == null) {
			mediaItems = new ArrayList<ContactEntry>();
		}
		mediaItems.add(mediaItem);
	}

	/**
	 * Seeds the key set with the normalized identifier of every current entry; with no entries the
	 * set stays empty.
	 */
	private void collectEntryKeys(final HashSet<String> keys) {
		if (entries != null && entries.size() > 0) { 
			for (final Section entry: entries) {
				keys.add(normalize(entry.getIdentifier()));
			}
		}
	}
	private void collectItemKeys(final HashSet<String> keys) {
		if (items != null && items.size() > 0) {
			for (final Category item : items) {
				keys.add(item.getTitle());
			}
		}
	}



	public void setEntries(final ArrayList<Section> entries2) {
		entries = entries2;		
	}

	public void setLocked(final boolean b) {
		locked = b;		
	}


	public ArrayList<Category> getItems() {
		return items;
	}
	/**
	 * Adds anItem as a child of the first category whose title matches ignoring case; with no
	 * match it is not stored anywhere. items must be non-null, which mergeFrom ensures because it
	 * calls this only after the title is already in the key set.
	 */
	public void updateItem(final Category anItem) {
		final String label = anItem.getTitle();		
		for (final Category category : items) {
			if (category.getTitle() != null && category.getTitle().equalsIgnoreCase(label)) {
				category.addChild(anItem);
				break;
			}
		}

	}
	/**
	 * Finds the first entry whose normalized identifier equals that of anEntry, treating two nulls
	 * as equal, and adds anEntry as its child. entries must be non-null.
	 */
	public void mergeEntry(final Section anEntry) {		
		final String email = normalize(anEntry.getIdentifier());		
		for (final Section anEntry2 : entries) {
			final String key2 = normalize(anEntry2.getIdentifier());
			if (key2 == null ? email == null : key2.equals(email)) {
				if (anEntry.getIdentifier() != null) {					
					// Keeps the longer identifier: when anEntry's identifier is longer after
					// Utilities.stripPhoneFormatting, it replaces the existing entry's identifier
					// before the child is added.
					if (Utilities.stripPhoneFormatting(anEntry.getIdentifier()).length() > Utilities.stripPhoneFormatting(anEntry2.getIdentifier()).length()) {						
						anEntry2.setIdentifier(anEntry.getIdentifier());
					}
				}
				anEntry2.addChild(anEntry);				
				break;
			}
		}
	}

	public void setItems(final ArrayList<Category> items2) {
		items = items2;		
	}


	public void setDirty(final boolean aState) {
		dirty = aState;		
	}

	public ArrayList<Section> getBackupEntries() {
		return backupEntries;
	}
	public void setExtras(final ArrayList<Object> aList) {
		extras = aList;		
	}


	public ArrayList<ContactRecord> getNotes() {
		return notes;
	}

	public void setBackupEntries(final ArrayList<Section> anArrayList) {
		backupEntries = anArrayList;		
	}

	public ArrayList<Identifier> getLinks() {
		return links;
	}


	/**
	 * @param groups the groups to set
	 */
	public void setGroups(final ArrayList<Contact> groups) {
		this.groups = groups;
	}


	/**
	 * @return the mediaItems
	 */
	public ArrayList<ContactEntry> getMediaItems() {
		return mediaItems;
	}

	public void setMediaItems(final ArrayList<ContactEntry> anArrayList) {
		mediaItems = anArrayList;		
	}

	public ArrayList<ContactDetail> getAccounts() {
		return accounts;
	}


	/**
	 * @param aList the notes to set
	 */
	public void setNotes(final ArrayList<ContactRecord> aList) {
		notes = aList;
	}


	/**
	 * @return the tags
	 */
	public ArrayList<PersonName> getTags() {
		return tags;
	}


	/**
	 * @param tags the tags to set
	 */
	public void setTags(final ArrayList<PersonName> tags) {
		this.tags = tags;
	}


	public ArrayList<Contact> getGroups() {
		return groups;
	}


	/**
	 * @param aList the links to set
	 */
	public void setLinks(final ArrayList<Identifier> aList) {
		links = aList;		
	}


	/**
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}


	/**
	 * @param aList the accounts to set
	 */
	public void setAccounts(final ArrayList<ContactDetail> aList) {
		accounts = aList;		
	}


	public boolean isLocked() {
		return locked;
	}

	public boolean isDirty() {
		return dirty;
	}

	
	/**Keeps only the groups whose name equals Constants2.birthdayLabel and removes the rest.
	 */
	public void pruneGroups() {
		// Removes through the iterator, which lets the list shrink during the walk. The name
		// comparison ignores case, and a group with a null first name is removed.
		if (getGroups() != null && getGroups().size() > 0) {
			final Iterator<Contact> iterator = getGroups().iterator();
			while(iterator.hasNext()) {
				final Contact group =iterator.next();
				if(group.getFirstName() == null || !group.getFirstName().equalsIgnoreCase(Constants2.birthdayLabel)) {
					iterator.remove();
				}					
			}
		}
	}
	
	public Attribute getSettings() {
		return settings;
	}
}
