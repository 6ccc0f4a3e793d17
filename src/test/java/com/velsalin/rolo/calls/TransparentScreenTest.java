package com.velsalin.rolo.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.activities.ActivityTransparent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The see-through screen the app lays over a system settings page (NotificationUtils opens it while
 * the user grants the overlay permission): it shows the hint image it was given and a tap closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TransparentScreenTest {

    @Test
    public void opensOverSettingsAndClosesOnTap() {
        NotificationUtils.openTransparentActivity();
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActivityTransparent.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        started.putExtra("BG_IMAGE", R.drawable.notification_logo);
        ActivityTransparent screen = Robolectric.buildActivity(ActivityTransparent.class, started).setup().get();
        ImageView hint = screen.findViewById(R.id.bg_image);
        assertEquals(R.drawable.notification_logo, Shadows.shadowOf(hint.getDrawable()).getCreatedFromResId());

        screen.findViewById(R.id.layout).performClick();
        assertTrue(screen.isFinishing());
    }
}
