package com.velsalin.rolo.backup;

import static com.velsalin.rolo.backup.SettingsRows.backup;
import static com.velsalin.rolo.backup.SettingsRows.open;
import static com.velsalin.rolo.backup.SettingsRows.signedInServer;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import androidx.work.Data;
import androidx.work.WorkRunner;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.FindAndMergeActivity;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.rolo.workmanager.WorkerAutomergeCheck;
import com.velsalin.rolo.workmanager.WorkerContactImport;
import com.velsalin.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The phonebook import a new user's sign-up starts, the automerge that completes the setup, a merge
 * made by hand on the find-and-merge screen, and the periodic sync the app schedules at its start.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportMergeJobTest {

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = signedInServer();
        app = RuntimeEnvironment.getApplication();
        // a phone whose contacts were never imported: no contacts, no phonebook source
        FreshContacts.reset();
        SQLiteDatabase db = ContactDatabase.getInstance().getWritableDatabase();
        db.delete("network", null, null);
        db.delete("raw_contacts", null, null);
    }

    @After
    public void tearDown() {
        RoloWorkScheduler.cancelAutomerge();
        server.stop();
    }

    static boolean idle() {
        for (String tag : new String[]{"RWORK_TAG_CTC_IMPORT", "RWORK_TAG_ROLO_SYNC", "RWORK_TAG_LOC_AUTOMERGE",
                "RWORK_TAG_CACHE", "RWORK_TAG_ROLO_SYNC_EXP"}) {
            if (RoloWorkScheduler.isWorkActive(tag)) {
                return false;
            }
        }
        return true;
    }

    /** The phonebook import the app's first start after sign-up runs, to its end (with the sync and automerge it starts). */
    private void importPhonebook() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345");
        phonebook.addContact(2, "Ben Okafor", true, "(415) 555-0101");
        phonebook.addContact(3, "R. Kumar", false, "+91 99000 11111");
        phonebook.addContact(4, "Ravi Kumar", false, "+91 99000 22222");
        FreshContacts.firstStart();
        Thread.sleep(300);
        waitFor(ImportMergeJobTest::idle);
    }

    private ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (ContactItem contact : ContactCache.getInstance().copyContactMap().values()) {
            names.add(contact.getTitle());
        }
        return names;
    }

    /** display_name -> is_deleted of the contacts rows the server keeps, the last row of a contact winning. */
    private JSONObject serverContacts() throws Exception {
        JSONArray rows = backup(server).getJSONArray("contacts");
        JSONObject byName = new JSONObject();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.has("display_name")) {
                byName.put(row.getString("display_name"), row.getInt("is_deleted"));
            }
        }
        return byName;
    }

    /**
     * One flow, as the contact store (like the app's) is one per process: the first phonebook
     * import happens once, and each later step works on what it left.
     */
    @Test
    public void phonebookIsImportedMergedAndSynced() throws Exception {
        assertTrue("scheduled at the app's start", RoloWorkScheduler.isWorkActive("RWORK_TAG_CTC_IMPORT_SYNC"));
        importPhonebook();

        assertTrue(names().containsAll(Arrays.asList("Asha Rao", "Ben Okafor", "R. Kumar", "Ravi Kumar")));
        assertEquals(1, serverContacts().getInt("Ben Okafor"));
        // the local automerge ran at the import's end, unless the sync it runs beside was still under way
        // (then it waited, at stage 104): the periodic check runs it again
        int stage = AppPreferences.getSystemSetup();
        assertTrue("setup stage " + stage, stage == 104 || stage == 109);
        assertTrue(RoloWorkScheduler.isWorkActive("RWORK_TAG_AUTOMERGE"));
        WorkRunner.run(WorkerAutomergeCheck.class, app, Data.EMPTY);
        Thread.sleep(300);
        waitFor(ImportMergeJobTest::idle);
        assertEquals(109, AppPreferences.getSystemSetup());
        // setup complete: the next check stops itself
        WorkRunner.run(WorkerAutomergeCheck.class, app, Data.EMPTY);
        assertFalse(RoloWorkScheduler.isWorkActive("RWORK_TAG_AUTOMERGE"));

        // the profile's find-and-merge row: search "kumar", merge the one found into Ravi Kumar
        ContactItem ravi = null;
        for (ContactItem contact : ContactCache.getInstance().copyContactMap().values()) {
            if ("Ravi Kumar".equals(contact.getTitle())) {
                ravi = contact;
            }
        }
        FindAndMergeActivity find = open(FindAndMergeActivity.class, new Intent(app, FindAndMergeActivity.class).putExtra("userData", ravi));
        ((EditText) find.findViewById(R.id.menu_search)).setText("kumar");
        Thread.sleep(300);
        waitFor(() -> true);
        RecyclerView results = (RecyclerView) find.findViewById(R.id.resultsRecyclerView);
        results.measure(0, 0);
        results.layout(0, 0, 1080, 1920);
        assertEquals("the contact being merged is not offered", 1, results.getChildCount());
        results.getChildAt(0).findViewById(R.id.merge_icon_layout).performClick();
        Thread.sleep(300);
        waitFor(ImportMergeJobTest::idle);
        assertFalse(names().contains("R. Kumar"));
        assertTrue(names().contains("Ravi Kumar"));

        // the periodic sync of all sources comes round: the server has the merge
        WorkRunner.run(WorkerContactImport.class, app, new Data.Builder()
                .putBoolean(RoloWorkScheduler.EXTRA_IS_SYNC_ALL, true).build());
        Thread.sleep(300);
        waitFor(ImportMergeJobTest::idle);
        assertEquals("merged away", 2, serverContacts().getInt("R. Kumar"));
    }
}
