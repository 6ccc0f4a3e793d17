package com.velsalin.rolo.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityUpdateProfile;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The user's own profile, opened by its link (app_profile_edit) once signed up: it shows the name
 * the user gave and the accounts to bring the profile in from, and a photo picked from the gallery
 * is uploaded and saved as the profile's photo, with the name.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileJobTest {

    @Test
    public void ownProfileShowsTheNameAndKeepsAPickedPhoto() throws Exception {
        FreshContacts.reset();
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        AppPreferences.putString("userid", "u1");
        AppPreferences.putString("installid", "i1");
        Summary name = new Summary();
        name.setNote("Priya Nair");
        ProfileDbManager.getInstance().upsertName(name, System.currentTimeMillis());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("rolo://rolo.app/app_profile_edit"));
        ParseDeepLinkActivity parse = Robolectric.buildActivity(ParseDeepLinkActivity.class, link).setup().get();
        Intent opened = Shadows.shadowOf(parse).getNextStartedActivity();
        assertEquals(ActivityUpdateProfile.class.getName(), opened.getComponent().getClassName());
        ActivityUpdateProfile profile = Robolectric.buildActivity(ActivityUpdateProfile.class, opened).setup().get();
        ProfileJobTest.settle();
        View list = profile.findViewById(R.id.recyclerview);
        ProfileJobTest.layout(list);
        String shown = ProfileJobTest.texts(list);
        assertTrue(shown, shown.contains("Priya Nair"));
        assertNotNull(list.findViewById(R.id.social_import_fb_container));
        assertNotNull(list.findViewById(R.id.social_import_twitter_container));

        list.findViewById(R.id.profile_image_camera_container).performClick();
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ProfileJobTest.rowWith(menu, profile.getString(R.string.menu_gallery)).performClick();
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        Shadows.shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ProfileJobTest.settle();

        Credentials photo = ProfileDbManager.getInstance().findCurrentPhoto();
        assertNotNull(photo);
        assertTrue(photo.getRegion(), photo.getRegion() != null && photo.getRegion().startsWith("http"));
        assertTrue(photo.getPassword(), new File(photo.getPassword()).isFile());
        assertEquals("Priya Nair", ProfileDbManager.getInstance().getUserName());
    }
}
