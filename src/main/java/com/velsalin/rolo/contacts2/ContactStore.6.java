package com.velsalin.rolo.contacts2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ItemHolder;
import com.velsalin.rolo.model.MediaInfo;
import com.velsalin.rolo.model.TextFlag;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.model2.Contact;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * This class handles all contact related data and behaviour.
 */
public class ContactStore {

    private static ContactStore instance = new ContactStore();

    private static ContactDatabase database;
    private final int accountType;
    private final int levelTwo;
    private final int flags;
    private IdHelper idGenerator = null;

    public boolean deleteContact(String ctcid, boolean revert) {
        ContentValues cv = new ContentValues();
        boolean result = false;
        cv.put("is_deleted", 2);
        cv.put("update_time", System.currentTimeMillis());
        int rcWriteBytes = 1;
        //removing source contacts before deleting merged container
        Cursor rawcontacts = database.queryRawContactsByCtcid(ctcid);
        Map<String, MediaClip> cacheMap = ContactSyncManager.getInstance().getContactCache();
        if (rawcontacts != null) {
            while (rawcontacts.moveToNext()) {
                String nwidNektAccount = rawcontacts.getString(rawcontacts.getColumnIndex("nwid"));
                String sourceRawContactId = rawcontacts.getString(rawcontacts.getColumnIndex("rawid"));

                ContentValues cv1 = new ContentValues(cv);
                if(revert && isKnownType(cacheMap, nwidNektAccount) && sourceRawContactId != null) {
                    String androidRaw = rawcontacts.getString(rawcontacts.getColumnIndex("phonebookid"));
                    if(androidRaw != null) {
                        rcWriteBytes = ContactSyncer.getInstance().deleteNativeContact(androidRaw);
                        if (rcWriteBytes == 1) {
                            String failRevertVal = buildFailedJson(sourceRawContactId, androidRaw, ctcid, false);
                            cv1.put("data2", failRevertVal);
                            Utilities.log(5, "Delete : Raw contact deletion failed in phonebook RawId:" + sourceRawContactId);
                        }
                    }
                }
                database.updateRawIdRows(sourceRawContactId, cv1, "raw_contacts");
            }
            rawcontacts.close();
        }
        // success only when the last phonebook deletion went through
        boolean success = rcWriteBytes == 0;
        removeLink(null, ctcid, true);//clear all links of this contact before deleting
        database.updateCtcidRowsInTable(ctcid, cv, "contacts");
        database.updateCtcidRowsInTable(ctcid, cv, "contact_data");
        database.updateCtcidRowsInTable(ctcid, cv, "rejected_merge");
        database.deleteFeedsForCtcid(ctcid);
        database.markUserDataDismissed(ctcid);

        if(success && ContactCache.getInstance().getLastContact() != null
                && ctcid.equals(ContactCache.getInstance().getLastContact().getKey())){
            ContactCache.getInstance().lastContact = null;
        }
        result = success;
        return result;
    }

    public int setStarred(String masterId, int state) {
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(masterId));
        ContentResolver cr = ApplicationNekt.getAppContext().getContentResolver();
        Uri rawContactUri = ContactsContract.RawContacts.getContactLookupUri(cr, contactUri);
        int updates = 0;
        if (rawContactUri != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("starred", state);
                updates = cr.update(rawContactUri, values, null, null);
                if (updates > 0) {
                    updates = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "Lookup uri for deleting from Native contact table : Failed" + " - " + rawContactUri.toString());
                updates = 1;
            }
        } else updates = 1;
        return updates;
    }

    public EmailMessage findRef(String nwId, String lastSyncTimeStr) {
        Cursor cursor = database.queryRawContactsBySourceAndNetwork(nwId, lastSyncTimeStr);
        EmailMessage m = null;
        if (null != cursor) {
            while (cursor.moveToNext()) {
                m = buildRawContact(cursor);
            }
            cursor.close();
        }
        return m;

    }

    public ItemHolder buildSourceList(int dataType) {
        ItemHolder itemHolder = new ItemHolder();
        ArrayList<Object> items = new ArrayList<Object>();
        Map<String, MediaClip> accountCache = ContactSyncManager.getInstance().getContactCache();

        if (dataType == -1 || dataType == 101) {
            TextFlag flag = new TextFlag();
            flag.setText(ApplicationNekt.getAppContext().getString(R.string.manage_account_ctc_header));
            flag.setFlagged(true);
            items.add(flag);
        }


        if (dataType == -1) {
            MediaClip phoneBook = new MediaClip();
            phoneBook.setArtist(ApplicationNekt.getAppContext().getString(R.string.phonebook));
            phoneBook.setDuration(1001);
            phoneBook.setBitrate(3);
            items.add(phoneBook);
        }

        if (dataType == -1 || dataType == 101) {
            //facebook
            MediaClip source = findByType(1003, accountCache);
            if (null == source) {
                source = new MediaClip();
                source.setArtist(ApplicationNekt.getAppContext().getString(R.string.facebook));
                source.setDuration(1003);
                source.setBitrate(5);
            }
            items.add(source);

            //twitter
            source = findByType(1004, accountCache);
            if (null == source) {
                source = new MediaClip();
                source.setArtist(ApplicationNekt.getAppContext().getString(R.string.twitter));
                source.setDuration(1004);
                source.setBitrate(5);
            }
            items.add(source);
        }


        if (dataType == -1 || dataType == 100) {
            TextFlag flag = new TextFlag();
            flag.setText(ApplicationNekt.getAppContext().getString(R.string.email));
            flag.setFlagged(false);
            items.add(flag);


            items.addAll(collectNetworkAccounts(accountCache));

            MediaClip clip = new MediaClip();
            clip.setDuration(1002);
            clip.setBitrate(5);
            clip.setArtist(ApplicationNekt.getAppContext().getString(R.string.network_gmail));
            items.add(clip);
        }
        itemHolder.setItems(items);
        return itemHolder;

    }

    public ArrayList<MediaInfo> getDataItems(String contactId) {
        ArrayList<MediaInfo> result = new ArrayList<MediaInfo>();
        Cursor cursor = database.queryContactDataByRawIdType130(contactId);
        if (null == cursor) {
            return result;
        }
        while (cursor.moveToNext()) {
            if(isDeletedRow(cursor)) continue;
            String value = cursor.getString(cursor.getColumnIndex("data1"));
            String did = cursor.getString(cursor.getColumnIndex("did"));
            long dcount = cursor.getLong(cursor.getColumnIndex("pb_data_id"));
            if (value != null) {
                MediaInfo info = new MediaInfo();
                info.setPath(value);
                info.setSize(dcount);
                info.setTitle(did);
                result.add(info);
            }
        }
        cursor.close();
        return result;
    }

    public void reset() {
        database.clearAllNetworkLastSync();
    }

    public void addOrUpdateLink(String masterId, String sourceId, int matchType) {
        boolean append = true;
        String[] matchScores = getMatchesAndScores(masterId);
        String matches = matchScores[0];
        String scores = matchScores[1];
        String mt = String.valueOf(matchType);
        String updMatches = sourceId;
        String updScores = mt;

        if (!Utilities.isEmpty2(matches)) {
            String[] matchParts = matches.split(",");
            String[] scoreParts = scores.split(",");
            ArrayList<String> matchArr = new ArrayList<String>(Arrays.asList(matchParts));
            ArrayList<String> scoreArr = new ArrayList<String>(Arrays.asList(scoreParts));
            int ndx = matchArr.indexOf(sourceId);
            if (ndx == -1) {
                matchArr.add(sourceId);
                scoreArr.add(mt);
            }
            else {
                if(scoreArr.get(ndx).equals(mt)){
                    append = false;
                }else{
                    matchArr.set(ndx,sourceId);
                    scoreArr.set(ndx,mt);
                }

            }
            if(append) {
                if (matchArr.size() > 0) {
                    updMatches = TextUtils.join(",", matchArr);
                    updScores = TextUtils.join(",", scoreArr);
                } else {//reset
                    updMatches = null;
                    updScores = null;
                }
            }else{
                return;//no need to update
            }
        }
        updateMatchScores(masterId, updMatches, updScores, false);
    }

    public void setImageCache(String ctcid, String path, String did) {
        ContentValues cv = new ContentValues();
        cv.put("image_cache", path);
        database.updateContactAndLogDownload(cv, ctcid, did);
    }

    public void removeLink(String linkId, String masterId, boolean resetAll) {
        String[] matchScores = getMatchesAndScores(masterId);
        String matches = matchScores[0];
        String scores = matchScores[1];
        if ((!Utilities.isEmpty2(matches))) {
            String[] matchParts = matches.split(",");
            String[] scoreParts = scores.split(",");
            ArrayList<String> matchArr = new ArrayList<String>(Arrays.asList(matchParts));
            ArrayList<String> scoreArr = new ArrayList<String>(Arrays.asList(scoreParts));
            if (null != linkId) {
                int ndx = matchArr.indexOf(linkId);
                if (ndx != -1) {
                    matchArr.remove(ndx);
                    scoreArr.remove(ndx);
                }
            }
            String updMatches = TextUtils.join(",", matchArr);
            String updScores = TextUtils.join(",", scoreArr);
            if(resetAll){
                updMatches = null;
                updScores=null;
            }
            updateMatchScores(masterId, updMatches, updScores, false);
            for (String source : matchArr) {
                removeSourceFromContact(source, masterId);
            }
        }

    }

    public void updateState(String ctcid, boolean deleted) {
        Cursor existing = database.queryContactByCtcid(ctcid);
        boolean isMaster = false;
        if (null != existing && existing.moveToNext()) {
            isMaster = true;
        }
        if (null != existing) existing.close();
        if (isMaster) {
            setSelfDeleted(deleted, ctcid);
        } else {
            updateIsSelf(deleted, ctcid);
        }
    }

    public void deleteSearchIndex(ArrayList<ContactItem> deleted) {
        for (ContactItem item : deleted) {
            String ctcid = item.getKey();
            database.deleteVirtualContactRows("fts_vt_contacts",ctcid);
        }

    }

    public void collectContactIds(HashSet<String> ctcidSet) {
        Cursor cursor = database.queryLinkedPhonebookCtcids();
        if (cursor != null) {
            while (cursor.moveToNext()) {

                String ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));

                if (null != ctcid) {
                    ctcidSet.add(ctcid);
                }

            }
            cursor.close();
        }
    }

    public EmailMessage getMergeRecord(String rawId, String fieldValue) {
        EmailMessage m = new EmailMessage();
        Cursor cursor = database.queryRawVersionsBySource(rawId, fieldValue);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToNext()) {
            m.setLevel(cursor.getInt(cursor.getColumnIndex("version")));
            m.setBody(cursor.getString(cursor.getColumnIndex("ctcid")));
            cursor.close();
        } else {
            cursor.close();
            return null;
        }
        return m;
    }

    public String insertRejectedMerge(String ctcid1, String ctcid2, boolean isSkip) {
        ContentValues map = new ContentValues();
        String rid = idGenerator.hashId(ctcid1 + ctcid2);
        map.put("rid", rid);
        map.put("ctcid1", ctcid1);
        map.put("ctcid2", ctcid2);
        if (isSkip) {
            map.put("is_skipped", 1);
        }
        map.put("update_time", System.currentTimeMillis());
        database.insertRowWithReplace("rejected_merge", map);
        return rid;
    }

    public ArrayList<MediaClip> getAllSources() {
        ArrayList<MediaClip> result = new ArrayList<MediaClip>();
        Cursor cursor = database.queryAllNetworks();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                MediaClip clip = new MediaClip();
                clip.setTitle(cursor.getString(cursor.getColumnIndex("nwid")));
                clip.setHeight(cursor.getInt(cursor.getColumnIndex("import_type")));
                clip.setArtist(cursor.getString(cursor.getColumnIndex("name")));
                clip.setWidth(cursor.getInt(cursor.getColumnIndex("status")));
                clip.setTimestamp(cursor.getLong(cursor.getColumnIndex("last_sync")));
                clip.setDuration(cursor.getInt(cursor.getColumnIndex("type")));
                if(clip.getWidth() == 202){
                    clip.setRotation(countContacts(clip.getTitle()));
                }else {
                    clip.setRotation(cursor.getInt(cursor.getColumnIndex("total_contacts")));
                }
                clip.setQuality(cursor.getInt(cursor.getColumnIndex("cur_index")));
                clip.setPath(cursor.getString(cursor.getColumnIndex("access_token")));
                result.add(clip);
            }
        }
        if (null != cursor) {
            cursor.close();
        }
        return result;
    }

    public ArrayList<String> getLinkedContactIds(String dataId) {
        HashSet<String> matches = new HashSet<String>();
        Cursor rawCData = database.queryContactDataByData1Type130(dataId);

        if (null == rawCData) {
            return null;
        }
        while (rawCData.moveToNext()) {
            if(isDeletedRow(rawCData)) continue;
            String ctcid = rawCData.getString(rawCData.getColumnIndex("ctcid"));
            if (null != ctcid) {
                matches.add(ctcid);
            }
        }
        rawCData.close();
        ArrayList<String> uniqueList = new ArrayList<String>(matches);
        return uniqueList;
    }

    public ArrayList<String> getRawIds(String ctcid, boolean onlyPlainContacts) {
        Cursor rawcontacts = null;
        ArrayList<String> contacts = new ArrayList<String>();
        rawcontacts = database.queryRawContactsOptionalNetwork(ctcid, onlyPlainContacts);
        if (rawcontacts == null) {
            return contacts;
        }
        while (rawcontacts.moveToNext()) {
            contacts.add(rawcontacts.getString(rawcontacts.getColumnIndex("rawid")));
        }
        rawcontacts.close();
        return contacts;
    }

    public void deleteNetworkContacts(int integer) {
        MediaClip account = loadNetworkAccount(integer, null);

        Utilities.log(5, "NW contacts to be deleted type : " + integer);
        if (account != null) {
            ArrayList<String[]> contacts = loadRawPairs(account.getTitle());
            if (null!=contacts) {
                Utilities.log(5, "NW contacts to be deleted by last sync time: " + contacts.size());
                for (String[] entry : contacts) {
                    String did = entry[0];
                    String ctcid = entry[1];
                    int msize = queryInt(ctcid);
                    //multiple entries are involved, merged contact must be broken first
                    if (msize > 1) {
                        ContactSyncManager.getInstance().unmergeContacts(ctcid, did, true);
                        getInstance().deleteContact(did, false);
                    } else {//just delete the single raw contact
                        getInstance().deleteContact(ctcid, false);
                    }
                }
            }

        }
    }


    public void setSyncedFlag(String status, int flag) {
        ContentValues contactData = new ContentValues();
        contactData.put("update_time", System.currentTimeMillis());
        if (flag == 1) {
            contactData.put("data18", flag);
        } else {
            contactData.put("data18", 0);
        }
        database.updateContactDataByDidD(contactData, status);

    }

    public void deleteByIds(HashSet<String> ctcidSet) {
         database.markRawContactsMerged(ctcidSet);

    }

    public int getStatusCode(int syncableSource) {
        int status;
        Map<String, MediaClip> cacheMap = ContactSyncManager.getInstance().getContactCache();
        if (cacheMap != null && cacheMap.size() != 0) {
            MediaClip account = loadNetworkAccount(syncableSource, null);
            boolean userData = false;
            boolean connected = false;
            if (null != account) {
                userData = true;
                if (null != cacheMap && cacheMap.get(account.getTitle()) != null
                        && !Utilities.isEmpty2(cacheMap.get(account.getTitle()).getPath())) {
                    connected = true;
                }
            }
            if (!userData) {
                if (syncableSource == 1003) {
                    status = 1110;
                } else {
                    status = 1111;
                }
            } else {
                if (userData && !connected) {
                    if (syncableSource == 1003) {
                        status = 1108;
                    } else {
                        status = 1109;
                    }
                } else {
                    status = 1106;
                }
            }
        }else{
            status = 0;
        }
        return status;
    }

    public int countRawContacts(String ctcid, boolean resetOnly) {
        return database.setFollowState(ctcid,resetOnly);
    }

    public MediaClip findPrimarySource() {
        MediaClip clip = null;
        Map<String, MediaClip> cacheMap = ContactSyncManager.getInstance().getContactCache();
        for (MediaClip test : cacheMap.values()) {
            if (test.getWidth() == 201) {
                if (test.getRotation() > 0) {
                    return test;
                }
                clip = test;//use as fallback
            }
        }
        return clip;
    }

    public EmailMessage getMergeRecordFull(String cd1, String cd2) {
        EmailMessage m = new EmailMessage();
        Cursor cursor = database.queryRawVersionsByPhonebook(cd1, cd2);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToNext()) {
            m.setLevel(cursor.getInt(cursor.getColumnIndex("version")));
            m.setBody(cursor.getString(cursor.getColumnIndex("ctcid")));
            m.setSubject(cursor.getString(cursor.getColumnIndex("rawid")));
            m.setViewMode(cursor.getInt(cursor.getColumnIndex("data3")));

        } else {
            cursor.close();
            return null;
        }


        cursor.close();
        return m;
    }

    public ArrayList<String> getMatchingContactIds(String number) {
        HashSet<String> matches = new HashSet<String>();
        Cursor rawCData = database.queryContactDataByData1Encoded((number));
        if (null == rawCData) {
            return null;
        }
        while (rawCData.moveToNext()) {
            if(isDeletedRow(rawCData)) continue;
            String phone = rawCData.getString(rawCData.getColumnIndex("data3"));
            if (Utilities.isSameNumber(phone, number, new String[0])) {
                String ctcid = rawCData.getString(rawCData.getColumnIndex("ctcid"));
                if (null != ctcid) {
                    matches.add(ctcid);
                }
            }
        }
        rawCData.close();
        ArrayList<String> uniqueList = new ArrayList<String>(matches);
        return uniqueList;
    }

    public void setRejectState(String ctcid1, String ctcid2, boolean skip) {
        Cursor sEntry = database.queryRejectedMergePair(ctcid1, ctcid2);
        if (sEntry != null && sEntry.moveToNext()) {
            if(isDeletedRow(sEntry)){
                String sid = sEntry.getString(sEntry.getColumnIndex("rid"));
                ContentValues skipEntry = new ContentValues();
                skipEntry.putNull("is_deleted");
                if(skip){
                    skipEntry.put("is_skipped",1);
                }else{
                    skipEntry.putNull("is_skipped");
                }
                database.updateRejectedMerge(sid,skipEntry);
            } else if(skip){
                String sid = sEntry.getString(sEntry.getColumnIndex("rid"));
                ContentValues skipEntry = new ContentValues();

                if(skip){
                    skipEntry.put("is_skipped",1);
                }else{
                    skipEntry.putNull("is_skipped");
                }
                database.updateRejectedMerge(sid,skipEntry);
            } else {
                Utilities.log(5, "Already reject entry available");
            }
        } else {
            insertRejectedMerge(ctcid1, ctcid2, skip);
        }
        if(null != sEntry) sEntry.close();
    }

    public ArrayList<MediaClip> getSyncableSources() {
        ArrayList<MediaClip> result = new ArrayList<MediaClip>();
        Map<String, MediaClip> cacheMap = ContactSyncManager.getInstance().getContactCache();
        for (MediaClip act : cacheMap.values()) {
            int type = act.getWidth();
            int socialType = act.getDuration();
            if ((socialType == 1003) || (socialType == 1004)) {
                String cacheValue = null;
                if (cacheMap != null && cacheMap.get(act.getTitle()) != null) {
                    cacheValue = cacheMap.get(act.getTitle()).getPath();
                }
                if (Utilities.isEmpty2(cacheValue)) {
                    act.setBitrate(1);
                } else {
                    act.setBitrate(act.getBitrate());
                }
                result.add(act);
            }

        }
        return result;
    }

    public ArrayList<MediaInfo> getEmails(String contactId) {
        ArrayList<MediaInfo> result = new ArrayList<MediaInfo>();
        Cursor cursor = database.queryContactDataType129ByRawId(contactId);
        if (null == cursor) {
            return result;
        }
        while (cursor.moveToNext()) {
            if(isDeletedRow(cursor)) continue;
            String value = cursor.getString(cursor.getColumnIndex("data3"));
            String did = cursor.getString(cursor.getColumnIndex("did"));
            long dcount = cursor.getLong(cursor.getColumnIndex("pb_data_id"));
            boolean isPrimary = cursor.getInt(cursor.getColumnIndex("is_default")) == 1;
            boolean isSecondary = cursor.getInt(cursor.getColumnIndex("is_default")) == 2;
            if (value != null) {
                MediaInfo info = new MediaInfo();
                info.setPath(value);
                info.setSize(dcount);
                info.setTitle(did);
                if (isPrimary) {
                    info.setWidth(1);
                }
                if(isSecondary){
                    info.setWidth(1);
                    info.setHeight(2);
                }
                result.add(info);
            }
        }
        cursor.close();
        return result;
    }

    public ArrayList<Contact> getSuggestions(String ctcid, String level2) {
        HashSet<String> ctcidSet = queryBids(ctcid, level2);
        if (null == ctcidSet) {
            return null;
        }
        ArrayList<Contact> mergeCandidates = groupByBid(ctcidSet);
        return mergeCandidates;
    }

    public boolean hasSourceWithData(int duration) {
        Map<String, MediaClip> accounts = ContactSyncManager.getInstance().getContactCache();
        boolean result = false;
        for (MediaClip clip : accounts.values()) {
            int type = clip.getDuration();
            if (type == duration) {
                if (!Utilities.isEmpty2(clip.getPath())) {
                    result = true;
                    break;

                }

            }
        }
        return result;
    }
}
