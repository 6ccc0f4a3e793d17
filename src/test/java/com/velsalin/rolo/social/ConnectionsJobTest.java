package com.velsalin.rolo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactSummary2;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.activities.ActivityConnectionsList;
import com.velsalin.rolo.ui.activities.ActivityPendingConnReqs;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connections with other Rolo users against the local server: the connections screen (reached
 * from the connection settings) with two requests waiting, the pending requests screen it opens,
 * accepting a request from someone who is no contact yet, and the requests the screens send and answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsJobTest {

    private LocalServer server;
    private String askedByU3;

    static ActivityConnectionsList openConnections() {
        return Robolectric.buildActivity(ActivityConnectionsList.class,
                new Intent(ApplicationNekt.getAppContext(), ActivityConnectionsList.class)).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        server = SettingsRows.signedInServer();
        server.registerUser("u2", "i2", "+919800000002");
        server.registerUser("u3", "i3", "+919800000003");
        server.registerUser("u4", "i4", "+919800000004");
        server.addConnection("u2", "u1", 1);
        askedByU3 = server.addConnection("u3", "u1", 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static List<String> shown(Activity screen, int listId) throws InterruptedException {
        HomeFeedJobTest.settle();
        RecyclerView list = screen.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 10000);
        return HomeFeedJobTest.texts(list, new ArrayList<String>());
    }

    @Test
    public void theConnectionsScreenCountsTheRequestsWaitingAndOpensThem() throws Exception {
        ActivityConnectionsList screen = openConnections();
        List<String> texts = shown(screen, R.id.recycler_view);
        assertTrue(texts.toString(), texts.contains("2 " + screen.getString(R.string.conn_pending_card_header_text)));

        assertTrue(clickText(screen.findViewById(R.id.recycler_view),
                "2 " + screen.getString(R.string.conn_pending_card_header_text)));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityPendingConnReqs.class.getName(), opened.getComponent().getClassName());
        ActivityPendingConnReqs pending = Robolectric.buildActivity(ActivityPendingConnReqs.class, opened).setup().get();
        List<String> requests = shown(pending, R.id.recycler_view);
        assertTrue(requests.toString(), requests.contains("u2") && requests.contains("u3"));
        assertEquals(1, ConnectionsDb.getInstance().fetchByXid(askedByU3).getStatus());
    }

    /** Clicks the nearest clickable view holding the text. */
    private static boolean clickText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (clickText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A phone set up as the app sets it up (phonebook imported, the user's Google account), whose
     * contacts don't hold u2: accepting u2's request adds u2 as a contact first, then connects.
     */
    @Test
    public void acceptingARequestFromSomeoneNotInTheContactsAddsThemAndConnects() throws Exception {
        setUpPhone();
        server.setName("u2", "Ravi Kumar");
        ActivityConnectionsList screen = openConnections();
        String pendingCard = "2 " + screen.getString(R.string.conn_pending_card_header_text);
        assertTrue(shown(screen, R.id.recycler_view).contains(pendingCard));
        clickText(screen.findViewById(R.id.recycler_view), pendingCard);
        ActivityPendingConnReqs pending = Robolectric.buildActivity(ActivityPendingConnReqs.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(shown(pending, R.id.recycler_view).contains("Ravi Kumar"));

        clickIn(pending.findViewById(R.id.recycler_view), "Ravi Kumar", R.id.conn_action_accept);
        for (int i = 0; i < 100 && server.getConnectionStatus("u2", "u1") != 5; i++) {
            HomeFeedJobTest.settle();
        }
        assertEquals(5, server.getConnectionStatus("u2", "u1"));
        ContactItem added = ContactCache.getInstance().getContactByNumber("+919800000002");
        assertEquals("Ravi Kumar", added.getTitle());
        assertEquals("+919800000002",
                ContactStore.getInstance().getContactInfo(added.getKey()).getEntries().get(0).getIdentifier());
        List<String> left = shown(pending, R.id.recycler_view);
        assertTrue(left.toString(), !left.contains("Ravi Kumar") && left.contains("u3"));
        assertTrue(shown(openConnections(), R.id.recycler_view).contains("Ravi Kumar"));
    }

    /**
     * A phone set up as the app sets it up: its phonebook (favourites Asha Rao with a number, Chen Li with
     * none) imported at the app's first start after sign-up; the user's Google account added.
     */
    static void setUpPhone() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        PhonebookProvider phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", true, "+91 98450 12345");
        phonebook.addContact(2, "Chen Li", true);
        SettingsDao.getInstance().putString("userEmail", "me@gmail.com");
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        FreshContacts.firstStart();
        ContactStore.getInstance().createNetwork(1002, "me@gmail.com");
    }

    /** Clicks the view with the id in the list's row that shows the text. */
    static void clickIn(View list, String text, int id) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (HomeFeedJobTest.texts(rows.getChildAt(i), new ArrayList<String>()).contains(text)) {
                rows.getChildAt(i).findViewById(id).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void requestsGoOnlyToRoloUsersOnceAndOnlyTheOneAskedAnswers() throws Exception {
        Object[] sent = (Object[]) run(new ContactSummary2("u4"), 285);
        assertEquals(0, sent[0]);
        assertEquals(1, server.getConnectionStatus("u1", "u4"));
        assertEquals(409, ((Object[]) run(new ContactSummary2("u4"), 285))[0]);
        assertEquals(20, ((Object[]) run(new ContactSummary2("nobody"), 285))[0]);

        Connection mine = ConnectionsDb.getInstance().fetchByUuid("u4");
        assertTrue(mine.isPending() && mine.isInitiatedByMe());
        assertEquals(3, ConnectionsDb.getInstance().loadByFilter(1).size());
        assertEquals(404, run(new LabelEntry(mine, 5), 295));          // only u4 may accept it

        Connection fromU3 = ConnectionsDb.getInstance().fetchByXid(askedByU3);
        Connection accepted = (Connection) run(new LabelEntry(fromU3, 5), 295);
        assertTrue(accepted.isConnected());
        assertEquals(5, server.getConnectionStatus("u3", "u1"));
        assertEquals(404, run(new LabelEntry(fromU3, 4), 296));        // already answered
        ActivityConnectionsList screen = openConnections();
        assertTrue(shown(screen, R.id.recycler_view).contains("u3"));

        server.stop();
        assertEquals(2, ((Object[]) run(new ContactSummary2("u2"), 285))[0]);
    }

    private static Object run(Object arg, int type) throws Exception {
        final Object[] got = new Object[1];
        new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int taskType) {
                got[0] = result;
            }
        }, arg, type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        ShadowLooper.idleMainLooper();
        return got[0];
    }
}
