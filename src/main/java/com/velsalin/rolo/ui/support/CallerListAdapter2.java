/*
 * Drives the contact list RecyclerView. Each element of items is mapped to a row kind (contact,
 * tip card, horizontal favourites strip, section header, placeholder or ad) and bound to the
 * matching holder. Contact rows can be swiped through the inherited swipeState. Taps, long presses
 * and quick-action buttons find their row from the position stored as the view's tag. The shared
 * mode field (11 normal, 12 selecting) and selectedPositions drive multi-select together with the
 * hosting HomeActivityNew and ContactListFragment, which this class casts to directly.
 * Fast-scroller section letters come from the first letter of each contact title.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.animation.RevealView;
import com.velsalin.rolo.fastscroll.FastScrollRecyclerView;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.ContactListFragment;
import com.velsalin.rolo.ui.holders.NativeAdViewHolder;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * The adapter itself is the click listener for row cards and avatars, and onClick tells them apart
 * by view id.
 */
public class CallerListAdapter2 extends SwipeRevealAdapter implements View.OnClickListener, FastScrollRecyclerView.SectionedAdapter {

    /**
     * Value 5 is also what getItemViewType returns for an ExtraItem, so ExtraItem elements are
     * shown with the phone-verify tip layout.
     */
    private static final int TYPE_HEADER = 5;
    /**
     * Mixed element list. Every element must be a ContactItem, ExtraItem, ContactListHolder,
     * ContactHeader, SupportPlaceholder or AdHolder, because getItemViewType casts anything else
     * to AdHolder.
     */
    public ArrayList<Object> items;
    android.support.v4.app.Fragment fragment;
    TextView titleView;
    /**
     * Holds adapter positions of selected rows, not contact ids, so an entry points at whatever
     * element sits at that index in items.
     */
    public HashSet<Integer> selectedPositions = new HashSet<Integer>();
    /**
     * 11 is the normal list and 12 is selection mode; onBindViewHolder, onClick, toggleSelection
     * and enterSelectionMode all branch on or set this value.
     */
    public int mode = 11;
    /**
     * Created lazily on the first bind of a favourites strip and reused by every later strip.
     */
    private FavouriteContactsAdapter frequentAdapter;
    private Context context;
    private int[] themeColors;
    private View.OnClickListener quickActionListener;

    private int pendingIndex = -1;
    private RevealView cachedContact = null;
    private RelativeLayout rootLayout = null;
    private FrameLayout frameLayout = null;
    private RelativeLayout.LayoutParams layoutParams = null;
    private boolean scrolling = false;

    public CallerListAdapter2(Context context, android.support.v4.app.Fragment fragment, TextView titleView) {
        this.context = context;
        this.fragment = fragment;
        this.titleView = titleView;
        // Theme resource ids handed to every CallerRowViewHolder built in onCreateViewHolder.
        themeColors = ThemeIconResources.getInstance().getIconIds(14);

        // One listener shared by all four quick-action buttons of every row; the row comes from
        // the Integer tag set in onBindViewHolder and the action from the button id.
        quickActionListener = new View.OnClickListener() {

            @Override
            public void onClick(View target) {
                // close any other revealed layout
                resetSwipe(false);
                int index = (Integer) target.getTag();
                int id = target.getId();
                // A tag can outlive a shrink of items, so an index at or past the end is ignored
                // instead of throwing.
                if (index >= items.size()) {
                    return;
                }
                ContactItem contact = (ContactItem) items.get(index);
                if (contact != null) {
                    // action stays null when the id matches none of the four buttons, and that
                    // null is still passed to the fragment.
                    String action = null;
                    if (id == R.id.quick_action_4) {
                        action = "message";
                    } else if (id == R.id.quick_action_3) {
                        action = "reminder";
                    } else if (id == R.id.quick_action_2) {
                        action = "notes";
                    } else if (id == R.id.quick_action_1) {
                        action = "share";
                    }
                    ((ContactListFragment) fragment).onQuickActionSelected(contact, action);
                }
            }
        };

    }

    /**
     * HashSet.add returns false when the position is already present, so a second call for the
     * same row removes it. Removing the last selection leaves selection mode: mode returns to 11,
     * the activity exits selection mode and open swipes close. Otherwise only the options menu is
     * rebuilt. Example: with {2, 5} selected, toggling 5 leaves {2} and reports a count of 1.
     */
    private void toggleSelection(int position) {
        if (!selectedPositions.add(position)) {
            selectedPositions.remove(position);
        }
        notifyItemChanged(position);
        ((HomeActivityNew) fragment.getActivity()).updateSelectionCount(selectedPositions.size());
        if (selectedPositions.size() == 0) {
            mode = 11;
            ((HomeActivityNew) fragment.getActivity()).exitSelectionMode();
            resetSwipe(false);
        } else if (fragment != null) {
            fragment.getActivity().invalidateOptionsMenu();
        }
    }


    /**
     * Empties the selection and returns to mode 11 before the fragment re-sets this adapter and
     * the activity leaves selection mode.
     */
    public void clearSelection() {
        selectedPositions.clear();
        mode = 11;
        ((ContactListFragment) fragment).setAdapterWithAd(this, false);
        ((HomeActivityNew) fragment.getActivity()).exitSelectionMode();
        resetSwipe(false);
    }

    /**
     * Only swaps the reference; the caller has to notify the adapter of the change.
     */
    public void setItems(ArrayList<Object> itemList) {
        this.items = itemList;
    }

    /** The list tells whether it is being scrolled. */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    /**
     * Type 101 is the only header whose count is shown. Other headers set the count INVISIBLE, so
     * it still takes up its space. The count is zero-padded to two digits: 7 becomes "07", and 123
     * stays "123".
     */
    private void bindHeader(HeaderViewHolder headerViewHolder, ContactHeader contactHeader) {
        String tag = "";
        if (contactHeader.getType() == 101) {
            tag = headerViewHolder.titleText.getContext().getString(R.string.ctc_header_favourites);
            headerViewHolder.countText.setVisibility(View.VISIBLE);
        } else {
            tag = headerViewHolder.titleText.getContext().getString(R.string.ctc_header_contacts);
            headerViewHolder.countText.setVisibility(View.INVISIBLE);
        }

        headerViewHolder.titleText.setText(tag);
        ThemeHelper.applyInfoBadge(headerViewHolder.countText);
        headerViewHolder.countText.setText(String.format(Locale.getDefault(), "%02d", contactHeader.getCount()));
    }

    /**
     * Does nothing until a favourites strip has been bound, because frequentAdapter is only
     * created in bindFrequentContacts.
     */
    public void setFrequentContacts(ArrayList<Section> favourites) {
        if (frequentAdapter != null) {
            frequentAdapter.showDefaultNumberDialog(favourites);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }


    /**
     * Maps the element class to a view type that onCreateViewHolder reads back: ContactItem 0,
     * ExtraItem 5, ContactListHolder 6, ContactHeader 7 and SupportPlaceholder 8. For an AdHolder,
     * its getPosition value is used as the view type, and only 253 gets the native ad layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof ContactItem) {
            return 0;
        }
        if (items.get(position) instanceof ExtraItem) {
            return 5;
        }
        if (items.get(position) instanceof ContactListHolder) {
            return 6;
        }
        if (items.get(position) instanceof ContactHeader) {
            return 7;
        }
        if (items.get(position) instanceof SupportPlaceholder) {
            return 8;
        }
        return ((AdHolder) items.get(position)).getPosition();
    }

    //get title of the row
    @Override
    public String getSectionName(int position) {
        // Negative positions give "*"; any other position takes its letter from getSectionChar.
        String name = (position > -1 && position >= 0 ?
                String.valueOf(getSectionChar(position)) : "*");
        return name;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Contact rows are bound in order: selection overlay, swipe state, quick actions, then
        // name, avatar and badge.
        if (holder instanceof CallerRowViewHolder) {
            CallerRowViewHolder viewHolder = (CallerRowViewHolder) holder;

            // The position tag is how onClick finds the contact for this card.
            viewHolder.cardViewLayout.setTag(position);
            viewHolder.cardViewLayout.setOnClickListener(this);

            // The selection overlay and long-press selection are set up only when isModernTheme
            // returns true.
            if (isModernTheme()) {
                if (this.mode == 12) {
                    viewHolder.selectContainer.setVisibility(View.VISIBLE);
                    // Checked rows get the theme selector colour and a tick avatar. Unchecked rows
                    // are reset to transparent with the selector hidden, so a recycled view does
                    // not keep an old tick.
                    if (selectedPositions.contains(position)) {
                        Resources.Theme theme = viewHolder.selectContainer.getContext().getTheme();
                        viewHolder.selectContainer.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("selector_row_bg", theme));
                        viewHolder.selectorImage.setVisibility(View.VISIBLE);
                        GradientDrawable selectorAvatarBg = new GradientDrawable();
                        selectorAvatarBg.setColor(ThemeColorResolver.getInstance().resolveColor("selector_avatar_bg", theme));
                        selectorAvatarBg.setCornerRadius(context.getResources().getDimension(R.dimen.avatar_radius));
                        viewHolder.selectorImage.avatarLayout.setBackground(selectorAvatarBg);
                        viewHolder.selectorImage.avatarImage.setImageResource(R.drawable.easy_add_tick);
                        viewHolder.selectorImage.badgeView.setVisibility(View.GONE);
                    } else {
                        viewHolder.selectContainer.setBackgroundColor(Color.TRANSPARENT);
                        viewHolder.selectorImage.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.selectContainer.setVisibility(View.GONE);
                }
                // position is captured at bind time, so a long press acts on the row this holder
                // was last bound to.
                viewHolder.cardViewLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Clears pending swipe state, switches to mode 12 (no effect if already
                        // there), closes open rows, then toggles this row. A long press on an
                        // already selected row therefore unselects it.
                        releaseState();
                        enterSelectionMode();
                        resetSwipe(false);
                        toggleSelection(position);
                        return true;
                    }
                });
            }

            // Recycled holders may still be revealed from a previous row, so each bind starts
            // closed.
            viewHolder.swipeLayout.close(false);
            // Support for Contact Selection Layout.
            if (this.mode == 12) {
                // Swiping is locked under this position's key while selecting, so a row cannot be
                // revealed during selection, and it is unlocked again in normal mode.
                swipeState.lockSwipe(new String[]{String.valueOf(position)});
            } else {
                swipeState.unlockSwipe(new String[]{String.valueOf(position)});
            }
            // Handle Layout Mode for Contact Themes.
            if (ThemeSelection.getInstance().getThemeId() == 11) {
                viewHolder.swipeLayout.setMode(0);
            } else {
                viewHolder.swipeLayout.setMode(1);
            }
            // Uses the same position string as the key that lock and unlock used above.
            swipeState.bind(viewHolder.swipeLayout, String.valueOf(position));
            // size the background layout from the screen width
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utilities.dpToPixels(context,
                    Utilities.getScreenWidthDp() - ((int) (0.42 * 200))), LinearLayout.LayoutParams.MATCH_PARENT);
            // The revealed background width is the screen width minus (int)(0.42 * 200) = 84 dp.
            // On a 360 dp screen that is 276 dp, converted to pixels.
            viewHolder.bgLayout.setLayoutParams(params);

            viewHolder.swipeLayout.setTag(Integer.valueOf(position));
            // Only opening is handled: the opened layout goes to the base adapter's setOpenLayout,
            // and close and slide events are ignored.
            viewHolder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout view) {

                }

                @Override
                public void onOpened(SwipeRevealLayout view) {
                    setOpenLayout(view);
                }

                @Override
                public void onSlide(SwipeRevealLayout view, float slideOffset) {

                }
            });

            viewHolder.quickAction1Layout.setOnClickListener(quickActionListener);
            viewHolder.quickAction2Layout.setOnClickListener(quickActionListener);
            viewHolder.quickAction3Layout.setOnClickListener(quickActionListener);
            viewHolder.quickAction4Layout.setOnClickListener(quickActionListener);

            // The buttons carry the row position so quickActionListener can find the contact.
            viewHolder.quickAction1Layout.setTag(Integer.valueOf(position));
            viewHolder.quickAction2Layout.setTag(Integer.valueOf(position));
            viewHolder.quickAction3Layout.setTag(Integer.valueOf(position));
            viewHolder.quickAction4Layout.setTag(Integer.valueOf(position));

            ContactItem contact = (ContactItem) items.get(position);

            // All four buttons are made visible first because holders are recycled. A contact that
            // is not archived then hides buttons 1 and 4 and drops the weight sum from 4 to 2, so
            // the remaining notes and reminder buttons each take half the width.
            viewHolder.quickAction1Layout.setVisibility(View.VISIBLE);
            viewHolder.quickAction2Layout.setVisibility(View.VISIBLE);
            viewHolder.quickAction3Layout.setVisibility(View.VISIBLE);
            viewHolder.quickAction4Layout.setVisibility(View.VISIBLE);

            viewHolder.bgLayout.setWeightSum(4);
            if (!contact.isArchived()) {
                viewHolder.quickAction1Layout.setVisibility(View.GONE);
                viewHolder.quickAction4Layout.setVisibility(View.GONE);
                viewHolder.bgLayout.setWeightSum(2);
            }

            // now update name.
            viewHolder.nameView.setText(contact.getTitle());
            // set profile image first
            bindContactRow(viewHolder, contact, position, contact.getTitle());
            bindRowStatus(viewHolder, contact);
        } else if (holder instanceof NativeAdViewHolder) {
            // Only reached for view type 253, whose element is an AdHolder.
            AdHolder adHolder = (AdHolder) items.get(position);
            ((NativeAdViewHolder) holder).bindAd(adHolder, fragment.getActivity());
        } else if (holder instanceof PhoneVerifyTipViewHolder) {
            // ExtraItem rows show the phone-verification tip card.
            PhoneVerifyTipViewHolder viewHolder = (PhoneVerifyTipViewHolder) holder;

            viewHolder.icon.setImageResource(R.drawable.phone_verified);
            viewHolder.headerText.setText(R.string.phone_verify_tip_title);
            viewHolder.contentText.setText(R.string.phone_verify_tip_subtitle);
            viewHolder.closeIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(19)[0]);
            viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.log(5, "dismissed (closed) PhoneVerify tooltip");
                    // Defers the tip through TipManager, then reloads contacts so the list is
                    // rebuilt.
                    TipManager.getInstance().markTipsLater(50);
                    ((ContactListFragment) fragment).loadContacts();
                }
            });

            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.log(5, "tapped tooltip PhoneVerify");
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_from_contact_list_tip");

                    // On dismiss, the list is refreshed only if the verification-status preference
                    // is set. In that case the two tip preference keys are cleared first.
                    Utilities.showPhoneVerifyDialogWithOption(fragment.getActivity(), false, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")) {
                                AppPreferences.remove("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME");
                                AppPreferences.remove("KEY_TIPS_LATER_50");
                                ((ContactListFragment) fragment).loadContacts();
                            }
                        }
                    }, true);
                }
            });
        } else if (holder instanceof FrequentContactsViewHolder) {
            // Favourites strip; setup and data refresh happen in bindFrequentContacts.
            bindFrequentContacts((FrequentContactsViewHolder) holder, (ContactListHolder) items.get(position));
        } else if (holder instanceof HeaderViewHolder) {
            bindHeader((HeaderViewHolder) holder, (ContactHeader) items.get(position));
        } else
            if (holder instanceof SupportViewHolder) {
                // the recycler header has nothing to bind
        }
    }

    /**
     * In mode 12 any tap toggles selection. Otherwise, a tap that closeItemAt reports as closing
     * an open swipe row is consumed. Every other tap on the card or avatar opens the contact's
     * profile, passing the position as a string.
     */
    @Override
    public void onClick(View target) {
        int index = (Integer) target.getTag();

        if (this.mode == 12) {
            toggleSelection(index);
            return;
        }
        if (closeItemAt(index)) {
            // no need to handle this click
            return;
        }
        ContactItem contact = ((ContactItem) items.get(index));
        if (target.getId() == R.id.profile_image_container) {
            Utilities.openProfileFromFragment(fragment, contact, String.valueOf(index));
        } else if (target.getId() == R.id.card_view_layout) {
            if (fragment != null) {
                Utilities.openProfileFromFragment(fragment, contact, String.valueOf(index));
            }
        }
    }

    /**
     * viewType 0 is a contact row, and 5, 6, 7, 8 and 253 get their own holders. Any other value
     * gets the row header layout, still wrapped in a CallerRowViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frq_caller_row_content, null);
        } else if (viewType == 253) {
            v = View.inflate(parent.getContext(), R.layout.vmax_custom_ad_layout, null);
            return new NativeAdViewHolder(v);
        } else if (viewType == TYPE_HEADER) {
            v = View.inflate(parent.getContext(), R.layout.call_log_tips, null);
            return new PhoneVerifyTipViewHolder(v);
        }
        else if (viewType == 6) {
            v = View.inflate(parent.getContext(), R.layout.freq_contacts_layout, null);
            return new FrequentContactsViewHolder(v);
        } else if (viewType == 7) {
            v= View.inflate(parent.getContext(), R.layout.contacts_header_layout, null);
            return new HeaderViewHolder(v);
        }else if (viewType == 8){
            v = View.inflate(parent.getContext(), R.layout.recycler_header, null);
            return new SupportViewHolder(v);
        }else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frq_caller_row_header, null);
        }
        return new CallerRowViewHolder(v, themeColors);
    }

    /**
     * Removes this adapter as click listener from contact rows still attached when it is detached,
     * so those views stop calling back into it.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        for (int i = 0, size = recyclerView.getChildCount(); i < size; i++) {
            View child = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
            if (!(holder instanceof CallerRowViewHolder)) {
                continue;
            }
            CallerRowViewHolder viewHolder = (CallerRowViewHolder) recyclerView.getChildViewHolder(child);
            if (viewHolder != null && viewHolder.cardViewLayout != null) {
                viewHolder.cardViewLayout.setOnClickListener(null);
            }
        }

    }

    /**
     * The first bind of each holder sets up the horizontal layout manager, the spacing decoration
     * and the shared frequentAdapter. loaded keeps a rebind of the same holder from adding the
     * decoration a second time. Every bind then pushes the current contacts and refreshes the
     * whole strip.
     */
    private void bindFrequentContacts(FrequentContactsViewHolder viewHolder, ContactListHolder contacts) {
        if (!viewHolder.loaded) {
            viewHolder.loaded = true;
            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(ApplicationNekt.getAppContext(), LinearLayoutManager.HORIZONTAL, false));
            // create an instance of the adapter
            ensureFrequentAdapter();
            SpacingItemDecoration spacingDecoration = new SpacingItemDecoration((int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.fav_card_side_margin), (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.low_margin));
            viewHolder.recyclerView.addItemDecoration(spacingDecoration);
            // now set the data

            viewHolder.recyclerView.setAdapter(frequentAdapter);
        }
        frequentAdapter.setContacts(contacts.contacts);
        frequentAdapter.notifyDataSetChanged();
    }

    private void ensureFrequentAdapter() {
        if (frequentAdapter == null) {
            frequentAdapter = new FavouriteContactsAdapter(fragment);
        }
    }

    /**
     * Returns the first character of a contact title when it is a letter, else '*'. Example:
     * "alice" gives 'a' and "9 Lives" gives '*'. A non-contact element, an empty title or an
     * out-of-range position also gives '*'.
     */
    private Character getSectionChar(int position) {
        Character cha = '*';
        if (items != null && items.size() > position) {
            if (items.get(position) instanceof ContactItem && !Utilities.isEmpty2(((ContactItem) items.get(position)).getTitle())) {
                cha = ((ContactItem) items.get(position)).getTitle().charAt(0);
            }

            if (!Character.isAlphabetic(cha)) {
                cha = '*';
            }
        }
        return cha;
    }

    /**
     * Always sets the initial avatar from the name and position, then loads the photo at avatar
     * size when a URL exists. Without a URL the image is cleared and hidden, so a recycled row
     * does not keep another contact's photo. The avatar is tagged with the position and sends taps
     * to onClick.
     */
    private void bindContactRow(CallerRowViewHolder viewHolder, ContactItem contact, int position, String name) {
        String imagePath = Utilities.getPhotoUrl(contact);
        AvatarHelper.setAvatarInitial(context, viewHolder.profileImage.avatarLayout, viewHolder.profileImage.avatarInitial, name, String.valueOf(position));
        if (!Utilities.isEmpty2(imagePath)) {
            ImageUtils.loadImageUncached(imagePath, ApplicationNekt.getAppContext(), viewHolder.profileImage.avatarImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            viewHolder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(viewHolder.profileImage.avatarImage);
            viewHolder.profileImage.avatarImage.setVisibility(View.GONE);
        }

        viewHolder.profileImage.setTag(position);
        viewHolder.profileImage.setOnClickListener(this);
    }

    /**
     * Decides whether rows get the selection overlay and long-press selection by comparing the
     * stored setup value with 109.
     */
    private boolean isModernTheme() {
        return AppPreferences.getSystemSetup() >= 109;
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout whether or not it shows.
     */
    private void bindRowStatus(CallerRowViewHolder holder, ContactItem contact) {
        if (contact.isVisible()) {
            holder.profileImage.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.profileImage.badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The activity and fragment hooks run only on the switch into mode 12, so repeated long
     * presses do not enter selection mode again.
     */
    private void enterSelectionMode() {
        if (mode != 12) {
            mode = 12;
            HomeActivityNew homeActivity = ((HomeActivityNew) fragment.getActivity());
            homeActivity.enterSelectionMode();
            homeActivity.refreshToolbar();
            ((ContactListFragment) fragment).scrollListener.setTracking(true);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView countText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.titleText = (TextView) itemView.findViewById(R.id.header_title);
            this.countText = (TextView) itemView.findViewById(R.id.header_count);
        }
    }


    //holder for phone verification

    private static class PhoneVerifyTipViewHolder extends RecyclerView.ViewHolder {
        private ImageView closeIcon;
        private TextView headerText;
        private RoundedImageView icon;
        private TextView contentText;
        private RelativeLayout closeButton;
        private RelativeLayout cardView;


        private PhoneVerifyTipViewHolder(View view) {
            super(view);
            closeIcon = (ImageView) view.findViewById(R.id.tips_close_icon);
            icon = (RoundedImageView) view.findViewById(R.id.icon_image);
            headerText = (TextView) view.findViewById(R.id.tips_header);
            contentText = (TextView) view.findViewById(R.id.tips_content);
            closeButton = (RelativeLayout) view.findViewById(R.id.close_button);
            cardView = (RelativeLayout) view.findViewById(R.id.card_view);
        }
    }

    /**
     * A view holder for the horizontal list of frequent contacts shown in the recycler list
     */
    private static class FrequentContactsViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView recyclerView;
        /**
         * Set on first bind so the one-time setup in bindFrequentContacts runs once per holder.
         */
        private boolean loaded = false;

        private FrequentContactsViewHolder(View view) {
            super(view);
            recyclerView = (RecyclerView) view.findViewById(R.id.freq_contacts_recycler_view);
            // Theme 11 clears the strip's margins.
            if (ThemeSelection.getInstance().getThemeId() == 11) {
                ((LinearLayout.LayoutParams)recyclerView.getLayoutParams()).setMargins(0,0,0,0);
            }
        }
    }

    /**
     * Holder for contact rows; swipeLayout, bgLayout and the quick-action views it uses come from
     * the QuickActionHolder hierarchy.
     */
    public static class CallerRowViewHolder extends QuickActionHolder {
        public FrameLayout contentFrame;
        public TextView nameView;
        public RelativeLayout dataContainer;
        public RelativeLayout selectContainer;
        public ContactImageView selectorImage;
        public RelativeLayout cardViewLayout;
        public RelativeLayout headerLayout;
        public TextView headerTitle;
        public RelativeLayout contentLayout;
        public ContactImageView profileImage;
        public CallerRowViewHolder(View view, int[] themeResourceIds) {
            super(view, themeResourceIds);
            this.contentFrame = (FrameLayout) view.findViewById(R.id.content_frame_layout);
            this.nameView = (TextView) view.findViewById(R.id.contact_name);
            this.dataContainer = (RelativeLayout) view.findViewById(R.id.contact_data_container);
            this.selectContainer = (RelativeLayout) view.findViewById(R.id.contact_select_container);
            this.selectorImage = (ContactImageView) view.findViewById(R.id.contact_selector_image);
            this.cardViewLayout = (RelativeLayout) view.findViewById(R.id.card_view_layout);
            this.headerLayout = (RelativeLayout) view.findViewById(R.id.content_header_layout);
            this.headerTitle = (TextView) view.findViewById(R.id.content_header_title);
            this.contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
            this.profileImage = (ContactImageView) view.findViewById(R.id.profile_image_container);
        }
    }
}
