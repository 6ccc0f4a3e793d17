/*
 * A RecyclerView adapter that lists contacts matching a typed search so one can be picked as a
 * merge target. ContactFilter matches the query against allItems and publishes into visibleItems,
 * and binding and clicks read visibleItems by position. Tapping a row's merge icon removes that
 * row, sends a local "selectedContact" broadcast with the contact key, and calls startMerge on the
 * context, which must therefore be a FindAndMergeActivity.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.FindAndMergeActivity;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchResultsAdapter extends RecyclerView.Adapter implements View.OnClickListener,
		Filterable {

	private Context context;
	/**
	 * allItems is the search source and visibleItems is what the list shows. visibleItems stays
	 * null until the filter publishes or setVisibleItems is called.
	 */
	private ArrayList<ContactItem> allItems;
	private ArrayList<ContactItem> visibleItems;
	private Filter filter;
	int avatarSize = 0;

	ContactCache contactStore;
	View emptyView;
	private ValueCallback resultCallback;

	public SearchResultsAdapter(Context context, ArrayList<ContactItem> allItems, View emptyView) {
		this.allItems = allItems;
		this.context = context;
		this.emptyView = emptyView;
		// Stable ids come from getItemId, which uses each item's hashCode.
		setHasStableIds(true);
		contactStore = ContactCache.getInstance();
		resultCallback = new ValueCallback() {
			@Override
			public void onResult(Object result, int tag) {
				SearchResultsAdapter.this.onResult(result, tag);
			}
		};
		avatarSize = ApplicationNekt.getAppContext().getResources().getDimensionPixelSize(R.dimen.avatar_with_text_avatar_size);
	}

	private void hideHints(ItemViewHolder viewHolder) {
		viewHolder.hint1View.setVisibility(View.GONE);
		viewHolder.hint2View.setVisibility(View.GONE);
	}

	/**
	 * The photo URL comes from the contact key, and the letter tile's colour order comes from the
	 * row position.
	 */
	private void bindAvatar(ItemViewHolder viewHolder, String pKey, int colorOrder, String title) {
		String imgUrl = Utilities.getContactPhotoUrl(pKey);
		AvatarHelper.setAvatarInitial(context, viewHolder.profileTileLayout, viewHolder.letterTileView, title, String.valueOf(colorOrder));
		if (!Utilities.isEmpty2(imgUrl)) {
			ImageUtils.loadImageUncached(imgUrl, ApplicationNekt.getAppContext(), viewHolder.avatarView,
					Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
					Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
			viewHolder.avatarView.setVisibility(View.VISIBLE);
		} else {
			ImageUtils.clearImage(viewHolder.avatarView);
			viewHolder.avatarView.setVisibility(View.GONE);
		}
	}

	/**
	 * A linear, case-insensitive search by key that returns -1 when the key is absent.
	 * visibleItems must not be null.
	 */
	public int indexOfContact(String ctcId) {
		for (int i = 0; i < visibleItems.size(); i++) {
			if (visibleItems.get(i).getKey().equalsIgnoreCase(ctcId)) return i;
		}

		return -1;
	}

	public ItemViewHolder inflateItem(ViewGroup parent, int viewType) {
		LayoutInflater li = LayoutInflater.from(parent.getContext());
		View v = li.inflate(R.layout.duplicate_item, null);
		return new ItemViewHolder(v);
	}

	public void bindItem(ItemViewHolder viewHolder, int position) {
		int cardIndex = position;

		ContactItem ctc = visibleItems.get(cardIndex);

		viewHolder.nameText.setText(ctc.getTitle());

		// Hints are cleared before binding so a reused holder shows no stale source labels.
		hideHints(viewHolder);
		if (!Utilities.isEmpty2(ctc.getNote())) {
			try {
				TextView[] labels = new TextView[]{viewHolder.hint1View, viewHolder.hint2View};
				JSONArray notes = new JSONArray(ctc.getNote());
				// At most two entries from the note's JSON array are shown; a malformed note
				// leaves both hints hidden.
				for (int i = 0; i < notes.length() && i < 2; i++) {
					Utilities.setSourceLabel(labels[i], notes.get(i).toString(), ctc.getTitle());
				}
			} catch (JSONException e) {
				hideHints(viewHolder);
			}
		}
		bindAvatar(viewHolder, ctc.getKey(), position, ctc.getTitle());

		viewHolder.actionImage.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.profile_merge));

		// onClick reads this key back from the tag to find the row and start the merge.
		viewHolder.mergeIconLayout.setTag(ctc.getKey());
		viewHolder.mergeIconLayout.setOnClickListener(this);
	}

	public void onResult(Object result, int tag) {
	}

	/**
	 * Neither setter notifies the adapter, so the caller must refresh the view.
	 */
	public void setVisibleItems(ArrayList<ContactItem> visibleItems) {
		this.visibleItems = visibleItems;
	}

	public void setAllItems(ArrayList<ContactItem> allItems) {
		this.allItems = allItems;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ContactFilter();
		}
		return filter;
	}

	@Override
	public int getItemCount() {
		if (visibleItems != null && visibleItems.size() != 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.INVISIBLE);
		}

		// A null visibleItems, before any filtering, counts as an empty list.
		if (visibleItems != null) {
			return visibleItems.size();
		} else {
			return 0;
		}
	}

	@Override
	public long getItemId(int position) {
		if (visibleItems != null) {
			return visibleItems.get(position).hashCode();
		} else {
			return 0;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int position) {
		ItemViewHolder viewHolder = (ItemViewHolder) itemViewHolder;
		bindItem(viewHolder, position);
	}

	@Override
	public void onClick(View v) {

		String contactId = (String) v.getTag();
		// The index is looked up by key at click time because positions shift after earlier
		// removals. A key that is no longer listed stops here without broadcasting.
		int index = indexOfContact(contactId);
		Utilities.log(5, "Clicked on   pos " + contactId + " position " + index);
		if (index == -1) {
			Utilities.log(5, "Received -1 for ctc");
			return;
		} else {
			visibleItems.remove(index);
			notifyItemRemoved(index);
		}

		Intent intent = new Intent("selectedContact");
		intent.putExtra("searchResult", contactId);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		((FindAndMergeActivity) context).startMerge(contactId);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateItem(parent, viewType);
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		public TextView nameText;
		public TextView hint1View;
		public TextView hint2View;
		public ImageView avatarView;
		public ImageView sourceImage;
		public ImageView actionImage;
		RelativeLayout mergeIconLayout;
		public RelativeLayout profileTileLayout;
		public TextView letterTileView;

		public ItemViewHolder(View v) {
			super(v);
			nameText = (TextView) v.findViewById(R.id.contact_name);
			hint1View = (TextView) v.findViewById(R.id.hint1);
			hint2View = (TextView) v.findViewById(R.id.hint2);
			avatarView = (ImageView) v.findViewById(R.id.profile_image);
			sourceImage = (ImageView) v.findViewById(R.id.source_img);
			actionImage = (ImageView) v.findViewById(R.id.action_img);
			mergeIconLayout = (RelativeLayout) v.findViewById(R.id.merge_icon_layout);
			profileTileLayout = (RelativeLayout) v.findViewById(R.id.profile_tile_layout);
			letterTileView = (TextView) v.findViewById(R.id.profile_letter_tile);
		}
	}

	/**
	 * Builds results in two passes, so titles that start with the query come first, followed by
	 * titles where the query starts a later word. For the query "jo", "John Smith" is found in the
	 * first pass and "Mary Jones" in the second.
	 */
	private class ContactFilter extends Filter {

		private boolean matchesWordStart(Pattern pattern, String input) {
			// Just catch the pattern anywhere in the phrase
			Matcher m = pattern.matcher(input);
			return m.find();
		}

		@Override
		protected FilterResults performFiltering(CharSequence contraint) {

			FilterResults ret = new FilterResults();

			// We implement here the filter logic
			if (contraint == null || contraint.length() == 0) {
				// No constraint: return an empty result
				ret.values = new LinkedHashSet<ContactItem>(0);
				ret.count = 0;
			} else {
				// We perform filtering operation
				Set<ContactItem> nItemList = new LinkedHashSet<ContactItem>();

				// first start with
				for (ContactItem ctcItem : allItems) {
					if (ctcItem.getTitle().toUpperCase().startsWith(contraint.toString().toUpperCase())) {
						nItemList.add(ctcItem);
					}
				}

				// then word starts
				Pattern pattern = Pattern.compile("\\b" + Pattern.quote(contraint.toString().toUpperCase()));
				for (ContactItem ctcItem : allItems) {
					// Prefix matches also match at a word start, so they are skipped here to keep
					// their first-pass position.
					if (matchesWordStart(pattern, ctcItem.getTitle().toUpperCase()) && !nItemList.contains(ctcItem)) {
						nItemList.add(ctcItem);
					}
				}

				ret.values = nItemList;
				ret.count = nItemList.size();

			}

			return ret;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// The cast holds because LinkedHashSet extends HashSet, and iteration keeps the
			// insertion order built in performFiltering.
			HashSet<ContactItem> filtered = (HashSet<ContactItem>) results.values;
			visibleItems = new ArrayList<ContactItem>();

			// With null values, visibleItems is left as a new empty list and no refresh is sent.
			if (filtered == null) {
				return;
			}

			for (ContactItem ctc : filtered) {
				visibleItems.add(ctc);
			}

			SearchResultsAdapter.this.notifyDataSetChanged();
		}
	}
}
