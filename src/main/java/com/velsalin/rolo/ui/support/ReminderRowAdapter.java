/*
 * Feeds a RecyclerView with reminder and note rows taken from one of two lists: items for the
 * organisation view, or noteItems for the profile view. getItemViewType picks a row type from the
 * list, the onboarding flag, the fragment's isOrgView flag and each row's mark string;
 * onCreateViewHolder and onBindViewHolder then switch on that type to build and fill the matching
 * holder. Row taps, swipe quick actions and the buttons on SMS-derived bill and train cards all
 * end in openReminder, handleQuickAction or the adapter's own onClick. Those paths open reminder
 * dialogs or ask ReminderManager to update or delete a reminder, always reporting back through
 * fragment.taskCallback. The fields selectedReminder, selectedContact, reminderPending and
 * actionInProgress carry state between a tap and the dialog or call that follows it.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.fragments.ReminderListFragment;
import com.velsalin.rolo.ui.holders.ContactViewHolder;
import com.velsalin.rolo.ui.holders.ImportMessageViewHolder;
import com.velsalin.rolo.ui.holders.NativeAdViewHolder;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Extends SwipeRevealAdapter, whose closeItemAt, closeAll, resetSwipe, setOpenLayout and
 * swipeState are used to keep swiped rows in step, and also serves as the click listener for
 * profile note rows.
 */
public class ReminderRowAdapter extends SwipeRevealAdapter implements View.OnClickListener {


    private Context context;
    private FrameLayout footerLayout;
    private ArrayList<Object> noteItems= null; //Used by Profile view
    private ArrayList<Object> items = null; //Used by Org View
    private ReminderListFragment fragment;
    private RelativeLayout headerLayout;
    public Listeners.MarkerListener emptyPresenter = null;

    /**
     * Row view-type codes returned by getItemViewType. An ad row instead returns
     * AdHolder.getPosition() as its type; only 253 is inflated and bound as an ad, and any other
     * type not listed gets an EmptyViewHolder.
     */
    final int reminderType = 207;
    final int noteType = 208;
    final int footerType = 209;
    final int dueReminderType = 1207;
    final int bulkSmsType = 1300;

    private RelativeLayout.LayoutParams layoutParams;

    /**
     * The reminder the latest tap or quick action acted on; callContact and the delete
     * confirmation read it later, after the tap itself has returned.
     */
    private ConversationInfo selectedReminder = null;
    private ContactItem selectedContact = null;
    /**
     * Set to true, together with selectedReminder, when a quick reminder (count 103) is opened; it
     * is public and is never set back to false in this class.
     */
    public boolean reminderPending = false;
    /**
     * Guard against stacked dialogs: openReminder, onClick and the snooze and edit quick actions
     * set it, and while it is true those paths and handleQuickAction return at once; nothing in
     * this class clears it.
     */
    public boolean actionInProgress = false;
    /**
     * One listener shared by all four quick-action buttons of every row; the row comes from the
     * position stored in the button's tag during bindReminderRow.
     */
    private View.OnClickListener quickActionListener;

    /**
     * One dialog helper serves every reminder, snooze, edit and delete dialog that this adapter
     * opens.
     */
    private DialogHelper2 reminderDialogs =  new DialogHelper2();

    /**
     * Theme icon set handed to each ContactViewHolder and NoteViewHolder built in
     * onCreateViewHolder.
     */
    private int[] themeColors;



    /**
     * selectedContact starts as the contact passed in, so an edit quick action that runs before
     * any other lookup uses this contact.
     */
    public ReminderRowAdapter(Context context, ReminderListFragment fragment, ContactItem contactItem) {
        this.context = context;
        this.fragment = fragment;
        this.selectedContact = contactItem;
        emptyPresenter = new Listeners.MarkerListener() {};

        quickActionListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes any open swipe row before the action, so the row is no longer revealed
                // once a dialog or call starts.
                resetSwipe(false);

                int position = (int)view.getTag();
                int id = view.getId();
                String command = null;

                // The tag holds the position from bind time; if items has since been replaced by a
                // shorter list, the tap is dropped rather than indexing past the end.
                if(position >= items.size() ) { // Edge condition. Ignore
                    return;
                }


                ConversationInfo item = (ConversationInfo) items.get(position);

                if(item == null) return;

                // Maps button ids to actions: 4 calls, 3 snoozes, 2 deletes and 1 archives. Button
                // 1 is labelled with the done text in bindReminderRow.
                if (id == R.id.quick_action_4) {
                    command = "call";
                } else if (id == R.id.quick_action_3) {
                    command = "snooze";
                } else if (id == R.id.quick_action_2) {
                    command = "delete";
                } else if (id == R.id.quick_action_1) {
                    command = "archive";
                }

                handleQuickAction(item, command);
            }
        };

        // Fetched once here so every holder shares the same array instead of looking it up on each
        // bind.
        this.themeColors = ThemeIconResources.getInstance().getIconIds(55);
    }

    /**
     * Builds a stand-alone profile for a reminder that has no cached contact, using the first tag
     * as both caption and title; the reminder must have at least one tag, or get(0) throws.
     */
    private ProfileItem buildPhoneContact(ConversationInfo item) {
        ProfileItem contact = null;
        ArrayList<String> titles = item.getTags();
        contact = new ProfileItem();
        contact.setCaption(titles.get(0));
        contact.setTitle(titles.get(0));

        return contact;
    }

    /**
     * Returns the object as a ConversationInfo, or null for null or any other type, so the card
     * click handlers can skip tags that are not reminders.
     */
    private ConversationInfo asReminder(Object item) {
        ConversationInfo retValue = null;

        if(item instanceof ConversationInfo) {
            retValue =  (ConversationInfo)item;
        }

        return retValue;
    }


    /**
     * Shows a message dialog of kind 61 with the given title and body; the accept and cancel
     * handlers take no action here.
     */
    private void showConfirmDialog(Activity activity, String title, String content, final ConfirmListener callback) {

        DialogCallback internalCallback = new DialogCallback() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
            }
        };
        MessageDialog dialog = new MessageDialog(activity, 61,
                title, content, internalCallback );
        // The dialog can only be closed by its own controls, not by a tap outside it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens the reminder dialog for a row. The dialog is tied to the reminder's first attached
     * contact, or, if there is none, to a bare profile whose caption is the first tag.
     */
    private void openReminder(ConversationInfo dummyNote, boolean actionFromQuickAction) {
        ArrayList<ContactItem> items = dummyNote.getItems();
        ArrayList<String> titles = dummyNote.getTags();
        ContactItem contact = null;;
        ProfileItem phoneContact = null;

        // With no contacts and no tags, phoneContact has no caption, so the dialog receives
        // whatever getCaption returns for an unset caption.
        if(items != null && items.size() > 0) {
            contact = items.get(0);
        } else {
            phoneContact =  new ProfileItem();
            if (titles != null && titles.size() > 0) {
                phoneContact.setCaption(titles.get(0));
            }
        }

        // Quick reminders are recorded as pending even when the actionInProgress guard below then
        // blocks the dialog.
        if(actionFromQuickAction && dummyNote.getCount() ==103) {
            selectedReminder = dummyNote;
            reminderPending = true;
        }
        // Setting the flag before showing the dialog stops a second tap from opening another
        // dialog while this one is up.
        if(actionInProgress) return;
        actionInProgress = true;
        if(contact == null) {
            reminderDialogs.showDialog(fragment.getActivity(), dummyNote, phoneContact, fragment.taskCallback, phoneContact.getCaption());
        }
        else {
            reminderDialogs.showDialog(fragment.getActivity(),  dummyNote, contact, fragment.taskCallback);
        }
    }

    /**
     * Shows the badge on the avatar only for a contact that reports itself visible; INVISIBLE
     * keeps the badge's space, so the layout does not shift between rows.
     */
    private void updateCallVisibility(ContactViewHolder holder, ContactItem contact) {
        if(contact != null && contact.isVisible()) {
            holder.profileImage.badgeView.setVisibility(View.VISIBLE);
        } else {
            holder.profileImage.badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The initials layout is always shown, and the photo is drawn above it only when a photo URL
     * exists. Because holders are reused, the no-photo branch must clear and hide the image, or
     * the previous row's photo would stay on screen.
     */
    private void bindAvatar(ContactViewHolder holder, ContactItem contactItem, int position,
                            String headerText, String avatarHeader){
        String photo_url = Utilities.getPhotoUrl(contactItem);

        holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);
        AvatarHelper.setAvatarInitial(context, holder.profileImage.avatarLayout, holder.profileImage.avatarInitial,
                headerText, avatarHeader);
        if(!Utilities.isNullOrEmpty(photo_url)) {
            // Loads the photo uncached into a square target whose side is the
            // avatar_with_text_avatar_size dimension.
            ImageUtils.loadImageUncached(photo_url, ApplicationNekt.getAppContext(), holder.profileImage.avatarImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size)
            );
            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage );
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * Fills an organisation-view reminder row. onBindViewHolder always passes reminderType, so the
     * due-date branch is the one taken on that path; position and itemPosition are the same index
     * there.
     */
    private void bindReminderRow(ContactViewHolder holder, int position, ConversationInfo noteItem,
                                int viewType, int itemPosition) {
        ArrayList<ContactItem> items = null;
        ArrayList<String> titles = null;

        // Non-reminder types show the creation date from getLastRead; reminder types show the due
        // date from getLastSent and relabel quick action 1 as done.
        if(viewType != reminderType && viewType != dueReminderType) {
            holder.timeStampText.setText(fragment.getResources().getString(R.string.created_on_formatted, Utilities.formatDate(noteItem.getLastRead())));
        } else {
            holder.timeStampText.setText(fragment.getResources().getString(R.string.due_date_formatted, Utilities.formatDate(noteItem.getLastSent())));
            holder.quickAction1Text.setText(ApplicationNekt.getAppContext().getString(R.string.done_btn));
            long timeMs = noteItem.getLastSent();
            long now = System.currentTimeMillis();
            int res = (timeMs  < now? -1: timeMs==now? 0 : 1);
        }

        items = noteItem.getItems();
        titles = noteItem.getTags();

        // The caption prefers the first contact's title and falls back to the first tag. For
        // example, a reminder with no contact and tags ["98765"] shows "98765" and uses it for the
        // avatar initial; with neither, the text is a single space and the avatar header stays
        // "0".
        ContactItem contact = null;
        String title = null;
        String avatarHeader = "0";

        if(items != null && items.size() > 0) {
            contact = items.get(0);
        }
        if(titles != null && titles.size() > 0) {
            title = titles.get(0);
        }

        // Reset first so a reused holder never keeps the previous row's caption.
        holder.relatesToText.setText(" ");
        if(contact != null && !Utilities.isNullOrEmpty(contact.getTitle())) {
            holder.relatesToText.setText(contact.getTitle());
            title = contact.getTitle();
            avatarHeader = title;
        } else if(!Utilities.isNullOrEmpty(title)) {
            holder.relatesToText.setText(title);
            avatarHeader = title;
        }

        // The avatar initial is built from the caption actually shown, so it matches the text
        // beside it.
        bindAvatar(holder, contact, position, holder.relatesToText.getText().toString(), avatarHeader);
        updateCallVisibility(holder, contact);

        holder.contentText.setText(Utilities.getNoteText(context, noteItem));

        // The untagged tag holds the view type and the keyed tag holds the row index; the row
        // click listener reads the index back from the keyed tag.
        holder.rowLayout.setTag(viewType);
        holder.rowLayout.setTag(R.id.tag_key_row_index, position);

        // The click handler reads its position from the tag at click time and looks the row up in
        // the current items list; a row with no contact ignores the tap.
        holder.profileImage.setTag(itemPosition);
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();

                // If this item was in shownItem swipe reveal layout. Clicks are disallowed
                if(closeItemAt(position)) return;

                // Reads from the adapter's items, not from the row bound earlier, so the tap acts
                // on the list as it is now.
                ConversationInfo noteItem = (ConversationInfo) ReminderRowAdapter.this.items.get(position);
                ArrayList<ContactItem> items = noteItem.getItems();
                ContactItem contact = null;

                if(items != null && items.size() > 0) {
                    contact = items.get(0);
                }

                if(contact == null)
                    return;


                // Opens the profile screen with the contact as "userData" and the row position
                // passed as a String under "rowPosition".
                Intent intent = new Intent(fragment.getActivity(), ActivityProfileDetails.class);
                intent.putExtra("userData", contact);
                intent.putExtra("rowPosition", String.valueOf((int) v.getTag()));

                fragment.getActivity().startActivity(intent);
            }
        });

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap first closes an open swipe on that row and stops there; only a tap on a
                // closed row opens the reminder.
                int index = (int) holder.rowLayout.getTag(R.id.tag_key_row_index);
                // If this item was in shownItem swipe reveal layout. Clicks are disallowed
                if(closeItemAt(index))  return;

                ConversationInfo  noteItem = (ConversationInfo) ReminderRowAdapter.this.items.get(index);
                openReminder(noteItem, false);
            }
        });

        // Reused holders may arrive swiped open or locked, so the layout is closed without
        // animation and unlocked before its state is restored.
        holder.swipeLayout.close(false);
        holder.swipeLayout.setLockDrag(false);
        // The swipe mode depends on whether the selected theme id is 11.
        if(ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }
        // Binding by position string lets swipeState remember which row is open across recycling.
        swipeState.bind(holder.swipeLayout, String.valueOf(itemPosition) );
        // The quick-action strip is set to the screen width minus 84dp. For example, on a 360dp
        // screen it is 276dp, converted to pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utilities.dpToPixels(context,
                Utilities.getScreenWidthDp()-84), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(params);

        holder.swipeLayout.setTag(itemPosition);
        // Only onOpened matters: it reports the opened layout to the base adapter so other open
        // rows can be tracked and closed.
        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {

            @Override
            public void onSlide(SwipeRevealLayout view, float dragDistance) {
            }

            @Override
            public void onClosed(SwipeRevealLayout view) {
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                setOpenLayout(view);
            }
        });

        // All four buttons share one listener; the position tags set next tell it which row was
        // tapped.
        holder.quickAction1Layout.setOnClickListener(quickActionListener);
        holder.quickAction2Layout.setOnClickListener(quickActionListener);
        holder.quickAction3Layout.setOnClickListener(quickActionListener);
        holder.quickAction4Layout.setOnClickListener(quickActionListener);
        holder.quickAction1Layout.setTag(itemPosition);
        holder.quickAction2Layout.setTag(itemPosition);
        holder.quickAction3Layout.setTag(itemPosition);
        holder.quickAction4Layout.setTag(itemPosition);
        holder.swipeLayout.setTag(R.id.tag_key_item_type, viewType);

        // All four actions are reset to visible with weight sum 4 first, because a reused holder
        // may still have action 4 hidden from an earlier row.
        holder.quickAction1Layout.setVisibility(View.VISIBLE);
        holder.quickAction2Layout.setVisibility(View.VISIBLE);
        holder.quickAction3Layout.setVisibility(View.VISIBLE);
        holder.quickAction4Layout.setVisibility(View.VISIBLE);
        holder.bgLayout.setWeightSum(4);

        // The reminder's title is used as a contact id. When a cached contact is found and is not
        // archived, the call action (button 4) is removed and the weight sum drops to 3, so the
        // other three buttons fill the strip.
        ContactItem contactItem = ContactCache.getInstance().getContactById(noteItem.getTitle());
        if(contactItem != null && !contactItem.isArchived()) {
            holder.quickAction4Layout.setVisibility(View.GONE);
            holder.bgLayout.setWeightSum(3);
        }

    }

    /**
     * Runs a quick action by name. The name is first turned into a command number; archive,
     * delete, snooze, reminder and call are handled, and any other name maps to -1, which matches
     * no case and does nothing.
     */
    private void handleQuickAction(Object item, String action) {

        if(actionInProgress) return;

        Activity activity = fragment.getActivity();

        if(activity == null) {
            Utilities.log(Log.VERBOSE,"getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
            return;
        }

        // Only ConversationInfo reminders can be acted on; anything else is ignored before
        // selectedReminder is changed.
        if(!(item instanceof ConversationInfo)) {
            return;
        }

        // Stored in the field because the delete confirmation and callContact read it after this
        // method returns.
        selectedReminder = (ConversationInfo) item;
        int cmdValue;
        Utilities.log(Log.WARN, "---> OrgRemView: id: " + selectedReminder.getCreatedAt() +", CTA: " +action);
        switch (action) {
            case "delete":
                cmdValue = 1;
                break;
            case "snooze":
                cmdValue = 2;
                break;
            case "reminder":
                cmdValue = 3;
                break;
            case "call":
                cmdValue = 4;
                break;
            case "archive":
                cmdValue = 0;
                break;
            default:
                cmdValue = -1;
                break;
        }

        switch (cmdValue) {

            case 0:
                AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_done");

                // ReminderManager is a single shared instance, so its callback is pointed at this
                // fragment's taskCallback before each request to make sure the result comes back
                // here.
                ReminderManager manager = ReminderManager.getInstance();
                manager.setCallback(fragment.taskCallback);
                // Archive hands the reminder's current count and due time to updateReminderStatus.
                manager.updateReminderStatus(selectedReminder, selectedReminder.getCount(), selectedReminder.getLastSent());
                break;

            case 1:
                AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_delete");
                // Delete waits for confirmation. Cancelling closes every open swipe row so the
                // list looks as it did before the swipe.
                reminderDialogs.showDeleteConfirm(fragment.getActivity(), context.getString(R.string.confirm_note_reminder_delete), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ReminderManager manager = ReminderManager.getInstance();
                        manager.setCallback(fragment.taskCallback);
                        // This reads the field when confirm is pressed, so it deletes whichever
                        // reminder selectedReminder holds at that moment.
                        manager.deleteReminder(selectedReminder);
                    }

                    @Override
                    public void onCancel() {
                        closeAll();
                    }
                });
                break;
            case 2 :
                // Snooze looks the contact up in the cache by the reminder's title and falls back
                // to a profile built from the first tag, so the dialog always gets a contact
                // object.
                actionInProgress = true;
                selectedContact = ContactCache.getInstance().getContactById(selectedReminder.getTitle());

                if(selectedContact == null) {
                    selectedContact = buildPhoneContact(selectedReminder);
                }
                reminderDialogs.showDialog(fragment.getActivity(),  selectedReminder, selectedContact, fragment.taskCallback);
                break;
            case 3: {
                actionInProgress = true;
                AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_edit");
                // Edit uses selectedContact exactly as it stands: either the last contact looked
                // up or the one given to the constructor.
                reminderDialogs.showDialog(fragment.getActivity(), selectedReminder, selectedContact, fragment.taskCallback);
                break;
            }
            case 4:
                // Request code 114. If requestPermissions returns false, the call is abandoned for
                // this tap and no analytics event is sent.
                if( ! PermissionManager.getInstance().requestPermissions(fragment, 114)) {
                    return ;
                }
                AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_call");
                callContact();
                break;
        }
    }

    /**
     * Logs a message prefixed with the bulk-SMS adapter tag.
     */
    private void logAdapterEvent(String msg) {
        Utilities.log(Log.WARN,"---> bulkSmsAdapter: " + msg);
    }

    /**
     * Icon ids: [0] = done [1] = delete [2] = edit [3] = sms [4] = help
     */
    private void bindIrctcRow(final BulkSmsViewHolder holder, int position, ConversationInfo itemData,
                              int itemType, int itemPosition) {

        // Icon set 52 supplies the card's done, delete, edit, SMS and help icons, by index as
        // listed in the doc comment above.
        int[] iconIds = ThemeIconResources.getInstance().getIconIds(52);
        // TravelSms is parsed from the reminder's mark string, and every value on the card comes
        // from it.
        final TravelSms travel = new TravelSms(itemData.getMark());

        holder.avatar.setImageResource(R.drawable.travel_train_avatar);
        String subject = ApplicationNekt.getAppContext().getString(R.string.unknown_header);

        // The header reads, for example, "IRCTC (12345, A-B)" only when the mark parsed as travel;
        // otherwise it shows the unknown-header text.
        if(travel.isTravel()) {
            subject = "IRCTC (" + travel.trainNo + ", " + travel.route +")";
        }
        holder.subjectText1.setText(subject );
        holder.subjectText2.setText(Utilities.formatDate(itemData.getLastSent()));

        holder.helpIcon.setImageResource(iconIds[4]);
        holder.helpContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmsScanController.showIntroDialog(fragment.getActivity());
            }
        });

        holder.whoFromLabel.setText(ApplicationNekt.getAppContext().getString(R.string.pnr_number));
        holder.dueByLabel.setText(ApplicationNekt.getAppContext().getString(R.string.date_of_journey));
        holder.addnInfoLabel.setText(ApplicationNekt.getAppContext().getString(R.string.passenger_and_coach));
        holder.dueAmountLabel.setText(ApplicationNekt.getAppContext().getString(R.string.dep_time));

        String pnr = travel.pnr;
        // A missing PNR or departure time is shown as the unknown-header text rather than left
        // blank.
        pnr = (pnr == null) ?  ApplicationNekt.getAppContext().getString(R.string.unknown_header) : pnr;
        holder.whoFromValue.setText(pnr);
        String journeyTime = travel.journeyTime;
        journeyTime = journeyTime == null ? ApplicationNekt.getAppContext().getString(R.string.unknown_header) : travel.journeyTime;
        holder.dueAmountValueAlias.setText(journeyTime);
        String journeyDate = null;

        // If the journey date cannot be formatted, the card shows a date derived from the
        // reminder's getLastSent instead.
        try {
            journeyDate = Utilities.formatTime(travel.journeyDate);
        } catch (Exception e) {
            journeyDate = Utilities.formatTime(Utilities.getDateDaysAgo(itemData.getLastSent(), -1));
        }
        holder.dueByValueAlias.setText(journeyDate);

        String passengerInfo = travel.passengers;
        String coach = travel.seatInfo;
        // The coach, when present, is added in brackets. For example, passengers "2 adults" with
        // seat "S4" gives "2 adults (S4)"; with no seat the result is just "2 adults".
        String dash = (coach != null) ? " (" : "";
        String closeParenthesis = (coach != null) ? ")" : "";
        String strToReplace = passengerInfo + dash + (coach != null ? coach : "") + closeParenthesis;
        // Line breaks are stripped so the value stays on one line.
        strToReplace = strToReplace.replaceAll("\n", "").replaceAll("\r", "").replaceAll(System.getProperty("line.separator"), "");

        holder.addnInfoValue.setText(strToReplace);


        holder.doneIcon.setImageResource(iconIds[0]);
        holder.deleteIcon.setImageResource(iconIds[1]);
        holder.editIcon.setImageResource(iconIds[2]);
        holder.viewSmsIcon.setImageResource(iconIds[3]);

        // These buttons carry the reminder itself as their tag rather than a position, so they
        // still act on the right reminder after the list changes.
        holder.doneContainer.setTag(itemData);
        holder.doneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                ConversationInfo item = asReminder(obj);

                if(item != null) {
                    // The travel data is saved before the archive or delete goes through
                    // handleQuickAction.
                    travel.persist();
                    handleQuickAction(item, "archive");
                }
            }
        });
        holder.deleteContainer.setTag(itemData);
        holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                ConversationInfo item = asReminder(obj);

                if(item != null) {
                    travel.persist();
                    handleQuickAction(item, "delete");
                }
            }
        });
        holder.editContainer.setTag(itemData);
        holder.editContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                ConversationInfo item = asReminder(obj);
                if(item != null) {
                    openReminder(item, false);
                }
            }
        });
        holder.viewSmsContainer.setTag(itemData);
        final String headerCopy = subject;
        // View-SMS shows the raw message text under the same header that the card displays.
        holder.viewSmsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = headerCopy;
                String body = travel.body;
                showConfirmDialog(fragment.getActivity(), title, body, null);
            }
        });
    }

    /**
     * Icon ids: [0] = done [1] = delete [2] = edit [3] = sms [4] = help
     */
    private void bindBillerRow(final BulkSmsViewHolder holder, int position, ConversationInfo itemData,
                              int itemType, int itemPosition) {

        // Same layout and icon set as the train card, but filled from a BillerSms parsed from the
        // mark, with the reminder's subtitle as header.
        int[] iconIds = ThemeIconResources.getInstance().getIconIds(52);
        final BillerSms biller = new BillerSms(itemData.getMark());

        holder.avatar.setImageResource(R.drawable.filter_avatar_biller);
        String subject = itemData.getSubtitle();

        holder.subjectText1.setText(subject );
        holder.subjectText2.setText(Utilities.formatDate(itemData.getLastSent()));

        holder.helpIcon.setImageResource(iconIds[4]);
        holder.helpContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmsScanController.showIntroDialog(fragment.getActivity());
            }
        });

        holder.whoFromLabel.setText(ApplicationNekt.getAppContext().getString(R.string.biller));
        holder.dueByLabel.setText(ApplicationNekt.getAppContext().getString(R.string.due_by));
        holder.addnInfoLabel.setText(ApplicationNekt.getAppContext().getString(R.string.additional_info));
        holder.dueAmountLabel.setText(ApplicationNekt.getAppContext().getString(R.string.bill_amount));

        String whoFrom = biller.getSender();
        holder.whoFromValue.setText(whoFrom);
        // The extra-info field always shows the unknown-header text for bills.
        holder.addnInfoValue.setText(ApplicationNekt.getAppContext().getString(R.string.unknown_header));

        String amount = biller.getParsedAmount();
        // A bill with no parsed amount shows the unknown-header text.
        amount = amount == null ? ApplicationNekt.getAppContext().getString(R.string.unknown_header) : amount;

        holder.dueAmountValue.setText(amount);

        String dueBy = null;
        // If the due date cannot be formatted, the card shows a date derived from the reminder's
        // getLastSent, in the same way as the train card.
        try {
            dueBy = Utilities.formatTime(biller.getDueDate());
        } catch (Exception e) {
            dueBy = Utilities.formatTime(Utilities.getDateDaysAgo(itemData.getLastSent(), -1));
        }

        holder.dueByValue.setText(dueBy);

        holder.doneIcon.setImageResource(iconIds[0]);
        holder.deleteIcon.setImageResource(iconIds[1]);
        holder.editIcon.setImageResource(iconIds[2]);
        holder.viewSmsIcon.setImageResource(iconIds[3]);

        holder.doneContainer.setTag(itemData);
        holder.doneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                ConversationInfo item = asReminder(obj);

                if(item != null) {
                    // The biller's showNotification runs before the archive or delete quick
                    // action.
                    biller.showNotification();
                    handleQuickAction(item, "archive");
                }
            }
        });
        holder.deleteContainer.setTag(itemData);
        holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                ConversationInfo item = asReminder(obj);

                if(item != null) {
                    biller.showNotification();
                    handleQuickAction(item, "delete");
                }
            }
        });
        holder.editContainer.setTag(itemData);
        holder.editContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                ConversationInfo item = asReminder(obj);

                if(item != null) {
                    openReminder(item, false);
                }
            }
        });
        holder.viewSmsContainer.setTag(itemData);
        holder.viewSmsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String title = biller.getSender();
                String body  = biller.getBody();
                showConfirmDialog(fragment.getActivity(), title, body, null);
            }
        });
    }


    private void bindBulkSmsRow(final BulkSmsViewHolder holder, int position, ConversationInfo itemData,
                                int itemType, int itemPosition) {

        // The mark string decides the card kind. Biller is checked before travel, so a mark that
        // matches both is shown as a bill, and a mark that matches neither binds nothing.
        String mark = itemData.getMark();

        if (BillerSms.isBillerJson(mark)) {
            logAdapterEvent("Adapter row type is Biller");
            bindBillerRow(holder, position, itemData, itemType, itemPosition);

        } else if(TravelSms.isTravelJson(mark)) {
            logAdapterEvent("Adapter row type is IRCTC");
            bindIrctcRow(holder, position, itemData, itemType, itemPosition);
        }
    }

    /**
     * In the organisation view, timeline connector lines are hidden and the divider padding is
     * zeroed, so reminder rows do not look linked.
     */
    private void hideNoteExtras(NoteViewHolder holder) {
        holder.bottomLine.setVisibility(View.GONE);
        holder.topLine.setVisibility(View.GONE);
        holder.dividerLine.setPadding(0, 0, 0, 0);
    }


    /**
     * Tries call targets in a fixed order: the fragment's phone number sections, then the
     * fragment's selected phone, then the first tag of selectedReminder as a raw number, then
     * loading details of its first contact. It only logs if all of these fail, and it needs
     * selectedReminder to be set once the first two are empty.
     */
    public void callContact() {
        String phoneString = "";

        // When sections exist, dialDefaultNumber decides which number to use and this method
        // stops.
        if(fragment.phoneNumbers != null && fragment.phoneNumbers.size()>0) {
            dialDefaultNumber(fragment.phoneNumbers);
            return;
        }
        if(!Utilities.isNullOrEmpty(fragment.selectedPhone)){

            Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), fragment.selectedPhone, (FileOperationListener) null);
            return;
        }

        Utilities.log(Log.WARN,"<< This contact doesn't have Phone number.. using Jorin logic");
        // selectedReminder is set by handleQuickAction before it calls this method.
        ConversationInfo dummyNote = selectedReminder;
        ArrayList<ContactItem> items = dummyNote.getItems();
        ArrayList<String> titles = dummyNote.getTags();

        if (titles != null && titles.size() > 0) {
            phoneString = titles.get(0);
            Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), phoneString, (FileOperationListener) null);
            return;
        } else  if (items != null && items.size() > 0) {
            // With no number to dial, the fragment is asked to load the contact's details instead
            // of placing a call.
            ContactItem firstContact = items.get(0);

            if(firstContact != null) {
                fragment.loadContactDetails(firstContact);
                return;
            }

        }
        Utilities.log(Log.WARN,"<< Still don't have it.. ");
    }

    /**
     * Binds a row from items when it is set, otherwise from noteItems, so items wins when both
     * lists are present.
     */
    public void bindNoteRow(final NoteViewHolder holder, int position, int viewType) {
        ConversationInfo noteItem = null;

        if(this.items !=null) {
            noteItem = (ConversationInfo) this.items.get(position);
        } else if (noteItems != null) {
            noteItem = (ConversationInfo) this.noteItems.get(position);
        }


        // Reminders show their due time from getLastSent; notes show their last-saved time from
        // getLastRead.
        if (viewType == reminderType) {
            holder.timeStamp.setText(fragment.getResources().getString(R.string.due_date_formatted, Utilities.formatDate(noteItem.getLastSent())));
        } else {
            holder.timeStamp.setText(fragment.getResources().getString(R.string.last_saved_formatted, Utilities.formatDate(noteItem.getLastRead())));
        }

        // A quick reminder (count 103) with no subtitle shows a fixed label; otherwise only the
        // first line of the subtitle is shown.
        if(Utilities.isNullOrEmpty(noteItem.getSubtitle()) && noteItem.getCount() == 103) {
            holder.content.setText(ApplicationNekt.getAppContext().getString(R.string.quick_action_reminder));
        } else {
            holder.content.setText(Utilities.splitFirstPart(noteItem.getSubtitle(),  "\n"));
        }
        holder.rowLayout.setTag(viewType);
        holder.rowLayout.setTag(R.id.tag_key_row_index, position);
        // Taps go to this adapter's onClick, which reads back the view type and index stored in
        // the two tags above.
        holder.rowLayout.setOnClickListener(this);

        if (viewType == reminderType) {
            holder.profileImage.setImageDrawable(Utilities.getDrawableCompat(context, R.drawable.timeline_reminder));

            if(fragment.isOrgView) {
                hideNoteExtras(holder);
            }
        } else {
            holder.profileImage.setImageDrawable(Utilities.getDrawableCompat(context, R.drawable.timeline_notes));
        }
    }

    /**
     * Setting this list makes the adapter use the organisation-view path, because items is checked
     * before noteItems everywhere.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    /**
     * Used only while items is null.
     */
    public void setNoteItems(ArrayList<Object> notes) {

        this.noteItems = notes;
    }

    /**
     * Normally dials the primary number, or, when there is none, shows a picker whose choice
     * becomes the fragment's default number.
     */
    public  void dialDefaultNumber(ArrayList<Section> contactSections  ) {
        String phoneNumber = null;

        // While the KEY_UPGRADE_DEFAULT_IN_PROGRESS flag is true, the first non-null number is
        // dialed instead, and when there is none nothing happens: no picker is shown.
        if(AppPreferences.getBoolean("KEY_UPGRADE_DEFAULT_IN_PROGRESS")) {
            phoneNumber = Utilities.getFirstNonNullNumber(contactSections);


            if(phoneNumber != null) {
                Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), phoneNumber, (FileOperationListener) null);
            }
            return;
        } else {
            phoneNumber = Utilities.getPrimaryNumber(contactSections);
        }
        if (phoneNumber != null) {

            Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), phoneNumber, (FileOperationListener) null);
        } else {
            Utilities.log(Log.WARN, "Open popup to set default number");

            // The picker only records the chosen number as default through the fragment; no call
            // is placed here.
            Listeners.BindListener bindListener = new Listeners.BindListener() {
                @Override
                public void onBind(Section item) {
                    Utilities.log(Log.WARN, "Set default... in profile via Quick action");

                    fragment.setDefaultNumber(item);
                }
            };

            Utilities.showRecipientDialog(fragment.getActivity(), contactSections, bindListener, true);
        }
    }


    /**
     * The count is the size of the list in use, plus one footer row during onboarding. For
     * example, 5 items in onboarding mode give 6 rows, with the footer at position 5.
     */
    @Override
    public int getItemCount() {

        int count = 0;
        if(Utilities.isOnboardingMode()) {
            count++;
        }
        if (items != null) {
            return  count + items.size();
       } else if (noteItems != null) {

            return count + noteItems.size();
        }
        return count;
    }

    /**
     * Chooses a row type. The footer comes first, then ads, then, in the organisation view, a
     * bulk-SMS card for scan-candidate marks or a due-reminder row for anything else; outside the
     * organisation view, a plain reminder row. With no list set, it returns 0.
     */
    @Override
    public int getItemViewType(int position) {

        if(items != null) {
            // Checked before items.get so that the extra onboarding position does not index past
            // the end.
            if(position == items.size() && Utilities.isOnboardingMode()) {
                return footerType; // 209
            }

            Object item = items.get(position);
            // Ads supply their own view type through getPosition.
            if(item instanceof AdHolder) {
                return ((AdHolder)item).getPosition();
            }
            if(fragment.isOrgView ) {
                String mark = ((ConversationInfo)items.get(position)).getMark();
                if(SmsScanController.isScanCandidate(mark)) {
                    return bulkSmsType;
                }
                return dueReminderType;
            }
            return reminderType; //207
        } else if (noteItems != null){
            // For noteItems the footer check does not test onboarding, but position equals the
            // list size only when getItemCount has added the onboarding row.
            if (position == noteItems.size()) {
                return footerType; //209
            }
            return noteType; //208
        }
        return 0;
    }

    /**
     * Recomputes the type from the position so each case casts the holder to the kind that
     * onCreateViewHolder made for it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);

        switch (viewType) {
            case reminderType :
            case noteType :
                NoteViewHolder noteViewHolder = (NoteViewHolder) holder;
                bindNoteRow(noteViewHolder, position, viewType);
                break;
            // Organisation rows are bound as reminderType, which makes bindReminderRow show the
            // due date and the done label.
            case dueReminderType: //Only for Org
                ConversationInfo item = (ConversationInfo) items.get(position);
                bindReminderRow((ContactViewHolder) holder, position, item, reminderType, position);
                break;
            case bulkSmsType:
                ConversationInfo smsReminder = (ConversationInfo) items.get(position);
                bindBulkSmsRow((BulkSmsViewHolder)holder, position, smsReminder, reminderType, position);
                break;
            // Footer rows need no binding; their layout is static.
            case footerType:

                break;
            case 253: {
                AdHolder ad = (AdHolder) items.get(position);
                NativeAdViewHolder adHolder = (NativeAdViewHolder)holder;
                adHolder.bindAd(ad, fragment.getActivity());
                break;
            }
        }
    }


    /**
     * Handles taps on profile note and reminder rows only; other views are ignored.
     */
    @Override
    public void onClick(View v) {

        int itemType = 0;
        if (v.getId() == R.id.messageRowLayout) {
            // Any open swipe rows are closed and the guard is set before the tapped row is looked
            // up.
            if(actionInProgress) return;
            actionInProgress = true;
            closeAll();
            itemType = (int) v.getTag();
            int position = (int) v.getTag(R.id.tag_key_row_index);
            ConversationInfo noItem = null;
            // Reminder rows are read from items and note rows from noteItems, matching the list
            // that bindNoteRow used for that type.
            if (itemType == reminderType) {
                noItem = (ConversationInfo) items.get(position);
                // A quick reminder is marked pending and opened with a cached contact, or with a
                // profile built from its first tag, and the method returns here.
                if (noItem.getCount() == 103) { /*QuickReminder */
                    selectedReminder = noItem;
                    reminderPending = true;
                    selectedContact = ContactCache.getInstance().getContactById(noItem.getTitle());

                    if(selectedContact == null) {
                        selectedContact = buildPhoneContact(noItem);
                    }

                    reminderDialogs.showDialog(fragment.getActivity(),  noItem, selectedContact, fragment.taskCallback);
                    return;
                }
            } else {
                noItem = (ConversationInfo) noteItems.get(position);
            }

            new ConversationInfo().setCount(103);

            // For other rows the contact lookup has no fallback, so the dialog may receive a null
            // contact.
            selectedContact = ContactCache.getInstance().getContactById(noItem.getTitle());

            reminderDialogs.showDialog(fragment.getActivity(),  noItem, selectedContact, fragment.taskCallback);
            return;
        }
    }


    /**
     * Inflation uses a null parent, so the root layout params from the row XML are not applied.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;

        if (viewType == reminderType || viewType == noteType || viewType == dueReminderType) {
            if(fragment.isOrgView) {
                // In the organisation view, all three reminder and note types use the
                // contact-style row; otherwise they use the note row.
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_reminder_item, null);
                return new ContactViewHolder(itemView, themeColors);
            }
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_notes_item, null);
            return new NoteViewHolder(itemView, themeColors);
        } else if (viewType == bulkSmsType) { //1300
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bulk_sms_view, null);
            return new BulkSmsViewHolder(itemView);
        }
        else if(viewType == footerType) { //209

            View dummyFooterView = LayoutInflater.from(parent.getContext()).inflate(R.layout.import_inprogress_state_profile_row, null);
            return new ImportMessageViewHolder(dummyFooterView);

        } else if (viewType == 253) {

            View view = View.inflate(parent.getContext(), R.layout.vmax_custom_ad_layout, null);

            return new NativeAdViewHolder(view);
        }
        // Any type not handled above, including 0 and unknown ad types, gets an empty placeholder
        // row.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dummy_row_for_org_view, null);
        return new EmptyViewHolder(itemView);
    }

    /**
     * Clears the click listeners of note rows that are still attached, so those views stop
     * pointing at this adapter once it is detached.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        int size = recyclerView.getChildCount();
        for (int position = 0; position < size; position++) {
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(position));
            if (!(viewHolder instanceof NoteViewHolder)) {
                continue;
            }
            NoteViewHolder holder = (NoteViewHolder) viewHolder;
            holder.rowLayout.setOnClickListener(null);

        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * Holder for profile note and reminder rows. It finds its views by id once so bindNoteRow and
     * hideNoteExtras can set them directly.
     */
    public static class NoteViewHolder extends QuickActionHolder {

        public TextView content;
        public TextView timeStamp;
        public ImageView profileImage;
        public RelativeLayout rowLayout;
        public FrameLayout topLine;
        public FrameLayout bottomLine;
        public FrameLayout dividerLine;

        /**
         * themeColors is passed to QuickActionHolder; every view below is looked up from the
         * inflated row.
         */
        public NoteViewHolder(View itemView, int[] themeColors) {
            super(itemView, themeColors);
            content = (TextView) itemView.findViewById(R.id.content_message);
            timeStamp = (TextView) itemView.findViewById(R.id.time_stamp);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.messageRowLayout);
            topLine = (FrameLayout) itemView.findViewById(R.id.profile_image_top_line);
            bottomLine = (FrameLayout) itemView.findViewById(R.id.profile_image_bottom_line);
            dividerLine = (FrameLayout) itemView.findViewById(R.id.profile_content_divider_line);
        }
    }
}
