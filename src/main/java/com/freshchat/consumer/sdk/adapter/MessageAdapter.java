/*
 * Turns chat messages into list rows. Messages sent by the user go at the end side with the right
 * bubble and an upload-status icon; team-member messages go at the start side with an avatar, a
 * sender name and the left bubble. The constructor resolves theme styles, bubbles, icons and the
 * side margin once, and getView reuses them for every row. On each bind, getView rebuilds the
 * row's fragment views through MessageFragmentRenderer and styles the text fragments. Participants
 * are found by the message's user alias and supply the avatar and name.
 */
package com.freshchat.consumer.sdk.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.freshchat.consumer.sdk.R;
import com.freshchat.consumer.sdk.common.SdkSettings;
import com.freshchat.consumer.sdk.common.TextStyler;
import com.freshchat.consumer.sdk.beans.Message;
import com.freshchat.consumer.sdk.beans.Participant;
import com.freshchat.consumer.sdk.beans.fragment.FragmentType;
import com.freshchat.consumer.sdk.beans.fragment.MessageFragment;
import com.freshchat.consumer.sdk.image.ImageCacheEntry;
import com.freshchat.consumer.sdk.util.CollectionUtils;
import com.freshchat.consumer.sdk.util.DeviceUtils;
import com.freshchat.consumer.sdk.util.DurationFormatter;
import com.freshchat.consumer.sdk.util.ErrorReporter;
import com.freshchat.consumer.sdk.util.ImageLoader;
import com.freshchat.consumer.sdk.util.MessageFragmentRenderer;
import com.freshchat.consumer.sdk.util.StringUtils;
import com.freshchat.consumer.sdk.util.ThemeResources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {
	public static final String TAG = "com.freshchat.consumer.sdk.a.d";

	private final Context context;
	private final List<Message> messages;
	private final LayoutInflater inflater;
	private final SdkSettings settings;
	private final MessageFragmentRenderer fragmentRenderer;
	/**
	 * Keyed by participant alias; read only through findParticipant.
	 */
	private final Map<String, Participant> participants;

	private Drawable sentStatusIcon = null;
	private Drawable pendingStatusIcon = null;
	private final HashMap<String, ImageCacheEntry> imageCache = new HashMap<>();
	private final String userMessageTextStyle;
	private final String teamMemberMessageTextStyle;
	private final String userMessageTimeTextStyle;
	private final String teamMemberMessageTimeTextStyle;
	private final String defaultAgentName;
	private final boolean showTeamMemberInfo;

	/**
	 * Holds either a theme drawable resource or the marker id freshchat_display_app_icon, which
	 * means show the app icon. bindAvatar can overwrite it with the marker, and that change lasts
	 * for the adapter's life.
	 */
	private int teamMemberAvatarIcon;
	/**
	 * Loaded lazily by getAppIcon and then kept for later rows.
	 */
	private Drawable appIcon;
	/**
	 * Computed once in the constructor; for example, a 1080 px wide screen gives 216 and a 1079 px
	 * one gives 215, because the integer division truncates.
	 */
	private final int sideMargin;
	private final int chatBubbleLeft;
	private final int chatBubbleRight;
	private final String deeplink;
	private final String faqDeeplink;

	public MessageAdapter(Context context, List<Message> messages, Map<String, Participant> participants) {
		this.context = context;
		this.messages = messages;
		inflater = LayoutInflater.from(context);
		settings = SdkSettings.i(context.getApplicationContext());
		fragmentRenderer = new MessageFragmentRenderer(context);
		this.participants = participants;
		showTeamMemberInfo = settings.isTeamMemberInfoVisible();
		teamMemberAvatarIcon = ThemeResources.getThemeResourceId(context, R.attr.freshchatTeamMemberAvatarIcon, false);
		userMessageTextStyle = TextStyler.getStyleName(context, R.attr.freshchatUserMessageTextStyle);
		teamMemberMessageTextStyle = TextStyler.getStyleName(context, R.attr.freshchatTeamMemberMessageTextStyle);
		userMessageTimeTextStyle = TextStyler.getStyleName(context, R.attr.freshchatUserMessageTimeTextStyle);
		teamMemberMessageTimeTextStyle = TextStyler.getStyleName(context, R.attr.freshchatTeamMemberMessageTimeTextStyle);

		chatBubbleLeft = ThemeResources.getThemeAttrId(context, R.attr.freshchatChatBubbleLeft);
		chatBubbleRight = ThemeResources.getThemeAttrId(context, R.attr.freshchatChatBubbleRight);

		// Messages keep a fifth of the screen width free on the side opposite to their alignment
		sideMargin = DeviceUtils.getScreenWidth(context) / 5;

		Resources res = context.getResources();
		sentStatusIcon = res.getDrawable(R.drawable.freshchat_ic_message_status_sent);
		pendingStatusIcon = res.getDrawable(R.drawable.freshchat_ic_message_status_pending);
		defaultAgentName = getDefaultAgentName(context);
		deeplink = res.getString(R.string.freshchat_chat_deeplink);
		faqDeeplink = res.getString(R.string.freshchat_chat_deeplink_faq);
	}

	/**
	 * Makes the avatar visible and picks its image. With team-member info on, a participant with a
	 * non-blank profile URL gets that picture loaded at the avatar's current size, and the method
	 * returns. Otherwise the field switches to the app-icon marker. After that, a positive
	 * non-marker resource is shown; the marker shows the app icon, or hides the avatar if none
	 * loads; anything else, such as 0, hides it. Exceptions are reported instead of thrown.
	 */
	private void bindAvatar(MessageViewHolder holder, Participant participant) {
		try {
			ImageView avatar = holder.getAvatar();
			holder.getAvatar().setVisibility(View.VISIBLE);
			if (showTeamMemberInfo) {
				if (participant != null && StringUtils.isNotBlank(participant.getProfilePicUrl())) {
					int w = avatar.getWidth();
					int h = avatar.getHeight();
					ImageLoader.getInstance(context).load(participant.getProfilePicUrl()).prepare().resize(w, h).into(avatar);
					return;
				} else {
					teamMemberAvatarIcon = R.id.freshchat_display_app_icon;
				}
			}

			if (teamMemberAvatarIcon != R.id.freshchat_display_app_icon && teamMemberAvatarIcon > 0) {
				avatar.setImageResource(teamMemberAvatarIcon);
			} else if (teamMemberAvatarIcon == R.id.freshchat_display_app_icon) {
				Drawable icon = getAppIcon();
				if (icon != null) {
					avatar.setImageDrawable(icon);
				} else {
					holder.getAvatar().setVisibility(View.GONE);
				}
			} else {
				holder.getAvatar().setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ErrorReporter.report(e);

		}

	}

	/**
	 * Only TEXT fragments are styled, and only when the fragment's freshchat_text view is a
	 * TextView. The theme attribute is applied first, then the style name resolved in the
	 * constructor for the same side.
	 */
	private void applyTextStyle(boolean isUserMessage, MessageFragment fragment, View messageFragmentView) {
		if (fragment.getFragmentType() == FragmentType.TEXT.asInt()) {
			View fragmentTextView = messageFragmentView.findViewById(R.id.freshchat_text);
			if (fragmentTextView instanceof TextView) {
				if (isUserMessage) {
					TextStyler.applyStyle(context, (TextView) fragmentTextView, R.attr.freshchatUserMessageTextStyle);
					TextStyler.applyStyleName(context, (TextView) fragmentTextView, userMessageTextStyle);
				} else {
					TextStyler.applyStyle(context, (TextView) fragmentTextView, R.attr.freshchatTeamMemberMessageTextStyle);
					TextStyler.applyStyleName(context, (TextView) fragmentTextView, teamMemberMessageTextStyle);
				}
			}
		}
	}

	private static String getDefaultAgentName(Context context) {
		return context.getString(R.string.freshchat_default_agent_name);
	}

	/**
	 * Maps upload state 1 to the sent icon and 0 to the pending icon; any other value, e.g. 2,
	 * yields null and leaves the visible status view empty.
	 */
	private Drawable getUploadStatusIcon(int uploadState) {
		if (uploadState == 1) {
			return sentStatusIcon;
		} else if (uploadState == 0) {
			return pendingStatusIcon;
		} else {
			return null;
		}
	}

	/**
	 * Returns null for a blank alias, for a null or empty map, or for an alias not in the map.
	 */
	private Participant findParticipant(String alias) {
		return (StringUtils.isNotBlank(alias) && CollectionUtils.isMapNotEmpty(participants)) ? participants.get(alias) : null;
	}

	/**
	 * Loads only while the avatar field holds the app-icon marker. A NameNotFoundException is
	 * reported and leaves appIcon null, so the lookup runs again on the next call.
	 */
	private Drawable getAppIcon() {
		if (teamMemberAvatarIcon == R.id.freshchat_display_app_icon
				&& appIcon == null) {
			try {
				appIcon = context.getPackageManager()
						.getApplicationIcon(context.getPackageName());
			} catch (PackageManager.NameNotFoundException e) {
				ErrorReporter.report(e);
			}
		}
		return appIcon;
	}

	/**
	 * Returns null for a null or empty list; a non-empty list still throws for an out-of-range
	 * position.
	 */
	public Message getMessage(int position) {
		return (messages != null && messages.size() > 0) ? messages.get(position) : null;
	}

	@Override
	public int getCount() {
		return CollectionUtils.collectionSize(messages);
	}

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order rather than message identity.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			Message message = getMessage(position);
			// Holds the creation timestamp in milliseconds, which decides the time label below.
			long duration = message.getCreatedMillis();
			message.isRead();
			MessageViewHolder messageViewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.freshchat_listitem_message, parent, false);
				messageViewHolder = new MessageViewHolder(convertView);
				convertView.setTag(messageViewHolder);
			} else {
				messageViewHolder = (MessageViewHolder) convertView.getTag();
			}
			// Any message not marked as an agent message counts as the user's own.
			final boolean isUserMessage = !message.isAgentMessage();

			if (isUserMessage) {
				messageViewHolder.getRoot().setHorizontalGravity(Gravity.END);

				Drawable bubble = ThemeResources.getDrawable(context, chatBubbleRight);
				// The bubble is replaced only when the theme resolves one; otherwise a recycled
				// row keeps its earlier background.
				if (bubble != null) {
					messageViewHolder.getContentWrapper().setBackground(bubble);
				}

				// Each view whose visibility depends on the side is set in both branches, because
				// a recycled row may last have shown the other side.
				messageViewHolder.getAvatar().setVisibility(View.GONE);
				messageViewHolder.getUserName().setVisibility(View.GONE);
				messageViewHolder.getUploadStatus().setVisibility(View.VISIBLE);
				messageViewHolder.getUploadStatus().setImageDrawable(getUploadStatusIcon(message.getUploadState()));

				// sideMargin is passed as the first margin here and as the second for team-member
				// rows.
				TextStyler.setHorizontalMargins(context, messageViewHolder.getRoot(), sideMargin, 0);
				TextStyler.applyStyle(context, messageViewHolder.getTime(), R.attr.freshchatUserMessageTimeTextStyle);
				TextStyler.applyStyleName(context, messageViewHolder.getTime(), userMessageTimeTextStyle);
			} else {
				// Looked up once so that the same participant drives both the avatar and the
				// sender name.
				Participant participant = findParticipant(message.getMessageUserAlias());
				bindAvatar(messageViewHolder, participant);
				messageViewHolder.getRoot().setHorizontalGravity(Gravity.START);

				Drawable bubble = ThemeResources.getDrawable(context, chatBubbleLeft);
				if (bubble != null) {
					messageViewHolder.getContentWrapper().setBackground(bubble);
				}

				messageViewHolder.getUploadStatus().setVisibility(View.GONE);

				String userName;
				// With team-member info off, or no participant found, the localized default agent
				// name is used; a blank name hides the name view.
				if (showTeamMemberInfo && participant != null) {
					userName = participant.getName();
				} else {
					userName = defaultAgentName;
				}
				if (StringUtils.isNotBlank(userName)) {
					messageViewHolder.getUserName().setVisibility(View.VISIBLE);
					messageViewHolder.getUserName().setText(userName);
				} else {
					messageViewHolder.getUserName().setVisibility(View.GONE);
				}

				TextStyler.setHorizontalMargins(context, messageViewHolder.getRoot(), 0, sideMargin);
				TextStyler.applyStyle(context, messageViewHolder.getTime(), R.attr.freshchatTeamMemberMessageTimeTextStyle);
				TextStyler.applyStyleName(context, messageViewHolder.getTime(), teamMemberMessageTimeTextStyle);
			}

			List<MessageFragment> messageFragments = message.getMessageFragments();
			messageViewHolder.getTime().setVisibility(View.VISIBLE);
			// Clearing first is needed because a recycled row still holds the previous message's
			// fragment views.
			messageViewHolder.getFragmentWrapper().removeAllViews();
			for (MessageFragment fragment : messageFragments) {
				View messageFragmentView = fragmentRenderer.createView(messageViewHolder.getFragmentWrapper(), fragment);
				applyTextStyle(isUserMessage, fragment, messageFragmentView);
				messageViewHolder.getFragmentWrapper().addView(messageFragmentView);
			}

			// Timestamps of 100 ms or less, such as an unset 0, hide the time label; larger values
			// are formatted by DurationFormatter. Either branch overrides the visibility set
			// before the loop.
			if (duration > 100) {
				String relativeTime = DurationFormatter.formatTime(context, duration);
				messageViewHolder.getTime().setText(relativeTime);
				messageViewHolder.getTime().setVisibility(View.VISIBLE);
			} else {
				messageViewHolder.getTime().setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}

		return convertView;
	}

	/**
	 * Finds the row's views once per inflated layout; each cast throws ClassCastException if the
	 * layout uses a different view type for that id.
	 */
	static class MessageViewHolder {

		private final RelativeLayout root;
		private final RelativeLayout contentWrapper;
		private final LinearLayout fragmentWrapper;
		private final ImageView avatar;
		private final TextView userName;
		private final TextView time;
		private final ImageView uploadStatus;

		public MessageViewHolder(View convertView) {
			root = (RelativeLayout) convertView.findViewById(R.id.freshchat_message_root);
			contentWrapper = (RelativeLayout) convertView.findViewById(R.id.freshchat_message_content_wrapper);
			fragmentWrapper = (LinearLayout) convertView.findViewById(R.id.freshchat_message_fragment_wrapper);
			avatar = (ImageView) convertView.findViewById(R.id.freshchat_message_avatar);
			userName = (TextView) convertView.findViewById(R.id.freshchat_message_user_name);
			time = (TextView) convertView.findViewById(R.id.freshchat_message_time);
			uploadStatus = (ImageView) convertView.findViewById(R.id.freshchat_message_upload_status);
		}

		public RelativeLayout getRoot() {
			return root;
		}

		public RelativeLayout getContentWrapper() {
			return contentWrapper;
		}

		public LinearLayout getFragmentWrapper() {
			return fragmentWrapper;
		}

		public ImageView getAvatar() {
			return avatar;
		}

		public TextView getUserName() {
			return userName;
		}

		public TextView getTime() {
			return time;
		}

		public ImageView getUploadStatus() {
			return uploadStatus;
		}
	}
}
