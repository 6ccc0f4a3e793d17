package com.velsalin.rolo.messages;

import static com.velsalin.rolo.backup.SettingsRows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.RecentMessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.util.ArrayList;

/**
 * A conversation opened from the messages tab shows its SMS oldest first; a reply typed there
 * (after an empty one, which is not sent) goes out through SmsManager as the default SMS app and
 * is stored as sent once Android reports it sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneSmsService.class)
public class ThreadAndSendJobTest {

    @Test
    public void openThreadAndReply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagesTabJobTest.grantSms();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        TelephonyProvider store = TelephonyProvider.install();
        long now = System.currentTimeMillis();
        store.addSms("+14155550101", "Lunch at one?", 1, now - 300000, false);
        store.addSms("+14155550101", "Or two?", 1, now - 200000, false);
        store.addSms("+12125550199", "Your parcel is on its way", 1, now - 400000, true);

        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        RecentMessagesFragment tab = MessagesTabJobTest.openMessagesTab(home);
        int position = -1;
        for (int i = 0; i < tab.adapter.items.size(); i++) {
            Object item = tab.adapter.items.get(i);
            if (item instanceof MessageRecord && "14155550101".equals(((MessageRecord) item).getNormalizedAddress())) position = i;
        }
        RecyclerView list = tab.getView().findViewById(R.id.recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.messageRowLayout).performClick();

        Intent opened = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityMessageThread.class.getName(), opened.getComponent().getClassName());
        ActivityMessageThread thread = Robolectric.buildActivity(ActivityMessageThread.class, opened).setup().get();
        RecyclerView messages = thread.findViewById(R.id.recyclerview);
        for (int i = 0; i < 100 && messages.getAdapter().getItemCount() < 2; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, messages.getAdapter().getItemCount());
        assertEquals(0, count(store.sms("read = 0")));

        EditText input = shown((EditText) thread.findViewById(R.id.edit_sms));
        assertEquals("Send", ((TextView) thread.findViewById(R.id.send_button)).getText().toString());   // a word, beside its icon
        shown(thread.findViewById(R.id.send_button)).performClick();
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getDefault());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        input.setText("Two works");
        shown(thread.findViewById(R.id.send_button)).performClick();
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        for (int i = 0; i < 200 && sent == null; i++) {                 // the send runs off the main thread
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            sent = sms.getLastSentMultipartTextMessageParams();
        }
        assertEquals("14155550101", sent.getDestinationAddress());
        assertEquals("Two works", String.join("", sent.getParts()));
        Cursor stored = store.sms("body = ?", "Two works");
        assertTrue(stored.moveToFirst());
        assertEquals(4, stored.getInt(stored.getColumnIndex("type")));

        Intent sentReport = Shadows.shadowOf(sent.getSentIntents().get(0)).getSavedIntent();
        app.sendOrderedBroadcast(sentReport, null, null, null, Activity.RESULT_OK, null, null);
        stored = store.sms("body = ? AND type = 2", "Two works");       // the sent receiver works off the main thread
        for (int i = 0; i < 200 && stored.getCount() == 0; i++) {
            stored.close();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            stored = store.sms("body = ? AND type = 2", "Two works");
        }
        assertEquals(1, count(stored));
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }
}
