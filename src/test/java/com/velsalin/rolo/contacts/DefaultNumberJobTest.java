package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.backup.SettingsRows;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * A contact's default number set from its profile (long press on a number, "set default") the way
 * the contacts list opens the profile: the number becomes the default in the contact store and the
 * contact's other number, the default until then, loses the mark.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultNumberJobTest {

    @Test
    public void theNumberPickedBecomesTheOnlyDefault() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        AppPreferences.setSystemSetup(104);
        ContactStoreJobTest.addToStore("c1", "Asha Rao", "+91 98450 12345", "080-2222 3333");
        ContactStoreJobTest.addToStore("c2", "Ben Okafor", "(415) 555-0101");
        Section first = number("c1", "+91 98450 12345");
        first.setIndent(1);
        ContactStore.getInstance().updateDefaultFlag(first);
        ContactStoreJobTest.loadCache();
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        HomeActivityNew home = Robolectric.buildActivity(HomeActivityNew.class).setup().get();

        ContactItem asha = ContactCache.getInstance().getContactById("c1");
        Utilities.openProfileDetails(home, asha, "0");
        ActivityProfileDetails profile = Robolectric.buildActivity(ActivityProfileDetails.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        settle();
        View seeAll = withText(profile.getWindow().getDecorView(), profile.getString(R.string.see_all));
        ((View) seeAll.getParent()).findViewById(R.id.seeAllLayout).performClick();
        settle();
        View number = withText(profile.getWindow().getDecorView(), "080-2222 3333");
        ((View) number.getParent()).findViewById(R.id.card_view).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        RecyclerView options = (RecyclerView) menu.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = options.getAdapter();
        String setDefault = profile.getString(R.string.dialog_set_default_title_string);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder option = adapter.createViewHolder(options, adapter.getItemViewType(i));
            adapter.bindViewHolder(option, i);
            if (SettingsRows.find(option.itemView, setDefault) != null) {
                option.itemView.findViewById(R.id.menu_option_item_container).performClick();
            }
        }
        settle();

        assertEquals(1, number("c1", "080-2222 3333").getIndent());
        assertEquals(0, number("c1", "+91 98450 12345").getIndent());
        assertEquals(0, number("c2", "(415) 555-0101").getIndent());
    }

    /** The contact's number as the contact store has it. */
    private static Section number(String contactId, String identifier) {
        for (Section number : ContactStore.getInstance().getContactInfo(contactId).getEntries()) {
            if (identifier.equals(number.getIdentifier())) {
                return number;
            }
        }
        throw new AssertionError("no number " + identifier);
    }

    private static View withText(View view, String text) {
        View found = SettingsRows.find(view, text);
        if (found == null) {
            throw new AssertionError("nothing shows " + text + " in" + all(view));
        }
        return found;
    }

    private static String all(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? " | " + ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(all(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
