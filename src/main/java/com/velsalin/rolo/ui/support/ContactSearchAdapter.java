/*
 * Backs a RecyclerView of contact search results whose rows swipe open to reveal quick actions,
 * and filters them from the typed text. The nested SearchFilter builds an ordered set of
 * MessageSummary rows on the filter thread. Text that Utilities.isPhoneNumber accepts goes through
 * number-prefix and directory matching. Other text goes through ContactStore token search when the
 * cache's database is loaded, or else through a scan of the contacts list. publishResults swaps in
 * the new list and, when nothing matched, adds a single PersonName2 row carrying the search text
 * as an add row. Tapping that row's avatar turns it into an inline name editor, tracked by
 * editPosition, editingEntry, editText, editHolder and editWatcher, which closeEditor and
 * clearEditing reset. Taps and quick actions are reported to the MessageListener.
 */
package com.velsalin.rolo.ui.support;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.MessageListener;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SearchResult;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.PersonName2;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.ui.views.CustomEditText;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each entry in items is either a MessageSummary, bound as a search-result row, or a PersonName2,
 * bound as the add row; getItemViewType and onBindViewHolder choose between them with instanceof.
 */
public class ContactSearchAdapter extends SwipeRevealAdapter implements OnClickListener, Filterable {

    /**
     * Replaced wholesale by publishResults or setItems, and appended to by addNewEntry; null until
     * one of them runs, which getItemCount and getItemId treat as an empty list.
     */
    private ArrayList<Object> items;
    
    /**
     * These are final ints with constant initialisers, so Java treats them as constants and
     * onCreateViewHolder can use them as switch case labels.
     */
    public final int contactViewType = 100;
    public final int addViewType = 101;

    /**
     * -1 means no row is being edited; otherwise onBindViewHolder gives the row at this position
     * the inline editor.
     */
    public int editPosition = -1;
    /**
     * Reused by publishResults each time it needs an add row, so the same PersonName2 object stays
     * in the list across filter passes until clearEditing drops it.
     */
    public PersonName2 editingEntry = null;

    /**
     * Created on the first getFilter call and reused after that.
     */
    private Filter filter;
    private Context context;
    android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Scanned by addNameMatches, which is only used while the contact cache's database is not yet
     * loaded.
     */
    public ArrayList<ContactItem> contacts;
    private MessageListener listener;
    private ArrayList<GroupedContact> pendingSuggestions = null;
    private int unusedPosition = -1;
    private RelativeLayout contentLayout = null;
    private FrameLayout frameLayout = null;
    private RelativeLayout.LayoutParams contentLayoutParams = null;
    private int unusedSlot = -1;
    private int unusedCount = 0;
    /**
     * Holds the last text query; onBindViewHolder bolds its first occurrence in each row's title
     * text.
     */
    private String query = "";
    /**
     * Written from the filter's worker thread: true when the last non-empty constraint was treated
     * as text, false when it was treated as a number.
     */
    private boolean nameQuery = false;
    /**
     * This watcher and the editText and editHolder fields below are only set while editPosition is
     * not -1; both closeEditor and clearEditing null all three.
     */
    TextWatcher editWatcher = null;
    public CustomEditText editText = null;
    RecentCallViewHolder editHolder = null;
    /**
     * Hidden whenever the list is empty; getItemCount updates it each time it is called.
     */
    TextView countLabel;
    /**
     * A single listener shared by all four quick-action views of every row; the row is found
     * through the position stored in the view's tag.
     */
    private OnClickListener rowClickListener;
    private int[] themeColors = ThemeIconResources.getInstance().getIconIds(13);

    /**
     * Bolds len characters from start; a span that would run past the end bolds the whole string
     * instead. Example: for "Ann Lee", start 4 and len 3 give end 7, which bolds "Lee", while
     * start 5 and len 3 give end 8 > 7, which bolds 0 to 7.
     */
    private SpannableStringBuilder buildBoldSpan(String strValue, Integer start, Integer len) {
        int end = start + len;
        if (end > strValue.length()) {
            start = 0;
            end = strValue.length();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(strValue);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Asks ContactStore for matches in the given token-count mode, resolves each returned key to a
     * cached contact, and adds one MessageSummary per contact not already in resultMap. Each
     * summary carries the match start, the match length, the matched label and the searched value.
     * Because resultMap is shared by the caller, a contact found in an earlier mode is not added
     * again.
     */
    private void collectMatches(int tokenCount, String value, Set<ContactItem> resultMap, Set<MessageSummary> target) {
        SearchResult result = ContactStore.getInstance().searchContacts(value, tokenCount);
        if (result == null) {
            return;
        }
        String[] slugs = result.contactKeys;
        Integer[] starts = result.matchStarts;
        Integer[] lengths = result.matchLengths;
        String[] labels = result.matchLabels;
        if (slugs == null || slugs.length == 0) {
            return;
        }
        // Keys with no cached contact are dropped here, so this list can be shorter than the key
        // array.
        ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
        for (int i = 0; i < slugs.length; i++) {
            if (ContactCache.getInstance().getContactById(slugs[i]) != null) {
                contacts.add(ContactCache.getInstance().getContactById(slugs[i]));
            }
        }
        // j indexes the parallel start, length and label arrays; it advances once per resolved
        // contact, including contacts skipped as duplicates.
        int j = 0;
        for (ContactItem contact : contacts) {
            if (!resultMap.contains(contact)) {
                MessageSummary summary = new MessageSummary();
                summary.setMessage(contact);
                summary.setPosition(starts[j].intValue());
                summary.setCount(lengths[j].intValue());
                summary.setSubtitle(labels[j]);
                summary.setKey(value);
                target.add(summary);
                resultMap.add(contact);
            }
            j++;
        }
    }

    /**
     * On API 21 and later, plays a 200 ms circular reveal from the view's top-left corner, with a
     * radius of half its larger side; a 600x120 view gets radius 300. On older releases, fades
     * alpha from 0 to 1 over the same time.
     */
    private void animateReveal(final View view) {
        if (Build.VERSION.SDK_INT >= 21) {
            int cx = 0;
            int cy = 0;
            // The division is on ints before the widening to float, so an odd size rounds down:
            // 601 gives 300.
            float radius = Math.max(view.getWidth(), view.getHeight()) / 2;
            Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0.0f, radius);
            animator.setDuration(200);
            animator.start();
        } else {
            float end = 1.0f;
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, end);
            animator.setDuration(200);
            animator.start();
        }
    }

    /**
     * Swaps the row content for the name field and delays the reveal until the field's next
     * layout, because its width and height are still zero before then; the listener removes itself
     * so the reveal plays only once.
     */
    private void showEditField(RecentCallViewHolder holder) {
		holder.nameEdit.setVisibility(View.VISIBLE);
		holder.contentLayout.setVisibility(View.GONE);
		holder.nameEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
	        @Override
	        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
	            animateReveal(v);
	            v.removeOnLayoutChangeListener(this);
	        }
	    });
    }

    /**
     * Hides the keyboard, leaves edit mode and detaches the listeners that bind set on the field.
     * It keeps editingEntry but clears its entered name, so a later avatar tap in onClick is not
     * refused. It does not notify the adapter itself; both callers run onEntryChosen first, and
     * addNewEntry already calls notifyDataSetChanged.
     */
    private void closeEditor(final RecentCallViewHolder holder, int position, PersonName2 entry, String text) {
        if (editText != null) {
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editPosition = -1;
        if (editingEntry != null) {
            editingEntry.setEnteredName(null);
        }
        editText = null;
        editHolder = null;
        holder.nameEdit.setOnEditorActionListener(null);
        holder.nameEdit.setOnFocusChangeListener(null);
        // Removed before the field is dropped, because the watcher writes each keystroke into the
        // entry and would keep doing so when the holder is recycled.
        holder.nameEdit.removeTextChangedListener(editWatcher);
        editWatcher = null;
    }

    /**
     * Always draws the initial avatar from the name, with the position passed as a string. A photo
     * is loaded over it only when a URL exists; otherwise the image is cleared and hidden so that
     * a recycled row does not keep the previous contact's photo.
     */
    private void bindSearchRow(SearchResultViewHolder holder, ContactItem contact, int position, String name) {
        String imageUrl = Utilities.getPhotoUrl(contact);
        AvatarHelper.setAvatarInitial(context, holder.profileImage.avatarLayout, holder.profileImage.avatarInitial, name, String.valueOf(position));
        if (!Utilities.isEmpty(imageUrl)) {
            ImageUtils.loadImage(imageUrl, ApplicationNekt.getAppContext(), holder.profileImage.avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage);
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
        // onClick reads this tag to find the row.
        holder.profileImage.setTag(position);
        holder.profileImage.setOnClickListener(this);
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout; a null contact, as passed
     * for the add row, always hides it.
     */
    private void updateBadge(ContactImageView holder, ContactItem contact) {
        if (contact == null || !contact.isVisible()) {
            holder.badgeView.setVisibility(View.INVISIBLE);
        } else {
            holder.badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the add row with a finished entry: the summary's title is the search text, and its
     * contact is the chosen record or, when none was chosen, a new ContactItem titled with the
     * typed text. The summary is appended at the end and the whole list is refreshed.
     */
    private void addNewEntry(String text, String query, ContactItem record) {
        MessageSummary summary = new MessageSummary();
        summary.setTitle(query);
        if (record == null) {
            record = new ContactItem();
            record.setTitle(text);
        }
        summary.setMessage(record);
        if (items == null) {
            items = new ArrayList<Object>();
        }
        items.remove(editingEntry);
        items.add(summary);
        notifyDataSetChanged();
    }

    /**
     * Runs ContactStore modes 4 and then 5 with one shared seen set, so a contact returned by both
     * modes is added once; rows already in target from phone-prefix matching are not in that set.
     */
    private void addDirectoryMatches(Set<MessageSummary> target, String value) {
        HashSet<ContactItem> seen = new HashSet<ContactItem>();
        collectMatches(4, value, seen, target);
        collectMatches(5, value, seen, target);
    }

    /**
     * Tells the listener about the choice before the list changes. The key is null for a typed
     * name and the contact's key for a chosen suggestion. Within this method, the local String
     * named context hides the Context field.
     */
    private void onEntryChosen(String text, String query, ContactItem record) {
        String context = (record != null) ? record.getKey() : null;
        if (listener != null) {
            listener.onSent(text, query, context);
        }
        addNewEntry(text, query, record);
    }

    public ArrayList<Object> getItems() {
        return items;
    }

    public void setListener(MessageListener l) {
        this.listener = l;
    }

    /**
     * Called from the filter threads as well as the UI thread.
     */
    public void setQuery(String str) {
        query = str;
    }

    /**
     * Only assigns the list; the caller must notify the adapter.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    public String getQuery() {
        return query;
    }

    public void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }

    /**
     * Anything that Utilities.isPhoneNumber rejects counts as text and is searched by name.
     */
    public boolean isTextQuery(String query) {
        return (!Utilities.isPhoneNumber(query));
    }

    /**
     * Does nothing when no row is being edited. Unlike closeEditor, it drops editingEntry entirely
     * and rebinds just the edited row, so that row goes back to its plain add-row layout. The
     * entry keeps whatever name was typed into it.
     */
    public void clearEditing() {
        int position = editPosition;
        if (editPosition == -1) {
            return;
        }
        if (editText != null) {
            InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            // The watcher is removed before editText is nulled; after that, nothing here can reach
            // it.
            editText.removeTextChangedListener(editWatcher);
        }
        editPosition = -1;
        editingEntry = null;
        editWatcher = null;
        editText = null;
        editHolder = null;
        notifyItemChanged(position);
    }

    public String getSearchText() {
        String str = query;
        return str;
    }

    /**
     * One SearchFilter serves this adapter for its whole life.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }

        return filter;
    }

    /**
     * performFiltering runs on Filter's worker thread and returns a LinkedHashSet, whose insertion
     * order is the ranking shown. publishResults runs on the UI thread and turns that set into the
     * adapter's list.
     */
    private class SearchFilter extends Filter {

        /**
         * Uses find, so the pattern may match anywhere in the input rather than across the whole
         * string.
         */
        private boolean matches(Pattern p, String input) {
            Matcher m = p.matcher(input);
            return m.find();
        }

        /**
         * Compares by contact key with a linear scan over the set. An item that is null, or has no
         * contact, never counts as a match, so it is always added.
         */
        private void addIfNew(Set<MessageSummary> items, MessageSummary item) {
            boolean match = false;
            Iterator itemsItor = items.iterator();
            while (itemsItor.hasNext()) {
                MessageSummary summary = (MessageSummary) itemsItor.next();
                if (summary != null && summary.getMessage() != null && item != null && item.getMessage() != null
                        && item.getMessage().getKey().equals(summary.getMessage().getKey())) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                items.add(item);
            }
        }

        /**
         * Handles numeric queries. The normalised number is expanded into variations, and every
         * cached phone entry whose key starts with any variation is added once per contact key;
         * for example, variation "5551" pulls in keys "5551234" and "55519". Directory matches for
         * the raw query follow. An empty normalised number returns nothing, not even directory
         * matches.
         */
        private void addKeywordMatches(Set<MessageSummary> items, String query) {
            HashMap<String, MessageSummary> contacts = ContactCache.getInstance().getPhoneEntries();
            if (contacts == null) {
                return;
            }
            String normalized = Utilities.normalizeNumber(query);
            if (Utilities.isEmpty(normalized)) {
                return;
            }
            Set<String> keys = contacts.keySet();
            ArrayList<String> possibleKeys = Utilities.getNumberVariations(normalized, new String[0]);
            if (possibleKeys != null) {
                for (String key : possibleKeys) {
                    for (String matchKey : keys) {
                        if (matchKey.startsWith(key)) {
                            MessageSummary summary = contacts.get(matchKey);
                            addIfNew(items, summary);
                        }
                    }
                }
            }
            addDirectoryMatches(items, query);
        }

        /**
         * Same steps as the adapter-level collectMatches; addTokenMatches uses this copy and
         * shares one resultMap across its modes.
         */
        private void collectMatches(int tokenCount, String value, Set<ContactItem> resultMap, Set<MessageSummary> target) {
            SearchResult result = ContactStore.getInstance().searchContacts(value, tokenCount);
            if (result == null) {
                return;
            }
            String[] slugs = result.contactKeys;
            Integer[] starts = result.matchStarts;
            Integer[] lengths = result.matchLengths;
            String[] labels = result.matchLabels;
			if (slugs == null || slugs.length == 0) {
                return;
            }
            ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
            for (int i = 0; i < slugs.length; i++) {
                if (ContactCache.getInstance().getContactById(slugs[i]) != null) {
                    contacts.add(ContactCache.getInstance().getContactById(slugs[i]));
                }
            }
            int j = 0;
            for (ContactItem contact : contacts) {
                if (!resultMap.contains(contact)) {
                    MessageSummary summary = new MessageSummary();
                    summary.setMessage(contact);
                    summary.setPosition(starts[j].intValue());
                    summary.setCount(lengths[j].intValue());
                    summary.setSubtitle(labels[j]);
                    summary.setKey(value);
                    target.add(summary);
                    resultMap.add(contact);
                }
                j++;
            }
        }
		
        /**
         * A query that still contains a space after sanitising is searched in mode 1 only; a
         * single word runs mode 2 and then mode 3. Example: "ann lee" uses mode 1, and "ann" uses
         * modes 2 and 3, with a contact found by mode 2 not repeated by mode 3.
         */
        private void addTokenMatches(Set<MessageSummary> items, String query) {
            HashSet<ContactItem> resultMap = new HashSet<ContactItem>();
            query = Utilities.sanitizeAlphanumeric(query);
            if (query.contains(" ")) {
                collectMatches(1, query, resultMap, items);
            } else {
                collectMatches(2, query, resultMap, items);
                collectMatches(3, query, resultMap, items);
            }
        }

        /**
         * Makes two passes over contacts, comparing upper-cased text. The first pass adds titles
         * that start with the query; the second adds titles where the query starts any word.
         * duplicateMap keeps the second pass from re-adding a contact, so for the query "le", "Lee
         * Ann" is added in the first pass and "Ann Lee" after it. These summaries carry no match
         * position, so their rows show plain titles.
         */
        private void addNameMatches(Set<MessageSummary> items, String query) {
            new HashSet<ContactItem>();
            Set<ContactItem> duplicateMap = new HashSet<ContactItem>();
            Iterator<ContactItem> itor = contacts.iterator();
            while (itor.hasNext()) {
                ContactItem item = itor.next();
                if (item.getTitle().toUpperCase().startsWith(query.toUpperCase())) {
                    if (!duplicateMap.contains(item)) {
                        MessageSummary summary = new MessageSummary();
                        summary.setMessage(item);
                        items.add(summary);
                        duplicateMap.add(item);
                    }
                }
            }
            // Pattern.quote makes regex characters in the query match literally; only the leading
            // \b stays a regex.
            Pattern p = Pattern.compile("\\b" + Pattern.quote(query.toUpperCase()));
            itor = contacts.iterator();
            while (itor.hasNext()) {
                ContactItem item = itor.next();
                if (matches(p, item.getTitle().toUpperCase())) {
                    if (!duplicateMap.contains(item)) {
                        MessageSummary summary = new MessageSummary();
                        summary.setMessage(item);
                        items.add(summary);
                        duplicateMap.add(item);
                    }
                }
            }
        }

        /**
         * Blank or all-space input adds nothing; otherwise, token search is used once the cache's
         * database is loaded, and the in-memory name scan before then.
         */
        private void addMatches(Set<MessageSummary> items, String query) {
            if (Utilities.isEmpty(query.trim())) {
                return;
            }
            if (ContactCache.getInstance().isDbLoaded()) {
                addTokenMatches(items, query);
            } else {
                addNameMatches(items, query);
            }
        }

        /**
         * Empty input yields an empty set with count 0, which publishResults shows as an empty
         * list with no add row. Only text queries update query and nameQuery is set on both paths,
         * so the UI thread reads values written here.
         */
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
			Filter.FilterResults filterResults = new Filter.FilterResults();
			if (constraint == null || constraint.length() == 0) {
                filterResults.values = new LinkedHashSet<MessageSummary>(0);
                filterResults.count = 0;
            } else {
                Set<MessageSummary> items = new LinkedHashSet<MessageSummary>();
                if (isTextQuery(constraint.toString())) {
                    nameQuery = true;
                    setQuery(constraint.toString());
                    addMatches(items, constraint.toString());
                } else {
                    nameQuery = false;
					addKeywordMatches(items, constraint.toString());
                }
                filterResults.values = items;
                filterResults.count = items.size();
            }
            return filterResults;
        }

		/**
		 * Captures the current list as prior when it holds only the add row. It then builds the
		 * new list from the result set and, if a non-empty constraint matched nothing, appends the
		 * reused add row with the search text. Example: typing "zq" with no matches leaves just
		 * editingEntry, holding "zq", in the list.
		 */
		@Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {

            PersonName2 prior = null;
            if (items != null && items.size() == 1) {
                Object object = items.get(0);
                if (object instanceof PersonName2) {
                    prior = (PersonName2) object;
                }
            }
			
            // The cast holds because performFiltering always returns a LinkedHashSet, which is a
            // HashSet.
            HashSet<MessageSummary> itemsValue = (HashSet<MessageSummary>) results.values;
            // This local list hides the adapter's items field, which is why the assignments below
            // go through ContactSearchAdapter.this.
            ArrayList<Object> items = new ArrayList<Object>();
            if (itemsValue != null) {
                for (MessageSummary item : itemsValue) {
                    items.add(item);
                }
            }

            // Add the search text as an entry when nothing matched.
            String query = constraint.toString();
            if (!Utilities.isEmpty(query) && items.size() == 0) {
                if (editingEntry == null) {
                    editingEntry = new PersonName2();
                }
                editingEntry.setSearchText(query);
                ContactSearchAdapter.this.setQuery(query);
                items.add(editingEntry);
            }

            // When the add row alone is replaced by a single row, that row is first marked changed
            // if it is again the add row; both branches then refresh the whole list.
            ContactSearchAdapter.this.items = items;
            if (ContactSearchAdapter.this.items.size() == 1 && prior != null) {
				if (ContactSearchAdapter.this.items.get(0) instanceof PersonName2) {
					notifyItemChanged(0);
				}
                ContactSearchAdapter.this.notifyDataSetChanged();
            } else {
                ContactSearchAdapter.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stable IDs are turned on, and getItemId derives them from each item's hashCode.
     */
    public ContactSearchAdapter(Context context, android.support.v4.app.FragmentManager fragmentManager,
            ArrayList<ContactItem> contacts, TextView textView) {
        this.contacts = contacts;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.countLabel = textView;
        setHasStableIds(true);

		// Closes any open swipe, then maps the tapped quick action's id to a key: actions 1 to 4
		// give share, notes, reminder and message. Each line keeps the earlier key unless its id
		// matches, so any other id leaves the key null. Positions beyond the current list are
		// ignored. A result row's contact is reported directly; for the add row, a summary is
		// built from the search text and the typed name.
		rowClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetSwipe(false);
				int position = (Integer) v.getTag();
                String key = null;
                int actionId = v.getId();
                key = (actionId == R.id.quick_action_1) ? "share" : key;
                key = (actionId == R.id.quick_action_2) ? "notes" : key;
                key = (actionId == R.id.quick_action_3) ? "reminder" : key;
                key = (actionId == R.id.quick_action_4) ? "message" : key;

                
                if (position >= items.size()) {
                    return;
                }
                Object what = items.get(position);
                if (what instanceof MessageSummary) {
                    ContactItem contact = ((MessageSummary) what).getMessage();
                    if (contact != null) {
                        listener.onFailure(contact, key, position);
                    }
                } else if (what instanceof PersonName2) {
                    PersonName2 entry = (PersonName2) what;
                    MessageSummary summary = new MessageSummary();
                    summary.setTitle(entry.getSearchText());
                    ContactItem contact = new ContactItem();
                    contact.setTitle(entry.getEnteredName());
                    summary.setMessage(contact);
                    listener.onFailure(summary, key, position);
                }
            }
        };
    }

    /**
     * Besides returning the size, it shows or hides the count label on every call, so the label
     * follows the list after each notify.
     */
    @Override
    public int getItemCount() {
        if (countLabel != null) {
            if (items == null || items.size() == 0) {
                countLabel.setVisibility(View.INVISIBLE);
            } else {
                countLabel.setVisibility(View.VISIBLE);
            }
        }
        return (items != null) ? items.size() : 0;
    }
	
	/**
	 * RecyclerView uses these IDs to match rows across notifyDataSetChanged; the IDs come from the
	 * items' hashCode, so the reused editingEntry keeps the same ID while its own hashCode stays
	 * the same.
	 */
	@Override
    public long getItemId (int position) {
        if (items == null) {
            return 0;
        }
        return items.get(position).hashCode();
    }
    
    /**
     * An item that is neither a MessageSummary nor a PersonName2, or an empty list, gives type 0.
     */
    @Override
	public int getItemViewType(int position) {
        int type = 0;
        if (items != null && items.size()>0) {
            Object object = items.get(position);

            if (object instanceof MessageSummary) {
                type = contactViewType;
            }
            else if (object instanceof PersonName2)
            {
                type = addViewType;
            }
        }
		return type;
	}

    /**
     * Binds result rows and the add row. Both kinds reset their swipe layout and rebind the quick
     * actions to the position, because holders are recycled across positions.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchResultViewHolder) {
            SearchResultViewHolder searchHolder = (SearchResultViewHolder) holder;

            searchHolder.cardViewLayout.setTag(position);
            searchHolder.cardViewLayout.setOnClickListener(this);
            MessageSummary summary = (MessageSummary) items.get(position);
             
            // Closes a swipe left open by the holder's previous binding. Its swipe state is then
            // unlocked and rebound under the position as a string; the swipe mode depends only on
            // the selected theme id.
            searchHolder.swipeLayout.close(false);
            swipeState.unlockSwipe(new String[]{ String.valueOf(position)});
            if (ThemeSelection.getInstance().getThemeId() == 11) {
                searchHolder.swipeLayout.setMode(0);
            } else {
                searchHolder.swipeLayout.setMode(1);
            }
            swipeState.bind(searchHolder.swipeLayout, String.valueOf(position));
            // The action background spans the screen width less 84 dp, converted to pixels; on a
            // 360 dp wide screen it is 276 dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utilities.dpToPixels(context, (Utilities.getScreenWidthDp() - 84)), ViewGroup.LayoutParams.MATCH_PARENT);
            searchHolder.bgLayout.setLayoutParams(params);
            searchHolder.swipeLayout.setTag(position);
            // Only the opened event matters; it hands the layout to setOpenLayout.
            searchHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout view) {
                }

                @Override
                public void onSlide(SwipeRevealLayout view, float slideOffset) {
                }

                @Override
                public void onOpened(SwipeRevealLayout view) {
                    setOpenLayout(view);
                }
            });
			searchHolder.quickAction1Layout.setOnClickListener(rowClickListener);
			searchHolder.quickAction2Layout.setOnClickListener(rowClickListener);
			searchHolder.quickAction3Layout.setOnClickListener(rowClickListener);
			searchHolder.quickAction4Layout.setOnClickListener(rowClickListener);
            searchHolder.quickAction1Layout.setTag(position);
            searchHolder.quickAction2Layout.setTag(position);
            searchHolder.quickAction3Layout.setTag(position);
            searchHolder.quickAction4Layout.setTag(position);
            searchHolder.quickAction1Layout.setVisibility(View.VISIBLE);
            searchHolder.quickAction2Layout.setVisibility(View.VISIBLE);
            searchHolder.quickAction3Layout.setVisibility(View.VISIBLE);
            searchHolder.quickAction4Layout.setVisibility(View.VISIBLE);
            // A weight sum of 4 gives the four actions equal widths. Contacts that are not
            // archived lose actions 1 and 4, and the sum drops to 2, so the remaining two fill the
            // width.
            searchHolder.bgLayout.setWeightSum(4.0f);
            boolean showEveryOption = summary.getMessage().isArchived();
            if (!showEveryOption) {
                searchHolder.quickAction1Layout.setVisibility(View.GONE);
                searchHolder.quickAction4Layout.setVisibility(View.GONE);
                searchHolder.bgLayout.setWeightSum(2.0f);
            }
 
            // The title is only set on summaries made by addNewEntry, where it is the search text.
            // The first occurrence of query is bolded there. end != 0 skips the span for an empty
            // query, since indexOf("") returns 0. Example: title "Call Ann" with query "Ann" bolds
            // 5 to 8.
            if (Utilities.isEmpty(summary.getTitle())) {
                searchHolder.helpText.setVisibility(View.GONE);
            } else {
                searchHolder.helpText.setVisibility(View.VISIBLE);
                String htext = summary.getTitle();
                int start = htext.indexOf(query);
                int len = query.length();
                int end = start + len;
                if (start >= 0 && end != 0) {
                    SpannableStringBuilder builder = new SpannableStringBuilder(htext);
                    builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    searchHolder.helpText.setText(builder);
                } else {
                    searchHolder.helpText.setText(summary.getTitle());
                }
            }

            // Summaries from ContactStore carry a match start, a label and the searched value,
            // whose length sets the bold span. When the label equals the title, ignoring case, the
            // title itself is bolded and helpText is hidden. Otherwise the label is bolded in
            // helpText, overriding the visibility set above. Example: title "Robert Smith", label
            // "Bob", key "bo", start 0 shows "Bob" with "Bo" bold under the plain title.
            String title = summary.getMessage().getTitle();

            Integer start = summary.getPosition();
            if (start == null) {
                searchHolder.nameText.setText(title);
            } else {
                Integer len = summary.getKey().length();

                String asName = summary.getSubtitle();
                if (asName.equalsIgnoreCase(title)) {
                    searchHolder.nameText.setText(buildBoldSpan(title, start, len));
                    searchHolder.helpText.setVisibility(View.GONE);
                } else {
                    searchHolder.nameText.setText(title);
                    searchHolder.helpText.setVisibility(View.VISIBLE);
                    searchHolder.helpText.setText(buildBoldSpan(asName, start, len));
                }
            }

            bindSearchRow(searchHolder, summary.getMessage(), position, summary.getMessage().getTitle());
            updateBadge(searchHolder.profileImage, summary.getMessage());
        } else {
            // The add-row branch; the final copies exist so the listeners created below can use
            // them.
            final PersonName2 entry = (PersonName2) items.get(position);
            final RecentCallViewHolder recentHolder = (RecentCallViewHolder) holder;
            final int recentPosition = position;

            // The add row reuses a recent-call layout, so the call-log widgets are hidden.
            recentHolder.callCount.setVisibility(View.GONE);
            recentHolder.timeLabel.setVisibility(View.GONE);
            recentHolder.directionImage.setVisibility(View.GONE);
            recentHolder.simSlotImage.setVisibility(View.GONE);
            recentHolder.nameEdit.setFocusableInTouchMode(true);

            // Only the row at editPosition gets the editor; every other add row takes the plain
            // branch below.
            if (recentPosition == editPosition) {

                showEditField(recentHolder);
                editText = recentHolder.nameEdit;
                editHolder = recentHolder;

                // When the field gains focus, showing the keyboard is posted to the field's queue
                // so it runs after the current focus change has finished.
                recentHolder.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            recentHolder.nameEdit.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager mgrValue;
                                    mgrValue = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    mgrValue.showSoftInput(recentHolder.nameEdit, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });

                            recentHolder.nameEdit.requestFocus();
                        }
                    }
                });
                // Requesting focus here fires the listener set above, which brings up the
                // keyboard.
                recentHolder.nameEdit.requestFocus();
                final ContactSuggestionAdapter entryAdapter = new ContactSuggestionAdapter(context, R.layout.suggested_contact_row);
                // Cleared on each bind into edit mode, so a recycled field never shows earlier
                // input.
                recentHolder.nameEdit.setText("");
                recentHolder.nameEdit.setAdapter(entryAdapter);
                recentHolder.nameEdit.setThreshold(2);
                entryAdapter.setNotifyOnChange(true);
                // The Enter key or the IME Done action commits non-empty text as a typed name with
                // no record, then closes the editor; empty text is ignored. Returning false leaves
                // the event to the default handling.
                recentHolder.nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                            String text = recentHolder.nameEdit.getText().toString();
                            if (!Utilities.isEmpty(text)) {
                                onEntryChosen(text, entry.getSearchText(), null);
                                closeEditor(recentHolder, recentPosition, entry, text);
                            }
                        }
                        return false;
                    }
                });

                // The avatar shows a tick at half opacity until some text is typed.
                ImageUtils.clearImage(recentHolder.profileImage.avatarImage);
                recentHolder.profileImage.avatarImage.setVisibility(View.VISIBLE);
                recentHolder.profileImage.avatarLayout.setVisibility(View.GONE);
                recentHolder.profileImage.avatarImage.setImageDrawable(Utilities.getDrawable(ApplicationNekt.getAppContext(), R.drawable.easy_add_tick));
				recentHolder.profileImage.avatarImage.setBackground(ThemeHelper.getAvatarDrawable(recentHolder.profileImage.getContext().getTheme()));
                recentHolder.profileImage.avatarImage.setAlpha(0.5f);
                recentHolder.profileImage.setOnClickListener(ContactSearchAdapter.this);
                recentHolder.profileImage.setTag(position);

                // Sets the tick to full opacity while the field has text and to half opacity when
                // it is empty. It also copies every edit into the entry's entered name, which
                // rowClickListener and onClick read. It is kept in a field so that closeEditor and
                // clearEditing can remove it.
                editWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        if (!(charSequence != null && charSequence.length() > 0)) {
                            recentHolder.profileImage.avatarImage.setAlpha(0.5f);
                        } else {
                            recentHolder.profileImage.avatarImage.setAlpha(1.0f);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        if (entry == null) {
                            return;
                        }
                        entry.setEnteredName(editable.toString());
                    }
                };
                recentHolder.nameEdit.addTextChangedListener(editWatcher);
                // Picking a suggestion commits it with the chosen contact, so the listener
                // receives that contact's key.
                editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        ContactItem chosenEntry = (ContactItem) entryAdapter.getItem(position);
                        onEntryChosen(chosenEntry.getTitle(), entry.getSearchText(), chosenEntry);
                        closeEditor(recentHolder, recentPosition, entry, chosenEntry.getTitle());
                    }
                });
            } else {
                // The plain add row shows the search text with a plus avatar. Both the avatar and
                // the row body are clickable, and the row swipes like a result row.
                recentHolder.nameEdit.setVisibility(View.GONE);
                recentHolder.contentLayout.setVisibility(View.VISIBLE);
                recentHolder.profileImage.avatarImage.setBackground(null);
                recentHolder.profileImage.avatarImage.setAlpha(1.0f);
                String name = entry.getSearchText();
                recentHolder.profileImage.setOnClickListener(this);
                recentHolder.profileImage.setTag(position);
                recentHolder.recentCallLayout.setOnClickListener(this);
                recentHolder.recentCallLayout.setTag(position);
                recentHolder.nameText.setText(name);

                ImageUtils.clearImage(recentHolder.profileImage.avatarImage);
                recentHolder.profileImage.avatarImage.setVisibility(View.VISIBLE);
                recentHolder.profileImage.avatarLayout.setVisibility(View.GONE);
                recentHolder.profileImage.avatarImage.setImageDrawable(Utilities.getDrawable(ApplicationNekt.getAppContext(), R.drawable.easy_add_plus));
				recentHolder.profileImage.avatarImage.setBackground(ThemeHelper.getAvatarDrawable(recentHolder.profileImage.getContext().getTheme()));

                // Same swipe reset, width and quick-action wiring as the result-row branch.
                recentHolder.swipeLayout.close(false);
                swipeState.unlockSwipe(new String[]{String.valueOf(position)});
                if (ThemeSelection.getInstance().getThemeId() == 11) {
                    recentHolder.swipeLayout.setMode(0);
                } else {
                    recentHolder.swipeLayout.setMode(1);
                }
                swipeState.bind(recentHolder.swipeLayout, String.valueOf(position));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utilities.dpToPixels(context, (Utilities.getScreenWidthDp() - 84)), ViewGroup.LayoutParams.MATCH_PARENT);
                recentHolder.bgLayout.setLayoutParams(params);
                recentHolder.swipeLayout.setTag(position);
                recentHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                    @Override
                    public void onClosed(SwipeRevealLayout view) {
                    }

                    @Override
                    public void onSlide(SwipeRevealLayout view, float slideOffset) {
                    }

                    @Override
                    public void onOpened(SwipeRevealLayout view) {
                        setOpenLayout(view);
                    }
                });
				recentHolder.quickAction1Layout.setOnClickListener(rowClickListener);
                recentHolder.quickAction2Layout.setOnClickListener(rowClickListener);
                recentHolder.quickAction3Layout.setOnClickListener(rowClickListener);
                recentHolder.quickAction4Layout.setOnClickListener(rowClickListener);
                recentHolder.quickAction1Layout.setTag(position);
                recentHolder.quickAction2Layout.setTag(position);
                recentHolder.quickAction3Layout.setTag(position);
                recentHolder.quickAction4Layout.setTag(position);
            }
            // Add rows never show the badge.
            updateBadge(recentHolder.profileImage, null);
        }
    }

    /**
     * Handles taps on the avatar and on the row body. The list may have shrunk since the row was
     * bound, so a stale position is logged and ignored. If closeItemAt returns true, the tap stops
     * there.
     */
    @Override
    public void onClick(View v) {

        final int position = (Integer) v.getTag();
        if (getItems() == null || getItems().size() <= 0 || getItems().size() <= position) {
            Utilities.log(Log.WARN, "Search results cleared from list.");
            return;
        }
        Object object = getItems().get(position);
        MessageSummary summary = null;
        PersonName2 entry = null;
        if (object instanceof MessageSummary) {
            summary = (MessageSummary) object;
        } else if (object instanceof PersonName2) {
            entry = (PersonName2) object;
        }

        if (closeItemAt(position)) {
            return;
        }

        // On a result row, the avatar reports the contact. On the add row, when nothing is being
        // edited, it enters edit mode, unless the entry still holds a typed name: closeEditor
        // clears that name, but clearEditing does not. While a row is being edited, the avatar
        // commits that row's text, read through editHolder.
        if (v.getId() == R.id.profile_image_container) {
            if (summary != null) {
                listener.onMessageStatus(summary.getMessage(), position);
            } else if (entry != null) {
                if (editPosition == -1) {
                    if (entry.getEnteredName() != null) {
                        Utilities.log(Log.WARN, "Wait, ez-add not yet completed");
                        return;
                    }
                    // The state is set before notifyItemChanged, so the rebind takes the edit
                    // branch for this position.
                    editPosition = position;
                    editingEntry = entry;
                    if (listener != null) {
                        listener.onRetry(position);
                    }
                    notifyItemChanged(position);
                } else {
                    String text = editHolder.nameEdit.getText().toString();
                    if (!Utilities.isEmpty(text)) {
                        onEntryChosen(text, entry.getSearchText(), null);
                        closeEditor(editHolder, position, entry, text);
                    }
                }
            }
        } else if (v.getId() == R.id.card_view_layout || v.getId() == R.id.recentCalllayout) {
            // The text passed to onText is the summary's title for a result row, or the search
            // text for the add row; onStatusCode is then sent for either kind of row.
            String context = null;
            if (summary != null) {
                context = summary.getTitle();
            }
            if (entry != null) {
                context = entry.getSearchText();
            }
            if (!Utilities.isEmpty(context) && listener != null) {
                listener.onText(context);
            }
            if (listener != null) {
                listener.onStatusCode(position);
            } else {
                Utilities.log(Log.WARN, "---> no consumer for row clicked event");
            }
        }
    }

    /**
     * Rows are inflated without a parent, so the layout_ attributes on the row's root are not
     * turned into layout params. A view type other than the two constants returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case contactViewType : {
                View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_results_row_content, null);
                SearchResultViewHolder searchHolder = new SearchResultViewHolder(rowView, themeColors);
                holder = searchHolder;
                break;
            }
            case addViewType: {
                View rowView = View.inflate(parent.getContext(), R.layout.recent_caller_row_content_newv3, null);
                RecentCallViewHolder addHolder = new RecentCallViewHolder(rowView, themeColors);
                holder = addHolder;
                break;
            }
        }
        return holder;
    }

    /**
     * Removes the card click listeners from the result rows still attached, so those views no
     * longer point at this adapter; add rows and detached views are left as they are.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = recyclerView.getChildAt(i);
            if (recyclerView.getChildViewHolder(view) instanceof SearchResultViewHolder) {
				SearchResultViewHolder holder = (SearchResultViewHolder) recyclerView.getChildViewHolder(view);
				holder.cardViewLayout.setOnClickListener(null);
            }
        }
    }

    /**
     * Holder for the add row, built on the recent-call row layout; every view is looked up once,
     * when the holder is created.
     */
    static class RecentCallViewHolder extends QuickActionHolder {
        public TextView nameText;
        public CustomEditText nameEdit;
        public TextView timeLabel;
        public ImageView infoImage;
        public ImageView directionImage;
        public ImageView simSlotImage;
        public RelativeLayout recentCallLayout;
        public RelativeLayout contentLayout;
        public FrameLayout contentFrameLayout;
        public TextView callCount;
        public ContactImageView profileImage;

        public RecentCallViewHolder(View view, int[] themeColors) {
            super(view, themeColors);

            nameText = (TextView) view.findViewById(R.id.contact_name);
            nameEdit = (CustomEditText) view.findViewById(R.id.enter_name);
            timeLabel = (TextView) view.findViewById(R.id.time_label);
            infoImage = (ImageView) view.findViewById(R.id.info_image);
            directionImage = (ImageView) view.findViewById(R.id.direction);
            simSlotImage = (ImageView) view.findViewById(R.id.sim_slot_image);
            recentCallLayout = (RelativeLayout) view.findViewById(R.id.recentCalllayout);
            contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
            contentFrameLayout = (FrameLayout) view.findViewById(R.id.content_frame_layout);
            callCount = (TextView) view.findViewById(R.id.call_count);
            profileImage = (ContactImageView) view.findViewById(R.id.profile_image_container);

        }
    }

    /**
     * Holder for a search-result row; the card, name, help text and avatar views are the ones that
     * onBindViewHolder and onClick use.
     */
    public static class SearchResultViewHolder extends QuickActionHolder {
        public FrameLayout contentFrameLayout;
        public TextView nameText;
        public TextView helpText;
        public RelativeLayout cardViewLayout;
        public RelativeLayout contentHeaderLayout;
        public TextView contentHeaderTitle;
        public RelativeLayout contentLayout;
        ContactImageView profileImage;

        public SearchResultViewHolder(View view, int[] themeColors) {
            super(view, themeColors);

            contentFrameLayout = (FrameLayout) view.findViewById(R.id.content_frame_layout);
            nameText = (TextView) view.findViewById(R.id.contact_name);
            helpText = (TextView) view.findViewById(R.id.help_text);
            cardViewLayout = (RelativeLayout) view.findViewById(R.id.card_view_layout);
            contentHeaderLayout = (RelativeLayout) view.findViewById(R.id.content_header_layout);
            contentHeaderTitle = (TextView) view.findViewById(R.id.content_header_title);
            contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
            profileImage = (ContactImageView) view.findViewById(R.id.profile_image_container);
        }
    }
}
