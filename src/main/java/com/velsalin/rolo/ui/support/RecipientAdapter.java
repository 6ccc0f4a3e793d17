/*
 * Binds a selectable list of recipient contacts for ActivityConnHelpSelRecipients, which also
 * serves as the ResultCallback. setData supplies three parallel lists indexed by position:
 * contactIds to load each contact from ContactCache, items for the value each checkbox stands for,
 * and selectedIds for the values that start checked. The row count follows items, so contactIds
 * must be at least as long. Each checkbox click reports the row's item and its new checked state
 * to the callback.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityConnHelpSelRecipients;
import com.velsalin.rolo.ui.holders.ContactViewHolder2;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RecipientAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ActivityConnHelpSelRecipients activity = null;
    private ResultCallback listener = null;
    /**
     * Values whose checkboxes are drawn checked, matched against items with contains.
     */
    private ArrayList<String> selectedIds = null;
    /**
     * Per-row values. Each is also the checkbox tag and the value passed to the callback.
     */
    private ArrayList<String> items = null;
    private ArrayList<String> contactIds = null;

    public RecipientAdapter(ActivityConnHelpSelRecipients activity) {
        this.activity = activity;
        this.listener = activity;
    }

    private String getItem(int position) {
        String item = null;
        if (items != null) {
            item = items.get(position);
        }
        return item;
    }

    /**
     * Draws the initial tile, then shows a photo over it when the contact has a URL. The badge is
     * made INVISIBLE, so it keeps its space in the layout.
     */
    private void bindAvatar(Context context, ContactImageView avatar, ContactItem contactItem, int position, String title) {
        String url = Utilities.getPhotoUrl(contactItem);
        AvatarHelper.setAvatarInitial(context, avatar.avatarLayout, avatar.avatarInitial, title, String.valueOf(position));
        if (Utilities.isEmpty2(url)) {
            ImageUtils.clearImage(avatar.avatarImage);
            avatar.avatarImage.setVisibility(View.GONE);
        } else {
            int side = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
            ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), avatar.avatarImage, side, side);
            avatar.avatarImage.setVisibility(View.VISIBLE);
        }
        avatar.badgeView.setVisibility(View.INVISIBLE);
    }

    /**
     * If a contact id is missing from the cache, the method returns before touching the row, so
     * the checkbox is not wired either.
     */
    private void bindContact(ContactViewHolder2 holder, int position) {
        final ContactItem contactItem = ContactCache.getInstance().getContactById(contactIds.get(position));
        if (contactItem == null) {
            return;
        }

        String displayName = contactItem.getTitle();
        bindAvatar(ApplicationNekt.getAppContext(), holder.profileImageContainer, contactItem, position, displayName);

        holder.contactName.setText(displayName);
        // The alias is read as a JSON array of source labels. Without an alias, the hint line is
        // hidden.
        if (!Utilities.isEmpty2(contactItem.getAlias())) {
            bindTextLines(contactItem.getAlias(), contactItem.getTitle(), holder.hint1);
        } else {
            holder.hint1.setVisibility(View.GONE);
        }

        final String positionText = String.valueOf(position);
        holder.profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactItem != null) {
                    Utilities.openProfileDetails(activity, contactItem, positionText);
                }
            }
        });

        bindCheckbox(holder, position);
    }

    /**
     * Only the first array element is shown, because there is a single TextView; for an array of
     * two entries, only the first is labelled. Text that does not parse as a JSON array hides the
     * view.
     */
    private void bindTextLines(String jsonText, String title, TextView textView) {
        textView.setVisibility(View.VISIBLE);
        try {
            TextView[] tvArray = {textView};
            JSONArray array = new JSONArray(jsonText);
            int maxLines = 2;
            for (int i = 0; i < array.length() && i < tvArray.length && i < maxLines; i++) {
                String entry = array.get(i).toString();
                Utilities.setSourceLabel(tvArray[i], entry, title);
            }
        } catch (JSONException e) {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The checked state is restored from selectedIds on every bind, because a reused holder keeps
     * the previous row's state.
     */
    private void bindCheckbox(final ContactViewHolder2 holder, final int position) {
        holder.connectButton.setVisibility(View.GONE);
        holder.rightIconLayout.setVisibility(View.VISIBLE);
        holder.selConnChkBox.setVisibility(View.VISIBLE);
        holder.selConnChkBox.setTag(getItem(position));
        holder.selConnChkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCheckChanged(holder, position);
            }
        });
        String item = items.get(position);
        holder.selConnChkBox.setChecked(selectedIds.contains(item));
    }

    private void onCheckChanged(ContactViewHolder2 holder, int position) {
        // By the time onClick runs the checkbox has already toggled, so isChecked gives the new
        // state that the callback receives.
        boolean selected = holder.selConnChkBox.isChecked();
        listener.onResult(selected, getItem(position));
    }

    /**
     * Notifies the view only when items is non-null; with null items getItemCount returns 0.
     */
    public void setData(ArrayList<String> contactIds, ArrayList<String> items, ArrayList<String> selectedIds) {
        this.items = items;
        this.selectedIds = selectedIds;
        this.contactIds = contactIds;
        if (items != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder2 itemHolder = (ContactViewHolder2) holder;
        bindContact(itemHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.conn_list_rolo_connect_card, null);
        ContactViewHolder2 holder = new ContactViewHolder2(view);
        return holder;
    }
}
