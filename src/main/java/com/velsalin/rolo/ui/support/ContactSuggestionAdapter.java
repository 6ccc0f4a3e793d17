/*
 * Supplies contact suggestions for an auto-complete dropdown. The constructor copies the full
 * contact list once, and the filter narrows that copy for each query, while the adapter's own item
 * list holds only the current matches. Matching runs in performFiltering, off the UI thread, and
 * publishResults applies the result by clearing and refilling the adapter. getView binds each row
 * through a ViewHolder with the name, an initial tile and, when a photo URL exists, a loaded
 * avatar. Touching a row hides the soft keyboard without consuming the touch.
 */
package com.velsalin.rolo.ui.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactSuggestionAdapter extends ArrayAdapter<ContactItem> {
    /**
     * Unfiltered source list, filled once in the constructor and only read afterwards, so contacts
     * added later appear only in a new adapter.
     */
    private ArrayList<ContactItem> contacts;
    private Context context;
    ContactCache store;
    private int layoutResId;


    public ContactSuggestionAdapter(Context context, int layoutResId) {
        // This ArrayAdapter constructor starts with an empty item list, so no rows show until the
        // filter publishes results.
        super(context, layoutResId);
        this.context = context;
        contacts = new ArrayList<ContactItem>();
        contacts.addAll(Utilities.getContactList(false));
        store = ContactCache.getInstance();
        this.layoutResId = layoutResId;
    }

    /*
     * Case-insensitive filter that matches titles starting with the query first,
     * then titles containing a word that starts with the query.
     */
    Filter filter = new Filter() {
        private boolean matches(Pattern pattern, final String text) {
            return pattern.matcher(text).find();
        }

        public String toText(Object info) {
            return ((ContactItem) info).getTitle();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The widget writes this text into the field when a suggestion is picked, so choosing
            // a row inserts the contact's title.
            return toText(resultValue);
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults results = new FilterResults();
            // A null query returns zero results, and publishResults then leaves the dropdown
            // empty.
            if (query == null) {
                return results;
            }
            // LinkedHashSet keeps insertion order and drops repeats, so prefix matches stay ahead
            // of word matches. For example, with query "an", "Anna Lee" is added in the first
            // pass, and "Joan Andrews" is added in the second, after it, through the word
            // "ANDREWS".
            Set<ContactItem> uniques = new LinkedHashSet<ContactItem>();
            for (ContactItem info : contacts) {
                if (info.getTitle().toUpperCase().startsWith(query.toString().toUpperCase())) {
                    uniques.add(info);
                }
            }
            // Start at beginning of a "word".
            Pattern pattern = Pattern.compile("\\b" + Pattern.quote(query.toString().toUpperCase()));
            // Pattern.quote makes characters such as '.' or '+' in the query match literally
            // instead of acting as regex syntax.
            for (ContactItem info : contacts) {
                if (matches(pattern, info.getTitle().toUpperCase())) {
                    if (!uniques.contains(info)) {
                        uniques.add(info);
                    }
                }
            }

            // Copy the ordered set into a list for the filter results.
            ArrayList<ContactItem> filterList = new ArrayList<ContactItem>();
            if (uniques.size() > 0) {
                for (ContactItem c : uniques) {
                    filterList.add(c);
                }
            }

            results.values = filterList;
            results.count = filterList.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list is cleared before refilling, so rows from an earlier query never remain.
            // Empty results leave the adapter empty.
            clear();

            if (results != null && results.count > 0) {
                addAll((ArrayList<ContactItem>) results.values);
            }
            Utilities.log(5, "====== SUG res" + getCount());
            notifyDataSetChanged();
        }
    };

    /**
     * View holder for a row in the contact suggestion list
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public ImageView avatarView;
        public RelativeLayout cardView;
        public RelativeLayout tileLayout;
        public TextView letterView;


        public ViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.contact_name);
            avatarView = (ImageView) itemView.findViewById(R.id.profile_image);
            cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);
            tileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
            letterView = (TextView) itemView.findViewById(R.id.profile_letter_tile);

        }
    }

    private void bindContact(ViewHolder holder, String key, int position, String title) {
        String avartarURL = Utilities.getContactPhotoUrl(key);

        // The initial tile is set for every row, whether or not a photo follows.
        AvatarHelper.setAvatarInitial(context, holder.tileLayout, holder.letterView, title, String.valueOf(position));

        if (!Utilities.isEmpty(avartarURL)) {
            ImageUtils.loadImageUncached(avartarURL, ApplicationNekt.getAppContext(), holder.avatarView,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.avatarView.setVisibility(View.VISIBLE);
        } else {
            // Clearing and hiding the image stops a recycled row from showing the previous
            // contact's photo.
            ImageUtils.clearImage(holder.avatarView);
            holder.avatarView.setVisibility(View.GONE);
        }

    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = null;

        ViewHolder view;
        if (convertView == null) {
            // Inflated without a parent, so the layout params on the layout's root are not
            // applied.
            result = LayoutInflater.from(parent.getContext()).inflate(layoutResId, null);
            view = new ViewHolder(result);
        } else {
            // No holder is stored on the view, so each bind builds a new ViewHolder and repeats
            // the findViewById lookups.
            view = new ViewHolder(convertView);
            result = convertView;
        }

        // A listener is set on every bind and replaces the previous one on a recycled view.
        result.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Hide the soft keyboard when a suggestion is touched.
                    try {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // Returning false leaves the touch unconsumed, so the dropdown still handles the
                // selection.
                return false;
            }
        });

        final ContactItem user = getItem(position);
        // A null item leaves the row as it was, including any recycled text and image.
        if (user != null) {
            String name = user.getTitle();
            view.nameView.setText(name);

            bindContact(view, user.getKey(), position, user.getTitle());
        }
        return result;
    }
}
