/*
 * Keeps the signed-in user's own profile in the profile_data table and reads profiles back out of
 * it. Each profile field is one row, told apart by a numeric data_type, owned through nekt_id and
 * keyed by a generated pdid. Incoming ParsedProfileInfo objects pass through saveProfileInfo,
 * which sends each field list to its own find-then-insert-or-update helpers. Rows are never
 * removed here: a removal sets is_deleted to 2, and every reader skips such rows through
 * isDeleted. Each write stamps update_time, and the sync and notification queries select changed
 * rows by comparing update_time with a caller's time or with data16. The shared static state is
 * set up in getInstance, which must run before any write because the writers call
 * instance.generateUniqueId() and the static db.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FeatureFlags;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactHolder;
import com.velsalin.rolo.model.Attribute;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.ContactInfo;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.ConnUpdateHelper;
import com.velsalin.rolo.ui.support.AutoUpdateSettings;
import com.velsalin.rolo.ui.support.ProfileUpdateItem;
import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class ProfileDbManager {
    /**
     * Shared by every instance method. getInstance fills these lazily and retries any that are
     * still null on each call, so an install id that is missing on the first call is picked up by
     * a later one.
     */
    private static ContactDatabase db;
    private static ProfileDbManager instance;
    private static String uuidPrefix;

    /**
     * Gives the single shared manager. The null checks run every time, not only when the object is
     * first created, so db and uuidPrefix can still be set after instance already exists.
     */
    public static ProfileDbManager getInstance() {
        if (instance == null) {
            instance = new ProfileDbManager();
        }
        if (db == null) {
            db = ContactDatabase.getInstance();
        }
        if (uuidPrefix == null) {
            uuidPrefix = AppPreferences.getString2("installid");
        }
        return instance;
    }

    /**
     * Last millisecond value handed out by generateUniqueId, shared across all callers so that ids
     * stay strictly increasing within the process.
     */
    private static long lastIdTime;

    /**
     * Builds a pdid from the install-id prefix and a millisecond count that never repeats. If two
     * calls land in the same millisecond 1000, the first gets 1000 and the second is bumped to
     * 1001. A clock that moves backwards is also lifted to lastIdTime + 1. Only the counter update
     * is inside the class lock; the prefix concatenation happens outside it.
     */
    public String generateUniqueId() {
        long time = System.currentTimeMillis();
        synchronized (ProfileDbManager.class) {
            if (time <= lastIdTime) {
                time = lastIdTime + 1;
            }
            lastIdTime = time;
        }
        return uuidPrefix + time;
    }

    /**
     * Routes each Section by its order code: 1 updates the row in place, 3 marks it deleted, 2
     * inserts it or refreshes a changed number, and any other code is ignored. Rows are matched by
     * pdid held in getName, except in the insert path, which looks the row up through
     * queryProfileType129.
     */
    public void applyPhoneChanges(ArrayList<Section> phones, long updateTime) {
        Iterator<Section> it = phones.iterator();
        while (it.hasNext()) {
            Section email = it.next();
            if (email.getOrder() == 1) {
                updatePhone(email, false, updateTime);
            } else if (email.getOrder() == 3) {
                updatePhone(email, true, updateTime);
            } else if (email.getOrder() == 2) {
                insertOrUpdatePhone(email, updateTime);
            }
        }
    }

    /**
     * Looks up the first live data_type 129 row that matches the incoming Section. With no match a
     * new row is written. A match with the same identifier, compared case-insensitively, needs no
     * write. Otherwise the found row takes the new identifier and key, and updatePhone writes them
     * by the found row's pdid, so the existing row is reused instead of a second one being added.
     */
    private void insertOrUpdatePhone(Section email, long updateTime) {
        Section phone = null;
        if (email != null) {
            phone = findPhone(email);
        }
        if (phone == null) {
            writePhone(email, updateTime);
            Utilities.log(5, "Phone added to profile Table");
            return;
        } else if (email.getIdentifier().equalsIgnoreCase(phone.getIdentifier())) {
            Utilities.log(5, "*** No need to update the phone in profile table : already exists... " + Utilities.maskPhoneNumber(email.getIdentifier()));
            return;
        } else {
            phone.setIdentifier(email.getIdentifier());
            phone.setKey(email.getKey());
            updatePhone(phone, false, updateTime);
            return;
        }
    }

    /**
     * Inserts a data_type 129 row owned by the Section's heading. The raw identifier goes to data3
     * and its normalized form to data1, so later matching can use either column. is_default is
     * written only for a non-zero indent and data14 only for non-null content; otherwise those
     * columns keep the table's defaults.
     */
    public void writePhone(Section email, long updateTime) {
        if (Utilities.isEmpty2(email.getHeading())) {
            Utilities.log(5, "Can't write PHONE without user id : profile_data table");
            return;
        }
        ContentValues args = new ContentValues();
        // The id is generated before the empty-number check, so a rejected call still advances
        // lastIdTime.
        args.put("pdid", instance.generateUniqueId());
        String phoneId = email.getIdentifier();
        if (Utilities.isEmpty2(phoneId)) {
            Utilities.log(2, "Cann't update if phone no is empty");
            return;
        }
        args.put("data3", phoneId);
        args.put("data1", Utilities.normalizeNumber(phoneId));
        if (!Utilities.isEmpty2(email.getKey())) {
            args.put("data2", email.getKey());
        }
        args.put("update_time", Long.valueOf(updateTime));
        args.put("data_type", Integer.valueOf(129));
        if (email.getIndent() != 0) {
            args.put("is_default", Integer.valueOf(email.getIndent()));
        }
        if (email.getContent() != null) {
            args.put("data14", email.getContent());
        }
        args.put("nekt_id", email.getHeading());
        db.insertRow("profile_data", args);
    }

    /**
     * Writes by pdid (email.getName()). A delete only needs the pdid, which is why an empty number
     * is rejected only when isDeleted is false. A non-empty key is written to data2 in both modes,
     * and update_time is always bumped so the change is seen by the update_time filters.
     */
    public void updatePhone(Section email, boolean isDeleted, long updateTime) {
        ContentValues args = new ContentValues();
        if (!Utilities.isEmpty2(email.getKey())) {
            args.put("data2", email.getKey());
        }
        String phoneNum = email.getIdentifier();
        if (Utilities.isEmpty2(phoneNum) && !isDeleted) {
            Utilities.log(2, "Cann't update if phone no is empty");
            return;
        }
        if (isDeleted) {
            args.put("is_deleted", Integer.valueOf(2));
        } else {
            args.put("data3", phoneNum);
        }
        args.put("update_time", Long.valueOf(updateTime));
        db.updateProfileStatus(args, email.getName());
    }

    /**
     * Maps a profile_data row onto a Section: pdid goes to name, data3 to identifier, data2 to
     * key, data14 to content and nekt_id to heading. updatePhone and updatePhone's callers rely on
     * getName carrying the pdid.
     */
    private Section cursorToPhone(Cursor curPhone) {
        Section phone = new Section();
        phone.setName(curPhone.getString(curPhone.getColumnIndex("pdid")));
        phone.setIdentifier(curPhone.getString(curPhone.getColumnIndex("data3")));
        phone.setKey(curPhone.getString(curPhone.getColumnIndex("data2")));
        phone.setContent(curPhone.getString(curPhone.getColumnIndex("data14")));
        phone.setHeading(curPhone.getString(curPhone.getColumnIndex("nekt_id")));
        return phone;
    }

    /**
     * Returns the first row from queryProfileType129 that isDeleted does not reject, or null when
     * the query fails or only deleted rows match. The cursor is closed here on both the found and
     * the not-found paths.
     */
    private Section findPhone(Section email) {
        Cursor curPhone = db.queryProfileType129(email);
        Section phone = null;
        if (curPhone == null) {
            return null;
        }
        while (curPhone.moveToNext()) {
            if (!isDeleted(curPhone)) {
                phone = cursorToPhone(curPhone);
                break;
            }
        }
        curPhone.close();
        return phone;
    }

    /**
     * Reads the user id from preferences and turns an empty value into null, so callers only have
     * to check for null.
     */
    public String getUserId() {
        String uid = AppPreferences.getString2("userid");
        if (!Utilities.isEmpty2(uid)) {
            return uid;
        }
        return null;
    }

    /**
     * Returns the note of the current name row, or null when there is no live name row.
     */
    public String getUserName() {
        Summary header = findName();
        String username = null;
        if (header != null) {
            username = header.getNote();
        }
        return username;
    }

    /**
     * Finds the first live data_type 127 row for the current user id. The id may be null, and it
     * is passed to the query as it is.
     */
    public Summary findName() {
        String nektId = getUserId();
        Cursor curName = db.queryProfileType127(nektId);
        Summary name = null;
        if (curName == null) {
            return null;
        }
        while (curName.moveToNext()) {
            if (!isDeleted(curName)) {
                name = cursorToName(curName);
                break;
            }
        }
        curName.close();
        return name;
    }

    /**
     * Prefers the KEY_MY_UID preference and falls back to Utilities.getUserId() when that is
     * empty, unlike getUserId, which returns null in that case.
     */
    public String getMyUid() {
        String uid = AppPreferences.getString2("KEY_MY_UID");
        if (!Utilities.isEmpty2(uid)) {
            return uid;
        }
        return Utilities.getUserId();
    }

    /**
     * Inserts a data_type 127 row for the current user, with the note in data1 and the caption in
     * data14. It does nothing without a user id or with an empty note, so saveNameIfAbsent can
     * call it with an empty name without creating a row.
     */
    public void writeName(Summary headerName, long timeStamp) {
        String nektId = getUserId();
        if (Utilities.isEmpty2(nektId)) {
            Utilities.log(5, "Can't write name without user id : profile_data table");
            return;
        }
        if (Utilities.isEmpty2(headerName.getNote())) {
            Utilities.log(5, " Cann't write empty name : profile name Insert");
            return;
        }
        ContentValues args = new ContentValues();
        args.put("pdid", instance.generateUniqueId());
        args.put("data1", headerName.getNote());
        args.put("update_time", Long.valueOf(timeStamp));
        args.put("data_type", Integer.valueOf(127));
        if (headerName.getCaption() != null) {
            args.put("data14", headerName.getCaption());
        }
        args.put("nekt_id", nektId);
        db.insertRow("profile_data", args);
    }

    /**
     * Needs the row's pdid in getName, which cursorToName fills. data1 is always written, even
     * when the note is null, while data14 is only written for a non-null caption.
     */
    public void updateName(Summary email, long updateTime) {
        if (email.getName() == null) {
            Utilities.log(5, "Cann't update without row id..");
            return;
        }
        ContentValues args = new ContentValues();
        args.put("data1", email.getNote());
        args.put("update_time", Long.valueOf(updateTime));
        if (email.getCaption() != null) {
            args.put("data14", email.getCaption());
        }
        db.updateProfileRow(args, email.getName());
    }

    /**
     * Writes only when there is no name row or its note is null; an existing non-null name is
     * never overwritten here, whatever its caption.
     */
    public void saveNameIfAbsent(Summary headerName) {
        Summary currName = findName();
        if (currName != null && currName.getNote() != null) {
            return;
        }
        upsertName(headerName, System.currentTimeMillis());
        Utilities.log(5, "Name added/Updated in profile table...");
    }

    /**
     * Inserts when no live name row exists; otherwise the caption decides whether to overwrite.
     * For example, a current caption "4" with an incoming caption "2" keeps the old name, an
     * incoming caption "5" replaces it, and a current caption "2" or null is replaced by anything.
     * The caption is copied along with the note, so the new row takes on the incoming source.
     */
    public void upsertName(Summary headerName, long updateTime) {
        Summary currName = findName();
        if (currName == null) {
            getInstance().writeName(headerName, updateTime);
            return;
        }
        Utilities.log(5, "Profile Name already exists..");
        // a name from a flagged source is only replaced by another flagged one
        if (currName.getCaption() == null || !isSourceFlagged(currName.getCaption()) || (headerName.getCaption() != null && isSourceFlagged(headerName.getCaption()))) {
            currName.setNote(headerName.getNote());
            currName.setCaption(headerName.getCaption());
            getInstance().updateName(currName, updateTime);
        } else {
            Utilities.log(5, "No need to update name.... ");
        }
    }

    /**
     * Maps a row onto a Summary: pdid goes to name, data1 to note and data14 to caption.
     */
    private Summary cursorToName(Cursor curName) {
        Summary name = new Summary();
        name.setName(curName.getString(curName.getColumnIndex("pdid")));
        name.setNote(curName.getString(curName.getColumnIndex("data1")));
        name.setCaption(curName.getString(curName.getColumnIndex("data14")));
        return name;
    }

    /**
     * Finds the first live data_type 140 row of the current user. saveDob and parseProfileInfo
     * read the same columns through cursorToDob.
     */
    public Attribute findDob() {
        String nektId = getUserId();
        Cursor curName = db.queryProfileType140(nektId);
        Attribute name = null;
        if (curName == null) {
            return null;
        }
        while (curName.moveToNext()) {
            if (!isDeleted(curName)) {
                name = cursorToDob(curName);
                break;
            }
        }
        curName.close();
        return name;
    }

    /**
     * The existence check comes first, so a missing row is always inserted, even when the weight
     * is 3. With a row present, weight 3 copies the incoming value and marks the row deleted. Any
     * other weight applies the same source rule as upsertName, using the value in data14: for
     * example a stored "1" is only replaced by an incoming "1", "4" or "5".
     */
    public void saveDob(Attribute dob, long updateTime) {
        Attribute dobObj = findDob();
        if (dobObj == null) {
            getInstance().writeDob(dob, updateTime);
            return;
        }
        boolean isUpdated = false;
        if (dob.getWeight() == 3) {
            dobObj.setValue(dob.getValue());
            // The pdid and code stay those of the stored row, so updateDob's non-empty code check
            // is made against the stored data1, not the incoming one.
            getInstance().updateDob(dobObj, true, updateTime);
            return;
        }
        Utilities.log(5, "Profile Dob already exists..");
        // a date from a flagged source is only replaced by another flagged one
        if (dobObj.getValue() == null || !isSourceFlagged(dobObj.getValue()) || (dob.getValue() != null && isSourceFlagged(dob.getValue()))) {
            isUpdated = true;
        }
        if (isUpdated) {
            dobObj.setCode(dob.getCode());
            dobObj.setValue(dob.getValue());
            getInstance().updateDob(dobObj, false, updateTime);
            return;
        }
        Utilities.log(5, "No need to update Dob...... ");
    }

    /**
     * Inserts a data_type 140 row with the code in data1 and the value in data14. It needs both a
     * user id and a non-empty code.
     */
    public void writeDob(Attribute dob, long updateTime) {
        String nektId = getUserId();
        if (Utilities.isEmpty2(nektId)) {
            Utilities.log(5, "Can't write DoB without user id : profile_data table");
            return;
        } else if (Utilities.isEmpty2(dob.getCode())) {
            Utilities.log(5, " Cann't write empty DOB : profile name Insert");
            return;
        } else {
            ContentValues args = new ContentValues();
            args.put("pdid", instance.generateUniqueId());
            args.put("data1", dob.getCode());
            args.put("update_time", Long.valueOf(updateTime));
            args.put("data_type", Integer.valueOf(140));
            if (dob.getValue() != null) {
                args.put("data14", dob.getValue());
            }
            args.put("nekt_id", nektId);
            db.insertRow("profile_data", args);
            return;
        }
    }

    /**
     * An empty code stops both updates and deletes. A delete still writes data14 when a value is
     * present, while data1 is only written for a non-deleted update. The row is chosen by the pdid
     * in getName.
     */
    public void updateDob(Attribute email, boolean isDeleted, long updateTime) {
        if (Utilities.isEmpty2(email.getCode())) {
            Utilities.log(5, " Cann't update empty DOB : profile name update");
            return;
        }
        ContentValues args = new ContentValues();
        if (isDeleted) {
            args.put("is_deleted", Integer.valueOf(2));
        } else {
            args.put("data1", email.getCode());
        }
        args.put("update_time", Long.valueOf(updateTime));
        if (email.getValue() != null) {
            args.put("data14", email.getValue());
        }
        db.updateProfileRecord(args, email.getName());
    }

    /**
     * Maps pdid to name, data1 to code and data14 to value.
     */
    private Attribute cursorToDob(Cursor curName) {
        Attribute name = new Attribute();
        name.setName(curName.getString(curName.getColumnIndex("pdid")));
        name.setCode(curName.getString(curName.getColumnIndex("data1")));
        name.setValue(curName.getString(curName.getColumnIndex("data14")));
        return name;
    }

    /**
     * Upserts the photo only when getRetries is non-zero, then always refreshes the account info.
     * Unlike saveProfileInfo, the upsert's result is not passed on, and the method returns 0.
     */
    public int savePhoto(ParsedProfileInfo newProfileInfo) {
        Credentials photoArr = newProfileInfo.getPhoto();
        if (photoArr != null && photoArr.getRetries() != 0) {
            upsertPhoto(photoArr, System.currentTimeMillis());
        }
        ContactStore.getInstance().syncAccountInfo();
        return 0;
    }

    /**
     * Applies a full profile with one shared timestamp so that every row written in this pass
     * carries the same update_time. It returns 1 for null input and passes on a non-zero photo
     * result, which stops the pass before the list fields and before syncAccountInfo. For each
     * list, every entry of the old profile is first sent through the delete path and the new
     * entries are applied afterwards. After the old rows are marked deleted, the find helpers skip
     * them, so a re-sent entry is matched against live rows only.
     */
    public int saveProfileInfo(ParsedProfileInfo newProfileInfo, ParsedProfileInfo oldProfileInfo) {
        if (newProfileInfo == null) {
            Utilities.log(5, "No profile info to update");
            return 1;
        }
        long updatedTime = System.currentTimeMillis();
        Summary header = newProfileInfo.getHeader();
        // A header whose ordinal is 0 is skipped entirely. Otherwise its note is also copied into
        // data1 of the user-info row through saveDefaultUserInfo.
        if (!(header == null || header.getOrdinal() == 0)) {
            upsertName(header, updatedTime);
            saveDefaultUserInfo(header.getNote(), updatedTime);
        }
        // The Attribute from getAddress is handled as the data_type 140 value; a weight of 0 means
        // it is left untouched.
        Attribute dob = newProfileInfo.getAddress();
        if (!(dob == null || dob.getWeight() == 0)) {
            saveDob(dob, updatedTime);
        }
        Credentials photoArr = newProfileInfo.getPhoto();
        if (photoArr != null && photoArr.getRetries() != 0) {
            int result = upsertPhoto(photoArr, updatedTime);
            if (result != 0) {
                return result;
            }
        }
        // The Section list from getEmails goes through the data_type 129 path, and the Category
        // list from getPhones below goes through the data_type 130 path.
        ArrayList<Section> phones = newProfileInfo.getEmails();
        if (!(oldProfileInfo == null || oldProfileInfo.getEmails() == null)) {
            deletePhones(oldProfileInfo.getEmails(), updatedTime);
        }
        if (!(phones == null || phones.size() <= 0)) {
            applyPhoneChanges(phones, updatedTime);
        }
        ArrayList<Category> emails = newProfileInfo.getPhones();
        if (!(oldProfileInfo == null || oldProfileInfo.getPhones() == null)) {
            deleteEmails(oldProfileInfo.getPhones(), updatedTime);
        }
        if (!(emails == null || emails.size() <= 0)) {
            applyEmailChanges(emails, updatedTime);
        }
        ArrayList<ContactDetail> detailsArr = newProfileInfo.getLinks();
        if (!(oldProfileInfo == null || oldProfileInfo.getLinks() == null)) {
            deleteCompanies(oldProfileInfo.getLinks(), updatedTime);
        }
        if (!(detailsArr == null || detailsArr.size() <= 0)) {
            processCompanies(detailsArr, updatedTime);
        }
        ArrayList<Identifier> identifiers = newProfileInfo.getEvents();
        if (!(oldProfileInfo == null || oldProfileInfo.getEvents() == null)) {
            deleteEducations(oldProfileInfo.getEvents(), updatedTime);
        }
        if (!(identifiers == null || identifiers.size() <= 0)) {
            processEducations(identifiers, updatedTime);
        }
        ArrayList<ContactEntry> entries = newProfileInfo.getGroups();
        if (!(oldProfileInfo == null || oldProfileInfo.getGroups() == null)) {
            deleteWebsites(oldProfileInfo.getGroups(), updatedTime);
        }
        if (!(entries == null || entries.size() <= 0)) {
            processWebsites(entries, updatedTime);
        }
        ArrayList<ContactRecord> records = newProfileInfo.getTags();
        if (!(oldProfileInfo == null || oldProfileInfo.getTags() == null)) {
            deleteAddresses(oldProfileInfo.getTags(), updatedTime);
        }
        if (!(records == null || records.size() <= 0)) {
            processAddresses(records, updatedTime);
        }
        ContactStore.getInstance().syncAccountInfo();
        return 0;
    }

    /**
     * Marks each Section's row deleted by its pdid, whatever its order code.
     */
    public void deletePhones(ArrayList<Section> phones, long updateTime) {
        Iterator<Section> it = phones.iterator();
        while (it.hasNext()) {
            updatePhone(it.next(), true, updateTime);
        }
    }

    /**
     * Each entry goes through insertOrUpdateCompany with the delete flag, so a live row matched by
     * queryProfileType133 gets is_deleted set to 2.
     */
    private void deleteCompanies(ArrayList<ContactDetail> detailsArr, long updateTime) {
        Iterator<ContactDetail> it = detailsArr.iterator();
        while (it.hasNext()) {
            insertOrUpdateCompany(it.next(), true, updateTime);
        }
    }

    private void deleteAddresses(ArrayList<ContactRecord> addresses, long updatedTime) {
        Iterator<ContactRecord> it = addresses.iterator();
        while (it.hasNext()) {
            insertOrUpdateAddress(it.next(), true, updatedTime);
        }
    }

    private void deleteEducations(ArrayList<Identifier> identifiers, long updateTime) {
        Iterator<Identifier> it = identifiers.iterator();
        while (it.hasNext()) {
            insertOrUpdateEducation(it.next(), true, updateTime);
        }
    }

    private void deleteEmails(ArrayList<Category> mails, long updateTime) {
        Iterator<Category> it = mails.iterator();
        while (it.hasNext()) {
            this.updateEmail(it.next(), true, updateTime);
        }
    }

    private void deleteWebsites(ArrayList<ContactEntry> website, long updateTime) {
        Iterator<ContactEntry> it = website.iterator();
        while (it.hasNext()) {
            insertOrUpdateWebsite(it.next(), true, updateTime);
        }
    }

    /**
     * Sort order 1 or 2 inserts or updates the row, 3 sends it through the same helper with the
     * delete flag, and any other value is ignored. processCompanies, processEducations and
     * processWebsites follow the same scheme using rank, index and count.
     */
    private void processAddresses(ArrayList<ContactRecord> addresses, long updatedTime) {
        Iterator<ContactRecord> it = addresses.iterator();
        while (it.hasNext()) {
            ContactRecord address = it.next();
            if (address.getSortOrder() == 1 || address.getSortOrder() == 2) {
                insertOrUpdateAddress(address, false, updatedTime);
            } else if (address.getSortOrder() == 3) {
                insertOrUpdateAddress(address, true, updatedTime);
            }
        }
    }

    private void processCompanies(ArrayList<ContactDetail> detailsArr, long updateTime) {
        Iterator<ContactDetail> it = detailsArr.iterator();
        while (it.hasNext()) {
            ContactDetail details = it.next();
            if (details.getRank() == 1 || details.getRank() == 2) {
                insertOrUpdateCompany(details, false, updateTime);
            } else if (details.getRank() == 3) {
                insertOrUpdateCompany(details, true, updateTime);
            }
        }
    }

    private void processEducations(ArrayList<Identifier> identifiers, long updateTime) {
        Iterator<Identifier> it = identifiers.iterator();
        while (it.hasNext()) {
            Identifier identifier = it.next();
            if (identifier.getIndex() == 1 || identifier.getIndex() == 2) {
                insertOrUpdateEducation(identifier, false, updateTime);
            } else if (identifier.getIndex() == 3) {
                insertOrUpdateEducation(identifier, true, updateTime);
            }
        }
    }

    private void processWebsites(ArrayList<ContactEntry> website, long updateTime) {
        Iterator<ContactEntry> it = website.iterator();
        while (it.hasNext()) {
            ContactEntry entry = it.next();
            if (entry.getCount() == 1 || entry.getCount() == 2) {
                insertOrUpdateWebsite(entry, false, updateTime);
            } else if (entry.getCount() == 3) {
                insertOrUpdateWebsite(entry, true, updateTime);
            }
        }
    }

    /**
     * Turns every live row of one cursor into a single ParsedProfileInfo and closes the cursor, so
     * callers must not use it afterwards. Single-valued types such as 127, 128, 140 and 125 are
     * set, and a later row of the same type replaces an earlier one; list types are appended. Only
     * rows of a handled type count toward rowCount, affect the enabled flag or affect the
     * timestamp. With isSelf the object is cached as the current user even when no row counted,
     * while the caller then receives null.
     */
    public ParsedProfileInfo parseProfileInfo(Cursor curProfileTable, boolean isSelf) {
        ParsedProfileInfo contactInfo = new ParsedProfileInfo();
        int rowCount = 0;
        while (curProfileTable.moveToNext()) {
            if (!isDeleted(curProfileTable)) {
                int type = curProfileTable.getInt(curProfileTable.getColumnIndex("data_type"));
                switch (type) {
                    case 127:
                        contactInfo.setHeader(cursorToName(curProfileTable));
                        break;
                    case 128:
                        contactInfo.setPhoto(cursorToPhoto(curProfileTable));
                        break;
                    case 129:
                        contactInfo.addEmail(cursorToPhone(curProfileTable));
                        break;
                    case 130:
                        contactInfo.addPhone(cursorToEmail(curProfileTable));
                        break;
                    case 131:
                        contactInfo.addTag(cursorToAddress(curProfileTable));
                        break;
                    case 133:
                        contactInfo.addLink(cursorToCompany(curProfileTable));
                        break;
                    case 135:
                        contactInfo.addEvent(cursorToEducation(curProfileTable));
                        break;
                    case 136:
                        contactInfo.addGroup(cursorToWebsite(curProfileTable));
                        break;
                    case 140:
                        contactInfo.setAddress(cursorToDob(curProfileTable));
                        break;
                    case 125:
                        contactInfo.setContact(cursorToUserInfo(curProfileTable));
                        break;
                    // rows of these types are not counted as profile rows
                    case 143:
                    case 149:
                    case 151:
                        // The continue skips the counting, staleness and timestamp steps below for
                        // these types and for unknown types.
                        continue;
                    default:
                        logDebug("---> parseProfileInfoFromCursor: detected unknown type: " + type + " .. skipping row <---");
                        continue;
                }
                rowCount++;
                // One stale row is enough to disable the whole object; later fresh rows do not
                // enable it again.
                if (isStaleRow(curProfileTable)) {
                    contactInfo.setEnabled(false);
                }
                // Keeps the newest update_time seen. For example, rows at 300, 900 and 500 leave
                // 900, because setTimestamp runs when the getUpdatedTime value is still null or
                // smaller.
                Long timestamp = Long.valueOf(curProfileTable.getLong(curProfileTable.getColumnIndex("update_time")));
                if (contactInfo.getUpdatedTime() == null || timestamp.longValue() > contactInfo.getUpdatedTime().longValue()) {
                    contactInfo.setTimestamp(timestamp);
                }
            }
        }
        curProfileTable.close();
        if (isSelf) {
            ContactCache.getInstance().setCurrentUser(contactInfo);
        }
        if (rowCount <= 0) {
            return null;
        }
        return contactInfo;
    }

    // true when data16 is empty or older than update_time
    private boolean isStaleRow(Cursor curName) {
        // data16 holds a millisecond value as text. For example, data16 "1000" with update_time
        // 1500 gives true, "2000" gives false, and an empty value gives true.
        // buildUpdateTimeFilter applies the same test in SQL when it has no time.
        String freshness = curName.getString(curName.getColumnIndex("data16"));
        if (Utilities.isEmpty2(freshness)) {
            return true;
        }
        if (Long.valueOf(curName.getLong(curName.getColumnIndex("update_time"))).longValue() > Long.parseLong(freshness)) {
            return true;
        }
        return false;
    }

    /**
     * Only the exact strings "1", "4" and "5" count (case is ignored); null and every other value
     * give false. upsertName, saveDob and upsertPhoto use this to decide whether a stored value
     * may be overwritten.
     */
    private boolean isSourceFlagged(String value) {
        if (value == null) {
            return false;
        }
        if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("4") || value.equalsIgnoreCase("5")) {
            return true;
        }
        return false;
    }

    /**
     * Keeps only rows whose is_deleted is 1, so rows marked 2 by the delete paths are left out.
     */
    private String deletedFilter() {
        return " (is_deleted = 1) ";
    }

    private String phoneTypeFilter() {
        // Selects data_type 129 rows, leaving out those whose data14 equals 2; a null data14 is
        // kept by the explicit IS NULL test.
        return " (data_type = 129 AND  ( data14 IS NULL  OR data14 != 2 ) ) ";
    }

    private String additionalTypesFilter() {
        // Leaves out the user-info, name and data_type 149 and 151 rows, plus any row whose data14
        // is 2, so only the remaining field rows reach getUpdatedRowsForNekt.
        return " (data_type != 125 AND data_type != 149 AND data_type != 151 AND data_type != 127 AND  ( data14 IS NULL  OR data14 != 2 ) ) ";
    }

    /**
     * A null cursor counts as not deleted. Only the value 2 marks a row deleted; every other value
     * passes.
     */
    public boolean isDeleted(Cursor c) {
        return c != null && c.getInt(c.getColumnIndex("is_deleted")) == 2;
    }

    /**
     * Returns -1 without a user id, otherwise the result of insertRow. An empty question text is
     * only logged and is still inserted. The data_type 143 rows written here are skipped by
     * parseProfileInfo.
     */
    public long addQuestion(ContactHolder question) {
        String nektId = getUserId();
        if (Utilities.isEmpty2(nektId)) {
            logDebug("addQn: panic: null UUID");
            return -1;
        }
        if (Utilities.isEmpty2(question.getName())) {
            logDebug("addQn: adding qn with NULL text");
        }
        ContentValues args = new ContentValues();
        args.put("pdid", instance.generateUniqueId());
        args.put("data1", question.getName());
        args.put("update_time", Long.valueOf(System.currentTimeMillis()));
        args.put("data_type", String.valueOf(143));
        args.put("nekt_id", nektId);
        return db.insertRow("profile_data", args);
    }

    /**
     * Both variants go through updateProfileByNektId. The checked one passes the negation of
     * shouldOverwriteUserValues as the last argument, so true there becomes false here.
     */
    public int insertRow(String name, ContentValues args) {
        return db.updateProfileByNektId(name, args, false);
    }

    public int insertRowChecked(String name, ContentValues args, boolean shouldOverwriteUserValues) {
        return db.updateProfileByNektId(name, args, !shouldOverwriteUserValues);
    }

    /**
     * Builds the filter by string concatenation from the given time and deletedFilter. The
     * returned cursor is open and belongs to the caller, who must close it, as getPhotoUpdatesFor
     * does.
     */
    public Cursor getPhotoUpdateRows(long timeStamp) {
        String filter = " WHERE data_type = 128 AND update_time > " + timeStamp + " AND " + deletedFilter();
        Cursor cur = db.queryProfilesWhere(filter);
        if (cur == null) {
            logDebug("query failed");
            return null;
        }
        logDebug(String.format("getPhotoUpdateRows : (%s) since : %s", new Object[]{cur.getCount() == 0 ? "no updates" : cur.getCount() + " rows", Long.valueOf(timeStamp)}));
        return cur;
    }

    /**
     * Oldest changes come first. An empty result is closed and turned into null, so null means
     * either that the query failed or that there is nothing to send. A non-null cursor must be
     * closed by the caller.
     */
    public Cursor getUpdatedPhoneRows(Long lastUpdateTime, boolean isSyncRequired) {
        String filter = " WHERE " + buildUpdateTimeFilter(lastUpdateTime) + " AND " + phoneTypeFilter();
        Cursor curPD = db.queryProfileData(filter, " ORDER BY update_time ASC ");
        if (curPD == null) {
            logDebug("getUpdatedPhoneRows: query failed with filter: " + filter);
            return null;
        }
        if (curPD.getCount() == 0) {
            logDebug("getUpdatedPhoneRows: no updates");
            curPD.close();
            curPD = null;
        }
        return curPD;
    }

    /**
     * Returns null for an empty id or a failed query. Unlike getUpdatedPhoneRows, an empty cursor
     * is returned open rather than closed, so the caller must close every non-null result. Rows
     * come newest first.
     */
    public Cursor getUpdatedRowsForNekt(String _nektId, Long lastUpdated) {
        if (Utilities.isEmpty2(_nektId)) {
            return null;
        }
        String filter = " WHERE " + nektIdFilter(_nektId) + " AND " + buildUpdateTimeFilter(lastUpdated) + " AND " + deletedFilter() + " AND " + additionalTypesFilter();
        Cursor curPD = db.queryProfileData(filter, " ORDER BY update_time DESC ");
        if (curPD == null) {
            logDebug("query failed with filter: " + filter + " ORDER BY update_time DESC ");
            return null;
        }
        String c = curPD.getCount() == 0 ? "no updates" : curPD.getCount() + " rows";
        // Only builds the text c from the count and the time; c is not logged or returned.
        if (lastUpdated != null) {
            c = "connected (" + Utilities.formatTimeShort(lastUpdated.longValue()) + ")";
        }
        return curPD;
    }

    /**
     * With a time of 5000 the clause is " (update_time > 5000) ". With null it selects rows that
     * were never marked with data16 or that changed after it, matching isStaleRow.
     */
    private String buildUpdateTimeFilter(Long lastUpdated) {
        if (lastUpdated != null) {
            return " (update_time > " + lastUpdated + ") ";
        }
        return " (data16 IS NULL  OR update_time > data16) ";
    }

    /**
     * Returns the first live data_type 128 row for the given id. The break leaves the loop at the
     * first live row, and the else branch ends it when the cursor is exhausted, so the cursor is
     * closed on every path after the null check.
     */
    public Credentials findPhoto(String nektId) {
        Cursor curPhoto = db.queryProfileType128(nektId);
        Credentials photo = null;
        if (curPhoto == null) {
            return null;
        }
        while (true) {
            if (curPhoto.moveToNext()) {
                if (!isDeleted(curPhoto)) {
                    photo = cursorToPhoto(curPhoto);
                    break;
                }
            } else {
                break;
            }
        }
        curPhoto.close();
        return photo;
    }

    public Credentials findCurrentPhoto() {
        return findPhoto(getUserId());
    }

    /**
     * Loads every row for one id through parseProfileInfo; isAsterisked is passed on as isSelf, so
     * true also replaces the cached current user.
     */
    public ParsedProfileInfo loadProfileInfo(String _nektId, boolean isAsterisked) {
        Cursor curProfileTable = db.queryProfileByNektId(_nektId);
        if (curProfileTable != null) {
            return parseProfileInfo(curProfileTable, isAsterisked);
        }
        return null;
    }

    /** The first email address of the user's own profile, or null. */
    public String getUserEmail() {
        // Uses the Category list from getPhones, which holds the data_type 130 rows, and returns
        // the first non-empty title in list order.
        ParsedProfileInfo me = getCachedProfile();
        if (me == null || me.getPhones() == null)
            return null;
        for (Category email : me.getPhones()) {
            if (!Utilities.isEmpty2(email.getTitle()))
                return email.getTitle();
        }
        return null;
    }

    /**
     * Reads the cache field directly. On a miss, loadProfile parses with isSelf true, which also
     * fills the cache for later calls, even if null is returned for an empty profile.
     */
    public ParsedProfileInfo getCachedProfile() {
        ParsedProfileInfo profile = ContactCache.getInstance().currentUser;
        if (profile == null) {
            profile = loadProfile();
        }
        return profile;
    }

    public ParsedProfileInfo loadProfile() {
        Cursor curProfileTable = db.queryProfileByNektId(getUserId());
        if (curProfileTable != null) {
            return parseProfileInfo(curProfileTable, true);
        }
        return null;
    }

    /**
     * Keeps only photo rows whose nekt_id is in tokens and tags each with that id. tokens must not
     * be null. Both a failed query and an empty match give null rather than an empty list, and the
     * cursor is closed here.
     */
    public ArrayList<Credentials> getPhotoUpdatesFor(long timeInMillis, Set<String> tokens) {
        Cursor curPhotos = getPhotoUpdateRows(timeInMillis);
        if (curPhotos == null) {
            return null;
        }
        ArrayList<Credentials> photoUpdates = new ArrayList<>();
        while (curPhotos.moveToNext()) {
            String token = curPhotos.getString(curPhotos.getColumnIndex("nekt_id"));
            if (tokens.contains(token)) {
                Credentials photo = cursorToPhoto(curPhotos);
                photo.setToken(token);
                photoUpdates.add(photo);
            }
        }
        curPhotos.close();
        return photoUpdates.size() > 0 ? photoUpdates : null;
    }

    /**
     * Parses the single row the cursor points at without moving it or checking isDeleted. Types
     * 127 and 125, like every unhandled type, give null. The data_type is kept through setFormat
     * so that callers know which single field the object carries.
     */
    public ParsedProfileInfo parseProfileRow(Cursor curProfileTable) {
        ParsedProfileInfo contactInfo = new ParsedProfileInfo();
        contactInfo.setProfileId(curProfileTable.getString(curProfileTable.getColumnIndex("nekt_id")));
        contactInfo.setTimestamp(Long.valueOf(curProfileTable.getLong(curProfileTable.getColumnIndex("update_time"))));
        int dataType = curProfileTable.getInt(curProfileTable.getColumnIndex("data_type"));
        contactInfo.setFormat(dataType);
        switch (dataType) {
            case 128:
                contactInfo.setPhoto(cursorToPhoto(curProfileTable));
                break;
            case 129:
                contactInfo.addEmail(cursorToPhone(curProfileTable));
                break;
            case 130:
                contactInfo.addPhone(cursorToEmail(curProfileTable));
                break;
            case 131:
                contactInfo.addTag(cursorToAddress(curProfileTable));
                break;
            case 133:
                contactInfo.addLink(cursorToCompany(curProfileTable));
                break;
            case 135:
                contactInfo.addEvent(cursorToEducation(curProfileTable));
                break;
            case 136:
                contactInfo.addGroup(cursorToWebsite(curProfileTable));
                break;
            case 140:
                contactInfo.setAddress(cursorToDob(curProfileTable));
                break;
            default:
                return null;
        }
        if (isStaleRow(curProfileTable)) {
            contactInfo.setEnabled(false);
        }
        return contactInfo;
    }

    /**
     * Unlike parseProfileRow, deleted rows are returned too, flagged through setHidden, so a
     * consumer of getUpdatedPhoneRows can send removals as well as changes.
     */
    public ParsedProfileInfo parsePhoneRow(Cursor curProfileTable) {
        if (curProfileTable.getInt(curProfileTable.getColumnIndex("data_type")) != 129) {
            return null;
        }
        ParsedProfileInfo contactInfo = new ParsedProfileInfo();
        contactInfo.setProfileId(curProfileTable.getString(curProfileTable.getColumnIndex("nekt_id")));
        contactInfo.setTimestamp(Long.valueOf(curProfileTable.getLong(curProfileTable.getColumnIndex("update_time"))));
        contactInfo.addEmail(cursorToPhone(curProfileTable));
        contactInfo.setHidden(isDeleted(curProfileTable));
        return contactInfo;
    }

    /**
     * Maps pdid to userName, data1 to region, data2 to password, data3 to realm and data14 to
     * host, and reads update_time as the version. updatePhotoRow and updatePhotoAlias find the row
     * again through getUserName.
     */
    private Credentials cursorToPhoto(Cursor curPhotos) {
        Credentials photo = new Credentials();
        photo.setUserName(curPhotos.getString(curPhotos.getColumnIndex("pdid")));
        photo.setRegion(curPhotos.getString(curPhotos.getColumnIndex("data1")));
        photo.setPassword(curPhotos.getString(curPhotos.getColumnIndex("data2")));
        photo.setRealm(curPhotos.getString(curPhotos.getColumnIndex("data3")));
        photo.setHost(curPhotos.getString(curPhotos.getColumnIndex("data14")));
        photo.setVersion(curPhotos.getLong(curPhotos.getColumnIndex("update_time")));
        return photo;
    }

    /**
     * Inserts a data_type 128 row owned by the current user id; data1 to data3 are written even
     * when null, and data14 only when the host is set.
     */
    public void writePhoto(Credentials photo, long updateTime) {
        String nektId = getUserId();
        if (Utilities.isEmpty2(nektId)) {
            Utilities.log(5, "Can't write PHOTO without user id : profile_data table");
            return;
        }
        ContentValues args = new ContentValues();
        args.put("pdid", instance.generateUniqueId());
        args.put("data1", photo.getRegion());
        args.put("data2", photo.getPassword());
        args.put("data3", photo.getRealm());
        args.put("update_time", Long.valueOf(updateTime));
        args.put("data_type", Integer.valueOf(128));
        if (photo.getHost() != null) {
            args.put("data14", photo.getHost());
        }
        args.put("nekt_id", nektId);
        db.insertRow("profile_data", args);
    }

    /**
     * Only columns that are set are written, except data2, which is explicitly nulled when the
     * password is null. data3 is never changed here, and the row is found by the pdid in
     * getUserName.
     */
    public void updatePhotoRow(Credentials aPhoto, long updateTime) {
        if (aPhoto == null) {
            return;
        }
        ContentValues args = new ContentValues();
        args.put("update_time", Long.valueOf(updateTime));
        if (aPhoto.getRegion() != null) {
            args.put("data1", aPhoto.getRegion());
        }
        if (aPhoto.getPassword() != null) {
            args.put("data2", aPhoto.getPassword());
        } else {
            args.putNull("data2");
        }
        if (aPhoto.getHost() != null) {
            args.put("data14", aPhoto.getHost());
        }
        db.updateProfileByPdidSafe(args, aPhoto.getUserName());
    }

    /**
     * Nulls the column named by the second argument when the first argument is non-empty. For
     * example, ("abc", "data1", args) puts data1 = NULL, while ("", "data1", args) adds nothing.
     * The update helpers pass the stored value first, so an incoming empty field clears a column
     * only when the stored row had a value.
     */
    private static void putNullIfEmpty(String column, String value, ContentValues args) {
        if (!Utilities.isEmpty2(column)) {
            args.putNull(value);
        }
    }

    /**
     * Doubles each double quote so that the id stays inside one quoted SQL literal: an id of a"b
     * becomes nekt_id = "a""b".
     */
    private String nektIdFilter(String _nektId) {
        return " nekt_id = \"" + _nektId.replace("\"", "\"\"") + "\"";
    }

    /**
     * Needs the owning id in getHeading and the address in getTitle. is_default is set to 1
     * whenever getName is non-empty, and the slug goes to data14 under data_type 130.
     */
    public void writeEmail(Category email, long updateTime) {
        if (Utilities.isEmpty2(email.getHeading())) {
            Utilities.log(5, "Can't write EMAIL without user id : profile_data table");
        } else if (Utilities.isEmpty2(email.getTitle())) {
            Utilities.log(5, "Can't write EMAIL without EMAIL ID : profile_data table");
        } else {
            ContentValues args = new ContentValues();
            args.put("pdid", instance.generateUniqueId());
            args.put("data1", email.getTitle());
            if (!Utilities.isEmpty2(email.getCode())) {
                args.put("data2", email.getCode());
            }
            if (!Utilities.isEmpty2(email.getName())) {
                args.put("is_default", Integer.valueOf(1));
            }
            args.put("update_time", Long.valueOf(updateTime));
            args.put("data_type", Integer.valueOf(130));
            if (email.getSlug() != null) {
                args.put("data14", email.getSlug());
            }
            args.put("nekt_id", email.getHeading());
            db.insertRow("profile_data", args);
        }
    }

    /**
     * Finds the row by the pdid in getKey, which cursorToEmail fills. A non-empty code is written
     * to data2 in both modes; data1 is written only when the row is not being deleted.
     */
    public void updateEmail(Category email, boolean isDeleted, long updateTime) {
        ContentValues args = new ContentValues();
        if (!Utilities.isEmpty2(email.getCode())) {
            args.put("data2", email.getCode());
        }
        if (isDeleted) {
            args.put("is_deleted", Integer.valueOf(2));
        } else {
            args.put("data1", email.getTitle());
        }
        args.put("update_time", Long.valueOf(updateTime));
        db.updateProfileRecordByPdid(args, email.getKey());
    }

    /**
     * Maps pdid to key, data1 to title, data2 to code, data14 to slug and nekt_id to heading.
     */
    private Category cursorToEmail(Cursor curEmail) {
        Category email = new Category();
        email.setKey(curEmail.getString(curEmail.getColumnIndex("pdid")));
        email.setTitle(curEmail.getString(curEmail.getColumnIndex("data1")));
        email.setCode(curEmail.getString(curEmail.getColumnIndex("data2")));
        email.setSlug(curEmail.getString(curEmail.getColumnIndex("data14")));
        email.setHeading(curEmail.getString(curEmail.getColumnIndex("nekt_id")));
        return email;
    }

    /**
     * Returns the first live row from queryProfileType130, closing the cursor once the query has
     * succeeded.
     */
    private Category findEmail(Category email) {
        Cursor curEmail = db.queryProfileType130(email);
        Category phone = null;
        if (curEmail == null) {
            return null;
        }
        while (curEmail.moveToNext()) {
            if (!isDeleted(curEmail)) {
                phone = cursorToEmail(curEmail);
                break;
            }
        }
        curEmail.close();
        return phone;
    }

    /**
     * Only ever inserts: an existing live row is left as it is even if its code differs, unlike
     * the phone path, which rewrites a changed identifier.
     */
    private void insertEmailIfAbsent(Category email, long updateTime) {
        Category currEmail = null;
        if (email != null) {
            currEmail = findEmail(email);
        }
        if (currEmail == null) {
            writeEmail(email, updateTime);
            Utilities.log(5, "Phone added to profile Table");
            return;
        }
        Utilities.log(5, "*** No need to update the Email in profile table : already exists... " + email.getTitle());
    }

    /**
     * Writes only data2 and leaves update_time untouched, so this change is not picked up by the
     * update_time filters used for sync.
     */
    public void updatePhotoAlias(Credentials photo) {
        if (photo == null) {
            return;
        }
        ContentValues args = new ContentValues();
        if (photo.getPassword() != null) {
            args.put("data2", photo.getPassword());
        }
        db.updateProfileByPdidSafe(args, photo.getUserName());
    }

    /**
     * Returns 1 when the photo has no pdid to find its row, otherwise 0; the update's own outcome
     * is not reported.
     */
    public int updatePhotoPath(Credentials photo) {
        if (photo.getUserName() == null) {
            Utilities.log(5, "We couldn't update the localProfile image path : pdid is null");
            return 1;
        }
        updatePhotoAlias(photo);
        return 0;
    }

    /**
     * Finds the user-info row by the pdid kept in getCity, writes a non-empty country to data2 and
     * always bumps update_time.
     */
    public void updatePhoneField(ContactInfo user) {
        ContentValues args = new ContentValues();
        if (!Utilities.isEmpty2(user.getCountry())) {
            args.put("data2", user.getCountry());
        }
        args.put("update_time", Long.valueOf(System.currentTimeMillis()));
        db.updateProfileByPdid(args, user.getCity());
    }

    /**
     * The row is found by the stored address's getLookupKey, which holds its pdid. A non-empty
     * incoming full name is written to data8, data7 and data11 together. With no change and no
     * delete, args stays empty and the update is skipped, so update_time is not bumped.
     */
    private void updateAddress(ContactRecord address, ContactRecord incomingAddress, boolean isDeleted, long updateTime) {
        ContentValues args = new ContentValues();
        if (isDeleted) {
            args.put("is_deleted", 2);
        } else if (!Utilities.isEmpty2(incomingAddress.getFullName())) {
            Utilities.log(5, "Address change :" + incomingAddress.getFullName());
            args.put("data8", incomingAddress.getFullName());
            args.put("data7", incomingAddress.getFullName());
            args.put("data11", incomingAddress.getFullName());
        } else {
            putNullIfEmpty(address.getFullName(), "data11", args);
        }
        if (args.size() == 0) {
            Utilities.log(5, "No need to update the address: no value change. updateAddressInProfileTable");
            return;
        }
        args.put("update_time", Long.valueOf(updateTime));
        db.updateProfileRecordStatus(args, address.getLookupKey());
    }

    /**
     * Needs the owning id in getSortKey and at least one non-empty field; empty fields are left
     * out rather than written as empty strings. The pdid, time, type and data14 are added only
     * after the emptiness check, so they do not count toward it.
     */
    private void writeAddress(ContactRecord address, long updateTime) {
        if (Utilities.isEmpty2(address.getSortKey())) {
            Utilities.log(5, "Can't write ADDRESS without user id : profile_data table");
            return;
        }
        ContentValues args = new ContentValues();
        if (!Utilities.isEmpty2(address.getNickname())) {
            args.put("data3", address.getNickname());
        }
        if (!Utilities.isEmpty2(address.getJobTitle())) {
            args.put("data5", address.getJobTitle());
        }
        if (!Utilities.isEmpty2(address.getFallbackName())) {
            args.put("data8", address.getFallbackName());
        }
        if (!Utilities.isEmpty2(address.getSuffix())) {
            args.put("data6", address.getSuffix());
        }
        if (!Utilities.isEmpty2(address.getLastName())) {
            args.put("data7", address.getLastName());
        }
        if (!Utilities.isEmpty2(address.getFirstName())) {
            args.put("data2", address.getFirstName());
        }
        if (!Utilities.isEmpty2(address.getNote())) {
            args.put("data9", address.getNote());
        }
        if (!Utilities.isEmpty2(address.getPrefix())) {
            args.put("data10", address.getPrefix());
        }
        if (!Utilities.isEmpty2(address.getCompany())) {
            args.put("data4", address.getCompany());
        }
        if (!Utilities.isEmpty2(address.getMiddleName())) {
            args.put("data1", address.getMiddleName());
        }
        if (!Utilities.isEmpty2(address.getFullName())) {
            args.put("data11", address.getFullName());
        }
        if (args.size() == 0) {
            Utilities.log(5, "No need to set address : has no values..");
            return;
        }
        args.put("pdid", instance.generateUniqueId());
        args.put("update_time", Long.valueOf(updateTime));
        args.put("data_type", Integer.valueOf(131));
        if (address.getDisplayName() != null) {
            args.put("data14", address.getDisplayName());
        }
        args.put("nekt_id", address.getSortKey());
        db.insertRow("profile_data", args);
    }

    /**
     * Returns the first live row from queryProfileType131, or null when the query fails or every
     * match is deleted.
     */
    private ContactRecord findAddress(ContactRecord address) {
        Cursor curAddr = db.queryProfileType131(address);
        ContactRecord addr = null;
        if (curAddr == null) {
            return null;
        }
        while (curAddr.moveToNext()) {
            if (!isDeleted(curAddr)) {
                addr = cursorToAddress(curAddr);
                break;
            }
        }
        curAddr.close();
        return addr;
    }

    /**
     * A null address is only logged. Without a live match the address is written as new; with a
     * match, the stored row and the incoming values both go to updateAddress, which also applies
     * the delete flag.
     */
    private void insertOrUpdateAddress(ContactRecord address, boolean isDeleted, long updateTime) {
        if (address != null) {
            ContactRecord existingAddress = findAddress(address);
            if (existingAddress == null) {
                writeAddress(address, updateTime);
                Utilities.log(5, "Address added to profile Table");
                return;
            }
            updateAddress(existingAddress, address, isDeleted, updateTime);
            return;
        }
        Utilities.log(5, "Address s null, cann't do DB actions... insertOrUpdateAddressInProfileTable");
    }

    /**
     * Column data11, which writeAddress fills from getFullName, is read back through
     * setEmailAddress; pdid goes to lookupKey and nekt_id to sortKey.
     */
    private ContactRecord cursorToAddress(Cursor curAddresses) {
        ContactRecord address = new ContactRecord();
        address.setLookupKey(curAddresses.getString(curAddresses.getColumnIndex("pdid")));
        address.setDisplayName(curAddresses.getString(curAddresses.getColumnIndex("data14")));
        address.setSortKey(curAddresses.getString(curAddresses.getColumnIndex("nekt_id")));
        address.setSuffix(curAddresses.getString(curAddresses.getColumnIndex("data6")));
        address.setNickname(curAddresses.getString(curAddresses.getColumnIndex("data3")));
        address.setJobTitle(curAddresses.getString(curAddresses.getColumnIndex("data5")));
        address.setFallbackName(curAddresses.getString(curAddresses.getColumnIndex("data8")));
        address.setLastName(curAddresses.getString(curAddresses.getColumnIndex("data7")));
        address.setFirstName(curAddresses.getString(curAddresses.getColumnIndex("data2")));
        address.setNote(curAddresses.getString(curAddresses.getColumnIndex("data9")));
        address.setPrefix(curAddresses.getString(curAddresses.getColumnIndex("data10")));
        address.setCompany(curAddresses.getString(curAddresses.getColumnIndex("data4")));
        address.setMiddleName(curAddresses.getString(curAddresses.getColumnIndex("data1")));
        address.setEmailAddress(curAddresses.getString(curAddresses.getColumnIndex("data11")));
        return address;
    }

    /**
     * The isbn is written to both data1 and data4, as writeEducation does. Scheme and doi are
     * still applied when deleting, so a delete can carry field changes along with is_deleted. The
     * row is found by the stored entry's pdid in getKey.
     */
    private void updateEducation(Identifier education, Identifier currEdu, boolean isDeleted, long updateTime) {
        ContentValues args = new ContentValues();
        if (isDeleted) {
            args.put("is_deleted", 2);
        } else if (!Utilities.isEmpty2(education.getIsbn())) {
            args.put("data1", education.getIsbn());
            args.put("data4", education.getIsbn());
        } else {
            putNullIfEmpty(currEdu.getIsbn(), "data1", args);
        }
        if (!Utilities.isEmpty2(education.getScheme())) {
            args.put("data3", education.getScheme());
        } else {
            putNullIfEmpty(currEdu.getScheme(), "data3", args);
        }
        if (!Utilities.isEmpty2(education.getDoi())) {
            args.put("data2", education.getDoi());
        } else {
            putNullIfEmpty(currEdu.getDoi(), "data2", args);
        }
        if (args.size() == 0) {
            Utilities.log(5, "No need to update the Education: no value change. updateEducationInProfileTable");
            return;
        }
        args.put("update_time", Long.valueOf(updateTime));
        db.updateProfileByPdidC(args, currEdu.getKey());
    }

    /**
     * Needs the owning id in getDisplayName and a non-empty isbn; doi and scheme are optional, and
     * getUrl goes to data14 under data_type 135.
     */
    public void writeEducation(Identifier education, long updateTime) {
        if (Utilities.isEmpty2(education.getDisplayName())) {
            Utilities.log(5, "Can't write EDUCATION without user id : profile_data table");
            return;
        }
        ContentValues args = new ContentValues();
        if (Utilities.isEmpty2(education.getIsbn())) {
            Utilities.log(5, "Can't write EDUCATION without Education Institude : profile_data table");
            return;
        }
        args.put("data4", education.getIsbn());
        args.put("data1", education.getIsbn());
        if (!Utilities.isEmpty2(education.getDoi())) {
            args.put("data2", education.getDoi());
        }
        if (!Utilities.isEmpty2(education.getScheme())) {
            args.put("data3", education.getScheme());
        }
        args.put("pdid", instance.generateUniqueId());
        args.put("update_time", Long.valueOf(updateTime));
        args.put("data_type", Integer.valueOf(135));
        if (education.getUrl() != null) {
            args.put("data14", education.getUrl());
        }
        args.put("nekt_id", education.getDisplayName());
        db.insertRow("profile_data", args);
    }

    /**
     * Inserts when no live row matches and otherwise updates in place, with the delete flag passed
     * on to updateEducation.
     */
    private void insertOrUpdateEducation(Identifier education, boolean isDeleted, long updateTime) {
        if (education != null) {
            Identifier currEdu = findEducation(education);
            if (currEdu == null) {
                writeEducation(education, updateTime);
                Utilities.log(5, "Education added to profile Table");
                return;
            }
            updateEducation(education, currEdu, isDeleted, updateTime);
            return;
        }
        Utilities.log(5, "Education s null, cann't do DB actions... insertOrUpdateEducationInProfileTable");
    }

    /**
     * Maps pdid to key, data14 to url, nekt_id to displayName, data3 to scheme, data1 to isbn and
     * data2 to doi.
     */
    private Identifier cursorToEducation(Cursor edu) {
        Identifier education = new Identifier();
        education.setKey(edu.getString(edu.getColumnIndex("pdid")));
        education.setUrl(edu.getString(edu.getColumnIndex("data14")));
        education.setDisplayName(edu.getString(edu.getColumnIndex("nekt_id")));
        education.setScheme(edu.getString(edu.getColumnIndex("data3")));
        education.setIsbn(edu.getString(edu.getColumnIndex("data1")));
        education.setDoi(edu.getString(edu.getColumnIndex("data2")));
        return education;
    }

    /**
     * Returns the first live row from queryProfileType135 and closes the cursor.
     */
    private Identifier findEducation(Identifier education) {
        Cursor curEdu = db.queryProfileType135(education);
        Identifier edu = null;
        if (curEdu == null) {
            return null;
        }
        while (curEdu.moveToNext()) {
            if (!isDeleted(curEdu)) {
                edu = cursorToEducation(curEdu);
                break;
            }
        }
        curEdu.close();
        return edu;
    }

    /**
     * Only data1 holds the website value. The row is found by the stored entry's pdid in getLabel,
     * and an unchanged value produces no write.
     */
    private void updateWebsite(ContactEntry detail, ContactEntry currDetail, boolean isDeleted, long updateTime) {
        ContentValues args = new ContentValues();
        if (isDeleted) {
            args.put("is_deleted", 2);
        } else if (!Utilities.isEmpty2(detail.getDetail())) {
            args.put("data1", detail.getDetail());
        } else {
            putNullIfEmpty(currDetail.getDetail(), "data1", args);
        }
        if (args.size() == 0) {
            Utilities.log(5, "No need to update the Website: no value change. updateWebsiteInProfileTable");
            return;
        }
        args.put("update_time", Long.valueOf(updateTime));
        db.updateProfileByPdidD(args, currDetail.getLabel());
    }

    /**
     * Needs the owning id in getName and a non-empty detail. The title goes to data14 under
     * data_type 136.
     */
    public void writeWebsite(ContactEntry detail, long updateTime) {
        if (Utilities.isEmpty2(detail.getName())) {
            Utilities.log(5, "Can't write WEBSITE without user id : profile_data table");
            return;
        }
        ContentValues args = new ContentValues();
        if (Utilities.isEmpty2(detail.getDetail())) {
            Utilities.log(5, "Can't write WEBSITE without Education Institude : profile_data table");
            return;
        }
        args.put("data1", detail.getDetail());
        args.put("pdid", instance.generateUniqueId());
        args.put("update_time", Long.valueOf(updateTime));
        args.put("data_type", Integer.valueOf(136));
        if (detail.getTitle() != null) {
            args.put("data14", detail.getTitle());
        }
        args.put("nekt_id", detail.getName());
        db.insertRow("profile_data", args);
    }

    /**
     * Same find-then-write-or-update flow as the other list fields, keyed through
     * queryProfileType136.
     */
    private void insertOrUpdateWebsite(ContactEntry detail, boolean isDeleted, long updateTime) {
        if (detail != null) {
            ContactEntry currDetail = findWebsite(detail);
            if (currDetail == null) {
                writeWebsite(detail, updateTime);
                Utilities.log(5, "Website added to profile Table");
                return;
            }
            updateWebsite(detail, currDetail, isDeleted, updateTime);
            return;
        }
        Utilities.log(5, "Website s null, cann't do DB actions... insertOrUpdateWebsiteInProfileTable");
    }

    /**
     * Maps pdid to label, data14 to title, nekt_id to name and data1 to detail.
     */
    private ContactEntry cursorToWebsite(Cursor detail) {
        ContactEntry detailObj = new ContactEntry();
        detailObj.setLabel(detail.getString(detail.getColumnIndex("pdid")));
        detailObj.setTitle(detail.getString(detail.getColumnIndex("data14")));
        detailObj.setName(detail.getString(detail.getColumnIndex("nekt_id")));
        detailObj.setDetail(detail.getString(detail.getColumnIndex("data1")));
        return detailObj;
    }

    /**
     * Returns the first live row from queryProfileType136 and closes the cursor.
     */
    private ContactEntry findWebsite(ContactEntry website) {
        Cursor curWebsite = db.queryProfileType136(website);
        ContactEntry website2 = null;
        if (curWebsite == null) {
            return null;
        }
        while (curWebsite.moveToNext()) {
            if (!isDeleted(curWebsite)) {
                website2 = cursorToWebsite(curWebsite);
                break;
            }
        }
        curWebsite.close();
        return website2;
    }

    /**
     * The email lookup only logs when nothing is found and does not affect the rest. The country
     * in the user-info row is filled from the phone's title only when it is empty.
     * updatePhoneField still runs when the country is already set, which at least bumps
     * update_time.
     */
    public void updateRegisteredPhone(Category phone) {
        if (phone != null) {
            Category curPhone = findEmail(phone);
            if (curPhone == null) {
                Utilities.log(5, "There's no email in profile table...");
            }
            ContactInfo user = findUserInfo();
            if (user != null) {
                if (Utilities.isEmpty2(user.getCountry())) {
                    Utilities.log(5, "Need to update register phone number in User Info Row..");
                    user.setCountry(phone.getTitle());
                }
                updatePhoneField(user);
            }
        }
    }

    /**
     * Reads the first live data_type 125 row of the current user. Its pdid comes back in getCity
     * and its owner in getStreet, which is how the save and feature methods find the row again.
     */
    private ContactInfo findUserInfo() {
        String nektId = getUserId();
        Cursor cur = db.queryProfileType125(nektId);
        ContactInfo info = null;
        if (cur == null) {
            return null;
        }
        while (cur.moveToNext()) {
            if (!isDeleted(cur)) {
                info = cursorToUserInfo(cur);
                break;
            }
        }
        cur.close();
        return info;
    }

    /**
     * Needs the owning id in getStreet. Only non-empty fields are written, and update_time is
     * always the current clock, not a caller's time.
     */
    public void writeUserInfo(ContactInfo user) {
        if (Utilities.isEmpty2(user.getStreet())) {
            Utilities.log(5, "Can't write PHONE without user id : profile_data table");
            return;
        }
        ContentValues args = new ContentValues();
        args.put("pdid", instance.generateUniqueId());
        if (!Utilities.isEmpty2(user.getRegion())) {
            args.put("data1", user.getRegion());
        }
        if (!Utilities.isEmpty2(user.getCountry())) {
            args.put("data2", user.getCountry());
        }
        if (!Utilities.isEmpty2(user.getPostalCode())) {
            args.put("data3", user.getPostalCode());
        }
        if (!Utilities.isEmpty2(user.getPhone())) {
            args.put("data4", user.getPhone());
        }
        if (!Utilities.isEmpty2(user.getEmail())) {
            args.put("data5", user.getEmail());
        }
        args.put("update_time", Long.valueOf(System.currentTimeMillis()));
        args.put("data_type", Integer.valueOf(125));
        args.put("nekt_id", user.getStreet());
        db.insertRow("profile_data", args);
    }

    /**
     * Maps pdid to city, data1 to region, data2 to country, data3 to postalCode, data4 to phone,
     * data5 to email and nekt_id to street.
     */
    private ContactInfo cursorToUserInfo(Cursor curPhone) {
        ContactInfo user = new ContactInfo();
        user.setCity(curPhone.getString(curPhone.getColumnIndex("pdid")));
        user.setRegion(curPhone.getString(curPhone.getColumnIndex("data1")));
        user.setCountry(curPhone.getString(curPhone.getColumnIndex("data2")));
        user.setPostalCode(curPhone.getString(curPhone.getColumnIndex("data3")));
        user.setPhone(curPhone.getString(curPhone.getColumnIndex("data4")));
        user.setEmail(curPhone.getString(curPhone.getColumnIndex("data5")));
        user.setStreet(curPhone.getString(curPhone.getColumnIndex("nekt_id")));
        return user;
    }

    /**
     * Without a stored row the user is inserted through writeUserInfo, which stamps the current
     * time instead of updatedTime. With a row, only non-empty email, phone, region and postal code
     * are written, so fields can be set but never cleared here; the country is not touched.
     * Nothing is written when all four are empty.
     */
    public void saveUserInfo(ContactInfo user, long updatedTime) {
        ContactInfo currUser = findUserInfo();
        if (currUser == null) {
            writeUserInfo(user);
            return;
        }
        ContentValues args = new ContentValues();
        if (!Utilities.isEmpty2(user.getEmail())) {
            args.put("data5", user.getEmail());
        }
        if (!Utilities.isEmpty2(user.getPhone())) {
            args.put("data4", user.getPhone());
        }
        if (!Utilities.isEmpty2(user.getRegion())) {
            args.put("data1", user.getRegion());
        }
        if (!Utilities.isEmpty2(user.getPostalCode())) {
            args.put("data3", user.getPostalCode());
        }
        if (args.size() > 0) {
            args.put("update_time", Long.valueOf(updatedTime));
            db.updateProfileByPdid(args, currUser.getCity());
        }
    }

    /**
     * The owner id comes from Utilities.getUserId rather than the preference read by getUserId,
     * and the country argument goes into the region field, which is data1. It only matters on the
     * insert path, because saveUserInfo finds an existing row by the current user id.
     */
    public void saveDefaultUserInfo(String country, long updatedTime) {
        ContactInfo user = new ContactInfo();
        user.setStreet(Utilities.getUserId());
        user.setRegion(country);
        ProfileDbManager.getInstance().saveUserInfo(user, updatedTime);
    }

    /**
     * data5 of the user-info row holds a JSON object of feature flags. A missing row, an empty
     * string or unparseable JSON is logged as a panic and nothing is written; otherwise the key is
     * set to true and the whole string is saved back.
     */
    public void enableConnHelpFeature() {
        ContactInfo user = findUserInfo();
        if (user == null || Utilities.isEmpty2(user.getEmail())) {
            Utilities.logPanic("ProfileDbMgr.updateFeatureString: failed to retrieve required info!");
            return;
        }
        String featureStr = user.getEmail();
        try {
            JSONObject jsonObj = new JSONObject(featureStr);
            jsonObj.put(FeatureFlags.connHelpKey, true);
            user.setEmail(jsonObj.toString());
            saveFeatureString(user);
            Utilities.log(5, "---> (ProfileDbMgr) Connection HELP feature enabled");
        } catch (Exception ex) {
            Utilities.logPanic("Parse exception when enabling ConnHelp feature: " + ex.getMessage());
        }
    }

    /**
     * Writes data5 only when non-empty but always bumps update_time, so even an empty feature
     * string marks the row changed.
     */
    public void saveFeatureString(ContactInfo user) {
        ContentValues args = new ContentValues();
        if (!Utilities.isEmpty2(user.getEmail())) {
            args.put("data5", user.getEmail());
        }
        args.put("update_time", Long.valueOf(System.currentTimeMillis()));
        db.updateProfileByPdid(args, user.getCity());
    }

    /**
     * Unlike enableConnHelpFeature, a missing row or empty string returns silently, and a parse
     * failure is logged at the normal level.
     */
    public void addConnectionFeature() {
        ContactInfo user = findUserInfo();
        if (user != null) {
            String featureStr = user.getEmail();
            if (!Utilities.isEmpty2(featureStr)) {
                try {
                    JSONObject jsonObj = new JSONObject(featureStr);
                    jsonObj.put(FeatureFlags.connectionKey, true);
                    user.setEmail(jsonObj.toString());
                    saveFeatureString(user);
                    Utilities.log(5, "Connection feature added in version handler");
                } catch (Exception ex) {
                    Utilities.log(5, "Exception when parsing feature string for Connection in version handler: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Same flow as addConnectionFeature, but it sets rologramKey and saves through
     * saveFeatureStringForVersion.
     */
    public void addIpMsgFeature() {
        ContactInfo user = findUserInfo();
        if (user != null) {
            String featureStr = user.getEmail();
            if (!Utilities.isEmpty2(featureStr)) {
                try {
                    JSONObject jsonObj = new JSONObject(featureStr);
                    jsonObj.put(FeatureFlags.rologramKey, true);
                    user.setEmail(jsonObj.toString());
                    saveFeatureStringForVersion(user);
                    Utilities.log(5, "IP Msg feature added in version handler");
                } catch (Exception ex) {
                    Utilities.log(5, "Exception when parsing feature string for enabling IP Msg in version handler: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Performs the same writes as saveFeatureString: data5 when non-empty plus a fresh
     * update_time, keyed by the pdid in getCity.
     */
    public void saveFeatureStringForVersion(ContactInfo user) {
        ContentValues args = new ContentValues();
        if (!Utilities.isEmpty2(user.getEmail())) {
            args.put("data5", user.getEmail());
        }
        args.put("update_time", Long.valueOf(System.currentTimeMillis()));
        db.updateProfileByPdid(args, user.getCity());
    }

    /**
     * Acts only when the current photo row has a data2 value. It nulls data2 and bumps
     * update_time, so the cleared value is picked up by time-based queries.
     */
    public void clearPhotoData() {
        Credentials photo = findCurrentPhoto();
        if (photo != null && photo.getPassword() != null) {
            ContentValues args = new ContentValues();
            args.put("update_time", Long.valueOf(System.currentTimeMillis()));
            args.putNull("data2");
            db.updateProfileByPdidSafe(args, photo.getUserName());
        }
    }

    /**
     * Collects every row the query returns without an isDeleted check. It returns null for a
     * failed query and an empty list for no rows.
     */
    public ArrayList<ContactInfo> getAllUserInfo() {
        Cursor cursor = db.queryProfileType125All();
        if (cursor == null) {
            return null;
        }
        ArrayList<ContactInfo> infos = new ArrayList<>();
        while (cursor.moveToNext()) {
            infos.add(cursorToUserInfo(cursor));
        }
        cursor.close();
        return infos;
    }

    /**
     * Runs only when the remote flag is on and the setup stage is at least 109. Pending updates
     * are cleared right after fetching, before any notification is shown, whether or not any
     * updates came back. Each updated profile is resolved to its cached contact and split into two
     * item groups, each shown as its own notification. Profiles with items that need a cache
     * refresh are collected and refreshed together at the end.
     */
    public void notifyProfileUpdates() {
        if (!RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            return;
        }
        if (AppPreferences.getSystemSetup() < 109) {
            Utilities.log(5, "Conn: Profile Notification check: Should not notify now: AUTO MERGE NOT DONE.");
            return;
        }
        Utilities.log(5, "***** Checking profile Updates: to show notification *** STARTED");
        ArrayList<ParsedProfileInfo> updatedProfiles = ConnUpdateHelper.getProfileUpdates(1);
        AutoUpdateSettings.clearPendingUpdates();
        if (updatedProfiles != null && updatedProfiles.size() > 0) {
            ArrayList<String> affectedProfiles = new ArrayList<>();
            Iterator<ParsedProfileInfo> it = updatedProfiles.iterator();
            while (it.hasNext()) {
                ParsedProfileInfo profileInfo = it.next();
                ArrayList<ProfileUpdateItem> updateItems = ConnUpdateHelper.buildUpdateItems(profileInfo);
                String name = profileInfo.getProfileId();
                String contactId = ContactCache.getInstance().getContactIdForUuid(name);
                ContactItem contact = ContactCache.getInstance().getContactById(contactId);
                addNameIfEnabled(affectedProfiles, updateItems, name);
                Object[] buckets = splitConnectionItems(updateItems);
                // splitConnectionItems puts the request/help items first, so the variable named
                // nonConnItems holds the request/help items and connItems holds the rest; the log
                // texts below follow that contents.
                ArrayList<ProfileUpdateItem> nonConnItems = (ArrayList<ProfileUpdateItem>) buckets[0];
                ArrayList<ProfileUpdateItem> connItems = (ArrayList<ProfileUpdateItem>) buckets[1];
                if (connItems.size() > 0) {
                    if (NotificationBuilder.getInstance().showProfileChange(ApplicationNekt.getAppContext(), connItems, profileInfo.getProfileId(), contact, profileInfo.getUpdatedTime())) {
                        Utilities.log(5, "Connected profile updates : Notification Fired for :" + profileInfo.getProfileId());
                    }
                }
                if (nonConnItems.size() > 0) {
                    if (NotificationBuilder.getInstance().showProfileChange(ApplicationNekt.getAppContext(), nonConnItems, profileInfo.getProfileId(), contact, profileInfo.getUpdatedTime())) {
                        Utilities.log(5, "Connected profile sent request/help: Notification Fired for :" + profileInfo.getProfileId());
                    }
                }
            }
            if (affectedProfiles.size() == 0) {
                Utilities.log(5, "Nothing to refresh the contact cache..");
            } else {
                ContactCache.getInstance().refreshContactCacheForUUIDs(affectedProfiles);
                Utilities.startPhotoSetService();
            }
        }
        Utilities.log(5, "***** Checking profile Updates: to show notification *** ENDED");
    }

    // first bucket: request/help items, second bucket: all other items
    private Object[] splitConnectionItems(ArrayList<ProfileUpdateItem> updateItems) {
        ArrayList<ProfileUpdateItem> connItems = new ArrayList<>();
        ArrayList<ProfileUpdateItem> nonConnItems = new ArrayList<>();
        for (int i = 0; i < updateItems.size(); i++) {
            ProfileUpdateItem item = updateItems.get(i);
            if (item.isRequest() || item.isHelp()) {
                connItems.add(item);
            } else {
                nonConnItems.add(item);
            }
        }
        return new Object[]{connItems, nonConnItems};
    }

    /**
     * Adds the name at most once per call, on the first item that needs a cache refresh. A null or
     * empty item list adds nothing.
     */
    private void addNameIfEnabled(ArrayList<String> names, ArrayList<ProfileUpdateItem> updateItems, String name) {
        if (updateItems != null && updateItems.size() > 0) {
            Iterator<ProfileUpdateItem> it = updateItems.iterator();
            while (it.hasNext()) {
                if (it.next().needsCacheRefresh()) {
                    names.add(name);
                    return;
                }
            }
        }
    }

    /**
     * Gives the display strings for a single row of types 129 to 136. Any other type, including
     * name, photo and user-info rows, gives null.
     */
    public ArrayList<String> getRowValues(Cursor curProfileTable) {
        ArrayList<String> rowValues = null;
        switch (curProfileTable.getInt(curProfileTable.getColumnIndex("data_type"))) {
            case 129:
                rowValues = cursorToPhone(curProfileTable).toStringList();
                break;
            case 130:
                rowValues = cursorToEmail(curProfileTable).toStringList();
                break;
            case 131:
                rowValues = cursorToAddress(curProfileTable).getDisplayNames();
                break;
            case 133:
                rowValues = cursorToCompany(curProfileTable).getNames();
                break;
            case 135:
                rowValues = cursorToEducation(curProfileTable).toStringList();
                break;
            case 136:
                rowValues = cursorToWebsite(curProfileTable).getNameTokens();
                break;
        }
        return rowValues;
    }

    /**
     * Priority 1 updates by pdid, 3 marks the row deleted and 2 inserts only when no live row
     * matches; other priorities are ignored.
     */
    public void applyEmailChanges(ArrayList<Category> emails, long updateTime) {
        Iterator<Category> it = emails.iterator();
        while (it.hasNext()) {
            Category currEmail = it.next();
            if (currEmail.getPriority() == 1) {
                updateEmail(currEmail, false, updateTime);
            } else if (currEmail.getPriority() == 3) {
                updateEmail(currEmail, true, updateTime);
            } else if (currEmail.getPriority() == 2) {
                insertEmailIfAbsent(currEmail, updateTime);
            }
        }
    }

    /**
     * Only the first and last name columns, data1 and data2, can change on update. A deletion
     * writes is_deleted alone, and the row is found by the stored pdid in getAlias.
     */
    private void updateCompany(ContactDetail detail, ContactDetail currDetail, boolean isDeleted, long updateTime) {
        ContentValues args = new ContentValues();
        if (isDeleted) {
            args.put("is_deleted", 2);
        } else {
            if (!Utilities.isEmpty2(detail.getFirstName())) {
                args.put("data1", detail.getFirstName());
            } else {
                putNullIfEmpty(currDetail.getFirstName(), "data1", args);
            }
            if (!Utilities.isEmpty2(detail.getLastName())) {
                args.put("data2", detail.getLastName());
            } else {
                putNullIfEmpty(currDetail.getLastName(), "data2", args);
            }
        }
        if (args.size() == 0) {
            Utilities.log(5, "No need to update the Company: no value change. updateCompanyInProfileTable");
            return;
        }
        args.put("update_time", Long.valueOf(updateTime));
        db.updateProfileByPdidB(args, currDetail.getAlias());
    }

    /**
     * Needs the owning id in getNameKey and at least one of first name or last name. The seven
     * data columns are put even when their values are null, so absent fields are stored as NULL.
     */
    private void writeCompany(ContactDetail detail, long updateTime) {
        if (Utilities.isEmpty2(detail.getNameKey())) {
            Utilities.log(5, "Can't write COMPANY without user id : profile_data table");
            return;
        }
        if (Utilities.isEmpty2(detail.getFirstName()) && Utilities.isEmpty2(detail.getLastName())) {
            Utilities.log(5, "Can't write COMPANY : because company either have company name or job title.");
            return;
        }
        ContentValues args = new ContentValues();
        args.put("data7", detail.getNameKeyOf());
        args.put("data1", detail.getFirstName());
        args.put("data4", detail.getNickname());
        args.put("data5", detail.getSuffix());
        args.put("data6", detail.getPhoneticName());
        args.put("data2", detail.getLastName());
        args.put("data3", detail.getMiddleName());
        if (args.size() == 0) {
            Utilities.log(5, "No need to set company : has no values..");
            return;
        }
        args.put("pdid", instance.generateUniqueId());
        args.put("update_time", Long.valueOf(updateTime));
        args.put("data_type", Integer.valueOf(133));
        if (detail.getPrefix() != null) {
            args.put("data14", detail.getPrefix());
        }
        args.put("nekt_id", detail.getNameKey());
        db.insertRow("profile_data", args);
    }

    /**
     * A live match is updated in place, deleted when the flag is set; otherwise the detail is
     * written as a new row.
     */
    private void insertOrUpdateCompany(ContactDetail detail, boolean isDeleted, long updateTime) {
        if (detail != null) {
            ContactDetail currCompany = findCompany(detail);
            if (currCompany == null) {
                writeCompany(detail, updateTime);
                Utilities.log(5, "Company added to profile Table");
                return;
            }
            updateCompany(detail, currCompany, isDeleted, updateTime);
            return;
        }
        Utilities.log(5, "Company s null, cann't do DB actions... insertOrUpdateCompanyInProfileTable");
    }

    /**
     * Maps pdid to alias, data14 to prefix, nekt_id to nameKey and data1 to data6 onto the name
     * fields used by writeCompany.
     */
    private ContactDetail cursorToCompany(Cursor curCompany) {
        ContactDetail company = new ContactDetail();
        company.setAlias(curCompany.getString(curCompany.getColumnIndex("pdid")));
        company.setPrefix(curCompany.getString(curCompany.getColumnIndex("data14")));
        company.setNameKey(curCompany.getString(curCompany.getColumnIndex("nekt_id")));
        company.setFirstName(curCompany.getString(curCompany.getColumnIndex("data1")));
        company.setNickname(curCompany.getString(curCompany.getColumnIndex("data4")));
        company.setSuffix(curCompany.getString(curCompany.getColumnIndex("data5")));
        company.setLastName(curCompany.getString(curCompany.getColumnIndex("data2")));
        company.setMiddleName(curCompany.getString(curCompany.getColumnIndex("data3")));
        company.setPhoneticName(curCompany.getString(curCompany.getColumnIndex("data6")));
        return company;
    }

    /**
     * Returns the first live row from queryProfileType133 and closes the cursor.
     */
    private ContactDetail findCompany(ContactDetail detail) {
        Cursor curCompany = db.queryProfileType133(detail);
        ContactDetail company = null;
        if (curCompany == null) {
            return null;
        }
        while (curCompany.moveToNext()) {
            if (!isDeleted(curCompany)) {
                company = cursorToCompany(curCompany);
                break;
            }
        }
        curCompany.close();
        return company;
    }

    /**
     * The download and upload step runs first and may rewrite photoArr's region and password; its
     * failure code, 101, is returned before anything is stored. An existing row follows the same
     * source rule as upsertName, using the host. An accepted update is counted as an analytics
     * event only when the new host is "1".
     */
    public int upsertPhoto(Credentials photoArr, long updatedTime) {
        int result = downloadThirdPartyPhoto(photoArr);
        if (result != 0) {
            return result;
        }
        Credentials currPhoto = findCurrentPhoto();
        if (currPhoto == null) {
            getInstance().writePhoto(photoArr, updatedTime);
            Utilities.log(5, "Profile Photo inserted...");
        } else {
            Utilities.log(5, "Profile photo already exists..");
            boolean isUpdated = false;
            // a photo from a flagged source is only replaced by another flagged one
            if (currPhoto.getHost() == null || !isSourceFlagged(currPhoto.getHost()) || (photoArr.getHost() != null && isSourceFlagged(photoArr.getHost()))) {
                isUpdated = true;
            }
            if (isUpdated) {
                Utilities.log(5, "But this pic will updated bz user EDITED...");
                currPhoto.setRegion(photoArr.getRegion());
                currPhoto.setPassword(photoArr.getPassword());
                currPhoto.setHost(photoArr.getHost());
                getInstance().updatePhotoRow(currPhoto, updatedTime);
                if (photoArr.getHost() != null && photoArr.getHost().equals("1")) {
                    AnalyticsTracker.getInstance().trackEvent("profile_photo_update");
                }
            }
        }
        return 0;
    }

    /**
     * Returns 0 both on success and when there is nothing to do: no photo, no region or host, push
     * blocked, or a host other than "4" and "5". The image is downloaded at the configured square
     * size to a temporary path, copied to the contact directory, and the temporary copy is
     * deleted. Only then is it uploaded. Both a failed download and a failed upload return 101 and
     * leave photoArr unchanged.
     */
    private int downloadThirdPartyPhoto(Credentials photoArr) {
        if (photoArr == null || photoArr.getRegion() == null || photoArr.getHost() == null) {
            return 0;
        }
        if (Utilities.isPushDataBlocked()) {
            Utilities.log(5, "User not allowed rolo to upload photo to server: checkAndUpdateProfileImageFrom3rdParty");
            return 0;
        }
        if (!photoArr.getHost().equals("4") && !photoArr.getHost().equals("5")) {
            return 0;
        }
        String srcUrl = photoArr.getRegion();
        String path = FileManager.getInstance().createImageFileUri("self_profile_image.jpg").getPath();
        String destination = FileManager.getInstance().getCtcDirPath() + "self_profile_image.jpg";
        Utilities.log(5, "SelfProfile: src: " + srcUrl);
        Utilities.log(5, "SelfProfile: ext: " + path);
        Utilities.log(5, "SelfProfile: int: " + destination);
        if (!ImageUtils.saveImageToFile(srcUrl, path, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size))) {
            Utilities.log(5, "Downloading self profile image to local path : Image downloading get failed : " + srcUrl);
            return 101;
        }
        Utilities.copyFile(new File(path), new File(destination));
        Utilities.log(5, "SelfProfile: copied to " + destination);
        Utilities.deleteFileIfExists(path);
        String s3Url = S3Transfer.getInstance().upload(destination, 2);
        if (s3Url == null) {
            return 101;
        }
        Utilities.log(5, "SelfProfile: uploaded to " + s3Url);
        // From here the region holds the uploaded URL and the password holds the local copy's
        // path, which writePhoto and updatePhotoRow store in data1 and data2.
        photoArr.setRegion(s3Url);
        photoArr.setPassword(destination);
        return 0;
    }

    /**
     * Loads the self profile with isSelf true, which also refreshes the cached current user. A
     * photo host of "4" or "5" sets the matching preference flag and removes network 1003 or 1004;
     * any other state only logs.
     */
    public void upgradeImageFixFlags() {
        String uuid = AppPreferences.getString2("userid");
        if (Utilities.isEmpty2(uuid)) {
            Utilities.log(5, "UPG: Unable to get self uuid");
            return;
        }
        ParsedProfileInfo profile = getInstance().loadProfileInfo(uuid, true);
        if (profile != null && profile.getPhoto() != null && profile.getPhoto().getHost() != null) {
            if (profile.getPhoto().getHost().equals("4")) {
                AppPreferences.putBoolean("KEY_FACEBOOK_IMG_FIX_REQD", true);
                ContactStore.getInstance().removeNetwork(1003);
                Utilities.log(5, "UPG: KEY_FACEBOOK_IMG_FIX_REQD flag set");
                return;
            } else if (profile.getPhoto().getHost().equals("5")) {
                AppPreferences.putBoolean("KEY_TWITTER_IMG_FIX_REQD", true);
                ContactStore.getInstance().removeNetwork(1004);
                Utilities.log(5, "UPG: KEY_TWITTER_IMG_FIX_REQD flag set");
                return;
            }
        }
        Utilities.log(5, "UPG: KEY_FACEBOOK/TWITTER_IMG_FIX_REQD flag not set");
    }

    /**
     * Adds a fixed prefix to each message and logs it at level 5, the level used by the other
     * logging calls here.
     */
    private void logDebug(String msg) {
        Utilities.log(5, "---> ProfileDBManager: " + msg);
    }
}
