/*
 * Builds a RecyclerView of search results in up to six sections, always in this order: contact
 * matches, SMS messages, IP messages, reminders, notes and contact groups. A section appears only
 * when it has data, and each one starts with a header row. getItemCount, resolveViewType and every
 * bind method work out row positions from the same section sizes. SMS and IP message sizes come
 * from their cursors and the others from lists, so a change to one size rule must be made in all
 * of them. View types are two digits: the tens digit picks the section, and the units digit is 0
 * for a header and 1 for a data row. Tagged row views let the shared click listeners find the
 * clicked data and pass it to the ConversationListener, the reminder manager, dialogs or new
 * activities.
 */
package com.velsalin.rolo.ui.support;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners.ToggleListener;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.ConversationListener;
import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.SelectionState;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.activities.ActivityRoloSearch;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.callbacks.ContactFilter;
import com.velsalin.rolo.ui.callbacks.ResultsListener;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The adapter is the click listener for result cards and avatars (through onClick). It exposes its
 * ContactFilter through getFilter and receives the filter's contact matches as a ResultsListener
 * in onResults.
 */
public class AdapterRoloAppSearch extends SwipeRevealAdapter implements View.OnClickListener,
        Filterable, ResultsListener {

    android.support.v4.app.FragmentManager fragmentManager;
    private final int requestCodeFirst = 207;
    private final int requestCodeSecond = 208;
    /**
     * Full contact list given to the filter. setContacts replaces this field and the filter's list
     * together, so the two stay the same.
     */
    public ArrayList<ContactItem> contacts;
    public boolean selectionEnabled = false;
    TextView headerCountView;
    private ActivityRoloSearch activity;
    private ArrayList<MessageRecord> extraItems;
    /**
     * Filtered contact matches shown in the first section. onResults or setContactResultsQuietly
     * replace it, and a null or empty list hides the section.
     */
    private ArrayList<MessageSummary> contactResults;
    /**
     * Each SelectionState wraps a ConversationInfo through getConversation. Its getIds supplies
     * the match offsets that highlightSnippet uses to pick the bold range.
     */
    private ArrayList<SelectionState> reminders;
    private ArrayList<SelectionState> notes;
    private ArrayList<ContactGroup> groups;
    /**
     * The adapter owns this cursor: setSmsCursor and setIpMsgCursor close the previous cursor
     * before storing a new one. The SMS section is sized from this cursor's count, not from
     * smsRows.
     */
    private Cursor smsCursor;
    private Cursor ipMsgCursor;
    private RelativeLayout selectedRowLayout = null;
    private FrameLayout selectedFrameLayout = null;
    private RelativeLayout.LayoutParams rowLayoutParams = null;
    private int rowOffset = 0;
    private View.OnClickListener contactClickListener;
    private ConversationListener consumer;
    /**
     * Theme icon id arrays read once in the constructor and handed to the view holders built in
     * onCreateViewHolder, one array per kind of row.
     */
    private int[] contactRowColors;
    private int[] smsRowColors;
    private int[] groupRowColors;
    private ContactFilter searchFilter;
    private int pendingPosition = -1;
    private ToggleListener loadingListener = null;
    /**
     * While true, bindContactRow leaves contact rows locked against swiping; setLoadingFlag
     * changes it.
     */
    private boolean loadingFlag;
    private View.OnClickListener reminderClickListener;
    private DialogHelper2 actionHandler;
    private int[] reminderRowColors;
    private View.OnClickListener notesClickListener;

    /**
     * Connects the ContactFilter so its results come back to onResults. It then builds three click
     * listeners shared by every swipe quick-action button: one for contact, SMS and IP message
     * rows, one for reminder rows and one for note rows. It also registers the activity's reminder
     * callback with ReminderManager.
     */
    public AdapterRoloAppSearch(ActivityRoloSearch activity, android.support.v4.app.FragmentManager fragmentManager,
            final ArrayList<ContactItem> contacts, TextView tvCount, ToggleListener loadListener) {
        this.contacts = contacts;
        searchFilter = new ContactFilter();
        searchFilter.setListener(this);
        searchFilter.setContacts(this.contacts);
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.headerCountView = tvCount;
        this.loadingListener = loadListener;

        contactClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open swipe rows are reset before the action runs, so the clicked row does not
                // stay revealed behind a dialog or a new screen.
                resetSwipe(false);
                // bindContactRow, bindSmsRow and bindIpMsgRow write these three tags. The item
                // type (11, 21 or 31) says which list dataPos indexes: contactResults, smsRows or
                // ipMsgRows.
                int clickFlag = (int) view.getTag(R.id.tag_key_item_type);
                int clickPos = (int) view.getTag(R.id.tag_key_row_index);
                int dataPos = (int) view.getTag(R.id.tag_key_data_index);
                int viewId;
                if (clickFlag == 11) {
                    // contact item clicked
                    viewId = view.getId();
                    // The results may have been replaced since the row was bound, so an index past
                    // the end of the list ignores the click instead of throwing.
                    if (dataPos >= contactResults.size()) {
                        return;
                    }
                    MessageSummary msgSummary = contactResults.get(dataPos);
                    ContactItem contact = msgSummary.getMessage();
                    if (contact != null) {
                        String action = null;
                        // For contact matches quick_action_4 means "message", while SMS and IP
                        // message rows use the same button for "call". A view id matching none of
                        // the four buttons forwards a null action.
                        if (viewId == R.id.quick_action_4) {
                            action = "message";
                        } else if (viewId == R.id.quick_action_3) {
                            action = "reminder";
                        } else if (viewId == R.id.quick_action_2) {
                            action = "notes";
                        } else if (viewId == R.id.quick_action_1) {
                            action = "share";
                        }
                        consumer.onContactUpdated(contact, action, dataPos);
                    }
                } else if (clickFlag == 21) {
                    // SMS item clicked
                    viewId = view.getId();
                    if (dataPos >= smsRows.size()) {
                        return;
                    }

                    // SMS rows may have no resolved contact, because the sender can be a bare
                    // address. In that case only the branch below can act.
                    ContactItem contact = smsRows.get(dataPos).getContact();
                    if (contact != null) {
                        String action = null;
                        if (viewId == R.id.quick_action_4) {
                            action = "call";
                        } else if (viewId == R.id.quick_action_3) {
                            action = "reminder";
                        } else if (viewId == R.id.quick_action_2) {
                            action = "notes";
                        } else if (viewId == R.id.quick_action_1) {
                            action = "share";
                        }
                        consumer.onContactUpdated(contact, action, dataPos);
                    } else {
                        // With no contact, only quick_action_3 does anything. It builds a
                        // MessageRecord holding just the row's normalized address, so a reminder
                        // can be set on the number. bindSmsRow hides the other buttons in this
                        // case.
                        MessageRecord msgRecord = new MessageRecord();
                        msgRecord.setNormalizedAddress(smsRows.get(dataPos).getAddress());
                        if (viewId == R.id.quick_action_3) {
                            consumer.onConversationAdded(msgRecord, "reminder", dataPos);
                        } else {
                            return;
                        }
                    }
                } else if (clickFlag == 31) {
                    // IPMsg item clicked
                    viewId = view.getId();
                    // Same bounds guard as the other sections, here against ipMsgRows. An IP
                    // message row with no contact ignores every button.
                    if (dataPos >= ipMsgRows.size()) {
                        return;
                    }
                    ContactItem contact = ipMsgRows.get(dataPos).getContact();
                    if (contact != null) {
                        String action = null;
                        if (viewId == R.id.quick_action_4) {
                            action = "call";
                        } else if (viewId == R.id.quick_action_3) {
                            action = "reminder";
                        } else if (viewId == R.id.quick_action_2) {
                            action = "notes";
                        } else if (viewId == R.id.quick_action_1) {
                            action = "share";
                        }
                        consumer.onContactUpdated(contact, action, dataPos);
                    }
                }
            }
        };
        // The numbers select theme icon sets from ThemeIconResources; each array is passed to one
        // view holder type in onCreateViewHolder.
        contactRowColors = ThemeIconResources.getInstance().getIconIds(13);
        smsRowColors = ThemeIconResources.getInstance().getIconIds(15);
        groupRowColors = ThemeIconResources.getInstance().getIconIds(86);

        reminderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSwipe(false);
                // Reminder buttons carry the reminder's data index as their plain tag, not as
                // keyed tags. bindReminderRow sets it on all four buttons.
                int itemPosition = (int) view.getTag();
                int viewId = view.getId();

                if (itemPosition >= reminders.size()) {
                    return;
                }
                ConversationInfo conversationInfo = reminders.get(itemPosition).getConversation();
                if (conversationInfo != null) {
                    String action = null;
                    // Reminder buttons map to call, snooze, delete and archive. handleQuickAction
                    // is called with request code 103, which picks the reminder analytics event
                    // names and the reminder call-permission request code.
                    if (viewId == R.id.quick_action_4) {
                        action = "call";
                    } else if (viewId == R.id.quick_action_3) {
                        action = "snooze";
                    } else if (viewId == R.id.quick_action_2) {
                        action = "delete";
                    } else if (viewId == R.id.quick_action_1) {
                        action = "archive";
                    }
                    handleQuickAction(conversationInfo, action, 103);
                }
            }
        };
        actionHandler = new DialogHelper2();
        // The activity's reminderCallback receives the results of reminder updates.
        // handleQuickAction registers it again before each update or delete.
        ReminderManager.getInstance().setCallback(activity.reminderCallback);
        reminderRowColors = ThemeIconResources.getInstance().getIconIds(55);

        notesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSwipe(false);
                // Note buttons use the same plain data-index tag scheme as reminder buttons,
                // written in bindNoteRow.
                int itemPosition = (int) view.getTag();
                int viewId = view.getId();

                if (itemPosition >= notes.size()) {
                    return;
                }

                ConversationInfo conversationInfo = notes.get(itemPosition).getConversation();
                if (conversationInfo != null) {
                    String action = null;
                    // For notes, quick_action_3 means "reminder". Because the request code is 102,
                    // handleQuickAction then opens the note editor instead of the reminder dialog.
                    if (viewId == R.id.quick_action_4) {
                        action = "call";
                    } else if (viewId == R.id.quick_action_3) {
                        action = "reminder";
                    } else if (viewId == R.id.quick_action_2) {
                        action = "delete";
                    } else if (viewId == R.id.quick_action_1) {
                        action = "archive";
                    }
                    handleQuickAction(conversationInfo, action, 102);
                }
            }
        };
        notesRowColors = ThemeIconResources.getInstance().getIconIds(54);
    }

    /**
     * Walks the sections in display order with one SectionPosition. Each apply*Offsets call moves
     * the header to one past the previous section's last row, but only if that section has data,
     * so empty sections take no positions. Example, with the first header at position 0 as the
     * bind methods' position - 1 arithmetic expects: 3 contacts and 2 SMS give header 10 at 0,
     * type 11 at 1..3, header 20 at 4, and type 21 at 5..6. Positions past the last section return
     * 99.
     */
    private int resolveViewType(int selectedPosition) {
        SectionPosition positionCoordinates = new SectionPosition();
        applyContactOffsets(positionCoordinates);
        // A section's data rows run from header + 1 to lastPosition inclusive. The header itself
        // is matched first by equality.
        if (selectedPosition == positionCoordinates.getHeaderPosition()) {
            return 10;
        } else if (selectedPosition > positionCoordinates.getHeaderPosition()
                && selectedPosition <= positionCoordinates.getLastPosition()) {
            return 11;
        }

        // The SMS section is sized from smsCursor's count, the same way getItemCount and the later
        // bind methods size it.
        applySmsOffsets(positionCoordinates);
        if (selectedPosition == positionCoordinates.getHeaderPosition()) {
            return 20;
        } else if (selectedPosition > positionCoordinates.getHeaderPosition()
                && selectedPosition <= positionCoordinates.getLastPosition()) {
            return 21;
        }

        applyIpMsgOffsets(positionCoordinates);
        if (selectedPosition == positionCoordinates.getHeaderPosition()) {
            return 30;
        } else if (selectedPosition > positionCoordinates.getHeaderPosition()
                && selectedPosition <= positionCoordinates.getLastPosition()) {
            return 31;
        }

        applyReminderOffsets(positionCoordinates);
        if (selectedPosition == positionCoordinates.getHeaderPosition()) {
            return 40;
        } else if (selectedPosition > positionCoordinates.getHeaderPosition()
                && selectedPosition <= positionCoordinates.getLastPosition()) {
            return 41;
        }

        applyNoteOffsets(positionCoordinates);
        if (selectedPosition == positionCoordinates.getHeaderPosition()) {
            return 50;
        } else if (selectedPosition > positionCoordinates.getHeaderPosition()
                && selectedPosition <= positionCoordinates.getLastPosition()) {
            return 51;
        }

        applyGroupOffsets(positionCoordinates);
        if (selectedPosition == positionCoordinates.getHeaderPosition()) {
            return 60;
        } else if (selectedPosition > positionCoordinates.getHeaderPosition()
                && selectedPosition <= positionCoordinates.getLastPosition()) {
            return 61;
        }

        return 99;
    }

    /**
     * Bolds len characters from startPos. If the range would run past the end, the whole name is
     * bolded instead. Example: name "Ann" with startPos 2 and len 2 gives 4 > 3, so 0..3 is
     * bolded.
     */
    private SpannableStringBuilder highlightRange(final String displayName, Integer startPos,
            Integer len) {
        if ((startPos + len) > displayName.length()) {
            startPos = 0;
            len = displayName.length();
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(displayName);
        final StyleSpan bss = new StyleSpan(Typeface.BOLD);
        sb.setSpan(bss, startPos, startPos + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Matches without regard to case by lower-casing both strings, then bolds keyword.length()
     * characters at the first hit. It returns null when there is no hit, and callers then show the
     * plain body.
     */
    private SpannableStringBuilder highlightMatch(String body, String keyword) {
        int index = body.toLowerCase().indexOf(keyword.toLowerCase());
        if (index < 0) {
            return null;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(body);
        final StyleSpan bss = new StyleSpan(Typeface.BOLD);
        sb.setSpan(bss, index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return sb;
    }

    private int smsHeaderPosition = -1;
    private String searchText = "";
    /**
     * Snippet settings for highlightSnippet. A match fragment shorter than snippetLength gets
     * snippetContext characters of leading context, and the ellipsis marks cut-off text.
     */
    private String ellipsis = "...";
    private int snippetLength = 30;
    private int snippetContext = 15;
    /**
     * Cache of MessageItem wrappers over smsCursor, filled on demand in bindSmsRow so that each
     * list index equals the row's data index. setSmsCursor replaces it with an empty list whenever
     * it gets a non-empty cursor.
     */
    private ArrayList<MessageItem> smsRows;
    private ArrayList<MessageItem> ipMsgRows;
    private final int[] notesRowColors;

    /**
     * Builds a stand-alone ProfileItem whose caption and title are the conversation's first tag.
     * The conversation must have at least one tag, because tags.get(0) is read directly.
     */
    private ProfileItem createContactFromName(ConversationInfo selectedItem) {
        ArrayList<String> tagsData = selectedItem.getTags();
        ProfileItem contactItem = new ProfileItem();
        contactItem.setCaption(tagsData.get(0));
        contactItem.setTitle(tagsData.get(0));
        return contactItem;
    }

    /**
     * Detaches this adapter's click handler from the visible SMS and IP message cards. Only
     * current children of the RecyclerView are reached.
     */
    private void clearSmsRowClicks(RecyclerView recyclerView) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder childHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (childHolder instanceof ContactViewHolder) {
                ((ContactViewHolder) childHolder).cardViewLayout.setOnClickListener(null);
            }
        }
    }

    /**
     * Chooses the label and avatar text for a note row from the note's first linked contact and
     * its first tag.
     */
    private class ContactRowData {

        ContactItem contact = null;
        String rawName = null;
        /**
         * Defaults used when the note has neither a titled contact nor a non-empty tag.
         */
        String title = " ";
        String subtitle = "0";

        ContactRowData(ConversationInfo noteItem) {
            ArrayList<ContactItem> thisContact = noteItem.getItems();
            if (thisContact != null && thisContact.size() > 0) {
                this.contact = thisContact.get(0);
            }

            ArrayList<String> tagsData = noteItem.getTags();
            if (tagsData != null && tagsData.size() > 0) {
                this.rawName = tagsData.get(0);
            }

            resolveDisplay();
        }

        /**
         * The tag is applied after the contact title, so a non-empty first tag always wins. Title
         * and subtitle always end up as the same string. Example: a contact titled A with first
         * tag B shows B.
         */
        void resolveDisplay() {
            if (contact != null && !Utilities.isEmpty2(contact.getTitle())) {
                title = subtitle = contact.getTitle();
            }

            if (!Utilities.isEmpty2(rawName)) {
                title = subtitle = rawName;
            }
        }

        String getTitle() {
            return title;
        }

        String getSubtitle() {
            return subtitle;
        }

        /**
         * Get the associated contact, if any or NULL
         */
        ContactItem getContact() {
            return contact;
        }
    }

    /**
     * Opens the note editor (request code 251) for the tapped note row. The actionInProgress guard
     * stops a double tap from opening it twice, and open swipe rows are closed first.
     */
    private void openNoteEditor(View view) {
        if (actionInProgress) {
            return;
        }
        actionInProgress = true;
        closeAll();
        // This tag holds the note's index in the notes list, not the adapter position; bindNoteRow
        // writes it.
        int clickFlag = (int) view.getTag(R.id.tag_key_row_index);
        ConversationInfo selectedNote = notes.get(clickFlag).getConversation();
        // The note's title is used as the contact id for the cache lookup. If no contact is found,
        // a ProfileItem built from the first tag stands in.
        selectedContact = ContactCache.getInstance().getContactById(selectedNote.getTitle());

        if (selectedContact == null) {
            selectedContact = createContactFromName(selectedNote);
        }
        Utilities.openNoteActivity(activity, 251,
                selectedNote, selectedContact, new String[0]);
    }

    /**
     * A tap on the avatar reports the contact's status only when the row has a contact. A tap on
     * the card opens the message with the current search text. Rows missing from smsRows are only
     * logged.
     */
    private void handleSmsRowClick(View view, int dataIndex, int rowAdapterPos) {
        if (getSmsRows() != null && getSmsRows().size() > 0
                && getSmsRows().size() > dataIndex) {
            MessageItem smsSummary = getSmsRows().get(dataIndex);
            ContactItem contact = smsSummary.getContact();
            if (view.getId() == R.id.profile_image_container) {
                if (contact != null) {
                    consumer.onContactStatus(smsSummary.getContact(), dataIndex);
                }
            } else if (view.getId() == R.id.card_view_layout) {
                MmsHelper.logMms("search: handleSmsRowClicks: clicked row data="
                        + smsSummary.toString());
                consumer.onSearchResult(smsSummary, searchText);
            }
        } else {
            Utilities.log(Log.WARN, "SMS Search results cleared from list.");
        }
    }

    /**
     * Shows a short excerpt of raw with the search term in bold, so long texts still show the
     * match. Examples with snippetLength 30 and snippetContext 15: a match at 5 in a 20-character
     * text shows the whole text bolded at 5; a match at 40 in a 50-character text shows "..." plus
     * raw from 25, bolded at 18.
     */
    private void highlightSnippet(TextView v, String raw, ArrayList<Integer> matches) {
        try {
            SpannableStringBuilder sb;
            boolean isEllpsized;
            int startAt;
            int highlightAt;
            int keywordLen = searchText.length();
            // Only the first precomputed match offset is used. Without offsets it falls back to a
            // search for searchText that ignores case.
            if (matches != null && matches.size() > 0) {
                startAt = matches.get(0);
            } else {
                //fallback, last resort
                startAt = raw.toLowerCase().indexOf(searchText.toLowerCase());
            }

            if (startAt < 0) {
                //nothing found!
                return;
            }
            String fragment = raw.substring(startAt);
            // A fragment shorter than snippetLength would leave the line mostly empty, so up to
            // snippetContext characters before the match are pulled back in. When the match is
            // that close to the start, the full text is shown instead.
            if (fragment.length() < snippetLength) {
                //short fragment
                if (startAt < snippetContext) {
                    fragment = raw;
                    highlightAt = startAt;
                    isEllpsized = false;
                } else {
                    fragment = raw.substring(startAt - snippetContext);
                    highlightAt = snippetContext;
                    isEllpsized = true;
                }
            } else {
                //big fragment, start at the match
                highlightAt = 0;
                isEllpsized = true;
            }
            // The ellipsis is added only when the match starts more than snippetContext characters
            // in. Example: a long text matched at 10 starts the fragment at the match with no
            // ellipsis; matched at 20 it becomes "..." plus the fragment, with the bold range
            // shifted to 3.
            if (isEllpsized && startAt > snippetContext) {
                //prepend ellipsis
                fragment = ellipsis + fragment;
                highlightAt += ellipsis.length();
            }

            sb = new SpannableStringBuilder(fragment);
            final StyleSpan bss = new StyleSpan(Typeface.BOLD);
            sb.setSpan(bss, highlightAt, highlightAt + keywordLen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            v.setText(sb);
        } catch (Exception e) {
            Utilities.log(Log.WARN, String.format("---> highlightSelectedString(): exception [%s] [%s]", raw, searchText));
            v.setText(raw);
        }

    }

    /**
     * Opens the reminder dialog for a conversation. It uses the first linked ContactItem when
     * there is one, otherwise a ProfileItem captioned with the first tag, otherwise an empty
     * ProfileItem. The dialog variant without a ContactItem also receives the ProfileItem's
     * subtitle.
     */
    private void startContactAction(ConversationInfo selectedItem, boolean isNoteAction) {

        ArrayList<ContactItem> thisContact = selectedItem.getItems();
        ProfileItem contactItem = null;
        ContactItem thisContact2 = null;
        ArrayList<String> tagsData = selectedItem.getTags();
        if (thisContact != null && thisContact.size() > 0) {
            thisContact2 = thisContact.get(0);
        } else if (tagsData != null && tagsData.size() > 0) {
            //Create a ProfileItem and set caption as first tag data
            contactItem = new ProfileItem();
            contactItem.setCaption(tagsData.get(0));
        }

        // For a note action whose count is 103, the item is remembered and refreshOnReturn is set.
        // This happens before the actionInProgress check, so it is recorded even when no dialog
        // opens.
        if (isNoteAction && selectedItem.getCount() == 103) {
            this.selectedItem = selectedItem;
            this.refreshOnReturn = true;
        }

        if (actionInProgress) {
            return;
        }
        actionInProgress = true;
        if (thisContact2 == null) {
            if (contactItem == null) {
                contactItem = new ProfileItem();
            }
            actionHandler.showDialog(activity, selectedItem, contactItem, activity.reminderCallback,
                    contactItem.getSubtitle());
        } else {
            actionHandler.showDialog(activity, selectedItem, thisContact2, activity.reminderCallback);
        }
    }

    /**
     * Binds one reminder row. The data index is the adapter position minus the contact, SMS and IP
     * message sections, each counted as its size plus one header. Example: 3 contacts, no SMS or
     * IP messages, and position 5 give 5 - 1 - 4 = 0, the first reminder.
     */
    private void bindReminderRow(com.velsalin.rolo.ui.holders.ContactViewHolder holder, int position) {
        int dataIndex = position - 1;
        if (hasContacts()) {
            dataIndex -= (contactResults.size() + 1);
        }

        if (smsCursor != null && smsCursor.getCount() > 0) {
            dataIndex -= (smsCursor.getCount() + 1);
        }

        if (ipMsgCursor != null && ipMsgCursor.getCount() > 0) {
            dataIndex -= (ipMsgCursor.getCount() + 1);
        }

        SelectionState reminderInfo = reminders.get(dataIndex);
        ConversationInfo selectedItem = reminderInfo.getConversation();
        holder.timeStampText.setText(activity
                .getResources()
                .getString(R.string.due_date_formatted,
                        Utilities.formatDate(selectedItem.getLastSent())));
        // The first quick action reads as "done" here; reminderClickListener maps that button to
        // archive, which handleQuickAction turns into a status update.
        holder.quickAction1Text.setText(ApplicationNekt.getAppContext().getString(R.string.done_btn));

        ArrayList<ContactItem> thisContact = selectedItem.getItems();
        ContactItem thisContact2 = null;
        ArrayList<String> tagsData = selectedItem.getTags();
        if (thisContact != null && thisContact.size() > 0) {
            thisContact2 = thisContact.get(0);
        }
        // Label choice: a titled first contact sets both the label and the avatar title. Otherwise
        // a non-empty first tag becomes the label, and with neither the label stays " " and the
        // avatar title becomes "0".
        String title = null;
        if (tagsData != null && tagsData.size() > 0) {
            title = tagsData.get(0);
        }
        String subTitle = "0";
        holder.relatesToText.setText(" ");

        if (thisContact2 != null && !Utilities.isEmpty2(thisContact2.getTitle())) {
            holder.relatesToText.setText(thisContact2.getTitle());
            subTitle = thisContact2.getTitle();
            title = subTitle;
        } else if (!Utilities.isEmpty2(title)) {
            //Use first tag as title
            holder.relatesToText.setText(title);
        } else {
            title = subTitle;
        }

        // The avatar initials come from the label just written, so that label must be set before
        // this call.
        bindAvatar(holder, thisContact2, position, holder.relatesToText.getText().toString(),
                title);

        setBadgeVisibility(holder.profileImage, thisContact2);
        // Apply tokens for highlighting
        highlightSnippet(holder.contentText, selectedItem.getSubtitle(), reminderInfo.getIds());
        // The row layout, avatar and quick-action buttons all carry the reminder's data index. The
        // click listeners below use it to look up reminders again at click time.
        holder.rowLayout.setTag(dataIndex);
        holder.rowLayout.setTag(R.id.tag_key_row_index, dataIndex);
        holder.profileImage.setTag(dataIndex);

        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When closeItemAt reports true, the tap stops there and no profile opens. A
                // reminder with no linked ContactItem also opens nothing.
                int selectedPosition = (int) view.getTag();
                if (closeItemAt(selectedPosition)) {
                    return;
                }

                ArrayList<ContactItem> contactItemList = reminders.get(selectedPosition)
                        .getConversation().getItems();
                ContactItem contactItem = null;
                if (contactItemList != null && contactItemList.size() > 0) {
                    contactItem = contactItemList.get(0);
                }

                if (contactItem == null) {
                    return;
                }
                Intent profileIntet = new Intent(activity, ActivityProfileDetails.class);
                profileIntet.putExtra("userData", contactItem);
                profileIntet.putExtra("rowPosition", String.valueOf((int) view.getTag()));
                activity.startActivity(profileIntet);
            }
        });

        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is read from the holder's row layout, which bindReminderRow tags with
                // the reminder's data index.
                int selectedPosition = (int) holder.rowLayout
                        .getTag(R.id.tag_key_row_index);
                if (closeItemAt(selectedPosition)) {
                    return;
                }

                ConversationInfo selectedItem = reminders
                        .get(selectedPosition).getConversation();
                // Bring contact details
                startContactAction(selectedItem, false);
            }
        });

        // Holders are recycled, so the swipe layout is closed and unlocked here before swipeState
        // binds it under this adapter position's key.
        holder.swipeLayout.close(false);
        holder.swipeLayout.setLockDrag(false);
        // Swipe mode is set from whether the current theme id is 11; the same rule is used in
        // every row bind method.
        if (ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }
        swipeState.bind(holder.swipeLayout, String.valueOf(position));
        // The revealed action strip spans the screen width in dp minus 84, converted to pixels.
        // Example: a 360 dp screen gives a 276 dp strip.
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(activity, Utilities.getScreenWidthDp() - 84), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(bgParams);
        holder.swipeLayout.setTag(dataIndex);

        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {
            }

            @Override
            public void onSlide(SwipeRevealLayout view, float slideOffset) {
            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                // An opened row is handed back to the base adapter as the open layout; closeItemAt
                // and closeAll act on it later.
                setOpenLayout(view);
            }
        });

        holder.quickAction1Layout.setOnClickListener(reminderClickListener);
        holder.quickAction2Layout.setOnClickListener(reminderClickListener);
        holder.quickAction3Layout.setOnClickListener(reminderClickListener);
        holder.quickAction4Layout.setOnClickListener(reminderClickListener);

        // Set the tags for the actions
        holder.quickAction1Layout.setTag(dataIndex);
        holder.quickAction2Layout.setTag(dataIndex);
        holder.quickAction3Layout.setTag(dataIndex);
        holder.quickAction4Layout.setTag(dataIndex);
        // For reminder rows the item-type tag holds the data index, not a section code. onClick
        // therefore never handles it, because the card is not registered with this adapter.
        holder.swipeLayout.setTag(R.id.tag_key_item_type, dataIndex);
    }

    /**
     * Binds one note row. The data index skips every section above notes, SMS and IP messages
     * counted by their cursors, each with one header row. Out-of-range or missing notes leave the
     * holder as it was.
     */
    private void bindNoteRow(com.velsalin.rolo.ui.holders.ContactViewHolder holder, int position, int viewType) {
        int dataIndex = position - 1;
        if (hasContacts()) {
            dataIndex -= (contactResults.size() + 1);
        }

        if (smsCursor != null && smsCursor.getCount() > 0) {
            dataIndex -= (smsCursor.getCount() + 1);
        }

        if (ipMsgCursor != null && ipMsgCursor.getCount() > 0) {
            dataIndex -= (ipMsgCursor.getCount() + 1);
        }

        if (hasReminders()) {
            dataIndex -= (reminders.size() + 1);
        }

        if (notes == null || notes.size() <= dataIndex) {
            return;
        }
        SelectionState noteTags = notes.get(dataIndex);
        ConversationInfo noteItem = noteTags.getConversation();
        // The timestamp shows when the note was last saved, taken from getLastRead.
        holder.timeStampText.setText(
                activity.getString(R.string.last_saved_formatted, Utilities.formatDateTime(noteItem.getLastRead())));

        // Apply tokens for highlighting
        highlightSnippet(holder.contentText, noteItem.getSubtitle(), noteTags.getIds());
        holder.swipeLayout.close(false);
        holder.swipeLayout.setLockDrag(false);
        if (ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }
        swipeState.bind(holder.swipeLayout, String.valueOf(position));
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(activity, Utilities.getScreenWidthDp() - 84), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(bgParams);
        holder.swipeLayout.setTag(dataIndex);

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

        holder.quickAction1Layout.setOnClickListener(notesClickListener);
        holder.quickAction2Layout.setOnClickListener(notesClickListener);
        holder.quickAction3Layout.setOnClickListener(notesClickListener);
        holder.quickAction4Layout.setOnClickListener(notesClickListener);

        // Set the tags for the actions
        holder.quickAction1Layout.setTag(dataIndex);
        holder.quickAction2Layout.setTag(dataIndex);
        holder.quickAction3Layout.setTag(dataIndex);
        holder.quickAction4Layout.setTag(dataIndex);

        // The row label, the avatar and the profile tap below all resolve the contact through
        // ContactRowData, so they agree on which contact a note belongs to.
        ContactRowData contactRowData = new ContactRowData(noteItem);
        holder.relatesToText.setText(contactRowData.getTitle());

        holder.rowLayout.setTag(dataIndex);
        holder.rowLayout.setTag(R.id.tag_key_row_index, dataIndex);
        holder.profileImage.setTag(dataIndex);
        holder.rowLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // openNoteEditor reads the row-index tag from rowLayout, which was set to
                        // the note's data index just above.
                        openNoteEditor(holder.rowLayout);
                    }
                });

        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int selectedPosition = (int) view.getTag();
                ConversationInfo selectedNote = notes.get(selectedPosition).getConversation();

                // The contact is resolved again at tap time from the notes list. A note with no
                // linked ContactItem opens no profile.
                ContactRowData contactRowData = new ContactRowData(selectedNote);
                if (contactRowData.getContact() == null) {
                    return;
                }

                Intent profileIntent = new Intent(activity, ActivityProfileDetails.class);
                profileIntent.putExtra("userData", contactRowData.getContact());
                profileIntent.putExtra("rowPosition", String.valueOf((int) view.getTag()));
                activity.startActivity(profileIntent);
            }
        });

        String contactName = holder.relatesToText.getText().toString();
        bindAvatar(holder, contactRowData.getContact(), position, contactName, contactRowData.getSubtitle());

        setBadgeVisibility(holder.profileImage, contactRowData.getContact());

        // The thumbnail is hidden first so a recycled holder does not keep a previous note's
        // attachment. Attachments are parsed from the note's avatar field, and only the first one
        // is shown.
        holder.attachmentThumbnail.setVisibility(View.GONE);
        ArrayList<IpMessage> attachments = ReminderManager.getInstance().parseAttachments(noteItem.getAvatar());
        if (attachments != null && attachments.size() > 0) {
            holder.attachmentThumbnail.setVisibility(View.VISIBLE);
            IpMessage thisAttachment = attachments.get(0);
            holder.attachmentThumbnail.bindAttachment(thisAttachment, activity, null, false);
        }
    }

    /**
     * Initials are always drawn first as the fallback; a photo is loaded on top only when the
     * contact has a non-empty photo URL. Without one, any image left from a recycled holder is
     * cleared and hidden.
     */
    private void bindAvatar(com.velsalin.rolo.ui.holders.ContactViewHolder holder, ContactItem thisContact, int position, String avatarTitle, String avatarSub) {
        String thisUrl = Utilities.getPhotoUrl(thisContact);
        //Load initials (always default to this), in case image loading fails
        holder.profileImage.avatarLayout.setVisibility(View.VISIBLE);
        AvatarHelper.setAvatarInitial(activity, holder.profileImage.avatarLayout,
                holder.profileImage.avatarInitial, avatarTitle, avatarSub);

        if (!Utilities.isEmpty2(thisUrl)) {
            ImageUtils.loadImageUncached(thisUrl, ApplicationNekt.getAppContext(),
                    holder.profileImage.avatarImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.profileImage.avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage.avatarImage);
            holder.profileImage.avatarImage.setVisibility(View.GONE);
        }
    }

    /**
     * Contacts come first, so their header goes one past the starting lastPosition, and
     * lastPosition moves to header + size. Example: with the header at 0 and 3 matches, rows are
     * 1..3.
     */
    private void applyContactOffsets(SectionPosition position) {
        if (hasContacts()) {
            //advance a row for contactsHeader
            position.setHeaderPosition(position.getLastPosition() + 1);
            //advance another row for first row in contacts
            position.setItemStart(position.getHeaderPosition() + 1);
            //increment last row
            position.setLastPosition(position.getHeaderPosition() + contactResults.size());
        }
    }

    /**
     * Binds a contact match. The row is locked against swiping at first and unlocked only when no
     * load is in progress, so quick actions can't be revealed while results are loading.
     */
    private void bindContactRow(ContactItemViewHolder holder, int position) {
        holder.swipeLayout.close(false);
        swipeState.lockSwipe(new String[]{String.valueOf(position)});
        // Set Dark/Light state programmatically

        if (ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }
        swipeState.bind(holder.swipeLayout, String.valueOf(position));
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(activity, Utilities.getScreenWidthDp() - 84), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(bgParams);
        holder.swipeLayout.setTag(position);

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

        holder.quickAction1Layout.setOnClickListener(contactClickListener);
        holder.quickAction2Layout.setOnClickListener(contactClickListener);
        holder.quickAction3Layout.setOnClickListener(contactClickListener);
        holder.quickAction4Layout.setOnClickListener(contactClickListener);

        // Contacts are the first section, so subtracting only their header row gives the data
        // index.
        int dataIndex = position - 1;

        if (!isLoadingFlag()) {
            swipeState.unlockSwipe(new String[]{String.valueOf(position)});
        }
        View[] relatedViews = new View[]{holder.cardViewLayout, holder.profileImageContainer,
                holder.quickAction1Layout, holder.quickAction2Layout,
                holder.quickAction3Layout, holder.quickAction4Layout};

        // The card, the avatar and all four buttons carry the adapter position, the data index and
        // type 11. onClick and contactClickListener decode these tags.
        setTagOnAll(relatedViews, R.id.tag_key_row_index, position);
        setTagOnAll(relatedViews, R.id.tag_key_data_index, dataIndex);
        setTagOnAll(relatedViews, R.id.tag_key_item_type, 11);

        // Card taps go to this adapter's onClick, which checks for an open swipe row before
        // dispatching.
        holder.cardViewLayout.setOnClickListener(this);

        MessageSummary msgSummary = contactResults.get(dataIndex);
        holder.quickAction1Layout.setVisibility(View.VISIBLE);
        holder.quickAction2Layout.setVisibility(View.VISIBLE);
        holder.quickAction3Layout.setVisibility(View.VISIBLE);
        holder.quickAction4Layout.setVisibility(View.VISIBLE);
        holder.bgLayout.setWeightSum(4);
        // Active contacts show only the two middle actions, and the weight sum is cut to 2 so they
        // fill the strip. A null or archived contact keeps all four at weight 4.
        if (msgSummary.getMessage() == null || msgSummary.getMessage().isArchived()) {
            // keep all four actions
        } else {
            holder.quickAction1Layout.setVisibility(View.GONE);
            holder.quickAction4Layout.setVisibility(View.GONE);
            holder.bgLayout.setWeightSum(2);
        }

        if (Utilities.isEmpty2(msgSummary.getTitle())) {
            holder.helpText.setVisibility(View.GONE);
        } else {
            holder.helpText.setVisibility(View.VISIBLE);
            // This match is case-sensitive, unlike highlightMatch. An empty searchText gives
            // startpos 0 and endpos 0, which falls to plain text.
            int startpos = msgSummary.getTitle().indexOf(searchText);
            int endpos = startpos + searchText.length();
            if (startpos < 0 || endpos == 0) {
                holder.helpText.setText(msgSummary.getTitle());
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder(msgSummary.getTitle());
                final StyleSpan bss = new StyleSpan(Typeface.BOLD);
                sb.setSpan(bss, startpos, endpos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.helpText.setText(sb);
            }
        }
        String contactName = msgSummary.getMessage().getTitle();

        // A null position means the name itself needs no highlight. Otherwise the key's length
        // gives the bold length. If the matched subtitle equals the name ignoring case, the bold
        // goes on the name and the help text is hidden; if not, the matched subtitle is shown
        // bolded in the help text, replacing the text set above.
        Integer highlightPosition = msgSummary.getPosition();

        if (highlightPosition == null) {
            holder.contactName.setText(contactName);
        } else {
            Integer length = msgSummary.getKey().length();
            String originalTitle = msgSummary.getSubtitle();
            if (originalTitle.equalsIgnoreCase(contactName)) {
                SpannableStringBuilder sb = highlightRange(contactName, highlightPosition, length);
                holder.contactName.setText(sb);
                holder.helpText.setVisibility(View.GONE);
            } else {
                holder.contactName.setText(contactName);
                holder.helpText.setVisibility(View.VISIBLE);
                SpannableStringBuilder sb = highlightRange(originalTitle, highlightPosition,
                        length);
                holder.helpText.setText(sb);
            }
        }

        // The holder draws the avatar and remaining views from the contact and gets this adapter
        // as its click listener.
        holder.bind(activity, holder, msgSummary.getMessage(), position,
                msgSummary.getMessage().getTitle(), this);

        setBadgeVisibility(holder.profileImageContainer, msgSummary.getMessage());
    }

    /**
     * Binds a contact group row with dragging locked. The data index skips every earlier section,
     * each counted as its size plus one header. Example: 2 contacts, 1 SMS and 4 reminders, then
     * position 12 give 12 - 1 - 3 - 2 - 5 = 1.
     */
    private void bindGroupRow(final GroupViewHolder holder, int position, int viewType) {
        holder.lockDrag();
        int dataIndex = position - 1;
        if (hasContacts()) {
            dataIndex -= (contactResults.size() + 1);
        }

        if (smsCursor != null && smsCursor.getCount() > 0) {
            dataIndex -= (smsCursor.getCount() + 1);
        }

        if (ipMsgCursor != null && ipMsgCursor.getCount() > 0) {
            dataIndex -= (ipMsgCursor.getCount() + 1);
        }

        if (hasReminders()) {
            dataIndex -= (reminders.size() + 1);
        }

        if (hasNotes()) {
            dataIndex -= (notes.size() + 1);
        }

        final ContactGroup group = groups.get(dataIndex);
        holder.bindGroup(group);

        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logDebug("GroupsView: card clicked");
                // Card and avatar taps go straight to the consumer with the group; neither passes
                // through closeItemAt.
                consumer.onSmsReceived(group);
            }
        });

        holder.groupProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logDebug("GroupsView: image clicked");
                consumer.onSmsSent(group);
            }
        });
    }

    /**
     * Header counts are zero-padded to two digits: 7 shows as "07", and 123 stays "123".
     */
    private void bindReminderHeader(HeaderViewHolder holder) {
        holder.title.setText(R.string.search_res_reminder_header);
        ThemeHelper.applyInfoBadge(holder.count);
        int itemCount = reminders.size();
        holder.count.setText(String.format(Locale.getDefault(), "%02d", itemCount));
    }

    private void bindIpMsgHeader(final HeaderViewHolder holder, int position) {
        holder.title.setText(R.string.search_res_ip_msg_header);
        ThemeHelper.applyInfoBadge(holder.count);
        // The IP message count comes from the cursor, matching how the section is sized.
        int messageCount = ipMsgCursor.getCount();
        holder.count.setText(String.format(Locale.getDefault(), "%02d", messageCount));
    }

    /**
     * Binds an SMS row. Its swipe is locked for this position at the start, and the lock is not
     * lifted in this method.
     */
    private void bindSmsRow(ContactViewHolder holder, int position) {
        holder.swipeLayout.close(false);
        swipeState.lockSwipe(new String[]{String.valueOf(position)});
        // Set Dark/Light state programmatically

        if (ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }
        swipeState.bind(holder.swipeLayout, String.valueOf(position));
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(activity, Utilities.getScreenWidthDp() - 84), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(bgParams);
        holder.swipeLayout.setTag(position);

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

        holder.quickAction1Layout.setOnClickListener(contactClickListener);
        holder.quickAction2Layout.setOnClickListener(contactClickListener);
        holder.quickAction3Layout.setOnClickListener(contactClickListener);
        holder.quickAction4Layout.setOnClickListener(contactClickListener);

        holder.quickAction1Layout.setVisibility(View.VISIBLE);
        holder.quickAction2Layout.setVisibility(View.VISIBLE);
        holder.quickAction4Layout.setVisibility(View.VISIBLE);

        // SMS follows contacts, so only the contact section and its header are skipped. Example: 3
        // contacts and position 5 give 5 - 1 - 4 = 0.
        int dataIndex = position - 1;
        if (hasContacts()) {
            dataIndex -= (contactResults.size() + 1);
        }
        View[] relatedViews = new View[]{holder.cardViewLayout, holder.imageContainer,
                holder.quickAction1Layout, holder.quickAction2Layout,
                holder.quickAction3Layout, holder.quickAction4Layout};

        setTagOnAll(relatedViews, R.id.tag_key_row_index, position);
        setTagOnAll(relatedViews, R.id.tag_key_data_index, dataIndex);
        setTagOnAll(relatedViews, R.id.tag_key_item_type, 21);

        holder.cardViewLayout.setOnClickListener(this);

        MessageItem smsSummary;
        // Items come from the smsRows cache when present. Otherwise they are built from the cursor
        // with source code 222.
        if (getSmsRows() != null && smsRows.size() > dataIndex) {
            smsSummary = smsRows.get(dataIndex);
        } else {
            // The cache is padded so list index equals data index. Example: a cache of size 2 and
            // data index 5 add items 2, 3 and 4, then item 5.
            while (smsRows.size() < dataIndex) {
                smsRows.add(new MessageItem(222, smsCursor, smsRows.size()));
            }
            smsSummary = new MessageItem(222, smsCursor, dataIndex);
            smsRows.add(smsSummary);
        }

        String caption = null;
        if (smsSummary.getAddress() == null) {
            holder.contactName.setText("");
        } else {
            caption = smsSummary.getDisplayName();
            // A flagged message with no display name is labelled with the group-message title
            // followed by its SIM slot in parentheses.
            if (caption == null && smsSummary.isFlagged()) {
                caption = activity.getString(R.string.group_msg_title) + " ("
                        + smsSummary.getSimSlot() + ")";
            }
            holder.contactName.setText(caption);
        }

        if (smsSummary.getAddress() == null) {
            holder.bind(activity, holder, null, position, null, this);
        } else {
            holder.bind(activity, holder, smsSummary.getContact(), position, caption, this);
            setBadgeVisibility(holder.imageContainer, smsSummary.getContact());
        }

        if (smsSummary.getBody() == null) {
            holder.helpText.setText("");
        } else {
            SpannableStringBuilder sb = highlightMatch(smsSummary.getBody(), searchText);
            if (sb != null) {
                holder.helpText.setText(sb);
            } else {
                holder.helpText.setText(smsSummary.getBody());
            }
        }

        // A date of 0 hides the time label instead of showing a formatted epoch time.
        if (smsSummary.date != 0) {
            holder.timeLabel.setVisibility(View.VISIBLE);
            holder.timeLabel.setText(
                    Utilities.formatDateTime(smsSummary.date));
        } else {
            holder.timeLabel.setVisibility(View.GONE);
        }
        // Without a contact only quick_action_3 (reminder) stays visible, matching
        // contactClickListener's no-contact branch. With no address every action is hidden.
        if (smsSummary.getContact() == null) {
            holder.quickAction1Layout.setVisibility(View.GONE);
            holder.quickAction2Layout.setVisibility(View.GONE);
            holder.quickAction4Layout.setVisibility(View.GONE);
        }
        if (smsSummary.getAddress() == null) {
            holder.quickAction1Layout.setVisibility(View.GONE);
            holder.quickAction2Layout.setVisibility(View.GONE);
            holder.quickAction3Layout.setVisibility(View.GONE);
            holder.quickAction4Layout.setVisibility(View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space, so the avatar layout does not shift
     * between rows.
     */
    private void setBadgeVisibility(final ContactImageView imageView,
            final ContactItem contact2) {
        if (contact2 != null && contact2.isVisible()) {
            //show badge only if contact is visible
            imageView.badgeView.setVisibility(View.VISIBLE);
        } else {
            //hide badge
            imageView.badgeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs a quick action on a note (request code 102) or a reminder (103). The action string is
     * turned into a numeric code: archive 0, delete 1, snooze 2, reminder 3, call 4, and any other
     * string -1, which does nothing. Nothing runs while actionInProgress is set.
     */
    private void handleQuickAction(Object clickedItem, String action, int requestCode) {
        if (actionInProgress) {
            return;
        }

        ActivityRoloSearch activity = this.activity;
        int itemAction = 2;
        if (activity == null) {
            Utilities.log(Log.VERBOSE, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
            return;
        }

        // Stored in a field because the delete confirmation callback and callContact read it
        // later, after this method returns.
        selectedItem = (ConversationInfo) clickedItem;

        switch (action) {
            case "delete":
                itemAction = 1;
                break;
            case "snooze":
                // Snooze keeps the default code 2, which opens the reminder dialog.
                break;
            case "archive":
                itemAction = 0;
                break;
            case "reminder":
                itemAction = 3;
                break;
            case "call":
                itemAction = 4;
                break;
            default:
                itemAction = -1;
                break;
        }

        switch (itemAction) {
            case 0: {
                if (requestCode == 102) {
                    AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_done");
                } else {
                    AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_done");
                }
                ReminderManager reminderManager = ReminderManager.getInstance();
                reminderManager.setCallback(this.activity.reminderCallback);
                // Archive is recorded as a status update using the item's count and last-sent
                // time. The reminder callback is registered again just before.
                reminderManager.updateReminderStatus(selectedItem, selectedItem.getCount(),
                        selectedItem.getLastSent());
                break;
            }
            case 1: {
                if (requestCode == 102) {
                    AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_delete");
                } else {
                    AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_delete");
                }
                // Delete asks for confirmation first; cancelling closes any open swipe rows, and
                // confirming deletes selectedItem through ReminderManager.
                actionHandler.showDeleteConfirm(this.activity,
                        this.activity.getString(R.string.confirm_note_reminder_delete),
                        new ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                final ReminderManager reminderManager = ReminderManager.getInstance();
                                reminderManager.setCallback(AdapterRoloAppSearch.this.activity.reminderCallback);
                                reminderManager.deleteReminder(selectedItem);
                            }

                            @Override
                            public void onCancel() {
                                closeAll();
                            }
                        });

                break;
            }
            case 2: {
                // actionInProgress is set only on the branches that open a dialog or an activity.
                // This class sets the flag but never clears it, and the field is public.
                actionInProgress = true;
                selectedContact = ContactCache.getInstance().getContactById(selectedItem.getTitle());
                if (selectedContact == null) {
                    selectedContact = createContactFromName(selectedItem);
                }

                actionHandler.showDialog(this.activity, selectedItem, selectedContact, this.activity.reminderCallback);
                break;
            }
            case 3: {
                actionInProgress = true;
                // For notes the "reminder" action opens the note editor; for reminders it opens
                // the reminder dialog. Both first look up the contact by the item's title and fall
                // back to a tag-based ProfileItem.
                if (requestCode == 102) {
                    AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_edit");
                    selectedContact = ContactCache.getInstance().getContactById(selectedItem.getTitle());
                    if (selectedContact == null) {
                        selectedContact = createContactFromName(selectedItem);
                    }
                    Utilities.openNoteActivity(this.activity, 251,
                            selectedItem, selectedContact, new String[0]);
                } else {
                    AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_edit");
                    selectedContact = ContactCache.getInstance().getContactById(selectedItem.getTitle());
                    if (selectedContact == null) {
                        selectedContact = createContactFromName(selectedItem);
                    }
                    actionHandler.showDialog(this.activity, selectedItem, selectedContact, this.activity.reminderCallback);
                }
                break;
            }
            case 4: {
                if (requestCode == 102) {
                    // Request codes 112 and 114 tell note and reminder calls apart. If
                    // requestPermissions returns false, the method stops and no call is made.
                    if (!PermissionManager.getInstance().requestPermissions((Object) this.activity, 112)) {
                        return;
                    }
                    AnalyticsTracker.getInstance().trackEvent("notelist_ezmenu_call");
                } else {
                    if (!PermissionManager.getInstance().requestPermissions((Object) this.activity, 114)) {
                        return;
                    }
                    AnalyticsTracker.getInstance().trackEvent("remlist_ezmenu_call");
                }
                callContact();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets one keyed tag to the same value on each view in the array.
     */
    private void setTagOnAll(View[] viewList, int tag, Object value) {
        for (View thisView : viewList) {
            thisView.setTag(tag, value);
        }
    }

    /**
     * Detaches this adapter from the visible contact cards, so taps after detach no longer reach
     * onClick.
     */
    private void clearContactRowClicks(RecyclerView recyclerView) {
        int size = getContactResults().size();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View childView = recyclerView.getChildAt(i);
            RecyclerView.ViewHolder childHolder = recyclerView.getChildViewHolder(childView);
            if (childHolder instanceof ContactItemViewHolder) {
                ((ContactItemViewHolder) childHolder).cardViewLayout.setOnClickListener(null);
            }
        }
    }

    /**
     * An avatar tap reports the contact's status. A card tap sends the match's non-empty title as
     * an address change, or else reports the data index as a count change. Indexes past the
     * current results are only logged.
     */
    private void handleContactRowClick(View view, int dataIndex, int rowAdapterPos) {
        if (hasContacts() && getContactResults().size() > dataIndex) {
            MessageSummary msgSummary = getContactResults().get(dataIndex);
            final ContactItem contact = msgSummary.getMessage();
            if (view.getId() == R.id.profile_image_container) {
                //profile pic clicked
                consumer.onContactStatus(msgSummary.getMessage(), dataIndex);
            } else if (view.getId() == R.id.card_view_layout) {
                if (!Utilities.isEmpty2(msgSummary.getTitle())) {
                    consumer.onAddressChanged(msgSummary.getTitle());
                } else if (consumer != null) {
                    consumer.onCountChanged(dataIndex);
                } else {
                    Utilities.log(Log.WARN, "---> no consumer for row clicked event");
                }
            }
        } else {
            Utilities.log(Log.WARN, "Search results cleared from list.");
        }
    }

    /**
     * Same walk as applyContactOffsets, sized by the SMS cursor's count; a null or empty cursor
     * adds no rows.
     */
    private void applySmsOffsets(SectionPosition position) {
        if (smsCursor != null && smsCursor.getCount() > 0) {
            //advance a row for smsHeader
            position.setHeaderPosition(position.getLastPosition() + 1);
            //advance another row for first row in SMS
            position.setItemStart(position.getHeaderPosition() + 1);
            //increment last row
            position.setLastPosition(position.getHeaderPosition() + smsCursor.getCount());
        }
    }

    private void bindNotesHeader(HeaderViewHolder holder) {
        holder.title.setText(R.string.search_res_notes_header);
        ThemeHelper.applyInfoBadge(holder.count);
        int itemCount = notes.size();
        holder.count.setText(String.format(Locale.getDefault(), "%02d", itemCount));
    }

    private void bindSmsHeader(HeaderViewHolder holder, int position) {
        holder.title.setText(R.string.sms);
        ThemeHelper.applyInfoBadge(holder.count);

        int messageCount = smsCursor.getCount();
        holder.count.setText(String.format(Locale.getDefault(), "%02d", messageCount));
    }

    /**
     * Binds an IP message row. The data index skips contacts and SMS, each counted with its
     * header. Example: 3 contacts, 2 SMS and position 8 give 8 - 1 - 4 - 3 = 0.
     */
    private void bindIpMsgRow(ContactViewHolder holder, int position) {
        holder.swipeLayout.close(false);
        swipeState.lockSwipe(new String[]{String.valueOf(position)});
        // Set Dark/Light state programmatically
        if (ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }

        swipeState.bind(holder.swipeLayout, String.valueOf(position));
        LinearLayout.LayoutParams bgParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(activity, Utilities.getScreenWidthDp() - 84), LinearLayout.LayoutParams.MATCH_PARENT);
        holder.bgLayout.setLayoutParams(bgParams);
        holder.swipeLayout.setTag(position);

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

        holder.quickAction1Layout.setOnClickListener(contactClickListener);
        holder.quickAction2Layout.setOnClickListener(contactClickListener);
        holder.quickAction3Layout.setOnClickListener(contactClickListener);
        holder.quickAction4Layout.setOnClickListener(contactClickListener);

        int dataIndex = position - 1;
        if (hasContacts()) {
            dataIndex -= (contactResults.size() + 1);
        }

        if (smsCursor != null && smsCursor.getCount() > 0) {
            dataIndex -= (smsCursor.getCount() + 1);
        }

        View[] relatedViews = new View[]{holder.cardViewLayout, holder.imageContainer,
                holder.quickAction1Layout, holder.quickAction2Layout,
                holder.quickAction3Layout, holder.quickAction4Layout};
        setTagOnAll(relatedViews, R.id.tag_key_row_index, position);
        setTagOnAll(relatedViews, R.id.tag_key_data_index, dataIndex);
        setTagOnAll(relatedViews, R.id.tag_key_item_type, 31);

        holder.cardViewLayout.setOnClickListener(this);

        MessageItem msgSummary;
        // Same on-demand cache as smsRows, built with source code 444 and padded so list index
        // equals data index.
        if (ipMsgRows != null && ipMsgRows.size() > dataIndex) {
            msgSummary = ipMsgRows.get(dataIndex);
        } else {
            while (ipMsgRows.size() < dataIndex) {
                ipMsgRows.add(new MessageItem(444, ipMsgCursor, ipMsgRows.size()));
            }
            msgSummary = new MessageItem(444, ipMsgCursor, dataIndex);
            ipMsgRows.add(msgSummary);
        }
        String title = msgSummary.getDisplayName();
        // A message with no display name is labelled with the unknown-sender string.
        if (title == null) {
            title = activity.getString(R.string.unknown_sender);
        }
        holder.contactName.setText(title);
        holder.bind(activity, holder, msgSummary.getContact(), position, title, this);
        setBadgeVisibility(holder.imageContainer, msgSummary.getContact());

        SpannableStringBuilder sb = highlightMatch(msgSummary.getBody(), searchText);
        if (sb != null) {
            holder.helpText.setText(sb);
        } else {
            holder.helpText.setText(msgSummary.getBody());
        }
        holder.timeLabel.setText(Utilities.formatDateTime(msgSummary.date));

        // Swiping is unlocked only for messages with no contact. Rows with a contact keep the lock
        // set at the top of this method.
        if (msgSummary.getContact() == null) {
            swipeState.unlockSwipe(new String[]{String.valueOf(position)});
        }
    }

    private void applyIpMsgOffsets(SectionPosition position) {
        if (ipMsgCursor != null && ipMsgCursor.getCount() > 0) {
            //advance a row for ipMsgHeader
            position.setHeaderPosition(position.getLastPosition() + 1);
            //advance another row for first row in IP messages
            position.setItemStart(position.getHeaderPosition() + 1);
            //increment last row
            position
                    .setLastPosition(position.getHeaderPosition() + ipMsgCursor.getCount());
        }
    }

    private void bindGroupsHeader(final HeaderViewHolder holder) {
        holder.title.setText(R.string.srch_res_grp_hdr);
        ThemeHelper.applyInfoBadge(holder.count);
        int itemCount = groups.size();
        holder.count.setText(String.format(Locale.getDefault(), "%02d", itemCount));
    }

    private void bindContactsHeader(HeaderViewHolder holder, int position) {
        holder.title.setText(R.string.search_res_contact_header);
        ThemeHelper.applyInfoBadge(holder.count);
        int itemCount = contactResults.size();
        holder.count.setText(String.format(Locale.getDefault(), "%02d", itemCount));
    }

    private void logDebug(String message) {
        Utilities.log(Log.WARN, "---> AdapterRoloAppSearch: " + message);
    }

    /**
     * Reminders follow IP messages; with no reminders the position is left unchanged, so notes and
     * groups move up.
     */
    private void applyReminderOffsets(SectionPosition position) {
        if (reminders != null && reminders.size() > 0) {
            //advance a row for reminderHeader
            position.setHeaderPosition(position.getLastPosition() + 1);
            //advance another row for first row in reminders
            position.setItemStart(position.getHeaderPosition() + 1);
            //increment last row
            position.setLastPosition(position.getHeaderPosition() + reminders.size());
        }
    }

    private void applyNoteOffsets(SectionPosition position) {
        if (notes != null && notes.size() > 0) {
            //advance a row for notesHeader
            position.setHeaderPosition(position.getLastPosition() + 1);
            //advance another row for first row in notes
            position.setItemStart(position.getHeaderPosition() + 1);
            //increment last row
            position.setLastPosition(position.getHeaderPosition() + notes.size());
        }
    }

    private void applyGroupOffsets(SectionPosition position) {
        if (groups != null && groups.size() > 0) {
            //advance a row for groupsHeader
            position.setHeaderPosition(position.getLastPosition() + 1);
            //advance another row for first row in groups
            position.setItemStart(position.getHeaderPosition() + 1);
            //increment last row
            position.setLastPosition(position.getHeaderPosition() + groups.size());
        }
    }

    /**
     * True only for a non-null, non-empty list; every section with a list uses the same
     * empty-means-hidden rule.
     */
    private boolean hasContacts() {
        return contactResults != null && contactResults.size() > 0;
    }

    /**
     * Looks at the cached smsRows rather than the cursor. Only onDetachedFromRecyclerView uses it.
     */
    private boolean hasSms() {
        return (smsRows != null && smsRows.size() > 0);
    }

    private boolean hasReminders() {
        return (reminders != null && reminders.size() > 0);
    }

    private boolean hasNotes() {
        return (notes != null && notes.size() > 0);
    }

    private boolean hasGroups() {
        return (groups != null && groups.size() > 0);
    }

    /**
     * The conversation and contact the current quick action works on, shared between
     * handleQuickAction, its delete callback, openNoteEditor and callContact.
     */
    private ConversationInfo selectedItem;
    private ContactItem selectedContact;
    public boolean actionInProgress = false;
    /**
     * Set by startContactAction for note actions with count 103; it is a public field and is not
     * read in this class.
     */
    public boolean refreshOnReturn = false;

    /**
     * The first tag is treated as a phone number and offered for a call through SIM selection. If
     * there are no tags, the first linked contact's key starts a dialer-mode search. With neither,
     * the attempt is only logged.
     */
    private void callContact() {
        Utilities.log(Log.WARN, "Search: << This contact doesn't have Phone number.. using Alex logic");
        ArrayList<ContactItem> thisList = selectedItem.getItems();
        ArrayList<String> tagsData = selectedItem.getTags();
        if (tagsData != null && tagsData.size() > 0) {
            String rawNumber = tagsData.get(0);
            Utilities.showSimSelectionForCall(activity, rawNumber, null);
            return;
        }
        if (thisList != null && thisList.size() > 0) {
            ContactItem contactItem = thisList.get(0);
            if (contactItem != null) {
                activity.startSearchFor(contactItem.getKey(), ActivityRoloSearch.SearchMode.DIALER);
                return;
            }
        }
        Utilities.log(Log.WARN, "Search: << Still don't have it.. ");
    }

    private boolean isLoadingFlag() {
        return loadingFlag;
    }

    /**
     * Tells the loading listener whether the search text is empty (true) or not (false).
     */
    private void notifyLoading(boolean isEmpty) {
        if (loadingListener != null) {
            loadingListener.onToggle(isEmpty);
        }
    }

    public ArrayList<MessageSummary> getContactResults() {
        return contactResults;
    }

    /**
     * The previous cursor is closed before it is replaced. The row cache is reset only when the
     * new cursor has rows; a null or empty cursor keeps the existing cache.
     */
    public void setSmsCursor(Cursor smsCursor) {

        if (this.smsCursor != null) {
            this.smsCursor.close();
        }

        this.smsCursor = smsCursor;
        if (smsCursor != null && smsCursor.getCount() > 0) {
            this.smsRows = null;
            this.smsRows = new ArrayList<MessageItem>();
        }
    }

    public void setConsumer(ConversationListener consumerFrag2) {
        consumer = consumerFrag2;
    }

    /**
     * Bind methods read the stored text for highlighting. The loading listener is told whether the
     * text is empty, and the list is not refreshed here.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
        if (Utilities.isEmpty2(searchText)) {
            notifyLoading(true);
        } else {
            notifyLoading(false);
        }
    }

    /**
     * Replacing reminders changes positions in every later section, so a full data-set change is
     * sent.
     */
    public void setReminders(ArrayList<SelectionState> reminders) {
        this.reminders = reminders;
        notifyDataSetChanged();
    }

    public void setLoadingFlag(boolean loadingFlag) {
        this.loadingFlag = loadingFlag;
    }

    public ArrayList<MessageItem> getSmsRows() {
        return smsRows;
    }

    public void setIpMsgCursor(Cursor ipMsgCursor) {

        if (this.ipMsgCursor != null) {
            this.ipMsgCursor.close();
        }

        this.ipMsgCursor = ipMsgCursor;
        if (ipMsgCursor != null && ipMsgCursor.getCount() > 0) {
            this.ipMsgRows = null;
            this.ipMsgRows = new ArrayList<MessageItem>();
        }
    }

    /**
     * Called by ContactFilter with new matches. Null keeps the previous results and sends no
     * refresh. The activity's loadPrimaryMatches runs in every case.
     */
    @Override
    public void onResults(ArrayList<MessageSummary> matches) {
        if (matches != null) {
            contactResults = matches;
            notifyDataSetChanged();
        }
        activity.loadPrimaryMatches();

    }

    /**
     * Text that Utilities.isPhoneNumber accepts is not treated as searchable.
     */
    public boolean isSearchable(String searchString) {
        return !Utilities.isPhoneNumber(searchString);
    }

    public ArrayList<MessageItem> getIpMsgRows() {
        return ipMsgRows;
    }

    public void setNotes(ArrayList<SelectionState> notes) {
        this.notes = notes;
        notifyDataSetChanged();
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Replaces the matches without notifying the RecyclerView, so the caller has to trigger a
     * refresh.
     */
    public void setContactResultsQuietly(ArrayList<MessageSummary> matches) {
        contactResults = matches;
    }

    /**
     * Clears the SMS, IP message, contact, extra-item and group data and closes both cursors.
     * Reminders, notes and the full contact list are left as they are, and no change notification
     * is sent here.
     */
    public void resetAll() {
        setSmsRows((ArrayList<MessageItem>) null);
        setSmsCursor((Cursor) null);
        setContactResultsQuietly((ArrayList<MessageSummary>) null);
        setIpMsgRows(null);
        setIpMsgCursor((Cursor) null);
        setExtraItems(null);
        setGroups((ArrayList<ContactGroup>) null);
    }

    public void setSmsRows(ArrayList<MessageItem> smsRows) {
        this.smsRows = smsRows;
    }

    public void setGroups(ArrayList<ContactGroup> groups) {
        this.groups = groups;
    }

    public void setIpMsgRows(ArrayList<MessageItem> ipMsgRows) {
        this.ipMsgRows = ipMsgRows;
    }

    /**
     * Keeps the adapter's list and the filter's list the same, so later filtering searches the new
     * contacts.
     */
    public void setContacts(ArrayList<ContactItem> cache) {
        this.contacts = cache;
        searchFilter.setContacts(cache);
    }

    public void setExtraItems(ArrayList<MessageRecord> items) {
        this.extraItems = items;
    }

    @Override
    public Filter getFilter() {
        return searchFilter;
    }

    /**
     * Each present section adds its size plus one header row. Example: 3 contacts and 2 SMS with
     * nothing else give 4 + 3 = 7 rows.
     */
    @Override
    public int getItemCount() {
        int totalCount = 0;
        if (hasContacts()) {
            totalCount += contactResults.size();
            //add a row for header
            totalCount += 1;
        }
        if (smsCursor != null && smsCursor.getCount() > 0) {
            totalCount += smsCursor.getCount();
            //add a row for header
            totalCount += 1;
        }
        if (ipMsgCursor != null && ipMsgCursor.getCount() > 0) {
            totalCount += ipMsgCursor.getCount();
            //add a row for header
            totalCount += 1;
        }
        if (hasReminders()) {
            totalCount += reminders.size();
            //add a row for header
            totalCount += 1;
        }
        if (hasNotes()) {
            totalCount += notes.size();
            //add a row for header
            totalCount += 1;
        }
        if (hasGroups()) {
            totalCount += groups.size();
            //add a row for header
            totalCount += 1;
        }

        return totalCount;
    }

    @Override
    public int getItemViewType(int selectedPosition) {
        return resolveViewType(selectedPosition);
    }

    /**
     * Each cast must match the holder type onCreateViewHolder creates for the same view type;
     * headers share HeaderViewHolder. An unknown view type is only logged.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 10: {
                bindContactsHeader((HeaderViewHolder) holder, position);
                break;
            }
            case 11: {
                bindContactRow((ContactItemViewHolder) holder, position);
                break;
            }
            case 20: {
                bindSmsHeader(((HeaderViewHolder) holder), position);
                break;
            }
            case 21: {
                bindSmsRow(((ContactViewHolder) holder), position);
                break;
            }
            case 30: {
                bindIpMsgHeader(((HeaderViewHolder) holder), position);
                break;
            }
            case 31: {
                bindIpMsgRow(((ContactViewHolder) holder), position);
                break;
            }
            case 40: {
                bindReminderHeader((HeaderViewHolder) holder);
                break;
            }
            case 41: {
                bindReminderRow((com.velsalin.rolo.ui.holders.ContactViewHolder) holder, position);
                break;
            }
            case 50: {
                bindNotesHeader((HeaderViewHolder) holder);
                break;
            }
            case 51: {
                bindNoteRow((com.velsalin.rolo.ui.holders.ContactViewHolder) holder, position, viewType);
                break;
            }
            case 60: {
                bindGroupsHeader((HeaderViewHolder) holder);
                break;
            }
            case 61: {
                bindGroupRow((GroupViewHolder) holder, position, viewType);
                break;
            }
            default: {
                Utilities.log(Log.WARN, "---> getItemViewType: unexpected value" + viewType);
                return;
            }
        }

    }

    /**
     * Handles card and avatar taps for contact, SMS and IP message rows, the views whose item-type
     * tag holds 11, 21 or 31. Views without that tag are ignored. When closeItemAt returns true,
     * the tap stops there.
     */
    @Override
    public void onClick(View view) {
        Object tempObj = view.getTag(R.id.tag_key_item_type);
        if (tempObj == null) {
            return;
        }

        int viewType = (int) tempObj;
        int rowAdapterPos = (int) view.getTag(R.id.tag_key_row_index);
        int dataIndex = (int) view.getTag(R.id.tag_key_data_index);

        if (closeItemAt(rowAdapterPos)) {
            return;
        }

        switch (viewType) {
            case 11: {
                handleContactRowClick(view, dataIndex, rowAdapterPos);
                break;
            }
            case 21: {
                handleSmsRowClick(view, dataIndex, rowAdapterPos);
                break;
            }
            case 31: {
                handleIpMsgRowClick(view, dataIndex, rowAdapterPos);
                break;
            }
        }
    }

    /**
     * Same dispatch as handleSmsRowClick over ipMsgRows: an avatar tap reports status only with a
     * contact, and a card tap opens the message with the current search text.
     */
    private void handleIpMsgRowClick(View view, int dataIndex, int rowAdapterPos) {
        if (getIpMsgRows() != null && getIpMsgRows().size() > 0
                && getIpMsgRows().size() > dataIndex) {
            MessageItem messageSummary = getIpMsgRows().get(dataIndex);
            ContactItem contact = messageSummary.getContact();
            if (view.getId() == R.id.profile_image_container) {
                if (contact != null) {
                    consumer.onContactStatus(messageSummary.getContact(), dataIndex);
                }
            } else if (view.getId() == R.id.card_view_layout) {
                consumer.onSearchResult(messageSummary, searchText);
            }
        } else {
            Utilities.log(Log.WARN, "IP Msg Search results cleared from list.");
        }
    }

    /**
     * All six headers share one layout. SMS and IP message rows share a layout and the SMS color
     * set, while reminder and note rows use the holder type from the ui.holders package. Layouts
     * are inflated with no parent. An unexpected view type returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;
        switch (viewType) {
            case 10:
            case 20:
            case 30:
            case 40:
            case 50:
            case 60: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_results_section_header, null);
                holder = new HeaderViewHolder(view);
                break;
            }
            case 11: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_results_row_content, null);
                holder = new ContactItemViewHolder(view, contactRowColors);
                break;
            }
            case 21:
            case 31: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_results_sms_row_content, null);
                holder = new ContactViewHolder(view, smsRowColors);
                break;
            }
            case 41: {
                // Inflate the layout
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.org_reminder_item, null);
                holder = new com.velsalin.rolo.ui.holders.ContactViewHolder(view, reminderRowColors);
                break;
            }
            case 51: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.org_notes_view, null);
                holder = new com.velsalin.rolo.ui.holders.ContactViewHolder(view, notesRowColors);
                break;
            }
            case 61: {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_results_group_row_content, null);
                holder = new GroupViewHolder(view, groupRowColors);
                break;
            }
            default: {
                Utilities.log(Log.WARN, "---> onCreateViewHolder: unexpected viewType " + viewType);
                return null;
            }
        }

        return holder;
    }

    /**
     * Removes this adapter as the click handler from visible cards and drops contactClickListener.
     * Contact cards are cleared only when there are matches, and SMS and IP message cards only
     * when smsRows has items.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (hasContacts()) {
            clearContactRowClicks(recyclerView);
        }
        if (hasSms()) {
            clearSmsRowClicks(recyclerView);
        }
        contactClickListener = null;
    }
}
