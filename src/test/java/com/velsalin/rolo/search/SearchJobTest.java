package com.velsalin.rolo.search;

import static com.velsalin.rolo.backup.SettingsRows.find;
import static com.velsalin.rolo.backup.SettingsRows.layout;
import static com.velsalin.rolo.backup.SettingsRows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.model.MessageSummary;
import com.velsalin.rolo.ui.activities.ActivityRoloSearch;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.AdapterRoloAppSearch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * Search from the home screen's menu: the typed text finds contacts by the start of any word of
 * their name, shown as rows of the results list; text that matches nobody finds nothing, and no text
 * shows the search's banner again.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Before
    public void freshPhone() throws Exception {
        com.velsalin.rolo.contacts.FreshContacts.reset();
    }

    public static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void theMenuSearchFindsContactsByAnyWordOfTheirName() throws Exception {
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345");
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        phonebook.addContact(3, "Okoye Adaeze", false, "555 0103");
        phonebook.addContact(4, "Chen Li", false);

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        for (int i = 0; i < 100 && !ContactCache.getInstance().isInitialized(); i++) {
            idle();
        }
        Shadows.shadowOf(home).clickMenuItem(R.id.action_search);
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityRoloSearch.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(Constants2.isFromSearchKey, false));

        ActivityRoloSearch search = Robolectric.buildActivity(ActivityRoloSearch.class, intent).setup().get();
        idle();
        AdapterRoloAppSearch results = (AdapterRoloAppSearch)
                ((RecyclerView) search.findViewById(R.id.resultsRecyclerView)).getAdapter();
        EditText query = shown((EditText) search.findViewById(R.id.menu_search));
        query.setText("ok");
        idle();

        ArrayList<MessageSummary> found = results.getContactResults();
        assertEquals(2, found.size());
        assertEquals("Okoye Adaeze", found.get(0).getMessage().getTitle());
        assertEquals("Ben Okafor", found.get(1).getMessage().getTitle());
        View window = search.getWindow().getDecorView();
        layout(window);
        shown(find(window, "Okoye Adaeze"));
        shown(find(window, "Ben Okafor"));

        query.setText("zed");
        idle();
        assertEquals(0, results.getContactResults().size());
        query.setText("");
        idle();
        shown(search.findViewById(R.id.empty_result_banner_view));
    }
}
