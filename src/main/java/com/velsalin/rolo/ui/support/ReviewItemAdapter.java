/*
 * Backs an expandable list for reviewing automatic contact merges. Each group is a ContactItem
 * from the list passed in, and each child is an EmailMessage. A group's children are fetched in
 * the background the first time the group is expanded, then cached in childrenByGroup under the
 * group's key. Click listeners set while binding rows lead to verifyContact, unlinkChild and
 * requestMergeDetails. These edit the list and the cache, then start BackgroundTask jobs with op
 * codes 128, 41 and 136. The results come back through loadListener, which renames groups, shows a
 * details dialog or asks the activity to refresh.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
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
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityReviewAutoMerge;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ReviewItemAdapter extends BaseExpandableListAdapter{

/**
 * The position of an item in this list is its group position and group id. verifyContact and
 * unlinkChild remove items from this same list object.
 */
private ArrayList<ContactItem> groups;
private ActivityReviewAutoMerge activity;
/**
 * A missing key means that group's children have not been loaded yet, and getChildrenCount then
 * reports 0.
 */
private HashMap<String, ArrayList<EmailMessage>> childrenByGroup = new HashMap<String, ArrayList<EmailMessage>>(0);
/**
 * onGroupExpanded sets this just before calling loadChildren. loadListener also reads it for op
 * 130.
 */
private String currentGroupKey;

public ReviewItemAdapter(ActivityReviewAutoMerge activity, ArrayList<ContactItem> groups) { 
        this.activity = activity;
        this.groups = groups;
    } 

/**
 * Copies currentGroupKey into a final local, so the result is stored under the key it was
 * requested for even if another group expands before it returns.
 */
private void loadChildren(){
		final String groupKey = currentGroupKey;
		new BackgroundTask(activity, new ValueCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(Object result, int op) {
				// A non-null op 130 result is cached here. Anything else, including a null result,
				// goes to loadListener, which also ignores a null op 130 result.
				if (op == 130 && result != null) {
					childrenByGroup.put(groupKey, (ArrayList<EmailMessage>) result);
					ReviewItemAdapter.this.notifyDataSetChanged();
				} else {
					loadListener.onResult(result, op);
				}
			}
		}, groupKey, 130).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

private void showMergeDetails(Publication publication){
   DialogHelper dialogHelper = new DialogHelper();
   dialogHelper.showDetailDialog(activity, publication);
}

/**
 * Finds the group with a probe ContactItem that carries only the key, so the match depends on how
 * ContactItem compares items. It drops the group and its cached children and collapses the
 * activity's expanded group. Then it runs op 128, whose completion makes loadListener call
 * activity.onRefresh.
 */
private void verifyContact(String key){
		ContactItem tempContact = new ContactItem();
		tempContact.setKey(key);
		int index = groups.indexOf(tempContact);
		if(index != -1){
			groups.remove(index);
			childrenByGroup.remove(key);
			this.notifyDataSetChanged();
			activity.listView.collapseGroup(activity.expandedGroup);
			AnalyticsTracker.getInstance().trackEvent("verify_merge");
			new BackgroundTask(ApplicationNekt.getAppContext(), loadListener,key, 
					128).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Utilities.log(5,
					"verifyContact. Not able to get contact from list " + key);
		}

	}

/**
 * Expects keys as [oldKey, newKey], as returned by op 41. It returns at once on null or a single
 * key. The group is renamed to newKey, filled from the contact cache when found, and its cached
 * children are moved under the new key.
 */
private void replaceContact(ArrayList<String> keys){
		if (keys == null || keys.size() == 1) {
			return;
		}
		String oldKey = keys.get(0);
		String newKey = keys.get(1);
		ContactItem tempContact = new ContactItem();
		tempContact.setKey(oldKey);
		int index = groups.indexOf(tempContact);
		if(index != -1){
			ContactItem targetContact = groups.get(index);
			// The key is set before the cache lookup, so the group still takes newKey when the
			// cache has no match.
			targetContact.setKey(newKey);
			ContactItem matchContact = ContactCache.getInstance().getContactById(newKey);
			if (matchContact != null) {
				targetContact.setKey(matchContact.getKey());
				targetContact.setTitle(matchContact.getTitle());
				targetContact.setNote(matchContact.getNote());
				targetContact.setDescription(matchContact.getThumbUrl());
				targetContact.setCategory(matchContact.getCategory());
				targetContact.setSummary(matchContact.getPhotoUrl());
				
			} else {
				Utilities.log(5,
						"Not able to get contact from cache " + newKey);
			}
			// Moving the list keeps an expanded group's children reachable, since getChildrenCount
			// and getChild look them up by the group's current key.
			ArrayList<EmailMessage> items = childrenByGroup.get(oldKey);
			if (items != null) {
				childrenByGroup.remove(oldKey);
				childrenByGroup.put(newKey, items);
			} else{
				Utilities.log(5, "Not able to get old mapping for "+ oldKey+ " in hashmap");
			}
		}else{
			Utilities.log(5, "Not able to get contact from list " +oldKey);
		}
		
		// Notifies even when neither the group nor the mapping was found.
		notifyDataSetChanged();
	}


/**
 * aKey comes from the tag built in getChildView, for example "2~~~0" for group 2, child 0. The
 * child's subject is sent to unmerge as its row id. Rank drops by one on every unlink. Count drops
 * only while children remain; otherwise the whole group is removed and collapsed.
 */
private void unlinkChild(String aKey) {
		String[] temp = aKey.split("~~~");
		int groupPosition = Integer.valueOf(temp[0]);
		int childPosition = Integer.valueOf(temp[1]);

		ContactItem link = groups.get(groupPosition);
		ArrayList<EmailMessage> items = childrenByGroup.get(link.getKey());
		EmailMessage item = items.get(childPosition);
		activity.onReload();
		unmerge(link.getKey(), item.getSubject());
		link.setRank(link.getRank() - 1);
		items.remove(item);
		
		if (items.size() == 0) {
			groups.remove(link);
			childrenByGroup.remove(link.getKey());
			activity.listView.collapseGroup(activity.expandedGroup);
		} else {
			link.setCount(link.getCount() - 1);
		}

		this.notifyDataSetChanged();
	}

/**
 * Runs op 136 with {rowId, dataType}. loadListener shows the Publication it returns in a detail
 * dialog.
 */
private void requestMergeDetails(String rowId, String dataType) {
		new BackgroundTask(ApplicationNekt.getAppContext(), loadListener, new String[] { rowId, dataType },
				136).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

/**
 * Sends [groupKey, subject, flag] as op 41. loadListener passes a non-null result to
 * replaceContact as the old and new keys.
 */
public void unmerge(String aGroupKey, String aSubject) {
	ArrayList<String> params = new ArrayList<String>();
	params.add(aGroupKey);
	params.add(aSubject);
	params.add("DONT_RUN_AUTOMERGE_FLAG");
	AnalyticsTracker.getInstance().trackEvent("unmerge");
	new BackgroundTask(ApplicationNekt.getAppContext(), loadListener, params, 41)
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
}

	@Override
public Object getChild(int groupPosition, int childPosition) {
		ContactItem gl = groups.get(groupPosition);
		// Relies on the group's children being cached. Until they are, getChildrenCount returns 0.
		return childrenByGroup.get(gl.getKey()).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		EmailMessage item = (EmailMessage) getChild(groupPosition, childPosition);

		ChildHolder childHolder;
		// A recycled view is reused only when its tag already holds a ChildHolder; otherwise the
		// child layout is inflated again.
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof ChildHolder)) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.auto_merge_content, null);
			childHolder = new ChildHolder(convertView);
		} else {
			childHolder = (ChildHolder) convertView.getTag();
		}
		childHolder.bind(item, childPosition, isLastChild);

		// The tag and listener are reset on every bind, so a recycled view reports its current
		// group and child positions to unlinkChild.
		String tag = String.valueOf(groupPosition) + "~~~" + String.valueOf(childPosition);
		childHolder.rightIconLayout.setTag(tag);
		childHolder.rightIconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlinkChild(String.valueOf(v.getTag()));
			}
		});

		ContactItem gl = groups.get(groupPosition);
		// Hides the unlink icon when the group's rank is 1. unlinkChild lowers rank by one for
		// each unlink.
		if (gl.getRank() == 1) {
			childHolder.rightIconLayout.setVisibility(View.INVISIBLE);
		} else {
			childHolder.rightIconLayout.setVisibility(View.VISIBLE);
		}

		// The child's subject serves as the raw row id for the details request, sent with type
		// "rawid".
		String rowId = item.getSubject();
		childHolder.avatarContainer.setTag(rowId);
		childHolder.avatarContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestMergeDetails(String.valueOf(v.getTag()), "rawid");

			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ContactItem gl = groups.get(groupPosition);
		ArrayList<EmailMessage> items = childrenByGroup.get(gl.getKey());

		if (items != null)
			return items.size();
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ContactItem gl = (ContactItem) getGroup(groupPosition);

		GroupHolder holder;
		if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof GroupHolder)) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.auto_merge_header, null);
			holder = new GroupHolder(convertView);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		holder.bind(gl, groupPosition, gl.getCount());
		// The verify icon shows only while the group is expanded.
		if (isExpanded) {
			holder.rightIconLayout.setVisibility(View.VISIBLE);
		} else {
			holder.rightIconLayout.setVisibility(View.INVISIBLE);
		}
		
		// verifyContact reads this tag back as the group key.
		holder.rightIconLayout.setTag(gl.getKey());
		holder.rightIconLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				verifyContact(String.valueOf(v.getTag()));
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
	public void onGroupExpanded(int groupPosition)
	{
		super.onGroupExpanded(groupPosition);
		ContactItem gl = (ContactItem) getGroup(groupPosition);
		// Fetches only when nothing is cached. Collapsing and expanding the group again reuses the
		// stored list.
		if(childrenByGroup.get(gl.getKey()) == null){
			ReviewItemAdapter.this.currentGroupKey = gl.getKey();
			ReviewItemAdapter.this.loadChildren();
		}
	}
	
	
	static class GroupHolder { 
        private TextView nameView, countView;
		private ImageView avatarView;
		private RelativeLayout tileLayout;
		private RelativeLayout rightIconLayout;
		private TextView letterTileView;

		public GroupHolder(View base) {
			nameView = (TextView) base.findViewById(R.id.contact_name);
			countView = (TextView) base.findViewById(R.id.hint1);
			avatarView = (ImageView) base.findViewById(R.id.profile_image);
			tileLayout = (RelativeLayout) base.findViewById(R.id.profile_tile_layout);
			rightIconLayout = (RelativeLayout) base.findViewById(R.id.right_icon_layout);
			letterTileView = (TextView) base.findViewById(R.id.profile_letter_tile);
			
			// The shared thumb background is tinted with the theme's accent colour whenever a
			// holder is created.
			int color = ThemeColorResolver.getInstance().resolveColor("colorAccent", nameView.getContext().getTheme());
			GradientDrawable bg = (GradientDrawable) Utilities.getDrawableCompat(nameView.getContext(), R.drawable.thumb_bg);
			bg.setColor(color);
			View container = base.findViewById(R.id.action_img_container);
			container.setBackground(bg);
		}
		
		void bind(ContactItem gl, int position, int count){
			nameView.setText(gl.getTitle());

			// The plural form is chosen by count. For example, a count of 3 selects the resource's
			// "other" quantity and formats 3 into it.
			String count_suffix = ApplicationNekt.getAppContext().getResources().getQuantityString(R.plurals.merged_suffix, count, count);
			countView.setText(count_suffix);
			String avatarUrl = Utilities.getPhotoUrl(gl);
			// The letter tile is set up first. A photo loads only when a URL exists; otherwise the
			// image is cleared and hidden, so a recycled row shows no stale photo.
			AvatarHelper.setAvatarInitial(avatarView.getContext(), tileLayout, letterTileView, gl.getTitle(),String.valueOf(position));
			if (!Utilities.isEmpty2(avatarUrl)) {
				ImageUtils.loadImageUncached(avatarUrl, ApplicationNekt.getAppContext(), avatarView, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
				avatarView.setVisibility(View.VISIBLE);

	        } else {
	        	ImageUtils.clearImage(avatarView);
	        	avatarView.setVisibility(View.GONE);
	        }
			
		}
	}
	
static class ChildHolder { 
		private TextView nameView, hint1View, hint2View;
		private ImageView avatarView;
		private RelativeLayout tileLayout;
		private TextView letterTileView;
		private RelativeLayout rightIconLayout;
		private View dividerView;
		private FrameLayout avatarContainer;

		public ChildHolder(View base) {
			nameView = (TextView) base.findViewById(R.id.contact_name);
			hint1View = (TextView) base.findViewById(R.id.hint1);
			hint2View = (TextView) base.findViewById(R.id.hint2);
			avatarView = (ImageView) base.findViewById(R.id.profile_image);
			tileLayout = (RelativeLayout) base.findViewById(R.id.profile_tile_layout);
			rightIconLayout = (RelativeLayout) base.findViewById(R.id.right_icon_layout);
			letterTileView = (TextView) base.findViewById(R.id.profile_letter_tile);
			dividerView = base.findViewById(R.id.auto_merge_content_divider);
			avatarContainer = (FrameLayout) base.findViewById(R.id.profile_image_container);
			
		}
		
		private void hideHints(){
			hint1View.setVisibility(View.GONE);
			hint2View.setVisibility(View.GONE);
		}
		
		/**
		 * The divider is hidden on the last child of a group, so only rows between children get
		 * one.
		 */
		public void bind(EmailMessage item, int position, boolean isLastChild){
			nameView.setText(item.getRecipient());
			
			if (isLastChild) {
				dividerView.setVisibility(View.GONE);
	        } else {
	        	dividerView.setVisibility(View.VISIBLE);
	        }
			
			String avatarUrl = Utilities.getDownloadUrl(item);
			AvatarHelper.setAvatarV2(avatarView.getContext(), tileLayout, letterTileView, item.getRecipient(), String.valueOf(position));
			if (!Utilities.isEmpty2(avatarUrl)) {
				ImageUtils.loadImageUncached(avatarUrl, ApplicationNekt.getAppContext(), avatarView, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
				avatarView.setVisibility(View.VISIBLE);
			} else {
	        	ImageUtils.clearImage(avatarView);
	        	avatarView.setVisibility(View.GONE);
	        }

	        // Both hints are cleared before the tag is read. The tag is parsed as a JSON array,
	        // and only its first two entries fill hint1 and hint2; for example, three providers
	        // fill both hints and drop the third. A malformed tag hides both hints again.
	        hideHints();
			// set hints here
			if (!Utilities.isEmpty2(item.getTag())) {
				try {
					TextView[] hintAry = { hint1View, hint2View };
					JSONArray providerAry = new JSONArray(item.getTag());
					for (int i = 0; i < providerAry.length() && i < 2; i++) {
						Utilities.setSourceLabel(hintAry[i], providerAry.get(i).toString(), item.getRecipient());
					}
				} catch (JSONException je) {
					hideHints();
				}
			}
		}
	}

/**
 * Handles every background result by op code: 130 caches children, 128 refreshes the activity, 41
 * renames a merged group, and 136 opens the details dialog.
 */
private ValueCallback loadListener = new ValueCallback() {
	@SuppressWarnings("unchecked")
	@Override
	public void onResult(Object result, int op) {
		switch (op) {
		
		case 130:
			if (result != null) {
				ArrayList<EmailMessage> children = (ArrayList<EmailMessage>) result;
				// Uses currentGroupKey as it stands when the result arrives, not a key captured at
				// request time.
				childrenByGroup.put(currentGroupKey, children);
				ReviewItemAdapter.this.notifyDataSetChanged();
			}
			break;
		case 128:
			activity.onRefresh();
			break;
		case 41:
			if (result != null) {
				ArrayList<String> keys = (ArrayList<String>) result;
				replaceContact(keys);
			}

			// Notifies and refreshes even when op 41 returned null.
			notifyDataSetChanged();
			activity.isInstallIdPopupShown();
			activity.onRefresh();
			break;
		case 136:
			if (result != null) {
				Publication publication = (Publication) result;
				showMergeDetails(publication);
			}

		}
	}

};

}
