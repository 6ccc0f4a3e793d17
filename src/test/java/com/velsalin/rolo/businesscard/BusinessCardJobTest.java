package com.velsalin.rolo.businesscard;

import static com.velsalin.rolo.backup.SettingsRows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.ui.activities.ActivityVisitingCard;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * A business card photographed on the cards screen (opened by its link): the photo is cropped, the card
 * uploaded by the card worker and sent to the server to be read. No card reader can be had here, so the
 * server answers as the card service does for a card it can't read: the card ends at once, after one
 * request, as "The card could not be read". A photo the camera gave up on (cancelled) makes no card.
 * The user is premium (unlimited cards).
 */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardJobTest {

    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);   // unlimited scans (a free user has maxVisitingCardLimit)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the scan menu with its button and taps the laid-out camera button by its label; gives the camera app's intent. */
    private static Intent camera(ActivityVisitingCard cards) {
        FloatingActionMenu menu = cards.findViewById(R.id.fab);
        shown(menu.getChildAt(menu.indexOfChild(menu.getMenuIconView()) - 1)).performClick(); // the menu's button, under its icon
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        shown(cards.findViewById(R.id.fab_camera));
        SettingsRows.tap(menu, cards.getString(R.string.menu_camera));
        Intent camera = Shadows.shadowOf(cards).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        return camera;
    }

    @Test
    public void photographedCardIsSentOnceAndEndsUnread() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/app_vis_card"));
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
        ActivityVisitingCard cards = SettingsRows.open(ActivityVisitingCard.class, Shadows.shadowOf(parse).getNextStartedActivity());
        ShadowActivity shadow = Shadows.shadowOf(cards);

        Intent cancelled = camera(cards);
        shadow.receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(0, CardDao.getInstance().getCardSummaries().size());

        Intent taken = camera(cards);
        Uri output = taken.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(FileManager.getInstance().getPicturesDirPath(),
                output.getLastPathSegment()))) {
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(taken, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        ShadowActivity cropped = Shadows.shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).setup().get());
        shadow.receiveResult(crop, cropped.getResultCode(), cropped.getResultIntent());

        SettingsRows.waitFor(() -> CardDao.getInstance().getCardSummaries().size() == 1
                && CardDao.getInstance().getCard(CardDao.getInstance().getCardSummaries().get(0).getId()).getState() == 2
                && !RoloWorkScheduler.isWorkActive("RWORK_TAG_BUZ_CARD"));
        ArrayList<BusinessCard> saved = CardDao.getInstance().getCardSummaries();
        assertEquals(1, saved.size());
        assertEquals(2, CardDao.getInstance().getCard(saved.get(0).getId()).getState());
        assertEquals(1, server.getCardImages("u1").size());
        assertTrue(server.getCardImages("u1").get(0), server.getCardImages("u1").get(0).startsWith("https://rolocardupload."));

        View list = cards.findViewById(R.id.recyclerview);
        SettingsRows.layout(list);
        assertTrue(shown(SettingsRows.find(list, cards.getString(R.string.card_status_error_message_process))) instanceof TextView);
    }
}
