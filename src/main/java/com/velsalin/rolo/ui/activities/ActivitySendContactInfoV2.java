/*
 * Lets the user share one contact's details with a receiver, over IP messaging when possible and
 * by SMS otherwise. onCreate reads the launch extras, and advanceStep either opens the contact
 * picker or shows the field-selection fragment, depending on viewType. When the picker returns,
 * the sender's profile is fetched, its fields become `contacts`, and the fields fragment is shown.
 * sendIfReady then fetches the receiver's profile, or falls back to phoneNumber, and
 * sendToReceiver serializes `contacts` and sends them. Both profile fetches use task id 71, so the
 * `step` field records which fetch a returned result answers.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.fragments.SelectFieldOptionsFragment;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivitySendContactInfoV2 extends android.support.v7.app.AppCompatActivity {
    /**
     * Receives every BackgroundTask result and forwards it to onResultReceived; it is created in
     * onCreate and set back to null in onDestroy.
     */
    private ValueCallback resultListener = null;
    private SelectFieldOptionsFragment fieldsFragment = null;

    /**
     * Field list built from the sender's profile, or from phoneNumber when the sender has no key;
     * it is shown by the fields fragment and serialized by sendToReceiver.
     */
    public ArrayList<ShareCard> contacts = null;

    /**
     * Taken from the rologram_initiated_ph_num extra; it is passed to the picker, used as the
     * title of the fallback field list, and used as the destination when the receiver has no key.
     */
    private String phoneNumber;
    private ContactItem initiatedCacheData;
    private ProfileBundle originContactDetail;

    private ContactItem selectedContact;
    private ContactItem receiverContact;

    // The view to be rendered
    private int viewType = 3;

    /**
     * Routes a task-71 result in onResultReceived: 1 means the sender's profile, 2 means the
     * receiver's profile, and 0 means the result is ignored.
     */
    private int step = 0;

    boolean fromEzMenu = false;

    /**
     * Runs background task 158 for the chosen section on the shared thread pool, with results
     * going to resultListener; onResultReceived acts only on id 71.
     */
    private void sendContact(Section receiverDetail) {
        BackgroundTask asyncBackgroundTask = new BackgroundTask(ApplicationNekt.getAppContext(), resultListener, receiverDetail, 158);
        asyncBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The parameter is the address to send to, while this.receiverContact (the field) decides
     * IP-message eligibility and supplies the key for the UUID lookup.
     */
    private void sendToReceiver(String receiverContact) {
        String data = Utilities.serializeFields(contacts);
        AppPreferences.putBoolean("IS_CONTACT_ATTACHED", true);

        // if connected to network and user is connected, check if receiver supports ip_msg, try to send it
        if (Utilities.isNetworkConnected(this)
                && IpMsgManager.getInstance().canSendIpMsg(this.receiverContact)
                ) {
            // get the receiver's guid
            String receiverUUID = ContactCache.getInstance().getNonRoloUuid(this.receiverContact.getKey());

            // send only if receiver uuid found
            if (receiverUUID != null) {
                // The IP message carries the same serialized field list that the SMS path would
                // send, addressed by the receiver's UUID.
                IpMsgManager.getInstance().enqueueIpMsg(receiverUUID, data, receiverContact);
                AnalyticsTracker.getInstance().trackEvent("rologram_contact_share");
            } else {
                Utilities.log(Log.WARN, "###### IP Msg invalid UUID in ActivitySendContactInfoV2: " + this.receiverContact.getKey());
                Utilities.showToast(this, ApplicationNekt.getAppContext().getString(R.string.invalid_uuid_could_not_send_ip_msg));
            }

            // The IP path finishes the activity whether or not a UUID was found, so a missing UUID
            // ends the flow after the toast.
            finish();
        } else {
            // send SMS with the user given choice for sim
            Utilities.sendSmsWithSimChoice(this, receiverContact, data, new FileOperationListener() {
                @Override
                public void onSuccess() {

                    if (fromEzMenu) {
                        AnalyticsTracker.getInstance().trackEvent("share_contact_from_ezmenu");
                    } else {
                        AnalyticsTracker.getInstance().trackEvent("share_contact_from_profile");
                    }

                    finish();
                }

                @Override
                public void onFailure() {

                }
            }, null, null);
        }
    }

    /**
     * Dispatches on viewType: 3 opens the picker, 1 shows the field list, and 8 closes the
     * activity. Any other value does nothing, for example -1 when the launch intent lacks
     * rologram_view_type.
     */
    private void advanceStep() {
        switch (viewType) {
            case 3:
                launchContactPicker();
                break;
            case 1:
                // The fragment is built and added only the first time. On later calls the existing
                // fragment just receives the new list, which avoids stacking another replace
                // transaction.
                if (null == fieldsFragment) {
                    fieldsFragment = new SelectFieldOptionsFragment();
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("contactObject", contacts);
                    b.putSerializable("activityID", 5);

                    String toolbarTitle = getResources().getString(R.string.send_contact_toolbar_title);
                    String okButtonTitle = getResources().getString(R.string.send_contact_ok_button_title);

                    b.putSerializable("selectFieldsToolbarTitle", toolbarTitle);
                    b.putSerializable("selectFieldsOkTitle", okButtonTitle);

                    fieldsFragment.setArguments(b);
                    getSupportFragmentManager().beginTransaction().replace(R.id.send_contact_info_container, fieldsFragment).commit();
                } else {
                    fieldsFragment.setContacts(contacts);
                }

                Utilities.hideKeyboardFromActivity(this);
                break;
            case 8:
                finish();
                break;
        }
    }

    /**
     * Prefers the receiver's profile when the picker gave a receiver with a key. Otherwise it
     * sends straight to phoneNumber.
     */
    public void sendIfReady() {
        if (this.receiverContact != null && this.receiverContact.getKey() != null) {
            fetchReceiverDetails();
        } else {
            // use the tel ID to send SMS
            sendToReceiver(phoneNumber);
        }
    }

    /**
     * Sets step to 2 before starting the fetch, so the task-71 result is read as the receiver's
     * profile.
     */
    private void fetchReceiverDetails() {
        // get rolo profile of receiver
        step = 2;
        fetchContactByNumber(receiverContact.getKey());
    }

    private void launchContactPicker() {
        Intent i = new Intent(this, ActivityContactPicker.class);
        i.putExtra("phoneNumber", phoneNumber);
        i.putExtra("rologram_initiated_cache_data", initiatedCacheData);
        i.putExtra("is_from_rologram", true);
        i.putExtra("rologram_origin_contact_detail", originContactDetail);
        // Request code 3 is the one onActivityResult handles for the picker result.
        startActivityForResult(i, 3);
    }

    /**
     * Clearing contacts and switching viewType to 8 makes advanceStep close the activity.
     */
    public void cancelSend() {
        contacts = null;
        viewType = 8;
        advanceStep();
    }

    public void fetchContactByNumber(String number) {
        BackgroundTask asyncBackgroundTask = new BackgroundTask(this, resultListener, number,
                71);
        asyncBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Results are ignored unless they come from task 71 and are non-null, so a failed fetch that
     * returns null leaves the screen unchanged.
     */
    public void onResultReceived(Object result, int id) {
        if (id == 71 && null != result) {
            switch (step) {
                case 1:
                    // result received, build display list of fields for sender to choose
                    contacts = Utilities.buildFieldList(result, selectedContact.getTitle());
                    viewType = 1;
                    advanceStep();
                    // Step goes back to 0 after the list is shown, so a later stray task-71 result
                    // is ignored until a new fetch sets the step again.
                    step = 0;
                    break;
                case 2:
                    ProfileBundle receiverContactDetail = (ProfileBundle) result;
                    if (receiverContactDetail.getEntries() != null && receiverContactDetail.getEntries().size() > 0) {
                        // When the receiver's entries give a single number, it is used directly. A
                        // null result means the user must pick from the entries in the dialog.
                        String receiver = Utilities.getReceiverPhoneNumber(receiverContactDetail.getEntries(), false);
                        if (receiver != null) {
                            sendToReceiver(receiver);
                        } else {
                            Utilities.showRecipientDialog(this, receiverContactDetail.getEntries(), new Listeners.BindListener() {
                                @Override
                                public void onBind(Section section) {
                                    // The chosen section is used twice: task 158 runs with it, and
                                    // its identifier becomes the SMS or IP destination.
                                    sendContact(section);
                                    sendToReceiver(section.getIdentifier());
                                }
                            }, false);
                        }
                    } else {
                        Utilities.log(Log.WARN, "No phone number received to send rologram.");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        Utilities.log(Log.WARN, "req " + requestCode + " result " + resultCode);

        // Any cancelled result, for any request code, ends the whole send flow.
        if (resultCode == RESULT_CANCELED) {
            finish();
            return;
        }

        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    // launched contact picker and fetch the user's rolo profile selected
                    selectedContact = intent.getParcelableExtra("selectedContact");
                    receiverContact = intent.getParcelableExtra("receiverContact");

                    if (fieldsFragment != null) {
                        // Clears the list from an earlier pick, so the fragment shows no stale
                        // fields while the new sender profile loads.
                        fieldsFragment.setContacts(null);
                    }
                    // Step 1 applies when the sender has a key. In the else branch,
                    // fetchReceiverDetails changes it to 2, so the only fetch result is read as
                    // the receiver's profile and the phoneNumber-based list is kept.
                    step = 1;

                    // if the user doesn't have rolo connect for sender, send the TEL value instead
                    if (selectedContact != null && selectedContact.getKey() != null) {
                        // fetch sender profile
                        fetchContactByNumber(selectedContact.getKey());
                    } else {
                        contacts = Utilities.buildFieldList((Object) null, phoneNumber);
                        // get rolo profile of receiver
                        fetchReceiverDetails();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in place before the layout is
        // inflated.
        ThemeHelper.applyActivityTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_contact_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSend();
            }
        });

        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));

        resultListener = new ValueCallback() {
            @Override
            public void onResult(Object o, int id) {
                onResultReceived(o, id);
            }
        };

        Intent intent = getIntent();

        phoneNumber = intent.getStringExtra("rologram_initiated_ph_num");
        initiatedCacheData = intent.getParcelableExtra("rologram_initiated_cache_data");
        viewType = intent.getIntExtra("rologram_view_type", -1);

        fromEzMenu = getIntent().getBooleanExtra("rologram_initiated_from_ez_menu", false);
        originContactDetail = (ProfileBundle) getIntent().getSerializableExtra("rologram_origin_contact_detail");

        // On recreation the picker is not reopened and the fragment is not added again.
        if (savedInstanceState == null) {
            advanceStep();
        }
        AnalyticsTracker.getInstance().trackEventStub("Send contact info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != resultListener) {
            resultListener = null;
        }
    }
}
