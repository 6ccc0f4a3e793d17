/*
 * Turns a mixed list of message records, tip cards, a scheduled-SMS card, placeholder items and
 * ads into RecyclerView rows, plus one loading footer after the last item. getItemViewType maps
 * each item's class to a type code, onCreateViewHolder inflates the matching holder for that code,
 * and onBindViewHolder fills the holder and attaches click handlers. Conversation rows can be
 * swiped to show quick actions, long-pressed into a multi-selection mode (mode 12, tracked in
 * selectedPositions), or turned into an inline name editor for an unknown number. Editing state
 * lives in editingPosition, editText, editingHolder and textWatcher, which commitName or
 * clearEditing reset before the row is rebound. Every clickable row view carries its adapter
 * position as its tag, and the click handlers use that tag to index items.
 */
package com.velsalin.rolo.ui.support;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.LabeledValue;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.activities.OrgScheduleSmsActivity;
import com.velsalin.rolo.ui.fragments.RecentMessagesFragment;
import com.velsalin.rolo.ui.holders.NativeAdViewHolder;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.ui.views.CustomEditText;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;

public class ConversationListAdapter extends SwipeRevealAdapter implements View.OnClickListener {

    /**
     * An ad row gets a NativeAdViewHolder only when getItemViewType returns this value, which
     * happens when the AdHolder's getPosition() returns it.
     */
    private static final int NATIVE_AD_VIEW_TYPE = 253;
    /**
     * Index in this list equals adapter position for every row except the footer, which sits at
     * items.size(); each element's class decides its row type.
     */
    public ArrayList<Object> items;
    // 11: normal mode, 12: multiple selection mode
    public int mode = 11;
    /**
     * Adapter positions chosen in mode 12. toggleSelection adds or removes entries, and when the
     * set becomes empty the adapter returns to mode 11.
     */
    public HashSet<Integer> selectedPositions = new HashSet<>();
    /**
     * Position of the row showing the inline name editor, or -1 when no row is being edited;
     * onClick sets it and the next bind of that position builds the editor.
     */
    public int editingPosition = -1;
    /**
     * Kept as a field so commitName and clearEditing can detach the same watcher instance that was
     * added during binding.
     */
    TextWatcher textWatcher = null;
    /**
     * Both point at the row being edited; onClick reads editingHolder's text when another profile
     * image is tapped during an edit.
     */
    public CustomEditText editText = null;
    ConversationHolder editingHolder = null;
    ContactCache contactStore;
    private Context context;
    /**
     * Receives BackgroundTask results started by submitEasyAdd and forwards them to
     * onEasyAddResult.
     */
    private ValueCallback resultCallback;
    /**
     * One listener shared by all four quick-action views of every row; it finds the item through
     * the view's tag.
     */
    private View.OnClickListener rowClickListener;
    /**
     * Icon ids handed to every ConversationHolder through the QuickActionHolder constructor.
     */
    private int[] colors;
    private int lastPosition = -1;
    private RelativeLayout containerLayout = null;
    private FrameLayout frameLayout = null;
    private RelativeLayout.LayoutParams layoutParams = null;
    /**
     * The footer's progress bar is shown only while this is false and the list holds at least one
     * item.
     */
    public boolean isLoading = false;

    android.support.v4.app.Fragment fragment;
    /**
     * View type of the footer row that getItemCount adds after the last item.
     */
    private static final int TYPE_FOOTER = 2;

    /**
     * The fragment is later cast to RecentMessagesFragment and its activity to HomeActivityNew in
     * several handlers, so both casts must hold for those handlers to run.
     */
    public ConversationListAdapter(Context context, android.support.v4.app.Fragment fragment) {
        this.context = context;
        this.fragment = fragment;
        this.contactStore = ContactCache.getInstance();
        this.resultCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int status) {
                onEasyAddResult(result, status);
            }
        };
        // Fetched once here and passed to each ConversationHolder created in onCreateViewHolder.
        colors = ThemeIconResources.getInstance().getIconIds(15);

        rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes any open swipe row before the quick action runs.
                resetSwipe(false);

                // The tag is the adapter position stored on each quick-action view during binding.
                int position = (int) v.getTag();
                int id = v.getId();
                // The tag can be left over from an earlier bind after the list shrank; such taps
                // are ignored.
                if (position >= items.size()) {
                    return;
                }

                String action = null;
                // Conversation items are MessageRecord objects, which this cast and
                // updateOnlineStatus treat as ContactItem values.
                ContactItem contact = (ContactItem) items.get(position);

                if (contact != null) {
                    // Each quick-action view id maps to one action string; any other id leaves the
                    // action null, and that null is still passed to onQuickAction.
                    if (id == R.id.quick_action_4) {
                        action = "call";
                    } else if (id == R.id.quick_action_3) {
                        action = "reminder";
                    } else if (id == R.id.quick_action_2) {
                        action = "notes";
                    }else if (id == R.id.quick_action_1) {
                        action = "share";
                    }

                    ((RecentMessagesFragment) fragment).onQuickAction(contact, action);
                }
            }
        };
    }

    /**
     * Returns a two-character string for values 0 to 99: 0 gives "00", 7 gives "07" and 12 gives
     * "12".
     */
    private String formatTwoDigits(int number) {
        switch (number) {
            case 0:
                return "00";
            default:
                return number <= 9? "0" + number : String.valueOf(number);
        }
    }

    /**
     * Builds a title from a space-separated address string. Status 1 gives the first participant's
     * name plus a count of the others, and status 2 lists every name joined by ", ". A number with
     * no contact falls back to itself, so "111 222" with only 111 saved as Ann gives "Ann, 222".
     */
    private String buildGroupTitle(String addr, int status) {
        String title = null;
        String[] addArr = addr.split(" ");
        switch (status) {
            case 1: // first name and count of the others
                String name = lookupName(addArr[0]);
                String displayName = name != null ? name : addArr[0];
                title = ApplicationNekt.getAppContext().getString(R.string.group_msg_title_with_more, displayName, (addArr.length-1));
                break;
            case 2: // all names, comma separated
                String separator = ", ";
                title = "";
                // The loop has no update clause because the ++i inside the concatenation both
                // advances the index and detects the last element, which gets no separator.
                for (int i = 0; i < addArr.length; ) {
                    name = lookupName(addArr[i]);
                    title += ((name != null ? name : addArr[i]) + (++i == addArr.length ? "" : separator));
                }
                break;
        }
        // Any other status, or an empty result, falls back to the generic group title string.
        if (Utilities.isEmpty(title)) {
            title = ApplicationNekt.getAppContext().getString(R.string.group_msg_title);
        }

        return title;
    }

    /**
     * Reveals a view over 200 ms. On Lollipop and later it uses a circular reveal from the view's
     * top-left corner; older devices fade alpha from 0 to 1.
     */
    private void animateReveal(View reveal) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The division is done in int before widening to float, so a 301 by 100 view gives a
            // radius of 150.
            float finalRadius = Math.max(reveal.getWidth(), reveal.getHeight())/2;
            Animator anim = ViewAnimationUtils.createCircularReveal(reveal,
                    0, //cx (or x + width / 2)
                    0, //cy (or y + height / 2)
                    0,
                    finalRadius);
            anim.setDuration(200);
            anim.start();
        }else{
            ObjectAnimator anim = ObjectAnimator.ofFloat(reveal, View.ALPHA, 0f, 1f);
            anim.setDuration(200);
            anim.start();
        }
    }

    /**
     * Appends the record's sort order to the title when it is above 1 and colors only that number
     * with the theme's tertiary text color.
     */
    private void setTitleWithCount(MessageRecord message, String title, TextView nameView){
        if (message != null && message.getSortOrder() > 1){
            String prefix = String.valueOf(message.getSortOrder());
            // SPANNABLE buffer type is what lets getText be cast to Spannable on the next line.
            nameView.setText(title + " " + prefix, TextView.BufferType.SPANNABLE);
            Spannable spannable = (Spannable) nameView.getText();
            // For title "Ann" and sort order 3 the text is "Ann 3", so the span covers index 4 up
            // to 5, which is just the digit.
            int s = title.length() + 1;
            int e = s + prefix.length();
            spannable.setSpan(new ForegroundColorSpan(ThemeColorResolver.getInstance().resolveColor("roloTertiaryTextColor", nameView.getContext().getTheme())), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            nameView.setText(title);
        }
    }

    private void resetRowState(ConversationHolder ch) {
    }

    /**
     * Swaps the row's content layout for the name input. The layout listener plays the reveal on
     * the next layout pass, once the input has a size, and then removes itself so later layouts do
     * not replay it.
     */
    private void showEditor(final ConversationHolder holder, final int position, final MessageRecord message) {
        holder.nameInput.setVisibility(View.VISIBLE);
        holder.contentLayout.setVisibility(View.GONE);

        holder.nameInput.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int leftValue, int topValue, int rightValue, int i3, int leftValue1, int i5, int i6, int i7) {
                animateReveal(view);
                view.removeOnLayoutChangeListener(this);
            }
        });
    }

   /**
    * Ends an inline edit by storing the name on the record, clearing every editing field,
    * detaching the input's listeners, hiding the keyboard and showing the floating button again.
    * The final notifyItemChanged rebinds the row; because editingPosition is already -1, the bind
    * shows normal content instead of the editor.
    */
   private void commitName(ConversationHolder holder, int position, MessageRecord message, String editName){
        message.setTitle(editName);
        editingPosition = -1;
        editText = null;
        editingHolder = null;
        holder.nameInput.setOnEditorActionListener(null);
        holder.nameInput.setOnFocusChangeListener(null);
        // The watcher is removed before its reference is cleared; otherwise it could no longer be
        // found and would stay on the recycled input.
        holder.nameInput.removeTextChangedListener(textWatcher);
        textWatcher = null;
        InputMethodManager imm =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(holder.nameInput.getWindowToken(), 0);
        ((HomeActivityNew)fragment.getActivity()).floatingButton.setVisibility(View.VISIBLE);
        notifyItemChanged(position);
    }

    /**
     * A Rolo connection gets the online drawable on the avatar badge; otherwise the badge is
     * hidden but keeps its space.
     */
    private void updateOnlineStatus(ConversationHolder holder, ContactItem contact) {
        if(contact.isRoloConnection()) {
            holder.profileImage.badgeView.setVisibility(View.VISIBLE);

            Drawable greenDrawable = Utilities.getDrawable(ApplicationNekt.getAppContext(), R.drawable.contact_online_color);
            holder.profileImage.badgeView.setBackground(greenDrawable);

        } else {
            holder.profileImage.badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Always lays out the initial-letter avatar first. If the contact has a photo URL, the image
     * is loaded on top of it; if not, the image view is cleared and hidden so a recycled row
     * cannot show an earlier contact's photo.
     */
    private void bindAvatar(ConversationHolder holder, ContactItem cItem,
            int position, String name, String addr) {

        String url = Utilities.getPhotoUrl(cItem);
        holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);
        AvatarHelper.setAvatarInitial(context, holder.profileImage.avatarLayout,
                holder.profileImage.avatarInitial, name, addr);

        if (!Utilities.isEmpty(url)) {
            ImageUtils.loadImage(url, ApplicationNekt.getAppContext(), holder.profileImage.avatarImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage);
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * Packs the name, number and optional contact id into a LabeledValue and runs a BackgroundTask
     * with code 85 on the shared thread pool. onEasyAddResult acts only on that same code.
     */
    private void submitEasyAdd(String newName, String number, String contactId) {
        LabeledValue lv = new LabeledValue(newName, number, contactId);
        new BackgroundTask(context, resultCallback, lv, 85).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the reminder badge on the avatar.
     */
    private void showReminderBadge(ConversationHolder holder) {
        holder.profileImage.badgeView.setVisibility(FrameLayout.VISIBLE);
        // The reminder drawable replaces whatever updateOnlineStatus put on the badge, because
        // binding calls this after it.
        Drawable priceBadge = Utilities.getDrawable(ApplicationNekt.getAppContext(), R.drawable.reminder_badge);
        holder.profileImage.badgeView.setBackground(priceBadge);
    }

    private void logTooltip(String log) {
        Utilities.log(Log.WARN, "---> TOOLTIP: " + log);
    }

    /**
     * Returns the cached contact's title for a number, or null when the number is unknown; callers
     * then use the raw number instead.
     */
    private String lookupName(String addr) {
        ContactItem contact = ContactCache.getInstance().getContactByNumber(addr);

        if (contact == null) {
            Utilities.log(Log.WARN, "---> YetToAdd contact with phone no: " + addr);
            return null;
        }
        return contact.getTitle();
    }

    private void openScheduleSms() {
        // Skips the launch when the fragment is detached and has no activity.
        if (fragment != null && fragment.getActivity() != null) {
            Intent scheduleIntent = new Intent(fragment.getActivity(), OrgScheduleSmsActivity.class);
            fragment.getActivity().startActivity(scheduleIntent);
        }
    }

    /**
     * Set.add returns false when the position is already present, so a second call on the same
     * position removes it. An empty set after the change ends selection mode and resets swipes;
     * otherwise only the options menu is refreshed.
     */
    private void toggleSelection(int position) {
        if (!selectedPositions.add(position)) {
            selectedPositions.remove(position);
        }
        notifyItemChanged(position);
        ((HomeActivityNew) fragment.getActivity()).setSelectedCount(selectedPositions.size());
        if (selectedPositions.size() == 0) {
            mode = 11;
            ((HomeActivityNew)fragment.getActivity()).onSelectionCleared();
            resetSwipe(false);
        }else{
            if (fragment!=null){
                fragment.getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Removes the first item only when it is a placeholder, and tells the RecyclerView so the row
     * above the list animates away.
     */
    private void removeTopPlaceholder() {
        if (items.get(0) instanceof EmptyPlaceholder) {
            items.remove(0);
            notifyItemRemoved(0);
        }
    }

    /**
     * The footer is the extra row at index items.size(); a null list is treated as footer-only,
     * matching getItemCount returning 1.
     */
    private boolean isFooterPosition(int index) {
        if (items == null) {
            return true;
        }
        if (index == items.size()) {
            return true;
        }
        return false;
    }

    /**
     * Runs the toolbar and scroll-tracking setup only on the switch from mode 11, so repeated long
     * presses do not repeat it.
     */
    private void enterSelectionMode() {
        if (mode != 12) {
            mode = 12;
            ((HomeActivityNew)fragment.getActivity()).showSelectionToolbar();
            ((HomeActivityNew)fragment.getActivity()).refreshActionBar();
            ((RecentMessagesFragment)fragment).recyclerScrollListener.setTracking(true);
        }
    }

    /**
     * Cancels an inline edit without storing a name. The position is copied before editingPosition
     * is reset so that row can be rebound to its normal content.
     */
    public void clearEditing() {
        int clearedEditPosition = editingPosition;

        if (editingPosition == -1) {
            return;
        }

        if (editText!=null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.removeTextChangedListener(textWatcher);
        }
        editingPosition = -1;
        textWatcher = null;
        editText = null;
        editingHolder = null;
        ((HomeActivityNew)fragment.getActivity()).floatingButton.setVisibility(View.VISIBLE);

        notifyItemChanged(clearedEditPosition);
    }

    /**
     * Status 85 is the code submitEasyAdd gives its task; any non-null Boolean result is logged
     * and counted as an "ez_add" event, whether it is true or false.
     */
    public void onEasyAddResult(Object result, int status) {
        switch (status) {
            case 85:
                if (result != null) {
                    boolean success = (boolean) result;
                    Utilities.log(Log.WARN, "Returned status " + success);
                    AnalyticsTracker.getInstance().trackEvent("ez_add");
                }
                break;
        }
    }

    /**
     * Marks the first message record whose normalized address equals the phone as read and rebinds
     * only that row; the loop stops at the first match.
     */
    public void refreshRowForPhone(String phone) {
        int position = -1;
        if (items != null) {
            for (Object o: items) {
                if (!(o instanceof MessageRecord)) {
                    continue;
                }

                MessageRecord record = (MessageRecord) o;
                if (record.getNormalizedAddress() != null && record.getNormalizedAddress().equals(phone)) {
                    record.setRead(true);
                    position = items.indexOf(o);
                    break;
                }
            }
        }
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Only replaces the reference; the RecyclerView does not redraw until one of its notify
     * methods is called.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    /**
     * Unlike toggleSelection this clears the whole selection at once and tells both the fragment
     * and the activity that selection mode ended.
     */
    public void exitSelectionMode() {
        selectedPositions.clear();
        resetSwipe(false);
        mode = 11;
        ((RecentMessagesFragment) fragment).onSelectionModeChanged(this,false);
        ((HomeActivityNew) fragment.getActivity()).onSelectionCleared();
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so a null or empty list still shows the loading row.
        return items != null ? items.size() + 1 : 1; // + footer
    }

    /** True when the list holds no conversations, only the footer. */
    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    /** Clicks on rows that are not conversations (footer, tip, ad, placeholder) are ignored. */
    private boolean shouldSkipPosition(int position) {
        return items == null || position < 0 || position >= items.size() || !(items.get(position) instanceof MessageRecord);
    }

    @Override
    public int getItemViewType(int position) {
        // Type codes: footer 2, MessageRecord 1, ValueHolder 3, EmptyPlaceholder 4, ExtraItem 5.
        // Any other item is cast to AdHolder and its getPosition() value becomes the type, which
        // onCreateViewHolder must recognize.
        if (isFooterPosition(position)) {
            return TYPE_FOOTER;
        }
        Object obj = items.get(position);
        if (obj instanceof MessageRecord) {
            return 1;
        } else if (obj instanceof ValueHolder) {
            return 3;
        } else if (obj instanceof EmptyPlaceholder) {
            return 4;
        } else if (obj instanceof ExtraItem) {
            return 5;
        }

        AdHolder adHolder = (AdHolder) obj;
        return adHolder.getPosition();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof LoadingHolder) {
            // getItemCount() above 1 means at least one real item exists besides the footer.
            if (!isLoading && getItemCount() > 1) {
                ((LoadingHolder) holder).progressBar.setVisibility(View.VISIBLE);
            } else {
                ((LoadingHolder) holder).progressBar.setVisibility(View.GONE);
            }
        }  else if (holder instanceof NativeAdViewHolder) {
            AdHolder nativeAdItem = (AdHolder) items.get(position);
            NativeAdViewHolder adHolder = (NativeAdViewHolder) holder;
            adHolder.bindAd(nativeAdItem, fragment.getActivity());
        }
        else if (holder instanceof ScheduleSmsHolder) {
            final ScheduleSmsHolder scheduleHolder = (ScheduleSmsHolder) holder;
            // The holder's value is shown as a two-digit badge, so 5 appears as "05".
            ValueHolder value = (ValueHolder) items.get(position);
            String badgeText = formatTwoDigits(value.getValue());
            scheduleHolder.badge.setText(badgeText);
            ThemeHelper.applyInfoBadge(scheduleHolder.badge);

            scheduleHolder.clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openScheduleSms();
                }
            });
        }
        else if (holder instanceof MakeRoloTipHolder) {
            MakeRoloTipHolder tipHolder = (MakeRoloTipHolder) holder;
            tipHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the tip reloads the recent list and turns the tooltip off through
                    // SmsController.
                    logTooltip("dismissed (closed) tooltip");
                    ((RecentMessagesFragment) fragment).fetchRecentSms();
                    SmsController.getInstance().disableMakeDefaultTooltip();
                }
            });

            tipHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tip leaves selection mode, asks the user to make the app the
                    // default SMS handler, and drops the placeholder if it is the first item.
                    logTooltip("tapped tooltip");
                    exitSelectionMode();
                    SmsController.getInstance().promptDefaultSms(fragment.getActivity(), false);
                    // Remove from UI
                    removeTopPlaceholder();
                }
            });
        }

        else if (holder instanceof CallLogTipHolder) {
            CallLogTipHolder callLogTipHolder = (CallLogTipHolder) holder;

            callLogTipHolder.icon.setImageResource(R.drawable.phone_verified);
            callLogTipHolder.header.setText(R.string.phone_verify_tip_title);
            callLogTipHolder.content.setText(R.string.phone_verify_tip_subtitle);
            // The close icon is the first id in the theme's icon set 19.
            callLogTipHolder.closeIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(19)[0]);

            callLogTipHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logTooltip("dismissed (closed) PhoneVerify tooltip");
                    // Defers tip 50 through TipManager and reloads the list.
                    TipManager.getInstance().markTipsLater(50);
                    ((RecentMessagesFragment) fragment).fetchRecentSms();
                }
            });

            callLogTipHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logTooltip("tapped tooltip PhoneVerify");
                    AnalyticsTracker.getInstance().trackEvent("phone_verify_from_sms_log_tip");
                    Utilities.showPhoneVerifyDialogWithOption(fragment.getActivity(), false, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs when the verification dialog closes; the two tip keys are
                            // removed and the list reloaded only if the verification status
                            // preference is true.
                            if (AppPreferences.getBoolean("OnBoardingPhoneVerificationStatus")) {
                                // Done with verification
                                AppPreferences.remove("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME");
                                AppPreferences.remove("KEY_TIPS_LATER_50");

                                ((RecentMessagesFragment) fragment).fetchRecentSms();
                            }
                        }
                    }, true);
                }
            });
        } else {
            ConversationHolder ch = (ConversationHolder) holder;
            MessageRecord message = (MessageRecord) items.get(position);
            // A recycled row may still be swiped open, so it is closed without animation before
            // binding.
            ch.swipeLayout.close(false);

            if (mode == 12) {
                // Swipe state is keyed by the position string, the same key given to bind below;
                // selection mode locks swiping so long-press selection is not interrupted.
                swipeState.lockSwipe(new String[] {String.valueOf(position)});
            } else {
                swipeState.unlockSwipe(new String[] {String.valueOf(position)});
            }

            // Theme id 11 uses swipe mode 0; every other theme uses mode 1.
            if (ThemeSelection.getInstance().getThemeId() == 11) {
                ch.swipeLayout.setMode(0);
            } else {
                ch.swipeLayout.setMode(1);
            }

            swipeState.bind(ch.swipeLayout, String.valueOf(position));

            // The background behind the swipe layer is the screen width minus 84 dp; a 360 dp
            // screen gives 276 dp, converted to pixels.
            int width = Utilities.getScreenWidthDp();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Utilities.dpToPixels(context, width - 84), ViewGroup.LayoutParams.MATCH_PARENT);
            ch.bgLayout.setLayoutParams(lp);
            ch.swipeLayout.setTag(position);
            ch.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
                @Override
                public void onClosed(SwipeRevealLayout view) {
                }

                @Override
                public void onSlide(SwipeRevealLayout view, float slideOffset) {
                }

                @Override
                public void onOpened(SwipeRevealLayout view) {
                    animateReveal(view);
                }
            });

            // All four quick actions share rowClickListener, which reads the position tag set
            // below.
            ch.quickAction1Layout.setOnClickListener(rowClickListener);
            ch.quickAction2Layout.setOnClickListener(rowClickListener);
            ch.quickAction3Layout.setOnClickListener(rowClickListener);
            ch.quickAction4Layout.setOnClickListener(rowClickListener);

            ch.quickAction1Layout.setTag(position);
            ch.quickAction2Layout.setTag(position);
            ch.quickAction3Layout.setTag(position);
            ch.quickAction4Layout.setTag(position);

            // Reset to visible because a recycled row may have had them hidden by the non-phone
            // branch; quick action 3 is never hidden, so it is not reset.
            ch.quickAction1Layout.setVisibility(View.VISIBLE);
            ch.quickAction2Layout.setVisibility(View.VISIBLE);
            ch.quickAction4Layout.setVisibility(View.VISIBLE);

            // Stays false in the editing branch, so an edited row never gets the reminder badge.
            boolean isBiller;
            // This row is the one chosen for inline naming: the floating button is hidden and the
            // editor replaces the normal content.
            if (position == editingPosition) {
                ((HomeActivityNew)fragment.getActivity()).floatingButton.setVisibility(View.INVISIBLE);
                showEditor(ch, position, message);
                editText = ch.nameInput;
                editingHolder = ch;
                ch.nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // The keyboard request is posted so it runs after the current focus
                            // change finishes.
                            ch.nameInput.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(ch.nameInput, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });
                        }
                    }
                });
                ch.nameInput.requestFocus();
                final ContactSuggestionAdapter adapter = new ContactSuggestionAdapter(context, R.layout.suggested_contact_row);
                // Clears text left from an earlier use of the recycled input; suggestions appear
                // once two characters are typed.
                ch.nameInput.setText("");
                ch.nameInput.setAdapter(adapter);
                ch.nameInput.setThreshold(2);
                adapter.setNotifyOnChange(true);

                ch.nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Enter or the Done action commits a non-empty name as a new contact with
                        // no contact id; returning false lets the default editor handling
                        // continue.
                        if ((event != null
                                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                                ||(actionId == EditorInfo.IME_ACTION_DONE)){
                            String name = ch.nameInput.getText().toString();
                            if (!Utilities.isEmpty(name)) {
                                commitName(ch, position, message, name);
                                submitEasyAdd(name, message.getAddress(), null);
                            }
                        }
                        return false;
                    }
                });

                // The avatar becomes a half-transparent tick, and the text watcher below raises it
                // to full opacity while the input is non-empty.
                ImageUtils.clearImage((ch.profileImage.avatarImage));
                ch.profileImage.avatarImage.setVisibility(View.VISIBLE);
                ch.profileImage.avatarLayout.setVisibility(View.GONE);
                ch.profileImage.avatarImage.setImageDrawable(Utilities.getDrawable(ApplicationNekt.getAppContext(), R.drawable.easy_add_tick));
                ch.profileImage.avatarImage.setBackground(ThemeHelper.getAvatarDrawable(
                        ch.profileImage.getContext().getTheme()));
                ch.profileImage.avatarImage.setAlpha(0.5f);

                textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s != null && s.length() > 0) {
                            ch.profileImage.avatarImage.setAlpha(1f);
                        } else {
                            ch.profileImage.avatarImage.setAlpha(0.5f);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                };
                ch.nameInput.addTextChangedListener(textWatcher);
                // Picking a suggestion links the record to that contact's key and title, then
                // submits with that key so the existing contact is used.
                editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View arg1,
                                            int pos, long id) {
                        ContactItem item = (ContactItem) adapter.getItem(pos);
                        message.setKey(item.getKey());
                        message.setTitle(item.getTitle());
                        commitName(ch, position, message, item.getTitle());
                        submitEasyAdd(message.getTitle(), message.getAddress(), message.getKey());
                    }
                });
                isBiller = false;
            } else {
                // Undoes editor visuals a recycled row may carry: input hidden, content shown,
                // tick background removed and alpha restored.
                ch.nameInput.setVisibility(View.GONE);
                ch.contentLayout.setVisibility(View.VISIBLE);

                ch.profileImage.avatarImage.setBackground(null);
                ch.profileImage.avatarImage.setAlpha(1f);

                String name = message.getTitle();
                // Marks the row as a biller when BillsPersistor has its phone number; the flag
                // picks the avatar icon and the reminder badge below.
                isBiller = BillsPersistor.containsThreadId(message.getPhoneNumber());

                // Unread conversations show name and body in bold; the typeface is reset either
                // way because rows are recycled.
                if (!message.isRead()) {
                    ch.body.setTypeface(null, Typeface.BOLD);
                    ch.name.setTypeface(null, Typeface.BOLD);
                } else {
                    ch.body.setTypeface(null, Typeface.NORMAL);
                    ch.name.setTypeface(null, Typeface.NORMAL);
                }

                if (message.getTimestamp() != 0) {
                    ch.timeLabel.setText(Utilities.formatTimestamp(message.getTimestamp()));
                }

                String body = message.getBody();
                // Empty bodies show the unsupported-format string instead of a blank line.
                if (!Utilities.isEmpty(body)) {
                    ch.body.setText(body);
                } else {
                    ch.body.setText(ApplicationNekt.getAppContext().getString(R.string.unsupported_format));
                }

                IpMsgManager.getInstance().applyTextColor(ch.body, message);
                Utilities.setSimIcon(ch.simSlotImage, message.getParentId());
                // Row and avatar taps both go to this adapter's onClick, which tells them apart by
                // view id and finds the item through the tag.
                ch.messageRow.setOnClickListener(this);
                ch.profileImage.setOnClickListener(this);
                ch.profileImage.setTag(position);
                ch.messageRow.setTag(position);

                // selection
                if (mode == 12) {
                    // In selection mode every row shows its select container; only selected rows
                    // get the highlight color and a rounded tick avatar.
                    ch.selectContainer.setVisibility(RelativeLayout.VISIBLE);
                    if (selectedPositions.contains(position)) {
                        Resources.Theme theme = ch.selectContainer.getContext().getTheme();
                        ch.selectContainer.setBackgroundColor(
                                ThemeColorResolver.getInstance().resolveColor("selector_row_bg", theme));
                        ch.selectorImage.setVisibility(ContactImageView.VISIBLE);
                        GradientDrawable shape = new GradientDrawable();
                        shape.setColor(ThemeColorResolver.getInstance().resolveColor("selector_avatar_bg", theme));
                        shape.setCornerRadius(context.getResources()
                                .getDimension(R.dimen.avatar_radius));
                        ch.selectorImage.avatarLayout.setBackground(shape);
                        ch.selectorImage.avatarImage.setImageResource(R.drawable.easy_add_tick);
                        ch.selectorImage.badgeView.setVisibility(View.GONE);
                    } else {
                        ch.selectContainer.setBackgroundColor(Color.TRANSPARENT);
                        ch.selectorImage.setVisibility(ContactImageView.GONE);
                    }
                } else {
                    ch.selectContainer.setVisibility(RelativeLayout.GONE);
                }

                ch.messageRow.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Long press closes swipes, releases swipe state, enters selection mode if
                        // needed and toggles this row; returning true keeps a normal click from
                        // firing too.
                        resetSwipe(false);
                        releaseState();

                        // enter selection mode
                        enterSelectionMode();
                        toggleSelection(position);
                        return true;
                    }
                });

                if (message.isGroup()) { /* group message */
                    String shortName = null;
                    // The group title is built once from all participant names and cached on the
                    // record, so later binds skip the contact lookups.
                    if ((shortName = message.getGroupTitle()) == null) {
                        shortName = buildGroupTitle(message.getAddress(), 2);
                        message.setGroupTitle(shortName);
                    }

                    ch.name.setText(shortName);
                    ch.profileImage.avatarImage.setVisibility(View.GONE);
                    ch.profileImage.avatarLayout.setVisibility(View.VISIBLE);
                    AvatarHelper.setAvatarWithIcon(context, ch.profileImage.avatarLayout,
                            ch.profileImage.avatarInitial, message.getAddress(), R.drawable.group_sms);
                    // Group rows cannot be swiped and their avatar is not clickable.
                    swipeState.lockSwipe(new String[] { String.valueOf(position) });
                    ch.profileImage.setOnClickListener(null);
                } else if (!Utilities.isEmpty(name)) {
                    setTitleWithCount(message, name, ch.name);
                    bindAvatar(ch, message, position, name, message.getAddress());
                } else {
                    // With no saved name the address is the title. A valid phone number gets the
                    // plus avatar, which onClick turns into the inline editor; any other address
                    // gets the biller or unknown icon and loses quick actions 1, 2 and 4.
                    setTitleWithCount(message, message.getAddress(), ch.name);
                    ImageUtils.clearImage( ch.profileImage.avatarImage);

                    if (Utilities.isValidPhone(message.getAddress())) {
                        ch.profileImage.avatarImage.setVisibility(View.VISIBLE);
                        ch.profileImage.avatarLayout.setVisibility(View.GONE);
                        ch.profileImage.avatarImage.setImageDrawable(Utilities.getDrawable(ApplicationNekt.getAppContext(), R.drawable.easy_add_plus));
                        ch.profileImage.avatarImage.setBackground(ThemeHelper.getAvatarDrawable(
                                ch.profileImage.getContext().getTheme()));
                    } else {
                        int iconRes = isBiller ? R.drawable.biller_avatar_card : R.drawable.unknown_contact;
                        ch.profileImage.avatarImage.setVisibility(View.GONE);
                        ch.profileImage.avatarLayout.setVisibility(View.VISIBLE);
                        AvatarHelper.setAvatarWithIcon(context, ch.profileImage.avatarLayout,
                                ch.profileImage.avatarInitial, message.getAddress(), iconRes);

                        ch.quickAction1Layout.setVisibility(View.GONE);
                        ch.quickAction2Layout.setVisibility(View.GONE);
                        ch.quickAction4Layout.setVisibility(View.GONE);
                    }
                }
            }

            // Runs after the avatar is set up; for billers the reminder badge then replaces this
            // badge.
            updateOnlineStatus(ch, message);

            if (isBiller) {
                showReminderBadge(ch);
                resetRowState(ch);
            }
        }
    }

    // inflate the layout
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Mirrors getItemViewType; type 1 and any code not listed here get a conversation row.
        if (viewType == 4) {
            View view = View.inflate(parent.getContext(), R.layout.make_rolo_default_tooltip, null);
            return new MakeRoloTipHolder(view);
        }else if (viewType == 5) {
            View view = View.inflate(parent.getContext(), R.layout.call_log_tips, null);
            return new CallLogTipHolder(view);
        }
        // Check if it is footer
        else if (viewType == TYPE_FOOTER) {
            View view = View.inflate(parent.getContext(), R.layout.loading_ro, null);
            return new LoadingHolder(view);
        } else if (viewType == 3) {
            View view = View.inflate(parent.getContext(), R.layout.message_list_schedule_sms_card, null);
            return new ScheduleSmsHolder(view);
        } else if (viewType == NATIVE_AD_VIEW_TYPE) {
            View view = View.inflate(parent.getContext(), R.layout.vmax_custom_ad_layout, null);
            return new NativeAdViewHolder(view);
        } else {
            View v = View.inflate(parent.getContext(), R.layout.recent_messages_row, null);
            return new ConversationHolder(v, this.colors);
        }
    }

    /**
     * Holds the scheduled-SMS card; binding fills only the badge and the click area.
     */
    static class ScheduleSmsHolder extends RecyclerView.ViewHolder {

        public TextView header;
        public TextView subText;
        public TextView badge;
        public RelativeLayout clickable;

        public ScheduleSmsHolder(View itemView) {
            super(itemView);
            this.clickable = (RelativeLayout) itemView.findViewById(R.id.clickable_layout);
            this.header = (TextView) itemView.findViewById(R.id.menu_header);
            this.subText = (TextView) itemView.findViewById(R.id.menu_subText);
            this.badge = (TextView) itemView.findViewById(R.id.badge);
        }
    }

    /**
     * Conversation row views; the swipe layout, background layout and quick-action layouts used in
     * binding are not declared here and come from QuickActionHolder.
     */
    static class ConversationHolder extends QuickActionHolder {
        public CustomEditText nameInput;
        public TextView name;
        public TextView body;
        public TextView timeLabel;
        public TextView unreadCount;
        public ImageView simSlotImage;
        public ContactImageView selectorImage;
        public RelativeLayout selectContainer;
        RelativeLayout messageRow;
        public RelativeLayout contentLayout;
        public ContactImageView profileImage;
        public FrameLayout contentFrame;

        public ConversationHolder (View itemView, int[] colors) {
            super(itemView,colors);
            this.name = (TextView) itemView.findViewById(R.id.contact_name);
            this.unreadCount = (TextView) itemView.findViewById(R.id.unreadCnt);
            this.nameInput = (CustomEditText) itemView.findViewById(R.id.enter_name);
            this.body = (TextView) itemView.findViewById(R.id.msg_body);
            this.timeLabel = (TextView) itemView.findViewById(R.id.time_label);
            this.messageRow = (RelativeLayout) itemView.findViewById(R.id.messageRowLayout);
            this.selectContainer = (RelativeLayout) itemView.findViewById(R.id.contact_select_container);
            this.selectorImage = (ContactImageView) itemView.findViewById(R.id.contact_selector_image);
            this.contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
            this.contentFrame = (FrameLayout) itemView.findViewById(R.id.content_frame_layout);
            this.profileImage = (ContactImageView) itemView.findViewById(R.id.profile_image_container);
            this.simSlotImage = (ImageView) itemView.findViewById(R.id.sim_slot_image);
        }
    }

    /**
     * Handles taps on a row or its avatar. Taps without a position tag or on non-conversation
     * positions are ignored, and in selection mode any tap toggles the row. Otherwise the record
     * is marked read first, then the avatar tap is resolved through the record's key and address
     * and any other tap opens the thread.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getTag() == null) return;

        int position = (int) v.getTag();
        if (shouldSkipPosition(position)) {
            return;
        }
        if (mode == 12) {
            toggleSelection(position);
            return;
        }
        MessageRecord message = (MessageRecord) items.get(position);
        message.setRead(true);
        if (v.getId() == R.id.profile_image_container) {
            // A record with a contact key opens that contact's profile.
            if (!Utilities.isEmpty(message.getKey())) {
                Utilities.openProfileFromFragment(fragment, message, message.getAddress());
            } else {
                if (Utilities.isValidPhone(message.getAddress())) {
                    // With no edit in progress, a record that already has a title is ignored;
                    // otherwise this row becomes the editor and the list scrolls to it.
                    if (editingPosition == -1) {
                        if (message.getTitle() != null) {
                            Utilities.log(Log.WARN, "Wait, ez-add not yet completed");
                            return;
                        }
                        resetSwipe(false);
                        editingPosition = position;
                        notifyItemChanged(position);
                        ((RecentMessagesFragment) fragment).scrollToPosition(position);
                    } else {
                        // An edit is already open, so the tap commits the text typed in the
                        // editing row, using its own position and record, not the tapped one;
                        // empty text leaves the edit open.
                        String val = editingHolder.nameInput.getText().toString();
                        if (!Utilities.isEmpty(val)) {
                            int editPos = editingPosition;
                            MessageRecord editMessage = (MessageRecord) items.get(editPos);
                            commitName(editingHolder, editPos, editMessage, val);
                            submitEasyAdd(val, editMessage.getAddress(), null);
                        }
                    }
                }
            }
        } else {
            String address = message.getAddress();
            ((RecentMessagesFragment)fragment).openThread(message, message.getAddress());
        }
    }

    /**
     * Holds the default-SMS tip card; binding uses only the close button and the container.
     */
    public class MakeRoloTipHolder extends RecyclerView.ViewHolder {
        private final RoundedImageView icon;
        private final TextView header;
        private final TextView content;
        private final RelativeLayout closeButton;
        private final ImageView closeIcon;
        private final RelativeLayout container;

        public MakeRoloTipHolder(View tooltipLayout) {
            super(tooltipLayout);
            closeIcon = (ImageView) itemView.findViewById(R.id.make_rolo_default_tip_close_button_icon);
            icon = (RoundedImageView) itemView.findViewById(R.id.make_rolo_default_tip_icon_image);
            header = (TextView) itemView.findViewById(R.id.make_rolo_default_tip_header);
            content = (TextView) itemView.findViewById(R.id.make_rolo_default_tip_content);
            closeButton = (RelativeLayout) itemView.findViewById(R.id.make_rolo_default_tip_close_button);
            container = (RelativeLayout) itemView.findViewById(R.id.make_rolo_default_tip_container);
        }
    }

    /**
     * Holds the phone-verification tip card, whose icon, texts and close icon are set during
     * binding.
     */
    class CallLogTipHolder extends RecyclerView.ViewHolder {
        RoundedImageView icon;
        ImageView closeIcon;
        TextView header;
        TextView content;
        RelativeLayout closeButton;
        RelativeLayout card;

        public CallLogTipHolder(View view) {
            super(view);
            closeIcon = (ImageView) view.findViewById(R.id.tips_close_icon);
            icon = (RoundedImageView) view.findViewById(R.id.icon_image);
            header = (TextView) view.findViewById(R.id.tips_header);
            content = (TextView) view.findViewById(R.id.tips_content);
            closeButton = (RelativeLayout) view.findViewById(R.id.close_button);
            card = (RelativeLayout) view.findViewById(R.id.card_view);

        }
    }

    /**
     * Footer row; binding shows or hides its progress bar.
     */
    private static class LoadingHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;
        public LoadingHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar)itemView.findViewById(R.id.loading_progress_bar);
        }
    }
}
