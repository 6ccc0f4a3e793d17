/*
 * Runs a combined contact and message search screen that is driven either by a dial keypad or by a
 * free-text toolbar, and isMenuSearch selects which one is active. Typed text from both fields
 * goes through this one TextWatcher into the shared static AdapterRoloAppSearch as its filter. In
 * text mode, typing also starts an asynchronous SMS or MMS provider query, a cached-message lookup
 * and a contact-group lookup. Background work runs in BackgroundTask with a numeric id, and
 * queryCallback passes every result to onResult, which switches on that id to store contacts,
 * index reminders and notes, or dispatch a loaded contact. A contact action first records a
 * SearchMode and loads the contact's details, then dials, shares or messages; each of these keeps
 * the bundle so the matching permission result can run the same action again.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.ConversationListener;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.model.PrioritizedText;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.SelectionState;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.sync.ContactGroup;
import com.velsalin.rolo.sync.GroupsHelper;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.dialogs.ChooserDialogHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.support.AdapterRoloAppSearch;
import com.velsalin.rolo.ui.support.DialpadAdapter;
import com.velsalin.rolo.ui.support.MessageItem;
import com.velsalin.rolo.ui.support.ResultListener;
import com.velsalin.rolo.ui.support.SearchNoteRemHelper;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.ui.support.SmsScanController;
import com.velsalin.rolo.ui.support.StatusListener;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.util.GroupMessageUtils;
import com.velsalin.rolo.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the TextWatcher for both edit texts, the click and long-click handler for the keypad and
 * toolbar buttons, and the listener for the adapter and contact-cache callbacks, so most entry
 * points first check isMenuSearch to decide which input they belong to.
 */
public class ActivityRoloSearch extends BaseActivity implements TextWatcher, View.OnClickListener,
        View.OnLongClickListener, LifecycleListener, ConversationListener, StatusListener {

    /**
     * The adapter instance
     */
    private static AdapterRoloAppSearch searchAdapter;
    /**
     * Clears the menu search text
     */
    RelativeLayout closeButton = null;
    /**
     * Leaves the search
     */
    RelativeLayout backButton = null;
    /**
     * True in text-toolbar mode, false in keypad mode. filterResults, the text watcher callbacks,
     * back handling and the scroll listener all branch on it. It is saved in onSaveInstanceState
     * and restored in onCreate, where the saved value takes precedence over the intent extra.
     */
    boolean isMenuSearch = false;
    /**
     * True while the keypad is shown
     */
    boolean keyboardVisible = false;
    /**
     * The edit text
     */
    EditText menuSearchEditText = null;
    /**
     * The contact chosen for messaging
     */
    private ContactItem selectedContact;
    /**
     * The background task last started by this activity
     */
    private BackgroundTask contactAsyncTask;
    /**
     * The decoration started to add divider to the recycler view items
     */
    private DividerDecoration dividerDecoration;
    /**
     * The action to perform once the contact details are loaded
     */
    private SearchMode searchMode;
    /**
     * Lets user choose a contact to send
     * {@link com.velsalin.rolo.model.ProfileBundle} card
     */
    private Intent sendContactIntent;
    /**
     * The Recycler view.
     */
    RecyclerView resultsRecycler;
    /**
     * The No result banner shown when no result is found for search
     */
    LinearLayout emptyResultBanner;
    /**
     * The edit text
     */
    EditText numberEditText;
    /**
     * The keypad adapter, also maps letters to keys
     */
    DialpadAdapter letterMapper;
    /**
     * The Search toolbar container
     */
    RelativeLayout searchToolbarContainer;
    /**
     * The keypad layout
     */
    ViewGroup keyboardLayout;
    /**
     * The backspace key of the keypad
     */
    LinearLayout backKey;
    /**
     * The call button
     */
    FloatingActionButton fab;
    /**
     * To close the menu search
     */
    FloatingActionButton fabDialer;
    /**
     * The key pad grid view
     */
    RecyclerView suggestionsRecycler;
    /**
     * The callback to be notified if the results are scrolled
     * resulting hiding of the keypad
     */
    RecyclerView.OnScrollListener scrollListener;
    /**
     * The listener which gets notified when a run search in background gets
     * completed
     */
    private ValueCallback queryCallback;
    /**
     * See {@link ResultCallback}
     */
    public ResultCallback reminderCallback = null;
    /**
     * Filled by onResult when a task reports with id 157.
     */
    public ArrayList<Section> contactNumbers = null;
    public String searchText = null;
    /**
     * The last contact bundle handed to an action, kept so onRequestPermissionsResult can repeat
     * that action after a permission grant.
     */
    private ProfileBundle selectedDetail;
    /**
     * The contact list from the most recent id 176 result; it is also passed to the adapter.
     */
    private ArrayList<ContactItem> cachedContacts = null;
    /**
     * First list of the id 180 result with scan-candidate items removed; loadPrimaryMatches
     * searches it for items whose count is 103.
     */
    private ArrayList<ConversationInfo> primaryResults = null;
    /**
     * Second list of the id 180 result; loadSecondaryMatches searches it for items whose count is
     * 102.
     */
    private ArrayList<ConversationInfo> secondaryResults = null;
    private DialogHelper2 reminderHelper = null;
    /**
     * The number chosen for messaging or dialing. showGroupResults reads it, and the id 158 branch
     * of onResult reads it to place a call in DIALER mode.
     */
    private String primaryNumber = null;
    /**
     * Reloads reminders and notes when the reminder manager reports a change
     */
    private ResultListener dataChangeListener = new ResultListener() {
        // Registered in onResume and removed in onPause, so changes are only applied while the
        // screen is in the foreground.
        @Override
        public void onResult(long threadId, String extra, int what) {
            // Only codes 10, 20, 30 and 60 cause a reload; every other code is ignored.
            if (what == 10 || what == 20 ||
                    what == 30 || what == 60) {
                // The reload is posted through runOnUiThread so that it runs on the main thread
                // whichever thread reports the change.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadResults();
                    }
                });
            }
        }
    };

    /**
     * Converts {@link MessageItem} to {@link MessageRecord}<br>
     * The phone number of the record is set to the thread id of the sms
     *
     * @param item the search object
     * @return {@link MessageRecord}
     */
    private MessageRecord toSmsLogData(MessageItem item) {

        // The record's phone number field holds the thread id as text, for example thread 57
        // becomes "57". Body and normalized address both receive the item's address, the message
        // id goes into the slot, and the rologram id goes into the tag.
        MessageRecord record = new MessageRecord();
        record.setGroup(item.isFlagged());
        record.setPhoneNumber(String.valueOf(item.getThreadId()));
        record.setBody(item.getAddress());
        record.setNormalizedAddress(item.getAddress());
        record.setSlot(item.getMessageId());
        record.setKind(item.getType());
        record.setTag(item.getRologramId());
        record.setDate(item.getDate());

        // Contact fields are copied only when the item carries a contact; otherwise the record
        // keeps its default key, title, photos and category.
        final ContactItem cacheData = item.getContact();
        //Set cache data copy to log data
        if (cacheData != null) {
            record.setKey(cacheData.getKey());
            record.setTitle(cacheData.getTitle());
            record.setThumbUrl(cacheData.getThumbUrl());
            record.setCategory(cacheData.getCategory());
            record.setPhotoUrl(cacheData.getPhotoUrl());
            record.setSelected(cacheData.isSelected());
        }
        // For a group item, the subject is built from the address list and the size is taken from
        // the SIM-slot field. launchSmsView stores the group size in that same field through
        // setSimSlot(log.getSize()), so the size comes back out here.
        if (item.isFlagged()) {
            final String address = item.getAddress();
            record.setGroup(true);
            record.setSubject(GroupMessageUtils.buildGroupTitle(address, 1));
            record.setSize(item.getSimSlot());
        }

        return record;
    }

    /**
     * Finds a conversation as {@link ConversationInfo} object in the conversation list
     * whose creation time matches the target
     *
     * @param target the id to find
     * @param list   the list of conversation objects to search
     * @return the matching conversation object, null otherwise
     */
    private ConversationInfo findItemById(String target, ArrayList<ConversationInfo> list) {
        // target must be a decimal long; a non-numeric id throws NumberFormatException before the
        // list is looked at. The ids come from the keys that SearchNoteRemHelper.searchNotes
        // returns.
        long id = Long.parseLong(target);

        if (list != null && list.size() > 0) {
            // Linear scan that returns the first conversation whose creation time equals the id;
            // any later duplicates are never reached.
            for (ConversationInfo info : list) {
                if (info.getCreatedAt() == id) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Initiated from dialer via a number like tel:xxx
     *
     * @param data the parsed data from the intent
     */
    private void handleDialerIntent(Uri data) {

        // Everything after the first colon, up to the next colon, becomes the dial text, so
        // "tel:5551234" puts "5551234" in the field with the caret at the end. A URI without a
        // colon makes splits[1] throw, and that exception is caught and only logged.
        try {
            Utilities.log(Log.WARN, "========= " + data);
            String[] splits = data.toString().split(":");
            numberEditText.setText(splits[1]);
            numberEditText.setSelection(numberEditText.getText().length());
        } catch (Exception ex) {
            Utilities.log(Log.WARN, "While calling from dialer " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Reached from the id 71 branch of onResult with the bundle loaded by startSearchFor.
     * searchMode is read at this moment, so the mode used is the one set by the most recent
     * startSearchFor call. Each branch checks its own permission and stores the bundle again for a
     * retry.
     */
    private void dispatchContact(ProfileBundle bundle) {

        selectedDetail = bundle;

        switch (searchMode) {
            case DIALER: {
                //Initiate a dialer action
                dialContact(bundle);
                break;
            }
            case CONTACT_SHARE: {
                sendContactCard(bundle);
                break;
            }
            case SMS: {
                sendSmsToContact(bundle);
                break;
            }

            default: {
                //Unhandled case
                break;
            }

        }
    }

    /**
     * Launches a view which shows all contacts in the group
     *
     * @param group   the group whose contacts are shown
     * @param numbers the list of all phone numbers of the group
     */
    private void openGroupContacts(ContactGroup group, ArrayList<String> numbers) {

        // Reached from onSmsSent once the background task has resolved at least one number for the
        // group.
        Utilities.log(Log.WARN, "handleGroupImageClick: launching group contacts view");
        final Intent intent = new Intent(this, ActivityShowGroupContacts.class);
        intent.putStringArrayListExtra("phone_numbers", numbers);
        intent.putExtra("group_title", group.title);
        startActivity(intent);
    }

    /**
     * Loads search results matching search text from contact groups<br>
     * sets result to {@link AdapterRoloAppSearch}
     *
     * @param s the search text
     */
    private void loadGroupResults(CharSequence s) {

        // The adapter is only updated when at least one group matches; with no match it is left as
        // is, and onTextChanged has already reset it before calling here.
        final ArrayList<ContactGroup> groups =
                GroupsHelper.getGroupsMatching(s.toString());
        if (groups != null && groups.size() > 0) {
            searchAdapter.setGroups(groups);
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes all items whose mark is a scan candidate
     */
    private void removeFilteredItems(ArrayList<ConversationInfo> items) {

        // Removes items in place through the iterator, which avoids a
        // ConcurrentModificationException and changes the caller's list itself; here that list is
        // primaryResults.
        if (items != null && items.size() > 0) {

            final Iterator<ConversationInfo> iterator = items.iterator();
            while (iterator.hasNext()) {
                final ConversationInfo info = iterator.next();
                if (SmsScanController.isScanCandidate(info.getMark())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Logs search matches
     *
     * @param map (HashMap(String id, Integer[] start,end) the matches map
     */
    private void logSearchMatches(HashMap<String, Integer[]> map) {

        // Each map value is read as a two-element array of start offset at index 0 and end offset
        // at index 1, so every value must have at least two entries.
        Utilities.log(Log.WARN, "---> (vtSearchResult) Total matches: " + map.size());
        Set<String> keys = map.keySet();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            final String id = iterator.next();
            final Integer[] matches = map.get(id);
            Utilities.log(Log.WARN, String.format(Locale.getDefault(),
                    "id[%s] matches, start[%d] end[%d]", id, matches[0], matches[1]));
        }
    }

    /**
     * Checks if a sms search is viable. If viable it initiates search<br>
     * If not viable, returns 20 so that cached ip messages are searched
     *
     * @param s the search query
     */
    private int chooseSearchMethod(CharSequence s) {

        // On KitKat the result is always 20, so only cached messages are searched. Otherwise 20 is
        // returned only when SMS search is marked unsearchable and MMS search is not viable. In
        // every other case the MMS provider search is used while isMmsSearchable holds, and plain
        // SMS search otherwise. The result is then 10 for a started query, or 30 from mmsSearch
        // when its earlier check failed; onTextChanged runs the cached lookup only on 20.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            //Limiting on Kitkat
            return 20;
        }
        if (!isSmsSearchable() && !MmsHelper.isSearchViable()) {
            return 20;
        } else {
            return isMmsSearchable() ? mmsSearch(s) : smsSearch(s);
        }
    }

    /**
     * Sends a sms to contact
     */
    private void sendSmsToContact(ProfileBundle bundle) {

        // If requestPermissions returns false the method stops here; case 134 in
        // onRequestPermissionsResult calls it again with selectedDetail once the permission is
        // granted.
        selectedDetail = bundle;
        if (!PermissionManager.getInstance().requestPermissions(this, 134)) {
            return;
        }
        final ArrayList<Section> entries = bundle.getEntries();
        primaryNumber = Utilities.getReceiverPhoneNumber(entries, false);
        // When no receiver number is found but entries exist, the user picks one. The pick loads
        // that number's details (id 158), stores it as primaryNumber and opens the chooser. With
        // no entries at all, the else branch opens the chooser with primaryNumber still null.
        if (primaryNumber == null && entries.size() > 0) {
            //No primary number
            Utilities.showRecipientDialog(ActivityRoloSearch.this,
                    entries, new Listeners.BindListener() {
                        @Override
                        public void onBind(Section pair) {
                            loadContactDetails(pair);
                            primaryNumber = pair.getIdentifier();
                            showGroupResults();
                        }
                    }, false);
        } else {
            showGroupResults();
        }
    }

    /**
     * Launches sms view if group message was clicked from search results
     *
     * @param data    the group
     * @param numbers the list of all phone numbers of the group
     */
    private void openGroupSmsThread(ContactGroup data, ArrayList<String> numbers) {

        // Reached from onSmsReceived once the group's numbers are resolved; the record built from
        // them stands in for a real conversation.
        Utilities.log(Log.WARN, "handleGroupRowClick: launching sms view");
        MessageRecord log = buildGroupSmsData(data, numbers);
        Intent intent = new Intent(this, ActivityMessageThread.class);
        intent.putExtra("sms_log_data", log);
        startActivity(intent);
    }

    /**
     * Launches sms view for a search item
     */
    private void launchSmsView(final MessageItem item, final String termToHighlight) {

        // Items without an address are dropped here; onSearchResult resolves MMS addresses before
        // it calls this method.
        if (item.getAddress() == null) {
            return;
        }
        MmsHelper.logMms("search: launchSmsView: check if message belongs to group conv, thread_id="
                + item.getThreadId());

        // Task 379 is given the thread id as text and returns a MessageRecord or null for that
        // thread. When the record is a group, the group fields are written to a new MessageItem
        // built from item, so item itself is left unchanged.
        new BackgroundTask(this, new ValueCallback() {
            @Override
            public void onResult(Object obj, int id) {
                final MessageItem data = new MessageItem(item);

                final MessageRecord log = (MessageRecord) obj;
                if (log != null && log.isGroup()) {
                    Utilities.log(Log.WARN, "---> launchSmsView: detected grp conv, updating search object..");
                    data.setFlagged(true);
                    data.setAddress(log.getNormalizedAddress());
                    data.setSimSlot(log.getSize());
                }
                openMessageThread(data, termToHighlight);
            }
        }, String.valueOf(item.getThreadId()), 379)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Queries the SMS provider for bodies containing the text, for example "ab" becomes the
     * pattern "%ab%". The text is passed as a bound argument rather than joined into the SQL, but
     * % or _ in it still act as wildcards. The method returns 10 at once, and results arrive later
     * in SmsSearchHandler.
     */
    private int smsSearch(CharSequence s) {

        final Uri uri = Telephony.Sms.CONTENT_URI;
        String _s = s.toString();
        final String[] projection = null;
        final String selection = "body LIKE ? ";
        final String[] selectionArgs = {"%" + _s + "%"};
        // A new handler is made for each call, so every keystroke in text mode starts its own
        // query.
        SmsSearchHandler queryHandler = new SmsSearchHandler(this,
                ApplicationNekt.getAppContext().getContentResolver());
        queryHandler.startQuery(0, null, uri, projection,
                selection, selectionArgs, null);
        return 10;
    }

    /**
     * Constructs a Message log data dummy for a group, used to launch message thread
     * from the group message item in search results
     *
     * @param data    the group
     * @param numbers the list of phone numbers of the group
     * @return the derived message log data
     */
    private MessageRecord buildGroupSmsData(ContactGroup data, ArrayList<String> numbers) {

        // The record's size is the number count and its kind is fixed at 2222. The thread id comes
        // from SmsController for exactly these numbers. Body and address are the numbers joined by
        // spaces, so ["123", "456"] gives "123 456".
        final MessageRecord log = new MessageRecord();
        log.setGroup(true);
        log.setSubject(data.title);
        log.setSize(numbers.size());
        log.setKind(2222);
        long tid = SmsController.getInstance().createThreadId(numbers.toArray(new String[0]));
        log.setPhoneNumber(String.valueOf(tid));
        String contact = TextUtils.join(" ", numbers);
        log.setBody(contact);
        log.setNormalizedAddress(contact);

        return log;
    }

    /**
     * Launching ActivitySendContactInfoV2 activity for sending {@link ProfileBundle} card
     */
    private void sendContactCard(ProfileBundle bundle) {

        // Uses sendContactIntent without a null check; the "share" branch of onContactUpdated
        // builds that intent before it sets CONTACT_SHARE mode. A denied request stops here, and
        // case 133 repeats the call after a grant.
        selectedDetail = bundle;
        if (!PermissionManager.getInstance().requestPermissions(
                ActivityRoloSearch.this, 133)) {
            return;
        }
        sendContactIntent.putExtra("rologram_origin_contact_detail", bundle);
        startActivity(sendContactIntent);
    }

    /**
     * Open a message thread for the message selected from the sms search list
     *
     * @param item the search object/result
     * @param t    the query term to highlight in the message
     */
    private void openMessageThread(MessageItem item, String t) {

        // Two analytics events are sent before the launch. The record, the term to highlight and
        // the item's list position travel as extras.
        Intent intent = new Intent(this, ActivityMessageThread.class);
        AnalyticsTracker.getInstance().trackEvent("used_sms_search_result");
        AnalyticsTracker.getInstance().trackEvent("used_search_result_v2");
        intent.putExtra("sms_log_data", toSmsLogData(item));
        intent.putExtra("sms_searched_text", t);
        intent.putExtra("sms_log_data_postion", item.getPosition());
        startActivity(intent);
    }

    /**
     * Turns on and off input focus to {@link #menuSearchEditText}
     *
     * @param visible the state of edit text to be set
     */
    private void toggleSearchFocus(boolean visible) {

        // Making the field visible focuses it, clears its text and asks for the soft keyboard 200
        // ms later. Either way the window flags are cleared afterwards, which undoes the
        // FLAG_ALT_FOCUSABLE_IM that hideKeyboard sets, so the input method can attach to the
        // field again.
        if (visible) {
            menuSearchEditText.requestFocus();
            menuSearchEditText.setText("");
            menuSearchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(menuSearchEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Starts a search of the MMS/SMS provider for the given text;
     * results are loaded to {@link #searchAdapter} by {@link MmsSearchHandler}
     *
     * @param s the search text
     * @return 10 if a search was started, 30 if the search is not viable
     */
    private int mmsSearch(CharSequence s) {

        // After a recorded failed check, 30 is returned and no query is made. Before any check,
        // the query still runs, and MmsSearchHandler performs the check on the first result that
        // has rows.
        if (MmsHelper.isSearchViabilityChecked()) {
            if (!MmsHelper.isSearchViable()) {
                return 30;
            }
        } else {
            MmsHelper.logMms("ActivityRoloSearch: performing mms search viability check");
        }
        // The text is passed as the pattern query parameter of the search URI, for example "hi"
        // gives SEARCH_URI?pattern=hi, and it is also passed as the cookie.
        final Uri uri = Telephony.MmsSms.SEARCH_URI;
        final Uri.Builder uriBuilder = uri.buildUpon();
        String _s = s.toString();
        final Uri baseUri = uriBuilder.appendQueryParameter("pattern", _s).build();

        final String[] projection = null;
        final String selection = null;
        final String[] selectionArgs = null;
        MmsSearchHandler queryHandler = new MmsSearchHandler(this,
                ApplicationNekt.getAppContext().getContentResolver());
        queryHandler.startQuery(0, _s, baseUri, projection,
                selection, selectionArgs, null);
        return 10;
    }

    /**
     * Initiates a dialer call for a contact selected from the search results.
     * If the contact has no primary number, lets the user choose one
     */
    private void dialContact(ProfileBundle bundle) {

        // A denied request stops here, and case 121 repeats the call with selectedDetail after a
        // grant.
        selectedDetail = bundle;
        if (!PermissionManager.getInstance().requestPermissions(
                ActivityRoloSearch.this, 121)) {
            return;
        }
        String number = Utilities.getPrimaryNumber(bundle.getEntries());
        // With no entries a toast is shown. With entries but no primary number the user picks one,
        // and the pick's id 158 load places the call, because searchMode is still DIALER when
        // onResult handles it. A primary number goes straight to SIM selection with no completion
        // listener.
        if (number == null) {
            Utilities.log(Log.WARN, "---> contact doesn't have a primary phone Number");
            if (bundle.getEntries().isEmpty()) {
                Utilities.showToast(ActivityRoloSearch.this,
                        getString(R.string.phone_number_not_available));
            } else {
                Utilities.showRecipientDialog(ActivityRoloSearch.this,
                        bundle.getEntries(), new Listeners.BindListener() {
                            @Override
                            public void onBind(Section pair) {
                                primaryNumber = pair.getIdentifier();
                                loadContactDetails(pair);
                            }
                        }, true);
            }
        } else {
            Utilities.showSimSelectionForCall(ActivityRoloSearch.this,
                    number, (FileOperationListener) null);
        }
    }

    /**
     * Triggered when search menu item is clicked
     *
     * @param set to display search layout layout
     */
    private void setMenuSearchMode(boolean set) {

        // isMenuSearch is set first, so the setText calls below are handled by onTextChanged and
        // afterTextChanged in the new mode. For example, copying the keypad text into the toolbar
        // field immediately runs a text search.
        isMenuSearch = set;
        if (isMenuSearch) {
            searchToolbarContainer.setVisibility(View.VISIBLE);
            // Passing false only clears the window input flags; the text already in the toolbar
            // field is kept.
            toggleSearchFocus(false);
            hideKeypad();
            String s = numberEditText.getText().toString();
            menuSearchEditText.setText(s);
            if (!Utilities.isEmpty2(s)) {
                menuSearchEditText.setSelection(s.length());
            }
            fabDialer.setVisibility(View.VISIBLE);
        } else {
            hideKeyboard();
            searchToolbarContainer.setVisibility(View.GONE);
            showKeypad();
            fabDialer.setVisibility(View.GONE);
            String s = menuSearchEditText.getText().toString();
            // Leaving text mode copies the text back to the keypad field only when the adapter
            // reports it as not searchable; searchable text leaves the keypad field empty.
            if (!searchAdapter.isSearchable(s)) {
                numberEditText.setText(s);
                if (!Utilities.isEmpty2(s)) {
                    numberEditText.setSelection(numberEditText.getText().length());
                }
            } else {
                numberEditText.setText("");
            }
        }
        searchAdapter.setLoadingFlag(isMenuSearch);
    }

    /**
     * Null-safe, so callers can pass a cursor straight from a provider query.
     */
    private static boolean hasRows(final Cursor cursor) {
        return (cursor != null && cursor.getCount() > 0);
    }

    /**
     * Inserts a char at the dials edit text position
     *
     * @param s text to insert
     */
    private void insertText(String s) {

        // With no selection the text is inserted at the caret, and for "+" the caret is also set
        // one past the old position. With a selection the range is replaced and the caret goes one
        // past textBefore, which is right after s only when s is one character. For example,
        // "12345" with "23" selected and s = "9" gives "1945" with the caret at 2.
        int start = numberEditText.getSelectionStart();
        int end = numberEditText.getSelectionEnd();

        if (start == end) {
            numberEditText.getText().insert(start, s);
            if (s.equalsIgnoreCase("+")) {
                numberEditText.setSelection(end + 1);
            }
        } else {
            String currentText = numberEditText.getText().toString();
            String textBefore = currentText.substring(0, start);
            String textAfter = currentText.substring(end, currentText.length());
            numberEditText.setText(textBefore + s + textAfter);
            numberEditText.setSelection(textBefore.length() + 1);
        }
    }

    /**
     * Stored in preferences, so the flag survives restarts; isSmsSearchable reads it with a
     * default of true.
     */
    private static void saveSmsSearchable(boolean status) {
        AppPreferences.putBoolean("key_sms_searchable_status", status);
    }

    /**
     * Applies the same single-row parse test used for SMS to an MMS/SMS search cursor.
     */
    private static boolean checkSmsViability(final Cursor cursor) {

        return isSmsViable(cursor);
    }

    /**
     * Loads cached ip messages matching the search text to {@link #searchAdapter}
     *
     * @param s the search query
     */
    private static void refreshSearchCursor(String s) {

        // Null or empty text does nothing. An empty cursor is closed here, while a non-empty one
        // is handed to the adapter and not closed here.
        if (!Utilities.isEmpty2(s)) {
            s = s.trim();
            final Cursor cursor = LogsDatabase.getInstance().
                    queryByThreadAndStatus(s, 10);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    searchAdapter.setIpMsgCursor(cursor);
                    searchAdapter.notifyDataSetChanged();
                } else {
                    cursor.close();
                }
            }
        }
    }

    /**
     * The cursor must have at least one row, which both callers check with hasRows. From a fresh
     * cursor at position -1, moveToNext reaches row 0 for parsing and moveToPrevious goes back to
     * -1, so whoever uses the cursor next still starts before the first row.
     */
    private static boolean isSmsViable(Cursor cursor) {
        // Only the top record is checked;
        // if parsing the record fails - sms is not viable
        cursor.moveToNext();
        MessageItem item = new MessageItem(222, cursor);
        boolean status = item.isValid();
        cursor.moveToPrevious();
        return status;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the toolbar layout.
     */
    private void updateClearButton(String s) {
        if (Utilities.isEmpty2(s)) {
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Translates a string <b>s</b> to number
     *
     * @param s string may contain chars
     * @return the number has alphchars replaced with number
     */
    private String toDialNumber(String s) {

        // Digits and + # ( ) * are kept, ASCII letters are replaced by whatever key letterMapper
        // returns for them, and anything else, such as spaces, '.' or '-', is dropped. For
        // example, "(12) a.3" keeps "(12)", adds the key for a, drops the space and the dot, and
        // ends with "3".
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '0' && ch <= '9') {
                builder.append(ch);
            } else if (ch == '+' || ch == '#' || ch == '(' || ch == ')'
                    || ch == '*') {
                builder.append(ch);
            } else if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                builder.append(letterMapper.findKeyForLetter(ch));
            }
        }
        return builder.toString();
    }

    /**
     * Checks if string contains non-dialable chars
     *
     * @param s the string may contain characters
     * @return true if string contains non dial chars, false otherwise
     */
    private boolean hasNonDialChars(final String s) {

        // The allowed set is digits, parentheses, '.', '+', '#' and '*', and the whole string must
        // match. "+1(2)" gives false, "12a" gives true, and an empty string matches, so it gives
        // false.
        boolean status;
        Pattern p = Pattern.compile("[0-9()\\.+#*]*");
        final Matcher m = p.matcher(s);
        status = !m.matches();
        return status;
    }

    /**
     * Both soft keyboards are hidden after 200 ms. TYPE_NULL stops the keypad field from opening a
     * soft keyboard while it stays selectable, so input comes only from the on-screen keypad.
     * FLAG_ALT_FOCUSABLE_IM stays set until toggleSearchFocus clears it.
     */
    private void hideKeyboard() {

        menuSearchEditText.clearFocus();
        menuSearchEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(menuSearchEditText.getWindowToken(), 0);
            }
        }, 200);
        numberEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(numberEditText.getWindowToken(), 0);
            }
        }, 200);
        numberEditText.setInputType(InputType.TYPE_NULL);
        numberEditText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        numberEditText.setTextIsSelectable(true);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                , WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * The keypad is made visible before the animation starts so it can be seen growing.
     * keyboardVisible becomes true only in onAnimationEnd, so during the animation hideKeypad and
     * handleBackPress still see it as hidden.
     */
    private void showKeypad() {

        Animation grow = AnimationUtils.loadAnimation(ApplicationNekt.getAppContext(), R.anim.bottom_up);
        keyboardLayout.setVisibility(View.VISIBLE);
        grow.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                keyboardLayout.setVisibility(View.VISIBLE);
                keyboardVisible = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fabDialer.setVisibility(View.INVISIBLE);
        keyboardLayout.startAnimation(grow);
    }

    /**
     * Does nothing while keyboardVisible is false, including while the show animation is still
     * running. At the end of this animation the keypad becomes invisible and the dial FAB is
     * shown.
     */
    private void hideKeypad() {

        if (keyboardVisible) {
            Animation grow = AnimationUtils.loadAnimation(ApplicationNekt.getAppContext(), R.anim.bottom_up_rev);
            grow.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    keyboardLayout.setVisibility(View.INVISIBLE);
                    keyboardVisible = false;
                    fabDialer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            keyboardLayout.startAnimation(grow);
        }
    }

    /**
     * Loads the contacts in the background
     */
    private void loadContacts() {

        //Load contacts from db
        PrioritizedText prs = new PrioritizedText();
        // Replaces contactAsyncTask, which is the only task the pause and resume hooks flag. The
        // id 176 branch of onResult stores the returned contacts and refilters.
        contactAsyncTask = new BackgroundTask(this,
                queryCallback, prs, 176);
        contactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Initiates Dialer
     */
    private void handleFabClick() {

        // An empty keypad field starts the id 243 load, whose result is written into the field.
        // Otherwise the typed text is dialed after SIM selection, and the activity finishes once
        // that reports success.
        String s = numberEditText.getText().toString();
        if (Utilities.isEmpty2(s)) {
            loadSmsContacts();
        } else {
            Utilities.showSimSelectionForCall(ActivityRoloSearch.this, s, new FileOperationListener() {
                @Override
                public void onSuccess() {
                    ActivityRoloSearch.this.finish();
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * Shows the chooser for messaging the selected contact at the chosen number
     */
    private void showGroupResults() {

        // Uses selectedContact, which only the "message" branch of onContactUpdated sets, together
        // with primaryNumber, which may still be null.
        ChooserDialogHelper helper = new ChooserDialogHelper(ActivityRoloSearch.this,
                selectedContact, primaryNumber);
        helper.showChooser(null);
    }

    /**
     * Loads sms contact info
     */
    private void loadSmsContacts() {

        // Id 243 is the branch of onResult that puts the returned number into the keypad field
        // with the caret at the end; a null result leaves the field unchanged.
        contactAsyncTask = new BackgroundTask(ApplicationNekt.getAppContext(), queryCallback, null, 243);
        contactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A caret at 0 with no selection does nothing. A caret removes the character before it, so
     * "12345" with the caret at 3 becomes "1245" with the caret at 2. A selection removes the
     * range, so "12345" with 1..3 selected becomes "145" with the caret at 1.
     */
    private void deleteChar() {

        int start = numberEditText.getSelectionStart();
        int end = numberEditText.getSelectionEnd();
        String currentText = numberEditText.getText().toString();
        if (start == end) {
            if (start == 0) {
                return;
            }
            currentText = numberEditText.getText().toString();
            String textBefore = currentText.substring(0, start - 1);
            String textAfter = currentText.substring(end, currentText.length());
            numberEditText.setText("" + textBefore + textAfter);
            numberEditText.setSelection(start - 1);

        } else {
            currentText = numberEditText.getText().toString();
            String textBefore = currentText.substring(0, start > 0 ? start : 0);
            String textAfter = currentText.substring(end, currentText.length());
            numberEditText.setText("" + textBefore + textAfter);
            numberEditText.setSelection(start);

        }
    }

    /**
     * Reloads reminders and notes in the background
     */
    private void reloadResults() {
        // The query item carries a null title, status 1 and count 163. The id 180 branch of
        // onResult splits the answer into reminder and note lists and then runs the match search.
        ConversationInfo item = new ConversationInfo();
        item.setTitle(null);
        item.setStatus(1);
        item.setCount(163);
        BackgroundTask handler = new BackgroundTask(ApplicationNekt.getAppContext(),
                queryCallback, item, 180);
        handler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true until the MMS viability check has been recorded, so the first text search goes
     * to the MMS provider, where MmsSearchHandler performs the check.
     */
    private boolean isMmsSearchable() {
        boolean status = true;
        if (MmsHelper.isSearchViabilityChecked()) {
            status = MmsHelper.isSearchViable();
        }
        return status;
    }

    /**
     * Once true, SmsSearchHandler no longer repeats the single-row viability test.
     */
    private static boolean isSmsViabilityChecked() {
        return AppPreferences.getBoolean2("key_sms_viability_check_status", false);
    }

    private static void markSmsViabilityChecked() {
        AppPreferences.putBoolean("key_sms_viability_check_status", true);
    }

    /**
     * Defaults to true, so SMS search counts as searchable until a check stores false.
     */
    private static boolean isSmsSearchable() {
        return AppPreferences.getBoolean2("key_sms_searchable_status", true);
    }

    //Filters the results with the text of the active edit text
    private void filterResults() {

        // The active field's text becomes the adapter's search text and its filter input, and the
        // clear button follows the same text.
        if (isMenuSearch) {
            searchAdapter.setSearchText(menuSearchEditText.getText().toString());
            updateClearButton(menuSearchEditText.getText().toString());
            searchAdapter.getFilter().filter(menuSearchEditText.getText());
        } else {
            searchAdapter.setSearchText(numberEditText.getText().toString());
            updateClearButton(numberEditText.getText().toString());
            searchAdapter.getFilter().filter(numberEditText.getText());
        }
    }

    /**
     * The keypad grid uses three columns served by letterMapper, which also sends key presses back
     * through onStatus. Both edit texts share this activity as their watcher, so the watcher
     * callbacks decide by isMenuSearch which field they serve.
     */
    public void setupViews() {

        searchAdapter.resetAll();
        searchAdapter.notifyDataSetChanged();
        searchAdapter.setConsumer(this);
        suggestionsRecycler = (RecyclerView) findViewById(R.id.recyclerGridview);
        suggestionsRecycler.setLayoutManager(new GridLayoutManager(ApplicationNekt.getAppContext(), 3));
        suggestionsRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        letterMapper.setListener(this);
        suggestionsRecycler.setAdapter(letterMapper);
        suggestionsRecycler.setItemViewCacheSize(0);
        backKey.setOnClickListener(this);
        backKey.setLongClickable(true);
        backKey.setOnLongClickListener(this);
        fab.setOnClickListener(this);
        fabDialer.setOnClickListener(this);
        numberEditText.addTextChangedListener(this);
        menuSearchEditText.addTextChangedListener(this);
        // Any scroll-state change closes open swipes. With an empty field the activity finishes.
        // In text mode otherwise only the soft keyboard is hidden, and in keypad mode otherwise
        // the screen switches to text mode.
        scrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                searchAdapter.resetSwipe(false);
                if (isMenuSearch) {
                    if (menuSearchEditText.getText().toString().isEmpty()) {
                        finish();
                    } else {
                        InputMethodManager imm =
                                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(menuSearchEditText.getWindowToken(), 0);
                    }
                } else {
                    if (numberEditText.getText().toString().isEmpty()) {
                        finish();
                    } else {
                        setMenuSearchMode(true);
                    }
                }
            }

        };
        resultsRecycler.addOnScrollListener(scrollListener);
        // Text mode focuses and clears the toolbar field. Keypad mode suppresses the soft keyboard
        // and animates the keypad in.
        if (isMenuSearch) {
            searchToolbarContainer.setVisibility(View.VISIBLE);
            toggleSearchFocus(true);
            fabDialer.setVisibility(View.INVISIBLE);
        } else {
            hideKeyboard();
            showKeypad();
            fabDialer.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onCountChanged(int position) {

        // The item at position in the adapter's contact results must be a MessageSummary, because
        // it is cast directly; a null contact is only logged.
        if (isMenuSearch) {
            AnalyticsTracker.getInstance().trackEvent("used_search_result");
        } else {
            AnalyticsTracker.getInstance().trackEvent("search_from_number_pad");
        }
        AnalyticsTracker.getInstance().trackEvent("used_search_result_v2");
        final MessageSummary key = (MessageSummary) searchAdapter.getContactResults().get(position);
        final ContactItem cacheData = key.getMessage();
        if (cacheData != null) {
            startSearchFor(cacheData.getKey(), SearchMode.DIALER);
        } else {
            Utilities.log(Log.WARN, "---> rowClicked(): *** Unexpected *** cacheData null");
        }
    }

    /**
     * Loads the contact details for the chosen number in the background
     */
    public void loadContactDetails(Section section) {

        // Id 158 returns to onResult, which places a call when in DIALER mode with a chosen
        // number, and then reloads reminders and notes.
        contactAsyncTask = new BackgroundTask(ApplicationNekt.getAppContext(), queryCallback, section, 158);
        contactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onConversationAdded(MessageRecord data, String extra, int pos) {
        // Count 103 is the value loadPrimaryMatches requires before it lists an item as a
        // reminder. The record's normalized address is passed along to the dialog.
        final ConversationInfo item = new ConversationInfo();
        item.setCount(103);
        reminderHelper.showDialog(ActivityRoloSearch.this, item, data, reminderCallback,
                data.getNormalizedAddress());
    }

    /**
     * Opens the profile details of a contact selected from the results
     *
     * @param cd  the contact info
     * @param pos adapter position of the item within various lists
     */
    @Override
    public void onContactStatus(ContactItem cd, int pos) {

        // The same analytics pair used by the other result clicks is sent, and a null contact
        // stops after the analytics. The adapter position is passed on as text.
        if (isMenuSearch) {
            AnalyticsTracker.getInstance().trackEvent("used_search_result");
        } else {
            AnalyticsTracker.getInstance().trackEvent("search_from_number_pad");
        }
        AnalyticsTracker.getInstance().trackEvent("used_search_result_v2");
        if (cd != null) {
            Utilities.openProfileDetails(ActivityRoloSearch.this, cd, String.valueOf(pos));
        }
    }

    @Override
    public void onContactUpdated(ContactItem data, String type, int position) {
        // The action name picks the branch. "share" builds sendContactIntent before its load
        // starts, because sendContactCard needs it. "message" stores the contact for the chooser.
        // "reminder" and "notes" use counts 103 and 102, which the match loaders also filter on.
        // The adapter is refreshed after every branch, including unknown names.
        switch (type) {
            case "call": {
                AnalyticsTracker.getInstance().trackEvent("ezmenu_call");
                startSearchFor(data.getKey(), SearchMode.DIALER);
                break;
            }

            case "share": {
                sendContactIntent = new Intent(this, ActivitySendContactInfoV2.class);
                sendContactIntent.putExtra("rologram_view_type", 3);
                sendContactIntent.putExtra("rologram_initiated_cache_data", data);
                sendContactIntent.putExtra("rologram_initiated_from_ez_menu", true);
                startSearchFor(data.getKey(), SearchMode.CONTACT_SHARE);
                break;
            }
            case "message": {
                selectedContact = data;
                startSearchFor(data.getKey(), SearchMode.SMS);
                break;
            }
            case "reminder": {
                final ConversationInfo item = new ConversationInfo();
                item.setCount(103);
                reminderHelper.showDialog(ActivityRoloSearch.this, item, data, reminderCallback);
                break;
            }
            case "notes": {
                final ConversationInfo item = new ConversationInfo();
                item.setCount(102);
                Utilities.openNoteActivity(this, 203, item, data);
                break;
            }

            default: {
                break;
            }
        }
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSmsReceived(final ContactGroup data) {

        // Task 389 resolves the group's phone numbers; a null or empty list opens nothing.
        final BackgroundTask task = new BackgroundTask(this, new ValueCallback() {
            @Override
            public void onResult(Object result, int id) {
                final ArrayList<String> numbers = (ArrayList<String>) result;
                if (numbers != null && numbers.size() != 0) {
                    openGroupSmsThread(data, numbers);
                }
            }
        }, data, 389);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSearchResult(final MessageItem item, final String term) {

        // An item with an address goes straight to the SMS view. Otherwise task 373 receives
        // [thread id, message id] and returns an address string, which is set on a copy before
        // launchSmsView; if that string is null, launchSmsView drops the item.
        if (item.getAddress() != null) {    //Sms msg
            launchSmsView(item, term);
        } else {    //MMS
            final ArrayList<String> params = new ArrayList<>();
            params.add(String.valueOf(item.getThreadId()));
            params.add(String.valueOf(item.getMessageId()));
            final BackgroundTask task = new BackgroundTask(this, new ValueCallback() {
                @Override
                public void onResult(Object result, int id) {
                    MessageItem copy = new MessageItem(item);
                    copy.setAddress((String) result);
                    launchSmsView(copy, term);
                }
            }, params, 373);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Single dispatcher for every BackgroundTask and reminder result, chosen by the id the work
     * was started with. Any id not listed, including ones coming from the reminder dialog, falls
     * to the default branch and reloads reminders and notes.
     */
    public void onResult(Object obj, int calledFor) {
        switch (calledFor) {
            case 243: {
                if (obj != null) {
                    String number = (String) obj;
                    numberEditText.setText(number);
                    numberEditText.setSelection(numberEditText.getText().length());
                }
                break;
            }
            case 180: {
                if (obj != null) {
                    // The result must be an array of exactly two entries, each a list whose first
                    // inner list is used. When an entry is missing or not a list, the matching
                    // field keeps its previous value and is not added to data.
                    Object items[] = (Object[]) obj;
                    if (items.length == 2) {
                        ArrayList<ConversationInfo> data = new ArrayList<>();
                        if (items[0] != null && items[0] instanceof ArrayList) {
                            ArrayList<ArrayList<ConversationInfo>> idata = (ArrayList<ArrayList<ConversationInfo>>) items[0];
                            primaryResults = idata.get(0);
                            removeFilteredItems(primaryResults);
                            data.addAll(primaryResults);
                        }
                        if (items[1] != null && items[1] instanceof ArrayList) {
                            ArrayList<ArrayList<ConversationInfo>> idata = (ArrayList<ArrayList<ConversationInfo>>) items[1];
                            secondaryResults = idata.get(0);
                            data.addAll(secondaryResults);
                        }
                        //Index the notes with indexer before displaying results
                        SearchNoteRemHelper.indexNotes(data);
                        loadPrimaryMatches();
                    }
                }
                break;
            }
            case 176: {
                if (obj != null) {
                    // The contacts are the first element of the result array; filtering afterwards
                    // applies whatever text is already typed.
                    cachedContacts = (ArrayList<ContactItem>) ((Object[]) obj)[0];
                    searchAdapter.setContacts(cachedContacts);
                    filterResults();
                }
                break;
            }
            case 157: {
                contactNumbers = (ArrayList<Section>) obj;
                break;
            }
            case 158: {
                // A call is placed only in DIALER mode with a chosen number; reminders and notes
                // are reloaded in every case.
                if (searchMode == SearchMode.DIALER && primaryNumber != null) {
                    Utilities.showSimSelectionForCall(ActivityRoloSearch.this,
                            primaryNumber, (FileOperationListener) null);
                }
                reloadResults();
                break;
            }
            case -1: {
                // Clears the adapter's busy flag so the adapter can start a new reminder action,
                // then reloads.
                if (searchAdapter != null) {
                    Utilities.log(Log.WARN, "Reminder manipulation call back received.... ");
                    searchAdapter.actionInProgress = false;
                    reloadResults();
                    searchAdapter.notifyDataSetChanged();
                } else {
                    reloadResults();
                }
                break;
            }
            case 71: {
                if (obj != null) {
                    dispatchContact((ProfileBundle) obj);
                }
                break;
            }
            default: {
                reloadResults();
                break;
            }
        }
    }

    /**
     * Errors reported through this callback are ignored.
     */
    @Override
    public void onError(String err) {
    }

    /**
     * Store the mode and loads the contact details
     *
     * @param number the key of the selected contact
     * @param mode   the action to perform once loaded
     */
    public void startSearchFor(String number, SearchMode mode) {
        // searchMode is stored before the task starts; dispatchContact reads it only when the id
        // 71 result arrives, so a second call made before then changes the mode used for the first
        // result.
        searchMode = mode;
        //Invokes onResult on another thread
        contactAsyncTask = new BackgroundTask(ActivityRoloSearch.this, queryCallback, number, 71);
        contactAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the empty-result banner or the results
     *
     * @param status true to show the empty-result banner, call back from {@link AdapterRoloAppSearch}
     */
    public void setResultsVisible(boolean status) {
        // Exactly one of the banner and the result list is visible at any time; the adapter's
        // toggle listener drives this.
        if (status) {
            emptyResultBanner.setVisibility(View.VISIBLE);
            resultsRecycler.setVisibility(View.GONE);
        } else {
            emptyResultBanner.setVisibility(View.GONE);
            resultsRecycler.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only keypad mode does anything here; text mode is handled in onTextChanged. Text with
        // non-dial characters is rewritten, and that setText runs this method again with clean
        // text, which then filters. For example, "a1" becomes a's key plus "1" on the first pass
        // and is filtered on the second.
        if (!isMenuSearch) {
            //Translate search string to dial number
            String num = s.toString();
            if (hasNonDialChars(num)) {
                num = toDialNumber(num);
                numberEditText.setText(num);
                numberEditText.setSelection(numberEditText.getText().length());
            } else {
                filterResults();
            }
        }
    }

    public void handleBackPress() {

        // Text mode always leaves with RESULT_CANCELED. In keypad mode, a visible keypad with text
        // switches to text mode instead of leaving; every other keypad case resets the adapter and
        // leaves.
        if (isMenuSearch) {
            searchAdapter.resetAll();
            searchAdapter.notifyDataSetChanged();
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(menuSearchEditText.getWindowToken(), 0);
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        } else {
            if (keyboardVisible) {
                if (!Utilities.isEmpty2(numberEditText.getText().toString())) {
                    setMenuSearchMode(true);
                } else {
                    searchAdapter.resetAll();
                    searchAdapter.notifyDataSetChanged();
                    setResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                }
            } else {
                searchAdapter.resetAll();
                searchAdapter.notifyDataSetChanged();
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }

        }
    }

    @Override
    public void onSmsSent(final ContactGroup data) {

        // Same group-number task as onSmsReceived, but this one opens the group's contact list
        // instead of its message thread.
        final BackgroundTask task = new BackgroundTask(this, new ValueCallback() {
            @Override
            public void onResult(Object result, int id) {
                final ArrayList<String> numbers = (ArrayList<String>) result;
                if (numbers != null && numbers.size() != 0) {
                    openGroupContacts(data, numbers);
                }
            }
        }, data, 389);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAddressChanged(final String address) {

        // After a successful SIM selection the activity finishes only in keypad mode; text mode
        // stays open.
        if (isMenuSearch) {
            AnalyticsTracker.getInstance().trackEvent("used_search_result");
        } else {
            AnalyticsTracker.getInstance().trackEvent("search_from_number_pad");
        }
        AnalyticsTracker.getInstance().trackEvent("used_search_result_v2");
        Utilities.showSimSelectionForCall(ActivityRoloSearch.this, address, new FileOperationListener() {
            @Override
            public void onSuccess() {
                if (!isMenuSearch) {
                    ActivityRoloSearch.this.finish();
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onStatus(String status) {
        // Each key press from the keypad adapter arrives as text and is inserted at the caret of
        // the keypad field.
        insertText(status);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void onStart2() {
        // loadContacts is posted through runOnUiThread, so its task is started on the main thread
        // whichever thread calls this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadContacts();
            }
        });
    }

    @Override
    public void onStop2() {

    }

    @Override
    public void onComplete() {

    }

    /**
     * Loads/Detects search results available to search text from {@link #secondaryResults}
     */
    public void loadSecondaryMatches() {

        // An empty search text returns early and leaves the current notes in place. Otherwise
        // every note match whose id names an item in secondaryResults with count 102 becomes a
        // model holding the item and its offsets. setNotes then runs even with no models, which
        // replaces earlier notes. For example, matches {"42": [3, 7]} and a count-102 item created
        // at 42 give one model with ids [3, 7].
        if (searchAdapter == null || secondaryResults == null) {
            return;
        }
        final String text = searchAdapter.getSearchText();
        if (Utilities.isEmpty2(text)) {
            return;
        }

        final HashMap<String, Integer[]> matches = SearchNoteRemHelper.searchNotes(text);
        if (matches != null && matches.size() > 0) {
            logSearchMatches(matches);
        }
        final ArrayList<SelectionState> models = new ArrayList<>();
        //Load search results
        if (matches != null && matches.size() > 0) {
            final Set<String> keys = matches.keySet();
            for (String id : keys) {
                final ConversationInfo item = findItemById(id, secondaryResults);
                if (item != null && item.getCount() == 102) {
                    SelectionState model = new SelectionState();
                    model.setConversation(item);
                    model.setIds(new ArrayList<Integer>(Arrays.asList(matches.get(id))));
                    models.add(model);
                }
            }
        }
        searchAdapter.setNotes(models);
    }

    /**
     * Loads/Detects search results available to search text from {@link #primaryResults}
     */
    public void loadPrimaryMatches() {

        // Works like loadSecondaryMatches but keeps count-103 items from primaryResults as
        // reminders, and then runs the note search. The early returns therefore skip notes as
        // well.
        if (searchAdapter == null || primaryResults == null) {
            return;
        }
        final String text = searchAdapter.getSearchText();
        if (Utilities.isEmpty2(text)) {
            return;
        }

        final HashMap<String, Integer[]> matches = SearchNoteRemHelper.searchNotes(text);
        if (matches != null && matches.size() > 0) {
            logSearchMatches(matches);
        }

        final ArrayList<SelectionState> models = new ArrayList<>();
        //Load search results
        if (matches != null && matches.size() > 0) {
            final Set<String> keys = matches.keySet();
            for (String id : keys) {
                final ConversationInfo item = findItemById(id, primaryResults);
                if (item != null && item.getCount() == 103) {
                    SelectionState model = new SelectionState();
                    model.setConversation(item);
                    model.setIds(new ArrayList<Integer>(Arrays.asList(matches.get(id))));
                    models.add(model);
                }
            }
        }
        searchAdapter.setReminders(models);
        loadSecondaryMatches();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {

        // Only request 251 is handled. The busy flag is cleared whatever the result, but a reload
        // happens only on RESULT_OK.
        if (reqCode == 251 && searchAdapter != null) {
            searchAdapter.actionInProgress = false;
            if (resCode == Activity.RESULT_OK) {
                reloadResults();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key and the toolbar back button both go through handleBackPress.
        handleBackPress();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                handleBackPress();
                break;

            case R.id.back_key:
                deleteChar();
                break;

            case R.id.close_button:
                menuSearchEditText.setText("");
                break;

            case R.id.fab_dialer:
                setMenuSearchMode(false);
                break;

            // Without the permission nothing happens now; case 111 runs handleFabClick after a
            // grant.
            case R.id.fab:
                if (PermissionManager.getInstance().requestPermissions
                        (this, 111)) {
                handleFabClick();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so any theme it applies is in place when
        // the layout is inflated.
        ThemeHelper.applyActivityTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rolo_search_layout);
        resultsRecycler = (RecyclerView) findViewById(R.id.resultsRecyclerView);
        emptyResultBanner = (LinearLayout) findViewById(R.id.empty_result_banner_view);
        TextView emptyResultBanner1 = (TextView) findViewById(R.id.empty_result_banner_body1);
        TextView emptyResultBanner2 = (TextView) findViewById(R.id.empty_result_banner_body2);
        emptyResultBanner1.setTextColor(ThemeColorResolver.getInstance()
                .resolveColor("roloPrimaryTextColor", getTheme()));
        emptyResultBanner2.setTextColor(ThemeColorResolver.getInstance()
                .resolveColor("roloSecondaryTextColor", getTheme()));
        ImageView emptyResultBannerIcon = (ImageView) findViewById(R.id.empty_result_banner_image);
        int iconId = ThemeIconResources.getInstance().getIconIds(70)[0];
        emptyResultBannerIcon.setImageResource(iconId);
        searchToolbarContainer = (RelativeLayout) findViewById(R.id.search_toolbar_container);
        keyboardLayout = (ViewGroup) findViewById(R.id.keyboard_layout);
        menuSearchEditText = (EditText) findViewById(R.id.menu_search);
        numberEditText = (EditText) findViewById(R.id.number_edit_text);
        closeButton = (RelativeLayout) findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        backButton = (RelativeLayout) findViewById(R.id.back_button);
        backButton.setOnClickListener(this);
        backKey = (LinearLayout) findViewById(R.id.back_key);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fabDialer = (FloatingActionButton) findViewById(R.id.fab_dialer);
        // A new adapter is created on every onCreate and replaces the static one; its toggle
        // callback switches between the empty banner and the list.
        searchAdapter = new AdapterRoloAppSearch(this, null,
                new ArrayList<>(0), null, new Listeners.ToggleListener() {
            @Override
            public void onToggle(boolean showBanner) {
                setResultsVisible(showBanner);
            }
        });
        resultsRecycler.setLayoutManager(new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false));
        resultsRecycler.setAdapter(searchAdapter);
        letterMapper = new DialpadAdapter();

        findViewById(R.id.top_shadow).setBackground(
                ThemeHelper.getShadowDrawable(this, false));

        findViewById(R.id.shadow).setBackground(
                ThemeHelper.getShadowDrawable(this, true));

        int[] icons = ThemeIconResources.getInstance().getIconIds
                (21);
        ((ImageView) findViewById(R.id.search_back_icon)).setImageResource(icons[0]);
        ((ImageView) findViewById(R.id.search_close_icon)).setImageResource(icons[1]);
        ((ImageView) findViewById(R.id.back_space)).setImageResource(icons[2]);
        findViewById(R.id.container).setBackgroundColor(ThemeColorResolver.getInstance()
                .resolveColor("dialer_bg_color", getTheme()));
        // Must exist before setupViews and onResume, because every BackgroundTask started by this
        // activity reports through it.
        queryCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int id) {
                ActivityRoloSearch.this.onResult(result, id);
            }
        };
        dividerDecoration = new DividerDecoration(this);
        resultsRecycler.addItemDecoration(dividerDecoration);

        // The dial URI is applied before setupViews adds the text watchers, so that setText
        // neither filters nor converts; onResume filters the text later.
        Intent intent = getIntent();
        Uri dialData = intent.getData();    //Process dialer intent
        if (dialData != null) {
            handleDialerIntent(dialData);
        }

        menuSearchEditText.setHint(Utilities.getHtmlString(R.string.contact_search_placeholder));
        // The intent extra chooses the starting mode, and a saved state replaces it after
        // recreation.
        isMenuSearch = intent.getBooleanExtra(Constants2.isFromSearchKey,
                false);
        //Restore search activity state
        if (savedInstanceState != null) {
            isMenuSearch = savedInstanceState.getBoolean(Constants2.isFromSearchKey);
        }
        searchAdapter.setLoadingFlag(isMenuSearch);
        reminderHelper = new DialogHelper2();
        reminderHelper.setCancelable(true);
        reminderCallback = new ResultCallback() {
            @Override
            public void onResult(Object data, int id) {
                ActivityRoloSearch.this.onResult(data, id);
            }
        };
        // Runs last because it needs the views, both adapters and the final isMenuSearch value.
        setupViews();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The decoration and scroll listener are removed because they were attached to this
        // activity's RecyclerView in onCreate and setupViews.
        resultsRecycler.removeItemDecoration(dividerDecoration);
        if (resultsRecycler != null && scrollListener != null) {
            resultsRecycler.removeOnScrollListener(scrollListener);
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // A long press on backspace clears the whole keypad field; returning true consumes it,
        // while other views return false.
        switch (v.getId()) {
            case R.id.back_key: {
                numberEditText.setText("");
                break;
            }
            default: {
                return false;
            }

        }
        return true;
    }

    @Override
    public void onPause() {

        // Only the task last stored in contactAsyncTask is flagged; tasks kept in local variables
        // keep running. onPostResume clears the flag again, so a task that outlives the pause can
        // still deliver its result.
        super.onPause();
        ContactCache.getInstance().removeListener(this);
        searchAdapter.resetSwipe(false);
        if (contactAsyncTask != null) {     //Notify handler to cancel operations
            contactAsyncTask.cancelled = true;
        }
        //Stop listening for reminder changes
        ReminderManager.getInstance().removeListener(dataChangeListener);
    }

    @Override
    protected void onPostResume() {

        super.onPostResume();
        // Runs after every resume, which lets the last task report again after a pause.
        if (contactAsyncTask != null) {
            contactAsyncTask.cancelled = false;
        } else {
            Utilities.log(Log.WARN, "@ActivityRoloSearch - contactAsyncTask is null");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Each code repeats the action that asked for it, with the stored bundle where needed: 133
        // sharing, 134 messaging, 121 dialing and 111 the FAB. An empty or denied result does
        // nothing, and other codes go to the superclass.
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, this);
        switch (requestCode) {
            case 133: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    sendContactCard(selectedDetail);
                }
                break;
            }
            case 134: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    sendSmsToContact(selectedDetail);
                }
                break;
            }
            case 121: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    dialContact(selectedDetail);
                }
                break;
            }

            case 111: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    handleFabClick();
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onResume() {

        // If the contact cache is already loaded, the existing adapter contacts are refiltered;
        // otherwise they are loaded. Reminders and notes are reloaded on every resume.
        super.onResume();
        ContactCache.getInstance().addListener(this);

        searchAdapter.resetSwipe(false);
        if (ContactCache.getInstance().isDbLoaded()) {
            filterResults();
        } else {
            loadContacts();
        }
        reloadResults();
        //Listen to reminder changes
        ReminderManager.getInstance().addListener(dataChangeListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // onCreate reads this key back, and it takes precedence over the intent extra.
        outState.putBoolean(Constants2.isFromSearchKey, isMenuSearch);
    }

    @Override
    protected void onStart() {

        super.onStart();
    }

    /**
     * Runs for both fields and always resets the adapter first, even in keypad mode, where
     * afterTextChanged then filters.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        searchAdapter.resetAll();
        if (isMenuSearch) {
            // In text mode the text is regex-escaped before it is used as search text, filter,
            // provider query and group lookup. Cached messages are searched here only when
            // chooseSearchMethod returns 20; when a provider query was started, its handler
            // searches them after completion.
            CharSequence escaped = Utilities.escapeRegexChars(s);
            if (escaped != null && escaped.length() > 0) {
                searchAdapter.setSearchText(escaped.toString());
                updateClearButton(escaped.toString());
                searchAdapter.getFilter().filter(escaped);
                String str = escaped.toString();
                if (!Utilities.isEmpty2(str) && chooseSearchMethod(str) == 20) {
                    refreshSearchCursor(escaped.toString());
                }
                loadGroupResults(escaped);
            } else {
                // Empty text clears the search text, the filter, the reminders and the groups in
                // one step.
                searchAdapter.setSearchText("");
                updateClearButton("");
                searchAdapter.getFilter().filter("");
                searchAdapter.setReminders((ArrayList<SelectionState>) null);
                searchAdapter.setGroups(null);
            }
        }
    }

    /**
     * Chooses what dispatchContact does with a loaded contact.
     */
    public enum SearchMode {
        DIALER, CONTACT_SHARE, SMS
    }

    /**
     * Static so it holds no implicit reference to the activity; it updates the static adapter
     * directly. Its callback runs on the thread that created the handler, which here is the main
     * thread.
     */
    private static class SmsSearchHandler extends AsyncQueryHandler {
        // Make a weak ref so as to avoid memory leak
        private final WeakReference<ActivityRoloSearch> activityRef;

        public SmsSearchHandler(ActivityRoloSearch activity, ContentResolver cr) {
            super(cr);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // The flag is written as true on every completion. Only the first completion with
            // rows, before the check is recorded, replaces it with the single-row parse result and
            // marks the check done.
            saveSmsSearchable(true);
            if (!isSmsViabilityChecked() && hasRows(cursor)) {
                Utilities.log(Log.WARN, "---> Performing SMS search viability check");
                saveSmsSearchable(isSmsViable(cursor));
                Utilities.logLine("---> Sms Search " + (isSmsSearchable() ? "Viable" : "Not Viable"));
                markSmsViabilityChecked();
            }
            // When the flag is false the SMS cursor is not shown and only cached messages are
            // loaded. Otherwise the cursor goes to the adapter and cached messages are loaded as
            // well.
            if (!isSmsSearchable()) {
                AnalyticsTracker.getInstance().trackEvent("sms_search_disabled");
                Utilities.log(Log.WARN, "---> Preventing future SMS searches");
                refreshSearchCursor(searchAdapter.getSearchText());
            } else {
                searchAdapter.setSmsCursor(cursor);
                searchAdapter.notifyDataSetChanged();
                refreshSearchCursor(searchAdapter.getSearchText());
            }
        }
    }

    /**
     * Shares the viability state kept by MmsHelper, which mmsSearch and isMmsSearchable read
     * before querying.
     */
    private static class MmsSearchHandler extends AsyncQueryHandler {
        // Make a weak ref so as to avoid memory leak
        private final WeakReference<ActivityRoloSearch> activityRef;

        public MmsSearchHandler(ActivityRoloSearch activity, ContentResolver cr) {
            super(cr);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            // A null cursor shows nothing. The first completion with rows before a recorded check
            // is used only for the check: the result is stored, the check is marked and the cursor
            // is closed, so that query's matches are not shown. Every other completion, including
            // an unchecked one with no rows, passes the cursor to the adapter and loads cached
            // messages.
            if (activityRef == null) {
                MmsHelper.logMms("searchMmsSms: activity null?!");
                return;
            } else if (cursor == null) {
                MmsHelper.logMms("searchMmsSms: cursor null?!");
                return;
            } else if (!MmsHelper.isSearchViabilityChecked() && hasRows(cursor)) {
                MmsHelper.setSearchViable(checkSmsViability(cursor));
                MmsHelper.markSearchViabilityChecked();
                if (MmsHelper.isSearchViable()) {
                    MmsHelper.logMms("MmsSearch: viable");
                } else {
                    AnalyticsTracker.getInstance().trackEvent("MMS_search_disabled");
                    MmsHelper.logMms("MmsSearch: not viable");
                }
                cursor.close();
            } else {
                searchAdapter.setSmsCursor(cursor);
                searchAdapter.notifyDataSetChanged();
                refreshSearchCursor(searchAdapter.getSearchText());
            }
        }
    }
}
