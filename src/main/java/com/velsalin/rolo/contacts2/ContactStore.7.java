package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactData;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Person;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.model.entity.NamedItem;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ContactStore {

    private static ContactStore instance = new ContactStore();
    private static AppDatabase database;
    private IdHelper idGenerator = null;
    private final int accountType;
    private final int levelTwo;

    public HashMap<String, Person> loadContactInfos(String ctcid) {
        HashMap<String, Person> map = new HashMap();
        Cursor queryRawContactsByCtcid = database.queryRawContactsByCtcid(ctcid);
        Map<String, MediaClip> contactSourceMap = ContactSyncManager.getInstance().getContactCache();
        if (queryRawContactsByCtcid != null) {
            while (queryRawContactsByCtcid.moveToNext()) {
                int resId = queryRawContactsByCtcid.getInt(queryRawContactsByCtcid.getColumnIndex("is_deleted"));
                if (resId != 2 || queryRawContactsByCtcid.getInt(queryRawContactsByCtcid.getColumnIndex("data3")) == 4) {
                    String str = null;
                    String id = queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("nwid"));
                    if (isKnownType(contactSourceMap, id)) {
                        str = queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("rawid"));
                        if (str != null) {
                            Person person = new Person();
                            person.setTitle(id);
                            person.setPseudonym(queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("image_url")));
                            person.setNickname(queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("image_cache")));
                            String string = queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("phonebookid"));
                            String string2 = queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("name"));
                            String string3 = queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("data1"));
                            String string4 = queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("sourceid"));
                            person.setPrefix(string);
                            person.setMiddle(string3);
                            person.setSurname(string2);
                            person.setGivenName(str);
                            person.setSuffix(string4);
                            person.setAge(queryRawContactsByCtcid.getInt(queryRawContactsByCtcid.getColumnIndex("data3")));
                            person.setHonorific(queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("data7")));
                            if (hasSpecialType(contactSourceMap, id)) {
                                person.setAdult(true);
                            }
                            person.setCount(getTypeOf(contactSourceMap, id));
                            map.put(str, person);
                        }
                    }
                }
            }
            queryRawContactsByCtcid.close();
        }
        return map.size() > 0 ? map : null;
    }
    public void setSyncValue(String oldValue, String newValue) {

        database.updateRejectedMergeCtcid(oldValue, newValue);
    }

    public boolean hasSyncedContacts() {
        Iterator it = getAllSources().iterator();
        while (it.hasNext()) {
            MediaClip contactSource = (MediaClip) it.next();
            if (contactSource.getWidth() == 200 || contactSource.getWidth() == 201) {
                return true;
            }
        }
        return false;
    }

    public boolean hasContactOfType(int value) {
        for (MediaClip source : ContactSyncManager.getInstance().getContactCache().values()) {
            if (source.getDuration() == value && Utilities.isEmpty2(source.getPath())) {
                return true;
            }
        }
        return false;
    }

    public EmailMessage getContactDetail(String id) {
        EmailMessage rawContactJson = null;
        Cursor queryRawContactByRawIdSimple = database.queryRawContactByRawIdSimple(id);
        if (queryRawContactByRawIdSimple == null) {
            return null;
        }
        if (queryRawContactByRawIdSimple.moveToNext()) {
            rawContactJson = buildRawContact(queryRawContactByRawIdSimple);
        }

        queryRawContactByRawIdSimple.close();
        return rawContactJson;
    }

    public ArrayList<String> getAllContactIds() {
        HashSet ids = new HashSet();
        Cursor cursor = database.queryContactDataType129Ids();
        if (cursor == null) {
            return new ArrayList(ids);
        }
        while (cursor.moveToNext()) {
            if (!isDeletedRow(cursor)) {
                String ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));
                if (ctcid != null) {
                    ids.add(ctcid);
                }
            }
        }

        cursor.close();
        return new ArrayList(ids);
    }

    public ArrayList<String[]> getContactCountsByType(int type) {
        ArrayList<String[]> list = new ArrayList(0);
        Cursor query = database.queryContactsPendingPage(type);
        if (query != null) {
            if (query.moveToFirst()) {
                do {
                    String category = query.getString(0);
                    int pendingCount = query.getInt(1);
                    list.add(new String[]{category, String.valueOf(pendingCount), String.valueOf(getRawIds(category, true).size())});
                } while (query.moveToNext());
            }

            query.close();
        }
        return list;
    }

    public void updateMergeState(String oldCtcid, String newCtcid) {

        database.updateUserDataCtcid(oldCtcid, newCtcid);
    }

    public ArrayList<Section> getPhoneNumbers(String nwid, String ctcid) {
        int willScrollBack = 4 >> 0;
        ArrayList<Section> numberList = new ArrayList(0);
        Cursor cursor = database.queryContactDataType129Deleted(nwid, ctcid);
        if (cursor != null) {
            HashSet<String> seenPhoneNumber = new HashSet(0);
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                if (!Utilities.isEmpty2(phoneNumber)) {
                    if (seenPhoneNumber.add(phoneNumber)) {
                        Section cDD = new Section();
                        fillEmailRow(cursor, cDD);
                        cDD.setPageNumber(cursor.getInt(cursor.getColumnIndex("data13")));
                        numberList.add(cDD);
                    } else {
                        String normalizedPhoneNumber = Utilities.normalizeNumber(phoneNumber);
                        if (phoneNumber.equals(normalizedPhoneNumber)) {
                            Iterator i$ = numberList.iterator();
                            while (i$.hasNext()) {
                                Section item = (Section) i$.next();
                                if (item.getIdentifier() != null && item.getIdentifier().contains(phoneNumber)) {
                                    Section child = new Section();
                                    fillEmailRow(cursor, child);
                                    if (child.getIdentifier() != null && Utilities.stripPhoneFormatting(child.getIdentifier()).length() > Utilities.stripPhoneFormatting(item.getIdentifier()).length()) {
                                        item.setIdentifier(child.getIdentifier());
                                    }
                                    child.setPageNumber(cursor.getInt(cursor.getColumnIndex("data13")));
                                    item.addChild(child);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    Utilities.log(5, "Phone number received as null. in getPhoneNumListFromTable");
                }
            }
            cursor.close();
        }
        return numberList;
    }

    public void fixAmazonChimeNumbers() {
        Utilities.log(5, "** AMAZON Chime in fix check");
        Cursor cursor = database.queryUnlinkedContactData();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!isDeletedRow(cursor)) {
                    String displayName = cursor.getString(cursor.getColumnIndex("data3"));
                    String dbId = cursor.getString(cursor.getColumnIndex("did"));
                    if (!Utilities.isEmpty2(displayName)) {
                        String normalized = Utilities.normalizeNumber(displayName);
                        Utilities.log(5, "Phone key " + normalized + " phone " + displayName);
                        if (!Utilities.isEmpty2(normalized)) {
                            ContentValues values = new ContentValues();
                            values.put("data1", normalized);
                            values.put("update_time", Long.valueOf(System.currentTimeMillis()));
                            database.updateContactDataRow(dbId, values);
                        }
                    }
                }
            }
            cursor.close();
        }
        Utilities.log(5, "** AMAZON Chime in fix check: Done");
    }


    public void resetAutoMergeState(String ctcid) {
        ContentValues values = new ContentValues();
        values.put("auto_merge_verify", 2);
        database.updateRawContactsByCtcid(ctcid, values);
        values.clear();
        values.put("num_review_pending", 0);
        database.updateContactsByCtcid(ctcid, values);
    }

    public ArrayList<NamedItem> getContactEntries(String ctcid) {
        ArrayList<NamedItem> itemList = new ArrayList();
        Map<String, MediaClip> sourceMap = ContactSyncManager.getInstance().getContactCache();
        Cursor cursor = database.queryRawContactsForContact(ctcid);
        if (cursor == null) {
            return itemList;
        }
        while (cursor.moveToNext()) {
            if (!isDeletedRow(cursor)) {
                NamedItem item = new NamedItem();
                item.setContactId(ctcid);
                item.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
                item.setPhotoUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                item.setNetworkId(cursor.getString(cursor.getColumnIndex("nwid")));
                item.setName(cursor.getString(cursor.getColumnIndex("nwid")));
                if (sourceMap != null && sourceMap.get(item.getName()) != null) {
                    item.setCount2(sourceMap.get(item.getName()).getDuration());
                }
                item.setNote2(cursor.getString(cursor.getColumnIndex("rawid")));
                item.setImageCache(cursor.getString(cursor.getColumnIndex("image_cache")));
                item.setSummary(buildJsonSummary(item.getNote2(), "rawid"));
                itemList.add(item);
            }
        }
        cursor.close();
        return itemList;
    }

    public ArrayList<Category> getPhoneEntries(String nwid, String rawid) {
        ArrayList<Category> categoryList = new ArrayList(0);
        Cursor cursor = database.queryContactDataDeletedType130(nwid, rawid);
        if (cursor != null) {
            HashSet<String> phoneNumberHashSet = new HashSet(0);
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex("data1"));
                if (phoneNumberHashSet.add(phoneNumber)) {
                    Category categoryItem = new Category();
                    categoryItem.setDescription(cursor.getString(cursor.getColumnIndex("rawid")));
                    categoryItem.setTitle(cursor.getString(cursor.getColumnIndex("data1")));
                    categoryItem.setCode(cursor.getString(cursor.getColumnIndex("data2")));
                    categoryItem.setKey(cursor.getString(cursor.getColumnIndex("did")));
                    categoryItem.setNote(cursor.getString(cursor.getColumnIndex("pb_data_id")));
                    categoryItem.setCount(cursor.getInt(cursor.getColumnIndex("data13")));
                    categoryList.add(categoryItem);
                } else if (phoneNumber != null) {
                    Iterator i$ = categoryList.iterator();
                    while (i$.hasNext()) {
                        Category item = (Category) i$.next();
                        if (item.getTitle().equals(phoneNumber)) {
                            Category cData = new Category();
                            cData.setDescription(cursor.getString(cursor.getColumnIndex("rawid")));
                            cData.setTitle(cursor.getString(cursor.getColumnIndex("data1")));
                            cData.setCode(cursor.getString(cursor.getColumnIndex("data2")));
                            cData.setKey(cursor.getString(cursor.getColumnIndex("did")));
                            cData.setNote(cursor.getString(cursor.getColumnIndex("pb_data_id")));
                            cData.setCount(cursor.getInt(cursor.getColumnIndex("data13")));
                            item.addChild(cData);
                            break;
                        }
                    }
                }
            }

            cursor.close();
        }
        return categoryList.size() == 0 ? null : categoryList;
    }
    public HashSet<String> getContactIdsToRestore() {
        HashSet<String> ctcids = new HashSet();
        Iterator it = getAllSources().iterator();
        while (it.hasNext()) {
            MediaClip source = (MediaClip) it.next();
            if (source.getDuration() == 1002 || source.getDuration() == 1001) {
                Cursor cursor = database.queryRawContactSummaries(source.getTitle());
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (!isDeletedRow(cursor) && !hasPhonebookId(cursor)) {
                            String ctcidVal = cursor.getString(cursor.getColumnIndex("ctcid"));
                            if (ctcidVal != null) {
                                ctcids.add(ctcidVal);
                            }
                        }
                    }
                    Utilities.log(5, "Total Contact Need to Restore in phonebook(exclude Gmail Contact already there) :" + ctcids.size());
                    cursor.close();
                }
            }
        }
        return ctcids;
    }

    public ArrayList<String> getUnmappedContactIds() {
        ArrayList<String> unmappedCtcids = new ArrayList(0);
        Cursor cursor = database.queryOrphanCtcids();
        if (cursor == null) {
            return unmappedCtcids;
        }
        while (cursor.moveToNext()) {
            String ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));
            if (ctcid != null) {
                unmappedCtcids.add(ctcid);
            }
        }
        cursor.close();
        return unmappedCtcids;
    }

    public void removeSourceFromContact(String ctcid, String sourceIdToRemove) {
        String[] matchData = getMatchesAndScores(ctcid);
        String sourceIds = matchData[0];
        String sourceScores = matchData[1];
        if (!Utilities.isEmpty2(sourceIds)) {
            String[] sourceIdArray = sourceIds.split(",");
            String[] sourceScoreArray = sourceIds.split(",");
            ArrayList sourceIdList = new ArrayList(Arrays.asList(sourceIdArray));
            ArrayList sourceScoreList = new ArrayList(Arrays.asList(sourceScoreArray));
            if (sourceIdToRemove != null) {
                int index = sourceIdList.indexOf(sourceIdToRemove);
                if (index != -1) {
                    sourceIdList.remove(index);
                    sourceScoreList.remove(index);
                }
            }

            String ids = null;
            String scores = null;
            if (sourceIdList.size() > 0) {
                ids = TextUtils.join(",", sourceIdList);
                scores = TextUtils.join(",", sourceScoreList);
            }
            updateMatchScores(ctcid, ids, scores, false);
        }
    }


    public boolean markContactDeleted(String ctcid) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", Integer.valueOf(2));
        values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        database.updateCtcidRowsInTable(ctcid, values, "contacts");
        boolean result = true & true;
        return result;
    }

    public long assignPhonebookId(String ctcid) {
        long pid = ContactSyncManager.getInstance().getBackupAccountId();
        if (pid == 1) {
            return 1;
        }
        ContactSyncer.getInstance().checkRawContactUri(pid);
        ContentValues values = new ContentValues();
        values.put("phonebookid", String.valueOf(pid));
        updateRecord(ctcid, values);

        return pid;
    }

    public ArrayList<String> getFirstContactId() {

        ArrayList<String> result = new ArrayList();
        Cursor cursor = database.querySelfContacts();
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));
                if (ctcid != null) {
                    result.add(ctcid);
                }
            }
            cursor.close();
        }

        return result;
    }

    public void removeSourceIdFromContact(String sourceIdToRemove, String ctcid) {
        String[] matchData = getMatchesAndScores(ctcid);
        String sourceIds = matchData[0];
        String sourceScores = matchData[1];
        if (!Utilities.isEmpty2(sourceIds)) {
            String[] sourceIdArray = sourceIds.split(",");
            String[] sourceScoreArray = sourceScores.split(",");
            ArrayList<String> sourceIdList = new ArrayList(Arrays.asList(sourceIdArray));
            ArrayList<String> sourceScoreList = new ArrayList(Arrays.asList(sourceScoreArray));

            int index = sourceIdList.indexOf(sourceIdToRemove);
            if (index != -1) {
                sourceIdList.remove(index);
                sourceScoreList.remove(index);
            } else {
                return;
            }
            String ids = null;
            String scores = null;
            if (sourceIdList.size() > 0) {
                ids = TextUtils.join(",", sourceIdList);
                scores = TextUtils.join(",", sourceScoreList);
            }
            updateMatchScores(ctcid, ids, scores, false);
        }
    }

    public ArrayList<String> getContactNames(String ctcid) {
        ArrayList<String> nameSet = new ArrayList();
        HashSet<String> tmpSet = new HashSet();
        Cursor cursor = database.queryRawContactNamesByCtcid(ctcid);
        if (cursor == null) {
            return nameSet;
        }
        while (cursor.moveToNext()) {
            if (!isDeletedRow(cursor)) {
                String dname = cursor.getString(cursor.getColumnIndex("name"));
                if (dname != null && Utilities.canEncodeLatin1(dname)) {
                    tmpSet.add(dname);
                }
                String nickname = cursor.getString(cursor.getColumnIndex("data1"));
                if (nickname != null && Utilities.canEncodeLatin1(nickname)) {
                    tmpSet.add(nickname);
                }
            }
        }
        cursor.close();
        nameSet.addAll(tmpSet);
        return nameSet;
    }

    public void syncAccountInfo() {
        ParsedProfileInfo info = ProfileDbManager.getInstance().loadProfile();
        if (info != null) {
            ContactCache.getInstance().setCurrentUser(info);
        }
    }

    public void linkContacts(String ctcid1, String ctcid2) {
        removeLink(ctcid1, ctcid2, true);
    }

    public ContactItem getOrCreateProfile() {
        Cursor cursor = database.querySelfContacts();
        ContactItem profile = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));
                profile = ContactCache.getInstance().getContactById(ctcid);
            }
        }
        if (profile == null) {
            profile = new ContactItem();
        }
        String setting = AppPreferences.getInstance().getString("displayName");
        if (setting != null) {
            profile.setTitle(setting);
        }
        ContactCache.getInstance().setCurrentContact(profile);
        syncAccountInfo();
        if (cursor != null) {
            cursor.close();
        }

        return profile;
    }

    public HashMap<String, ContactData> getProfilesByAccount(String ctcid) {
        HashMap<String, ContactData> map = new HashMap();
        Cursor cursor = database.queryRawContactNamesByCtcid(ctcid);
        if (cursor == null) {
            return map;
        }
        while (cursor.moveToNext()) {
            if (!isDeletedRow(cursor)) {
                ContactData item = new ContactData();
                String dname = cursor.getString(cursor.getColumnIndex("name"));
                String nwid = cursor.getString(cursor.getColumnIndex("nwid"));
                String rawid = cursor.getString(cursor.getColumnIndex("rawid"));
                String lock = cursor.getString(cursor.getColumnIndex("data1"));
                if (dname != null) {
                    item.setLabel(dname);
                    item.setValue(nwid);
                    item.setExtra(rawid);
                    if (!Utilities.isEmpty2(lock)) {
                        item.setEnabled(true);
                    }
                    map.put(rawid, item);
                }
            }
        }
        cursor.close();
        return map;
    }

    public void unlinkContacts(String ctcid1, String ctcid2) {
        removeLink(ctcid1, ctcid2, false);
        removeLink(ctcid2, ctcid1, false);
    }

    public ArrayList<String> getAllActiveContactIds() {
        ArrayList<String> ctcids = new ArrayList();
        Cursor cursor = database.queryUpdatedContacts();
        if (cursor == null) {
            return ctcids;
        }
        while (cursor.moveToNext()) {
            if (!isDeletedRow(cursor)) {
                String ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));
                if (ctcid != null) {
                    ctcids.add(ctcid);
                }
            }
        }
        cursor.close();
        return ctcids;
    }

    public ArrayList<String> getContactIdsByAccount(String phonebookId) {
        ArrayList<String> ctcids = new ArrayList();
        Cursor cursor = database.queryRawContactsJoinedContactData(phonebookId);
        if (cursor == null) {
            return ctcids;
        }
        while (cursor.moveToNext()) {
            if (!isDeletedRow(cursor)) {
                String ctcid = cursor.getString(0);
                if (ctcid != null) {
                    ctcids.add(ctcid);
                }
            }
        }
        cursor.close();
        return ctcids;
    }

    public boolean rejectMerge(String ctcid1, String ctcid2) {
        Cursor cursor = database.queryRejectedMergePair(ctcid1, ctcid2);
        if (cursor == null || !cursor.moveToNext()) {
            Utilities.log(5, "No reject merge entry available");
        } else if (isDeletedRow(cursor)) {
            Utilities.log(5, "Already reject entry available");
        } else {
            String rid = cursor.getString(cursor.getColumnIndex("rid"));
            ContentValues values = new ContentValues();
            int i = 5 ^ 2;
            values.put("is_deleted", 2);
            database.updateRejectedMerge(rid, values);
            return true;
        }
        if (cursor != null) {
            cursor.close();
        }

        return false;
    }

    public ArrayList<EmailMessage> getContactDetails(String ctcid) {
        HashSet<String> networks = getSocialIds();
        ArrayList<EmailMessage> rawcontacts = new ArrayList();
        Cursor cursor = database.queryRawContactsInNetworks(ctcid, networks);
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            EmailMessage rawContact = new EmailMessage();
            rawContact.setSubject(cursor.getString(cursor.getColumnIndex("rawid")));
            rawContact.setBody(cursor.getString(cursor.getColumnIndex("ctcid")));
            rawContact.setSender(cursor.getString(cursor.getColumnIndex("blob_text")));
            rawContact.setRecipient(cursor.getString(cursor.getColumnIndex("name")));
            rawContact.setCc(cursor.getString(cursor.getColumnIndex("nwid")));
            rawContact.setBcc(cursor.getString(cursor.getColumnIndex("image_url")));
            rawContact.setLabel(cursor.getString(cursor.getColumnIndex("image_cache")));
            rawContact.setAttachment(cursor.getString(cursor.getColumnIndex("sourceid")));
            rawContact.setThumb(cursor.getString(cursor.getColumnIndex("data1")));
            rawContact.setLink(cursor.getString(cursor.getColumnIndex("data2")));
            rawContact.setSignature(cursor.getString(cursor.getColumnIndex("data3")));
            rawContact.setFooter(cursor.getString(cursor.getColumnIndex("data4")));
            rawContact.setSummary(cursor.getString(cursor.getColumnIndex("description")));
            rawContact.setDescription(cursor.getString(cursor.getColumnIndex("screen_name")));
            rawContact.setHeader(cursor.getString(cursor.getColumnIndex("dob")));
            rawContact.setCategory(cursor.getString(cursor.getColumnIndex("whatsapp_id")));
            rawContact.setCreatedAt(cursor.getLong(cursor.getColumnIndex("update_time")));
            rawContact.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("mapping_time")));
            rawContact.setScore(cursor.getInt(cursor.getColumnIndex("is_deleted")));
            rawContact.setRank(cursor.getInt(cursor.getColumnIndex("is_favourite")));
            rawContact.setCount(cursor.getInt(cursor.getColumnIndex("is_self")));
            rawContact.setLevel(cursor.getInt(cursor.getColumnIndex("version")));
            rawContact.setIndex(cursor.getInt(cursor.getColumnIndex("phonebookid")));
            rawContact.setPosition(cursor.getInt(cursor.getColumnIndex("mapping_type")));
            rawcontacts.add(rawContact);
        }

        cursor.close();
        return rawcontacts;
    }

    public ArrayList<ContactRecord> getMergedContacts(String losingRawId, String winningRawId) {
        ArrayList<ContactRecord> result = new ArrayList();
        ArrayList<String> seenKeys = new ArrayList();
        HashMap<String, ContactRecord> idMap = new HashMap();
        Cursor cursor = database.queryContactDataDeletedType131(losingRawId, winningRawId);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContactRecord record = readDataRecord(cursor);
                String key = joinNameParts(record);
                if (seenKeys.contains(key)) {
                    ((ContactRecord) idMap.get(key)).addChild(record);
                } else {
                    seenKeys.add(key);
                    result.add(record);
                    idMap.put(key, record);
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }


}
