package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ScheduledSmsDao;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.OrgScheduleSmsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Scheduled SMS that ask to be confirmed before they go: when their time comes nothing is sent,
 * they wait (status 2) and a notification lists them; opening it shows the scheduled SMS screen,
 * which marks them as seen (status 4): still pending, no longer waiting for the notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class ScheduledConfirmJobTest {

    @Test
    public void confirmBeforeSendWaitsUntilSeen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        AppPreferences.putString("userid", "u1");
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        TelephonyProvider.install();
        MessageRecord conversation = new MessageRecord();
        conversation.setNormalizedAddress("+14155550101");
        ActivityMessageThread thread = Robolectric.buildActivity(ActivityMessageThread.class,
                new Intent(app, ActivityMessageThread.class).putExtra("sms_log_data", conversation)).setup().get();
        for (String text : new String[]{"Happy birthday!", "Cake at six"}) {
            thread.findViewById(R.id.send_button).performLongClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.message)).setText(text);
            dialog.findViewById(R.id.cancel_button).performClick();
            dialog.findViewById(R.id.select_option_layout).performClick();   // confirm before sending
            dialog.findViewById(R.id.schdeule_button).performClick();
        }

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> due = alarms.getScheduledAlarms();
        assertEquals(2, due.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : due) {
            app.sendBroadcast(Shadows.shadowOf(alarm.operation).getSavedIntent());
            ShadowLooper.idleMainLooper();
        }
        assertNull(Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals(2, ScheduledSmsDao.getInstance().getActiveSms().size());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent[] opened = Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(104).contentIntent).getSavedIntents();
        Intent list = opened[opened.length - 1];
        assertEquals(OrgScheduleSmsActivity.class.getName(), list.getComponent().getClassName());
        Robolectric.buildActivity(OrgScheduleSmsActivity.class, list).setup();
        for (int i = 0; i < 100 && !ScheduledSmsDao.getInstance().getActiveSms().isEmpty(); i++) {
            Thread.sleep(50);                                               // marked off the main thread
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, ScheduledSmsDao.getInstance().getActiveSms().size());
        List<ContactRecord2> pending = ScheduledSmsDao.getInstance().getPendingSms();
        assertEquals(2, pending.size());
    }
}
