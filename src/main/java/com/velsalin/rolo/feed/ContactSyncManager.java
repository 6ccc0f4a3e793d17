/*
 * Keeps the app's local contact store in step with its sources: the device phonebook, remote
 * networks reached through access tokens, and the user's own profile. A sync either runs the
 * phonebook import or fetches a network's contacts. Each incoming Publication then goes through
 * mergeAndSaveContact, which collects related contacts, saves the parent and child raw contacts
 * through saveRawContact and syncContactFields, merges every related id into one main id, and
 * refreshes that contact's display data and search tags. Merge, unmerge and one pending merge
 * action kept in AppPreferences change how raw contacts are grouped, while loadNetworks keeps an
 * in-memory map of networks by id that many lookups read. The class also seeds bundled code and
 * document files into private storage, writes the user's own number, e-mail and photo to the
 * profile tables, and edits grouped history lists under a shared write lock.
 */
package com.velsalin.rolo.feed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.ReloadListener;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.IdHelper;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.homefeed.FeedSyncManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.ContactData;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactInfo;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.ErrorCode;
import com.velsalin.rolo.model.FeedEntry;
import com.velsalin.rolo.model.HistoryItem;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.LabeledValue;
import com.velsalin.rolo.model.MediaInfo;
import com.velsalin.rolo.model.Person;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.model.entity.ContactDetails;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.facebook.FacebookImporter;
import com.velsalin.rolo.calendar.GmailService;
import com.velsalin.rolo.twitter.TwitterContacts;
import com.velsalin.rolo.networks.yahoo.YahooContactImporter;
import com.velsalin.rolo.onboarding.OnboardingManager;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FeatureFlags;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

public class ContactSyncManager {
    /**
     * Single shared instance, created by getInstance on its first call.
     */
    private static ContactSyncManager instance;
    /**
     * Callers told through onReload after loadNetworks swaps in a new network map and after
     * refreshNektNetworkCount updates a count; created lazily by addListener, so it stays null
     * until the first listener is added.
     */
    private ArrayList<ReloadListener> listeners;
    /**
     * Shared static lock; within this class only its write half is taken, by removeItemAt and
     * removeItems while they edit a history list.
     */
    public static final ReentrantReadWriteLock rwLock
            = new ReentrantReadWriteLock();
    public static final Lock readLock = rwLock.readLock();
    public static final Lock writeLock = rwLock.writeLock();

    /**
     * Network id to network, filled by loadNetworks, where each value's path is set to that
     * network's access token. It starts empty and loadNetworks replaces the whole map;
     * refreshNektNetworkCount is the only place that puts a single entry back.
     */
    Map<String, MediaClip> contactCache = new HashMap<String, MediaClip>(0);
    /**
     * Mobile number prefixes read by readMobileCodes; null until isValidPhoneNumber or
     * refreshMobileCodes first loads it, and matchesMobileCode reads it directly.
     */
    private HashSet<Integer> mobileCodes = null;
    /**
     * Lower-cased tags read by readKnownTags; while it is null, syncTags gives no new bucket a
     * slug.
     */
    private HashSet<String> knownTags = null;

    private ContactSyncManager() {
    }

    /**
     * Parses the remote-config value as a JSON array of package names and drops blank entries; a
     * missing value or a parse failure gives an empty list. Nothing is cached, so each call parses
     * the value again.
     */
    private ArrayList<String> getBlacklistedPackages() {
        ArrayList<String> pkgsList = new ArrayList<String>();
        String configData = RemoteConfigManager.getInstance()
                .getString("KEY_BLACKLISTED_PACKAGES");

        if (!Utilities.isEmpty(configData)) {

            JSONArray jArray;
            try {
                jArray = new JSONArray(configData);

                for (int i = 0; i < jArray.length(); i++) {
                    String pkgName = jArray.optString(i);

                    if (!Utilities.isEmpty(pkgName)) {
                        pkgsList.add(pkgName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return pkgsList;
    }

    /**
     * Builds the profile phone row from the stored registered number, or returns null when phone
     * verification is not recorded as done or no number is stored. The row carries order 2,
     * content "2" and the user id as heading, which addPhoneIfMissing and updateProfileTable pass
     * on unchanged.
     */
    private Section buildPhoneProfileData() {

        Section profilePhoneNo = null;

        boolean isPhoneVerified =
                AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus");
        if (!isPhoneVerified) {
            Utilities.log(5,
                    ">>>> Profile data - Phone number not verified. Skip adding number to profile data");
            return null;
        }

        String phone = AppPreferences.getString("USER_PHONE_NUMBER");

        if (!Utilities.isEmpty(phone)) {
            profilePhoneNo = new Section();
            profilePhoneNo.setIdentifier(phone);
            profilePhoneNo.setOrder(2);
            profilePhoneNo.setContent("2");
            profilePhoneNo.setHeading(ProfileDbManager.getInstance().getUserId());
        } else {
            Utilities.log(5, "Register phone no not found");
        }
        return profilePhoneNo;
    }

    /**
     * Builds the profile e-mail row from the userEmail setting, with priority 2, slug "2" and the
     * user id as heading, or returns null when the setting is absent. Unlike the phone row, no
     * verification flag is checked, and only null is rejected, so an empty string still yields a
     * row.
     */
    private Category buildEmailProfileData() {

        Category profileEmailAddress = null;

        String userEmail = SettingsDao.getInstance().getString("userEmail");

        if (userEmail != null) {
            profileEmailAddress = new Category();
            profileEmailAddress.setTitle(userEmail);
            profileEmailAddress.setPriority(2);
            profileEmailAddress.setHeading(ProfileDbManager.getInstance().getUserId());
            profileEmailAddress.setSlug("2");
        } else {
            Utilities.log(5, "Register Email id not found");
        }

        return profileEmailAddress;
    }

    /**
     * True when the in-memory network map holds any network of type 1007; an empty map, as before
     * the first loadNetworks, gives false.
     */
    private boolean hasNektAccount() {
        Map<String, MediaClip> cache = ContactSyncManager.getInstance().getContactCache();
        if (cache != null) {
            for (MediaClip media : cache.values()) {
                if (media.getDuration() == 1007) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Id of a type-1007 network from the map, or null when there is none; if several exist,
     * HashMap iteration order decides which is returned.
     */
    private String getNektAccountId() {
        Map<String, MediaClip> cache = ContactSyncManager.getInstance().getContactCache();
        if (cache != null) {
            for (MediaClip media : cache.values()) {
                if (media.getDuration() == 1007) {
                    return media.getTitle();
                }
            }
        }
        return null;
    }

    /**
     * Writes each kind of data row of one raw contact to the store: the lists from getCategories,
     * getSections, getImages, getAttachments, getAnnotationItems, getContacts, getIdentifiers and
     * getTags, each skipped when null. For a new raw contact every row is inserted. Otherwise each
     * incoming row is matched against the rows already stored, and only unmatched rows are
     * inserted, so repeated syncs do not duplicate data. ctcId is the raw contact key, localCtcId
     * the contact it belongs to, and whatsappNums the digit set read by matchesTags. Always
     * returns 0.
     */
    private int syncContactFields(Publication contactDetails, String ctcId, boolean newContact, String localCtcId, HashSet<String> whatsappNums) {
        ContactStore contactStore = ContactStore.getInstance();
        ContactSyncer contactSyncer = ContactSyncer.getInstance();
        if (contactDetails.getCategories() != null) {
            if (newContact) {


                for (Category cc : contactDetails.getCategories()) {
                    if (cc.getTitle() != null) {
                        String update = null;
                        int depth;
                        // A depth of 1 on the whole contact forces every e-mail row to depth 1;
                        // otherwise each row keeps its own priority. A non-zero depth also gets an
                        // edit log from buildEditLog, while depth 0 stores the row with a null
                        // log.
                        if (contactDetails.getDepth() == 1) {
                            depth = 1;
                        } else {
                            depth = cc.getPriority();
                        }
                        if (depth != 0) {
                            update = contactSyncer.buildEditLog(2, null,
                                    cc.getTitle(), null, cc.getCode(), null, null,
                                    ctcId, localCtcId);
                        }
                        contactStore.insertDataRow(ctcId, cc, localCtcId, update, depth);
                    }
                }
            } else {
                // Existing raw contact: the stored e-mail rows are loaded once and compared
                // case-insensitively, path against each incoming title. Empty titles are skipped,
                // and a title with no matching row is inserted.
                ArrayList<MediaInfo> groupsList = contactStore.getDataItems(ctcId);


                for (Category cc : contactDetails.getCategories()) {
                    if (Utilities.isEmpty(cc.getTitle())) {
                        continue;
                    }

                    boolean found = false;
                    for (MediaInfo link : groupsList) {
                        if (link.getPath().equalsIgnoreCase(cc.getTitle())) {
                            // With no incoming note, a text match alone counts as found; the loop
                            // does not break, but later matches change nothing.
                            if (Utilities.isEmpty(cc.getNote())) {
                                found = true;
                            } else if (link.getSize() == -1 || link.getSize() == 0) {
                                // Stored size -1 or 0 means the row has no phonebook id yet. The
                                // incoming note is written to the store and onto the cached row,
                                // so a second incoming e-mail with the same text cannot claim the
                                // same row. Long.valueOf needs the note to be numeric; other text
                                // throws NumberFormatException out of this method, which
                                // importContacts catches per contact.
                                contactStore.setPhonebookId(link.getTitle(), cc.getNote());
                                link.setSize(Long.valueOf(cc.getNote()));
                                found = true;
                                break;
                            } else if (link.getSize() == Long.valueOf(cc.getNote())) {
                                // A stored id equal to the incoming note is the same row. A stored
                                // row with a different id is neither branch, so the search goes on
                                // to the next stored row.
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        //try insert only if didn't find in local cache
                        contactStore.insertDataEntry(ctcId, cc, localCtcId);
                    }
                }
            }
        }

        if (contactDetails.getSections() != null) {
            if (newContact) {

                for (Section pn : contactDetails.getSections()) {

                    pn.setIdentifier(pn.getIdentifier());

                    if (pn.getIdentifier() != null) {
                        int level;
                        // New raw contact phones: the level is 1 when the contact's depth is 1,
                        // else the row's own order, and a non-zero level also builds a
                        // buildEditJson log. Rows with a null identifier are not stored.
                        if (contactDetails.getDepth() == 1) {
                            level = 1;
                        } else {
                            level = pn.getOrder();
                        }

                        String update = null;
                        if (level != 0) {
                            update = contactSyncer.buildEditJson(2, null,
                                    pn.getIdentifier(), null, pn.getKey(),
                                    null, null, ctcId, localCtcId);
                        }
                        // Each phone is flagged through setLevel with 1 when any variant of its
                        // digits is in whatsappNums, else 0, before savePhoneDetails stores it
                        // with the separately chosen level.
                        if (matchesTags(pn.getIdentifier(), whatsappNums)) {
                            pn.setLevel(1);
                        } else {
                            pn.setLevel(0);
                        }
                        contactStore.savePhoneDetails(ctcId, pn, localCtcId, update, level);
                    }
                }
            } else {
                // Existing raw contact: the stored phone rows are loaded once and compared
                // case-insensitively on path. The flag from matchesTags is set before matching, so
                // every update or insert below carries it.
                ArrayList<MediaInfo> phones = contactStore.getEmails(ctcId);


                for (Section pn : contactDetails.getSections()) {

                    pn.setIdentifier(pn.getIdentifier());

                    if (matchesTags(pn.getIdentifier(), whatsappNums)) {
                        pn.setLevel(1);
                    } else {
                        pn.setLevel(0);
                    }

                    boolean found = false;
                    for (MediaInfo phn : phones) {
                        if (phn.getPath().equalsIgnoreCase(pn.getIdentifier())) {
                            // With an empty incoming value every text match is rewritten and the
                            // loop does not break, so all stored copies of that number receive the
                            // new flag. With a value, a stored row with no id (-1 or 0) or the
                            // same id is updated, takes that id, and ends the search; a row
                            // holding a different id is left for another incoming phone. The value
                            // must be numeric, or Long.valueOf throws.
                            if (Utilities.isEmpty(pn.getValue())) {

                                contactStore.updatePhoneNumberRow(pn, phn.getTitle(),
                                        pn.getValue());
                                found = true;
                            } else if (phn.getSize() == -1 || phn.getSize() == 0
                                    || phn.getSize() == Long.valueOf(pn.getValue())) {
                                contactStore.updatePhoneNumberRow(pn, phn.getTitle(),
                                        pn.getValue());
                                phn.setSize(Long.valueOf(pn.getValue()));
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        //try insert only if didn't find in local cache
                        contactStore.savePhone(ctcId, pn, localCtcId);
                    }
                }
            }
        }

        if (contactDetails.getImages() != null) {
            if (newContact) {


                // New raw contact: every record is inserted with no edit log and level 0, with no
                // matching.
                for (ContactRecord rd : contactDetails.getImages()) {
                    contactStore.insertPhoneBookEntry(ctcId, rd, localCtcId, null, 0);
                }
            } else {
                // Existing raw contact: records match through ContactRecord.equals, then row ids
                // are reconciled. An incoming record without an id (0 or -1) matches any equal
                // stored record. One with an id matches a stored record with the same id; an equal
                // stored record holding a different id is skipped so another can match; one with
                // no id receives the incoming id in the store and in memory. Example: equal stored
                // records with ids 7 and 0 and incoming id 9: the first is skipped, the second is
                // stamped 9 and counts as found.
                ArrayList<ContactRecord> data = contactStore.getMergedContacts(ctcId, "rawid");


                for (ContactRecord rd : contactDetails.getImages()) {
                    boolean found = false;
                    for (ContactRecord rdl : data) {
                        if (rdl.equals(rd)) {
                            if (rd.getRowId() != 0 && rd.getRowId() != -1) {
                                if (rdl.getRowId() != -1 && rdl.getRowId() != 0) {
                                    if (rdl.getRowId() == rd.getRowId()) {
                                        found = true;
                                        break;
                                    }
                                    //recheck for the same name in other rows
                                    continue;
                                } else {
                                    contactStore.setPhonebookId(rdl.getLookupKey(), String.valueOf(rd.getRowId()));
                                    rdl.setRowId(rd.getRowId());
                                }
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        contactStore.insertPhoneBookEntry(ctcId, rd, localCtcId, null, 0);
                    }
                }
            }
        }

        if (contactDetails.getAttachments() != null) {
            if (newContact) {


                for (PersonName ocd : contactDetails.getAttachments()) {
                    contactStore.saveOrganization(ctcId, ocd, localCtcId);
                }
            } else {
                // Same id reconciliation as the records above, on PersonName.getId, with getLabel
                // as the key passed to setPhonebookId.
                ArrayList<PersonName> data = contactStore.queryUniqueEntries(ctcId, "rawid");


                for (PersonName ocd : contactDetails.getAttachments()) {
                    boolean found = false;
                    for (PersonName ocdl : data) {
                        if (ocdl.equals(ocd)) {
                            if (ocd.getId() != 0 && ocd.getId() != -1) {
                                if (ocdl.getId() != -1 && ocdl.getId() != 0) {
                                    if (ocdl.getId() == ocd.getId()) {
                                        found = true;
                                        break;
                                    }
                                    //re-check for the similar object in other rows.
                                    continue;
                                } else {
                                    contactStore.setPhonebookId(ocdl.getLabel(), String.valueOf(ocd.getId()));
                                    ocdl.setId(ocd.getId());
                                }
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        contactStore.saveOrganization(ctcId, ocd, localCtcId);
                    }
                }
            }
        }
        if (contactDetails.getAnnotationItems() != null) {
            if (newContact) {


                for (ContactDetail ocdt : contactDetails.getAnnotationItems()) {
                    contactStore.insertCompanyEntry(ctcId, ocdt, localCtcId);
                }
            } else {
                // Same id reconciliation as the records above, on getRowId, with getAlias as the
                // key passed to setPhonebookId.
                ArrayList<ContactDetail> data = contactStore.queryUniqueRecords(ctcId, "rawid");


                for (ContactDetail ocdt : contactDetails.getAnnotationItems()) {
                    boolean found = false;
                    for (ContactDetail ocdl : data) {
                        if (ocdl.equals(ocdt)) {
                            if (ocdt.getRowId() != 0 && ocdt.getRowId() != -1) {
                                if (ocdl.getRowId() != -1 && ocdl.getRowId() != 0) {
                                    if (ocdl.getRowId() == ocdt.getRowId()) {
                                        found = true;
                                        break;
                                    }
                                    //recheck for the same name in other rows
                                    continue;
                                } else {
                                    contactStore.setPhonebookId(ocdl.getAlias(), String.valueOf(ocdt.getRowId()));
                                    ocdl.setRowId(ocdt.getRowId());
                                }
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        contactStore.insertCompanyEntry(ctcId, ocdt, localCtcId);
                    }
                }
            }
        }
        if (contactDetails.getContacts() != null) {
            if (newContact) {


                for (Contact ct : contactDetails.getContacts()) {
                    contactStore.saveAddress(ctcId, ct, localCtcId);
                }
            } else {
                // Same id reconciliation as the records above, on getSequence, with getLastName as
                // the key passed to setPhonebookId.
                ArrayList<Contact> data = contactStore.queryUniqueAliases(ctcId, "rawid");


                for (Contact ct : contactDetails.getContacts()) {
                    boolean found = false;
                    for (Contact ctl : data) {
                        if (ctl.equals(ct)) {
                            if (ct.getSequence() != 0 && ct.getSequence() != -1) {
                                if (ctl.getSequence() != -1 && ctl.getSequence() != 0) {
                                    if (ctl.getSequence() == ct.getSequence()) {
                                        found = true;
                                        break;
                                    }
                                    //recheck for the same name for other contacts.
                                    continue;
                                } else {
                                    contactStore.setPhonebookId(ctl.getLastName(), String.valueOf(ct.getSequence()));
                                    ctl.setSequence(ct.getSequence());
                                }
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        contactStore.saveAddress(ctcId, ct, localCtcId);
                    }
                }
            }
        }
        if (contactDetails.getIdentifiers() != null) {
            if (newContact) {


                for (Identifier cr : contactDetails.getIdentifiers()) {
                    contactStore.insertNoteEntry(ctcId, cr, localCtcId);
                }
            } else {
                // Same id reconciliation as the records above, on getTimestamp, against the rows
                // from getRawContacts, with getKey as the key passed to setPhonebookId.
                ArrayList<Identifier> notes = contactStore.getRawContacts(ctcId);


                for (Identifier cr : contactDetails.getIdentifiers()) {
                    boolean found = false;
                    for (Identifier cl : notes) {
                        if (cl.equals(cr)) {
                            if (cr.getTimestamp() != 0 && cr.getTimestamp() != -1) {
                                if (cl.getTimestamp() != -1 && cl.getTimestamp() != 0) {
                                    if (cl.getTimestamp() == cr.getTimestamp()) {
                                        found = true;
                                        break;
                                    }
                                    //recheck for another record with the same name
                                    continue;
                                } else {
                                    contactStore.setPhonebookId(cl.getKey(), String.valueOf(cr.getTimestamp()));
                                    cl.setTimestamp(cr.getTimestamp());
                                }
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        contactStore.insertNoteEntry(ctcId, cr, localCtcId);
                    }
                }
            }
        }
        if (contactDetails.getTags() != null) {
            if (newContact) {


                for (ContactEntry cnn : contactDetails.getTags()) {
                    contactStore.saveNickname(ctcId, cnn, localCtcId);
                }
            } else {
                // Same id reconciliation as the records above, on ContactEntry.getId, with
                // getLabel as the key passed to setPhonebookId.
                ArrayList<ContactEntry> data = contactStore.getContactsByKey(ctcId);


                for (ContactEntry cnn : contactDetails.getTags()) {
                    boolean found = false;
                    for (ContactEntry cnnl : data) {
                        if (cnnl.equals(cnn)) {
                            if (cnn.getId() != 0 && cnn.getId() != -1) {
                                if (cnnl.getId() != -1 && cnnl.getId() != 0) {
                                    if (cnnl.getId() == cnn.getId()) {
                                        found = true;
                                        break;
                                    }
                                    //re-check for other with same nickname
                                    continue;
                                } else {
                                    contactStore.setPhonebookId(cnnl.getLabel(), String.valueOf(cnn.getId()));
                                    cnnl.setId(cnn.getId());
                                }
                            }
                            found = true;
                        }
                    }
                    if (!found) {
                        contactStore.saveNickname(ctcId, cnn, localCtcId);
                    }
                }
            }
        }

        return 0;

    }

    /**
     * Reconciles the search-tag mappings of contact localCtcId with hset. Each tag resolves to a
     * bucket of type 7; a tag not yet mapped gets a mapping, and every tag mapped before but
     * missing from hset has its mapping rows deleted. A known tag's bucket is created with the
     * decimal String.hashCode of the tag as slug. Example: mapped to ann and bob, with hset {ann,
     * smith}: ann is kept, smith is mapped, bob's mapping id goes to deleteContacts. A null hset
     * adds and deletes nothing. Always returns 0.
     */
    private int syncTags(Set<String> hset, String localCtcId, HashMap<String, String> bucketMap) {

        ContactStore contactStore = ContactStore.getInstance();
        HashMap<String, String> bmidMap = contactStore.getBmidMap(localCtcId);

        if (hset != null) {
            for (String tag : hset) {

                String slug = null;
                if (knownTags != null && knownTags.contains(tag)) {
                    slug = String.valueOf(tag.hashCode());
                }

                String bucketId = null;
                // A passed bucketMap is used as a cache across a batch: a miss in it is taken as
                // no bucket at all and a new bucket is inserted, with no store lookup; only
                // without a map is the store asked.
                if (bucketMap != null) {
                    bucketId = bucketMap.get(tag);
                } else {
                    bucketId = contactStore.getBucketId(tag, 7);
                }

                if (bucketId == null) {
                    //insert bucket
                    bucketId = contactStore.insertBucket(tag, 7, slug);
                    if (bucketMap != null) {
                        bucketMap.put(tag, bucketId);
                    }
                }

                // Each kept tag is removed from bmidMap, so after the loop the map holds only the
                // stale mappings that are deleted below.
                String bmid = bmidMap.get(tag);
                if (bmid == null) {
                    contactStore.addBucketMapping(bucketId, localCtcId, tag);
                } else {
                    bmidMap.remove(tag);
                }
            }
            if (bmidMap != null && bmidMap.size() > 0) {
                contactStore.deleteContacts(bmidMap.values());
            }
        }
        return 0;


    }

    /**
     * Finds the stored raw contact for an incoming contact, trying in turn: the title within the
     * network resolved from subtitle and revision, then the phonebook id from getPublisher, then a
     * data-row match, and finally the key netid plus hashId of title, publisher or current time. A
     * first match with score 2, or any non-null first match, is returned without the later steps.
     * Returns null when the network is unknown or nothing matches. The data-row step can rewrite
     * the contact's title, subtitle and revision, which is why saveRawContact calls this first.
     */
    private EmailMessage findOrCreateRawContact(Publication contactDetails, Map<String, String> accountMap) {
        EmailMessage entry = null;
        ContactStore contactStore = ContactStore.getInstance();

        // The account map key is the lower-cased subtitle, a colon and the revision, as
        // mapAccountKeys builds it: subtitle "Phonebook" with revision 1001 gives
        // "phonebook:1001". getSubtitle must not be null here.
        String balance = contactDetails.getSubtitle().toLowerCase() +
                ":" + contactDetails.getRevision();
        String netid = accountMap.get(balance);
        if (netid == null) {
            Utilities.log(5, "Not able to get network ID for " + balance);
            return null;
        }

        if (contactDetails.getTitle() != null) {
            entry = contactStore.findRef
                    (contactDetails.getTitle(), netid);
        }
        if (entry != null && entry.getScore() == 2) {
            return entry;
        } else if (entry == null) {
            // Not found by title: the phonebook id is tried next, and a non-final entry found this
            // way takes the incoming title as its attachment.
            entry = contactStore.getRawContact(contactDetails.getTitle(), netid, contactDetails.getPublisher());
            if (entry != null && entry.getScore() == 2) {
                return entry;
            } else {
                if (entry != null && contactDetails.getTitle() != null) {
                    entry.setAttachment(contactDetails.getTitle());
                }
            }
        }

        if (entry == null) {
            // On a data-row match from a network of type 1002 (isGmailContact on getCc), the old
            // native contact at getIndex is unmerged and deleted when that index is non-zero, and
            // the store ids are rewritten. The incoming contact is then re-pointed at the entry's
            // alias and at the alias and type of the network stored under getNickname, so the rest
            // of the sync treats it as that network's contact.
            entry = contactStore.findDataRow(contactDetails.getTitle(), netid);
            if (entry != null) {
                if (entry.getScore() == 2) {
                    return entry;
                } else {
                    if (entry.getCc() != null) {
                        if (isGmailContact(entry.getCc())) {
                            Utilities.log(5, "DEDUCTED: contact which created during Restore and now it again come in sync because of Gmail Account connected again After Restore." + entry.getSubject());

                            if (entry.getIndex() != 0) {
                                String localId = String.valueOf(entry.getIndex());
                                ContactSyncer.getInstance().unmergeContact(localId);
                                ContactSyncer.getInstance().deleteNativeContact(localId);
                            }

                            //Contact recreation
                            ContactStore.getInstance()
                                    .updateContactIds(entry.getSubject(),
                                            entry.getNickname(), entry.getAlias(),
                                            contactDetails.getPublisher());
                            entry.setAttachment(entry.getAlias());
                            entry.setCc(entry.getNickname());

                            //Set Title Local Id to new Id
                            contactDetails.setTitle(entry.getAlias());
                            MediaClip sourceData = ContactStore.getInstance().
                                    getNetworkByKey(entry.getNickname());
                            contactDetails.setSubtitle(sourceData.getArtist());
                            contactDetails.setRevision(sourceData.getDuration());
                        }
                    }
                }
            }
        }

        // Last resort, built by the same rule saveRawContact uses for new keys: netid followed by
        // hashId of the title, else the publisher, else the current time in milliseconds. The time
        // case differs on every call, so such a contact cannot be found again by this step.
        if (entry == null) {
            String key = null;
            if (!Utilities.isEmpty(contactDetails.getTitle())) {
                key = contactDetails.getTitle();
            } else if (!Utilities.isEmpty(contactDetails.getPublisher())) {
                key = contactDetails.getPublisher();
            } else {
                key = String.valueOf(System.currentTimeMillis());
            }
            key = netid + IdHelper.getInstance().hashId(key);

            entry = contactStore.getContactDetail(key);
        }

        return entry;
    }

    private String getNektCredential(int source) {
        return ContactStore.getInstance().createNetworkWithStatus(
                1007, "Nekt", source);
    }

    //Returns contact ID , status of the update.
    private ArrayList<Object> saveRawContact(Publication contactDetails,
                                             Map<String, String> accountMap, ContactStore contactStore,
                                             String mainId, int flags, int loginCount, HashSet<String> contactIds) {

        // contactStatus ends as [contact id, Boolean changed]: a new raw contact reports TRUE, an
        // existing one the result of hasContactChanged. Null is returned instead when
        // shouldSyncContact rejects the contact, when a revision 1001 or 1002 contact has every
        // data list empty, or when its network is unknown.
        ArrayList<Object> contactStatus = new ArrayList<>();

        // The lookup runs before the filters because it may rewrite the subtitle and revision that
        // the checks and the network key below read.
        EmailMessage entry = findOrCreateRawContact(contactDetails, accountMap);
        if (!shouldSyncContact(contactDetails)) {
            return null;
        }
        // A phonebook or type-1002 contact without a single data row is not stored; a name alone
        // is not enough.
        if (contactDetails.getRevision() == 1001 ||
                contactDetails.getRevision() == 1002) {

            if ((contactDetails.getAnnotationItems() == null ||
                    contactDetails.getAnnotationItems().size() <= 0) &&
                    (contactDetails.getIdentifiers() == null ||
                            contactDetails.getIdentifiers().size() <= 0) &&
                    (contactDetails.getSections() == null ||
                            contactDetails.getSections().size() <= 0) &&
                    (contactDetails.getAttachments() == null ||
                            contactDetails.getAttachments().size() <= 0) &&
                    (contactDetails.getCategories() == null ||
                            contactDetails.getCategories().size() <= 0) &&
                    (contactDetails.getContacts() == null ||
                            contactDetails.getContacts().size() <= 0) &&
                    (contactDetails.getTags() == null ||
                            contactDetails.getTags().size() <= 0) &&
                    (contactDetails.getImages() == null ||
                            contactDetails.getImages().size() <= 0)) {

                return null;
            }
        }

        String balance = contactDetails.getSubtitle().toLowerCase() +
                ":" + contactDetails.getRevision();
        // Recomputed here rather than reused from the lookup, because the lookup may have changed
        // the subtitle and revision.
        String netid = accountMap.get(balance);
        if (netid == null) {
            Utilities.log(5, "Not able to get network ID for " + balance);
            return null;
        }

        // stays true only when a new photo has to be pushed for this raw contact
        boolean imageUpdated = true;
        String key;
        String ctcId;
        boolean newContact;
        // New raw contact: its key is netid plus hashId of the title, the publisher or the current
        // time. Without a mainId from related contacts the key also becomes the contact id and is
        // passed to updateState with the active flag; with one, the raw contact joins mainId and
        // flags is forced to 1.
        if (entry == null) {
            String hashSource;
            if (!Utilities.isEmpty(contactDetails.getTitle())) {
                hashSource = contactDetails.getTitle();
            } else if (!Utilities.isEmpty(contactDetails.getPublisher())) {
                hashSource = contactDetails.getPublisher();
            } else {
                hashSource = String.valueOf(System.currentTimeMillis());
            }
            key = netid + IdHelper.getInstance().hashId(hashSource);

            if (mainId == null) {
                contactStore.updateState(key, contactDetails.isActive());
                ctcId = key;

            } else {
                ctcId = mainId;
                flags = 1;

            }

            contactStore.upsertContactData(contactDetails, netid, ctcId, flags, key, loginCount);
            contactStatus.add(ctcId);
            contactStatus.add(Boolean.TRUE);
            newContact = true;

        } else {
            // Existing raw contact: getSubject is its key and getBody its contact id. An entry
            // with score 2 is first rewritten in the store with score 1, and updateState runs only
            // when key and contact id are equal.
            String key1 = entry.getSubject();
            String key2 = entry.getBody();

            entry.setDisplayName(contactDetails.getEmail());


            if (entry.getScore() == 2) {

                if (key1.equalsIgnoreCase(key2)) {

                    contactStore.updateState(key2, contactDetails.isActive());

                }

                entry.setScore(1);

                contactStore.upsertContactData
                        (contactDetails, netid, key2, flags, key1, loginCount);
            }
            key = entry.getSubject();
            ctcId = entry.getBody();
            contactStatus.add(ctcId);

            // The change check runs before any incoming field is copied onto the entry, so it
            // compares stored values with incoming ones.
            boolean contactUpdated = hasContactChanged(entry,
                    contactDetails);
            contactStatus.add(contactUpdated);

            // The name is copied only while getBio is empty; the fields below are copied whenever
            // the incoming value is non-empty, so an empty incoming value never blanks a stored
            // one.
            if (Utilities.isEmpty(entry.getBio()) &&
                    !Utilities.isEmpty(contactDetails.getPath())) {
                entry.setRecipient(Utilities.capitalizeWords(contactDetails.getPath()));
            }
            if (!Utilities.isEmpty(contactDetails.getAuthor())) {
                entry.setHeader(contactDetails.getAuthor());
            }

            if (!Utilities.isEmpty(contactDetails.getExtension())) {
                entry.setSummary(contactDetails.getExtension());
            }

            if (!Utilities.isEmpty(contactDetails.getDescription())) {

                entry.setDescription(contactDetails.getDescription());
            }

            // Active maps to 1 and inactive to 2, the same mapping hasContactChanged compares
            // against.
            entry.setCount(contactDetails.isActive() ? 1 : 2);
            if (!Utilities.isEmpty(contactDetails.getPublisher())) {
                // getPublisher must hold a decimal int here, since Integer.valueOf throws on other
                // text.
                entry.setIndex(Integer.valueOf(contactDetails.getPublisher()));
            }
            if (!Utilities.isEmpty(contactDetails.getTitle())) {
                entry.setAttachment(contactDetails.getTitle());
            }
            // The version only moves up: an incoming 0, or one not above the stored level, leaves
            // the level as it is.
            if (contactDetails.getVersion() != 0) {
                if (contactDetails.getVersion() > entry.getLevel()) {
                    entry.setLevel(contactDetails.getVersion());
                }
            }
            if (!Utilities.isEmpty(contactDetails.getLanguage())) {
                entry.setCategory(contactDetails.getLanguage());
            }

            if (contactDetails.getMetadata() != null) {
                if (!Utilities.isEmpty(contactDetails.getMetadata().getRegion())) {
                    entry.setBcc(contactDetails.getMetadata().getRegion());
                }
            }

            if (contactDetails.getMetadata() != null
                    && !Utilities.isEmpty(contactDetails.getMetadata().getPassword())) {
                String photoUrl = contactDetails.getMetadata().getPassword();
                if (photoUrl.startsWith("content://")) {
                    photoUrl = Utilities.downloadPhotoToFile(photoUrl, key);
                    if (!Utilities.isEmpty(entry.getLabel())) {
                        Utilities.log(5, "setting dirty flag to raw contact to update image... " + entry.getSubject());
                    } else {
                        imageUpdated = false;
                    }
                    entry.setLabel(photoUrl);
                } else {
                    entry.setLabel(contactDetails.getMetadata().getPassword());
                    imageUpdated = false;
                }
            } else {
                imageUpdated = false;
            }

            entry.setRank(contactDetails.getRank());

            contactStore.saveNetwork(entry, contactUpdated, imageUpdated);
            newContact = false;
        }

        // The raw key is passed as the row owner and the contact id as the local id; contactIds
        // here is the whatsappNums set handed down from mergeAndSaveContact.
        syncContactFields(contactDetails, key, newContact, ctcId, contactIds);

        return contactStatus;
    }

    /**
     * Assembles the profile info row from the user id, the stored profile name and photo region,
     * the registered phone (only when verified), the registered e-mail and the feature-flag JSON,
     * and saves it with syncId as its time. Parts that are absent are left unset in the row passed
     * to saveUserInfo.
     */
    private void updateProfileTable(long syncId) {
        ContactInfo info = new ContactInfo();
        info.setStreet(ProfileDbManager.getInstance().getUserId());

        Summary profileData = ProfileDbManager.getInstance().findName();
        if (profileData != null) {
            info.setRegion(profileData.getNote());
        }

        Credentials credentials = ProfileDbManager.getInstance().findCurrentPhoto();
        if (credentials != null) {
            info.setPhone(credentials.getRegion());
        }

        //Phone Number Into Profile Table
        Section pn = buildPhoneProfileData();
        if (pn != null && pn.getIdentifier() != null) {
            info.setPostalCode(pn.getIdentifier());
        }

        //Email Address Into Profile Table
        Category email = buildEmailProfileData();
        if (email != null && email.getTitle() != null) {
            info.setCountry(email.getTitle());
        }

        String featuresJson = FeatureFlags.getInstance().buildFeatureJson();
        if (featuresJson != null && featuresJson.length() > 0) {
            info.setEmail(featuresJson);
        }

        ProfileDbManager.getInstance().saveUserInfo(info, syncId);
    }

    /**
     * Collects ids of existing contacts this contact should join and decides whether it is active.
     * When PREF_PUSH_DATA_SETTINGS_VAR is 1 (default 2), contacts sharing an e-mail or valid
     * mobile number with the contact or any child are added. A contact or child whose e-mail title
     * is the alias of a type-1002 network is marked active, an active child also activates the
     * parent, and an active contact adds the ids from getFirstContactId.
     */
    private void syncRelatedContacts(Publication contactDetails, HashSet<String> contactIds, Map<String,
            String> accountMap) {
        int records = AppPreferences.getInt("PREF_PUSH_DATA_SETTINGS_VAR", 2);
        if (records == 1) {
            addProfileTags(contactIds, contactDetails);
        }

        boolean isActive = hasNetworkMatch(contactDetails, accountMap);

        if (isActive) {
            contactDetails.setActive(true);
        }

        if (contactDetails.getChildren() != null) {

            for (Publication child : contactDetails.getChildren()) {

                if (records == 1) {
                    addProfileTags(contactIds, child);
                }

                if (hasNetworkMatch(child, accountMap)) {
                    child.setActive(true);
                    contactDetails.setActive(true);
                }
            }
        }

        if (contactDetails.isActive()) {
            addPendingIds(contactIds);
        }
    }

    private void saveContactInfo(String mainId, ContactDetails info) {
        ContactStore.getInstance().loadPrimaryImage(mainId, info);
    }

    /**
     * Maps the key lower-cased alias, colon, type to each network's id; alias "Phonebook" with
     * type 1001 gives "phonebook:1001". A later network with the same alias and type overwrites an
     * earlier one.
     */
    private void mapAccountKeys(ArrayList<MediaClip> accounts, Map<String, String> accountMap) {
        for (MediaClip source : accounts) {
            String map = source.getArtist().toLowerCase() +
                    ":" + source.getDuration();
            accountMap.put(map, source.getTitle());
        }
    }

    /**
     * Adds ids of stored contacts that share an e-mail (titles passing isEmailAddress) or a mobile
     * number (identifiers passing the full isValidPhoneNumber check, looked up by their digits).
     */
    private void addProfileTags(HashSet<String> ctl, Publication contactDetails) {

        if (contactDetails.getCategories() != null) {

            if (contactDetails.getCategories().size() > 0) {
                for (Category group : contactDetails.getCategories()) {

                    if (Utilities.isEmailAddress(group.getTitle())) {
                        ArrayList<String> whatsAppContacts = ContactStore.getInstance()
                                .getLinkedContactIds(group.getTitle());
                        if (whatsAppContacts != null) {
                            ctl.addAll(whatsAppContacts);
                        }
                    }
                }
            }
        }

        if (contactDetails.getSections() != null) {

            if (contactDetails.getSections().size() > 0) {
                for (Section fl : contactDetails.getSections()) {
                    String key = fl.getIdentifier();
                    if (isValidPhoneNumber(key, false)) {


                        String digits = Utilities.extractDigits(key);
                        ArrayList<String> matchingContacts = ContactStore.getInstance()
                                .getMatchingContactIds(digits);
                        if (matchingContacts != null) {
                            ctl.addAll(matchingContacts);
                        }

                    }
                }
            }
        }
    }

    /**
     * Empty lines are skipped, and tags are stored lower-cased, so a lookup must lower-case its
     * key too.
     */
    private void addLowerCaseTag(HashSet<String> whatsAppSet, String num) {
        if (!Utilities.isEmpty(num)) {
            whatsAppSet.add(num.toLowerCase());
        }
    }

    /**
     * Loads codes into the passed set (the parameter shadows the field) from a private file, first
     * copying the bundled raw resource into that file when it does not exist. Once the file exists
     * it is read as it is and the resource is not used again. Returns true when the whole file was
     * read; false when it could neither be opened nor copied, or a read failed.
     */
    private boolean loadMobileCodes(int fileId, String mobCodeFileUpdate,
                                    HashSet<Integer> mobileCodes) {
        //from file saved in local
        boolean isUpdated = false;
        boolean isFileFromLocal = Utilities.isFileExist(mobCodeFileUpdate);
        InputStreamReader ir = isFileFromLocal ? openLocalReader(mobCodeFileUpdate) : null;
        if (!isFileFromLocal) {
            InputStream fi = ApplicationNekt.getAppContext().getResources()
                    .openRawResource(fileId);
            if (copyStreamToFile(fi, mobCodeFileUpdate)) {
                ir = openLocalReader(mobCodeFileUpdate);
                isUpdated = true;
            }
        }
        if (ir != null) {

            BufferedReader rdr = new BufferedReader(ir);
            try {
                String line = rdr.readLine();
                while (line != null) {
                    // Lines shorter than 3 characters or not parsing as an Integer are dropped by
                    // addMobileCode.
                    addMobileCode(mobileCodes, line);
                    line = rdr.readLine();
                }
                rdr.close();
                if (isUpdated) {
                    //otherwise we will be calling every start of the app
                    AppPreferences.putString("mobile_code_version_key", "3");
                }
                return true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Starts downloading the profile photo to the temp file self_profile_image_temp.jpg, scaled to
     * the social_feed_image_size dimension on both sides and reported through inputListener. The
     * source is the metadata password, or its region when the password is null. Returns true once
     * the download is started; false when there is no source or no file location.
     */
    private boolean uploadProfileImage(Publication mergedProfile, final Listeners.InputListener inputListener) {

        String mImgPath = null;

        if (mergedProfile != null && mergedProfile.getMetadata() != null) {
            Credentials img = mergedProfile.getMetadata();
            mImgPath = img.getPassword();

            if (mImgPath == null) {
                mImgPath = img.getRegion();
            }
        } else {
            Utilities.log(5, "Profile doesn't have image ..");
        }

        if (mImgPath != null) {

            Uri localUri = FileManager.getInstance().createImageFileUri("self_profile_image_temp.jpg");
            if (localUri == null) {
                Utilities.log(5, "AND-3427 - External path is null, can't proceed for profile pic copy");
                return false;

            }
            ImageUtils.downloadImage(mImgPath, localUri.getPath(), inputListener, Utilities.getDimensionPixels(R.dimen.social_feed_image_size),
                    Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
            return true;
        } else {
            Utilities.log(5, "Unable to upload profile image to AWS.");
        }
        return false;
    }

    /**
     * Returns false only when a current profile photo exists and the new photo has no host; every
     * other case, including host "1" or no current photo, returns true.
     */
    private boolean shouldUpdateProfileImage(Credentials profileImage) {
        Credentials currentProfileImage = ProfileDbManager.getInstance().
                findCurrentPhoto();

        if (currentProfileImage != null) {
            if (profileImage.getHost() == null) {
                return false;
            }
            if (profileImage.getHost().equals("1")) {
                return true;
            }
        }

        return true;
    }

    /**
     * Reports whether the incoming contact differs from the stored raw contact in name (after
     * capitalizeWords), header, summary, description, active state, rank or category, comparing
     * strings case-insensitively with null and empty treated alike. The region counts only when
     * the stored bcc is null and the incoming region is non-empty.
     */
    private boolean hasContactChanged(EmailMessage entry, Publication contactDetails) {
        if (isDifferent(entry.getRecipient(), Utilities.capitalizeWords(contactDetails.getPath()))) {
            return true;
        }

        if (isDifferent(entry.getHeader(), contactDetails.getAuthor())) {
            return true;
        }

        if (isDifferent(entry.getSummary(), contactDetails.getExtension())) {
            return true;
        }

        if (isDifferent(entry.getDescription(), contactDetails.getDescription())) {
            return true;
        }

        int newVal = contactDetails.isActive() ? 1 : 2;

        if (entry.getCount() != newVal) {
            return true;
        }

        if (entry.getRank() != contactDetails.getRank()) {
            return true;
        }
        if (isDifferent(entry.getCategory(), contactDetails.getLanguage())) {
            return true;
        }
        if (contactDetails.getMetadata() != null) {
            if (entry.getBcc() == null) {
                if (isDifferent(entry.getBcc(), contactDetails.getMetadata().getRegion())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies a text stream line by line into a private app file, replacing any existing one. Each
     * line is written with a trailing newline, so a last line without one gains it and CRLF
     * endings become LF; bytes use the platform default charset. Returns false on any I/O error.
     */
    private boolean copyStreamToFile(InputStream is, String fileName) {

        BufferedReader rdr;
        InputStreamReader irdr;
        irdr = new InputStreamReader(is);
        try {
            FileOutputStream fos = ApplicationNekt.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            rdr = new BufferedReader(irdr);
            String r = rdr.readLine();
            while (r != null) {
                fos.write(r.getBytes());
                fos.write("\n".getBytes());
                r = rdr.readLine();
            }
            fos.close();
            irdr.close();
            rdr.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when any variant from getPhoneVariants of the number's digits is in nums; a null or
     * empty set, or null variants, gives false.
     */
    private boolean matchesTags(String phn, HashSet<String> nums) {
        if (nums == null || nums.size() == 0) {
            return false;
        }
        String trimmed = Utilities.extractDigits(phn);
        ArrayList<String> variants = Utilities.getPhoneVariants(trimmed);
        if (variants == null) {
            return false;
        }
        for (String variant : variants) {
            if (nums.contains(variant)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the profile's phones and e-mails to each raw contact linked to the contact, as mapped
     * by loadContactInfos, so with two linked raw contacts every phone is written twice. getPrefix
     * holds the raw contact's phonebook id. Returns true when any row was written for a raw
     * contact whose count is 1001 or 1002.
     */
    private boolean applyRemoteContactIds(HashMap<String, Person> nektContacts,
                                          Publication profile, String remoteId) {

        boolean refreshUI = false;
        for (String contactId : nektContacts.keySet()) {
            Person person = nektContacts.get(contactId);
            String phoneBookId = person.getPrefix();
            int ver = person.getCount();

            if (profile != null && profile.getSections() != null) {

                for (Section phone : profile.getSections()) {
                    String log = null;
                    boolean uploadDirect = false;
                    long rowId = -1;
                    if (phoneBookId != null) {
                        rowId = ContactSyncer.getInstance().insertPhone(phone, phoneBookId);
                        // insertPhone returning 1 is handled like having no phonebook id: the row
                        // is stored with an edit log and level 1. Any other result becomes the
                        // phone's value and the row is stored at level 0 with no log.
                        if (rowId == 1) {
                            uploadDirect = true;
                            log = ContactSyncer.getInstance().buildEditJson(2, null,
                                    phone.getIdentifier(), null, phone.getKey(),
                                    phoneBookId, null, contactId, remoteId);
                        } else {
                            phone.setValue(String.valueOf(rowId));
                        }
                    } else {
                        uploadDirect = true;
                        log = ContactSyncer.getInstance().buildEditJson(2, null,
                                phone.getIdentifier(), null, phone.getKey(),
                                null, null, contactId, remoteId);
                    }
                    if (ver == 1001 ||
                            ver == 1002) {
                        refreshUI = true;
                    }
                    ContactStore.getInstance()
                            .savePhoneDetails(contactId, phone, remoteId, log, uploadDirect ? 1 : 0);
                }
            }

            if (profile != null && profile.getCategories() != null) {
                for (Category forum : profile.getCategories()) {
                    boolean uploadDirect = false;
                    long emailId = -1;
                    String log = null;
                    if (phoneBookId == null) {
                        uploadDirect = true;
                        log = ContactSyncer.getInstance().buildEditLog(2, null,
                                forum.getTitle(), null, forum.getCode(),
                                null, null, contactId, remoteId);
                    } else {
                        emailId = ContactSyncer.getInstance().insertEmail(forum, phoneBookId);
                        if (emailId == 1) {
                            uploadDirect = true;
                            log = ContactSyncer.getInstance().buildEditLog(2, null,
                                    forum.getTitle(), null, forum.getCode(),
                                    phoneBookId, null, contactId, remoteId);
                        } else {
                            forum.setNote(String.valueOf(emailId));
                        }
                    }

                    if (ver == 1001 ||
                            ver == 1002) {
                        refreshUI = true;
                    }
                    ContactStore.getInstance()
                            .insertDataRow(contactId, forum, remoteId,
                                    log, uploadDirect ? 1 : 0);
                }
            }
        }

        // The profile's phone and e-mail lists are set to null on every call, whether or not
        // anything was written.
        if (profile != null) {
            profile.setSections(null);
            profile.setCategories(null);
        }
        return refreshUI;
    }

    /**
     * Saves a profile info row holding only the user id and, when present, the photo's region,
     * timestamped now.
     */
    private void saveProfileAdditionalData(Credentials profileImage) {

        ContactInfo info = new ContactInfo();
        info.setStreet(ProfileDbManager.getInstance().getUserId());

        if (profileImage != null && profileImage.getRegion() != null) {
            info.setPhone(profileImage.getRegion());
        }

        ProfileDbManager.getInstance().saveUserInfo(info, System.currentTimeMillis());

    }

    /**
     * Indexes networks by id and stores each network's current access token in its path, so every
     * loadNetworks call fetches tokens for all networks.
     */
    private void cacheContactsById(ArrayList<MediaClip> networks,
                                   Map<String, MediaClip> idCache) {
        for (MediaClip source : networks) {
            idCache.put(source.getTitle(), source);
            source.setPath(getAccessToken(source.getDuration(), source.getArtist()));
        }
    }

    private void addPendingIds(HashSet<String> contactIds) {
        ArrayList<String> ctids = ContactStore.getInstance().getFirstContactId();
        if (ctids != null) {
            contactIds.addAll(ctids);
        }
    }

    /**
     * Keeps lines of at least 3 characters that parse as an Integer; any other line is logged and
     * dropped.
     */
    private void addMobileCode(HashSet<Integer> codeSet, String line) {
        if (!Utilities.isEmpty(line) && line.length() >= 3) {
            try {
                codeSet.add(Integer.valueOf(line));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow as loadMobileCodes, except that lines go into the tag set lower-cased and the
     * version key written after a fresh copy is known_tag_version_key.
     */
    private boolean loadKnownTags(int tagSource, String mobCodeFileUpdate,
                                  HashSet<String> mobileCodes) {
        //from file saved in local
        boolean isUpdated = false;
        boolean isFileFromLocal = Utilities.isFileExist(mobCodeFileUpdate);
        InputStreamReader ir = isFileFromLocal ? openLocalReader(mobCodeFileUpdate) : null;
        if (!isFileFromLocal) {
            InputStream fi = ApplicationNekt.getAppContext().getResources().openRawResource(tagSource);
            if (copyStreamToFile(fi, mobCodeFileUpdate)) {
                ir = openLocalReader(mobCodeFileUpdate);
                isUpdated = true;
            }
        }
        if (ir != null) {

            BufferedReader rdr = new BufferedReader(ir);
            try {
                String line = rdr.readLine();
                while (line != null) {
                    addLowerCaseTag(mobileCodes, line);
                    line = rdr.readLine();
                }
                rdr.close();
                if (isUpdated) {
                    //otherwise we will be calling every start of the app
                    AppPreferences.putString("known_tag_version_key", "3");
                }
                return true;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Revision 1009 is never synced and revisions other than 1001 always are. A 1001 contact is
     * skipped only when its non-empty getEmail value is in the remote blacklist, which is parsed
     * anew for each such contact.
     */
    private boolean shouldSyncContact(Publication contactDetails) {
        if (contactDetails.getRevision() == 1009) {
            return false;
        }
        if (contactDetails.getRevision() != 1001) {
            return true;
        }

        if (Utilities.isEmpty(contactDetails.getEmail())) {
            return true;
        }

        return !getBlacklistedPackages().contains(contactDetails.getEmail());
    }

    /**
     * Active when any e-mail title, lower-cased with ":1002" appended, is an account map key, that
     * is, it equals the alias of a stored type-1002 network. Every title must be non-null here.
     */
    private boolean hasNetworkMatch(Publication contactDetails,
                                    Map<String, String> accountMap) {
        if (contactDetails.getCategories() == null) {
            return false;
        }
        for (Category group : contactDetails.getCategories()) {
            String map = group.getTitle().toLowerCase() + ":1002";

            if (accountMap.containsKey(map)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive comparison where null and empty count as equal: ("", null) and ("Ann",
     * "ann") are not different, ("Ann", "") is.
     */
    private boolean isDifferent(String current, String news) {
        if ((Utilities.isEmpty(current) && !Utilities.isEmpty(news)) || (!Utilities.isEmpty(current) && Utilities.isEmpty(news))) {
            return true;
        }
        if (!Utilities.isEmpty(news) && !Utilities.isEmpty(current)) {
            if (!news.equalsIgnoreCase(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 1 when the contact has at least one child, else 0; mergeAndSaveContact passes this as the
     * flags of every raw contact it saves.
     */
    private int hasChildren(Publication contactDetails) {
        if (contactDetails.getChildren() != null) {
            if (contactDetails.getChildren().size() > 0) {
                return 1;
            }
        }
        return 0;
    }

    public static ContactSyncManager getInstance() {
        if (instance == null) {
            instance = new ContactSyncManager();
        }
        return instance;
    }

    /**
     * Re-syncs contactId's search tags against the store with no bucket cache, then deletes mId's
     * contact row.
     */
    private void cleanupMergedContact(String contactId, String mId) {
        ContactStore contactStore = ContactStore.getInstance();
        syncTagsForContact(contactId, null);
        contactStore.deleteContact(mId);
    }

    /**
     * Before system setup 104 the cache is corrected per id, removing the old id and adding
     * mainId, and nothing happens when mainId is null. From setup 104 the whole cache is reloaded,
     * and only for a merge action.
     */
    private void invalidateCacheWithNewCtcId(String ctcId, String mainId, boolean contactMergeAction) {
        if (AppPreferences.getSystemSetup() < 104) {
            if (mainId != null) {
                ContactCache.getInstance().removeContact(ctcId);
                ContactCache.getInstance().addContact(mainId);
            } else {
                Utilities.log(5, "invalidateCacheWithNewCtcId: rootCtcId is null.");
            }
        } else {
            if (contactMergeAction) {
                ContactCache.getInstance().updateCache();
            }
        }
    }

    /**
     * Appends the registered phone row unless a phone with the same normalised, URI-encoded value
     * (ignoring case) is already present; does nothing when there is no verified registered
     * number.
     */
    private void addPhoneIfMissing(Publication contactDetails) {

        ArrayList<Section> phones = contactDetails.getSections();
        Section profilePhoneNo = buildPhoneProfileData();

        if (profilePhoneNo == null) {
            return;
        }

        if (phones != null && phones.size() > 0) {
            for (Section phone : phones) {
                String d1 = phone.getIdentifier();
                String d2 = profilePhoneNo.getIdentifier();
                if (d1 != null && d2 != null) {

                    if (sameEncodedValue(d1, d2)) {
                        return;
                    }
                }
            }
        }
        contactDetails.addSection(profilePhoneNo);
    }

    private void cleanupContactPair(String mId, String dId) {
        syncTagsForContact(mId, null);
        syncTagsForContact(dId, null);
    }

    private boolean sameEncodedValue(String d1, String d2) {
        d1 = Utilities.normalizeNumber(d1);
        d2 = Utilities.normalizeNumber(d2);

        if (Uri.encode(d1).equalsIgnoreCase(Uri.encode(d2))) {
            return true;
        }
        return false;
    }

    /**
     * Appends the registered e-mail row unless a title equal to it, case-sensitively, is already
     * present; does nothing when no e-mail is registered.
     */
    private void addEmailIfMissing(Publication contactDetails) {

        ArrayList<Category> forums = contactDetails.getCategories();
        Category profileEmailAddress = buildEmailProfileData();

        if (profileEmailAddress == null) {
            return;
        }

        if (forums != null && forums.size() > 0) {
            for (Category forum : forums) {
                String d1 = forum.getTitle();
                if (d1 != null && d1.equals(profileEmailAddress.getTitle())) {
                    return;
                }
            }
        }
        contactDetails.addCategory(profileEmailAddress);
    }

    /**
     * Starts the profile photo pipeline when online: download to a temp file, then on a background
     * task rename it to self_profile_image.jpg, upload it and save the returned URL as the photo's
     * region in the profile tables. Returns true when the download was started, and also when
     * offline. It returns false when online with no photo or no download started, and callers then
     * save the photo as it is.
     */
    private boolean uploadProfilePhoto(final Publication profile) {


        boolean uploadingProfilePic = false;
        if (Utilities.isConnectedForSync()) {
            final Credentials profilePic = profile.getMetadata();
            if (profilePic != null) {
                uploadingProfilePic = uploadProfileImage(profile, new Listeners.InputListener() {
                    @Override
                    public void onInputCleared() {
                        Utilities.log(5,
                                "Profile Image downloading to local url Failed");
                    }

                    @Override
                    public void onInputChanged(String inputValue) {
                        Utilities.log(5,
                                "Profile Image downloading to local url sucess");

                        // Renaming name and path of profile Image.
                        final String localPath = FileManager.getInstance().createImageFileUri("self_profile_image.jpg").getPath();
                        final String downloadedPath = inputValue;
                        // Rename and upload run through AsyncTask.execute, on the platform's
                        // shared serial executor rather than the listener's thread.
                        Runnable getFbDomain = new Runnable() {
                            @Override
                            public void run() {

                                if (downloadedPath != null) {
                                    // After a successful rename the photo's password points at the
                                    // final path before the upload, so the saved photo keeps the
                                    // local path and, in its region, the uploaded URL.
                                    if (renameFile(localPath, downloadedPath)) {
                                        //File successfully renamed.Do upload the image file to AWS
                                        profilePic.setPassword(localPath);
                                        String awsUrl = S3Transfer.getInstance().upload(localPath, 2);

                                        if (awsUrl != null) {
                                            profilePic.setRegion(awsUrl);
                                            ProfileDbManager.getInstance().upsertPhoto(profilePic, System.currentTimeMillis());
                                            getInstance().saveProfileAdditionalData(profilePic);
                                            Utilities.log(5, "Profile Image uploading to AWS : Sucess ---> And Updated in DB");
                                        } else {
                                            Utilities.log(5, "Profile Image uploading to AWS failed...");
                                        }
                                    } else {
                                        Utilities.log(5, "File renaming error : ");
                                    }
                                }
                            }
                        };
                        AsyncTask.execute(getFbDomain);

                    }
                });
            }
        } else {
            // Offline counts as handled: the true result stops callers from saving the photo as it
            // is.
            Utilities.log(5, ApplicationNekt.getAppContext()
                    .getString(R.string.internet_not_available));
            uploadingProfilePic = true;
        }

        return uploadingProfilePic;
    }

    private void removeContact(String mergedContact) {
        ContactStore.getInstance().clearContact(mergedContact);
    }

    /**
     * Chooses a contact's display name from the names its raw contacts carry. Enabled names give
     * the base pick, and a phonebook name overrides it. Names from type-1002 networks, then other
     * networks, then the remaining names apply only when neither exists. pickBestName chooses
     * within a group and capitalizeWords formats the result. Example: enabled {ann} plus phonebook
     * {Ann Lee} returns the formatted pick from {Ann Lee}. Returns null when the store holds no
     * names.
     */
    private String pickDisplayName(String key) {
        ContactStore contactStore = ContactStore.getInstance();
        if (contactStore == null) {
            contactStore = ContactStore.getInstance();
        }
        ArrayList<String> phoneBook = new ArrayList<String>();
        ArrayList<String> nektUsers = new ArrayList<String>();
        ArrayList<String> others = new ArrayList<String>();
        ArrayList<String> otherNames = new ArrayList<String>();
        ArrayList<String> defaultNames = new ArrayList<String>();
        ArrayList<String> nektWarValues = new ArrayList<String>();
        String phoneBookParentId = null;
        String first = null;
        Map<String, MediaClip> contactCache = ContactSyncManager.getInstance().
                getContactCache();
        String accountName = ApplicationNekt.getAppContext().getString(R.string.phonebook);

        // The phonebook network is the type-1001 network whose alias equals the phonebook string
        // resource, ignoring case; ids of type-1002 networks are collected separately.
        for (MediaClip network : contactCache.values()) {

            if (network.getDuration() == 1002) {
                nektWarValues.add(network.getTitle());
            } else if (network.getDuration() == 1001) {
                if (network.getArtist().equalsIgnoreCase
                        (accountName)) {
                    phoneBookParentId = network.getTitle();
                }
            }
        }
        HashMap<String, ContactData> names = contactStore.getProfilesByAccount(key);

        ArrayList<String> nektIds = contactStore.getContactIdsByAccount(key);


        if (nektIds.size() > 0) {

            for (String id : nektIds) {
                ContactData ii = names.get(id);
                if (ii == null) {
                    continue;
                }
                if (nektWarValues.contains(ii.getValue())) {
                    nektUsers.add(ii.getLabel());
                } else if (phoneBookParentId != null &&
                        phoneBookParentId.equalsIgnoreCase(ii.getValue())) {
                    phoneBook.add(ii.getLabel());
                } else {
                    others.add(ii.getLabel());
                }
            }
        }

        for (ContactData ii : names.values()) {
            if (ii.isEnabled()) {
                defaultNames.add(ii.getLabel());
            } else {
                otherNames.add(ii.getLabel());
            }
        }
        if (defaultNames.size() > 0) {
            //pick one name.
            first = Utilities.capitalizeWords(Utilities.pickBestName(defaultNames));
        }

        if (phoneBook.size() > 0) {
            //pick one name.
            first = Utilities.capitalizeWords(Utilities.pickBestName(phoneBook));
        }
        if (first == null && nektUsers.size() > 0) {
            //pick one name.
            first = Utilities.capitalizeWords(Utilities.pickBestName(nektUsers));
        }
        if (first == null && others.size() > 0) {
            //pick one name.
            first = Utilities.capitalizeWords(Utilities.pickBestName(others));
        }
        if (first == null && otherNames.size() > 0) {
            //pick one name.
            first = Utilities.capitalizeWords(Utilities.pickBestName(otherNames));
        }

        return first;
    }

    /**
     * True when the network stored under contactId has type 1002; getNetworkByKey must find a
     * network for the id.
     */
    private boolean isGmailContact(String contactId) {
        MediaClip media = ContactStore.getInstance()
                .getNetworkByKey(contactId);
        if (media.getDuration() == 1002) {
            return true;
        }

        return false;
    }

    /**
     * Builds lower-cased search keys from a name, or from the part of an e-mail address before
     * "@". The text is split on space, '|', '-', '.' and '_', honorifics matching exactly are
     * dropped, and each part goes through keepLettersOnly. Parts longer than one character, plus
     * all parts joined, become keys. If keepLettersOnly returns "J", "" and "Doe" for "J. Doe",
     * the keys are doe and jdoe. An empty input gives an empty set.
     */
    private static Set<String> buildSearchKeys(String data) {
        ArrayList<String> filter = new ArrayList<String>(0);
        String server = "";
        filter.addAll(Arrays.asList(Constants2.honorifics));
        Set<String> importantSearchKeys = new HashSet<String>(0);
        if (Utilities.isEmpty(data))
            return importantSearchKeys;

        if (Utilities.isEmailAddress(data)) {
            data = data.split("@")[0];
        }
        String[] nameTokens = data.split("[ |\\-|.|_]");
        ArrayList<String> nameParts = new ArrayList<String>();
        nameParts.addAll(Arrays.asList(nameTokens));
        //remove all the honorific entries
        nameParts.removeAll(filter);
        for (String searchString : nameParts) {
            String mappedEntry = Utilities.keepLettersOnly(searchString);
            server += mappedEntry;
            if (mappedEntry.length() > 1) {
                importantSearchKeys.add(mappedEntry.toLowerCase());
            }
        }
        if (server != null && server.length() > 1) {
            importantSearchKeys.add(server.toLowerCase());
        }
        return importantSearchKeys;
    }

    /**
     * Returns the contact id to attach data to: contactId itself when the store has its info,
     * otherwise the id produced by importing that native contact through mergeAndSaveContact,
     * after which the cache is told of the new id.
     */
    private String resolveContactId(String contactId) {
        ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
        HashMap<String, String> accountMap = new HashMap<String, String>(0);
        mapAccountKeys(networks, accountMap);
        ContactDetails ctc = ContactStore.getInstance().getCtcInfo(contactId);
        String mainId = null;
        if (ctc == null) {
            Publication nc = ContactSyncer.getInstance().loadNativeContact(contactId);
            mainId = mergeAndSaveContact(nc, accountMap, null, 0, null);
            invalidateCacheWithNewCtcId(contactId, mainId, false);
        } else {
            mainId = contactId;
        }

        return mainId;

    }

    /**
     * Returns null when the private file does not exist.
     */
    private InputStreamReader openLocalReader(String fileName) {
        InputStreamReader ir = null;
        FileInputStream fisw;
        try {
            fisw = ApplicationNekt.getAppContext().openFileInput(fileName);
            ir = new InputStreamReader(fisw);
        } catch (FileNotFoundException e) {
            //return null
        }
        return ir;
    }

    /**
     * Looks up the first 5 and first 4 characters of the normalised number in mobileCodes:
     * "1234567890" checks 12345 and 1234. Numbers under 10 characters never match. A prefix that
     * is not an integer, or a null mobileCodes, throws inside the try, so the method returns
     * false.
     */
    private boolean matchesMobileCode(String phn) {
        phn = Utilities.normalizeNumber(phn);
        if (phn.length() < 10) {
            return false;
        }
        String check1 = phn.substring(0, 5);
        String check2 = phn.substring(0, 4);
        try {
            return mobileCodes.contains(Integer.valueOf(check1)) || mobileCodes.contains(Integer.valueOf(check2));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Needs stored user and install ids. The first time, it creates the phonebook network (type
     * 1001, named from the phonebook resource) and schedules an import under that parent; later
     * calls schedule an import with no parent and the third flag set.
     */
    public void initPhoneBookImport() {


        String userId = AppPreferences.getString("userid");
        if (Utilities.isEmpty(userId)) {
            Utilities.log(5, "Received empty user id");
            return;
        }

        String app = AppPreferences.getString("installid");
        if (Utilities.isEmpty(app)) {
            Utilities.log(5, "Received empty install id");
            return;
        }
        ContactStore contactStore = ContactStore.getInstance();
        boolean hasPhoneBook = contactStore.hasPhonebookAccount();
        if (!hasPhoneBook) {
            Utilities.log(5, "<<<<<<<< INITIATING PHONE BOOK IMPORT >>>>>>>>>");
            String phoneBookStatus = ApplicationNekt.getAppContext().getString(R.string.phonebook);
            String parentId = contactStore.createNetwork(1001, phoneBookStatus);
            RoloWorkScheduler.scheduleContactImport(parentId, false, false, false);
        } else {

            Utilities.log(5, "<<<<<<<< PHONE BOOK already initiated >>>>>>>>>");
            RoloWorkScheduler.scheduleContactImport(null, false, true, false);
        }

    }

    /**
     * Forces a display-data refresh, marked as changed, for every contact id returned by
     * queryLiveContactIds.
     */
    public void resyncContacts() {
        Cursor cursor = ContactDatabase.getInstance().queryLiveContactIds();
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String contactId = cursor.getString
                    (cursor.getColumnIndex("ctcid"));
            if (!Utilities.isEmpty(contactId)) {
                refreshContactInfo(contactId, true);
            }
        }
        cursor.close();
    }

    /**
     * Rebuilds the last stored merge for display: the master's cached item with the slave id
     * placed first in its tag list and the count set to the list size. Returns null when no merge
     * is stored or the master is not in the cache.
     */
    public ContactItem getLastMergeAction() {
        String lastMasterContact = AppPreferences.getString("KEY_MERGE_MASTER_CONTACT");
        String lastSlaveContact = AppPreferences.getString("KEY_MERGE_SLAVE_CONTACT");

        ContactItem item = null;
        if (lastMasterContact != null) {
            ArrayList<String> namesList = null;
            item = ContactCache.getInstance().getContactById(lastMasterContact);
            if (item != null) {
                namesList = item.getTags();
            } else {
                Utilities.log(5, "@getLastMergeAction cacheData is null, ctc id = " + lastMasterContact);
                return null;
            }

            if (namesList != null && namesList.size() > 0) {
                namesList.add(0, lastSlaveContact);
                item.setCount(namesList.size());
            } else {
                namesList = new ArrayList<String>();
                namesList.add(lastSlaveContact);
                item.setTags(namesList);
                item.setCount(namesList.size());
            }
        }
        return item;

    }

    /**
     * Removes all four merge-action keys; the result is always true.
     */
    public Object clearMergeState() {

        AppPreferences.remove("KEY_MERGE_MASTER_CONTACT");
        AppPreferences.remove("KEY_MERGE_SLAVE_CONTACT");
        AppPreferences.remove("KEY_MERGE_ACTION_ID");
        AppPreferences.remove("KEY_DELETE_CONTACT_ROW_ID");

        return true;
    }

    /**
     * Replays the stored merge action: 40 merges with type 2, 735 and 42 record the relation as
     * merged or not, and 43 updates the state of the master (row id 1) or the slave (row id 2) and
     * reloads the cache. A stored master requests a sync even for an unknown action, and the
     * stored action is cleared in every case.
     */
    public boolean processPendingMerge() {
        String lastMasterContact = AppPreferences.getString("KEY_MERGE_MASTER_CONTACT");
        String lastSlaveContact = AppPreferences.getString("KEY_MERGE_SLAVE_CONTACT");
        int actionId = AppPreferences.getIntValue("KEY_MERGE_ACTION_ID");
        int contactRowId = AppPreferences.getInt("KEY_DELETE_CONTACT_ROW_ID", 0);


        boolean contactMergeAction = false;
        if (lastMasterContact != null) {
            switch (actionId) {
                case 40:
                    ContactSyncManager.getInstance().mergeContacts(
                            lastMasterContact, lastSlaveContact, 2);
                    break;

                case 735:
                    contactMergeAction = true;
                    ContactSyncManager.getInstance().updateContactRelation(
                            lastMasterContact, lastSlaveContact, contactMergeAction);
                    break;

                case 42:
                    ContactSyncManager.getInstance().updateContactRelation(
                            lastMasterContact, lastSlaveContact, contactMergeAction);
                    break;

                case 43:
                    contactMergeAction = true;
                    if (contactRowId == 1) {
                        ContactStore.getInstance().updateState(lastMasterContact, contactMergeAction);
                    } else if (contactRowId == 2) {
                        ContactStore.getInstance().updateState(lastSlaveContact, contactMergeAction);
                    }
                    ContactCache.getInstance().updateCache();
                    break;

                default:
                    break;
            }

            SyncManager.getInstance().requestSync();
        }

        clearMergeState();

        return true;

    }

    /**
     * Re-derives a contact's search tags from every name the store holds for it and reconciles
     * them through syncTags; returns 0, also when the store has no names.
     */
    public int syncTagsForContact(String localCtcId, HashMap<String, String> bucketMap) {
        ArrayList<String> tags = ContactStore.getInstance().getContactNames(localCtcId);
        if (tags == null) {
            return 0;
        }
        Set<String> hs = new HashSet<String>(0);

        for (String name : tags) {
            Set<String> searchKeys = buildSearchKeys(name);
            hs.addAll(searchKeys);
        }
        int status = syncTags(hs, localCtcId, bucketMap);

        return status;
    }

    /**
     * Builds a Publication from a LabeledValue: code to summary, unit (the linked contact id) to
     * label, short label as its one e-mail row, value as its only phone row, and label as the
     * name.
     */
    public Publication toContactData(LabeledValue ii) {
        Publication cd = new Publication();
        cd.setSummary(ii.getCode());
        cd.setLabel(ii.getUnit());

        if (ii.getShortLabel() != null) {
            Category group = new Category();
            group.setTitle(ii.getShortLabel());
            cd.addCategory(group);
        }

        if (ii.getValue() != null) {
            Section phone = new Section();
            phone.setIdentifier(ii.getValue());
            ArrayList<Section> list = new ArrayList<Section>(0);
            list.add(phone);
            cd.replaceSections(list);
        }

        cd.setPath(ii.getLabel());

        return cd;
    }

    /**
     * Imports one network's contacts inside a single database transaction, which is committed even
     * after an error. Each contact is merged on its own, so an exception from one is logged and
     * the loop goes on. Progress is written to the network every 50 contacts: with 120 contacts,
     * updates come after 50 and 100. The phonebook (type 1001) reports filteredContacts as its
     * final count, other networks the number processed. Always returns success.
     */
    public ErrorCode importContacts(ArrayList<Publication> seed,
                                    boolean isFullSync, MediaClip nw, int totalHits,
                                    int filteredContacts,
                                    HashMap<String, ArrayList<String>> summaryToMobNum,
                                    HashMap<String, ArrayList<String>> activeNumbers,
                                    Map<String, String> accountMap,
                                    HashMap<String, String> bucketMap,
                                    HashSet<String> whatsappNums) {
        Iterator<Publication> it = seed.iterator();
        IdHelper.getDatabase().beginTransactionSafely();
        int count = 0;
        try {

            while (it.hasNext()) {
                Publication contactDetails = it.next();
                try {
                    mergeAndSaveContact(contactDetails, accountMap, bucketMap, 0, whatsappNums);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                if (count % 50 == 0 && count != 0) {
                    nw.setQuality(count);
                    nw.setRotation(totalHits);
                    Utilities.log(5, Utilities.getSourceName(nw.getDuration()) + " uploaded " +
                            count + " of :" + totalHits);
                }

                count++;
                // Lets other threads use the database between contacts while the transaction stays
                // open.
                IdHelper.getDatabase().yieldIfContended();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        IdHelper.getDatabase().commitTransaction();


        if (nw.getDuration() == 1001) {

            nw.setQuality(filteredContacts);
            Utilities.log(5, Utilities.getSourceName(nw.getDuration()) + " uploaded " +
                    filteredContacts + " of :" + totalHits);
        } else {
            nw.setQuality(count);
            Utilities.log(5, Utilities.getSourceName(nw.getDuration()) + " uploaded " +
                    count + " of :" + totalHits);
        }
        nw.setRotation(totalHits);

        return ErrorCode.ERR_CODE_SUCCESS;
    }

    /**
     * Returns the token for a network type: for 1002 the result of getGoogleToken for the alias,
     * or null if it throws; for 1003 the current Facebook SDK token or null; for 1004 the active
     * Twitter session's token and secret joined by a comma, or null without a session; for 1005 a
     * stored preference. Other types get an empty string, and an exception elsewhere is logged and
     * returns the value set so far.
     */
    public String getAccessToken(int nw, String networkAlias) {

        String access_token = "";

        try {
            switch (nw) {
                case 1002:
                    try {
                        return Utilities.getGoogleToken(networkAlias);
                    } catch (Exception ex) {
                        return null;
                    }
                case 1003:
                    access_token = AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getToken() != null ?
                            AccessToken.getCurrentAccessToken().getToken() : null;
                    break;
                case 1004:
                    TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();

                    if (session == null) {
                        return null;
                    }

                    TwitterAuthToken authToken = session.getAuthToken();
                    access_token = authToken.token + "," + authToken.secret;
                    break;
                case 1005:
                    access_token = YahooContactImporter.getInstance().getPref("yahoo_access_token");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Utilities.log(2, "Exception in getAccess_token : " + ex.getMessage());
        }
        return access_token;
    }

    /**
     * Resolves the account for a newly connected network by type; for 1003 and 1004 it also sets
     * the first-import flag that syncNetwork later clears and tracks a connection event. Returns
     * null for other types.
     */
    public String fetchAccountData(int source, String id, String networkAlias, String accessToken) {
        String userlimit = null;
        switch (source) {
            case 1002:
                userlimit = GmailService.getInstance().resolveAccount(id, accessToken);
                break;
            case 1003:
                AppPreferences.putBoolean("fbFirstImport", true);
                userlimit = FacebookImporter.getInstance().fetchAccessToken(com.facebook.AccessToken.getCurrentAccessToken());
                AnalyticsTracker.getInstance().trackEvent("connected_facebook");
                break;
            case 1004:
                AppPreferences.putBoolean("twFirstImport", true);
                AnalyticsTracker.getInstance().trackEvent("connected_twitter");
                userlimit = TwitterContacts.getInstance().getNetworkAddress();
                break;
            case 1005:
                userlimit = YahooContactImporter.getInstance().initUpload();
                break;
            default:
                break;
        }

        return userlimit;
    }

    /**
     * Builds an order-independent id from the name, the sorted distinct digit strings of the
     * phones and the sorted distinct e-mail titles, all concatenated. The String hash is masked to
     * its unsigned 32-bit value, so it prints between 0 and 4294967295: a hash of -1 becomes
     * 4294967295.
     */
    public String computeContactHash(Publication contact) {
        StringBuilder hash = new StringBuilder();
        if (!Utilities.isEmpty(contact.getPath())) {
            hash.append(contact.getPath());
        }
        if (contact.getSections() != null) {

            ArrayList<String> phoneNums = new ArrayList<String>();

            for (Section pn : contact.getSections()) {
                String num = pn.getIdentifier();
                if (!Utilities.isEmpty(num)) {
                    String normalized = Utilities.extractDigits(num);
                    if (!Utilities.isEmpty(normalized) && !phoneNums.contains(normalized)) {
                        phoneNums.add(normalized);
                    }
                }
            }
            if (phoneNums.size() > 0) {
                Collections.sort(phoneNums);
                hash.append(TextUtils.join("", phoneNums));
            }
        }
        if (contact.getCategories() != null) {
            ArrayList<String> forums = new ArrayList<String>();
            for (Category group : contact.getCategories()) {
                String email = group.getTitle();
                if (!Utilities.isEmpty(email) && !forums.contains(email)) {
                    forums.add(email);
                }
            }
            if (forums.size() > 0) {
                Collections.sort(forums);
                hash.append(TextUtils.join("", forums));
            }
        }
        String result = hash.toString();
        long ctcHash = result.hashCode();
        ctcHash &= 0xFFFFFFFFL;
        return String.valueOf(ctcHash);
    }

    /**
     * Returns null in every case after logging, so the roloId checks in saveNewContact and
     * addNewContact find nothing to merge.
     */
    public String skipRoloContact(Publication tableData,
                                  Map<String, String> accountMap,
                                  int flags) {


        Utilities.log(5,
                "All contact data saved to phonebook. No need to add Rolo contact now");

        String returningCtcId = null;
        Utilities.log(5,
                "Rolo contact id " + returningCtcId);

        return returningCtcId;
    }

    /**
     * Stores one incoming contact and its children as a single contact. Missing titles are filled
     * with computeContactHash so raw contacts get repeatable keys. Under contactLock, related ids
     * are collected, one of them becomes the main id, and parent and children are saved. Every
     * other id is then merged into the main id without a per-merge refresh, and the main contact's
     * display data and tags are refreshed. Returns the main id, or null when nothing was saved.
     */
    public String mergeAndSaveContact(Publication tableData,
                                      Map<String, String> accountMap,
                                      HashMap<String, String> bucketMap,
                                      int loginCount,
                                      HashSet<String> whatsappNums) {

        ContactStore contactStore = ContactStore.getInstance();
        String loc = null;

        // A null contact, such as a native contact that could not be loaded, is rejected before
        // anything is written.
        if (tableData == null) {
            Utilities.log(5, "tableData null ");
            return null;
        }

        if (tableData.getTitle() == null) {
            tableData.setTitle(computeContactHash(tableData));
        }

        if (tableData.getChildren() != null) {
            for (Publication child : tableData.getChildren()) {
                if (child.getTitle() == null) {
                    child.setTitle(computeContactHash(child));
                }
            }
        }

        // A null set is loaded from ContactSyncer.getWhatsappNumbers on each call.
        if (whatsappNums == null) {
            whatsappNums = ContactSyncer.getInstance().getWhatsappNumbers();
        }

        String mainId = null;

        synchronized (Utilities.contactLock) {

            HashSet<String> contactIds = new HashSet<String>(0);
            syncRelatedContacts(tableData, contactIds, accountMap);

            if (contactIds.size() > 0) {
                // HashSet order is arbitrary, so with several related contacts any one of them may
                // become the main id.
                mainId = (String) contactIds.toArray()[0];
            }
            int flags = hasChildren(tableData);
            ArrayList<Object> contactStatus = saveRawContact(tableData, accountMap, contactStore, mainId, flags, loginCount, whatsappNums);


            boolean updateUI = false;
            // Only a saved raw contact adds its id and change flag; a skipped one returns null and
            // adds nothing.
            if (contactStatus != null && contactStatus.size() == 2) {
                loc = (String) contactStatus.get(0);
                contactIds.add(loc);
                updateUI |= (Boolean) contactStatus.get(1);
            }

            // Without related contacts, the parent's own contact id becomes the main id, and each
            // child saved afterwards joins that contact.
            if (mainId == null) {
                mainId = loc;
            }


            if (tableData.getChildren() != null && tableData.getChildren().size() > 0) {
                for (Publication subContactData : tableData.getChildren()) {


                    contactStatus = saveRawContact(subContactData, accountMap, contactStore, mainId, flags, loginCount, whatsappNums);
                    if (contactStatus != null && contactStatus.size() == 2) {
                        loc = (String) contactStatus.get(0);
                        contactIds.add(loc);
                        updateUI |= (Boolean) contactStatus.get(1);
                    }

                    if (mainId == null) {
                        mainId = loc;
                    }
                }
            }

            //This for merging all rawCTCs
            if (contactIds.size() > 1) {
                Iterator<String> i = contactIds.iterator();
                while (i.hasNext()) {
                    String did = i.next();
                    // skipRefresh is true, so each merge deletes the slave row directly and the
                    // single refresh below covers the main contact.
                    if (!did.equalsIgnoreCase(mainId)) {
                        performMerge(mainId, did, 1, true);
                    }
                }
            }

            // A null main id means nothing was saved, so no refresh or tag sync runs.
            if (mainId != null) {
                refreshContactInfo(mainId, updateUI);
                syncTagsForContact(mainId, bucketMap);
            }

            return mainId;
        }
    }

    /**
     * Marks the network state 201 with progress reset and saves it, which also reloads the network
     * map, then fetches its contacts by type. Returns null when offline or for a type with no
     * fetcher, such as 1001.
     */
    public ArrayList<Publication> fetchRemoteContacts(MediaClip network, boolean isFullSync) {
        if (!Utilities.isConnectedForSync()) {
            Utilities.log(5, "====== No internet, not sending sync req");
            return null;
        }
        network.setWidth(201);
        network.setRotation(0);
        network.setQuality(-1);
        saveNetworkState(network);
        switch (network.getDuration()) {
            case 1002:
                return GmailService.getInstance().fetchContacts(network, isFullSync);
            case 1003:
                return FacebookImporter.getInstance().importContacts(network, isFullSync);
            case 1004:
                return TwitterContacts.getInstance().getTwitterContactList(network, isFullSync);
            case 1005:
                return YahooContactImporter.getInstance().fetchContacts(network, isFullSync);
            default:
                return null;
        }
    }

    /**
     * Splits a raw contact out of a merged contact under mergeLock. When slaveId equals masterId,
     * the master's own raw contact leaves: another child becomes the new master, takes the
     * remaining raw ids, the old id's rows are deleted, and merge and sync state move to the new
     * master. Otherwise the slave gets its own contact back. Both sides are then refreshed,
     * re-tagged, recorded as not merged and have their feeds refreshed. Returns [slaveId], or
     * [masterId, new master id] in the first case; null when no other raw contact remains.
     */
    public ArrayList<String> unmergeContacts(String masterId, String slaveId, boolean flag) {
        ContactStore contactStore = ContactStore.getInstance();
        HashSet<String> rawIds = new HashSet<String>(0);
        ArrayList<String> result = new ArrayList<String>();
        synchronized (Utilities.mergeLock) {
            if (slaveId.equalsIgnoreCase(masterId)) {
                ArrayList<String> remaining = contactStore.getChildIds(masterId);
                remaining.remove(slaveId);
                result.add(masterId);
                if (remaining.size() <= 0) {
                    Utilities.log(5, "====== ERROR at unmerge");
                    return null;
                }
                String newMasterId = remaining.get(0);
                // The first id in the list from getChildIds becomes the new master.
                contactStore.updateState(newMasterId, false);
                rawIds.addAll(remaining);
                contactStore.refreshVtEntries(newMasterId, rawIds, false, 0, true);
                rawIds.clear();
                rawIds.add(slaveId);
                contactStore.deleteByIds(rawIds);
                contactStore.updateMergeState(masterId, newMasterId);
                contactStore.setSyncValue(masterId, newMasterId);
                slaveId = newMasterId;
            } else {
                rawIds.add(slaveId);
                contactStore.updateState(slaveId, false);
                contactStore.refreshVtEntries(slaveId, rawIds, false, 0, true);
                contactStore.deleteByIds(rawIds);
            }
            refreshContact(masterId);
            refreshContact(slaveId);
            cleanupContactPair(masterId, slaveId);
            updateContactRelation(masterId, slaveId, false);
            FeedSyncManager.getInstance().refreshFeedsFor(true, masterId, true);
            FeedSyncManager.getInstance().refreshFeedsFor(true, slaveId, true);
        }
        result.add(slaveId);
        return result;
    }

    /**
     * Removes one row of a grouped history list under the shared write lock. A row with grouped
     * items keeps its place: copyItemDetails is given the first grouped item and the row, and that
     * item leaves the group. Otherwise the row is removed, and the row now at that position (or
     * the last row, when the end was removed) is folded into its predecessor's group with its own
     * grouped items if isSameGroup matches their contacts. Example: for [A, B, C] with C removed,
     * B is checked against A.
     */
    public ArrayList<HistoryItem> removeItemAt(ArrayList<HistoryItem> list, int position) {
        try {
            writeLock.lock();
            HistoryItem item = list.get(position);
            ArrayList<HistoryItem> grouped = item.getGroupedItems();
            if (grouped != null && grouped.size() > 0) {
                ContactSyncer.getInstance().copyItemDetails(grouped.get(0), item);
                grouped.remove(0);
                Utilities.log(5, "removed position at = " + position);
                return list;
            }
            list.remove(position);
            if (!list.isEmpty()) {
                if (position == list.size() && position > 0) {
                    position--;
                }
                HistoryItem previous = null;
                HistoryItem current = list.get(position);
                if (position > 0) {
                    previous = list.get(position - 1);
                }
                // fold the item into its predecessor when both belong to the same group
                if (previous != null && Utilities.isSameGroup(current.getContactId(), previous.getContactId())) {
                    if (previous.getGroupedItems() != null) {
                        if (current.getGroupedItems() != null) {
                            previous.getGroupedItems().addAll(current.getGroupedItems());
                            previous.getGroupedItems().add(0, current);
                        } else {
                            previous.getGroupedItems().add(current);
                        }
                    } else {
                        ArrayList<HistoryItem> group = new ArrayList<HistoryItem>();
                        if (current.getGroupedItems() != null) {
                            group = current.getGroupedItems();
                        }
                        group.add(0, current);
                        previous.setGroupedItems(group);
                    }
                    list.remove(position);
                }
                return list;
            }
        } finally {
            writeLock.unlock();
        }
        return list;
    }

    /**
     * Same folding as removeItemAt for several positions. The positions list is sorted in place,
     * highest first, before anything is removed, and the method returns as soon as the list is
     * empty.
     */
    public ArrayList<HistoryItem> removeItems(ArrayList<HistoryItem> list, ArrayList<Integer> positions) {
        try {
            writeLock.lock();
            Collections.sort(positions, Collections.reverseOrder());
            for (Integer removed : positions) {
                int position = removed;
                list.remove(position);
                if (list.isEmpty()) {
                    return list;
                }
                if (position == list.size() && position > 0) {
                    position = position - 1;
                }
                HistoryItem previous = null;
                HistoryItem current = list.get(position);
                if (position > 0) {
                    previous = list.get(position - 1);
                }
                // fold the item into its predecessor when both belong to the same group
                if (previous != null && Utilities.isSameGroup(current.getContactId(), previous.getContactId())) {
                    if (previous.getGroupedItems() != null) {
                        if (current.getGroupedItems() != null) {
                            previous.getGroupedItems().addAll(current.getGroupedItems());
                            previous.getGroupedItems().add(0, current);
                        } else {
                            previous.getGroupedItems().add(current);
                        }
                    } else {
                        ArrayList<HistoryItem> group = new ArrayList<HistoryItem>();
                        if (current.getGroupedItems() != null) {
                            group = current.getGroupedItems();
                        }
                        group.add(0, current);
                        previous.setGroupedItems(group);
                    }
                    list.remove(position);
                }
            }
            return list;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the current set itself, or null before readKnownTags has run.
     */
    public HashSet<String> getKnownTags() {
        return knownTags;
    }

    public void addListener(ReloadListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<ReloadListener>(0);
        }
        listeners.add(listener);
    }

    public void autoMerge(Publication first, Publication second, String mainId) {
        synchronized (Utilities.contactLock) {
            HashSet<String> matchedIds = new HashSet<String>(0);
            ArrayList<Category> emails = new ArrayList<Category>();
            ArrayList<Section> phones = new ArrayList<Section>();
            if (first != null && first.getSections() != null) {
                phones.addAll(first.getSections());
            }
            if (second != null && second.getSections() != null) {
                phones.addAll(second.getSections());
            }
            if (first != null && first.getCategories() != null) {
                emails.addAll(first.getCategories());
            }
            if (second != null && second.getCategories() != null) {
                emails.addAll(second.getCategories());
            }
            matchedIds.remove(mainId);
            if (matchedIds.size() > 0) {
                for (String otherId : matchedIds) {
                    Utilities.log(5, "AUTO Merging with " + mainId + " " + otherId);
                    performMerge(mainId, otherId, 1, true);
                }
            }
        }
    }

    public void saveNetworkState(MediaClip network) {
        updateNetworkState(network, true);
    }

    public void refreshNetworkFeed(MediaClip network, String contactId, HashSet<String> ids) {
        int type = network.getDuration();
        FeedSyncManager feedSyncManager = FeedSyncManager.getInstance();
        if (type != 1002) {
            return;
        }
        feedSyncManager.refreshFeedForUuid(network, contactId, ids);
    }

    /**
     * Only types 1003 and 1004 refresh their feed for the raw contact; other types do nothing.
     */
    public void refreshSocialFeed(EmailMessage rawContact, MediaClip network, boolean flag) {
        int type = network.getDuration();
        FeedSyncManager feedSyncManager = FeedSyncManager.getInstance();
        switch (type) {
            case 1003:
            case 1004:
                feedSyncManager.refreshFeed(network, rawContact, flag);
                return;
            default:
                return;
        }
    }

    public void refreshContact(String contactId) {
        refreshContactInfo(contactId, false);
    }

    /**
     * Merges with a refresh of the master, tag cleanup and a cache reload, unlike the skipRefresh
     * path used inside mergeAndSaveContact.
     */
    public void mergeContacts(String masterId, String slaveId, int mergeType) {
        performMerge(masterId, slaveId, mergeType, false);
    }

    /**
     * Folds slaveId into masterId under mergeLock, provided the master exists and its status is
     * not 2. The slave's auto-merge state is reset, the flag and link are written and the slave
     * marked deleted. With skipRefresh the slave row is just deleted; otherwise the master is
     * refreshed and re-tagged, the slave row deleted and the cache reloaded. Slave priority 1 and
     * sort key 2 trigger extra store steps on the master, and the slave's feed is refreshed.
     */
    public void performMerge(String masterId, String slaveId, int mergeType, boolean skipRefresh) {
        ContactStore contactStore = ContactStore.getInstance();
        if (masterId.equals(slaveId)) {
            Utilities.log(5, "Same contact id received for merge.");
            return;
        }
        // The slave's info is read before any change, because its priority and sort key are
        // checked after it has been marked deleted.
        ContactDetails master = contactStore.getCtcInfo(masterId);
        if (master != null && master.getStatus() != 2) {
            ContactDetails slave = contactStore.getCtcInfo(slaveId);
            synchronized (Utilities.mergeLock) {
                contactStore.resetAutoMergeState(slaveId);
                contactStore.updateContactFlag(masterId, slaveId, mergeType);
                contactStore.linkContacts(masterId, slaveId);
                contactStore.markContactDeleted(slaveId);
                if (skipRefresh) {
                    contactStore.deleteContact(slaveId);
                } else {
                    refreshContact(masterId);
                    cleanupMergedContact(masterId, slaveId);
                }
                if (slave != null && slave.getPriority() == 1) {
                    removeContact(masterId);
                }
                if (slave != null && slave.getSortKey() == 2) {
                    contactStore.countRawContacts(masterId, true);
                }
                if (!skipRefresh) {
                    ContactCache.getInstance().updateCache();
                }
                FeedSyncManager.getInstance().refreshFeedsFor(true, slaveId, true);
                return;
            }
        }
        Utilities.log(5, "Merge : Master contact has already deleted. (master -->" + master + " slave--> " + slaveId + ")");
    }

    /**
     * Recomputes a contact's display name, raw count and primary value and saves them with a
     * changed flag. The flag is true when forceUpdate is set or any of the three differs from what
     * is stored: stored order 2 with 3 verified raw contacts marks it changed even if nothing else
     * moved. Returns early when the store has no info for the id.
     */
    public void refreshContactInfo(String contactId, boolean forceUpdate) {
        ContactStore contactStore = ContactStore.getInstance();
        ContactDetails details = contactStore.getCtcInfo(contactId);
        if (details == null) {
            Utilities.log(5, "==== Not able to get contact info " + contactId);
            return;
        }
        String displayName = pickDisplayName(contactId);
        saveContactInfo(contactId, details);
        int rawCount = contactStore.countAutoMergeVerified(contactId);
        boolean countChanged = details.getOrder() != rawCount ? true : forceUpdate;
        details.setOrder(rawCount);
        boolean nameChanged = isDifferent(displayName, details.getCompany()) ? true : countChanged;
        details.setCompany(displayName);
        String primaryValue = contactStore.getFirstNonEmptyData3(details.getFirstName());
        boolean changed = isDifferent(details.getRemark(), primaryValue) ? true : nameChanged;
        details.setRemark(primaryValue);
        contactStore.saveContact(details, changed);
    }

    /**
     * Fills each history row's contact fields from the cache. A row whose contact is not cached
     * has its contact id, name, photos and initials cleared and its star removed; rows with no
     * contact id are left as they are.
     */
    public void fillHistoryContactInfo(ArrayList<HistoryItem> items) {
        for (HistoryItem item : items) {
            String contactId = item.getContactId();
            if (Utilities.isEmpty(contactId)) {
                continue;
            }
            ContactItem cached = ContactCache.getInstance().getContactById(contactId);
            if (cached != null) {
                item.setContactId(cached.getKey());
                item.setDisplayName(cached.getTitle());
                item.setPhotoPath(cached.getPhotoUrl());
                item.setPhotoThumb(cached.getThumbUrl());
                item.setNameInitials(cached.getNameInitials());
                item.setStarred(cached.isFavorite());
                item.setColorCode(cached.getColorCode());
                continue;
            }
            item.setContactId(null);
            item.setDisplayName(null);
            item.setPhotoPath(null);
            item.setPhotoThumb(null);
            item.setNameInitials(null);
            item.setStarred(false);
        }
    }

    /**
     * Brings each stored phone's flag in line with whatsappNums: a matching number not flagged 1
     * is set to 1, a non-matching one not flagged 0 is set to 0, and rows already right are not
     * written.
     */
    public void cleanupWhatsappFlags(HashSet<String> whatsappNums) {
        Utilities.log(5, "whatsapp: Cleanup start ");
        if (whatsappNums == null) {
            whatsappNums = ContactSyncer.getInstance().getWhatsappNumbers();
        }
        Utilities.log(5, "whatsapp: Found ctcs from phone: " + whatsappNums.size());
        ArrayList<Section> phones = ContactStore.getInstance().getRawAccounts();
        Utilities.log(5, "whatsapp: Found ctcs from db: " + phones.size());
        for (Section phone : phones) {
            String number = phone.getIdentifier();
            if (matchesTags(number, whatsappNums) && phone.getLevel() != 1) {
                ContactStore.getInstance().setSyncedFlag(phone.getName(), 1);
            }
            if (!matchesTags(number, whatsappNums) && phone.getLevel() != 0) {
                ContactStore.getInstance().setSyncedFlag(phone.getName(), 0);
            }
        }
        Utilities.log(5, "whatsapp: Cleanup end ");
    }

    /**
     * Saves a contact from the add-contact flow. When the label names a contact, it is resolved
     * (imported if needed) and its linked raw contacts receive the phones and e-mails. When none
     * of them has count 1001 or 1002, or there is no label, the contact goes through addNewContact
     * instead. Listeners are told through onContactsUpdated either way.
     */
    public boolean saveNewContact(Publication contactDetails, int flags) {
        String mainId;
        boolean updated;
        if (contactDetails.getLabel() != null) {
            mainId = resolveContactId(contactDetails.getLabel());
            HashMap<String, Person> nektContacts = ContactStore.getInstance().loadContactInfos(mainId);
            if (nektContacts != null) {
                updated = applyRemoteContactIds(nektContacts, contactDetails, mainId);
            } else {
                updated = false;
            }
        } else {
            mainId = null;
            updated = false;
        }
        if (updated) {
            ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
            HashMap<String, String> accountMap = new HashMap<String, String>(0);
            mapAccountKeys(networks, accountMap);
            String roloId = skipRoloContact(contactDetails, accountMap, flags);
            if (roloId != null && !mainId.equals(roloId)) {
                mergeContacts(mainId, roloId, 0);
            }
        } else {
            updated = !Utilities.isEmpty(addNewContact(contactDetails, flags));
        }
        Utilities.onContactsUpdated();
        return updated;
    }

    /**
     * Saves a contact edited on the add-contact screen (its id the label, each number and e-mail it
     * had still carrying its data row): a changed number or e-mail replaces the old one and one left
     * out is removed, in the store and in the phonebook, a new name replaces the old one, and the
     * rows added are added as saveNewContact adds them.
     */
    public boolean saveEditedContact(Publication edited) {
        String contactId = edited.getLabel();
        ContactStore store = ContactStore.getInstance();
        ContactSyncer phonebook = ContactSyncer.getInstance();
        // The stored state before the edit; when the contact is not found, the edit is saved as a
        // new contact.
        Publication before = store.buildContactDetails(contactId, "ctcid");
        if (before == null) {
            return saveNewContact(edited, 0);
        }
        // Old phones keyed by row name; each one claimed by an edited phone is removed from the
        // map, so what remains afterwards are the phones the user left out.
        HashMap<String, Section> oldPhones = new HashMap<String, Section>();
        if (before.getSections() != null) {
            for (Section phone : before.getSections()) {
                oldPhones.put(phone.getName(), phone);
            }
        }
        ArrayList<Section> newPhones = new ArrayList<Section>();
        // edited.getSections and getCategories must be non-null here. A phone without a row name,
        // or with a name that is not among the old phones, counts as new.
        for (Section phone : edited.getSections()) {
            Section old = phone.getName() == null ? null : oldPhones.remove(phone.getName());
            if (old == null) {
                newPhones.add(phone);
            } else if (!phone.getIdentifier().equals(old.getIdentifier()) || !TextUtils.equals(phone.getKey(), old.getKey())) {
                // A changed number or key rewrites the stored row and every child row holding the
                // same value, in the store and in the phonebook; an unchanged phone is left alone.
                for (Section row : rowsOf(old, old.getChildren())) {
                    row.setIdentifier(phone.getIdentifier());
                    row.setKey(phone.getKey());
                    store.updatePhoneNumber(row, null, 0);
                    phonebook.updatePhone(row);
                }
            }
        }
        // Phones left out are marked deleted in the store by row name and removed from the
        // phonebook by the row's value.
        for (Section gone : oldPhones.values()) {
            for (Section row : rowsOf(gone, gone.getChildren())) {
                store.updateDeletionMark(row.getName(), null, 0);
                phonebook.deleteData(row.getValue());
            }
        }
        // E-mails follow the same scheme, keyed by getKey, and are removed from the phonebook by
        // their note.
        HashMap<String, Category> oldEmails = new HashMap<String, Category>();
        if (before.getCategories() != null) {
            for (Category email : before.getCategories()) {
                oldEmails.put(email.getKey(), email);
            }
        }
        ArrayList<Category> newEmails = new ArrayList<Category>();
        for (Category email : edited.getCategories()) {
            Category old = email.getKey() == null ? null : oldEmails.remove(email.getKey());
            if (old == null) {
                newEmails.add(email);
            } else if (!email.getTitle().equals(old.getTitle()) || !TextUtils.equals(email.getCode(), old.getCode())) {
                // A changed address or code rewrites the row and its child rows in the store and
                // in the phonebook.
                for (Category row : rowsOf(old, old.getChildren())) {
                    row.setTitle(email.getTitle());
                    row.setCode(email.getCode());
                    store.updateDataEntry(row, null, 0);
                    phonebook.updateEmail(row);
                }
            }
        }
        for (Category gone : oldEmails.values()) {
            for (Category row : rowsOf(gone, gone.getChildren())) {
                store.updateDeletionMark(row.getKey(), null, 0);
                phonebook.deleteData(row.getNote());
            }
        }
        String name = edited.getPath();
        // An empty or unchanged name is ignored; a new one is written to the store and to every
        // linked raw contact that has a phonebook id.
        if (!Utilities.isEmpty(name) && !name.equals(before.getPath())) {
            store.updateName(contactId, name, name, null, null, 0);
            HashMap<String, Person> rawContacts = store.loadContactInfos(contactId);
            for (Person raw : rawContacts == null ? new ArrayList<Person>() : rawContacts.values()) {
                if (!Utilities.isEmpty(raw.getPrefix())) {
                    phonebook.renameRawContact(name, raw.getPrefix());
                }
            }
        }
        // Forced, so the contact is saved with a change flag even when its derived display fields
        // come out equal.
        refreshContactInfo(contactId, true);
        // Only the added phones and e-mails are passed on, replacing the edited lists, so rows
        // already handled above are not written twice.
        if (!newPhones.isEmpty() || !newEmails.isEmpty()) {
            edited.replaceSections(newPhones);
            edited.replaceCategories(newEmails);
            saveNewContact(edited, 0);
        }
        ContactCache.getInstance().updateCache();
        Utilities.onContactsUpdated();
        return true;
    }

    /** A data row of the contact with the rows of its other raw contacts holding the same value. */
    private static <T> ArrayList<T> rowsOf(T row, ArrayList<T> children) {
        ArrayList<T> rows = new ArrayList<T>();
        rows.add(row);
        if (children != null) {
            rows.addAll(children);
        }
        return rows;
    }

    /**
     * Gives an existing contact a photo. If it already has a raw contact of its own per
     * hasRoloContact, the image cache is updated and the contact refreshed. Otherwise a new
     * type-1007 raw contact carrying the contact's title as name and the photo is created and
     * merged into the contact with type 2. Its title is the current time in milliseconds, so each
     * call creates a distinct raw contact.
     */
    public boolean createRoloContactWithPhoto(ContactItem contactItem, String photoPath) {
        if (contactItem == null) {
            Utilities.log(5, "@@@ Empty ContactId received for creating rolo contact.");
            return false;
        }
        if (ContactStore.getInstance().hasRoloContact(contactItem.getKey())) {
            ContactStore.getInstance().updateImageCache(contactItem.getKey(), photoPath);
            refreshContact(contactItem.getKey());
            ContactCache.getInstance().updateCache();
        } else {
            if (!hasNektAccount()) {
                getNektCredential(202);
            }
            // The account map is read from the store after the type-1007 network may have been
            // created, with the same alias and type used for the new contact below, so its key
            // resolves; loadNetworks then refreshes the in-memory map.
            ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
            HashMap<String, String> accountMap = new HashMap<String, String>(0);
            mapAccountKeys(networks, accountMap);
            loadNetworks();
            Publication contactDetails = new Publication();
            contactDetails.setRevision(1007);
            contactDetails.setSubtitle("Nekt");
            contactDetails.setTitle(String.valueOf(System.currentTimeMillis()));
            contactDetails.setPath(contactItem.getTitle());
            Credentials photo = new Credentials();
            photo.setPassword(photoPath);
            contactDetails.setMetadata(photo);
            String newId = mergeAndSaveContact(contactDetails, accountMap, null, 0, null);
            if (newId == null) {
                return false;
            }
            mergeContacts(contactItem.getKey(), newId, 2);
            ContactCache.getInstance().updateCache();
        }
        Utilities.onContactsUpdated();
        return true;
    }

    /**
     * Moves sourcePath onto targetPath, deleting an existing target first. Returns false when the
     * source is missing, the target cannot be deleted, or renameTo fails, as it can across file
     * systems.
     */
    public boolean renameFile(String targetPath, String sourcePath) {
        Utilities.log(5, "Renaming file :" + sourcePath + " to Current file path " + targetPath);
        File source = new File(sourcePath);
        File target = new File(targetPath);
        if (!source.exists()) {
            Utilities.log(5, "File not exist at downloaded local path : PROFILE IMAGE URL");
            return false;
        }
        if (target.exists() && !target.delete()) {
            Utilities.log(5, "Couldn't delete local file : PROFILE IMAGE TEMP URL");
            return false;
        }
        return source.renameTo(target);
    }

    /**
     * Runs one sync for a network. The phonebook (type 1001) clears the saved change time, sets
     * state 201 with height 100 for a full sync or 101 otherwise, raises system setup to 101,
     * imports, moves every network still in state 201 to 202, and raises setup to 104. Other
     * networks fetch their contacts, import them with shared bucket and account maps, end in state
     * 202 either way and clear their first-import flag. Returns failure only when a fetch returns
     * null.
     */
    public ErrorCode syncNetwork(MediaClip network, boolean isFullSync) {
        ContactStore contactStore = ContactStore.getInstance();
        if (network.getDuration() == 1001) {
            SettingsDao.getInstance().deleteSetting("ctcChangeTime");
            network.setWidth(201);
            network.setRotation(0);
            network.setQuality(-1);
            if (isFullSync) {
                network.setHeight(100);
            } else {
                network.setHeight(101);
            }
            saveNetworkState(network);
            if (AppPreferences.getSystemSetup() < 101) {
                AppPreferences.setSystemSetup(101);
            }
            ContactSyncer.getInstance().importPhonebook(this, isFullSync, network);
            ContactSyncer.getInstance().finishImport();
            // Phonebook networks are saved with flag true and all others with false; each save
            // also reloads the in-memory network map.
            for (MediaClip source : contactStore.getAllSources()) {
                if (source.getWidth() == 201) {
                    source.setWidth(202);
                    if (source.getDuration() == 1001) {
                        updateNetworkState(source, true);
                        continue;
                    }
                    updateNetworkState(source, false);
                }
            }
            if (AppPreferences.getSystemSetup() < 104) {
                AppPreferences.setSystemSetup(104);
            }
            if (AppPreferences.getInt("ONBOARDING_MODE", 0) == 1) {
                OnboardingManager.getInstance().onContactsImported();
            }
        } else {
            ArrayList<Publication> contacts = fetchRemoteContacts(network, isFullSync);
            if (contacts == null) {
                Utilities.log(5, "Received empty list from network");
                return ErrorCode.ERR_CODE_FAILURE;
            }
            HashMap<String, String> bucketMap = contactStore.getBidMap();
            ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
            HashMap<String, String> accountMap = new HashMap<String, String>(0);
            mapAccountKeys(networks, accountMap);
            if (importContacts(contacts, isFullSync, network, contacts.size(), 0, null, null, accountMap, bucketMap, null)
                    .equals(ErrorCode.ERR_CODE_SUCCESS)) {
                network.setWidth(202);
            } else {
                network.setWidth(202);
                Utilities.log(5, "Received error from importOrSyncContactsToDataStore");
            }
            if (network.getDuration() == 1003 && AppPreferences.getBoolean("fbFirstImport")) {
                AppPreferences.remove("fbFirstImport");
            }
            if (network.getDuration() == 1004 && AppPreferences.getBoolean("twFirstImport")) {
                AppPreferences.remove("twFirstImport");
            }
            saveNetworkState(network);
        }
        return ErrorCode.ERR_CODE_SUCCESS;
    }

    /**
     * Creates a contact in the phonebook under the registered e-mail's account, or the device's
     * primary account when that one is not on the device, and stores it as a type-1002 raw contact
     * inside one transaction. A native id other than 1 becomes the publisher, and any photo is
     * also set on the native raw contact. When the label names another contact, the new one is
     * merged into it with type 2, importing that contact first if the store lacks it. Returns the
     * surviving contact id, or null without a usable account or when saving fails.
     */
    public String addNewContact(Publication contactDetails, int flags) {
        String account = SettingsDao.getInstance().getString("userEmail");
        boolean noAccount = Utilities.isEmpty(account);
        String resultId = null;
        if (!noAccount) {
            if (Utilities.isEmpty(GmailService.matchAccount(account))) {
                Utilities.log(5, "@@@ Register Gmail account not in the Device's Accounts : so get any available gmail account : addNewContact()");
                account = GmailService.getPrimaryAccountName();
                if (Utilities.isEmpty(account)) {
                    Utilities.log(5, "@@@ ERROR: There's no authorize Gmail account in this device. so cann't create contact");
                    return null;
                }
            }
            IdHelper.getDatabase().beginTransactionSafely();
            ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
            HashMap<String, String> accountMap = new HashMap<String, String>(0);
            mapAccountKeys(networks, accountMap);
            String roloId = skipRoloContact(contactDetails, accountMap, flags);
            long nativeId = ContactSyncer.getInstance().insertNativeContact(contactDetails, account);
            if (nativeId != 1L) {
                if (contactDetails.getMetadata() != null) {
                    Utilities.log(5, "Add contact: has photo -> Need to set in native too..");
                    ContactSyncer.getInstance().updatePhotoForRawContact(contactDetails.getMetadata(), String.valueOf(nativeId));
                }
                contactDetails.setPublisher(String.valueOf(nativeId));
            }
            contactDetails.setRevision(1002);
            contactDetails.setSubtitle(account);
            // A null title makes mergeAndSaveContact derive one from computeContactHash.
            contactDetails.setTitle(null);
            String savedId = mergeAndSaveContact(contactDetails, accountMap, null, flags, null);
            if (savedId != null) {
                if (roloId != null && !savedId.equals(roloId)) {
                    mergeContacts(savedId, roloId, 0);
                }
                if (contactDetails.getLabel() != null && !contactDetails.getLabel().equals(savedId)) {
                    if (ContactStore.getInstance().getCtcInfo(contactDetails.getLabel()) == null) {
                        resultId = mergeAndSaveContact(ContactSyncer.getInstance().loadNativeContact(contactDetails.getLabel()), accountMap, null, 0, null);
                        invalidateCacheWithNewCtcId(contactDetails.getLabel(), resultId, false);
                    } else {
                        resultId = contactDetails.getLabel();
                    }
                    if (resultId != null) {
                        mergeContacts(resultId, savedId, 2);
                    }
                } else if (AppPreferences.getSystemSetup() < 104) {
                    Utilities.log(5, "===== cache loading for " + savedId);
                    ContactCache.getInstance().addContact(savedId);
                }
                if (resultId == null) {
                    resultId = savedId;
                }
            } else {
                Utilities.log(5, "Not able to add contact to Rolo (Gmail)");
            }
            ContactCache.getInstance().updateCache();
            IdHelper.getDatabase().commitTransaction();
            refreshNektNetworkCount();
            return resultId;
        }
        Utilities.log(5, "@@@ Cannt create contact without registered email account : addNewContact()");
        return null;
    }

    /**
     * Uploads the image first, then copies it to self_profile_image.jpg and deletes the original
     * when the copy works. Returns [local path, upload result], where the local path is the copy
     * on success and the original path otherwise.
     */
    public ArrayList<String> uploadProfileImageToAws(String imagePath) {
        ArrayList<String> result = new ArrayList<String>();
        String awsUrl = S3Transfer.getInstance().upload(imagePath, 2);
        Uri uri = FileManager.getInstance().createImageFileUri("self_profile_image.jpg");
        if (uri == null) {
            result.add(imagePath);
            Utilities.log(5, ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image) + "@ profileImageUploadToAWS");
        } else if (Utilities.copyFile(new File(imagePath), new File(uri.getPath()))) {
            Utilities.deleteFileIfExists(imagePath);
            result.add(uri.getPath());
        } else {
            result.add(imagePath);
        }
        result.add(awsUrl);
        return result;
    }

    public Map<String, MediaClip> getContactCache() {
        return contactCache;
    }

    /**
     * Copies a bundled raw resource into a private file only when that file does not exist yet; a
     * fresh copy of the privacy policy or the terms also writes its version key as 3.
     */
    public void updateBundledFile(int resourceId, String fileName) {
        if (!Utilities.isFileExist(fileName)
                && copyStreamToFile(ApplicationNekt.getAppContext().getResources().openRawResource(resourceId), fileName)) {
            if (resourceId == R.raw.privacy_policy) {
                AppPreferences.putString("privacy_policy_version_key", "3");
            } else if (resourceId == R.raw.terms_and_conditions) {
                AppPreferences.putString("terms_and_condition_version_key", "3");
            }
        }
    }

    public void removeListener(ReloadListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Records the master/slave relation as merged or not and unlinks the two contacts in the
     * store.
     */
    public void updateContactRelation(String masterId, String slaveId, boolean merged) {
        ContactStore contactStore = ContactStore.getInstance();
        contactStore.setRejectState(masterId, slaveId, merged);
        contactStore.unlinkContacts(masterId, slaveId);
    }

    /**
     * Same cache lookup and clearing as fillHistoryContactInfo, for feed entries.
     */
    public void fillFeedContactInfo(ArrayList<FeedEntry> entries) {
        for (FeedEntry entry : entries) {
            String contactId = entry.getContactId();
            if (Utilities.isEmpty(contactId)) {
                continue;
            }
            ContactItem cached = ContactCache.getInstance().getContactById(contactId);
            if (cached != null) {
                entry.setContactId(cached.getKey());
                entry.setDisplayName(cached.getTitle());
                entry.setPhotoPath(cached.getPhotoUrl());
                entry.setPhotoThumb(cached.getThumbUrl());
                entry.setNameInitials(cached.getNameInitials());
                entry.setStarred(cached.isFavorite());
                entry.setColorCode(cached.getColorCode());
                continue;
            }
            entry.setContactId(null);
            entry.setDisplayName(null);
            entry.setPhotoPath(null);
            entry.setPhotoThumb(null);
            entry.setNameInitials(null);
            entry.setStarred(false);
        }
    }

    /**
     * Saves a LabeledValue as contact data. With a linked id, the contact is resolved (imported if
     * needed) and its raw contacts receive the phone and e-mail in one transaction. When that
     * writes something the cache is corrected for the id and reloaded; otherwise a new contact is
     * added with flags 1.
     */
    public boolean saveContactFromLabeledValue(LabeledValue value) {
        Publication contactDetails = toContactData(value);
        String linkedId = value.getUnit();
        boolean updated = false;
        String mainId;
        if (linkedId != null) {
            IdHelper.getDatabase().beginTransactionSafely();
            mainId = resolveContactId(value.getUnit());
            HashMap<String, Person> nektContacts = ContactStore.getInstance().loadContactInfos(mainId);
            if (nektContacts != null) {
                updated = applyRemoteContactIds(nektContacts, contactDetails, mainId);
            }
            IdHelper.getDatabase().commitTransaction();
        } else {
            mainId = null;
        }
        if (updated) {
            invalidateCacheWithNewCtcId(value.getUnit(), mainId, true);
            ContactCache.getInstance().updateCache();
        } else {
            updated = !Utilities.isEmpty(addNewContact(contactDetails, 1));
        }
        return updated;
    }

    /**
     * With lengthOnly, any number of at least 10 digits passes. Otherwise mobileCodes is loaded if
     * needed, the digits must be at least 10 long, and the leading characters decide. When
     * isIndiaUser is true, a start of '+' or "00" must be followed by "91", and other starts go
     * straight to the prefix check. For other users only numbers starting "+91" or "0091" reach
     * the prefix check; all else is false.
     */
    public boolean isValidPhoneNumber(String number, boolean lengthOnly) {
        if (lengthOnly) {
            return Utilities.extractDigits(number).length() >= 10;
        }
        if (mobileCodes == null) {
            mobileCodes = readMobileCodes();
        }
        String digits = Utilities.extractDigits(number);
        if (digits.length() < 10) {
            return false;
        }
        if (Utilities.isIndiaUser()) {
            if (digits.charAt(0) == '+' && (digits.charAt(1) != '9' || digits.charAt(2) != '1')) {
                return false;
            }
            if (digits.charAt(0) == '0' && digits.charAt(1) == '0' && (digits.charAt(2) != '9' || digits.charAt(3) != '1')) {
                return false;
            }
            return matchesMobileCode(digits);
        }
        if (digits.charAt(0) == '+' && digits.charAt(1) == '9' && digits.charAt(2) == '1'
                || digits.charAt(0) == '0' && digits.charAt(1) == '0' && digits.charAt(2) == '9' && digits.charAt(3) == '1') {
            return matchesMobileCode(digits);
        }
        return false;
    }

    /**
     * Stores a merge action [master, slave, action id, optional row id] for processPendingMerge to
     * replay. A stored earlier action is replayed and cleared first, so at most one is pending.
     * Returns the action id.
     */
    public int saveMergeAction(ArrayList<Object> action) {
        if (AppPreferences.getInt("KEY_MERGE_ACTION_ID", 0) > 0) {
            processPendingMerge();
        }
        String masterId = (String) action.get(0);
        String slaveId = (String) action.get(1);
        int actionId = (Integer) action.get(2);
        if (masterId != null) {
            AppPreferences.putString("KEY_MERGE_MASTER_CONTACT", masterId);
        }
        if (slaveId != null) {
            AppPreferences.putString("KEY_MERGE_SLAVE_CONTACT", slaveId);
        }
        AppPreferences.putInt("KEY_MERGE_ACTION_ID", actionId);
        if (action.size() > 3) {
            AppPreferences.putInt("KEY_DELETE_CONTACT_ROW_ID", ((Integer) action.get(3)).intValue());
        }
        return actionId;
    }

    /**
     * Re-imports a native contact inside one transaction and returns the resulting main id, or the
     * given id unchanged when the phonebook has no such contact. Before setup 104 the cache swaps
     * the ids; later it reloads as a whole.
     */
    public String reimportContact(String contactId) {
        HashMap<String, String> accountMap = new HashMap<String, String>(0);
        IdHelper.getDatabase().beginTransactionSafely();
        mapAccountKeys(ContactStore.getInstance().getAllSources(), accountMap);
        Publication contactDetails = ContactSyncer.getInstance().loadNativeContact(contactId);
        if (contactDetails == null) {
            Utilities.log(5, "ctcid " + contactId + " is null in phonebook");
            IdHelper.getDatabase().commitTransaction();
            return contactId;
        }
        String mainId = mergeAndSaveContact(contactDetails, accountMap, null, 0, null);
        IdHelper.getDatabase().commitTransaction();
        if (AppPreferences.getSystemSetup() < 104) {
            ContactCache.getInstance().removeContact(contactId);
            ContactCache.getInstance().addContact(mainId);
        } else {
            ContactCache.getInstance().updateCache();
        }
        return mainId;
    }

    /**
     * Saves the network's sync status with the flag, then reloads the network map and notifies
     * listeners.
     */
    public void updateNetworkState(MediaClip network, boolean flag) {
        ContactStore.getInstance().saveSyncStatus(network, flag);
        onNetworksChanged();
    }

    public void onNetworksChanged() {
        loadNetworks();
    }

    /**
     * True only when both versions are present and the given one is numerically greater; a missing
     * saved version gives false, and non-numeric text throws NumberFormatException.
     */
    public boolean isMobileCodeUpdateNeeded(String version) {
        String savedVersion = AppPreferences.getString("mobile_code_version_key");
        return !Utilities.isEmpty(savedVersion) && !Utilities.isEmpty(version)
                && Integer.valueOf(version).intValue() > Integer.valueOf(savedVersion).intValue();
    }

    public void disconnectAll() {
        FacebookImporter.getInstance().logOut();
        TwitterContacts.getInstance().logoutTwitter();
        GmailService.getInstance().revokeAllTokens();
    }

    public boolean isKnownTagUpdateNeeded(String version) {
        String savedVersion = AppPreferences.getString("known_tag_version_key");
        return !Utilities.isEmpty(savedVersion) && !Utilities.isEmpty(version)
                && Integer.valueOf(version).intValue() > Integer.valueOf(savedVersion).intValue();
    }

    public void remapDevice() {
        Utilities.log(5, "############ REMAP DEVICE START ###############");
        ContactStore.getInstance().isSyncPending();
        Utilities.log(5, "############ REMAP DEVICE END ###############");
    }

    public boolean isPrivacyPolicyUpdateNeeded(String version) {
        String savedVersion = AppPreferences.getString("privacy_policy_version_key");
        if (!Utilities.isEmpty(savedVersion) && !Utilities.isEmpty(version)
                && Integer.valueOf(version).intValue() > Integer.valueOf(savedVersion).intValue()) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the network map from the store, fetching each network's token, swaps it in under
     * networkLock, then notifies listeners outside the lock.
     */
    public void loadNetworks() {
        ArrayList<MediaClip> networks = ContactStore.getInstance().getAllSources();
        HashMap<String, MediaClip> idCache = new HashMap<String, MediaClip>(0);
        cacheContactsById(networks, idCache);
        synchronized (Utilities.networkLock) {
            contactCache = idCache;
        }
        if (listeners != null) {
            for (ReloadListener listener : listeners) {
                listener.onReload();
            }
        }
    }

    public boolean isTermsUpdateNeeded(String version) {
        String savedVersion = AppPreferences.getString("terms_and_condition_version_key");
        return !Utilities.isEmpty(savedVersion) && !Utilities.isEmpty(version)
                && Integer.valueOf(version).intValue() > Integer.valueOf(savedVersion).intValue();
    }

    /**
     * Refreshes the stored contact count on the cached type-1007 network and notifies listeners;
     * nothing happens when no such network is cached.
     */
    public void refreshNektNetworkCount() {
        String nektId = getNektAccountId();
        Map<String, MediaClip> cache = ContactSyncManager.getInstance().getContactCache();
        if (cache != null && nektId != null) {
            MediaClip network = cache.get(nektId);
            synchronized (Utilities.networkLock) {
                network.setRotation(ContactStore.getInstance().countContacts(nektId));
                cache.put(nektId, network);
            }
            if (listeners != null) {
                for (ReloadListener listener : listeners) {
                    listener.onReload();
                }
            }
        }
    }

    /**
     * Sends the self contact's photo to the profile when online. A photo that
     * shouldUpdateProfileImage rejects is left alone; when uploadProfilePhoto does not start an
     * upload, the photo is saved to the profile as it is.
     */
    public void updateSelfProfilePhoto() {
        if (!Utilities.isConnectedForSync()) {
            Utilities.log(5, ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
            return;
        }
        Utilities.log(5, "Self Contact ->  Profile table  -- PHOTO UPDATE ...  START");
        ContactItem self = ContactStore.getInstance().getOrCreateProfile();
        if (self != null) {
            Publication contactDetails = ContactStore.getInstance().buildContactDetails(self.getKey(), "ctcid");
            if (contactDetails == null) {
                return;
            }
            Credentials photo = contactDetails.getMetadata();
            if (photo != null && !shouldUpdateProfileImage(photo)) {
                Utilities.log(5, "No Need to change profile photo. It's already there.   END");
                return;
            }
            if (!uploadProfilePhoto(contactDetails) && contactDetails.getMetadata() != null) {
                ProfileDbManager.getInstance().upsertPhoto(contactDetails.getMetadata(), System.currentTimeMillis());
            }
        }
        Utilities.log(5, "Self Contact ->  Profile table  -- PHOTO UPDATE ...  END ");
    }

    /**
     * Writes the stored display name to the profile name table with caption 1 and as the default
     * user info, both timestamped now.
     */
    public void updateProfileName() {
        Utilities.log(5, "Update Name in profile Table... : Uninstall/Install ");
        Summary name = new Summary();
        name.setNote(SettingsDao.getInstance().getString("displayName"));
        name.setCaption("1");
        ProfileDbManager.getInstance().upsertName(name, System.currentTimeMillis());
        ProfileDbManager.getInstance().saveDefaultUserInfo(name.getNote(), System.currentTimeMillis());
    }

    /**
     * Builds the profile tables from the self contact. Its data is loaded, creating the profile
     * contact when the cached entry has no key, and its photo is uploaded or saved. A stored
     * display name is saved when none exists, the registered phone and e-mail are added and
     * applied, and the profile info row is rebuilt. Always returns 0.
     */
    public int importSelfContact() {
        Utilities.log(5, "Self contact importing to Profile table...     STARTED ");
        long currentTimeMillis = System.currentTimeMillis();
        ContactItem self = ContactCache.getInstance().getContactById(ContactStore.getInstance().findSelfContactId());
        Publication contactDetails;
        if (self != null) {
            ContactItem source = self.getKey() == null ? ContactStore.getInstance().getOrCreateProfile() : self;
            contactDetails = ContactStore.getInstance().buildContactDetails(source.getKey(), "ctcid");
            if (contactDetails == null) {
                contactDetails = new Publication();
            } else {
                if (contactDetails.getSections() != null) {
                    // The self contact's own phones and e-mails are dropped, so the profile
                    // receives only the registered phone and e-mail added below.
                    contactDetails.getSections().clear();
                }
                if (contactDetails.getCategories() != null) {
                    contactDetails.getCategories().clear();
                }
            }
            Credentials photo = contactDetails.getMetadata();
            if (photo != null) {
                if (!shouldUpdateProfileImage(photo)) {
                    Utilities.log(5, "No Need to change profile photo. It's already there.");
                } else if (!uploadProfilePhoto(contactDetails) && contactDetails.getMetadata() != null) {
                    ProfileDbManager.getInstance().upsertPhoto(contactDetails.getMetadata(), currentTimeMillis);
                }
            }
        } else {
            contactDetails = null;
        }
        String displayName = SettingsDao.getInstance().getString("displayName");
        if (!Utilities.isEmpty(displayName)) {
            Summary name = new Summary();
            name.setNote(displayName);
            ProfileDbManager.getInstance().saveNameIfAbsent(name);
        }
        if (contactDetails == null) {
            contactDetails = new Publication();
        }
        addPhoneIfMissing(contactDetails);
        addEmailIfMissing(contactDetails);
        if (contactDetails.getSections() != null && contactDetails.getSections().size() > 0) {
            ProfileDbManager.getInstance().applyPhoneChanges(contactDetails.getSections(), currentTimeMillis);
        }
        if (contactDetails.getCategories() != null && contactDetails.getCategories().size() > 0) {
            ProfileDbManager.getInstance().applyEmailChanges(contactDetails.getCategories(), currentTimeMillis);
        }
        Utilities.log(5, "Self contact importing to Profile table...    END ");
        ContactStore.getInstance().onProfileImported();
        updateProfileTable(currentTimeMillis);
        return 0;
    }

    /** Rewrites the contact's row with a new update time, so the next sync takes its change. */
    public void markContactDirty(String contactId) {
        refreshContactInfo(contactId, true);
    }

    /** A new raw contact in the backup account (registered or first Gmail account) to hold a contact; 1 when there is none. */
    public long getBackupAccountId() {
        String account = SettingsDao.getInstance().getString("backupAccount");
        if (Utilities.isEmpty(account)) {
            account = GmailService.getPrimaryAccountName();
        }
        if (Utilities.isEmpty(account)) {
            Utilities.log(5, "@@@ No backup account to hold the contact");
            return 1L;
        }
        return ContactSyncer.getInstance().addGoogleRawContact(account);
    }

    /**
     * Writes the registered e-mail row with the current time; the row is null when no e-mail is
     * stored.
     */
    public void saveProfileEmail() {
        Category email = buildEmailProfileData();
        ProfileDbManager.getInstance().writeEmail(email, System.currentTimeMillis());
    }

    /**
     * Adds the support contact under the backup account, or the device's primary account when none
     * is set; returns 1 when neither exists.
     */
    public long addSupportContact() {
        String account = SettingsDao.getInstance().getString("backupAccount");
        if (Utilities.isEmpty(account)) {
            account = GmailService.getPrimaryAccountName();
            if (Utilities.isEmpty(account)) {
                Utilities.log(5, "@@@ No email received to add contact - Rolo support contact add");
                return 1L;
            }
        }
        return ContactSyncer.getInstance().addSupportContact(account);
    }

    /**
     * Requires permission set 96 and a cached network whose alias is the user's e-mail.
     */
    public boolean canStartPhotoSetService() {
        if (!PermissionManager.getInstance().hasPermissionsFor(96)) {
            Utilities.log(5, "canStartPhotoSetService --> Contact permission denied: We can't start photo upload service");
            return false;
        }
        return !Utilities.isEmpty(getUserEmailNetworkId());
    }

    /**
     * Scans the network map for the first network whose alias equals the stored userEmail exactly;
     * null when none matches.
     */
    public String getUserEmailNetworkId() {
        Map<String, MediaClip> cache = ContactSyncManager.getInstance().getContactCache();
        String userEmail = AppPreferences.getString("userEmail");
        for (String networkId : cache.keySet()) {
            if (cache.get(networkId).getArtist().equals(userEmail)) {
                return networkId;
            }
        }
        return null;
    }

    /**
     * Reloads known tags in both branches; when the saved version is below 3 the read holds
     * knownTagsLock.
     */
    public void refreshKnownTags() {
        if (isKnownTagUpdateNeeded("3")) {
            Utilities.log(5, "Known tags update from bundle source");
            synchronized (Utilities.knownTagsLock) {
                readKnownTags();
            }
        } else {
            Utilities.log(5, "No need to update known tags from bundle");
            readKnownTags();
        }
    }

    /**
     * Reloads mobile codes in both branches; when the saved version is below 3 the read holds
     * fileLock.
     */
    public void refreshMobileCodes() {
        if (isMobileCodeUpdateNeeded("3")) {
            Utilities.log(5, "Mobile codes update from bundle source");
            synchronized (Utilities.fileLock) {
                readMobileCodes();
            }
        } else {
            readMobileCodes();
        }
    }

    /**
     * Copies the bundled policy when its file is missing; when the saved version is below 3 this
     * runs under fileLock.
     */
    public void refreshPrivacyPolicy() {
        if (isPrivacyPolicyUpdateNeeded("3")) {
            Utilities.log(5, "Privacy policy update from bundle source");
            synchronized (Utilities.fileLock) {
                loadPrivacyPolicy();
            }
        } else {
            loadPrivacyPolicy();
        }
    }

    /**
     * Copies the bundled terms when their file is missing; when the saved version is below 3 this
     * runs under fileLock.
     */
    public void refreshTerms() {
        if (isTermsUpdateNeeded("3")) {
            Utilities.log(5, "Terms and condition update from bundle source");
            synchronized (Utilities.fileLock) {
                loadTerms();
            }
        } else {
            loadTerms();
        }
    }

    public void refreshLegalDocs() {
        refreshPrivacyPolicy();
        refreshTerms();
    }

    public void clearDiagnosticsFlag() {
        if (AppPreferences.getBoolean("sendingDiagnosticsData")) {
            AppPreferences.remove("sendingDiagnosticsData");
        }
    }

    public void loadPrivacyPolicy() {
        updateBundledFile(R.raw.privacy_policy, "privacy_policy.html");
    }

    public void loadTerms() {
        updateBundledFile(R.raw.terms_and_conditions, "terms_and_conditions.html");
    }

    public void loadLegalDocs() {
        loadPrivacyPolicy();
        loadTerms();
    }

    /**
     * Reads both code files into a fresh set and swaps it into mobileCodes under fileLock, so
     * readers see either the old set or the complete new one. The refresh preference is removed
     * only when both files were read.
     */
    public HashSet<Integer> readMobileCodes() {
        HashSet<Integer> codes = new HashSet<Integer>();
        // non-short-circuit '&' so both code files are always loaded
        if (loadMobileCodes(R.raw.mobile_code_4_digit, "mobile_code_4_digit.csv", codes)
                & loadMobileCodes(R.raw.mobile_code_5_digit, "mobile_code_5_digit.csv", codes)) {
            AppPreferences.remove("is_mobile_code_need_to_refresh");
        }
        Utilities.log(5, "Ending : get mobile code........... : " + codes.size());
        synchronized (Utilities.fileLock) {
            mobileCodes = codes;
            return codes;
        }
    }

    /**
     * Reads the tag file into a fresh set, swaps it into knownTags under fileLock, and removes the
     * refresh preference after a successful read.
     */
    public HashSet<String> readKnownTags() {
        HashSet<String> tags = new HashSet<String>();
        if (loadKnownTags(R.raw.local_known_tags, "local_known_tags.csv", tags)) {
            AppPreferences.remove("is_known_tag_need_to_refresh");
        }
        Utilities.log(5, "Ending : get known tags............ : " + tags.size());
        synchronized (Utilities.fileLock) {
            knownTags = tags;
            return tags;
        }
    }
}
