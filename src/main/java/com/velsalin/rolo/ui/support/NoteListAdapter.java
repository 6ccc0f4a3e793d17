/*
 * Feeds a RecyclerView with note rows (ConversationInfo), ad rows and, in onboarding mode, one
 * trailing prompt row. The list comes from setItems; getItemViewType, onCreateViewHolder and
 * onBindViewHolder turn each entry into a view, and bindNoteRow wires each note row's swipe
 * layout, quick-action buttons and click targets. Views carry their row position in tags, and the
 * click handlers read it back to index into items. Quick-action taps go through one shared
 * listener into handleQuickAction, which stores the tapped row in selectedContact for the dialog
 * callbacks and openDefaultAction to read later. The actionInProgress flag stops repeated taps
 * from opening the note screen twice.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.animation.RevealView;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.calllog.Listeners.BindListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.fragments.NotesFragment;
import com.velsalin.rolo.ui.holders.ContactViewHolder;
import com.velsalin.rolo.ui.holders.ImportMessageViewHolder;
import com.velsalin.rolo.ui.holders.NativeAdViewHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class NoteListAdapter extends SwipeRevealAdapter implements View.OnClickListener {

    /**
     * Derives a row's label from its first item's title and its first tag, so bindNoteRow and
     * openProfileDetails get the same primary note and text. For example, a title of "Groceries"
     * with a first tag of "work" gives "work" for both texts.
     */
    private class RowData {
        /**
         * These defaults survive when neither the title nor the tag is non-empty, so displayText
         * stays a single space and numberText stays "0".
         */
        String displayText = " ";
        String numberText = "0";
        ContactItem primaryNote = null;
        String primaryName = null;

        RowData(ConversationInfo c) {
            ArrayList<ContactItem> items = c.getItems();
            if(items != null && items.size() > 0) {
                primaryNote = items.get(0);
            }

            ArrayList<String> names = c.getTags();
            if (names != null && names.size() > 0) {
                primaryName = names.get(0);
            }

            resolveFields();
        }

        /**
         * Both fields always receive the same string. The tag check runs second so it can
         * overwrite the title, and each step skips empty values so an empty tag never wipes out a
         * title.
         */
        void resolveFields() {
            // a non-empty name takes precedence over the note's title
            if ((primaryNote != null) && !Utilities.isEmpty2(primaryNote.getTitle())) {
                displayText = primaryNote.getTitle();
                numberText = displayText;
            }

            if (!Utilities.isEmpty2(primaryName)) {
                displayText = primaryName;
                numberText = displayText;
            }
        }

        String getDisplayText() { return displayText; }
        String getNumberText() { return numberText; }
        ContactItem getPrimaryNote() { return primaryNote; }
    }

    /**
     * The two view types this adapter defines; ad rows instead use whatever AdHolder.getPosition
     * returns, and only the value 253 is created and bound below.
     */
    final int TYPE_NOTE = 208;
    final int TYPE_PROFILE_PROMPT = 209;

    private Context context;
    private NotesFragment fragment;
    public Listeners.MarkerListener listener = null;

    /**
     * Public flags the fragment can read and set. Within this class, actionInProgress is only ever
     * set to true, so taps that check it are ignored until it is cleared from outside.
     */
    public int selectedRow = -1;
    public boolean isEditing = false;
    public boolean isSelecting = false;
    public boolean actionInProgress = false;

    private ArrayList<Object> items = null;
    private ResultCallback callback = null;

    private int selectedIndex = -1;
    private ImageView leftIcon = null;
    private ImageView swipeIcon = null;
    private RevealView actionsRow = null;
    private RelativeLayout callButton = null;
    private FrameLayout deleteButton = null;
    private RelativeLayout.LayoutParams rowParams = null;
    private ContactItem selectedNote = null;

    /**
     * Row last passed to handleQuickAction. It is kept in a field because the delete confirmation
     * callbacks and openDefaultAction run later and read it from here.
     */
    private ConversationInfo selectedContact = null;
    private android.view.View.OnClickListener quickActionClick = null;

    private DialogHelper2 dialogHelper = new DialogHelper2();
    /**
     * Icon ids are looked up once, when the adapter is constructed, and handed to every
     * ContactViewHolder it creates.
     */
    private int[] themeColors = ThemeIconResources.getInstance().getIconIds(54);

    /**
     * The passed note becomes the initial selectedNote. One click listener is built here and
     * shared by all four quick-action buttons of every row, so it must work out the row from the
     * view's tag.
     */
    public NoteListAdapter(Context context, NotesFragment fragment, ContactItem note) {
        this.context = context;
        this.fragment = fragment;
        this.selectedNote = note;

        // quick action click
        quickActionClick = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the open swipe row before acting. The position is the tag set in
                // bindNoteRow, and the bounds check drops taps on a row whose index no longer
                // exists because the list shrank since binding.
                resetSwipe(false);
                int position = (int) view.getTag();
                int id = view.getId();

                if(position >= items.size()) {
                    return;
                }

                ConversationInfo c = (ConversationInfo) items.get(position);
                if(c == null) {
                    return;
                }

                // Button ids map to action keys: 4 is call, 3 is reminder, 2 is delete and 1 is
                // archive. handleQuickAction switches on these strings.
                String action = null;
                if(id == R.id.quick_action_4) {
                    action = "call";
                } else if(id == R.id.quick_action_3) {
                    action = "reminder";
                } else if(id == R.id.quick_action_2) {
                    action = "delete";
                } else if(id == R.id.quick_action_1) {
                    action = "archive";
                }

                handleQuickAction(c, action);
            }
        };
    }

    /**
     * Fallback used when the contact cache has no entry for a conversation's title. Caption and
     * title both get the first tag; with no tags the ProfileItem comes back with neither set.
     */
    private ProfileItem buildNoteFromContact(ConversationInfo c) {
        ArrayList<String> names = c.getTags();
        ProfileItem item = new ProfileItem();
        if (names != null && names.size() > 0) {
            item.setCaption(names.get(0));
            item.setTitle(names.get(0));
        }

        return item;
    }

    /**
     * Reads the row position from the avatar's tag and opens the details screen for that row's
     * first item. The position is passed as a string extra, for example tag 3 gives "3". Rows
     * without items do nothing.
     */
    private void openProfileDetails(View view) {
        int position = (int)view.getTag();
        ConversationInfo contact = (ConversationInfo) items.get(position);
		
        RowData rd = new RowData(contact);
        if(rd.getPrimaryNote() == null) {
            return;
        }

        Intent i = new Intent(fragment.getActivity(), ActivityProfileDetails.class);
        i.putExtra("userData", rd.getPrimaryNote());
        i.putExtra("rowPosition", String.valueOf((int)view.getTag()));
        fragment.getActivity().startActivity(i);
    }
	
    /**
     * INVISIBLE rather than GONE keeps the badge's space, so avatar layout does not shift between
     * rows with and without a badge.
     */
    private void updateAvatarVisibility(ContactViewHolder holder, ContactItem pi) {
        if(pi == null || !pi.isVisible()) {
            holder.profileImage.badgeView.setVisibility(View.INVISIBLE);
        } else {
            holder.profileImage.badgeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The initial is always set first, so it shows through when there is no photo URL or while the
     * photo loads. If there is a URL, the photo is loaded uncached at the avatar size in both
     * dimensions. Otherwise the image is cleared and hidden, so a recycled holder never keeps the
     * previous row's photo.
     */
    private void bindAvatar(ContactViewHolder holder, ContactItem pi, int position, String contactNameForInitial, String contactNumber) {
        String avatar = Utilities.getPhotoUrl(pi);

        // show avatar layout
        // set initial
        // load image if possible
        holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);
        AvatarHelper.setAvatarInitial(this.context, holder.profileImage.avatarLayout, holder.profileImage.avatarInitial, contactNameForInitial, contactNumber);

        if (!Utilities.isEmpty2(avatar)) {
            ImageUtils.loadImageUncached(
                    avatar,
                    ApplicationNekt.getAppContext(),
                    holder.profileImage.avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));

            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);

        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage);
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * Same onboarding check that getItemCount uses to add the extra row, so the item count and the
     * prompt's view type stay in step.
     */
    private boolean isFeatureEnabled() {
        return (boolean) Utilities.isOnboardingMode();
    }

    /**
     * Runs one quick action for a row. It does nothing while an action is in progress or when the
     * fragment has no activity. Reminder sets actionInProgress before opening the note screen with
     * request code 201; delete, archive and call do not set it. Every branch that opens the note
     * screen first looks up the cached contact by the conversation's title and falls back to
     * buildNoteFromContact.
     */
    private void handleQuickAction(Object rowDate, String action) {

        // if already being processed, ignore it
        if (actionInProgress) {
            return;
        }

        Activity activity = (Activity) fragment.getActivity();
        if (activity == null) {
            Utilities.log(2, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
            return;
        }

        selectedContact = (ConversationInfo) rowDate;
        switch (action) {
            case "snooze":
                actionInProgress = true;
                selectedNote = ContactCache.getInstance().getContactById(selectedContact.getTitle());
                if(selectedNote == null) {
                    selectedNote = buildNoteFromContact(selectedContact);
                }
                Utilities.openNoteFragment(fragment, 201, selectedContact, selectedNote);
                break;

            case "delete":
                // analytics
                AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_delete");
                // Deletion waits for the dialog. On confirm, the fragment's eventListener is
                // registered as the ReminderManager callback before deleting so the fragment hears
                // the result. On cancel, all open swipe rows are closed.
                dialogHelper.showDeleteConfirm(fragment.getActivity(), context.getString(R.string.confirm_note_reminder_delete),
                        new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // mark for deletion
                                ReminderManager rm = ReminderManager.getInstance();

                                rm.setCallback(fragment.eventListener);
                                rm.deleteReminder(selectedContact);
                            }

                            @Override
                            public void onCancel() {
                                closeAll();
                            }
                        });
                break;

            case "reminder":
                actionInProgress = true;

                // analytics
                AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_edit");
                selectedNote = ContactCache.getInstance().getContactById(selectedContact.getTitle());
                if(selectedNote == null) {
                    selectedNote = buildNoteFromContact(selectedContact);
                }
                Utilities.openNoteFragment(fragment, 201, selectedContact, selectedNote);
                break;

            case "archive":
                // analytics
                AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_done");

                // mark for archive
                ReminderManager rm = ReminderManager.getInstance();
                rm.setCallback(fragment.eventListener);
                rm.updateReminderStatus(selectedContact, selectedContact.getCount(), selectedContact.getLastSent());
                break;

            case "call":
                // If requestPermissions returns false for request code 112, nothing is dialled
                // here.
                if (!PermissionManager.getInstance().requestPermissions(fragment, 112)) return;

                // open dialer
                AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_call");
                openDefaultAction();
                break;
        }
    }

    /**
     * Opens the note screen for a tapped row. The flag is set and swipe rows are closed before
     * anything else, so a second tap during the transition is ignored. The row index comes from
     * the keyed tag, because bindNoteRow stores the view type in the row layout's plain tag.
     */
    private void openMessageRow(View view) {
        if (actionInProgress) {
            return;
        }
        actionInProgress = true;
        closeAll();

        int position = (int) view.getTag();
        int rowIndex = (int) view.getTag(R.id.tag_key_row_index);

        ConversationInfo conversation = (ConversationInfo) items.get(rowIndex);
        selectedNote = ContactCache.getInstance().getContactById(conversation.getTitle());
        if(selectedNote == null) {
            selectedNote = buildNoteFromContact(conversation);
        }
        Utilities.openNoteFragment(fragment, 201, conversation, selectedNote);
    }

    // open primary action
    public void openDefaultAction() {
        if (fragment.contacts != null && fragment.contacts.size() > 0) {
            handleImport(fragment.contacts);
            return;
        }

        if (!Utilities.isEmpty2(fragment.label)) {
            Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), fragment.label, null);
            return;
        }

        ConversationInfo contact = selectedContact;
        ArrayList<ContactItem> items = contact.getItems();
        ArrayList<String> names = contact.getTags();
        if(names != null && names.size() > 0) {
            String name = names.get(0);
            Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), name, null);
            return;
        }
        if (items != null && items.size() > 0) {
            final ContactItem item = items.get(0);

            if (item != null) {
                fragment.loadPhoneNumbers(item);
                return;
            }
        }
    }

    /**
     * Rebinds every part of a recycled note row, so each setting is made on every call rather than
     * only when it differs from the default.
     */
    public void bindNoteRow(ContactViewHolder holder, int position, int viewType) {
        ConversationInfo conversation = (items != null) ? (ConversationInfo) items.get(position) : null;
        holder.timeStampText.setText(fragment.getResources().getString(R.string.last_saved_formatted, Utilities.formatDateTime(conversation.getLastRead())));
        holder.contentText.setText(Utilities.getNoteText(ApplicationNekt.getAppContext(), conversation));

        // Holders are reused, so the swipe layout is closed without animation and unlocked before
        // swipeState restores the saved open state for this position.
        holder.swipeLayout.close(false);
        holder.swipeLayout.setLockDrag(false);
        // Theme 11 uses MODE_NORMAL; every other theme uses MODE_SAME_LEVEL.
        if(ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(SwipeRevealLayout.MODE_NORMAL);
        } else {
            holder.swipeLayout.setMode(SwipeRevealLayout.MODE_SAME_LEVEL);
        }

        swipeState.bind(holder.swipeLayout, String.valueOf(position));

        // The action background is sized to the screen width less 84dp. For example, a 360dp
        // screen gives a 276dp background, converted to pixels.
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(context, Utilities.getScreenWidthDp() - 60 - 24), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(lParams);

        holder.swipeLayout.setTag(position);
        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {}

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {}

            @Override
            public void onOpened(SwipeRevealLayout view) {
                setOpenLayout(view);
            }
        });

        holder.quickAction1Layout.setOnClickListener(quickActionClick);
        holder.quickAction2Layout.setOnClickListener(quickActionClick);
        holder.quickAction3Layout.setOnClickListener(quickActionClick);
        holder.quickAction4Layout.setOnClickListener(quickActionClick);

        holder.quickAction1Layout.setTag(position);
        holder.quickAction2Layout.setTag(position);
        holder.quickAction3Layout.setTag(position);
        holder.quickAction4Layout.setTag(position);

        // All four actions are shown with a weight sum of 4. When the primary note exists and is
        // not archived, action 4 (call) is hidden and the sum drops to 3, so the remaining three
        // buttons fill the width.
        RowData rd = new RowData(conversation);

        holder.quickAction1Layout.setVisibility(View.VISIBLE);
        holder.quickAction2Layout.setVisibility(View.VISIBLE);
        holder.quickAction3Layout.setVisibility(View.VISIBLE);
        holder.quickAction4Layout.setVisibility(View.VISIBLE);
        holder.bgLayout.setWeightSum(4);
        if (rd.getPrimaryNote() != null && !rd.getPrimaryNote().isArchived()) {
            holder.quickAction4Layout.setVisibility(View.GONE);
            holder.bgLayout.setWeightSum(3);
        }

        // set primary text
        holder.relatesToText.setText(rd.getDisplayText());

        // setup click events
        holder.rowLayout.setTag(viewType);
        holder.rowLayout.setTag(R.id.tag_key_row_index, position);
        holder.profileImage.setTag(position);

        holder.rowLayout.setOnClickListener(this);
        holder.profileImage.setOnClickListener(this);

        // Read back from the view, so it equals rd.getDisplayText() and is the name the avatar
        // initial is taken from.
        String title = holder.relatesToText.getText().toString();

        // setup avatar and related items
        bindAvatar(holder, rd.getPrimaryNote(), position, title, rd.getNumberText());
        updateAvatarVisibility(holder, rd.getPrimaryNote());

        // hide attachments
        holder.attachmentThumbnail.setVisibility(View.GONE);

        // show the first attachment, if any
        ArrayList<IpMessage> attachments = ReminderManager.getInstance().parseAttachments(conversation.getAvatar());
        if (attachments != null && attachments.size() > 0) {
            holder.attachmentThumbnail.setVisibility(View.VISIBLE);

            // bind attachment to row
            IpMessage msg = attachments.get(0);
            holder.attachmentThumbnail.bindAttachment(msg, fragment.getActivity(), null, false);
        }
    }

    /**
     * Stores the list reference as given. This method does not notify the adapter, so callers must
     * do that after setting or changing items.
     */
    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }

    /**
     * While the upgrade flag is set, it dials the first non-null number. Otherwise it dials the
     * primary number, and when there is none it shows a recipient picker whose choice goes to
     * fragment.onContactAction.
     */
    public void handleImport(final ArrayList<Section> allContacts) {
        boolean isUpgrade = AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS");

        if (isUpgrade) {
            String contactNumber = Utilities.getFirstNonNullNumber(allContacts);

            if(contactNumber != null) {
                Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), contactNumber, null);
            }
        } else {
            String contactNumber = Utilities.getPrimaryNumber(allContacts);

            if(contactNumber != null) {
                Utilities.showSimSelectionForCall((Activity) fragment.getActivity(), contactNumber, null);
            } else {
                // let the user pick a recipient
                Utilities.showRecipientDialog(fragment.getActivity(), allContacts, new BindListener() {
                    @Override
                    public void onBind(Section data) { // call contact action
                        fragment.onContactAction(data);
                    }
                }, true);
            }
        }
    }

    /**
     * Onboarding mode adds one row after the items. For example, 5 items gives 6 rows, with the
     * prompt at position 5.
     */
    @Override
    public int getItemCount() {
        int count = 0;

        if(Utilities.isOnboardingMode() == true) {
            count = 1;
        }

        if(items != null) {
            return count + items.size();
        }

        return count;
    }

    /**
     * The position equal to items.size() only exists when onboarding adds the extra row, so it
     * maps to the prompt. Any entry that is not a ConversationInfo is treated as an AdHolder, and
     * its getPosition value is used as the view type.
     */
    @Override
    public int getItemViewType(int position) {
        if((items == null) && isFeatureEnabled()) {
            return TYPE_PROFILE_PROMPT;
        }

        if((position == items.size()) && isFeatureEnabled()) {
            return TYPE_PROFILE_PROMPT;
        }

        Object o = items.get(position);
        if(o instanceof ConversationInfo) {
            return TYPE_NOTE;
        } else {
            AdHolder a = (AdHolder) o;
            return a.getPosition();
        }
    }

    /**
     * Only note rows and type-253 ad rows are bound; the prompt row's text is set when its view is
     * created.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_NOTE:
                bindNoteRow((ContactViewHolder) holder, position, viewType);
                break;
            case 253:
                    AdHolder adDataHolder = (AdHolder) items.get(position);
                    ((NativeAdViewHolder)holder).bindAd(adDataHolder, fragment.getActivity());
                break;
        }
    }

    /**
     * Passes the view's plain tag to closeItemAt. If that returns true, the tap only closes a
     * swipe row; otherwise the view's id chooses between the details screen and opening the note.
     */
    @Override
    public void onClick(View view) {
        int position = (int) view.getTag();
        if (closeItemAt(position)) {
            return;
        }

        if (view.getId() == R.id.profile_image_container) {
            openProfileDetails(view);
            return;
        }

        // row click
        if (view.getId() == R.id.messageRowLayout) {
            openMessageRow(view);
            return;
        }
    }

    /**
     * Views are inflated without a parent, so layout_ attributes on each layout's root are not
     * applied. View types with no matching case return null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_NOTE:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.org_notes_view, null);
                ContactViewHolder holder = new ContactViewHolder(v, themeColors);
                return holder;

            case TYPE_PROFILE_PROMPT:
                View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.import_inprogress_state_profile_row, null);
                ImportMessageViewHolder importView = new ImportMessageViewHolder(rowView);
                importView.importMessage.setText(ApplicationNekt.getAppContext().getText(R.string.import_inprogess_notes_profile_view));
                return new ImportMessageViewHolder(rowView);

            case 253:
                    View customAdLayout = View.inflate(parent.getContext(), R.layout.vmax_custom_ad_layout, null);
                    return new NativeAdViewHolder(customAdLayout);
        }
        return null;
    }

    /**
     * Clears row click listeners on note holders still attached as children, so those views stop
     * calling back into this adapter once it is detached.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        for (int i = 0; i < recyclerView.getChildCount(); ++i) {
            RecyclerView.ViewHolder child = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            // only note rows carry a click listener on their row layout
            if (!(child instanceof ContactViewHolder)) {
                continue;
            }
            ContactViewHolder holder = (ContactViewHolder) child;
            holder.rowLayout.setOnClickListener(null);
        }
    }
}
