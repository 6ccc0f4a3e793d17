package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.CoachActivity;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.RecentCallFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The calls tab as the launcher shows it: the phone's call log (several calls, two in a row from
 * the same number, one from a withheld number) listed newest first, repeated calls counted on one
 * row, the withheld caller shown as unknown. Its pro tip opens the section tips.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTabJobTest {

    @Test
    public void listsTheCallLogNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone permissions as the app asks for them (PermissionManager, request 101).
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        CallLogProvider callLog = CallLogProvider.install();
        long now = System.currentTimeMillis();
        callLog.addCall("+1 212 555 0199", CallLog.Calls.OUTGOING_TYPE, now - 300000, 120);
        callLog.addCall("4155550101", CallLog.Calls.MISSED_TYPE, now - 200000, 0);
        callLog.addCall("4155550101", CallLog.Calls.MISSED_TYPE, now - 100000, 0);
        callLog.addCall("", CallLog.Calls.INCOMING_TYPE, now - 50000, 30);

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        home.selectTab(HomeActivityNew.TAB_CALLS);
        RecentCallFragment calls = null;
        for (int i = 0; i < 100 && (calls == null || calls.callLogs == null); i++) {
            for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof RecentCallFragment) calls = (RecentCallFragment) f;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(3, calls.callLogs.size());
        ProfileItem unknown = calls.callLogs.get(0);
        assertEquals(CallLog.Calls.PRESENTATION_UNKNOWN, unknown.getUpdatedAt());
        ProfileItem missed = calls.callLogs.get(1);
        assertEquals("4155550101", missed.getCaption());
        assertEquals(1, missed.getChildren().size());
        assertEquals("+1 212 555 0199", calls.callLogs.get(2).getCaption());
    }

    /** The pro tip over the call log opens the section tips, whose "next" steps through to the last one. */
    @Test
    public void theProTipStepsThroughTheSectionTips() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        CallLogProvider.install().addCall("4155550101", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis(), 30);
        AppPreferences.putBoolean("KEY_HOME_SWIPE_COACH_DONE", true);
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        home.selectTab(HomeActivityNew.TAB_CALLS);
        View decor = home.getWindow().getDecorView();
        assertTrue(SettingsRows.waitFor(() -> SettingsRows.find(decor, home.getString(R.string.tip_protip)) != null));

        SettingsRows.row(decor, home.getString(R.string.tip_btn_learn)).performClick();
        Intent started;
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (started.getComponent() == null);
        CoachActivity tips = SettingsRows.open(CoachActivity.class, started);
        int shown = 1;
        while (tips.findViewById(R.id.ctrl_button).getVisibility() == View.VISIBLE) {
            SettingsRows.row(tips, R.string.coach_next).performClick();
            shown++;
            // the tips move as they are drawn
            tips.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        }
        assertEquals(5, shown);
        SettingsRows.row(tips, R.string.coach_done).performClick();
        assertTrue(tips.isFinishing());
        assertTrue(AppPreferences.getBoolean("KEY_HOME_COACH_DONE"));
    }

    /** Typing a name for one unknown caller, then tapping another caller's avatar, adds the first caller under that name. */
    @Test
    public void theNameTypedGoesToTheCallerBeingAdded() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        PhonebookProvider.install();
        CallLogProvider callLog = CallLogProvider.install();
        callLog.addCall("+1 415 555 0101", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 200000, 30);
        callLog.addCall("+1 212 555 0199", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 100000, 30);
        SettingsDao.getInstance().putString("userEmail", "me@gmail.com");
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        HomeActivityNew home = FreshContacts.firstStart();
        ContactStore.getInstance().createNetwork(1002, "me@gmail.com");
        home.selectTab(HomeActivityNew.TAB_CALLS);
        View decor = home.getWindow().getDecorView();
        assertTrue(SettingsRows.waitFor(() -> SettingsRows.find(decor, "+1 212 555 0199") != null));

        avatarOf(decor, "+1 415 555 0101").performClick();
        ((TextView) ((View) avatarOf(decor, "+1 415 555 0101").getParent()).findViewById(R.id.enter_name))
                .setText("Dana Whitfield");
        avatarOf(decor, "+1 212 555 0199").performClick();
        ContactCache cache = ContactCache.getInstance();
        assertTrue(SettingsRows.waitFor(() -> cache.getContactByNumber("14155550101") != null
                || cache.getContactByNumber("12125550199") != null));
        assertNull("added with the other caller's number", cache.getContactByNumber("12125550199"));
        assertEquals("Dana Whitfield", cache.getContactByNumber("14155550101").getTitle());
    }

    /** The avatar of the row showing the text (a call log or conversation row). */
    public static View avatarOf(View decor, String number) {
        SettingsRows.layout(decor);
        View row = SettingsRows.find(decor, number);
        while (row.findViewById(R.id.profile_image_container) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.profile_image_container);
    }
}
