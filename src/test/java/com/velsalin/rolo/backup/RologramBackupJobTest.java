package com.velsalin.rolo.backup;

import static com.velsalin.rolo.backup.SettingsRows.clickRow;
import static com.velsalin.rolo.backup.SettingsRows.settingsFromHome;
import static com.velsalin.rolo.backup.SettingsRows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityBackUp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings > Backup of a signed-in user, the Rologram row: off at first (its add button shown); the add button turns
 * the backup of Rologram (IP) messages on, the conversations kept so far go with the next backup,
 * and the screen opened again shows the row done.
 */
@RunWith(RobolectricTestRunner.class)
public class RologramBackupJobTest {

    @Test
    public void addTurnsTheRologramBackupOn() throws Exception {
        AppPreferences.putString("userid", "u1");
        ContentValues thread = new ContentValues();
        thread.put("thread_id", "t1");
        thread.put("address", "+14155550101");
        thread.put("date", 1700000000000L);
        thread.put("update_time", 1700000000000L);
        LogsDatabase.getInstance().insertRow("msg_threads", thread);

        Intent started = clickRow(settingsFromHome(), R.string.settings_backup);
        ActivityBackUp screen = Robolectric.buildActivity(ActivityBackUp.class, started).setup().get();
        View add = screen.findViewById(R.id.settings_rologram_add_button);
        waitFor(() -> add.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, add.getVisibility());
        long tapped = System.currentTimeMillis();
        add.performClick();
        waitFor(() -> IpMsgManager.getInstance().isBackupEnabled() && threadsChangedSince(tapped) == 1);

        assertTrue(IpMsgManager.getInstance().isBackupEnabled());
        assertEquals("kept conversations go with the next backup", 1, threadsChangedSince(tapped));
        ActivityBackUp again = Robolectric.buildActivity(ActivityBackUp.class, started).setup().get();
        View icon = again.findViewById(R.id.settings_rologram_status_icon);
        waitFor(() -> icon.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.settings_rologram_add_button).getVisibility());
    }

    private static int threadsChangedSince(long time) {
        Cursor cursor = LogsDatabase.getInstance().queryLogsSince("msg_threads", time - 1);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
