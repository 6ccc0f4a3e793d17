package com.velsalin.rolo.settings;

import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.find;
import static com.velsalin.rolo.backup.SettingsRows.fromHome;
import static com.velsalin.rolo.backup.SettingsRows.layout;
import static com.velsalin.rolo.backup.SettingsRows.open;
import static com.velsalin.rolo.backup.SettingsRows.row;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static com.velsalin.rolo.backup.SettingsRows.signedInServer;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityAdvancedSettings;
import com.velsalin.rolo.ui.activities.ActivityHelp;
import com.velsalin.rolo.ui.activities.ActivityLangSettings;
import com.velsalin.rolo.ui.activities.ActivityPremium;
import com.velsalin.rolo.ui.activities.ActivityReminderSettings;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.ActivityThemeSettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.server.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings and help from the home screen's menu: the settings list opens the language and theme
 * screens (the search language is chosen in LanguageDialog, a premium theme needs premium), restore
 * waits for a signed-up user (a running one shows its progress in the list), advanced settings send
 * the app's log to the server for support (as the app_diagnostics link does), and help lists its
 * chat and FAQ.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    @Before
    public void contactsAllowed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void menuSettingsLanguageChoiceIsKeptAndShown() {
        ActivityLangSettings language = open(ActivityLangSettings.class, clickRow(settingsFromHome(), R.string.settings_language));
        TextView summary = (TextView) language.findViewById(R.id.settings_text_row_summary);
        assertEquals("English", summary.getText().toString());

        language.findViewById(R.id.settings_text_row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        row(dialog.getWindow().getDecorView(), "Deutsch").performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals("de", AppPreferences.getString("KEY_T9_LANGUAGE"));
        assertEquals("Deutsch", summary.getText().toString());
    }

    @Test
    public void premiumThemeOpensPremiumForAFreeUserAndTheFreeOneIsApplied() {
        ActivityThemeSettings themes = open(ActivityThemeSettings.class, clickRow(settingsFromHome(), R.string.settings_themes));
        ViewPager pager = (ViewPager) themes.findViewById(R.id.themes_view_pager);
        assertShown(themes, themes.getString(R.string.settings_themes), themes.getString(R.string.theme_light_name),
                themes.getString(R.string.free_theme_label));

        pager.setCurrentItem(1);
        assertEquals(themes.getString(R.string.theme_dark_name), ((TextView) themes.findViewById(R.id.theme_name)).getText().toString());
        themes.findViewById(R.id.apply_button).performClick();
        Intent premium = shadowOf(themes).getNextStartedActivity();
        assertEquals(ActivityPremium.class.getName(), premium.getComponent().getClassName());
        assertEquals(0, AppPreferences.getInt("theme_type", 0));

        pager.setCurrentItem(0);
        themes.findViewById(R.id.apply_button).performClick();
        assertEquals(11, AppPreferences.getInt("theme_type", 0));
        Intent home = shadowOf(themes).getNextStartedActivity();
        assertEquals(HomeActivityNew.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void reminderSettingsKeepVibrationAndASilentTone() {
        ActivityReminderSettings reminders = open(ActivityReminderSettings.class, clickRow(settingsFromHome(), R.string.settings_reminder));
        reminders.findViewById(R.id.reminder_vibrate_switch).performClick();
        assertTrue(AppPreferences.getBoolean("KEY_IS_VIBRATE_ENABLED", false));

        reminders.findViewById(R.id.reminder_tone_row).performClick();
        shadowOf(reminders).receiveResult(shadowOf(reminders).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        assertEquals("None", AppPreferences.getString("KEY_RINGTONE_SOUND_URI"));
        assertEquals(reminders.getString(R.string.notification_tone_none),
                ((TextView) reminders.findViewById(R.id.reminder_tone_name)).getText().toString());

        reminders.findViewById(R.id.toolbar).getTouchables().get(0).performClick();
        assertTrue(reminders.isFinishing());
    }

    @Test
    public void restoreForANewUserExplainsAndOpensNothing() {
        assertNull(clickRow(settingsFromHome(), R.string.settings_restore));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A call-log restore that runs while the settings list is open shows its progress in the Restore row, to its end. */
    @Test
    public void restoreRunningWhileSettingsAreOpenShowsInTheRestoreRow() throws Exception {
        LocalServer server = signedInServer();
        JSONObject call = new JSONObject().put("call_logid", "1").put("log_type", "333").put("data1", "+14155550101")
                .put("data2", "65").put("data4", "1700000000000").put("data6", "1");
        Utilities.postForString(server.getUrl() + "/sync/push", new JSONObject().put("userid", "u1")
                .put("installid", "i1").put("phone_logs", new JSONArray().put(call)).toString());
        CallLogProvider.install();
        AppPreferences.setSystemSetup(102);
        RoloWorkScheduler.scheduleRoloSync(1);
        waitFor(() -> AppPreferences.getSystemSetup() >= 103);

        ActivitySettings settings = settingsFromHome();
        assertEquals(1, BackupController.getInstance().startRestore(333));
        String restored = settings.getString(R.string.restored_text, 1, settings.getString(R.string.app_call_shortcut_name), 0);
        View decor = settings.getWindow().getDecorView();
        assertTrue(restored, waitFor(() -> {
            layout(decor);
            return find(decor, restored) != null && !RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_CALL");
        }));
        server.stop();
    }

    @Test
    public void diagnosticsSendTheAppsLogAndSayWhenTheyCouldNotGo() throws Exception {
        LocalServer server = signedInServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityAdvancedSettings advanced = open(ActivityAdvancedSettings.class,
                clickRow(settingsFromHome(), R.string.settings_advanced));
        row(advanced, R.string.settings_diagnostics).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(advanced.getString(R.string.feedback_success_message_toast), ShadowToast.getTextOfLatestToast());
        String log = server.getDiagnostics("u1").get(0);
        assertTrue(log, log.contains("Firebase XML manual parsing"));

        // the app_diagnostics link sends them too; with the server gone the user hears they were not sent
        server.stop();
        ShadowToast.reset();
        Robolectric.buildActivity(ParseDeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/app_diagnostics"))).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(advanced.getString(R.string.feedback_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getDiagnostics("u1").size());
    }

    @Test
    public void menuHelpListsFeedbackAndFaq() {
        ActivityHelp help = fromHome(R.id.action_help, ActivityHelp.class);
        ViewGroup rows = (ViewGroup) help.findViewById(R.id.content_layout);
        assertEquals(2, rows.getChildCount());
        assertEquals(help.getString(R.string.activity_name_Feedback),
                ((TextView) rows.getChildAt(0).findViewById(R.id.menu_title)).getText().toString());
        assertEquals(help.getString(R.string.section_name_Faq),
                ((TextView) rows.getChildAt(1).findViewById(R.id.menu_title)).getText().toString());
        assertShown(help, help.getString(R.string.activity_name_Feedback), help.getString(R.string.section_name_Faq));
    }

    /** Lays the screen out at the window's size (1080 x 2400): each text shows there at a size. */
    private static void assertShown(Activity activity, String... texts) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 2400);
        for (String text : texts) {
            View view = find(decor, text);
            assertTrue("on screen: " + text, view != null);
            assertTrue(text + " shows at " + view.getWidth() + "x" + view.getHeight(),
                    view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
    }
}
