/*
 * Builds the home screen's single scrolling list of mixed cards from a FeedCardSet that holds
 * three lists: pinned, regular and trailing cards. getItemCount and getFeedItem treat those lists
 * as consecutive ranges of positions. getItemViewType gives each position a numeric type, taken
 * from the entry's payload or, failing that, from the entry's position field. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder sends each type to its own bind
 * method. Card clicks go back to the host through the FeedViewListener given to setCallbacks, and
 * the follower and invitee cards each show one shared child adapter that is built the first time
 * such a card is bound.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.util.ConnFeatureIntroDialog;
import com.velsalin.rolo.homefeed.ConnectionFlags;
import com.velsalin.rolo.homefeed.FeedCardSet;
import com.velsalin.rolo.homefeed.FeedViewListener;
import com.velsalin.rolo.homefeed.HomeFeedManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.contact.Profile;
import com.velsalin.rolo.detail.Address;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.holders.ActionCardViewHolder;
import com.velsalin.rolo.ui.holders.BaseFeedViewHolder;
import com.velsalin.rolo.ui.holders.EmptyViewHolder;
import com.velsalin.rolo.ui.holders.FeedHolder;
import com.velsalin.rolo.ui.holders.FeedItemViewHolder;
import com.velsalin.rolo.ui.holders.NativeAdViewHolder;
import com.velsalin.rolo.ui.holders.NestedListViewHolder;
import com.velsalin.rolo.ui.holders.TipsCardHolder;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class HomeFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set to the ContactCache singleton in the constructor; the bind methods mostly call
     * ContactCache.getInstance() directly instead of reading this field.
     */
    ContactCache contactCache;
    private Context context;
    /**
     * Null until the first follower card is bound. After that, one instance is shared by every
     * follower holder, so each bind replaces its contact list.
     */
    private SocialConnectionAdapter followerAdapter;
    /**
     * Null until the first invitees card is bound. The public invitee methods at the end of the
     * class dereference it, so they need an invitees card to have been bound first.
     */
    private PotConnInviteesAdapter inviteeAdapter;
    /**
     * Set through setSources. Its pinned, regular and trailing lists are read fresh on every
     * count, lookup and bind, so changes to those lists appear after a notify call.
     */
    FeedCardSet sources;
    Fragment fragment;
    /**
     * Stays null until setCallbacks is called. The click handlers read it when clicked, but the
     * child adapters copy whatever value it holds at the moment they are built.
     */
    FeedViewListener callbacks = null;

    /**
     * Keeps the host context for string lookups, image loads and startActivity, and the fragment
     * for dialogs that need an Activity.
     */
    public HomeFeedAdapter(Context context, Fragment mFragment) {
        this.context = context;
        fragment = mFragment;
        contactCache = ContactCache.getInstance();
    }

    /**
     * Returns 0 under the alternate theme, and setBackgroundResource(0) then removes any
     * background. For example, viewType 3019 with theme id 11 gives take_tour_bg, while any other
     * theme id gives 0. An unlisted type is logged and also gives 0.
     */
    private int backgroundForViewType(int viewType) {
        if (isAltTheme()) {
            return 0;
        }
        switch (viewType) {
            case 3007: { return R.drawable.connection_card_bg; }   // invitees card
            case 3019: { return R.drawable.take_tour_bg; }         // take tour card
            case 3023: { return R.drawable.merge_card_bg; }        // merge card
            default: {
                logAdapterMessage("(applyBg) PANIC: unknown viewtype: " + viewType);
                return 0;
            }
        }
    }

    /**
     * Treats every theme id except 11 as the alternate theme.
     */
    private boolean isAltTheme() {
        boolean altTheme = ThemeSelection.getInstance().getThemeId() != 11;
        return altTheme;
    }

    /**
     * Since && binds tighter than ||, a row is built when the update is neither a removal nor
     * empty, or when it is not skippable. For example, a skippable removal returns null and is
     * left out, but a removal that is not skippable is still shown.
     */
    private View buildProfileUpdateRow(Context context, ProfileUpdateItem updateItem) {
        if (!updateItem.isRemoval() && !updateItem.isEmptyValue() || !updateItem.isSkippable()) {

            View v = LayoutInflater.from(context).inflate(R.layout.home_conn_prof_update_data, null);
            final NewInfoViewHolder viewHolder = new NewInfoViewHolder(v);

            // set text and drawable for this update row

            viewHolder.icon.setImageResource(updateItem.getIconRes());
            viewHolder.newInfoText.setText(updateItem.getText());
            // isLast is set by bindUpdateCard's loop, so only the bottom row of the card loses its
            // divider.
            if (updateItem.isLast()) {
                viewHolder.divider.setVisibility(View.GONE);
            }
            return v;
        }
        else {
            return null;
        }
    }

    /**
     * Searches only the pinned list, and compares each entry's position field (used here as its
     * card type) with viewType. It removes the first match and reports the removal at the adapter
     * index the caller passes in. If nothing matches, it changes nothing and sends no
     * notification.
     */
    private void removeFeedItem(int viewType, int position) {
        final ArrayList<ListEntry> pinnedCards = sources.getPinnedCards();
        for (int pinnedCard = 0; pinnedCard < pinnedCards.size(); pinnedCard++) {
            int cardType = pinnedCards.get(pinnedCard).getPosition();
            if (cardType == viewType) {
                pinnedCards.remove(pinnedCard);
                notifyItemRemoved(position);
                return;
            }
        }
    }

    /**
     * Clears the card's click listener first because holders are recycled, and a listener from an
     * earlier entry would otherwise stay attached. Only level 1006 fills the card. Entries with
     * any other level leave the icon and text from the holder's last bind.
     */
    private void bindSystemFeed(RecyclerView.ViewHolder holder, final ListEntry listEntry) {

        final ActionCardViewHolder viewHolder = (ActionCardViewHolder) holder;

        viewHolder.cardView.setOnClickListener(null);

        // phone number not verified yet
        if (listEntry.getLevel() == 1006) {

            viewHolder.iconImage.setImageResource(R.drawable.phone_verified);
            viewHolder.tick.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.errorInfo.setVisibility(View.VISIBLE);
            viewHolder.rowContent.setText(ApplicationNekt.getAppContext().getString(R.string.phone_not_verified));
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_from_home");
                    // The dismiss listener is empty, so closing the dialog triggers nothing else
                    // on this screen.
                    Utilities.showPhoneVerifyDialog(fragment.getActivity(), false, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                }
            });
        }

    }

    /**
     * The holder's expanded flag makes sure the layout manager, spacing decoration and adapter are
     * attached only once per holder. Without it, each rebind would add another ItemDecoration and
     * the spacing would grow. Every invitees holder shows the same shared inviteeAdapter.
     */
    private void bindInviteesFeed(final TipsCardHolder mHolder, ListEntry listEntry, int viewType) {

        final ListEntry payload4Invitees = listEntry;
        if (!mHolder.expanded) {
            mHolder.expanded = true;

            mHolder.recyclerView.setLayoutManager(new LinearLayoutManager(ApplicationNekt.getAppContext(), LinearLayoutManager.HORIZONTAL, false));

            ensureInviteeAdapter();

            SpacingItemDecoration spacingDecoration = new SpacingItemDecoration((int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.very_low_margin),
                    (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.low_margin));
            mHolder.recyclerView.addItemDecoration(spacingDecoration);
            mHolder.recyclerView.setAdapter(inviteeAdapter);


        }
        // Replaces the shared adapter's contacts on every bind, including binds after the first,
        // so the nested list always shows this entry's payload items.
        inviteeAdapter.setContacts(payload4Invitees.getPayloadItems());
        mHolder.tipsHeader.setText(payload4Invitees.getLabelText());

        // Once markConnIntroSeen has been called, every later bind shows the title instead of the
        // intro. The OK handler changes this holder right away; other holders change on their next
        // bind.
        if (HomeFeedManager.getInstance().isConnIntroSeen()) {
            mHolder.showTitle();
        }
        else {
            mHolder.showIntro();
            mHolder.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeFeedManager.getInstance().markConnIntroSeen();
                    mHolder.showTitle();
                }
            });
        }

        inviteeAdapter.notifyDataSetChanged();
        // Like the other cards, the intro image gets no background under the alternate theme,
        // because backgroundForViewType returns 0 there.
        mHolder.introImage.setBackgroundResource(backgroundForViewType(viewType));

    }



    /**
     * Looks up xref in the contact cache and passes the contact and its title to
     * callbacks.onFeedNamed. An empty xref, or one the cache does not know, takes the same path:
     * it logs a warning and shows the not-a-contact toast.
     */
    public void openContactProfile(View clickedView, String xref) {

        if (!Utilities.isEmpty2(xref)) {
            ContactItem mCacheData = null;

            mCacheData = ContactCache.getInstance().getContactById(xref);
            if (mCacheData != null) {
                callbacks.onFeedNamed(mCacheData, mCacheData.getTitle());

            } else {
                Utilities.log(Log.WARN, context.getResources().getString(R.string.not_a_rolo_contact));
                Toast.makeText(ApplicationNekt.getAppContext(), context.getResources().getString(R.string.not_a_rolo_contact), Toast.LENGTH_SHORT).show();

            }
        } else {
            Utilities.log(Log.WARN, context.getResources().getString(R.string.not_a_rolo_contact));
            Toast.makeText(ApplicationNekt.getAppContext(), context.getResources().getString(R.string.not_a_rolo_contact), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * The payload's Address fields carry tweet data: the postal code holds the status text, the
     * city holds the handle, the country holds the image URL and the region holds the status id.
     * An empty postal code leaves the status as "".
     */
    private void bindTwitterFeed(FeedHolder holder, Address customAddressInfo, final ListEntry listEntry) {

        final FeedHolder feedHolder = holder;
        String status = "";

        if (!Utilities.isEmpty2(customAddressInfo.getPostalCode())) {
            status = customAddressInfo.getPostalCode();
        }
        String name;
        String title;
        // For example, "RT @user: hello" becomes "@user: hello". The handle is the text up to and
        // including the first ':' ("@user:"). Removing the handle leaves "hello", the title
        // becomes "@user", and the header is retweet_header formatted with "@user".
        if (status.startsWith("RT")) {
            String twitterStatus = status.replaceFirst("RT ", "");
            final String twitterHandle = twitterStatus.substring(0, twitterStatus.indexOf(':') + 1);
            twitterStatus = twitterStatus.replaceAll(twitterHandle, "").trim();
            title = twitterHandle.replace(":", "").trim();
            status = twitterStatus;
            name = ApplicationNekt.getAppContext().getString(R.string.retweet_header, title);
        } else {
            name = "@" + customAddressInfo.getCity();
            title = name;
        }
        // From API 24 the two-argument Html.fromHtml with FROM_HTML_MODE_LEGACY is used; older
        // devices only have the one-argument form.
        Spanned htmlSpan = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlSpan = Html.fromHtml(status,Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlSpan = Html.fromHtml(status);
        }
        feedHolder.statusText.setText(htmlSpan);

        // The image is cleared and hidden when there is no URL, so a recycled holder does not keep
        // the previous tweet's picture.
        if (!Utilities.isEmpty2(customAddressInfo.getCountry())) {
            feedHolder.thumbImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(customAddressInfo.getCountry(), ApplicationNekt.getAppContext(), feedHolder.thumbImage, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
        } else {
            feedHolder.thumbImage.setVisibility(View.GONE);
            ImageUtils.clearImage(feedHolder.thumbImage);
        }

        String formatTimestamp = Utilities.formatRelativeDate(listEntry.getTimestamp());

        bindContactRow(feedHolder, listEntry, name, formatTimestamp);

        // The URL is stored as the card's tag, and openSocialLink reads it back from the clicked
        // view, so the listener needs no captured variable.
        final String url = "http://twitter.com/" + title + "/status/" + customAddressInfo.getRegion();

        feedHolder.cardLayout.setTag(url);
        feedHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialLink(v);

            }
        });
    }

    /**
     * Resets the thumbnails, the original-content box and the texts first, because holders are
     * recycled across entries with different sub-types. The branch is chosen by sourceType (the
     * entry's level). Each branch sets status, the header text passed to bindContactRow, and
     * decides which Profile fields go into the body line, the thumbnails and the original-content
     * box. In every branch, the middle name is the image URL and the nickname is the item id.
     */
    private void bindFacebookFeed(final FeedItemViewHolder holder, Profile profile, final ListEntry listEntry, int sourceType, int position) {

        final FeedItemViewHolder feedItemViewHolder = holder;
        Profile profileData = profile;
        boolean imageUrlFound = false;
        String status = "";

        feedItemViewHolder.feedThumbPic.setVisibility(View.GONE);
        feedItemViewHolder.feedThumbPicOrig.setVisibility(View.GONE);
        feedItemViewHolder.originalContentContainer.setVisibility(View.GONE);

        feedItemViewHolder.status.setText("");
        feedItemViewHolder.originalContentHeader.setText("");
        feedItemViewHolder.originalContent.setText("");

        feedItemViewHolder.feedThumbPic.setImageResource(0);
        feedItemViewHolder.feedThumbPicOrig.setImageResource(0);


        // The header is a fixed string here, and the last name, when present, becomes the body
        // line.
        if (sourceType == 7) {  // added new friend

            status = context.getResources().getString(R.string.fb_feed_new_friend);

            String friendName;

            if (profileData.getLastName() != null) {

                friendName = profileData.getLastName();
                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                feedItemViewHolder.status.setText(friendName);
            } else {
                feedItemViewHolder.status.setVisibility(View.GONE);
            }

        } else if (sourceType == 2) { // tagged in photo

            // The last name overrides the default header. The small thumbnail is loaded only when
            // company is null; otherwise the picture goes to the original-content thumbnail in the
            // company branch below.
            status = (profileData.getLastName() != null) ? profileData.getLastName() : context.getResources().getString(R.string.fb_feed_with_tag);
            if (profileData.getCompany() == null) {
                bindFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), position);
            }

            String friendName = "";

            // The body line uses the first non-null of address and first name. When both are null
            // and company is set, the original-content box shows the image and the company as its
            // header.
            if (profileData.getAddress() != null) {

                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                friendName = profileData.getAddress();
                feedItemViewHolder.status.setText(friendName);

            } else if (profileData.getFirstName() != null) {

                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                feedItemViewHolder.status.setText(profileData.getFirstName());

            } else if (profileData.getCompany() != null) {

                imageUrlFound = loadFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), feedItemViewHolder.feedThumbPicOrig, position);
                feedItemViewHolder.originalContentContainer.setVisibility(View.VISIBLE);

                if (profileData.getCompany() != null) {

                    feedItemViewHolder.originalContentHeader.setText(profileData.getCompany());
                    feedItemViewHolder.originalContentHeader.setVisibility(View.VISIBLE);
                    imageUrlFound = true;

                } else {
                    feedItemViewHolder.originalContentHeader.setVisibility(View.GONE);
                }

                feedItemViewHolder.originalContent.setVisibility(View.GONE);

                if (!imageUrlFound) {
                    feedItemViewHolder.originalContentContainer.setVisibility(View.GONE);
                }

            } else {
                feedItemViewHolder.status.setVisibility(View.GONE);
            }

        } else if (sourceType == 1) {

            // The header stays "" in this branch because status is never assigned. The first and
            // last names are appended to each other directly as the body text, and the picture
            // goes to the small thumbnail.
            String name = "";
            if (!Utilities.isEmpty2(profileData.getFirstName())) name = profileData.getFirstName();
            if (!Utilities.isEmpty2(profileData.getLastName())) name += profileData.getLastName();

            feedItemViewHolder.status.setText(name);
            bindFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), position);

        } else if (sourceType == 5) { // added photo

            // The body line falls back in order from address to first name to company, and is
            // hidden when all three are null.
            status = (profileData.getLastName() != null) ? profileData.getLastName() : context.getResources().getString(R.string.fb_feed_added_photo);

            bindFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), position);

            String photoAlbumName = "";

            if (profileData.getAddress() != null) {

                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                photoAlbumName = profileData.getAddress();
                feedItemViewHolder.status.setText(photoAlbumName);

            } else if (profileData.getFirstName() != null) {

                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                photoAlbumName = profileData.getFirstName();
                feedItemViewHolder.status.setText(photoAlbumName);

            } else if (profileData.getCompany() != null) {

                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                photoAlbumName = profileData.getCompany();
                feedItemViewHolder.status.setText(photoAlbumName);
            } else {
                feedItemViewHolder.status.setVisibility(View.GONE);
            }

        } else if (sourceType == 9) { // wrote on wall

            // The header is a literal, not a string resource. The body prefers the first name over
            // the last name.
            status = "Wrote on Wall";

            String mNewProfile = "";

            if (profileData.getFirstName() != null) {
                mNewProfile = profileData.getFirstName();
                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                feedItemViewHolder.status.setText(mNewProfile);

            } else if (profileData.getLastName() != null) {
                mNewProfile = profileData.getLastName();
                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                feedItemViewHolder.status.setText(mNewProfile);
            } else {

                feedItemViewHolder.status.setVisibility(View.GONE);
            }

        } else if (sourceType == 4) { // updated profile pic

            // The body line here shows only the address; the small thumbnail shows the middle-name
            // URL when present.
            status = (profileData.getLastName() != null) ? profileData.getLastName() : context.getResources().getString(R.string.fb_feed_profile_pic_updated);
            bindFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), position);
            String newLocation = "";

            if (profileData.getAddress() != null) {

                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                newLocation = profileData.getAddress();
                feedItemViewHolder.status.setText(newLocation);

            } else {
                feedItemViewHolder.status.setVisibility(View.GONE);
            }

        } else if (sourceType == 8) { // status updated

            // imageUrlFound records whether the original-content box has anything to show. It is
            // set by the image load, and again by a present address or company. If it ends false,
            // the box is hidden at the end of this branch.
            status = (profileData.getLastName() != null) ? profileData.getLastName() : context.getResources().getString(R.string.fb_feed_status_updated);
            String countryName = "";

            if (profileData.getFirstName() != null) {
                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                countryName = profileData.getFirstName();
                feedItemViewHolder.status.setText(countryName);
            } else if (profileData.getLastName() != null) {
                feedItemViewHolder.status.setText(profileData.getLastName());
            } else {
                feedItemViewHolder.status.setVisibility(View.GONE);
            }

            imageUrlFound = loadFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), feedItemViewHolder.feedThumbPicOrig, position);

            feedItemViewHolder.originalContentContainer.setVisibility(View.VISIBLE);

            countryName = "";

            if (profileData.getAddress() != null) {
                imageUrlFound = true;
                String toAddr = profileData.getAddress();
                String text = toAddr;
                feedItemViewHolder.originalContent.setText(text);

                feedItemViewHolder.originalContent.setVisibility(View.VISIBLE);

            } else {
                feedItemViewHolder.originalContent.setVisibility(View.GONE);
            }

            if (profileData.getCompany() != null) {

                imageUrlFound = true;
                countryName = profileData.getCompany();
                String text = countryName;
                feedItemViewHolder.originalContentHeader.setText(text);
                feedItemViewHolder.originalContentHeader.setVisibility(View.VISIBLE);

            } else {
                feedItemViewHolder.originalContentHeader.setVisibility(View.GONE);
            }

            if (!imageUrlFound) {
                feedItemViewHolder.originalContentContainer.setVisibility(View.GONE);
            }

        } else if (sourceType == 6) { // shared link

            status = (profileData.getLastName() != null) ? profileData.getLastName() : context.getResources().getString(R.string.fb_feed_shared_link);
            // Unlike sub-type 8, the original-content box stays visible here even when the image,
            // address and company are all missing. Unused text is cleared so recycled holders show
            // nothing stale.
            loadFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), feedItemViewHolder.feedThumbPicOrig, position);

            String countryName = "";

            if (profileData.getFirstName() != null) {
                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                countryName = profileData.getFirstName();
                feedItemViewHolder.status.setText(countryName);
            } else if (profileData.getTitle() != null) {
                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                countryName = profileData.getTitle();
                feedItemViewHolder.status.setText(countryName);
            } else {
                feedItemViewHolder.status.setVisibility(View.GONE);
            }

            feedItemViewHolder.originalContentContainer.setVisibility(View.VISIBLE);

            if (profileData.getAddress() != null) {
                String address = profileData.getAddress();
                String text = address;
                feedItemViewHolder.originalContent.setText(text);
                feedItemViewHolder.originalContent.setVisibility(View.VISIBLE);
            } else {
                feedItemViewHolder.originalContent.setText("");
                feedItemViewHolder.originalContent.setVisibility(View.GONE);

            }

            if (profileData.getCompany() != null) {

                String country = profileData.getCompany();
                String text = country;
                feedItemViewHolder.originalContentHeader.setText(text);
                feedItemViewHolder.originalContentHeader.setVisibility(View.VISIBLE);
            } else {

                feedItemViewHolder.originalContentHeader.setText("");
                feedItemViewHolder.originalContentHeader.setVisibility(View.GONE);

            }

        } else if (sourceType == 10 || sourceType == 3) { // shared a photo

            // Sub-types 10 and 3 share one layout of fields. The body line comes only from the
            // first name, and the box header and content come from company and address.
            status = (profileData.getLastName() != null) ? profileData.getLastName() : context.getResources().getString(R.string.fb_feed_shared_photo);
            loadFeedImage(feedItemViewHolder, profileData.getMiddleName(), profileData.getNickname(), feedItemViewHolder.feedThumbPicOrig, position);

            String news = "";

            if (profileData.getFirstName() != null) {
                feedItemViewHolder.status.setVisibility(View.VISIBLE);
                news = profileData.getFirstName();
                feedItemViewHolder.status.setText(news);
            } else {
                feedItemViewHolder.status.setVisibility(View.GONE);
            }

            feedItemViewHolder.originalContentContainer.setVisibility(View.VISIBLE);

            if (profileData.getAddress() != null) {
                String currentLocation = profileData.getAddress();
                String text = currentLocation;
                feedItemViewHolder.originalContent.setText(text);
                feedItemViewHolder.originalContent.setVisibility(View.VISIBLE);
            } else {
                feedItemViewHolder.originalContent.setText("");
                feedItemViewHolder.originalContent.setVisibility(View.GONE);

            }


            if (profileData.getCompany() != null) {

                String position1 = profileData.getCompany();
                String text = position1;
                feedItemViewHolder.originalContentHeader.setText(text);
                feedItemViewHolder.originalContentHeader.setVisibility(View.VISIBLE);
            } else {

                feedItemViewHolder.originalContentHeader.setText("");
                feedItemViewHolder.originalContentHeader.setVisibility(View.GONE);

            }
        }


        String formatTimestamp = "";

        formatTimestamp = Utilities.formatRelativeDate(listEntry.getTimestamp());

        bindContactRow(feedItemViewHolder, listEntry, status, formatTimestamp);

        // ids of the form "<user>_<post>" link to the post page, others use the item's own link
        String fbFeedsetUrl = profileData.getNickname();
        String fbFeedItemId = "";
        if(fbFeedsetUrl.split("_").length == 2){
            fbFeedsetUrl = "https://www.facebook.com/" + fbFeedsetUrl.split("_")[0] + "/posts/" + fbFeedsetUrl.split("_")[1];
            fbFeedItemId = fbFeedsetUrl;
        }
        else {
            fbFeedItemId = profileData.getSuffix();
        }
        final String urlStr = fbFeedItemId;
        feedItemViewHolder.cardView.setTag(urlStr);
        feedItemViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialLink(v);

            }
        });

    }

    /**
     * A null URL clears and hides the small thumbnail, so a recycled holder loses the picture from
     * its last entry.
     */
    private void bindFeedImage(FeedItemViewHolder holder, String pictureUrl, String nickName, int position) {

        if (pictureUrl != null) {
            holder.feedThumbPic.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(pictureUrl, ApplicationNekt.getAppContext(), holder.feedThumbPic,
                    Utilities.getDimensionPixels(R.dimen.social_feed_image_size),
                    Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
        } else {
            ImageUtils.clearImage(holder.feedThumbPic);
            holder.feedThumbPic.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when a URL was handed to the loader, not when the image actually loads.
     * Callers combine this with their text checks to decide whether the original-content box is
     * shown. A null URL hides img and returns false.
     */
    private boolean loadFeedImage(FeedItemViewHolder holder, String pictureUrl, String nickName, ImageView img, int position) {

        boolean success = false;
        String urlStr = pictureUrl;
        if (urlStr != null) {
            img.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(urlStr, ApplicationNekt.getAppContext(), img,
                    Utilities.getDimensionPixels(R.dimen.social_feed_image_size),
                    Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
            success = true;
        } else {
            // clear
            ImageUtils.clearImage(holder.feedThumbPic);
            img.setVisibility(View.GONE);
        }

        return success;
    }

    private void bindFollowerFeed(final NestedListViewHolder holder, ListEntry listEntry) {

        final ListEntry payloadFollower = listEntry;
        // Same one-time setup as the invitees card: the expanded flag stops a second layout
        // manager or decoration from being attached to a recycled holder.
        if (!holder.expanded) {
            holder.expanded = true;

            holder.recyclerView.setLayoutManager(new LinearLayoutManager(ApplicationNekt.getAppContext(), LinearLayoutManager.HORIZONTAL, false));
            ensureFollowerAdapter();

            // adding category spacer
            SpacingItemDecoration spacingDecoration = new SpacingItemDecoration((int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.low_margin),
                    (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.med_margin));
            holder.recyclerView.addItemDecoration(spacingDecoration);

            holder.recyclerView.setAdapter(followerAdapter);
        }
        // The payload is cast to a raw ArrayList. A null payload leaves the shared adapter's
        // previous contacts in place.
        if (payloadFollower.getPayload() != null) {
            followerAdapter.setContacts((ArrayList) payloadFollower.getPayload());
            followerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Always sets the letter tile from the title, then lays the photo over it when
     * Utilities.getPhotoUrl finds one for the entry. Otherwise the photo view is cleared and
     * hidden, so the tile shows through.
     */
    private void bindAvatarRow(BaseFeedViewHolder holder, ListEntry contactCache, int viewType, String title, String subtitle) {

        BaseFeedViewHolder mHolder = holder;
        String profilePicUrl = Utilities.getPhotoUrl(contactCache);

        AvatarHelper.setAvatarSmall(context, mHolder.profileTileLayout, mHolder.profileLetterTile, title, subtitle);

        if (!Utilities.isEmpty2(profilePicUrl)) {

            ImageUtils.loadImageUncached(profilePicUrl, ApplicationNekt.getAppContext(), mHolder.profileImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            mHolder.profileImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(mHolder.profileImage);
            mHolder.profileImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the common header that Facebook and Twitter cards share. headerTitle goes to the
     * highlight line, the source icon is picked by Utilities.getSourceDrawable from the entry's
     * item count, and both the letter tile and the photo open the contact whose id is the entry's
     * key.
     */
    private void bindContactRow(BaseFeedViewHolder holder, final ListEntry listEntry, final String headerTitle, String formattedUpdateDate) {

        final BaseFeedViewHolder baseHolder = holder;

        baseHolder.highlightText.setText(headerTitle);
        baseHolder.timeLabel.setText(formattedUpdateDate);
        baseHolder.srcImage.setImageDrawable(Utilities.getSourceDrawable(listEntry.getItemCount(), context));

        // bind header name and image
        baseHolder.contactName.setText(listEntry.getTitle());
        baseHolder.profileTileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactProfile(v, listEntry.getKey());

            }
        });
        baseHolder.profileTileLayout.setTag(listEntry.hashCode());
        bindAvatarRow(baseHolder, listEntry, listEntry.hashCode(), listEntry.getTitle(), listEntry.getTitle());
        baseHolder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactProfile(v, listEntry.getKey());
            }
        });
    }

    /**
     * Used when a connection has no cached contact. It loads the social picture with no letter
     * tile set and no check for an empty URL.
     */
    private void bindConnectionAvatar(final ConnectionCardHolder cardFrame2, String socialPicUrl) {
        // show social avatar
        int prefSize = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
        ImageUtils.loadImageUncached(socialPicUrl, context, cardFrame2.avatarImage, prefSize, prefSize);
        cardFrame2.avatarImage.setVisibility(View.VISIBLE);
    }

    /**
     * Same tile-then-photo pattern as bindAvatarRow, but for the connection card's avatar views
     * and a ContactItem source.
     */
    private void bindConnectionProfile(final ConnectionCardHolder cardFrame2, ContactItem contactInfo, int cachekey, String contactTitle, String contactSubtitle) {

        String imageUrl = Utilities.getPhotoUrl(contactInfo);

        // set text and avatar image (if available)
        AvatarHelper.setAvatarSmall(context, cardFrame2.avatarTileLayout, cardFrame2.avatarLetterTile, contactTitle, contactSubtitle);

        if (!Utilities.isEmpty2(imageUrl)) {
            final int dimenSize = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
            ImageUtils.loadImageUncached(imageUrl, context, cardFrame2.avatarImage, dimenSize, dimenSize);
            cardFrame2.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(cardFrame2.avatarImage);
            cardFrame2.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * Types 2005 and 2009 inflate the same home_conn_feed layout, so each hides the other's
     * sections. RecyclerView reuses a holder only for the view type it was created for, so the
     * sections one type hides are never needed by that type. Other types change nothing here.
     */
    private void applyConnectionVisibility(final ConnectionCardHolder cardFrame2, int rowtype) {

        if (rowtype == 2009) {   // profile update card
            cardFrame2.connectionDetails.setVisibility(View.GONE);
            cardFrame2.connectionActions.setVisibility(View.GONE);
            cardFrame2.statusBadge.setVisibility(View.GONE);

            cardFrame2.updateTime.setVisibility(View.VISIBLE);
            cardFrame2.updatesContainer.setVisibility(View.VISIBLE);

        } else if (rowtype == 2005) {   // connection card
            cardFrame2.updateTime.setVisibility(View.GONE);
            cardFrame2.updatesContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves the contact behind the update, fills the name and avatar, then rebuilds one row per
     * profile change. After that it marks the update as read and cancels its notification.
     */
    private void bindUpdateCard(final ConnectionCardHolder cardFrame2, final ListEntry listEntry, final int viewType) {

        final ConnectionCardHolder connectionFrame = cardFrame2;

        applyConnectionVisibility(connectionFrame, viewType);
        Context ctx = connectionFrame.updatesContainer.getContext();
        connectionFrame.updatesContainer.setBackground(ThemeHelper.getTabDrawable(ctx, ctx.getTheme()));

        final ParsedProfileInfo parsedInfo = (ParsedProfileInfo) listEntry.getPayload();
        final ContactItem cachedata = ConnUpdateHelper.resolveContactItem(parsedInfo);
        // Without a resolved contact the whole card root is hidden and nothing else is bound.
        if (cachedata == null) {
            logAdapterMessage("cachedata null, cannot render update card");
            connectionFrame.cardRoot.setVisibility(View.GONE);
            return;
        }
        final String socialTitle = cachedata.getTitle();
        connectionFrame.contactName.setText(cachedata.getTitle());

        bindConnectionProfile(connectionFrame, cachedata, cachedata.hashCode(), socialTitle, socialTitle);

        connectionFrame.profileArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsTracker.getInstance().trackEvent("conn_open_prof_frm_home_upd_card");
                openContactProfile(v, cachedata.getKey());
            }
        });

        connectionFrame.updateTime.setText(Utilities.formatRelativeDate(parsedInfo.getUpdatedTime()));
        // The old rows are removed first because this holder may have shown another update before,
        // and addView would otherwise pile the new rows onto the old ones.
        connectionFrame.updatesContainer.removeAllViews();

        // add views for 'new info updates for connection' types item
        ArrayList<ProfileUpdateItem> updateItems = ConnUpdateHelper.buildUpdateItems(parsedInfo);
        // Returning here skips the read-marking and the notification cancel below, so such an
        // entry stays unread.
        if (updateItems == null || updateItems.size() == 0) {
            logAdapterMessage("Panic: unexpected update size");
            return;
        }
        final String updateHeader = ConnUpdateHelper.getUpdateLabel(updateItems);
        connectionFrame.updateSummary.setText(updateHeader);

        // Flags the ends of the list for the row builder. For example, with three items, item 0 is
        // first and item 2 is last; a single item is both. Items the builder skips still count
        // toward these indexes.
        for (int i = 0; i < updateItems.size(); i++) {
            ProfileUpdateItem item = updateItems.get(i);
            if (i == 0) {
                item.setFirst(true);
            }
            if (i + 1 == updateItems.size()) {
                item.setLast(true);
            }
            View updateLayout = buildProfileUpdateRow(ctx, item);
            if (updateLayout != null) {
                connectionFrame.updatesContainer.addView(updateLayout);
            }
        }

        // mark both format types as read
        if (parsedInfo.isCurrentFormat()) {
            // Current-format updates are marked read through their Connection object; other
            // updates record a viewed time through the context instead.
            Connection currConn = parsedInfo.getSource();
            if (currConn != null) {
                currConn.markSeen();
            }
            else {
                logAdapterMessage("panic: connection object null for when_connected card");
            }
        }
        else {
            parsedInfo.updateViewedTime(context);
        }
        parsedInfo.cancelNotification(context, 115);
    }

    private void bindNewConnectionCard(final ConnectionCardHolder cardFrame2, Connection mPendingConnection, final int viewType) {

        final ConnectionCardHolder connectionFrame = cardFrame2;

        applyConnectionVisibility(connectionFrame, viewType);

        context.getString(R.string.conn_home_new_conn_title);

        connectionFrame.cardTitle.setText(R.string.you_have_new_conn);

        // The icon comes from the themed icon set at index 4, the same lookup the pending card
        // uses.
        int[] iconArr = ThemeIconResources.getInstance().getIconIds(52);
        connectionFrame.typeIcon.setImageResource(iconArr[4]);

        connectionFrame.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFeatureIntro(v);
            }
        });

        // The displayed name comes from the Connection itself, while the avatar and click target
        // come from its cached contact when one exists.
        final String socialTitle = mPendingConnection.getContactName();
        connectionFrame.contactName.setText(socialTitle);

        final ContactItem cachedata = mPendingConnection.getContact();
        if (cachedata != null) {

            bindConnectionProfile(connectionFrame, cachedata, cachedata.hashCode(), cachedata.getTitle(), cachedata.getTitle());
            connectionFrame.profileArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContactProfile(v, cachedata.getKey());
                }
            });
        } else {
            logAdapterMessage("cache info null for connection: " + mPendingConnection.getConnectionId());
            connectionFrame.profileArea.setOnClickListener(null);
            bindConnectionAvatar(connectionFrame, mPendingConnection.getImageUrl());
        }
        // Unlike the pending card, the date here is always formatted with formatDate, whether or
        // not a cached contact exists.
        final String msgText2 = Utilities.formatDate(mPendingConnection.getUpdateTime());
        connectionFrame.dateText.setText(msgText2);

        connectionFrame.statusBadge.setVisibility(View.VISIBLE);
        connectionFrame.ignoreButton.setVisibility(View.GONE);
        connectionFrame.acceptButton.setVisibility(View.GONE);
        connectionFrame.messageButton.setVisibility(View.VISIBLE);
        // The message button is shown only as a label: it is made unclickable and its listener is
        // cleared.
        connectionFrame.messageButton.setClickable(false);
        connectionFrame.messageButton.setOnClickListener(null);

        String connFirstname = "";
        // The first name is the text before the first space; for example "First Last" gives
        // "First". A null title gives "", so the message ends with "connected to ".
        if (socialTitle != null) {
            String[] pieces = socialTitle.split(" ");
            connFirstname = pieces[0];
        }
        final String buttonText = "Congrats! You are now connected to " + connFirstname;
        connectionFrame.messageButton.setText(buttonText);

        // bindConnectionCard calls markSeen again on the same Connection after this returns, so
        // the connection is marked twice on this path.
        mPendingConnection.markSeen();
    }

    /**
     * A sent question is shown with the current user's own contact in the header. If the profile
     * info or that contact is missing, the card is hidden and not bound.
     */
    private void bindSentQuestionCard(QuestionCardHolder _cardFrame, ListEntry item, int viewType) {

        final QuestionCardHolder cardFrame = _cardFrame;

        final ParsedProfileInfo parsedProfile = (ParsedProfileInfo) item.getPayload();
        final ContactItem myContact = ContactCache.getInstance().currentContact;
        if (cardFrame.isMissingData(parsedProfile, myContact)) {
            logAdapterMessage("displaySentQn: null inputs, cannot render card.");
            cardFrame.hide();
            return;
        }

        cardFrame.bindHeader(parsedProfile.isOwnProfile(), myContact);
        cardFrame.setSentQuestion(parsedProfile.getSummary().getName());
        cardFrame.setTimestamp(parsedProfile.getUpdatedTime());
        cardFrame.showSentState();

        if (parsedProfile.getSummary() != null) {
            cardFrame.bindAnswerInfo(parsedProfile.getSummary().getPriority(), parsedProfile.getSummary().getAnswers());
        }
        else {
            cardFrame.bindAnswerInfo(-1, null);
        }

        cardFrame.questionView.setClickable(true);
        // Tapping the question calls onItemUpdated with false, while the reply button below passes
        // true for the same profile info.
        cardFrame.questionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onItemUpdated(parsedProfile, false);
            }
        });

        cardFrame.setExpanded(false);
        cardFrame.refreshActions();

        cardFrame.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onItemUpdated(parsedProfile, true);
            }
        });
    }

    /**
     * On dismiss the pinned card of type 3029 is removed, and the first pinned card's label is
     * reset to the default title. Positions 0 and 1 are then refreshed. The position used is the
     * one captured when the card was bound.
     */
    private void bindConnectionIntroCard(ConnIntroCardHolder cardFrame, final int position, int viewType) {

        cardFrame.dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callbacks.onBadgeChanged(position);
                removeFeedItem(3029, position);

                // Needs at least one pinned card left after the removal, because get(0) on an
                // empty list throws IndexOutOfBoundsException.
                sources.getPinnedCards().get(0).setLabelText(HomeFeedManager.getInstance().getDefaultTitle(3));
                notifyItemChanged(0);
                notifyItemChanged(1);

            }
        });

        cardFrame.cardBackground.setBackgroundResource(backgroundForViewType(viewType));
    }

    private void bindMergeCard(MergeCardHolder cardFrame, int position, ConnectionFlags connectFlags, int viewType) {

        // Whether the card shows the optimizing state or the results state depends only on
        // Utilities.isBelow109(), checked again on every bind.
        bindOptimizingState(Utilities.isBelow109(), cardFrame);

        // A reachable source shows its added text and a tick and cannot be tapped. An unreachable
        // source's row calls onCountChanged(101), and the Facebook and Twitter rows pass the same
        // value.
        if (connectFlags.getFirstReachable()) {
            cardFrame.facebookText.setText(R.string.fb_contacts_added);
            cardFrame.facebookRow.setOnClickListener(null);
            cardFrame.facebookIcon.setImageResource(R.drawable.white_tick);
        }
        else {
            cardFrame.facebookRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onCountChanged(101);
                }
            });
        }

        if (connectFlags.getSecondReachable()) {
            cardFrame.twitterText.setText(R.string.twitter_contacts_added);
            cardFrame.twitterRow.setOnClickListener(null);
            cardFrame.twitterIcon.setImageResource(R.drawable.white_tick);
        }
        else {
            cardFrame.twitterRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onCountChanged(101);
                }
            });
        }

        cardFrame.cardBackground.setBackgroundResource(backgroundForViewType(viewType));
    }

    private void bindTakeTourCard(TakeTourCardHolder cardFrame, final int viewType) {

        cardFrame.tourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onTourRequested();
            }
        });

        cardFrame.cardBackground.setBackgroundResource(backgroundForViewType(viewType));
    }

    /**
     * The Boolean is auto-unboxed. While optimizing, the animation loops and the results button is
     * hidden. Otherwise the animation is cancelled and hidden, and the results button calls
     * onRefresh.
     */
    private void bindOptimizingState(Boolean isOptimizing, final MergeCardHolder cardFrame) {

        if (isOptimizing) {
            Context ctx = cardFrame.progressContainer.getContext();
            cardFrame.progressContainer.setBackground(ThemeHelper.getAlertButtonDrawable(ctx, ctx.getTheme()));
            cardFrame.progressAnimation.setVisibility(View.VISIBLE);
            cardFrame.progressAnimation.loop(true);
            cardFrame.progressAnimation.playAnimation();

            cardFrame.headerText.setText(R.string.started_optimizing_hdr1);
            cardFrame.bodyText.setText(R.string.started_optimizing_body);
            cardFrame.viewResultsButton.setVisibility(View.GONE);
        }
        else {
            cardFrame.progressContainer.setBackground(null);
            cardFrame.progressAnimation.cancelAnimation();
            cardFrame.progressAnimation.setVisibility(View.GONE);

            cardFrame.headerText.setText(R.string.analysis_complete_hdr);
            cardFrame.bodyText.setText(R.string.analysis_complete_body);
            cardFrame.viewResultsButton.setVisibility(View.VISIBLE);

            cardFrame.viewResultsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onRefresh();
                }
            });
        }
    }

    /**
     * Checks every position and notifies each merge card, so its next bind reads the optimizing
     * flag again. Each step fetches the entry again through getItemViewType.
     */
    public void refreshMergeCards() {

        // find where merge card is and refresh
        int numItems = getItemCount();
        for (int i = 0; i < numItems; i++) {
            int viewType = getItemViewType(i);
            if (viewType == 3023) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Unlike the sent card, the header contact here is resolved from the profile info, so it is
     * the sender. Tapping the sender opens that contact's profile, and binding cancels the
     * question's notification.
     */
    private void bindIncomingQuestionCard(QuestionCardHolder _cardFrame, ListEntry item, int viewType) {

        final QuestionCardHolder cardFrame = _cardFrame;
        final ParsedProfileInfo parsedProfile = (ParsedProfileInfo) item.getPayload();
        final ContactItem contactInfo = ConnUpdateHelper.resolveContactItem(parsedProfile);

        if (cardFrame.isMissingData(parsedProfile, contactInfo)) {
            logAdapterMessage("displayIncomingQn: null inputs, cannot render card.");
            cardFrame.hide();
            return;
        }

        contactInfo.getTitle();

        cardFrame.bindHeader(parsedProfile.isOwnProfile(), contactInfo);
        cardFrame.setReceivedQuestion(parsedProfile.getSummary().getName());
        cardFrame.setTimestamp(parsedProfile.getUpdatedTime());
        cardFrame.bindSender(contactInfo);

        // With no summary, bindAnswerInfo gets -1 and null instead of a priority and answers.
        if (parsedProfile.getSummary() != null) {
            cardFrame.bindAnswerInfo(parsedProfile.getSummary().getPriority(), parsedProfile.getSummary().getAnswers());
        }
        else {
            cardFrame.bindAnswerInfo(-1, null);
        }

        cardFrame.setExpanded(false);
        cardFrame.senderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AnalyticsTracker.getInstance().trackEvent("conn_open_prof_frm_home_upd_card");
                openContactProfile(v, contactInfo.getKey());
            }
        });

        cardFrame.refreshActions();

        cardFrame.questionView.setClickable(true);
        cardFrame.questionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onItemUpdated(parsedProfile, false);
            }
        });

        cardFrame.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onItemUpdated(parsedProfile, true);
            }
        });

        parsedProfile.cancelNotification(context, 119);
    }

    /**
     * The action button is wired to callbacks.onError only when the holder's bind accepts the
     * entry; otherwise its listener is cleared. Tapping the card body calls callbacks.onLoaded.
     */
    private void bindAskHelpCard(AskHelpCardHolder cardFrame, int position, ListEntry entry) {

        if (cardFrame.bind(entry)) {
            cardFrame.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.onError();
                }
            });
        }
        else {
            cardFrame.actionButton.setOnClickListener(null);
        }

        bindAskHelpAvatar(cardFrame);
        Context ctx = cardFrame.cardLayout.getContext();
        cardFrame.cardLayout.setBackground(ThemeHelper.getTabDrawable(ctx, ctx.getTheme()));

        cardFrame.cardLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logAdapterMessage("createAskHelpCard: launching activity to compose qn");
                callbacks.onLoaded();
            }
        });

    }

    /**
     * The avatar is the primary user's own, so every ask-help card shows the same tile and photo.
     */
    private void bindAskHelpAvatar(AskHelpCardHolder cardFrame) {

        // [0] photo url, [1] name
        String[] myDetails = Utilities.getPrimaryContactInfo();
        String avatarUrl = myDetails[0];
        String socialTitle = myDetails[1];

        AvatarHelper.setAvatarSmall(context, cardFrame.avatarTileLayout, cardFrame.avatarLetterTile, socialTitle, socialTitle);

        if (Utilities.isEmpty2(avatarUrl)) {
            ImageUtils.clearImage(cardFrame.avatarImage);
            cardFrame.avatarImage.setVisibility(View.GONE);
        }
        else {
            int dimenSize = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
            ImageUtils.loadImageUncached(avatarUrl, context, cardFrame.avatarImage, dimenSize, dimenSize);
            cardFrame.avatarImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null or invalid payload, or one that is neither pending nor connected, returns without
     * touching the views, so the holder keeps whatever it showed last. markSeen runs only after
     * one of the two card binds has run.
     */
    private void bindConnectionCard(ConnectionCardHolder cardFrame2, ListEntry item, int viewType) {

        final Connection con = (Connection) item.getPayload();
        if (con == null || !con.isValid())
            return;

        if (con.isPending()) {
            bindPendingConnectionCard(cardFrame2, con, viewType);
        }
        else {
            if (!con.isConnected()) {
                return;
            }
            bindNewConnectionCard(cardFrame2, con, viewType);
        }

        con.markSeen();
    }

    private void bindPendingConnectionCard(final ConnectionCardHolder cardFrame2, final Connection con, final int viewType) {

        // A request the user started shows "Sent Invite" and hides the status badge. A request the
        // user received shows "Connection Request" with the badge.
        boolean waitingReply = con.isInitiatedByMe();

        applyConnectionVisibility(cardFrame2, viewType);
        cardFrame2.cardTitle.setText(waitingReply ? "Sent Invite" : "Connection Request");

        int[] iconArr = ThemeIconResources.getInstance().getIconIds(52);
        cardFrame2.typeIcon.setImageResource(iconArr[4]);

        cardFrame2.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFeatureIntro(v);
            }
        });

        String socialTitle = con.getContactName();
        if (socialTitle != null) {
            cardFrame2.contactName.setText(socialTitle);
        }
        String dateStr;

        // With a cached contact the date uses formatTime and the profile area opens the contact.
        // Without one, the social avatar is shown, the area cannot be tapped, and the date uses
        // formatDate.
        final ContactItem contactCache = con.getContact();
        if (contactCache != null) {
            bindConnectionProfile(cardFrame2, contactCache, contactCache.hashCode(), contactCache.getTitle(), contactCache.getTitle());
            dateStr = Utilities.formatTime(con.getUpdateTime());
            cardFrame2.profileArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContactProfile(v, contactCache.getKey());
                }
            });
        } else {
            logAdapterMessage("cache info null for xid: " + con.getConnectionId());
            bindConnectionAvatar(cardFrame2, con.getImageUrl());
            cardFrame2.profileArea.setOnClickListener(null);
            dateStr = Utilities.formatDate(con.getUpdateTime());
        }
        cardFrame2.dateText.setText(dateStr);

        cardFrame2.messageButton.setVisibility(View.GONE);
        cardFrame2.acceptButton.setVisibility(View.VISIBLE);
        cardFrame2.ignoreButton.setVisibility(View.VISIBLE);

        // Both buttons pass the same Connection object to the listener, which decides what
        // accepting or ignoring does.
        cardFrame2.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callbacks.onConnectionAdded(con);
            }
        });

        cardFrame2.ignoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onConnectionRemoved(con);
            }
        });

        cardFrame2.statusBadge.setVisibility(waitingReply ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the shared follower adapter once. The listener it receives is whatever callbacks
     * holds at that moment, so calling setCallbacks later does not reach it.
     */
    private void ensureFollowerAdapter() {
        if (followerAdapter == null) {
            followerAdapter = new SocialConnectionAdapter(ApplicationNekt.getAppContext(), callbacks);
        }
    }

    /**
     * The dialog needs the fragment's Activity. Its OK listener only writes a log line.
     */
    private void showFeatureIntro(View v) {
        new ConnFeatureIntroDialog(fragment.getActivity(), new Listeners.ClickListener() {
            @Override
            public void onClick() {
                Utilities.log(Log.WARN, "Conn: Feature intro dialog: Ok button clicked. ");
            }
        }).show();
    }

    /**
     * Builds the shared invitee adapter once with the application context, the current callbacks
     * and the fragment's Activity.
     */
    private void ensureInviteeAdapter() {
        if (inviteeAdapter == null) {
            inviteeAdapter = new PotConnInviteesAdapter(ApplicationNekt.getAppContext(), callbacks, fragment.getActivity());
        }
    }

    private static void logAdapterMessage(String string) {
        Utilities.log(Log.WARN, "---> (AdapterHome): " + string);
    }

    /**
     * The URL comes from the clicked view's tag, which the Twitter and Facebook binds set.
     * FLAG_ACTIVITY_NEW_TASK lets startActivity run when context is not an Activity. An empty tag
     * does nothing.
     */
    public void openSocialLink(View v) {
        String url = (String) v.getTag();
        if (!Utilities.isEmpty2(url)) {

            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            // track event: user opened a social feed item
            AnalyticsTracker.getInstance().trackEvent("social_feed_click");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    }

    @Override
    public int getItemCount() {

        // Returns the sum of the three list sizes, or 0 before setSources is called, so an adapter
        // without sources shows an empty list.
        int count = 0;

        if (sources != null) {
            count += sources.getPinnedCards().size() + sources.getTrailingCards().size() + sources.getRegularCards().size();
        }
        return count;
    }

    /**
     * Payload type takes precedence over the entry's own position field. A Connection gives 2005.
     * Profile info with neither a summary detail nor a summary name gives 2009, otherwise 2033.
     * Any other payload uses the position field, and a missing entry gives 0.
     */
    @Override
    public int getItemViewType(int position) {

        int viewType = 0;
        ListEntry item = getFeedItem(position);

        if (item != null) {

            // find specialized type
            Object payload = item.getPayload();

            if (ConnUpdateHelper.isConnection(payload)) {
                viewType = 2005;
            }
            else if (ConnUpdateHelper.isProfileInfo(payload)) {
                ParsedProfileInfo parsedInfo = (ParsedProfileInfo) payload;
                if (!parsedInfo.hasSummaryDetail() && !parsedInfo.hasSummaryName()) {
                    viewType = 2009;
                }
                else {
                    viewType = 2033;
                }
            }
            else {
                viewType = item.getPosition();
            }
        }
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Recomputes the type and the entry for this position. Each cast below depends on
        // onCreateViewHolder having made the matching holder class for that type.
        final RecyclerView.ViewHolder mHolder = holder;

        int viewType = getItemViewType(position);

        final ListEntry item = getFeedItem(position);

        switch (viewType) {

            // Type 0 comes from a missing entry; it is only logged and the holder is left as it
            // is.
            case 0: {
                Utilities.log(Log.WARN, "########### Unknown row type Follower feeds, render #######");
                break;
            }

            case 253: { // native ad
                AdHolder data = (AdHolder) item.getPayload();
                ((NativeAdViewHolder) mHolder).bindAd(data, fragment.getActivity());
                break;
            }

            case 500: { // system feed
                bindSystemFeed(mHolder, item);
                break;
            }

            case 504: { // follower feed
                final NestedListViewHolder listViewHolder = (NestedListViewHolder) mHolder;
                bindFollowerFeed(listViewHolder, item);
                break;
            }

            case 505: { // facebook
                FeedItemViewHolder holder1 = (FeedItemViewHolder) mHolder;
                Profile customProfile = null;
                if (item != null) {
                    customProfile = (Profile) item.getPayload();
                }
                // The entry's level picks the Facebook sub-type that bindFacebookFeed branches on.
                bindFacebookFeed(holder1, customProfile, item, item.getLevel(), position);
                break;
            }

            case 506: { // twitter
                FeedHolder feedHolder = (FeedHolder) mHolder;
                Address socialFeed = (item != null) ? (Address) item.getPayload() : null;
                bindTwitterFeed(feedHolder, socialFeed, item);
                break;
            }

            case 2005: { // connection
                ConnectionCardHolder cardFrame2 = (ConnectionCardHolder) mHolder;
                bindConnectionCard(cardFrame2, item, viewType);
                break;
            }

            case 2009: { // connection profile update
                ConnectionCardHolder cardFrame2 = (ConnectionCardHolder) mHolder;
                bindUpdateCard(cardFrame2, item, viewType);
                break;
            }

            case 2033: { // question
                QuestionCardHolder questionCard = (QuestionCardHolder) mHolder;
                // Profile info the user owns is shown as a sent question; all other profile info
                // is shown as an incoming question.
                if (((ParsedProfileInfo) item.getPayload()).isOwnProfile()) {
                    bindSentQuestionCard(questionCard, item, viewType);
                    break;
                }
                bindIncomingQuestionCard(questionCard, item, viewType);
                break;
            }

            case 3007: { // invitees to connect
                final TipsCardHolder mHolder3 = (TipsCardHolder) mHolder;
                bindInviteesFeed(mHolder3, item, viewType);
                break;
            }

            case 3019: { // take tour
                TakeTourCardHolder cardFrame = (TakeTourCardHolder) mHolder;
                bindTakeTourCard(cardFrame, viewType);
                break;
            }

            case 3023: { // merge card
                MergeCardHolder cardFrame = (MergeCardHolder) mHolder;
                ConnectionFlags connFlags = (item != null) ? (ConnectionFlags) item.getPayload() : null;
                bindMergeCard(cardFrame, position, connFlags, viewType);
                break;
            }

            case 3029: { // connection intro
                ConnIntroCardHolder cFrame = (ConnIntroCardHolder) mHolder;
                bindConnectionIntroCard(cFrame, position, viewType);
                break;
            }

            case 3037: { // ask help
                AskHelpCardHolder mCard = (AskHelpCardHolder) mHolder;
                bindAskHelpCard(mCard, position, item);
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Most layouts are inflated without a parent, so their root layout_ attributes are not
        // applied. The merge card is inflated against the parent with attachToRoot false, so its
        // root layout params are kept.
        switch (viewType) {

            case 253: { // native ad
                View v = View.inflate(parent.getContext(), R.layout.vmax_custom_ad_layout, null);
                holder = new NativeAdViewHolder(v);
                break;
            }

            case 500: { // system feed
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_system_feed, null);
                holder = new ActionCardViewHolder(v);
                break;
            }

            case 504: { // follower feed
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_follower_select_feed, null);
                holder = new NestedListViewHolder(v);
                break;
            }

            case 505: { // facebook
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fb_type1, null);
                holder = new FeedItemViewHolder(v);
                break;
            }

            case 506: { // twitter
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.twitter_feed_common_new, null);
                holder = new FeedHolder(v);
                break;
            }

            // Types 2005 and 2009 share this layout and holder class; applyConnectionVisibility
            // shows each type's sections at bind time.
            case 2005: { // connection
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_conn_feed, null);
                holder = new ConnectionCardHolder(v);
                break;
            }

            case 2009: { // connection profile update
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_conn_feed, null);
                holder = new ConnectionCardHolder(v);
                break;
            }

            case 2033: { // question
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_qn_from_conn, null);
                holder = new QuestionCardHolder(v);
                break;
            }

            case 3007: { // invitees to connect
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_potential_conn_invitees, null);
                holder = new TipsCardHolder(v);
                break;
            }

            case 3019: { // take tour
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_take_tour_card, null);
                holder = new TakeTourCardHolder(v);
                break;
            }

            case 3023: { // merge card
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.hometab_merge, parent, false);
                holder = new MergeCardHolder(v);
                break;
            }

            case 3029: { // connection intro
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_conn_intro, null);
                holder = new ConnIntroCardHolder(v);
                break;
            }

            case 3037: { // ask help
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_conn_ask_help, null);
                holder = new AskHelpCardHolder(v);
                break;
            }

            // Any unknown type still gets a placeholder holder, and onBindViewHolder's default
            // case leaves it unbound.
            default: {
                Utilities.log(Log.WARN, "########### Unknown row type Follower feeds #######");
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.invalidrowlayout, null);
                holder = new EmptyViewHolder(v);
                break;
            }
        }
        return holder;
    }

    /**
     * The boundaries are cumulative, in the order pinned, regular, trailing. For example, with 2
     * pinned, 3 regular and 1 trailing, positions 0 to 1 are pinned, positions 2 to 4 are regular
     * at position minus 2, and position 5 is trailing at 5 minus 2 minus 3, which is 0. Any
     * position outside 0 to 5 gives null.
     */
    private ListEntry getFeedItem(int position) {

        ListEntry item = null;

        final int pinnedItemsCount = sources.getPinnedCards().size();
        final int trailingItemsCount = sources.getTrailingCards().size();
        final int regularitemsCount = sources.getRegularCards().size();

        int pinnedCount = 0 + pinnedItemsCount;
        int regularCount = pinnedCount + regularitemsCount;
        int trailingCount = regularCount + trailingItemsCount;

        if (sources != null) {

            if (position >= 0 && position < pinnedCount && pinnedItemsCount > 0) {
                item =  sources.getPinnedCards().get(position);
            }
            else if (position >= pinnedCount && position < regularCount && regularitemsCount > 0) {
                item =  sources.getRegularCards().get(position - pinnedItemsCount);
            }
            else if (position >= regularCount && position < trailingCount && trailingItemsCount > 0) {
                item = sources.getTrailingCards().get(position - pinnedItemsCount - regularitemsCount);
            }
        }
        return item;
    }

    /**
     * Replaces the listener used by click handlers. Child adapters that are already built keep the
     * listener they were built with.
     */
    public void setCallbacks(FeedViewListener callbs) {
        callbacks = callbs;
    }

    /**
     * Only swaps the card set. It does not call notifyDataSetChanged, so the caller has to refresh
     * the list.
     */
    public void setSources(FeedCardSet newSet) {
        sources = newSet;
    }

    /**
     * Forwards the contact to the shared invitee adapter's connect-sent toast.
     */
    public void addInvitee(Object contact) {
        inviteeAdapter.showConnectSentToast(contact);
    }

    /**
     * Passes the contact, its position in the nested list and the connection id to the invitee
     * adapter's connect-error handling.
     */
    public void addInviteeWithTag(Object contact, int position, String connectionId) {

        inviteeAdapter.showConnectError(contact, position, connectionId);

    }

    /**
     * Forwards the contact to the shared invitee adapter's invite-sent toast.
     */
    public void removeInvitee(Object contact) {
        inviteeAdapter.showInviteSentToast(contact);
    }

    /**
     * Passes the contact, its nested position and the connection id to the invitee adapter's
     * invite-error handling.
     */
    public void removeInviteeWithTag(Object contact, int position, String connectionId) {
        inviteeAdapter.showInviteError(contact, position, connectionId);
    }
}
