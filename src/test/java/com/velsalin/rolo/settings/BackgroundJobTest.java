package com.velsalin.rolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.roloscope.RoloscopeManager;
import com.velsalin.rolo.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

/**
 * Background receivers and work: the screen turning on over a locked phone moves the caller bubble
 * into a notification, and unlocking takes it back; the internet receiver resumes the pending uploads
 * once a usable network is there, and waits on mobile data when the backup is set to Wi-Fi only.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobTest {

    @Test
    public void screenOnWhileLockedShowsTheCallerAsANotificationUntilUnlocked() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        AppPreferences.setSystemSetup(104);
        AppPreferences.putBoolean("KEY_IS_FIRST_CALL_ROLOSCOPE_DONE", true);
        AppPreferences.putString("userid", "u-1001");   // signed up: unlocking is acted on
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+1 415 555 0102"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, RoloscopeManager.getInstance().getBubbleCount());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(notifications).getNotification(191));

        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(191));
        assertEquals(1, RoloscopeManager.getInstance().getBubbleCount());
        RoloscopeManager.getInstance().setEvent(4);
        RoloscopeManager.getInstance().dispatchAction();
    }

    @Test
    public void internetReceiverResumesUploadsOnWifi() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        int uploads = infos("RWORK_TAG_PHOTO_UPLOAD").size();
        int reminders = infos("RWORK_TAG_REMOTE_REM_NOTIFY").size();
        Utilities.enableInternetReceiver();
        assertEquals(WorkInfo.State.SUCCEEDED, waitForEnd("RWORK_TAG_NET_RECEIVER"));
        assertEquals(reminders + 1, infos("RWORK_TAG_REMOTE_REM_NOTIFY").size());
        assertEquals(uploads + 1, infos("RWORK_TAG_PHOTO_UPLOAD").size());
    }

    @Test
    public void internetReceiverWaitsOnMobileDataWhenBackupIsWifiOnly() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        AppPreferences.putInt("use_wifi_or_mobile_data", 2);
        int uploads = infos("RWORK_TAG_PHOTO_UPLOAD").size();
        int reminders = infos("RWORK_TAG_REMOTE_REM_NOTIFY").size();
        Utilities.enableInternetReceiver();
        for (int i = 0; i < 100 && infos("RWORK_TAG_REMOTE_REM_NOTIFY").size() == reminders; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        List<WorkInfo> receiver = infos("RWORK_TAG_NET_RECEIVER");
        assertEquals(WorkInfo.State.ENQUEUED, receiver.get(receiver.size() - 1).getState());
        assertEquals(reminders + 1, infos("RWORK_TAG_REMOTE_REM_NOTIFY").size());
        assertEquals(uploads, infos("RWORK_TAG_PHOTO_UPLOAD").size());
        WorkManager.getInstance().cancelAllWorkByTag("RWORK_TAG_NET_RECEIVER");
    }

    /** A connected network of that type, named as Android names it (WIFI, MOBILE). */
    private static void network(int type) throws Exception {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        java.lang.reflect.Field name = NetworkInfo.class.getDeclaredField("mTypeName");
        name.setAccessible(true);
        name.set(info, type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static List<WorkInfo> infos(String tag) throws Exception {
        return WorkManager.getInstance().getWorkInfosByTag(tag).get();
    }

    private static WorkInfo.State waitForEnd(String tag) throws Exception {
        for (int i = 0; i < 100; i++) {
            List<WorkInfo> list = infos(tag);
            WorkInfo.State state = list.get(list.size() - 1).getState();
            if (state.isFinished()) {
                return state;
            }
            Thread.sleep(100);
        }
        return null;
    }
}
