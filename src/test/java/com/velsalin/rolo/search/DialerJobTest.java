package com.velsalin.rolo.search;

import static com.velsalin.rolo.backup.SettingsRows.find;
import static com.velsalin.rolo.backup.SettingsRows.layout;
import static com.velsalin.rolo.backup.SettingsRows.shown;
import static com.velsalin.rolo.backup.SettingsRows.tap;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactStoreJobTest;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.dialogs.NumberChooserDialog;
import com.velsalin.rolo.ui.activities.ActivityDialer;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.ContactSearchAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The dialer from the home screen's floating button: keys tapped on the pad find contacts by the
 * letters on the keys (T9, 2742 = "Asha"); tapping the row of the one found calls its number.
 */
@RunWith(RobolectricTestRunner.class)
public class DialerJobTest {

    @Before
    public void freshPhone() throws Exception {
        com.velsalin.rolo.contacts.FreshContacts.reset();
    }

    @Test
    public void keysFindAContactByNameAndCallIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        AppPreferences.setSystemSetup(104);
        ContactStoreJobTest.addToStore("c1", "Asha Rao", "+91 98450 12345");
        ContactStoreJobTest.addToStore("c2", "Ben Okafor", "(415) 555-0101");
        ContactStoreJobTest.addToStore("c3", "Bianca Shaw", "555 0103");
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        ContactStoreJobTest.loadCache();

        home.fab.performClick();
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityDialer.class.getName(), intent.getComponent().getClassName());
        ActivityDialer dialer = Robolectric.buildActivity(ActivityDialer.class, intent).setup().get();
        SearchJobTest.idle();
        ContactSearchAdapter results = (ContactSearchAdapter)
                ((RecyclerView) dialer.findViewById(R.id.resultsRecyclerView)).getAdapter();

        View pad = dialer.findViewById(R.id.recyclerGridview);
        for (char key : "2742".toCharArray()) {
            tap(pad, String.valueOf(key));
        }
        SearchJobTest.idle();
        assertEquals("2742", shown((EditText) dialer.findViewById(R.id.number_edit_text)).getText().toString());

        int found = 0;
        for (int i = 0; i < results.getItems().size(); i++) {
            if (results.getItems().get(i) instanceof MessageSummary) {
                found++;
            }
        }
        assertEquals(1, found);
        tap(dialer.findViewById(R.id.resultsRecyclerView), "Asha Rao");
        Intent call = null;
        for (int i = 0; i < 50 && call == null; i++) {
            SearchJobTest.idle();
            call = Shadows.shadowOf(dialer).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+91 98450 12345", call.getData().getSchemeSpecificPart());
    }

    /** Tapping a found contact with two numbers and no default, then one number in the chooser, calls that number. */
    @Test
    public void theNumberPickedInTheChooserIsCalled() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        AppPreferences.setSystemSetup(104);
        ContactStoreJobTest.addToStore("c1", "Asha Rao", "+91 98450 12345", "080-2222 3333");
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        ContactStoreJobTest.loadCache();
        home.fab.performClick();
        ActivityDialer dialer = Robolectric.buildActivity(ActivityDialer.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        View results = dialer.findViewById(R.id.resultsRecyclerView);
        for (char key : "2742".toCharArray()) {
            tap(dialer.findViewById(R.id.recyclerGridview), String.valueOf(key));
        }
        waitFor(() -> {
            layout(results.getRootView());
            return find(results, "Asha Rao") != null;
        });
        tap(results, "Asha Rao");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof NumberChooserDialog);
        Shadows.shadowOf(dialer).clearNextStartedActivities();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.chooser_list_view), "080-2222 3333");

        assertTrue("a call is placed", waitFor(() -> Shadows.shadowOf(dialer).peekNextStartedActivity() != null));
        Intent call = Shadows.shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("080-2222 3333", call.getData().getSchemeSpecificPart());
    }
}
