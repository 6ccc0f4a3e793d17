package com.velsalin.rolo.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.FreshContacts;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.ui.activities.ActivityUpdateProfile;
import com.velsalin.rolo.ui.deeplink.ParseDeepLinkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The user's own profile, opened by its link (app_profile_edit) once signed up: it shows the name
 * the user gave and the accounts to bring the profile in from; a photo picked from the gallery is
 * cropped into a copy of the app's own, which is uploaded and saved as the profile's photo (a
 * second pick replaces it); a profile brought in from Facebook is added to it as corrected.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileJobTest {

    @Before
    public void signedUp() throws Exception {
        FreshContacts.reset();
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        AppPreferences.putString("userid", "u1");
        AppPreferences.putString("installid", "i1");
        Summary name = new Summary();
        name.setNote("Priya Nair");
        name.setCaption("1");
        ProfileDbManager.getInstance().upsertName(name, System.currentTimeMillis());
    }

    @Test
    public void ownProfileShowsTheNameAndKeepsAPickedPhoto() throws Exception {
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

        File first = picture("beach.jpg", (byte) 1);
        pick(profile, list, first, false);   // backed out of the crop: nothing is saved
        assertEquals(null, ProfileDbManager.getInstance().findCurrentPhoto());
        pick(profile, list, first, true);
        Credentials photo = ProfileDbManager.getInstance().findCurrentPhoto();
        assertNotNull(photo);
        String firstUrl = photo.getRegion();
        assertTrue(firstUrl, firstUrl != null && firstUrl.startsWith("http"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, (byte) 0xFF, (byte) 0xD9}, Files.readAllBytes(first.toPath()));
        assertEquals("Priya Nair", ProfileDbManager.getInstance().getUserName());

        File second = picture("hills.jpg", (byte) 2);
        ProfileJobTest.layout(list);
        pick(profile, list, second, true);
        photo = ProfileDbManager.getInstance().findCurrentPhoto();
        assertTrue(photo.getRegion(), photo.getRegion() != null && photo.getRegion().startsWith("http"));
        assertNotEquals(firstUrl, photo.getRegion());
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(photo.getPassword()).toPath()));
        assertTrue(first.isFile() && second.isFile());
    }

    @Test
    public void aProfileBroughtInIsAddedAsCorrected() throws Exception {
        // as the import screen hands it on after the user emptied the name and the website
        Publication facebook = new Publication();
        facebook.setPath("");
        Category email = new Category();
        email.setTitle("priya@fb.example");
        facebook.addCategory(email);
        ContactDetail work = new ContactDetail();
        work.setFirstName("Acme Traders");
        work.setLastName("Designer");
        facebook.addAnnotation(work);
        ContactEntry website = new ContactEntry();
        website.setDetail("");
        facebook.addTag(website);

        Object[] result = new Object[1];
        new BackgroundTask(RuntimeEnvironment.getApplication(), (value, task) -> result[0] = value,
                new Object[]{1003, facebook}, 279).executeOnExecutor(Runnable::run);
        ShadowLooper.idleMainLooper();

        assertEquals(0, result[0]);
        ParsedProfileInfo me = ProfileDbManager.getInstance().loadProfile();
        assertEquals("Priya Nair", me.getHeader().getNote());
        assertEquals("priya@fb.example", ProfileDbManager.getInstance().getUserEmail());
        assertEquals("4", me.getPhones().get(0).getSlug());
        assertEquals("Acme Traders", me.getLinks().get(0).getFirstName());
        assertEquals("Designer", me.getLinks().get(0).getLastName());
        assertEquals(null, me.getGroups());
    }

    /** A small JPEG in the phone's storage, as the gallery holds it. */
    private static File picture(String name, byte mark) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, mark, (byte) 0xFF, (byte) 0xD9});
        }
        return picture;
    }

    /** Photo > Gallery, the picture picked, and the crop screen done (or backed out of). */
    private static void pick(ActivityUpdateProfile profile, View list, File picture, boolean cropped) throws Exception {
        list.findViewById(R.id.profile_image_camera_container).performClick();
        View menu = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ProfileJobTest.rowWith(menu, profile.getString(R.string.menu_gallery)).performClick();
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        Shadows.shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode);
        if (cropped) {
            CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
            ShadowActivity shadow = Shadows.shadowOf(screen);
            Shadows.shadowOf(profile).receiveResult(crop.intent, shadow.getResultCode(), shadow.getResultIntent());
        } else {
            Shadows.shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        }
        ProfileJobTest.settle();
    }
}
