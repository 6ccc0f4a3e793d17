/*
 * Builds one contact-group record from the current row of a groups cursor, reading each known
 * column only when the cursor has it and keeping lowercase copies of title and notes so text
 * search can match without regard to case. A row that throws while being read is kept but marked
 * invalid instead of failing the caller, and isValid lets a loader skip it.
 */
package com.velsalin.rolo.sync;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.velsalin.rolo.util.Utilities;

public class ContactGroup {

	public String id2;
	public String title;
	// lowercase version of the title/notes - used for search purpose.
	public String lowerTitle;
	/**
	 * Stays -1 when the cursor has no summary-count column, so -1 means unknown rather than zero
	 * members; phoneCount follows the same rule.
	 */
	public int count = -1;
	public int phoneCount = -1;
	public String accountName;
	public String accountType;
	private boolean valid;
	public String notes, lowerNotes;

	public ContactGroup(Cursor c) {
		try {
			int indexID = c.getColumnIndex(Groups._ID);
			int indexTitle = c.getColumnIndex(Groups.TITLE);
			int indexNotes = c.getColumnIndex(Groups.NOTES);
			int indexCount = c.getColumnIndex(Groups.SUMMARY_COUNT);
			int indexPhoneCount = c
					.getColumnIndex(Groups.SUMMARY_WITH_PHONES);
			int indexAccountName = c.getColumnIndex(Groups.ACCOUNT_NAME);
			int indexAccountType = c.getColumnIndex(Groups.ACCOUNT_TYPE);

			if (indexID >= 0)
				id2 = c.getString(indexID);
			if (indexTitle >= 0) {
				title = c.getString(indexTitle);
				// An empty title leaves lowerTitle null, which matchesQuery treats as no match.
				lowerTitle = (Utilities.isEmpty(title) ? null : title.toLowerCase());
			}
			if (indexNotes >= 0) {
				notes = c.getString(indexNotes);
				lowerNotes = (Utilities.isEmpty(notes) ? null : notes.toLowerCase());
			}
			if (indexCount >= 0)
				count = c.getInt(indexCount);
			if (indexPhoneCount >= 0)
				phoneCount = c.getInt(indexPhoneCount);
			if (indexAccountName >= 0)
				accountName = c.getString(indexAccountName);
			if (indexAccountType >= 0)
				accountType = c.getString(indexAccountType);

			// Reached only when every read above succeeded.
			valid = true;
		} catch (Exception e) {
			// not stopping the group fetch, just ignoring this group.
			e.printStackTrace();
			log("exception: " + e.getMessage());
			valid = false;
		}
	}
	
	private void log(String msg) {
		Utilities.log(Log.WARN, "---> ContactsGroup: " + msg);
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Lowercases the query and does a substring match on lowerTitle or lowerNotes, e.g. "Fam"
	 * matches a title "Family"; an empty query matches any group with a non-empty title or notes,
	 * and a null query throws here.
	 */
	public boolean matchesQuery(String query) {
		query = query.toLowerCase();
		return (lowerTitle != null && lowerTitle.contains(query))
					|| (lowerNotes != null && lowerNotes.contains(query));
	}

	@Override
	public String toString() {
		String group = "";
		group += "";
		group += " [id=" + id2 + "]";
		group += " [" + title + "]";
		group += " [" + count + ", " + phoneCount + "]";
		group += " [" + accountName + "]";
		group += " [" + accountType + "]";
		// Adds a marker only for invalid groups.
		group += (valid ? "" : " [valid:NO]");
		group += "";
		return group;
	}
}
