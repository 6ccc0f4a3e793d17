package com.velsalin.rolo.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.themes.dialogs.OnboardingRestoreDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The prompt that offers to restore backed-up calls and messages after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class RestorePromptTest {

    @Test
    public void laterOnlyWarnsOnTheFirstTapAndRestoreStartsTheRestore() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final StringBuilder calls = new StringBuilder();
        Listeners.LoadListener listener = new Listeners.LoadListener() {
            @Override
            public void onLoadStart() {
                calls.append("restore;");
            }

            @Override
            public void onLoadEnd() {
                calls.append("later;");
            }
        };

        OnboardingRestoreDialog dialog = new OnboardingRestoreDialog(activity, 12, 30, 0L, listener);
        dialog.show();
        assertEquals("30", ((TextView) dialog.findViewById(R.id.restore_call_log_count)).getText().toString());
        assertEquals("12", ((TextView) dialog.findViewById(R.id.restore_sms_log_count)).getText().toString());

        // skipping by mistake: the first tap only explains what is lost
        dialog.findViewById(R.id.restore_later_button).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.alert_message_container).getVisibility());
        assertEquals("", calls.toString());
        dialog.findViewById(R.id.set_confirm_ok_button).performClick();
        dialog.findViewById(R.id.restore_later_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("later;", calls.toString());

        OnboardingRestoreDialog again = new OnboardingRestoreDialog(activity, 1, 1, 0L, listener);
        again.show();
        again.findViewById(R.id.restore_button).performClick();
        assertFalse(again.isShowing());
        assertEquals("later;restore;", calls.toString());
    }
}
