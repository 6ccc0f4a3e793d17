/*
 * Lists blocked entries in a RecyclerView, where tapping a row either opens that number's blocked
 * logs or toggles its selection. The adapter itself is the click and long-click listener for every
 * row. Each bind stores the row position as the view tag, and the handlers read that tag to find
 * the entry. A long click while nothing is selected starts selection; clicks then toggle numbers
 * until the set is empty again. Nothing is shown until setItems supplies a list.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockedEntry;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloCheckBox;
import com.velsalin.rolo.ui.activities.ActivityBlockedLogs;
import com.velsalin.rolo.ui.activities.ActivityManageBlockList;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Currently using cached values for contact name.
 * @see ContactCache
 */
public class BlockedNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Must be an ActivityManageBlockList whenever selection can change, because toggleSelection
     * casts it to call onReload.
     */
    private Activity activity;
    private boolean selectionMode = false;
    /**
     * Keyed by number string, so two entries with the same number are checked and unchecked
     * together.
     */
    private ArrayList<String> selectedNumbers = new ArrayList<String>();
    private ArrayList<BlockedEntry> items;

    public BlockedNumberAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View contactView = LayoutInflater.from(activity).inflate(R.layout.blocked_number_item, null);
        return new BlockedNumberViewHolder(contactView);
    }

    private void toggleSelection(View view) {
        int pos = (int) view.getTag();
        BlockedEntry entry = items.get(pos);
        if (selectedNumbers.contains(entry.getNumber())) {
            selectedNumbers.remove(entry.getNumber());
        } else {
            selectedNumbers.add(entry.getNumber());
        }
        // Selection mode ends by itself when the last number is removed: toggling the only
        // selected number leaves size 0 and hides every checkbox.
        selectionMode = selectedNumbers.size() > 0;
        // A full refresh is needed because entering or leaving selection mode changes the checkbox
        // on every row, not only the tapped one.
        notifyDataSetChanged();
        ((ActivityManageBlockList) activity).onReload();
    }

    private void bindViewHolder(BlockedNumberViewHolder vh, int pos) {
        BlockedEntry entry = items.get(pos);
        vh.contactNumber.setText(entry.getNumber());
        String label = entry.getLabel();
        // The label falls back from the entry's own label, to the cached contact title, to the
        // unknown-number string.
        if (Utilities.isEmpty2(label) == true) {
            ContactItem contactItem = ContactCache.getInstance().getContactByNumber(entry.getNumber());
            if (contactItem != null) {
                label = contactItem.getTitle();
            } else {
                label = activity.getString(R.string.unknown_number);
            }
        }
        vh.contactName.setText(label);

        // Recycled holders get the current position and listeners on every bind, since a tag left
        // from a previous row would point to the wrong entry.
        vh.card.setTag(pos);
        vh.card.setOnClickListener(this);
        vh.card.setOnLongClickListener(this);
        if (selectionMode) {
            vh.checkBox.setVisibility(View.VISIBLE);
            vh.checkBox.setChecked(selectedNumbers.contains(entry.getNumber()));
            vh.checkBox.setTag(pos);
            vh.checkBox.setOnClickListener(this);
        } else {
            vh.checkBox.setVisibility(View.GONE);
            // Outside selection mode the checkbox has no listener, so only the card reacts to
            // taps.
            vh.checkBox.setOnClickListener(null);
        }
    }

    private void openBlockedLogs(View view) {
        int pos = (int) view.getTag();
        BlockedEntry entry = items.get(pos);
        Intent intentBlockedLogs = new Intent(activity, ActivityBlockedLogs.class);
        intentBlockedLogs.putExtra("selectedPhoneNumber", entry.getNormalizedNumber());
        activity.startActivity(intentBlockedLogs);

    }

    /**
     * Replaces the list rather than clearing it, so a list obtained earlier from
     * getSelectedNumbers keeps its old contents. No refresh is triggered, so the caller must
     * notify the adapter.
     */
    public void clearSelection() {
        selectionMode = false;
        selectedNumbers = new ArrayList<String>();
    }

    /**
     * Stores the reference without notifying; the caller must call a notify method after changing
     * items.
     */
    public void setItems(ArrayList<BlockedEntry> items) {
        this.items = items;
    }

    public ArrayList<String> getSelectedNumbers() {
        return selectedNumbers;
    }

    @Override
    public int getItemCount() {
        int size = 0;
        if (items != null) {
            size = items.size();
        }
        return size;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindViewHolder((BlockedNumberViewHolder) viewHolder, i);
    }

    @Override
    public void onClick(View view) {
        if (selectionMode) {
            toggleSelection(view);
        } else {
            openBlockedLogs(view);
        }

    }

    @Override
    public boolean onLongClick(View view) {
        // A long click only starts selection and does nothing once selection mode is on. Returning
        // true in both cases keeps a normal click from also firing.
        if (!selectionMode) {
            toggleSelection(view);
        }
        return true;
    }

    public static class BlockedNumberViewHolder extends RecyclerView.ViewHolder {

        public RoloCard card;
        public TextView contactName, contactNumber;
        public RoloCheckBox checkBox;

        public BlockedNumberViewHolder(View itemView) {
            super(itemView);
            card = (RoloCard) itemView.findViewById(R.id.container);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            contactNumber = (TextView) itemView.findViewById(R.id.contact_number);
            checkBox = (RoloCheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

}
