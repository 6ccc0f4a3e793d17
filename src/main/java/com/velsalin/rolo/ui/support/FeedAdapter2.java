/*
 * Feeds a RecyclerView with a mixed list of ListEntry rows and adds one extra loading row after
 * the last entry. getItemViewType uses each entry's getPosition value as the view type.
 * onCreateViewHolder inflates a layout and holder for that type, and onBindViewHolder casts the
 * entry's payload and hands it to one bind helper. Social post rows share bindDetailRow and open
 * web links through openLink. Call, message and email rows go through bindFeedItem, and permission
 * and auth cards depend on PermissionManager and the adapter's flags. Every click that starts an
 * activity or asks for a permission goes through the stored fragment.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.CallType;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.email.SyncRecord;
import com.velsalin.rolo.contact.Profile;
import com.velsalin.rolo.detail.Address;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.roloscope.RecentLogsFragment;
import com.velsalin.rolo.roloscope.RoloBubble;
import com.velsalin.rolo.roloscope.RoloscopeManager;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.holders.AuthViewHolder;
import com.velsalin.rolo.ui.holders.BaseFeedViewHolder;
import com.velsalin.rolo.ui.holders.CallLogHolder;
import com.velsalin.rolo.ui.holders.FeedHolder;
import com.velsalin.rolo.ui.holders.FeedItemViewHolder;
import com.velsalin.rolo.ui.holders.ProfileHeaderHolder;
import com.velsalin.rolo.ui.holders.SmsHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class FeedAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes for rows that are not social or log entries. They share one int space with
     * the entry codes handled in the switches (1–10, 25, 26, 30, 31, 130, 131), so they must stay
     * distinct from those.
     */
    final int viewMoreType = 201;
    final int authReqdType = 202;
    final int noInternetType = 204;
    final int loadingType = 205;
    /**
     * bindAuthCard reads these: showAuthCard gates the whole card, and the click handler is
     * attached only when accountsLinked and authActionEnabled are both true.
     */
    boolean accountsLinked = false;
    boolean showAuthCard = false;
    boolean pendingLoad = false;
    boolean authActionEnabled = false;
    /**
     * Set to true by the view-more card's click handler; this adapter never clears it.
     */
    boolean viewMoreClicked = false;
    /**
     * Decides the footer: while false its progress bar is visible, and once true it is hidden. A
     * change shows only after the footer row is rebound.
     */
    public boolean loadingDone = false;
    private Context context;
    private final RecentLogsFragment fragment;
    /**
     * Caption of the last tapped call-log row. It is stored before the permission request, so it
     * is set even when the click handler returns early.
     */
    public String selectedName;
    /**
     * Theme icon ids, loaded once. The bind code reads indexes 0, 1 and 2 as direction icons.
     */
    private final int[] directionIcons;

    /**
     * Backing list. getItemCount adds one to its size for the loading footer, so before
     * setFeedItems the adapter reports 1 row.
     */
    private ArrayList<ListEntry> feedItems = new ArrayList<>(0);

    /**
     * The fragment is kept because every activity start and permission request in this adapter is
     * made through it.
     */
    public FeedAdapter2(Context context, RecentLogsFragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.directionIcons = ThemeIconResources.getInstance().getIconIds(38);
    }

    /**
     * Binds the permission card for the call log or SMS log tab.
     */
    private void bindPermissionCard(final int logType, PermissionViewHolder vh) {
        // A type other than 130 or 131 leaves image id 0 and a null label.
        int imageId = 0;
        String displayName = null;

        if (logType == 130) {
            imageId = R.drawable.caller_id_phone_log;
            displayName = ApplicationNekt.getAppContext().getString(R.string.permission_call_log_tab);
        } else if (logType == 131) {
            imageId = R.drawable.callerid_msg_log;
            displayName = ApplicationNekt.getAppContext().getString(R.string.permission_sms_log_tab);
        }
        vh.icon.setImageResource(imageId);
        vh.message.setText(displayName);

        // The button label is chosen from PermissionManager's answer for this log type. The click
        // handler then picks its action by comparing this text, so the label acts as the card's
        // state.
        String label;
        if (PermissionManager.getInstance().hasPermissionsFor(logType)) {
            label = ApplicationNekt.getAppContext().getString(R.string.allow);
        } else {
            label = ApplicationNekt.getAppContext().getString(R.string.permission_popup_setting_button);
        }
        vh.actionButton.setText(label);
        vh.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener sits on the button itself, so v is the button and looking up its
                // own id returns it.
                String btnText = ((RoloButton) v.findViewById(R.id.permission_card_okay)).getText().toString();
                // The text is compared ignoring case with the "allow" string. Any other label
                // opens the app settings screen.
                if (btnText.equalsIgnoreCase(ApplicationNekt.getAppContext().getString(R.string.allow))) {
                    if (PermissionManager.getInstance().hasPermissionsFor(logType)) {
                        PermissionManager.getInstance().requestPermissions(fragment, logType);
                    } else {
                        ((RoloButton) v.findViewById(R.id.permission_card_okay)).setText(ApplicationNekt.getAppContext().getString(R.string.permission_popup_setting_button));
                    }
                } else {
                    Utilities.openAppSettings();
                }
            }
        });
    }

    /**
     * Copies the selected bubble's photo URI and name into the message, then starts the thread
     * activity with the message and the name as extras. Passing the message as an extra requires
     * MessageRecord to be Serializable or Parcelable.
     */
    private void openSmsThread(MessageRecord msg) {

        RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();
        if (bubble != null) {
            if (msg != null) {
                msg.setKey(bubble.getPhotoUri());
                msg.setTitle(bubble.getDisplayName());
            }
            Intent intent = new Intent(fragment.getActivity(), ActivityMessageThread.class);
            intent.putExtra("sms_log_data", msg);
            intent.putExtra("sms_log_data_postion", bubble.getDisplayName());
            fragment.startActivity(intent);
        } else {
            // With no selected bubble, nothing opens and only a log line is written.
            Utilities.log(5, "RO: SMSThreadView:->RecentSMS Error: Need to load bubble data: ......");
        }

    }

    /**
     * Binds call log, message, email, note and reminder entries.
     */
    private void bindFeedItem(ListEntry listEntry, RecyclerView.ViewHolder holder) {
        // The entry's getPosition picks the branch. It is the same code getItemViewType returned,
        // so the holder cast matches onCreateViewHolder: 30 gets a CallLogHolder, and 31 and 26
        // get an SmsHolder.
        if (listEntry.getPosition() == 30) {
            final ProfileItem profile = (ProfileItem) listEntry.getPayload();
            CallLogHolder vh = (CallLogHolder) holder;
            vh.phoneText.setText(profile.getCaption());
            vh.durationText.setText(Utilities.formatDuration(profile.getCreatedAt()));
            // Incoming and outgoing calls use the primary text color, and missed calls use the
            // theme's error color. Any other call type sets neither, so a recycled view keeps its
            // previous icon and color.
            if (profile.getOwner() == CallType.INCOMING) {

                vh.directionIcon.setImageResource(directionIcons[0]);
                vh.phoneText.setTextColor(ThemeColorResolver.getInstance().
                        resolveColor("roloPrimaryTextColor", vh.phoneText.getContext().getTheme()));


            } else if (profile.getOwner() == CallType.OUTGOING) {

                vh.directionIcon.setImageResource(directionIcons[1]);
                vh.phoneText.setTextColor(ThemeColorResolver.getInstance().
                        resolveColor("roloPrimaryTextColor", vh.phoneText.getContext().getTheme()));

            } else if (profile.getOwner() == CallType.MISSED) {

                vh.directionIcon.setImageResource(directionIcons[2]);
                vh.phoneText.setTextColor(ThemeColorResolver.getInstance().
                        resolveColor("error_color", vh.phoneText.getContext().getTheme()));

            }
            Utilities.setSimIcon(vh.simSlotIcon, profile.getStatus());
            vh.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedName = profile.getCaption();
                    // The caption is stored first. If the permission request call returns false,
                    // the SIM picker is skipped.
                    if (!PermissionManager.getInstance().requestPermissions(fragment, 123))
                        return;

                    Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), profile.getCaption(), null);
                }
            });
            vh.timeLabel.setText(Utilities.formatDateTime(profile.getTimestamp()));
        } else if (listEntry.getPosition() == 31) {
            final MessageRecord message = (MessageRecord) listEntry.getPayload();

            SmsHolder vh = (SmsHolder) holder;
            vh.phoneText.setText(message.getNormalizedAddress());
            vh.msgText.setText(message.getAddress());

            vh.timeLabel.setText(Utilities.formatDateTime(message.getDate()));
            // Two Utilities checks on kind and type choose icon 0 or 1. If neither matches, the
            // icon is left as the recycled view had it.
            if (Utilities.isMatchingResult(message.getKind(), message.getType())) {
                vh.directionIcon.setImageResource(directionIcons[0]);
            } else if (Utilities.isSuccessCode(message.getKind(), message.getType())) {
                vh.directionIcon.setImageResource(directionIcons[1]);
            }
            Utilities.setSimIcon(vh.simSlotIcon, message.getParentId());
            vh.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openSmsThread(message);
                }
            });

        }else if (listEntry.getPosition() == 26) {
            final SyncRecord email = (SyncRecord) listEntry.getPayload();
            SmsHolder vh = (SmsHolder) holder;
            vh.phoneText.setText(email.getContactHash());

            // An empty subject or body falls back to a fixed string. Otherwise the text is parsed
            // as HTML, so markup renders instead of showing as tags.
            vh.msgText.setText((Utilities.isEmpty2(email.getSyncToken())) ?
                    ApplicationNekt.getAppContext().getString(R.string.fb_feed_no_subject) :  Html.fromHtml(email.getSyncToken()));
            vh.msgBodyText.setText((Utilities.isEmpty2(email.getServerId())) ?
                    ApplicationNekt.getAppContext().getString(R.string.fb_feed_no_message) : Html.fromHtml(email.getServerId()));
            vh.timeLabel.setText(Utilities.formatDateTime(listEntry.getTimestamp()));
            vh.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                }
            });
            // The deleted flag picks icon index 1; otherwise index 0 is used.
            if(email.isDeleted()){
                vh.directionIcon.setImageResource(directionIcons[1]);
            }else{
                vh.directionIcon.setImageResource(directionIcons[0]);
            }

        } else if (listEntry.getPosition() == 102) {
            final ConversationInfo info = (ConversationInfo) listEntry.getPayload();
            CallLogHolder vh = (CallLogHolder) holder;
            vh.phoneText.setText(info.getSubtitle());
            // Notes show their creation date and reminders (103) show a due date. Each date is
            // formatted into a string resource with a placeholder.
            vh.timeLabel.setText(fragment.getResources().getString(R.string.created_on_formatted,
                    Utilities.formatDate(listEntry.getTimestamp())));
            vh.icon.setImageDrawable(Utilities.getDrawableCompat(context, R.drawable.timeline_notes));
            vh.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else if (listEntry.getPosition() == 103) {
            final ConversationInfo info = (ConversationInfo) listEntry.getPayload();
            CallLogHolder vh = (CallLogHolder) holder;
            vh.phoneText.setText(info.getSubtitle());
            vh.timeLabel.setText(fragment.getResources().getString(R.string.due_date_formatted, Utilities.formatDate(listEntry.getTimestamp())));
            vh.icon.setImageDrawable(Utilities.getDrawableCompat(context, R.drawable.timeline_reminder));
            vh.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * binds the view more item
     */
    private void bindViewMore(ProfileHeaderHolder vh) {
        // Tapping the card only logs and sets viewMoreClicked; it loads nothing itself.
        vh.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.log(5, "==== view more clicked");
                viewMoreClicked = true;
            }
        });
    }

    /**
     * binds the tweet to respective view by using all params
     */
    private void bindTweet(FeedHolder vh, Address address, ListEntry listEntry) {

        // The body defaults to empty when getPostalCode is empty, so the RT check and the HTML
        // parse never get null.
        String retweet = "";
        if (!Utilities.isEmpty2(address.getPostalCode())) {
            retweet = address.getPostalCode();
        }
        String name;
        String header;
        // For "RT user1: hello", the prefix is dropped to give "user1: hello". Then header becomes
        // "user1:", the body "hello" and name "user1", which fills the retweet header string and
        // the link.
        if (retweet.startsWith("RT")) {
            String temprt = retweet.replaceFirst("RT ", "");
            header = temprt.substring(0, temprt.indexOf(':') + 1);
            retweet = temprt.replaceAll(header, "").trim();
            name = header.replace(":", "").trim();
            header = ApplicationNekt.getAppContext().getString(R.string.retweet_header, name);
        } else {
            // For other text, "@" plus getCity is both the header and the name used in the link,
            // so the link also contains the "@".
            header = "@" + address.getCity();
            name = header;
        }

        vh.statusText.setText(Html.fromHtml(retweet));
        // The thumbnail shows only when getCountry is non-empty. Otherwise it is set to GONE, so a
        // recycled row does not keep an old image.
        if (!Utilities.isEmpty2(address.getCountry())) {
            vh.thumbImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(address.getCountry(), ApplicationNekt.getAppContext(), vh.thumbImage,
                    Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
        } else {
            vh.thumbImage.setVisibility(View.GONE);
        }

        //row 2
        bindDetailRow(vh, listEntry, header,
                Utilities.formatDateTime(listEntry.getTimestamp()));

        // The link is stored as the card's tag, and openLink reads it back from the clicked view.
        // The tag and the listener must therefore be on the same view.
        String link = "http://twitter.com/" + name + "/status/" + address.getRegion();
        vh.cardLayout.setTag(link);
        vh.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(v);
            }
        });
    }

    /**
     * binds the facebook feed
     */
    private void bindFacebookPost(FeedItemViewHolder vh, Profile profile, ListEntry listEntry, int position) {
        // The position argument is the entry's view type (1 to 10) passed by onBindViewHolder, not
        // the adapter index. Each value picks which Profile getters fill the title, status, image
        // and second text.
        String title = "";
        // Types 7 and 9 hide both the thumbnail and the second text view.
        if (position == 7) {
            title = context.getResources().getString(R.string.fb_feed_new_friend);
            if (profile.getLastName() != null) {
                String status = profile.getLastName();
                vh.status.setVisibility(View.VISIBLE);
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }

            vh.originalContent.setVisibility(View.GONE);
            vh.feedThumbPic.setVisibility(View.GONE);

        } else if (position == 2) {
            // For types 2, 3, 4, 5, 6, 8 and 10, getLastName is the title when it is non-null;
            // otherwise a fixed string for that type is used.
            title = (profile.getLastName() != null) ? profile.getLastName() : context.getResources().getString(R.string.fb_feed_with_tag);
            bindPostImage(vh, profile.getMiddleName(), profile.getNickname());
            if (profile.getAddress() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getAddress();
                vh.status.setText(status);
            } else if (profile.getFirstName() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getFirstName();
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }

        } else if (position == 1) {
            // First and last names are joined without a separator: "Ann" and "Lee" give "AnnLee".
            String name = "";
            if (!Utilities.isEmpty2(profile.getFirstName())) {
                name = profile.getFirstName();
            }
            if (!Utilities.isEmpty2(profile.getLastName())) {
                name += profile.getLastName();
            }
            String status = name;
            vh.status.setText(status);
            bindPostImage(vh, profile.getMiddleName(), profile.getNickname());

        } else if (position == 5) {

            title = (profile.getLastName() != null) ? profile.getLastName() : context.getResources().getString(R.string.fb_feed_added_photo);
            bindPostImage(vh, profile.getMiddleName(), profile.getNickname());
            if (profile.getAddress() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getAddress();
                vh.status.setText(status);
            } else if (profile.getFirstName() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getFirstName();
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }

        } else if (position == 9) {
            title = ApplicationNekt.getAppContext().getString(R.string.fb_feed_wrote_on_wall);
            if (profile.getFirstName() != null) {
                String status = profile.getFirstName();
                vh.status.setVisibility(View.VISIBLE);
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }
            vh.originalContent.setVisibility(View.GONE);
            vh.feedThumbPic.setVisibility(View.GONE);
        } else if (position == 4) {
            title = (profile.getLastName() != null) ? profile.getLastName() : context.getResources().getString(R.string.fb_feed_profile_pic_updated);
            bindPostImage(vh, profile.getMiddleName(), profile.getNickname());
            if (profile.getAddress() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getAddress();
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }

        } else if (position == 8) {
            title = (profile.getLastName() != null) ? profile.getLastName() : context.getResources().getString(R.string.fb_feed_status_updated);
            if (profile.getFirstName() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getFirstName();
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }
            bindPostImage(vh, profile.getMiddleName(), profile.getNickname());
            if (profile.getAddress() != null) {
                vh.originalContent.setVisibility(View.VISIBLE);
                String status = profile.getAddress();
                vh.originalContent.setText(status);
            } else {
                vh.originalContent.setVisibility(View.GONE);
            }

        } else if (position == 6) {
            title = (profile.getLastName() != null) ? profile.getLastName() : context.getResources().getString(R.string.fb_feed_shared_link);

            bindPostImage(vh, profile.getMiddleName(), profile.getNickname());
            if (profile.getFirstName() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getFirstName();
                vh.status.setText(status);
            } else if (profile.getTitle() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getTitle();
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }
            // Types 6, 3 and 10 set the second text, empty when missing, but not its visibility.
            // The view keeps whatever visibility the recycled holder last had.
            if (profile.getCompany() != null) {
                String status = profile.getCompany();
                vh.originalContent.setText(status);
            } else {
                vh.originalContent.setText("");
            }
        } else if (position == 10 || position == 3) {
            title = (profile.getLastName() != null) ? profile.getLastName() : context.getResources().getString(R.string.fb_feed_shared_photo);
            bindPostImage(vh, profile.getMiddleName(), profile.getNickname());
            if (profile.getFirstName() != null) {
                vh.status.setVisibility(View.VISIBLE);
                String status = profile.getFirstName();
                vh.status.setText(status);
            } else {
                vh.status.setVisibility(View.GONE);
            }
            if (profile.getAddress() != null) {
                String status = profile.getAddress();
                vh.originalContent.setText(status);
            } else {
                vh.originalContent.setText("");
            }

        }

        //row 2
        bindDetailRow(vh, listEntry, title,
                Utilities.formatDateTime(listEntry.getTimestamp()));

        // A nickname such as "12_34" splits into two parts, and a post link is built from "12" and
        // "34". Any other part count, such as "12_34_56" or "1234", falls back to getNote.
        String link = (profile.getNickname().split("_").length == 2) ?
                "https://www.facebook.com/" + profile.getNickname().split("_")[0]
                        + "/posts/" + profile.getNickname().split("_")[1] : profile.getNote();
        vh.cardView.setTag(link);
        vh.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(v);
            }
        });
    }

    /**
     * binds the image to view
     */
    private void bindPostImage(FeedItemViewHolder vh, String middleName, String nickName) {
        // getMiddleName is the image source. When it is null the thumbnail is hidden; otherwise
        // the image is loaded at the square social_feed_image_size.
        if (middleName != null) {
            vh.feedThumbPic.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(middleName, ApplicationNekt.getAppContext(), vh.feedThumbPic,
                    Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
        } else {
            vh.feedThumbPic.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the auth card: sets its click action and icon.
     */
    private void bindAuthCard(AuthViewHolder sh) {
        // When showAuthCard is false nothing is bound, and the icon also keeps its layout value.
        if (!showAuthCard) {
            return;
        }
        // The click handler is attached only when both flags are true. It starts the auth activity
        // with FILTER_TYPE set to 100.
        if (accountsLinked && authActionEnabled) {
            if (sh.authButton == null) {
                Utilities.log(5, "Cardview is null AND-407");
                return;
            }
            sh.authButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(ApplicationNekt.getAppContext(), ActivityAccountsAuth.class);
                    intent.putExtra("FILTER_TYPE", 100);
                    fragment.startActivity(intent);
                }
            });

        }
        // The icon is set whenever the card is shown, whatever the flags. The null check covers
        // both layouts, because the auth and no-internet cards share this holder type.
        if (sh.icon != null) {
            sh.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(),
                    R.drawable.feeds_thumb_gmail));
        }
    }


    /**
     * binds the detail of feed
     */
    private void bindDetailRow(BaseFeedViewHolder holder, ListEntry listEntry, String title, String desc) {
        // Shared by both social binders. The source badge drawable is chosen from the entry's
        // getItemCount value.
        holder.highlightText.setText(title);
        holder.timeLabel.setText(desc);
        holder.srcImage.setImageDrawable(Utilities.getSourceDrawable(listEntry.getItemCount(), context));
    }

    /**
     * Checks whether the position is the loading footer after the last item.
     */
    private boolean isLastPosition(int position) {
        // The footer index equals the list size: with 3 entries, indexes 0–2 are entries and 3 is
        // the footer.
        return position == feedItems.size();
    }

    /**
     * Returns the live list, so a caller that edits it changes the rows and must notify the
     * adapter itself.
     */
    public ArrayList<ListEntry> getFeedItems() {
        return feedItems;
    }


    public void openLink(View v) {
        // The tag must be a String or the cast throws, and a null or empty tag does nothing.
        // Otherwise the link opens in a new task after a click event is tracked.
        String tag = (String) v.getTag();
        if (!Utilities.isEmpty2(tag)) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tag));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AnalyticsTracker.getInstance().trackEvent("social_feed_click");
            fragment.startActivity(i);
        }
    }

    /**
     * Replaces the list reference without notifying the adapter; the caller has to trigger the
     * redraw.
     */
    public void setFeedItems(ArrayList<ListEntry> feedItems) {
        this.feedItems = feedItems;
    }

    @Override
    public int getItemCount() {
        // One extra row for the loading footer, so an empty list still reports 1.
        return feedItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (isLastPosition(position)) {
            return loadingType;
        } else {
            // Entry rows use getPosition directly as their view type.
            return feedItems.get(position).getPosition();
        }
    }

    /**
     * binds all view holders
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // entry stays null only for the footer. Every case that reads entry is an entry type, so
        // the footer case never touches it.
        int viewType = getItemViewType(position);
        ListEntry entry = null;
        if (viewType != loadingType) {
            entry = feedItems.get(position);
        }
        switch (viewType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                bindFacebookPost((FeedItemViewHolder) holder, (Profile) entry.getPayload(), entry, viewType);
                break;
            case 25:
                bindTweet((FeedHolder) holder, (Address) entry.getPayload(), entry);
                break;
            case 26:
            case 30:
            case 31:
                bindFeedItem(entry, holder);
                break;
            case 130:
            case 131:
                // The view type itself tells bindPermissionCard which log's card to show.
                bindPermissionCard(viewType, (PermissionViewHolder) holder);
                break;

            case viewMoreType:
                bindViewMore((ProfileHeaderHolder) holder);
                break;
            case authReqdType:
            // The auth-required and no-internet cards share AuthViewHolder and the same binding.
            case noInternetType:
                bindAuthCard((AuthViewHolder) holder);
                break;
            case loadingType:
                // Visibility is set in both branches because a footer holder can be recycled after
                // loadingDone changes.
                if(!loadingDone){
                    ((LoadingViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                }else{
                    ((LoadingViewHolder) holder).progressBar.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:

                // Inflated with a null parent, so layout params set on the XML root are not
                // applied here or in the other cases.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_profile_view_layout, null);
                return new FeedItemViewHolder(view);
            case 25:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.twitter_profile_feed_view_layout, null);
                return new FeedHolder(view);

            case 31:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonefeed_msglog, null);
                return new SmsHolder(view);

            case 30:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonefeed_calllog, null);
                return new CallLogHolder(view);

            // Email rows reuse SmsHolder with their own layout, and bindFeedItem fills them
            // through the same fields.
            case 26:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.emailfeed, null);
                return new SmsHolder(view);

            case 130:
            case 131:
                view = View.inflate(parent.getContext(), R.layout.check_permission_card, null);
                return new PermissionViewHolder(view);

            case viewMoreType:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_more_history, null);
                return new ProfileHeaderHolder(view);

            case authReqdType:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.auth_reqd, null);
                return new AuthViewHolder(view);

            case noInternetType:
                //shared by internet card as well
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.check_internet_card, null);
                return new AuthViewHolder(view);
            case loadingType:
                view = View.inflate(parent.getContext(), R.layout.loading_ro, null);
                return new LoadingViewHolder(view);
            // An unknown type is logged and null is returned, so a new entry type needs a case
            // here and in onBindViewHolder.
            default:
                Utilities.log(5, "============ unknown type create " + viewType);
                return null;


        }

    }

    /**
     * Holds only the progress bar that onBindViewHolder toggles from loadingDone.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.loading_progress_bar);
        }
    }

    /**
     * Looks up the card views once per holder. The shadow background is set at creation, since the
     * bind code never changes it.
     */
    private static class PermissionViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView message;
        public RoloButton actionButton;

        public PermissionViewHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.permission_card_image);
            message = (TextView) v.findViewById(R.id.permission_card_content);
            actionButton = (RoloButton) v.findViewById(R.id.permission_card_okay);
            v.findViewById(R.id.permission_card_shadow)
                    .setBackground(ThemeHelper.getShadowDrawable(v.getContext(), true));
        }
    }
}
