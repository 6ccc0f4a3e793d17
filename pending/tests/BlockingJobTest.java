package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.blocking.BlockedEntry;
import com.velsalin.rolo.blocking.BlockedLogStore;
import com.velsalin.rolo.ui.activities.ActivityBlockedLogs;
import com.velsalin.rolo.ui.activities.ActivityManageBlockList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * Blocking, as the app runs it: a number blocked by hand from the block list screen (once typed
 * wrong), the phone ringing from it (Android's PHONE_STATE broadcast to CallReceiver), and the
 * blocked call showing in the blocked log once the call ended.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockingJobTest {

    private CallLogProvider callLog;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        callLog = CallLogProvider.install();
        // Past onboarding: CallReceiver leaves calls alone before the app is set up.
        com.velsalin.rolo.prefs.AppPreferences.setSystemSetup(104);
    }

    @Test
    public void blocksATypedNumberAndLogsItsCall() throws Exception {
        ActivityManageBlockList screen = Robolectric.buildActivity(ActivityManageBlockList.class).setup().get();
        screen.findViewById(R.id.block_number_button).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();

        // A typo first: letters are not a number, the dialog says so and blocks nothing.
        ((EditText) dialog.findViewById(R.id.number)).setText("call me");
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_message).getVisibility());
        assertTrue(BlockedLogStore.getInstance().getBlockedEntries().isEmpty());

        ((EditText) dialog.findViewById(R.id.number)).setText("+1 415 555 0142");
        ((EditText) dialog.findViewById(R.id.name)).setText("Spam caller");
        dialog.findViewById(R.id.ok_button).performClick();
        waitFor(() -> !dialog.isShowing());
        ShadowLooper.idleMainLooper();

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
        waitFor(() -> BlockedLogStore.getInstance().getBlockedLogs(null, 10).size() == 1);

        Intent open = new Intent(app, ActivityBlockedLogs.class).putExtra("from_notification", true);
        ActivityBlockedLogs logs = Robolectric.buildActivity(ActivityBlockedLogs.class, open).setup().get();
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

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            Robolectric.flushBackgroundThreadScheduler();
        }
        assertTrue(condition.getAsBoolean());
    }
}
