package com.velsalin.rolo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.ui.activities.ActivityAddContact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules adding a contact rests on: a business card whose scan read neither a number nor an
 * e-mail address gives no contact data, and a form left without a name, number or address is not
 * saved but answered with the invalid-name message.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    @Test
    public void aCardWithoutNumberOrAddressIsNotSavedAsAContact() throws Exception {
        FreshContacts.reset();
        long card = ProfileJobTest.card(5, "Ravi", null, "<document><businessCard>"
                + "<field type=\"Name\"><value>Ravi</value></field>"
                + "<field type=\"Job\"><value>Designer</value></field>"
                + "</businessCard></document>", null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ActivityAddContact.class)
                .putExtra("origin_screen", 303).putExtra("card_row_id", card);
        ActivityAddContact add = Robolectric.buildActivity(ActivityAddContact.class, open).setup().get();
        ProfileJobTest.settle();
        assertEquals("", ((android.widget.EditText) add.findViewById(R.id.add_contact_name)).getText().toString());

        Shadows.shadowOf(add).clickMenuItem(R.id.menu_save);
        ProfileJobTest.settle();

        assertFalse(add.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String shown = ProfileJobTest.texts(dialog.getWindow().getDecorView());
        assertEquals(true, shown.contains(add.getString(R.string.invalid_name_title)));
    }
}
