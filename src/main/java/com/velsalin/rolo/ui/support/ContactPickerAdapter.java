/*
 * Backs the contact picker list: each row is a MessageSummary from pickerItems whose getMessage()
 * gives the ContactItem to show. Contacts passed to setContacts go to a ContactFilter, which calls
 * onResults with the filtered list; onResults may drop entries, then replaces pickerItems and
 * refreshes the list. Taps on a row's card or avatar report the row position to the IndexListener.
 * getItemCount also shows the empty view whenever there is nothing to list.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityContactPicker;
import com.velsalin.rolo.ui.callbacks.ContactFilter;
import com.velsalin.rolo.ui.callbacks.IndexListener;
import com.velsalin.rolo.ui.callbacks.ResultsListener;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

public class ContactPickerAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, Filterable, ResultsListener {

	public static class ContactPickerViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout infoLayout;
		public RelativeLayout sliderLayout;
		public FrameLayout contentFrame;
		public TextView nameView;
		public RelativeLayout cardViewLayout;
		public RelativeLayout contentHeaderLayout;
		public TextView contentHeaderTitle;
		public RelativeLayout contentLayout;
		ContactImageView profileImage;

		public ContactPickerViewHolder(View convertView){
			super(convertView);
            this.infoLayout = (RelativeLayout) convertView.findViewById(R.id.info_layout);
            this.sliderLayout = (RelativeLayout) convertView.findViewById(R.id.slider_layout);
			this.contentFrame = (FrameLayout)convertView.findViewById(R.id.content_frame_layout);
			this.nameView = (TextView) convertView.findViewById(R.id.contact_name);
			this.cardViewLayout = (RelativeLayout)convertView.findViewById(R.id.card_view_layout);
			this.contentHeaderLayout = (RelativeLayout)convertView.findViewById(R.id.content_header_layout);
			this.contentHeaderTitle = (TextView) convertView.findViewById(R.id.content_header_title);
			this.contentLayout = (RelativeLayout)convertView.findViewById(R.id.content_layout);
			this.profileImage = (ContactImageView)convertView.findViewById(R.id.profile_image_container);
		}

	}

	/**
	 * Host activity; its isFromRologram flag decides whether onResults keeps only archived
	 * contacts.
	 */
	private ActivityContactPicker activity;
	/**
	 * Made visible by getItemCount when pickerItems is null or empty and invisible otherwise.
	 */
	private View emptyView;
	public ArrayList<ContactItem> contacts;
	private ArrayList<MessageSummary> pickerItems;
	private ArrayList<GroupedContact> frequentContacts = null;
	IndexListener selectionListener;
	private ContactFilter filter;

	/**
	 * The adapter registers itself as the filter's results listener, so filtering output always
	 * arrives through onResults.
	 */
	public ContactPickerAdapter(ActivityContactPicker activity, View emptyView) {
		super();
		this.activity = activity;
		filter = new ContactFilter();
		filter.setListener(this);
		// contacts is still unset at this point, so the filter only gets a list once setContacts
		// is called.
		filter.setContacts(contacts);
		this.emptyView = emptyView;
        setHasStableIds(true);
	}

	public ContactPickerViewHolder createPickerViewHolder(ViewGroup parent, int viewType) {
		// Only this layout is used, since getItemViewType always returns 0.
		View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctc_picker_row_content, null);
		ContactPickerViewHolder holder = new ContactPickerViewHolder(rowItem);
		return holder;
	}

	public ArrayList<MessageSummary> getPickerItems() {
		return this.pickerItems;
	}

	public void setPickerItems(ArrayList<MessageSummary> list) {
		this.pickerItems = list;
	}

        /**
         * Tags and listeners are set on every bind, so a recycled holder always reports its
         * current position.
         */
        public void bindRow(ContactPickerViewHolder pickerViewHolder, final int position) {
		pickerViewHolder.cardViewLayout.setTag(position);
		pickerViewHolder.cardViewLayout.setOnClickListener(this);
        // The position indexes pickerItems directly; there are no header rows in this adapter.
        ContactItem contactItem = pickerItems.get(position).getMessage();
		String name = "";
		pickerViewHolder.nameView.setText(contactItem.getTitle());
		name = contactItem.getTitle();
		bindAvatar(pickerViewHolder, contactItem, position, name);
		updateSelectionState(pickerViewHolder, contactItem);
	}

	/**
	 * Same badge rule as the caller list: visible flag shown, otherwise INVISIBLE so the row
	 * layout stays the same.
	 */
	private void updateSelectionState(ContactPickerViewHolder pickerViewHolder, ContactItem item) {
		if (item.isVisible())
			pickerViewHolder.profileImage.badgeView.setVisibility(View.VISIBLE);
		else
			pickerViewHolder.profileImage.badgeView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Draws the initial avatar first, then shows the photo only when a non-empty photo path
	 * exists; also makes the avatar clickable with the same position tag.
	 */
	private void bindAvatar(ContactPickerViewHolder pickerViewHolder, ContactItem item, int position, String name) {
        String imagePath = Utilities.getPhotoUrl(item);

		AvatarHelper.setAvatarInitial(activity, pickerViewHolder.profileImage.avatarLayout, pickerViewHolder.profileImage.avatarInitial, name, String.valueOf(position));
		if (!Utilities.isEmpty2(imagePath)) {
            ImageUtils.loadImageUncached(imagePath, ApplicationNekt.getAppContext(), pickerViewHolder.profileImage.avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            pickerViewHolder.profileImage.avatarImage.setVisibility(View.VISIBLE);
		}
		else {
			// Clearing the image stops a reused holder from keeping the earlier contact's photo.
			ImageUtils.clearImage(pickerViewHolder.profileImage.avatarImage);
			pickerViewHolder.profileImage.avatarImage.setVisibility(View.GONE);
		}

		pickerViewHolder.profileImage.setTag(position);
		pickerViewHolder.profileImage.setOnClickListener(this);
	}

	public void setSelectionListener(IndexListener listener) {
		this.selectionListener = listener;
	}

	/**
	 * Called by ContactFilter with a new result list; a null list is ignored and the current rows
	 * stay.
	 */
	@Override
	public void onResults(ArrayList<MessageSummary> pickerItems) {
		if (pickerItems != null) {
			// Removing through the iterator avoids a ConcurrentModificationException; summaries
			// with a null message are kept.
			if (activity.isFromRologram) {
				Iterator<MessageSummary> iter = pickerItems.iterator();
				while (iter.hasNext()) {
					MessageSummary item = iter.next();
					if (null != item.getMessage() && !item.getMessage().isArchived())
							iter.remove();
				}
			}
			// The filtered list object itself becomes the backing list, so the removals above
			// change it directly.
			this.pickerItems = pickerItems;
			notifyDataSetChanged();
		}
	}

	public void setContacts(ArrayList<ContactItem> contacts) {
		this.contacts = contacts;
		filter.setContacts(contacts);
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Has the side effect of toggling the empty view each time the RecyclerView asks for the
	 * count.
	 */
	@Override
	//Return the size of your data set (invoked by the layout manager)
	public int getItemCount() {
		if (pickerItems == null || pickerItems.size() == 0)
			emptyView.setVisibility(View.VISIBLE);
		else
			emptyView.setVisibility(View.INVISIBLE);
		if (pickerItems != null)
			return pickerItems.size();
		return 0;
	}
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ContactPickerViewHolder)holder, position);
    }

	/**
	 * Sends only the position from the tag; the listener has to read pickerItems itself to find
	 * the contact.
	 */
	@Override
	public void onClick(View v) {
		int position = ((Integer)v.getTag()).intValue();
		if (selectionListener != null)
			selectionListener.onIndexSelected(position);
	}
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPickerViewHolder(parent, viewType);
    }

    /**
     * Every child is cast to ContactPickerViewHolder, which holds because this adapter creates no
     * other holder type.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            ContactPickerAdapter.ContactPickerViewHolder viewHolder = (ContactPickerViewHolder) recyclerView.getChildViewHolder(view);
            viewHolder.infoLayout.setOnClickListener(null);
            viewHolder.cardViewLayout.setOnClickListener(null);
        }
    }
}
