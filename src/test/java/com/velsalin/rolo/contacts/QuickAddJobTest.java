package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.RecentCallFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Quick add from the calls tab, on a phone set up as the app sets it up (phonebook imported, the
 * user's Google account): tapping the avatar of a caller who is no contact opens the name box;
 * done with no name adds nothing, done with a name makes the caller a contact with that number.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickAddJobTest {

    @Test
    public void aCallerIsAddedUnderTheNameTyped() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS);
        PhonebookProvider.install().addContact(1, "Asha Rao", false, "+91 98450 12345");
        CallLogProvider callLog = CallLogProvider.install();
        long now = System.currentTimeMillis();
        callLog.addCall("+91 98450 12345", CallLog.Calls.OUTGOING_TYPE, now - 300000, 60);
        callLog.addCall("+1 650 555 0142", CallLog.Calls.INCOMING_TYPE, now - 100000, 45);
        SettingsDao.getInstance().putString("userEmail", "me@gmail.com");
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        HomeActivityNew home = FreshContacts.firstStart();
        ContactStore.getInstance().createNetwork(1002, "me@gmail.com");
        home.selectTab(HomeActivityNew.TAB_CALLS);
        RecentCallFragment calls = null;
        for (int i = 0; i < 100 && (calls == null || calls.callLogs == null); i++) {
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof RecentCallFragment) calls = (RecentCallFragment) f;
            }
            idle();
        }
        View list = calls.getView().findViewById(R.id.recyclerview);

        rowWith(list, "+1 650 555 0142").findViewById(R.id.profile_image_container).performClick();
        idle();
        EditText name = (EditText) rowWith(list, "+1 650 555 0142").findViewById(R.id.enter_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertNull("no name, nothing added", ContactCache.getInstance().getContactByNumber("16505550142"));

        name.setText("Dana Whitfield");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ContactItem added = null;
        for (int i = 0; i < 200 && (added = ContactCache.getInstance().getContactByNumber("16505550142")) == null; i++) {
            idle();
        }
        assertNotNull(added);
        assertEquals("Dana Whitfield", added.getTitle());
        assertNotNull(ContactCache.getInstance().getContactById(added.getKey()));
        assertEquals("+1 650 555 0142",
                ContactStore.getInstance().getContactInfo(added.getKey()).getEntries().get(0).getIdentifier());
    }

    private static View rowWith(View list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in" + texts(list));
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            idle();
        }
    }
}
