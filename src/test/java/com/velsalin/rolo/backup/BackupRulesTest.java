package com.velsalin.rolo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When BackupController takes, refuses or turns off a call/SMS backup, and when it starts a restore. */
@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {

    private LocalServer server;
    private final BackupController controller = BackupController.getInstance();

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void backupIsRefusedForFreeUsersUnknownTypesAndWhenTurnedOff() {
        assertEquals("a free user", -6, controller.startBackup(333, null, 5L));
        assertEquals("not a call or SMS backup", -4, controller.startBackup(444, null, 5L));

        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);
        controller.markFirstTimeBackupPerformed();
        assertEquals("the first backup is taken once", -5, controller.startBackup(222, null, 0L));

        assertEquals(0, controller.disableBackup(333));
        assertFalse(controller.isEnabled(333));
        assertEquals(-7, controller.startBackup(333, null, 5L));
    }

    @Test
    public void turningOffStaysOffOnlyWhenTheServerDeletedTheBackup() {
        AppPreferences.putString("installid", "old-phone");
        assertEquals(1, controller.disableBackup(222));
        assertTrue("the server refused: the backup stays on", controller.isEnabled(222));
    }

    @Test
    public void restoreWaitsForTheDownloadedBackup() {
        AppPreferences.setSystemSetup(102);
        assertEquals(-3, controller.startRestore(333));
        AppPreferences.setSystemSetup(103);
        assertEquals(1, controller.startRestore(333));
    }
}
