package com.velsalin.rolo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.NotificationDao;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.activities.ActivityNotifications;
import com.velsalin.rolo.ui.activities.ActivityNotificationsSettings;
import com.velsalin.rolo.ui.support.NotificationPayload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's notification cards: two pushed cards are saved and shown in the tray; tapping one opens
 * the notifications screen (pushdata.NotificationHelper's intent), which lists both and the
 * "backup pending" card of an old backup; "GOT IT" marks a card read and takes it off, and a card's
 * action button follows its link.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsScreenJobTest {

    @Test
    public void pushedCardsAreNotifiedListedAndActedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppPreferences.setSystemSetup(109);
        AppPreferences.putLong("rolo_sync_time", System.currentTimeMillis() - 30 * 86400000L);

        // As the push service hands the cards to the app.
        long tips = NotificationDao.getInstance().saveNotification(card("Rolo tips", "Choose your tone",
                "{\"nt\":\"Rolo tips\",\"nm\":\"Choose your tone\",\"num_actions\":1,"
                        + "\"act_text_0\":\"SETTINGS\",\"act_dl_0\":\"app_notification_settings\"}"));
        Thread.sleep(5);
        long invite = NotificationDao.getInstance().saveNotification(card("Invite friends", "Get free premium",
                "{\"nt\":\"Invite friends\",\"nm\":\"Get free premium\",\"num_actions\":0}"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification((int) tips);
        assertEquals("Rolo tips", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(shadowOf(nm).getNotification((int) invite) != null);

        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ActivityNotifications.class.getName(), open.getComponent().getClassName());
        ActivityNotifications screen = Robolectric.buildActivity(ActivityNotifications.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        layout(list);
        assertEquals("Invite friends", text(list, 0, R.id.header_text));
        assertEquals("Rolo tips", text(list, 1, R.id.header_text));
        assertEquals(screen.getString(R.string.sync_failed_header_v1), text(list, 2, R.id.header_text));

        assertEquals("GOT IT", ((RoloButton) list.getChildAt(0).findViewById(R.id.action_button_1)).getText().toString());
        list.getChildAt(0).findViewById(R.id.action_button_1).performClick();
        layout(list);
        assertEquals(2, list.getAdapter().getItemCount());
        waitFor(() -> NotificationDao.getInstance().getNotifications().size() == 2);

        list.getChildAt(0).findViewById(R.id.action_button_1).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityNotificationsSettings.class.getName(), settings.getComponent().getClassName());
    }

    private static NotificationPayload card(String title, String text, String json) {
        NotificationPayload card = new NotificationPayload();
        card.setVersion(106);
        card.setType(103);
        card.setCode(1);
        card.setTitle(title);
        card.setName(text);
        card.setRawJson(json);
        return card;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static void layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
