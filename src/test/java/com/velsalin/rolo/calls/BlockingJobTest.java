package com.velsalin.rolo.calls;

import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.open;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static com.velsalin.rolo.backup.SettingsRows.shown;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.blocking.BlockedEntry;
import com.velsalin.rolo.blocking.BlockedLogStore;
import com.velsalin.rolo.ui.activities.ActivityBlockListSettings;
import com.velsalin.rolo.ui.activities.ActivityBlockedLogs;
import com.velsalin.rolo.ui.activities.ActivityManageBlockList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * Blocking, as the app runs it: a number blocked by hand on the block list screen (reached from the
 * home menu's settings; once typed wrong), the phone ringing from it (Android's PHONE_STATE
 * broadcast to CallReceiver), the "blocked" notification, and the blocked log it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingJobTest {

    private CallLogProvider callLog;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone permissions as the app asks for them (PermissionManager, request 101).
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        callLog = CallLogProvider.install();
        // Past onboarding: CallReceiver leaves calls alone before the app is set up.
        com.velsalin.rolo.prefs.AppPreferences.setSystemSetup(104);
    }

    @Test
    public void blocksATypedNumberAndLogsItsCall() throws Exception {
        // Home menu -> Settings -> Block list -> blocked numbers, as the screens open each other.
        ActivityBlockListSettings blockList = open(ActivityBlockListSettings.class,
                clickRow(settingsFromHome(), R.string.settings_menu_block_list));
        shown(blockList.findViewById(R.id.block_list_numbers_row)).performClick();
        ActivityManageBlockList screen = open(ActivityManageBlockList.class, shadowOf(blockList).getNextStartedActivity());
        shown(screen.findViewById(R.id.block_number_button)).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();

        // A typo first: letters are not a number, the dialog says so and blocks nothing.
        ((EditText) shown(dialog.findViewById(R.id.number))).setText("call me");
        shown(dialog.findViewById(R.id.ok_button)).performClick();
        assertEquals(screen.getString(R.string.enter_valid_number),
                ((TextView) shown(dialog.findViewById(R.id.error_message))).getText().toString());
        assertTrue(BlockedLogStore.getInstance().getBlockedEntries().isEmpty());

        ((EditText) dialog.findViewById(R.id.number)).setText("+1 415 555 0142");
        ((EditText) shown(dialog.findViewById(R.id.name))).setText("Spam caller");
        shown(dialog.findViewById(R.id.ok_button)).performClick();
        assertTrue(waitFor(() -> !dialog.isShowing()));

        ArrayList<BlockedEntry> entries = BlockedLogStore.getInstance().getBlockedEntries();
        assertEquals(1, entries.size());
        assertEquals("Spam caller", entries.get(0).getLabel());
        RecyclerView list = screen.findViewById(R.id.blocked_numbers_recycler);
        assertEquals(1, list.getAdapter().getItemCount());

        // The blocked number rings, then hangs up; a friend's call is not blocked.
        long now = System.currentTimeMillis();
        callLog.addCall("4155550142", CallLog.Calls.INCOMING_TYPE, now + 1000, 0);
        callLog.addCall("4155550100", CallLog.Calls.INCOMING_TYPE, now + 2000, 30);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(BlockManager.getInstance().checkIncomingCall("+14155550142", false, false));
        assertFalse(BlockManager.getInstance().checkIncomingCall("+14155550100", false, false));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+14155550142"));
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        ShadowLooper.idleMainLooper();
        assertTrue(waitFor(() -> BlockedLogStore.getInstance().getBlockedLogs(null, 10).size() == 1));

        // The "blocked" notification opens the blocked log.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(166) != null));
        Notification blocked = shadowOf(nm).getNotification(166);
        assertEquals("Call from 4155550142 blocked", blocked.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(blocked.contentIntent).getSavedIntent();
        ActivityBlockedLogs logs = open(ActivityBlockedLogs.class, open);
        assertNull(shadowOf(nm).getNotification(166));
        assertEquals(logs.getString(R.string.block_list_logs), ((Toolbar) logs.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView rows = logs.findViewById(R.id.blocked_logs_recycler);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("4155550142", ((TextView) rows.getChildAt(0).findViewById(R.id.blocked_log_number)).getText().toString());
    }

    private static Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        return intent;
    }
}
