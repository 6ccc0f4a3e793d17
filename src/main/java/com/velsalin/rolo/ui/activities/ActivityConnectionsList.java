/*
 * Shows a list of connections and contacts, fills it through a chain of background tasks, and
 * starts connection, upgrade and invite requests from row actions. A load runs task 294, and its
 * result starts task 297, whose result starts task 298, so each step begins from the previous
 * result and onAsyncResult sends each result to the matching adapter setter. A tap on a row either
 * asks for an app upgrade (293) or starts a connection (285), and the results update row states by
 * contact id through ContactCache. An invite click fetches recipients (157), picks a phone number,
 * then sends a premium invite (317) or shows an SMS dialog. The fields selectedContact and
 * inviteInProgress allow one invite at a time, and setInviteResult clears them.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactSummary2;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.InviteSmsDialog;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.ConnectionsAdapter;
import com.velsalin.rolo.ui.support.QueuedConnRequestHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * The activity is passed to ConnectionsAdapter as both constructor arguments in setupAdapter, and
 * as a ContactListener it receives onContactSelected and onContactRemoved.
 */
public class ActivityConnectionsList extends SyncResultActivity implements Listeners.ContactListener {
   private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    ConnectionsAdapter adapter;
    private View rootView;
    //Receives the results of the background tasks
    private ValueCallback resultListener;

    //Contact that is currently being invited
    private ContactItem selectedContact = null;
    /**
     * Set to true in fetchConnectionInfo and cleared by resetInviteState; while it is true, invite
     * clicks are dropped, so there is only one selectedContact at a time.
     */
    private boolean inviteInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections_list);
        rootView = findViewById(R.id.root_view);
        // getting a handle to toolbar from layout xml
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView =  (RecyclerView) findViewById(R.id.recycler_view);
        linearLayoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Must exist before onReload runs below, because every task started with it reports back
        // through onAsyncResult, keyed by its task code.
        resultListener = new ValueCallback() {

            @Override
            public void onResult(Object obj, int task) {
                onAsyncResult(obj, task);
            }
        };
        setupAdapter();
        onReload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Android calls onResume after onCreate, so the first start of the screen issues two 294
        // loads.
        onReload();
    }

    private void onReload() {
        // Task 294 is handled in case 294, which starts task 297 and then shows the returned list.
        new BackgroundTask(ActivityConnectionsList.this, resultListener, null, 294)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onRefresh() {
        // Task 298 returns the two contact lists that updateLists hands to the adapter.
        new BackgroundTask(ActivityConnectionsList.this, resultListener, null, 298)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For each uuid in the summary's names, looks up every contact id mapped to it and sets that
     * row's invited state to status. A null summary, a null or empty name list, or a uuid with no
     * contacts changes nothing. For example, names ["u1"] mapped to ids ["7","9"] with status true
     * marks rows 7 and 9.
     */
    private void queueUuidsFrom(ContactSummary2 result,boolean status){
        if(result!=null && result.getNames()!=null && result.getNames().size()>0) {
            for (String acceptor : result.getNames()) {
                ArrayList<String> contactIdForUuid = ContactCache.getInstance().getContactIdsForUuid(acceptor);
                if (contactIdForUuid != null && contactIdForUuid.size()>0) {
                    for(String contactId:contactIdForUuid){
                        updateItemState(contactId, status);
                    }
                }
            }
        }
    }

    /**
     * Cases 294, 297 and 298 check the result type before casting; the other cases cast to the
     * shape their task returns. Results of task 317 use their own callback and never arrive here.
     */
    private void onAsyncResult(Object result, int requestCode) {
        switch (requestCode) {
            case 294: {
                // Task 297 is started before the 294 result is shown, even when that result is
                // null.
                isInstallIdPopupShown();
                if(result!=null && result instanceof ArrayList){
                    displayConnections((ArrayList<ListEntry>) result);
                }
                break;
            }
            case 297: {
                // Task 298 is started first, so the contact lists load even when 297 returns no
                // list.
                onRefresh();
                if(result!=null && result instanceof ArrayList){
                    displayPending((ArrayList<Connection>)result);
                }
                break;
            }
            case 293:{
                if(result!=null){
                    // Index 1 holds the acceptor uuid that is marked as incompatible.
                    Object[] results=(Object[])result;
                    String accptorNm=(String)results[1];
                    Utilities.log(5, "Req to user for upgrading to latest version of Rolo: success");
                    markUuidIncompatible(accptorNm);
                }
                break;
            }
            case 285:{
                if(result!=null) {
                    Object[] results = (Object[]) result;
                    // Index 0 is the result code and index 1 the summary. Code 0 marks the
                    // summary's rows true. Any other code shows an error and marks them false, and
                    // only codes 1, 2, 15 and 20 produce a visible message.
                    int resultCode = (Integer) results[0];

                    boolean status=false;
                    if (resultCode == 0) {
                        Utilities.log(5,"Connection initiated successfully");
                        Toast.makeText(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.connection_initiated_successfully), Toast.LENGTH_SHORT).show();
                        AnalyticsTracker.getInstance().trackEvent("conn_init_from_conn_list");
                        status=true;
                    }else {
                        if(resultCode==1){
                            AnalyticsTracker.getInstance().trackEvent("conn_unable_connect_no_internet");
                        }else if(resultCode==20){
                            AnalyticsTracker.getInstance().trackEvent("conn_invalid_accptor_from_ctc_view");
                        }
                        showConnectionError(resultCode);
                    }
                    queueUuidsFrom((ContactSummary2) results[1],status);
                }
                break;
            }
            case 158:{
                if(result!=null) {
                    // Only a value of 1 is logged; any other value is ignored.
                    int result1 = (Integer) result;
                    if (result1 == 1) {
                        Utilities.log(5,"Set primary from recent call.... : Failed.");
                    }
                }
                break;
            }
            case 157:{
                // There is no null check here; inviteUsers treats a null or empty list by opening
                // the invite screen and ending the invite as failed.
                inviteUsers((ArrayList<Section>) result);
                break;
            }
            case 298:{
                if(result!=null && result instanceof ArrayList[]){
                    // Index 0 holds Rolo users and index 1 non-Rolo contacts; updateLists ignores
                    // arrays whose length is not two.
                    ArrayList<ContactItem>[] contactsItem=(ArrayList[])result;
                    updateLists(contactsItem);
                }
                break;
            }
            default:
                logMessage("PANIC onReceiveAsyncResult: unknown request type: " + requestCode);
                break;
        }
    }

    /**
     * Tries to pick a phone number from the sections. If none is picked, a recipient dialog asks
     * the user: choosing a recipient sets it as primary (task 158) and invites its identifier, and
     * cancelling ends the invite as failed.
     */
    private void inviteUsers(ArrayList<Section> soughtUsers){
        if(soughtUsers!=null && soughtUsers.size()>0){
            String soughtConnUserNo=Utilities.getReceiverPhoneNumber(soughtUsers,true);
            if(Utilities.isEmpty2(soughtConnUserNo)){
                Utilities.showRecipientDialog(ActivityConnectionsList.this,soughtUsers,new Listeners.ActionListener() {
                    @Override
                    public void onAction() {
                        setInviteResult(false);
                    }

                    @Override
                    public void onBind(Section recipient) {
                        setPrimaryFromRecent(recipient);
                        inviteByChannel(recipient.getIdentifier());
                    }
                },false);
            }else{
                inviteByChannel(soughtConnUserNo);
            }
        }else{
            Utilities.log(5,"ConnList: We cann't invite to these users.......");
            openInviteToRolo();
            setInviteResult(false);
        }
    }

    private void openInviteToRolo() {
        AnalyticsTracker.getInstance().trackEvent("conn_invite_rolo_from_conn_list");
        Intent newIntent = new Intent(ActivityConnectionsList.this, ActivityInviteToRolo.class);
        newIntent.putExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 3);
        startActivity(newIntent);
    }

    public void setPrimaryFromRecent(Section fromSection){ 
        // Uses the application context; the result returns through resultListener as case 158.
        new BackgroundTask(ApplicationNekt.getAppContext(),resultListener,fromSection,158).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //When user click on row to initiate connection request
    @Override
    public void onContactSelected(ContactItem item) {
        // The upgrade path runs only when the item has a key and the cache reports no connection
        // feature. A null item or a null key goes to startConnection instead, which logs and stops
        // for a null item.
        boolean lacksConnectionFeature=item!=null && item.getKey()!=null && !hasConnectionFeature(item);
        if(lacksConnectionFeature) {
            Utilities.log(5,"This user doesn't has Connection feature..");
            requestAppUpgrade(item);
        }else{
            startConnection(item);
        }
    }

    private void startConnection(ContactItem item){
        // A contact counts as a Rolo user only when isVisible() is true; other contacts are only
        // logged.
        boolean isRoloUser=item!=null && item.isVisible();
        if(isRoloUser) {
            if (item.getKey() != null) {
                // An empty or missing uuid marks the row false instead of sending a request.
                String acceptorUid=ContactCache.getInstance().getNonRoloUuid(item.getKey());
                if (!Utilities.isEmpty2(acceptorUid)) {
                    ContactSummary2 summary2=new ContactSummary2();
                    ArrayList<String> acceptors=new ArrayList<>();
                    acceptors.add(acceptorUid);
                    summary2.setNames(acceptors);
                    // A one-acceptor summary is sent as task 285, and case 285 updates the rows
                    // using the summary in its result.
                    new BackgroundTask(ActivityConnectionsList.this, resultListener, summary2, 285)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    updateItemState(item.getKey(),false);
                    Utilities.log(5,"You can't initiate connection without acceptor uUid");
                }
            } else {
                Utilities.log(5,"You can't initate connection for contact not having contact id..");
                updateItemState(item.getKey(),false);
            }
         }else{
            Utilities.log(5,"You can't initate connection for non Rolo user.");
        }
    }

    /**
     * Invite button click on a contact row
     * */
    @Override
    public void onContactRemoved(ContactItem invitedContact) {
        // A click made while another invite is running is only logged, so the user has to click
        // again after that invite ends.
        if (!inviteInProgress) {
            fetchConnectionInfo(invitedContact);
        } else {
            Utilities.log(5,"Invite button click process in progress for other contact, retry again... ");
        }
    }

    /**
     * Codes 1 and 20 each have their own message, and 2 and 15 share the service message; any
     * other code shows nothing.
     */
    private void showConnectionError(int errorCode){
       switch (errorCode){
           case 1:{
               showSnackbar(ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
               break;
           }
           case 20:{
               showSnackbar(ApplicationNekt.getAppContext().getString(R.string.user_uninstalled_app));
               break;
           }
           case 15:
           case 2:{
               showSnackbar(ApplicationNekt.getAppContext().getString(R.string.service_not_available));
               break;
           }
       }
    }


    /**
     * Starts task 297; case 297 shows its list and starts task 298.
     */
    private void isInstallIdPopupShown(){
        new BackgroundTask(ActivityConnectionsList.this, resultListener, null, 297)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The 294 result goes to the adapter's setPendingRequests. If there is no adapter, the result
     * is dropped.
     */
    private void displayConnections(ArrayList<ListEntry> contacts){
        if(adapter!=null){
            adapter.setPendingRequests(contacts);
            adapter.refresh();
        }
    }

    private void displayPending(ArrayList<Connection> connections){
        if(adapter!=null){
            adapter.setConnections(connections);
            adapter.refresh();
        }
    }

    private void updateLists(ArrayList[] lists){
        if(lists.length==2){
           ArrayList<ContactItem> roloUsers=lists[0];
            ArrayList<ContactItem> nonRoloUsers=lists[1];
            if(adapter!=null){
                adapter.setRoloUsers(roloUsers);
                adapter.setNonRoloContacts(nonRoloUsers);
                adapter.refresh();
            }
        }
    }

    /** Loads the invite recipients of the contact, one request at a time. */
    private void fetchConnectionInfo(final ContactItem inviteContact){
        // Both fields are set before the task starts, so later clicks are blocked and the SMS
        // dialog and setInviteResult know which contact is being invited.
        inviteInProgress=true;
        selectedContact=inviteContact;
        // SERIAL_EXECUTOR runs these recipient lookups one after another, while the other tasks
        // here use the thread pool.
        new BackgroundTask(ApplicationNekt.getAppContext(),resultListener,
                inviteContact,157 )
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Queues the uuid with QueuedConnRequestHelper and marks every contact row mapped to it as
     * true; an empty uuid is only logged.
     */
    private void markUuidIncompatible(String userUuid){
        if(Utilities.isEmpty2(userUuid)){
            Utilities.log(5,"UUId is null : addToIncompatQueue");
        }else {
            QueuedConnRequestHelper.addUUID(userUuid);
            ArrayList<String> contactIdForUuid = ContactCache.getInstance().getContactIdsForUuid(userUuid);
            if (contactIdForUuid != null && contactIdForUuid.size()>0) {
                for (String contactId : contactIdForUuid) {
                    updateItemState(contactId, true);
                }
            }
        }
    }

    /**
     * Resolves the uuid the same way startConnection does. If none is found,
     * setInviteResult(false) runs, which also clears selectedContact and inviteInProgress.
     */
    private void requestAppUpgrade(ContactItem selectedContact){
        boolean isRoloUser=selectedContact!=null && selectedContact.isVisible();
        String acceptorUid=null;
        if(isRoloUser) {
            if (selectedContact.getKey() != null) {
                acceptorUid = ContactCache.getInstance().getNonRoloUuid(selectedContact.getKey());
            }
        }
        if(Utilities.isEmpty2(acceptorUid)){
            Utilities.log(5,"User doesn't map to the valid uuid..");
            setInviteResult(false);
        }else{
            new BackgroundTask(ActivityConnectionsList.this, resultListener, acceptorUid, 293)
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Return code 0 queues the phone number and marks the row true. Any other code marks the row
     * false and shows the message that Utilities gives for that code.
     */
    private void onSmsInviteResult(Object object,final String phoneNo){
        Object[] result=(Object[])object;
        int returnCode=(Integer)result[0];
            if(returnCode==0){
                AnalyticsTracker.getInstance().trackEvent("conn_invite_rolo_via_sms_from_conn_list");
                QueuedConnRequestHelper.addPhoneNo(phoneNo);
                setInviteResult(true);
            }else{
                setInviteResult(false);
                Utilities.showToast(ApplicationNekt.getAppContext(),
                        Utilities.getInviteResultMessage(returnCode));
            }
    }

    // Shows an interactive dialog to ask whether to invite a non-Rolo user by sms or not
    private void inviteViaSmsDialog(final String phoneNo) {
        // onShow ends the invite as failed, and onHide queues the number and ends it as
        // successful; both paths clear the invite state.
        new InviteSmsDialog(ActivityConnectionsList.this, selectedContact, phoneNo, new Listeners.PanelListener() {
            @Override
            public void onShow() {
                setInviteResult(false);
            }

            @Override
            public void onHide() {
                AnalyticsTracker.getInstance().trackEvent("conn_invite_rolo_via_sms_from_conn_list");
                QueuedConnRequestHelper.addPhoneNo(phoneNo);
                setInviteResult(true);
            }

        }).show();
    }

    private void inviteByChannel(final String phoneNo){
        // A premium setup sends the invite through task 317; otherwise the SMS dialog asks the
        // user.
        if(Utilities.isPremiumEnabled()){
          sendInviteRequest(phoneNo);
        } else {
            inviteViaSmsDialog(phoneNo);
        }
    }

    //Send invite request to invite a non Rolo user
    private void sendInviteRequest(final String contactNumberToInvite){
        // This local callback hides the field, so the 317 result goes straight to
        // onSmsInviteResult with the number instead of through onAsyncResult.
        ValueCallback  resultListener = new ValueCallback() {

            @Override
            public void onResult(Object obj, int task) {
                onSmsInviteResult(obj,contactNumberToInvite);
            }
        };
        new BackgroundTask(ActivityConnectionsList.this, resultListener, new Object[]{contactNumberToInvite,null},
                317).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showSnackbar(String message) {
        // Does nothing if the layout had no root_view.
        if(rootView==null){
            return;
        }
        // The message is parsed as HTML, and the snackbar stays shown until OK is pressed.
        final Snackbar snackbar = Snackbar.make(rootView, Html.fromHtml(message), Snackbar.LENGTH_INDEFINITE);

        View snackbarView = snackbar.getView();
        TextView messageTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        messageTextView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        snackbarView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));

        snackbar.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));
        snackbar.setAction(getResources().getString(R.string.ok_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * Changes the invited state by contact id, while setInviteResult changes the connected state
     * keyed by the selected contact.
     */
    private void updateItemState(String contactId,boolean connected){
        if(adapter!=null) {
            adapter.setInvited(contactId, connected);
        }
    }

    /**
     * The invite state is reset even when the adapter or selectedContact is null.
     */
    private void setInviteResult(boolean status) {
        if(adapter!=null && selectedContact!=null){
            adapter.setConnected(selectedContact.getKey(),status);
        }
        resetInviteState();
    }

    /*
     *Resetting invite process state
     */
    private void resetInviteState() {
        inviteInProgress = false;
        selectedContact = null;
    }

    private boolean hasConnectionFeature(ContactItem item){
        // Callers check that the item is not null before calling this.
        return ContactCache.getInstance().hasRoloConnectionFeature(item.getKey());
    }

    private void logMessage(final String msg) {
        Utilities.log(5, "---> (ActivityConnectionsList):" + msg);
    }

    private void setupAdapter(){
        // The check keeps the adapter from being created a second time.
        if(adapter==null) {
            adapter = new ConnectionsAdapter(this,this);
            recyclerView.setAdapter(adapter);
        }
    }
}
