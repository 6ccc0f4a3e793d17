package com.velsalin.rolo.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync steps of the old RoloSyncService: exported chunks pushed to the server, then the backup restored from it. */
@RunWith(RobolectricTestRunner.class)
public class SyncBackupRestoreTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Writes export chunk files the way DataExporter does and lists them for the push. */
    private void exportChunks(String... contactNames) throws Exception {
        JSONArray files = new JSONArray();
        for (int i = 0; i < contactNames.length; i++) {
            JSONObject chunk = new JSONObject().put("userid", AppPreferences.getString("userid"))
                    .put("installid", AppPreferences.getString("installid"))
                    .put("contacts", new JSONArray().put(new JSONObject().put("ctcid", "c" + i).put("name", contactNames[i])));
            Utilities.writeImageFile(chunk.toString().getBytes("UTF-8"), "export_" + (i + 1) + ".json");
            files.put("export_" + (i + 1) + ".json");
        }
        AppPreferences.putString("completedTableMap", files.toString());
        AppPreferences.putInt("exportStatus", 1);
    }

    @Test
    public void exportedChunksArePushedAndTheBackupIsRestoredOnANewInstall() throws Exception {
        SyncManager sync = SyncManager.getInstance();
        exportChunks("Asha", "Ravi", "Meena");

        assertTrue(sync.exportFinished());
        assertEquals(-1, AppPreferences.getInt("exportStatus", -1));
        assertTrue(AppPreferences.getLong("rolo_sync_time") > 0);

        AppPreferences.setSystemSetup(102);
        sync.prepareImport();
        assertTrue(sync.canImport());
        assertEquals(1, AppPreferences.getInt("importStatus", -1));
        assertFalse(sync.hasPendingUpload());
        sync.completeImport();

        assertEquals(103, AppPreferences.getSystemSetup());
        assertEquals("3", new JSONObject(AppPreferences.getString("restore_meta_data_contact")).getString("contacts"));
        assertEquals(-1, AppPreferences.getInt("importStatus", -1));
        assertEquals(0, AppPreferences.getInt("exportStatus", -1));
    }

    @Test
    public void aRefusedInstallKeepsTheExportWaitingAndFetchesNothing() throws Exception {
        AppPreferences.putString("installid", "old-phone");
        exportChunks("Asha");

        assertFalse(SyncManager.getInstance().exportFinished());
        assertEquals(1, AppPreferences.getInt("exportStatus", -1));

        SyncManager.getInstance().prepareImport();
        assertFalse(SyncManager.getInstance().canImport());
        assertEquals(0, AppPreferences.getInt("importStatus", -1));
    }

    @Test
    public void aMissingChunkFileStopsThePush() throws Exception {
        exportChunks("Asha", "Ravi");
        ApplicationNekt.getAppContext().deleteFile("export_2.json");

        assertFalse(SyncManager.getInstance().exportFinished());
        assertEquals(1, AppPreferences.getInt("exportStatus", -1));
    }
}
