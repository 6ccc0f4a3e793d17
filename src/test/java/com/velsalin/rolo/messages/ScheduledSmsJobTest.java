package com.velsalin.rolo.messages;

import static com.velsalin.rolo.backup.SettingsRows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ScheduledSmsDao;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;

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
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * A scheduled SMS of a signed-up user: a long press on a thread's send button opens the schedule dialog; an empty text
 * is refused, a written one is stored with an exact alarm at the default time; when the alarm
 * fires, ReminderReceiver sends it through SmsManager and it is no longer pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class ScheduledSmsJobTest {

    @Test
    public void scheduledSmsGoesOutAtItsTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        AppPreferences.putString("userid", "u1");                       // a signed-up user: background work runs
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        TelephonyProvider store = TelephonyProvider.install();
        store.addSms("+14155550101", "Call me tonight", 1, System.currentTimeMillis() - 60000, true);

        MessageRecord conversation = new MessageRecord();
        conversation.setNormalizedAddress("+14155550101");
        ActivityMessageThread thread = Robolectric.buildActivity(ActivityMessageThread.class,
                new Intent(app, ActivityMessageThread.class).putExtra("sms_log_data", conversation)).setup().get();
        shown(thread.findViewById(R.id.send_button)).performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.cancel_button).performClick();         // "later" with no text
        assertEquals(app.getString(R.string.empty_message_body_error_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.message)).setText("Happy birthday!");
        dialog.findViewById(R.id.cancel_button).performClick();
        dialog.findViewById(R.id.schdeule_button).performClick();
        assertEquals(1, ScheduledSmsDao.getInstance().getPendingSms().size());

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
        assertNull(sms.getLastSentMultipartTextMessageParams());

        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        app.sendBroadcast(fired);
        ShadowLooper.idleMainLooper();
        ShadowSmsManager.TextMultipartParams sent = Shadows.shadowOf(SmsManager.getSmsManagerForSubscriptionId(
                SmsManager.getDefaultSmsSubscriptionId())).getLastSentMultipartTextMessageParams();
        assertEquals("14155550101", sent.getDestinationAddress());
        assertEquals("Happy birthday!", String.join("", sent.getParts()));
        assertEquals(0, ScheduledSmsDao.getInstance().getPendingSms().size());
    }
}
