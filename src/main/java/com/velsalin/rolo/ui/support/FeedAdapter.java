/*
 * Renders one contact's mixed history feed in a RecyclerView: call log rows, SMS rows, email sync
 * rows, note and reminder rows, Twitter and Facebook posts, and an optional authentication prompt
 * as the first row. Each row's view type is the int returned by ListEntry.getPosition(), or 333
 * for the prompt. onCreateViewHolder picks a layout and holder class by that type, and
 * onBindViewHolder sends the row to bindItem, bindTwitterItem, bindFacebookItem or bindAuthPrompt.
 * All of them cast the holder and payload to the classes chosen for that type. The setters store
 * the state that binding reads, and showHeader shifts every item index by one. Taps open a message
 * thread, a browser link, a SIM chooser for calling, or the account authentication screen.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.CallType;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.email.SyncRecord;
import com.velsalin.rolo.contact.Profile;
import com.velsalin.rolo.detail.Address;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.fragments.HistoryFragment;
import com.velsalin.rolo.ui.holders.AuthHolder;
import com.velsalin.rolo.ui.holders.BaseFeedViewHolder;
import com.velsalin.rolo.ui.holders.CallLogHolder;
import com.velsalin.rolo.ui.holders.FeedHolder;
import com.velsalin.rolo.ui.holders.FeedItemViewHolder;
import com.velsalin.rolo.ui.holders.SmsHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Drawable ids fetched once from the theme for set 38. Index 0 marks incoming calls, matching
     * messages and records that are not deleted. Index 1 marks outgoing calls, success-coded
     * messages and deleted records. Index 2 is used only for missed calls.
     */
    private final int[] iconIds;

    /**
     * Used for string and drawable lookups in the email, notes and Facebook branches.
     */
    private Context context;

    /**
     * Feed rows in display order. setItems keeps the caller's list itself, so later changes to
     * that list appear the next time rows are counted or bound. A null list counts as empty.
     */
    ArrayList<ListEntry> items;

    ProfileBundle profile;

    /**
     * Passed through untouched as the "sms_log_data_postion" extra when a message thread is
     * opened.
     */
    public String logPosition = null;


    /**
     * Starts every activity launched from a row and supplies resources for the note and reminder
     * date labels.
     */
    HistoryFragment fragment;


    /**
     * When true, adapter position 0 is the authentication prompt and item i sits at position i +
     * 1. It is unboxed in every count, type and bind call, so it must not be set to null.
     */
    Boolean showHeader = false;
    /**
     * Recomputed on every setShowHeader call. It picks the "need more" wording of the
     * authentication prompt over the first-time wording.
     */
    Boolean authRequired = false;

    /**
     * Contact whose identity fields are copied onto a message record before its thread is opened.
     * When null, the record is sent as it is.
     */
    ContactItem sourceEntry;

    ContactCache settings;


    /**
     * The fragment must stay attached while rows are bound and tapped, because its activity and
     * resources are read then.
     */
    public FeedAdapter(Context ctx, HistoryFragment fragment) {
        this.context = ctx;
        this.fragment = fragment;
        settings = ContactCache.getInstance();
        this.iconIds = ThemeIconResources.getInstance().getIconIds(38);
    }



    /**
     * Mutates the bound MessageRecord in place, so the row's payload keeps the contact's key,
     * title, photo and category after the tap.
     */
    private void openMessageThread(MessageRecord mr) {
        if (sourceEntry != null) {
            mr.setKey(sourceEntry.getKey());
            mr.setTitle(sourceEntry.getTitle());
            mr.setThumbUrl(sourceEntry.getThumbUrl());
            mr.setCategory(sourceEntry.getCategory());
            mr.setPhotoUrl(sourceEntry.getPhotoUrl());
            mr.setSelected(sourceEntry.isSelected());
        }

        // The record travels as an extra, so MessageRecord must be serializable or parcelable for
        // putExtra to accept it.
        Intent intent = new Intent (fragment.getActivity(), ActivityMessageThread.class);
        intent.putExtra("sms_log_data", mr);
        intent.putExtra("sms_log_data_postion", logPosition);
        fragment.startActivity(intent);

    }

    /**
     * Binds the five row types served by CallLogHolder or SmsHolder. Each branch casts the payload
     * to the class its type carries and the holder to the class onCreateViewHolder built for that
     * type, so a payload of the wrong class throws ClassCastException. A type outside 30, 31, 26,
     * 102 and 103 binds nothing.
     */
    private void bindItem(final ListEntry je, final RecyclerView.ViewHolder holder) {
        String timeLabel;
        CallType aType;
        CallLogHolder callLogHolder;
        SmsHolder messagesHolder;

        // Type 30, a call log row. getCreatedAt holds the duration that formatDuration turns into
        // text, and getTimestamp holds the call time.
        if (je.getPosition() == 30) {
            final ProfileItem pi = (ProfileItem) je.getPayload();
            callLogHolder = (CallLogHolder)holder;
                callLogHolder.phoneText.setText(pi.getCaption());
                String formattedDuration = Utilities.formatDuration(pi.getCreatedAt());

                callLogHolder.durationText.setText(formattedDuration);
                aType = pi.getOwner();

                // The direction sets both the arrow icon and the number's colour: missed calls use
                // the theme's error colour. Any other CallType leaves the icon and colour as they
                // were.
                if (aType == CallType.INCOMING) {
                    callLogHolder.directionIcon.setImageResource(iconIds[0]);
                    callLogHolder.phoneText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", callLogHolder.phoneText.getContext().getTheme()));
                } else if (aType == CallType.OUTGOING) {
                    callLogHolder.directionIcon.setImageResource(iconIds[1]);
                    callLogHolder.phoneText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", callLogHolder.phoneText.getContext().getTheme()));
                } else if (aType == CallType.MISSED) {
                    callLogHolder.directionIcon.setImageResource(iconIds[2]);
                    callLogHolder.phoneText.setTextColor(ThemeColorResolver.getInstance().resolveColor("error_color", callLogHolder.phoneText.getContext().getTheme()));
                }

                // The SIM badge comes from the call's status value.
                Utilities.setSimIcon(callLogHolder.simSlotIcon, pi.getStatus());
                // Tapping the card redials the caption number through the SIM chooser, with no
                // listener for the outcome.
                callLogHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), pi.getCaption(), (FileOperationListener) null);
                    }
                });
                timeLabel = Utilities.formatDateTime(pi.getTimestamp());
                callLogHolder.timeLabel.setText(timeLabel);
                return;
            } else if (je.getPosition() == 31) {
                // Type 31, an SMS row. The normalized address is the header line, and the text
                // shown as the message body comes from getAddress.
                final MessageRecord mr = (MessageRecord) je.getPayload();
                messagesHolder = (SmsHolder)holder;
                messagesHolder.phoneText.setText(mr.getNormalizedAddress());
                final String msgBody = mr.getAddress();
                messagesHolder.msgText.setText(msgBody);
                timeLabel = Utilities.formatDateTime(mr.getDate());
                messagesHolder.timeLabel.setText(timeLabel);
                // The two checks are tried in order. A record that passes neither keeps whatever
                // direction icon the holder already had.
                if (Utilities.isMatchingResult(mr.getKind(), mr.getType())) {
                    messagesHolder.directionIcon.setImageResource(iconIds[0]);
                } else if (Utilities.isSuccessCode(mr.getKind(), mr.getType())) {
                    messagesHolder.directionIcon.setImageResource(iconIds[1]);
                }

                // The SIM badge is taken from the record's parent id.
                Utilities.setSimIcon(messagesHolder.simSlotIcon, mr.getParentId());

                // The listener captures this row's record, so the thread that opens always matches
                // the tapped row even after the holder is recycled.
                messagesHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMessageThread(mr);
                    }
                });
                return;
            } else if (je.getPosition() == 26) {

                // Type 26, an email row drawn with SmsHolder on the emailfeed layout. The contact
                // hash is the header, the sync token is the subject and the server id is the body.
                final SyncRecord syncRecord = (SyncRecord) je.getPayload();

                messagesHolder = (SmsHolder)holder;

                messagesHolder.phoneText.setText(syncRecord.getContactHash());
                String title = syncRecord.getSyncToken();

                // The subject and body are rendered as HTML. When either is empty, a fixed "no
                // subject" or "no message" string is shown instead.
                if (Utilities.isEmpty2(title)) {
                    messagesHolder.msgText.setText(context.getString(R.string.fb_feed_no_subject));
                } else {
                    messagesHolder.msgText.setText(Html.fromHtml(title));
                }
                String body = syncRecord.getServerId();
                if (Utilities.isEmpty2(body)) {

                    messagesHolder.msgBodyText.setText(context.getString(R.string.fb_feed_no_message));
                } else {
                    messagesHolder.msgBodyText.setText(Html.fromHtml(body));
                }

                // The time comes from the list entry, not from the payload as in the call and SMS
                // rows.
                timeLabel = Utilities.formatDateTime(je.getTimestamp());
                messagesHolder.timeLabel.setText(timeLabel);
                // An empty listener makes the card clickable without doing anything on a tap.
                messagesHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // The deleted flag picks which direction icon is shown.
                if (syncRecord.isDeleted()) {
                    messagesHolder.directionIcon.setImageResource(iconIds[1]);
                } else {
                    messagesHolder.directionIcon.setImageResource(iconIds[0]);
                }
                return;
            } else if (je.getPosition() == 102) {
                // Type 102, a note row. The subtitle is the title, with "no subject" when it is
                // empty, and the timestamp is shown as a "created on" date.
                final ConversationInfo ci = (ConversationInfo) je.getPayload();
                callLogHolder = (CallLogHolder)holder;
                if (Utilities.isEmpty2(ci.getSubtitle())) {
                    callLogHolder.phoneText.setText(ApplicationNekt.getAppContext().getString(R.string.no_subject));
                } else {
                    callLogHolder.phoneText.setText(ci.getSubtitle());
                }


                String createdOn = fragment.getResources().getString(R.string.created_on_formatted, Utilities.formatDate(je.getTimestamp()));
                callLogHolder.timeLabel.setText(createdOn);
                callLogHolder.icon.setImageDrawable(Utilities.getDrawableCompat(context, R.drawable.timeline_notes));
                callLogHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                // The thumbnail is hidden first and shown again only when an attachment parses, so
                // a recycled holder never keeps a previous note's image.
                callLogHolder.attachmentImage.setVisibility(View.GONE);
                // The avatar string is parsed into attachment messages. A null or empty result
                // leaves the thumbnail hidden.
                ArrayList<IpMessage> messages = ReminderManager.getInstance().parseAttachments(ci.getAvatar());
                if (messages != null && messages.size() > 0) {
                    // show a thumbnail of the first attachment
                    callLogHolder.attachmentImage.setVisibility(View.VISIBLE);
                    // Only the first attachment is shown. Its cached image path is asked for with
                    // variant 101 and loaded at the list-item thumbnail size.
                    final IpMessage imageMessage = messages.get(0);
                    String path = FileManager.getInstance().getCachedImagePath(imageMessage, 101);

                    ImageUtils.loadImageUncached(path, ApplicationNekt.getAppContext(), callLogHolder.attachmentImage, Utilities.getDimensionPixels(R.dimen.notes_attachment_thumbnail_width_list_item), Utilities.getDimensionPixels(R.dimen.notes_attachment_thumbnail_height_list_item));
                }

                return;

            } else if (je.getPosition() == 103) {
                // Type 103, a reminder row on the same notes layout. Only the text before the
                // first newline of the subtitle is shown, for example "Call back\nabout invoice"
                // shows "Call back". An empty subtitle shows the generic reminder label.
                final ConversationInfo ci = (ConversationInfo) je.getPayload();
                callLogHolder = (CallLogHolder)holder;
                if (Utilities.isEmpty2(ci.getSubtitle())) {
                    callLogHolder.phoneText.setText(ApplicationNekt.getAppContext().getString(R.string.quick_action_reminder));
                } else {
                    callLogHolder.phoneText.setText(Utilities.splitFirstPart(ci.getSubtitle(), "\n"));
                }


                // Here the timestamp is labelled as a due date instead of a creation date.
                String createdOn = fragment.getResources().getString(R.string.due_date_formatted, Utilities.formatDate(je.getTimestamp()));
                callLogHolder.timeLabel.setText(createdOn);
                callLogHolder.icon.setImageDrawable(Utilities.getDrawableCompat(context, R.drawable.timeline_reminder));
                callLogHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
    }


    /**
     * Binds a tweet stored in an Address payload. The postal code is the tweet text, the city is
     * the handle, the country is an image URL and the region is the status id.
     */
    private void bindTwitterItem(FeedHolder holder, Address address, ListEntry je) {
        String highlightText2;
        String twitCacheURL = "";
        String authorName;
        String statusUrl;
        String twitMsg = "";

        // Starting from an empty string keeps the startsWith call below from failing when the text
        // is missing.
        if (!Utilities.isEmpty2(address.getPostalCode())) {
            twitCacheURL = address.getPostalCode();
        }

        // Example: "RT news: hi there" becomes "news: hi there". The colon is at index 4, so the
        // author slice is "news:", the message becomes "hi there", and the header reads as a
        // retweet of "news". With no colon, the slice is empty and the whole remaining text is
        // kept as the message.
        if (twitCacheURL.startsWith("RT")) {
            // retweet text looks like "RT author: message"
            twitCacheURL = twitCacheURL.replaceFirst("RT ", "");
            int position = twitCacheURL.indexOf(':');
            authorName = twitCacheURL.substring(0, position + 1);
            // replaceAll reads the author slice as a regular expression and removes every
            // occurrence of it, not only the leading one.
            twitMsg = twitCacheURL.replaceAll(authorName, "").trim();

            authorName = authorName.replace(":", "").trim();

            highlightText2 = ApplicationNekt.getAppContext().getString(R.string.retweet_header, authorName);
        } else {
            // For an ordinary tweet the header and the author part of the link are the
            // "@"-prefixed handle.
            authorName = "@" + address.getCity();
            highlightText2 = authorName;
            twitMsg = twitCacheURL;
        }

        holder.statusText.setText(Html.fromHtml(twitMsg));
        // A non-empty country value is loaded as a square thumbnail. Otherwise the image view is
        // hidden, so a recycled holder does not keep an old image.
        if (!Utilities.isEmpty2(address.getCountry())) {
            holder.thumbImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(address.getCountry(), ApplicationNekt.getAppContext(), holder.thumbImage, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
        } else {
            holder.thumbImage.setVisibility(View.GONE);
        }

        bindFeedText(holder, je, highlightText2, Utilities.formatDateTime(je.getTimestamp()));
        // The link embeds authorName as built above. It has no "@" for retweets and starts with
        // "@" for ordinary tweets.
        statusUrl = "http://twitter.com/" + authorName + "/status/" + address.getRegion();

        // The URL is stored as the card's tag, and openLink reads it back when the card is tapped.
        holder.cardLayout.setTag(statusUrl);
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(v);
            }
        });
    }

    /**
     * The wording depends on authRequired, which setShowHeader last computed. The button always
     * opens the accounts screen with filter 100.
     */
    private void bindAuthPrompt(AuthHolder holder) {
        if (authRequired) {
            holder.headerText.setText(ApplicationNekt.getAppContext().getString(R.string.gmail_need_your_authentication_head_for_more));
            holder.subText.setText(ApplicationNekt.getAppContext().getString(R.string.gmail_need_your_authentication_subtext_more));
        } else {
            holder.headerText.setText(ApplicationNekt.getAppContext().getString(R.string.gmail_need_your_authentication_head));
            holder.subText.setText(ApplicationNekt.getAppContext().getString(R.string.gmail_need_your_authentication));
        }

        holder.authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ApplicationNekt.getAppContext(), ActivityAccountsAuth.class);
                intent.putExtra("FILTER_TYPE", 100);
                fragment.startActivity(intent);
            }
        });

        holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.feeds_thumb_gmail));
    }

    /**
     * Facebook post types 1 to 10 each map Profile fields to the header, status and
     * original-content views. For most types the header falls back to a fixed phrase when the last
     * name is null. The middle name is the post thumbnail URL, and the nickname is the post id
     * used for the link.
     */
    private void bindFacebookItem(FeedItemViewHolder feedHolder, Profile pi, ListEntry je, int type) {
        String highlightText = "";
        // Types 7 and 9 show no image or original content, so both views are hidden explicitly.
        if (type == 7) {
            highlightText = context.getResources().getString(R.string.fb_feed_new_friend);

            if (pi.getLastName() != null) {
                String text = pi.getLastName();
                feedHolder.status.setVisibility(View.VISIBLE);
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }
            feedHolder.originalContent.setVisibility(View.GONE);
            feedHolder.feedThumbPic.setVisibility(View.GONE);

        } else if (type == 2) {
            if (pi.getLastName() != null) {
                highlightText = pi.getLastName();
            } else {
                highlightText = context.getResources().getString(R.string.fb_feed_with_tag);
            }

            bindFeedImage(feedHolder, pi.getMiddleName(), pi.getNickname());

            // For types 2 and 5 the status prefers the address and then the first name, and it is
            // hidden when both are null.
            if (pi.getAddress() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getAddress();
                feedHolder.status.setText(text);
            } else if (pi.getFirstName() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getFirstName();
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }

        } else if (type == 1) {
            // Type 1 joins the first and last names with no separator and leaves the header empty.
            // The status view's visibility is not changed here.
            StringBuilder profileStr = new StringBuilder();
            if (!Utilities.isEmpty2(pi.getFirstName())) {
                profileStr.append(pi.getFirstName());
            }
            if (!Utilities.isEmpty2(pi.getLastName())) {
                profileStr.append(pi.getLastName());
            }


            feedHolder.status.setText(profileStr.toString());
            bindFeedImage(feedHolder, pi.getMiddleName(), pi.getNickname());

        } else if (type == 5) {
            if (pi.getLastName() != null) {
                highlightText = pi.getLastName();
            } else {
                highlightText = context.getResources().getString(R.string.fb_feed_added_photo);
            }

            bindFeedImage(feedHolder, pi.getMiddleName(), pi.getNickname());

            if (pi.getAddress() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getAddress();
                feedHolder.status.setText(text);
            } else if (pi.getFirstName() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getFirstName();
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }

        } else if (type == 9) {
            highlightText = context.getString(R.string.fb_feed_wrote_on_wall);

            if (pi.getFirstName() != null) {
                String text = pi.getFirstName();
                feedHolder.status.setVisibility(View.VISIBLE);
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }

            feedHolder.originalContent.setVisibility(View.GONE);
            feedHolder.feedThumbPic.setVisibility(View.GONE);
        } else if (type == 4) {
            if (pi.getLastName() != null) {
                highlightText = pi.getLastName();
            } else {
                highlightText = context.getResources().getString(R.string.fb_feed_profile_pic_updated);
            }

            bindFeedImage(feedHolder, pi.getMiddleName(), pi.getNickname());

            if (pi.getAddress() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getAddress();
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }
        } else if (type == 8) {
            if (pi.getLastName() != null) {
                highlightText = pi.getLastName();
            } else {
                highlightText = context.getResources().getString(R.string.fb_feed_status_updated);
            }

            // Type 8 puts the first name in the status and the address in the original-content
            // area. Each view is hidden when its field is null.
            if (pi.getFirstName() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getFirstName();
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }

            bindFeedImage(feedHolder, pi.getMiddleName(), pi.getNickname());

            if (pi.getAddress() != null) {
                feedHolder.originalContent.setVisibility(View.VISIBLE);
                String text = pi.getAddress();
                feedHolder.originalContent.setText(text);
            } else {
                feedHolder.originalContent.setVisibility(View.GONE);
            }

        } else if (type == 6) {
            if (pi.getLastName() != null) {
                highlightText = pi.getLastName();
            } else {
                highlightText = context.getResources().getString(R.string.fb_feed_shared_link);
            }

            bindFeedImage(feedHolder, pi.getMiddleName(), pi.getNickname());

            if (pi.getFirstName() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getFirstName();
                feedHolder.status.setText(text);
            } else if (pi.getTitle() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getTitle();
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }

            // Types 6, 10 and 3 set the original-content text but never its visibility, so an
            // empty string is used when the field is null.
            if (pi.getCompany() != null) {
                String text = pi.getCompany();
                feedHolder.originalContent.setText(text);
            } else {
                feedHolder.originalContent.setText("");
            }

        } else if (type == 10 || type == 3) {
            if (pi.getLastName() != null) {
                highlightText = pi.getLastName();
            } else {
                highlightText = context.getResources().getString(R.string.fb_feed_shared_photo);
            }

            bindFeedImage(feedHolder, pi.getMiddleName(), pi.getNickname());

            if (pi.getFirstName() != null) {
                feedHolder.status.setVisibility(View.VISIBLE);
                String text = pi.getFirstName();
                feedHolder.status.setText(text);
            } else {
                feedHolder.status.setVisibility(View.GONE);
            }

            if (pi.getAddress() != null) {
                String text = pi.getAddress();
                feedHolder.originalContent.setText(text);
            } else {
                feedHolder.originalContent.setText("");
            }
        }

        // Shared tail for every Facebook type: it sets the header, the formatted time and the
        // source icon.
        bindFeedText(feedHolder, je, highlightText, Utilities.formatDateTime(je.getTimestamp()));

        // post ids of the form "<owner>_<post>" map to a post url
        String nickname[] = pi.getNickname().split("_");
        String postUrl;

        if (nickname.length == 2) {
            postUrl = "https://www.facebook.com/" + pi.getNickname().split("_")[0] + "/posts/" + pi.getNickname().split("_")[1];
        } else {
            postUrl = pi.getSuffix();
        }
        feedHolder.cardView.setTag(postUrl);
        feedHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(v);
            }
        });
    }

    /**
     * Loads the thumbnail as a square of social_feed_image_size when a URL is given, and hides the
     * view otherwise so recycled holders show no stale image.
     */
    private void bindFeedImage(FeedItemViewHolder holer, String feedThumbPic, final String userPicUrl) {
        if (feedThumbPic != null) {
            holer.feedThumbPic.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(feedThumbPic, ApplicationNekt.getAppContext(), holer.feedThumbPic, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size));

        } else {

            holer.feedThumbPic.setVisibility(View.GONE);

        }
    }

    /**
     * Common header for Twitter and Facebook rows. The small source icon is chosen from the
     * entry's getItemCount value.
     */
    private void bindFeedText(BaseFeedViewHolder holder, ListEntry je, String highlightText2, String timeLabel) {

        holder.highlightText.setText(highlightText2);
        holder.timeLabel.setText(timeLabel);
        Drawable drawable = Utilities.getSourceDrawable(je.getItemCount(), context);
        holder.srcImage.setImageDrawable(drawable);

    }

    /**
     * Opens the URL stored in the tapped view's tag. An empty tag does nothing. For a non-empty
     * tag, the click is tracked before the browser intent is started.
     */
    public void openLink(View v) {
        String value = (String) v.getTag();
        if (!Utilities.isEmpty2(value)) {
            Uri uri = Uri.parse(value);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AnalyticsTracker.getInstance().trackEvent("social_feed_click");
            fragment.startActivity(intent);
        }
    }

    public void setSourceEntry(ContactItem sourceEntry) {
        this.sourceEntry = sourceEntry;
    }

    public void setProfile(ProfileBundle profile) {
        this.profile = profile;
    }

    /**
     * Also queries ContactStore again for source 1002 on every call, which is what keeps the
     * prompt wording current. Call it before refreshing the list, because the header flag changes
     * the count and every position.
     */
    public void setShowHeader(Boolean showHeader) {
        this.showHeader = showHeader;
        this.authRequired = ContactStore.getInstance().hasSourceWithData(1002);


    }

    public void setLogPosition(String position) {
        this.logPosition = position;
    }

    public void setItems(ArrayList<ListEntry> items) {
        this.items = items;
    }

    /**
     * Example: 5 items with the header shown gives 6 rows. Null or empty items give just the
     * header row, 1, or 0 without it.
     */
    @Override
    public int getItemCount() {
        int offset = 0;
        offset = this.showHeader ? 1 : 0;
        if (items != null && items.size() > 0) {
            return items.size() + offset;
        }
        return 0 + offset;
    }


    /**
     * Example: with the header shown, position 3 reads items.get(2). The value returned here is
     * also the entryType passed to onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int index) {
        int offset = 0;
        offset = this.showHeader ? 1 : 0;
        // the first row is the authentication prompt when the header is shown
        if (index == 0 && showHeader) {
            return 333;
        }

        ListEntry entry = items.get(index - offset);
        return entry.getPosition();
    }

    /**
     * Repeats the header and offset logic of getItemViewType, so both must change together. A type
     * with no case binds nothing and leaves the holder's previous content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int index) {
        int offset = 0;
        offset = this.showHeader ? 1 : 0;

        final ListEntry je;
        final int viewType;

        if (index == 0 && showHeader) {
            viewType = 333;
            je = null;
        } else {
            je = items.get(index - offset);
            viewType = je.getPosition();
        }

        if (viewType != 333) {
            switch (viewType) {

                case 30:
                case 31:
                case 26:
                case 102:
                case 103:
                    bindItem(je, holder);
                    break;
                case 25:
                    bindTwitterItem((FeedHolder) holder, (Address) je.getPayload(), je);
                    break;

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
                    bindFacebookItem((FeedItemViewHolder) holder, (Profile) je.getPayload(), je, viewType);
                    break;

            }
        } else {
            bindAuthPrompt((AuthHolder) holder);
        }
    }

    /**
     * Each type inflates its own layout, and holder classes are shared: SmsHolder serves SMS and
     * email rows, and CallLogHolder serves call, note and reminder rows. A type with no case
     * returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int entryType) {
        View cellLayout = null;
        RecyclerView.ViewHolder holder = null;

        switch (entryType) {
            case 30:

                cellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonefeed_calllog, null);
                holder = new CallLogHolder(cellLayout);
                break;

            case 31:
                cellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonefeed_msglog, null);
                holder = new SmsHolder(cellLayout);
                break;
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
                cellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_profile_view_layout, null);
                holder = new FeedItemViewHolder(cellLayout);

                break;
            case 25:
                cellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.twitter_profile_feed_view_layout, null);
                holder = new FeedHolder(cellLayout);
                break;
            case 26:
                cellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.emailfeed, null);
                holder = new SmsHolder(cellLayout);
                break;
            case 102:
            case 103:
                cellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.phonefeed_notes, null);
                holder = new CallLogHolder(cellLayout);
                break;


            case 333:
                cellLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.auth_reqd, null);
                holder = new AuthHolder(cellLayout);
                break;

        }

        return holder;
    }
}
