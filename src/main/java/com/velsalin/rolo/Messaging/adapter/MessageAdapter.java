/*
 * Binds a conversation's MessageRecord list to RecyclerView rows, choosing an outgoing or incoming
 * layout per record and optionally drawing a single footer view in place of a message. setMessages
 * rebuilds the position-to-MessageRow map that getItemViewType and bindMessage read. It also
 * appends the pending record created by sendMessage, so that record shows at the end of the list
 * until it is removed. While binding, getRowState compares each record with its neighbours to
 * decide whether a date header is drawn, and bindBody renders plain text, search-highlighted text
 * or a parsed contact card whose buttons report back through the ConnectionListener. Long presses
 * switch the adapter into selection mode, after which taps toggle positions in selectedPositions
 * and report counts to the selection listener.
 */
package com.velsalin.rolo.Messaging.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.Messaging.views.MessageRowViews;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.InputCallback;
import com.velsalin.rolo.ui.activities.ResultCallback;
import com.velsalin.rolo.ui.support.BillsPersistor;
import com.velsalin.rolo.ui.support.ConnectionListener;
import com.velsalin.rolo.ui.support.SmsScanController;
import com.velsalin.rolo.util.DateFormats;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Call setRecyclerView before incoming rows are bound, since bindMessage measures their bubbles
 * against the RecyclerView's width and height.
 */
public class MessageAdapter extends RecyclerView.Adapter {
	// 11 = selection hidden, 12 = selection shown
	public int selectionMode = 11;
	private Listeners.SilentListener clickListener;
	/**
	 * Receives the selected count and the mode switches: onSearchEnded when selection mode starts,
	 * onSearchStarted when the last selection is removed.
	 */
	private Listeners.SearchListener selectionCallbacks;
	/**
	 * Held by reference: setMessages stores the caller's list itself and appends the pending
	 * record to it.
	 */
	private ArrayList<MessageRecord> messages;
	/**
	 * Adapter positions of selected rows; toggleSelection is the path that also notifies the
	 * listener and leaves selection mode when the set empties.
	 */
	public HashSet<Integer> selectedPositions = new HashSet<Integer>();
	/**
	 * Maps adapter position to the MessageRow built in setMessages; getItemViewType and
	 * bindMessage look rows up here, so it must hold every message position.
	 */
	protected Map<Integer, MessageRow> rows = new HashMap<>();
	private ContactItem contact;
	/**
	 * Neighbour relations keyed by getRowKey, so state follows a record rather than a position;
	 * setMessages does not clear it.
	 */
	private final Map<String, RowState> rowStates = new HashMap<String, RowState>();
	/**
	 * Position at which bindViewHolder draws footerView instead of a message, when a footer is
	 * set.
	 */
	private int footerPosition = 0;
	private View footerView;
	private String contactName = null;
	private ResultCallback detailsListener;
	/**
	 * Record built by sendMessage and kept at the end of the list until clearPending or
	 * removePending drops it; bindMessage compares it by identity.
	 */
	private MessageRecord pendingMessage = null;
	private InputCallback dismissListener;
	/**
	 * When non-null, bindBody bolds matches of this text instead of building the subject layout.
	 */
	private String searchText;
	private RecyclerView recyclerView;

	protected final LayoutInflater inflater;
	/**
	 * Bound to the main looper, so runnables posted to it run on the UI thread after the current
	 * bind pass.
	 */
	protected final Handler handler;
	/**
	 * Time-of-day format that follows the device's 12 or 24 hour setting for the given context.
	 */
	private final DateFormat timeFormat;

	/**
	 * View type values returned by getItemViewType and compared in newViewHolder to pick the
	 * layout.
	 */
	private int outgoingViewType = 1;
	private int incomingViewType = 0;

	/**
	 * Set by the body text's long-click handler and read by its touch listener; one flag serves
	 * the body views of all rows.
	 */
	private boolean longPressed = false;
	/**
	 * Receives contact-card button actions from handleAction; the buttons do nothing while it is
	 * null.
	 */
	private ConnectionListener actionHandler;

	public MessageAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		handler = new Handler(Looper.getMainLooper());
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);

		// Items carry no stable ids, so RecyclerView identifies rows by position only.
		setHasStableIds(false);
	}


	/**
	 * Bubble size bounds and row data that bindMessage writes into each MessageRowViews when
	 * binding an incoming row.
	 */
	public static class BubbleMetrics {
		public int maxWidth;
		public int maxHeight;
		public int position;
		public boolean outgoing;
	}

	/**
	 * Pairs a record with whether it uses the outgoing layout; setMessages takes that flag from
	 * isDeliverable().
	 */
	private class MessageRow {
		protected final boolean outgoing;
		protected final MessageRecord message;

		public MessageRow(boolean outgoing, MessageRecord message) {
			this.outgoing = outgoing;
			this.message = message;
		}

		/**
		 * Equal only when both the direction and the records are equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			MessageRow that = (MessageRow) o;

			if (outgoing != that.outgoing) return false;
			return message.equals(that.message);

		}

		@Override
		public int hashCode() {
			// An outgoing row whose record hashes to 5 gives 31 * 1 + 5 = 36, and an incoming one
			// gives 31 * 0 + 5 = 5.
			int result = (outgoing ? 1 : 0);
			result = 31 * result + message.hashCode();
			return result;
		}
	}

	public static class MessageViewHolder extends RecyclerView.ViewHolder {
		protected ViewGroup container;

		public MessageViewHolder(View itemView) {
			super(itemView);
			// Expects the inflated layout to contain a ViewGroup with id swipeable; attachFooter
			// places the footer into it.
			this.container = (ViewGroup)itemView.findViewById(R.id.swipeable);

		}
	}


	/**
	 * Returns the body alone when there is no subject, otherwise subject, newline and body with
	 * the subject in bold. For subject Hi and body there the result is Hi\nthere with bold over
	 * characters 0 to 2; with both empty it is an empty builder.
	 */
	private SpannableStringBuilder buildSubjectText(String subject, String body) {
		SpannableStringBuilder val;

		if (Utilities.isEmpty2(subject)) {
			if (Utilities.isEmpty2(body))
				val = SpannableStringBuilder.valueOf("");
			else
				val = SpannableStringBuilder.valueOf("" + body);

		} else {
			if (Utilities.isEmpty2(body))
				body = "";
			val = new SpannableStringBuilder(subject + "\n" + body);
			// EXCLUSIVE_INCLUSIVE lets text inserted right after the subject take the bold style
			// too.
			val.setSpan(new StyleSpan(Typeface.BOLD), 0, subject.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}

		return val;
	}


	/**
	 * Spacing classes between neighbouring messages; between never returns NEW_SENDER.
	 */
	protected enum TimeGap {
		NEW_SENDER,
		LESS_THAN_MINUTE,
		LESS_THAN_HOUR,
		MORE_THAN_HOUR;

		public static TimeGap between(MessageRecord a, MessageRecord b) {
			// Order of the arguments does not matter since the difference is absolute; both bounds
			// are inclusive, so exactly 60000 ms is LESS_THAN_MINUTE and 90000 ms is
			// LESS_THAN_HOUR.
			long gap = Math.abs(a.getDate() - b.getDate());

			if (gap <= DateUtils.MINUTE_IN_MILLIS)
				return LESS_THAN_MINUTE;
			else if (gap <= DateUtils.HOUR_IN_MILLIS)
				return LESS_THAN_HOUR;
			else
				return MORE_THAN_HOUR;
		}
	}

	/**
	 * State associated with a single message row.
	 */
	private class RowState {
		/**
		 * Filled by getRowState from the record's neighbours; a null gap means no neighbour has
		 * been compared on that side.
		 */
		public boolean sameDayAsPrevious = false;
		public TimeGap previousGap = null;
		public boolean sameDayAsNext = false;
		public TimeGap nextGap = null;
	}

	/**
	 * Returns the cached state for a record after recomputing its relation to the records at
	 * position - 1 and position + 1. Each comparison is also written into the neighbour's state
	 * from the other side, so both rows agree on the gap and the same-day flag. When a neighbour's
	 * existing state disagrees, postRowUpdate is called for it.
	 */
	private RowState getRowState(MessageRecord record, int position) {
		String tag = getRowKey(record);
		RowState state = rowStates.get(tag);
		if (state == null) {
			state = new RowState();
			rowStates.put(tag, state);
		}


		// At footerPosition the previous lookup uses the position itself instead of position - 1.
		int ppos = (position == footerPosition) ? position : position - 1;

		// getMessage returns null past the end of the list, for example at the footer slot, which
		// skips the comparison.
		MessageRecord prev = (position > 0) ? getMessage(ppos) : null;

		// With no previous record the state is left as it was, except at position 0, where the gap
		// is reset to null so bindMessage always draws that row's date header.
		if (prev != null) {
			state.sameDayAsPrevious = DateFormats.isSameDay(prev.getDate(), record.getDate()) ;
			state.previousGap = TimeGap.between(prev, record);

			String prevTag = getRowKey(prev);
			RowState prevState = rowStates.get(prevTag);
			if (prevState == null) {
				prevState = new RowState();
				rowStates.put(prevTag, prevState);
			} else {
				// A mismatch means the previous row's state was computed against different
				// neighbour data.
				if (prevState.nextGap != state.previousGap || prevState.sameDayAsNext != state.sameDayAsPrevious)
					postRowUpdate(prev, ppos);
			}
			prevState.nextGap = state.previousGap;
			prevState.sameDayAsNext = state.sameDayAsPrevious;
		} else if (position == 0)
			state.previousGap = null;

		// getItemCount includes the footer, so this lookup may reach one past the list; getMessage
		// then returns null and the block is skipped.
		if (position + 1 < getItemCount()) {
			MessageRecord next = getMessage( position + 1);
			if (next != null) {
				state.sameDayAsNext = DateFormats.isSameDay(record.getDate(), next.getDate());
				state.nextGap = TimeGap.between(record, next);

				String nextTag = getRowKey(next);
				RowState nextState = rowStates.get(nextTag);
				if (nextState == null) {
					nextState = new RowState();
					rowStates.put(nextTag, nextState);
				} else if (nextState.previousGap != state.nextGap || nextState.sameDayAsPrevious!=state.sameDayAsNext)
					postRowUpdate(next, position + 1);
				nextState.previousGap = state.nextGap;
				nextState.sameDayAsPrevious = state.sameDayAsNext;
			}
		}

		return state;
	}

	private void postRowUpdate(MessageRecord m, int position) {
		handler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Records of kind 222 are keyed by their slot, or by their timestamp when the slot is 0; all
	 * others by their tag. Records with the same key share one RowState.
	 */
	private String getRowKey(MessageRecord record) {
		return record.getKind() == 222 ? String.valueOf(record.getSlot()==0?record.getTimestamp():record.getSlot()) : record.getTag();
	}

	/**
	 * Small spacing is used between rows of the same day, larger spacing above a date header.
	 */
	private void setSpacerHeight(Space spacer, boolean small) {
		ViewGroup.LayoutParams lp = spacer.getLayoutParams();
		if (small)
			lp.height = spacer.getContext().getResources().getDimensionPixelSize(R.dimen.atlas_padding_narrow);
		else
			lp.height = spacer.getContext().getResources().getDimensionPixelSize(R.dimen.padding_5);
		spacer.setLayoutParams(lp);
	}

	/**
	 * A view may have only one parent, and addView throws if footerView is still attached to a
	 * holder it was bound to earlier, so it is detached first.
	 */
	private void attachFooter(MessageViewHolder holder) {
		holder.container.removeAllViews();
		if (footerView.getParent() != null) {
			ViewGroup parent = (ViewGroup)footerView.getParent();
			parent.removeView(footerView);
		}
		holder.container.addView(footerView);
	}

	/**
	 * Binds one message row: date header and spacing from getRowState, selection background,
	 * bubble background with status or avatar by direction, body text or contact card, click
	 * handlers, then MMS parts and thumbnail. Most views are set in both branches of their
	 * condition, since a recycled holder keeps whatever the previous row left.
	 */
	private void bindMessage(final MessageRowViews views, final int position) {
		MessageRecord message = getMessage(position);
		views.message = message;
		// Only the row's direction is read from rows; the record itself comes from messages.
		MessageRow row = rows.get(position);

		// isInternational is true exactly when the record has a key; it feeds the avatar branch
		// and the incoming width calculation.
		boolean isInternational = message.getKey() != null;

		ThemeHelper.applyInfoBadge(views.dateHeader);

		RowState state = getRowState(message, position);

		// Same day as the previous record with a known gap hides the date header and uses small
		// spacing; a first row, a new day or no previous record shows the full date header and
		// larger spacing. Both paths set the time text.
		if (state.previousGap != null && state.sameDayAsPrevious) {
			switch (state.previousGap) {
				case LESS_THAN_MINUTE:
				case LESS_THAN_HOUR:
				case MORE_THAN_HOUR:
					views.dateHeader.setVisibility(View.GONE);
					views.dateDivider.setVisibility(View.GONE);
					String tFmt = timeFormat.format(message.getDate());
					views.timeText.setText(tFmt);
					setSpacerHeight(views.spacer, true);

					break;

				case NEW_SENDER:
				default:
					break;
			}
		} else {

			views.dateHeader.setVisibility(View.VISIBLE);
			String header = Utilities.formatDateWithTime(message.getDate());
			views.dateHeader.setText(header);

			String tFmt = timeFormat.format(message.getDate());
			views.timeText.setText(tFmt);

			views.dateDivider.setVisibility(View.VISIBLE);
			setSpacerHeight(views.spacer, false);
		}

		Utilities.setProfileIcon(views.profileIcon, message.getKind());

		Utilities.setSimIcon(views.simIcon, message.getParentId());




		// Mode 12 shows the selection layer on every row, tinted only at selected positions; mode
		// 11 hides it.
		if (selectionMode == 12) {
			views.selectionBackground.setVisibility(View.VISIBLE);
			if (selectedPositions.contains(position)) {
				Resources.Theme theme = views.selectionBackground.getContext().getTheme();
				views.selectionBackground.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("selector_row_bg",theme));
			} else {
				views.selectionBackground.setBackgroundColor(Color.TRANSPARENT);
			}
		} else {
			views.selectionBackground.setVisibility(View.GONE);
		}


		Resources.Theme curr = views.bubble.getContext().getTheme();
		if (row.outgoing) {
			// Outgoing bubble uses icon entry 33, faded to alpha 50 of 255 unless the theme id is
			// 11; records of kind 444 use the IpMsgManager thread background instead.
			Drawable text_droct = Utilities.getDrawableCompat(views.bodyText.getContext(),ThemeIconResources.getInstance().getIconIds(33)[0]);
			if(text_droct != null && ThemeSelection.getInstance().getThemeId()!=11) {
				text_droct.setAlpha(50);
			}
			if(message.getKind() == 444) {
				views.bubbleBackground.setBackground(IpMsgManager.getInstance().getThreadBackground(curr, views.bubbleBackground.getContext(), true));
			} else {
				views.bubbleBackground.setBackground(text_droct);
			}

			// The pending record always gets the plain layout; otherwise kind 444 with thread id
			// 10 gets the plain layout and every other record the status icon.
			if (message == pendingMessage) {
				bindPlainLayout(views, message);
			} else {
				if (message.getKind() == 444 && message.getThreadId() != 10) {
					bindStatusIcon(views, message);
				} else if (message.getKind() == 444 && message.getThreadId() == 10) {
					bindPlainLayout(views, message);
				} else {
					bindStatusIcon(views, message);
				}
			}


			bindBody(views, message,curr, true);
		} else {

			// Incoming records whose slot BillsPersistor holds show the alert area. The dismiss
			// card is hidden once SmsScanController reports the intro as shown, and tapping
			// dismiss hides the card and passes the slot as text to dismissListener.
			if (BillsPersistor.containsSmsId(message.getSlot() + "")) {
				views.alertContainer.setVisibility(View.VISIBLE);
				final RoloCard card = views.dismissCard;
				views.dismissCard.setVisibility(SmsScanController.isIntroShown() ? View.GONE : View.VISIBLE);
				views.dismissButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						card.setVisibility(View.GONE);
						if (dismissListener != null)
							dismissListener.onInput(message.getSlot() + "");
					}
				});
			} else {
				views.alertContainer.setVisibility(View.GONE);
				views.dismissCard.setVisibility(View.GONE);
			}

			// Incoming bubble uses icon entry 32 at alpha 25 under the same theme rule, or the
			// kind 444 thread background.
			Drawable text_droct = Utilities.getDrawableCompat(views.bodyText.getContext(),ThemeIconResources.getInstance().getIconIds(32)[0]);
			if(text_droct != null && ThemeSelection.getInstance().getThemeId()!=11) {
				text_droct.setAlpha(25);
			}
			if(message.getKind() == 444)
			views.bubbleBackground.setBackground(IpMsgManager.getInstance().getThreadBackground(curr,views.bubbleBackground.getContext(),false));
			else
				views.bubbleBackground.setBackground(text_droct);

			if (isInternational) {
				views.sideSpacer.setVisibility(View.VISIBLE);
				bindAvatar(views, message, message.getLabel(),contactName);
			} else if (state.nextGap != null && state.nextGap == TimeGap.LESS_THAN_MINUTE) {
				views.sideSpacer.setVisibility(View.VISIBLE);
				bindAvatar(views, message, message.getLabel(),contactName);
			} else {
				views.sideSpacer.setVisibility(View.VISIBLE);
				bindAvatar(views, message, message.getLabel(),contactName);
			}

			bindBody(views, message, curr,false);


			// Maximum width is the RecyclerView width minus the root's horizontal padding and the
			// bubble's side margins, minus the side spacer's width and margins when the record has
			// no key. Example: 1080 - (16 + 16) - (8 + 8) - (40 + 4 + 4) = 984. Height is 80% of
			// the list height, so 1600 gives 1280.
			LinearLayout.LayoutParams layoutParams =
					(LinearLayout.LayoutParams) views.bubble.getLayoutParams();
			int width = recyclerView.getWidth() - views.root.getPaddingLeft() - views.root
					.getPaddingRight() - layoutParams.leftMargin - layoutParams.rightMargin;
			if (!isInternational && !row.outgoing) {
				ViewGroup.MarginLayoutParams spacerParams =
						(ViewGroup.MarginLayoutParams) views.sideSpacer.getLayoutParams();
				int spacerWidth =
						spacerParams.width + spacerParams.rightMargin + spacerParams.leftMargin;
				width -= spacerWidth;
			}
			int height = (int) Math.round(recyclerView.getHeight() * .8);

			views.metrics.outgoing = row.outgoing;
			views.metrics.position = position;
			views.metrics.maxWidth = width;
			views.metrics.maxHeight = height;
		}

		try {
			// Any exception from Linkify is logged along with the body text, and the row keeps its
			// unlinked text.
			Linkify.addLinks(views.bodyText, Linkify.ALL);
		} catch (Exception e) {
			e.printStackTrace();
			Utilities.log(Log.WARN,"AND-3429 Unable to add link "+e.getLocalizedMessage());
			Utilities.log(Log.WARN,"AND-3429 text "+message.getAddress());
		}

		// Type 12 is the type sendMessage gives the pending record. Such rows get no selection
		// handlers, and their handlers are cleared so a recycled holder does not keep another
		// row's.
		if (message.getType() != 12) {
			views.bodyText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Lets the touch listener consume the ACTION_UP that ends this long press; the
					// tapTarget long press below does not set it.
					longPressed = true;
					enterSelectionMode();
					toggleSelection(position);
					return true;
				}
			});

			views.tapTarget.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					enterSelectionMode();
					toggleSelection(position);
					return true;
				}
			});

			// Plain taps only toggle while selection mode is on; outside it they do nothing here.
			views.tapTarget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionMode == 12) {
						toggleSelection(position);
					}
				}
			});

			views.bodyText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectionMode == 12) {
						toggleSelection(position);
					}
				}
			});

			// Swallows the click that follows a long press
			views.bodyText.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
						longPressed = false;
						return true;
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						longPressed = false;
					}
					// Events not consumed above go to the view's own handler, which still detects
					// clicks and long clicks.
					return v.onTouchEvent(event);
				}
			});

		} else {
			views.bodyText.setOnLongClickListener(null);
			views.tapTarget.setOnLongClickListener(null);
			views.tapTarget.setOnClickListener(null);
			views.bodyText.setOnClickListener(null);
		}


		// MMS records with parts show them and send taps on the parts, or on a visible footer, to
		// detailsListener with 0, so that listener must be set before such a tap. The pending
		// record shows its parts without tap handlers, and other rows hide the parts area.
		if (message.isMms() && message.hasParts()) {
			views.bindParts(message);

			views.getPartsView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					detailsListener.onResult(message, 0);
				}
			});

			View footer = views.getFooter();
			// The footer handler is attached only when the footer is visible after bindParts.
			if (footer.getVisibility() == View.VISIBLE) {
				footer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						detailsListener.onResult(message, 0);
					}
				});
			}

		} else if (message == pendingMessage && message.hasParts()) {
			views.bindParts(message);
		} else {
			views.hideParts();
		}

		if (message.hasThumbnail()) {
			views.bindThumbnail(message);
		} else {
			views.hideThumbnail();
		}
	}

	/**
	 * Shows the record's status icon instead of the status container. For MMS the icon blinks
	 * through Utilities.blinkView with 1000 while pending, and its animation is cleared once it is
	 * no longer pending.
	 */
	private void bindStatusIcon(MessageRowViews views, final MessageRecord message) {
		views.statusIcon.setVisibility(View.VISIBLE);
		views.statusContainer.setVisibility(View.GONE);
		views.statusIcon.setImageResource(message.getIconRes());


		if (message.isMms()) {
			if (message.isPending()) {
				Utilities.blinkView(views.statusIcon, 1000);
			} else {
				views.statusIcon.clearAnimation();
			}
		}
	}

	/**
	 * Hides both body views, then lets bindContactList take over if the record's text parses as
	 * contact cards. Otherwise the bubble and body text are shown with search highlighting or the
	 * subject layout built from the record's message id and address; me selects the outgoing
	 * button set.
	 */
	private void bindBody(MessageRowViews views, final MessageRecord message, Resources.Theme theme, boolean me) {
		views.contactList.setVisibility(View.GONE);
		views.bodyText.setVisibility(View.GONE);
		if (!bindContactList(message, views, theme, me)) {
			views.bubbleBackground.setVisibility(View.VISIBLE);
			views.bodyText.setVisibility(View.VISIBLE);

			if (getSearchText() != null) {
				views.bodyText.setText(highlightMatches(message.getAddress(), getSearchText()));
			} else {
				SpannableStringBuilder messageText = buildSubjectText(message.getMessageId(), message.getAddress());
				views.bodyText.setText(messageText);
			}
		}
	}

	/**
	 * Sets the initial-letter avatar from str and name, then overlays the photo through
	 * ImageUtils.loadImageUncached at the avatar size when Utilities finds a URL. With no URL the
	 * image view is cleared and hidden so a recycled row shows only the initial.
	 */
	private void bindAvatar(MessageRowViews views, ContactItem contact, String str, String name) {
		Context context = ApplicationNekt.getAppContext();
		String photoUrl = Utilities.getPhotoUrl(contact);
		views.avatarContainer.setVisibility(View.VISIBLE);
		AvatarHelper.setAvatarV2(context, views.avatarContainer, views.avatarInitial, str, name);
		if (!Utilities.isEmpty2(photoUrl)) {
			ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(),views.avatarImage,Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
			views.avatarImage.setVisibility(View.VISIBLE);
		} else {
			ImageUtils.clearImage(views.avatarImage);
			views.avatarImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches by comparing the tapped label with localized strings: ctc_share_message goes to
	 * onItemsSynced, ctc_share_add_ctc to onItemsRemoved, call to onItemsUpdated and view to
	 * onItemsAdded, each given the cards parsed again from the record. Any other label, or a tag
	 * that is not a MessageRecord, does nothing.
	 */
	private void handleAction(String action, Object object) {
		if (object != null && object instanceof MessageRecord) {
			ArrayList<ShareCard> cards = Utilities.parseFieldSet(((MessageRecord) object).getAddress());
			if (action.equals(ApplicationNekt.getAppContext().getString(R.string.ctc_share_message))) {
				actionHandler.onItemsSynced(cards);

			} else {
				if (action.equals(ApplicationNekt.getAppContext().getString(R.string.ctc_share_add_ctc))) {
					actionHandler.onItemsRemoved(cards);
				} else {
					if (action.equals(ApplicationNekt.getAppContext().getString(R.string.call))) {
						actionHandler.onItemsUpdated(cards);
					} else
					if (action.equals(ApplicationNekt.getAppContext().getString(R.string.view))) {
						actionHandler.onItemsAdded(cards);
					}
				}
			}
		}
	}

	/**
	 * Returns false and leaves the row untouched when the record's text yields no cards. Otherwise
	 * shows the phone of the card named NAME_LABEL, or the first card's phone when none matches or
	 * it is empty. Outgoing rows show call and share buttons only when some field is unknown and
	 * hide the action row otherwise; incoming rows always show add-contact and show call only when
	 * a field is unknown.
	 */
	private boolean bindContactList(final MessageRecord message, MessageRowViews views, Resources.Theme theme, boolean me) {
		ArrayList<ShareCard> cards = Utilities.parseFieldSet(message.getAddress());
		boolean isContactList = cards != null && cards.size() > 0;
		if (isContactList) {
			views.contactList.setVisibility(View.VISIBLE);

			views.contactIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(41)[0]);
			String name = null;
			for (ShareCard card : cards) {
				if (card.getName().equals(ShareCard.NAME_LABEL)) {
					name = card.getPhone();
					break;
				}
			}

			name = Utilities.isEmpty2(name) ? cards.get(0).getPhone() : name;
			views.contactNameText.setText(name);
			boolean showButtons = true;
			if (me) {
				if (!Utilities.hasUnknownField(cards)) {
					views.callButton.setVisibility(View.GONE);
					views.shareButton.setVisibility(View.GONE);
					showButtons = false;
				} else {
					views.callButton.setVisibility(View.VISIBLE);
					views.shareButton.setVisibility(View.VISIBLE);

					// The button text doubles as the action key that handleAction compares, so
					// changing a label changes which action runs.
					views.callButton.setText((ApplicationNekt.getAppContext().getString(R.string.call)));
					views.shareButton.setText((ApplicationNekt.getAppContext().getString(R.string.ctc_share_message)));
				}
			} else {

				if (Utilities.hasUnknownField(cards)) {
					views.callButton.setVisibility(View.VISIBLE);
				} else {
					views.callButton.setVisibility(View.GONE);
				}
				views.shareButton.setVisibility(View.VISIBLE);
				views.callButton.setText((ApplicationNekt.getAppContext().getString(R.string.call)));
				views.shareButton.setText((ApplicationNekt.getAppContext().getString(R.string.ctc_share_add_ctc)));
			}

			views.callButton.setTag(message);
			views.callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionHandler != null) {
						handleAction(((RoloButton) v).getText().toString(), v.getTag());
					}
				}
			});

			views.shareButton.setTag(message);
			views.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionHandler != null) {
						handleAction(((RoloButton) v).getText().toString(), v.getTag());
					}
				}
			});

			views.viewButton.setTag(message);
			views.viewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionHandler != null) {
						handleAction(ApplicationNekt.getAppContext().getString(R.string.view), v.getTag());
					}
				}
			});


			// Mutates the existing params object so the visible action row spans its parent's
			// width.
			if (showButtons) {
				views.contactListActions.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) views.contactListActions.getLayoutParams();
				p.width = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				views.contactListActions.setVisibility(View.GONE);
			}
		}
		return isContactList;
	}

	/**
	 * Bolds every case-insensitive occurrence of searchText, overlapping ones included, because
	 * the search resumes one character after each hit: text aaa with search aa marks 0 to 2 and 1
	 * to 3. Empty or null search text returns the plain text after a warning log.
	 */
	private SpannableStringBuilder highlightMatches(String text, String searchText) {
		SpannableStringBuilder val;
		if (text == null) text = "";
		val = new SpannableStringBuilder(text);

		if (Utilities.isEmpty2(searchText)) {
			Utilities.log(Log.WARN, "---> PANIC: MessageAdapter: makeHighlightedText: empty/null search text");
			return val;
		}

		int start = 0;
		ArrayList<Integer> ixes = new ArrayList<Integer>();
		while ((start = text.toLowerCase().indexOf(searchText.toLowerCase(), start)) >= 0) {
			ixes.add(start);
			start++;
		}

		for (int ix : ixes) {
			// StyleSpan(1) is Typeface.BOLD.
			val.setSpan(new StyleSpan(1), ix, ix + searchText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}

		return val;
	}

	private void onRowBound(int position) {
	}

	/**
	 * Shows the status container in place of the status icon.
	 */
	private void bindPlainLayout(MessageRowViews views, final MessageRecord message) {
		views.statusIcon.setVisibility(View.GONE);
		views.statusContainer.setVisibility(View.VISIBLE);
	}

	/**
	 * Set.add returns false for a position already present, which is then removed. The changed row
	 * is redrawn and the new count reported; an empty set turns selection mode off (11) and calls
	 * onSearchStarted.
	 */
	private void toggleSelection(int position) {
		if (!selectedPositions.add(position)) selectedPositions.remove(position);
		notifyItemChanged(position);
		if (selectionCallbacks != null) {
			selectionCallbacks.onSearchCount(selectedPositions.size());
		}
		if (selectedPositions.size() == 0) {
			selectionMode = 11;

			if (selectionCallbacks != null) {
				selectionCallbacks.onSearchStarted();
			}
		}
	}

	/**
	 * onSearchEnded fires only on the switch from another mode to 12, not on repeated entries.
	 */
	private void enterSelectionMode() {
		if (selectionMode != 12) {
			selectionMode = 12;
			if (selectionCallbacks != null) {
				selectionCallbacks.onSearchEnded();
			}
		}
	}

	Context context;

	/**
	 * Inflates the me or them layout by view type and wraps it in MessageRowViews, which the
	 * return type requires to be a MessageViewHolder; each holder gets its own BubbleMetrics.
	 */
	public MessageViewHolder newViewHolder(ViewGroup parent, int viewType) {
		int layoutId = viewType == outgoingViewType ? R.layout.message_item_me : R.layout.message_item_them;
		MessageRowViews vh = new MessageRowViews(inflater.inflate(layoutId, parent, false));


		vh.metrics = new BubbleMetrics();
		return vh;
	}


	/**
	 * Returns null for positions at or past the end, such as the footer slot; a negative position
	 * throws.
	 */
	public MessageRecord getMessage(int position) {
		return position < messages.size() ? messages.get(position) : null;
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public HashSet<Integer> getSelectedPositions() {
		return selectedPositions;
	}

	public void setRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	/**
	 * A set footer replaces the message at footerPosition; every other position is bound as a
	 * message, so its holder must be a MessageRowViews.
	 */
	public void bindViewHolder(MessageViewHolder holder, int position) {
		onRowBound(position);
		if (footerView != null && position == footerPosition) {
			attachFooter(holder);
		} else {
			bindMessage((MessageRowViews) holder, position);
		}
	}


	public void setClickListener(Listeners.SilentListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setSelectionListener(Listeners.SearchListener selectionListener) {
		this.selectionCallbacks = selectionListener;
	}

	/**
	 * contactStartName becomes the name shown on incoming avatars; contact supplies the key that
	 * sendMessage puts on new records.
	 */
	public void setContact(ContactItem contact, String contactStartName) {
		this.contactName = contactStartName;
		this.contact = contact;
	}

	public void setDetailsListener(ResultCallback detailsListener) {
		this.detailsListener = detailsListener;
	}


	public void setDismissListener(InputCallback callback) {
		this.dismissListener = callback;
	}

	public void setActionHandler(ConnectionListener actionHandler) {
		this.actionHandler = actionHandler;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	/**
	 * Null text removes and forgets the pending record. Otherwise builds a type-12 record with the
	 * contact's key (only a warning when no contact is set), the text as its address, the current
	 * time and the chosen media. It then makes that record pending, re-runs setMessages on the
	 * current list so it is appended, and redraws.
	 */
	public void sendMessage(String mText, ArrayList<Integer> selectedMedia, ArrayList<Uri> imagePaths) {
		if (mText == null) {
			if (pendingMessage != null) {
				removePending();
			}
			clearPending();
		} else {

			MessageRecord message = new MessageRecord();
			if (contact != null) {
				message.setKey(contact.getKey());
			} else {
				Utilities.log(Log.WARN, "MessageAdap: Contact info is NULL on Message Send.");
			}
			message.setAddress(mText);
			message.setType(12);
			message.setDate(new Date().getTime());
			message.setParts(selectedMedia, imagePaths);

			pendingMessage = message;
			setMessages(messages, false);
			refresh();
		}
	}

	/**
	 * With removePending, the current pending record is taken out of the old list first. The given
	 * list is then adopted (null becomes an empty list), rows are rebuilt so position i maps to
	 * record i, and the pending record is appended if the list lacks it and given the next row.
	 */
	public void setMessages(ArrayList<MessageRecord> messages, boolean removePending) {
		if (removePending)

			sendMessage(null, null, null);


		this.messages = messages;
		if (this.messages == null) this.messages = new ArrayList<MessageRecord>();
		rows = new HashMap<>();
		int pos = 0;
		for (MessageRecord m : this.messages) {
			MessageRow row = new MessageRow(m.isDeliverable(), m);
			rows.put(Integer.valueOf(pos), row);
			pos++;
		}


		if (pendingMessage != null) {
			if (this.messages != null && this.messages.size() > 0) {
				if (!this.messages.contains(pendingMessage)) {
					this.messages.add(this.messages.size(), pendingMessage);
				}
			} else {
				this.messages.add(pendingMessage);
			}
			MessageRow row = new MessageRow(pendingMessage.isDeliverable(), pendingMessage);
			rows.put(pos, row);
		}
	}

	/**
	 * Forgets the pending record without touching the list; removePending also takes it out of the
	 * list.
	 */
	public void clearPending() {
		pendingMessage = null;
	}


	/**
	 * Removes the pending record and its row entry, then redraws. If the record is not in the
	 * list, indexOf gives -1 and both removals change nothing.
	 */
	public void removePending() {

		int pos = 0;
		pos = messages.indexOf(pendingMessage);

		messages.remove(pendingMessage);
		rows.remove(pos);
		refresh();
	}

	/**
	 * Full redraw: RecyclerView rebinds every visible row.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	public String getSearchText() {
		return searchText;
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return newViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindViewHolder((MessageViewHolder) holder, position);
	}

	/**
	 * Direction comes from the rows map, so it needs an entry for the position.
	 */
	@Override
	public int getItemViewType(int position) {
		MessageRow row = rows.get(position);
		return row.outgoing ? outgoingViewType : incomingViewType;
	}

	@Override
	public int getItemCount() {
		// Message count plus one when a footer is set; with no list, only the footer counts.
		return messages == null ? (footerView == null ? 0 : 1) : messages.size() + (footerView == null ? 0 : 1);
	}

}
