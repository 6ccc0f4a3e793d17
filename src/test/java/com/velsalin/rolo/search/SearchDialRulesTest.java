package com.velsalin.rolo.search;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.widget.EditText;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calls.CallLogProvider;
import com.velsalin.rolo.language.T9Language;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityDialer;
import com.velsalin.rolo.ui.activities.ActivityRoloSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The rules the search and the dialer rest on: keys for letters, links, the last number, the T9 language. */
@RunWith(RobolectricTestRunner.class)
public class SearchDialRulesTest {

    @Test
    public void lettersTypedOnTheNumberPadBecomeTheirKeys() throws Exception {
        ActivityRoloSearch search = Robolectric.buildActivity(ActivityRoloSearch.class, new Intent()).setup().get();
        EditText number = (EditText) search.findViewById(R.id.number_edit_text);
        number.setText("Ben+1");
        assertEquals("236+1", number.getText().toString());
    }

    @Test
    public void aTelLinkOpensTheDialerWithItsNumber() {
        Application app = RuntimeEnvironment.getApplication();
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1%20415%20555%200101")).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(dial, 0);
        assertEquals(ActivityDialer.class.getName(), found.get(0).activityInfo.name);

        ActivityDialer dialer = Robolectric.buildActivity(ActivityDialer.class, dial).setup().get();
        assertEquals("+14155550101", ((EditText) dialer.findViewById(R.id.number_edit_text)).getText().toString());
    }

    @Test
    public void callWithNoNumberTypedFillsInTheLastNumberDialled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.PROCESS_OUTGOING_CALLS);
        CallLogProvider callLog = CallLogProvider.install();
        ActivityDialer dialer = Robolectric.buildActivity(ActivityDialer.class).setup().get();
        EditText number = (EditText) dialer.findViewById(R.id.number_edit_text);

        dialer.findViewById(R.id.fab).performClick();
        SearchJobTest.idle();
        assertEquals("nothing dialled yet", "", number.getText().toString());

        long now = System.currentTimeMillis();
        callLog.addCall("555 0101", CallLog.Calls.OUTGOING_TYPE, now - 300000, 60);
        callLog.addCall("4155550102", CallLog.Calls.OUTGOING_TYPE, now - 200000, 60);
        callLog.addCall("2125550199", CallLog.Calls.INCOMING_TYPE, now - 100000, 60);
        dialer.findViewById(R.id.fab).performClick();
        SearchJobTest.idle();
        assertEquals("4155550102", number.getText().toString());
    }

    @Test
    public void theT9LanguageFallsBackToTheFirstAndMigratesTheOldPortugueseCode() {
        assertEquals("English", T9Language.getInstance().getLanguageName());
        T9Language.getInstance().setLanguage("Klingon");
        assertEquals("en", T9Language.getInstance().getLanguageShortName());

        AppPreferences.putString("KEY_T9_LANGUAGE", "por");
        T9Language.getInstance().migrateLegacyLanguage();
        assertEquals("pt", T9Language.getInstance().getLanguageShortName());
    }
}
