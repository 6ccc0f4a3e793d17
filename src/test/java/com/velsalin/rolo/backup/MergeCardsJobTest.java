package com.velsalin.rolo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.WorkRunner;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.ContactStoreJobTest;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityMergeAnimation;
import com.velsalin.rolo.ui.activities.ActivityMergeResult;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;
import com.velsalin.rolo.workmanager.WorkerAutomergeCheck;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The merge cards the "review duplicates" link opens: the two contacts automerge found alike side
 * by side, the details of one on a tap of its picture, and "merge" carried out when the user leaves
 * the cards (it waits so that it can be undone): the second contact is then gone. The duplicates
 * the automerge finds among the contacts imported at the first start, on the cards and counted on
 * the merge result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeCardsJobTest {

    private LocalServer server;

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

        ActivityController<ActivityMergeAnimation> controller = Robolectric.buildActivity(ActivityMergeAnimation.class,
                linkTo("app_rev_dup")).setup();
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

    @Test
    public void duplicatesFoundAfterTheFirstStartAreOfferedForReview() throws Exception {
        automergedPhonebook();
        ActivityMergeAnimation cards = Robolectric.buildActivity(ActivityMergeAnimation.class, linkTo("app_rev_dup")).setup().get();
        settle();
        // the pairs come in the order of the names of the contacts automerge marked, either of the two
        Set<String> pairs = new HashSet<>();
        for (int card = 0; card < 2; card++) {
            String first = text(cards, R.id.first_contact_name);
            assertEquals(first.trim().toLowerCase(), text(cards, R.id.second_contact_name).trim().toLowerCase());
            pairs.add(first.trim().toLowerCase());
            cards.findViewById(R.id.unmerge_button).performClick();
            settle();
        }
        assertEquals(new HashSet<>(Arrays.asList("lina haddad", "omar farouk")), pairs);
    }

    @Test
    public void mergeResultCountsTheContactsAndTheDuplicatesFound() throws Exception {
        automergedPhonebook();
        ActivityMergeResult result = Robolectric.buildActivity(ActivityMergeResult.class, linkTo("app_merge_intro")).setup().get();
        assertEquals("5", text(result, R.id.graph_item_one));
        assertEquals("5", text(result, R.id.graph_item_two));
        assertEquals("2 more contacts may be duplicates.", text(result, R.id.bottomText));
        assertTrue(result.findViewById(R.id.reduce_more_button).isEnabled());
    }

    /**
     * Five phonebook contacts, among them Omar Farouk twice and Lina Haddad twice (once typed in small
     * letters), imported at the app's first start after sign-up; then the automerge the periodic check runs.
     */
    private void automergedPhonebook() throws Exception {
        server = SettingsRows.signedInServer();
        FreshContacts.reset();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Omar Farouk", false, "+91 98450 11111");
        phonebook.addContact(2, "Omar Farouk", false, "+91 98450 22222");
        phonebook.addContact(3, "Lina Haddad", false, "+91 98450 33333");
        phonebook.addContact(4, "lina haddad ", false, "+91 98450 44444");
        phonebook.addContact(5, "Asha Rao", false, "+91 98450 55555");
        FreshContacts.firstStart();
        Thread.sleep(300);
        SettingsRows.waitFor(ImportMergeJobTest::idle);
        WorkRunner.run(WorkerAutomergeCheck.class, RuntimeEnvironment.getApplication(), Data.EMPTY);
        Thread.sleep(300);
        SettingsRows.waitFor(ImportMergeJobTest::idle);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The screen the app's link opens. */
    private static Intent linkTo(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/" + link));
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, view).setup().get();
        return Shadows.shadowOf(parse).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
