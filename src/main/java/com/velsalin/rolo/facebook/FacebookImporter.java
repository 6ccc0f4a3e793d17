/*
 * Turns Facebook Graph API JSON for the signed-in user, their friends and their feed into the
 * app's own model objects. importContacts downloads the "me" and "me/friends" responses and can
 * filter them against a stored sync time with filterModifiedContacts. convertContacts then sends
 * each JSON object through parseProfile, which fills one Publication by calling each fill and
 * parse helper in turn. fetchFeed makes a blocking GraphRequest and stores up to ten posts through
 * FeedSyncManager, while parseFeedPost and resolveFeedType turn a stored post into a Profile and
 * an integer feed code. One lazily created instance is shared and the helpers keep no state of
 * their own. The network methods need the SDK's current access token, and most also need its
 * current profile, before they are called.
 */
package com.velsalin.rolo.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.contact.Email;
import com.velsalin.rolo.contact.EmailList;
import com.velsalin.rolo.contact.PhoneNumber;
import com.velsalin.rolo.contact.Profile;
import com.velsalin.rolo.contact.ProfileName;
import com.velsalin.rolo.contact.Website;
import com.velsalin.rolo.contact.WebsiteList;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.feed.PostType;
import com.velsalin.rolo.feed.StoryType;
import com.velsalin.rolo.homefeed.FeedSyncManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * To convert from Json to Structured data
 *
 */
public class FacebookImporter {
    /**
     * Shared instance, built on the first getInstance call and returned by every later call.
     */
    private static FacebookImporter instance = null;


    /**
     * Private so that instances come only from getInstance.
     */
    private FacebookImporter(Context context) {
        super();
    }

    /**
     * Returns the shared instance, creating it with the application context on the first call.
     */
    public static FacebookImporter getInstance() {
        if (instance == null) {
            instance = new FacebookImporter(ApplicationNekt.getAppContext());
        }
        return instance;
    }

    /*
        When the image fix flag is set, stores the self profile picture again
        and clears the flag once the photo was saved.
     */
    private void fixProfileImage(JSONObject facebookJsonObj) {
        // When the flag is not set, the method returns before any parsing or storage work.
        if (!AppPreferences.getBoolean3("KEY_FACEBOOK_IMG_FIX_REQD"))
            return;
        Utilities.log(Log.WARN, "SelfProfile: KEY_FACEBOOK_IMG_FIX_REQD flag set");
        if (null == facebookJsonObj)
            return;
        // Runs the full profile parse on the self JSON. That parse reads the SDK's current profile
        // inside fillSource, so a missing profile makes parsed null and no save happens.
        Publication parsed = parseProfile(facebookJsonObj);
        // An image counts only when parsePicture set a region. That happens only for a non-empty
        // url on a picture not marked is_silhouette.
        boolean hasImage = parsed != null && parsed.getMetadata() != null && null != parsed.getMetadata().getRegion();
        if (hasImage) {
            Utilities.log(Log.WARN, "SelfProfile: Image url found " + parsed.getMetadata().getRegion());
            // The user info is marked dirty before the photo write and stays marked whatever the
            // write returns.
            AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
            parsed.getMetadata().setRetries(1);
            parsed.getMetadata().setHost("4");
            // The flag is removed only when upsertPhoto returns 0. Any other id leaves it set, so
            // the fix is tried again on the next import.
            int id = ProfileDbManager.getInstance().upsertPhoto(parsed.getMetadata(), System.currentTimeMillis());
            if (id == 0) {
                ContactStore.getInstance().syncAccountInfo();
                AppPreferences.remove("KEY_FACEBOOK_IMG_FIX_REQD");
                Utilities.log(Log.WARN, "SelfProfile: KEY_FACEBOOK_IMG_FIX_REQD flag clear");
            }
        }
    }

    /**
     * Copies three top-level fields onto the publication: name goes to path, birthday to author
     * and id to title. optString gives an empty string instead of null for a missing key, so only
     * values that Utilities.isEmpty2 accepts are written. An exception is logged and leaves the
     * publication partly filled.
     */
    private void fillContact(JSONObject fromJson, Publication publication) {
        try {
            String firstName, lastName, nickName;
            firstName = fromJson.optString("name");
            if (isNull(firstName)) firstName = null;
            lastName = fromJson.optString("birthday");
            if (isNull(lastName)) lastName = null;
            nickName = fromJson.optString("id");
            if (isNull(nickName)) nickName = null;

            if (!Utilities.isEmpty2(firstName))
                publication.setPath(firstName);
            if (!Utilities.isEmpty2(lastName))
                publication.setAuthor(lastName);
            if (!Utilities.isEmpty2(nickName))
                publication.setTitle(nickName);
        } catch (Exception ex) {
            ex.printStackTrace();
            Utilities.log(Log.WARN, "Exception in accessContactsTable : " + ex.getMessage());
        }
    }

    /**
     * Sets the source code 1003 and the given account name on the publication, then writes id,
     * name and birthday to title, path and author. parseProfile calls it after fillContact, so
     * these writes are the ones that remain. Null input leaves the publication unchanged.
     */
    private void fillSource(JSONObject fromJson, Publication publication, String accountName) {
        if (null != fromJson) {
            try {
                // 1003 is the same value this class passes to loadNetworkAccount, createNetwork
                // and createFeed.
                publication.setRevision(1003);
                publication.setSubtitle(accountName);
                String deviceId, photoId, accountId;
                deviceId = fromJson.optString("id");
                if (!Utilities.isEmpty2(deviceId))
                    publication.setTitle(deviceId);
                photoId = fromJson.optString("name");
                if (!isNull(photoId))
                    publication.setPath(photoId);

                accountId = fromJson.optString("birthday");
                if (!isNull(accountId))
                    publication.setAuthor(accountId);

                accountId = fromJson.optString("id");
                if (!isNull(accountId))
                    publication.setTitle(accountId);
            } catch (Exception ex) {
                ex.printStackTrace();
                Utilities.log(Log.WARN, "Exception in accessSourceTable : " + ex.getMessage());
            }
        }
    }

    /**
     * True only for a Java null reference. An empty string or JSONObject.NULL counts as present.
     */
    private boolean isNull(Object obj) {
        if (obj == null)
            return true;
        else
            return false;
    }

    /**
     * A contact with no stored reference under this account title always counts as modified.
     * Otherwise its updated_time, parsed as a Facebook date, must be strictly later than
     * lastSyncTime. For example, with lastSyncTime 1000 an update at 1000 is skipped and one at
     * 1001 passes. getTime gives milliseconds, so lastSyncTime must be in the same unit. Any
     * exception, such as an unparseable timestamp, also returns true, so the contact is imported
     * again instead of being dropped.
     */
    private boolean isContactModified(String contact, long lastSyncTime, String updatedTime, String contractType) {
        try {
            long modifiedInSec;
            if (ContactStore.getInstance().findRef(contact, contractType) == null)
                return true;

            modifiedInSec = DateFormats.parseFacebookDate(updatedTime).getTime();

            return (modifiedInSec <= lastSyncTime) ? false : true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getQueryResult : while processing  " + contact + " " + ex.getLocalizedMessage());
        }
        return true;
    }

    /**
     * Fallback classifier used by resolveFeedType. It checks story tags, with_tags, status_type
     * (held in mobile), type (held in fax), the story text (held in last name) and the from and to
     * sections in a fixed order. The first rule that matches wins, and 0 means no rule matched.
     */
    private int getFeedType(Profile facebookData) {
        // With exactly one story-tag group, an album story gives 5 and a profile-picture story
        // gives 4. Any other story text falls through to the rules below.
        if (facebookData.getPhoneGroups() != null &&
                facebookData.getPhoneGroups().size() == 1) {
            if (facebookData.getLastName().contains("new photos to the album:"))
                return 5;
            else if (facebookData.getLastName().endsWith(" profile picture.")) return 4;
        }
        // Any with_tags entry gives 2 before status_type is looked at.
        if (facebookData.getWebsites() != null && facebookData.getWebsites().getWebsites() != null && facebookData.getWebsites().getWebsites().size() > 0) {
            return 2;
        } else if ((facebookData.getMobile() != null && facebookData.getMobile().equalsIgnoreCase(StoryType.shared_story.toString())) &&
                (facebookData.getFax().equalsIgnoreCase(PostType.photo.toString()) ||
                        facebookData.getFax().equalsIgnoreCase(PostType.video.toString()) ||
                        facebookData.getFax().equalsIgnoreCase(PostType.link.toString()))) {
            // Reached for a shared_story whose type is photo, video or link.
            return 3;
        } else if ((facebookData.getMobile() != null && facebookData.getMobile().equalsIgnoreCase(StoryType.published_story.toString())) &&
                facebookData.getFax().equalsIgnoreCase(PostType.link.toString())) {
            // A published_story counts here only when its type is link.
            return 6;
        } else if ((facebookData.getMobile() != null && facebookData.getMobile().equalsIgnoreCase(StoryType.added_photos.toString())) &&
                facebookData.getFax().equalsIgnoreCase(PostType.photo.toString())) {
            // Same code as the album story above, reached through status_type added_photos with
            // type photo.
            return 5;
        } else if (facebookData.getLastName() != null && facebookData.getLastName().endsWith("are now friends.")) {
            // Matches a story text ending in "are now friends.", whatever the status type is.
            return 7;
        } else if (facebookData.getFax().equalsIgnoreCase(PostType.status.toString()) && facebookData.getName() != null &&
                facebookData.getEmails() != null) {
            // A status post needs both a from section (name) and a to section (emails) to match.
            return 9;
        } else if ((facebookData.getMobile() != null &&
                facebookData.getMobile().equalsIgnoreCase(StoryType.added_video.toString())) &&
                facebookData.getFax().equalsIgnoreCase(PostType.video.toString())) {
            // An added_video status needs type video as well.
            return 10;
        }
        return 0;
    }

    /**
     * Builds one Publication from a user JSON object. optBoolean gives false for a missing
     * is_self, and importContacts adds it as true only on the signed-in user's object. The helpers
     * catch their own errors and return null or partial data, so a bad section leaves only that
     * part empty. An exception that escapes here, such as a missing SDK profile in the fillSource
     * argument, returns null, and convertContacts drops that contact.
     */
    private Publication parseProfile(JSONObject fromJson) {
        Publication registry = null;
        try {
            registry = new Publication();
            registry.setActive(fromJson.optBoolean("is_self"));
            fillContact(fromJson, registry);
            registry.replaceAnnotations(parseWork(fromJson));
            registry.addCategory(parseEmail(fromJson));
            registry.replaceAttachments(parseFamily(fromJson));
            registry.replaceImages(parseLocation(fromJson));
            // Must run after fillContact because it writes the same title, path and author again,
            // and its values are the ones kept.
            fillSource(fromJson, registry, com.facebook.Profile.getCurrentProfile().getId());
            registry.setMetadata(parsePicture(fromJson));
            registry.replaceTags(parseWebsites(fromJson));
            registry.replaceContacts(parseEvents(fromJson));
            registry.setIdentifiers(parseEducation(fromJson));
        } catch (Exception ex) {
            ex.printStackTrace();
            Utilities.log(Log.WARN, "Exception in structureData : " + ex.getMessage());
            return null;
        }
        return registry;
    }

    /**
     * Wraps a non-empty email in a Category titled with it. Otherwise it returns null, and
     * parseProfile passes that null straight to addCategory.
     */
    private Category parseEmail(JSONObject fromJson) {
        try {
            String email = fromJson.optString("email");
            if (!Utilities.isEmpty2(email)) {
                Category category = new Category();
                category.setTitle(email);
                return category;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in accessEmailTable : " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null when there is no work array. Otherwise it adds one ContactDetail per entry,
     * with the employer name as first name and the position name as last name. Entries that are
     * not objects still add an empty ContactDetail, so the list length matches the array length.
     */
    private ArrayList<ContactDetail> parseWork(JSONObject fromJson) {
        ArrayList<ContactDetail> jobHistory = null;
        try {
            JSONArray work = fromJson.optJSONArray("work");
            if (null != work) {
                jobHistory = new ArrayList<ContactDetail>();

                int size = work.length();

                for (int i = 0; i < size; i++) {
                    JSONObject jsonObject = work.optJSONObject(i);

                    ContactDetail companyHistory = new ContactDetail();

                    if (jsonObject != null) {
                        JSONObject jsonEmployer = jsonObject.optJSONObject("employer");
                        if (jsonEmployer != null) {
                            String name = jsonEmployer.optString("name");
                            if (!Utilities.isEmpty2(name))
                                companyHistory.setFirstName(name);
                        }
                        JSONObject jsonPosition = jsonObject.optJSONObject("position");
                        if (jsonPosition != null) {
                            String description = jsonPosition.optString("name");
                            if (!Utilities.isEmpty2(description))
                                companyHistory.setLastName(description);
                        }
                    }

                    jobHistory.add(companyHistory);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in accessCompanyHistoryTable : " + e.getMessage());
        }
        return jobHistory;
    }

    /**
     * Reads family.data. Each entry becomes a PersonName with the relationship as given name and
     * the relative's name as family name. Returns null when either level is missing.
     */
    private ArrayList<PersonName> parseFamily(JSONObject fromJson) {
        ArrayList<PersonName> familyList = null;
        try {
            JSONObject familyJsonObject = fromJson.optJSONObject("family");
            if (null != familyJsonObject) {
                JSONArray familyJsonArray = familyJsonObject.optJSONArray("data");

                if (null != familyJsonArray) {
                    familyList = new ArrayList<PersonName>();

                    int size = familyJsonArray.length();

                    for (int i = 0; i < size; i++) {
                        // A non-object element leaves jsonObject null. The next optString then
                        // throws, and the catch returns the entries built so far.
                        JSONObject jsonObject = familyJsonArray.optJSONObject(i);
                        PersonName relationShip = new PersonName();

                        String firstName = jsonObject.optString("relationship");
                        if (!Utilities.isEmpty2(firstName))
                            relationShip.setGiven(firstName);

                        String description = jsonObject.optString("name");
                        if (!Utilities.isEmpty2(description))
                            relationShip.setFamily(description);

                        familyList.add(relationShip);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in accessRelationshipTable : " + e.getMessage());
        }
        return familyList;
    }

    /**
     * Returns null when there is no location object and an empty list when the location has no
     * name. Otherwise it returns one ContactRecord holding the location name as its last name.
     */
    private ArrayList<ContactRecord> parseLocation(JSONObject fromJson) {
        ArrayList<ContactRecord> addressList = null;
        try {
            JSONObject location = fromJson.optJSONObject("location");
            if (null != location) {
                addressList = new ArrayList<ContactRecord>();
                ContactRecord address = new ContactRecord();
                String county = location.optString("name");
                if (!Utilities.isEmpty2(county)) {
                    address.setLastName(county);
                    addressList.add(address);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in accessAddressTable : " + e.getMessage());
        }
        return addressList;
    }

    /**
     * Builds one Identifier per education entry: the institution type becomes scheme, the school
     * name becomes isbn and the year name becomes doi. Returns null for null input or a missing
     * array. On an exception, such as a non-object entry, it returns the list built so far.
     */
    private ArrayList<Identifier> parseEducation(JSONObject fromJson) {
        if (null != fromJson) {
            ArrayList<Identifier> educationList = null;
            try {
                JSONArray educationObject = fromJson.optJSONArray("education");

                if (null != educationObject) {
                    educationList = new ArrayList<Identifier>();

                    int size = educationObject.length();

                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObject = educationObject.optJSONObject(i);

                        Identifier education = new Identifier();

                        String typeInstitution = jsonObject.optString("type");
                        if (!Utilities.isEmpty2(typeInstitution))
                            education.setScheme(typeInstitution);

                        JSONObject jsonObjectInstitution = jsonObject.optJSONObject("school");

                        if (null != jsonObjectInstitution) {
                            String description = jsonObjectInstitution.optString("name");
                            if (!Utilities.isEmpty2(description))
                                education.setIsbn(description);
                        }

                        // Only the year's name is read. A missing year object leaves doi unset.
                        JSONObject jsonObjectYear = jsonObject.optJSONObject("year");

                        if (null != jsonObjectYear) {
                            String yearInstitution = jsonObjectYear.optString("name");
                            if (!Utilities.isEmpty2(yearInstitution))
                                education.setDoi(yearInstitution);
                        }
                        educationList.add(education);
                    }
                    return educationList;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "Exception in accessWebsiteTable : " + e.getMessage());
                return educationList;
            }
        }
        return null;
    }

    /**
     * Collects link values as ContactEntry details. The website field is split into one entry per
     * line, and the profile link is added last. For example, website "A\nB" with link "C" gives A,
     * B, C in that order. The result is an empty list, not null, when neither field is set. Null
     * input returns null.
     */
    private ArrayList<ContactEntry> parseWebsites(JSONObject fromJson) {
        if (null != fromJson) {
            ArrayList<ContactEntry> phoneEntries = null;
            try {
                phoneEntries = new ArrayList<ContactEntry>();
                String website = fromJson.optString("website");
                if (!Utilities.isEmpty2(website)) {
                    // String.split drops trailing empty pieces, so a final newline adds no entry,
                    // but a blank line in the middle adds an empty one.
                    ArrayList<String> wads = new ArrayList<String>(Arrays.asList(website.split("\n")));

                    for (String data : wads) {
                        ContactEntry phoneEntry = new ContactEntry();

                        phoneEntry.setDetail(data);
                        phoneEntries.add(phoneEntry);
                    }
                }
                String web = fromJson.optString("link");
                if (!Utilities.isEmpty2(web)) {
                    ContactEntry phoneEntry = new ContactEntry();
                    phoneEntry.setDetail(web);
                    phoneEntries.add(phoneEntry);
                }

                return phoneEntries;
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "Exception in accessWebsiteTable : " + e.getMessage());
                return phoneEntries;
            }
        }
        return null;
    }

    /**
     * Reads events.data. Each event becomes a Contact with start_time as middle name, end_time as
     * suffix, name as first name and location as city. Returns null for null input, a missing
     * events object or a missing data array. An exception returns the entries built so far.
     */
    private ArrayList<Contact> parseEvents(JSONObject fromJson) {
        if (null != fromJson) {
            ArrayList<Contact> eventList = null;
            try {
                JSONObject eventObject = fromJson.optJSONObject("events");

                if (null != eventObject) {
                    JSONArray eventsJsonArray = eventObject.optJSONArray("data");

                    if (null != eventsJsonArray) {
                        eventList = new ArrayList<Contact>();
                        int size = eventsJsonArray.length();

                        for (int i = 0; i < size; i++) {
                            JSONObject jsonObject = eventsJsonArray.optJSONObject(i);

                            Contact contact = new Contact();

                            String startTime = jsonObject.optString("start_time");
                            if (!Utilities.isEmpty2(startTime))
                                contact.setMiddleName(startTime);

                            String endTime = jsonObject.optString("end_time");
                            if (!Utilities.isEmpty2(endTime))
                                contact.setSuffix(endTime);

                            String name = jsonObject.optString("name");
                            if (!Utilities.isEmpty2(name))
                                contact.setFirstName(name);

                            String description = jsonObject.optString("location");
                            if (!Utilities.isEmpty2(description))
                                contact.setCity(description);

                            eventList.add(contact);
                        }
                        return eventList;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "Exception in accessEventsTable : " + e.getMessage());
                return eventList;
            }
        }
        return null;
    }

    /**
     * Turns picture.data into a Credentials object when the url is non-empty. The url is stored as
     * region only when is_silhouette is false, so a placeholder picture gives a Credentials with
     * no region, which fixProfileImage treats as no image. A picture without a data object throws
     * at the url read, and the catch returns null like the other failures.
     */
    private Credentials parsePicture(JSONObject fromJson) {
        try {
            JSONObject imageJsonObject = fromJson.optJSONObject("picture");
            if (null != imageJsonObject) {
                JSONObject dataJsonObject = imageJsonObject.optJSONObject("data");

                String url = dataJsonObject.optString("url");
                if (null != dataJsonObject && !Utilities.isEmpty2(url)) {
                    Credentials metadata = new Credentials();
                    if (!dataJsonObject.optBoolean("is_silhouette")) {
                        metadata.setRegion(url);
                    }
                    return metadata;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in accessImageData : " + e.getMessage());
        }
        return null;
    }

    /**
     * Maps a parsed post to its integer feed code. With no status type, getFeedType decides.
     * Otherwise six status types map straight to a code and the rest fall back to getFeedType. For
     * example, "wall_post" gives 9 directly, while "shared_story" goes through getFeedType.
     * StoryType.valueOf is case-sensitive and throws IllegalArgumentException for a name outside
     * the enum, and that exception reaches the caller.
     */
    public int resolveFeedType(Profile feedType) {
        String feed = feedType.getMobile();
        if (feed == null) {
            return getFeedType(feedType);
        } else {
            switch (StoryType.valueOf(feed)) {
                case update_profile_picture:
                    return 4;
                case tagged_in_photo:
                    return 1;
                case with_tag:
                    return 2;
                case shared_photo:
                    return 3;
                case wall_post:
                    return 9;
                case mobile_status_update:
                    return 8;
                default:
                    return getFeedType(feedType);
            }
        }
    }

    /**
     * Parses one stored feed post into a Profile, using its fields as slots. message goes to first
     * name, story to last name, full_picture to middle name, link to suffix, name to company,
     * caption to title, created_time to note, type to fax and status_type to mobile. Only
     * non-empty values are set. Returns null for an empty string or any parse error.
     */
    public Profile parseFeedPost(String feedResponse) {
        try {
            if (!Utilities.isEmpty2(feedResponse)) {
                Profile profileFeed = new Profile();
                JSONObject jsonObject = new JSONObject(feedResponse);
                String firstName = jsonObject.optString("message");
                if (!Utilities.isEmpty2(firstName))
                    profileFeed.setFirstName(firstName);
                String lastName = jsonObject.optString("story");
                if (!Utilities.isEmpty2(lastName))
                    profileFeed.setLastName(lastName);
                String middleName = jsonObject.optString("full_picture");
                if (!Utilities.isEmpty2(middleName))
                    profileFeed.setMiddleName(middleName);
                String suffix = jsonObject.optString("link");
                if (!Utilities.isEmpty2(suffix))
                    profileFeed.setSuffix(suffix);
                String name = jsonObject.optString("name");
                if (!Utilities.isEmpty2(name))
                    profileFeed.setCompany(name);
                String title = jsonObject.optString("caption");
                if (!Utilities.isEmpty2(title))
                    profileFeed.setTitle(title);
                String nickName = jsonObject.optString("created_time");
                if (!Utilities.isEmpty2(nickName))
                    profileFeed.setNote(nickName);
                String type = jsonObject.optString("type");
                if (!Utilities.isEmpty2(type))
                    profileFeed.setFax(type);
                String statusType = jsonObject.optString("status_type");
                if (!Utilities.isEmpty2(statusType))
                    profileFeed.setMobile(statusType);

                // parsing from
                JSONObject jsonFrom = jsonObject.optJSONObject("from");
                // The sender becomes a ProfileName, with its id as first name and its name as last
                // name. These two are stored even when empty.
                if (null != jsonFrom) {
                    ProfileName from = new ProfileName();

                    String fromId = jsonFrom.optString("id");
                    from.setFirstName(fromId);

                    String fromName = jsonFrom.optString("name");
                    from.setLastName(fromName);

                    profileFeed.setName(from);
                }

                // description goes to the address slot, and the post id is stored last as the
                // nickname.
                String address = jsonObject.optString("description");
                if (!Utilities.isEmpty2(address))
                    profileFeed.setAddress(address);

                //parsing story tags
                JSONObject jsonStoryTags = jsonObject.optJSONObject("story_tags");
                // Each key of story_tags holds an array of tags. Each tag becomes a PhoneNumber
                // with id as type, name as number and tag type as label. The LinkedHashMap keeps
                // the keys in the order the iterator returns them. A key whose value is not an
                // array leaves childArray null, and the outer catch turns that into a null result.
                // getFeedType looks at the number of groups.
                if (null != jsonStoryTags) {
                    Iterator<?> jsonIteser = jsonStoryTags.keys();
                    LinkedHashMap<String, List<PhoneNumber>> cpd = new LinkedHashMap<String, List<PhoneNumber>>();
                    while (jsonIteser.hasNext()) {
                        String key = (String) jsonIteser.next();
                        JSONArray childArray = jsonStoryTags.optJSONArray(key);
                        List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
                        for (int j = 0; j < childArray.length(); j++) {
                            PhoneNumber arrayObject = new PhoneNumber();
                            JSONObject jsonFB = childArray.optJSONObject(j);
                            arrayObject.setType(jsonFB.optString("id"));
                            arrayObject.setNumber(jsonFB.optString("name"));
                            arrayObject.setLabel(jsonFB.optString("type"));
                            phoneNumbers.add(arrayObject);
                        }
                        cpd.put(key, phoneNumbers);
                    }
                    profileFeed.setPhoneGroups(cpd);
                }

                //parsing to
                JSONObject jsonTo = jsonObject.optJSONObject("to");
                // Each recipient in to.data becomes an Email with its id as address and its name
                // as label. getFeedType treats a non-null list, together with a sender, as a
                // status post.
                if (null != jsonTo) {
                    JSONArray jsonDataTo = jsonTo.optJSONArray("data");

                    if (null != jsonDataTo) {
                        int size = jsonDataTo.length();
                        EmailList emailList = new EmailList();
                        ArrayList<Email> emails = new ArrayList<Email>();
                        for (int k = 0; k < size; k++) {
                            JSONObject objectJson = jsonDataTo.optJSONObject(k);
                            Email email = new Email();
                            String idTo = objectJson.optString("id");
                            email.setAddress(idTo);

                            String nameTo = objectJson.optString("name");
                            email.setLabel(nameTo);

                            emails.add(email);
                        }
                        emailList.setEmails(emails);
                        profileFeed.setEmails(emailList);
                    }
                }

                // parsing with tags
                JSONObject jsonWith = jsonObject.optJSONObject("with_tags");
                // Each tagged person in with_tags.data becomes a Website with the id as url and
                // the name as label. Any entry makes getFeedType return 2.
                if (null != jsonWith) {
                    JSONArray jsonDataWith = jsonWith.optJSONArray("data");
                    if (null != jsonDataWith) {
                        int size = jsonDataWith.length();
                        WebsiteList websiteList = new WebsiteList();
                        ArrayList<Website> webs = new ArrayList<Website>();
                        for (int l = 0; l < size; l++) {
                            JSONObject w = jsonDataWith.optJSONObject(l);
                            Website web = new Website();
                            String url = w.optString("id");
                            web.setUrl(url);

                            String label = w.optString("name");
                            web.setLabel(label);

                            webs.add(web);
                        }
                        websiteList.setWebsites(webs);
                        profileFeed.setWebsites(websiteList);
                    }
                }

                String nickname = jsonObject.optString("id");
                if (!Utilities.isEmpty2(nickname))
                    profileFeed.setNickname(nickname);

                return profileFeed;
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "Exception while parsing fb feed: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns the title of the app's network account for the current SDK profile and creates the
     * account when none exists. The profile can arrive after the token, so the method polls and
     * blocks the calling thread while it waits. It returns null if the profile never appears, if
     * the sleep is interrupted, or if the store throws.
     */
    public String fetchAccessToken(AccessToken facebookAccessToken) {
        try {
            int retry = 20;
            // waits up to 21 seconds for the current profile to become available
            while (com.facebook.Profile.getCurrentProfile() == null) {
                // retry runs from 20 down to 0 with a one-second sleep each time, then the break
                // at -1 ends the wait.
                if (retry < 0)
                    break;
                Thread.sleep(1000);
                retry--;
            }
            if (null != com.facebook.Profile.getCurrentProfile()) {
                ContactStore contactStore = ContactStore.getInstance();
                // Looks up an existing account by network code 1003 and the profile id, and
                // returns its title as it is.
                MediaClip mediaClip = contactStore.loadNetworkAccount(1003, com.facebook.Profile.getCurrentProfile().getId());
                if (null != mediaClip) {
                    Utilities.log(Log.WARN, "Already network available " + mediaClip.getTitle());
                    return mediaClip.getTitle();
                } else {
                    return contactStore.createNetwork(1003, com.facebook.Profile.getCurrentProfile().getId());
                }
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "Exception in fb getAuthDetails" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Downloads the signed-in user and one page of their friends, converts them to Publications
     * and returns the list. With isSync, the list is first cut down to contacts changed since the
     * media clip's timestamp. Returns null on any failure, such as a missing current access token
     * (getToken on null throws), a network error or bad JSON.
     */
    public ArrayList<Publication> importContacts(MediaClip mediaClip, boolean isSync) {
        ArrayList<JSONObject> convertList = new ArrayList<JSONObject>(0);
        try {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            String token = accessToken.getToken();
            // Only whether the token is null goes to the log, never its value.
            Utilities.log(Log.WARN, "Access Token +" + (token == null ? "null" : "[hidden]"));
            // limit=500 with offset=0 asks for a single page, and no further pages are requested
            // here.
            String meUrlParent = "https://graph.facebook.com/v2.12/me?fields=updated_time,id,name,about,birthday,education,email,age_range,first_name,middle_name,last_name,location,work,picture.width%28200%29.height%28200%29,family,website,events,link&limit=500&offset=0&access_token=";

            String facebookjsonStringMe = Utilities.getJsonFromUrl(meUrlParent + token);
            // Every quoted "year" in the raw text becomes "selfyear", so parseEducation finds no
            // year object for the self profile.
            facebookjsonStringMe = facebookjsonStringMe.replaceAll("\"year\"", "\"selfyear\"");
            JSONObject facebookJsonObjectMe = new JSONObject(facebookjsonStringMe);
            // parseProfile reads this marker into setActive, which separates the self profile from
            // friends.
            facebookJsonObjectMe.put("is_self", true);

            String urlParent = "https://graph.facebook.com/v2.12/me/friends?fields=updated_time,id,name,about,birthday,education,email,age_range,first_name,middle_name,last_name,location,work,picture.width%28200%29.height%28200%29,family,website,events,link&limit=500&offset=0&access_token=";

            String facebookjsonString = Utilities.getJsonFromUrl(urlParent + token);
            JSONObject facebookJsonObject = new JSONObject(facebookjsonString);

            JSONArray jsonData = facebookJsonObject.optJSONArray("data");
            if (null != jsonData) {
                int size = jsonData.length();
                for (int i = 0; i < size; i++) {
                    JSONObject contact = jsonData.optJSONObject(i);
                    convertList.add(contact);
                }
            }
            // Added after all friends, so the self profile comes last in the result when it
            // survives filtering and parsing.
            convertList.add(facebookJsonObjectMe);

            // If filtering throws, convertList becomes null. convertContacts then returns an empty
            // list.
            if (isSync)
                convertList = filterModifiedContacts(convertList, mediaClip);

            // Runs on the unfiltered self object, so the image fix can happen even when sync
            // filtered the self profile out.
            fixProfileImage(facebookJsonObjectMe);
            ArrayList<Publication> result = convertContacts(convertList);
            if (null != result) {
                if (isSync)
                    Utilities.log(Log.WARN, "Sync : FB modified contacts : " + result.size());
                else
                    Utilities.log(Log.WARN, "Import : FB total contacts : " + result.size());
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one page of the given account's feed and stores up to ten posts. Each post becomes a
     * ListEntry made by FeedSyncManager from the post id, its raw JSON, its updated time in
     * milliseconds and network code 1003. The callback runs inside executeAndWait, so feedList is
     * filled before it is returned. A missing response or empty data leaves the list empty.
     */
    public ArrayList<ListEntry> fetchFeed(String accountName, String parentName) {
        final ArrayList<ListEntry> feedList = new ArrayList<ListEntry>(0);
        Bundle params = new Bundle();

        params.putString("fields", "updated_time,created_time,message,story,full_picture," +
                "picture,link,name,caption,type,status_type,from,description,properties,story_tags,to,with_tags,id");
        GraphRequest request =
                new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + accountName + "/feed",
                        params,
                        HttpMethod.GET,
                        new GraphRequest.Callback() {

                            @Override
                            public void onCompleted(GraphResponse response) {
                                if (null != response && null != response.getRawResponse()) {
                                    String responeDate = response.getRawResponse();

                                    try {
                                        JSONObject jsonObject = new JSONObject(responeDate);

                                        JSONArray jsonData = jsonObject.optJSONArray("data");
                                        FeedSyncManager manager = FeedSyncManager.getInstance();
                                        int count = 0;
                                        if ((null != jsonData) && (jsonData.length() > 0)) {
                                            for (int i = 0; i < jsonData.length(); i++) {
                                                JSONObject object = jsonData.getJSONObject(i);
                                                String updatedAt = object.optString("updated_time");
                                                String updatedId = object.optString("id");
                                                // An exception from parsing the date or creating the
                                                // feed ends the loop. Entries already added stay in
                                                // the list.
                                                Date updateDate = DateFormats.parseFacebookDate(updatedAt);
                                                ListEntry feed = manager.createFeed(parentName, accountName, updatedId, object.toString(), updateDate.getTime(), 1003);
                                                feedList.add(feed);
                                                count++;
                                                // The counter rises with each stored post, so the
                                                // loop stops after the tenth one even if the page
                                                // holds more.
                                                if (count >= 10) {
                                                    Utilities.log(Log.WARN, "Reached max count feeds " + count);
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
        request.executeAndWait();
        return feedList;
    }

    /**
     * Parses each object with parseProfile and keeps the non-null results in input order. Null or
     * empty input gives an empty list, never null.
     */
    public ArrayList<Publication> convertContacts(ArrayList<JSONObject> processArray) {
        ArrayList<Publication> registryList = new ArrayList<Publication>();
        try {
            if ((null != processArray) && (processArray.size() > 0)) {
                for (JSONObject jsonsm : processArray) {
                    Publication data = parseProfile(jsonsm);
                    if (null != data)
                        registryList.add(data);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in convertGmailContactsToNektStructure : " + e.getMessage());
        }
        return registryList;

    }

    /**
     * Keeps only the contacts that isContactModified accepts, using the media clip's timestamp as
     * the last sync time and its title as the account key. Returns null for null input, or when an
     * exception escapes, for example from a null mediaClip.
     */
    public ArrayList<JSONObject> filterModifiedContacts(ArrayList<JSONObject> processArray, MediaClip mediaClip) {
        if (null != processArray) {
            try {
                long lastSyncTime = mediaClip.getTimestamp();
                ArrayList<JSONObject> modifiedContacts = new ArrayList<JSONObject>();

                for (JSONObject contact : processArray) {
                    String id = contact.optString("id");
                    String updatedTime = contact.optString("updated_time");

                    if (isContactModified(id, lastSyncTime, updatedTime, mediaClip.getTitle())) {
                        modifiedContacts.add(contact);
                    }
                }
                return modifiedContacts;
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "Exception in findFbModifiedContactLsit : " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the network account title from fetchAccessToken when the SDK has a current access
     * token, and otherwise null. It shares that method's blocking wait for the profile.
     */
    public String getAccessToken() {
        try {
            String id = null;
            if (null != AccessToken.getCurrentAccessToken()) {
                id = fetchAccessToken(AccessToken.getCurrentAccessToken());
            } else {
                Utilities.log(Log.WARN, "FB accesstoken null");
            }
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches and parses only the signed-in user. Unlike importContacts it does not add is_self,
     * so the active flag comes from the response and is false when the key is missing. An empty
     * JSON object or any failure gives null.
     */
    public Publication fetchSelfProfile() {
        try {
            String meUrlParent = "https://graph.facebook.com/v2.12/me?fields=updated_time,id,name,about,birthday,education,email,age_range,first_name,middle_name,last_name,location,work,picture.width%28200%29.height%28200%29,family,website,events,link&limit=500&offset=0&access_token=";
            String facebookJsonString = Utilities.getJsonFromUrl(meUrlParent + AccessToken.getCurrentAccessToken().getToken());
            // The same "year" renaming as in importContacts, so education years stay unset here
            // too.
            facebookJsonString = facebookJsonString.replaceAll("\"year\"", "\"selfyear\"");
            JSONObject jsonObjectMe = new JSONObject(facebookJsonString);
            Utilities.log(Log.WARN, " Me json :" + facebookJsonString);
            if (jsonObjectMe.length() > 0) {
                return parseProfile(jsonObjectMe);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the SDK's login state through LoginManager. Stored network accounts and feeds are not
     * touched here.
     */
    public void logOut() {
        com.facebook.login.LoginManager.getInstance().logOut();
    }
}
