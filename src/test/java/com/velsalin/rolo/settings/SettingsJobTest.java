package com.velsalin.rolo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.language.T9Language;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityHelp;
import com.velsalin.rolo.ui.activities.ActivityLangSettings;
import com.velsalin.rolo.ui.activities.ActivityPremium;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.ActivityThemeSettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Settings and help from the home screen's menu: the settings list opens the language and theme
 * screens (the search language is chosen in LanguageDialog, a premium theme needs premium), restore
 * waits for a signed-up user, and help lists its chat and FAQ.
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
        ActivitySettings settings = open(ActivitySettings.class, menu(R.id.action_settings));
        ActivityLangSettings language = open(ActivityLangSettings.class,
                clickText(settings, settings.getString(R.string.settings_language)));
        TextView summary = (TextView) language.findViewById(R.id.settings_text_row_summary);
        assertEquals("English", summary.getText().toString());

        language.findViewById(R.id.settings_text_row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        layout(dialog.getWindow().getDecorView());
        clickText(dialog.getWindow().getDecorView(), "Deutsch");
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals("de", AppPreferences.getString("KEY_T9_LANGUAGE"));
        assertEquals("Deutsch", summary.getText().toString());
    }

    @Test
    public void premiumThemeOpensPremiumForAFreeUserAndTheFreeOneIsApplied() {
        ActivitySettings settings = open(ActivitySettings.class, menu(R.id.action_settings));
        ActivityThemeSettings themes = open(ActivityThemeSettings.class,
                clickText(settings, settings.getString(R.string.settings_themes)));
        ViewPager pager = (ViewPager) themes.findViewById(R.id.themes_view_pager);

        pager.setCurrentItem(1);
        assertEquals(themes.getString(R.string.theme_dark_name), text(themes, R.id.theme_name));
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
    public void restoreForANewUserExplainsAndOpensNothing() {
        ActivitySettings settings = open(ActivitySettings.class, menu(R.id.action_settings));
        clickText(settings, settings.getString(R.string.settings_restore));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void menuHelpListsFeedbackAndFaq() {
        ActivityHelp help = open(ActivityHelp.class, menu(R.id.action_help));
        ViewGroup rows = (ViewGroup) help.findViewById(R.id.content_layout);
        assertEquals(2, rows.getChildCount());
        assertEquals(help.getString(R.string.activity_name_Feedback),
                ((TextView) rows.getChildAt(0).findViewById(R.id.menu_title)).getText().toString());
        assertEquals(help.getString(R.string.section_name_Faq),
                ((TextView) rows.getChildAt(1).findViewById(R.id.menu_title)).getText().toString());
    }

    /** Opens the home screen and clicks its menu item; gives the intent it sent. */
    private static Intent menu(int itemId) {
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(itemId));
        return shadowOf(home).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Clicks the row showing the text; gives the intent the click sent, if any. */
    private static Intent clickText(Activity activity, String text) {
        View decor = activity.getWindow().getDecorView();
        layout(decor);
        clickText(decor, text);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickText(View root, String text) {
        View view = find(root, text);
        assertTrue("shown: " + text, view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
