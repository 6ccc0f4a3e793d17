/*
 * Lets the user edit their own profile in a list of fields held by ProfileFieldAdapter. Loading
 * and saving both run as BackgroundTask jobs, and their results come back through taskCallback
 * into onTaskResult. onCreate builds the toolbar and list, then starts a load (status 275) if the
 * adapter has no profile yet; that result reaches the adapter through applyProfile. The save menu
 * item calls onReload, which validates the edited profile and starts a save (status 276); that
 * result starts the sync service and closes the screen. Save is enabled only while the adapter
 * reports changes, and back press asks before discarding them.
 */
package com.velsalin.rolo.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.Attribute;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.support.ProfileFieldAdapter;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

/**
 * This Activity lets the user edit their own profile information
 */

public class ActivityEditProfile extends SyncResultActivity{

    /**
     * Set in onCreate; scrollToPosition and setupScrollListener dereference it, so neither may run
     * before onCreate has assigned it.
     */
    private RecyclerView recyclerView;
    /**
     * Built in onCreate before the first onRefresh call and handed to every BackgroundTask, so
     * both load (275) and save (276) results are routed into onTaskResult.
     */
    private ValueCallback taskCallback;

    RecyclerView.OnScrollListener scrollListener;

    /**
     * Holds the profile last passed to applyProfile. Saving does not read this field; onReload
     * reads the adapter's profile instead.
     */
    ParsedProfileInfo profile = null;
    /**
     * Created once in onCreate. onBackPressed and onCreateOptionsMenu check it for null; while it
     * is null the save item stays disabled.
     */
    ProfileFieldAdapter adapter = null;
    private SpacingItemDecoration itemDecoration;
    /**
     * Kept as a field so scrollToPositionWithOffset can call the layout manager directly.
     */
    LinearLayoutManager layoutManager;

    /**
     * Returns false only when the header exists and its note is empty or shorter than 2 characters
     * after trimming; the invalid-name dialog is shown first. Otherwise it marks entries in place
     * and returns true, so the caller must expect the profile to be modified even when nothing is
     * saved later. A null header skips the name check entirely.
     */
    private boolean validateProfile(ParsedProfileInfo profile) {
        Utilities.log(5, "Hit Validation...");

        Summary details = profile.getHeader();
        // Example: a note of " a " trims to "a", length 1, which fails; "Al" has length 2 and
        // passes.
        if (details != null && (Utilities.isEmpty2(details.getNote()) || details.getNote().trim().length() < 2)) {
            showInvalidNameDialog();
            return false;
        }
        // Only a header whose ordinal is 1 gets caption "1"; any other ordinal leaves the caption
        // unchanged.
        if (details != null && details.getOrdinal() == 1) {
            details.setCaption("1");
            Utilities.log(5, "Name Changed...");
        }

        // Weights 1 and 2 set the value to "1". Weight 1 also moves to 3 when the code is empty
        // but the name is set. Weight 3 only logs and leaves the value as it was. A null attribute
        // is skipped.
        Attribute attribute = profile.getAddress();// DOB address
        if (attribute != null) {
            if (attribute.getWeight() == 2) {
                attribute.setValue("1");
                Utilities.log(5, " Date of birth Added...");
            } else if (attribute.getWeight() == 1) {
                attribute.setValue("1");
                if (Utilities.isEmpty2(attribute.getCode()) && !Utilities.isEmpty2(attribute.getName()))
                    attribute.setWeight(3);
                Utilities.log(5, " Date of birth changed..");
            } else if (attribute.getWeight() == 3) {
                Utilities.log(5, "Date of birth Removed..");
            }
        }

        // Each list below follows one rule, keyed on a state of 1, 2 or 3. State 2 and 3 entries
        // just get a marker field set to "1". A state 1 entry also gets the marker, and it
        // switches to state 3 when its main value is empty but its key field is present. Entries
        // in any other state are untouched, and a null or empty list is skipped. Here the state is
        // getOrder, the marker is setContent, the value is getIdentifier and the key is getName.
        if (profile.getEmails() != null && profile.getEmails().size() > 0) {
            for (Section email : profile.getEmails()) {
                if (email.getOrder() == 1) {
                    email.setContent("1");
                    if (!Utilities.isEmpty2(email.getIdentifier())) {

                        Utilities.log(5, "One phone has changed...");
                    } else {
                        // Example: order 1, empty identifier, name "x" becomes order 3. With both
                        // empty the entry keeps order 1. The else-if chain has already branched,
                        // so the changed entry is not revisited in this pass.
                        if(!Utilities.isEmpty2(email.getName())) {
                            Utilities.log(5, "This is removed becuase phone no is empty");
                            email.setOrder(3);
                        }
                    }
                } else if (email.getOrder() == 2) {
                    Utilities.log(5, "One phone has added...");
                    email.setContent("1");
                } else if (email.getOrder() == 3) {
                    Utilities.log(5, "One phone has removed..");
                    email.setContent("1");
                }
            }
        }

        // Same rule as above: the state is getPriority, the marker is setSlug, the value is
        // getTitle and the key is getKey.
        if (profile.getPhones() != null && profile.getPhones().size() > 0) {
            for (Category phones : profile.getPhones()) {
                if (phones.getPriority() == 1) {
                    phones.setSlug("1");
                    if (!Utilities.isEmpty2(phones.getTitle())) {
                        Utilities.log(5, "One Email has changed...");
                    } else {
                        if(!Utilities.isEmpty2(phones.getKey())) {
                            Utilities.log(5, "This is removed becuase Email id is empty");
                            phones.setPriority(3);
                        }
                    }
                } else if (phones.getPriority() == 2) {
                    Utilities.log(5, "One Email has added...");
                    phones.setSlug("1");
                } else if (phones.getPriority() == 3) {
                    Utilities.log(5, "One Email has removed..");
                    phones.setSlug("1");
                }
            }
        }


        // Same rule as above: the state is getIndex, the marker is setUrl, the value is getIsbn
        // and the key is getKey.
        if (profile.getEvents() != null && profile.getEvents().size() > 0) {
            for (Identifier event : profile.getEvents()) {
                if (event.getIndex() == 1) {
                    event.setUrl("1");
                    if (!Utilities.isEmpty2(event.getIsbn())) {
                        Utilities.log(5, "One Education has changed...");
                    } else {
                        if(!Utilities.isEmpty2(event.getKey())) {
                            Utilities.log(5, "This is removed becuase Education institude is empty");
                            event.setIndex(3);
                        }
                    }
                } else if (event.getIndex() == 2) {
                    Utilities.log(5, "One Education has added...");
                    event.setUrl("1");
                } else if (event.getIndex() == 3) {
                    Utilities.log(5, "One Education has removed..");
                    event.setUrl("1");
                }
            }
        }


        // Same rule as above: the state is getCount, the marker is setTitle, the value is
        // getDetail and the key is getLabel.
        if (profile.getGroups() != null && profile.getGroups().size() > 0) {
            for (ContactEntry group : profile.getGroups()) {
                if (group.getCount() == 1) {
                    group.setTitle("1");
                    if (!Utilities.isEmpty2(group.getDetail())) {
                        Utilities.log(5, "One Website has changed...");
                    } else {
                        if(!Utilities.isEmpty2(group.getLabel())) {
                            Utilities.log(5, "This is removed becuase Website is empty");
                            group.setCount(3);
                        }
                    }
                } else if (group.getCount() == 2) {
                    Utilities.log(5, "One website has added...");
                    group.setTitle("1");
                } else if (group.getCount() == 3) {
                    group.setTitle("1");
                    Utilities.log(5, "One website has removed..");
                }
            }
        }


        // Same rule as above: the state is getSortOrder, the marker is setDisplayName, the value
        // is getFullName and the key is getLookupKey.
        if (profile.getTags() != null && profile.getTags().size() > 0) {
            for (ContactRecord details2 : profile.getTags()) {
                if (details2.getSortOrder() == 1) {
                    details2.setDisplayName("1");
                    if (!Utilities.isEmpty2(details2.getFullName())) {
                        Utilities.log(5, "One Address has changed...");
                    } else {
                        if(!Utilities.isEmpty2(details2.getLookupKey())) {
                            Utilities.log(5, "This is removed becuase Address is empty");
                            details2.setSortOrder(3);
                        }
                    }
                } else if (details2.getSortOrder() == 2) {
                    Utilities.log(5, "One Address has added...");
                    details2.setDisplayName("1");
                } else if (details2.getSortOrder() == 3) {
                    Utilities.log(5, "One Address has removed..");
                    details2.setDisplayName("1");
                }
            }
        }


        // Same rule with two value fields: an entry with rank 1 keeps its rank if either first or
        // last name is non-empty. It switches to rank 3 only when both are empty and the alias is
        // set. The marker is setPrefix.
        if (profile.getLinks() != null && profile.getLinks().size() > 0) {
            for (ContactDetail album : profile.getLinks()) {
                if (album.getRank() == 1) {
                    album.setPrefix("1");
                    if (!Utilities.isEmpty2(album.getFirstName()) || !Utilities.isEmpty2(album.getLastName())) {
                        Utilities.log(5, "One Company has changed...");
                    } else {
                        if(!Utilities.isEmpty2(album.getAlias())) {
                            Utilities.log(5, "This is removed becuase Company Name and Job Title are empty");
                            album.setRank(3);
                        }
                    }
                } else if (album.getRank() == 2) {
                    Utilities.log(5, "One Company has added...");
                    album.setPrefix("1");
                } else if (album.getRank() == 3) {
                    Utilities.log(5, "One Company has removed..");
                    album.setPrefix("1");
                }
            }
        }


        // List contents can never fail validation; only the name check above returns false.
        return true;
    }

    /**
     * Hides the soft keyboard as soon as the user starts dragging the list, so an open field's
     * keyboard does not cover rows while scrolling.
     */
    private void setupScrollListener() {
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) Utilities.hideKeyboardFromActivity(ActivityEditProfile.this);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Both callbacks are empty, so the dialog only informs. The edits stay in the adapter and the
     * screen stays open, because onReload skips the save when validation fails.
     */
    private void showInvalidNameDialog() {
        MessageDialog messageDialog = new MessageDialog(this, 33, getString(R.string.invalid_name_title),
                getString(R.string.invalid_name_string), new DialogCallback() {

            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
            }

        });
        messageDialog.show();
    }

    /**
     * Runs on save. The adapter must be non-null; the save item is enabled only when it exists and
     * reports changes. The task receives the edited profile first and the deleted entries second.
     * The AppPreferences dirty flag is set as soon as the task starts, not when it reports
     * success.
     */
    public void onReload() {
        Utilities.hideKeyboardFromActivity(this);
        ParsedProfileInfo profileInfo = adapter.getProfileInfo();
        ParsedProfileInfo deletedInfo = adapter.getDeletedInfo();
        if(validateProfile(profileInfo)) {
            ParsedProfileInfo[] profiles = {profileInfo, deletedInfo};

            BackgroundTask task = new BackgroundTask(this, taskCallback, profiles, 276);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
        }
    }

    /**
     * The profile must be non-null because its header is read straight away. When the header is
     * missing or its note is empty, it is replaced by a new Summary whose only field set is the
     * note. That note comes from the stored displayName, falling back to "Me". Example: an empty
     * displayName gives the note "Me", which passes the 2-character name check.
     */
    public void applyProfile(ParsedProfileInfo profile){
        this.profile=profile;
        if(this.profile.getHeader() == null || Utilities.isEmpty2( this.profile.getHeader().getNote()))
        {

            String displayName = AppPreferences.getString2("displayName");
            if(Utilities.isEmpty2(displayName)) displayName = "Me";

            Summary summaryInfo = new Summary(); summaryInfo.setNote(displayName);
            this.profile.setHeader(summaryInfo);
        }
        this.adapter.setProfileInfo(this.profile);
    }

    /**
     * Status 275 applies a loaded profile, and 276 means the save finished: it starts the sync
     * service and closes the screen. Any other status is ignored.
     */
    public void onTaskResult(Object data, int status){
        switch(status) {
            case 275:
                applyProfile((ParsedProfileInfo) data);
                break;
            case 276:
                Utilities.log(5, "Edit profile: Profile updated Successfully... Need to start sync service.");
                Utilities.startSyncService2();
                finish();
                break;
        }

    }

    /**
     * Forces onCreateOptionsMenu to run again, so the save item's enabled state tracks
     * adapter.isChanged().
     */
    public void isInstallIdPopupShown() {
        invalidateOptionsMenu();
    }

    public void scrollToPosition(int position) {
        recyclerView.scrollToPosition(position);
    }

    /**
     * Starts a load with no payload; its result comes back as status 275.
     */
    public void onRefresh() {
        BackgroundTask task = new BackgroundTask(this, taskCallback, null, 275);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Places the target row action_bar_height pixels below the top edge of the list instead of
     * flush with it.
     */
    public void scrollToPositionWithOffset(int position) {
        layoutManager.scrollToPositionWithOffset(position, (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height));
    }

    @Override
    public void onBackPressed() {
        // While there are unsaved changes, onCancel closes the screen and discards them, and
        // onAccept does nothing, leaving the user on the screen. Without changes, the keyboard is
        // hidden before the normal back handling.
        if (adapter != null && adapter.isChanged()) {
            MessageDialog messageDialog = new MessageDialog(this, 2, getString(R.string.dialogue_edit_contact_discard_head),
                    getString(R.string.dialogue_edit_contact_discard_message), new DialogCallback() {

                @Override
                public void onAccept() {

                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
            messageDialog.show();
        } else {
            Utilities.hideKeyboardFromActivity(this);
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so it is in place before
        // any view is inflated.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.close_white);
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        // Stacking from the end lays rows out from the bottom, so the list opens showing its last
        // rows.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter and its spacing decoration are added together, so one decoration is attached
        // per adapter. Both spacing arguments use low_margin.
        if(adapter == null) {
            adapter = new ProfileFieldAdapter(this);
            recyclerView.setAdapter(adapter);
            itemDecoration = new SpacingItemDecoration((int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.low_margin),
                    (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.low_margin));
            recyclerView.addItemDecoration(itemDecoration);
        }
        // Must be assigned before onRefresh below, which passes it to the task.
        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object data, int status) {
                onTaskResult(data, status);
            }
        };
        // Loads only when the adapter has no profile yet.
        if(adapter.getProfileInfo() == null) onRefresh();

        setupScrollListener();

    }

    /**
     * Only the first item is handled. It is enabled at full icon alpha (255) only when the adapter
     * exists and reports changes. Otherwise it is disabled and dimmed to alpha 130, about half
     * opacity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_save, menu);
        MenuItem item = menu.getItem(0);
        if (adapter == null) {
            item.setEnabled(false);
            item.getIcon().setAlpha(130);
        } else if (adapter.isChanged()) {
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
        } else {
            item.setEnabled(false);
            item.getIcon().setAlpha(130);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_save:
                onReload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
