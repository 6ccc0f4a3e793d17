/*
 * Keeps the app's contacts in memory as a lazily created singleton. It holds a contact list sorted
 * by ContactNameComparator, a key-to-contact map, and phone-number-variation maps that resolve
 * numbers to contacts, plus profile and uuid mappings supplied from outside. loadCache builds
 * everything, either from the phonebook through ContactSyncer or from ContactStore depending on
 * AppPreferences.getSystemSetup(), and must run before getContactByNumber and updateCache do any
 * work; updateCache then applies changes made since lastUpdateTime. After loads and refreshes,
 * markRoloUsers uses profileMapping and connections from ConnectionsDb to set uuid, photo and
 * connection data on contacts, and registered LifecycleListener objects are called through the
 * notify methods. A read/write lock guards swaps and edits of the main collections, while several
 * getters and lookups read fields without it.
 */
package com.velsalin.rolo.contacts;

import android.content.Context;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FeatureFlags;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.homefeed.HomeFeedManager;
import com.velsalin.rolo.model.ContactCard;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactNameComparator;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.entity.ContactDetails;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.util.KeywordLookup;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**Caches contacts in memory. Has mapping for contact id->connection/invitation
 * 
 */
public class ContactCache {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static ContactCache instance;
	private static Context appContext;
	
	/**
	 * Maps contact key to ContactItem. In loadCache's database branch the list is sorted before
	 * the map is filled, so iteration follows name order; in the phonebook branch the map is
	 * filled first, so it follows load order.
	 */
	private LinkedHashMap<String, ContactItem> contactMap = null;
	/**
	 * Holds the same items as contactMap's values and is re-sorted with ContactNameComparator
	 * after every insertion in loadCache, addContact and updateCache.
	 */
	ArrayList<ContactItem> contacts = null;
	/**
	 * Reloaded from ContactStore.loadContactIds after each load, add, removal and update.
	 */
	ArrayList<String> contactIds = null;
	/**
	 * Keyed by phone-number variation; each MessageSummary carries a number in its title and the
	 * ContactItem in its message, and findContact reads both.
	 */
	private HashMap<String, MessageSummary> phoneEntries = new HashMap<String, MessageSummary>();
	/**
	 * Second number lookup, searched by getContactByNumber only when phoneEntries has no match;
	 * replaced as a whole by reloadSecondaryCache and patched by updateCache.
	 */
	private HashMap<String, MessageSummary> secondaryEntries = new HashMap<String, MessageSummary>();
	/**
	 * Each card's isStarred flag decides which name is used: getName when false, getFallbackName
	 * when true. While null, every lookup here returns null or false.
	 */
	private HashMap<String, ContactCard> profileMapping = null;//key is contact id
	/**
	 * Each value is checked with instanceof ArrayList before casting, and any other value is
	 * skipped. The first card of a list supplies the phone for feature checks, and getEmail of
	 * each card gives a contact id.
	 */
	private HashMap<String, Object> uuidMapping = null;//key is uuid, value is a list of ContactCard objs
	
	/**
	 * Set under the write lock by setCurrentContact, but the field is public, so direct writes
	 * bypass the lock.
	 */
	public ContactItem currentContact = null;
	public ParsedProfileInfo currentUser = null;
	public ContactItem lastContact = null;
	//locks over the caches
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Exposed so callers can hold it across several reads; in this class only copyContactMap takes
     * it.
     */
    public final Lock readLock  = rwLock.readLock();
    /**
     * Taken by the setters, loadCache, addContact, removeContact and updateCache.
     */
    private final Lock writeLock = rwLock.writeLock();
    //true once the cache has been loaded
    private boolean initialized = false;
    /**
     * Caches a Section list per contact key, filled by setCtcLinks. Entries are dropped when a
     * contact changes, through removeLinksFor or invalidateLinks, so callers must rebuild them. No
     * lock guards this map.
     */
    private HashMap<String, ArrayList<Section>> ctcLinks = new HashMap<String, ArrayList<Section>>();
    /**
     * Created on the first addListener call. It is a set, so a listener added twice is still
     * called once. Every access goes through listenersLock.
     */
    private HashSet<LifecycleListener> listeners;
    private final Object listenersLock = new Object();

	/**
	 * Becomes true only after loadCache takes the database branch and calls populateVtTable.
	 */
	private boolean dbLoaded = false;
	/**
	 * Start point passed to the ContactStore change queries in updateCache. It is set when a
	 * database load finishes and after each database-branch update.
	 */
	private long lastUpdateTime;
	
    /**
     * Tries the variations in order and returns the first cached contact whose entry has no title,
     * or whose title matches number under Utilities.isSameNumber with the "simple" option. Entries
     * with a null message do not end the search. Example: codes [a, b], where a's entry holds
     * another number and b's matches, returns b's contact; if neither matches, the result is null.
     */
    private ContactItem findContact(ArrayList<String> codes, HashMap<String, MessageSummary> entries, 
    		String number) {
    	for (String code : codes) {
    		if (entries.get(code) != null){
    			ContactItem ctcitem = entries.get(code).getMessage();
    			if (entries.get(code).getTitle() == null || Utilities.isSameNumber(number, 
    					entries.get(code).getTitle(), new String[] {"simple"})){
    				if (ctcitem != null) return ctcitem;
    			}
    		}
    	}
    	return null;
    }

	/**
	 * Does nothing, and the context is ignored; field initializers set up the empty state and
	 * loadCache fills it.
	 */
	protected ContactCache(Context context) {
	}
	
	/**
	 * Copies only display fields, so the object already in contacts keeps its identity and
	 * position. Its key, photo URL and connection flags stay as they were.
	 */
	private void copyContactFields(ContactItem toItem, ContactItem fromItem) {
		toItem.setTitle(fromItem.getTitle());
		toItem.setSortKey(fromItem.getSortKey());
		toItem.setCompany(fromItem.getCompany());
		toItem.setJobTitle(fromItem.getJobTitle());
		toItem.setSummary(fromItem.getSummary());
		toItem.setThumbUrl(fromItem.getThumbUrl());
		toItem.setNickname(fromItem.getNickname());
	}

	/**
	 * Either argument may be null. Links are dropped for added or edited contacts as well as
	 * deleted ones, because their numbers may have changed.
	 */
	private void removeLinksFor(ArrayList<ContactItem> deleted, 
			ArrayList<ContactItem> added) {
		if (deleted != null) {
			for(ContactItem item : deleted){
				ctcLinks.remove(item.getKey());
			}
		}
		if (added != null) {
			for(ContactItem item : added){
				ctcLinks.remove(item.getKey());
			}
		}
	}

	/**Set the ctc with profile and photo
	 * @param item
	 * @param connectedIds
	 * @return true if the item has a profile mapping with an accepted connection and is not yet marked as a Rolo connection
	 */
	private boolean applyProfileLink(ContactItem item, Set<String> connectedIds) {
		// Needs both a key and a loaded profileMapping. The uuid and profile flag are set even for
		// starred cards. The photo is copied only when the card name is among connectedIds and
		// findPhoto returns credentials with a non-empty region, which becomes the photo URL, with
		// the password as the thumb URL.
		if (item.getKey() != null && profileMapping != null) {
			if (profileMapping.containsKey(item.getKey())) {
				ContactCard card = profileMapping.get(item.getKey());
				item.setHasRoloProfile(!card.isStarred());
				item.setUuid(card.getName());
				if (!Utilities.isEmpty(card.getName())){
					if (connectedIds.contains(card.getName())) {
						Credentials cred = ProfileDbManager.getInstance().findPhoto(card.getName());
						if (cred != null && !Utilities.isEmpty(cred.getRegion())) {
							item.setPhotoUrl(cred.getRegion());
							item.setThumbUrl(cred.getPassword());
							item.setProfileName(card.getAlias());
						}
					}
				}
				// The result is true only if the item is not yet flagged as a connection; the
				// caller then sets the flag, so a second pass over the same item returns false. No
				// path here clears the flag.
				if (!item.isRoloConnection() && connectedIds.contains(card.getName())) return true;
			}
		}
		return false;	
	}

	/**
	 * Marks the given items and then calls onStart2 on every listener, even when the list is
	 * empty.
	 */
	private void updateContacts(ArrayList<ContactItem> itemList) {
		markRoloUsers(itemList);
		notifyListenersChanged();
	}

	/**
	 * See if the current contacts are in the connection list, if so, 
	 * mark them as Rolo connections.
	 * @param contacts
	 */
	private void markRoloUsersForFreqList(ArrayList<GroupedContact> contacts) {
		// Same as markRoloUsers, but for GroupedContact items, which applyProfileLink accepts as
		// ContactItem.
		if (profileMapping == null) {
			Utilities.log(5, "(markTheRoloUserForFreqList)Marking Rolo user : Failed ---> contactIdToProfileMapping IS NULL");
			return;
		}
		// The peer ids of connections returned by this status query form the set that decides who
		// gets photos and the connection flag.
		ArrayList<Connection> connections = ConnectionsDb.getInstance().queryConnections(" status = 5");
		Set<String> connectedIds = new HashSet<String>();
		for(Connection ctn: connections) {									
			connectedIds.add(ctn.getPeerId());
		}
		for (ContactItem item: contacts) {
			if (applyProfileLink(item, connectedIds)) {
				item.setRoloConnection(true);	
			}
		}
	}
	/**
	 * See if the current contacts are in the connection list, if so, 
	 * mark them as Rolo connections.
	 * @param contacts
	 */
	private void markRoloUsers(ArrayList<ContactItem> contacts) {
		// Needs profileMapping to be set first. A null mapping only logs a message, and the
		// contacts keep their current flags.
		if (profileMapping == null) {
			Utilities.log(5, "Marking Rolo user : Failed ---> contactIdToProfileMapping IS NULL");
			return;
		}
		ArrayList<Connection> connections = ConnectionsDb.getInstance().queryConnections(" status = 5");
		Set<String> connectedIds = new HashSet<String>();
		for(Connection ctn: connections) {									
			connectedIds.add(ctn.getPeerId());
		}
		for (ContactItem item: contacts) {
			if (applyProfileLink(item, connectedIds)) {
				item.setRoloConnection(true);	
			}
		}
	}



	public static ContactCache getInstance(){
		// Only the first call constructs the instance; the application context is fetched again on
		// every call.
		if (instance == null)
			instance = new ContactCache(ApplicationNekt.getAppContext());
		appContext = ApplicationNekt.getAppContext();
		return instance;
	}

	
	/**
	 * Resolves the uuid to contact ids through uuidMapping and clears each contact's photo and
	 * thumb URLs. The next markRoloUsers sets them again only if the uuid is still connected and
	 * has a photo. Returns null when the uuid maps to no ids; ids missing from contactMap are
	 * logged and skipped.
	 */
	private ArrayList<ContactItem> refreshContactsForUuid(String uuid) {
		ArrayList<String> linkedContactIds = getContactIdsForUuid(uuid);
		if (linkedContactIds == null || linkedContactIds.size() == 0) {
			Utilities.log(5, "Thre's no uuid-->Contact map : refreshContactCacheOnConnectionOrProfileChange");
			return null;
		}
		ArrayList<ContactItem> returnItems = new ArrayList<ContactItem>();
		for(String id : linkedContactIds) {
			ContactItem item = getContactById(id);
			if (item != null) {
				//reset profile
				item.setPhotoUrl(null);
				item.setThumbUrl(null);
				returnItems.add(item);
			} else {
				Utilities.log(5, "refreshContactCacheOnConnectionOrProfileChange: Cache Data is null for contact id " + id);
			}
		}
		return returnItems;
	}
	
	/**Checks if the contact is the self contact.
	 * @param uuid
	 * @return
	 */
	private boolean isSelfContact(String uuid) {
		// The argument is used as a contact id in profileMapping. getNonRoloUuid returns a
		// fallback name only for starred cards, and that name is compared case-insensitively with
		// Utilities.getSelfContactId().
		if (Utilities.isEmpty(uuid)) return false;
		String roloUuid = getNonRoloUuid(uuid);
		String selfContactId = Utilities.getSelfContactId();
		if (roloUuid != null && selfContactId != null && roloUuid.equalsIgnoreCase(selfContactId))
			return true;
		return false;
	}

	
	public void addListener(LifecycleListener listener) {
		synchronized(listenersLock) {
			if(listeners == null) {
				listeners = new HashSet<LifecycleListener>();
			}
			listeners.add(listener);
		}
	}
	
	public ContactItem getLastContact() {
		return lastContact;
	}
	
	private void touchLastUpdateTime() {
		lastUpdateTime  = System.currentTimeMillis();
	}

	/**
	 * The section identifier is resolved as a phone number. Nothing happens if no contact matches
	 * or the cache is not yet initialized.
	 */
	public void invalidateLinks(Section section) {
		ContactItem item = getContactByNumber(section.getIdentifier());
		if (item != null) {
			ctcLinks.remove(item.getKey());
		}
	}
	
	public void setCurrentUser(ParsedProfileInfo currentUser) {
		try {
            writeLock.lock();
			this.currentUser = currentUser;
		} finally {
			writeLock.unlock();
		}
	}
	public void setCurrentContact(ContactItem currentContact) {
		try {
            writeLock.lock();
			this.currentContact = currentContact;
		} finally {
			writeLock.unlock();
		}
	}
	
	
	/**
	 * Replaces any list already stored for ctcId, without taking the lock.
	 */
	public void setCtcLinks(String ctcId, ArrayList<Section> links) {
		this.ctcLinks.put(ctcId, links);
	}
	

	/**Update the cache for given uuid. Discover all contact ids
	 * the uuid is tied with and refresh the contact objects link
	 * @param updatedUuids
	 */
	public void refreshContactCacheForUUIDs(ArrayList<String> updatedUuids) {
		// Gathers the contacts of every listed uuid, then marks them and notifies listeners.
		if (updatedUuids == null || updatedUuids.size() == 0) {
			Utilities.log(5, "refreshContactCacheForUUIDs --> No need to update the cache: listOfUUIDs is EMPTY...");
			return;
		}
		//go over all the list of updated uuids and pick corresponding ids
		ArrayList<ContactItem> returnItems = new ArrayList<ContactItem>();
		ArrayList<ContactItem> newReturnItems = null;
		for(String uuid : updatedUuids) {
			newReturnItems = refreshContactsForUuid(uuid);
			if (newReturnItems != null && newReturnItems.size() != 0)
				returnItems.addAll(newReturnItems);
		}
		if (returnItems.size() == 0) {
			Utilities.log(5, "refreshContactCacheForUUIDs : No cache data updated... ");
		}
		// Runs even when nothing was collected, so listeners are called on every non-empty uuid
		// list.
		updateContacts(returnItems);
	}
	
	/**
	 * Only the reference changes; contacts pick up the new mapping on the next markRoloUsers pass.
	 */
	public void setProfileMapping(HashMap<String, ContactCard> newMapping) {
		try {
            writeLock.lock();
			profileMapping = newMapping;
		} finally {
			writeLock.unlock();
		}
	}
	/**
	 * The card's phone decides the feature flag. An unknown id, a null card or a null mapping
	 * gives false, and any exception is logged and gives false.
	 */
	public boolean hasReminderFeature(String ctcid) {
		
		try {
			if (ctcid != null && profileMapping != null) {
				if (profileMapping.containsKey(ctcid)) {
					ContactCard card = profileMapping.get(ctcid);
					if (card != null) {
						String phoneNo = card.getPhone();
						return FeatureFlags.getInstance().isOtherReminderEnabled(phoneNo);
					}
				}
			}
		} catch(Exception e) {
			 Utilities.log(5, "isContactIdHasReminderFeature => mapping is null "+ e.getLocalizedMessage());
			 e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Fetch connection list and invitations list.
	 * Go over connections and set their profiles.
	 * @param freqList
	 * @return an array with the invitation list as the first object
	 * and the other contacts as the second object.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<ContactItem>[] getAllContactsOrderByFrequent(ArrayList<GroupedContact> freqList, boolean needRoloUsers) {
		// Loads profiles and marks the frequent list first, so hasRoloProfile and isRoloConnection
		// reflect the current mapping. When needRoloUsers is set, contacts from
		// Utilities.getContactList(true) are added too. Pending-request peers are resolved to
		// contact ids in inviteids.
		if (freqList == null) {
			freqList = ContactSyncer.getInstance().getFrequentContacts(ApplicationNekt.getAppContext());
		}
		Utilities.log(5, "CONN-LOAD: getAllContactsOrderByFrequent");
		ContactStore.getInstance().loadProfiles();
		markRoloUsersForFreqList(freqList);
		ArrayList<ContactItem> serverContacts = new ArrayList<ContactItem>();
		if (needRoloUsers) {
			serverContacts.addAll(Utilities.getContactList(true));
		}
		ArrayList<Connection> invitations = ConnectionsDb
                .getInstance().loadPendingRequests();
		ArrayList<String> inviteids = getUuidsForContacts(invitations);
		ArrayList<ContactItem> allInvitations = new ArrayList<ContactItem>();
		ArrayList<ContactItem> otherContacts = new ArrayList<ContactItem>();
		for (GroupedContact freqItem: freqList) {
			// A profiled contact that is not connected goes to invitations unless its key is
			// already in inviteids or it is the self contact; either case drops it from both
			// lists. Example: frequent [A with profile and a pending request, B without profile]
			// returns [] and [B].
			if (freqItem.hasRoloProfile() && !freqItem.isRoloConnection()) {
				//check if invited.
				if (inviteids != null && inviteids.contains(freqItem.getKey())) {
					//joined already.					
				} else if (!isSelfContact(freqItem.getKey())){
					allInvitations.add(freqItem);
				}
			} else {
				otherContacts.add(freqItem);
			}
			// Removes the frequent item from the extra list so it is not added twice; only the
			// first match is removed.
			removeContactById(freqItem.getKey(), serverContacts);
		}
		// The remaining extra contacts are split by the same profile and connection test, without
		// the invite and self checks.
		for(ContactItem item: serverContacts) {
			if(item.hasRoloProfile() && !item.isRoloConnection()) {
				allInvitations.add(item);				
			} else {
				otherContacts.add(item);
			}
		}
		// Index 0 holds the invitations and index 1 holds the other contacts.
		return new ArrayList[] {allInvitations, otherContacts};
	}

	/**
	 * Returns the card name only for cards that are not starred. A null card stored under the id
	 * makes isStarred throw, which is logged and gives null.
	 */
	public String getUuidForContactId(String contactId) {				
		try {
			if (contactId != null && profileMapping != null) {
				if (profileMapping.containsKey(contactId)) {
					ContactCard card = profileMapping.get(contactId);
					if (!card.isStarred()){
						return card.getName();
					}
				}
			}
		} catch(Exception e) {
			 Utilities.log(5, "getUUIDForContactId => mapping is null "+ e.getLocalizedMessage());
			 e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns null for null or empty input. Otherwise it returns a possibly empty list of the
	 * contact ids linked to each connection's peer id, with duplicates kept.
	 */
	public ArrayList<String> getUuidsForContacts(ArrayList<Connection> connections) {
		ArrayList<String> uuids = null;
		if(connections != null && connections.size() > 0) {
			uuids = new ArrayList<String>();
			ArrayList<String> uuidsForId;
			for(Connection connection: connections){
				uuidsForId = getContactIdsForUuid(connection.getPeerId());
				if (uuidsForId != null && uuidsForId.size() > 0){
					uuids.addAll(uuidsForId);
				}
			}
		}
		return uuids;
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, MessageSummary> getPhoneEntries() {
		return phoneEntries;
	}


	public void removeListener(LifecycleListener listener) {

		synchronized(listenersLock) {
			if (listeners != null) {
				listeners.remove(listener);
			}			
		}
	}

	/**
	 * The break after removal is required: continuing the for-each loop after a removal would
	 * throw ConcurrentModificationException. Every contact key must be non-null, since equals is
	 * called on it.
	 */
	public void removeContactById(String id, ArrayList<ContactItem> contacts){
		for(ContactItem contact: contacts) {
			if(contact.getKey().equals(id)) {
				contacts.remove(contact);
				break;
			}
		}
	}
	
	/**
	 * Only the reference changes; readers that do not lock see the new map on their next access.
	 */
	public void setUuidMapping(HashMap<String, Object> newMapping) {
		try {
            writeLock.lock();
			uuidMapping = newMapping;
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Reverse case of getUuidForContactId: gives the fallback name only for starred cards, and
	 * null for cards that are not starred, unknown ids or a missing mapping.
	 */
	public String getNonRoloUuid(String contactId) {
		try { 
			if (contactId != null && profileMapping != null) {	
				if (profileMapping.containsKey(contactId)) {
					ContactCard card = profileMapping.get(contactId);
					if (!card.isStarred()) {
						return null;
					}																		
					return card.getFallbackName();
				}
			}
		} catch(Exception e) {
			 Utilities.log(5, "getUUIDForContactId => mapping is null "+ e.getLocalizedMessage());
			 e.printStackTrace();
		}
		return null;		
	}
	
	/**
	 * Returns the live map, which other code can change without the lock.
	 */
	public HashMap<String, ContactCard> getProfileMapping() {
		return profileMapping;
	}
	
	public HashMap<String, Object> getUuidMapping() {
		return uuidMapping;
	}
	
	@SuppressWarnings("unchecked")
	public boolean hasUuidReminderFeature(String uuidFromContact) {
		
		try {
			if (uuidFromContact != null && uuidMapping != null) {
				if (uuidMapping.containsKey(uuidFromContact)) {
					Object cardOrCardList = uuidMapping.get(uuidFromContact);
					if (cardOrCardList != null && cardOrCardList instanceof ArrayList<?>) {
						ArrayList<ContactCard> cardList = (ArrayList<ContactCard>)cardOrCardList;
						ContactCard card = null;
						if(cardList.size() > 0) {
							card = cardList.get(0);
						}
						if (card != null) {
							String phoneNo = card.getPhone();
							return FeatureFlags.getInstance().isOtherReminderEnabled(phoneNo);
						}
					} 
				}
			}
		} catch(Exception e) {
			 Utilities.log(5, "isUUIDHasReminderFeature => mapping is null "+ e.getLocalizedMessage());
			 e.printStackTrace();
		}
		return false;
	}

	public LinkedHashMap<String, ContactItem> getContactMap() {
		return contactMap;
	}
	@SuppressWarnings("unchecked")
	public boolean isUuidConnectable(String uuidFromContact) {
		try {
			if (uuidFromContact != null && uuidMapping != null) {
				if (uuidMapping.containsKey(uuidFromContact)) {
					Object cardOrCardList = uuidMapping.get(uuidFromContact);
					if (cardOrCardList != null && cardOrCardList instanceof ArrayList<?>) {
						ArrayList<ContactCard> cardList = (ArrayList<ContactCard>)cardOrCardList;
						ContactCard card = null;
						if(cardList.size() > 0){
							card = cardList.get(0);
						}
						if (card != null) {
							String phoneNo = card.getPhone();
							return FeatureFlags.getInstance().isConnectionEnabled(phoneNo);
						}
					} 
				}
			}
		} catch(Exception e) {
			 Utilities.log(5, "isUUIDConnectable => mapping is null "+ e.getLocalizedMessage());
			 e.printStackTrace();
		}
		return false;
	}
	
	public ArrayList<String> getContactIds() {
		return contactIds;
	}

	
	/**
	 * Looks up by contact id in profileMapping, then checks the card's phone with
	 * isConnectionEnabled. Errors are logged and give false.
	 */
	public boolean hasRoloConnectionFeature(String ctcid) {
		
		try { 
			if (ctcid != null && profileMapping != null) {
				if (profileMapping.containsKey(ctcid)) {
					ContactCard card = profileMapping.get(ctcid);
					if (card != null) {
						String phoneNo = card.getPhone();
						return FeatureFlags.getInstance().isConnectionEnabled(phoneNo);
					}	
				}
			}
		} catch(Exception e) {
			 Utilities.log(5, "isContactIdHasRoloConnectionFeature => mapping is null "+ e.getLocalizedMessage());
			 e.printStackTrace();
		}
		
		
		return false;
		
	}

	
	public HashMap<String, MessageSummary> getSecondaryEntries() {
		return secondaryEntries;
	}
	
	/**
	 * Same lookup as hasRoloConnectionFeature, using isRoloMessagingEnabled.
	 */
	public boolean hasRoloMessagingFeature(String ctcid) {
		try {										
			if (ctcid != null && profileMapping != null) {				
				if (profileMapping.containsKey(ctcid)) {	
					ContactCard card = profileMapping.get(ctcid);
					if (card != null) {
						String phoneNo = card.getPhone();
						return FeatureFlags.getInstance().isRoloMessagingEnabled(phoneNo);
					}	
				}
			}
		} catch(Exception e) {
			Utilities.log(5, "isContactIdHasRoloMessagingFeature => mapping is null "+ e.getLocalizedMessage());
			e.printStackTrace();
		}
		
		return false;	
	}

	
	
	@SuppressWarnings("unchecked")
	public ArrayList<String> getContactIdsForUuid(String uuid) {
		ArrayList<String> contactIds;
		if (uuid != null && uuidMapping != null){
			if (uuidMapping.containsKey(uuid)) {
				Object cardOrCardList = uuidMapping.get(uuid);
				if (cardOrCardList != null && cardOrCardList instanceof ArrayList<?>) {
					ArrayList<ContactCard> cardList = (ArrayList<ContactCard>)cardOrCardList;
					contactIds = new ArrayList<String>();
					if(cardList.size() > 0){
						for(ContactCard card : cardList) {
							contactIds.add(card.getEmail());
						}
						return contactIds;
					}
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public LinkedHashMap<String, ContactItem> copyContactMap(){
		try {
			readLock.lock();
			if (contactMap != null) {
				return (LinkedHashMap<String, ContactItem>) contactMap.clone();
			}
		} finally {
			readLock.unlock();
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	public String getUuidForPhoneNumber(String address) {
		if (Utilities.isEmpty(address)) return null;
		if (uuidMapping == null) return null;
		String cleanedNum = Utilities.cleanNumber(address);
		Object cardOrCardList = null;
		ArrayList<ContactCard> cardList;
		String phoneNum;
		for(String uuid: uuidMapping.keySet()) {
			cardOrCardList = uuidMapping.get(uuid);
			if (cardOrCardList instanceof ArrayList<?>) {
				cardList = (ArrayList<ContactCard>)cardOrCardList;
				if (cardList.size() > 0) {
					phoneNum = cardList.get(0).getPhone();
					if (!Utilities.isEmpty(phoneNum)) {
						if (Utilities.cleanNumber(phoneNum).equals(cleanedNum)) {
							return cardList.get(0).getFallbackName();
						}
					}
				}
			} 
		}
		return null;
	}
		
	public ArrayList<ContactItem> getContacts() {
		return contacts;
	}
	
	@SuppressWarnings("unchecked")
	public String getContactIdForUuid(String uuid) {
		if (uuid != null && uuidMapping != null) {
			if (uuidMapping.containsKey(uuid)) {
				Object cardOrList = uuidMapping.get(uuid);
				if (cardOrList != null && cardOrList instanceof ArrayList<?>) {
					ArrayList<ContactCard> cards = (ArrayList<ContactCard>)cardOrList;
					ContactCard card = null;
					if(cards.size() > 0) {
						card = cards.get(0);
					}
					if(card != null) {
						return card.getEmail();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Calls onStop2 on every listener while holding listenersLock. Because the catch surrounds the
	 * whole loop, one listener that throws stops the remaining calls.
	 */
	public void notifyPhonebookImported() {
		try {
            synchronized(listenersLock) {
                if (listeners != null) {
	                for(LifecycleListener listener : listeners) {
	                    listener.onStop2();
	                }
	            }
            }
        } catch (Exception ex) {
           ex.printStackTrace();
           Utilities.log(5, "Not able to notify listener, phonebook imported");
        }
		
	}
	/**
	 * Calls onStart2 on each listener; a listener that throws ends the loop early.
	 */
	public void notifyListenersChanged() {
		try {
            synchronized(listenersLock) {
                if (listeners != null) {
	                for(LifecycleListener listener : listeners) {
	                    listener.onStart2();
	                }
	            }
            }
        } catch (Exception ex) {
           ex.printStackTrace();
           Utilities.log(5, "Not able to notify listener");
        }		
	}
	
	/**Notify any contact with given uuid has been changed
	 * @param id
	 */
	public void notifyListenersUuidChanged(String id) {
		// Calls onError with the id on each listener, with the same early stop if one throws.
		try {
            synchronized(listenersLock) {
                if (listeners != null) {
	                for(LifecycleListener listener : listeners) {
	                    listener.onError(id);
	                }
	            }
            }
        } catch (Exception ex) {
           ex.printStackTrace();
           Utilities.log(5, "Not able to notify listener");
        }		
	}	

	/**
	 * Reads through the singleton without a lock and returns null before the first load.
	 */
	public ContactItem getContactById(String id) {
		LinkedHashMap<String, ContactItem>  mapping = ContactCache.getInstance().getContactMap();
		return mapping != null ? mapping.get(id) : null;
	}

	/**
	 * Calls onComplete on each listener, with the same early stop if one throws.
	 */
	public void notifyAutomergeCompleted() {
		try {
            synchronized(listenersLock) {
                if (listeners != null) {
	                for(LifecycleListener listener : listeners) {
	                    listener.onComplete();
	                }
	            }
            }
        } catch (Exception ex) {
           ex.printStackTrace();
           Utilities.log(5, "Not able to notify listener, @@@@ notifyAutomergeCompletedListeners");
        }		
	}

	/**
	 * Normalizes the number and builds its variations. It returns null until the cache is
	 * initialized, then searches phoneEntries and falls back to secondaryEntries, using the
	 * normalized number for the title comparison in findContact.
	 */
	public ContactItem getContactByNumber(String phoneNumber) {
		String searchNum = Utilities.normalizeSearchNumber(phoneNumber);		
		ArrayList<String> phoneVariations = Utilities.getNumberVariations(searchNum, 
				new String[] {});
		ContactItem item = null;
		if (phoneVariations != null && phoneVariations.size()!= 0) {
			 if (ContactCache.getInstance().isInitialized() == false) {
				 return null;
			 }		
			 HashMap<String, MessageSummary> entries = ContactCache.getInstance().getPhoneEntries();
			 if (entries != null) {
				 //search for local contact and return
				 item = findContact(phoneVariations, entries, searchNum);
			 }
			 if (item == null) {
				 //Search in connections
				HashMap<String, MessageSummary> secEntries = ContactCache.getInstance()
							 .getSecondaryEntries();
				if (secEntries != null) {
					item = findContact(phoneVariations, secEntries, searchNum);
				}
			 } 
		}
		return item;
	}

	/**Refresh the contacts store.
	 * 
	 */
	public void refreshStore() {
		ContactStore.getInstance().getOrCreateProfile();
	}

	/**
	 * Unlike refreshContactCacheForUUIDs, this skips marking and notification when the uuid yields
	 * no contacts.
	 */
	public void refreshContactByUuid(String contactId) {
		ArrayList<ContactItem> returnItems = refreshContactsForUuid(contactId);
		if (returnItems == null || returnItems.size() == 0){
			return;
		}
		updateContacts(returnItems);		
	}

	/**
	 * Builds fresh collections outside the lock, then swaps them in under the write lock, so
	 * copyContactMap never sees a half-built map. secondaryEntries is left as it is.
	 */
	public void loadCache() {
		ContactSyncer sync = ContactSyncer.getInstance();
		ContactStore store = ContactStore.getInstance();
		Utilities.log(5, "Start getting cache");
		LinkedHashMap<String, ContactItem> cmap = new LinkedHashMap<String, ContactItem>();
		LinkedHashMap<String, MessageSummary> lmap = new LinkedHashMap<String, MessageSummary>();
		ArrayList<ContactItem> contactList = null;
		boolean isSQLLoad = false;
		int intVersion = AppPreferences.getSystemSetup();
		// Chooses the source by the stored setup value: below 104 the phonebook, otherwise the
		// local database.
		if (intVersion < 104) {
			Utilities.log(5, "Loading from phonebook");
			contactList = sync.loadPhoneEntries(lmap);
			// A null phonebook result ends the load early, leaving the previous cache and the
			// initialized flag unchanged.
			if (contactList == null) return;
			for (ContactItem cach : contactList) {
				cach.setFromPhonebook(true);
				cmap.put(cach.getKey(), cach);
			}
			Collections.sort(contactList, new ContactNameComparator());
		} else {
			Utilities.log(5, "---> Loading from DB");
			// Here the list is sorted before the map is filled, phone entries come from the list,
			// and lastUpdateTime marks the point after which updateCache fetches changes.
			contactList = store.loadContacts();
			Collections.sort(contactList, new ContactNameComparator());
			for (ContactItem cach : contactList) {
				cmap.put(cach.getKey(), cach);
			}
			store.addPhoneEntries(contactList, lmap);
			isSQLLoad = true;
			touchLastUpdateTime();
		}

		
		boolean showMissedNotifications = false;
		try {
            writeLock.lock();
			contactMap = cmap;
			phoneEntries = lmap;
			contacts = contactList;
			refreshStore();
			contactIds = ContactStore.getInstance().loadContactIds();
			Utilities.log(5, "Num phone entries "+ (phoneEntries != null ? phoneEntries.size() : (" ")) +
					" contacts " + (contacts != null ? +contacts.size() : (" ")) + 
					" secondary cache " + (secondaryEntries != null ? +secondaryEntries.size() : " "));
			
			//If not already initialized, the missed call notifications
			//need to be shown.
			if (!initialized) {
				// True only on the first successful load; the missed-call notifications are shown
				// after the lock is released.
				showMissedNotifications = true;
			}
			initialized = true;
			// Profiles are loaded before marking. Listeners are called while the write lock is
			// held; a ReentrantReadWriteLock lets the holding thread also take the read lock, so a
			// listener on this thread can still call copyContactMap.
			store.loadProfiles();
			markRoloUsers(contacts);
			notifyListenersChanged();
			Utilities.log(5, "Cache: loop over");
			if (isSQLLoad) {
				// The search table is filled only for database loads, and only these set dbLoaded.
				ContactStore.getInstance().populateVtTable(contactList);
				dbLoaded = true;
			}
			Utilities.log(5, "Cache: vt over");
		} finally {
			writeLock.unlock();
		}
		if (showMissedNotifications == true) {
			NotificationBuilder.getInstance().showMissedCallNotifications();
		}
		// Clears and refreshes the home feed after the lock is released, so it sees the new cache.
		HomeFeedManager.getInstance().clearCache();
		HomeFeedManager.getInstance().refreshAll();
		// the phonebook's groups the search offers
		com.velsalin.rolo.sync.GroupsHelper.refreshCache(ApplicationNekt.getAppContext());
	}

	/**
	 * Builds a ContactItem from the stored details: the title is the sanitized company value, the
	 * summary the title, the description the phone and the category the email. It needs contacts
	 * and contactMap to be non-null, which loadCache provides.
	 */
	public void addContact(String cid) {
		ContactItem cacheData;
		ContactDetails ctc = ContactStore.getInstance().getCtcInfo(cid);
		if (ctc == null) {
			Utilities.log(5, "Not able to load ctc " + cid);
			return;
		}
		cacheData = new ContactItem();
		String orid = null;
		String toid = ctc.getCompany();
		if (!Utilities.isEmpty(toid)) {
			orid = Utilities.sanitizeName(toid);
		}
		// If the company is empty or the sanitized name is invalid, nothing is added.
		if (orid != null && !Utilities.isInvalidName(orid)) {
			cacheData.setTitle(orid);
			cacheData.setKey(cid);
			cacheData.setSummary(ctc.getTitle());
			cacheData.setCompany(ctc.getCompany());
			cacheData.setDescription(ctc.getPhone());
			cacheData.setCategory(ctc.getEmail());
			try {
				writeLock.lock();
			// The check relies on ContactItem.equals. When the contact is already present, the
			// list and map keep the old object, but the new phone entries below still point at the
			// new one.
			if (!contacts.contains(cacheData)) {
				contacts.add(cacheData);
				Collections.sort(contacts, new ContactNameComparator());
				contactMap.put(cid, cacheData);
			}
			ArrayList<Section> infos = ContactStore.getInstance().getPhoneNumbers(cid, "ctcid");
			Utilities.log(5, "Added ctc " + cacheData.getKey());
			String number;
			ArrayList<String> variations;
			for (Section info : infos) {
			    number = info.getIdentifier();					
				if (!Utilities.isEmpty(number)) {
					number = Utilities.normalizeNumber(number);
							
					variations = Utilities.getNumberVariations(number, 
							new String[] {});
					if (variations != null) {
						for (String var : variations) {
							MessageSummary ss = new MessageSummary();
							ss.setTitle(number);
							ss.setMessage(cacheData);
							// Every variation of each normalized number maps to a new summary. A
							// variation already held by another contact is overwritten.
							phoneEntries.put(var, ss);
						}
					}														
				}
			}					
			contactIds = ContactStore.getInstance().loadContactIds();
			Utilities.log(5, "Num phone entries "+ (phoneEntries != null ? phoneEntries.size() : (" ")) +
					" contacts " + (contacts != null ? +contacts.size() : (" ")) + 
					" secondary cache " + (secondaryEntries != null ? +secondaryEntries.size() : " "));
			} finally {
				writeLock.unlock();
			}

		}
	}

	/**
	 * Runs without the lock and does nothing before the first load.
	 */
	public void reapplyContactMarks() {
		if (contacts != null) {
			markRoloUsers(contacts);
			notifyListenersChanged();
		}
	}

	/**
	 * Removes the contact only from the map and the list; phoneEntries and ctcLinks are not
	 * touched here. The early return still releases the lock through finally.
	 */
	public void removeContact(String contactId) {
		try {
			writeLock.lock();
			if (contactMap == null) return;
			ContactItem citem = contactMap.get(contactId);
			if (citem != null) {
				Utilities.log(5, "ABLE TO DELETE CTC " + contactId);
				contactMap.remove(contactId);
				contacts.remove(citem);
				contactIds = ContactStore.getInstance().loadContactIds();
			} else {
				Utilities.log(5, "NOT ABLE TO DELETE CTC " + contactId);
			}
				
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns null when no links are cached for the id.
	 */
	public ArrayList<Section> getCtcLinks(String ctcid) {
		return ctcLinks.get(ctcid);
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	public void updateCache() {
		// Needs loadCache to have succeeded first; otherwise it logs a message and returns.
		if (contactMap == null || isInitialized() == false) {
			Utilities.log(5, "AND-3323 - contactIdToContactMapping is null, updatecache is returned");
			return;
		}
		
		HashMap<String, MessageSummary> adds;
		HashSet<String> deletes;		
		ArrayList<ContactItem> deleted;
		ArrayList<ContactItem> edited;
		KeywordLookup lookup;
		try {
            writeLock.lock();
			// In the phonebook branch, only newly added ids are loaded and appended. Deletions are
			// not applied here, and lastUpdateTime does not change.
			if (AppPreferences.getSystemSetup() < 104) {
				ArrayList<String> ids = ContactStore.getInstance().loadNewContactIds();
				if (ids.size() > 0){
					ArrayList<ContactItem> contactList = ContactStore.getInstance().loadContacts(ids);			
					if(contactList != null) {
						if (contacts != null) {
							contacts.addAll(contactList);
							Collections.sort(contacts, new ContactNameComparator());
						}
						if (contactMap != null) {
							for(ContactItem cach : contactList) {							
								contactMap.put(cach.getKey(), cach);
							}
						}
						if (phoneEntries != null) {
							ContactStore.getInstance().addPhoneEntries(contactList, phoneEntries);
						}
					}
				}		
			} else {
				 deleted = new ArrayList<ContactItem>();
				 edited = new ArrayList<ContactItem>();
				 // Fills deleted and edited with changes since lastUpdateTime. Links are dropped
				 // before the lists are applied.
				 ContactStore.getInstance().loadContactChanges(lastUpdateTime, deleted, edited, contactMap);
				 Utilities.log(5, "Deleted " + deleted.size() + " added/edited " + edited.size());
				 removeLinksFor(deleted, edited);
				 if (contacts != null) {
					contacts.removeAll(deleted);
					for(ContactItem cach : deleted) {
						contactMap.remove(cach.getKey());
					}
					ContactStore.getInstance().removeFromVtTable(deleted);
				 }
				 if (contacts == null) {
					 contacts = new ArrayList<ContactItem>(0);
				 }
				//both the phone fts and message fts must be updated
				int hashIndex;
				ContactItem oitem;
				lookup = new KeywordLookup();
				for(ContactItem item : edited) {
					// indexOf uses ContactItem.equals. A match is updated in place and its search
					// row rewritten; anything else is appended to the list, the map and the search
					// table.
					hashIndex = contacts.indexOf(item);
					if (hashIndex > -1) {
						oitem = contacts.get(hashIndex);
						copyContactFields(oitem, item);					
						ContactStore.getInstance().updateContactVt("fts_vt_contacts", 
								oitem, item, lookup);
					} else {
						contacts.add(item);
						contactMap.put(item.getKey(), item);	
						ContactStore.getInstance().addContactWithPhone("fts_vt_contacts", item, lookup);
					}
				}
				// Sorts once after all inserts instead of once per item.
				Collections.sort(contacts, new ContactNameComparator());
				deletes = new HashSet<String>();
				adds = new HashMap<String, MessageSummary>();
				ContactStore.getInstance().loadPhoneEntryChanges(lastUpdateTime, deletes,  this.contactMap,  adds);
				// Each deleted or added phone-entry key is applied to both phoneEntries and
				// secondaryEntries, so both lookups see the change.
				for(String delid : deletes) {
					phoneEntries.remove(delid);
					secondaryEntries.remove(delid);
				}
				for(String addid : adds.keySet()) {
					MessageSummary summ = adds.get(addid);
					phoneEntries.put(addid, summ);
					secondaryEntries.put(addid, summ);
				}
				contactIds = ContactStore.getInstance().loadContactIds();
				Utilities.log(5, "=== Phone add: "+ adds.size() + " del " +deletes.size());	
				// Re-indexes the contact behind each added phone entry, reusing the same
				// KeywordLookup as the edit loop.
				for (String addid : adds.keySet())  {
					MessageSummary summ = adds.get(addid);
				 	ContactItem item = summ.getMessage();
				 	ContactStore.getInstance().addContactWithPhone("fts_vt_contacts", item, lookup);
				}
				// The next incremental update starts from this point.
				touchLastUpdateTime();
			}
		} finally {
			writeLock.unlock();
		}
		Utilities.log(5, "Num phone entries "+ (phoneEntries != null ? phoneEntries.size() : (" ")) +
				" contacts " + (contacts != null ? +contacts.size() : (" ")) + 
				" secondary cache " + (secondaryEntries != null ? +secondaryEntries.size() : " "));
		// Profiles are reloaded and contacts marked after the lock is released, and listeners are
		// called last, so they see the marked contacts.
		ContactStore.getInstance().loadProfiles();
		markRoloUsers(contacts);
		
		HomeFeedManager.getInstance().clearCache();
		HomeFeedManager.getInstance().refreshAll();
		notifyListenersChanged();
		
	}

	public void reloadSecondaryCache() {
		// Swaps in a new map that ContactSyncer.loadPhoneEntries fills, without the lock.
		// Listeners are called only once the main cache is initialized.
		secondaryEntries = new HashMap<String, MessageSummary>();
		ContactSyncer.getInstance().loadPhoneEntries(secondaryEntries);
		if (initialized) {
			notifyListenersChanged();
		}
		Utilities.log(5, "Num phone entries "+ (phoneEntries != null ? phoneEntries.size() : (" ")) +
				" contacts " + (contacts != null ? +contacts.size() : (" ")) + 
				" secondary cache " + (secondaryEntries != null ? +secondaryEntries.size() : " "));
	}

	/**
	 * True only once a database load has filled the search table.
	 */
	public boolean isDbLoaded() {
		return dbLoaded ;
	}
	
	
}
