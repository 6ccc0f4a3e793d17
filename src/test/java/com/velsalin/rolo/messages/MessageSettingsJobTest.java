package com.velsalin.rolo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.activities.ActivityMessageSettings;
import com.velsalin.rolo.ui.activities.ActivitySettings;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.support.SmsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Message settings from the home menu's settings list: delivery reports turned off, and a
 * signature (an empty one is not taken) that is then added under every text sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsJobTest {

    @Test
    public void deliveryReportsAndSignature() {
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.action_settings));
        ActivitySettings settings = open(ActivitySettings.class, shadowOf(home).getNextStartedActivity());
        View list = settings.getWindow().getDecorView();
        layout(list);
        click(find(list, settings.getString(R.string.activity_message_settings)));
        ActivityMessageSettings messages = open(ActivityMessageSettings.class, shadowOf(settings).getNextStartedActivity());

        assertTrue(SmsController.getInstance().getDeliveryReceiptPref());
        messages.findViewById(R.id.del_receipt_enable_container).performClick();
        assertFalse(SmsController.getInstance().getDeliveryReceiptPref());

        messages.findViewById(R.id.cfg_msg_signature_container).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("Asha, Rolo");
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("See you\nAsha, Rolo", SmsController.getInstance().appendSignature("See you"));
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }
}
