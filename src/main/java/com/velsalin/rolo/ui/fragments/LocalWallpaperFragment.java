package com.velsalin.rolo.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.util.Utilities;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class LocalWallpaperFragment extends android.support.v4.app.Fragment {

    public SwitchCompat baseThemeToggle;
    public Spinner baseThemeSpinner;


    /**
     * Create intent for the user to pick an image from the gallery.
     */
    private void pickImageFromGallery() {
        if (!PermissionManager.getInstance().requestPermissions(this, 120)) {
            return;
        }

        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 101);
    }

    /**
     * Copy the image at the given path to the app path in the background.
     */
    private void copyWallpaperToAppPath(String fileUri) {
        new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object result, int requestCode) {
                boolean filePath = (boolean) result;
                if (!filePath) {
                    Utilities.log(Log.WARN, "Copying wallpaper from gallery to app path is failed.");
                }
            }
        }, fileUri, 263).execute();
    }

    private void cropWallpaper(String fileSource) {
        WindowManager windowManager = (WindowManager)ApplicationNekt.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Uri source = Uri.fromFile(new File(fileSource));    // Source file URI
        CropImage.activity(source)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAllowRotation(false)
                .setAllowFlipping(false)
                .setCropMenuCropButtonIcon(R.drawable.conn_tick_white)
                .setAspectRatio(size.x, size.y)
                .setOutputUri(FileManager.getInstance().createImageFileUri("local_wallpaper_temp.jpg"))
                .start(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 101:
                if (null != data && null != data.getData()) {
                    Uri contentUri = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = ApplicationNekt.getAppContext().getContentResolver()
                            .query(contentUri, filePathColumn, null, null, null);
                    if (null != cursor && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String filePath = cursor.getString(columnIndex);
                        cursor.close();
                        if (null != filePath) {
                            cropWallpaper(filePath);
                        } else {
                            Utilities.log(Log.WARN, "@@@ No file path retrieved from gallery.");
                        }
                    } else {
                        Utilities.log(Log.WARN, "@@@ Empty cursor retrieved from gallery.");
                    }

                    if (null != cursor) {
                        cursor.close();
                    }
                }
                break;
            case 203:
                if (resultCode == Activity.RESULT_OK && null != data) {
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    if (null != result.getUri()) {
                        copyWallpaperToAppPath(result.getUri().getPath());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.theme_local_image_fragment, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perm, int[] grantResults) {
        switch (reqCode) {
            case 120:
                if (PermissionManager.getInstance().hasPermissionsFor(120)) {
                    pickImageFromGallery();
                }
                break;

            default:
                super.onRequestPermissionsResult(reqCode, perm, grantResults);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.theme_select_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImageFromGallery();
            }
        });

        baseThemeSpinner = view.findViewById(R.id.local_wallpaper_base_themes_spinner);
        baseThemeToggle = view.findViewById(R.id.local_wallpaper_base_themes_toggle);

        ArrayList<String> items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.base_theme_labels)));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.base_theme_selected_item, items);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_layout_type1);
        baseThemeSpinner.setAdapter(spinnerArrayAdapter);
    }
}
