package com.velsalin.rolo.prefs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.util.Utilities;

import java.io.File;

/**
 * Where the app keeps its files: pictures taken or downloaded (contact photos, business cards) in
 * the app's external pictures folder, and contact images in the app's contacts folder; file and
 * content URIs for new image files.
 */
public class FileManager {

    private static FileManager instance;

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /** The app's external pictures folder with a trailing '/', or null when storage is not available. */
    public String getPicturesDirPath() {
        File dir = ApplicationNekt.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /** The folder of contact images with a trailing '/'. */
    public String getCtcDirPath() {
        File dir = new File(ApplicationNekt.getAppContext().getFilesDir(), "ctc");
        if (!dir.exists() && !dir.mkdirs()) {
            Utilities.log(Log.WARN, "FileManager: could not create " + dir);
        }
        return dir.getAbsolutePath() + File.separator;
    }

    /** file:// URI of an image file in the pictures folder (a new name when fileName is null), or null. */
    public Uri createImageFileUri(String fileName) {
        File file = imageFile(fileName);
        return file == null ? null : Uri.fromFile(file);
    }

    /** content:// URI (through the app's file provider) of an image file in the pictures folder, or null. */
    public Uri createImageContentUri(String fileName) {
        File file = imageFile(fileName);
        if (file == null) {
            return null;
        }
        Context context = ApplicationNekt.getAppContext();
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } catch (IllegalArgumentException e) {
            Utilities.log(Log.WARN, "FileManager: no content uri for " + file + ": " + e.getMessage());
            return null;
        }
    }

    private File imageFile(String fileName) {
        String dir = getPicturesDirPath();
        if (dir == null) {
            return null;
        }
        if (fileName == null) {
            fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
        }
        return new File(dir, fileName);
    }
}
