/*
 * Shows scheduled SMS messages in a RecyclerView, with an optional count header when the first
 * list entry is an Integer and one row per ContactRecord2 after it. getItemViewType sorts each
 * entry into header or row, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * hands off to bindHeader or bindSmsRow. Rows store their list position as the view tag so the
 * shared onClick can find the record again. bindSmsRow writes the group title and recipient count
 * back into a group record, and copySmsLogData reads them when building the thread Intent, so a
 * row must be bound before it is clicked.
 */
package com.velsalin.rolo.ui.support;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.OrgScheduleSmsActivity;
import com.velsalin.rolo.ui.holders.ContactMessageHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class OrgScheduleSmsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{

    /**
     * Host activity, used for resources and as the context that starts the thread and profile
     * screens.
     */
    OrgScheduleSmsActivity activity;
    /**
     * Mixed list: an Integer at index 0 marks the count header and ContactRecord2 entries are the
     * rows; setItems stores the caller's list itself.
     */
    private ArrayList<Object> items = null;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; being final constants lets them serve as switch case labels.
     */
    private final int headerViewType = 1;
    private final int itemViewType = 2;
    public OrgScheduleSmsAdapter(OrgScheduleSmsActivity activity) {
        this.activity = activity;
    }

    /**
     * Holder for the header layout, whose badge shows the formatted row count.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView badgeView;
        public HeaderViewHolder(View v) {
            super(v);
            badgeView = (TextView) v.findViewById(R.id.badge);
        }
    }

    /**
     * Resolves a number to the cached contact's title, or logs and returns null when the cache has
     * no contact for it, so callers can fall back to the raw number.
     */
    private String lookupContactName(String phoneNumber) {
        ContactItem contactItem = ContactCache.getInstance().getContactByNumber(phoneNumber);

        if(contactItem == null) {
            Utilities.log(5, "---> YetToAdd contact with phone no: " + phoneNumber);
            return null;
        }
        String contactName  = contactItem.getTitle();
        return contactName;
    }

    /**
     * phoneNumbers is space-separated. Type 1 gives the first recipient plus the count of the
     * rest: for "111 222 333" the string resource gets the first name (or "111") and 2. Type 2
     * joins every name or number with ", ". Any other type leaves title null before the isEmpty2
     * check below.
     */
    private String buildGroupTitle(String phoneNumbers, int displayType) {

        String[] phoneNoList = phoneNumbers.split(" ");
        String title = null;
        String contactName;
        switch(displayType) {
            case 1: {
                contactName = lookupContactName(phoneNoList[0]);
                if (contactName == null)
                    contactName = phoneNoList[0];

                title = ApplicationNekt.getAppContext().getString(R.string.group_msg_title_with_more, contactName, phoneNoList.length - 1);
            }
            break;

            case 2: {
                title = "";
                String suffix;
                for(int i = 0; i < phoneNoList.length; i++) {

                    contactName = lookupContactName(phoneNoList[i]);
                    if(contactName == null )
                        contactName = phoneNoList[i];

                    // Only the last entry gets an empty suffix; for three numbers that is i = 2,
                    // where i+1 equals the length.
                    suffix = (i+1 == phoneNoList.length)? "" : ", ";
                    title += (contactName + suffix);
                }
            }
            break;
        }
        // Falls back to the generic group title when the built title counts as empty.
        if(Utilities.isEmpty2(title) )
            title = ApplicationNekt.getAppContext().getString(R.string.group_msg_title);
        return title;
    }

    /**
     * Converts the record into a MessageRecord extra and starts the thread screen; the second
     * extra carries the normalized address, which copySmsLogData takes from the record's number.
     */
    private void openMessageThread(ContactRecord2 smsLogData) {

        Intent intent = null;
        MessageRecord smsLogCompat = new MessageRecord();
        copySmsLogData(smsLogData, smsLogCompat);

        intent = new Intent(activity, ActivityMessageThread.class);
        intent.putExtra("sms_log_data", smsLogCompat);
        intent.putExtra("sms_log_data_postion", smsLogCompat.getNormalizedAddress());
        activity.startActivity(intent);
    }

    private void copySmsLogData(ContactRecord2 smsLog, MessageRecord smsLogCompat) {
        smsLogCompat.setKey(smsLog.getKey());
        smsLogCompat.setTitle(smsLog.getTitle());
        smsLogCompat.setThumbUrl(smsLog.getThumbUrl());
        smsLogCompat.setCategory(smsLog.getCategory());
        smsLogCompat.setPhotoUrl(smsLog.getPhotoUrl());
        smsLogCompat.setSelected(smsLog.isSelected());
        smsLogCompat.setVisible(smsLog.isVisible());

        // Group records reuse fields: the sort key becomes the phone number, the lookup key (set
        // by bindSmsRow to the built group title) becomes the subject, and the row index (set
        // there to the recipient count) becomes the size.
        if(smsLog.isVisible2()) {
            smsLogCompat.setGroup(true);
            smsLogCompat.setPhoneNumber(smsLog.getSortKey2());
            smsLogCompat.setSubject(smsLog.getLookupKey());
            smsLogCompat.setSize(smsLog.getRowIndex());
        }
        smsLogCompat.setNormalizedAddress(smsLog.getNumber());
    }

    private void bindSmsRow(final ContactMessageHolder holder, int position) {

        // items is null only before setItems, and getItemCount reports 0 then, so no row is bound
        // in that state.
        ContactRecord2 contactRecord = (items != null) ? (ContactRecord2) items.get(position) : null;

        // The row shows the scheduled-at label followed by the formatted last-modified time, and
        // the nickname field as the message body.
        String timeText = activity.getResources().getString(R.string.scheduled_at)+" "+Utilities.formatDateTime(contactRecord.getLastModified());
        holder.timeText.setText(timeText);
        holder.messageText.setText(contactRecord.getNickname());

        // Both clickable views carry the adapter position so onClick can index items.
        holder.rowLayout.setTag(position);
        holder.profileImage.setTag(position);

        holder.rowLayout.setOnClickListener(this);



        // Group messages get no profile click and a type-1 title; the title and recipient count
        // are stored back on the record for copySmsLogData, e.g. number "111 222 333" stores a
        // count of 3.
        if(contactRecord.isVisible2()) {
            holder.profileImage.setOnClickListener(null);
            String title = buildGroupTitle(contactRecord.getNumber(), 1);

            holder.nameText.setText(title);

            contactRecord.setLookupKey(title);
            contactRecord.setRowIndex(contactRecord.getNumber().split(" ").length);
            // The group avatar shows the group icon in the letter layout instead of a photo.
            holder.profileImage.avatarImage.setVisibility(View.GONE);
            holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);

            AvatarHelper.setAvatarWithIcon(ApplicationNekt.getAppContext(),
                    holder.profileImage.avatarLayout, holder.profileImage.avatarInitial, contactRecord.getNumber(), R.drawable.group_sms);
        } else {
            holder.profileImage.setOnClickListener(this);

            String displayName = contactRecord.getTitle();
            // Single recipient: fall back to the number when no title is known.
            displayName = displayName == null? contactRecord.getNumber(): displayName;
            holder.nameText.setText(displayName);
            bindAvatar(holder, contactRecord, position, displayName, contactRecord.getNumber());
        }

        updateBadgeVisibility(holder, contactRecord);
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the avatar layout does not shift
     * between rows.
     */
    private void updateBadgeVisibility(final ContactMessageHolder holder, ContactItem contact) {
        if(contact.isVisible())
            holder.profileImage.badgeView.setVisibility(View.VISIBLE);
        else
            holder.profileImage.badgeView.setVisibility(View.INVISIBLE);
    }

    /**
     * Always draws the initial layout first, then overlays the photo only when a URL exists;
     * otherwise clears the image so a recycled holder does not keep a previously bound contact's
     * photo.
     */
    private void bindAvatar(ContactMessageHolder holder, ContactItem contact, int position,
                            String title, String initialText) {
        String photoUrl = Utilities.getPhotoUrl(contact);
        holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);
        AvatarHelper.setAvatarInitial(ApplicationNekt.getAppContext(),
                holder.profileImage.avatarLayout, holder.profileImage.avatarInitial, title, initialText);

        if (!Utilities.isEmpty2(photoUrl)) {
            ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(),
                    holder.profileImage.avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage);
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * Styles the badge with the theme, then sets the two-digit count.
     */
    private void bindHeader(HeaderViewHolder holder) {
        ThemeHelper.applyInfoBadge(holder.badgeView);

        holder.badgeView.setText(getHeaderCountLabel());
    }

    /**
     * True when the first entry is the Integer header marker; expects items to be non-null.
     */
    private boolean hasHeaderRow() {
        return (items.size() > 0) && items.get(0) instanceof Integer;
    }

    /**
     * Counts rows without the header and pads to two digits: 6 entries with a header give 5 and
     * "05", 12 entries give "11", and a list holding only the header gives "00".
     */
    private String getHeaderCountLabel() {
        int size = items != null ? items.size(): 0;
        if (size != 0) {
            if (hasHeaderRow())
                size--;
            return (size > 9) ? String.valueOf(size): "0" + size;
        } else
            return "00";

    }

    public void setItems(ArrayList<Object> data) {
        items = data;
    }
    @Override
    public int getItemCount() {
        return (null != items) ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Entries of any other class, and a null list, fall back to the header type.
        if(items != null) {
            Object item = items.get(position);
            if ((item instanceof ContactRecord2))
                return itemViewType;
            else if (item instanceof Integer)
                return headerViewType;
        }
        return headerViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int i) {
        // Uses the same type getItemViewType reports, so each cast matches the holder
        // onCreateViewHolder built for it.
        int type = getItemViewType(i);
        switch(type) {
            case headerViewType:
                HeaderViewHolder holder = (HeaderViewHolder) v;
                bindHeader(holder);
            break;
            case itemViewType:
                ContactMessageHolder ch = (ContactMessageHolder) v;
                bindSmsRow(ch, i);
            break;
        }
    }

    @Override
    public void onClick(View view) {
        // The tag set in bindSmsRow is the position in items.
        int pos = (int) view.getTag();
        ContactRecord2 contact = (ContactRecord2) items.get(pos);
        if (view.getId() == R.id.profile_image_container) {
            // The profile lookup uses the record's email field as the contact id; the profile
            // opens only when that id is not empty.
            String uuid= contact.getEmail();

            ContactItem contactItem = ContactCache.getInstance().getContactById(uuid);


            if (!Utilities.isEmpty2(uuid))
                Utilities.openProfileDetails(activity, contactItem, contact.getNumber());


        } else if (view.getId() == R.id.messageRowLayout) {
            openMessageThread(contact);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v;
        // Views are inflated without a parent; any type other than the header gets the row layout.
        if(i == headerViewType) {
            v = View.inflate(viewGroup.getContext(), R.layout.org_schedule_sms_header, null);
            HeaderViewHolder headerHolder = new HeaderViewHolder(v);
            return headerHolder;

        }

        v = View.inflate(viewGroup.getContext(), R.layout.org_schedule_sms_item, null);
        ContactMessageHolder rowHolder = new ContactMessageHolder(v);
        return rowHolder;
    }
}
