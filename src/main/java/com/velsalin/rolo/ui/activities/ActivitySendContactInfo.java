/*
 * Lets the user pick a receiver and a contact, then sends the chosen contact's fields to the
 * receiver by SMS. When started fresh with selectedView 3, onCreate opens the contact picker. The
 * picker's result either looks up the receiver's number by key or takes the number from the
 * intent. After that, the activity either sends a field list built from that number or looks up
 * the selected contact so FragmentSelectFieldOptions can show its fields. Lookups run as
 * background tasks with code 71; lookupState tells onLookupResult whether a result is the
 * receiver's record or the shared contact's fields, and step decides what advanceFlow does next.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.coachmarks.CoachMarkController;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.fragments.FragmentSelectFieldOptions;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

public class ActivitySendContactInfo extends android.support.v7.app.AppCompatActivity {

    public ArrayList<ShareCard> contactList = null;
    /**
     * Next action for advanceFlow: 1 shows the field fragment, 3 opens the picker and 8 finishes;
     * other values do nothing.
     */
    private int step = 3;

    /**
     * Created in onCreate and cleared in onDestroy; every lookup started by startLookup reports
     * through it to onLookupResult.
     */
    private ValueCallback loadCallback = null;
    private String selectedName = null;
    private String phoneNumber = null;
    private String intentPhoneNumber = null;
    private String displayName = null;
    private ContactItem selectedContact = null;
    private ContactItem receiverContact = null;
    /**
     * Copies of the launch values taken in onCreate, restored into the working fields by
     * resetAndAdvance.
     */
    private String pendingPhoneNumber = null;
    private String pendingDisplayName = null;
    private ContactItem pendingContact = null;
    private FragmentSelectFieldOptions sendFieldsFragment = null;
    /**
     * 0 means the next code 71 result is the receiver's record; 1 means it is the contact whose
     * fields are shared.
     */
    private int lookupState = 0;
    private boolean fragmentShown = false;
    public CoachMarkController coachMarks = null;

    private void markFragmentShown() {
        fragmentShown = true;
    }

    /**
     * For step 1 the fragment is created once, with the phone number, field list and titles in its
     * arguments. Later passes only hand it the new field list.
     */
    private void advanceFlow() {
        switch (step) {
            case 1:
                if (sendFieldsFragment == null) {
                    sendFieldsFragment = new FragmentSelectFieldOptions();
                    Bundle args = new Bundle();
                    args.putSerializable("phoneNumber", phoneNumber);
                    args.putParcelableArrayList("contactObject", contactList);
                    args.putSerializable("activityID", 5);
                    args.putSerializable("selectFieldsToolbarTitle", getResources().getString(R.string.send_contact_toolbar_title));
                    args.putSerializable("selectFieldsOkTitle", getResources().getString(R.string.send_contact_ok_button_title));
                    sendFieldsFragment.setArguments(args);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.send_contact_info_container, sendFieldsFragment)
                            .commit();
                } else {
                    sendFieldsFragment.updateFields(contactList);
                }
                markFragmentShown();
                Utilities.hideKeyboardFromActivity(this);
                return;

            case 3:
                openContactPicker();
                return;

            case 8:
                finish();
                return;

            default:
                return;
        }
    }

    /**
     * The picker gets the launch number, name and contact, and its answer arrives in
     * onActivityResult under request code 3.
     */
    private void openContactPicker() {
        Intent contactPickerIntent = new Intent(this, ActivityContactPicker.class);
        contactPickerIntent.putExtra("phoneNumber", intentPhoneNumber);
        contactPickerIntent.putExtra("displayName", displayName);
        contactPickerIntent.putExtra("contactObject", selectedContact);
        startActivityForResult(contactPickerIntent, 3);
    }

    private void failInvalidNumber() {
        Utilities.log(3, "Invalid mobile number");
        finish();
    }

    /**
     * Restores the launch values and clears the receiver, field list and number, then sets step 8
     * so advanceFlow finishes the activity.
     */
    public void resetAndAdvance() {
        displayName = pendingDisplayName;
        intentPhoneNumber = pendingPhoneNumber;
        selectedContact = pendingContact;
        receiverContact = null;
        contactList = null;
        phoneNumber = null;
        step = 8;
        advanceFlow();
    }

    public void onLookupResult(Object resultObject, int requestCode) {
        // Results with other request codes and null results are dropped, leaving lookupState
        // unchanged.
        if (requestCode != 71 || resultObject == null) {
            return;
        }
        switch (lookupState) {
            case 0:  // receiver's number resolved
                // A receiver record with no valid number ends the activity through
                // failInvalidNumber.
                String resolvedNumber = Utilities.getFirstValidNumber(resultObject, null);
                if (resolvedNumber != null) {
                    phoneNumber = resolvedNumber;
                    lookupState = 1;
                    // Without a selected contact key there is nothing more to look up, so only the
                    // intent's number goes into the field list and the message is sent at once.
                    // Otherwise lookupState is already 1 when the second lookup's result arrives.
                    if (selectedContact == null || (selectedContact != null && selectedContact.getKey() == null)) {
                        contactList = Utilities.buildFieldList((Object) null, intentPhoneNumber);
                        sendContactInfo();
                    } else {
                        selectedName = selectedContact.getTitle();
                        startLookup(selectedContact.getKey());
                    }
                } else {
                    failInvalidNumber();
                }
                return;

            case 1:  // fields of the contact to share
                contactList = Utilities.buildFieldList(resultObject, selectedName);
                // The state goes back to 0 after the fragment is shown, so a later receiver lookup
                // is read as a number again.
                step = 1;
                advanceFlow();
                lookupState = 0;
                return;

            default:
        }
    }

    public void startLookup(String lookupKey) {
        BackgroundTask lookupTask = new BackgroundTask(this, loadCallback, lookupKey, 71);
        lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void continueSending() {
        sendContactInfo();
    }

    public void setPhoneNumber(String phone) {
        phoneNumber = phone;
    }

    public void sendContactInfo() {
        // With no receiver number yet, the flow returns to the contact picker instead of sending.
        if (phoneNumber == null) {
            step = 3;
            advanceFlow();
            return;
        }
        String body = Utilities.serializeFields(contactList);
        // The flag is stored before the send is attempted, whatever its outcome.
        AppPreferences.putBoolean("IS_CONTACT_ATTACHED", true);
        // Success finishes the activity; failure leaves it open with its current state.
        Utilities.sendSmsWithSimChoice(this, phoneNumber, body, new FileOperationListener() {
            @Override
            public void onSuccess() {
                finish();
            }

            @Override
            public void onFailure() {

            }
        }, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utilities.log(5, "req " + requestCode + " result " + resultCode);
        // Any cancelled result, including the picker's, finishes the activity before the request
        // code is checked.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }

        switch (requestCode) {
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    selectedContact = data.getParcelableExtra("selectedContact");
                    receiverContact = data.getParcelableExtra("receiverContact");
                    // The fragment's fields are cleared while the new choice is resolved.
                    if (sendFieldsFragment != null)
                        sendFieldsFragment.updateFields(null);

                    // contact object received - lookup via key
                    if (receiverContact != null && receiverContact.getKey() != null) {
                        startLookup(receiverContact.getKey());
                        break;
                    }

                    // otherwise resolve the number passed in the intent
                    String resolvedNumber = Utilities.getFirstValidNumber((Object) null, intentPhoneNumber);
                    if (resolvedNumber != null) {
                        phoneNumber = resolvedNumber;
                    } else {
                        failInvalidNumber();
                        return;
                    }
                    // lookupState is set to 1 before the lookup so its result is read as the
                    // shared contact's fields.
                    if (selectedContact != null && selectedContact.getKey() != null) {
                        lookupState = 1;
                        selectedName = selectedContact.getTitle();
                        startLookup(selectedContact.getKey());
                    } else {
                        contactList = Utilities.buildFieldList((Object) null, intentPhoneNumber);
                        sendContactInfo();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // While the app is initialised and coach marks exist, back dismisses them instead of
        // leaving the screen.
        if (ApplicationNekt.isInitialized && coachMarks != null) {
            coachMarks.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_contact_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAndAdvance();
            }
        });

        loadCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int requestCode) {
                onLookupResult(result, requestCode);
            }
        };

        String selectedView = null;
        if (getIntent() != null) {
            selectedContact = getIntent().getParcelableExtra("contactObject");
            displayName = (String) getIntent().getSerializableExtra("displayName");
            intentPhoneNumber = (String) getIntent().getSerializableExtra("phoneNumber");
            // selectedView may arrive as a String or an Integer and is turned into a string. For
            // example, Integer 3 becomes "3" and opens the picker, and any other type becomes "0".
            Serializable selectedViewExtra = getIntent().getSerializableExtra("selectedView");
            if (selectedViewExtra instanceof String) {
                selectedView = (String) selectedViewExtra;
            } else if (selectedViewExtra instanceof Integer) {
                selectedView = String.valueOf(((Integer) selectedViewExtra).intValue());
            } else {
                selectedView = "0";
            }
        }

        // Only a fresh launch takes the pending copies and opens the picker; on recreation the
        // restored state is left as is.
        if (savedInstanceState == null && selectedView.equals(String.valueOf(3))) {
            pendingDisplayName = displayName;
            pendingPhoneNumber = intentPhoneNumber;
            pendingContact = selectedContact;
            step = 3;
            advanceFlow();
        }
        AnalyticsTracker.getInstance().trackEventStub("Send contact info");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadCallback != null) {
            loadCallback = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Coach marks are detached before super.onStop.
        if (coachMarks != null) {
            coachMarks.detachView();
        }

        super.onStop();
    }
}
