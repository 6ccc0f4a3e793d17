package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactCard;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactInfo;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.Person;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ContactStore {
    private static ContactDatabase database;
    private static ContactStore instance = new ContactStore();
    private IdHelper idGenerator = null;
    private final int accountType;
    
    /************************************************************Network Related operations**************************************************************/
    
    /**
     * Returns whether the network of type 1007 has any matching raw contact.
     * @return <code>boolean</code>
     */
    public boolean isNetworkLinked() {
        String googleNetworkName = null;
        Cursor null_name = database.queryNetworkByType(1007);
        if (null_name != null && null_name.moveToFirst()) {
            googleNetworkName = null_name.getString(null_name.getColumnIndex("nwid"));
        }
        if (null_name != null) null_name.close();
        
        if (!Utilities.isEmpty2(googleNetworkName)) {
            Cursor null_URL = database.queryRawContactsMissingUrl(googleNetworkName);
            if (null_URL != null && null_URL.moveToFirst()) {
                null_URL.close();
                return true;
            } else if (null_URL != null) null_URL.close();
        }
        
        return false;
    }
    
    /**
     * Returns the native and Gmail contacts which have their photo on the server only.
     * @return raw id, contact id, image url and phonebook id of each contact
     */
    public ArrayList<EmailMessage> getContactsWithRemotePhotoOnly() {
        ArrayList<EmailMessage> photoRawIds = new ArrayList<EmailMessage>();
        ArrayList<MediaClip> networks = getAllSources();
        if (networks == null || networks.size() <= 0) {
            Utilities.log(5, "All network Info is null... getNativeAndGmailContactWhichHasPhotoInRemoteOnly()");
            return photoRawIds;
        }
        
        for (MediaClip clip : networks) {
            
            if (clip.getDuration() == 1001 || clip.getDuration() == 1002) {
                String nwid = clip.getTitle();
                if (!Utilities.isEmpty2(nwid)) {
                    Cursor rawIds = database.queryRawContactsWithoutCache(nwid);
                    if (rawIds != null) {
                        while (rawIds.moveToNext()) {
                            int indexRawId = rawIds.getColumnIndex("rawid");
                            int indexCTcId = rawIds.getColumnIndex("ctcid");
                            int indexURL = rawIds.getColumnIndex("image_url");
                            int indexImportType = rawIds.getColumnIndex("phonebookid");
                            
                            String rawId = rawIds.getString(indexRawId);
                            String cTcId = rawIds.getString(indexCTcId);
                            String imageUrl = rawIds.getString(indexURL);
                            int importType = rawIds.getInt(indexImportType);
                            
                            EmailMessage contact = new EmailMessage();
                            contact.setSubject(rawId);
                            contact.setBody(cTcId);
                            contact.setBcc(imageUrl);
                            contact.setIndex(importType);
                            photoRawIds.add(contact);
                        }
                        rawIds.close();
                    }
                }
                else {
                    Utilities.log(5, "Network id should not be null : getNativeAndGmailContactWhichHasPhotoInRemoteOnly()");
                }
            }
        }
        
    
        return photoRawIds;
    }
    
    
    
    public ArrayList<Identifier> getRawContacts(String rawId) {
        ArrayList<Identifier> contacts = new ArrayList<Identifier>(0);
        Cursor result = database.queryContactDataType135(rawId);
        if (result != null) {
            while (result.moveToNext()) {
                if (isDeletedRow(result)) continue;
                contacts.add(readNicknameRecord(result));
            }
        }
        if (result != null) result.close();
        return contacts;
    }
    
    /**
     * Method to get all the contacts with photo.
     */
    public ArrayList<EmailMessage> getAllContactPhotos() {
        ArrayList<EmailMessage> emails = new ArrayList<EmailMessage>();
        
        Cursor rawIds = database.queryRawContactsWithData8();
        if (rawIds != null) {
            while (rawIds.moveToNext()) {
                int indexRawId = rawIds.getColumnIndex("rawid");
                int indexCTcId = rawIds.getColumnIndex("ctcid");
                int indexImageCache = rawIds.getColumnIndex("image_cache");
                
                String rawId = rawIds.getString(indexRawId);
                String cTcId = rawIds.getString(indexCTcId);
                String photoPath = rawIds.getString(indexImageCache);
                
                EmailMessage contact = new EmailMessage();
                contact.setSubject(rawId);
                contact.setBody(cTcId);
                contact.setLabel(photoPath);
                emails.add(contact);
            }
            rawIds.close();
        }
        
        return emails;
    }
    
    /**
     * Returns Contact Entries by key
     * @param _id
     */
    public ArrayList<ContactEntry> getContactsByKey(String _id) {
        ArrayList<ContactEntry> notes = new ArrayList<ContactEntry>(0);
        Cursor result = database.queryDeletedContactDataType136(_id);
        if (result != null) {
            while (result.moveToNext()) {
                if (isDeletedRow(result)) continue;
                notes.add(readNoteRecord(result));
            }
        }
        if (result != null) result.close();
        return notes;
    }
    
    
    public String getFirstNonEmptyData3(String cTcId) {
        String firstEntry = null;
        Cursor result = database.queryContactDataDataThree(cTcId);
        if (result != null) {
            while (result.moveToNext()) {
                if (isDeletedRow(result)) continue;
                String data3 = result.getString(result.getColumnIndex("data3"));
                if (!Utilities.isEmpty2(data3)) {
                    firstEntry = data3;
                    break;
                }
            }
            result.close();
        }
        return firstEntry;
    }
    
    /**
     * Returns the native and Gmail contacts which have their photo locally.
     * @return raw id, contact id and image cache of each contact
     */
    public ArrayList<EmailMessage> getContactsWithLocalPhoto() {
        ArrayList<EmailMessage> contacts = new ArrayList<EmailMessage>();
        ArrayList<MediaClip> networks = getAllSources();
        if (networks == null || networks.size() <= 0) {
            Utilities.log(5, "All network Info is null... getNativeAndGmailContactWhichHasPhotoLocally()");
            return contacts;
        }
        
        for (MediaClip clip : networks) {
            
            if (clip.getDuration() == 1001 || clip.getDuration() == 1002) {
                String nwid = clip.getTitle();
                if (!Utilities.isEmpty2(nwid)) {
                    Cursor rawIds = database.queryRawContactsMissingUrl(nwid);
                    if (rawIds != null) {
                        while (rawIds.moveToNext()) {
                            int indexRawId = rawIds.getColumnIndex("rawid");
                            int indexCTcId = rawIds.getColumnIndex("ctcid");
                            int indexImageCache = rawIds.getColumnIndex("image_cache");
                            
                            String rawId = rawIds.getString(indexRawId);
                            String cTcId = rawIds.getString(indexCTcId);
                            String photoPath = rawIds.getString(indexImageCache);
                            
                            EmailMessage contact = new EmailMessage();
                            contact.setSubject(rawId);
                            contact.setBody(cTcId);
                            contact.setLabel(photoPath);
                            contacts.add(contact);
                        }
                        rawIds.close();
                    }
                }
                else {
                    Utilities.log(5, "Network id should not be null : getNativeAndGmailContactWhichHasPhotoLocally()");
                }
            }
        }
        
        return contacts;
    }
    
    
    /**
     * Returns the raw contacts of the network of type 1007 with their image cache.
     */
    public ArrayList<EmailMessage> getContactsWithCachedPhotos() {
        ArrayList<EmailMessage> emails = new ArrayList<EmailMessage>();
        String googleNetworkName = null;
        Cursor null_name = database.queryNetworkByType(1007);
        if (null_name != null && null_name.moveToFirst()) {
            googleNetworkName = null_name.getString(null_name.getColumnIndex("nwid"));
        }
        if (null_name != null) null_name.close();
        
        if (!Utilities.isEmpty2(googleNetworkName)) {
            Cursor null_URL = database.queryRawContactsMissingUrl(googleNetworkName);
            
            if (null_URL != null && null_URL.moveToFirst()) {
                do {
                    int indexRawId = null_URL.getColumnIndex("rawid");
                    int indexCTcId = null_URL.getColumnIndex("ctcid");
                    int indexImageCache = null_URL.getColumnIndex("image_cache");
                    
                    String rawId = null_URL.getString(indexRawId);
                    String cTcId = null_URL.getString(indexCTcId);
                    String photoPath = null_URL.getString(indexImageCache);
                    
                    EmailMessage contact = new EmailMessage();
                    contact.setSubject(rawId);
                    contact.setBody(cTcId);
                    contact.setLabel(photoPath);
                    emails.add(contact);
                }
                while (null_URL.moveToNext());
            }
            if (null_URL != null) null_URL.close();
        }
        
        return emails;
    }
    
    
    public boolean isContactMissing(String ctId) {
        Cursor cursor = database.queryContactById(ctId);
        boolean missing =  cursor == null || !cursor.moveToFirst() || isDeletedRow(cursor);
        if (cursor != null) cursor.close();
        return missing;
    }
    
    public int getPossibleMergeCount() {
        int count = 0;
        Cursor cursor = database.queryContactsWithMatches();
        if (cursor != null) {
            HashSet<String> matchingSet = new HashSet<String>();
            HashSet<String> excludeCache = new HashSet<String>();
            
            while (cursor.moveToNext()) {
                String cTcId = cursor.getString(cursor.getColumnIndex("ctcid"));
                String matches = cursor.getString(cursor.getColumnIndex("matches"));
                if (matches != null) {
                    ArrayList<String> matchList = new ArrayList<String>(Arrays.asList(matches.split(",")));
                    matchList.add(cTcId);
                    boolean containsGroup = false;
                    for (String person : matchList) {
                        if (matchingSet.contains(person)) {
                            containsGroup = true;
                        }
                        else {
                            matchingSet.add(person);
                        }
                    }
                    if (!containsGroup) {
                        excludeCache.add(cTcId);
                    }
                }
            }
            
            count = matchingSet.size() - excludeCache.size();
            Utilities.log(5, "@@@ getPossibleMergeCount: " + count);
            cursor.close();
        }
        return count;
    }
    
    public ArrayList<EmailMessage> getContactsForKey(String key) {
        ArrayList<EmailMessage> rawIds = new ArrayList<EmailMessage>(0);
        Cursor result = database.queryAutoMergeVerifiedRaw(key);
    	String selfId = findSelfContactId();
        if (result != null) {
        	Map<String, MediaClip> accountsMap = ContactSyncManager.getInstance().getContactCache();
            while (result.moveToNext()) {
                if (isDeletedRow(result)) continue;
                String nwid = result.getString(result.getColumnIndex("nwid"));
                // don't return 'self' contacts
                if(nwid != null && selfId != null && nwid.equalsIgnoreCase(selfId))
        		{
        			continue;
        		}
                rawIds.add(buildContactRecord(accountsMap, result));
            }
            result.close();
        }
        return rawIds;
    }
    
    
    public int getTotalRawContactsCount() {
    	int count = 0;
    	String selfId = findSelfContactId();
    	Cursor cursor = database.countRawContactsExcludingNetwork(selfId);
    	if(cursor != null){
    		if(cursor.moveToFirst()){
    			count = cursor.getInt(0);
    		}
    		cursor.close();
    	}
		Utilities.log(5, "@@@ getTotalRawContactsCount: " + count);
		return count;
    }
    
    public boolean hasRoloContact(String key) {
    	String googleNetworkName = null;
        Cursor null_name = database.queryNetworkByType(1007);
        if (null_name != null && null_name.moveToFirst()) {
            googleNetworkName = null_name.getString(null_name.getColumnIndex("nwid"));
        }
        if (null_name != null) null_name.close();
            
        if (!Utilities.isEmpty2(googleNetworkName)) {
            Cursor null_URL = database.queryUnreviewedRawIds(key, googleNetworkName);
            if (null_URL != null && null_URL.moveToFirst()) {
                null_URL.close();
                Utilities.log(5, ApplicationNekt.getAppContext().getResources().getString(R.string.have_a_rolo_contact));
                return true;
            }
            else if (null_URL != null){
            	null_URL.close();
            } 
            Utilities.log(5, ApplicationNekt.getAppContext().getResources().getString(R.string.doesnot_have_a_rolo_contact));
        }
        
    	return false;
    }
    
    public int getTotalContactsCount() {
    		int count = 0;
    		String selfId = findSelfContactId();
    		Cursor cursor = database.countCtcidsExcludingNetwork(selfId);
    		if(cursor != null){
    			if(cursor.moveToFirst()){
    				count = cursor.getInt(0);
    			}
    			cursor.close();
    		}
    		Utilities.log(5, "@@@ getTotalContactsCount: " + count);
    		return count;
    }

    public int countAutoMergeVerified(String cTcId) {
    	int count = 0,ctcSelfCount = 0,verifiedCount=0;
        String selfId = findSelfContactId();
        Cursor rawIds = database.queryRawContactsOfCtcid(cTcId);
        if (rawIds == null) {
        	return count;
        }
        while (rawIds.moveToNext()) {
            if (isDeletedRow(rawIds)) continue;
            count++;
            String nwid = rawIds.getString(rawIds.getColumnIndex("nwid"));
            int mapping_type = rawIds.getInt(rawIds.getColumnIndex("mapping_type"));
            int verified = rawIds.getInt(rawIds.getColumnIndex("auto_merge_verify"));
            
            	if (verified == 1){
            		if (selfId != null && nwid != null && selfId.equalsIgnoreCase(nwid)){ 
            			ctcSelfCount++;
            			continue;
            		}
                    verifiedCount++;
            	}
        }
        rawIds.close();
        // only one raw contact besides the self ones: nothing to verify
        if(count - ctcSelfCount == 1){
            return 0;
        }
        return verifiedCount;
    }
    
    
    public HashMap<String, ContactInfo> getContactInfoMap() {
        ArrayList<ContactInfo> infos = ProfileDbManager.getInstance().getAllUserInfo();
        HashMap<String, ContactInfo> infoMap = null;
        if (infos != null && infos.size() > 0) {
            infoMap = new HashMap<String, ContactInfo>();
            for (ContactInfo info : infos) {
                String id = info.getStreet();
                if (id != null) {
                    infoMap.put(id, info);
                }
            }
        }
        return infoMap;
    }
    
    
	public void setSelfContact(String id) {

		database.markContactSelf(id);
	}
    public void loadProfiles() {
        HashMap<String, ContactInfo> infoMap = getContactInfoMap();
        Cursor cursor = database.queryContactDataWithData14();
        if (cursor != null) {
            HashMap<String, ContactCard> mapping = new HashMap<String, ContactCard>();
            HashMap<String, Object> listMap = new HashMap<String, Object>();
            
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor)) continue;
                ContactCard profile = readRelationRecord(cursor);
                if (profile != null) {
                    if (!profile.isStarred()) {
                        applyOverrides(profile, infoMap);
                        addToListMap(listMap, profile);
                    }
                    else {
                        if (!Utilities.isEmpty2(profile.getFallbackName())) {
                            applyOverrides(profile, infoMap);
                            addToListMap(listMap, profile);
                        }
                        ContactCard ep = mapping.get(profile.getEmail());
                        if (ep != null && !ep.isStarred()) {
                            continue;
                        }
                    }
                    mapping.put(profile.getEmail(), profile);
                }
            }
            ContactCache.getInstance().setProfileMapping(mapping);
            ContactCache.getInstance().setUuidMapping(listMap);
            Utilities.log(5, "Total Profile found : " + mapping.size());
            cursor.close();
        }
    }
    
    public ArrayList<Section> getRawAccounts() {
        ArrayList<Section> accounts = new ArrayList<Section>();
        Cursor cursor = database.queryContactDataSummaries();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor)) continue;
                Section section = new Section();
                String uri = cursor.getString(1);
                String labelText = cursor.getString(2);
                int color = cursor.getInt(3);
                section.setIdentifier(uri);
                section.setName(labelText);
                section.setLevel(color);
                accounts.add(section);
            }
            cursor.close();
        }
        return accounts;
    }
    
    public ArrayList<String> getAllKeys() {
        ArrayList<String> favorites = new ArrayList<String>();
        Cursor cursor = database.queryFavouriteRawContacts();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor)) continue;
                String id = cursor.getString(1);
                favorites.add(id);
            }
            cursor.close();
        }
        return favorites;
    }
    
    public int updateFavourites(ContactItem item) {
        String _id = item.getKey();
        
        HashMap<String,Person> rawIds = ContactStore.getInstance().loadContactInfos(_id);
        if (rawIds != null && (rawIds == null || rawIds.size() > 0)) {
            int favConsider = ContactStore.getInstance().countByKey(_id);
            int selectedValue = 0;
            if (favConsider == 1) {
                selectedValue = 0;
            }
            else {
                selectedValue = 1;
            }
            
            Set<String> ids = rawIds.keySet();
            database.beginTransactionSafely();
            for(String id:ids) {
                String phonebookId = rawIds.get(id).getPrefix();
                if (Utilities.isEmpty2(phonebookId)) {
                    Utilities.log(5, "phone book id is null");
                    continue;
                }
                int ret = setStarred(phonebookId,selectedValue);
                if (ret == 0) {
                    ContentValues values = new ContentValues();
                    values.put("is_favourite", selectedValue);
                    values.put("update_time", System.currentTimeMillis());
                    database.updateRawContactByRawId(id, values);
                }
            }
            database.commitTransaction();
            
            return selectedValue;
        }
        else {
            int favConsider = ContactStore.getInstance().countByKey(_id);
            return favConsider;
        }
    }
    
    /***********
     * Delete Contact related functions
     ***********/
    public int markRawContactDeleted(String raw_id, String phonebook_id, boolean is_native) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", 2);
        values.put("update_time", System.currentTimeMillis());
        
        int res = 0;
        if (phonebook_id != null) {
            if (is_native) {
                res = ContactSyncer.getInstance().deleteRawContact(phonebook_id);
            }
            else {
                res = ContactSyncer.getInstance().deleteNativeContact(phonebook_id);
            }
            
            if (res == 0) {
                values.putNull("data2");
                values.putNull("data3");
            }
            else {
                values.put("data2", buildFailedJson(raw_id, phonebook_id, null, is_native));
            }
        }
        
        int update_ret = database.updateRawIdRows(raw_id, values, "raw_contacts");
        return res;
    }
    
    public MediaClip getNetworkByKey(String key) {
        MediaClip source = null;
        Cursor result = database.queryNetworkByNwid(key);
        if (result != null) {
        	if(result.moveToNext()){
        		source = new MediaClip();
        		int importType;
        		source.setTitle(key);
        		importType = result.getInt(result.getColumnIndex("import_type"));
        		source.setHeight(importType);
        		source.setArtist(result.getString(result.getColumnIndex("name")));
        		source.setWidth(result.getInt(result.getColumnIndex("status")));
        		source.setTimestamp(result.getLong(result.getColumnIndex("last_sync")));
        		source.setDuration(result.getInt(result.getColumnIndex("type")));
        		if (source.getWidth() == 202) {
        			source.setRotation(countContacts(source.getTitle()));
        		}
        		else {
        			source.setRotation(result.getInt(result.getColumnIndex("total_contacts")));
        		}
        		source.setQuality(result.getInt(result.getColumnIndex("cur_index")));
        		source.setPath(result.getString(result.getColumnIndex("access_token")));
        	}
            
        }
        if (result != null) result.close();
        return source;
    }
    
    public EmailMessage getRawContact(String cTcId, String rawId, String nwid) {
        EmailMessage emailMessage = null;
        Cursor rawContacts = database.queryRawContactsByPhonebookNetwork(cTcId, rawId, nwid);
        if (rawContacts != null) {
            while (rawContacts.moveToNext()) {
                emailMessage = buildRawContact(rawContacts);
            }
            rawContacts.close();
        }
        return emailMessage;
    }
    
    public SearchResult buildSearchData(Cursor cursor, String table) {
        if (cursor == null) {
            return null;
        }
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        
        String[] id = new String[cursor.getCount()];
        Integer[] start = new Integer[cursor.getCount()];
        Integer[] end = new Integer[cursor.getCount()];
        String[] text = new String[cursor.getCount()];
        int idx = 0;
        
        boolean toFetchContacts = table.equals("fts_vt_contacts");
        boolean toFetchNotes = table.equals("fts_vt_note_rem");
        
        while (cursor.moveToNext()) {
            // first column holds the match offsets, separated by spaces
            String offset = cursor.getString(0);
            String[] items = offset.split(" ");
            start[idx] = Integer.parseInt(items[2]);
            end[idx] = Integer.parseInt(items[3]);
            
            if (toFetchContacts) {
                id[idx] = cursor.getString(cursor.getColumnIndex("contact_id"));
                text[idx] = cursor.getString(cursor.getColumnIndex("display_name"));
            }
            else if (toFetchNotes){
                id[idx] = cursor.getString(cursor.getColumnIndex("nr_id"));
                text[idx] = cursor.getString(cursor.getColumnIndex("nr_searchable_data"));
            }
            else {
            	Utilities.log(5, "---> (processSearchDataCursor) PANIC: unknown table: " + table);
            }
            
            
            idx++;
        }
        cursor.close();
        
        return new SearchResult(id, start, end, text);
    }
    
    
    public String createNetwork(int type, String name) {
    	return createNetworkWithStatus(type, name, 200);
    }
    
    public String createNetworkWithStatus(int type, String name, int status) {
        ContentValues values = new ContentValues();
        String nwid = idGenerator.hashId(type+name);
        values.put("nwid", nwid);
        values.put("type", type);
        values.put("name", name);
        values.put("import_type", 101);
        values.put("status", status);
        values.put("update_time", System.currentTimeMillis());
        database.insertNetwork(values);
        return nwid;
    }
    
    public String getBucketId(String key, int type) {
        String bid = null;
        
        Cursor cursor = database.queryBucketIdByKey(key, type);
        if (cursor == null) {
        	return null;
        }
        if(cursor.moveToNext()){
        	bid = cursor.getString(cursor.getColumnIndex("bid"));
        }
        cursor.close();
        
        return bid;
    }
    
    public String insertBucket(String key, int type, String tagId) {
        String bid = null;
        
        ContentValues values = new ContentValues();
        bid = idGenerator.hashId(key);
        values.put("bid", bid);
        values.put("key", key);
        values.put("buc_type", type);
        values.put("tag_id", tagId);
        values.put("update_time", System.currentTimeMillis());
        database.insertRowWithReplace("bucket", values);
        
        return bid;
    }
}
