package com.velsalin.rolo.contacts;

import static org.junit.Assert.assertEquals;

import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The default number operation (158) the contact screens run: clearing a default, a number gone meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class ContactTaskRulesTest {

    private Object result;

    private Object run(Object arg, int type) {
        result = "none";
        new BackgroundTask(RuntimeEnvironment.getApplication(), (value, task) -> result = value, arg, type)
                .executeOnExecutor(Runnable::run);
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void aDefaultIsClearedAndAGoneNumberFails() throws Exception {
        FreshContacts.reset();
        AppPreferences.setSystemSetup(104);
        ContactStoreJobTest.addToStore("c1", "Asha Rao", "+91 98450 12345", "080-2222 3333");
        Section number = ContactStore.getInstance().getContactInfo("c1").getEntries().get(0);
        number.setIndent(1);
        assertEquals(0, run(number, 158));
        assertEquals(1, ContactStore.getInstance().getContactInfo("c1").getEntries().get(0).getIndent());

        number.setIndent(0);
        assertEquals(0, run(number, 158));
        for (Section saved : ContactStore.getInstance().getContactInfo("c1").getEntries()) {
            assertEquals(0, saved.getIndent());
        }

        Section gone = new Section();
        gone.setName("no-such-row");
        gone.setIdentifier("555 0100");
        gone.setIndent(1);
        assertEquals(1, run(gone, 158));
    }
}
