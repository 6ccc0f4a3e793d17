package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.messages.TelephonyProvider;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.search.SearchJobTest;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.ActivityRoloSearch;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.AdapterRoloAppSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Search from the home menu finds messages by their text: the one SMS saying it is found (not the
 * others), and tapping it opens its conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchMessagesJobTest {

    @Test
    public void aFoundMessageOpensItsConversation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
        // a phone whose provider has no combined SMS/MMS search: the app searches the SMS table
        AppPreferences.putBoolean("mms_search_viability_checked_status", true);
        AppPreferences.putBoolean("mms_search_viable", false);
        TelephonyProvider sms = TelephonyProvider.install();
        sms.addSms("+1 415 555 0101", "Lunch at noon?", Telephony.Sms.MESSAGE_TYPE_INBOX, 1_000_000L, true);
        long found = sms.addSms("+1 415 555 0101", "Running late, start without me", Telephony.Sms.MESSAGE_TYPE_INBOX, 2_000_000L, true);
        sms.addSms("+1 212 555 0199", "Your code is 4411", Telephony.Sms.MESSAGE_TYPE_INBOX, 3_000_000L, true);

        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        Shadows.shadowOf(home).clickMenuItem(R.id.action_search);
        ActivityRoloSearch search = Robolectric.buildActivity(ActivityRoloSearch.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        SearchJobTest.idle();
        ((EditText) search.findViewById(R.id.menu_search)).setText("late");
        SearchJobTest.idle();

        RecyclerView results = search.findViewById(R.id.resultsRecyclerView);
        results.measure(0, 0);
        results.layout(0, 0, 1080, 1920);
        View row = null;
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = results.findViewHolderForAdapterPosition(i);
            View card = holder == null ? null : holder.itemView.findViewById(R.id.card_view_layout);
            if (card != null && Integer.valueOf(21).equals(card.getTag(R.id.tag_key_item_type))) {
                assertTrue("one message found", row == null);
                row = card;
            }
        }
        assertEquals(1, ((AdapterRoloAppSearch) results.getAdapter()).getSmsRows().size());
        row.performClick();
        Intent thread = null;
        for (int i = 0; i < 50 && thread == null; i++) {
            SearchJobTest.idle();
            thread = Shadows.shadowOf(search).getNextStartedActivity();
        }
        assertEquals(ActivityMessageThread.class.getName(), thread.getComponent().getClassName());
        MessageRecord conversation = thread.getParcelableExtra("sms_log_data");
        assertEquals("14155550101", conversation.getNormalizedAddress());
        assertEquals(found, (long) conversation.getSlot());
        assertEquals("late", thread.getStringExtra("sms_searched_text"));
    }
}
