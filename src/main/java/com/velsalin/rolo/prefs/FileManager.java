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

    /** The name of a file from its path (the part after the last '/'). */
    public String getFileNameFromPath(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Path (or URL) of the thumbnail kept beside a note attachment: "thumb_" before its file name. */
    public String getThumbnailPathFor(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return path.substring(0, slash + 1) + "thumb_" + path.substring(slash + 1);
    }

    /** Path of a file in the app's documents folder (the folder made when create), or null when storage is not available. */
    public String getDocumentsFilePath(String fileName, boolean create) {
        File dir = ApplicationNekt.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (dir == null || (!dir.exists() && (!create || !dir.mkdirs()))) {
            return null;
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /** The app's documents folder (made when missing), or null when storage is not available. */
    public String getDocumentsDirPath() {
        File dir = ApplicationNekt.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        return dir == null || (!dir.exists() && !dir.mkdirs()) ? null : dir.getAbsolutePath();
    }

    /** The picture to show for an image attachment: its thumbnail (type 101) when there is one, else the file itself. */
    public String getCachedImagePath(com.velsalin.rolo.model.IpMessage attachment, int type) {
        String path = attachment.getMsgId();
        if (type == 101) {
            String thumb = getThumbnailPathFor(path);
            if (Utilities.isFileExist(thumb)) {
                return thumb;
            }
        }
        return path;
    }

    /** Downloads a stored (S3) file to localPath; true when done. */
    public boolean downloadFile(String url, String localPath) {
        return com.velsalin.rolo.aws.S3Transfer.getInstance().download(localPath, url, 0);
    }

    /** Size in bytes of a file, 0 when it is missing. */
    public long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** Size in bytes of a file:// or content:// URI, 0 when it can't be read. */
    public long getFileSize(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return getFileSize(uri.getPath());
        }
        try (android.database.Cursor c = ApplicationNekt.getAppContext().getContentResolver()
                .query(uri, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            Utilities.log(Log.WARN, "FileManager: no size for " + uri + ": " + e.getMessage());
        }
        return 0;
    }

    /** A size as "512 B", "12.3 KB" or "1.5 MB". */
    public String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.getDefault(), "%.1f KB", bytes / 1024.0);
        }
        return String.format(java.util.Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** The size of a file as text, e.g. "1.5 MB". */
    public String getReadableFileSize(Uri uri) {
        return formatFileSize(getFileSize(uri));
    }

    public long megabytesToBytes(long megabytes) {
        return megabytes * 1024 * 1024;
    }

    /** The name of the file behind a URI (its display name for content:// URIs); without its extension unless withExtension. */
    public String getFileName(Uri uri, boolean withExtension) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            try (android.database.Cursor c = ApplicationNekt.getAppContext().getContentResolver()
                    .query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                }
            } catch (Exception e) {
                Utilities.log(Log.WARN, "FileManager: no name for " + uri + ": " + e.getMessage());
            }
        }
        if (name == null) {
            name = getFileNameFromPath(uri.getPath());
        }
        if (name != null && !withExtension && name.lastIndexOf('.') > 0) {
            name = name.substring(0, name.lastIndexOf('.'));
        }
        return name;
    }

    /** A local path for a picked picture: the file itself, or a copy of a content:// picture in the pictures folder; null when it can't be read. */
    public String getImagePathFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        File file = imageFile(getFileNameFromPath(getFileName(uri, true)));
        if (file == null) {
            return null;
        }
        try (java.io.InputStream in = ApplicationNekt.getAppContext().getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Utilities.log(Log.WARN, "FileManager: could not copy " + uri + ": " + e.getMessage());
            return null;
        }
    }
}
