/*
 * Collects what is known about one peer's profile: its identity (profile id, timestamps,
 * own-profile flag), a format code, and optional sections such as photo, emails, phones, tags,
 * links, events, groups and address. A profile is built either from a HelpRequest or from a
 * Connection. mergeFrom then copies into it the single section carried by another profile whose
 * format code names that section. The has methods report whether a section holds data, while
 * updateViewedTime and cancelNotification act on background tasks and notifications keyed by the
 * profile id.
 */
package com.velsalin.rolo.model;

import android.content.Context;
import android.os.AsyncTask;

import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.HelpRequest;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Profile information of a peer, built from a connection or a help request.
 */
public class ParsedProfileInfo implements Serializable {

    /**
     * Starts at 1 and changes only through setVersion.
     */
    private int version = 1; // default to version 1

    private Connection source;
    private Summary header;
    private ArrayList<ContactRecord> tags;
    private String profileId;
    private ContactHolder summary;
    private Long timestamp;
    private Credentials photo;
    private Long viewedTime;
    private Attribute address;
    private ArrayList<ContactEntry> groups;
    private ArrayList<ContactDetail> links;
    private int resultCode;
    private ArrayList<Category> phones;
    private ArrayList<Identifier> events;
    private ArrayList<Section> emails;
    private ContactInfo contact;
    private boolean hidden = false;
    private int format;

    private int kind;

    /**
     * Set only by the HelpRequest constructor, where it becomes true when the profile id matches
     * Utilities.getUserId(). updateViewedTime skips profiles with this flag set.
     */
    private boolean ownProfile = false;

    /**
     * When false, updateViewedTime does nothing.
     */
    private boolean enabled = true;

    public ParsedProfileInfo() {
    }

    /**
     * Sets format 149 and takes the profile id from help.getData(). That id must be non-null,
     * because it is compared with the user id right away. The summary wraps the same request.
     */
    public ParsedProfileInfo(HelpRequest help) {
        setProfileId(help.getData());
        setTimestamp(help.getCreationTime());
        setFormat(149);
        this.ownProfile = profileId.equals(Utilities.getUserId());
        setSummary(new ContactHolder(help));
    }

    public ParsedProfileInfo(Connection conn) {
        this.source = conn;
        profileId = conn.getPeerId();
        // 143: profile entry built from a connection
        format = 143;
        // Uses the notified-or-update time when it is positive and falls back to the update time
        // otherwise. For example, a notified time of 0 and an update time of 1500 put 1500 into
        // both timestamp and viewedTime, which always start out equal here.
        if (conn.getNotifiedOrUpdateTime() > 0) {
            // fill dates from last known activity
            timestamp = conn.getNotifiedOrUpdateTime();
            viewedTime = timestamp;
        } else {
            // fill dates from last update
            timestamp = conn.getUpdateTime();
            viewedTime = timestamp;
        }
    }

    /**
     * Takes over the part of the given profile that its format stands for.
     */
    public void mergeFrom(ParsedProfileInfo p) {
        // Only the field that matches p's format is copied, and all other fields keep their
        // values. Lists are assigned by reference, so afterwards both profiles share the same list
        // object. Formats without a case, such as the 143 and 149 set by the constructors, only
        // log a message and change nothing.
        switch (p.getFormat()) {
            case 128:
                setPhoto(p.getPhoto());
                break;
            case 129:
                setEmails(p.getEmails());
                break;
            case 130:
                setPhones(p.getPhones());
                break;
            case 131:
                setTags(p.getTags());
                break;
            case 133:
                setLinks(p.getLinks());
                break;
            case 135:
                setEvents(p.getEvents());
                break;
            case 136:
                setGroups(p.getGroups());
                break;
            case 140:
                setAddress(p.getAddress());
                break;
            default:
                log("PANIC: unexpected type for p: " + p.getFormat());
                break;
        }
    }

    /**
     * Logs at level 5 with a fixed class prefix.
     */
    private static void log(String msg) {
        Utilities.log(5, "---> ParsedProfileInfo: " + msg);
    }

    /**
     * Each add method creates its list on first use, so a list stays null until something is added
     * or set; this is why the has methods check for null.
     */
    public void addGroup(ContactEntry work) {
        if (groups == null) {
            groups = new ArrayList<ContactEntry>();
        }
        groups.add(work);
    }

    public void addEmail(Section email) {
        if (emails == null) {
            emails = new ArrayList<Section>();
        }
        emails.add(email);
    }

    public void setHeader(Summary n) {
        this.header = n;
    }

    public void setSource(Connection conn) {
        this.source = conn;
    }

    public void setAddress(Attribute address) {
        this.address = address;
    }

    public void setResultCode(int rc) {
        resultCode = rc;
    }

    public void addEvent(Identifier ev) {
        if (events == null) {
            events = new ArrayList<Identifier>();
        }
        events.add(ev);
    }

    public void addTag(ContactRecord tag) {
        if (tags == null) {
            tags = new ArrayList<ContactRecord>();
        }
        tags.add(tag);
    }

    public void setContact(ContactInfo ci) {
        this.contact = ci;
    }

    public void addPhone(Category update) {
        if (phones == null) {
            phones = new ArrayList<Category>();
        }
        phones.add(update);
    }

    public void addLink(ContactDetail link) {
        if (links == null) {
            links = new ArrayList<ContactDetail>();
        }
        links.add(link);
    }

    public void setFormat(int fmt) {
        format = fmt;
    }

    public void setEnabled(boolean flag) {
        enabled = flag;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument also fails this instanceof test; it is logged as "null" before false is
        // returned.
        if (!(obj instanceof ParsedProfileInfo)) {
            log("PANIC: passed object not expected instance: "
                    + (obj == null ? "null" : obj.getClass().getSimpleName()));
            return false;
        }
        ParsedProfileInfo other = (ParsedProfileInfo) obj;
        // A missing profile id or timestamp on either side makes the profiles unequal, even when
        // both sides lack the same value.
        if (other == null || other.profileId == null
                || other.timestamp == null
                || this.profileId == null || this.timestamp == null) {
            log("PANIC: trying to compare with null values");
            return false;
        }
        // Profile ids match after trimming, so " abc" and "abc" with the same timestamp are equal.
        // Timestamps are compared by Long value, not by reference.
        return this.profileId.trim().equals(other.profileId.trim())
                && this.timestamp.equals(other.timestamp);
    }

    public boolean hasPhones() {
        ArrayList<Category> items = getPhones();
        return (items != null && items.size() > 0);
    }

    public boolean hasLinks() {
        return (links != null && links.size() > 0);
    }

    public boolean hasTags() {
        ArrayList<ContactRecord> items = getTags();
        return (items != null && items.size() > 0);
    }

    public boolean hasGroups() {
        ArrayList<ContactEntry> items = getGroups();
        return (items != null && items.size() > 0);
    }

    /**
     * An address counts only when Utilities.isEmpty2 reports its code non-empty.
     */
    public boolean hasAddress() {
        Attribute address = getAddress();
        if (address == null) {
            return false;
        }
        return !(Utilities.isEmpty2(address.getCode()));
    }

    public boolean hasEvents() {
        ArrayList<Identifier> items = getEvents();
        return (items != null && items.size() > 0);
    }

    /**
     * Requires a summary with a non-empty name, then defers to ContactHolder.hasSecondary.
     * hasSummaryDetail makes the same checks but asks hasPrimary instead.
     */
    public boolean hasSummaryName() {
        ContactHolder n = getSummary();
        if (n == null) {
            return false;
        }
        if (Utilities.isEmpty2(n.getName())) {
            return false;
        }
        return n.hasSecondary();
    }

    public boolean hasSummaryDetail() {
        ContactHolder n = getSummary();
        if (n == null) {
            return false;
        }
        if (Utilities.isEmpty2(n.getName())) {
            return false;
        }
        return n.hasPrimary();
    }

    /**
     * A photo object whose region is null counts as no photo, matching getPhotoUrl, which returns
     * that same region.
     */
    public boolean hasPhoto() {
        Credentials photo = getPhoto();
        return photo != null && photo.getRegion() != null;
    }

    public boolean hasEmails() {
        ArrayList<Section> items = getEmails();
        return (items != null && items.size() > 0);
    }

    /**
     * Returns early for the user's own profile and for disabled profiles. Otherwise it starts a
     * BackgroundTask with code 291 and the profile id on the shared thread-pool executor, so the
     * task runs alongside other AsyncTasks instead of queueing behind them.
     */
    public void updateViewedTime(Context ct) {
        if (this.isOwnProfile()) {
            return;
        }
        if (!this.isEnabled()) {
            return;
        }
        log("updating viewed time");
        // 291: update the profile's viewed time
        BackgroundTask task = new BackgroundTask(ct, null, this.getProfileId(), 291);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Cancels the notification that carries this profile id as its tag and pos as its id, through
     * the NotificationBuilder singleton.
     */
    public void cancelNotification(Context ct, int pos) {
        NotificationBuilder.getInstance()
                .cancelNotificationWithTag(this.getProfileId(),
                        pos);
    }

    public Long getViewedTime() {
        return viewedTime;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public void setTimestamp(Long ts) {
        this.timestamp = ts;
    }

    /**
     * True only for format 143, the code the Connection constructor sets. Profiles built from a
     * HelpRequest (149), or carrying a single section, report false.
     */
    public boolean isCurrentFormat() {
        return format == 143;
    }

    public Connection getSource() {
        return this.source;
    }

    public String getPhotoUrl() {
        if (photo != null) {
            return photo.getRegion();
        } else {
            return null;
        }
    }

    public int getFormat() {
        return format;
    }

    public void setProfileId(String pid) {
        this.profileId = pid;
    }

    public void setPhoto(Credentials p) {
        this.photo = p;
    }

    public void setTags(ArrayList<ContactRecord> tags) {
        this.tags = tags;
    }

    public void setSummary(ContactHolder em) {
        this.summary = em;
    }

    public void setLinks(ArrayList<ContactDetail> links) {
        this.links = links;
    }

    public void setEvents(ArrayList<Identifier> events) {
        this.events = events;
    }

    public void setEmails(ArrayList<Section> emails) {
        this.emails = emails;
    }

    public void setGroups(ArrayList<ContactEntry> items) {
        this.groups = items;
    }

    public void setPhones(ArrayList<Category> items) {
        this.phones = items;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public boolean isOwnProfile() {
        return ownProfile;
    }

    /**
     * Returns the timestamp field, which the constructors fill from the request's creation time or
     * from the connection's activity times.
     */
    public Long getUpdatedTime() {
        return timestamp;
    }

    public Credentials getPhoto() {
        return photo;
    }

    public Summary getHeader() {
        return header;
    }

    public ArrayList<ContactRecord> getTags() {
        return tags;
    }

    public Attribute getAddress() {
        return address;
    }

    public ArrayList<ContactDetail> getLinks() {
        return links;
    }

    public ArrayList<Section> getEmails() {
        return emails;
    }

    public ArrayList<Category> getPhones() {
        return phones;
    }

    public ArrayList<Identifier> getEvents() {
        return events;
    }

    public int getVersion() {
        return version;
    }

    public String getProfileId() {
        return profileId;
    }

    public ContactHolder getSummary() {
        return summary;
    }

    /** The phone and email the user's account is registered with. */
    public PrimaryContact getPrimaryContact() {
        // Reads both values from AppPreferences on every call and builds a new PrimaryContact, so
        // the result is the same whichever profile it is called on.
        return new PrimaryContact(AppPreferences.getString2("USER_PHONE_NUMBER"), AppPreferences.getString2("userEmail"));
    }

    public ContactInfo getContact() {
        return contact;
    }

    public ArrayList<ContactEntry> getGroups() {
        return groups;
    }

}
