package com.velsalin.rolo.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.sync.ContactsGroupCache;
import com.velsalin.rolo.ui.activities.ActivityRoloSearch;
import com.velsalin.rolo.ui.activities.ActivityShowGroupContacts;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.GroupViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * A phonebook group found by the search: tapping its picture opens the group's contacts
 * (ActivityShowGroupContacts) with the group's name; a member without a number isn't listed.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobTest {

    @Before
    public void freshPhone() throws Exception {
        com.velsalin.rolo.contacts.FreshContacts.reset();
    }

    @Test
    public void aGroupFoundBySearchShowsItsContacts() throws Exception {
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345");
        phonebook.addContact(2, "Ben Okafor", false, "(415) 555-0101");
        phonebook.addContact(3, "Chen Li", false);
        phonebook.addGroup(10, "Family", "Rao household", 1, 2, 3);
        phonebook.addGroup(11, "Book club", null, 2, 3);

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        Robolectric.buildActivity(HomeActivityNew.class).setup();
        for (int i = 0; i < 100 && ContactsGroupCache.getInstance().getGroups() == null; i++) {
            SearchJobTest.idle();
        }
        Intent open = new Intent().putExtra(Constants2.isFromSearchKey, true);
        ActivityRoloSearch search = Robolectric.buildActivity(ActivityRoloSearch.class, open).setup().get();
        SearchJobTest.idle();
        ((EditText) search.findViewById(R.id.menu_search)).setText("household");
        SearchJobTest.idle();

        RecyclerView results = (RecyclerView) search.findViewById(R.id.resultsRecyclerView);
        results.measure(0, 0);
        results.layout(0, 0, 1080, 1920);
        GroupViewHolder group = null;
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = results.findViewHolderForAdapterPosition(i);
            if (holder instanceof GroupViewHolder) group = (GroupViewHolder) holder;
        }
        assertEquals("Family", group.groupName.getText().toString());
        group.itemView.findViewById(R.id.group_profile_image).performClick();
        Intent shown = null;
        for (int i = 0; i < 50 && shown == null; i++) {
            SearchJobTest.idle();
            shown = Shadows.shadowOf(search).getNextStartedActivity();
        }

        assertEquals(ActivityShowGroupContacts.class.getName(), shown.getComponent().getClassName());
        ArrayList<String> numbers = shown.getStringArrayListExtra("phone_numbers");
        assertEquals(2, numbers.size());
        ActivityShowGroupContacts members = Robolectric.buildActivity(ActivityShowGroupContacts.class, shown).setup().get();
        RecyclerView list = (RecyclerView) members.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("Family", members.getTitle().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Asha Rao", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.contact_name)).getText().toString());
    }
}
