package com.velsalin.rolo.backup;

import static com.velsalin.rolo.backup.SettingsRows.waitFor;

import android.Manifest;
import android.app.Application;

import androidx.work.Data;
import androidx.work.WorkRunner;

import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.rolo.workmanager.WorkerAutomergeCheck;
import com.velsalin.rolo.workmanager.WorkerContactImport;
import com.velsalin.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Exploration. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.start();
        server.registerUser("u1", "i1", "+919800000001");
        AppPreferences.putString("KEY_SERVER_URL", server.getUrl());
        AppPreferences.putString("userid", "u1");
        AppPreferences.putString("installid", "i1");
    }

    @After
    public void tearDown() {
        RoloWorkScheduler.cancelAutomerge();
        server.stop();
    }

    private static boolean idle() {
        return !RoloWorkScheduler.isWorkActive("RWORK_TAG_CTC_IMPORT") && !RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC")
                && !RoloWorkScheduler.isWorkActive("RWORK_TAG_LOC_AUTOMERGE") && !RoloWorkScheduler.isWorkActive("RWORK_TAG_CACHE")
                && !RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC_EXP");
    }

    private void dump(String step) throws Exception {
        String reply = Utilities.postForString(server.getUrl() + "/sync/pull",
                new JSONObject().put("userid", "u1").put("installid", "i1").toString());
        JSONObject tables = new JSONObject(reply).getJSONObject("tables");
        StringBuilder t = new StringBuilder();
        for (java.util.Iterator<String> it = tables.keys(); it.hasNext(); ) {
            String k = it.next();
            t.append(k).append('=').append(tables.getJSONArray(k).length()).append(' ');
        }
        java.util.LinkedHashMap<String, com.velsalin.rolo.model.ContactItem> map = ContactCache.getInstance().copyContactMap();
        StringBuilder names = new StringBuilder();
        if (map != null) for (com.velsalin.rolo.model.ContactItem c : map.values()) names.append(c.getKey()).append(':').append(c.getTitle()).append(", ");
        System.out.println("STEP " + step + " setup " + AppPreferences.getSystemSetup() + " ids " + ContactStore.getInstance().getAllActiveContactIds()
                + " keys2 " + ContactStore.getInstance().getAllKeys2() + " cache [" + names + "] server " + t
                + " contactsTable " + (tables.has("contacts") ? tables.getJSONArray("contacts").toString() : "")
                + " automerge " + RoloWorkScheduler.isWorkActive("RWORK_TAG_AUTOMERGE")
                + " periodic " + RoloWorkScheduler.isWorkActive("RWORK_TAG_CTC_IMPORT_SYNC")
                + " dups " + ContactStore.getInstance().getDuplicateGroups().keySet());
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345");
        phonebook.addContact(2, "Asha Rao", false, "080-2222 3333");
        phonebook.addContact(3, "Ben Okafor", true, "(415) 555-0101");
        phonebook.addContact(5, "R. Kumar", false, "+91 99000 11111");
        phonebook.addContact(6, "Ravi Kumar", false, "+91 99000 22222");

        ContactSyncManager.getInstance().initPhoneBookImport();
        Thread.sleep(500);
        waitFor(ImportJobTest::idle);
        dump("imported");
        WorkRunner.run(WorkerAutomergeCheck.class, app, Data.EMPTY);
        Thread.sleep(500);
        waitFor(ImportJobTest::idle);
        dump("automerge-check");
        WorkRunner.run(WorkerAutomergeCheck.class, app, Data.EMPTY);
        dump("automerge-check2");

        com.velsalin.rolo.model.ContactItem source = null;
        for (com.velsalin.rolo.model.ContactItem c : ContactCache.getInstance().copyContactMap().values()) {
            if ("Ravi Kumar".equals(c.getTitle())) source = c;
        }
        System.out.println("SOURCE " + (source == null ? null : source.getKey()));
        if (source != null) {
            android.content.Intent i = new android.content.Intent(app, com.velsalin.rolo.ui.activities.FindAndMergeActivity.class).putExtra("userData", source);
            com.velsalin.rolo.ui.activities.FindAndMergeActivity find = org.robolectric.Robolectric.buildActivity(com.velsalin.rolo.ui.activities.FindAndMergeActivity.class, i).setup().get();
            ((android.widget.EditText) find.findViewById(com.velsalin.rolo.R.id.menu_search)).setText("kumar");
            Thread.sleep(500);
            waitFor(() -> true);
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) find.findViewById(com.velsalin.rolo.R.id.resultsRecyclerView);
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            System.out.println("RESULTS " + list.getChildCount() + " adapter " + list.getAdapter().getItemCount());
            for (int k = 0; k < list.getChildCount(); k++) System.out.println("ROW " + list.getChildAt(k).getTag() + " " + list.getChildAt(k));
            if (list.getChildCount() > 0) {
                list.getChildAt(0).performClick();
                Thread.sleep(500);
                waitFor(ImportJobTest::idle);
                dump("merged");
            }
        }

        phonebook.addContact(4, "Chen Li", false, "+1 212 555 0199");
        WorkRunner.run(WorkerContactImport.class, app, new Data.Builder().putBoolean(RoloWorkScheduler.EXTRA_IS_SYNC_ALL, true).build());
        Thread.sleep(500);
        waitFor(ImportJobTest::idle);
        dump("periodic");
        WorkRunner.run(WorkerContactImport.class, app, new Data.Builder().putBoolean(RoloWorkScheduler.EXTRA_IS_SYNC_ALL, true)
                .putBoolean(RoloWorkScheduler.EXTRA_IS_FORCE_SYNC, true).build());
        Thread.sleep(500);
        waitFor(ImportJobTest::idle);
        dump("periodic-forced");
    }
}
