package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.BillerSms;
import com.velsalin.rolo.ui.support.BillsPersistor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Bills found in SMS: the first opening of the messages tab starts the scan (WorkerBillerSMSScan)
 * of an Indian user's inbox; a biller's bill with an amount and a coming due date becomes an
 * automatic reminder and marks its thread as a biller's, a debit notice and a friend's text do not.
 */
@RunWith(RobolectricTestRunner.class)
public class BillScanJobTest {

    @Test
    public void billFromABillerBecomesAReminder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        TelephonyProvider store = TelephonyProvider.install();
        long now = System.currentTimeMillis();
        String due = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(now + 10L * 24 * 3600 * 1000));
        store.addSms("VM-AIRTEL", "Your Airtel bill of Rs. 1,250.50 is due on " + due + ". Please pay on time.", 1, now - 3600000, true);
        store.addSms("AD-HDFCBK", "Rs. 500 debited from your account, pay later due on " + due + ".", 1, now - 7200000, true);
        store.addSms("+919845012345", "Dinner is due at 8, pay at the counter " + due + ".", 1, now - 1800000, true);

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        MessagesTabJobTest.openMessagesTab(home);
        ArrayList<BillerSms> reminders = null;
        for (int i = 0; i < 100 && reminders == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            reminders = BillsPersistor.loadSmsReminders(false);
        }

        assertEquals(1, reminders.size());
        BillerSms bill = reminders.get(0);
        assertEquals("VM-AIRTEL", bill.getSender());
        assertTrue(bill.getParsedAmount(), bill.getParsedAmount().endsWith("1,250.50"));
        assertTrue(BillsPersistor.containsThreadId(bill.getThreadId()));
        assertFalse(BillsPersistor.containsThreadId(String.valueOf(Long.parseLong(bill.getThreadId()) + 1)));
    }

    /** An IRCTC ticket SMS without a departure time becomes a travel reminder whose notification tells its train and route. */
    @Test
    public void ticketWithoutDepartureTimeKeepsItsRoute() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        TelephonyProvider store = TelephonyProvider.install();
        long now = System.currentTimeMillis();
        String journey = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(now + 10L * 24 * 3600 * 1000));
        store.addSms("VM-IRCTCI", "PNR:4512345678,TRAIN:12951,DOJ:" + journey + ",SL,NDLS-BCT,ASHA RAO,S5 42", 1, now - 3600000, true);

        com.velsalin.rolo.prefs.AppPreferences.putString("userid", "u1");
        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        MessagesTabJobTest.openMessagesTab(Robolectric.buildActivity(HomeActivityNew.class).setup().get());
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        SettingsRows.waitFor(() -> alarms.peekNextScheduledAlarm() != null);   // the reminder, the day before the journey
        app.sendBroadcast(Shadows.shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        Notification shown = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6789);
        assertEquals("IRCTC (12951, NDLS-BCT)", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
