/*
 * Feeds a RecyclerView with a single list of either reminders or notes. Each entry is a swipeable
 * row with up to four quick actions, followed by one footer row while onboarding mode is on. Rows
 * are filled by onBindViewHolder through bindRow. A tap on a whole row comes to onClick and opens
 * the item. A tap on a swipe button goes through reminderActionListener or noteActionListener to
 * handleQuickAction, which hands off to ReminderManager, a delete confirmation, the note editor or
 * calling. State shared across these paths: reminderItems wins over archiveItems wherever both are
 * checked, selectedNote is set by a quick action and read later by the delete callback and
 * callContact, and actionInProgress blocks new taps and actions but is cleared by no method in
 * this class.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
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
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.fragments.ReminderListFragment;
import com.velsalin.rolo.ui.holders.ImportMessageViewHolder;
import com.velsalin.rolo.ui.holders.QuickActionHolder;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.ui.views.NotesAttachmentThumbnail;

import java.util.ArrayList;

/**
 * Uses SwipeRevealAdapter's swipeState, closeAll, resetSwipe, setOpenLayout and closeItemById for
 * the swipe handling, and is itself the click listener for every whole row.
 */
public class ProfileNotesAdapter extends SwipeRevealAdapter
								 implements View.OnClickListener {
    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; reminder and note rows share one layout and differ in icons and actions.
     */
    final int typeReminder = 207;
    final int typeNote = 208;
    final int typeFooter = 209;
    private Context context;
    private ReminderListFragment contactPickerFragment;
    /**
     * Only one list drives the adapter: when reminderItems is non-null it is used in getItemCount,
     * getItemViewType and bindRow, and archiveItems is ignored there.
     */
    private ArrayList<ConversationInfo> reminderItems = null;
    private ArrayList<ConversationInfo> archiveItems = null;
    /**
     * Starts as an empty MarkerListener created in the constructor; it is public so outside code
     * can replace it.
     */
    public Listeners.MarkerListener actionHandler = null;
    private RelativeLayout contentLayout = null;
    private FrameLayout dividerFrame = null;
    private RelativeLayout.LayoutParams layoutParams = null;
    private ContactItem contactInfo;
	/**
	 * Item targeted by the latest quick action or a reminder tap; the delete confirmation and the
	 * last two fallbacks of callContact read it later, so it must be set first.
	 */
	private ConversationInfo selectedNote = null;
    private DialogHelper2 noteOpener;
    /**
     * Icon id arrays looked up once in the constructor and handed to every holder of the matching
     * type when it is created.
     */
    private int[] reminderThemeColors;
    private int[] notesThemeColors;
    /**
     * Set to true only when a count-103 reminder is opened from onClick; it is public and is never
     * reset in this class.
     */
    public boolean noteOpened = false;
    public boolean actionInProgress = false;

    /**
     * Holds the views of profile_notes_item; the swipe layout, action background and quick-action
     * views come from QuickActionHolder, which also receives the icon id array.
     */
    public static class NoteViewHolder extends QuickActionHolder {
        public ImageView avatarImage;
        public FrameLayout topLine;
        public FrameLayout bottomLine;
        public FrameLayout dividerLine;
		public NotesAttachmentThumbnail attachmentThumbnail;
        public TextView messageText;
        public TextView timeText;
        public RelativeLayout rowLayout;

        public NoteViewHolder(View vi, int[] iconIds) {
        	super(vi, iconIds);
			this.messageText = (TextView)vi.findViewById(R.id.content_message);
            this.timeText = (TextView)vi.findViewById(R.id.time_stamp);
            this.avatarImage = (ImageView)vi.findViewById(R.id.profile_image);
            this.rowLayout = (RelativeLayout)vi.findViewById(R.id.messageRowLayout);
            this.topLine = (FrameLayout)vi.findViewById(R.id.profile_image_top_line);
            this.bottomLine = (FrameLayout)vi.findViewById(R.id.profile_image_bottom_line);
            this.dividerLine = (FrameLayout)vi.findViewById(R.id.profile_content_divider_line);
			this.attachmentThumbnail = (NotesAttachmentThumbnail)vi.findViewById(R.id.attachment_thumbnail_view);
        }
    }

    /**
     * The listener and the dialog helper are created once per adapter; the theme icon arrays for
     * reminders (set 55) and notes (set 54) are fetched here rather than on each bind.
     */
    public ProfileNotesAdapter(Context context, ReminderListFragment contactPickerFragment, ContactItem contactInfo) {
        this.context = context;
        this.contactPickerFragment = contactPickerFragment;
        this.contactInfo = contactInfo;
        actionHandler = new Listeners.MarkerListener() {
        };

        this.noteOpener = new DialogHelper2();

        ThemeIconResources icRes = ThemeIconResources.getInstance();
        reminderThemeColors = icRes.getIconIds(55);
        notesThemeColors = icRes.getIconIds(54);
    }

    private ProfileItem buildContactFromNote(ConversationInfo note) {
        ArrayList<String> tags = note.getTags();
        ProfileItem pi = new ProfileItem();
        pi.setCaption(tags.get(0));
        pi.setTitle(tags.get(0));
        return pi;
    }

    /**
     * Applied to reminder rows in org view: hides the timeline connectors above and below the
     * avatar and removes the divider's padding.
     */
    private void hideLines(NoteViewHolder nholder) {
        nholder.bottomLine.setVisibility(View.GONE);
        nholder.topLine.setVisibility(View.GONE);
        nholder.dividerLine.setPadding(0, 0, 0, 0);
    }

	private void handleQuickAction(Object item, String actionType) {
		
		// Drops the action while a dialog or fragment opened earlier has not yet been dismissed.
		if(actionInProgress) return;
		
		// Every branch needs the hosting activity, so a detached fragment ends the action before
		// selectedNote is changed.
		FragmentActivity activity = contactPickerFragment.getActivity();
		if (activity == null) {
			Utilities.log(Log.VERBOSE, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
			return;
		}
		
		this.selectedNote = ((ConversationInfo) item);
		
		switch(actionType) {
		// Also used for the reminder Done button: passes the item with its current count and
		// last-sent time to ReminderManager, which reports back through the fragment's
		// taskCallback.
		case "archive":
            ReminderManager rManager = ReminderManager.getInstance();
            rManager.setCallback(contactPickerFragment.taskCallback);
			rManager.updateReminderStatus(selectedNote, selectedNote.getCount(), selectedNote.getLastSent());
			break;
		case "delete":
			// Deletion waits for confirmation, and the callback reads selectedNote when confirmed,
			// not when the dialog is shown.
			noteOpener.showDeleteConfirm(contactPickerFragment.getActivity(), 
					context.getString(R.string.confirm_note_reminder_delete), new ConfirmListener() {
				@Override
				public void onConfirm() {
                    ReminderManager rManager = ReminderManager.getInstance();
                    rManager.setCallback(contactPickerFragment.taskCallback);
					rManager.deleteReminder(selectedNote);
				}
				@Override
				public void onCancel() {
					// Cancelling closes any swiped-open rows, so the row goes back to its normal
					// state.
					closeAll();
				}
			});
			break;
		case "reminder":
			// The flag is set before opening so repeated taps are ignored; items with count 102
			// open through Utilities.openNoteFragment with code 204, all others in the
			// DialogHelper2 dialog.
			actionInProgress = true;
			if (selectedNote.getCount() == 102) {
				Utilities.openNoteFragment(contactPickerFragment, 204, selectedNote, contactInfo);
			} else {
				noteOpener.showDialog(contactPickerFragment.getActivity(), selectedNote, contactInfo, contactPickerFragment.taskCallback);
			}
			break;
		case "snooze":
			// Same handling as "reminder": snooze offers no separate screen and reuses the editor.
			actionInProgress = true;
			if (selectedNote.getCount() == 102) {
				Utilities.openNoteFragment(contactPickerFragment, 204, selectedNote, contactInfo);
			} else {
				noteOpener.showDialog(contactPickerFragment.getActivity(), selectedNote, contactInfo, contactPickerFragment.taskCallback);
			}
			break;
		case "call":
			// Asks PermissionManager for permissions with code 113; if they are not granted yet,
			// the call stops here and no analytics event is logged.
			if (!PermissionManager.getInstance().requestPermissions(contactPickerFragment, 113)) {
				return;
			}
			AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_call");
			callContact();
			break;
		}
	}

	/**
	 * Picks the number to call in order: the fragment's phoneNumbers list through
	 * promptDefaultNumber, then its selectedPhone, then the first tag of selectedNote, then
	 * dialing the note's first contact item; if none exist only a warning is logged.
	 */
	public void callContact() {
        if (contactPickerFragment.phoneNumbers != null && contactPickerFragment.phoneNumbers.size() > 0) {
			promptDefaultNumber(contactPickerFragment.phoneNumbers);
        } else if (!Utilities.isEmpty(contactPickerFragment.selectedPhone)) {
			Utilities.showSimSelectionForCall((Activity) contactPickerFragment.getActivity(), contactPickerFragment.selectedPhone, (FileOperationListener) null);
        } else {
            Utilities.log(Log.WARN, "<< This contact doesn't have Phone number.. using Dana logic");
            ConversationInfo convInfo =  selectedNote;
            ArrayList<ContactItem> items = convInfo.getItems();
            ArrayList<String> tags = convInfo.getTags();

            if (tags != null && tags.size() > 0) {
                String callNumber = tags.get(0);
                Utilities.showSimSelectionForCall((Activity) contactPickerFragment.getActivity(), callNumber, (FileOperationListener) null);
                return;
            }
            if (items != null && items.size() > 0) {
                ContactItem item = items.get(0);
                if (item != null) {
                    contactPickerFragment.dialContact(item);
                    return;
                }
            }
            Utilities.log(Log.WARN, "<< Still don't have it.. ");
        }
	}

    /**
     * Fills one reminder or note row; position indexes the active list, so it must be below that
     * list's size, and the footer position never reaches this method.
     */
    public void bindRow(ProfileNotesAdapter.NoteViewHolder holder, int position, int itemType) {

        ConversationInfo snippetInfo = null;
        if(reminderItems != null) {
            snippetInfo = reminderItems.get(position);
        } else if(archiveItems != null){
            snippetInfo = archiveItems.get(position);
        }

        // Reminders show their due date from getLastSent and notes their last saved time from
        // getLastRead, both formatted by Utilities.formatDate.
        if(itemType == typeReminder) {
            long duedate = snippetInfo.getLastSent();
            holder.timeText.setText(contactPickerFragment.getResources().getString(R.string.due_date_formatted, Utilities.formatDate(duedate)));
            holder.quickAction1Text.setText(ApplicationNekt.getAppContext().getString(R.string.done_btn));
        } else {
            long time = snippetInfo.getLastRead();
            holder.timeText.setText(contactPickerFragment.getResources().getString(R.string.last_saved_formatted, Utilities.formatDate(time)));
            holder.quickAction1Text.setText(ApplicationNekt.getAppContext().getString(R.string.archive_btn));
        }

		// Hidden first because holders are recycled; without this, a thumbnail from a note with
		// attachments would remain on a row without any.
		holder.attachmentThumbnail.setVisibility(View.GONE);
		if (itemType == typeNote) {
			ReminderManager rmnManager = ReminderManager.getInstance();
			// Attachments are parsed from the avatar field, and only the first parsed message
			// becomes the thumbnail.
			ArrayList<IpMessage> imgAtt = rmnManager.parseAttachments(snippetInfo.getAvatar());
			if (imgAtt != null && imgAtt.size() > 0) {
                holder.attachmentThumbnail.setVisibility(View.VISIBLE);
                IpMessage imgAttMsg = imgAtt.get(0);
				holder.attachmentThumbnail.bindAttachment(imgAttMsg, contactPickerFragment.getActivity(), null, false);
            }
        }

        CharSequence noteText = Utilities.getNoteText(context, snippetInfo);
        holder.messageText.setText(noteText);
        
        // onClick reads these tags back: the plain tag holds the item type and the keyed tag holds
        // the row index.
        holder.rowLayout.setTag(itemType);
        holder.rowLayout.setTag(R.id.tag_key_row_index, position);
        holder.rowLayout.setOnClickListener(this);
        
        // The timeline icon follows the type, and the first action label is reset here for
        // reminders and notes alike.
        if(itemType == typeReminder) {
            holder.avatarImage.setImageDrawable(Utilities.getDrawable(context, R.drawable.timeline_reminder));
            if (contactPickerFragment.isOrgView) {
            	hideLines(holder);
            }
            holder.quickAction1Text.setText(ApplicationNekt.getAppContext().getString(R.string.done_btn));
        } else {
            holder.avatarImage.setImageDrawable(Utilities.getDrawable(context, R.drawable.timeline_notes));
            holder.quickAction1Text.setText(ApplicationNekt.getAppContext().getString(R.string.archive_btn));
        }
        
        // Recycled rows start closed and draggable; swipeState then restores saved open state
        // under a key of type and position, e.g. "207-3" for the fourth reminder row.
        holder.swipeLayout.close(false);
        holder.swipeLayout.setLockDrag(false);
        int themeId = ThemeSelection.getInstance().getThemeId();

        // theme 11 swipes in mode 0, all others in mode 1
        if (themeId == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }

        swipeState.bind(holder.swipeLayout, "" + itemType + "-" + String.valueOf(position));

        // The action background is the screen width in dp minus 66, converted to pixels; e.g. a
        // 360 dp wide screen gives a 294 dp background.
        LinearLayout.LayoutParams bgLayoutParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(context, (Utilities.getScreenWidthDp()- 66)), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(bgLayoutParams);
        
        holder.swipeLayout.setTag(position);
        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {}

            @Override
            public void onOpened(SwipeRevealLayout view) {
                // Tells the base adapter which layout is open now.
                setOpenLayout(view);
            }

            @Override
            public void onSlide(SwipeRevealLayout view, float xOffset) {

            }
        });
        // Quick actions
        if(itemType == typeReminder) {
            // Reminder rows map the four buttons to done, delete, snooze and call; note rows map
            // them to archive, delete, reminder and call; each button's tag is the position used
            // to look up the item.
            holder.quickAction1Layout.setOnClickListener(reminderActionListener);
            holder.quickAction2Layout.setOnClickListener(reminderActionListener);
            holder.quickAction3Layout.setOnClickListener(reminderActionListener);
            holder.quickAction4Layout.setOnClickListener(reminderActionListener);
        } else {
            holder.quickAction1Layout.setOnClickListener(noteActionListener);
            holder.quickAction2Layout.setOnClickListener(noteActionListener);
            holder.quickAction3Layout.setOnClickListener(noteActionListener);
            holder.quickAction4Layout.setOnClickListener(noteActionListener);
        }
        holder.quickAction1Layout.setTag(position);
        holder.quickAction2Layout.setTag(position);
        holder.quickAction3Layout.setTag(position);
        holder.quickAction4Layout.setTag(position);
        holder.swipeLayout.setTag(R.id.tag_key_item_type, itemType);
        
        holder.quickAction1Layout.setVisibility(View.VISIBLE);
        holder.quickAction2Layout.setVisibility(View.VISIBLE);
        holder.quickAction3Layout.setVisibility(View.VISIBLE);
        holder.quickAction4Layout.setVisibility(View.VISIBLE);
        // The four actions normally share a weight sum of 4; when the row's title resolves to a
        // cached contact that is not archived, the call action is hidden and the sum drops to 3,
        // so the other three fill the width.
        holder.bgLayout.setWeightSum(4);
        // This local shadows the contactInfo field, so binding never changes the contact used for
        // opening notes.
        ContactItem contactInfo = ContactCache.getInstance().getContactById(snippetInfo.getTitle());
        if(contactInfo != null && !contactInfo.isArchived()) {
            holder.quickAction4Layout.setVisibility(View.GONE);
            holder.bgLayout.setWeightSum(3);
        }
	}
	
	/**
	 * Closes open swipes, reads the row position from the button tag, maps the button id to an
	 * action name and passes the reminder to handleQuickAction.
	 */
	private View.OnClickListener reminderActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			resetSwipe(false);
			
			int position = (Integer) view.getTag();
			int action = view.getId();
			
			// A button can still carry an old position after the list shrinks; such taps are
			// dropped.
			if (position >= reminderItems.size()) return;
			ConversationInfo item = reminderItems.get(position);
			if (item == null) return;
			
			String actionType = null;
			
			if (action == R.id.quick_action_1) {
				actionType = "archive";
			} else if (action == R.id.quick_action_2) {
				actionType = "delete";
			} else if (action == R.id.quick_action_3) {
				actionType = "snooze";
			} else if (action == R.id.quick_action_4) {
				actionType = "call";
			}
			handleQuickAction(item, actionType);
		}
	};

	/**
	 * Same as the reminder listener but reads archiveItems, and its third button means "reminder"
	 * instead of "snooze".
	 */
	private View.OnClickListener noteActionListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			resetSwipe(false);
			
			int position = (Integer) view.getTag();
			int action = view.getId();
			if (position >= archiveItems.size()) return;
			
			ConversationInfo item = archiveItems.get(position);
			if (item == null) return;
			
			String actionType = null;
			
			if (action == R.id.quick_action_1) {
				actionType = "archive";
			} else if (action == R.id.quick_action_2) {
				actionType = "delete";
			} else if (action == R.id.quick_action_3) {
				actionType = "reminder";
			} else if (action == R.id.quick_action_4) {
				actionType = "call";
			}
			handleQuickAction(item, actionType);
		}
	};
    
    /**
     * Replaces the backing list without notifying the RecyclerView, so the caller must refresh it;
     * a non-null reminder list hides the archive list.
     */
    public void setReminderItems(ArrayList<ConversationInfo> reminderItems) {
        this.reminderItems = reminderItems;
    }

    public void setArchiveItems(ArrayList<ConversationInfo> archiveItems) {
        this.archiveItems = archiveItems;
    }

    public void promptDefaultNumber(
            ArrayList<Section> nums) {

        // While this preference flag is set, the first non-null number is called directly, with no
        // primary-number lookup and no chooser.
        if (AppPreferences.getBoolean("KEY_UPGRADE_DEFAULT_IN_PROGRESS")) {

            String number = Utilities.getFirstNonNullNumber(nums);
            if(number!=null){
                Utilities.showSimSelectionForCall((Activity) contactPickerFragment.getActivity(), number, (FileOperationListener) null);
            }

        } else {

            // Otherwise the primary number is called; if there is none, a recipient dialog lets
            // the user pick one, and the choice goes only to setDefaultNumber on the fragment
            // without placing a call.
            String number = Utilities.getPrimaryNumber(nums);
            if (number != null) {
                Utilities.showSimSelectionForCall((Activity) contactPickerFragment.getActivity(), number, (FileOperationListener) null);
            } else {
                Utilities.log(Log.WARN, "Open popup to set default number");
                Utilities.showRecipientDialog(contactPickerFragment.getActivity(), nums, new Listeners.BindListener() {
                    @Override
                    public void onBind(Section section) {
                        Utilities.log(Log.WARN, "Set default... in profile via Quick action");
                        contactPickerFragment.setDefaultNumber(section);
                    }
                }, true);
            }
        }
    }

    /**
     * Counts only the active list (reminders first) and adds one footer row in onboarding mode;
     * e.g. 5 reminders while onboarding give 6 rows, the footer at position 5.
     */
    @Override
    public int getItemCount() {
    	int plusToShowFooter = 0;
    		
    	int size = 0;
		if (reminderItems != null) {
		    size += reminderItems.size();
        } else if(archiveItems != null) {
            size += archiveItems.size();
        }

        // one extra row for the import-in-progress footer
        if(Utilities.isOnboardingMode()) plusToShowFooter=1;
		return (size + plusToShowFooter);
    }

    /**
     * The position equal to the active list's size is the footer; with neither list set, 0 is
     * returned, which onCreateViewHolder treats like a footer.
     */
    @Override
    public int getItemViewType(int position) {
    	if(reminderItems != null) {
    		if (position == reminderItems.size()) {
    			return typeFooter;
    		}
            return typeReminder;
        } else if(archiveItems != null) {
    		if (position == archiveItems.size()) {
    			return typeFooter;
    		}
    		
            return typeNote;
        }
        return 0;
    }

    /**
     * The type is recomputed from the position; footer rows carry no data, so only reminder and
     * note rows are bound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch(viewType){
            case typeFooter:
                break;
            case typeReminder:
            case typeNote:
                NoteViewHolder nholder = (NoteViewHolder)holder;
                bindRow(nholder, position, viewType);
                break;
        }
    }

    /**
     * Opens the item of a tapped row; swiped rows are closed first, and when closeItemById reports
     * that the tap was used to close a row, nothing is opened.
     */
    @Override
    public void onClick(View v) {
    	if (v.getId() == R.id.messageRowLayout) {
    		if(actionInProgress) {
				return;
			}
            actionInProgress = true;
            closeAll();

    		int itemType = (Integer) v.getTag();
            int pos = (Integer) v.getTag(R.id.tag_key_row_index);
            
            if (closeItemById(pos, itemType)) {
            	return;
        	}

            ConversationInfo item = null;
            if(itemType == typeReminder)
                item = reminderItems.get(pos);
            else
                item = archiveItems.get(pos);
            
            // A reminder with count 103 looks up its contact by title and, if none is cached,
            // falls back to a profile built from its first tag; other items take whatever the
            // cache returns.
            if(itemType == typeReminder) {
                if(item.getCount() == 103) {
                    selectedNote = item;
                    noteOpened = true;
                    contactInfo = ContactCache.getInstance().getContactById(item.getTitle());
                    if (contactInfo == null) {
                        contactInfo = buildContactFromNote(item);
                    }

                    if (item.getCount() == 102) {
                        Utilities.openNoteFragment(contactPickerFragment, 204, item, contactInfo);
                    } else {
                        noteOpener.showDialog(contactPickerFragment.getActivity(), item, contactInfo, contactPickerFragment.taskCallback);
                    }
                    return;
                }
            }
            // Updates the contactInfo field, which the quick actions later pass on to the dialog
            // or note fragment.
            contactInfo = ContactCache.getInstance().getContactById(item.getTitle());

            if (item.getCount() == 102) {
                Utilities.openNoteFragment(contactPickerFragment, 204, item, contactInfo);
            } else {
                noteOpener.showDialog(contactPickerFragment.getActivity(), item, contactInfo, contactPickerFragment.taskCallback);
            }
    	}
    }

    /**
     * Reminder and note rows inflate the same layout and differ only in their icon array; any
     * other type, the footer included, gets the import-in-progress row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == typeReminder) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_notes_item, null);
            ProfileNotesAdapter.NoteViewHolder vh = new ProfileNotesAdapter.NoteViewHolder(v, reminderThemeColors);
            return vh;
        } else if (viewType == typeNote) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_notes_item, null);
            ProfileNotesAdapter.NoteViewHolder vh = new ProfileNotesAdapter.NoteViewHolder(v, notesThemeColors);
            return vh;
        } else {
        	View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.import_inprogress_state_profile_row, null);
            ImportMessageViewHolder vh = new ImportMessageViewHolder(v);
            return vh;
        }
    }
    
    /**
     * Removes row click listeners from attached note holders so they no longer call back into this
     * adapter after detachment; footer holders are skipped.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
    	super.onDetachedFromRecyclerView(view);
    	for (int i = 0; i < view.getChildCount(); i++) {
    		RecyclerView.ViewHolder childHolder = view.getChildViewHolder(view.getChildAt(i));
    		if (!(childHolder instanceof NoteViewHolder)) continue;
    		ProfileNotesAdapter.NoteViewHolder nholder = (NoteViewHolder) childHolder;
    		nholder.rowLayout.setOnClickListener(null);
    	}
    }
}
