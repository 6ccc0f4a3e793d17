/*
 * Feeds a RecyclerView with the call log list that RecentCallFragment builds, mixing call rows
 * (ProfileItem), tip cards, a tooltip placeholder, ads and a trailing loading footer.
 * getItemViewType turns each list object into a view type, onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder fills it and wires its listeners. Call rows support
 * swipe-revealed quick actions, tapping to call or open a profile, long-press multi-selection, and
 * an inline name editor that submits the name through a BackgroundTask. Editor state
 * (editPosition, activeEditText, activeHolder, nameWatcher) and selection state (actionMode,
 * selectedPositions) live in fields that the click handlers and the rebinds triggered by
 * notifyItemChanged share. Many tip and tooltip handlers refresh the list by calling the
 * fragment's buildListItems and then updateAdapter.
 */
package com.velsalin.rolo.ui.support;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.CallType;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.LabeledValue;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.TipCard;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.RecentCallFragment;
import com.velsalin.rolo.ui.holders.NativeAdViewHolder;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.ui.views.CustomEditText;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Relies on swipeState, resetSwipe, setOpenLayout, closeItemAt and releaseState from
 * SwipeRevealAdapter, since none of them is declared here. The class is also its own
 * OnClickListener, so avatar taps and row taps both reach onClick, which tells them apart by view
 * id.
 */
public class CallLogAdapter extends SwipeRevealAdapter implements View.OnClickListener {

    /**
     * One listener is shared by all four quick action layouts of every call row. It reads the row
     * position from the tag that onBindViewHolder sets on each layout.
     */
    private View.OnClickListener actionClickListener;
    /**
     * Holds adapter positions, not items. toggleSelection adds a position or removes it, and
     * clearSelection empties the set.
     */
    public HashSet<Integer> selectedPositions = new HashSet<Integer>();
    /**
     * 11 is normal mode and 12 is selection mode: enterSelectionMode sets 12, while clearSelection
     * and toggleSelection (when the set empties) restore 11.
     */
    public int actionMode = 11;
    /**
     * -1 means no editor is open. Any other value is the position whose row shows nameEditor
     * instead of its name; onClick sets it, and saveEditedName and cancelEdit reset it.
     */
    public int editPosition = -1;
    Fragment fragment;
    /**
     * Kept in a field so saveEditedName and cancelEdit can detach the same watcher instance from
     * the editor.
     */
    TextWatcher nameWatcher = null;
    /**
     * Set while the editor is open so cancelEdit can hide the keyboard for it without a holder
     * reference.
     */
    public CustomEditText activeEditText = null;
    /**
     * Lets a second avatar tap in onClick read the typed text from the open editor's row.
     */
    RecentCallerViewHolder activeHolder = null;
    /**
     * When true, the footer spinner is hidden even if the list has rows.
     */
    public boolean loadingHidden = false;
    public boolean refreshing = false;
    private boolean scrolling = false;
    private Activity activity;
    /**
     * Each entry must be a ProfileItem, TipCard, EmptyPlaceholder or AdHolder; getItemViewType
     * casts anything else to AdHolder.
     */
    public ArrayList<Object> items;
    /**
     * Number saved by onClick so that callNumber, which takes no arguments, knows what to dial.
     */
    private String pendingNumber;
    /**
     * Passed to every RecentCallerViewHolder created in onCreateViewHolder.
     */
    private int[] actionColors;
    /**
     * Indexed 0, 1 and 2 for the incoming, outgoing and missed direction icons in
     * onBindViewHolder.
     */
    private int[] iconColors;
    /**
     * Routes BackgroundTask results to onEzAddResult.
     */
    private ValueCallback resultCallback;
    ContactCache contactsManager;
    private Context context;
    /**
     * Reacts only to messages with what == 10 by opening the transparent activity; other messages
     * are ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    NotificationUtils.openTransparentActivity();
            }
        }
    };

    public CallLogAdapter(Context context, Activity activity, Fragment fragment) {

        this.context = context;
        this.activity = activity;
        this.fragment = fragment;

        // Shared singleton, fetched once per adapter.
        contactsManager = ContactCache.getInstance();

        // Wraps onEzAddResult so submitEzAdd can hand a callback to each BackgroundTask.
        resultCallback = new ValueCallback() {
            @Override
            public void onResult(Object returnVal, int requestCode) {
                onEzAddResult(returnVal, requestCode);
            }
        };

        // Both icon arrays are fetched once here instead of on every bind.
        actionColors = ThemeIconResources.getInstance().getIconIds(13);
        iconColors = ThemeIconResources.getInstance().getIconIds(38);

        actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open swipe row before the action runs, so the row does not stay slid
                // open behind it.
                resetSwipe(false);
                int position = (int) v.getTag();
                // A tag at or beyond the current size, for example after the list shrank since the
                // bind, is ignored rather than indexing out of range.
                if (position >= items.size()) {
                    return;
                }
                ProfileItem item = (ProfileItem) items.get(position);
                int action = v.getId();
                if (item != null) {
                    String actionStr = null;
                    // Maps the tapped layout id to an action name; an unmatched id passes null to
                    // handleQuickAction.
                    if (action == R.id.quick_action_4) {
                        actionStr = "message";
                    } else if (action == R.id.quick_action_3) {
                        actionStr = "reminder";
                    } else if (action == R.id.quick_action_2) {
                        actionStr = "notes";
                    } else if (action == R.id.quick_action_1) {
                        actionStr = "share";
                    }
                    ((RecentCallFragment) CallLogAdapter.this.fragment).handleQuickAction(item, actionStr);

                }

            }
        };
    }

    /**
     * On Lollipop and later, plays a circular reveal from the view's top-left corner; the radius
     * is half the larger side, computed in integer math, so a 601x120 view gets 300. Older
     * versions fade alpha from 0 to 1. Both run for 200 ms.
     */
    private void animateIn(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float finalRadius = Math.max(view.getWidth(), view.getHeight()) / 2;

            Animator anim = ViewAnimationUtils.createCircularReveal(view, 0, 0, 0, finalRadius);

            anim.setDuration(200);
            anim.start();
        } else {
            ObjectAnimator animation = ObjectAnimator.ofFloat(view,View.ALPHA,0f,1f);
            animation.setDuration(200);
            animation.start();
        }
    }

    /**
     * Swaps the name content for the editor. The animation waits for the editor's first layout
     * change, because before layout its size is 0 and the reveal radius would be 0. The listener
     * removes itself so the animation runs once.
     */
    private void showEditor(final RecentCallerViewHolder holder, int position, ProfileItem item) {

        holder.nameEditor.setVisibility(View.VISIBLE);
        holder.contentLayout.setVisibility(View.GONE);

        holder.nameEditor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                animateIn(v);
                v.removeOnLayoutChangeListener(this);
            }
        });


    }

    /**
     * Rebuilds the list from the fragment's call logs and pushes it through updateAdapter; the tip
     * handlers call it after a launch or dismiss.
     */
    private void resetEditor() {
        setItems(((RecentCallFragment) fragment).buildListItems(((RecentCallFragment) fragment).callLogs));
        ((RecentCallFragment) fragment).updateAdapter(((RecentCallFragment) fragment).adapter, false);
    }

    /**
     * Sets the title first; onClick then sees a non-null title and refuses to reopen the editor
     * for this row. It then clears the editor state, detaches the editor listeners, hides the
     * keyboard, shows the floating view again and rebinds the row, which now draws normally
     * because editPosition is -1.
     */
    private void saveEditedName(RecentCallerViewHolder holder, int position, ProfileItem item, String name) {

        item.setTitle(name);
        editPosition = -1;
        activeEditText = null;
        activeHolder = null;
        holder.nameEditor.setOnEditorActionListener(null);
        holder.nameEditor.setOnFocusChangeListener(null);
        // The watcher must be removed before the field is nulled, or it would stay attached to the
        // recycled editor.
        holder.nameEditor.removeTextChangedListener(nameWatcher);
        nameWatcher = null;
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(holder.nameEditor.getWindowToken(), 0);

        ((HomeActivityNew) activity).floatingView.setVisibility(View.VISIBLE);

        notifyItemChanged(position);
    }

    /**
     * A ProfileItem is passed here, so the badge follows the item's isVisible flag: VISIBLE when
     * it is true, INVISIBLE (space kept) when it is false.
     */
    private void setSuggestionBadge(RecentCallerViewHolder holder, ContactItem item) {
        if (item.isVisible()) {
            holder.profileImage.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.profileImage.badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The initials layout is always shown as the base. A non-empty photo URL loads on top of it at
     * the avatar size. With no URL the image is cleared and hidden, so a recycled row does not
     * keep the previous caller's photo.
     */
    private void bindSuggestion(RecentCallerViewHolder holder, ContactItem item, int position, String name, String
            caption) {

        String photoUrl = Utilities.getPhotoUrl(item);
        holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);
        AvatarHelper.setAvatarInitial(context, holder.profileImage.avatarLayout, holder.profileImage.avatarInitial, name, caption);
        if (!Utilities.isEmpty2(photoUrl)) {
            ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), holder.profileImage.avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage);
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * Packs name, number and key into a LabeledValue and runs request 85 on the thread pool
     * executor, so it does not queue behind serial AsyncTasks. Callers pass null as the key for
     * typed names and the chosen contact's key for a picked suggestion.
     */
    private void submitEzAdd(String name, String number, String type) {

        LabeledValue val = new LabeledValue(name, number, type);
        BackgroundTask task = new BackgroundTask(context, resultCallback, val, 85);

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Items whose getUpdatedAt is 2, 3 or 4 are not actionable. Their rows show the
     * unknown-contact avatar, their drag is locked, and onClick ignores avatar and row taps on
     * them.
     */
    private boolean isActionable(ProfileItem item) {

        return !(item.getUpdatedAt() == 4 || item.getUpdatedAt() == 2 || item.getUpdatedAt() == 3);
    }

    /**
     * Handles only request 85 with a non-null result. The result is cast to Boolean, so any other
     * type would throw. The event is tracked whether the result is true or false.
     */
    public void onEzAddResult(Object returnVal, int requestCode) {

        if (requestCode == 85 && returnVal != null) {
            boolean result = (Boolean) returnVal;
            Utilities.log(Log.WARN, "Returned status " + result);
            AnalyticsTracker.getInstance().trackEvent("ez_add");
        }
    }

    /**
     * Only swaps the reference; callers must notify the adapter themselves, as every caller here
     * does through updateAdapter.
     */
    public void setItems(ArrayList<Object> items) {

        this.items = items;
    }


    /**
     * The footer sits at index items.size(); with a null list, position 0 is the footer.
     */
    public boolean isLastPosition(int position) {

        int size = items != null ? items.size() : 0;
        return position == size;
    }

    /** Whether a row's name field is open for adding the caller as a contact. */
    public boolean isEditing() {
        return editPosition != -1;
    }

    /** The list tells whether it is being scrolled. */
    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public int getItemCount() {

        // Adds one row for the footer: 5 items give 6 rows, with row 5 as the footer.
        return items != null ? (items.size() + 1) : 1;
    }

    /**
     * Returns 2 for the footer, 1 for a call row, the tip's id for a TipCard, 4 for the
     * placeholder, and the AdHolder's position value otherwise. onCreateViewHolder maps these back
     * to layouts, and any value it does not list gets the call row layout.
     */
    @Override
    public int getItemViewType(int position) {

        if (isLastPosition(position)) {
            return 2;
        }
        Object item = items.get(position);
        if (item instanceof ProfileItem) {
            return 1;
        }

        if (item instanceof TipCard) {
            return ((TipCard) items.get(position)).getId();
        }

        if (item instanceof EmptyPlaceholder) {

            return 4;

        }
        return ((AdHolder) item).getPosition();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, final int position) {

        // The footer check must come first: the footer position equals items.size(), so reading
        // items.get(position) in a later branch would throw.
        if (genericHolder instanceof LoadingViewHolder) {

            // Shows the spinner only when it is not hidden and at least one real row exists, so an
            // empty list shows no spinner.
            if (loadingHidden == false && getItemCount() > 1) {
                ((LoadingViewHolder) genericHolder).progressBar.setVisibility(View.VISIBLE);
            } else {
                ((LoadingViewHolder) genericHolder).progressBar.setVisibility(View.GONE);
            }
        } else if (genericHolder instanceof CallLogTipsViewHolder) {
            final TipCard tip = (TipCard) items.get(position);
            // Only tip id 60 is bound in this holder; any other id is logged through TipManager
            // and the card is left as created.
            if (tip.getId() == 60) {
                CallLogTipsViewHolder holder = (CallLogTipsViewHolder) genericHolder;
                holder.bind(tip);

                holder.confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For pro tips, swipeCoachShowing is set to true before the tip launches
                        // and to false on dismiss; either button then rebuilds the list.
                        if (tip.isProTip()) {
                            ((RecentCallFragment) fragment).swipeCoachShowing = true;
                        }
                        tip.launch(fragment);
                        resetEditor();
                    }
                });

                holder.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tip.isProTip()) {
                            ((RecentCallFragment) fragment).swipeCoachShowing = false;
                        }
                        tip.dismiss();
                        resetEditor();
                    }
                });
            } else {
                TipManager.getInstance().logTip("Adapter: Unexpected view holder type");
            }


        } else if (genericHolder instanceof PhoneVerifyTipViewHolder) {

            Object o = items.get(position);
            // Tip ids 10 and 20 also get this holder type, but only a TipCard with id 50 is filled
            // in here.
            if (o instanceof TipCard && ((TipCard) o).getId() == 50) {

                PhoneVerifyTipViewHolder holder = (PhoneVerifyTipViewHolder) genericHolder;
                holder.icon.setImageResource(R.drawable.phone_verified);
                holder.closeIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(19)[0]);
                holder.header.setText(R.string.phone_verify_tip_title);
                holder.content.setText(R.string.phone_verify_tip_subtitle);


                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.log(Log.WARN, "Call log Phone verify tip clicked");
                        AnalyticsTracker.getInstance().trackEvent("phone_verify_from_call_log_tip");
                        FragmentActivity activity = fragment.getActivity();
                        Utilities.showPhoneVerifyDialogWithOption(activity, false, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                // After the dialog closes, only a verification status read as true
                                // clears the two tip preference keys and rebuilds the list.
                                // Otherwise the card stays as it is.
                                boolean phoneVarify = AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus");
                                if (phoneVarify) {
                                    AppPreferences.remove("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME");
                                    AppPreferences.remove("KEY_TIPS_LATER_50");

                                    setItems(((RecentCallFragment) fragment).buildListItems(((RecentCallFragment) fragment).callLogs));
                                    ((RecentCallFragment) fragment).updateAdapter(((RecentCallFragment) fragment).adapter, false);
                                }
                            }
                        }, true);
                    }
                });

                holder.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utilities.log(Log.WARN, "Call log Phone verify tip clicked close");
                        // Defers tip 50 through TipManager and then rebuilds the list from the
                        // call logs.
                        TipManager.getInstance().markTipsLater(50);
                        setItems(((RecentCallFragment) fragment).buildListItems(((RecentCallFragment) fragment).callLogs));
                        ((RecentCallFragment) fragment).updateAdapter(((RecentCallFragment) fragment).adapter, false);
                    }
                });
            }
        } else if (items.get(position) instanceof EmptyPlaceholder) {

            // The placeholder case is chosen by the item, not by the holder type, so the cast
            // relies on onCreateViewHolder giving type 4 this holder.
            final DefaultRoloTooltipViewHolder holder = (DefaultRoloTooltipViewHolder) genericHolder;
            // Close rebuilds the whole list and then disables the tooltip in SmsController.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utilities.log(Log.WARN, "dismissed (closed) tooltip");
                    setItems(((RecentCallFragment) fragment).buildListItems(((RecentCallFragment) fragment).callLogs));
                    ((RecentCallFragment) fragment).updateAdapter(((RecentCallFragment) fragment).adapter, false);

                    SmsController smsController = SmsController.getInstance();
                    smsController.disableMakeDefaultTooltip();

                }
            });

            // Tapping the card opens the default SMS prompt and removes the placeholder locally
            // with removeTip, without a full rebuild.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Utilities.log(Log.WARN, "tapped tooltip");
                    SmsController smsController = SmsController.getInstance();

                    smsController.promptDefaultSms(fragment.getActivity(), false);
                    removeTip();

                }
            });


        } else if (genericHolder instanceof NativeAdViewHolder) {
            AdHolder ad = (AdHolder) items.get(position);
            ((NativeAdViewHolder) genericHolder).bindAd(ad, fragment.getActivity());
        } else {

            final ProfileItem item = (ProfileItem) items.get(position);
            final RecentCallerViewHolder holder = (RecentCallerViewHolder) genericHolder;
            // A recycled holder may have been left slid open, so it is closed without animation
            // before rebinding.
            holder.swipeLayout.close(false);

            // In selection mode, swiping is locked for this row. The key is the position string,
            // the same key passed to swipeState.bind below.
            if (actionMode == 12) {
                swipeState.lockSwipe(new String[]{String.valueOf(position)});
            } else {
                swipeState.unlockSwipe(new String[]{String.valueOf(position)});
            }

            int currThemeIndex = ThemeSelection.getInstance().getThemeId();
            // The swipe mode depends on the current theme id: 0 for theme 11 and 1 for every other
            // theme.
            if (currThemeIndex == 11) {
                holder.swipeLayout.setMode(0);
            } else
                holder.swipeLayout.setMode(1);

            // Runs after the lock state is set, so the layout is bound with that state.
            swipeState.bind(holder.swipeLayout, String.valueOf(position));

            // Sizes the background to the screen width minus 84 dp; on a 360 dp screen it gets 276
            // dp, converted to pixels.
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(Utilities.dpToPixels
                    (context, Utilities.getScreenWidthDp() - 84), LinearLayout.LayoutParams.MATCH_PARENT);
            holder.bgLayout.setLayoutParams(contentParams);
            holder.swipeLayout.setTag(position);
            // Only onOpened does anything: it registers the opened row through setOpenLayout,
            // which onClick later uses through closeItemAt.
            holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout view) {

                }

                @Override
                public void onSlide(SwipeRevealLayout view, float slideOffset) {

                }

                @Override
                public void onOpened(SwipeRevealLayout view) {
                    setOpenLayout(view);
                }
            });

            holder.quickAction1Layout.setOnClickListener(actionClickListener);
            holder.quickAction2Layout.setOnClickListener(actionClickListener);
            holder.quickAction3Layout.setOnClickListener(actionClickListener);
            holder.quickAction4Layout.setOnClickListener(actionClickListener);

            // actionClickListener reads these tags to find the row's item.
            holder.quickAction1Layout.setTag(position);
            holder.quickAction2Layout.setTag(position);
            holder.quickAction3Layout.setTag(position);
            holder.quickAction4Layout.setTag(position);

            // show edit box in place of name, and make inactive appstyle add
            if (position == editPosition) {
                ((HomeActivityNew) activity).floatingView.setVisibility(View.INVISIBLE);
                // Registers this row as the active editor so cancelEdit and the avatar-tap confirm
                // path in onClick can reach it.
                showEditor(holder, position, item);
                activeEditText = holder.nameEditor;
                activeHolder = holder;

                // The keyboard request is posted so it runs after the focus change has finished;
                // it is shown only when focus is gained.
                holder.nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            holder.nameEditor.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager)
                                            context.getSystemService(Context
                                                    .INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(holder.nameEditor, InputMethodManager.SHOW_IMPLICIT);

                                }
                            });
                        }
                    }
                });
                holder.nameEditor.requestFocus();

                //change layout to AppStyle ez add
                final ContactSuggestionAdapter adapter = new ContactSuggestionAdapter(context, R.layout
                        .suggested_contact_row);
                // Clears text left over in a recycled editor. With a threshold of 2, suggestions
                // appear once two characters are typed.
                holder.nameEditor.setText("");
                holder.nameEditor.setAdapter(adapter);
                holder.nameEditor.setThreshold(2);

                adapter.setNotifyOnChange(true);
                holder.nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Accepts a hardware Enter or the IME Done action. Empty text does nothing
                        // and leaves the editor open. The listener returns false so default
                        // handling still runs.
                        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId ==
                                EditorInfo.IME_ACTION_DONE)) {
                            String text = holder.nameEditor.getText().toString();
                            if (!Utilities.isEmpty2(text)) {

                                // Saves before submitting, so the title is already set when the
                                // task starts; the caption is sent as the number.
                                saveEditedName(holder, position, item, text);
                                submitEzAdd(text, item.getCaption(), null);
                            }
                        }
                        return false;
                    }
                });
                // The avatar shows a tick on the theme's avatar background instead of the caller's
                // picture.
                ImageUtils.clearImage(holder.profileImage.avatarImage);
                holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
                holder.profileImage.avatarLayout.setVisibility(View.GONE);
                holder.profileImage.avatarImage.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(),
                        R.drawable.easy_add_tick));
                holder.profileImage.avatarImage.setBackground(ThemeHelper.getAvatarDrawable(holder.profileImage.getContext()
                        .getTheme()));

                // inactive (50% alpha) until a name is typed
                holder.profileImage.avatarImage.setAlpha(0.5f);
                // Sets alpha to 0.5 whenever the text is empty and to 1 once it has any
                // characters.
                nameWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s == null || s.length() <= 0) {
                            holder.profileImage.avatarImage.setAlpha(0.5f);
                        } else {
                            holder.profileImage.avatarImage.setAlpha(1);

                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                holder.nameEditor.addTextChangedListener(nameWatcher);
                // The key set here is also passed to submitEzAdd, unlike the typed-name paths,
                // which pass null.
                activeEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                        // take the suggested contact's name and key
                        ContactItem suggestedItem = (ContactItem) adapter.getItem(itemPosition);
                        item.setKey(suggestedItem.getKey());
                        item.setTitle(suggestedItem.getTitle());
                        saveEditedName(holder, position, item, suggestedItem.getTitle());

                        submitEzAdd(item.getTitle(), item.getCaption(), item.getKey());
                    }
                });
                // Closes any swipe row that was open when the editor appeared.
                resetSwipe(false);
            } else {
                // in selection mode show the selector over the avatar
                if (actionMode == 12) {
                    // Selected rows get the selector background and a tick avatar with a theme
                    // colour and avatar corner radius. Unselected rows get a transparent
                    // background and the selector image is hidden.
                    holder.selectContainer.setVisibility(View.VISIBLE);
                    if (selectedPositions.contains(position)) {
                        Resources.Theme theme = holder.selectContainer.getContext().getTheme();
                        holder.selectContainer.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor
                                ("selector_row_bg", theme));
                        holder.selectorImage.setVisibility(View.VISIBLE);

                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setColor(ThemeColorResolver.getInstance().resolveColor(
                                "selector_avatar_bg", theme));
                        gradientDrawable.setCornerRadius(context.getResources().getDimension(R.dimen.avatar_radius));
                        holder.selectorImage.avatarLayout.setBackground(gradientDrawable);
                        holder.selectorImage.avatarImage.setImageResource(R.drawable.easy_add_tick);
                        holder.selectorImage.badgeView.setVisibility(View.GONE);
                    } else {

                        holder.selectContainer.setBackgroundColor(Color.TRANSPARENT);
                        holder.selectorImage.setVisibility(View.GONE);

                    }
                } else {
                    holder.selectContainer.setVisibility(View.GONE);
                }
                //show normal name view
                holder.nameEditor.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.VISIBLE);

                // Undoes the tick styling a recycled holder may carry from an editor row: the
                // avatar background is cleared and alpha reset to 1.
                holder.profileImage.avatarImage.setBackground(null);
                holder.profileImage.avatarImage.setAlpha(1);
                String name = item.getTitle();

                // Grouped rows show their children plus the row itself: 2 children display "(3)".
                // A null or empty child list hides the count.
                if (item.getChildren() != null && item.getChildren().size() > 0) {
                    holder.callCount.setVisibility(View.VISIBLE);
                    holder.callCount.setText("(" + (item.getChildren().size() + 1) + ")");

                } else {
                    holder.callCount.setVisibility(View.GONE);
                }
                if (item.getTimestamp() != 0) {
                    holder.timeLabel.setText(Utilities.formatDateTime(item
                            .getTimestamp()));

                }

                // The direction icon comes from iconColors at index 0, 1 or 2. Missed calls also
                // colour the name with error_color, while incoming and outgoing use the primary
                // text colour.
                if (item.getOwner() == CallType.INCOMING) {
                    holder.name.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", holder.name.getContext().getTheme()));
                    holder.directionImage.setImageResource(iconColors[0]);
                } else if (item.getOwner() == CallType.OUTGOING) {
                    holder.name.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", holder.name.getContext().getTheme()));
                    holder.directionImage.setImageResource(iconColors[1]);
                } else if (item.getOwner() == CallType.MISSED) {
                    holder.directionImage.setImageResource(iconColors[2]);
                    holder.name.setTextColor(ThemeColorResolver.getInstance().resolveColor("error_color", holder.name.getContext().getTheme()));
                }
                // The SIM icon is chosen from the item's status value.
                Utilities.setSimIcon(holder.simSlotImage, item.getStatus());

                // Both targets send taps to onClick with the position as their tag; the avatar's
                // view id picks the profile or editor path there.
                holder.profileImage.setOnClickListener(this);
                holder.profileImage.setTag(position);
                holder.recentCallLayout.setOnClickListener(this);
                holder.recentCallLayout.setTag(position);
                // Non-actionable rows show the unknown icon and locked drag. Named rows show the
                // name with their photo or initials. Unnamed rows show the number with a plus
                // avatar, which onClick treats as the way into the editor.
                if (!isActionable(item)) {
                    ImageUtils.clearImage(holder.profileImage.avatarImage);
                    holder.profileImage.avatarImage.setVisibility(View.GONE);
                    holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);

                    AvatarHelper.setAvatarWithIcon(context, holder.profileImage.avatarLayout, holder.profileImage.avatarInitial, "|", R
                            .drawable.unknown_contact);
                    holder.swipeLayout.setLockDrag(true);
                    holder.name.setText(ApplicationNekt.getAppContext().getString(R.string.unknown_number));
                } else if (!Utilities.isEmpty2(name)) {

                    holder.name.setText(name);
                    bindSuggestion(holder, item, position, name, item.getCaption());

                } else {
                    holder.name.setText(item.getCaption());
                    ImageUtils.clearImage(holder.profileImage.avatarImage);
                    holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
                    holder.profileImage.avatarLayout.setVisibility(View.GONE);
                    holder.profileImage.avatarImage.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(),
                            R.drawable.easy_add_plus));
                    holder.profileImage.avatarImage.setBackground(ThemeHelper.getAvatarDrawable(holder.profileImage.getContext()
                            .getTheme()));

                }

                // Long press releases the swipe state, enters selection mode (which does nothing
                // if the mode is already active), closes swipes and toggles this row. It returns
                // true so no click follows.
                holder.recentCallLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        releaseState();
                        enterSelectionMode();
                        resetSwipe(false);
                        toggleSelection(position);
                        return true;
                    }
                });

            }
            // Applied on both the editor path and the normal path.
            setSuggestionBadge(holder, item);

        }
    }

    /**
     * Removes the first item only when it is the placeholder, and notifies a single removal
     * instead of rebuilding the list.
     */
    private void removeTip() {
        boolean hasTip = items.get(0) instanceof EmptyPlaceholder;

        if (hasTip) {
            items.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * Runs only when moving out of normal mode: it starts the activity's selection UI and turns on
     * the fragment's scroll tracking.
     */
    private void enterSelectionMode() {

        if (actionMode != 12) {
            actionMode = 12;
            HomeActivityNew homeActivity = ((HomeActivityNew) (this.fragment.getActivity()));
            homeActivity.startSelectionMode();
            homeActivity.updateSelectionViews();
            ((RecentCallFragment) fragment).scrollListener.setTracking(true);
        }
    }

    /**
     * Resets to normal mode, refreshes the adapter so selectors disappear, and exits the
     * activity's selection UI.
     */
    public void clearSelection() {
        selectedPositions.clear();
        actionMode = 11;
        ((RecentCallFragment) fragment).updateAdapter(this, false);
        ((HomeActivityNew) (this.fragment.getActivity())).exitSelectionMode();
        resetSwipe(false);
    }

    /**
     * The old position is captured before editPosition is reset, because the final rebind needs it
     * to redraw that row as a normal row. With no open editor the method returns at once.
     */
    public void cancelEdit() {
        int oldEditPos = editPosition;
        if (editPosition == -1) return;

        if (activeEditText != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activeEditText.getWindowToken(), 0);
            activeEditText.removeTextChangedListener(nameWatcher);
        }
        editPosition = -1;
        nameWatcher = null;
        activeEditText = null;
        RecentCallerViewHolder localHolder = activeHolder;
        activeHolder = null;

        ((HomeActivityNew) activity).floatingView.setVisibility(View.VISIBLE);
        // Rebinding with editPosition at -1 takes the normal branch, which hides the editor and
        // shows the name again.
        notifyItemChanged(oldEditPos);
    }


    /**
     * If requestPermissions returns false, the method stops without dialling. Otherwise the SIM
     * chooser opens for pendingNumber with no listener.
     */
    public void callNumber() {
        if (!PermissionManager.getInstance().requestPermissions(fragment, 103)) {
            return;
        }
        Utilities.showSimSelectionForCall((Activity) fragment.getActivity(),
                pendingNumber, (FileOperationListener) null);
    }

    /**
     * Checks run in order, and each one can consume the tap: the fragment's pickContact, then a
     * selection toggle in selection mode, then closing an open swipe row. Only then does the
     * avatar or row action run.
     */
    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();
        ProfileItem item = (ProfileItem) items.get(position);

        if (((RecentCallFragment) fragment).pickContact(item) == true) {
            return;
        }

        if (actionMode == 12) {
            toggleSelection(position);
            return;
        }

        if (closeItemAt(position)) {
            return;
        }

        // Avatar tap: a non-empty key opens the profile; otherwise the tap opens the editor or
        // confirms the editor that is already open.
        if (v.getId() == R.id.profile_image_container) {

            resetSwipe(false);
            String contactId = item.getKey();
            Utilities.log(Log.WARN, "contact id is " + contactId);

            if (!isActionable(item)) {
                Utilities.log(Log.WARN, "Profile click not allowed " + item.getUpdatedAt());
                return;
            }


            //check if contact exists
            if (!Utilities.isEmpty2(contactId)) {
                Utilities.openProfileFromFragment(fragment, item, item.getCaption());
            }
            // launch editing mode
            else {
                if (editPosition == -1) {

                    // A non-null title, for example one set by saveEditedName, blocks opening the
                    // editor again for this row.
                    String ezAddingId = item.getTitle();
                    if (ezAddingId != null) {
                        Utilities.log(Log.WARN, "Wait, ez-add not yet completed");
                        return;
                    }

                    // Scrolls to the row and rebinds it, so onBindViewHolder takes the editor
                    // branch for this position.
                    editPosition = position;
                    ((RecentCallFragment) fragment).scrollToPosition(position);

                    notifyItemChanged(position);

                } else {

                    // The confirm uses editPosition and activeHolder, not the tapped position, so
                    // tapping any unnamed row's avatar saves the open editor. Empty text is
                    // ignored.
                    String text = activeHolder.nameEditor.getText().toString();
                    if (!Utilities.isEmpty2(text)) {

                        ProfileItem editItem = (ProfileItem) items.get(editPosition);
                        saveEditedName(activeHolder, editPosition, editItem, text);
                        submitEzAdd(text, editItem.getCaption(), null);
                    }
                }
            }
        } else {
            // Row tap dials the caption number after the actionable check; an empty number does
            // nothing.
            resetSwipe(false);
            if (!isActionable(item)) {
                Utilities.log(Log.WARN, "Call click not allowed " + item.getUpdatedAt());
                return;
            }
            String number = item.getCaption();
            if (!Utilities.isEmpty2(number)) {
                pendingNumber = number;
                callNumber();
            }
        }

    }


    private void toggleSelection(int position) {

        // add returns false when the position is already present, which turns the call into a
        // toggle: with {3} selected, toggling 3 leaves {} and toggling 5 gives {3, 5}.
        if (!selectedPositions.add(position)) {
            selectedPositions.remove(position);
        }

        notifyItemChanged(position);

        ((HomeActivityNew) fragment.getActivity()).setSelectedCount(selectedPositions.size());
        // Deselecting the last row leaves selection mode. While rows remain selected, the options
        // menu is rebuilt so it can reflect the count.
        if (selectedPositions.size() == 0) {
            actionMode = 11;
            HomeActivityNew homeActivity = ((HomeActivityNew) (this.fragment.getActivity()));
            homeActivity.exitSelectionMode();

            resetSwipe(false);

        } else if (fragment != null) {
            fragment.getActivity().invalidateOptionsMenu();
        }

    }


    /**
     * Layouts by type: 2 is the loading footer, 60 the call log tip, 10, 20 and 50 the phone
     * verify tip, 253 the native ad, 4 the default tooltip, and anything else a call row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {


        if (viewType == 2) {

            // Inflated with a null parent, so the root layout parameters from the XML are not
            // applied.
            View v = View.inflate(viewGroup.getContext(), R.layout.loading_ro, null);

            return new LoadingViewHolder(v);

        } else if (viewType == 60) {

            View v = View.inflate(viewGroup.getContext(), R.layout.call_log_tips_v2, null);

            return new CallLogTipsViewHolder(v);

        } else if (viewType == 10 || viewType == 20 || viewType == 50) {

            View v = View.inflate(viewGroup.getContext(), R.layout.call_log_tips, null);

            return new PhoneVerifyTipViewHolder(v);

        } else if (viewType == 253) {

            View v = View.inflate(viewGroup.getContext(), R.layout.vmax_custom_ad_layout, null);
            return new NativeAdViewHolder(v);

        } else if (viewType == 4) { //EMPTY_PLACE_HOLDER


            View v = View.inflate(viewGroup.getContext(), R.layout.make_rolo_default_tooltip, null);
            return new DefaultRoloTooltipViewHolder(v);


        } else {

            View v = View.inflate(viewGroup.getContext(), R.layout.recent_caller_row_content_newv3, null);


            return new RecentCallerViewHolder(v, actionColors);


        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // Clears the click listeners on call rows still attached to the list, so those views stop
        // calling into this adapter. Holders not currently attached are not visited.
        for (int i = 0, count = recyclerView.getChildCount(); i < count; ++i) {
            final View child = recyclerView.getChildAt(i);
            final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);

            if (holder instanceof RecentCallerViewHolder) {
                RecentCallerViewHolder viewHolder = (RecentCallerViewHolder) holder;
                viewHolder.recentCallLayout.setOnClickListener(null);
                viewHolder.profileImage.avatarImage.setOnClickListener(null);
                viewHolder.profileImage.avatarLayout.setOnClickListener(null);

            }
        }
    }

    /**
     * Holder for tip ids 10, 20 and 50. onBindViewHolder fills its icon and text only for id 50.
     */
    private static class PhoneVerifyTipViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView icon;
        RelativeLayout cardView;

        ImageView closeIcon;
        TextView header;
        TextView content;
        RelativeLayout closeButton;
        public PhoneVerifyTipViewHolder(View itemView) {
            super(itemView);
            closeIcon = (ImageView)itemView.findViewById(R.id.tips_close_icon);
            icon = (RoundedImageView) itemView.findViewById(R.id.icon_image);
            header = (TextView) itemView.findViewById(R.id.tips_header);
            content = (TextView) itemView.findViewById(R.id.tips_content);
            closeButton = (RelativeLayout) itemView.findViewById(R.id.close_button);
            cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);



        }
    }

    /**
     * Holder for tip id 60. bind keeps the tip and sets its icon, title and both button labels;
     * click handling is wired in onBindViewHolder.
     */
    private static class CallLogTipsViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView icon;
        TextView header;

        TipCard tip;
        RoloButton closeButton;
        RoloButton confirmButton;

        RelativeLayout cardView;

        public CallLogTipsViewHolder(View itemView) {
            super(itemView);

            icon = (RoundedImageView) itemView.findViewById(R.id.icon_image);
            header = (TextView) itemView.findViewById(R.id.tips_header);
            closeButton = (RoloButton) itemView.findViewById(R.id.close_button);
            confirmButton = (RoloButton) itemView.findViewById(R.id.confirm_btn);

            cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);


        }

        public void bind(TipCard tip) {

            this.tip = tip;
            icon.setImageResource(tip.getIconRes());
            header.setText(tip.getTitle());

            confirmButton.setText(tip.getPrimaryButton());
            closeButton.setText(tip.getDismissButton());

        }
    }

    /**
     * Call row holder. Fields such as swipeLayout, bgLayout and the four quick action layouts,
     * used in onBindViewHolder, come from QuickActionHolder because they are not declared here.
     */
    static class RecentCallerViewHolder extends QuickActionHolder {
        public RelativeLayout contentLayout;
        public RelativeLayout recentCallLayout;
        public RelativeLayout sliderLayout;
        public FrameLayout contentFrame;

        public ContactImageView profileImage;
        public TextView name;
        public CustomEditText nameEditor;
        public TextView timeLabel;
        public ImageView directionImage;
        public ImageView simSlotImage;
        public RelativeLayout selectContainer;
        public ContactImageView selectorImage;
        public ImageView infoImage;
        public TextView callCount;

        /**
         * actionColors is passed straight to QuickActionHolder.
         */
        public RecentCallerViewHolder(View itemView, int actionColors[]) {
            super(itemView, actionColors);
            selectContainer = (RelativeLayout) itemView.findViewById(R.id.contact_select_container);
            name = (TextView) itemView.findViewById(R.id.contact_name);
            nameEditor = (CustomEditText) itemView.findViewById(R.id.enter_name);
            timeLabel = (TextView) itemView.findViewById(R.id.time_label);
            infoImage = (ImageView) itemView.findViewById(R.id.info_image);
            directionImage = (ImageView) itemView.findViewById(R.id.direction);
            simSlotImage = (ImageView) itemView.findViewById(R.id.sim_slot_image);
            recentCallLayout = (RelativeLayout) itemView.findViewById(R.id.recentCalllayout);
            sliderLayout = (RelativeLayout) itemView.findViewById(R.id.slider_layout);
            contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
            contentFrame = (FrameLayout) itemView.findViewById(R.id.content_frame_layout);
            selectorImage = (ContactImageView) itemView.findViewById(R.id.contact_selector_image);
            callCount = (TextView) itemView.findViewById(R.id.call_count);

            profileImage = (ContactImageView) itemView.findViewById(R.id.profile_image_container);

        }
    }

    /**
     * Footer row holding only the spinner that onBindViewHolder shows or hides.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.loading_progress_bar);
        }
    }

    /**
     * Holder for the placeholder row. onBindViewHolder uses only closeButton and container from
     * it.
     */
    public class DefaultRoloTooltipViewHolder extends RecyclerView.ViewHolder {
        private final ImageView closeIcon;
        private final RoundedImageView iconImage;
        private final TextView header;
        private final TextView content;
        private final RelativeLayout closeButton;
        private final RelativeLayout container;

        public DefaultRoloTooltipViewHolder(View itemView) {
            super(itemView);

            closeIcon = (ImageView) itemView.findViewById(R.id.make_rolo_default_tip_close_button_icon);
            iconImage = (RoundedImageView) itemView.findViewById(R.id.make_rolo_default_tip_icon_image);
            header = (TextView) itemView.findViewById(R.id.make_rolo_default_tip_header);
            content = (TextView) itemView.findViewById(R.id.make_rolo_default_tip_content);
            closeButton = (RelativeLayout) itemView.findViewById(R.id.make_rolo_default_tip_close_button);
            container = (RelativeLayout) itemView.findViewById(R.id.make_rolo_default_tip_container);

        }
    }
}
