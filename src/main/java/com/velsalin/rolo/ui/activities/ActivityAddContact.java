package com.velsalin.rolo.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.views.SpinnerSelectionListener;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adds a contact, or edits one: name, phone numbers, e-mail addresses and websites, each with its
 * type. Opened from a contact's profile (302, the contact's id), a scanned business card (303, the
 * card's row) or a help response's shared contact (304, its parsed data).
 */
public class ActivityAddContact extends SyncResultActivity {

    private static final ArrayList<String> PHONE_TYPES = new ArrayList<>(Arrays.asList("Mobile", "Home", "Work", "Other"));
    private static final int[] PHONE_CODES = {2, 1, 3, 7};
    private static final ArrayList<String> EMAIL_TYPES = new ArrayList<>(Arrays.asList("Home", "Work", "Other"));
    private static final int[] EMAIL_CODES = {1, 2, 3};
    private static final ArrayList<String> WEBSITE_TYPES = new ArrayList<>(Arrays.asList("Homepage", "Blog", "Work", "Other"));
    private static final int[] WEBSITE_CODES = {1, 2, 5, 7};

    private EditText nameField;
    private LinearLayout phoneContainer;
    private LinearLayout emailContainer;
    private LinearLayout websiteContainer;
    private ValueCallback taskCallback;
    private int originScreen;

    /** The contact being added or edited; the rows write into its lists. */
    private Publication contact = new Publication();
    private final ArrayList<EditText> phoneFields = new ArrayList<>();
    private final ArrayList<EditText> emailFields = new ArrayList<>();
    private final ArrayList<EditText> websiteFields = new ArrayList<>();
    /** The rows' items, one per row (empty rows too). */
    private ArrayList<Section> rowPhones = new ArrayList<>();
    private ArrayList<Category> rowEmails = new ArrayList<>();
    private ArrayList<ContactEntry> rowWebsites = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nameField = findViewById(R.id.add_contact_name);
        phoneContainer = findViewById(R.id.add_contact_phones);
        emailContainer = findViewById(R.id.add_contact_emails);
        websiteContainer = findViewById(R.id.add_contact_websites);
        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object data, int status) {
                onTaskResult(data, status);
            }
        };

        originScreen = getIntent().getIntExtra("origin_screen", 0);
        Utilities.log(Log.WARN, "Add contact: from " + originScreen);
        switch (originScreen) {
            case 302:
                new BackgroundTask(this, taskCallback, getIntent().getStringExtra("contactId"), 283)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 303:
                new BackgroundTask(this, taskCallback, getIntent().getLongExtra("card_row_id", -1), 281)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 304:
                Publication parsed = (Publication) getIntent().getSerializableExtra("parsed_ctc_data");
                showContact(parsed == null ? new Publication() : parsed);
                break;
            default:
                showContact(new Publication());
                break;
        }
    }

    private void onTaskResult(Object data, int status) {
        switch (status) {
            case 283:
            case 281:
                showContact(data == null ? new Publication() : (Publication) data);
                break;
            case 280:
                if (Boolean.TRUE.equals(data)) {
                    Utilities.log(Log.WARN, "Add contact: saved");
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Utilities.showToast(this, getString(R.string.profile_internal_error));
                }
                break;
        }
    }

    /** Fills the form from the contact, with one empty row for a phone number and an e-mail to add. */
    private void showContact(Publication data) {
        contact = data;
        if (contact.getSections() == null) {
            contact.replaceSections(new ArrayList<Section>());
        }
        if (contact.getCategories() == null) {
            contact.replaceCategories(new ArrayList<Category>());
        }
        if (contact.getTags() == null) {
            contact.replaceTags(new ArrayList<ContactEntry>());
        }
        nameField.setText(contact.getPath());
        contact.getSections().add(new Section());
        contact.getCategories().add(new Category());
        rowPhones = new ArrayList<>(contact.getSections());
        rowEmails = new ArrayList<>(contact.getCategories());
        rowWebsites = new ArrayList<>(contact.getTags());

        phoneContainer.removeAllViews();
        phoneFields.clear();
        for (Section phone : contact.getSections()) {
            int row = phoneFields.size();
            phoneFields.add(addRow(phoneContainer, row, phone.getIdentifier(), PHONE_TYPES,
                    PHONE_TYPES.contains(phone.getKey()) ? PHONE_TYPES.indexOf(phone.getKey())
                            : indexOf(PHONE_CODES, phone.getKey()), 201, phone.getName(), phone.getTitle()));
        }
        emailContainer.removeAllViews();
        emailFields.clear();
        for (Category email : contact.getCategories()) {
            int row = emailFields.size();
            emailFields.add(addRow(emailContainer, row, email.getTitle(), EMAIL_TYPES,
                    EMAIL_TYPES.contains(email.getCode()) ? EMAIL_TYPES.indexOf(email.getCode())
                            : indexOf(EMAIL_CODES, email.getCode()), 202, email.getKey(), email.getDescription()));
        }
        websiteContainer.removeAllViews();
        websiteFields.clear();
        for (ContactEntry website : contact.getTags()) {
            int row = websiteFields.size();
            websiteFields.add(addRow(websiteContainer, row, website.getDetail(), WEBSITE_TYPES,
                    indexOf(WEBSITE_CODES, website.getNote()), 204, null, null));
        }
    }

    /** One row of the form: the value and a spinner of its types. */
    private EditText addRow(LinearLayout container, int row, String value, ArrayList<String> types, int typeIndex,
                            int requestCode, String extraA, String extraB) {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        EditText field = new EditText(this);
        field.setText(value);
        line.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, types));
        spinner.setSelection(typeIndex);
        SpinnerSelectionListener listener = new SpinnerSelectionListener();
        listener.setContactId(row);
        listener.setInputField(field);
        listener.setActivity(this);
        listener.setOptions(types);
        listener.setRequestCode(requestCode);
        listener.setExtraA(extraA);
        listener.setExtraB(extraB);
        spinner.setOnTouchListener(listener);
        spinner.setOnItemSelectedListener(listener);
        line.addView(spinner);
        container.addView(line);
        return field;
    }

    /** The spinner's position of a type code kept as text; the first type when it is none of them. */
    private static int indexOf(int[] codes, String code) {
        for (int i = 0; i < codes.length; i++) {
            if (String.valueOf(codes[i]).equals(code)) {
                return i;
            }
        }
        return 0;
    }

    /** A phone number's type was chosen (extraA, extraB: its data row and raw contact, kept as they were). */
    public void updateEntryType(int contactId, String value, String type, String extraA, String extraB) {
        Section phone = rowPhones.get(contactId);
        phone.setIdentifier(value);
        phone.setKey(type);
        phone.setName(extraA);
        phone.setTitle(extraB);
    }

    /** An e-mail address's type was chosen (extraA, extraB: its data row and raw contact, kept as they were). */
    public void updateOtherEntryType(int contactId, String value, String type, String extraA, String extraB) {
        Category email = rowEmails.get(contactId);
        email.setTitle(value);
        email.setCode(type);
        email.setKey(extraA);
        email.setDescription(extraB);
    }

    /** A website's type was chosen. */
    public void updateSimpleEntryType(int contactId, String value, String type) {
        ContactEntry website = rowWebsites.get(contactId);
        website.setDetail(value);
        website.setNote(String.valueOf(WEBSITE_CODES[WEBSITE_TYPES.indexOf(type)]));
    }

    /**
     * Takes the typed values into the contact, leaving out empty rows; false when the contact has
     * neither a name nor a phone number or e-mail address.
     */
    boolean collectContact() {
        String name = nameField.getText().toString().trim();
        contact.setPath(name);
        ArrayList<Section> phones = new ArrayList<>();
        for (int i = 0; i < phoneFields.size(); i++) {
            String number = phoneFields.get(i).getText().toString().trim();
            if (!number.isEmpty()) {
                Section phone = rowPhones.get(i);
                phone.setIdentifier(number);
                if (Utilities.isEmpty2(phone.getKey())) {
                    phone.setKey(PHONE_TYPES.get(0));
                }
                phones.add(phone);
            }
        }
        ArrayList<Category> emails = new ArrayList<>();
        for (int i = 0; i < emailFields.size(); i++) {
            String address = emailFields.get(i).getText().toString().trim();
            if (!address.isEmpty()) {
                Category email = rowEmails.get(i);
                email.setTitle(address);
                if (Utilities.isEmpty2(email.getCode())) {
                    email.setCode(EMAIL_TYPES.get(0));
                }
                emails.add(email);
            }
        }
        ArrayList<ContactEntry> websites = new ArrayList<>();
        for (int i = 0; i < websiteFields.size(); i++) {
            String url = websiteFields.get(i).getText().toString().trim();
            if (!url.isEmpty()) {
                ContactEntry website = rowWebsites.get(i);
                website.setDetail(url);
                websites.add(website);
            }
        }
        contact.replaceSections(phones);
        contact.replaceCategories(emails);
        contact.replaceTags(websites);
        return !name.isEmpty() || !phones.isEmpty() || !emails.isEmpty();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            if (collectContact()) {
                new BackgroundTask(this, taskCallback, contact, 280).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new MessageDialog(this, 33, getString(R.string.invalid_name_title), getString(R.string.invalid_name_string),
                        new DialogCallback() {
                            @Override
                            public void onAccept() {
                            }

                            @Override
                            public void onCancel() {
                            }
                        }).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
