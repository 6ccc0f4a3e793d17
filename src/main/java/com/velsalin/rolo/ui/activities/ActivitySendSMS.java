/*
 * Runs a two-page SMS flow inside one fragment container. Step 0 shows a compose page built from
 * the launch extras, and step 1 shows a page for choosing which of a contact's fields to include.
 * onRefresh opens the contact picker, the picked contact is fetched with background task 71, and
 * onResultReceived turns the result into `contacts` and moves to step 1. The back arrow and the
 * send-SMS menu item both lead from step 1 back to step 0. The back arrow discards the field list
 * first, while the menu item passes the kept list into the new compose page.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.fragments.ComposeSmsFragment;
import com.velsalin.rolo.ui.fragments.FragmentSelectFieldOptions;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivitySendSMS extends SyncResultActivity {
    /**
     * List of shareable fields for the picked contact; it is passed to whichever page
     * showCurrentStep builds, and is null on the first compose page.
     */
    public ArrayList<ShareCard> contacts = null;

    private int step = 0;
    private ValueCallback resultListener = null;
    /**
     * Set only from the picker result and used as the title when building the field list; the
     * local displayName in showCurrentStep is a separate variable.
     */
    private String displayName = null;
    /**
     * Overwritten from the phoneNumber extra whenever the compose page is built or the picker is
     * launched, so a value from setPhoneNumber lasts only until one of those runs.
     */
    private String phoneNumber = null;

    private void fetchContact(String id) {
        BackgroundTask asyncBackgroundTask = new BackgroundTask(ActivitySendSMS.this, resultListener, id,
                71);
        asyncBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each call replaces the container's fragment with a newly built page for the current step, so
     * the page's state comes only from its arguments.
     */
    private void showCurrentStep() {
        switch (step) {
            case 0:
                // Launch SMS compose page
                if (getIntent() != null) {
                    // Triggers onPrepareOptionsMenu again, which hides item 0 of the menu.
                    invalidateOptionsMenu();

                    String contactId = (String) getIntent().getSerializableExtra("contactId");
                    phoneNumber = (String) getIntent().getSerializableExtra("phoneNumber");
                    String displayName = (String) getIntent().getSerializableExtra("displayName");
                    String imageUrl = (String) getIntent().getSerializableExtra("imageUrl");

                    ComposeSmsFragment fragment = new ComposeSmsFragment();

                    Bundle b = new Bundle();
                    // On first launch this is null. After the menu item returns from step 1 it
                    // carries the field list the user just worked with.
                    b.putParcelableArrayList("contactObject", contacts);
                    b.putSerializable("contactId", contactId);
                    b.putSerializable("phoneNumber", phoneNumber);
                    b.putSerializable("displayName", displayName);
                    b.putSerializable("imageUrl", imageUrl);
                    fragment.setArguments(b);

                    getSupportFragmentManager().beginTransaction().replace(R.id.send_sms_fragment_container, fragment).commit();
                }
                break;
            case 1:
                // Launch SMS field options page
                invalidateOptionsMenu();
                FragmentSelectFieldOptions fragment = new FragmentSelectFieldOptions();

                Bundle b = new Bundle();
                b.putParcelableArrayList("contactObject", contacts);
                b.putSerializable("phoneNumber", phoneNumber);
                // The options page gets an activity id of 4 along with the list and the number.
                b.putSerializable("activityID", 4);
                fragment.setArguments(b);


                // Start the SMS field options page
                getSupportFragmentManager().beginTransaction().replace(R.id.send_sms_fragment_container, fragment).commit();

                Utilities.hideKeyboardFromActivity(this);

                break;
        }
    }

    /**
     * Clears the field list and rebuilds the compose page.
     */
    public void onReload() {
        contacts.clear();
        contacts = null;
        step = 0;
        showCurrentStep();
    }

    /**
     * A null result is ignored, so the compose page stays visible when the fetch returns nothing.
     */
    public void onResultReceived(Object result, int id) {
        switch (id) {
            case 71:
                if (null != result) {
                    // result received, build display list of fields for sender to choose
                    contacts = Utilities.buildFieldList(result, displayName);
                    step = 1;
                    showCurrentStep();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the IS_CONTACT_ATTACHED preference to true and shows the compose page again.
     */
    public void isInstallIdPopupShown() {
        step = 0;
        AppPreferences.putBoolean("IS_CONTACT_ATTACHED", true);
        showCurrentStep();
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void onRefresh() {
        try {
            // The picker receives the same contact extras that the compose page was built from.
            Intent i = new Intent(ActivitySendSMS.this, ActivityContactPicker.class);

            String contactId = (String) getIntent().getSerializableExtra("contactId");
            phoneNumber = (String) getIntent().getSerializableExtra("phoneNumber");
            String displayName = (String) getIntent().getSerializableExtra("displayName");
            String imageUrl = (String) getIntent().getSerializableExtra("imageUrl");

            i.putExtra("contactId", contactId);
            i.putExtra("phoneNumber", phoneNumber);
            i.putExtra("displayName", displayName);
            i.putExtra("imageUrl", imageUrl);

            // Request code 3 is handled in onActivityResult.
            startActivityForResult(i, 3);
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.log(android.util.Log.WARN, "Exception in FragmentRecentCallNew -> launchContactPickerActivity : " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        Utilities.log(Log.WARN, "req " + requestCode + " result " + resultCode);

        switch (requestCode) {
            case 3:

                // Any result other than RESULT_OK, cancellation included, leaves the current page
                // as it is.
                if (resultCode == RESULT_OK) {
                    // Launched contact picker and fetch the user's rolo profile selected
                    String selectedContactId = intent.getStringExtra("contactId");
                    displayName = intent.getStringExtra("displayName");

                    // Fetch the selected contact details and show compose SMS page for that contact
                    fetchContact(selectedContactId);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_sms_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back from the SMS field options page to the SMS compose page
                if (step == 1) {
                    contacts.clear();
                    contacts = null;
                    step = 0;
                    showCurrentStep();
                } else {
                    // Return to the calling activity
                    Intent returnIntent = new Intent();
                    // From step 0, the caller receives RESULT_CANCELED with an empty intent.
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            }
        });

        resultListener = new ValueCallback() {
            @Override
            public void onResult(Object o, int code) {
                onResultReceived(o, code);
            }
        };

        // On recreation no new page is added, and step falls back to its initial 0.
        if (null == savedInstanceState) {
            showCurrentStep();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.send_sms, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != resultListener) {
            resultListener = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_send_sms) {

            // The menu item acts only on the options page. When contacts is null the click is
            // still consumed, but the page does not change.
            if (step == 1) {
                if (contacts != null) {
                    step = 0;
                    showCurrentStep();
                }
                return true;
            }

        }

        // Returning false lets other items get the default handling.
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Hides whichever item sits at index 0 of the inflated menu, every time the menu is
        // prepared.
        MenuItem addItem = menu.getItem(0);
        if (addItem != null)
            addItem.setVisible(false);

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
