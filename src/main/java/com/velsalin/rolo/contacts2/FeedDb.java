/*
 * Reads and writes cached feed rows and per-contact sync stamps through ContactDatabase. Loaders
 * walk cursors and pass each row's customFeedObject text to the Twitter, Gmail or Facebook parser
 * chosen by feedType. They then overwrite key, title, images and category from ContactCache.
 * Writers insert feed rows and keep the sync table's time stamps current, which isEligibleForSync
 * reads back.
 */
package com.velsalin.rolo.contacts2;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.SessionStats;
import com.velsalin.rolo.contact.Profile;
import com.velsalin.rolo.detail.Address;
import com.velsalin.rolo.model.email.SyncRecord;
import com.velsalin.rolo.calendar.GmailService;
import com.velsalin.rolo.facebook.FacebookImporter;
import com.velsalin.rolo.twitter.TwitterContacts;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Date;

public class FeedDb {
    private static FeedDb instance;
    /**
     * Set only in getInstance, and read by every method, so it stays null until getInstance has
     * run once.
     */
    private static ContactDatabase database;

    /**
     * Maps fid to duration, ctcid to key, ntwContId to heading and feedType to position. Type 25
     * parses into an Address with item count 1004, and type 26 into a SyncRecord with 1002. Any
     * other type parses into a Profile with 1003, and its resolved type replaces position. A
     * resolved type of 0 returns null before the timestamp is set, and both callers skip such
     * rows.
     */
    private ListEntry readFeedItem(Cursor c) {
        ListEntry temp = new ListEntry();
        temp.setDuration(Long.valueOf(c.getInt(c.getColumnIndex("fid"))));
        temp.setKey(c.getString(c.getColumnIndex("ctcid")));
        temp.setHeading(c.getString(c.getColumnIndex("ntwContId")));

        int feedType = c.getInt(c.getColumnIndex("feedType"));
        temp.setPosition(feedType);
        String customFeedObject = c.getString(c.getColumnIndex("customFeedObject"));

        if (feedType == 25) {
            TwitterContacts object = TwitterContacts.getInstance();
            Address addr = new Address();
            object.fillFeedPost(customFeedObject, addr);
            temp.setPayload(addr);
            temp.setItemCount(1004);
        } else if (feedType == 26) {
            GmailService object = GmailService.getInstance();
            SyncRecord syncRecord = new SyncRecord();
            object.populateMail(customFeedObject, syncRecord);
            temp.setPayload(syncRecord);
            temp.setItemCount(1002);
        } else {
            FacebookImporter object = FacebookImporter.getInstance();
            Profile profile = object.parseFeedPost(customFeedObject);
            int accessToken = object.resolveFeedType(profile);
            if (accessToken == 0)
                return null;
            temp.setPosition(accessToken);
            temp.setPayload(profile);
            temp.setItemCount(1003);
        }
        temp.setTimestamp(c.getLong(c.getColumnIndex("feedTimeStamp")));
        enrichFromContact(temp);
        return temp;
    }
    protected FeedDb() {}

    public static FeedDb getInstance() {
        if (instance == null)
            instance = new FeedDb();

        if (database == null)
            database = ContactDatabase.getInstance();

        return instance;
    }

    /**
     * Looks the entry up by its current key. With no cached contact the feed values stay;
     * otherwise key, title, images and category are replaced.
     */
    private void enrichFromContact(ListEntry entry) {
        ContactCache contactCache = ContactCache.getInstance();
        ContactItem contact = contactCache.getContactById(entry.getKey());

        if (contact == null)
            return;
        entry.setKey(contact.getKey());
        entry.setTitle(contact.getTitle());
        entry.setThumbUrl(contact.getThumbUrl());
        entry.setPhotoUrl(contact.getPhotoUrl());
        entry.setCategory(contact.getCategory());

    }

    /**
     * Limits the query to the ctcids from loadCtcIds and returns an empty list without querying
     * when there are none. Feed type goes into level, and position holds 506 for type 25 rows and
     * 505 otherwise. Every type but 25, including 26, takes the Facebook path, where a resolved
     * type of 0 drops the row.
     */
    public ArrayList<ListEntry> loadFollowerFeed(int position) {
        ArrayList<ListEntry> feedList = new ArrayList<ListEntry>();

        ArrayList<String> strenthArrayList = loadCtcIds();
        if (strenthArrayList == null || strenthArrayList.size() == 0) {
            Utilities.log(Log.WARN, "=============== followers count empty ");
            return feedList;
        }
        Cursor feedItems = database.queryFeedsByType(position, strenthArrayList);

        if (feedItems != null && feedItems.getCount() > 0) {
            while (feedItems.moveToNext()) {
                ListEntry temp = new ListEntry();
                temp.setKey(feedItems.getString(feedItems.getColumnIndex("ctcid")));
                temp.setHeading(feedItems.getString(feedItems.getColumnIndex("ntwContId")));
                int feedType = feedItems.getInt(feedItems.getColumnIndex("feedType"));
                temp.setLevel(feedType);

                String customFeedObject = feedItems.getString(feedItems.getColumnIndex("customFeedObject"));

                if (feedType == 25) {
                    TwitterContacts object = TwitterContacts.getInstance();
                    Address addr = new Address();
                    object.fillFeedPost(customFeedObject, addr);
                    temp.setPayload(addr);
                    temp.setPosition(506);
                    temp.setItemCount(1004);
                } else {
                    FacebookImporter object = FacebookImporter.getInstance();
                    Profile profile = object.parseFeedPost(customFeedObject);
                    int accessToken = object.resolveFeedType(profile);
                    if (accessToken == 0)
                        continue;
                    temp.setLevel(accessToken);
                    temp.setPayload(profile);
                    temp.setItemCount(1003);
                    temp.setPosition(505);
                }
                temp.setTimestamp(feedItems.getLong(feedItems.getColumnIndex("feedTimeStamp")));
                enrichFromContact(temp);
                feedList.add(temp);
            }
        }
        if (feedItems != null)
            feedItems.close();

        return feedList;
    }


    /**
     * Requests 30 rows for a new feed and 15 otherwise. On a new feed the leading rows are checked
     * against the session anchor. A row matching both timestamp and duration is dropped and ends
     * the check. A row with the same timestamp but another duration is dropped and the check
     * continues. The first row with a different timestamp is kept and ends the check. For example,
     * anchor (T, 7) with rows (T, 3), (T, 7), (U, 9) keeps only (U, 9).
     */
    public ArrayList<ListEntry> loadFeedPage(SessionStats sessionStats, boolean newFeed) {
        ArrayList<ListEntry> feedList = new ArrayList<ListEntry>(0);
        ListEntry temp = null;

        boolean firstEntry = newFeed;
        int displayCount = (firstEntry) ? 30 : 15;
        Cursor feedItems = database.queryFeedsSince(sessionStats.getDetail(), sessionStats.getStartTime(), displayCount);

        if (feedItems != null && feedItems.getCount() > 0) {
            while (feedItems.moveToNext()) {
                temp = readFeedItem(feedItems);
                if (temp == null)
                    continue;

                if (firstEntry) {
                    if (Long.compare(sessionStats.getStartTime(), temp.getTimestamp()) == 0) {
                        if (sessionStats.getDuration() == temp.getDuration()) {
                            firstEntry = false;
                            continue;
                        }
                    } else {
                        feedList.add(temp);
                        firstEntry = false;
                    }
                } else {
                    feedList.add(temp);
                }
            }
        }
        if (feedItems != null)
            feedItems.close();

        return feedList;
    }


    /**
     * Any exception is logged, and the entries collected so far are returned.
     */
    public ArrayList<ListEntry> loadFeedData(String ctcid, int position) {
        ArrayList<ListEntry> feedList = new ArrayList<ListEntry>();
        ListEntry temp = null;

        try {
            Cursor feedItems = database.queryFeedsByCtcid(ctcid, position);
            if (feedItems != null && feedItems.getCount() > 0) {
                while (feedItems.moveToNext()) {
                    temp = readFeedItem(feedItems);
                    if (temp == null)
                        continue;
                    feedList.add(temp);
                }
            }
            if (feedItems != null)
                feedItems.close();
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in getFeedData : " + e.getMessage());
        }

        return feedList;
    }
    /**
     * Skips entries with a null label, since the label is stored as customFeedObject, which every
     * loader parses. Rows are written with isFollower set to 1, then the contact's query stamp is
     * refreshed.
     */
    public void insertFeedItem(ListEntry l) {
        try {
            if (l == null || l.getLabel() == null)
                return;
            ContentValues values = new ContentValues();
            values.put("ctcid", l.getKey());
            values.put("ntwContId", l.getHeading());
            values.put("feedTimeStamp", l.getTimestamp());
            values.put("feedPostId", l.getCaption());
            int feedType = l.getPosition();
            values.put("feedType", feedType);
            values.put("isFollower", "1");
            String customFeedObject = null;
            customFeedObject = l.getLabel();
            values.put("customFeedObject", customFeedObject);
            database.insertFeedRow(values);
            updateLastQueryTime(l.getKey());
        } catch (Exception  e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in insertFeedTable : " + e.getMessage());
        }
    }

    /**
     * Stamps are decimal strings of epoch milliseconds, which isEligibleForSync parses with
     * Long.valueOf.
     */
    public void updateLastQueryTime(String ctcid) {
        try {
            ContentValues values = new ContentValues();
            Long now = (new Date()).getTime();
            values.put("lastQueryTimeSatamp", String.valueOf(now));
            database.updateFeedSyncAccess(ctcid, values);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in updateLastAccessTime : " + e.getMessage());
        }
    }

    public void cleanupOldEntries(String ctcid, String ntwcontId) {
        try {
            database.cleanupOldFeedEntries(ctcid, ntwcontId);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in cleanupOldEntries : " + e.getMessage());
        }
    }

    /**
     * This method and deleteFeedForContact let database exceptions reach the caller.
     */
    public void clearEntries() {
            database.clearFeedCaches();
    }

    public void deleteFeedForContact(String ctcid) {
        database.clearFeedCacheForContact(ctcid);
    }

    /**
     * Updates or inserts the sync row, setting both stamps to the same current time.
     */
    public void recordFeedSync(String ctcid, String ntwcontId) {

        try {
            if (database.isFeedSyncExisting(ctcid, ntwcontId)) {
                ContentValues values = new ContentValues();
                Long now = (new Date()).getTime();
                values.put("lastQueryTimeSatamp", String.valueOf(now));
                values.put("lastAccessedTimeSatamp", String.valueOf(now));
                database.updateFeedSyncRow(ctcid, ntwcontId, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("ctcid", ctcid);
                values.put("ntwContId", ntwcontId);
                Long now = (new Date()).getTime();
                values.put("lastQueryTimeSatamp", String.valueOf(now));
                values.put("lastAccessedTimeSatamp", String.valueOf(now));
                database.insertFeedSyncRow(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in insertFeedSyncTable : " + e.getMessage());
        }
    }

    /**
     * Copies contact fields a second time, looking each entry up by the key enrichFromContact may
     * already have replaced.
     */
    public ArrayList<ListEntry> loadTopFeed() {
        ArrayList<ListEntry> feedList = loadFollowerFeed(80);
        ContactCache contactCache = ContactCache.getInstance();

        for (ListEntry temp : feedList) {
            ContactItem contact = contactCache.getContactById(temp.getKey());
            if (contact == null)
                continue;
            temp.setKey(contact.getKey());
            temp.setTitle(contact.getTitle());
            temp.setThumbUrl(contact.getThumbUrl());
            temp.setPhotoUrl(contact.getPhotoUrl());
            temp.setCategory(contact.getCategory());
        }
        return feedList;
    }

    /**
     * Defaults to true, so a missing sync row or a failed read counts as eligible. With several
     * rows, only the last row's result counts.
     */
    public boolean isEligibleForSync(String ctcid, String ntwcontId) {
        boolean result = true;
        try {
            Cursor c = database.queryFeedSyncByNtwId(ctcid, ntwcontId);
            if (c != null && c.getCount() > 0) {
                while (c.moveToNext()) {
                    Long lastQueryTime = Long.valueOf(c.getString(c.getColumnIndex("lastQueryTimeSatamp")));
                    result = Utilities.isTimeToUpdate(lastQueryTime, 15L);
                }
            }
            if (c != null)
                c.close();
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(Log.WARN, "Exception in isEligibleForFeedSync : " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns a list that is never null. moveToFirst keeps the do-while from reading an empty
     * cursor.
     */
    public ArrayList<String> loadCtcIds() {
        ArrayList<String> result = new ArrayList<String>(0);

        Cursor allDeletedFollowerContacts = database.queryDeletedFollowedCtcids();

        if (allDeletedFollowerContacts != null && allDeletedFollowerContacts.moveToFirst()) {
            do {
                result.add(allDeletedFollowerContacts.getString(allDeletedFollowerContacts.getColumnIndex("ctcid")));

            } while (allDeletedFollowerContacts.moveToNext());
        }

        if (allDeletedFollowerContacts != null) {
            allDeletedFollowerContacts.close();
        }

        return result;
    }
}
