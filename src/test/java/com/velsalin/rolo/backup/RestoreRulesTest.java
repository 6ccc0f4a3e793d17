package com.velsalin.rolo.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.background.RestoreSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a call-log/SMS restore keeps its place (RestoreSession, as WorkerRestoreCall runs it). */
@RunWith(RobolectricTestRunner.class)
public class RestoreRulesTest {

    @Test
    public void interruptedRestoreResumesWhereItStoppedAndReportsItsEnd() {
        RestoreSession first = new RestoreSession(333, 10);
        assertEquals(0, first.startSession(10, false));
        first.incrementDone();
        first.incrementDone();
        first.incrementDup();
        // the worker is killed here: no endSession()

        final int[][] reported = new int[1][];
        LocalBroadcastManager.getInstance(ApplicationNekt.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reported[0] = intent.getIntArrayExtra("CallLogRestoreProgressData");
            }
        }, new IntentFilter("com.rolo.CalllogRestoreProgress"));

        RestoreSession second = new RestoreSession(333, 10);
        assertEquals("resumes after the items already done", 2, second.startSession(10, false));
        second.incrementDone();
        second.endSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{333, 3, 10, 1, 1}, reported[0]);

        // a finished restore starts again from the first item; an SMS restore keeps its own place
        assertEquals(0, new RestoreSession(333, 4).startSession(4, false));
        assertEquals(0, new RestoreSession(222, 4).startSession(4, false));
    }
}
