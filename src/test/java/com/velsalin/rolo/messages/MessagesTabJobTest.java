package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.calls.CallsTabJobTest;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.RecentMessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/**
 * The messages tab as the launcher shows it: the phone's SMS threads (three numbers, one of them
 * blocked, which the list leaves out) newest first, with their latest text, count and unread flag.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabJobTest {

    /** Opens the launcher on the messages tab and waits until its list is loaded. */
    static RecentMessagesFragment openMessagesTab(HomeActivityNew home) throws Exception {
        home.selectTab(HomeActivityNew.TAB_MESSAGES);
        RecentMessagesFragment tab = null;
        for (int i = 0; i < 100 && (tab == null || tab.adapter == null || conversations(tab).isEmpty()); i++) {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof RecentMessagesFragment) tab = (RecentMessagesFragment) f;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return tab;
    }

    static ArrayList<MessageRecord> conversations(RecentMessagesFragment tab) {
        ArrayList<MessageRecord> rows = new ArrayList<>();
        if (tab.adapter != null && tab.adapter.items != null) {
            for (Object item : tab.adapter.items) {
                if (item instanceof MessageRecord) rows.add((MessageRecord) item);
            }
        }
        return rows;
    }

    static void grantSms() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS);
    }

    @Test
    public void listsThreadsNewestFirstWithoutBlockedSenders() throws Exception {
        grantSms();
        TelephonyProvider store = TelephonyProvider.install();
        long now = System.currentTimeMillis();
        store.addSms("+14155550101", "Lunch at one?", 1, now - 300000, true);
        store.addSms("+14155550101", "Sure, see you", 2, now - 200000, true);
        store.addSms("+12125550199", "Your parcel is on its way", 1, now - 100000, false);
        store.addSms("+13105550142", "WIN A PRIZE NOW", 1, now - 50000, false);
        BlockManager.getInstance().addBlockedNumber("+13105550142", "spam");

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        ArrayList<MessageRecord> rows = conversations(openMessagesTab(home));

        assertEquals(2, rows.size());
        assertEquals("12125550199", rows.get(0).getNormalizedAddress());
        assertEquals("Your parcel is on its way", rows.get(0).getBody());
        assertFalse(rows.get(0).isRead());
        assertEquals("14155550101", rows.get(1).getNormalizedAddress());
        assertEquals("Sure, see you", rows.get(1).getBody());
        assertEquals(2, rows.get(1).getSortOrder());
        assertTrue(rows.get(1).isRead());
    }

    /** Typing a name for one unknown sender, then tapping another sender's avatar, adds the first sender under that name. */
    @Test
    public void theNameTypedGoesToTheSenderBeingAdded() throws Exception {
        FreshContacts.reset();
        grantSms();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhonebookProvider.install();
        TelephonyProvider store = TelephonyProvider.install();
        store.addSms("+14155550101", "Lunch at one?", 1, System.currentTimeMillis() - 200000, true);
        store.addSms("+12125550199", "Your parcel is on its way", 1, System.currentTimeMillis() - 100000, true);
        SettingsDao.getInstance().putString("userEmail", "me@gmail.com");
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        HomeActivityNew home = FreshContacts.firstStart();
        ContactStore.getInstance().createNetwork(1002, "me@gmail.com");
        View decor = openMessagesTab(home).getView().getRootView();

        CallsTabJobTest.avatarOf(decor, "Lunch at one?").performClick();
        ((TextView) ((View) CallsTabJobTest.avatarOf(decor, "Lunch at one?").getParent()).findViewById(R.id.enter_name))
                .setText("Dana Whitfield");
        CallsTabJobTest.avatarOf(decor, "Your parcel is on its way").performClick();
        ContactCache cache = ContactCache.getInstance();
        assertTrue(SettingsRows.waitFor(() -> cache.getContactByNumber("14155550101") != null
                || cache.getContactByNumber("12125550199") != null));
        assertNull("added with the other sender's number", cache.getContactByNumber("12125550199"));
        assertEquals("Dana Whitfield", cache.getContactByNumber("14155550101").getTitle());
    }
}
