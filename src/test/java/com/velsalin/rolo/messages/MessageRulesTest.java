package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.telephony.SmsManager;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.ScheduledSmsDao;
import com.velsalin.rolo.model.ContactRecord2;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.reminder.ScheduledSmsManager;
import com.velsalin.rolo.ui.support.BillerSms;
import com.velsalin.rolo.ui.support.SmsBillsHelper;
import com.velsalin.rolo.ui.support.SmsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The rules the message jobs rest on: bill amounts and due dates, scheduling refusals, which
 * scheduled SMS get their alarms set again, sending as a non-default app.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest {

    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void billAmountsAreReadAfterRsOrInr() {
        assertTrue(SmsBillsHelper.extractBillAmount("Bill of Rs. 1,250.50 is due").endsWith(" 1,250.50"));
        assertTrue(SmsBillsHelper.extractBillAmount("pay INR499 by Friday").endsWith(" 499"));
        assertNull(SmsBillsHelper.extractBillAmount("Your bill is due, please pay"));
    }

    @Test
    public void billDueDatesDecideWhetherItIsDueSoon() {
        long now = System.currentTimeMillis();
        BillerSms coming = bill("Rs 900 due on " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now + 5 * DAY)) + " ok");
        coming.parseDates(coming.getBody());
        assertTrue(coming.isDueSoon());
        assertTrue(coming.getReminderTime() < coming.getDueDate());

        BillerSms old = bill("Rs 900 was due on " + new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new Date(now - 60 * DAY)) + ".");
        old.parseDates(old.getBody());
        assertFalse(old.isDueSoon());

        BillerSms undated = bill("Rs 900 due soon, pay now");
        assertNull(undated.parseDates(undated.getBody()));
        assertFalse(undated.isDueSoon());
    }

    @Test
    public void schedulingNeedsANumberATimeAndThisInstall() {
        ContactRecord2 noNumber = new ContactRecord2();
        noNumber.setLastModified(System.currentTimeMillis() + DAY);
        assertEquals(0L, ScheduledSmsManager.getInstance().scheduleSms(noNumber));
        ContactRecord2 noTime = new ContactRecord2();
        noTime.setNumber("+14155550101");
        assertEquals(0L, ScheduledSmsManager.getInstance().scheduleSms(noTime));
        assertFalse(ScheduledSmsManager.getInstance().updateSmsStatus(0, 3));

        ScheduledSmsManager.getInstance().setSmsAlarm(7, System.currentTimeMillis() + DAY, "another-install");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void alarmsAreSetAgainOnlyForThisInstallsSmsStillToGo() throws Exception {
        AppPreferences.putString("installid", "install-1");
        long now = System.currentTimeMillis();
        long mine = schedule(now + DAY);
        long tooLate = schedule(now - 2 * DAY);
        long theirs = schedule(now + DAY);
        ContentValues restoredFromAnotherPhone = new ContentValues();
        restoredFromAnotherPhone.put("data10", "install-2");
        ScheduledSmsDao.getInstance().updateScheduledSms(theirs, restoredFromAnotherPhone);
        for (long id : new long[]{mine, tooLate, theirs}) {
            ScheduledSmsManager.getInstance().cancelSmsAlarm(id);            // as the phone restarting loses them
        }
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.peekNextScheduledAlarm());

        ScheduledSmsManager.getInstance().init();
        for (int i = 0; i < 100 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(mine, Shadows.shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getLongExtra("rowId", 0));
    }

    private static long schedule(long time) {
        ContactRecord2 sms = new ContactRecord2();
        sms.setNumber("+14155550101");
        sms.setNickname("Good luck today");
        sms.setLastModified(time);
        return ScheduledSmsManager.getInstance().scheduleSms(sms);
    }

    @Test
    public void notTheDefaultSmsAppSendsNothingAndReportsFailures() {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        SmsController sms = SmsController.getInstance();
        assertEquals(-2, sms.sendViaRolo(app, "+14155550101", "Hi", null, null, null));
        assertNull(Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals("Hi", sms.appendSignature("Hi"));
        assertEquals(app.getString(R.string.ser_not_available), sms.showSendResultToast(app, SmsManager.RESULT_ERROR_NO_SERVICE));
    }

    private static BillerSms bill(String body) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"body", "_id", "date", "address", "thread_id"});
        cursor.addRow(new Object[]{body, 1, System.currentTimeMillis(), "VM-AIRTEL", "1"});
        cursor.moveToFirst();
        return new BillerSms(cursor);
    }
}
