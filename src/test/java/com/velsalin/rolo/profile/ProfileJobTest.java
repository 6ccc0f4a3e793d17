package com.velsalin.rolo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.WorkRunner;

import com.velsalin.rolo.R;
import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts.PhonebookProvider;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.ui.activities.ActivityAddContact;
import com.velsalin.rolo.ui.activities.ActivityContactPicker;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfoV2;
import com.velsalin.rolo.ui.activities.ActivityProfileDetails;
import com.velsalin.rolo.ui.activities.ActivityVisitingCard;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.velsalin.rolo.workmanager.WorkerContactImport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The profile jobs on a phone set up as the app sets it up (the phonebook imported into the
 * contact store, the user's Google account added): a contact's profile opened from the contacts
 * list, editing it from its menu (name and numbers replaced, in the phonebook too), sending its
 * details by SMS to another contact (whose default number gets them, or the number picked when
 * none is default), and the business cards opened by their link, a processed card becoming a new
 * contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {

    private HomeActivityNew home;
    private PhonebookProvider phonebook;

    @Before
    public void setUpPhone() throws Exception {
        FreshContacts.reset();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        phonebook = PhonebookProvider.install();
        phonebook.addContact(1, "Asha Rao", false, "+91 98450 12345", "080-2222 3333");
        phonebook.phones.get(1)[3] = Phone.TYPE_WORK;
        phonebook.emails.add(new Object[]{300L, 1L, "asha@work.example", Email.TYPE_WORK, 0});
        phonebook.addContact(2, "Ben Okafor", true, "(415) 555-0101");
        phonebook.addContact(4, "", false, "555 0104");
        SettingsDao.getInstance().putString("userEmail", "me@gmail.com");
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
        home = FreshContacts.firstStart();
        ContactStore.getInstance().createNetwork(1002, "me@gmail.com");
    }

    @Test
    public void profileShowsTheContactAndItsEditIsSaved() throws Exception {
        ContactItem asha = contact("Asha Rao");
        ActivityProfileDetails profile = openProfile(home, asha);
        String shown = texts(profile.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Asha Rao"));
        profile.findViewById(R.id.seeAllLayout).performClick();
        settle();
        shown = texts(profile.getWindow().getDecorView());
        assertTrue(shown, shown.contains("+91 98450 12345 | Mobile") && shown.contains("080-2222 3333 | Work"));
        assertTrue(shown, shown.contains("asha@work.example | Work"));
        layout(profile.getWindow().getDecorView());   // the e-mail row, at the window's size, shows its address and label
        for (View email : views(profile.getWindow().getDecorView())) {
            if (email instanceof TextView && ((TextView) email).getText().toString().equals("asha@work.example")) {
                View label = ((View) email.getParent()).findViewById(R.id.label);
                assertTrue(email.getWidth() > 0 && email.getHeight() > 0 && label.getWidth() > 0 && label.getHeight() > 0);
            }
        }

        Shadows.shadowOf(profile).clickMenuItem(R.id.action_profDet_edit_contact);
        Intent editIntent = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(ActivityAddContact.class.getName(), editIntent.getComponent().getClassName());
        ActivityAddContact edit = Robolectric.buildActivity(ActivityAddContact.class, editIntent).setup().get();
        settle();
        field(edit, "Asha Rao").setText("Asha Menon");
        field(edit, "080-2222 3333").setText(" 080-4444 5555 ");
        field(edit, "+91 98450 12345").setText("");
        ViewGroup emails = edit.findViewById(R.id.add_contact_emails);
        assertEquals("Work", ((Spinner) ((ViewGroup) emails.getChildAt(0)).getChildAt(1)).getSelectedItem());
        ((EditText) ((ViewGroup) emails.getChildAt(1)).getChildAt(0)).setText("asha@home.example");   // Home, as the form offers first
        Shadows.shadowOf(edit).clickMenuItem(R.id.menu_save);
        settle();

        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        assertNull(contact("Asha Rao"));
        String id = contact("Asha Menon").getKey();
        assertEquals("the numbers replaced, not added to", "[080-4444 5555]", numbers(id));
        assertEquals("the number keeps its type", Phone.TYPE_WORK, phonebook.phones.get(0)[3]);
        // the phonebook has the edit too, so its next periodic sync (forced: its interval has not passed) keeps it
        assertEquals("Asha Menon", phonebook.contacts.get(0)[1]);
        for (int i = 0; i < 100 && phonebook.emails.size() < 2; i++) {
            idle();
        }
        assertEquals("the e-mail added is a home e-mail", Email.TYPE_HOME, phonebook.emails.get(1)[3]);
        shown = texts(openProfile(home, contact("Asha Menon")).getWindow().getDecorView());
        assertTrue(shown, shown.contains("asha@home.example | Home"));
        WorkRunner.run(WorkerContactImport.class, RuntimeEnvironment.getApplication(), new Data.Builder()
                .putBoolean(RoloWorkScheduler.EXTRA_IS_SYNC_ALL, true).putBoolean(RoloWorkScheduler.EXTRA_IS_FORCE_SYNC, true).build());
        settle();
        assertEquals("[080-4444 5555]", numbers(id));
        assertEquals("Asha Menon", contact("Asha Menon").getTitle());
    }

    /** The numbers the contact store holds for the contact. */
    private static String numbers(String contactId) {
        ArrayList<String> numbers = new ArrayList<>();
        for (Section number : ContactStore.getInstance().getContactInfo(contactId).getEntries()) {
            numbers.add(number.getIdentifier());
        }
        return numbers.toString();
    }

    @Test
    public void cardLinkListsTheCardsAndAProcessedCardBecomesAContact() throws Exception {
        card(5, "Chen Li", "Acme Traders", "<document><businessCard>"
                + "<field type=\"Name\"><value>Chen Li</value></field>"
                + "<field type=\"Phone\"><value>+1 212 555 0199</value></field>"
                + "<field type=\"Email\"><value>chen@acme.example</value></field>"
                + "<field type=\"Company\"><value>Acme Traders</value></field>"
                + "</businessCard></document>", null);
        card(2, null, null, null, "{\"previous_state\":4}");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/app_vis_card"));
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
        Intent opened = Shadows.shadowOf(parse).getNextStartedActivity();
        assertEquals(ActivityVisitingCard.class.getName(), opened.getComponent().getClassName());
        ActivityVisitingCard cards = Robolectric.buildActivity(ActivityVisitingCard.class, opened).setup().get();
        settle();
        View list = cards.findViewById(R.id.recyclerview);
        layout(list);
        String shown = texts(list);
        assertTrue(shown, shown.contains("Chen Li") && shown.contains("Acme Traders"));
        assertTrue(shown, shown.contains(cards.getString(R.string.card_status_processing_error)));

        rowWith(list, "Chen Li").findViewById(R.id.clickable_layout).performClick();
        Intent addIntent = Shadows.shadowOf(cards).getNextStartedActivity();
        ActivityAddContact add = Robolectric.buildActivity(ActivityAddContact.class, addIntent).setup().get();
        settle();
        Spinner type = (Spinner) ((ViewGroup) field(add, "+1 212 555 0199").getParent()).getChildAt(1);
        type.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        type.setSelection(1);   // Home
        settle();
        Shadows.shadowOf(add).clickMenuItem(R.id.menu_save);
        settle();

        assertTrue(add.isFinishing());
        ContactItem chen = null;
        for (int i = 0; i < 100 && (chen = contact("Chen Li")) == null; i++) {
            idle();
        }
        assertNotNull(chen);
        assertEquals("+1 212 555 0199", ContactStore.getInstance().getContactInfo(chen.getKey()).getEntries().get(0).getIdentifier());
        ActivityProfileDetails profile = openProfile(cards, chen);
        String labels = texts(profile.getWindow().getDecorView());
        assertTrue(labels, labels.contains("+1 212 555 0199 | Home"));
    }

    @Test
    public void contactInfoIsSentToTheChosenContact() throws Exception {
        ContactItem asha = contact("Asha Rao");
        Section bensNumber = ContactStore.getInstance().getContactInfo(contact("Ben Okafor").getKey()).getEntries().get(0);
        bensNumber.setIndent(1);
        ContactStore.getInstance().updateDefaultFlag(bensNumber);
        Intent share = new Intent(home, ActivitySendContactInfoV2.class)
                .putExtra("rologram_view_type", 3)
                .putExtra("rologram_initiated_from_ez_menu", false)
                .putExtra("rologram_initiated_cache_data", asha);
        ActivitySendContactInfoV2 send = Robolectric.buildActivity(ActivitySendContactInfoV2.class, share).setup().get();
        Intent picker = Shadows.shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(ActivityContactPicker.class.getName(), picker.getComponent().getClassName());
        Shadows.shadowOf(send).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("selectedContact", asha).putExtra("receiverContact", contact("Ben Okafor")));
        settle();
        String fields = texts(send.findViewById(R.id.send_contact_info_container));
        assertTrue(fields, fields.contains("Asha Rao") && fields.contains("080-2222 3333"));

        send.findViewById(R.id.ok_button_title).performClick();
        settle();
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertTrue(sent.getDestinationAddress(), sent.getDestinationAddress().replaceAll("\\D", "").endsWith("4155550101"));
        String text = String.join("", sent.getParts());
        assertTrue(text, text.contains("Asha Rao") && text.contains("080-2222 3333"));
    }

    @Test
    public void contactInfoGoesToTheNumberChosenWhenNoneIsDefault() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        ActivityProfileDetails profile = openProfile(home, contact("Ben Okafor"));
        Shadows.shadowOf(profile).clickMenuItem(R.id.action_profDet_share_contact);
        ActivitySendContactInfoV2 send = Robolectric.buildActivity(ActivitySendContactInfoV2.class,
                Shadows.shadowOf(profile).getNextStartedActivity()).setup().get();
        Intent picker = Shadows.shadowOf(send).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(send).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("selectedContact", contact("Ben Okafor")).putExtra("receiverContact", contact("Asha Rao")));
        settle();
        ShadowSmsManager sms = Shadows.shadowOf(SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()));
        send.findViewById(R.id.ok_button_title).performClick();
        settle();
        ShadowDialog.getLatestDialog().cancel();   // backed out of the chooser: nothing is sent, OK asks again
        settle();
        assertEquals(null, sms.getLastSentMultipartTextMessageParams());
        send.findViewById(R.id.ok_button_title).performClick();
        settle();

        Dialog chooser = ShadowDialog.getLatestDialog();
        View list = chooser.findViewById(R.id.chooser_list_view);
        layout(list);
        assertEquals(send.getString(R.string.choose_number),
                ((TextView) chooser.findViewById(R.id.chooser_dialog_title)).getText().toString());
        rowWith(list, "080-2222 3333").performClick();
        settle();
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertNotNull(sent);
        assertEquals("08022223333", sent.getDestinationAddress().replaceAll("\\D", ""));
        String text = String.join("", sent.getParts());
        assertTrue(text, text.contains("Ben Okafor") && text.contains("(415) 555-0101"));
    }

    /** The contact's profile, opened from the screen as the app opens it. */
    static ActivityProfileDetails openProfile(Activity from, ContactItem contact) throws InterruptedException {
        Utilities.openProfileDetails(from, contact, "0");
        ActivityProfileDetails profile = Robolectric.buildActivity(ActivityProfileDetails.class,
                Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return profile;
    }

    /** A card as the card worker leaves it: its state, what the scan read, and its extra data. */
    static long card(int state, String name, String company, String ocr, String extra) {
        BusinessCard card = new BusinessCard();
        card.setState(state);
        card.setExtraData(extra);
        card.setId(CardDao.getInstance().addCard(card));
        card.setName(name);
        card.setCompanyName(company);
        card.setOcrResult(ocr);
        CardDao.getInstance().updateCardDetails(card);
        return card.getId();
    }

    static ContactItem contact(String name) {
        ArrayList<ContactItem> contacts = ContactCache.getInstance().getContacts();
        if (contacts != null) {
            for (ContactItem c : contacts) {
                if (name.equals(c.getTitle())) {
                    return c;
                }
            }
        }
        return null;
    }

    static void idle() throws InterruptedException {
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            idle();
        }
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2400);
    }

    static EditText field(Activity activity, String value) {
        for (View v : views(activity.getWindow().getDecorView())) {
            if (v instanceof EditText && value.equals(((EditText) v).getText().toString())) {
                return (EditText) v;
            }
        }
        return null;
    }

    static View rowWith(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (texts(group.getChildAt(i)).contains(text)) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** The texts the view shows, in order, " | "-separated. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (View v : views(view)) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                out.append(" | ").append(((TextView) v).getText());
            }
        }
        return out.toString();
    }

    static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
