package com.velsalin.rolo.tasks;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Telephony;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;

import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.businesscard.BusinessCardField;
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.facebook.FacebookImporter;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.Attribute;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.twitter.TwitterContacts;
import com.velsalin.rolo.util.PermissionHelper;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * The profile operations of BackgroundTask: a contact's details for its profile screen (with its
 * recent calls and SMS, its notes and follow-ups), a contact
 * (or a scanned business card) to edit and saving it, the business card list and scans, and the
 * user's own profile (read, saved, its photo uploaded, brought in from Facebook or Twitter). Each
 * answers what its callers read back.
 */
class ProfileTasks {

    /** Rows of the profile's recent section (a "view more" row follows the sixth). */
    private static final int RECENT_ROWS = 6;

    private ProfileTasks() {
    }

    /** Whether the task type is one of these operations. */
    static boolean handles(int type) {
        switch (type) {
            case 172: case 173: case 234: case 244: case 257: case 280: case 281: case 283:
            case 274: case 275: case 276: case 277: case 278: case 279: case 43: case 251: case 72:
            case 96: case 97:
                return true;
            default:
                return false;
        }
    }

    @SuppressWarnings("unchecked")
    static Object run(int type, Object arg) {
        switch (type) {
            case 72: {
                // [contact id, its numbers]
                ArrayList<Object> params = (ArrayList<Object>) arg;
                return recentLogs((ArrayList<Section>) params.get(1));
            }
            case 96:
            case 97:
                // the profile's notes (96) and follow-ups (97, those with a due time) of the contact named in the summary
                return ReminderManager.getInstance().findReminders(((ConversationInfo) arg).getSummary(), 1, type);
            case 257:
                // the profile screen: the contact's numbers, e-mails, merged rows and connection
                return ContactStore.getInstance().getContactSession((String) arg);
            case 283:
                return contactToEdit((String) arg);
            case 281:
                return contactFromCard((Long) arg);
            case 280: {
                // a contact edited (283 gave it its id as label) is changed in place; any other is added
                Publication contact = (Publication) arg;
                return contact.getLabel() != null ? ContactSyncManager.getInstance().saveEditedContact(contact)
                        : ContactSyncManager.getInstance().saveNewContact(contact, 0);
            }
            case 43:
                return deleteContact((String) arg);
            case 251:
                return toggleFavourite((ContactItem) arg);
            case 274:
                // the accounts the profile can be brought in from (101: Facebook and Twitter)
                return ContactStore.getInstance().buildSourceList((Integer) arg);
            case 275:
                return loadOwnProfile();
            case 276:
                // {the profile as edited, the rows it had before (to remove) or null}
                ParsedProfileInfo[] profiles = (ParsedProfileInfo[]) arg;
                return ProfileDbManager.getInstance().saveProfileInfo(profiles[0], profiles[1]);
            case 277:
                return uploadOwnPhoto((String) arg);
            case 278:
                return ((Integer) arg) == 1003 ? FacebookImporter.getInstance().fetchSelfProfile()
                        : TwitterContacts.getInstance().getTwitterSelfContact();
            case 279: {
                // {the network it came from, the profile as the user corrected it}
                Object[] params = (Object[]) arg;
                return saveImportedProfile((Integer) params[0], (Publication) params[1]);
            }
            case 172:
                // [the cards, whether a card was ever added]
                return CardDao.getInstance().getCardsWithVisitingFlag();
            case 173:
                // the cards' scan notifications are seen
                return CardDao.getInstance().resetCardStatus((BusinessCard) arg);
            case 234:
                return addScannedCard((BusinessCard) arg);
            case 244:
                return saveCroppedCard((BusinessCard) arg);
            default:
                return null;
        }
    }

    /**
     * Task 72: the profile's recent section, the calls (30) and SMS (31) with the contact's
     * numbers, newest first, the newest {@link #RECENT_ROWS} of them.
     */
    private static ArrayList<ListEntry> recentLogs(ArrayList<Section> numbers) {
        HashSet<String> wanted = new HashSet<>();
        if (numbers != null) {
            for (Section number : numbers) {
                if (!Utilities.isEmpty2(number.getIdentifier())) {
                    wanted.add(Utilities.normalizeNumber(number.getIdentifier()));
                }
            }
        }
        ArrayList<ListEntry> logs = new ArrayList<>();
        if (wanted.isEmpty()) {
            return logs;
        }
        ContentResolver resolver = ApplicationNekt.getAppContext().getContentResolver();
        if (PermissionHelper.hasCallLogPermissions()) {
            Cursor c = resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
            DualSimUtil.SimSlotDetails slots = DualSimUtil.getInstance().getSimSlotDetails();
            while (c != null && c.moveToNext()) {
                String number = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                if (Utilities.isEmpty2(number) || !wanted.contains(Utilities.normalizeNumber(number))) {
                    continue;
                }
                ProfileItem call = BackgroundTask.readCall(c, slots);
                logs.add(recentEntry(30, call, call.getTimestamp()));
            }
            if (c != null) {
                c.close();
            }
        }
        if (PermissionHelper.hasReadSmsPermission()) {
            Cursor c = resolver.query(Telephony.Sms.CONTENT_URI, null, null, null, Telephony.Sms.DATE + " DESC");
            while (c != null && c.moveToNext()) {
                String address = c.getString(c.getColumnIndex(Telephony.Sms.ADDRESS));
                if (Utilities.isEmpty2(address) || !wanted.contains(Utilities.normalizeNumber(address))) {
                    continue;
                }
                // the profile's row shows the body and the time
                MessageRecord sms = new MessageRecord();
                sms.setNormalizedAddress(address);
                sms.setBody(c.getString(c.getColumnIndex(Telephony.Sms.BODY)));
                sms.setTimestamp(c.getLong(c.getColumnIndex(Telephony.Sms.DATE)));
                sms.setType(c.getInt(c.getColumnIndex(Telephony.Sms.TYPE)));
                sms.setThreadId(c.getInt(c.getColumnIndex(Telephony.Sms.THREAD_ID)));
                logs.add(recentEntry(31, sms, sms.getTimestamp()));
            }
            if (c != null) {
                c.close();
            }
        }
        Collections.sort(logs, new Comparator<ListEntry>() {
            @Override
            public int compare(ListEntry a, ListEntry b) {
                return Long.compare(b.getTimestamp(), a.getTimestamp());
            }
        });
        return logs.size() > RECENT_ROWS ? new ArrayList<>(logs.subList(0, RECENT_ROWS)) : logs;
    }

    private static ListEntry recentEntry(int kind, Object payload, long time) {
        ListEntry entry = new ListEntry(kind, payload);
        entry.setTimestamp(time);
        return entry;
    }

    /** The contact as its form shows it: from the contact store, else from the phonebook; labelled with its id so saving updates it. */
    private static Publication contactToEdit(String contactId) {
        Publication contact = ContactStore.getInstance().buildContactDetails(contactId, "ctcid");
        if (contact == null) {
            contact = ContactSyncer.getInstance().loadNativeContact(contactId);
        }
        if (contact != null) {
            contact.setLabel(contactId);
        }
        return contact;
    }

    /** The contact read from a processed business card: name, numbers, e-mails, websites, company and address. */
    private static Publication contactFromCard(long cardId) {
        BusinessCard card = CardDao.getInstance().getCard(cardId);
        if (card == null) {
            Utilities.log(Log.WARN, "Add contact: no business card " + cardId);
            return null;
        }
        BusinessCardManager manager = BusinessCardManager.getInstance();
        ArrayList<BusinessCardField> fields = manager.parseFieldXml(card.getOcrResult());
        Publication contact = new Publication();
        manager.fillContactsFromFields(contact, card, fields);
        manager.fillCompanyAndAddress(contact, fields);
        return contact;
    }

    /** A picture taken or picked for a new card: the card is kept as a draft (0) until it is cropped. */
    private static BusinessCard addScannedCard(BusinessCard card) {
        card.setState(0);
        card.setId(CardDao.getInstance().addCard(card));
        return card;
    }

    /** The cropped picture of a draft card: the card waits for upload (3) and the card worker sends it. */
    private static boolean saveCroppedCard(BusinessCard cropped) {
        BusinessCard card = CardDao.getInstance().getCard(cropped.getId());
        if (card == null) {
            return false;
        }
        card.setImagePath(cropped.getImagePath());
        card.setState(3);
        CardDao.getInstance().updateCard(card);
        RoloWorkScheduler.scheduleBusinessCard(card.getId(), false);
        return true;
    }

    /** Deletes the contact from the store and the phonebook (profile menu); true when done, the list then drops it. */
    private static boolean deleteContact(String contactId) {
        boolean deleted = ContactStore.getInstance().deleteContact(contactId, true);
        ContactCache.getInstance().updateCache();
        return deleted;
    }

    /** Stars or unstars the contact (profile menu); its favourite state (1 or 0) as it is now, the list updated. */
    private static int toggleFavourite(ContactItem contact) {
        int state = ContactStore.getInstance().updateFavourites(contact);
        ContactCache.getInstance().updateCache();
        return state;
    }

    /** The user's own profile as stored, read again; empty (not null) while nothing is stored yet. */
    private static ParsedProfileInfo loadOwnProfile() {
        ParsedProfileInfo profile = ProfileDbManager.getInstance().loadProfile();
        // reading it makes it the cached profile, an empty one when it has no rows
        return profile != null ? profile : ContactCache.getInstance().currentUser;
    }

    /**
     * Uploads a new photo of the user: the picture is kept as the profile's own copy and sent to the
     * cloud. {local copy, URL or null}: the screen puts them into the profile it edits and saves it.
     */
    private static ArrayList<String> uploadOwnPhoto(String path) {
        return ContactSyncManager.getInstance().uploadProfileImageToAws(path);
    }

    /**
     * Task 279: the profile Facebook (1003) or Twitter (1004) gave, as the user corrected it on the
     * import screen, added to the user's own profile: its fields become new rows marked with their
     * source (4 Facebook, 5 Twitter); fields the user emptied are left out. The save's result (0 saved).
     */
    private static int saveImportedProfile(int network, Publication imported) {
        String source = network == 1003 ? "4" : "5";
        String me = ProfileDbManager.getInstance().getUserId();
        ParsedProfileInfo profile = new ParsedProfileInfo();
        if (!Utilities.isEmpty2(imported.getPath())) {
            Summary name = new Summary();
            name.setNote(imported.getPath());
            name.setCaption(source);
            name.setOrdinal(1);
            profile.setHeader(name);
        }
        if (!Utilities.isEmpty2(imported.getAuthor())) {
            Attribute birthday = new Attribute();
            birthday.setCode(imported.getAuthor());
            birthday.setValue(source);
            birthday.setWeight(2);
            profile.setAddress(birthday);
        }
        Credentials photo = imported.getMetadata();
        if (photo != null && !Utilities.isEmpty2(photo.getRegion())) {
            photo.setHost(source);
            photo.setRetries(1);
            profile.setPhoto(photo);
        }
        for (Section phone : nonNull(imported.getSections())) {
            phone.setOrder(2);
            phone.setHeading(me);
            phone.setContent(source);
            profile.addEmail(phone);
        }
        for (Category email : nonNull(imported.getCategories())) {
            email.setPriority(2);
            email.setHeading(me);
            email.setSlug(source);
            profile.addPhone(email);
        }
        for (ContactRecord address : nonNull(imported.getImages())) {
            address.setSortOrder(2);
            address.setSortKey(me);
            address.setDisplayName(source);
            profile.addTag(address);
        }
        for (ContactDetail work : nonNull(imported.getAnnotations())) {
            work.setRank(2);
            work.setNameKey(me);
            work.setPrefix(source);
            profile.addLink(work);
        }
        for (Identifier school : nonNull(imported.getIdentifiers())) {
            school.setIndex(2);
            school.setDisplayName(me);
            school.setUrl(source);
            profile.addEvent(school);
        }
        for (ContactEntry website : nonNull(imported.getTags())) {
            website.setCount(2);
            website.setName(me);
            website.setTitle(source);
            profile.addGroup(website);
        }
        return ProfileDbManager.getInstance().saveProfileInfo(profile, null);
    }

    private static <T> ArrayList<T> nonNull(ArrayList<T> list) {
        return list != null ? list : new ArrayList<T>();
    }
}
