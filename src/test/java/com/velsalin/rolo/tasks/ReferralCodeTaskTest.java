package com.velsalin.rolo.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The premium screen's "apply referral code" task (361) against the local replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ReferralCodeTaskTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
        server.registerUser("u2", "i2", "+919800000002");
        server.addReferralCode("ASHA30", "u2", 30);
        server.addReferralCode("MINE10", "u1", 10);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object apply(String code) throws Exception {
        final Object[] got = new Object[1];
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int taskType) {
                got[0] = result;
            }
        }, code, 361);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        ShadowLooper.idleMainLooper();
        return got[0];
    }

    @Test
    public void aFriendsCodeGivesItsFreeDaysOnceAndOwnOrUnknownCodesAreRefused() throws Exception {
        assertEquals(412, apply("MINE10"));
        assertEquals(412, apply("NOPE99"));
        assertFalse(ReferralManager.getInstance().hasFreePremium());

        assertEquals(200, apply("ASHA30"));
        assertTrue(ReferralManager.getInstance().hasFreePremium());
        assertEquals(30, ReferralManager.getInstance().getBenefitBanner().getBenefit());

        assertEquals(412, apply("ASHA30"));
    }

    @Test
    public void anUnreachableServerIsReportedAsUnavailable() throws Exception {
        server.stop();
        assertEquals(503, apply("ASHA30"));
        assertFalse(ReferralManager.getInstance().hasFreePremium());
    }
}
