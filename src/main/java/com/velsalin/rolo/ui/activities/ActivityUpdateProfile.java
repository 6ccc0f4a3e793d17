package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImage;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.ItemHolder;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.ProfileEditAdapter2;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * The user's own profile to update (deep link app_profile_edit): photo, name, phone verification,
 * and the details to bring in from Facebook or Twitter.
 */
public class ActivityUpdateProfile extends SyncResultActivity {

    /** Whether the import from Facebook (0) and Twitter (1) was done on this screen. */
    public boolean[] socialImportDone = new boolean[2];
    /** The name as the user typed it; null while unchanged. */
    public String editedName;

    private ProfileEditAdapter2 adapter;
    private ValueCallback taskCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.close_white);
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProfileEditAdapter2(this);
        recyclerView.setAdapter(adapter);

        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object data, int status) {
                onTaskResult(data, status);
            }
        };
        loadProfile();
    }

    private void loadProfile() {
        new BackgroundTask(this, taskCallback, null, 275).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new BackgroundTask(this, taskCallback, 101, 274).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressWarnings("unchecked")
    private void onTaskResult(Object data, int status) {
        switch (status) {
            case 275:
                ParsedProfileInfo profile = (ParsedProfileInfo) data;
                if (profile == null) {
                    return;
                }
                if (profile.getHeader() == null || Utilities.isEmpty2(profile.getHeader().getNote())) {
                    String displayName = AppPreferences.getString2("displayName");
                    Summary header = new Summary();
                    header.setNote(Utilities.isEmpty2(displayName) ? "Me" : displayName);
                    profile.setHeader(header);
                }
                adapter.updateProfile(profile);
                break;
            case 274:
                adapter.setSocialList((ItemHolder) data);
                adapter.notifyDataSetChanged();
                break;
            case 276:
                Utilities.log(Log.WARN, "Update profile: saved");
                adapter.setOptionsMenuShown(false);
                break;
            case 277:
                // {the profile's own copy of the photo, its cloud URL or null}
                Utilities.log(Log.WARN, "Update profile: photo uploaded " + data);
                ArrayList<String> paths = (ArrayList<String>) data;
                Credentials photo = adapter.getProfile().getPhoto();
                photo.setPassword(paths.get(0));
                photo.setRegion(paths.get(1));
                adapter.clearImageUri();
                saveProfile();
                break;
        }
    }

    /** Camera or gallery was chosen in the photo menu. */
    public void onAttachmentSourceSelected() {
        adapter.launchSelectedAttachment();
    }

    /** The phone number got verified: the profile shows it now. */
    public void onPhoneVerified() {
        loadProfile();
    }

    /** The user signed in to Facebook (1003) or Twitter (1004): the profile is brought in from there. */
    public void startSocialImport(int network) {
        socialImportDone[network == 1003 ? 0 : 1] = true;
        AppPreferences.putBoolean(network == 1003 ? "KEY_PROFILE_IMPORT_COMPLETED_FOR_FB"
                : "KEY_PROFILE_IMPORT_COMPLETED_FOR_TWITTER", true);
        Intent intent = new Intent(this, ActivityProfileEditDialog.class);
        intent.putExtra("network_type", network);
        startActivity(intent);
        adapter.notifyDataSetChanged();
    }

    /** Uploads the new profile photo; the profile is saved when it is up. */
    public void uploadProfileImage(String path) {
        new BackgroundTask(this, taskCallback, path, 277).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Saves the profile as edited. */
    public void saveProfile() {
        ParsedProfileInfo[] profiles = {adapter.getProfile(), null};
        new BackgroundTask(this, taskCallback, profiles, 276).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 14: // camera
                if (resultCode == RESULT_OK && adapter.photoUri != null) {
                    adapter.onImagePicked(adapter.photoUri.getPath());
                } else {
                    adapter.clearImageUri();
                }
                break;
            case 15: // gallery
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    adapter.onImagePicked(FileManager.getInstance().getImagePathFromUri(data.getData()));
                }
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK && CropImage.getActivityResult(data) != null) {
                    adapter.onImageCropped(CropImage.getActivityResult(data).getUri());
                } else {
                    adapter.clearImageUri();
                }
                break;
            default:
                adapter.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Utilities.hideKeyboardFromActivity(this);
        super.onBackPressed();
    }
}
