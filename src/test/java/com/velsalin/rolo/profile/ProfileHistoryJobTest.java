package com.velsalin.rolo.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.CallLog;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.messages.TelephonyProvider;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The profile's recent section: the calls and SMS with the contact's number, newest first,
 * read from the phone's call log and messages when the profile opens (after its notes); another
 * number's calls are not among them; without the call log and SMS permissions it asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileHistoryJobTest {

    @Test
    public void profileShowsTheContactsRecentCallsAndSms() throws Exception {
        String shown = openAshasProfile(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);

        Context app = RuntimeEnvironment.getApplication();
        assertTrue(shown, shown.contains(app.getString(R.string.recent_section)));
        assertTrue(shown, shown.contains("See you at six"));
        // the two calls with Asha, by their durations, after the newer SMS
        assertTrue(shown, shown.indexOf("See you at six") < shown.indexOf("1:05"));
        assertTrue(shown, shown.indexOf("1:05") < shown.indexOf("2:10"));
        assertFalse(shown, shown.contains("5:00"));
        assertFalse(shown, shown.contains("555-0101"));
        assertTrue(shown, shown.contains("Lease renewal"));
    }

    @Test
    public void withoutCallLogAndSmsPermissionTheProfileAsksForThem() throws Exception {
        String shown = openAshasProfile();

        Context app = RuntimeEnvironment.getApplication();
        assertTrue(shown, shown.contains(app.getString(R.string.permission_call_log_tab)));
        assertTrue(shown, shown.contains(app.getString(R.string.permission_sms_log_tab)));
        assertFalse(shown, shown.contains("See you at six"));
        assertFalse(shown, shown.contains("1:05"));
        assertTrue(shown, shown.contains("Lease renewal"));
    }

    /**
     * Asha (with two calls, an SMS and a note) and Ben (a call) on a phone with these permissions
     * besides the contacts'; Asha's profile opened from the contacts list: the texts it shows.
     */
    private static String openAshasProfile(String... permissions) throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        Shadows.shadowOf(app).grantPermissions(permissions);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "080-2222 3333");
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        long now = System.currentTimeMillis();
        CallLogProvider calls = CallLogProvider.install();
        calls.addCall("08022223333", CallLog.Calls.INCOMING_TYPE, now - 3600000, 65);
        calls.addCall("080-2222 3333", CallLog.Calls.OUTGOING_TYPE, now - 7200000, 130);
        calls.addCall("(415) 555-0101", CallLog.Calls.INCOMING_TYPE, now - 1800000, 300);
        TelephonyProvider.install().addSms("08022223333", "See you at six", 1, now - 600000, true);
        HomeActivityNew home = FreshContacts.firstStart();
        ReminderManager.getInstance().addReminder(ProfileJobTest.contact("Asha Rao").getKey(), "Lease renewal", 102, 0L, null);
        ProfileJobTest.settle();

        Utilities.openProfileDetails(home, ProfileJobTest.contact("Asha Rao"), "0");
        ActivityProfileDetails profile = Robolectric.buildActivity(ActivityProfileDetails.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        ProfileJobTest.settle();
        View list = profile.getWindow().getDecorView();
        ProfileJobTest.layout(list);
        ProfileJobTest.settle();
        return ProfileJobTest.texts(list);
    }
}
