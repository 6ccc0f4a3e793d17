/*
 * Reads contact groups and their members from the Android contacts provider. refreshCache queries
 * groups that pass a size filter, turns each row into a ContactGroup, drops invalid ones and
 * stores the list in ContactsGroupCache; getGroupsMatching then searches only that cached list, so
 * it returns nothing until refreshCache has run. getPhoneNumbers goes from a group id to the
 * contact ids in that group, then to at most one phone number per contact. Failures in the group
 * and membership queries are logged and turned into empty results rather than thrown.
 */
package com.velsalin.rolo.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class GroupsHelper {

    /*
    * For given group - extract contact ids are related to the group
    * and use contact ids to obtain phone numbers.
    * Supports null values.
    * */
    public static ArrayList<String> getPhoneNumbers(Context mContext, String groupId) {

        // fetchContactIds always returns a list, possibly empty, so the toString call below never
        // sees null.
        ArrayList<String> ctcIds = fetchContactIds(mContext, groupId);
        log("retrievePhoneNumbers: groupId=" + groupId + ", ctcIds=" + ctcIds.toString());

        ArrayList<String> phones = fetchPhoneNumbers(mContext, ctcIds);
        log("retrievePhoneNumbers: phones=" + phones.toString());

        return phones;
    }

     private static ArrayList<String> fetchPhoneNumbers(Context mContext, ArrayList<String> ctcIds) {

        ArrayList<String> phones = new ArrayList<String>();

        // check for null ids list
        if (ctcIds == null)
            return phones;

        // create a cursor for phone number fetch query
        Cursor cursor = null;
        Uri baseUri = Phone.CONTENT_URI;
        String projection[] = {Phone.NUMBER};
        String selection = Phone.CONTACT_ID + " = ?";

        // iterate over all ids and fetch corresponding phone number.
        for (String contactID : ctcIds) {

            String arg[] = {contactID};

            // One query per contact id, so the cost grows with the group's size.
            cursor = mContext.getContentResolver().query(baseUri, projection, selection, arg,
                    null);

            // Get first phone number under given contact ID
            if (cursor.moveToFirst()) {
                String data = cursor.getString(0);
                if (!Utilities.isEmpty(data))
                    phones.add(Utilities.stripPhoneFormatting(data));
            }
            cursor.close();
        }

        return phones;
    }

    /*
    * iterate over all groups and create a list of groups
    * that meet criteria.
    * */
    public static void refreshCache(Context mContext) {

        // fetchSearchableGroups never returns null, so the cache is marked loaded even after a
        // failed query, holding an empty list.
        ArrayList<ContactGroup> groups = fetchSearchableGroups(mContext);
        ContactsGroupCache.getInstance().setGroups(groups);

        ContactsGroupCache.getInstance().dump();
    }

    public static void log(String msg) {
        Utilities.log(Log.WARN, "---> GroupsHelper: " + msg);
    }

    private static ArrayList<ContactGroup> fetchSearchableGroups(Context mContext) {

        Cursor c = null;
        ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();

        try {
            c = fetchGroupsCursor(mContext);
            // A null cursor is turned into an exception so the catch below logs it and the empty
            // list is returned.
            if (c == null)
                throw new Exception("failed fetching groups - null cursor");

            while (c.moveToNext()) {

                ContactGroup group = new ContactGroup(c);
                // Rows that failed to read are skipped instead of ending the loop.
                if (group.isValid())
                    groups.add(group);
            }

            c.close();

        } catch (Exception e) {
            log("getSearchableGroups caught exception=" + e.getMessage());
            e.printStackTrace();
        }

        // After an exception, groups already read before the failure are still returned.
        return groups;
    }
	
	/*
	 * Fetch all the contact-ids matching provided group-id
	 */
	private static ArrayList<String> fetchContactIds(Context mContext, String groupId) {

        Cursor c = null;
        log("provider=" + Data.CONTENT_URI.toString());

        try {
            // Selects data rows whose MIME type is group membership and whose group row id equals
            // groupId; String.valueOf turns a null groupId into the text "null" instead of
            // throwing.
            c = mContext.getContentResolver()
                        .query(Data.CONTENT_URI,
                                new String[]{GroupMembership.CONTACT_ID},
                                GroupMembership.MIMETYPE + "=? AND " + GroupMembership.GROUP_ROW_ID + "=?",
                                new String[]{GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)}, null);
        } catch (Exception e) {
            log("fetchContactIds caught exception: " + e.getMessage());
            e.printStackTrace();
        }

        ArrayList<String> ctcids = new ArrayList<String>();

        // c is still null when the query threw, and the result is then an empty list.
        if (c != null) {
   		 while (c.moveToNext()) {
    				
            String id = c.getString(0);
    				// Empty ids are dropped so no blank id reaches the phone lookup.
    				if (!Utilities.isEmpty(id))
    					ctcids.add(id);
            }
            c.close();
        }

		return ctcids;
	}

    /**
     * Fetch groups that match provided search query
     *
     * @param query
     * @return
     */
    public static ArrayList<ContactGroup> getGroupsMatching(String query) {

        // result array list
        ArrayList<ContactGroup> searchResults = new ArrayList<ContactGroup>();

        // match query on every cached group
        ArrayList<ContactGroup> cachedEntries = ContactsGroupCache.getInstance()
                .getGroups();

        // Null until refreshCache has stored a list, in which case the result is empty.
        if (cachedEntries != null) {
            for (ContactGroup entry : cachedEntries) {
                if (entry.matchesQuery(query))
                    searchResults.add(entry);
            }
        }

        return searchResults;
    }

    /*
     * Fetch groups with 2 to 20 members, more than one of them having phone numbers.
	 */
	private static Cursor fetchGroupsCursor(Context mContext) {
        Uri baseUri = Groups.CONTENT_SUMMARY_URI;
        String[] projection = new String[]{Groups._ID,
                Groups.TITLE,
                Groups.SUMMARY_COUNT,
                Groups.SUMMARY_WITH_PHONES,
                Groups.ACCOUNT_TYPE,
                Groups.ACCOUNT_NAME,
                Groups.AUTO_ADD,
                Groups.NOTES};

        Cursor cursor = null;
        try {
            // SUMMARY_COUNT above 1 and below 21 keeps groups with 2 to 20 members, and
            // SUMMARY_WITH_PHONES above 1 needs at least two members with phones; e.g. a group of
            // 21, or one with a single phone, is left out.
            cursor = mContext.getContentResolver().query(baseUri, projection,
                    "(" + Groups.SUMMARY_COUNT + " > 1 )"
                            + " AND ("
                            + Groups.SUMMARY_COUNT + " < 21 )"
                            + " AND ("
                            + Groups.SUMMARY_WITH_PHONES
                            + " > 1 )", null, null);
        } catch (Exception e) {
            log("fetchGroupsCursor caught exception: " + e.getMessage());
            e.printStackTrace();
        }

        // The dump walks every row but restores the cursor position afterwards, so the caller's
        // moveToNext loop still starts at the first row.
        if (cursor != null)
            log("fetchGroupsCursor: cursor=" + DatabaseUtils.dumpCursorToString(cursor));

        return cursor;
    }

}
