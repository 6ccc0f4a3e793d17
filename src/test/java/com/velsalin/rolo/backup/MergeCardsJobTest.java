package com.velsalin.rolo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.ContactStoreJobTest;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityMergeAnimation;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/**
 * The merge cards the "review duplicates" link opens: the two contacts automerge found alike side
 * by side, the details of one on a tap of its picture, and "merge" carried out when the user leaves
 * the cards (it waits so that it can be undone): the second contact is then gone.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeCardsJobTest {

    @Test
    public void likelyDuplicatesAreShownAndMerged() throws Exception {
        FreshContacts.reset();
        PhonebookProvider.install();
        // the merge sound: the phone plays it (half a second)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AppPreferences.setSystemSetup(104);
        ContactStoreJobTest.addToStore("c1", "Ravi Kumar", "+91 99000 22222");
        ContactStoreJobTest.addToStore("c2", "R. Kumar", "+91 99000 11111");
        ContactStoreJobTest.addToStore("c3", "Asha Rao", "+91 98450 12345");
        ContactStore.getInstance().updateMatchScores("c1", "c2", "0.8", true);
        ContactStoreJobTest.loadCache();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/app_rev_dup"));
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
        Intent opened = Shadows.shadowOf(parse).getNextStartedActivity();
        ActivityController<ActivityMergeAnimation> controller = Robolectric.buildActivity(ActivityMergeAnimation.class, opened).setup();
        ActivityMergeAnimation cards = controller.get();
        settle();
        assertEquals("Ravi Kumar", text(cards, R.id.first_contact_name));
        assertEquals("R. Kumar", text(cards, R.id.second_contact_name));

        cards.findViewById(R.id.second_profile_image_container).performClick();
        settle();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("R. Kumar", ((TextView) details.findViewById(R.id.contact_name)).getText().toString());
        details.dismiss();

        cards.findViewById(R.id.merge_button).performClick();
        settle();
        assertNotNull("not merged before the cards are left", ContactCache.getInstance().getContactById("c2"));
        controller.pause().stop().destroy();
        settle();
        assertNull(ContactCache.getInstance().getContactById("c2"));
        assertNotNull(ContactCache.getInstance().getContactById("c1"));
        assertEquals(0, AppPreferences.getInt("KEY_MERGE_ACTION_ID", 0));
    }

    private static String text(ActivityMergeAnimation cards, int id) {
        return ((TextView) cards.findViewById(id)).getText().toString();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
