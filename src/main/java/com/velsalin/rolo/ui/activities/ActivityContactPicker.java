package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.ui.fragments.ContactPickerFragment;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Lets the user pick one contact from the contact list (ContactPickerFragment in list mode 3) and
 * returns it to the caller: "contactObject", "contactId", "displayName", its numbers in "phoneList",
 * and for the send-contact-info screens the contact being sent ("selectedContact") and the picked
 * receiver ("receiverContact").
 */
public class ActivityContactPicker extends BaseActivity {

    /** Set while a picked contact is being resolved, so a second tap opens nothing. */
    public boolean dialogCancelled;
    /** Opened from a rologram (sending contact info). */
    public boolean isFromRologram;

    private ContactItem currentContact;
    private ContactItem sentContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_picker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        Intent intent = getIntent();
        isFromRologram = intent.getBooleanExtra("is_from_rologram", false);
        sentContact = intent.getParcelableExtra("rologram_initiated_cache_data");
        if (sentContact == null) {
            sentContact = intent.getParcelableExtra("contactObject");
        }

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // 3: the list picks a contact instead of opening its profile
            args.putInt("activityID", 3);
            args.putBoolean("is_from_rologram", isFromRologram);
            args.putString("selectedContactId", intent.getStringExtra("contactId"));
            ContactPickerFragment fragment = new ContactPickerFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contact_picker_container, fragment).commit();
        }
    }

    public void setCurrentContact(ContactItem contact) {
        currentContact = contact;
    }

    /** A contact picked from the recent calls list: returned with the number it was called on. */
    public void onContactPicked(ProfileItem item) {
        currentContact = item;
        ArrayList<Section> numbers = new ArrayList<Section>();
        if (!Utilities.isEmpty(item.getKey())) {
            Section number = new Section();
            number.setIdentifier(item.getKey());
            numbers.add(number);
        }
        returnContact(numbers);
    }

    /** The profile of the picked contact is loaded: return the contact and its entries. */
    public void confirmSelection(ProfileBundle bundle) {
        dialogCancelled = false;
        if (currentContact == null || bundle == null) {
            return;
        }
        returnContact(bundle.getEntries());
    }

    private void returnContact(ArrayList<Section> numbers) {
        Utilities.log(5, "Contact picked: " + currentContact.getKey());
        Intent result = new Intent();
        result.putExtra("contactObject", currentContact);
        result.putExtra("contactId", currentContact.getKey());
        result.putExtra("displayName", currentContact.getTitle());
        result.putExtra("phoneList", numbers != null ? numbers : new ArrayList<Section>());
        result.putExtra("receiverContact", currentContact);
        result.putExtra("selectedContact", sentContact);
        setResult(RESULT_OK, result);
        finish();
    }
}
