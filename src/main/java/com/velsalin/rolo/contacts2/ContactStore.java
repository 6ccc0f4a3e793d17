package com.velsalin.rolo.contacts2;
import android.database.Cursor;
import android.util.Log;
import com.velsalin.rolo.model.ContactCard;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.ContactInfo;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.calendar.GmailService;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactStore {

    /**
     * Local db
     */
    private static ContactDatabase database;

    private static ContactStore instance = new ContactStore();

    public static ContactStore getInstance() {
        return instance;
    }

    private IdHelper idGenerator = null;

    private final int firstLevel;
    private final int secondLevel;
    private final int thirdLevel;
    private final int fourthLevel;

    private ContactStore() {
        firstLevel = 1;
        secondLevel = 2;
        thirdLevel = 3;
        fourthLevel = 4;
        database = ContactDatabase.getInstance();
        idGenerator = IdHelper.getInstance();
    }

    private ArrayList<String[]> loadRawPairs(String id) {
        ArrayList<String[]> links = new ArrayList<String[]>(0);
        Cursor cursor = database.queryRawContactDeletedIds(id);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor)) { continue; }
                String[] pair = new String[2];
                pair[0] = cursor.getString(cursor.getColumnIndex("rawid"));
                pair[1] = cursor.getString(cursor.getColumnIndex("ctcid"));
                links.add(pair);
            }
            cursor.close();
        }
        return links;
    }

    /**
     * Reads the count that the database returns in the first column for the given id.
     * @return the count, or 0 if nothing was found
     */
    private int queryInt(String id) {
        int totalCount = 0;
        Cursor cursor = database.countDeletedRawContacts(id);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                totalCount = cursor.getInt(0);
            }
            cursor.close();
        }
        return totalCount;
    }

    private int countRows(String id) {
        Cursor cursor = database.queryRowCount(id);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Load the bid values of the non-deleted rows of the given contact
     * @param ctcId contact id
     * @return set of bids, or null if the query failed
     */
    private HashSet<String> loadBidSet(String ctcId) {
        HashSet<String> bids = new HashSet<String>();
        Cursor cursor = database.queryBucketMappingBids(ctcId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!isDeletedRow(cursor)) {
                    String bid = cursor.getString(cursor.getColumnIndex("bid"));
                    bids.add(bid);
                }
            }
            cursor.close();
            return bids;
        }
        return null;
    }

    private ArrayList<String> loadLinkedIds(String id) {
        ArrayList<String> links = new ArrayList<String>();
        Cursor cursor = database.queryRejectedMergesForContact(id);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor)) { continue; }
                String phone = cursor.getString(cursor.getColumnIndex("ctcid1"));
                String email = cursor.getString(cursor.getColumnIndex("ctcid2"));
                if (phone.equalsIgnoreCase(id)) {
                    links.add(email);
                }
                if (email.equalsIgnoreCase(id)) {
                    links.add(phone);
                }
            }
            cursor.close();
        }
        return links;
    }

    /**
     * Retrieve network based on type from map of networks & accounts
     * @param type network type
     * @param networks mapped networks
     * @return matched network object
     */
    private MediaClip findByType(int type, Map<String, MediaClip> networks) {
        Collection<MediaClip> collection = networks.values();
        for (MediaClip network: collection) {
            if (network.getDuration() == type) {
                if (Utilities.isEmpty2(network.getPath())) {
                    network.setBitrate(1);
                } else {
                    network.setBitrate(3);
                }
                return network;
            }
        }
        return null;
    }

    /**
     * Check if the network of the given account is of one of the known types
     * @param networks mapped networks
     * @param accountId network id
     * @return true for a known type, false if unknown or not in the map
     */
    private boolean isKnownType(Map<String, MediaClip> networks, String accountId) {
        MediaClip mediaClip = networks.get(accountId);
        if (mediaClip == null) {
            Utilities.log(Log.WARN, "NetworkInfo not found in map: " + accountId);
            return false;
        }
        return (mediaClip.getDuration() == 1001) ||
                (mediaClip.getDuration() == 1002) ||
                (mediaClip.getDuration() == 1007) ||
                (mediaClip.getDuration() == 1009);
    }

    // Expects the account to be in the map.
    private boolean hasSpecialType(Map<String, MediaClip> networks, String accountId) {
        MediaClip mediaClip = networks.get(accountId);
        return (mediaClip.getDuration() == 1009);
    }

    /**
     * Retrieve the network type from map of networks & accounts
     * @param networks mapped networks
     * @param accountId network id
     * @return type of the network
     */
    private int getTypeOf(Map<String, MediaClip> networks, String accountId) {
        MediaClip mediaClip = networks.get(accountId);
        if (mediaClip != null) {
            return mediaClip.getDuration();
        }
        return 1001;
    }

    /**
     * Substitute the attributes retrieved from the cursor into a contact entity,
     * assign its network type from the map and return the resulting object
     * @param networks map of network ids and types
     * @param cursor the cursor containing the data
     * @return the contact entity
     */
    private com.velsalin.rolo.model.entity.EmailMessage buildContactRecord(Map<String, MediaClip> networks, Cursor cursor) {
        com.velsalin.rolo.model.entity.EmailMessage contact = new com.velsalin.rolo.model.entity.EmailMessage();
        contact.setSubject(cursor.getString(cursor.getColumnIndex("rawid")));
        contact.setBody(cursor.getString(cursor.getColumnIndex("ctcid")));
        contact.setSender(cursor.getString(cursor.getColumnIndex("blob_text")));
        contact.setRecipient(cursor.getString(cursor.getColumnIndex("name")));
        contact.setCc(cursor.getString(cursor.getColumnIndex("nwid")));
        contact.setBcc(cursor.getString(cursor.getColumnIndex("image_url")));
        contact.setLabel(cursor.getString(cursor.getColumnIndex("image_cache")));
        contact.setAttachment(cursor.getString(cursor.getColumnIndex("sourceid")));
        contact.setThumb(cursor.getString(cursor.getColumnIndex("data1")));
        contact.setLink(cursor.getString(cursor.getColumnIndex("data2")));
        contact.setSignature(cursor.getString(cursor.getColumnIndex("data3")));
        contact.setFooter(cursor.getString(cursor.getColumnIndex("data4")));
        contact.setSummary(cursor.getString(cursor.getColumnIndex("description")));
        contact.setDescription(cursor.getString(cursor.getColumnIndex("screen_name")));
        contact.setHeader(cursor.getString(cursor.getColumnIndex("dob")));
        contact.setCategory(cursor.getString(cursor.getColumnIndex("whatsapp_id")));
        contact.setCreatedAt(cursor.getLong(cursor.getColumnIndex("update_time")));
        contact.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("mapping_time")));
        contact.setScore(cursor.getInt(cursor.getColumnIndex("is_deleted")));
        contact.setRank(cursor.getInt(cursor.getColumnIndex("is_favourite")));
        contact.setCount(cursor.getInt(cursor.getColumnIndex("is_self")));
        contact.setLevel(cursor.getInt(cursor.getColumnIndex("version")));
        contact.setIndex(cursor.getInt(cursor.getColumnIndex("phonebookid")));
        contact.setPosition(cursor.getInt(cursor.getColumnIndex("mapping_type")));
        contact.setTag(buildJsonSummary(contact.getSubject(), "rawid"));
        if ((networks != null) && (networks.get(contact.getCc()) != null)) {
            contact.setType(networks.get(contact.getCc()).getDuration());
        }
        return contact;
    }

    /**
     * Copies the attributes from the cursor into a raw contact entity
     */
    private com.velsalin.rolo.model.entity.EmailMessage buildRawContact(Cursor cursor) {
        com.velsalin.rolo.model.entity.EmailMessage contact = new com.velsalin.rolo.model.entity.EmailMessage();
        contact.setSubject(cursor.getString(cursor.getColumnIndex("rawid")));
        contact.setBody(cursor.getString(cursor.getColumnIndex("ctcid")));
        contact.setSender(cursor.getString(cursor.getColumnIndex("blob_text")));
        contact.setRecipient(cursor.getString(cursor.getColumnIndex("name")));
        contact.setBio(cursor.getString(cursor.getColumnIndex("data1")));
        contact.setCc(cursor.getString(cursor.getColumnIndex("nwid")));
        contact.setBcc(cursor.getString(cursor.getColumnIndex("image_url")));
        contact.setLabel(cursor.getString(cursor.getColumnIndex("image_cache")));
        contact.setAttachment(cursor.getString(cursor.getColumnIndex("sourceid")));
        contact.setThumb(cursor.getString(cursor.getColumnIndex("data1")));
        contact.setLink(cursor.getString(cursor.getColumnIndex("data2")));
        contact.setSignature(cursor.getString(cursor.getColumnIndex("data3")));
        contact.setFooter(cursor.getString(cursor.getColumnIndex("data4")));
        contact.setSummary(cursor.getString(cursor.getColumnIndex("description")));
        contact.setDescription(cursor.getString(cursor.getColumnIndex("screen_name")));
        contact.setHeader(cursor.getString(cursor.getColumnIndex("dob")));
        contact.setCategory(cursor.getString(cursor.getColumnIndex("whatsapp_id")));
        contact.setCreatedAt(cursor.getLong(cursor.getColumnIndex("update_time")));
        contact.setUpdatedAt(cursor.getLong(cursor.getColumnIndex("mapping_time")));
        contact.setScore(cursor.getInt(cursor.getColumnIndex("is_deleted")));
        contact.setRank(cursor.getInt(cursor.getColumnIndex("is_favourite")));
        contact.setCount(cursor.getInt(cursor.getColumnIndex("is_self")));
        contact.setLevel(cursor.getInt(cursor.getColumnIndex("version")));
        contact.setIndex(cursor.getInt(cursor.getColumnIndex("phonebookid")));
        contact.setPosition(cursor.getInt(cursor.getColumnIndex("mapping_type")));
        contact.setNickname(cursor.getString(cursor.getColumnIndex("data5")));
        contact.setAlias(cursor.getString(cursor.getColumnIndex("data6")));
        contact.setDisplayName(cursor.getString(cursor.getColumnIndex("data7")));
        return contact;
    }

    /**
     * Returns data3 unless its normalized form is already in the list; a new one is added.
     */
    private String takeUniqueData3(Cursor cursor, ArrayList<String> tempList) {
        String phone = cursor.getString(cursor.getColumnIndex("data3"));
        String normalized = Utilities.normalizeNumber(phone);
        if (!tempList.contains(normalized)) {
            tempList.add(normalized);
            return phone;
        }
        return null;
    }

    /**
     * Returns data1 unless it is already in the list.
     */
    private String takeUniqueData1(Cursor cursor, ArrayList<String> tempList) {
        String email = cursor.getString(cursor.getColumnIndex("data1"));
        if (!tempList.contains(email)) {
            return email;
        }
        return null;
    }

    /**
     * Concatenates the non-null members of the detail object.
     * @return the concatenated string
     */
    private String joinAltParts(ContactDetail detail) {
        StringBuilder altName = new StringBuilder();
        if (detail.getFirstName() != null) {
            altName.append(detail.getFirstName());
        }
        if (detail.getNickname() != null) {
            altName.append(detail.getNickname());
        }
        if (detail.getSuffix() != null) {
            altName.append(detail.getSuffix());
        }
        if (detail.getLastName() != null) {
            altName.append(detail.getLastName());
        }
        if (detail.getMiddleName() != null) {
            altName.append(detail.getMiddleName());
        }
        if (detail.getPhoneticName() != null) {
            altName.append(detail.getPhoneticName());
        }
        return altName.toString();
    }

    /**
     * Joins the non-null parts of the contact into one string
     * @param contact contact object whose parts are queried
     * @return the joined string
     */
    private String joinNicknameParts(Contact contact) {
        StringBuilder nickName = new StringBuilder();
        if (contact.getSuffix() != null) {
            nickName.append(contact.getSuffix());
        }
        if (contact.getFirstName() != null) {
            nickName.append(contact.getFirstName());
        }
        if (contact.getCity() != null) {
            nickName.append(contact.getCity());
        }
        if (contact.getMiddleName() != null) {
            nickName.append(contact.getMiddleName());
        }
        return nickName.toString();
    }

    /**
     * this method returns the concatenated string from name object
     * @param name the name type object
     * @return the string taken from name object
     */
    private String joinPostalParts(PersonName name) {
        StringBuilder postalCode = new StringBuilder();
        if (name.getMiddle() != null) {
            postalCode.append(name.getMiddle());
        }
        if (name.getGiven() != null) {
            postalCode.append(name.getGiven());
        }
        if (name.getFamily() != null) {
            postalCode.append(name.getFamily());
        }
        return postalCode.toString();
    }

    private String joinNoteParts(ContactEntry entry) {
        StringBuilder note = new StringBuilder();
        if (entry.getNote() != null) {
            note.append(entry.getNote());
        }
        if (entry.getDetail() != null) {
            note.append(entry.getDetail());
        }
        return note.toString();
    }

    private String joinNameParts(ContactRecord record) {
        StringBuilder fullName = new StringBuilder();
        if (record.getSuffix() != null) {
            fullName.append(record.getSuffix());
        }
        if (record.getNickname() != null) {
            fullName.append(record.getNickname());
        }
        if (record.getJobTitle() != null) {
            fullName.append(record.getJobTitle());
        }
        if (record.getFallbackName() != null) {
            fullName.append(record.getFallbackName());
        }
        if (record.getLastName() != null) {
            fullName.append(record.getLastName());
        }
        if (record.getFirstName() != null) {
            fullName.append(record.getFirstName());
        }
        if (record.getNote() != null) {
            fullName.append(record.getNote());
        }
        if (record.getPrefix() != null) {
            fullName.append(record.getPrefix());
        }
        if (record.getCompany() != null) {
            fullName.append(record.getCompany());
        }
        if (record.getMiddleName() != null) {
            fullName.append(record.getMiddleName());
        }
        return fullName.toString();
    }

    private String joinAddressParts(Identifier identifier) {
        StringBuilder address = new StringBuilder();
        if (identifier.getScheme() != null) {
            address.append(identifier.getScheme());
        }
        if (identifier.getIsbn() != null) {
            address.append(identifier.getIsbn());
        }
        if (identifier.getDoi() != null) {
            address.append(identifier.getDoi());
        }
        return address.toString();
    }

    /**
     * Collect the networks of type 1002 whose account is known to the mail service
     * @return the list of accounts
     */
    private ArrayList<Object> collectNetworkAccounts(Map<String, MediaClip> networks) {
        MediaClip mediaClip = null;
        ArrayList<Object> accounts = new ArrayList<Object>();
        Collection<MediaClip> collection = networks.values();
        for (Iterator<MediaClip> iterator = collection.iterator(); iterator.hasNext(); ) {
            mediaClip = iterator.next();
            if (mediaClip.getDuration() == 1002) {
                if (GmailService.getInstance().hasAccount(mediaClip.getArtist())) {
                    if (Utilities.isEmpty2(mediaClip.getPath())) {
                        mediaClip.setBitrate(1);
                    } else {
                        mediaClip.setBitrate(3);
                    }
                    accounts.add(mediaClip);
                }
            }
        }
        return accounts;
    }

    /**
     * Copies the attributes from the cursor into Section
     */
    private void addEmailRow(Cursor cursor, Publication publication) {
        Section section = new Section();
        section.setIdentifier(cursor.getString(cursor.getColumnIndex("data3")));
        section.setTitle(cursor.getString(cursor.getColumnIndex("rawid")));
        section.setKey(cursor.getString(cursor.getColumnIndex("data2")));
        section.setName(cursor.getString(cursor.getColumnIndex("did")));
        section.setValue(cursor.getString(cursor.getColumnIndex("pb_data_id")));
        section.setPageNumber(cursor.getInt(cursor.getColumnIndex("data13")));
        publication.addSection(section);
    }
    private void fillEmailRow(Cursor cursor, Section section) {
        section.setIdentifier(cursor.getString(cursor.getColumnIndex("data3")));
        section.setTitle(cursor.getString(cursor.getColumnIndex("rawid")));
        section.setKey(cursor.getString(cursor.getColumnIndex("data2")));
        section.setName(cursor.getString(cursor.getColumnIndex("did")));
        section.setValue(cursor.getString(cursor.getColumnIndex("pb_data_id")));
        section.setIndent(cursor.getInt(cursor.getColumnIndex("is_default")));
        section.setLevel(cursor.getInt(cursor.getColumnIndex("data18")));
    }

    /**
     * Copies the attributes from the cursor into Category
     */
    private void addPhoneRow(Cursor cursor, Publication publication) {
        Category category = new Category();
        category.setDescription(cursor.getString(cursor.getColumnIndex("rawid")));
        category.setTitle(cursor.getString(cursor.getColumnIndex("data1")));
        category.setCode(cursor.getString(cursor.getColumnIndex("data2")));
        category.setKey(cursor.getString(cursor.getColumnIndex("did")));
        category.setNote(cursor.getString(cursor.getColumnIndex("pb_data_id")));
        category.setCount(cursor.getInt(cursor.getColumnIndex("data13")));
        publication.addCategory(category);
    }

    private void addRowsByType(Cursor cursor, Publication publication) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                switch (cursor.getInt(cursor.getColumnIndex("data_type"))) {
                    case 129:
                        addEmailRow(cursor, publication);
                        break;
                    case 130:
                        addPhoneRow(cursor, publication);
                        break;
                    default:
                        break;
                }
            }
            cursor.close();
        }
    }

    /**
     * Copies the attributes from the cursor into ContactItem type
     * @return the item, or null if the display name is empty or only phone characters
     */
    private ContactItem buildDuplicateGroup(Cursor cursor) {
        ContactItem item = new ContactItem();
        String name = cursor.getString(cursor.getColumnIndex("display_name"));
        if (!Utilities.isEmpty2(name)) {
            name = Utilities.capitalizeWords(name);
        } else {
            name = null;
        }
        if (name == null || Utilities.containsOnlyPhoneChars(name)) { return null; }
        item.setTitle(name);
        item.setKey(cursor.getString(cursor.getColumnIndex("ctcid")));
        item.setSummary(cursor.getString(cursor.getColumnIndex("image_url")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("image_cache")));
        item.setCategory(cursor.getString(cursor.getColumnIndex("image_src_nwid")));
        return item;
    }

    private void collectDuplicates(Cursor cursor, ArrayList<ContactItem> items,
            ArrayList<String> idList, LinkedHashMap<String, ContactItem> contactMap) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor)) { continue; }
                int index = 0;
                String key = cursor.getString(index++);
                String masterId = AppPreferences.getString2("KEY_MERGE_MASTER_CONTACT");
                String slaveId = AppPreferences.getString2("KEY_MERGE_SLAVE_CONTACT");
                if( (key.equalsIgnoreCase(masterId)) || (key.equalsIgnoreCase(slaveId)) ) {
                    Utilities.log(Log.WARN, "Skip this contact, saved in preferences for action.");
                    continue;
                }
                /*
                 * check if this ctc id has already been proposed in some other combination
                 * of possible dup
                 */
                if (idList.contains(key)) {
                    Utilities.log(Log.WARN,
                            "Skip this contact, If this contact already selected from possible " +
                                    "matches.");
                    continue;
                }
                ContactItem item = null;
                item = contactMap.get(key);
                if (item == null) {
                    Utilities.log(Log.WARN, "Not able to load ctc for duplicates view " + key);
                    continue;
                }
                /*
                 * now get on other possible duplicates.
                 */
                String ids = cursor.getString(index++);
                String[] idArray = ids.split(",");
                ArrayList<String> dups = new ArrayList<String>();
                for (String id : idArray) {
                    ContactItem item2 = null;
                    item2 = contactMap.get(id);
                    if (item2 == null) {
                        Utilities.log(Log.WARN,
                                "Not able to load ctc for duplicates view " + id);
                        continue;
                    } else {
                        Utilities.log(Log.WARN, "@@@@@@ raw contact = " + id);
                    }
                    if( (id.equalsIgnoreCase(masterId)) || (id.equalsIgnoreCase(slaveId)) ) {
                        Utilities.log(Log.WARN,
                                "Skip this contact, saved in preferences for action.");
                        continue;
                    }
                    /*
                     * check if this ctc id has already been proposed in some other combination
                     * of possible dup
                     */
                    if (idList.contains(id)) {
                        continue;
                    }
                    dups.add(id);
                    /*
                     * now add this to resulting id list
                     */
                    idList.add(id);
                }
                if (dups.size() > 0) {
                    item.setTags(dups);
                    item.setCount(dups.size());
                    items.add(item);
                    idList.add(key);
                }
            }
            cursor.close();
        }
    }

    private void applyOverrides(ContactCard contact, HashMap<String, ContactInfo> appExtInfos) {
        /*
         * check if ext info is available in HashMap that should substitute for display.
         */
        if ( (appExtInfos != null) && (appExtInfos.size() > 0) && (contact != null) ) {
            ContactInfo extInfo = null;
            if (appExtInfos.containsKey(contact.getName())) {
                extInfo = appExtInfos.get(contact.getName());
            } else if (!Utilities.isEmpty2(contact.getFallbackName()) &&
                    appExtInfos.containsKey(contact.getFallbackName())) {
                extInfo = appExtInfos.get(contact.getFallbackName());
            }
            /*
             * if there was any info found, use that to substitute instead of display.
             */
            if (extInfo != null) {
                contact.setPhone(extInfo.getEmail());
                contact.setAddress(extInfo.getCountry());
                contact.setCompany(extInfo.getPostalCode());
                contact.setNote(extInfo.getPhone());
            }
        }
    }

    private void addIfAbsent(ArrayList<Object> result, Set<Integer> resultSet, int id) {
        if (!resultSet.contains(id)) {
            result.add(Integer.valueOf(id));
        }
    }

    private void addAllToJson(ArrayList<String> ids, JSONArray idArray) {
        for(String id: ids) {
            idArray.put(id);
        }
    }

    private void addToListMap(HashMap<String, Object> groupMap, ContactCard contact) {
        if ( (groupMap == null) || (contact == null) ) { return; }
        ArrayList<Object> typeList = null;
        if (groupMap.containsKey(contact.getName())) {
            typeList = (ArrayList<Object>) groupMap.get(contact.getName());
            typeList.add(contact);
        } else {
            typeList = new ArrayList<Object>();
            typeList.add(contact);
        }
        groupMap.put(contact.getName(), typeList);
    }

    private boolean hasAllowedTypeCheckPlaceholder() {
        return false;
    }

    /**
     * Build a JSON object describing a failed contact
     * @param rawId raw id
     * @param phonebookId phonebook id, left out if null
     * @param ctcId ctc id
     * @param isNoChange whether the failure is due to an unchanged WhatsApp number
     * @return json string
     */
    private String buildFailedJson(String rawId, String phonebookId, String ctcId, boolean isNoChange) {
        JSONObject jObject = new JSONObject();
        try {
            if (phonebookId != null) {
                jObject.put("phonebookId", phonebookId);
            }
            if (isNoChange) {
                jObject.put("isDueToWhatsAppNoChange", isNoChange);
            }
            jObject.put("isDelete", false);
            jObject.put("rawId", rawId);
            jObject.put("ctcId", ctcId);
            jObject.put("failedAt", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObject.toString();
    }

    private void markRejected(String rawId, String ctcId, String ctcKey) {
        if(ctcKey.equalsIgnoreCase("rejected_merge")) {
            database.updateStateColumn(rawId, ctcId, ctcKey, "ctcid1");
            database.updateStateColumn(rawId, ctcId, ctcKey, "ctcid2");
        } else {
            database.updateStateColumn(rawId, ctcId, ctcKey, "ctcid");
        }
    }

}
