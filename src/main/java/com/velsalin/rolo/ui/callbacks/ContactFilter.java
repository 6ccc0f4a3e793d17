/*
 * Runs contact search for an Android Filter. performFiltering chooses between text search and
 * phone-digit search, collects MessageSummary entries into an insertion-ordered set, and
 * publishResults copies them into a list for the registered ResultsListener. Text search asks
 * ContactStore for indexed matches once ContactCache reports its database loaded; before that it
 * scans the list given to setContacts by title prefix and word start. Digit input is matched
 * against the phone-entry map of ContactCache and then also against keyword searches. setContacts
 * must be called before searching while the database is not loaded, because the title scan walks
 * that list.
 */
package com.velsalin.rolo.ui.callbacks;

import android.widget.Filter;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SearchResult;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactFilter extends Filter {
    private ArrayList<MessageSummary> results;
    public ArrayList<ContactItem> contacts;
    /**
     * Optional; when null, publishResults still builds the list but delivers it nowhere.
     */
    ResultsListener listener = null;
    private boolean onlyWithNumber = false;

    /**
     * Queries ContactStore with a search kind code and turns each hit into a MessageSummary
     * carrying the match start, length and label found at the same index of the parallel arrays in
     * SearchResult. The visited set is shared by callers across several calls, so a contact found
     * by an earlier kind is not added again and keeps the match data of that earlier kind, while
     * the caller's LinkedHashSet keeps it in its earlier place.
     */
    private void addMatches(int reason,String key,  Set<ContactItem> visited, Set<MessageSummary> set) {
        SearchResult res = ContactStore.getInstance().searchContacts(key, reason);
        if (res == null) return;

        String[] contactIds = res.contactKeys;
        Integer[] positions = res.matchStarts;
        Integer[] counts = res.matchLengths;
        String[] identifiers = res.matchLabels;

        if (contactIds == null || contactIds.length == 0) {
            return;
        }

        // items and sources move together: sources holds, for each kept contact, its index in the
        // result arrays, so match data still lines up after entries are dropped by the check
        // below; if entries 0 and 2 are kept, sources is [0, 2].
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        ArrayList<Integer> sources = new ArrayList<Integer>();
        for (int i = 0; i < contactIds.length; i++) {
            ContactItem item = ContactCache.getInstance().getContactById(contactIds[i]);
            if (!onlyWithNumber || item.isArchived()) {
                items.add(item);
                sources.add(i);
            }
        }

        // index counts positions in items, not in the result arrays, and is advanced for skipped
        // contacts too so that sources.get(index) stays aligned.
        int index = 0;
        for (ContactItem item : items) {
            if (visited.contains(item)) {
                index++;
                continue;
            }

            MessageSummary summary = new MessageSummary();
            summary.setMessage(item);
            summary.setPosition(positions[sources.get(index)]);
            summary.setCount(counts[sources.get(index)]);
            summary.setSubtitle(identifiers[sources.get(index)]);
            summary.setKey(key);

            set.add(summary);
            visited.add(item);
            index++;
        }
    }

    /**
     * The digits are expanded by Utilities.getPhoneVariants and each stored phone key that starts
     * with any variant adds its prepared MessageSummary, then keyword searches add more. With no
     * phone map or no digits in the input it returns at once, which also skips the keyword
     * searches.
     */
    private void addTokenMatches(Set<MessageSummary> set, String key) {
        HashMap<String, MessageSummary> items = ContactCache.getInstance().getPhoneEntries();
        if (items == null) return;

        String digits = Utilities.extractDigits(key);
        if (Utilities.isEmpty2(digits)) return;

        Set<String> phones = items.keySet();
        ArrayList<String> testNumbers = Utilities.getPhoneVariants(digits);
        if (testNumbers != null) {
            for (String key2 : testNumbers) {
                for (String phone : phones) {
                    if (phone.startsWith(key2)) {
                        MessageSummary summary = items.get(phone);
                        set.add(summary);
                    }
                }
            }
        }

        addKeywordMatches(set, key);
    }

    /**
     * Anything Utilities.isPhoneNumber accepts goes to the digit search; all other text goes to
     * the name search.
     */
    private boolean isSearchable(String key) {
        if (Utilities.isPhoneNumber(key)) return false;
        return true;
    }

    private boolean matches(Pattern pattern, String item) {
        Matcher matcher = pattern.matcher(item);
        return matcher.find();
    }

    private void addSearchResults(Set<MessageSummary> set, String key) {
        // Blank input such as a lone space adds nothing, although performFiltering only ruled out
        // an empty sequence.
        if (Utilities.isEmpty2(key.trim())) return;
        if (ContactCache.getInstance().isDbLoaded()) {
            addPhraseMatches(set, key);
        } else {
            addNameMatches(set, key);
        }
    }

    /**
     * Two case-insensitive passes over contacts: first titles that start with key, then titles
     * where key begins at any word boundary. The shared visited set keeps prefix hits ahead and
     * stops a title being added twice; for key "an", "Anna Lee" is found in the first pass and "Jo
     * Ann" in the second.
     */
    private void addNameMatches(Set<MessageSummary> set, String key) {
        Set<ContactItem> visited = new HashSet<ContactItem>();
        for (ContactItem contact : contacts) {
            if (contact.getTitle().toUpperCase().startsWith(key.toUpperCase()) && !visited.contains(contact)) {
                MessageSummary summary = new MessageSummary();
                summary.setMessage(contact);
                set.add(summary);
                visited.add(contact);
            }
        }

        // Word-boundary match with the typed text taken literally
        String patternStr = "\\b" + Pattern.quote(key.toUpperCase());
        Pattern pattern = Pattern.compile(patternStr);
        for (ContactItem contact : contacts) {
            if (matches(pattern, contact.getTitle().toUpperCase()) && !visited.contains(contact)) {
                MessageSummary summary = new MessageSummary();
                summary.setMessage(contact);
                set.add(summary);
                visited.add(contact);
            }
        }
    }

    /**
     * Kinds 4 and 5 run in that order with one visited set, so a contact found by kind 4 keeps
     * that match data.
     */
    private void addKeywordMatches(Set<MessageSummary> set, String key) {
        Set<ContactItem> visited = new HashSet<ContactItem>();

        addMatches(4,key, visited, set);

        addMatches(5,key, visited, set);
    }

    /**
     * Normalizes the typed text before the indexed search, then picks the search kinds: a key that
     * still holds a space is searched as a phrase with kind 1, a single word runs kinds 2 then 3
     * with one shared visited set. For example "  John   Smith " becomes "John Smith" and takes
     * kind 1.
     */
    private void addPhraseMatches(Set<MessageSummary> set, String key) {
        Set<ContactItem> visited = new HashSet<ContactItem>();
        String raw = key;
        raw = raw.replaceAll("\\s+", " ");
        // Strip leading spaces
        raw = raw.replaceAll("^\\s+", "");
        // Replace character * with literal
        raw = raw.replaceAll("\\*", "\\\\*");
        // Escape quotes
        raw = raw.replaceAll("'", "''");
        // Escape periods/dots using double slashes
        raw = raw.replaceAll("\\.", "\\\\.");
        // Strip trailing spaces
        raw = raw.replaceFirst("\\s++$", "");
        key = raw;

        // Trimming comes first so that a trailing space alone does not send a one-word key to the
        // phrase search.
        if (key.contains(" ")) {
            addMatches(1, key, visited, set);
        } else {
            addMatches(2, key, visited, set);

            addMatches(3, key, visited, set);
        }
    }

    public void setListener(ResultsListener listener) {
        this.listener = listener;
    }

    public void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }

    public void setOnlyWithNumber(boolean onlyWithNumber) {
        this.onlyWithNumber = onlyWithNumber;
    }

    /**
     * Runs on the Filter's worker thread. Null or empty input yields an empty set with count 0;
     * otherwise results gather in a LinkedHashSet, so the order in which the helpers add entries
     * is the order the listener receives.
     */
    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        FilterResults res = new FilterResults();
        if (charSequence == null || charSequence.length() == 0) {
            res.values = new LinkedHashSet<MessageSummary>(0);
            res.count = 0;
        } else {
            Set<MessageSummary> summaries = new LinkedHashSet<MessageSummary>();
            if (isSearchable(charSequence.toString())) {
                addSearchResults(summaries, charSequence.toString());
            } else {
                addTokenMatches(summaries, charSequence.toString());
            }
            res.values = summaries;
            res.count = summaries.size();
        }

        return res;
    }

    /**
     * Runs on the UI thread after performFiltering. The cast to HashSet holds because
     * performFiltering stores a LinkedHashSet in both branches, and LinkedHashSet extends HashSet;
     * iterating it keeps insertion order. A fresh list replaces results on each run.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        Set<MessageSummary> items = (HashSet<MessageSummary>) filterResults.values;
        results = new ArrayList<MessageSummary>();
        if (items != null) {
            for (MessageSummary item : items) {
                results.add(item);
            }
        }

        if (listener != null) {
            listener.onResults(results);
        }
    }
}
