package com.velsalin.rolo.remoteconfig;

import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.dialogs.LimitExceededDialog;
import com.velsalin.rolo.ui.activities.ActivityNotifications;
import com.velsalin.rolo.ui.activities.ActivityVisitingCard;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Remote config as the app starts without a Firebase project: values come from its defaults XML,
 * which holds what the jobs read: a free user's business card limit (10 scans) and the days
 * without a backup before the notifications screen says a backup is pending (7).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Test
    public void readsTheDefaultsOfEachTypeAndNothingForAnUnknownKey() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        assertEquals(48L, config.getLong("adDelayOnHome"));
        assertEquals(3, config.getInt("KEY_PREF_AD_POSITION_TYPE1"));
        assertTrue(config.isConnectionFeatureEnabled());
        assertFalse(config.isFreeSmsEnabled());
        assertEquals("#FFFFFF", config.getString("adBgStartColor"));
        assertEquals("an empty value", "", config.getString("OCR_SDK_APP_ID"));

        assertEquals(0L, config.getLong("noSuchKey"));
        assertNull(config.getString("noSuchKey"));
    }

    @Test
    public void aFreeUserScansBusinessCardsUntilTheLimit() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityVisitingCard cards = openCards();
        assertEquals("10 visiting cards remaining", ((TextView) cards.findViewById(R.id.v_card_count)).getText().toString());
        cards.findViewById(R.id.fab_camera).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(cards).getNextStartedActivity().getAction());

        // ten cards scanned (as the server counts them): the next scan is offered premium instead
        AppPreferences.putInt("visitingCardCount", 10);
        cards = openCards();
        assertEquals("0 visiting cards remaining", ((TextView) cards.findViewById(R.id.v_card_count)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        cards.findViewById(R.id.fab_camera).performClick();
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit instanceof LimitExceededDialog && limit.isShowing());
        assertNull(shadowOf(cards).getNextStartedActivity());
    }

    private static ActivityVisitingCard openCards() {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/app_vis_card"));
        Intent opened = shadowOf(Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get())
                .getNextStartedActivity();
        return SettingsRows.open(ActivityVisitingCard.class, opened);
    }

    @Test
    public void backupPendingIsShownOnlyAfterAWeekWithoutBackup() throws Exception {
        AppPreferences.setSystemSetup(109);
        AppPreferences.putLong("rolo_sync_time", System.currentTimeMillis() - 60000L);
        ActivityNotifications screen = Robolectric.buildActivity(ActivityNotifications.class).setup().get();
        assertTrue(waitFor(() -> screen.findViewById(R.id.empty_message_layout).getVisibility() == View.VISIBLE));

        AppPreferences.putLong("rolo_sync_time", System.currentTimeMillis() - 8 * 86400000L);
        ActivityNotifications later = Robolectric.buildActivity(ActivityNotifications.class).setup().get();
        RecyclerView list = later.findViewById(R.id.recyclerview);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        String body = ((TextView) list.getChildAt(0).findViewById(R.id.description_text)).getText().toString();
        assertTrue(body, body.startsWith("Your contacts have not been backed up for 7 days."));
    }
}
