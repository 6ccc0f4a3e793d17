/*
 * Maintains a full-text index of conversation subtitles keyed by creation time and queries it.
 * indexNotes first empties the virtual table through checkSearchIndex and then inserts one row per
 * qualifying conversation, so each call rebuilds the index rather than adding to it. searchNotes
 * sanitizes the query, runs three FTS match strings, merges their cursors for the contact store
 * and reduces the result to a map from key to match start and length.
 */
package com.velsalin.rolo.ui.support;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.util.Log;

import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SearchResult;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SearchNoteRemHelper {

    private static final String NOTE_REM_FTS_TABLE = "fts_vt_note_rem";

    /**
     * Empties the note table inside a transaction, commits only when clearVirtualTable returns 0,
     * and passes that status back.
     */
    public static int checkSearchIndex() {

        ContactDatabase cdb = ContactDatabase.getInstance();
        cdb.beginTransactionSafely();
        int status = cdb.clearVirtualTable(NOTE_REM_FTS_TABLE);
        if (status == 0) cdb.commitTransaction();

        return status;
    }

    public static int indexNotes(ArrayList<ConversationInfo> sourceList) {

        // A failed clear is only logged, and indexing still continues.
        if (checkSearchIndex() != 0) {
            logMessage("PANIC: cleanup failed for: " + NOTE_REM_FTS_TABLE);
        }

        ArrayList<ContentValues> targetList = new ArrayList<ContentValues>();

        for (ConversationInfo conversationInfo : sourceList) {
            // Skips conversations without a positive creation time or with an empty subtitle; the
            // creation time doubles as the row id, stored as a decimal string.
            if (conversationInfo.getCreatedAt() > 0 &&
                    !Utilities.isEmpty2(conversationInfo.getSubtitle())) {

                ContentValues item = new ContentValues();
                item.put("nr_id", ((conversationInfo.getCreatedAt()) + ""));
                item.put("nr_searchable_data",
                        conversationInfo.getSubtitle());
                targetList.add(item);
            }
        }

        return ContactDatabase.getInstance().insertNotesAndReminders(targetList);
    }

    private static HashMap<String, Integer[]> toResultMap(SearchResult searchResult) {

        HashMap<String, Integer[]> resultsMap = new HashMap<String, Integer[]>();

        // assuming the three arrays of searchResult are the same size
        // create an array list of ids
        ArrayList<String> ids = new ArrayList<String>(Arrays.asList(searchResult.contactKeys));
        ArrayList<Integer> gRows = new ArrayList<Integer>(Arrays.asList(searchResult.matchStarts));
        ArrayList<Integer> iRows = new ArrayList<Integer>(Arrays.asList(searchResult.matchLengths));

        for (String id : ids) {

            if (resultsMap.get(id) == null) {

                // indexOf gives a key's first position, so for repeated keys the first match wins;
                // ids [a, b, a] map a to row 0 and b to row 1.
                int index = ids.indexOf(id);
                Integer[] rows = {gRows.get(index), iRows.get(index)};
                resultsMap.put(id, rows);
            }
        }

        return resultsMap;
    }

    public static HashMap<String, Integer[]> searchNotes(String query) {

        // Sanitizing happens before the emptiness check, so input made only of stripped characters
        // also returns null.
        if (Utilities.isEmpty2(query = Utilities.sanitizeAlphanumeric(query)))
            return null;

        ContactDatabase cdb = ContactDatabase.getInstance();
        // Spaces become NEAR and a trailing * makes a prefix match, so "jo sm" is sent as "jo NEAR
        // sm*" in quotes.
        Cursor consonantPrefixCursor = cdb.queryFts("\"" + query.replaceAll(" ", " NEAR ") + "*" + "\"");
        // In FTS syntax the ^ ties the prefix match to the first token of the column.
        Cursor wholeWordCursor = cdb.queryFts("\"^" + query + "*" + "\"");
        Cursor wordPrefixCursor = cdb.queryFts("\"" + query + "*" + "\"");

        // Rows from the three cursors are concatenated in this order, so one key can appear
        // several times and toResultMap keeps its first occurrence.
        MergeCursor mCursor = new MergeCursor(new Cursor[]{consonantPrefixCursor, wholeWordCursor, wordPrefixCursor});

        ContactStore store = ContactStore.getInstance();
        SearchResult searchResult = store.buildSearchData(mCursor, NOTE_REM_FTS_TABLE);
        if (searchResult != null) {
            return toResultMap(searchResult);
        }

        return null;
    }

    private static void logMessage(String message) {

        String r_message = "---> (" + "SearchNoteRemHelper" + ")" + ": " + message;
        Utilities.log(Log.WARN, r_message);
    }
}
