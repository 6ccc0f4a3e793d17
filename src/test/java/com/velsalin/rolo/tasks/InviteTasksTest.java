package com.velsalin.rolo.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * The connection screens' server calls: invite a number to Rolo by SMS (317) and ask a Rolo user
 * to update their app (293), against the local replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteTasksTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
        server.registerUser("u2", "i2", "+919800000002");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object run(Object arg, int type) throws Exception {
        final Object[] got = new Object[1];
        new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int taskType) {
                got[0] = result;
            }
        }, arg, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        ShadowLooper.idleMainLooper();
        return got[0];
    }

    @Test
    public void smsInvitesGoOnlyToValidNumbersOfPeopleNotOnRolo() throws Exception {
        assertArrayEquals(new Object[]{0}, (Object[]) run(new Object[]{"+91 98111 22334", null}, 317));
        assertArrayEquals(new Object[]{409}, (Object[]) run(new Object[]{"98000 00002", null}, 317));
        assertArrayEquals(new Object[]{400}, (Object[]) run(new Object[]{"12-34", null}, 317));

        assertEquals(1, server.getSmsInvites().size());
        assertArrayEquals(new String[]{"u1", "+91 98111 22334"}, server.getSmsInvites().get(0));
    }

    @Test
    public void anUpdateRequestReachesOnlyAKnownRoloUser() throws Exception {
        assertArrayEquals(new Object[]{0, "u2"}, (Object[]) run("u2", 293));
        assertEquals(Collections.singletonList("u1"), server.getUpgradeRequests("u2"));
        assertNull(run("nobody", 293));
    }
}
