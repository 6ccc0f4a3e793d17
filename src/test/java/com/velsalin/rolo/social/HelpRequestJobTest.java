package com.velsalin.rolo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactStoreJobTest;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.DatabaseImporter;
import com.velsalin.rolo.ui.activities.ActivityConnHelpSelRecipients;
import com.velsalin.rolo.ui.activities.ActivityPostReq;
import com.velsalin.rolo.ui.activities.ActivityPostResp;
import com.velsalin.rolo.ui.support.HelpRequest;
import com.velsalin.rolo.ui.support.HelpResponse;
import com.velsalin.rolo.ui.support.InteractionUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Asking the connections for help (the home tab's ask card opens ActivityPostReq) and answering
 * a question (its card opens ActivityPostResp with the request); an empty text is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpRequestJobTest {

    private static void waitUntilFinishing(android.app.Activity screen) throws InterruptedException {
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
            HomeFeedJobTest.settle();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aQuestionIsPostedThenAnsweredAndAnEmptyOneRefused() throws Exception {
        AppPreferences.putString("userid", "u1");
        AppPreferences.putString("KEY_MY_UID", "uid1");
        Intent ask = new Intent(ApplicationNekt.getAppContext(), ActivityPostReq.class);
        ActivityPostReq asking = Robolectric.buildActivity(ActivityPostReq.class, ask).setup().get();

        asking.findViewById(R.id.btn_send_qn).performClick();
        assertEquals(asking.getString(R.string.empty_qn_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(asking.isFinishing());

        ((EditText) asking.findViewById(R.id.edit_qn)).setText("Who knows a good plumber in Pune?");
        asking.findViewById(R.id.btn_send_qn).performClick();
        waitUntilFinishing(asking);
        assertEquals(asking.getString(R.string.post_req_activity_success_toast), ShadowToast.getTextOfLatestToast());

        Cursor saved = LogsDatabase.getInstance().queryAllReqs();
        assertTrue(saved.moveToNext());
        HelpRequest question = new HelpRequest(saved);
        saved.close();
        assertEquals("Who knows a good plumber in Pune?", question.getMessage());

        Intent answer = new Intent(ApplicationNekt.getAppContext(), ActivityPostResp.class)
                .putExtra("obj_conn_help_req", question).putExtra("bool_conn_help_req_show_kb", true);
        ActivityPostResp answering = Robolectric.buildActivity(ActivityPostResp.class, answer).setup().get();
        ((EditText) answering.findViewById(R.id.edit_qn)).setText("Try Ravi, 98450 12345");
        answering.findViewById(R.id.btn_send_qn).performClick();
        waitUntilFinishing(answering);

        ArrayList<HelpResponse> answers = InteractionUtils.getResponseUpdates(question);
        assertEquals(1, answers.size());
        assertEquals("Try Ravi, 98450 12345", answers.get(0).getText());
    }

    /** Asking for help with a contact whose sync link names a Rolo user by uuid: the recipient picker offers that contact. */
    @Test
    public void aContactLinkedToARoloUserIsOfferedAsARecipient() throws Exception {
        AppPreferences.putString("userid", "u1");
        AppPreferences.setSystemSetup(104);
        ContactStoreJobTest.addToStore("hr1", "Ravi Kumar", "+91 98450 12345");
        new DatabaseImporter().importTable("contact_data", new JSONArray().put(new JSONObject().put("did", "link-hr1")
                .put("ctcid", "hr1").put("data14", "5b1f3c2e-8d4a-4c1e-9f2a-0a1b2c3d4e5f").put("update_time", 1)));
        ContactStoreJobTest.loadCache();

        ActivityPostReq asking = Robolectric.buildActivity(ActivityPostReq.class,
                new Intent(ApplicationNekt.getAppContext(), ActivityPostReq.class)).setup().get();
        asking.findViewById(R.id.recipient_selector_container).performClick();
        ActivityConnHelpSelRecipients picker = Robolectric.buildActivity(ActivityConnHelpSelRecipients.class,
                shadowOf(asking).getNextStartedActivity()).setup().get();
        List<String> offered = ConnectionsJobTest.shown(picker, R.id.recipients_list);
        assertTrue(offered.toString(), offered.contains("Ravi Kumar"));
    }
}
