package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.RecentMessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.function.BooleanSupplier;

/**
 * The messages tab's selection: a long press selects a conversation and the selection toolbar
 * deletes it, all its messages gone from the phone's message store and the thread from the list;
 * while Rolo isn't the default SMS app nothing is deleted until Android makes it the default.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesSelectionJobTest {

    private HomeActivityNew home;
    private TelephonyProvider store;

    @Test
    public void selectedConversationIsDeleted() throws Exception {
        RecentMessagesFragment tab = openMessagesTab(true);
        deleteConversation(tab, "14155550101");
        waitFor(() -> MessagesTabJobTest.conversations(tab).size() == 1);

        assertEquals("12125550199", MessagesTabJobTest.conversations(tab).get(0).getNormalizedAddress());
        assertEquals(View.GONE, home.findViewById(R.id.selection_toolbar).getVisibility());
        Cursor left = store.sms(null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("+12125550199", left.getString(left.getColumnIndex("address")));
        left.close();
    }

    @Test
    public void notTheDefaultSmsAppAsksFirstAndDeletesOnceGranted() throws Exception {
        RecentMessagesFragment tab = openMessagesTab(false);
        deleteConversation(tab, "14155550101");
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, MessagesTabJobTest.conversations(tab).size());
        assertEquals(3, store.sms(null).getCount());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage(home.getPackageName());
        Shadows.shadowOf(home).callOnActivityResult(4, Activity.RESULT_OK, null);
        waitFor(() -> MessagesTabJobTest.conversations(tab).size() == 1);
        assertEquals(1, store.sms(null).getCount());
    }

    /** Two threads (three texts) in the phone's store, the launcher on its messages tab listing them. */
    private RecentMessagesFragment openMessagesTab(boolean defaultSmsApp) throws Exception {
        MessagesTabJobTest.grantSms();
        Application app = RuntimeEnvironment.getApplication();
        if (defaultSmsApp) {
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        }
        store = TelephonyProvider.install();
        long now = System.currentTimeMillis();
        store.addSms("+14155550101", "Lunch at one?", 1, now - 300000, true);
        store.addSms("+14155550101", "Sure, see you", 2, now - 200000, true);
        store.addSms("+12125550199", "Your parcel is on its way", 1, now - 100000, false);
        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        RecentMessagesFragment tab = MessagesTabJobTest.openMessagesTab(home);
        assertEquals(2, MessagesTabJobTest.conversations(tab).size());
        return tab;
    }

    /** Long-presses the thread of the number and taps the selection toolbar's delete. */
    private void deleteConversation(RecentMessagesFragment tab, String number) {
        RecyclerView list = tab.getView().findViewById(R.id.recyclerview);
        SettingsRows.layout(list);
        for (MessageRecord thread : MessagesTabJobTest.conversations(tab)) {
            if (number.equals(thread.getNormalizedAddress())) {
                list.findViewHolderForAdapterPosition(tab.adapter.items.indexOf(thread)).itemView
                        .findViewById(R.id.messageRowLayout).performLongClick();
            }
        }
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, home.findViewById(R.id.selection_toolbar).getVisibility());
        SettingsRows.clickSelectionAction(home, R.id.selection_delete);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
