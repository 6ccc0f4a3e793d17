/*
 * An expandable list of suggested duplicate contacts. Each group is a ContactItem whose tags hold
 * the keys of its suggested duplicates, and each child row resolves one of those keys through
 * ContactCache. Tapping merge or reject on a child queues a BackgroundTask with command 40 or 42.
 * It then prunes groupMap at once in updateGroups, without waiting for the task, rebuilds
 * groupList and collapses or re-expands the header. The shared resultListener clears
 * pendingRequest when the task reports back, so only one merge or reject runs at a time. Tapping
 * an avatar loads that contact and opens a detail dialog.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityReviewDuplicates;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class DuplicatesAdapter extends BaseExpandableListAdapter {

	private ActivityReviewDuplicates activity;

	/**
	 * Groups keyed by contact key. groupList is a positional snapshot of its values in map order.
	 * getGroupCount reads the map while getGroup and the view methods read the list, so the list
	 * must be rebuilt after every change to the map.
	 */
	private LinkedHashMap<String, ContactItem> groupMap;
	private ArrayList<ContactItem> groupList;
	/**
	 * Set by the merge and reject click handlers and cleared only in resultListener for tags 40
	 * and 42. While it is true, further merge or reject taps are logged and dropped.
	 */
	boolean pendingRequest = false;

	public DuplicatesAdapter(ActivityReviewDuplicates activity, LinkedHashMap<String, ContactItem> groupMap) {
		this.activity = activity;
		this.groupMap = groupMap;
		groupList = new ArrayList<ContactItem>(this.groupMap.values());
	}

	private void showMergeDialog(Publication hit) {
		DialogHelper helper = new DialogHelper();
		helper.showDetailDialog(activity, hit);
	}


	/**
	 * Runs command 136 with the arguments {id, "ctcid"} on the thread pool. A non-null result is
	 * cast to Publication and shown in the detail dialog; a null result shows nothing.
	 */
	private void showContactById(String id) {
		BackgroundTask task;
		task = new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
			@Override
			public void onResult(Object result, int tag) {
				if (result != null) {
					Publication hit = (Publication) result;
					showMergeDialog(hit);
				}
			}
		}, new String[]{id, "ctcid"}, 136);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The order matters: show the overlay, build the input [src, dst, flag], log the event, then
	 * queue command 40. It is queued on SERIAL_EXECUTOR, so merges and rejects run one after
	 * another in tap order. Finally the local groups are updated right away, before the task
	 * finishes.
	 */
	private void mergeContacts(String ctc1, String ctc2) {
		Utilities.log(5, "MERGE src " + ctc1 + " dst " + ctc2);

		activity.showProgressOverlay();

		ArrayList<String> in = new ArrayList<String>();
		in.add(ctc1);
		in.add(ctc2);
		in.add("DONT_RUN_AUTOMERGE_FLAG");

		AnalyticsTracker.getInstance().trackEvent("accept_merge_suggestion");

		(new BackgroundTask(ApplicationNekt.getAppContext(), resultListener,
				in, 40)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		updateGroups(ctc1, ctc2, 40);
	}

	/**
	 * Example for an accept (40) of src A and dst B, where A has tags [B], B has tags [A, C] and C
	 * has tags [B]. A loses B, becomes empty and is removed, so its header is collapsed. C loses B
	 * and is removed. B is then removed, leaving no groups, and markDuplicatesViewed is called.
	 */
	private void updateGroups(String ctc1, String ctc2, int cmd) {
		// clear local data and UI
		ContactItem src = groupMap.get(ctc1);
		ContactItem dst = groupMap.get(ctc2);

		// Taken before any removal so a collapse targets the row the source occupied. It is -1
		// when src is not a group.
		int headerPosition = groupList.indexOf(src);
		boolean collapseHeader = false;

		// An accept drops the dst group entirely and strips dst from every group named in dst's
		// tags. A reject only unlinks the pair in both directions.
		if (cmd == 40) {
			// Accepting suggestion
			if (src != null) {
				// The tag list is changed in place, so the ContactItem itself loses the link.
				ArrayList<String> children = src.getTags();
				children.remove(ctc2);
				if(children.size() == 0) {
					groupMap.remove(ctc1);
					collapseHeader = true;
				}
			} else {
				Utilities.log(5, "clearLocalData src not found  " + ctc1);
			}

			if (dst != null) {
				ArrayList<String> children = dst.getTags();
				// A tag whose group was already removed above, such as src after it emptied, gives
				// null and is skipped.
				for (String child : children) {
					ContactItem parent = groupMap.get(child);
					if (parent != null) {
						ArrayList<String> parentChildren = parent.getTags();
						parentChildren.remove(ctc2);
						if(parentChildren.size() == 0) {
							groupMap.remove(child);
						}
					}
				}
			} else {
				Utilities.log(5, "clearLocalData dst not found  " + ctc2);
			}
			// On accept the dst group is removed even if it still has tags left.
			groupMap.remove(ctc2);
		} else {
			// Rejecting suggestion
			if (src != null) {
				ArrayList<String> children = src.getTags();
				children.remove(ctc2);

				if(children.size() == 0) {
					groupMap.remove(ctc1);
					collapseHeader = true;
				}
			} else {
				Utilities.log(5, "clearLocalData src not found  " + ctc1);
			}

			if (dst != null) {
				ArrayList<String> children = dst.getTags();
				// Reject is symmetric: src is removed from dst's tags just as dst was removed from
				// src's.
				children.remove(ctc1);

				if(children.size() == 0) {
					groupMap.remove(ctc2);
				}
			} else {
				Utilities.log(5, "clearLocalData dst not found  " + ctc2);
			}
		}

		// Positions shift after removals, so the list is rebuilt from the map before any expand or
		// collapse by index.
		groupList = new ArrayList<ContactItem>(groupMap.values());

		if(collapseHeader) {
			activity.groupList.collapseGroup(headerPosition);
		} else {
			// When the src group survives, it is found again in the rebuilt list so the expand
			// uses its new position rather than headerPosition.
			ContactItem srcHeader = groupMap.get(ctc1);
			int newGroupPosition = groupList.indexOf(srcHeader);

			if(newGroupPosition > -1) {
				activity.groupList.expandGroup(newGroupPosition);
			} else {
				Utilities.log(5, "clearLocalData headerList doesn't have src:  " + ctc1);
			}
		}

		notifyDataSetChanged();

		if (groupList.size() == 0) {
			// all duplicates evaluated
			Utilities.log(5, "User validated all duplicated. Set merge boast as viewed.");
			markDuplicatesViewed();
		}
	}

	private void onGroupsLoaded(ArrayList<ContactItem> groups) {
		// newly returned groups
	}

	/**
	 * Shared by the merge and reject tasks, which tell their results apart by tag. For tags 40 and
	 * 42 only the in-flight guard is reset and the view refreshed, because the local data was
	 * already pruned in updateGroups. Other tags are ignored.
	 */
	private ValueCallback resultListener = new ValueCallback() {
		@Override
		public void onResult(Object result, int tag) {
			switch (tag) {
				case 129:
					if (result != null) {
						ArrayList<ContactItem> groups = (ArrayList<ContactItem>) result;
						onGroupsLoaded(groups);
					}

					break;
				case 40:
				case 42:
					// request finished; allow the next one
					pendingRequest = false;
					activity.isInstallIdPopupShown();

					// already cleared locally
					notifyDataSetChanged();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Same sequence as mergeContacts, but the input has no flag entry and the command is 42.
	 */
	private void rejectMerge(String ctc1, String ctc2) {
		Utilities.log(5, "REJECT src " + ctc1 + " dst " + ctc2);

		activity.showProgressOverlay();

		ArrayList<String> in = new ArrayList<String>();
		in.add(ctc1);
		in.add(ctc2);

		AnalyticsTracker.getInstance().trackEvent("reject_merge_suggestion");

		(new BackgroundTask(ApplicationNekt.getAppContext(), resultListener,
				in, 42)).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

		updateGroups(ctc1, ctc2, 42);
	}

	public void markDuplicatesViewed() {
		// Command 140 is sent on the thread pool with no callback, so its result is never read.
		Object in[] = {0, 202, 100};

		(new BackgroundTask(ApplicationNekt.getAppContext(), null, in, 140)).
				executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Replaces both the map and the list together but does not notify, so the caller must refresh
	 * the view.
	 */
	public void setGroups(LinkedHashMap<String, ContactItem> groupMap) {
		this.groupMap = groupMap;
		groupList = new ArrayList<ContactItem>(groupMap.values());
	}

	// regular adapter methods
	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Returns the group's whole tag list, not the single entry at childPosition.
		ContactItem group = groupList.get(groupPosition);
		ArrayList<String> children = group.getTags();
		return children;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, matching hasStableIds returning false below.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
							 final boolean isLastChild, View convertView, ViewGroup parent) {
		ContactItem group = groupList.get(groupPosition);
		ArrayList<String> children = group.getTags();
		// The child's key is resolved through ContactCache. ctc is dereferenced below, so the key
		// must be present there.
		ContactItem ctc = ContactCache.getInstance().getContactById(children.get(childPosition));

		ChildViewHolder viewHolder;

		// A convertView is reused only when its tag is a ChildViewHolder, since group and child
		// rows use different layouts.
		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof ChildViewHolder) {
			viewHolder = (ChildViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.duplicate_child, null);
			viewHolder = new ChildViewHolder(convertView);
		}

		viewHolder.bind(ctc, childPosition, isLastChild);

		// Encodes "groupKey~~~childKey" in the button tags. For example, "A~~~B" is split on click
		// back into args[0] = "A" (src) and args[1] = "B" (dst).
		final String groupParam = ((ContactItem) getGroup(groupPosition)).getKey() + "~~~" + ctc.getKey();

		viewHolder.rejectIconLayout.setTag(groupParam);
		viewHolder.rejectIconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The guard is set before the request starts, so a second tap made before
				// resultListener runs is ignored.
				if (pendingRequest) {
					Utilities.log(5, "Duplicate req, ignored ");
					return;
				} else {
					pendingRequest = true;
				}

				// The keys are read from the view's tag at click time rather than from the
				// captured groupParam.
				final String args[] = String.valueOf(v.getTag()).split("~~~");
				rejectMerge(args[0], args[1]);
			}
		});

		viewHolder.mergeIconLayout.setTag(groupParam);
		viewHolder.mergeIconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (pendingRequest) {
					Utilities.log(5, "Duplicate req, ignored ");
					return;
				} else {
					pendingRequest = true;
				}

				final String args[] = String.valueOf(v.getTag()).split("~~~");
				mergeContacts(args[0], args[1]);
			}
		});

		viewHolder.imageContainer.setTag(ctc.getKey());
		viewHolder.imageContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pKey = v.getTag().toString();
				showContactById(pKey);
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ContactItem group = groupList.get(groupPosition);
		ArrayList<String> children = group.getTags();

		// A group with null tags counts as having no children.
		return (children != null ? children.size() : 0);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupMap.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		final ContactItem group = (ContactItem) getGroup(groupPosition);
		GroupViewHolder viewHolder;

		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof GroupViewHolder) {
			viewHolder = (GroupViewHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.duplicate_header, null);
			viewHolder = new GroupViewHolder(convertView);
		}

		// Unlike getChildrenCount, this reads getTags().size() directly, so the group's tags must
		// not be null.
		viewHolder.bind(group, groupPosition, group.getTags().size(), isExpanded);

		viewHolder.imageContainer.setTag(group.getKey());
		viewHolder.imageContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String pKey = v.getTag().toString();
				showContactById(pKey);
			}
		});

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		Utilities.log(5, "@@@ group expanded: " + ((ContactItem)getGroup(groupPosition)).getKey());
	}

	/**
	 * Caches the views of a duplicate_header row. Its bind shows the group's source labels when
	 * expanded and the duplicate count when collapsed.
	 */
	static class GroupViewHolder {
		private TextView nameText;
		private TextView hint1View;
		private TextView hint2View;
		private ImageView avatarView;
		private RelativeLayout profileTileLayout;
		private TextView letterTileView;
		private FrameLayout imageContainer;

		public GroupViewHolder(View layout) {
			nameText = (TextView) layout.findViewById(R.id.contact_name);
			hint1View = (TextView) layout.findViewById(R.id.hint1);
			hint2View = (TextView) layout.findViewById(R.id.hint2);
			avatarView = (ImageView) layout.findViewById(R.id.profile_image);
			profileTileLayout = (RelativeLayout) layout.findViewById(R.id.profile_tile_layout);
			letterTileView = (TextView) layout.findViewById(R.id.profile_letter_tile);
			imageContainer = (FrameLayout) layout.findViewById(R.id.profile_image_container);
		}

		private void hideHints() {
			hint1View.setVisibility(View.GONE);
			hint2View.setVisibility(View.GONE);
		}

		public void bind(ContactItem item, int position, int duplicatesCount, boolean isExpanded) {
			nameText.setText(item.getTitle());

			String imgUrl = Utilities.getPhotoUrl(item);
			// The letter tile is always set first; the photo is loaded over it only when a URL
			// exists, and otherwise the image view is cleared and hidden.
			AvatarHelper.setAvatarInitial(avatarView.getContext(), profileTileLayout, letterTileView, item.getTitle(), String.valueOf(position));
			if (!Utilities.isEmpty2(imgUrl)) {
				ImageUtils.loadImageUncached(imgUrl, ApplicationNekt.getAppContext(), avatarView, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
						Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
				avatarView.setVisibility(View.VISIBLE);
			} else {
				ImageUtils.clearImage(avatarView);
				avatarView.setVisibility(View.GONE);
			}

			if(isExpanded) {
				hideHints();

				if (!Utilities.isEmpty2(item.getNote())) {
					try {
						TextView[] labels = new TextView[]{hint1View, hint2View};
						JSONArray notes = new JSONArray(item.getNote());
						// At most the first two JSON entries are shown. A note of ["x"] fills
						// hint1 only and leaves hint2 hidden, while ["x","y","z"] fills both and
						// ignores "z".
						for (int i = 0; i < notes.length() && i < 2; i++) {
							Utilities.setSourceLabel(labels[i], notes.get(i).toString(), item.getTitle());
						}
					} catch (JSONException e) {
						hideHints();
					}
				}
			} else {
				// not expanded - show the duplicates count instead of sources
				this.hint1View.setText(ApplicationNekt.getAppContext().getString(R.string.duplicates_count_header, duplicatesCount));

				hint2View.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Caches the views of a duplicate_child row, including the reject and merge buttons that
	 * getChildView wires up.
	 */
	static class ChildViewHolder {
		private TextView nameText;
		private TextView hint1View;
		private TextView hint2View;
		private ImageView avatarView;
		private RelativeLayout rejectIconLayout;
		private RelativeLayout mergeIconLayout;
		private RelativeLayout profileTileLayout;
		private TextView letterTileView;
		private FrameLayout imageContainer;
		private View autoMergeDivider;

		public ChildViewHolder(View layout) {
			nameText = (TextView) layout.findViewById(R.id.contact_name);
			hint1View = (TextView) layout.findViewById(R.id.hint1);
			hint2View = (TextView) layout.findViewById(R.id.hint2);
			avatarView = (ImageView) layout.findViewById(R.id.profile_image);
			profileTileLayout = (RelativeLayout) layout.findViewById(R.id.profile_tile_layout);
			rejectIconLayout = (RelativeLayout) layout.findViewById(R.id.reject_icon_layout);
			mergeIconLayout = (RelativeLayout) layout.findViewById(R.id.merge_icon_layout);
			letterTileView = (TextView) layout.findViewById(R.id.profile_letter_tile);
			autoMergeDivider = layout.findViewById(R.id.auto_merge_content_divider);
			imageContainer = (FrameLayout) layout.findViewById(R.id.profile_image_super_container);
		}

		private void hideHints() {
			hint1View.setVisibility(View.GONE);
			hint2View.setVisibility(View.GONE);
		}

		public void bind(ContactItem item, int position, boolean isLastChild) {
			nameText.setText(item.getTitle());

			// The divider is hidden under the last child of a group.
			if (isLastChild) {
				autoMergeDivider.setVisibility(View.GONE);
			} else {
				autoMergeDivider.setVisibility(View.VISIBLE);
			}

			String imgUrl = Utilities.getPhotoUrl(item);
			AvatarHelper.setAvatarV2(avatarView.getContext(), profileTileLayout, letterTileView, item.getTitle(), String.valueOf(position));
			if (!Utilities.isEmpty2(imgUrl)) {
				ImageUtils.loadImageUncached(imgUrl, ApplicationNekt.getAppContext(), avatarView, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
						Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
				avatarView.setVisibility(View.VISIBLE);
			} else {
				ImageUtils.clearImage(avatarView);
				avatarView.setVisibility(View.GONE);
			}

			// Hints are hidden first so labels from a reused row do not linger when the note is
			// empty or has fewer than two entries.
			hideHints();
			if (!Utilities.isEmpty2(item.getNote())) {
				try {
					TextView[] labels = new TextView[]{hint1View, hint2View};
					JSONArray notes = new JSONArray(item.getNote());
					for (int i = 0; i < notes.length() && i < 2; i++) {
						Utilities.setSourceLabel(labels[i], notes.get(i).toString(), item.getTitle());
					}
				} catch (JSONException e) {
					hideHints();
				}
			}
		}
	}
}
