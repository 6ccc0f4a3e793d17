/*
 * Serves as the single access point between the app's contact features and its local contact
 * database, turning query cursors into model objects and model objects back into ContentValues
 * rows. Reads mostly walk a cursor, skip rows whose is_deleted column is 2 (isDeletedRow), copy
 * named columns into setters and close the cursor; writes stamp update_time and hand the values to
 * ContactDatabase. Data rows share the contact_data table and are told apart by data_type (129 to
 * 136), and most kinds have a matching reader, dedupe key and insert method. Network accounts come
 * either from the network table or from ContactSyncManager's cached map, whose MediaClip objects
 * several methods annotate in place. Merge links live in comma-separated matches and scores
 * columns kept aligned by index.
 */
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
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.model.ContactSummary;
import com.velsalin.rolo.model.GroupedContact;
import java.util.Collections;
import android.content.ContentValues;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.Person;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.feed.ContactSyncManager;
import java.util.Arrays;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.entity.ContactDetails;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.ItemHolder;
import com.velsalin.rolo.util.KeywordLookup;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import com.velsalin.rolo.model.MediaInfo;
import com.velsalin.rolo.model.TextFlag;
import com.velsalin.rolo.model.ContactData;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.entity.NamedItem;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;

/**
 * Eager singleton: the static instance is built when the class loads and its constructor binds the
 * shared ContactDatabase and IdHelper, so all state here is process-wide and shared by every
 * caller of getInstance.
 */
public class ContactStore {

    /**
     * Local db
     */
    private static ContactDatabase database;

    private static ContactStore instance = new ContactStore();

    /**
     * Returns the object created eagerly at class load; there is no lazy creation or locking here.
     */
    public static ContactStore getInstance() {
        return instance;
    }

    /**
     * Source of hashId for the nwid, bid and rid keys and of randomCode, which each contact_data
     * insert here appends to the current millis to form the row's did.
     */
    private IdHelper idGenerator = null;

    private final int firstLevel;
    private final int secondLevel;
    private final int thirdLevel;
    private final int fourthLevel;

    /**
     * Runs once, when the static instance is created; the static database field is assigned here
     * rather than at its declaration.
     */
    private ContactStore() {
        firstLevel = 1;
        secondLevel = 2;
        thirdLevel = 3;
        fourthLevel = 4;
        database = ContactDatabase.getInstance();
        idGenerator = IdHelper.getInstance();
    }

    /**
     * Returns one [rawid, ctcid] pair per live row of queryRawContactDeletedIds, in cursor order,
     * and an empty list rather than null when the cursor is null. deleteNetworkContacts reads
     * pair[0] as the raw id and pair[1] as the contact id.
     */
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
        // Only the first row's first column is read; deleteNetworkContacts treats a value above 1
        // as a contact merged from several raw contacts and unmerges it before deleting.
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

    /**
     * Counts every row the cursor returns, without the isDeletedRow filter used elsewhere;
     * getAllBindings calls it once per bucket to fill the bucket total.
     */
    private int countRows(String id) {
        Cursor cursor = database.queryActiveBucketMappingIds(id);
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
        // Null, as opposed to an empty set, signals a failed query; getRelatedIds hands that null
        // straight back to its own caller.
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

    /**
     * Each rejected-merge row pairs ctcid1 and ctcid2; the side that is not the given id is
     * collected, compared ignoring case. For rows (a,b) and (c,a) with id a the result is [b, c].
     * getRelatedIds removes these ids from its suggestions.
     */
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
        // getDuration holds the network's type column and getPath its access_token (see
        // loadNetworkAccount). The first entry of the requested type in the map's iteration order
        // wins, and its bitrate is overwritten on the shared cached object: 1 when no token is
        // stored, 3 when one is.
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
        // Only types 1001, 1002, 1007 and 1009 count; deleteContact and loadContactInfos use this
        // to pick which raw contacts take part. An account missing from the map logs a warning and
        // counts as unknown.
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
        // loadContactInfos calls this only after isKnownType returned true for the same id, so the
        // account is present on that path.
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
        // An account missing from the map falls back to type 1001 rather than failing.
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
        // The column-to-setter mapping matches buildRawContact and getContactDetails (subject
        // rawid, body ctcid, cc nwid, score is_deleted, position mapping_type); saveNetwork writes
        // the same setters back to the same columns.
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
        // Runs one further query per row: the tag holds the JSON array string that
        // buildJsonSummary assembles from this raw contact's data rows, selected by rawid.
        contact.setTag(buildJsonSummary(contact.getSubject(), "rawid"));
        // The type stays unset when the map is null or holds no entry for this nwid.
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
        // data1 lands in both bio and thumb; unlike buildContactRecord this builder also copies
        // data5 to data7 and sets neither a tag nor a network type.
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
        // The list stores normalized numbers while the raw data3 text is returned, so two
        // spellings that normalizeNumber maps to the same value count once and the first spelling
        // seen is the one kept.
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
        // Unlike takeUniqueData3 this does not add the value to the list; buildJsonSummary adds it
        // itself after a non-null return, and the comparison is on the exact text, not a
        // normalized form.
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
        // Parts are appended with no separator, in the order data1, data4, data5, data2, data3,
        // data6 as readOrganizationRecord maps them; queryUniqueRecords uses the result only as a
        // dedupe key and drops rows whose key is empty.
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
        // Appends data3, data1, data4 and data2 as readAddressRecord maps them, with no
        // separators; queryUniqueAliases keeps the first row per resulting key, an all-null row
        // giving the empty key.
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
        // Key for queryUniqueEntries: data2, data1 and data3 as readEmailRecord maps them,
        // appended with no separator.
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
        // Key for queryUniqueDetails: data2 followed by data1 as readNoteRecord maps them.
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
        // Key for getMergedContacts: the ten name columns data6, data3, data5, data8, data7,
        // data2, data9, data10, data4 and data1 as readDataRecord maps them, appended in that
        // order with no separator.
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
        // Key for queryUniqueProfiles: data3, data1 and data2 as readNicknameRecord maps them, in
        // that order.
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
                // getArtist holds the network's name column, which the mail-account service is
                // asked about; accounts it does not know are left out. Kept entries get bitrate 1
                // without an access token and 3 with one, written on the cached object.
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
        // Maps a data_type 129 row for addRowsByType: identifier data3, title rawid, key data2,
        // name did, value pb_data_id and page number data13; unlike fillEmailRow it copies neither
        // is_default nor data18.
        Section section = new Section();
        section.setIdentifier(cursor.getString(cursor.getColumnIndex("data3")));
        section.setTitle(cursor.getString(cursor.getColumnIndex("rawid")));
        section.setKey(cursor.getString(cursor.getColumnIndex("data2")));
        section.setName(cursor.getString(cursor.getColumnIndex("did")));
        section.setValue(cursor.getString(cursor.getColumnIndex("pb_data_id")));
        section.setPageNumber(cursor.getInt(cursor.getColumnIndex("data13")));
        publication.addSection(section);
    }
    /**
     * Fills a caller-supplied Section; name receives the row's did, which updateDefaultFlag and
     * updatePhoneNumber later use to address the same row, indent mirrors is_default and level
     * mirrors data18. No page number is set here.
     */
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
        // Maps a data_type 130 row; key receives did, which updateDataEntry uses to address the
        // row, and note receives pb_data_id.
        Category category = new Category();
        category.setDescription(cursor.getString(cursor.getColumnIndex("rawid")));
        category.setTitle(cursor.getString(cursor.getColumnIndex("data1")));
        category.setCode(cursor.getString(cursor.getColumnIndex("data2")));
        category.setKey(cursor.getString(cursor.getColumnIndex("did")));
        category.setNote(cursor.getString(cursor.getColumnIndex("pb_data_id")));
        category.setCount(cursor.getInt(cursor.getColumnIndex("data13")));
        publication.addCategory(category);
    }

    /**
     * Consumes and closes the cursor: rows of data_type 129 become Sections, rows of 130 become
     * Categories, and any other type is skipped. No isDeletedRow check is made in this method.
     */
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
        // The key is the contact's ctcid; summary, description and category carry image_url,
        // image_cache and image_src_nwid, the same mapping loadContacts and loadContactChanges
        // use.
        item.setKey(cursor.getString(cursor.getColumnIndex("ctcid")));
        item.setSummary(cursor.getString(cursor.getColumnIndex("image_url")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("image_cache")));
        item.setCategory(cursor.getString(cursor.getColumnIndex("image_src_nwid")));
        return item;
    }

    /**
     * Reads column 0 as a contact id and column 1 as a comma list of its possible duplicates.
     * idList is shared across calls, so an id offered once is not offered again, either as a root
     * or as a duplicate. Example: row A with "B,C" when B is already in idList yields A tagged [C]
     * with count 1, and idList gains C then A; a root whose duplicates are all filtered out is
     * dropped and not recorded.
     */
    private void collectDuplicates(Cursor cursor, ArrayList<ContactItem> items,
            ArrayList<String> idList, LinkedHashMap<String, ContactItem> contactMap) {
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor)) { continue; }
                int index = 0;
                String key = cursor.getString(index++);
                // The master and slave ids saved in preferences are read again for each row and
                // excluded on both sides of a pair.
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
                // Roots must be present in the cached contact map; unknown ids are logged and
                // skipped.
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
                // The root is added to idList only when it keeps at least one duplicate, so a root
                // with none may still show up later as another root's duplicate.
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
                // Four fields are copied across in fixed pairs (email to phone, country to
                // address, postal code to company, phone to note); the card's other fields keep
                // their own values.
                contact.setPhone(extInfo.getEmail());
                contact.setAddress(extInfo.getCountry());
                contact.setCompany(extInfo.getPostalCode());
                contact.setNote(extInfo.getPhone());
            }
        }
    }

    /**
     * Used by groupContactsByState to add a bare Integer type as a placeholder entry when no
     * account of that type was grouped.
     */
    private void addMissingType(ArrayList<Object> result, Set<Integer> resultSet, int id) {
        if (!resultSet.contains(id)) {
            result.add(Integer.valueOf(id));
        }
    }

    /**
     * Appends in list order, so buildJsonSummary controls the JSON order by the order of its
     * calls.
     */
    private void addAllToJson(ArrayList<String> ids, JSONArray idArray) {
        for(String id: ids) {
            idArray.put(id);
        }
    }

    /**
     * Groups cards under their name in a map of lists; a starred card whose name was cleared to
     * null lands under the null key, which HashMap permits. The put after adding to an existing
     * list reinserts the same list.
     */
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
        // The no-change key is written only when true and phonebookId only when non-null, so an
        // absent key means false or unknown; isDelete is written as false and failedAt as the
        // current epoch millis. A JSONException is printed and the partly filled object is still
        // returned as text.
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
        // The third argument names a table, not a key: for rejected_merge both the ctcid1 and
        // ctcid2 columns are updated, for any other table only its ctcid column. updateRawContact
        // calls this for eight tables in turn.
        if(ctcKey.equalsIgnoreCase("rejected_merge")) {
            database.updateStateColumn(rawId, ctcId, ctcKey, "ctcid1");
            database.updateStateColumn(rawId, ctcId, ctcKey, "ctcid2");
        } else {
            database.updateStateColumn(rawId, ctcId, ctcKey, "ctcid");
        }
    }


    public ArrayList<com.velsalin.rolo.model.ContactItem> getSuggestedDuplicates() {
        // Holds ContactCache's read lock for the whole scan and releases it in finally, including
        // on the early return. Frequent contacts are offered first; allINtheList is shared by both
        // passes, so no id appears twice across them.
        ArrayList<com.velsalin.rolo.model.ContactItem> duplicates = new ArrayList<>();
        ArrayList<String> allINtheList  = new ArrayList<>();
        try {
            com.velsalin.rolo.contacts.ContactCache.getInstance().readLock.lock();
            LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> contactItemMap = com.velsalin.rolo.contacts.ContactCache.getInstance().getContactMap();
            // With no cached contacts nothing is queried and the empty list is returned after the
            // warning.
            if (contactItemMap != null && contactItemMap.size() != 0) {
                ArrayList<com.velsalin.rolo.model.GroupedContact> frequentContacts = com.velsalin.rolo.sync.ContactSyncer.getInstance().getFrequentContacts(ApplicationNekt.getAppContext());
                ArrayList<String> emails = new ArrayList<>();
                String key;
                for (com.velsalin.rolo.model.GroupedContact g : frequentContacts) {
                    key = g.getKey();
                    emails.add(key);
                }
                collectDuplicates(database.queryContactsMatchesForList(emails), duplicates, allINtheList, contactItemMap);
                // Below 40 groups a second, limited query tops up the list; at 40 or more the
                // frequent-contact groups stand alone.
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

    /**
     * Returns getFavouriteFlag for the contact; updateFavourites treats 1 as set and any other
     * value as unset, and getContactInfo stores it as the bundle level.
     */
    public int countByKey(String value) {
        return database.getFavouriteFlag(value);
    }

    /**
     * getContactInfo stores this result as the bundle's dirty flag.
     */
    public boolean isBlocked(String id) {
        return database.isSpecialNetworkContact(id);
    }

    /**
     * getContactInfo stores this result as the bundle's locked flag.
     */
    public boolean isFlagged(String value) {
        return database.isFollowing(value);
    }

    /**
     * Reads the column layout insertPhoneBookEntry writes; lookupKey takes did, which
     * updatePhoneBookData uses to address the row, rowId takes pb_data_id, and address and
     * phoneNumber take ctcid and rawid.
     */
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

    // Groups the contacts of the given buckets by bucket id, counting the contacts in each bucket.
    private ArrayList<com.velsalin.rolo.model2.Contact> groupByBucket(HashSet<String> bucketIds) {
        ArrayList<com.velsalin.rolo.model2.Contact> buckets = new ArrayList<>();
        HashMap<String, com.velsalin.rolo.model2.Contact> bucketMap = new HashMap<>();
        Cursor cursor = database.queryBucketsForContacts(bucketIds);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor))
                    continue;
                String bucketId = cursor.getString(cursor.getColumnIndex("bid"));
                String contactId = cursor.getString(cursor.getColumnIndex("ctcid"));
                com.velsalin.rolo.model2.Contact bucket = bucketMap.get(bucketId);
                // The first row of a bucket creates its entry (name the bucket key, email the bid,
                // count 7, total 1); later rows only add their ctcid to the tag set and recount
                // it. Rows (b1,c1), (b1,c2), (b2,c1), (b1,c1) give b1 total 2 and b2 total 1,
                // listed in first-seen order.
                if (bucket == null) {
                    HashSet<String> bucketContacts = new HashSet<>();
                    com.velsalin.rolo.model2.Contact newBucket = new com.velsalin.rolo.model2.Contact();
                    String key = cursor.getString(cursor.getColumnIndex("key"));
                    buckets.add(newBucket);
                    bucketMap.put(bucketId, newBucket);
                    newBucket.setName(key);
                    newBucket.setEmail(bucketId);
                    bucketContacts.add(contactId);
                    newBucket.setTotal(1);
                    newBucket.setTags(bucketContacts);
                    int flagMask = 4 ^ 7;
                    newBucket.setCount(7);
                    continue;
                }
                HashSet<String> bucketContacts = bucket.getTags();
                bucketContacts.add(contactId);
                bucket.setTotal(bucketContacts.size());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return buckets;
    }

    /**
     * Reads the column layout saveOrganization writes; label takes did, which updateRowByPbId uses
     * to address the row, and id takes pb_data_id.
     */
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

    /**
     * Reads the column layout insertCompanyEntry writes, except data7, which that method writes
     * but this one does not read; alias takes did for updateCompany and rowId takes pb_data_id.
     */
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

    /**
     * Reads the column layout saveAddress writes; lastName takes did, which updatePbDataId uses to
     * address the row, and sequence takes pb_data_id.
     */
    private Contact readAddressRecord(Cursor cursor) {
        Contact ai = new Contact();
        ai.setCity(cursor.getString(cursor.getColumnIndex("data4") ));
        ai.setFirstName(cursor.getString(cursor.getColumnIndex("data1") ));
        ai.setSuffix(cursor.getString(cursor.getColumnIndex("data3") ));
        ai.setMiddleName(cursor.getString(cursor.getColumnIndex("data2")  ));
        ai.setLastName(cursor.getString(cursor.getColumnIndex("did") ));
        ai.setSequence(cursor.getLong(cursor.getColumnIndex("pb_data_id") ));
        ai.setZip(cursor.getString(cursor.getColumnIndex("ctcid") ));
        ai.setStreet(cursor.getString(cursor.getColumnIndex("rawid") ));
        return ai;
    }

    /**
     * Reads the column layout insertNoteEntry writes; key takes did and timestamp takes
     * pb_data_id.
     */
    private Identifier readNicknameRecord(Cursor cursor) {
        Identifier ni = new Identifier();
        ni.setScheme(cursor.getString(cursor.getColumnIndex("data3") ));
        ni.setIsbn(cursor.getString(cursor.getColumnIndex("data1")));
        ni.setDoi(cursor.getString(cursor.getColumnIndex("data2") ));
        ni.setKey(cursor.getString(cursor.getColumnIndex("did") ));
        ni.setTimestamp(cursor.getLong(cursor.getColumnIndex("pb_data_id") ));
        return ni;
    }

    /**
     * Reads the column layout saveNickname writes; label takes did for updateDataName and id takes
     * pb_data_id.
     */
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
        // Ranks used by loadPrimaryImage, higher winning: 1001 and 1002 give 4, 1003 gives 3, 1004
        // gives 2, 1007 gives 1 and any other type 0.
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

    /**
     * Returns null, not an empty list, when no network of the type exists. Otherwise each ctcid of
     * that network costs one further query, and contacts whose name is empty or only phone
     * characters are dropped by buildDuplicateGroup.
     */
    private ArrayList<com.velsalin.rolo.model.ContactItem> loadContactsForNetwork(int networkType) {
        ArrayList<com.velsalin.rolo.model.ContactItem> contacts = new ArrayList<>(0);
        com.velsalin.rolo.model.entity.MediaClip source = loadNetworkAccount(networkType, null);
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

    /**
     * Returns live bids for the two arguments, and an empty set rather than null when the query
     * fails.
     */
    private HashSet<String> queryBids(String first, String second) {
        HashSet<String> bucketIds = new HashSet<>();
        Cursor cursor = database.queryBucketRows(first, second);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!isDeletedRow(cursor)) {
                    bucketIds.add(cursor.getString(cursor.getColumnIndex("bid")));
                }
            }
            cursor.close();
        }
        return bucketIds;
    }


    /**
     * Returns the nwid of the first cached network of type 1009, so callers compare it against
     * nwid columns; null when there is none. The cache's iteration order decides between several
     * such networks.
     */
    public String findSelfContactId() {
        for (com.velsalin.rolo.model.entity.MediaClip source : com.velsalin.rolo.feed.ContactSyncManager.getInstance().getContactCache().values()) {
            if(source.getDuration() != 1009)
                continue;
            return source.getTitle();
        }
        return null;
    }


    /**
     * Collects distinct data1 values; this method applies no isDeletedRow filter of its own.
     */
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


    /**
     * Reads the network table directly rather than the sync manager's cache; findPhoneSections
     * falls back to it when findSelfContactId finds nothing.
     */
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



    /**
     * Count from the first column of the first row; 0 when the query fails or returns no row.
     */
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

    /**
     * Unions the comma-separated matches of every live row; rows with empty matches add nothing,
     * and a null cursor gives an empty set.
     */
    public HashSet<String> getMatchedIds(String s) {
        Cursor cursor = database.queryContactRecord(s);
        HashSet<String> ids = new HashSet<>();
        if(cursor == null)
            return ids;
        while (cursor.moveToNext()) {
            if(isDeletedRow(cursor))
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


    /**
     * All raw ids of the contact, not only plain ones, since getRawIds receives false.
     */
    public ArrayList<String> getChildIds(String contactKey){
        return getRawIds(contactKey, false);
    }


    /**
     * Builds root-to-duplicates groups from contacts that carry matches, then keeps a duplicate
     * only if it appeared as a root row in the same scan. The read lock is held throughout and
     * released in finally. Tags and counts are set on the ContactItem objects taken from the
     * cache.
     */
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
                    if(isDeletedRow(cursor))
                        continue;
                    // Column 0 holds the root id and column 1 its comma list of match ids.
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
                    // Match ids missing from the cached map are logged and left out of the tags.
                    for (int i = 0; i < split.length; i++) {
                        String nid = split[i];
                            com.velsalin.rolo.model.ContactItem ct2 = contactItemMap.get(nid);
                            if (ct2 == null) {
                            com.velsalin.rolo.util.Utilities.log(Log.WARN, "Not able to load ctc for duplicates view " + nid);
                            continue;
                        }
                        ids.add(nid);
                    }
                    // A root is placed in the result only with at least one known duplicate, but
                    // it is recorded in allINtheList either way, which lets it survive the pruning
                    // as another root's duplicate.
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

                // Pruning pass: a duplicate that never appeared as a root row is removed, and a
                // root left without duplicates is removed as well. Example: rows A with "B,C" and
                // B with "A" give A tagged [B], since C was never a root, and B tagged [A].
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


    /**
     * Column 0 is the contact id and column 1 a value; rows missing either are skipped. The
     * LinkedHashMap keeps the order in which each id was first seen, because putting an existing
     * key again does not move it.
     */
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


    /**
     * Same grouping as getPhoneMap over the data_type 132 query.
     */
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

    /**
     * Live rows of queryNameRows mapped by readDataRecord, in cursor order; empty when the query
     * fails.
     */
    public ArrayList<ContactRecord> getContactRecords(String contactId) {
        ArrayList<ContactRecord> records = new ArrayList<>(0);
        Cursor cursor = database.queryNameRows(contactId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor))
                    continue;
                records.add(readDataRecord(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return records;
    }

    /**
     * Reads columns 0 to 2; a row is kept when its id is set and at least one of the two name
     * columns is, and each non-empty name column adds its own entry, so one row can add two
     * values.
     */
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

    /**
     * Live rows of queryEmailRows mapped by readEmailRecord, in cursor order.
     */
    public ArrayList<PersonName> getPersonNames(String contactId) {
        ArrayList<PersonName> names = new ArrayList<>(0);
        Cursor cursor = database.queryEmailRows(contactId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor))
                    continue;
                names.add(readEmailRecord(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return names;
    }

    /**
     * Same grouping as getPhoneMap over the data_type 131 query.
     */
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

    /**
     * Restricts raw contacts to the networks of type 1003 or 1004 named by getSocialIds. Returns
     * null when the query fails; rows are copied without the isDeletedRow filter, so is_deleted
     * arrives in each message's score.
     */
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

    /**
     * Live rows of queryAddressRows mapped by readAddressRecord.
     */
    public ArrayList<Contact> getAddressRecords(String contactId) {
        ArrayList<Contact> addresses = new ArrayList<>(0);
        Cursor cursor = database.queryAddressRows(contactId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (isDeletedRow(cursor))
                    continue;
                addresses.add(readAddressRecord(cursor));
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return addresses;
    }


    /**
     * Prefers the summary built from the record when its count is positive and its text non-empty;
     * otherwise returns the data8 fallback name when that is non-empty, else the empty or null
     * summary text.
     */
    private String readDisplayName(Cursor cursor) {
        ContactRecord rm = readDataRecord(cursor);
        final ContactSummary ci = rm.toSummary();
        String nameStr = ci != null && ci.getCount() > 0 ? ci.getSummary() : null;
        if (!Utilities.isEmpty2(nameStr) || Utilities.isEmpty2(rm.getFallbackName()))
            return nameStr;
        return rm.getFallbackName();
    }

    /**
     * Returns the row's data1 when non-empty, else null.
     */
    private String readNickname(Cursor cursor) {
        Identifier ni = readNicknameRecord(cursor);
        if (!Utilities.isEmpty2(ni.getIsbn()))
            return ni.getIsbn();
        return null;
    }

    /**
     * Returns data1 when non-empty, else data2 when non-empty, else null.
     */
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

    /**
     * Returns data1 when non-empty, else null.
     */
    private String readNoteText(Cursor cursor) {
        ContactEntry ni = readNoteRecord(cursor);
        if (!Utilities.isEmpty2(ni.getDetail())) {
            return ni.getDetail();
        }


        return null;
    }

    /**
     * Returns null unless both ctcid and data14 are present. A data14 equal to the fixed all-f id
     * marks the card starred and clears its name, which loadProfiles uses to rank cards; alias and
     * fallback name come from data15 and data17.
     */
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

    /**
     * True for any id other than the fixed all-f value, compared ignoring case.
     */
    private boolean isRealContactId(String ctcId2, String ctcId1) {
        boolean isContact = !ctcId2.equalsIgnoreCase("ffffffff-ffff-ffff-ffff-ffffffffffff");
        return isContact;

    }
    
    /************************************************************Network Related operations**************************************************************/
    
    /**
     * Returns whether the network of type 1007 has any matching raw contact.
     * @return <code>boolean</code>
     */
    public boolean isNetworkLinked() {
        // Only the first network of type 1007 is checked; true as soon as
        // queryRawContactsMissingUrl yields one row for it, false when there is no such network or
        // no row.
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
        // Scans networks read from the database, not the cache, and keeps types 1001 and 1002;
        // each row becomes a message with subject rawid, body ctcid, bcc image_url and index
        // phonebookid. Rows are not passed through isDeletedRow.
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
    
    
    
    /**
     * Live data_type 135 rows for the raw id, mapped by readNicknameRecord.
     */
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
        // Each row of queryRawContactsWithData8 becomes a message with subject rawid, body ctcid
        // and label image_cache; no is_deleted check is made here.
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
        // Live data_type 136 rows mapped by readNoteRecord; empty when the query fails.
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
    
    
    /**
     * Stops at the first live row with a non-empty data3, in cursor order; null when there is
     * none.
     */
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
        // Like getContactsWithRemotePhotoOnly but reads queryRawContactsMissingUrl and returns the
        // image_cache path in label instead of the URL.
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
        // Same row shape as getContactsWithLocalPhoto, limited to the first network of type 1007
        // found in the database.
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
    
    
    /**
     * True when the query fails, finds no row, or its first row has is_deleted 2; only the first
     * row is examined.
     */
    public boolean isContactMissing(String ctId) {
        Cursor cursor = database.queryContactById(ctId);
        boolean missing =  cursor == null || !cursor.moveToFirst() || isDeletedRow(cursor);
        if (cursor != null) cursor.close();
        return missing;
    }
    
    /**
     * Counts ids across overlapping match groups. Each row's matches plus its own ctcid go into
     * matchingSet; a row whose ids were all new is recorded in excludeCache, and the result is the
     * set size minus that count. Example: c1 with "c2,c3" then c4 with "c2" give set {c1,c2,c3,c4}
     * and excludeCache {c1}, so 3. Deleted rows are not skipped here.
     */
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
    
    /**
     * Skips deleted rows and rows whose nwid equals the self network found by findSelfContactId.
     * Each kept row goes through buildContactRecord, which runs one data query per row for its
     * JSON tag.
     */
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
    
    
    /**
     * The self network id is null when no network of type 1009 is cached, and is passed to the
     * count query as it is; 0 when the query fails.
     */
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
    
    /**
     * Looks only at the first network of type 1007; true when queryActiveRawIds returns a row for
     * the key under it. The outcome is logged through string resources.
     */
    public boolean hasRoloContact(String key) {
    	String googleNetworkName = null;
        Cursor null_name = database.queryNetworkByType(1007);
        if (null_name != null && null_name.moveToFirst()) {
            googleNetworkName = null_name.getString(null_name.getColumnIndex("nwid"));
        }
        if (null_name != null) null_name.close();
            
        if (!Utilities.isEmpty2(googleNetworkName)) {
            Cursor null_URL = database.queryActiveRawIds(key, googleNetworkName);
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
    
    /**
     * First column of countCtcidsExcludingNetwork called with the self network id, which may be
     * null; 0 when the query fails or returns no row.
     */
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

    /**
     * Counts the contact's live raw contacts and those with auto_merge_verify 1, setting verified
     * self-network rows apart. Example: a verified self row, a verified other row and an
     * unverified row give count 3, self 1 and verified 1, so 1 is returned; a verified self row
     * plus one other row leave count minus self at 1, so 0. An unverified self row is not
     * subtracted.
     */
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
    
    
    /**
     * Keys each profile by its street value, dropping entries where it is null; a later duplicate
     * key replaces the earlier one. Returns null, not an empty map, when there are no profiles,
     * which applyOverrides accepts.
     */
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
    
    
	/**
	 * onProfileImported passes the nwid returned by findSelfContactId to this.
	 */
	public void setSelfContact(String id) {

		database.markContactSelf(id);
	}

    /** The user's own contact was copied into the profile table: marks its row as the user's own contact. */
    public void onProfileImported() {
        String selfId = findSelfContactId();
        if (selfId != null) {
            setSelfContact(selfId);
        }
    }
    /**
     * Rebuilds two caches from data rows carrying data14: a profile mapping keyed by ctcid and a
     * name-to-cards list map. A non-starred card takes the ctcid slot, replacing any earlier card;
     * a starred card takes it only when the slot is empty or starred, and joins the list map only
     * if it has a fallback name. Nothing is published when the query fails.
     */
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
                        // Example: a starred card then a non-starred card for the same ctcid leave
                        // the non-starred one mapped; in the reverse order the starred card meets
                        // the non-starred entry and is skipped, with the same result.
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
    
    /**
     * Reads columns by position: 1 becomes the identifier, 2 the name and 3 the level.
     */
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
    
    /**
     * Column 1 of each live favourite row, duplicates kept.
     */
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
    
    /**
     * Toggles the contact's favourite state: a current flag of 1 becomes 0 and anything else
     * becomes 1. Each raw contact on a known network that has a phonebook id is starred or
     * unstarred natively, and raw contacts without one are skipped.
     */
    public int updateFavourites(ContactItem item) {
        String _id = item.getKey();
        
        HashMap<String,Person> rawIds = ContactStore.getInstance().loadContactInfos(_id);
        // loadContactInfos returns null instead of an empty map, so this test passes exactly when
        // known raw contacts exist; otherwise the current flag is returned unchanged and nothing
        // is written.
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
            // The local writes of the loop run between beginTransactionSafely and
            // commitTransaction, with the native starring calls interleaved.
            database.beginTransactionSafely();
            for(String id:ids) {
                // getPrefix carries the phonebookid column, as loadContactInfos fills it.
                String phonebookId = rawIds.get(id).getPrefix();
                if (Utilities.isEmpty2(phonebookId)) {
                    Utilities.log(5, "phone book id is null");
                    continue;
                }
                // setStarred returns 0 after a native update call that did not fail; only then is
                // the local is_favourite changed, so the local flag follows the native one.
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
        // Marks the raw contact deleted with is_deleted 2. With a phonebook id, is_native chooses
        // deleteRawContact, otherwise deleteNativeContact; a result of 0 clears data2 and data3,
        // any other result stores failure JSON in data2. Returns that result, or 0 when there was
        // no phonebook id; the local row is updated either way.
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
                // The contact id passed is null, and JSONObject.put with a null value stores no
                // ctcId key; the no-change flag is is_native.
                values.put("data2", buildFailedJson(raw_id, phonebook_id, null, is_native));
            }
        }
        
        int update_ret = database.updateRawIdRows(raw_id, values, "raw_contacts");
        return res;
    }
    
    public MediaClip getNetworkByKey(String key) {
        // Builds a MediaClip from the first network row with this nwid, using the mapping shared
        // with loadNetworkAccount and getAllSources: title nwid, height import_type, artist name,
        // width status, timestamp last_sync, duration type, quality cur_index, path access_token.
        // Status 202 counts raw contacts live instead of reading total_contacts, which
        // saveSyncStatus zeroes at that status.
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
    
    /**
     * If several rows match, the last one read is returned; null when none match or the query
     * fails.
     */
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
    
    /**
     * Returns null for a failed or empty cursor, closing the empty one. Arrays are sized to the
     * row count and filled in step; for a table other than the two known ones the id and text
     * slots stay null while offsets are still read.
     */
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
            // Each offsets string needs at least four space-separated integers; only the third and
            // fourth are kept, as start and end, so "0 0 6 4" gives start 6 and end 4, and any
            // later groups are ignored.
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
    
    
    /**
     * Creates a network with status 200.
     */
    public String createNetwork(int type, String name) {
    	return createNetworkWithStatus(type, name, 200);
    }
    
    /**
     * The nwid is hashId of the type and name concatenated as text, so type 1002 with name "a"
     * hashes "1002a"; import_type is fixed at 101. The nwid is returned for the caller to keep.
     */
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
    
    /**
     * bid of the first row for the key and type; null when there is none or the query fails.
     */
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
    
    /**
     * The bid is hashId of the key alone; the type and tag id are stored as columns but take no
     * part in it.
     */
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

	/** Get contact's Phone info from Database */
	public ArrayList<Section> loadPhoneNumbers(String contactId,
	        boolean directLookup)
	{
	    // Without directLookup, live rows are deduplicated on their exact data1 value; a repeated
	    // value equal to its own normalized form is attached as a child to the first listed entry
	    // whose data3 contains it, and other repeats are dropped. With directLookup the list comes
	    // from ContactSyncer's phonebook read instead.
	    String numVal1, normalVal;
	    ArrayList<Section> phoneNumbers = new ArrayList<Section>(0);
	    if (directLookup == false)
	    {
	        HashSet<String> normalizedNums = new HashSet<String>(0);
	        Section publish;
	        Cursor cur = database.queryContactDataByCtcid(contactId);
	        if (cur != null)
	        {
	            while (cur.moveToNext())
	            {
	                if (isDeletedRow(cur))
	                {
	                    continue;
	                }
	                numVal1 = cur.getString(cur.getColumnIndex("data1"));
	                if (Utilities.isEmpty2(numVal1))
	                {
	                    Utilities.log(5,
	                            "Phone number received as null. in getPhoneNumListFromTable");
	                    continue;
	                }
	                // HashSet.add returns false for a repeat, which sends the row to the child
	                // path.
	                if (normalizedNums.add(numVal1))
	                {
	                    publish = new Section();
	                    fillEmailRow(cur, publish);
	                    phoneNumbers.add(publish);

	                }
	                else
	                {
	                    normalVal = Utilities.normalizeNumber(numVal1);
	                    if (numVal1.equals(normalVal))
	                    {
	                        // attach the repeated number to the entry that already holds it
	                        for (Section phone : phoneNumbers)
	                        {
	                            // Only the first matching entry receives the child; a repeat with
	                            // no containing entry is dropped.
	                            if (phone.getIdentifier().contains(numVal1))
	                            {
	                                publish = new Section();
	                                fillEmailRow(cur, publish);
	                                phone.addChild(publish);
	                                break;
	                            }
	                        }
	                    }
	                }
	            }
	            cur.close();

	        }
	    }
	    else
	    {
	        phoneNumbers = ContactSyncer.getInstance().getPhoneRecords(contactId);
	        Utilities.log(5,
	                "Contact's info fetched from phone book.");
	    }
	    return phoneNumbers;
	}




	/** Load the contacts with the given ids */
	public ArrayList<ContactItem> loadContacts(ArrayList<String> ctcIdList)
	{
	    // Duplicates in the id list are removed through a set before querying. Rows are not
	    // checked with isDeletedRow; names are capitalized and rows with an empty or invalid name
	    // are dropped. An empty list is returned when the query fails or finds nothing.
	    String displayName;

	    ArrayList<ContactItem> contactList = new ArrayList<ContactItem>(0);
	    HashSet<String> ctcIds = new HashSet<String>(0);
	    ctcIds.addAll(ctcIdList);
	    Cursor cursor = database.queryRawContactsByCtcid(ctcIds);

	    if (cursor == null || !cursor.moveToFirst())
	    {
	        Utilities.log(1, "Contact table is null");
	    }
	    else
	    {
	        do
	        {
	            ContactItem item = new ContactItem();
	            displayName = cursor.getString(cursor
	                    .getColumnIndex("display_name"));
	            if (!Utilities.isEmpty2(displayName))
	            {
	                displayName = Utilities.capitalizeWords(displayName);
	            }
	            else
	            {
	                displayName = null;
	            }
	            if (displayName != null && !Utilities.isInvalidName(displayName))
	            {
	                item.setTitle(displayName);
	                item.setKey(cursor.getString(cursor
	                        .getColumnIndex("ctcid")));
	                item.setSummary(cursor.getString(cursor
	                        .getColumnIndex("image_url")));
	                item.setDescription(cursor.getString(cursor
	                        .getColumnIndex("image_cache")));
	                item.setCategory(cursor.getString(cursor
	                        .getColumnIndex("image_src_nwid")));
	                item.setNote(cursor.getString(cursor
	                        .getColumnIndex("hint_text")));

	                contactList.add(item);
	            }

	        } while (cursor.moveToNext());
	    }
	    if (cursor != null)
	    {
	        cursor.close();
	    }
	    return contactList;

	}



	/**
	 * Returns the ctcids of live mappings of the given buckets; a contact in several of them
	 * appears once per bucket, which getRelatedIds later collapses.
	 */
	public ArrayList<String> getCtcIdList(HashSet<String> ctcids)
	{
	    ArrayList<String> contactList = new ArrayList<String>();

	    String ctcid;
	    Cursor cursor = database.queryBucketMappingsForBids(ctcids);
	    if (cursor == null)
	    {
	        return contactList;
	    }

	    while (cursor.moveToNext())
	    {
	        if (isDeletedRow(cursor) == true)
	        {
	            continue;
	        }
	        ctcid = cursor.getString(cursor.getColumnIndex("ctcid"));
	        if (ctcid != null)
	            contactList.add(ctcid);
	    }
	    cursor.close();
	    return contactList;

	}


	/**
	 * Clears only the last-sync value of the first network of the given type; its rows are left in
	 * place, and nothing happens when no network of that type exists.
	 */
	public void removeNetwork(int nwId) {
		MediaClip account = loadNetworkAccount(nwId, null);
		String accountId = account != null ? account.getTitle() : null;
		Utilities.log(5, "NW type " + nwId + " id " + accountId);
		if (accountId != null) {
			database.clearNetworkLastSync(accountId);
		}
	}

	/**
	 * Rewrites the raw contact row addressed by nwId with the new version, source and raw id. When
	 * ctcidSet is true the raw id also becomes the contact id and markRejected runs for eight
	 * tables first. The contact_data rawid column is updated before the raw contact row itself.
	 */
	public void updateRawContact(int version, String accountName, String nwId,
			String rawId, boolean ctcidSet, int type) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("sourceid", accountName);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());
		// Type 32 with an account name clears data3, the column insertRawContact sets to 32 for a
		// non-zero provider state.
		if (type == 32 && accountName != null) {
			values.putNull("data3");
		}
		if (ctcidSet) {
			// new CTCID for raw_contacts, contacts, contact_data
			values.put("ctcid", rawId);
			markRejected(rawId, nwId, "raw_contacts");
			markRejected(rawId, nwId, "contacts");
			markRejected(rawId, nwId, "contact_data");
			markRejected(rawId, nwId, "feedTable");
			markRejected(rawId, nwId, "feedSyncTable");
			markRejected(rawId, nwId, "bucket_mapping");
			markRejected(rawId, nwId, "rejected_merge");
			markRejected(rawId, nwId, "userdatav2");
		}
		database.updateRawIdColumn(rawId, nwId, "contact_data");
		database.updateRawContactByRawId(nwId, values);
	}

	/** pull new record */
	public void loadContactChanges(long lastIdProcessed,
			ArrayList<ContactItem> deletedCtcids, ArrayList<ContactItem> updatedCtc,
			LinkedHashMap<String, ContactItem> contactLruCache)
	{
	    // Incremental read of contacts after lastIdProcessed. A deleted row adds its cached item
	    // to deletedCtcids and is ignored when not cached; a live row with a valid name adds a new
	    // item to updatedCtc, and one without is skipped without being reported either way.
	    ContactItem item;
	    String displayName, ctcId;
	    Cursor curc;
	    curc = database.queryContactsSince(lastIdProcessed);
	    if (curc != null)
	    {
	        while (curc.moveToNext())
	        {
	            ctcId = curc.getString(curc.getColumnIndex("ctcid"));
	            if (isDeletedRow(curc) == true)
	            {
	                item = contactLruCache.get(ctcId);
	                if (item != null)
	                {
	                    deletedCtcids.add(item);
	                }
	            }
	            else
	            {
	                displayName = curc.getString(curc.getColumnIndex("display_name"));
	                item = new ContactItem();
	                if (!Utilities.isEmpty2(displayName))
	                {
	                    displayName = Utilities.capitalizeWords(displayName);
	                }
	                else
	                {
	                    displayName = null;
	                }
	                if (displayName != null && !Utilities.isInvalidName(displayName))
	                {
	                    item.setTitle(displayName);
	                    item.setKey(ctcId);
	                    item.setSummary(curc.getString(curc.getColumnIndex("image_url")));
	                    item.setDescription(curc.getString(curc.getColumnIndex("image_cache"))); 
	                    item.setCategory(curc.getString(curc.getColumnIndex("image_src_nwid"))); 
	                    item.setNote(curc.getString(curc.getColumnIndex("hint_text"))); 
	                    updatedCtc.add(item);
	                }
	            }
	        }
	        curc.close();
	    }
	    else
	    {
	        Utilities.log(1, "Contact table is null");
	    }
	}


	/** Get contact id mapping of phone book */
	public void loadPhoneEntryChanges(long lastMappingIdPushed,
	        HashSet<String> deletedPhoneIds,
	        LinkedHashMap<String, ContactItem> contactLruCache,
	        HashMap<String, MessageSummary> phoneBookMapping)
	{
	    // For each data row after lastMappingIdPushed with a non-empty data3, the stripped number
	    // is expanded into variants. Deleted rows add every variant to deletedPhoneIds; live rows
	    // map every variant to a summary holding the cached contact, which is flagged archived. A
	    // live row whose contact is not cached adds nothing.
	    String strNumber, strCtcid, normalizedNum; 
	    ArrayList<String> normalizedNums;
	    Cursor cur;
	    ContactItem item;
	    MessageSummary mstype;
	    cur = database.queryContactDataSince(lastMappingIdPushed);
	    if (cur != null)
	    {
	        while (cur.moveToNext())
	        {
	            strNumber = cur.getString(cur.
	                    getColumnIndex("data3"));
	            strCtcid = cur.getString(cur.getColumnIndex("ctcid"));
	            if (Utilities.isEmpty2(strNumber))
	            {
	                continue;
	            }
	            // stripPhoneFormatting feeds getPhoneVariants, and the summary title keeps this
	            // stripped form rather than the original data3.
	            normalizedNum = Utilities.stripPhoneFormatting(strNumber);
	            if (isDeletedRow(cur) == true)
	            {
	                normalizedNums = Utilities.getPhoneVariants(normalizedNum);
	                if (normalizedNums != null)
	                {
	                    for (String number : normalizedNums)
	                    {
	                        deletedPhoneIds.add(number);
	                    }
	                }
	            }
	            else
	            {
	                normalizedNums = Utilities.getPhoneVariants(normalizedNum);
	                if (normalizedNums != null)
	                {
	                    for (String number : normalizedNums)
	                    {
	                        mstype = new MessageSummary();
	                        mstype.setTitle(normalizedNum);

	                        item = contactLruCache.get(strCtcid);
	                        if (item != null)
	                        {
	                            item.setArchived(true);
	                            mstype.setMessage(item);
	                            phoneBookMapping.put(number, mstype);
	                        }
	                    }
	                }
	            }


	        }
	    }
	    if (cur != null)
	    {
	        cur.close();
	    }
	}







	/**
	 * Writes only fields that carry values: pb_data_id unless rowId is -1, and data1, data6,
	 * data7, data11 and data8 when non-empty. data12 and data13 are always either set or nulled,
	 * so the update always runs and stamps update_time. The row is addressed by lookupKey, which
	 * readDataRecord fills from did.
	 */
	public void updatePhoneBookData(ContactRecord record, String srcId, int type)
			{
		ContentValues values = new ContentValues();
		if (record.getRowId() != -1) {
			values.put("pb_data_id", record.getRowId());
		}
		if (!Utilities.isEmpty2(record.getMiddleName())) {
			values.put("data1", record.getMiddleName());
		}
		if (!Utilities.isEmpty2(record.getSuffix())) {
			values.put("data6", record.getSuffix());
		}
		if (!Utilities.isEmpty2(record.getLastName())) {
			values.put("data7", record.getLastName());
		}
		if (!Utilities.isEmpty2(record.getEmailAddress())) {
			values.put("data11", record.getEmailAddress());
		}
		if (!Utilities.isEmpty2(record.getFallbackName())) {
			values.put("data8", record.getFallbackName());
		}
		if (type != 0) {
			values.put("data12", srcId);
			values.put("data13", String.valueOf(type));
		} else {
			values.putNull("data12");
			values.putNull("data13");
		}

		if (values.size() > 0) {
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataById(values, record.getLookupKey());
		}
	}





	/**
	 * Writes pb_data_id unless rowId is 0 and data1 or data2 when non-empty; with none of these
	 * nothing is written. The row is addressed by alias, which readOrganizationRecord fills from
	 * did.
	 */
	public void updateCompany(ContactDetail company) {
		ContentValues values = new ContentValues();

		if (company.getRowId() != 0) {
			values.put("pb_data_id", company.getRowId());
		}
		if (!Utilities.isEmpty2(company.getFirstName())) {
			values.put("data1", company.getFirstName());
		}
		if (!Utilities.isEmpty2(company.getLastName())) {
			values.put("data2", company.getLastName());
		}
		if (values.size() > 0) {
			values.put("update_time", System.currentTimeMillis());
			int count = database.updateContactDataById(values,
					company.getAlias());
			Utilities.log(5, "updateCompany InDB count - " + count);
		}
	}



	/**
	 * nwId is looked up as a raw id; an existing row is updated, else a row is inserted. Arguments
	 * reach insertRawContact by position, so origRawId becomes its networkId, ctcidSet its ctcid,
	 * rawVersion its mappingType, nwId its rawCtcId and accountType its provider_state.
	 */
	public void upsertContactData(Publication contact, String origRawId,
			String ctcidSet, int rawVersion, String nwId, int accountType) {

		Cursor rawCursr = database.queryRawContactByRawId(nwId);
		boolean exists = false;
		if (rawCursr != null && rawCursr.moveToNext()) {
			exists = true;
		}
		if (rawCursr != null) {
			rawCursr.close();
		}
		if (exists == true) {
			updateContactDetails(nwId, ctcidSet, contact);
		} else {
			insertRawContact(contact, origRawId, ctcidSet, rawVersion, nwId,
					accountType);
		}
	}





	/** Update a data row in the DB */
		public void updateDataEntry(Category contactDataRecord, String srcId, int type) {
		// data1 is written even when null, while data2 is written only when non-empty and
		// pb_data_id only when the note is non-null. The row is addressed by the Category key,
		// which addPhoneRow fills from did.
		ContentValues values = new ContentValues();
		if (!Utilities.isEmpty2(contactDataRecord.getCode())) {
			values.put("data2", contactDataRecord.getCode());
		}

		values.put("data1", contactDataRecord.getTitle());
		if (contactDataRecord.getNote() != null) {
			values.put("pb_data_id", contactDataRecord.getNote());
		}
		if (type != 0) {
			values.put("data12", srcId);
			values.put("data13", String.valueOf(type));
		} else {
			values.putNull("data12");
			values.putNull("data13");
		}
		values.put("update_time", System.currentTimeMillis());
		database.updateContactDataById(values,
				contactDataRecord.getKey());
	}



		/**
		 * Only pb_data_id is written, and only when the sequence is non-zero; otherwise nothing
		 * changes. The row is addressed by lastName, which readAddressRecord fills from did.
		 */
		public void updatePbDataId(Contact contact) {
		// update pb_data id
		ContentValues values = new ContentValues();
		if (contact.getSequence() != 0) {
			values.put("pb_data_id", contact.getSequence());
		}
		if (values.size() > 0) {
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataById(values, contact.getLastName());
		}
	}

	/**
	 * An indent of 0 stores NULL rather than 0 in is_default; the row is addressed by the section
	 * name, which holds the did.
	 */
	public void updateDefaultFlag(Section publish) {

		ContentValues values = new ContentValues();
		if(publish.getIndent()==0){
			values.putNull("is_default");
		}else{
			values.put("is_default", publish.getIndent());
		}

		values.put("update_time", System.currentTimeMillis());
		database.updateContactDataById(values,
				publish.getName());
	}

	/** Update phone number */
	public void updatePhoneNumber(Section publishRecordEntry, String srcId,
			int type)
	{
		// Stores the number as given in data3 and, in data1, its digits passed through
		// normalizeNumber; savePhoneDetails pairs the same two columns but without extractDigits.
		// data18 becomes 1 only for level 1, else 0, and the row is addressed by the section name
		// (the did).
		String number = null;
		ContentValues values = new ContentValues();
		if (!Utilities.isEmpty2(publishRecordEntry.getKey()))
		{
			values.put("data2", publishRecordEntry.getKey());
		}
		number = publishRecordEntry.getIdentifier();
		values.put("data3", number);
		values.put("data1",
		        Utilities.normalizeNumber(Utilities.extractDigits(number)));
		values.put("update_time", System.currentTimeMillis());
		if (publishRecordEntry.getValue() != null)
		{
			values.put("pb_data_id", publishRecordEntry.getValue());
		}
		if (publishRecordEntry.getLevel() == 1)
		{
			values.put("data18", publishRecordEntry.getLevel());
		}
		else
		{
			values.put("data18",0);
		}
		if (type != 0)
		{
			values.put("data12", srcId);
			values.put("data13", String.valueOf(type));
		}
		else
		{
			values.putNull("data12");
			values.putNull("data13");
		}

		database.updateContactDataById(values, publishRecordEntry.getName());
	}




	/**
	 * Addresses the phone rows by contact id instead of did, and srcId is stored as pb_data_id;
	 * data3 and data2 are written only when non-null, and update_time is not stamped.
	 */
	public void updatePhoneNumberRow(Section publishRecordEntry,
			String ctcId, String srcId) {
		ContentValues values = new ContentValues();
		if (publishRecordEntry.getIndent() == 0) {
			values.putNull("is_default");
		} else {
			values.put("is_default",
					publishRecordEntry.getIndent());
		}
		if (publishRecordEntry.getLevel() == 1) {
			values.put("data18",
					publishRecordEntry.getLevel());
		} else {
			values.put("data18",
					0);
		}

		if (publishRecordEntry.getIdentifier() != null) {
			values.put("data3",
					publishRecordEntry.getIdentifier());
		}
		if (publishRecordEntry.getKey() != null) {
			values.put("data2",
					publishRecordEntry.getKey());
		}
		if (srcId != null) {
			values.put("pb_data_id", srcId);
		}

		database.updatePhoneDataByCtcid(ctcId, values);
	}

	/**
	 * Only pb_data_id is written, when the name's id is non-zero; the row is addressed by label,
	 * the did set in readEmailRecord.
	 */
	public void updateRowByPbId(PersonName name)
	{
		ContentValues values = new ContentValues();

		if (name.getId() != 0)
		{
			values.put("pb_data_id", name.getId());
		}
		if (values.size() > 0)
		{
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataById(values, name.getLabel());
		}
	}


	/**
	 * Writes pb_data_id when non-zero and data1 when non-empty; the row is addressed by label, the
	 * did from readNoteRecord, and nothing is written when neither applies.
	 */
	public void updateDataName(ContactEntry entry)
	{
		ContentValues values = new ContentValues();
		if (entry.getId() != 0)
		{
			values.put("pb_data_id", entry.getId());
		}
		if (!Utilities.isEmpty2(entry.getDetail()))
		{
			values.put("data1", entry.getDetail());
		}
		if (values.size() > 0)
		{
			values.put("update_time", System.currentTimeMillis());
			database.updateContactDataById(values, entry.getLabel());
		}
	}


	/* Save Raw Contact to database */
	public void saveContact(ContactDetails mRawContact,
			boolean isUpdateTime) {

		// Writes the contacts row whose ctcid equals the record's first name; the setter-to-column
		// mapping mirrors getCtcInfo, so a record read there can be saved back. image_url is kept
		// when the title is null, whereas a null phone or email clears image_cache or
		// image_src_nwid and an empty remark clears hint_text.
		ContentValues v = new ContentValues();

		v.put("display_name", mRawContact.getCompany());
		if (isUpdateTime) {
			v.put("update_time", System.currentTimeMillis());
		}
		if (mRawContact.getTitle() != null) {
			v.put("image_url", mRawContact.getTitle());
		}
		if(mRawContact.getPhone()!=null){
			v.put("image_cache", mRawContact.getPhone());
		}else{
			v.putNull("image_cache");
		}
		if (mRawContact.getEmail() != null) {
			v.put("image_src_nwid", mRawContact.getEmail());
		}else{
			v.putNull("image_src_nwid");
		}
		v.put("is_self", mRawContact.getPriority());
		v.put("ctcid", mRawContact.getFirstName());
		v.put("blob_text", mRawContact.getLastName());
		v.put("data1", mRawContact.getMobile());
		v.put("data2", mRawContact.getFax());
		v.put("data3", mRawContact.getWebsite());
		v.put("data4", mRawContact.getAddress());
		v.put("num_review_pending", mRawContact.getOrder());
		v.put("is_deleted", mRawContact.getStatus());
		if(!Utilities.isEmpty2(mRawContact.getRemark())){
			v.put("hint_text", mRawContact.getRemark());
		}else{
			v.putNull("hint_text");
		}
		database.updateRowsByColumnValue("contacts", v, "ctcid");
	}

	/** Save StatusRecord to disc */
	public void saveSyncStatus(MediaClip statusRecord,
			boolean isUpdateTime) {

		// Writes the network row whose nwid is the clip's title. At status 202 the counters are
		// zeroed and last_sync is stamped only when isUpdateTime; otherwise total_contacts takes
		// the rotation and cur_index the quality, with -1 stored as 0.
		ContentValues values = new ContentValues();
		values.put("type", statusRecord.getDuration());
		values.put("name", statusRecord.getArtist());
		values.put("import_type", statusRecord.getHeight());
		values.put("status", statusRecord.getWidth());

		// 202: import finished, counters are reset
		if (statusRecord.getWidth() == 202) {
			if (isUpdateTime == true)
			{
				values.put("last_sync", System.currentTimeMillis());
			}

			// The zeroed counters pair with getNetworkByKey, loadNetworkAccount and getAllSources,
			// which count raw contacts live for status 202.
			values.put("total_contacts", 0);
			values.put("cur_index", 0);

		} else {
			values.put("total_contacts",
					statusRecord.getRotation());
			values.put("cur_index",
					statusRecord.getQuality() == -1 ? 0
							: statusRecord.getQuality());
		}
		values.put("access_token", statusRecord.getPath());
		values.put("blob_text", statusRecord.getThumbnail());

		values.put("nwid", statusRecord.getTitle());
		database.updateRowsByColumnValue("network", values, "nwid");
	}

	/** Save record to disc */
	public void saveNetwork(EmailMessage statusRecord, boolean isUpdateTime,
			boolean whatsApp) {

		// Writes a raw_contacts row, addressed by the message subject as rawid, using the inverse
		// of the buildRawContact mapping. update_time is stamped only when isUpdateTime, data8 is
		// set to 1 only when the last flag is true, data7 only for a non-empty display name, and
		// createdAt is not written.
		ContentValues values = new ContentValues();
		values.put("name", statusRecord.getRecipient());
		values.put("nwid",
				statusRecord.getCc());

		if (isUpdateTime == true) {
			values.put("update_time", System.currentTimeMillis());
		}
		if (statusRecord.getBcc() != null) {
			values.put("image_url", statusRecord.getBcc());
		}
		if (statusRecord.getLabel() != null) {
			values.put("image_cache", statusRecord.getLabel());
		}
		if (whatsApp) {
			values.put("data8",
					1);
		}

		values.put("sourceid",
				statusRecord.getAttachment());
		values.put("is_self", statusRecord.getCount());
		values.put("version", statusRecord.getLevel());
		values.put("phonebookid", statusRecord.getIndex());
		values.put("ctcid", statusRecord.getBody());
		values.put("blob_text", statusRecord.getSender());
		values.put("data1",
				statusRecord.getThumb());
		values.put("data2",
				statusRecord.getLink());
		values.put("data3",
				statusRecord.getSignature());
		values.put("data4",
				statusRecord.getFooter());

		values.put("description",
				statusRecord.getSummary());
		values.put("screen_name",
				statusRecord.getDescription());
		values.put("dob",
				statusRecord.getHeader());

		values.put("whatsapp_id",
				statusRecord.getCategory());

		values.put("mapping_time",
				statusRecord.getUpdatedAt());
		values.put("is_deleted",
				statusRecord.getScore());
		values.put("is_favourite",
				statusRecord.getRank());
		values.put("mapping_type",
				statusRecord.getPosition());
		if(!Utilities.isEmpty2(statusRecord.getDisplayName())){
			values.put("data7",statusRecord.getDisplayName()
					);
		}



		database.updateRawContactByRawId(statusRecord.getSubject(), values);
	}

	/** Update a record, stamping the update time */
	public void updateRecord(String rowId, ContentValues values)
	{
	    // Stamps update_time on the caller's values object, so the caller sees that key added
	    // afterwards.
	    values.put("update_time", System.currentTimeMillis());
	    database.updateDataRecord(values, rowId);
	}


	// Insert into phone book.
	public void insertPhoneBookEntry(String rawId, ContactRecord record,
			String ctcIdToUse, String accountName, int type) {
		// Inserts a data_type 131 row whose columns match readDataRecord's mapping. The did is the
		// current millis followed by the generator's random code as text. With type 0 data12 and
		// data13 are stored as NULL, otherwise the account name and the type as text.
		ContentValues values = new ContentValues();
		String timePlusRand=System.currentTimeMillis()+idGenerator.randomCode();
		values.put("ctcid", ctcIdToUse);
		values.put("did", timePlusRand);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());
		values.put("data_type",
				131);// Phone Book type
		values.put("data3",
				record.getNickname());// number
		values.put("data5",
				record.getJobTitle());
		values.put("data8",
				record.getFallbackName());
		values.put("data6",
				record.getSuffix());
		values.put("data7",
				record.getLastName());
		values.put("data2",
				record.getFirstName());
		values.put("data9",
				record.getNote());
		values.put("data10",
				record.getPrefix());
		values.put("data4",
				record.getCompany());
		values.put("data1",
				record.getMiddleName());

		values.put("data11",
				record.getEmailAddress());

		values.put("pb_data_id",
				record.getRowId());

		if (type != 0) {
			values.put("data12", accountName);
			values.put("data13", String.valueOf(type));
		} else {
			values.putNull("data12");
			values.putNull("data13");
		}

		database.insertRow("contact_data", values);
	}


	// Insert a company row.
	public void insertCompanyEntry(String rawId, ContactDetail company,
			String ctcIdToUse) {
		// Inserts a data_type 133 row in the layout readOrganizationRecord reads, plus the prefix
		// in data7; the did is millis followed by a random code.
		ContentValues values = new ContentValues();
		String timePlusRand = System.currentTimeMillis()
				+ idGenerator.randomCode();
		values.put("ctcid", ctcIdToUse);
		values.put("did", timePlusRand);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());
		values.put("data_type",
				133);// Company type.

		values.put("data7",
				company.getPrefix());

		values.put("data1",
				company.getFirstName());
		values.put("data4",
				company.getNickname());
		values.put("data5",
				company.getSuffix());
		values.put("data6",
				company.getPhoneticName());

		values.put("data2",
				company.getLastName());
		values.put("data3",
				company.getMiddleName());
		values.put("pb_data_id",
				company.getRowId());

		database.insertRow("contact_data", values);
	}




	/** Apply the data rows stored for the raw id to the contact. */
	public void applyContactDetails(String strRawId,
			Publication mRawContact) {

		// A null raw id adds nothing; otherwise the cursor goes to addRowsByType, which closes it.
		if (strRawId != null) {
			Cursor curb = database.queryContactDataWithData13(strRawId);
			addRowsByType(curb, mRawContact);
		}
	}


	// Insert a note row.
	public void insertNoteEntry(String rawId, Identifier note,
			String ctcIdToUse) {
		// Inserts a data_type 135 row; the isbn value goes to both data1 and data4, and no
		// pb_data_id is stored.
		ContentValues values = new ContentValues();
		String timePlusRand = System.currentTimeMillis()
				+ idGenerator.randomCode();
		values.put("ctcid", ctcIdToUse);
		values.put("did", timePlusRand);
		values.put("rawid", rawId);
		values.put("update_time", System.currentTimeMillis());

		values.put("data_type", 135);
		values.put("data4", note.getIsbn());
		values.put("data1", note.getIsbn());
		values.put("data2", note.getDoi());
		values.put("data3", note.getScheme());

		database.insertRow("contact_data", values);
	}

	/* Insert data value into Database */
	public void insertDataEntry(String rawId, Category contactDataRecord, String ctcIdToUse) {
		// Inserts with no source id and type 0, which stores data13 as NULL.
		insertDataRow(rawId, contactDataRecord, ctcIdToUse, null, 0);
	}

	/**
	 * Inserts a data_type 130 row; is_default becomes 1 when the record has a non-empty name, and
	 * data13 stores the type as an integer here, unlike the text form updateDataEntry writes.
	 */
	public void insertDataRow(String rawId, Category contactDataRecord, String ctcIdToUse,
			String srcId, int type) {
		ContentValues values = new ContentValues();

		values.put("did", System.currentTimeMillis()
				+ idGenerator.randomCode());
		values.put("rawid", rawId);
		values.put("ctcid", ctcIdToUse);
		values.put("data1", contactDataRecord.getTitle());
		if (!Utilities.isEmpty2(contactDataRecord.getCode())) {
			values.put("data2", contactDataRecord.getCode());
		}
		if (!Utilities.isEmpty2(contactDataRecord.getName())) {
			values.put("is_default", 1);
		}

		values.put("update_time", System.currentTimeMillis());

		values.put("data_type", 130);

		values.put("pb_data_id", contactDataRecord.getNote());

		if (srcId != null) {
			values.put("data12", srcId);
		}
		if (type == 0) {
			values.putNull("data13");
		} else {
			values.put("data13", type);
		}

		database.insertRow("contact_data", values);

	}


    /**
     * Inserts a data_type 134 row in readAddressRecord's layout, with data5 holding joinParts of
     * the four address parts.
     */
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

        database.insertRow("contact_data", values);
    }

    /**
     * Writes to the raw contact addressed by did; with a null photo only update_time changes, plus
     * data4 when isDefault. The region goes to image_url and the password to image_cache.
     */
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

        database.updateRawContactResult(values, did);
    }

    /**
     * Inserts with no type label and a zero time value, so data13 is stored as NULL.
     */
    public void savePhone(String rawId, Section data, String ctcid) {
        savePhoneDetails(rawId, data, ctcid, null, 0);
    }

    /**
     * Inserts a data_type 129 row: data3 keeps the identifier as given and data1 its
     * normalizeNumber form. data18 is 1 only for level 1, is_default is written only for a
     * non-zero indent, and data12 only for a non-null label.
     */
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

        database.insertRow("contact_data", values);
    }

    /**
     * Inserts a data_type 132 row in readEmailRecord's layout, with data4 holding concatNames of
     * given, middle and family.
     */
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

        database.insertRow("contact_data", values);
    }

    /**
     * Inserts a data_type 136 row; the detail goes to both data1 and data4 and the note to data2,
     * matching readNoteRecord.
     */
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

        database.insertRow("contact_data", values);
    }

    // A cached image is taken at once; otherwise the image URL of the highest ranked network wins.
    public void loadPrimaryImage(String ctcid, ContactDetails data) {

        // Clears the three image fields of data, then scans the contact's live raw contacts.
        // Example for rows without a cached image: rank 3 with URL u1, then rank 4 with u2, then
        // rank 4 with u3 leave title u2 and email the second row's nwid. A query failure or null
        // data changes nothing.
        Cursor c = database.queryRawContactImages(ctcid);

        if (c == null || data == null) {
            if (c != null) {
                c.close();
            }
            return;
        }

        // level starts at -1, so the first rankable row is taken even at rank 0.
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
            // A cached image ends the scan at once, before network rank is considered, so cursor
            // order decides between several cached rows.
            if (!Utilities.isEmpty2(photoUri)) {
                defaultEntry.setPhone(photoUri);
                defaultEntry.setTitle(null);
                defaultEntry.setEmail(null);
                c.close();
                return;
            }

            // Rows whose network is missing from the sync manager's cache cannot be ranked and are
            // skipped.
            if (contactMap == null || contactMap.get(networkId) == null) {
                continue;
            }

            int stage = getNetworkRank(contactMap.get(networkId).getDuration());
            // Rows with a cached image have returned above, so photoUri is empty here and the test
            // reduces to rank: a strictly higher rank is needed to replace the current choice.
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

        // The new entry is added only when deleteVirtualContact returns 0; any other result is
        // logged and no new entry is made.
        Utilities.log(5, "---> VT modifying contact: " + oldItem.getKey());

        int results = database.deleteVirtualContact(ctcid, oldItem.getKey());

        if(results == 0) {
            addContactWithPhone(ctcid, newItem, nameStemLookup);
        } else {
            Utilities.log(5, "---> VT modifying contact FAILED for: " + oldItem.getKey());
        }

    }

    public void addContactWithPhone(String ctcid, ContactItem newItem, KeywordLookup nameStemLookup) {

        // Adds the item to the virtual table only if its key is among ContactCache's contact ids,
        // found by linear scan; an empty or missing id list adds nothing.
        ArrayList<String> ctcIds = ContactCache.getInstance().getContactIds();

        if (ctcIds == null || ctcIds.size() == 0) {
            Utilities.log(5, "---> VT add contact: No contacts with phone no in cache?");
            return;
        }


        for (String aCtcId : ctcIds) {
            if (aCtcId.equals(newItem.getKey())) {
                database.addContactToVirtualTable(ctcid, newItem, nameStemLookup);
                return;
            }
        }

        Utilities.log(5, "---> VT add contact: contact without phone, skip adding: " + newItem.getKey());
    }

    public void setPhonebookId(String did, String phoneBookId) {
        // Only pb_data_id changes; update_time is not stamped.
        ContentValues values = new ContentValues();
        values.put("pb_data_id", phoneBookId);
        database.updateContactDataByDidB(did, values);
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

        database.updateContactDataById(values, did);
    }

    /**
     * Sets is_deleted to 1, not 2, so isDeletedRow still treats the row as live. The contact id is
     * rewritten, data7 is set from a non-empty email and data3 from the depth, NULL for depth 0.
     */
    public void markRawContactDeleted(String rawId, String ctcid, Publication info) {
        ContentValues values = new ContentValues();
        values.put("update_time", System.currentTimeMillis());

        values.put("is_deleted", 1);

        values.put("ctcid", ctcid);

        if (!Utilities.isEmpty2(info.getEmail())) {
            values.put("data7", info.getEmail());
        }
        if (info.getDepth() == 0) {
            values.putNull("data3");
        } else {
            values.put("data3", info.getDepth());
        }

        database.updateRawIdRows(rawId, values, "raw_contacts");

    }

    /**
     * Writes only the non-empty ids; if at least one is written, data5 and data6 are cleared and
     * update_time stamped, otherwise nothing changes.
     */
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

    /**
     * Updates every raw contact row of the contact. data1 takes the full name only when there is
     * no alias and it differs from the display name; a non-zero rank is stored as text in data3,
     * while rank 0 clears data2 and data3.
     */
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
        values.put("ctcid", ctcid);
        database.updateRowsByColumnValue("raw_contacts", values, "ctcid");
    }

    /**
     * Empty matches clear both matches and scores, keeping the two columns in step.
     * auto_merge_time is written only when isCurrent and then equals update_time.
     */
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
        database.updateContactsRowByCtcid(ctcid, values);
    }

    public void refreshVtEntries(String ctc, HashSet<String> did, boolean appwarmUp, int capacity, boolean context) {

        database.updateContactsForSet(ctc, did, appwarmUp, capacity, context);
    }

    /**
     * Maps every variant of every live non-empty data3 number of each contact to a summary titled
     * with the stripped number; the contact item is flagged archived. A later contact with the
     * same variant replaces the earlier mapping.
     */
    public void addPhoneEntries(ArrayList<ContactItem> data, HashMap<String, MessageSummary> phoneOnlyData) {

        for (ContactItem nextItem : data) {

            Cursor c = database.queryContactDataDataThree(nextItem.getKey());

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
        database.markBucketMappingsDeleted(inactiveContactsList);
    }

    /**
     * Scans all live data_type 129 rows once, requesting variants with the incCC option. Rows of
     * contacts absent from data produce no entries, and a later row with the same variant replaces
     * an earlier one.
     */
    public void buildCountryCodeMap(
            LinkedHashMap<String, ContactItem> data, LinkedHashMap<String, MessageSummary> phoneOnlyData) {

        Cursor c = database.queryAllContactDataType129();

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

    /**
     * Inserts a contacts row rather than updating one, with is_self 1 for true and 2 for false;
     * updateState uses this when no row exists yet.
     */
    public void updateIsSelf(boolean selfCtc, String forRawId) {
        ContentValues values = new ContentValues();
        values.put("ctcid", forRawId);
        values.put("is_self", selfCtc ? 1 : 2);
        values.put("update_time", System.currentTimeMillis());
        database.insertRow("contacts", values);
    }

    /**
     * Only is_deleted 2 counts as deleted; rows marked 1, as markRawContactDeleted with a
     * Publication and setSelfDeleted write, pass as live. A null cursor returns false.
     */
    public boolean isDeletedRow(Cursor c) {
        return c != null &&
                        c.getInt(c.getColumnIndex("is_deleted")) == 2;
    }

    /**
     * Row count of queryRawIdsByNetwork; used for status-202 networks in place of the stored
     * total.
     */
    public int countContacts(String account) {

        Cursor c = database.queryRawIdsByNetwork(account);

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

    /**
     * Counts the rows that map the network contact to the contact: its feed sync row for a story,
     * else its raw contact row naming that contact.
     */
    private int applyMapping(String ctcid, String rawCtcId, boolean story) {
        // For a story every returned row counts; otherwise only raw contact rows whose ctcid
        // equals the given contact id count, compared case-sensitively.
        Cursor c = story ? database.queryFeedSyncByNtwId(rawCtcId, ctcid) : database.queryRawContactByRawId(rawCtcId);
        int count = 0;
        if (c != null) {
            while (c.moveToNext()) {
                if (story || ctcid.equals(c.getString(c.getColumnIndex("ctcid")))) {
                    count++;
                }
            }
            c.close();
        }
        return count;
    }

    /**
     * Reads only the first row for the type and name, and every caller in this class passes a null
     * name; same field mapping as getNetworkByKey, with status 202 replacing the stored total by a
     * live count.
     */
    public MediaClip loadNetworkAccount(int type, String name) {

        MediaClip account = null;
        Cursor c = database.queryNetworkByTypeAndName(type, name);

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

    /**
     * The last matching row wins; null when none match.
     */
    public EmailMessage findDataRow(String rawCtc, String ctcId) {

        Cursor c = database.queryRawContactBySource(rawCtc, ctcId);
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

    /**
     * Sorts cached accounts into display groups. Filter 100 keeps type 1002 only, 101 keeps 1003
     * and 1004, other filters keep all; types 1001, 1007 and 1009 are left out in every case.
     * Status 202 with a token goes to priority_extra (bitrate 3); status 202 without one to
     * priority_main for 1002, 1003, 1004 (bitrate 1), else non_priority_extra (4); other statuses
     * to priority_main (1) when tokenless and of those types, else non_priority_main (2).
     */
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

                // cached_types collects the types of grouped accounts so addMissingType adds
                // placeholders only for types absent from the groups.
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
            // Placeholders are bare Integers mixed in with MediaClips: 1003 and 1004 only when no
            // such account was grouped, and 1002 whenever the filter is not 101. Example: filter
            // -1 with one grouped 1003 account gives [1004, 1002].
            addMissingType(placeholders, cached_types, 1003);
            addMissingType(placeholders, cached_types, 1004);
        }

        if (filter_type != 101) {
            placeholders.add(1002);
        }

        // Final order: priority_main, then placeholders, non_priority_main, priority_extra and
        // non_priority_extra.
        result.addAll(priority_main);
        result.addAll(placeholders);
        result.addAll(non_priority_main);
        result.addAll(priority_extra);
        result.addAll(non_priority_extra);
        holder.setItems(result);

        return holder;
    }

    /**
     * buildSearchData reads contact_id and display_name because the table name passed is
     * fts_vt_contacts; null when nothing matches.
     */
    public SearchResult searchContacts(String filter, int mode) {
        Cursor c = database.searchVirtualContacts(filter, mode);
        return buildSearchData(c, "fts_vt_contacts");
    }

    /**
     * The bmid is the bucket id and contact id concatenated, so "b1" and "c9" give "b1c9" and a
     * repeated pair yields the same bmid.
     */
    public String addBucketMapping(String bucketKey, String key, String value) {

        ContentValues values = new ContentValues();

        String unique = bucketKey + key;

        values.put("bmid", unique);
        values.put("bid", bucketKey);
        values.put("ctcid", key);
        values.put("key", value);
        values.put("update_time", System.currentTimeMillis());

        database.insertRowWithReplace("bucket_mapping", values);

        return unique;

    }

    /**
     * Inserts a raw_contacts row. is_self is 1 for an active publication and 2 otherwise, and the
     * language value is written only when metadata exists. data3 takes the depth (NULL for 0) and
     * is then overwritten with 32 whenever provider_state is non-zero.
     */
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
                // downloadPhotoToFile receives the raw id, and whatever it returns is stored in
                // image_cache in place of the content URI.
                values.put("image_cache", Utilities.downloadPhotoToFile(photoData, rawCtcId));
            } else {
                values.put("image_cache", data.getMetadata().getPassword());
            }
        }

        values.put("sourceid", data.getTitle());
        values.put("is_self", data.isActive() ? 1 : 2);

        values.put("version", data.getVersion());

        // Example: revision 1009 with an empty publisher stores the title as phonebookid; any
        // other case stores the publisher, even an empty one.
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

        if (data.getDepth() == 0) {
            values.putNull("data3");
        } else {
            values.put("data3", data.getDepth());
        }

        // Example: depth 5 with provider_state 1 stores 32, while depth 0 with provider_state 0
        // stores NULL.
        if (provider_state != 0) {
            values.put("data3", 32);
        }

        values.put("is_favourite", data.getRank());

        database.insertRow("raw_contacts", values);
    }

    /** Updates an existing raw contact (name, photo, source, version, flags) from fresh data, under the given contact. */
    public void updateContactDetails(String rawCtcId, String ctcid, Publication data) {

        ContentValues values = new ContentValues();

        // Unlike insertRawContact this leaves is_self, phonebookid, mapping_type and data3
        // untouched, and updateRecord2 adds no stamp of its own.
        values.put("ctcid", ctcid);
        values.put("name", data.getPath());
        values.put("update_time", System.currentTimeMillis());

        if (data.getMetadata() != null && data.getMetadata().getRegion() != null) {
            values.put("image_url", data.getMetadata().getRegion());
        }

        if (data.getMetadata() != null && data.getMetadata().getPassword() != null) {
            String photoData = data.getMetadata().getPassword();
            if (photoData.startsWith("content://")) {
                values.put("image_cache", Utilities.downloadPhotoToFile(photoData, rawCtcId));
            } else {
                values.put("image_cache", photoData);
            }
        }

        values.put("sourceid", data.getTitle());
        values.put("version", data.getVersion());

        if (data.getMetadata() != null) {
            values.put("whatsapp_id", data.getLanguage());
        }

        if (!Utilities.isEmpty2(data.getEmail())) {
            values.put("data7", data.getEmail());
        }

        values.put("is_favourite", data.getRank());

        updateRecord2(rawCtcId, values);
    }

    /**
     * Pass-through to the raw contact update; callers stamp update_time themselves when they want
     * it.
     */
    public void updateRecord2(String rawId, ContentValues values) {
        database.updateRawContactByRawId(rawId, values);
    }

    public void updateContactFlag(String oldCtcid, String newCtcid, int adds) {

        database.updateCtcidAcrossTables(oldCtcid, newCtcid, adds);
    }

    /**
     * Both ids must be non-null; the matching data rows go through addRowsByType, which closes the
     * cursor.
     */
    public void applyRawContact(String rawCtcId, String newRawCtcId, Publication data) {

        if (rawCtcId == null || newRawCtcId == null) {
            return;
        }

        Cursor c = database.queryContactDataByRawIdAndCtcid(rawCtcId, newRawCtcId);

        addRowsByType(c, data);
    }

    /**
     * Rebuilds the whole search index and logs the elapsed millis.
     */
    public void populateVtTable(ArrayList<ContactItem> rawData) {
        long started = System.currentTimeMillis();
        database.rebuildSearchIndex();
        Utilities.log(5, "---> VT: table populated in " + (System.currentTimeMillis() - started) + " millis");
    }

    /**
     * Adds into the caller's set, so its earlier contents stay; rows are not checked with
     * isDeletedRow.
     */
    public void loadContactIds(HashSet<String> contactIds) {

        Cursor c = database.queryLiveContactIds();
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

    /**
     * Updates the existing contacts row: is_self 1 or 2 as updateIsSelf writes it, and is_deleted
     * 1, which isDeletedRow does not count as deleted.
     */
    public void setSelfDeleted(boolean selfCtc, String tag) {

        ContentValues values = new ContentValues();
        values.put("ctcid", tag);
        values.put("is_self", selfCtc ? 1 : 2);
        values.put("update_time", System.currentTimeMillis());
        values.put("is_deleted", 1);

        database.updateTableByCtcid(tag, values, "contacts");
    }

    /**
     * True when a network of type 1001 carries the localized phonebook name; the cursor is closed
     * on both paths.
     */
    public boolean hasPhonebookAccount() {

        String account_name = ApplicationNekt.getAppContext().getString(R.string.phonebook);

        if (account_name == null) {
            return false;
        }
        Cursor c = database.queryNetworkByTypeAndName(1001, account_name);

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

    /**
     * Reads the current row only, so the cursor must already be positioned; false for a null
     * cursor or a NULL phonebookid.
     */
    public boolean hasPhonebookId(Cursor networksCtc) {

        if (networksCtc != null) {
            if (networksCtc.isNull(networksCtc.getColumnIndex("phonebookid"))) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Marks each raw contact of the contact with is_deleted 2, then clears the contact's links and
     * marks its contacts, contact_data and rejected_merge rows, removes its feeds and dismisses
     * its user data. rcWriteBytes starts at 1, so without a native deletion that returns 0 the
     * result is false.
     */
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
                // Native deletion is attempted only with revert, for known network types and when
                // both rawid and phonebookid are present; cv1 copies the shared values so a
                // failure JSON stays on this row alone.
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
                // The raw contact row is updated whether native deletion ran, succeeded or failed.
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

        // The cached last contact is cleared only on success and only when it is this contact.
        if(success && ContactCache.getInstance().getLastContact() != null
                && ctcid.equals(ContactCache.getInstance().getLastContact().getKey())){
            ContactCache.getInstance().lastContact = null;
        }
        result = success;
        return result;
    }

    /**
     * masterId must parse as a long, or NumberFormatException leaves this method before the try.
     * Returns 0 after any update call that does not throw, whatever row count it reports, and 1
     * when no lookup URI is found or the update throws; updateFavourites treats 0 as success.
     */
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

    /**
     * The last matching row wins; null when none match.
     */
    public EmailMessage findRef(String nwId, String lastSyncTimeStr) {
        Cursor cursor = database.queryRawContactBySource(nwId, lastSyncTimeStr);
        EmailMessage m = null;
        if (null != cursor) {
            while (cursor.moveToNext()) {
                m = buildRawContact(cursor);
            }
            cursor.close();
        }
        return m;

    }

    /**
     * Builds a mixed list of TextFlag headers and MediaClips. dataType -1 yields every section;
     * 101 the header plus the 1003 and 1004 entries; 100 the mail header, known mail accounts and
     * a generic 1002 entry. A missing 1003 or 1004 account is replaced by a new placeholder with
     * bitrate 5; found accounts get bitrate 1 or 3 from findByType.
     */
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

    /**
     * Live data_type 130 rows with a non-null data1 become MediaInfo: path data1, title did, size
     * pb_data_id.
     */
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

    /**
     * Clears only the last-sync values of all networks.
     */
    public void reset() {
        database.clearAllNetworkLastSync();
    }

    /**
     * Adds sourceId to the master's matches with score matchType, keeping the two lists aligned by
     * index. Example: matches "a,b" with scores "1,2" plus c at 3 become "a,b,c" and "1,2,3";
     * re-adding b at 2 writes nothing; re-adding b at 5 changes only its score. With no matches
     * yet, the pair becomes the whole list.
     */
    public void addOrUpdateLink(String masterId, String sourceId, int matchType) {
        boolean append = true;
        String[] matchScores = getMatchesAndScores(masterId);
        String matches = matchScores[0];
        String scores = matchScores[1];
        String mt = String.valueOf(matchType);
        String updMatches = sourceId;
        String updScores = mt;

        // matches and scores are split separately and must have the same number of parts for the
        // indexes to line up.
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
                // An equal score means the pair is already stored, so the method returns without
                // writing.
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

    /**
     * Drops linkId from the master's matches and scores, or clears both when resetAll. Then, in
     * both modes, each id still in the master's list has the master removed from its own list
     * through removeSourceFromContact; the dropped linkId is not visited.
     */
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

    /**
     * Updates the contacts row when one exists (setSelfDeleted, which also sets is_deleted 1) and
     * otherwise inserts one through updateIsSelf.
     */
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

    /**
     * Removes each deleted item's search entry by its key, one database call per item.
     */
    public void removeFromVtTable(ArrayList<ContactItem> deleted) {
        for (ContactItem item : deleted) {
            String ctcid = item.getKey();
            database.deleteVirtualContact("fts_vt_contacts",ctcid);
        }

    }

    /**
     * Adds to the caller's set; ids already present stay.
     */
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

    /**
     * Reads version and ctcid of the first row only; null when the query fails or finds nothing.
     */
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

    /**
     * The rid hashes ctcid1 followed by ctcid2, so (a, b) and (b, a) hash different inputs.
     * is_skipped is written only for a skip, and the row goes through insertRowWithReplace.
     */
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

    /**
     * Reads every network from the database with the getNetworkByKey field mapping, running one
     * live count per status-202 network.
     */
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

    /**
     * Distinct ctcids of live data_type 130 rows whose data1 matches; null when the query fails,
     * and the order follows the HashSet.
     */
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

    /**
     * Raw ids in cursor order, without the isDeletedRow filter; onlyPlainContacts is handed to the
     * query.
     */
    public ArrayList<String> getRawIds(String ctcid, boolean onlyPlainContacts) {
        Cursor rawcontacts = null;
        ArrayList<String> contacts = new ArrayList<String>();
        rawcontacts = database.queryRawContacts(ctcid, onlyPlainContacts);
        if (rawcontacts == null) {
            return contacts;
        }
        while (rawcontacts.moveToNext()) {
            contacts.add(rawcontacts.getString(rawcontacts.getColumnIndex("rawid")));
        }
        rawcontacts.close();
        return contacts;
    }

    /**
     * For each raw contact of the first network of the type, a contact counted above 1 by queryInt
     * is first unmerged and then the contact keyed by the raw id is deleted; otherwise the contact
     * id itself is deleted. deleteContact runs with revert false, so it issues no native deletion.
     */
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
                        // unmergeContacts receives the contact id, the raw id and true before the
                        // delete runs.
                        ContactSyncManager.getInstance().unmergeContacts(ctcid, did, true);
                        getInstance().deleteContact(did, false);
                    } else {//just delete the single raw contact
                        getInstance().deleteContact(ctcid, false);
                    }
                }
            }

        }
    }


    /**
     * data18 becomes 1 only when flag is 1, else 0; the status argument selects the row in
     * updateContactDataByDidD.
     */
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

    /**
     * Returns 0 when the account cache is empty. Otherwise: no database network of the type gives
     * 1110 for 1003 and 1111 for others; a network whose cached entry lacks an access token gives
     * 1108 for 1003 and 1109 for others; one with a token gives 1106. Example: type 1004 present
     * but tokenless gives 1109.
     */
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

    /**
     * Returns the first cached network with status 201 and a positive rotation (its contact
     * total); failing that, the last status-201 network seen, or null.
     */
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

    /**
     * First row only: version, ctcid, rawid and data3 as view mode; null when nothing matches or
     * the query fails.
     */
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

    /**
     * The query narrows candidates by data1; each live candidate is then confirmed by isSameNumber
     * against its data3, and distinct ctcids are returned. Null when the query fails.
     */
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

    /**
     * An existing deleted pair (is_deleted 2) is revived by clearing is_deleted, with is_skipped
     * set or cleared to match skip. An existing live pair gets is_skipped 1 when skip, otherwise
     * it is left as is and logged. With no pair a new row is inserted.
     */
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

    /**
     * Collects cached networks of type 1003 or 1004; tokenless ones get bitrate 1 on the shared
     * object, others keep their bitrate.
     */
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

    /**
     * Live data_type 129 rows with a non-null data3. is_default 1 sets width 1; is_default 2 sets
     * width 1 and height 2.
     */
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

    /**
     * Combines queryBids with groupByBucket: the buckets of the two arguments, each with its
     * contact set and total.
     */
    public ArrayList<com.velsalin.rolo.model2.Contact> getSuggestions(String ctcid, String level2) {
        HashSet<String> ctcidSet = queryBids(ctcid, level2);
        if (null == ctcidSet) {
            return null;
        }
        ArrayList<com.velsalin.rolo.model2.Contact> mergeCandidates = groupByBucket(ctcidSet);
        return mergeCandidates;
    }

    /**
     * True when any cached network of the type has a non-empty access token.
     */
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

    /**
     * Keys a Person by raw id for the contact's raw contacts on networks of types 1001, 1002, 1007
     * or 1009. Prefix carries phonebookid, givenName rawid, surname name, middle data1, count the
     * network type, and adult is set for type 1009. Returns null instead of an empty map.
     */
    public HashMap<String, Person> loadContactInfos(String ctcid) {
        HashMap<String, Person> map = new HashMap();
        Cursor queryRawContactsByCtcid = database.queryRawContactsByCtcid(ctcid);
        Map<String, MediaClip> contactSourceMap = ContactSyncManager.getInstance().getContactCache();
        if (queryRawContactsByCtcid != null) {
            while (queryRawContactsByCtcid.moveToNext()) {
                int resId = queryRawContactsByCtcid.getInt(queryRawContactsByCtcid.getColumnIndex("is_deleted"));
                // A row counts unless is_deleted is 2, and a deleted row still counts when its
                // data3 is 4; rows with is_deleted 1 count as live.
                if (resId != 2 || queryRawContactsByCtcid.getInt(queryRawContactsByCtcid.getColumnIndex("data3")) == 4) {
                    String str = null;
                    String id = queryRawContactsByCtcid.getString(queryRawContactsByCtcid.getColumnIndex("nwid"));
                    // Networks that are unknown or missing from the cache log a warning through
                    // isKnownType and are skipped.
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

    /**
     * Reads the database networks; true if any has status 200 or 201.
     */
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

    /**
     * True when a cached network of the type has no access token, the reverse test of
     * hasSourceWithData.
     */
    public boolean hasContactOfType(int value) {
        for (MediaClip source : ContactSyncManager.getInstance().getContactCache().values()) {
            if (source.getDuration() == value && Utilities.isEmpty2(source.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * First matching raw contact through buildRawContact; null when absent. buildContactDetails
     * uses it for the rawid case.
     */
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

    /**
     * Distinct ctcids of live data_type 129 rows, in HashSet order.
     */
    public ArrayList<String> loadContactIds() {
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

    /**
     * Each row gives [column 0, column 1 as text, count of that contact's plain raw ids]; the
     * count runs one query per row.
     */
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

    /**
     * Called with an id and its column name, "ctcid" or "rawid", as buildContactDetails and
     * getContactInfo do. The first row per exact data1 becomes an entry carrying data13 as page
     * number; a repeat whose data1 equals its normalized form becomes a child of the first entry
     * whose identifier contains it. No isDeletedRow filter is applied here.
     */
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
                                    // If stripping formatting leaves the child's number longer
                                    // than the parent's, the parent now shows the child's number
                                    // while the child is still attached with its own.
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

    /**
     * For each live row from queryUnlinkedContactData, rewrites data1 with normalizeNumber of
     * data3 and stamps update_time; rows with an empty data3 or an empty normalized result are
     * left alone.
     */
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


    /**
     * Sets auto_merge_verify 2 on the contact's raw contacts, then clears the values and sets
     * num_review_pending 0 on its contacts row; clearing keeps the first key out of the second
     * update.
     */
    public void resetAutoMergeState(String ctcid) {
        ContentValues values = new ContentValues();
        values.put("auto_merge_verify", 2);
        database.updateRawContactsByCtcid(ctcid, values);
        values.clear();
        values.put("num_review_pending", 0);
        database.updateContactsByCtcid(ctcid, values);
    }

    /**
     * One NamedItem per live raw contact; category and name both hold nwid, count2 the cached
     * network type when known, and summary the JSON from buildJsonSummary, one extra query per
     * row.
     */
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
                item.setKey(ctcid);
                item.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                item.setPhotoUrl(cursor.getString(cursor.getColumnIndex("image_url")));
                item.setCategory(cursor.getString(cursor.getColumnIndex("nwid")));
                item.setName(cursor.getString(cursor.getColumnIndex("nwid")));
                if (sourceMap != null && sourceMap.get(item.getName()) != null) {
                    item.setCount2(sourceMap.get(item.getName()).getDuration());
                }
                item.setNote2(cursor.getString(cursor.getColumnIndex("rawid")));
                item.setDescription(cursor.getString(cursor.getColumnIndex("image_cache")));
                item.setSummary(buildJsonSummary(item.getNote2(), "rawid"));
                itemList.add(item);
            }
        }
        cursor.close();
        return itemList;
    }

    /**
     * data_type 130 rows deduplicated on exact data1: the first becomes an entry and later equal
     * ones become its children. Returns null rather than an empty list. A null data1 produces one
     * entry the first time and is skipped after.
     */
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
    /**
     * From database networks of type 1001 or 1002, collects ctcids of live raw contacts whose
     * phonebookid is NULL. The logged total is cumulative across networks.
     */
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

    /**
     * ctcids of queryOrphanCtcids with nulls dropped; no deletion filter is applied here.
     */
    public ArrayList<String> loadNewContactIds() {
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

    /**
     * Removes sourceIdToRemove and its score at the same index from ctcid's lists; a null or
     * absent id rewrites the lists unchanged, and an emptied list is stored as NULL in both
     * columns.
     */
    public void removeSourceFromContact(String ctcid, String sourceIdToRemove) {
        String[] matchData = getMatchesAndScores(ctcid);
        String sourceIds = matchData[0];
        String sourceScores = matchData[1];
        if (!Utilities.isEmpty2(sourceIds)) {
            String[] sourceIdArray = sourceIds.split(",");
            String[] sourceScoreArray = sourceScores.split(",");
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


    /**
     * Marks the contacts row with is_deleted 2 and returns true regardless of the update's
     * outcome.
     */
    public boolean markContactDeleted(String ctcid) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", Integer.valueOf(2));
        values.put("update_time", Long.valueOf(System.currentTimeMillis()));
        database.updateCtcidRowsInTable(ctcid, values, "contacts");
        boolean result = true & true;
        return result;
    }

    /**
     * Returns 1 without writing when the backup account id is 1. Otherwise checks the raw contact
     * URI, stores the id as phonebookid through updateRecord with ctcid as the row key, and
     * returns it.
     */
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

    /**
     * At most one id: the ctcid of the first self-contact row.
     */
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

    /**
     * Takes the id to remove first and the contact second; unlike removeSourceFromContact it
     * writes nothing when the id is not in the list.
     */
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

    /**
     * Distinct name and data1 values of the live raw contacts that canEncodeLatin1 accepts; the
     * order follows the HashSet.
     */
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

    /**
     * The current user is replaced only when a profile loads; a null profile leaves it as it was.
     */
    public void syncAccountInfo() {
        ParsedProfileInfo info = ProfileDbManager.getInstance().loadProfile();
        if (info != null) {
            ContactCache.getInstance().setCurrentUser(info);
        }
    }

    /**
     * Calls removeLink with ctcid1 as the id to drop and ctcid2 as the master in reset mode, so
     * all of ctcid2's links are cleared.
     */
    public void linkContacts(String ctcid1, String ctcid2) {
        removeLink(ctcid1, ctcid2, true);
    }

    /**
     * Uses the cached item of the first self-contact row, or a fresh empty item; a stored
     * displayName preference overrides its title. The result becomes ContactCache's current
     * contact, and account info is reloaded before returning.
     */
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

    /**
     * Keys by rawid the live raw contacts that have a name: label the name, value nwid, extra
     * rawid, enabled when data1 is non-empty.
     */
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

    /**
     * Removes each id from the other's list without reset; each call also drops the master from
     * its remaining matches' own lists (see removeLink).
     */
    public void unlinkContacts(String ctcid1, String ctcid2) {
        removeLink(ctcid1, ctcid2, false);
        removeLink(ctcid2, ctcid1, false);
    }

    /**
     * Live ctcids of queryUpdatedContacts, duplicates kept.
     */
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

    /**
     * Column 0 of each live row, nulls dropped.
     */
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

    /**
     * True only when a live pair is found and marked is_deleted 2; a missing or already deleted
     * pair is logged and gives false.
     */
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

    /**
     * Groups the rows by joinNameParts: the first row per key is returned and later rows with the
     * same key become its children. Example: rows with keys K, L, K give two records, K carrying
     * one child.
     */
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

    /**
     * nwids of cached networks of type 1003 or 1004; empty when there are none.
     */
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

    /**
     * Keeps the first row per joinPostalParts key, in cursor order; no deletion filter here.
     */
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

    /**
     * A null id resets auto_merge_time to 0 for all contacts, otherwise for the one contact.
     */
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

    /**
     * Builds a JSON array string of display values from the rows of queryContactDataByColumn, or
     * returns null when the query fails. Values are emitted grouped by data_type in the order 133,
     * 135, 129, 130, 136, then 131; other types are ignored. Example: rows 131 "Ann", 129 "555",
     * 133 "Acme" give ["Acme","555","Ann"].
     */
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
                    // Numbers are deduplicated on their normalized form, 130 values on their exact
                    // text, and other types not at all.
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

    /**
     * Returns the last live row's matches and scores, {null, null} when there is no live row, and
     * null when the query fails.
     */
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

    /**
     * The last live row wins; null when there is none. Column mapping is the one saveContact
     * writes back, plus update_time, auto_merge_time and is_follow.
     */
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

    /**
     * Keeps the first row per non-empty joinAltParts key; rows whose key is empty are dropped.
     */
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
        database.clearNetworkLastSyncType1001();
    }

    /**
     * Keeps the first row per joinNicknameParts key, in cursor order.
     */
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

    /**
     * Only the contact's bucket mappings are removed; unlike deleteContact(String, boolean)
     * nothing else changes.
     */
    public void deleteContact(String orgId) {
        database.deleteBucketMappingsForContact(orgId);
    }

    /**
     * Returns the result of clearAllCachedData, so each call runs that clear.
     */
    public boolean isSyncPending() {
        return database.clearAllCachedData();
    }

    /**
     * Non-null key of each row; no deletion filter here.
     */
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

    /**
     * Keeps the first row per joinAddressParts key, in cursor order.
     */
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

    /**
     * Maps bucket key to bmid for live mappings; a repeated key keeps the last bmid.
     */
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

    /**
     * One selected entry per bucket row, its total from countRows, which queries once per bucket.
     */
    public ArrayList<com.velsalin.rolo.model2.Contact> getAllBindings() {
        ArrayList<com.velsalin.rolo.model2.Contact> bindings = new ArrayList<com.velsalin.rolo.model2.Contact>();
        Cursor data = database.queryDeletedTaggedBuckets();
        if (data == null)
            return bindings;
        com.velsalin.rolo.model2.Contact binding;
        String bid, key;
        int total;
        while (data.moveToNext()) {
            binding = new com.velsalin.rolo.model2.Contact();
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

    /**
     * Contacts sharing a bucket with orgId, minus orgId itself and minus contacts it has a
     * rejected-merge row with. Null when the bucket query fails. Example: buckets of A hold A, B,
     * C and B again, and A rejected C: the result is [B].
     */
    public ArrayList<String> getRelatedIds(String orgId) {
        HashSet<String> relatedBids = null;
        ArrayList<String> otherCtcIds = null;

        relatedBids = loadBidSet(orgId);
        if (relatedBids == null)
            return null;

        otherCtcIds = getCtcIdList(relatedBids);
        if (otherCtcIds == null)
            return null;

        // a contact sharing several buckets with this one is listed once per bucket
        otherCtcIds = new ArrayList<String>(new LinkedHashSet<String>(otherCtcIds));
        // A single remove is enough because the list was deduplicated just above.
        if (otherCtcIds.contains(orgId))
            otherCtcIds.remove(orgId);

        ArrayList<String> linkedCtcIds = loadLinkedIds(orgId);
        otherCtcIds.removeAll(linkedCtcIds);

        return otherCtcIds;
    }

    /**
     * Keeps the first row per joinNoteParts key, in cursor order.
     */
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

    /**
     * uuid names the id column: "ctcid" takes the header from getCtcInfo, "rawid" from
     * getContactDetail, and either returns null when that row is missing; any other value skips
     * the header. All eight lists are then queried with the same id and column, and categories is
     * null when getPhoneEntries finds none.
     */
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
            if (message == null) {
                Utilities.log(5, "Not able to load raw contact " + orgId);
                return null;
            }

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

    /**
     * Maps each bucket key to its bid; a repeated key keeps the last bid, with no deletion filter.
     */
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

    /**
     * When system setup is below 104 and no contact row exists, the two lists come from
     * ContactSyncer's getEmailRecords and getPhoneRecords and the others stay unset; otherwise
     * every list comes from local tables and the locked, dirty and level values from isFlagged,
     * isBlocked and countByKey.
     */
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

            bundle.setLocked(isFlagged(orgId));
            bundle.setDirty(isBlocked(orgId));
            bundle.setLevel(countByKey(orgId));

        }

        return bundle;
    }

    /**
     * Every live contact with a usable name, capitalized; names made only of phone characters are
     * dropped.
     */
    public ArrayList<ContactItem> loadContacts() {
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

    /**
     * Finds the contact's first raw contact on the first network of type 1007, stores contactKey
     * as its image_cache and an empty image_url, and marks the contact dirty. Returns false when
     * no such network or raw contact exists.
     */
    public boolean updateImageCache(String ctcid, String contactKey) {
        String nwid = null;
        Cursor data = database.queryNetworkByType(1007);
        if (data!=null && data.moveToFirst())
            nwid = data.getString(data.getColumnIndex("nwid"));
        if (data!=null)data.close();
        if (Utilities.isEmpty2(nwid))
            return  false;

        data = database.queryActiveRawIds(ctcid, nwid);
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

    /**
     * Combines getContactInfo and getContactEntries. With the connection feature enabled, a uuid
     * comes from getNonRoloUuid or else getUuidForContactId, and for a connected connection the
     * profile info is loaded and merged into the bundle. The connection, even null, is stored as
     * the state.
     */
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

    /**
     * Returns null when the account cache is empty, and an empty list when neither the 1003 nor
     * the 1004 network holds an access token. A marker item with the fixed key leads the list when
     * 1003 is connected, followed by its contacts; 1004 contacts follow.
     */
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
        wechatNetwork = findByType(1003, networkMap);

        if (wechatNetwork != null && networkMap.get(wechatNetwork.getTitle()) != null &&
                !Utilities.isEmpty2(networkMap.get(wechatNetwork.getTitle()).getPath()))
            isWechatConnected = true;

        whatsappNetwork = findByType(1004, networkMap);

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
                    // Items equal, by ContactItem.equals, to ones already in finalList, the marker
                    // included, are removed before appending.
                    list.removeAll(finalList);
                    finalList.addAll(list);
                }
            }

        }
        return finalList;
    }

    /**
     * Returns 0 for an empty cache, 1105 when neither the 1003 nor the 1004 network has an access
     * token, and 1107 when either has.
     */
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
        wechatNetwork = findByType(1003, networkMap);

        if (wechatNetwork != null && networkMap.get(wechatNetwork.getTitle()) != null &&
                !Utilities.isEmpty2(networkMap.get(wechatNetwork.getTitle()).getPath()))
            isWechatConnected = true;

        whatsappNetwork = findByType(1004, networkMap);

        if (whatsappNetwork != null && networkMap.get(whatsappNetwork.getTitle()) != null &&
                !Utilities.isEmpty2(networkMap.get(whatsappNetwork.getTitle()).getPath()))
            isWhatsappConnected = true;


        if (!isWechatConnected && !isWhatsappConnected) {
            return 1105;
        }


        return 1107;
    }

    /**
     * Collects normalized numbers for the contact: first from raw contact sources of the self
     * network, then from additional mobiles. No self network in cache or table yields an empty
     * list.
     */
    public ArrayList<Section> findPhoneSections(String orgId) {
        ArrayList<String> seenNumbers = new ArrayList<String>();
        ArrayList<Section> sections = new ArrayList<Section>(0);
        String selfId = findSelfContactId();
        if (selfId == null) {
            selfId = getSelfNetworkId();
            if (selfId == null)
                return sections;
        }

        Cursor data = database.queryRawContactSource(orgId, selfId);
        if (data != null) {
            while (data.moveToNext()) {
                if (isDeletedRow(data))
                    continue;
                Section section = new Section();
                // column 1 holds the raw number
                String number = data.getString(1);
                // Numbers not beginning with 'M' or '+' are ignored in this first pass only.
                if (!Utilities.isEmpty2(number) && (number.charAt(0) == 'M' || number.charAt(0) == '+')) {
                    String normalized = Utilities.normalizePhoneNumber(number);
                    if (seenNumbers.contains(normalized))
                        continue;
                    seenNumbers.add(normalized);
                    section.setIdentifier(normalized);
                    if (!sections.contains(section))
                        sections.add(section);
                }
            }
        }
        if (data != null)
            data.close();

        // The second pass accepts any non-empty number but shares seenNumbers, so it adds only
        // numbers the first pass did not.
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
                section.setIdentifier(normalized);
                if (!sections.contains(section))
                    sections.add(section);
            }
        }
        if (extraData != null)
            extraData.close();

        return sections;
    }


}
