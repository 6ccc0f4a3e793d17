package com.velsalin.rolo.contacts2;
import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.binding.model.Binding;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;

public class ContactStore {
    private static AppDatabase database;
    private IdHelper idGenerator = null;
    private final int flags;

    public HashSet<String> getSocialIds() {
        HashSet<String> nameSet = new HashSet<>();
        for (MediaClip network : ContactSyncManager.getInstance().getContactCache().values()) {
            if (network.getDuration() == 1003
                    || network.getDuration() == 1004) {
                nameSet.add(network.getTitle());
            }
        }
        return nameSet;
    }

    public ArrayList<PersonName> queryUniqueEntries(String orgId, String uuid) {
        ArrayList<PersonName> uniqueEmails = new ArrayList<PersonName>(0);
        ArrayList<String> uniqueE = new ArrayList<String>(0);
        Cursor data = database.queryPersonNameData(orgId, uuid);
        PersonName email = null;
        if(data != null && data.moveToFirst()) {
            do{
                email = readEmailRecord(data);
                String uni = joinPostalParts(email);
                if(!uniqueE.contains(uni)){
                    uniqueE.add(uni);
                    uniqueEmails.add(email);
                }
            }while(data.moveToNext());

        }
        if(data != null) data.close();
        return uniqueEmails;
    }

    public void clearAll() {
        database.clearRawContactVersions();
    }

    public void resetAutoMergeTime(String orgId) {
        ContentValues updatedValues = new ContentValues();
        updatedValues.put("auto_merge_time", 0);
        if (orgId == null) {
            Utilities.log(5, "AND-2738 updating auto merge time for all contacts");
            database.updateAllContacts(updatedValues);
        } else {
            database.updateContactsRowByCtcid(orgId, updatedValues);
        }
    }

    public String buildJsonSummary(String orgId, String uuid) {

        JSONArray content = new JSONArray();
        ArrayList<String> uniqueJ = new ArrayList<String>(0);
        ArrayList<String> notes = new ArrayList<String>(0);
        ArrayList<String> nicks = new ArrayList<String>(0);
        ArrayList<String> alts = new ArrayList<String>(0);
        ArrayList<String> orgs = new ArrayList<String>(0);
        ArrayList<String> posts = new ArrayList<String>(0);
        ArrayList<String> uniquePostalParts = new ArrayList<String>(0);

        Cursor data = database.queryContactDataByColumn(orgId, uuid);
        if(data == null) return null;
        int type = 0;
        String value = null;

        while(data.moveToNext()) {
            if (isDeletedRow(data))
                continue;
            type = data.getInt(data.getColumnIndex("data_type"));
            switch (type) {
                case 129:
                    value = takeUniqueData3(data, uniqueJ);
                    if(value != null) posts.add(value);
                    break;
                case 130:
                    value = takeUniqueData1(data, uniquePostalParts);
                    if(value != null) uniquePostalParts.add(value);
                    break;
                case 131:
                    value = readDisplayName(data);
                    if(value != null) orgs.add(value);
                    break;
                case 133:
                    value = readOrganizationName(data);
                    if(value != null) alts.add(value);
                    break;
                case 135:
                    value = readNickname(data);
                    if(value != null) nicks.add(value);
                    break;
                case 136:
                    value = readNoteText(data);
                    if(value != null) notes.add(value);
                    break;
            }
        }
        data.close();

        addAllToJson(alts, content);
        addAllToJson(nicks, content);
        addAllToJson(posts, content);
        addAllToJson(uniquePostalParts, content);
        addAllToJson(notes, content);
        addAllToJson(orgs, content);
        return content.toString();
    }

    public void clearPending() {
        database.clearVersionAndImageCache();
    }

    public String[] getMatchesAndScores(String orgId) {
        String matches = null;
        String scores = null;
        Cursor data = database.queryContactById(orgId);
        if (data == null)
            return null;

        while (data.moveToNext()) {
            if (isDeletedRow(data))
                continue;
            matches = data.getString(data.getColumnIndex("matches"));
            scores = data.getString(data.getColumnIndex("scores"));
        }
        data.close();
        return new String[]{matches, scores};
    }

    public com.velsalin.rolo.model.entity.ContactDetails getCtcInfo(String orgId) {
        Cursor data = database.queryContactById(orgId);
        com.velsalin.rolo.model.entity.ContactDetails record = null;
        if (data == null)
            return record;

        while (data.moveToNext()) {
            if (isDeletedRow(data))
                continue;
            record = new com.velsalin.rolo.model.entity.ContactDetails();
            record.setFirstName(data.getString(data.getColumnIndex("ctcid")));
            record.setLastName(data.getString(data.getColumnIndex("blob_text")));
            record.setCompany(data.getString(data.getColumnIndex("display_name")));
            record.setTitle(data.getString(data.getColumnIndex("image_url")));
            record.setEmail(data.getString(data.getColumnIndex("image_src_nwid")));
            record.setPhone(data.getString(data.getColumnIndex("image_cache")));
            record.setMobile(data.getString(data.getColumnIndex("data1")));
            record.setFax(data.getString(data.getColumnIndex("data2")));
            record.setWebsite(data.getString(data.getColumnIndex("data3")));
            record.setAddress(data.getString(data.getColumnIndex("data4")));
            record.setRemark(data.getString(data.getColumnIndex("hint_text")));
            record.setStartTime(data.getLong(data.getColumnIndex("update_time")));
            record.setEndTime(data.getLong(data.getColumnIndex("auto_merge_time")));
            record.setStatus(data.getInt(data.getColumnIndex("is_deleted")));
            record.setPriority(data.getInt(data.getColumnIndex("is_self")));
            record.setSortKey(data.getInt(data.getColumnIndex("is_follow")));
            record.setOrder(data.getInt(data.getColumnIndex("num_review_pending")));
        }
        if (data != null)
            data.close();
        return record;
    }

    public ArrayList<ContactDetail> queryUniqueRecords(String orgId, String uuid) {
        ArrayList<ContactDetail> uniqueActivities = new ArrayList<ContactDetail>(0);
        ArrayList<String> uniqueAct = new ArrayList<String>(0);
        Cursor data = database.queryContactDetailData(orgId, uuid);
        ContactDetail activity = null;
        if(data != null && data.moveToFirst()) {
            do{
                activity = readOrganizationRecord(data);
                String uni = joinAltParts(activity);
                if(!Utilities.isEmpty2(uni) && !uniqueAct.contains(uni)){
                    uniqueAct.add(uni);
                    uniqueActivities.add(activity);
                }
            }while(data.moveToNext());
        }
        if(data != null) data.close();
        return uniqueActivities;
    }

    public void clearTemp() {
        database.clearNetworkLastSync();
    }

    public ArrayList<Contact> queryUniqueAliases(String key, String name) {
        ArrayList<Contact> uniqueContacts = new ArrayList<Contact>(0);
        ArrayList<String> uniqueData = new ArrayList<String>(0);
        Cursor data = database.queryAliasData(key, name);
        Contact contact = null;
        if(data != null && data.moveToFirst()) {
            do{
                contact = readAddressRecord(data);
                String uni = joinNicknameParts(contact);
                if(!uniqueData.contains(uni)) {
                    uniqueData.add(uni);
                    uniqueContacts.add(contact);
                }
            }while(data.moveToNext());
        }
        if(data != null) data.close();
        return uniqueContacts;
    }

    public void deleteContact(String orgId) {
        database.deleteBucketMappingsForContact(orgId);
    }

    public boolean isSyncPending() {
        return database.clearAllCachedData();
    }

    public ArrayList<String> getAllKeys2() {
        ArrayList<String> keys = new ArrayList<String>();
        Cursor data = database.queryDeletedTaggedBuckets();
        if(data == null)return keys;
        while(data.moveToNext()) {
            String key = data.getString(data.getColumnIndex("key"));
            if(key != null) keys.add(key);
        }
        data.close();
        return keys;
    }

    public ArrayList<Identifier> queryUniqueProfiles(String orgId, String uuid) {
        ArrayList<Identifier> uniqueAddresses = new ArrayList<Identifier>(0);
        ArrayList<String> uniqueAid = new ArrayList<String>(0);
        Cursor data = database.queryIdentifierData(orgId, uuid);
        Identifier address = null;
        if(data != null && data.moveToFirst()) {
            do {
                address = readNicknameRecord(data);
                String uni = joinAddressParts(address);
                if(!uniqueAid.contains(uni)) {
                    uniqueAid.add(uni);
                    uniqueAddresses.add(address);
                }

            }while (data.moveToNext());
        }
        if(data != null) data.close();
        return uniqueAddresses;
    }

    public HashMap<String, String> getBmidMap(String orgId) {
        HashMap<String, String> bmidKeyMap = new HashMap<String, String>(0);
        Cursor data = database.queryBucketMappingsForContact(orgId);
        if (data == null)
            return bmidKeyMap;
        while (data.moveToNext()) {
            if (isDeletedRow(data))
                continue;
            bmidKeyMap.put(data.getString(data.getColumnIndex("key")), data.getString(data.getColumnIndex("bmid")));
        }
        data.close();
        return bmidKeyMap;
    }

    public ArrayList<Binding> getAllBindings() {
        ArrayList<Binding> bindings = new ArrayList<Binding>();
        Cursor data = database.queryDeletedTaggedBuckets();
        if (data == null)
            return bindings;
        Binding binding;
        String bid, key;
        int total;
        while (data.moveToNext()) {
            binding = new Binding();
            key = data.getString(data.getColumnIndex("key"));
            bid = data.getString(data.getColumnIndex("bid"));
            binding.setName(key);
            total = countRows(bid);
            binding.setTotal(total);
            binding.setSelected(true);
            bindings.add(binding);
        }
        data.close();
        return bindings;
    }

    public ArrayList<String> getRelatedIds(String orgId) {
        HashSet<String> relatedBids = null;
        ArrayList<String> otherCtcIds = null;

        relatedBids = loadBidSet(orgId);
        if (relatedBids == null)
            return null;

        otherCtcIds = getCtcIdList(relatedBids);
        if (otherCtcIds == null)
            return null;

        if (otherCtcIds.contains(orgId))
            otherCtcIds.remove(orgId);

        HashSet<String> linkedCtcIds = loadLinkedIds(orgId);
        otherCtcIds.removeAll(linkedCtcIds);

        return otherCtcIds;
    }

    public ArrayList<ContactEntry> queryUniqueDetails(String orgId, String uuid) {
        ArrayList<ContactEntry> uniqueNotes = new ArrayList<ContactEntry>(0);
        ArrayList<String> uniqueN = new ArrayList<String>(0);
        Cursor data = database.queryEntryData(orgId, uuid);
        ContactEntry note = null;
        if(data != null && data.moveToFirst()) {
            do {
                note = readNoteRecord(data);
                String uni = joinNoteParts(note);
                if(!uniqueN.contains(uni)) {
                    uniqueN.add(uni);
                    uniqueNotes.add(note);
                }
            }while (data.moveToNext());
        }
        if(data != null) data.close();
        return uniqueNotes;
    }

    public Publication buildContactDetails(String orgId, String uuid) {
        Publication source;
        source = new Publication();
        source.setFax(uuid);
        source.setWebsite(orgId);

        if ("ctcid".equals(uuid)) {
            com.velsalin.rolo.model.entity.ContactDetails contact = getCtcInfo(orgId);
            if (contact == null) {
                Utilities.log(5, "Not able to load ctc " + orgId);
                return null;
            }
            source.setPath(contact.getCompany());

            Credentials cred = new Credentials();
            cred.setPassword(contact.getPhone());
            cred.setHash(contact.getFirstName());
            cred.setRegion(contact.getTitle());

            cred.setRealm(contact.getEmail());

            source.setMetadata(cred);
        } else if ("rawid".equals(uuid)) {
            com.velsalin.rolo.model.entity.EmailMessage message = getContactDetail(orgId);

            source.setPath(message.getRecipient());
            source.setPreview(message);


        }
        source.setCategories(getPhoneEntries(orgId, uuid));
        source.setSections(getPhoneNumbers(orgId, uuid));
        source.setImages(getMergedContacts(orgId, uuid));
        source.setAnnotations(queryUniqueRecords(orgId, uuid));
        source.setIdentifiers(queryUniqueProfiles(orgId, uuid));
        source.setContacts(queryUniqueAliases(orgId, uuid));
        source.setAttachments(queryUniqueEntries(orgId, uuid));
        source.setTags(queryUniqueDetails(orgId, uuid));
        return source;
    }

    public HashMap<String, String> getBidMap() {
        HashMap<String, String> bmidkeyMap = new HashMap<String, String>(0);
        Cursor data = database.queryDeletedBuckets();
        String key, bid;
        if (data == null)
            return bmidkeyMap;
        while (data.moveToNext()) {
            key = data.getString(data.getColumnIndex("key"));
            bid = data.getString(data.getColumnIndex("bid"));
            bmidkeyMap.put(key, bid);
        }
        data.close();
        return bmidkeyMap;
    }

    public void clearContact(String orgId) {
        database.markRawContactAutoMergeVerified(orgId);
    }

    public com.velsalin.rolo.model.ProfileBundle getContactInfo(String orgId) {
        com.velsalin.rolo.model.entity.ContactDetails contact = ContactStore.getInstance().getCtcInfo(orgId);
        com.velsalin.rolo.model.ProfileBundle bundle = new com.velsalin.rolo.model.ProfileBundle();
        if (AppPreferences.getSystemSetup() < 104 && contact == null) {
            Utilities.log(5, "Not able to load ctc " + orgId);
            ContactSyncer syncer = ContactSyncer.getInstance();
            bundle.setItems(syncer.getEmailRecords(orgId));
            bundle.setEntries(syncer.getPhoneRecords(orgId));
            bundle.setExtras(new ArrayList<Object>(0));
        } else {
            bundle.setEntries(getPhoneNumbers(orgId, "ctcid"));

            bundle.setItems(getPhoneEntries(orgId, "ctcid"));
            bundle.setExtras(new ArrayList<Object>(0));
            bundle.setBackupEntries(findPhoneSections(orgId));
            bundle.setNotes(getMergedContacts(orgId, "ctcid"));
            bundle.setAccounts(queryUniqueRecords(orgId, "ctcid"));
            bundle.setLinks(queryUniqueProfiles(orgId, "ctcid"));
            bundle.setGroups(queryUniqueAliases(orgId, "ctcid"));
            bundle.setTags(queryUniqueEntries(orgId, "ctcid"));
            bundle.setMediaItems(queryUniqueDetails(orgId, "ctcid"));

            bundle.setLocked(isLocked(orgId));
            bundle.setDirty(isBlocked(orgId));
            bundle.setLevel(countByKey(orgId));

        }

        return bundle;
    }

    public ArrayList<ContactItem> getDisplayContacts() {
        ArrayList<ContactItem> followingCtcList = new ArrayList<ContactItem>();

        Cursor contacts = database.queryAllContactsSummary();
        if (contacts == null) {
            Utilities.log(1, "Contact table is null");
        } else {

            ContactItem ctc;
            String orgUUID;
            String display_name;
            while (contacts.moveToNext()) {
                if (isDeletedRow(contacts))
                    continue;
                ctc = new ContactItem();
                display_name = null;
                orgUUID = contacts.getString(contacts.getColumnIndex("display_name"));
                if (!Utilities.isEmpty2(orgUUID))
                    display_name = Utilities.capitalizeWords(orgUUID);
                if (display_name == null || Utilities.containsOnlyPhoneChars(display_name))
                    continue;
                ctc.setTitle(display_name);
                ctc.setKey(contacts.getString(contacts.getColumnIndex("ctcid")));
                ctc.setSummary(contacts.getString(contacts.getColumnIndex("image_url")));
                ctc.setDescription(contacts.getString(contacts.getColumnIndex("image_cache")));
                ctc.setCategory(contacts.getString(contacts.getColumnIndex("image_src_nwid")));
                ctc.setNote(contacts.getString(contacts.getColumnIndex("hint_text")));
                followingCtcList.add(ctc);
            }
        }
        if (contacts != null)
            contacts.close();

        return followingCtcList;
    }

    public boolean updateImageCache(String ctcid, String contactKey) {
        String nwid = null;
        Cursor data = database.queryNetworkByType(1007);
        if (data!=null && data.moveToFirst())
            nwid = data.getString(data.getColumnIndex("nwid"));
        if (data!=null)data.close();
        if (Utilities.isEmpty2(nwid))
            return  false;

        data = database.queryUnreviewedRawIds(ctcid, nwid);
        if (data==null || !data.moveToFirst()) {
            if (data!=null)data.close();
            Utilities.log(5, ApplicationNekt.getAppContext().getResources().getString(R.string.doesnot_have_a_rolo_contact));
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("update_time", System.currentTimeMillis());
        values.put("image_cache", contactKey);
        values.put("image_url", "");
        String rawid = data.getString(data.getColumnIndex("rawid"));
        data.close();
        updateRecord2(rawid, values);
        ContactSyncManager.getInstance().markContactDirty(ctcid);
        return true;
    }

    public com.velsalin.rolo.model.UserSession getContactSession(String orgId) {
        com.velsalin.rolo.model.UserSession session = new com.velsalin.rolo.model.UserSession();
        com.velsalin.rolo.model.ProfileBundle bundle = this.getContactInfo(orgId);
        session.setBundle(bundle);

        session.setRecords(getContactEntries(orgId));


        if (RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            String uuid = ContactCache.getInstance().getNonRoloUuid(orgId);
            if (Utilities.isEmpty2(uuid))
                uuid = ContactCache.getInstance().getUuidForContactId(orgId);

            com.velsalin.rolo.ui.support.Connection connection = ConnectionsDb.getInstance().fetchByUuid(uuid);
            if (connection != null && connection.isConnected()) {
                Utilities.log(5, "Conn: Getting Profile info -->" + orgId);
                ParsedProfileInfo profileInfo = ProfileDbManager.getInstance().loadProfileInfo(uuid, false);

                session.setInfo(profileInfo);

                if (bundle != null) {
                    bundle.mergeFrom(profileInfo);
                }
            }
            session.setState(connection);
        }
        return session;
    }

    public ArrayList<ContactItem> getInviteList() {
        Map<String, MediaClip> networkMap = ContactSyncManager.getInstance().getContactCache();
        if (networkMap == null || networkMap.size() == 0) {
            Utilities.log(5, "================== _networkMap is null or empty");
            return null;
        }
        MediaClip wechatNetwork = null;
        MediaClip whatsappNetwork = null;
        boolean isWechatConnected = false;
        boolean isWhatsappConnected = false;
        wechatNetwork = findByType(1003, null);

        if (wechatNetwork != null && networkMap.get(wechatNetwork.getTitle()) != null &&
                !Utilities.isEmpty2(networkMap.get(wechatNetwork.getTitle()).getPath()))
            isWechatConnected = true;

        whatsappNetwork = findByType(1004, null);

        if (whatsappNetwork != null && networkMap.get(whatsappNetwork.getTitle()) != null &&
                !Utilities.isEmpty2(networkMap.get(whatsappNetwork.getTitle()).getPath()))
            isWhatsappConnected = true;

        ArrayList<ContactItem> finalList = new ArrayList<ContactItem>();

        if (isWechatConnected || isWhatsappConnected) {
            ArrayList<ContactItem> list = null;
            if (isWechatConnected) {
                // placeholder entry that marks the start of the invite section
                ContactItem dummy = new ContactItem();
                dummy.setKey("#$INVITE_CTC_ID$#");
                finalList.add(dummy);
                list = loadContactsForNetwork(1003);

                if (list != null && list.size() > 0)
                    finalList.addAll(list);
            }
            if (isWhatsappConnected) {
                list = loadContactsForNetwork(1004);
                if (list != null && list.size() > 0) {
                    list.removeAll(finalList);
                    finalList.addAll(list);
                }
            }

        }
        return finalList;
    }

    public int getConnectionStatus() {
        Map<String, MediaClip> networkMap = ContactSyncManager.getInstance().getContactCache();
        if (networkMap == null || networkMap.size() == 0) {
            Utilities.log(5, "================== isAtleastOneSocialNwConnected is null or empty");
            return 0;
        }
        MediaClip wechatNetwork = null;
        MediaClip whatsappNetwork = null;
        boolean isWechatConnected = false;
        boolean isWhatsappConnected = false;
        wechatNetwork = findByType(1003, null);

        if (wechatNetwork != null && networkMap.get(wechatNetwork.getTitle()) != null &&
                !Utilities.isEmpty2(networkMap.get(wechatNetwork.getTitle()).getPath()))
            isWechatConnected = true;

        whatsappNetwork = findByType(1004, null);

        if (whatsappNetwork != null && networkMap.get(whatsappNetwork.getTitle()) != null &&
                !Utilities.isEmpty2(networkMap.get(whatsappNetwork.getTitle()).getPath()))
            isWhatsappConnected = true;


        if (!isWechatConnected && !isWhatsappConnected) {
            return 1105;
        }


        return 1107;
    }

    public ArrayList<Section> findPhoneSections(String orgId) {
        ArrayList<String> seenNumbers = new ArrayList<String>();
        ArrayList<Section> sections = new ArrayList<Section>(0);
        String selfId = findSelfContactId();
        if (selfId == null) {
            selfId = getSelfNetworkId();
            if (selfId == null)
                return sections;
        }

        Cursor data = database.queryRawMobilesByRawID(orgId, selfId);
        if (data != null) {
            while (data.moveToNext()) {
                if (isDeletedRow(data))
                    continue;
                Section section = new Section();
                // column 1 holds the raw number
                String number = data.getString(1);
                if (!Utilities.isEmpty2(number) && (number.charAt(0) == 'M' || number.charAt(0) == '+')) {
                    String normalized = Utilities.normalizePhoneNumber(number);
                    if (seenNumbers.contains(normalized))
                        continue;
                    seenNumbers.add(normalized);
                    section.setNumber(normalized);
                    if (!sections.contains(section))
                        sections.add(section);
                }
            }
        }
        if (data != null)
            data.close();

        Cursor extraData = database.queryAdditionalMobiles(orgId);
        if (extraData != null) {
            while (extraData.moveToNext()) {
                if (isDeletedRow(extraData))
                    continue;
                Section section = new Section();
                String number = extraData.getString(1);
                if (Utilities.isEmpty2(number))
                    continue;
                String normalized = Utilities.normalizePhoneNumber(number);
                if (seenNumbers.contains(normalized))
                    continue;
                seenNumbers.add(normalized);
                section.setNumber(normalized);
                if (!sections.contains(section))
                    sections.add(section);
            }
        }
        if (extraData != null)
            extraData.close();

        return sections;
    }

}
