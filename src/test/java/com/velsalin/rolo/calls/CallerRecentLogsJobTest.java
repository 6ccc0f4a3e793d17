package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.CallType;
import com.velsalin.rolo.messages.TelephonyProvider;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.roloscope.RoloscopeOverlay;
import com.velsalin.rolo.ui.support.FeedAdapter2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;

/**
 * The caller overlay's recent list: a caller rings, the bubble is tapped, and the overlay's first
 * tab lists the calls and SMS with that caller (not with others), newest first, 15 rows a page.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerRecentLogsJobTest {

    private static final String CALLER = "+1 212 555 0199";
    private CallLogProvider callLog;
    private TelephonyProvider sms;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_SMS,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.setSystemSetup(104);
        callLog = CallLogProvider.install();
        sms = TelephonyProvider.install();
    }

    @Test
    public void tappedBubbleListsTheCallersCallsAndMessagesPageByPage() throws Exception {
        callLog.addCall("4155550100", CallLog.Calls.INCOMING_TYPE, 500L, 30);
        for (int i = 1; i <= 16; i++) {
            callLog.addCall(i % 2 == 0 ? "2125550199" : "+1 212-555-0199",
                    i == 16 ? CallLog.Calls.MISSED_TYPE : CallLog.Calls.OUTGOING_TYPE, i * 1000L, i);
        }
        sms.addSms("+12125550199", "Running late", Telephony.Sms.MESSAGE_TYPE_INBOX, 15_500L, true);

        RecyclerView list = openOverlay();
        FeedAdapter2 adapter = (FeedAdapter2) list.getAdapter();
        ArrayList<ListEntry> rows = adapter.getFeedItems();
        assertEquals(30, rows.get(0).getPosition());
        assertEquals(CallType.MISSED, ((ProfileItem) rows.get(0).getPayload()).getOwner());
        assertEquals(31, rows.get(1).getPosition());
        assertEquals("Running late", ((MessageRecord) rows.get(1).getPayload()).getAddress());
        assertEquals(15, ((ProfileItem) rows.get(2).getPayload()).getCreatedAt());

        // the list stops at its end: the next page comes, the caller's older calls (not the other number's)
        list.smoothScrollBy(0, 400);
        for (int i = 0; i < 50 && rows.size() < 17; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        rows = adapter.getFeedItems();
        assertEquals(17, rows.size());
        for (int i = 2; i < 17; i++) {
            assertEquals(17 - i, ((ProfileItem) rows.get(i).getPayload()).getCreatedAt());
        }
        assertTrue(adapter.loadingDone);
    }

    /** The caller rings (after a first call, which the app leaves alone); the bubble is tapped. */
    private RecyclerView openOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(ringing("+1 415 555 0101"));
        app.sendBroadcast(ringing(CALLER));
        ShadowLooper.idleMainLooper();

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        View bubble = null;
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.bubble_card_container) != null) bubble = view;
        }
        long t = SystemClock.uptimeMillis();
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(RoloscopeOverlay.class.getName(), open.getComponent().getClassName());

        RoloscopeOverlay overlay = Robolectric.buildActivity(RoloscopeOverlay.class, open).setup().get();
        RecyclerView list = overlay.findViewById(R.id.ro_logs_recycler);
        for (int i = 0; i < 100 && ((FeedAdapter2) list.getAdapter()).getFeedItems().isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        View root = overlay.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list;
    }

    private static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }
}
