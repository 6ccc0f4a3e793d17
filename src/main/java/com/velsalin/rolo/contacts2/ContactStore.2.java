package com.velsalin.rolo.contacts2;
import android.database.Cursor;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.ContactSummary;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.suggest.model.ContactBucket;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ContactStore {

    private static ContactDatabase database;

    private IdHelper idGenerator = null;

    private final int firstConfigValue;
    private final int secondConfigValue;
    private final int thirdConfigValue;

    public ArrayList<com.velsalin.rolo.model.ContactItem> getSuggestedDuplicates() {
        ArrayList<com.velsalin.rolo.model.ContactItem> duplicates = new ArrayList<>();
        ArrayList<String> allINtheList  = new ArrayList<>();
        try {
            com.velsalin.rolo.contacts.ContactCache.getInstance().readLock.lock();
            LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> contactItemMap = com.velsalin.rolo.contacts.ContactCache.getInstance().getContactMap();
            if (contactItemMap != null && contactItemMap.size() != 0) {
                ArrayList<com.velsalin.rolo.model.GroupedContact> frequentContacts = com.velsalin.rolo.sync.ContactSyncer.getInstance().getFrequentContacts(ApplicationNekt.getAppContext());
                ArrayList<String> emails = new ArrayList<>();
                String key;
                for (com.velsalin.rolo.model.GroupedContact g : frequentContacts) {
                    key = g.getKey();
                    emails.add(key);
                }
                collectDuplicates(database.queryContactsMatchesForList(emails), duplicates, allINtheList, contactItemMap);
                if(duplicates.size() < 40) {
                    collectDuplicates(database.queryContactsWithMatchesLimited(), duplicates, allINtheList, contactItemMap);
                }
                return duplicates;
            }
            com.velsalin.rolo.util.Utilities.log(Log.WARN, "No contact mapping for filling duplicates");
        }
        finally {
            com.velsalin.rolo.contacts.ContactCache.getInstance().readLock.unlock();
        }
        return  duplicates;
    }

    public int countByKey(String value) {
        return database.getFavouriteFlag(value);
    }

    public boolean isBlocked(String id) {
        return database.isSpecialNetworkContact(id);
    }

    public boolean isFlagged(String value) {
        return database.isFollowing(value);
    }

    private ContactRecord readDataRecord(Cursor cursor) {
        ContactRecord card = new ContactRecord();
        card.setSuffix(cursor.getString(cursor.getColumnIndex("data6")));
        card.setNickname(cursor.getString(cursor.getColumnIndex("data3")));
        card.setJobTitle(cursor.getString(cursor.getColumnIndex("data5")));
        card.setFallbackName(cursor.getString(cursor.getColumnIndex("data8")));
        card.setLastName(cursor.getString(cursor.getColumnIndex("data7")));
        card.setFirstName(cursor.getString(cursor.getColumnIndex("data2")));
        card.setNote(cursor.getString(cursor.getColumnIndex("data9")));
        card.setPrefix(cursor.getString(cursor.getColumnIndex("data10")));
        card.setCompany(cursor.getString(cursor.getColumnIndex("data4")));
        card.setMiddleName(cursor.getString(cursor.getColumnIndex("data1")));
        card.setLookupKey(cursor.getString(cursor.getColumnIndex("did") ));
        card.setRowId(cursor.getLong(cursor.getColumnIndex("pb_data_id")));
        card.setEmailAddress(cursor.getString(cursor.getColumnIndex("data11") ));
        card.setAddress(cursor.getString(cursor.getColumnIndex("ctcid") ));
        card.setPhoneNumber(cursor.getString(cursor.getColumnIndex("rawid") ));
        return card;
    }

    // Groups the rows of the given contacts by bucket id, counting the contacts in each bucket.
    private ArrayList<ContactBucket> groupByBucket(HashSet<String> contactIds) {
        ArrayList<ContactBucket> buckets = new ArrayList<>();
        HashMap<String, ContactBucket> bucketMap = new HashMap<>();
        Cursor cursor = database.queryBucketsForContacts(contactIds);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (shouldSkipRow(cursor))
                    continue;
                String bucketId = cursor.getString(cursor.getColumnIndex("bid"));
                String contactId = cursor.getString(cursor.getColumnIndex("ctcid"));
                ContactBucket bucket = bucketMap.get(bucketId);
                if (bucket == null) {
                    HashSet<String> bucketContacts = new HashSet<>();
                    ContactBucket newBucket = new ContactBucket();
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    buckets.add(newBucket);
                    bucketMap.put(bucketId, newBucket);
                    newBucket.setKey(key);
                    newBucket.setBucketId(bucketId);
                    bucketContacts.add(contactId);
                    newBucket.setCount(1);
                    newBucket.setContactIds(bucketContacts);
                    int flagMask = 4 ^ 7;
                    newBucket.setType(7);
                    continue;
                }
                HashSet<String> bucketContacts = bucket.getContactIds();
                bucketContacts.add(contactId);
                bucket.setCount(bucketContacts.size());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return buckets;
    }

    private PersonName readEmailRecord(Cursor cursor) {
        PersonName card = new PersonName();
        card.setMiddle(cursor.getString(cursor.getColumnIndex("data2")));
        card.setGiven(cursor.getString(cursor.getColumnIndex("data1")));
        card.setFamily(cursor.getString(cursor.getColumnIndex("data3")));
        card.setLabel(cursor.getString(cursor.getColumnIndex("did") ));
        card.setId(cursor.getLong(cursor.getColumnIndex("pb_data_id")));
        card.setNickname(cursor.getString(cursor.getColumnIndex("ctcid") ));
        card.setTitle(cursor.getString(cursor.getColumnIndex("rawid") ));
        return card;
    }

    private ContactDetail readOrganizationRecord(Cursor cursor) {
        ContactDetail ci = new ContactDetail();
        ci.setFirstName(cursor.getString(cursor.getColumnIndex("data1") ));
        ci.setNickname(cursor.getString(cursor.getColumnIndex("data4") ));
        ci.setSuffix(cursor.getString(cursor.getColumnIndex("data5") ));
        ci.setLastName(cursor.getString(cursor.getColumnIndex("data2") ));
        ci.setMiddleName(cursor.getString(cursor.getColumnIndex("data3") ));
        ci.setPhoneticName(cursor.getString(cursor.getColumnIndex("data6") ));
        ci.setAlias(cursor.getString(cursor.getColumnIndex("did") ));
        ci.setRowId(cursor.getLong(cursor.getColumnIndex("pb_data_id") ));
        ci.setDepartment(cursor.getString(cursor.getColumnIndex("ctcid") ));
        ci.setCompany(cursor.getString(cursor.getColumnIndex("rawid") ));
        return ci;
    }

    private Contact readAddressRecord(Cursor cursor) {
        Contact ai = new Contact();
        ai.setCity(cursor.getString(cursor.getColumnIndex("data3") ));
        ai.setFirstName(cursor.getString(cursor.getColumnIndex("data1") ));
        ai.setRegion(cursor.getString(cursor.getColumnIndex("data4") ));
        ai.setMiddleName(cursor.getString(cursor.getColumnIndex("data2")  ));
        ai.setLastName(cursor.getString(cursor.getColumnIndex("did") ));
        ai.setSequence(cursor.getLong(cursor.getColumnIndex("pb_data_id") ));
        ai.setZip(cursor.getString(cursor.getColumnIndex("ctcid") ));
        ai.setStreet(cursor.getString(cursor.getColumnIndex("rawid") ));
        return ai;
    }

    private Identifier readNicknameRecord(Cursor cursor) {
        Identifier ni = new Identifier();
        ni.setScheme(cursor.getString(cursor.getColumnIndex("data3") ));
        ni.setIsbn(cursor.getString(cursor.getColumnIndex("data1")));
        ni.setDoi(cursor.getString(cursor.getColumnIndex("data2") ));
        ni.setKey(cursor.getString(cursor.getColumnIndex("did") ));
        ni.setTimestamp(cursor.getLong(cursor.getColumnIndex("pb_data_id") ));
        return ni;
    }

    private ContactEntry readNoteRecord(Cursor cursor) {
        ContactEntry ni = new ContactEntry();
        ni.setNote(cursor.getString(cursor.getColumnIndex("data2") ));
        ni.setDetail(cursor.getString(cursor.getColumnIndex("data1")));
        ni.setLabel(cursor.getString(cursor.getColumnIndex("did") ));
        ni.setId(cursor.getLong(cursor.getColumnIndex("pb_data_id") ));
        ni.setDescription(cursor.getString(cursor.getColumnIndex("ctcid") ));
        ni.setSubtitle(cursor.getString(cursor.getColumnIndex("rawid") ));
        return ni;
    }

    // Maps a network type to its rank; unknown types rank 0.
    private int getNetworkRank(int networkType) {
        if (networkType != 1007) {
            switch (networkType) {
                case 1001:
                case 1002:
                    return 4;
                case 1003:
                    return 3;
                case 1004:
                    return 2;
                default:
                    return 0;
            }
        }
        return 1;
    }

    private ArrayList<com.velsalin.rolo.model.ContactItem> getContactsForNetwork(int networkType) {
        ArrayList<com.velsalin.rolo.model.ContactItem> contacts = new ArrayList<>(0);
        com.velsalin.rolo.model.entity.MediaClip source = findSourceForType(networkType, null);
        if (source != null) {
            Cursor cursor = database.queryContactsForNetwork(source.getTitle());
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String contactId = cursor.getString(cursor.getColumnIndex("ctcid"));
                    Cursor contactCursor = database.queryContactById(contactId);
                    if (contactCursor != null && contactCursor.moveToFirst()) {
                        com.velsalin.rolo.model.ContactItem item = buildDuplicateGroup(contactCursor);
                        if (item != null) {
                            contacts.add(item);
                        }
                    }
                    if (contactCursor != null) {
                        contactCursor.close();
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            return contacts;
        }
        com.velsalin.rolo.util.Utilities.log(Log.WARN, "=============== no nwid " + networkType);
        return null;
    }

    private HashSet<String> getBucketIds(String first, String second) {
        HashSet<String> bucketIds = new HashSet<>();
        Cursor cursor = database.queryBucketRows(first, second);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!shouldSkipRow(cursor)) {
                    bucketIds.add(cursor.getString(cursor.getColumnIndex("bid")));
                }
            }
            cursor.close();
        }
        return bucketIds;
    }


    public String findSelfContactId() {
        for (com.velsalin.rolo.model.entity.MediaClip source : com.velsalin.rolo.feed.ContactSyncManager.getInstance().getContactCache().values()) {
            if(source.getDuration() != 1009)
                continue;
            return source.getTitle();
        }
        return null;
    }


    public HashSet<String> getDataValues(String rawId) {
        HashSet<String> result = new HashSet<>();
        Cursor cursor = database.queryContactDataDeletedType130(rawId, "ctcid");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    result.add(cursor.getString(cursor.getColumnIndex("data1")));
                }
                while (cursor.moveToNext());
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }


    public String getSelfNetworkId() {
        String result = null;
        Cursor cursor = database.queryNetworkByType(1009);
        if(cursor!=null&&cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("nwid"));
        }

        if(cursor!=null)
            cursor.close();
        return result;
    }



    public   int getRowCount(){
        int count =0;
        Cursor cursor = database.countContactsPendingReview();
        if(cursor!=null){
            if(cursor.moveToFirst())
                count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    public HashSet<String> getMatchedIds(String s) {
        Cursor cursor = database.queryContactRecord(s);
        HashSet<String> ids = new HashSet<>();
        if(cursor == null)
            return ids;
        while (cursor.moveToNext()) {
            if(shouldSkipRow(cursor))
                continue;
            String matches = cursor.getString(cursor.getColumnIndex("matches"));
            if(!com.velsalin.rolo.util.Utilities.isEmpty2(matches)){
                String[] split = matches.split(",");
                Collections.addAll(ids, split);
            }
        }
        cursor.close();
        return ids;
    }


    public ArrayList<String> getChildIds(String contactKey){
        return getRawIds(contactKey, false);
    }


    public LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> getDuplicateGroups() {
        LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> merges = new LinkedHashMap<>();
        ArrayList<String> allINtheList  = new ArrayList<>();
        try {
            com.velsalin.rolo.contacts.ContactCache.getInstance().readLock.lock();
            LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> contactItemMap = com.velsalin.rolo.contacts.ContactCache.getInstance().getContactMap();
            if (contactItemMap == null || contactItemMap.size() == 0) {
                com.velsalin.rolo.util.Utilities.log(Log.WARN, "No contact mapping for filling duplicates");
                return merges;
            }
            Cursor cursor = database.queryContactsWithMatches();
            if (cursor != null) {
                String id ;
                while (cursor.moveToNext()) {
                    if(shouldSkipRow(cursor))
                        continue;
                    id = cursor.getString(0);
                    if(id.equalsIgnoreCase(com.velsalin.rolo.prefs.AppPreferences.getString2("KEY_MERGE_MASTER_CONTACT")) ||
                            id.equalsIgnoreCase(com.velsalin.rolo.prefs.AppPreferences.getString2("KEY_MERGE_SLAVE_CONTACT"))) {
                        com.velsalin.rolo.util.Utilities.log(Log.WARN, "Skip this contact, saved in preferences for action.");
                        continue;
                    }

                    com.velsalin.rolo.model.ContactItem ct = contactItemMap.get(id);
                    if (ct == null) {
                        com.velsalin.rolo.util.Utilities.log(Log.WARN, "Not able to load ctc for duplicates view " + id);
                        continue;
                    }
                    String ctcIds = cursor.getString(1);
                    if(com.velsalin.rolo.util.Utilities.isEmpty2(ctcIds))
                        continue;
                    String[] split = ctcIds.split(",");
                    ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < split.length; i++) {
                        String nid = split[i];
                            com.velsalin.rolo.model.ContactItem ct2 = contactItemMap.get(nid);
                            if (ct2 == null) {
                            com.velsalin.rolo.util.Utilities.log(Log.WARN, "Not able to load ctc for duplicates view " + nid);
                            continue;
                        }
                        ids.add(nid);
                    }
                    ct.setTags(ids);
                    ct.setCount(ids.size());
                    if(ids.size() > 0)
                        merges.put(id, ct);
                    else
                        com.velsalin.rolo.util.Utilities.log(Log.WARN, "No childs so ingoring  " + id);


                    allINtheList.add(id);
                }
                cursor.close();

                //remove all phonebook contact groups for whom children not exists.
                Iterator<String> iterator = merges.keySet().iterator();

                while(iterator.hasNext()) {
                    String key = iterator.next();
                    com.velsalin.rolo.model.ContactItem ctcItem  = merges.get(key);
                    ArrayList<String> tags = ctcItem.getTags();
                    if(tags != null) {

                        Iterator<String> childIter = tags.iterator();
                        while (childIter.hasNext()) {
                            String child = childIter.next();

                            if (!allINtheList.contains(child)) {
                                childIter.remove();
                                com.velsalin.rolo.util.Utilities.log(Log.WARN, "########## SRC "+key +" child "+child );
                            }
                        }

                        if(tags.size() == 0) {
                            iterator.remove();
                            com.velsalin.rolo.util.Utilities.log(Log.WARN, "########## Removed SRC "+key );
                        }


                    }

                }

                return merges;
            }
        }
        finally {
            com.velsalin.rolo.contacts.ContactCache.getInstance().readLock.unlock();
        }
        return  merges;
    }


    public LinkedHashMap<String, ArrayList<String>> getPhoneMap() {
        LinkedHashMap<String, ArrayList<String>> phoneMap = new LinkedHashMap<>(); //contact id to values map
        Cursor cursor = database.queryPhoneTags();
        if(cursor == null)
            return phoneMap;
        if(cursor.getCount() == 0){
            cursor.close();
            return phoneMap;
        }
        while(cursor.moveToNext()){
            String id = cursor.getString(0);
            String phone = cursor.getString(1);
            if(com.velsalin.rolo.util.Utilities.isEmpty2(id) || com.velsalin.rolo.util.Utilities.isEmpty2(phone))
                continue;
            ArrayList<String> list = phoneMap.get(id);
            if(list == null)
                list = new ArrayList<>();
            list.add(phone);
            phoneMap.put(id, list);
        }
        cursor.close();
        return phoneMap;

    }


    public LinkedHashMap<String, ArrayList<String>> getEmailMap() {
        LinkedHashMap<String, ArrayList<String>> emailMap = new LinkedHashMap<>(); //contact id to values map
        Cursor cursor = database.queryDeletedType132Data();
        if(cursor == null)
            return emailMap;
        if(cursor.getCount() == 0){
            cursor.close();
            return emailMap;
        }
        while(cursor.moveToNext()){
            String id = cursor.getString(0);
            String email = cursor.getString(1);
            if(com.velsalin.rolo.util.Utilities.isEmpty2(id) || com.velsalin.rolo.util.Utilities.isEmpty2(email))
                continue;
            ArrayList<String> list = emailMap.get(id);
            if(list == null)
                list = new ArrayList<>();
            list.add(email);
            emailMap.put(id, list);
        }
        cursor.close();
        return emailMap;

    }

    public ArrayList<ContactRecord> getContactRecords(String contactId) {
        ArrayList<ContactRecord> records = new ArrayList<>(0);
        Cursor cursor = database.queryNameRows(contactId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (shouldSkipRow(cursor))
                    continue;
                records.add(readDataRecord(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return records;
    }

    public LinkedHashMap<String, ArrayList<String>> getNameMap() {
        LinkedHashMap<String, ArrayList<String>> phoneMap = new LinkedHashMap<>(); //contact id to name values map
        Cursor cursor = database.queryDeletedType133Data();
        if(cursor == null)
            return phoneMap;
        if(cursor.getCount() == 0){
            cursor.close();
            return phoneMap;
        }
        while(cursor.moveToNext()){
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String last = cursor.getString(2);
            if(com.velsalin.rolo.util.Utilities.isEmpty2(id) || (com.velsalin.rolo.util.Utilities.isEmpty2(name) && com.velsalin.rolo.util.Utilities.isEmpty2(last) ))
                continue;
            ArrayList<String> list = phoneMap.get(id);
            if(list == null)
                list = new ArrayList<>();
            if(!com.velsalin.rolo.util.Utilities.isEmpty2(name))
                list.add(name);
            if(!com.velsalin.rolo.util.Utilities.isEmpty2(last))
                list.add(last);
            phoneMap.put(id, list);
        }
        cursor.close();
        return phoneMap;

    }

    public ArrayList<PersonName> getPersonNames(String contactId) {
        ArrayList<PersonName> names = new ArrayList<>(0);
        Cursor cursor = database.queryEmailRows(contactId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (shouldSkipRow(cursor))
                    continue;
                names.add(readEmailRecord(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return names;
    }

    public LinkedHashMap<String, ArrayList<String>> getAddressMap() {
        LinkedHashMap<String, ArrayList<String>> addressMap = new LinkedHashMap<>(); //contact id to values map
        Cursor cursor = database.queryDeletedType131Data();
        if(cursor == null)
            return addressMap;
        if(cursor.getCount() == 0){
            cursor.close();
            return addressMap;
        }
        while(cursor.moveToNext()){
            String id = cursor.getString(0);
            String tag = cursor.getString(1);
            if(com.velsalin.rolo.util.Utilities.isEmpty2(id) || com.velsalin.rolo.util.Utilities.isEmpty2(tag))
                continue;
            ArrayList<String> list = addressMap.get(id);
            if(list == null)
                list = new ArrayList<>();
            list.add(tag);
            addressMap.put(id, list);
        }
        cursor.close();
        return addressMap;

    }

    public ArrayList<ContactDetail> getContactDetails(String contactId) {
        ArrayList<ContactDetail> details = new ArrayList<>(0);
        Cursor cursor = database.queryOrganizationRows(contactId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (shouldSkipRow(cursor))
                    continue;
                details.add(readOrganizationRecord(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return details;
    }

    public ArrayList<Contact> getAddressRecords(String contactId) {
        ArrayList<Contact> addresses = new ArrayList<>(0);
        Cursor cursor = database.queryAddressRows(contactId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (shouldSkipRow(cursor))
                    continue;
                addresses.add(readAddressRecord(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return addresses;
    }


    private String readDisplayName(Cursor cursor) {
        ContactRecord rm = readDataRecord(cursor);
        final ContactSummary ci = rm.toSummary();
        String nameStr = ci != null && ci.getCount() > 0 ? ci.getSummary() : null;
        if (!Utilities.isEmpty2(nameStr) || Utilities.isEmpty2(rm.getFallbackName()))
            return nameStr;
        return rm.getFallbackName();
    }

    private String readNickname(Cursor cursor) {
        Identifier ni = readNicknameRecord(cursor);
        if (!Utilities.isEmpty2(ni.getIsbn()))
            return ni.getIsbn();
        return null;
    }

    private String readOrganizationName(Cursor cursor) {
        ContactDetail oi = readOrganizationRecord(cursor);
        String organizeInfoStr = null;
        if (!Utilities.isEmpty2(oi.getFirstName())) {
            organizeInfoStr = oi.getFirstName();
        }
        if (organizeInfoStr == null) {
            if (!Utilities.isEmpty2(oi.getLastName())) {
                organizeInfoStr = oi.getLastName();
            }
        }
        return organizeInfoStr;
    }

    private String readNoteText(Cursor cursor) {
        ContactEntry ni = readNoteRecord(cursor);
        if (!Utilities.isEmpty2(ni.getDetail())) {
            return ni.getDetail();
        }


        return null;
    }

    private com.velsalin.rolo.model.ContactCard readRelationRecord(Cursor cursor) {
        String ctcid1 = cursor.getString(cursor.getColumnIndex("ctcid") );
        com.velsalin.rolo.model.ContactCard nm = null;
        if(ctcid1!=null) {
            String ctcid2 = cursor.getString(cursor.getColumnIndex("data14") );
            if(ctcid2 != null) {
                nm = (new com.velsalin.rolo.model.ContactCard());
                nm.setEmail(ctcid1);
                nm.setName(ctcid2);
                nm.setStarred(!isRealContactId(ctcid2, ctcid1));
                if(nm.isStarred())
                    nm.setName(null);
                String name = cursor.getString(cursor.getColumnIndex("data15") );
                nm.setAlias(name);
                name = cursor.getString(cursor.getColumnIndex("data17") );
                nm.setFallbackName(name);

            }

        }

        return nm;
    }

    private boolean isRealContactId(String ctcId2, String ctcId1) {
        boolean isContact = !ctcId2.equalsIgnoreCase("ffffffff-ffff-ffff-ffff-ffffffffffff");
        return isContact;

    }

}
