package com.velsalin.rolo.backup;

import static com.velsalin.rolo.backup.SettingsRows.backup;
import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.open;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static com.velsalin.rolo.backup.SettingsRows.signedInServer;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.messages.TelephonyProvider;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityBackUp;
import com.velsalin.rolo.ui.activities.ActivityRestore;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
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

/**
 * Home menu > Settings > Backup sends the phone's call history to the server (not before setup is complete);
 * on a new install the sync brings it back and Settings > Restore (premium only) puts it into the
 * phone's call log, skipping a call the phone already has; the backed-up SMS come back the same way. A backup also notes
 * the columns of the phone's SMS, MMS and call stores (once it may read them) for the next one to send.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreJobTest {

    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = signedInServer();
        AppPreferences.putInt("ONBOARDING_MODE", 1);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONArray backedUpCalls() throws Exception {
        JSONArray rows = backup(server).optJSONArray("phone_logs");
        return rows == null ? new JSONArray() : rows;
    }

    /** The text of the snackbar shown last on the screen, if any. */
    private String snackbarText(ActivityBackUp screen) {
        ViewGroup root = (ViewGroup) screen.findViewById(R.id.coordinatorLayout);
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            TextView text = (TextView) root.getChildAt(i).findViewById(R.id.snackbar_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void backupSendsTheCallHistoryToTheServer() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
        CallLogProvider phone = CallLogProvider.install();
        phone.addCall("+14155550101", CallLog.Calls.INCOMING_TYPE, 1700000000000L, 65);
        phone.addCall("+12125550199", CallLog.Calls.OUTGOING_TYPE, 1700000100000L, 12);
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);
        // the phonebook imported (setup 104), its duplicates not merged yet
        ContactStore.getInstance().createNetworkWithStatus(1001, app.getString(R.string.phonebook), 202);
        AppPreferences.setSystemSetup(104);

        ActivityBackUp screen = open(ActivityBackUp.class, clickRow(settingsFromHome(), R.string.settings_backup));

        // tapped while the contacts are still being set up: nothing is sent yet
        screen.findViewById(R.id.backup_button).performClick();
        waitFor(() -> snackbarText(screen) != null);
        assertEquals(screen.getString(R.string.rolo_sync_failure_working), snackbarText(screen));
        assertEquals(0, backedUpCalls().length());

        AppPreferences.setSystemSetup(109);
        screen.findViewById(R.id.backup_button).performClick();
        waitFor(() -> AppPreferences.getLong("rolo_sync_time") > 0 && !RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC"));

        JSONArray calls = backedUpCalls();
        assertEquals(2, calls.length());
        assertEquals(screen.getString(R.string.rolo_backup_success_message), snackbarText(screen));
    }

    @Test
    public void backupNotesThePhonesCallAndMessageColumnsForTheNextOne() throws Exception {
        CallLogProvider phone = CallLogProvider.install();
        phone.addCall("+14155550101", CallLog.Calls.INCOMING_TYPE, 1700000000000L, 65);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        AppPreferences.setSystemSetup(109);
        ActivityBackUp screen = open(ActivityBackUp.class, clickRow(settingsFromHome(), R.string.settings_backup));

        // without the SMS permission nothing is noted yet: the next backup tries again
        backUp(screen);
        assertEquals(0, ContactDatabase.getInstance().countType111Rows());

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        backUp(screen);
        waitFor(() -> ContactDatabase.getInstance().countType111Rows() == 1);
        backUp(screen);
        JSONArray rows = backup(server).getJSONArray("userdatav2");
        JSONObject noted = null;
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optInt("data_type") == 111) {
                noted = rows.getJSONObject(i);
            }
        }
        assertEquals(1, noted.optInt("data9"));
        assertTrue(noted.optString("data7"), noted.optString("data7").contains(CallLog.Calls.NUMBER));
    }

    /** Taps Backup and waits until the sync it starts is done. */
    private static void backUp(ActivityBackUp screen) throws Exception {
        long before = AppPreferences.getLong("rolo_sync_time");
        screen.findViewById(R.id.backup_button).performClick();
        waitFor(() -> AppPreferences.getLong("rolo_sync_time") > before && !RoloWorkScheduler.isWorkActive("RWORK_TAG_ROLO_SYNC"));
    }

    private static JSONObject call(String id, String number, long date, int duration, int type) throws Exception {
        return new JSONObject().put("call_logid", id).put("log_type", "333").put("data1", number)
                .put("data2", String.valueOf(duration)).put("data4", String.valueOf(date)).put("data6", String.valueOf(type));
    }

    @Test
    public void backedUpCallsAreRestoredFromSettings() throws Exception {
        // the user's backup on the server (from an earlier phone): three calls, one of them already in this phone
        JSONArray calls = new JSONArray().put(call("1", "+14155550101", 1700000000000L, 65, 1))
                .put(call("2", "+12125550199", 1700000100000L, 12, 2)).put(call("3", "+919845012345", 1700000200000L, 0, 3));
        Utilities.postForString(server.getUrl() + "/sync/push", new JSONObject().put("userid", "u1")
                .put("installid", "i1").put("phone_logs", calls).toString());
        CallLogProvider phone = CallLogProvider.install();
        phone.addCall("+14155550101", 1, 1700000000000L, 65);

        // the new install of a returning user syncs: the backup comes down
        AppPreferences.setSystemSetup(102);
        RoloWorkScheduler.scheduleRoloSync(1);
        waitFor(() -> AppPreferences.getSystemSetup() >= 103);
        assertEquals(103, AppPreferences.getSystemSetup());

        assertNull("a free user is offered premium instead", clickRow(settingsFromHome(), R.string.settings_restore));
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);
        ActivityRestore restore = open(ActivityRestore.class, clickRow(settingsFromHome(), R.string.settings_restore));
        assertEquals(restore.getString(R.string.restore_title), ((Toolbar) restore.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("3", ((TextView) restore.findViewById(R.id.restore_calls_count)).getText().toString());
        restore.findViewById(R.id.restore_calls_button).performClick();
        waitFor(() -> count() == 3 && !RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_CALL"));

        assertEquals(3, count());
        assertEquals(restore.getString(R.string.restore_completed),
                ((TextView) restore.findViewById(R.id.restore_status_text)).getText().toString());
    }

    private static JSONObject sms(String id, String address, String body, long date, int type) throws Exception {
        return new JSONObject().put("call_logid", id).put("log_type", "222").put("data1", address).put("data2", "1")
                .put("data3", body).put("data4", String.valueOf(date)).put("data5", String.valueOf(date)).put("data6", String.valueOf(type));
    }

    /**
     * The backed-up SMS come back into the phone's SMS store from Settings > Restore and stay there (the restore's
     * last step brings the phone's threads up to date); one the phone already has is skipped, and the two numbers
     * written with and without '+' share one thread, as on a phone.
     */
    @Test
    public void backedUpSmsAreRestoredFromSettingsAndStay() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        JSONArray messages = new JSONArray().put(sms("11", "+447700900321", "See you at six", 1700000000000L, 1))
                .put(sms("12", "447700900321", "On my way", 1700000100000L, 2))
                .put(sms("13", "+14155550101", "Parcel delivered", 1700000200000L, 1));
        Utilities.postForString(server.getUrl() + "/sync/push", new JSONObject().put("userid", "u1")
                .put("installid", "i1").put("phone_logs", messages).toString());
        TelephonyProvider phone = TelephonyProvider.install();
        phone.addSms("+447700900321", "See you at six", 1, 1700000000000L, true);

        AppPreferences.setSystemSetup(102);
        RoloWorkScheduler.scheduleRoloSync(1);
        waitFor(() -> AppPreferences.getSystemSetup() >= 103);
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);
        ActivityRestore restore = open(ActivityRestore.class, clickRow(settingsFromHome(), R.string.settings_restore));
        assertEquals("3", ((TextView) restore.findViewById(R.id.restore_sms_count)).getText().toString());
        restore.findViewById(R.id.restore_sms_button).performClick();
        waitFor(() -> restore.getString(R.string.restore_completed).equals(
                ((TextView) restore.findViewById(R.id.restore_status_text)).getText().toString())
                && !RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_SMS"));

        Cursor stored = phone.sms(null);
        assertEquals(3, stored.getCount());
        stored.close();
        Cursor uk = phone.sms("body IN (?, ?)", "See you at six", "On my way");
        assertEquals(2, uk.getCount());
        uk.moveToFirst();
        long thread = uk.getLong(uk.getColumnIndex("thread_id"));
        uk.moveToNext();
        assertEquals(thread, uk.getLong(uk.getColumnIndex("thread_id")));
        uk.close();
    }

    private int count() {
        Cursor cursor = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }
}
