/*
 * Shows a contact list in a RecyclerView: an optional "frequent contacts" block with its own
 * header row, then a header and the rows of the main item list. getItemCount rebuilds the flat
 * layout on each call and stores the two header positions, and getItemViewType, onBindViewHolder,
 * onClick and getSectionName all map a flat position back to a list index from those positions.
 * Header rows only get a title; contact rows get a name, an avatar (initial plus optional photo)
 * and a badge. The adapter also supplies the section letter for the fast-scroll bar.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.fastscroll.FastScrollRecyclerView;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;

public class CallerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener, FastScrollRecyclerView.SectionedAdapter {

	/**
	 * Holds the views of both row layouts; a header row leaves the contact fields null and a
	 * content row leaves the header fields null, because findViewById only finds what the inflated
	 * layout has.
	 */
	public static class CallerViewHolder extends RecyclerView.ViewHolder {

		public FrameLayout contentFrameLayout;
		public TextView nameView;
		public RelativeLayout contactDataContainer;
		public RelativeLayout contactSelectContainer;
		public ContactImageView profileImageContainer;
		public ContactImageView selectorImage;
		public RelativeLayout cardViewLayout;
		public RelativeLayout contentHeaderLayout;
		public TextView contentHeaderTitle;
		public RelativeLayout contentLayout;

		public CallerViewHolder(View convertView){
			super(convertView);
			this.contentFrameLayout = (FrameLayout)convertView.findViewById(R.id.content_frame_layout);
			this.nameView = (TextView) convertView.findViewById(R.id.contact_name);
			this.contactDataContainer = (RelativeLayout)convertView.findViewById(R.id.contact_data_container);
			this.contactSelectContainer = (RelativeLayout)convertView.findViewById(R.id.contact_select_container);
			this.selectorImage = (ContactImageView)convertView.findViewById(R.id.contact_selector_image);
			this.cardViewLayout = (RelativeLayout)convertView.findViewById(R.id.card_view_layout);
			this.contentHeaderLayout = (RelativeLayout)convertView.findViewById(R.id.content_header_layout);
			this.contentHeaderTitle = (TextView) convertView.findViewById(R.id.content_header_title);
			this.contentLayout = (RelativeLayout)convertView.findViewById(R.id.content_layout);
			this.profileImageContainer = (ContactImageView)convertView.findViewById(R.id.profile_image_container);
		}

	}

    public HashSet<Integer> selectedIds = new HashSet<>();
	private Context context;
	public ArrayList<Object> items;
    public int sectionCount = 11;

    private ArrayList<GroupedContact> frequentContacts = null;
    TextView sectionView;
	/**
	 * Host fragment used to open a contact profile; the card click path checks it for null first.
	 */
	android.support.v4.app.Fragment activity;
	private RelativeLayout headerLayout = null;
	private FrameLayout contentFrame = null;
	private RelativeLayout.LayoutParams layoutParams = null;

	/**
	 * -1 means there is no frequent block; set to 0 by getItemCount when frequent contacts exist.
	 */
	private int frequentHeaderPosition = -1;
	/**
	 * Flat position of the main list header, which is 0 when there is no frequent block.
	 */
	private int allContactsHeaderPosition = 0;
    /**
     * Only the value 3 changes how getItemViewType classifies rows.
     */
    private int viewMode = 1;

	public CallerListAdapter(Context context, android.support.v4.app.Fragment host, TextView sectionView) {
		super();
		this.context = context;
		this.activity = host;
        this.sectionView = sectionView;
	}

    public int getFrequentHeaderPosition() {
        return frequentHeaderPosition;
    }

    public void setViewMode(int mode) {
        this.viewMode = mode;
    }

    public void setFrequentContacts(ArrayList<GroupedContact> list) {
        this.frequentContacts = list;
    }

    public int getAllContactsHeaderPosition() {
        return allContactsHeaderPosition;
    }

	public void setItems(ArrayList<Object> items) {
		this.items = items;
	}
    /**
     * Recomputes both header positions as a side effect, so the other position mappings rely on
     * this having run after the lists changed. Example: 3 frequent contacts and 10 items give
     * frequent header 0, frequent rows 1-3, main header 4, items 5-14, count 15. With no frequent
     * contacts the main header is 0 and items start at 1.
     */
    @Override
    public int getItemCount() {
        if (items != null) {
            int n = 0;
            frequentHeaderPosition = -1;
            allContactsHeaderPosition = 0;

            //frequent contacts - extra 1 is the header
            if (frequentContacts != null && frequentContacts.size() > 0) {
                n += frequentContacts.size() + 1;
                frequentHeaderPosition = 0;
                allContactsHeaderPosition = n;
            }

            //all contacts - extra 1 is the header
            if (items != null && items.size() > 0) {
                // An empty main list adds no header either, so the count can be 0 even when items
                // is not null.
                n += items.size() + 1;
            }
            return n;
        }
        return 0;
    }

    /**
     * Type 1 is a header and 0 a contact row; in other modes items after the main header can also
     * be type 5 (ExtraItem) or an ad holder's own position number.
     */
    @Override
    public int getItemViewType(int position) {
        // In mode 3 every non-header position is type 0, without looking at the item.
        if (this.viewMode == 3) {
            if (position < allContactsHeaderPosition) {
                //frequent contacts
                if (position == frequentHeaderPosition)
                    return 1;
            }
            else {
                //all contacts
                if (position == allContactsHeaderPosition)
                    return 1;
            }
            return 0;
        }
        else {
            // Positions up to the main header are the frequent block or a header; frequent rows
            // are always contacts.
            if (position <= allContactsHeaderPosition)
                return (position == frequentHeaderPosition || position == allContactsHeaderPosition) ? 1 : 0;
            // Example: main header at 4, position 7 reads items index 2.
            Object item = items.get(position - (allContactsHeaderPosition + 1));
            if (item instanceof ContactItem)
                return 0;
            else if (item instanceof ExtraItem)
                return 5;
            else
                return ((AdHolder)item).getPosition();
        }
    }

    /**
     * Returns "*" for the frequent block and otherwise the first letter of the contact's title, or
     * "#". Example with 3 frequent contacts: positions 0-3 give "*", position 6 looks up
     * getSectionChar(3).
     */
    @Override
	public String getSectionName(int position) {
		Character c = '#';

        // Negative positions keep the default "#".
        if (position > -1) {
            if (frequentContacts != null) {
                if (position <= frequentContacts.size())
                    c = '*';
                else {
                    c = getSectionChar(position - frequentContacts.size());
                }
            }
            else
                c = getSectionChar(position);
        }
        return String.valueOf(c);

	}

    /**
     * Falls back to "#" when the index is past the list, the item is not a ContactItem, its title
     * is empty, or the first character is not a letter.
     */
    private Character getSectionChar(int position) {
        Character c = '#';
        if (items != null && items.size() > position) {
            if (this.items.get(position) instanceof ContactItem && !Utilities.isEmpty2(((ContactItem)this.items.get(position)).getTitle()))
                c = ((ContactItem)this.items.get(position)).getTitle().charAt(0);
            if (!Character.isAlphabetic(c.charValue()))
                c = '#';
        }
        return c;
    }

	/**
	 * Header rows return right after setting their title; contact rows get a name, avatar and
	 * badge.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CallerViewHolder) {
            CallerViewHolder viewHolder = (CallerViewHolder) holder;

            String name = "";
            // The position is stored as a tag so onClick can recover which row was tapped.
            viewHolder.cardViewLayout.setTag(position);
            ContactItem contactItem = null;
            if (position < allContactsHeaderPosition) {
                if (position == frequentHeaderPosition) {
                    viewHolder.contentHeaderTitle.setText(R.string.frequent_contacts_title);
                    return;
                }
                // Example: frequent header at 0, position 2 reads frequentContacts index 1.
                contactItem = this.frequentContacts.get(position - (frequentHeaderPosition + 1));
            }
            else {
                if (position == allContactsHeaderPosition) {
                    viewHolder.contentHeaderTitle.setText(R.string.all_contacts_title);
                    return;
                }
                // This cast assumes the item is a ContactItem; an ExtraItem or ad holder at this
                // position would throw here.
                contactItem = (ContactItem) this.items.get(position - (allContactsHeaderPosition + 1));
            }
            viewHolder.nameView.setText(contactItem.getTitle());
            name = contactItem.getTitle();
            bindAvatar(viewHolder, contactItem, position, name);
            updateSelectionState(viewHolder, contactItem);

        }
	}
	
	/**
	 * The badge follows the item's visible flag; INVISIBLE keeps its space in the layout instead
	 * of collapsing it.
	 */
	private void updateSelectionState(CallerViewHolder viewHolder, ContactItem item) {
		if (item.isVisible())
            viewHolder.profileImageContainer.badgeView.setVisibility(View.VISIBLE);
		else
            viewHolder.profileImageContainer.badgeView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets the initial-based avatar each time, then loads the photo only when getPhotoUrl gives a
	 * non-empty path.
	 */
	private void bindAvatar(CallerViewHolder viewHolder, ContactItem item, int position, String name) {
        String imagePath = Utilities.getPhotoUrl(item);
        AvatarHelper.setAvatarInitial(context, viewHolder.profileImageContainer.avatarLayout, viewHolder.profileImageContainer.avatarInitial, name, String.valueOf(position));

        if (!Utilities.isEmpty2(imagePath)) {
            ImageUtils.loadImageUncached(imagePath, ApplicationNekt.getAppContext(), viewHolder.profileImageContainer.avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            viewHolder.profileImageContainer.avatarImage.setVisibility(View.VISIBLE);
        }
        else {
            // Clearing as well as hiding keeps a recycled holder from showing the photo of the row
            // it had before.
            ImageUtils.clearImage(viewHolder.profileImageContainer.avatarImage);
            viewHolder.profileImageContainer.avatarImage.setVisibility(View.GONE);
        }
	}

	/**
	 * Reads the row position from the view's tag, so it works only for views whose tag
	 * onBindViewHolder set to an Integer.
	 */
	@Override
	public void onClick(View v) {
		int position = ((Integer)v.getTag()).intValue();
		// Header taps do nothing.
		if (position == frequentHeaderPosition || position == allContactsHeaderPosition)
			return;
		ContactItem contactItem;
		if (position < allContactsHeaderPosition)
			contactItem = this.frequentContacts.get(position - (frequentHeaderPosition + 1));
		else
			contactItem = (ContactItem)items.get(position - (allContactsHeaderPosition + 1));
		// Both the avatar and the card open the same profile; only the card path checks the
		// fragment for null.
		if (v.getId() == R.id.profile_image_container) {
            Utilities.openProfileFromFragment(this.activity, contactItem, String.valueOf(position));
		}
		else if (v.getId() == R.id.card_view_layout) {
			if (this.activity != null)
                Utilities.openProfileFromFragment(this.activity, contactItem, String.valueOf(position));
		}
	}
    /**
     * Type 0 gets the contact row layout and every other type the header layout; inflating with a
     * null parent means the root's layout parameters from XML are not applied.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = null;
        if (viewType == 0) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frq_caller_row_content_share, null);
        }
        else {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.frq_caller_row_header, null);
        }
        return new CallerViewHolder(convertView);
    }

    /**
     * Drops the card click listeners of the views still attached so they stop calling back into
     * this adapter.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            if (recyclerView.getChildViewHolder(view) instanceof CallerViewHolder) {
                CallerViewHolder viewHolder = (CallerViewHolder) recyclerView.getChildViewHolder(view);
                if (viewHolder.cardViewLayout != null)
                    viewHolder.cardViewLayout.setOnClickListener(null);
            }
        }
    }

}
