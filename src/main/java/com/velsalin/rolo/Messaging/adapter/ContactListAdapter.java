/*
 * Backs a contact picker list in which each MessageSummary becomes either a contact row or a group
 * row. The constructor gives a ContactFilter the contacts that have a number and registers the
 * adapter as its listener. Each filter pass ends in onResults, which replaces the items with the
 * matches and appends groups that match searchText. getView then renders selected entries as group
 * rows and the rest as contact rows with avatar, status badge and a bold search match. getView
 * reads searchText for contact rows that have a title, so setSearchText is expected to be called
 * before filtering and rendering.
 */
package com.velsalin.rolo.Messaging.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.sync.GroupsHelper;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.callbacks.ContactFilter;
import com.velsalin.rolo.ui.callbacks.ResultsListener;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ContactListAdapter extends ArrayAdapter<MessageSummary> implements Filterable, ResultsListener {


    ContactCache dataStore;
    /**
     * The single filter handed out by getFilter; its results come back through onResults.
     */
    private ContactFilter filter;
    private Context context;
    private int layoutId;
    /**
     * Used both to look up matching groups in onResults and to find the bold range in getView.
     */
    private String searchText;

    public ContactListAdapter(Context context, int layout) {
        super(context, layout);
        this.context = context;
        this.dataStore = ContactCache.getInstance();
        this.layoutId = layout;

        filter = new ContactFilter();
        filter.setListener(this);
        filter.setOnlyWithNumber(true);
        // The contact list is passed to the filter only here, in the constructor.
        filter.setContacts(Utilities.getContactList(true));
    }


    public void setSearchText(String text) {
        searchText = text;
    }

    /**
     * Sets the initial-letter avatar first, with the position as a string, so a row shows it when
     * the contact has no photo URL. With a URL, the photo is loaded at the avatar size and shown.
     * Otherwise the image is cleared and hidden so a recycled row drops the previous contact's
     * photo.
     */
    private void bindAvatar(ContactViewHolder holder, String key, int position, String title) {
        String url = Utilities.getContactPhotoUrl(key);
        AvatarHelper.setAvatarInitial(context, holder.profileImage.avatarLayout, holder.profileImage.avatarInitial, title, String.valueOf(position));

        if (!Utilities.isEmpty2(url)) {
            ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), holder.profileImage.avatarImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage);
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * The argument is not read; every item in the adapter is removed.
     */
    public void clearItems(ArrayList<MessageSummary> items) {
        clear();
    }

    /**
     * The badge shows only for a non-null contact whose isVisible is true. INVISIBLE rather than
     * GONE keeps its space in the layout.
     */
    private void updateStatusIndicator(ContactImageView imageView, ContactItem contact) {
        if (contact != null) {
            if (contact.isVisible()) {
                imageView.badgeView.setVisibility(View.VISIBLE);
            } else {
                imageView.badgeView.setVisibility(View.INVISIBLE);
            }
        } else {
            imageView.badgeView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResults(ArrayList<MessageSummary> items) {
        // Clearing first makes each filter pass replace the list instead of adding to it.
        clear();

        if (items != null) {
            addAll(items);
            notifyDataSetChanged();
        }

        // Groups are looked up even when items is null, so a pass with no contact matches can
        // still list groups.
        ArrayList<ContactGroup> groups = GroupsHelper.getGroupsMatching(searchText);

        // Matching groups are appended as selected entries so they render as group rows
        if (groups != null) {
            for(ContactGroup contactGroup: groups) {
                MessageSummary header = new MessageSummary();
                // The selected flag is what getView uses to tell a group row from a contact row.
                header.setSelected(true);
                header.setContact(contactGroup);
                add(header);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
        }

        // A new holder is built on every call, so each row repeats the findViewById lookups.
        ContactViewHolder holder = new ContactViewHolder(convertView);
        MessageSummary summary = getItem(position);

        if (summary != null) {
            if (summary.isSelected()) {
                holder.bind(summary);
            } else {
                if (Utilities.isEmpty2(summary.getTitle())) {
                    holder.helpText.setVisibility(View.GONE);
                } else {
                    holder.helpText.setVisibility(View.VISIBLE);
                    // For example, title "Anna Smith" and searchText "Smith" give matchIndex 5 and
                    // endIndex 10, so characters 5 to 9 turn bold. An empty searchText gives 0 and
                    // 0 and a missing one gives -1, and both cases fall to plain text.
                    int matchIndex = summary.getTitle().indexOf(searchText);
                    int endIndex = matchIndex + searchText.length();

                    // Highlight the search match in bold
                    if (matchIndex < 0 || endIndex == 0) {
                        holder.helpText.setText(summary.getTitle());
                    } else {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(summary.getTitle());
                        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                        ssb.setSpan(boldSpan, matchIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.helpText.setText(ssb);
                    }
                }

                if (summary.getMessage() != null) {
                    // nameText is set again from the same item a few lines below, so the later
                    // value is the one shown.
                    holder.nameText.setText(summary.getMessage().getTitle());
                }

                ContactItem item = summary.getMessage();

                if (item != null) {
                    String contactName = item.getTitle();
                    holder.nameText.setText(contactName);

                    bindAvatar(holder, item.getKey(), position, item.getTitle());
                    updateStatusIndicator(holder.profileImage, item);
                }
            }
        }

        return convertView;
    }


    /**
     * Used directly by getView rather than through a RecyclerView adapter; every view is looked up
     * by id when the holder is built.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout infoLayout;
        public RelativeLayout sliderLayout;
        public FrameLayout contentFrame;
        public TextView nameText;
        public TextView helpText;
        public RelativeLayout cardLayout;
        public RelativeLayout headerLayout;
        public TextView headerTitle;
        public RelativeLayout contentLayout;
        public ContactImageView profileImage;

        public ContactViewHolder(View container) {
            super(container);
            infoLayout = (RelativeLayout) container.findViewById(R.id.info_layout);
            this.sliderLayout = (RelativeLayout) container.findViewById(R.id.slider_layout);
            this.contentFrame = (FrameLayout) container.findViewById(R.id.content_frame_layout);
            this.nameText = (TextView) container.findViewById(R.id.contact_name);
            this.helpText = (TextView) container.findViewById(R.id.help_text);
            this.cardLayout = (RelativeLayout) container.findViewById(R.id.card_view_layout);
            this.headerLayout = (RelativeLayout) container.findViewById(R.id.content_header_layout);
            this.headerTitle = (TextView) container.findViewById(R.id.content_header_title);
            this.contentLayout = (RelativeLayout) container.findViewById(R.id.content_layout);
            this.profileImage = (ContactImageView) container.findViewById(R.id.profile_image_container);
        }

        /**
         * Hides the photo and shows the avatar layout with the group drawable and no initial. It
         * also hides the status badge, which has no meaning for a group.
         */
        private void showGroupIcon(Context context) {
            profileImage.avatarImage.setVisibility(View.GONE);
            profileImage.avatarLayout.setVisibility(View.VISIBLE);
            AvatarHelper.setAvatarWithIcon(context, profileImage.avatarLayout, profileImage.avatarInitial, null, R.drawable.group_sms);

            profileImage.badgeView.setVisibility(View.INVISIBLE);
        }

        /**
         * Group rows carry no help text, and their name comes from getContactName rather than from
         * a ContactItem.
         */
        public void bind(MessageSummary summary) {
            helpText.setVisibility(View.GONE);
            nameText.setText(summary.getContactName());
            showGroupIcon(ApplicationNekt.getAppContext());
        }
    }
}
