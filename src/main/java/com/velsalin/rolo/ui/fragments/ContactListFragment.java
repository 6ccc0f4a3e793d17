/*
 * Shows the device contacts as one scrolling list that combines a frequent-contacts block, the
 * full contact list, an optional phone-verification tip and an optional ad. Every background job
 * is a BackgroundTask keyed by a numeric task id, and its result comes back through taskCallback
 * into onTaskResult, which switches on that id. onResume registers with ContactCache, refreshes
 * the ad and requests the list; the request's result fills contacts and suggestedContacts, and
 * refreshList rebuilds the adapter items from them. Quick actions first load the full profile
 * (task 71), then dispatch on the action string; share and message replay themselves from
 * onRequestPermissionsResult once permission is granted.
 */
package com.velsalin.rolo.ui.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.AdPlacement;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.fastscroll.FastScrollRecyclerView;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.PrioritizedText;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfoV2;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.dialogs.ChooserDialogHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.CallerListAdapter2;
import com.velsalin.rolo.ui.support.ContactListHolder;
import com.velsalin.rolo.ui.support.DoneListener;
import com.velsalin.rolo.ui.support.EndlessScrollListener;
import com.velsalin.rolo.ui.support.ExtraItem;
import com.velsalin.rolo.ui.support.ContactHeader;
import com.velsalin.rolo.ui.views.CustomLoadingView;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Contact list fragment
 * Shows the contacts with frequent contacts, tips and an ad slot
 */
public class ContactListFragment extends ContactFragmentBase implements LifecycleListener, BackupObserver {

    /**
     * Created in onViewCreated; scrollListener, the lifecycle callbacks and the selection actions
     * all dereference it, so none of them may run before the view exists.
     */
    public CallerListAdapter2 adapter;
    FastScrollRecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    private SpacingItemDecoration itemDecoration;
    private ValueCallback taskCallback;
    private RelativeLayout loadingLayout;
    private CustomLoadingView loadingView;
    private DialogHelper2 notesHelper;
    /**
     * Read from the fragment arguments and sent as the text of every contact-list request; stays
     * null when no arguments were given.
     */
    private String selectedContactId;
    /**
     * Set when a contact-list request starts and cleared when its result (task 176) arrives, so at
     * most one such request is in flight at a time.
     */
    private boolean contactsRequested;
    /**
     * Remembered by handleQuickAction so that onRequestPermissionsResult can replay the same
     * action once permission is granted.
     */
    private Object quickActionTarget;
    private String quickActionType;
    private String quickActionSource;

    AdHolder adItem = null;
    /**
     * Set by buildItems to the index where adItem was inserted and passed to
     * Utilities.refreshAdapter; it keeps its last value when later rebuilds have no ad.
     */
    public int adPosition = -1;//ad position in adapter
    private ContactItem selectedContact = null;
    /**
     * Number used by sendSms; filled either by Utilities.getReceiverPhoneNumber or by the user's
     * choice in the recipient dialog.
     */
    private String pendingNumber = null;

    private ArrayList<ContactItem> contacts = null;
    private ArrayList<ContactItem> suggestedContacts = null;

    /**
     * Decides how a task-71 profile result is used: true runs the quick action, false treats it as
     * a plain contact tap that starts a call.
     */
    private boolean quickActionFlag = false;
    /**
     * Checked by the delayed runnable in setupLoadingView so the spinner is never shown once a
     * result has arrived.
     */
    private boolean loadingFinished = false;


    /**
     * Delegates to Utilities.refreshAdapter together with the current adPosition, so adPosition
     * must already reflect the items just set.
     */
    public void setAdapterWithAd(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean refresh) {
        Utilities.refreshAdapter(adapter, refresh, adPosition);
    }

    /**
     * Runs task 158 on the thread pool, so it may run in parallel with other tasks; onTaskResult
     * only logs when the result is the Integer 1.
     */
    public void setDefaultNumber(Section entry) {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, entry, 158);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same task as setDefaultNumber, but on the serial executor, so it runs after any earlier
     * serial tasks instead of alongside them.
     */
    public void saveDefaultNumber(Section entry) {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, entry, 158);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Runs task id 157 on the serial executor; onTaskResult reads that task's result as a list of
     * Section and gives it to the adapter as frequent contacts.
     */
    public void updateContact(ContactItem contact) {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, contact, 157);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * The casts in each case fix the result type expected from every task id; a task that returns
     * another type for its id fails here at runtime.
     */
    public void onTaskResult(Object res, final int taskId) {
        switch (taskId) {
            case 157:
                ArrayList<Section> contactItems = (ArrayList<Section>) res;
                if (getActivity() != null && adapter != null) {
                    adapter.setFrequentContacts(contactItems);
                } else {
                    Utilities.log(Log.WARN, "getActivity is null @FragmentContacts");
                }
                break;
            case 71:
                if (res != null) {
                    if (quickActionFlag) {
                        handleQuickAction(res, quickActionSource);
                    } else {
                        handleContactClick((ProfileBundle) res);
                    }
                }
                break;
            case 158:
                if (res != null && ((Integer) res == 1)) {
                    Utilities.log(Log.WARN, "Error during Set Default from popup");
                }
                break;
            case 176:
                Utilities.log(Log.WARN, "############# res in UI GET_CONTACTS_LIST");
                contactsRequested = false;
                if (res != null) {
                    Object[] temp = (Object[]) res;
                    // The result array holds the full contact list at index 0 and the frequent
                    // contacts at index 1; both fields are replaced before the list is rebuilt.
                    contacts = (ArrayList<ContactItem>) temp[0];
                    suggestedContacts = (ArrayList<ContactItem>) temp[1];
                    refreshList();
                }
                // Runs even when the result is null, so the loading view is always dismissed once
                // the request returns.
                hideLoading();
                break;
            case 301:
                Boolean result = (Boolean) res;
                if (result && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.deletecontactssuccess, Toast.LENGTH_SHORT).show();
                }
                break;
            // Tasks 840 and 841 (block and unblock) are handled the same way: on success the
            // selection is cleared and the items are rebuilt from the current fields.
            case 840:
                result = (Boolean) res;
                if (result) {
                    refreshAdapter();
                    refreshList();
                }
                break;
            case 841:
                result = (Boolean) res;
                if (result) {
                    refreshAdapter();
                    refreshList();
                }
                break;
        }
    }

    /**
     * The from argument becomes the action string that handleQuickAction switches on after task 71
     * returns the profile.
     */
    public void onQuickActionSelected(Object target, String from) {
        quickActionSource = from;
        selectedContact = (ContactItem) target;
        if (selectedContact == null) {
            Utilities.log(Log.WARN, "AND-292 : Contact id null in quick action");
            return;
        }
        loadContact(selectedContact.getKey(), true);
    }

    @Override
    public void onError(String message) {

    }

    /**
     * The flag is stored in a field instead of travelling with the task, so a second call before
     * the first result arrives changes how that first result is handled.
     */
    public void loadContact(String contactId, boolean flag) {
        quickActionFlag = flag;
        BackgroundTask task = new BackgroundTask(getActivity(), taskCallback, contactId, 71);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refreshAdapter() {
        if (adapter != null)
            adapter.clearSelection();
    }

    /**
     * Only "share", "notes", "reminder" and "message" do anything; any other action is ignored
     * after the target and type are stored.
     */
    public void handleQuickAction(Object target, String action) {
        if (getActivity() == null) {
            Utilities.log(Log.VERBOSE, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
            return;
        }
        quickActionTarget = target;
        quickActionType = action;
        switch (action) {
            case "share": {
                // 106: request code for the share permission
                if (!PermissionManager.getInstance().requestPermissions(this, 106)) {
                    return;
                }
                Utilities.log(Log.VERBOSE, "QUICK_ACTION_SHARE is clicked!");
                Intent intent = new Intent(getActivity(), ActivitySendContactInfoV2.class);
                intent.putExtra("rologram_view_type", 3);
                intent.putExtra("rologram_initiated_cache_data", selectedContact);
                intent.putExtra("rologram_initiated_from_ez_menu", true);
                intent.putExtra("rologram_origin_contact_detail", (ProfileBundle) target);
                getActivity().startActivity(intent);
                break;
            }
            case "notes": {
                ConversationInfo note = new ConversationInfo();
                note.setCount(102);
                Utilities.openNoteFragment(this, 207, note, selectedContact);
                break;
            }
            case "reminder": {
                Utilities.log(Log.VERBOSE, "QUICK_ACTION_NOTES is clicked!");
                ConversationInfo note = new ConversationInfo();
                note.setCount(103);
                // The cast requires the host activity to be a HomeActivityNew, whose
                // reminderCallback receives the dialog result.
                notesHelper.showDialog(getActivity(), note, selectedContact,
                        ((HomeActivityNew) getActivity()).reminderCallback);
                break;
            }
            case "message": {
                // 107: request code for the message permission
                if (!PermissionManager.getInstance().requestPermissions(this, 107)) {
                    return;
                }
                Utilities.log(Log.VERBOSE, "QUICK_ACTION_Message is clicked!");
                ArrayList<Section> entries = ((ProfileBundle) target).getEntries();
                // When no number can be chosen automatically but the profile has entries, the user
                // picks one; with no entries at all, sendSms still runs with a null number.
                pendingNumber = Utilities.getReceiverPhoneNumber(entries, false);
                if (pendingNumber == null && entries.size() > 0) {
                    // let the user pick the number, then send
                    Utilities.showRecipientDialog(getActivity(), entries, new Listeners.BindListener() {

                        @Override
                        public void onBind(Section entry) {
                            // The chosen entry is also saved as the contact's default number
                            // before the message is sent to it.
                            setDefaultNumber(entry);
                            pendingNumber = entry.getIdentifier();
                            sendSms();
                        }
                    }, false);
                    break;
                }
                sendSms();
                break;
            }
            default:
                break;
        }
    }

    /**
     * With a primary number the call starts at once through SIM selection; otherwise the chosen
     * entry is only saved as the default, and no call is made from this dialog.
     */
    private void handleContactClick(ProfileBundle profile) {
        String number = Utilities.getPrimaryNumber(profile.getEntries());
        if (number != null) {
            Utilities.showSimSelectionForCall((Activity) getActivity(), number, (FileOperationListener) null);
        } else {
            // show recipient dialog
            Utilities.log(Log.WARN, "Contact list : contact doesn't have primary Number");
            Utilities.showRecipientDialog(getActivity(), profile.getEntries(), new Listeners.BindListener() {

                @Override
                public void onBind(Section entry) {
                    setDefaultNumber(entry);
                }
            }, true);
        }
    }

    /**
     * The list is built bottom-up by inserting at index 0. For example, with 3 contacts, 2
     * frequent contacts and the tip shown it becomes [tip, header 101, frequent holder, header
     * 102, c1, c2, c3]. A null input returns null, so no headers, tip or ad are added.
     */
    private ArrayList<Object> buildItems(ArrayList<ContactItem> list) {
        if (list == null) {
            return null;
        }
        ArrayList<Object> results = new ArrayList<>();
        if (list.size() > 0) {
            results.addAll(list);
            // 102: contacts section header
            ContactHeader x = new ContactHeader(102, list.size());
            results.add(0, x);
        }
        // add frequent contacts
        if (suggestedContacts != null && suggestedContacts.size() > 0) {
            // The returned list is not needed here because addHeader inserts into results in
            // place.
            addHeader(results);
        }

        results = addPhoneVerificationTip(results);


        // If getItemPosition(100) returned 4 for the 7-item example, the ad goes to index 4 and
        // adPosition becomes 4; if it returned 10, the ad is appended at index 7 and adPosition
        // becomes 7.
        if (adItem != null) {
            // 100: ad item type
            int adLocation = getItemPosition(100);
            if (results.size() > adLocation) {
                results.add(adLocation, adItem);
                this.adPosition = adLocation;
            } else {
                this.adPosition = results.size();
                results.add(adItem);
            }
        }


        return results;
    }

    /**
     * The spinner appears only if no result has arrived within 300 ms, so fast loads never flash
     * it.
     */
    private void setupLoadingView(View v) {
        loadingLayout = (RelativeLayout) v.findViewById(R.id.newLoadingLayout);
        loadingView = (CustomLoadingView) v.findViewById(R.id.contacts_loading_view);
        loadingLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loadingFinished) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    loadingView.startLoading();
                }
            }
        }, 300);
    }

    /**
     * The two index-0 insertions leave the header first and the holder second. The caller has
     * already checked that suggestedContacts is non-empty, so its size is safe to read.
     */
    private ArrayList<Object> addHeader(ArrayList<Object> items) {
        if (items == null) {
            items = new ArrayList<>();
        }

        ContactListHolder holder = new ContactListHolder();
        holder.contacts = suggestedContacts;
        items.add(0, holder);

        // 101: frequent contacts header
        ContactHeader x = new ContactHeader(101, suggestedContacts.size());
        items.add(0, x);
        return items;
    }

    /**
     * The tip is placed at index 0, so it runs after all other front insertions and ends up above
     * every other item.
     */
    private ArrayList<Object> addPhoneVerificationTip(ArrayList<Object> items) {
        if (shouldShowPhoneVerificationTip()) {
            Utilities.log(Log.WARN, "Phone  not verified. so display phone verification tip");
            if (items == null) {
                items = new ArrayList<>();
            }
            ExtraItem newTip = new ExtraItem();
            items.add(0, newTip);
        }
        return items;
    }

    /**
     * The request text is selectedContactId with priority 3; contactsRequested is set right after
     * the task starts and cleared only by its result.
     */
    public void loadContacts() {
        if (contactsRequested) {
            return;
        }

        PrioritizedText term = new PrioritizedText();
        term.setText(selectedContactId);
        term.setPriority(3);

        BackgroundTask task = new BackgroundTask(getActivity(), taskCallback, term, 176);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        contactsRequested = true;
        Utilities.log(Log.WARN, "############# req from UI GET_CONTACTS_LIST");
    }

    /**
     * The fade-in of the list runs only when the loading layout was actually visible; otherwise
     * this only marks loading as finished.
     */
    private void hideLoading() {
        loadingFinished = true;
        if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
            if (loadingView != null) {
                loadingView.stopLoading();
            }
            if (recyclerView != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(recyclerView, "alpha",
                        0.3f, 1.0f);
                animator.setDuration(300);
                animator.start();
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        recyclerView.clearAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }

        }
    }

    /**
     * Rebuilds from the stored fields, so adItem and adPosition from buildItems are current when
     * setAdapterWithAd runs.
     */
    private void refreshList() {

        adapter.setItems(buildItems(contacts));
        setAdapterWithAd(adapter, false);
    }

    @Override
    public void onStart2() {
        // Loads only while the fragment is visible, and posts the load to the UI thread because
        // the fields it touches are used from there.
        if (isVisible()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadContacts();
                }
            });
        }
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void onComplete() {

    }

    /**
     * Each selected position must hold a ContactItem in adapter.items, or the cast fails. The
     * toast names only the first selected contact and appears without waiting for task 841 to
     * finish.
     */
    public void unblockSelected() {
        AnalyticsTracker.getInstance().trackEvent("block_rem_number_from_ctc_list");
        ArrayList<String> cIds = new ArrayList<>();
        for (Integer selectedItem : adapter.selectedPositions) {
            cIds.add(((ContactItem) adapter.items.get(selectedItem)).getKey());
        }

        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, cIds, 841);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (cIds.size() > 0) {
            String title = ContactCache.getInstance().getContactById(cIds.get(0)).getTitle();
            Utilities.showToast(ApplicationNekt.getAppContext(),
                    ApplicationNekt.getAppContext().
                            getString(R.string.number_un_block_success_message, title));
        }
    }

    /**
     * Same collection as unblockSelected, using task 840. The confirmation toast is shown before
     * the task's result, which later clears the selection and rebuilds the list.
     */
    public void blockSelected() {
        AnalyticsTracker.getInstance().trackEvent("block_add_number_from_ctc_list");
        ArrayList<String> cIds = new ArrayList<>();
        for (Integer selectedItem : adapter.selectedPositions) {
            cIds.add(((ContactItem) adapter.items.get(selectedItem)).getKey());
        }
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, cIds, 840);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        if (cIds.size() > 0) {
            String title = ContactCache.getInstance().getContactById(cIds.get(0)).getTitle();
            Utilities.showToast(ApplicationNekt.getAppContext(),
                    ApplicationNekt.getAppContext().getString(R.string.number_block_success_message, title));
        }
    }

    /**
     * Uses the same selection rules; its task 301 result only shows a success toast and does not
     * rebuild the list here.
     */
    public void deleteSelected() {
        ArrayList<String> cIds = new ArrayList<>();
        for (Integer selectedItem : adapter.selectedPositions) {
            cIds.add(((ContactItem) adapter.items.get(selectedItem)).getKey());
        }
        BackgroundTask task = new BackgroundTask(getActivity(), taskCallback, cIds, 301);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The tip needs all three: onboarding phone verification not done, the home verify-tip
     * preference set, and TipManager reporting tip 50 as due.
     */
    private boolean shouldShowPhoneVerificationTip() {
        boolean onBoardingStatus = AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus");
        boolean show = false;

        if (!onBoardingStatus && AppPreferences.getBoolean3("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME") &&
                TipManager.getInstance().isTipsLaterDue(50)) {
            show = true;
        }
        return show;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, null);
    }

    /**
     * Passes the current ad holder to the base class, stops ContactCache callbacks and detaches
     * the adapter, decoration and scroll listeners from the recycler view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        super.addItem(adItem);
        ContactCache.getInstance().removeListener(this);
        recyclerView.removeItemDecoration(itemDecoration);
        taskCallback = null;
        recyclerView.setAdapter(null);
        recyclerView.clearOnScrollListeners();

    }

    /**
     * Paired with onResume: the ad holder goes to onItemSelected here and onItemDeselected there,
     * and the ContactCache listener is removed here and added back there.
     */
    @Override
    public void onPause() {
        super.onPause();
        onItemSelected(adItem);
        adapter.setScrolling(false);
        ContactCache.getInstance().removeListener(this);
    }

    /**
     * Only request codes 106 and 107 are handled here; a grant replays the stored quick action,
     * and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, getActivity());
        boolean permissionGranted;
        switch (requestCode) {
            case 106:
            case 107:
                permissionGranted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    handleQuickAction(quickActionTarget, quickActionType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onItemDeselected(adItem);
        adapter.setScrolling(false);
        ContactCache.getInstance().addListener(this);
        refreshAd();
        // Any resume triggers a reload, but the contactsRequested guard skips it while an earlier
        // request is still pending.
        loadContacts();
    }

    /**
     * Returns early when the activity is missing, ads are switched off (enabled by default) or the
     * current time is before the stored start time. A paid user with an ad on screen has it
     * removed and the list rebuilt.
     */
    private void refreshAd() {

        HomeActivityNew activity = (HomeActivityNew) getActivity();
        if (activity == null || !AppPreferences.getBoolean2("KEY_AD_CTC_ENABLED", true)) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        if (currentTime < AppPreferences.getLong2("KEY_AD_CTC_AFTER")) {
            Utilities.log(Log.WARN, "=========== Ad not enabled now " + currentTime + " " + AppPreferences.getLong2("KEY_AD_CTC_AFTER"));
            return;
        }
        if (activity.isPaidUser()) {
            if (adItem != null) {
                adItem = null;
                Utilities.log(Log.WARN, "===================== USER PAID, clearing ad");
                adapter.setItems(buildItems(contacts));
                setAdapterWithAd(adapter, true);
                return;
            }
        }
        AdHolder newItem = null;
        // Without an ad a new one is fetched. An AdPlacement payload is fetched again and merged
        // with resolveItem when the new one is also an AdPlacement. Any other non-null payload is
        // kept unchanged, and a null payload leaves newItem null.
        if (adItem == null) {
            newItem = getItem(-1);
        } else if (adItem.getPayload() != null && (adItem.getPayload() instanceof AdPlacement)) {
            newItem = getItem(-1);
            if (newItem != null && newItem.getPayload() instanceof AdPlacement) {
                newItem = resolveItem(adItem, -1);
            }
        } else if (adItem.getPayload() != null) {
            return;
        }

        if (newItem != null) {
            // Payload hash codes are compared, so a fetch that returns an equal ad does not
            // rebuild the list.
            if (adItem != null && adItem.getPayload().hashCode() == newItem.getPayload().hashCode()) {
                Utilities.log(Log.WARN, "Ignoring refresh, same ad");
                return;
            }
            adItem = newItem;
            adapter.setItems(buildItems(contacts));
            setAdapterWithAd(adapter, true);
        }
    }

    /**
     * The chooser uses selectedContact and pendingNumber as they are at call time; once it reports
     * done, the invite dialog is shown.
     */
    public void sendSms() {
        // Send SMS
        if (getActivity() != null) {
            ChooserDialogHelper chooserHelper = new ChooserDialogHelper(getActivity(), selectedContact, pendingNumber);
            chooserHelper.showChooser(new DoneListener() {
                @Override
                public void onDone() {
                    IpMsgManager.getInstance().showInviteDialog(getActivity());
                }
            });

        } else {
            Utilities.log(Log.WARN, "AND-3312 - Unable to get activity for send sms");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        if (null != args) {
            selectedContactId = args.getString("selectedContactId", null);
        }
        // The adapter and taskCallback are created here, before onResume calls loadContacts, which
        // uses both.
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.contacts_recycler_view);
        layoutManager = new LinearLayoutManager(ApplicationNekt.getAppContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        itemDecoration = new SpacingItemDecoration(0,
                (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.card_list_marin_bottom),
                (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height));
        recyclerView.addItemDecoration(itemDecoration);
        // A null item animator means item updates are redrawn without change animations.
        recyclerView.setItemAnimator(null);


        adapter = new CallerListAdapter2(ApplicationNekt.getAppContext(), this, null);
        recyclerView.setAdapter(adapter);
        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object obj, int taskId) {
                onTaskResult(obj, taskId);
            }
        };
        attachController(1, this);

        notesHelper = new DialogHelper2();
        notesHelper.setCancelable(true);
        setupLoadingView(view);
        recyclerView.addOnScrollListener(scrollListener);
    }


    /**
     * Initialised with the fragment but reads adapter only on scroll events, which start after
     * onViewCreated has set it. Any scroll-state change marks the adapter as scrolling, and
     * onPause and onResume reset that flag to false.
     */
    public EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onScrollStateChange(RecyclerView view, int newState) {
            adapter.setScrolling(true);
        }

        // 12: multi-select mode of the adapter
        @Override
        public void onHideRequested() {
            // The toolbar hides and shows with scrolling only outside mode 12; the cast requires
            // the host activity to be a HomeActivityNew.
            if (adapter.mode != 12)

                ((HomeActivityNew) getActivity()).hideToolbar();
        }

        @Override
        public void onShowRequested() {
            if (adapter.mode != 12)
                ((HomeActivityNew) getActivity()).showToolbar();
        }
    };
}
