/*
 * Shows the user's notes in a RecyclerView, optionally with one native ad placed among them, and
 * lets the user start a new note by picking a contact. Background work runs as BackgroundTask jobs
 * whose results all come back through taskCallback into onTaskResult, which dispatches on an
 * integer result code. The notes from the last load and the current ad (nativeAd, adPosition) are
 * shared state, so refreshAd can rebuild the adapter items without reloading. onViewCreated builds
 * the views, callbacks and adapter before the first refreshAd and loadNotes. Reloads also happen
 * on resume, when a picked note screen returns, and on reminder events received between onStart
 * and onStop.
 */
package com.velsalin.rolo.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.AdPlacement;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.activities.ActivityContactPicker;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.EndlessScrollListener;
import com.velsalin.rolo.ui.support.NoteListAdapter;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.support.ResultListener;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class NotesFragment extends ContactFragmentBase implements BackupObserver {

    private NoteListAdapter adapter = null;
    private int limit = 7;

    public ResultCallback eventListener = null;
    private ValueCallback taskCallback = null;

    private ContactItem contact = null;

    private String title = null;
    public String label = null;


    FloatingActionButton addButton = null;
    private String pendingText = null;
    private String pendingLabel = null;
    private ContactItem pickedContact = null;


    LinearLayout emptyMessageLayout = null;
    private boolean orgMode = false;

    //ad stuff
    AdHolder nativeAd = null;
    /**
     * Index of the ad inside the adapter items, or -1 when no ad is in the list; passed to
     * Utilities.refreshAdapter on each rebuild.
     */
    int adPosition = -1;

    /**
     * Last notes delivered by a load (result 250), kept so refreshAd can rebuild the item list
     * around a new or removed ad.
     */
    private ArrayList<ConversationInfo> notes = null;
    public ArrayList<Section> contacts = null;

    /**
     * Cleared to null in releaseAddButton, so after onDestroy the button no longer holds this
     * listener.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AnalyticsTracker.getInstance().trackEvent("notelist_add");
            openContactPicker();
        }
    };

    /**
     * Registered only between onStart and onStop. Event codes 10, 20, 30 and 60 trigger a reload
     * and all others are ignored. The reload is skipped when the fragment has no activity or it is
     * finishing, and it is posted to the UI thread because the adapter is touched.
     */
    private ResultListener dataChangeListener = new ResultListener() {
        @Override
        public void onResult(long conversationId, String message, int event) {
            if (event == 10 || event == 20 ||
                    event == 30 || event == 60) {
                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadNotes();
                        }
                    });
                }
            }
        }
    };

    LinearLayoutManager layoutManager;
    private DialogHelper2 itemHelper;
    private DividerDecoration separatorDecoration;
    private SpacingItemDecoration spacingDecoration;
    private RecyclerView recyclerView;

    private void setupHeader(View parent) {
        //determine title
        title = getString(R.string.notes_header);

        //add FAB click listener
        bindAddButton(parent);
    }

    /**
     * updateEmptyMessage itself sets the layout to GONE, so the visibility must be applied after
     * it or a visible empty view would be hidden again.
     */
    private void setEmptyVisible(boolean isVisible) {
        updateEmptyMessage();
        emptyMessageLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null rather than an empty list when there are no notes, and resets adPosition to -1.
     * Otherwise the ad goes at getItemPosition(100) if the list is long enough, else at the end.
     * Example: 10 notes and index 5 puts the ad at 5 and shifts notes 5..9 to 6..10; 3 notes and
     * index 5 appends the ad at 3, so adPosition is 3.
     */
    private ArrayList<Object> buildItemsWithAd(ArrayList<ConversationInfo> notes) {
        if (notes == null || notes.size() == 0) {
            adPosition = -1;
            return null;
        }
        ArrayList<Object> objects = new ArrayList<>();
        objects.addAll(notes);
        if (nativeAd != null) {
            int index = getItemPosition(100);
            if (objects.size() > index) {
                objects.add(index, nativeAd);
                adPosition = index;
            } else {
                adPosition = objects.size();
                objects.add(nativeAd);
            }
        }
        return objects;
    }

    /**
     * Hides the button and detaches its listener; does nothing if bindAddButton never ran.
     */
    private void releaseAddButton() {
        if (addButton != null) {
            addButton.setOnClickListener(null);
            addClickListener = null;
            addButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the fragment layout to contain fab_org_add_rem; the button is made visible and
     * wired to addClickListener.
     */
    private void bindAddButton(View parent) {
        addButton = (FloatingActionButton) parent.findViewById(R.id.fab_org_add_rem);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(addClickListener);
    }

    /**
     * Builds an empty ConversationInfo with count 102 and opens the note screen with request code
     * 201, which onActivityResult answers by reloading the list. A null contact, as when the
     * picker returns none, is ignored.
     */
    private void openNoteFor(ContactItem contact) {
        if (contact == null)
            return;

        ConversationInfo info = new ConversationInfo();
        info.setCount(102);
        Utilities.openNoteFragment(this, 201, info, contact);
    }

    /**
     * Request code 3 is matched in onActivityResult, where the picked contact is read from the
     * result.
     */
    private void openContactPicker() {
        startActivityForResult(new Intent(getActivity(), ActivityContactPicker.class), 3);
    }


    /**
     * The text depends on orgMode, which only a finished load sets, so setEmptyVisible calls this
     * again to refresh it. The image is the first id of themed icon set 44.
     */
    private void updateEmptyMessage() {
        ((TextView) emptyMessageLayout.findViewById(R.id.message)).setText(getEmptyText());
        ((ImageView) emptyMessageLayout.findViewById(R.id.empty_view_image)).setImageResource(ThemeIconResources.getInstance().getIconIds(44)[0]);
        emptyMessageLayout.setVisibility(View.GONE);

    }

    private String getEmptyText() {
        String orgText = ApplicationNekt.getAppContext().getString(R.string.org_notes_empty_view_text);
        // orgMode picks the organization text; otherwise the first-run notes message is used.
        return !orgMode ? ApplicationNekt.getAppContext().getString(R.string.notes_empty_message_first) : orgText;
    }

    /**
     * Decides whether the list should carry an ad and which one, rebuilding the adapter items only
     * when the ad is removed or replaced.
     */
    private void refreshAd() {
        boolean isPremium = PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium();
        AdHolder next = null;
        //if premium
        if (isPremium && nativeAd != null) {
            nativeAd = null;
            Utilities.log(5, "===================== USER PAID, clearing ad");
            adapter.setItems(buildItemsWithAd(notes));
            attachAdapter(adapter, true);
            return;
        }
        // Missing preference counts as enabled.
        if (!AppPreferences.getBoolean("KEY_AD_NOTE_ENABLED", true)) {
            return;
        }
        long now = System.currentTimeMillis();
        // KEY_AD_NOTE_AFTER holds a time in milliseconds; ads stay off while the current time is
        // before it.
        if (now < AppPreferences.getLong("KEY_AD_NOTE_AFTER")) {
            Utilities.log(5, "=========== Ad not enabled now " + now + " " + AppPreferences.getLong("KEY_AD_NOTE_AFTER"));
            return;
        }

        //if new ad for this list available
        if (nativeAd == null) {
            next = getItem(-1);
            //overwrite existing ad
        } else if (nativeAd.getPayload() != null && (nativeAd.getPayload() instanceof AdPlacement)) {
            next = getItem(-1);
            if (next != null && next.getPayload() instanceof AdPlacement) {
                next = resolveItem(nativeAd, -1);
            }
        } else if (nativeAd.getPayload() != null) { //for native app ad don't do any thing
            return;
        }
        //set the new item
        if (next != null) {
            // Payload hash codes decide sameness; an equal hash skips the rebuild.
            if (nativeAd != null && nativeAd.getPayload().hashCode() == next.getPayload().hashCode()) {
                Utilities.log(5, "Ignoring refresh, same ad");
                return;
            }

            nativeAd = next;
            adapter.setItems(buildItemsWithAd(notes));
            attachAdapter(adapter, true);
        }
    }

    /*Loads the notes in the background*/
    public void loadNotes() {
        // Open swipe rows are closed first so no row stays open over changed data. The query
        // (status 1, count 96) runs as job 250 on the thread pool, and its result reaches
        // onTaskResult case 250.
        adapter.closeAll();
        ConversationInfo cInfo = new ConversationInfo();
        cInfo.setTitle(null);
        cInfo.setStatus(1);
        cInfo.setCount(96);
        new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, cInfo, 250).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * isUpdate is true for ad changes and false for a fresh load of notes.
     */
    public void attachAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean isUpdate) {
        Utilities.refreshAdapter(adapter, isUpdate, adPosition);

    }


    /**
     * Runs job 158 for the chosen recipient; the result returns to onTaskResult under the same
     * code.
     */
    public void onContactAction(Section item) {
        new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, item, 158).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing once onDestroy has cleared taskCallback. Job 71 looks up the contact by key,
     * and case 71 handles the numbers it returns.
     */
    public void loadPhoneNumbers(ContactItem item) {
        if (taskCallback == null)
            return;
        new BackgroundTask(getActivity(), taskCallback, item.getKey(), 71).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Result code -1 clears the adapter's in-progress flag and reloads; it matches no case in the
     * switch below.
     */
    public void onTaskResult(final Object object, int resultCode) {
        if (resultCode == -1 && adapter != null) {
            adapter.actionInProgress = false;
            loadNotes();
            adapter.closeAll();
        }
        switch (resultCode) {
            case 90:
            case 91:
            case 93:
                // Codes 90, 91 and 93 carry a Boolean; a null object would fail on unboxing. On
                // success a Chrome sync starts and the list reloads.
                boolean isSucces = (boolean) object;
                if (isSucces) {
                    Utilities.startChromeSync();
                    loadNotes();
                }
                break;

            case 157:
                contacts = (ArrayList<com.velsalin.rolo.model.Section>) object;
                break;

            case 158:
                if (object != null) {
                    int phoneCount = (Integer) object;
                }
                break;

            case 71:
                if (object != null) {
                    // An empty or null entry list shows an info dialog instead of starting a call.
                    ProfileBundle bundle = (ProfileBundle) object;
                    if (bundle.getEntries() != null && bundle.getEntries().size() > 0) {
                        handleSelectedContacts(bundle.getEntries());
                    } else {
                        Utilities.showInfoDialog(ApplicationNekt.getAppContext(), getActivity(), "Alert", "This contact doesn't have Phone number.", "OK");
                    }

                }

                break;


            case 250: {
                if (object != null) {
                    // The result is a two-element list: index 0 holds the notes and index 1 the
                    // org-mode flag. orgMode is set before setEmptyVisible so the empty text
                    // matches the mode.
                    ArrayList and = (ArrayList) object;
                    notes = (ArrayList<ConversationInfo>) and.get(0);
                    adapter.setItems(buildItemsWithAd(notes));
                    attachAdapter(adapter, false);
                    orgMode = (boolean) and.get(1);
                    setEmptyVisible(notes.isEmpty());
                }

                break;
            }

        }
    }

    /**
     * While KEY_UPGRADE_DEFAULT_IN_PROGRESS is enabled, the first non-null number is called
     * directly. Otherwise the primary number is used, and only when none exists does a recipient
     * dialog appear, whose choice goes to onContactAction.
     */
    public void handleSelectedContacts(ArrayList<Section> recipients) {
        if (AppPreferences.isEnabled("KEY_UPGRADE_DEFAULT_IN_PROGRESS")) {
            String number = Utilities.getFirstNonNullNumber(recipients);
            if (number != null) {
                Utilities.showSimSelectionForCall(this.getActivity(), number, (FileOperationListener) null);
            }
        }else {
            String number = Utilities.getPrimaryNumber(recipients);
            if (number != null) {
                Utilities.showSimSelectionForCall(this.getActivity(), number, (FileOperationListener) null);
            } else {
                Utilities.showRecipientDialog(getActivity(), recipients, new Listeners.BindListener() {
                    @Override
                    public void onBind(Section item) {
                        onContactAction(item);
                    }
                }, true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // data is read without a null check, so a RESULT_OK from the picker must
                    // include an intent.
                    pickedContact = data.getParcelableExtra("contactObject");
                    openNoteFor(pickedContact);
                }
                break;
            case 201:
                // Returning from the note screen clears the adapter's busy flag and reloads,
                // picking up any note added or changed there.
                if (adapter != null) {
                    adapter.actionInProgress = false;
                    loadNotes();
                }
                break;
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout parameters are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.org_notes_fragment_layout, null);
        return view;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The current ad is handed back to the base class through addItem, so it is not lost with
        // this fragment.
        super.addItem(nativeAd);
        recyclerView.removeItemDecoration(spacingDecoration);
        recyclerView.removeItemDecoration(separatorDecoration);
        // Clearing taskCallback makes loadPhoneNumbers a no-op from here on; tasks already started
        // keep the reference they were given.
        taskCallback = null;
        eventListener = null;
        ReminderManager.getInstance().setCallback(null);
        releaseAddButton();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes any swiped row so none stays open while the fragment is hidden.
        adapter.resetSwipe(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, getActivity());
        switch (requestCode) {

            // Request 112 opens the adapter's default action once the first permission is granted;
            // other codes go to the base class.
            case 112: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (adapter != null) {
                        adapter.openDefaultAction();
                    }
                }
                break;
            }


            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        adapter.resetSwipe(false);
        // The hosting activity must provide a Toolbar with id toolbar, or this call fails.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitleTextColor(Utilities.getColor(R.color.white));
        toolbar.setTitle(title);
        // While an adapter action is running, the reload waits for that action's own completion
        // path (-1 result or request 201) rather than reloading here.
        if (!adapter.actionInProgress)
            loadNotes();
        refreshAd();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with removal in onStop, so reminder events reload the list only while the fragment
        // is started.
        ReminderManager.getInstance().addListener(dataChangeListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ReminderManager.getInstance().removeListener(dataChangeListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupHeader(view);

        // Both callbacks funnel into onTaskResult; they must exist before refreshAd and loadNotes
        // below start any job.
        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object object, int reason) {
                onTaskResult(object, reason);
            }
        };

        eventListener = new ResultCallback() {
            @Override
            public void onResult(Object object, int status) {
                onTaskResult(object, status);
            }
        };

        //handle empty view
        emptyMessageLayout = (LinearLayout) view.findViewById(R.id.empty_message_layout);
        updateEmptyMessage();

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(ApplicationNekt.getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        separatorDecoration = new DividerDecoration(getActivity());
        recyclerView.addItemDecoration(separatorDecoration);
        spacingDecoration = new SpacingItemDecoration((int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.low_margin),
                (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.card_list_marin_bottom), 0);
        // With no item animator, the list does not animate changes when it is rebuilt.
        recyclerView.setItemAnimator(null);

        recyclerView.addItemDecoration(spacingDecoration);
        adapter = new NoteListAdapter(ApplicationNekt.getAppContext(), this, contact);
        recyclerView.setAdapter(adapter);
        itemHelper = new DialogHelper2();

        attachController(1, this);
        // This runs before the first load, so notes is still null and buildItemsWithAd returns
        // null if an ad is set now; the load that follows rebuilds the items with the ad included.
        refreshAd();
        loadNotes();
        AnalyticsTracker.getInstance().trackEvent("notelist_view");
        recyclerView.addOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onHideRequested() {
            }

            @Override
            public void onShowRequested() {

            }

            // Any scroll state change closes open swipe rows.
            @Override
            public void onScrollStateChange(RecyclerView recyclerView, int newState) {
                adapter.resetSwipe(false);
            }


        });

    }


}
