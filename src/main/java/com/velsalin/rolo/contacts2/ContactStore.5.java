package com.velsalin.rolo.contacts2;
import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.ItemHolder;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.entity.ContactDetails;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.util.KeywordLookup;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ContactStore {

    private static ContactDatabase dbHandler;
    private static ContactStore instance = new ContactStore();
    private IdHelper idGenerator = null;
    private final int mode;

    public void saveAddress(String rawId, Contact address, String ctcid) {

        ContentValues values = new ContentValues();

        String ident = System.currentTimeMillis() + idGenerator.randomCode();

        values.put("ctcid", ctcid);
        values.put("did", ident);
        values.put("rawid", rawId);
        values.put("update_time", System.currentTimeMillis());
        values.put("data_type", 134);
        values.put("data5", address.joinParts(address.getFirstName(),
                address.getMiddleName(), address.getSuffix(), address.getCity()));

        values.put("data3", address.getSuffix());
        values.put("data1", address.getFirstName());
        values.put("data4", address.getCity());
        values.put("data2", address.getMiddleName());

        values.put("pb_data_id", address.getSequence());

        dbHandler.insertRow("contact_data", values);
    }

    public void updatePhoto(String did, Credentials photo, String ctcid, boolean isDefault) {

        ContentValues values = new ContentValues();

        values.put("update_time", System.currentTimeMillis());

        if (photo != null && photo.getRegion() != null) {
            values.put("image_url", photo.getRegion());
        }

        if (photo != null && photo.getPassword() != null) {
            values.put("image_cache", photo.getPassword());
        }

        if (isDefault) {
            values.put("data4", 1);
        }

        dbHandler.updateRawContactResult(values, did);
    }

    public void savePhone(String rawId, Section data, String ctcid) {
        savePhoneDetails(rawId, data, ctcid, null, 0);
    }

    public void savePhoneDetails(String rawId, Section placeInfo, String ctcid, String typeLabel, int timeJson) {

        ContentValues values = new ContentValues();

        values.put("did", System.currentTimeMillis() + idGenerator.randomCode());
        values.put("rawid", rawId);
        values.put("ctcid", ctcid);

        String location = placeInfo.getIdentifier();
        values.put("data3", location);
        String phoneNormPlain = Utilities.normalizeNumber(location);
        values.put("data1", phoneNormPlain);

        //optional
        if (!Utilities.isEmpty2(placeInfo.getKey())) {
            values.put("data2", placeInfo.getKey());
        }

        values.put("update_time", System.currentTimeMillis());

        values.put("pb_data_id", placeInfo.getValue());

        values.put("data_type", 129);

        if (placeInfo.getLevel() == 1) {
            values.put("data18", placeInfo.getLevel());
        } else {
            values.put("data18", 0);
        }

        //optional
        if (typeLabel != null) {
            values.put("data12", typeLabel);
        }

        //optional
        if (placeInfo.getIndent() != 0) {
            values.put("is_default", placeInfo.getIndent());
        }

        if (timeJson == 0) {
            values.putNull("data13");
        } else {
            values.put("data13", timeJson);
        }

        dbHandler.insertRow("contact_data", values);
    }

    public void saveOrganization(String rawId, PersonName company, String ctcid) {

        ContentValues values = new ContentValues();

        String ident = System.currentTimeMillis() + idGenerator.randomCode();

        values.put("ctcid", ctcid);
        values.put("did", ident);
        values.put("rawid", rawId);
        values.put("update_time", System.currentTimeMillis());
        values.put("data_type", 132);

        values.put("data3", company.getFamily());
        values.put("data1", company.getGiven());
        values.put("data2", company.getMiddle());
        values.put("data4", company.concatNames(company.getGiven(), company.getMiddle(), company.getFamily()));

        values.put("pb_data_id", company.getId());

        dbHandler.insertRow("contact_data", values);
    }

    public void saveNickname(String rawId, ContactEntry item, String ctcid) {

        ContentValues values = new ContentValues();

        String ident = System.currentTimeMillis() + idGenerator.randomCode();

        values.put("ctcid", ctcid);
        values.put("did", ident);
        values.put("rawid", rawId);
        values.put("update_time", System.currentTimeMillis());
        values.put("data_type", 136);

        values.put("data4", item.getDetail());
        values.put("data2", item.getNote());

        values.put("data1", item.getDetail());

        values.put("pb_data_id", item.getId());

        dbHandler.insertRow("contact_data", values);
    }

    // A cached image is taken at once; otherwise the image URL of the highest ranked network wins.
    public void loadPrimaryImage(String ctcid, ContactDetails data) {

        Cursor c = dbHandler.queryRawContactImages(ctcid);

        if (c == null || data == null) {
            if (c != null) {
                c.close();
            }
            return;
        }

        int level = -1;
        boolean hasLocal = false;
        ContactDetails defaultEntry = data;

        Map<String, MediaClip> contactMap = ContactSyncManager.getInstance().getContactCache();
        defaultEntry.setTitle(null);
        defaultEntry.setEmail(null);
        defaultEntry.setPhone(null);
        while (c.moveToNext()) {
            if (isDeletedRow(c)) {
                continue;
            }

            String imageData = c.getString(c.getColumnIndex("image_url"));
            String photoUri = c.getString(c.getColumnIndex("image_cache"));
            String networkId = c.getString(c.getColumnIndex("nwid"));
            if (!Utilities.isEmpty2(photoUri)) {
                defaultEntry.setPhone(photoUri);
                defaultEntry.setTitle(null);
                defaultEntry.setEmail(null);
                c.close();
                return;
            }

            if (contactMap == null || contactMap.get(networkId) == null) {
                continue;
            }

            int stage = typeToCount(contactMap.get(networkId).getDuration());
            if (stage < level || (stage == level && (hasLocal || Utilities.isEmpty2(photoUri)))) {
                continue;
            }

            if (!Utilities.isEmpty2(photoUri)) {
                hasLocal = true;
                defaultEntry.setPhone(photoUri);
                if (!Utilities.isEmpty2(imageData)) {
                    defaultEntry.setTitle(imageData);
                    defaultEntry.setEmail(networkId);
                } else {
                    defaultEntry.setTitle(null);
                    defaultEntry.setEmail(null);
                }
            } else {
                defaultEntry.setTitle(imageData);
                defaultEntry.setEmail(networkId);
                defaultEntry.setPhone(null);
                hasLocal = false;
            }

            level = stage;
        }
        c.close();
    }

    /** Replaces the virtual-table entry of a modified contact. */
    public void updateContactVt(String ctcid, ContactItem oldItem, ContactItem newItem,
                                         KeywordLookup nameStemLookup) {

        Utilities.log(5, "---> VT modifying contact: " + oldItem.getKey());

        int results = dbHandler.deleteVirtualContactRows(ctcid, oldItem.getKey());

        if(results == 0) {
            addContactWithPhone(ctcid, newItem, nameStemLookup);
        } else {
            Utilities.log(5, "---> VT modifying contact FAILED for: " + oldItem.getKey());
        }

    }

    public void addContactWithPhone(String ctcid, ContactItem newItem, KeywordLookup nameStemLookup) {

        ArrayList<String> ctcIds = ContactCache.getInstance().getContactIds();

        if (ctcIds == null || ctcIds.size() == 0) {
            Utilities.log(5, "---> VT add contact: No contacts with phone no in cache?");
            return;
        }


        for (String aCtcId : ctcIds) {
            if (aCtcId.equals(newItem.getKey())) {
                dbHandler.addContactToSearchIndex(ctcid, newItem, nameStemLookup);
                return;
            }
        }

        Utilities.log(5, "---> VT add contact: contact without phone, skip adding: " + newItem.getKey());
    }

    public void setPhonebookId(String did, String phoneBookId) {
        ContentValues values = new ContentValues();
        values.put("pb_data_id", phoneBookId);
        dbHandler.updateContactDataByDidB(did, values);
    }

    /** Sets is_deleted to 2 on the data row and stores or clears data12 and data13. */
    public void updateDeletionMark(String did, String api_id, int code) {
        ContentValues values = new ContentValues();

        if (code != 0) {
            values.put("data12", api_id);
            values.put("data13", String.valueOf(code));
        } else {
            values.putNull("data12");
            values.putNull("data13");
        }
        values.put("is_deleted", 2);

        values.put("update_time", System.currentTimeMillis());

        dbHandler.updateContactDataById(did, values);
    }

    public void markRawContactDeleted(String rawId, String ctcid, Publication info) {
        ContentValues values = new ContentValues();
        values.put("update_time", System.currentTimeMillis());

        values.put("is_deleted", 1);

        values.put("ctcid", ctcid);

        if (!Utilities.isEmpty2(info.getEmail())) {
            values.put("data7", info.getEmail());
        }
        if (info.getDepth2() == 0) {
            values.putNull("data3");
        } else {
            values.put("data3", info.getDepth2());
        }

        dbHandler.updateRawIdRows(rawId, values, "raw_contacts");

    }

    public void updateContactIds(String rawId, String networkId, String sourceId, String phonebookId) {

        ContentValues values = new ContentValues();
        if (!Utilities.isEmpty2(phonebookId)) {
            values.put("phonebookid", phonebookId);
        }

        if (!Utilities.isEmpty2(networkId)) {
            values.put("nwid", networkId);
        }

        if (!Utilities.isEmpty2(sourceId)) {
            values.put("sourceid", sourceId);
        }

        if (values.size() > 0) {
            values.putNull("data5");
            values.putNull("data6");

            values.put("update_time", System.currentTimeMillis());

            getInstance().updateRecord2(rawId, values);
        }

    }

    public void updateName(String ctcid, String fullname, String displayName, String alias,
                                    String sourceId, int sourceRank) {
        ContentValues values = new ContentValues();
        if  (alias == null && !fullname.equals(displayName)) {
            values.put("data1", fullname);
        }

        if (sourceRank != 0) {
            values.put("data3", String.valueOf(sourceRank));
        } else {
            values.putNull("data2");
            values.putNull("data3");
        }

        values.put("name", displayName);
        values.put("update_time", System.currentTimeMillis());
        dbHandler.updateRowsByColumn(values, ctcid);
    }

    public void updateMatchScores(String ctcid, String matches, String scores, boolean isCurrent) {
        ContentValues values = new ContentValues();
        if (Utilities.isEmpty2(matches)) {
            values.putNull("matches");
            values.putNull("scores");
        } else {
            values.put("matches", matches);
            values.put("scores", scores);
        }

        long now = System.currentTimeMillis();

        if (isCurrent) {
            values.put("auto_merge_time", now);
        }

        values.put("update_time", now);
        dbHandler.updateContactsRowByCtcid(ctcid, values);
    }

    public void refreshVtEntries(String ctc, HashSet<String> did, boolean appwarmUp, int capacity, boolean context) {

        dbHandler.updateContactsForSet(ctc, did, appwarmUp, capacity, context);
    }

    public void buildNumberMap(ArrayList<ContactItem> data, HashMap<String, MessageSummary> phoneOnlyData) {

        for (ContactItem nextItem : data) {

            Cursor c = dbHandler.queryContactDataDataThree(nextItem.getKey());

            if (c != null) {

                while (c.moveToNext()) {

                    if (isDeletedRow(c)) {
                        continue;
                    }

                    String value = c.getString(c.getColumnIndex("data3"));
                    if (!Utilities.isEmpty2(value)) {
                        value = Utilities.stripPhoneFormatting(value);
                        ArrayList<String> tokens = Utilities.getPhoneVariants(value, new String[0]);
                        if (tokens != null) {
                            for (String nextVal : tokens) {

                                nextItem.setArchived(true);

                                MessageSummary dump = new MessageSummary();
                                dump.setTitle(value);
                                dump.setMessage(nextItem);

                                phoneOnlyData.put(nextVal, dump);

                            }
                        }
                    }
                }
            }

            if (c != null) {
                c.close();
            }
        }
    }

    public void deleteContacts(Collection<String> inactiveContactsList) {
        dbHandler.markBucketMappingsDeleted(inactiveContactsList);
    }

    public void buildCountryCodeMap(
            LinkedHashMap<String, ContactItem> data, LinkedHashMap<String, MessageSummary> phoneOnlyData) {

        Cursor c = dbHandler.queryAllContactDataType129();

        if (c != null) {

            while (c.moveToNext()) {

                if (isDeletedRow(c)) {
                    continue;
                }

                String value = c.getString(c.getColumnIndex("data3"));
                String ctcId = c.getString(c.getColumnIndex("ctcid"));
                ContactItem relation = data.get(ctcId);
                if (Utilities.isEmpty2(value)) {
                    continue;
                }

                value = Utilities.stripPhoneFormatting(value);
                ArrayList<String> tokens = Utilities.getPhoneVariants(value, new String[]{"incCC"});

                if (tokens != null) {
                    for (String nextVal : tokens) {

                        MessageSummary dump = new MessageSummary();
                        dump.setTitle(value);
                        if (relation != null) {
                            relation.setArchived(true);
                            dump.setMessage(relation);
                        } else {
                            continue;
                        }

                        phoneOnlyData.put(nextVal, dump);
                    }
                }
            }

            c.close();
        }
    }

    public void updateIsSelf(boolean selfCtc, String forRawId) {
        ContentValues values = new ContentValues();
        values.put("ctcid", forRawId);
        values.put("is_self", selfCtc ? 1 : 2);
        values.put("update_time", System.currentTimeMillis());
        dbHandler.insertRow("contacts", values);
    }

    public boolean isDeletedRow(Cursor c) {
        return c != null &&
                        c.getInt(c.getColumnIndex("is_deleted")) == 2;
    }

    public int countContacts(String account) {

        Cursor c = dbHandler.queryRawIdsByNetwork(account);

        if (c != null && c.getCount() > 0) {
            int result = c.getCount();
            c.close();
            return result;
        }

        if (c != null) {
            c.close();
        }

        return 0;
    }

    public int lookupMapping(String ctcid, String rawCtcId, boolean story) {
        return applyMapping(ctcid, rawCtcId, story);
    }

    public MediaClip loadNetworkAccount(int type, String name) {

        MediaClip account = null;
        Cursor c = dbHandler.queryNetworkByTypeAndName(type, name);

        if (c != null) {
            while (c.moveToNext()) {

                account = new MediaClip();
                account.setTitle(c.getString(c.getColumnIndex("nwid")));

                account.setHeight(c.getInt(c.getColumnIndex("import_type")));
                account.setArtist(c.getString(c.getColumnIndex("name")));
                account.setWidth(c.getInt(c.getColumnIndex("status")));
                account.setTimestamp(c.getLong(c.getColumnIndex("last_sync")));

                account.setDuration(c.getInt(c.getColumnIndex("type")));
                account.setQuality(c.getInt(c.getColumnIndex("cur_index")));

                account.setPath(c.getString(c.getColumnIndex("access_token")));
                if (account.getWidth() == 202) {

                    int contacts = countContacts(account.getTitle());

                    account.setRotation(contacts);

                } else {
                    account.setRotation(c.getInt(c.getColumnIndex("total_contacts")));
                }
                break;
            }
        }

        if (c != null) {
            c.close();
        }

        return account;
    }

    public EmailMessage findDataRow(String rawCtc, String ctcId) {

        Cursor c = dbHandler.queryRawContactsByDataPair(rawCtc, ctcId);
        EmailMessage item2 = null;

        if (c != null) {
            while (c.moveToNext()) {
                item2 = buildRawContact(c);
            }
        }

        if (c != null) {
            c.close();
        }

        return item2;
    }

    public ItemHolder groupContactsByState(int filter_type) {

        ItemHolder holder = new ItemHolder();
        ArrayList<Object> result = new ArrayList<>();
        ArrayList<Object> priority_main = new ArrayList<>();
        ArrayList<Object> non_priority_main = new ArrayList<>();
        ArrayList<Object> priority_extra = new ArrayList<>();
        ArrayList<Object> non_priority_extra = new ArrayList<>();
        ArrayList<Object> placeholders = new ArrayList<>();

        Map<String, MediaClip> contactMap = ContactSyncManager.getInstance().getContactCache();

        //Types of the accounts that were grouped
        Set<Integer> cached_types = new HashSet<>();

        for (MediaClip contact : contactMap.values()) {

            String path = null;
            int generated = contact.getWidth();
            int type = contact.getDuration();

            if ((filter_type != 100 || type == 1002)
                    && (filter_type != 101 || type == 1003 || type == 1004)
                    && type != 1001 && type != 1009 && type != 1007) {

                cached_types.add(contact.getDuration());

                if (contactMap != null &&
                        contactMap.get(contact.getTitle()) != null) {
                    path = contactMap.get(contact.getTitle()).getPath();
                }

                if (generated != 202) {

                    if (Utilities.isEmpty2(path)) {

                        if (type != 1003 && type != 1002 && type != 1004) {
                            non_priority_main.add(contact);
                            contact.setBitrate(2);
                        } else {
                            priority_main.add(contact);
                            contact.setBitrate(1);
                        }
                    } else {
                        non_priority_main.add(contact);
                        contact.setBitrate(2);
                    }

                } else if (Utilities.isEmpty2(path)) {
                    if (type != 1003 && type != 1002 && type != 1004) {
                        non_priority_extra.add(contact);
                        contact.setBitrate(4);
                    } else {
                        priority_main.add(contact);
                        contact.setBitrate(1);
                    }
                } else {
                    priority_extra.add(contact);
                    contact.setBitrate(3);
                }
            }

        }

        //Plain type numbers are added as entries of their own
        if (filter_type != 100) {
            addMissingType(placeholders, cached_types, 1003);
            addMissingType(placeholders, cached_types, 1004);
        }

        if (filter_type != 101) {
            placeholders.add(1002);
        }

        result.addAll(priority_main);
        result.addAll(placeholders);
        result.addAll(non_priority_main);
        result.addAll(priority_extra);
        result.addAll(non_priority_extra);
        holder.setItems(result);

        return holder;
    }

    public SearchResult searchContacts(String filter, int mode) {
        Cursor c = dbHandler.searchVirtualContacts(filter, mode);
        return buildSearchData(c, "fts_vt_contacts");
    }

    public String addBucketMapping(String bucketKey, String key, String value) {

        ContentValues values = new ContentValues();

        String unique = bucketKey + key;

        values.put("bmid", unique);
        values.put("bid", bucketKey);
        values.put("ctcid", key);
        values.put("key", value);
        values.put("update_time", System.currentTimeMillis());

        dbHandler.insertRowWithReplace("bucket_mapping", values);

        return unique;

    }

    public void insertRawContact(Publication data, String networkId, String ctcid, int mappingType, String rawCtcId, int provider_state) {

        ContentValues values = new ContentValues();

        values.put("rawid", rawCtcId);
        values.put("ctcid", ctcid);
        values.put("name", data.getPath());
        values.put("nwid", networkId);
        values.put("update_time", System.currentTimeMillis());

        if (data.getMetadata() != null && data.getMetadata().getRegion() != null) {
            values.put("image_url", data.getMetadata().getRegion());
        }

        if (data.getMetadata() != null && data.getMetadata().getPassword() != null) {
            String photoData = data.getMetadata().getPassword();
            //content:// photos are stored under the raw contact id first
            if (photoData.startsWith("content://")) {
                values.put("image_cache", Utilities.downloadPhotoToFile(photoData, rawCtcId));
            } else {
                values.put("image_cache", data.getMetadata().getPassword());
            }
        }

        values.put("sourceid", data.getTitle());
        values.put("is_self", data.isActive() ? 1 : 2);

        values.put("version", data.getVersion());

        if (data.getRevision() == 1009 &&
                Utilities.isEmpty2(data.getPublisher())) {
            values.put("phonebookid", data.getTitle());
        } else {
            values.put("phonebookid", data.getPublisher());
        }

        if (data.getMetadata() != null) {
            values.put("whatsapp_id", data.getLanguage());
        }

        values.put("mapping_type", mappingType);

        if (!Utilities.isEmpty2(data.getEmail())) {
            values.put("data7", data.getEmail());
        }

        if (data.getDepth2() == 0) {
            values.putNull("data3");
        } else {
            values.put("data3", data.getDepth2());
        }

        if (provider_state != 0) {
            values.put("data3", 32);
        }

        values.put("is_favourite", data.getRank());

        dbHandler.insertRow("raw_contacts", values);
    }

    public void updateRecord2(String rawId, ContentValues values) {
        dbHandler.updateRawContactByRawId(rawId, values);
    }

    public void updateContactFlag(String oldCtcid, String newCtcid, int adds) {

        dbHandler.updateCtcidAcrossTables(oldCtcid, newCtcid, adds);
    }

    public void applyRawContact(String rawCtcId, String newRawCtcId, Publication data) {

        if (rawCtcId == null || newRawCtcId == null) {
            return;
        }

        Cursor c = dbHandler.queryContactDataByRawIdAndCtcid(rawCtcId, newRawCtcId);

        addRowsByType(c, data);
    }

    public void populateVtTable(ArrayList<ContactItem> rawData) {
        long started = System.currentTimeMillis();
        dbHandler.rebuildSearchIndex();
        Utilities.log(5, "---> VT: table populated in " + (System.currentTimeMillis() - started) + " millis");
    }

    public void loadContactIds(HashSet<String> contactIds) {

        Cursor c = dbHandler.countType102Rows();
        if (c != null) {
            while (c.moveToNext()) {
                String id = c.getString(c.getColumnIndex("ctcid"));
                if (id != null) {
                    contactIds.add(id);
                }
            }

            c.close();
        }
    }

    public void setSelfDeleted(boolean selfCtc, String tag) {

        ContentValues values = new ContentValues();
        values.put("ctcid", tag);
        values.put("is_self", selfCtc ? 1 : 2);
        values.put("update_time", System.currentTimeMillis());
        values.put("is_deleted", 1);

        dbHandler.updateTableByCtcid(tag, values, "contacts");
    }

    public boolean hasPhonebookAccount() {

        String account_name = ApplicationNekt.getAppContext().getString(R.string.phonebook);

        if (account_name == null) {
            return false;
        }
        Cursor c = dbHandler.queryNetworkByTypeAndName(1001, account_name);

        if (c != null) {
            while (c.moveToNext()) {
                c.close();
                return true;
            }
        }

        if (c != null) {
            c.close();
        }

        return false;
    }

    public boolean hasPhonebookId(Cursor networksCtc) {

        if (networksCtc != null) {
            if (networksCtc.isNull(networksCtc.getColumnIndex("phonebookid"))) {
                return false;
            }

            return true;
        }

        return false;
    }

}
