/*
 * Creates and locates files for the SDK in app-specific storage. Temporary files go into a
 * freshchat/tmp folder inside the external cache when it is writable, otherwise the internal
 * cache, while message files live in a per-channel folder under freshchat in external files or the
 * internal cache. The directory helpers create missing folders on demand and return null instead
 * of throwing when their inputs are missing.
 */
package com.freshchat.consumer.sdk.util;

import android.content.Context;

import com.freshchat.consumer.sdk.beans.Message;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    public static File createImageFile(Context context) throws IOException {
        // The name is JPEG_ plus the current millis, with random digits added by
        // File.createTempFile, ending in .jpg.
        return createTempFile(context, "JPEG_", ".jpg");
    }

    public static File getMessageFile(Context context, Message message) {
        // Returns null unless context and message exist, the channel id is positive and the alias
        // is not blank; the alias becomes the file name, and only the directory is created here,
        // not the file.
        if (context != null && message != null && message.getChannelId() > 0
                && !StringUtils.isBlank(message.getAlias())) {

            File messageDirectory = getChannelDirectory(context, Long.toString(message.getChannelId()));
            return new File(messageDirectory, message.getAlias());
        }

        return null;
    }

    public static File createTempFile(Context context, String prefix, String extension) throws IOException {
        File file = null;

        try {
            // With prefix JPEG_ and time 1000 this gives JPEG_1000, used as the temp file name
            // prefix.
            String timeStamp = prefix + System.currentTimeMillis();
            File cacheDirectory = getCacheDirectory(context);

            // Returns null when the cache is missing or unwritable; the tmp folder must also be
            // writable before a file is made.
            if (cacheDirectory != null && cacheDirectory.canWrite()) {
                cacheDirectory = getSubDirectory(context, cacheDirectory, "freshchat");

                if (cacheDirectory != null) {
                    File tmpFileDir = getSubDirectory(context, cacheDirectory, "tmp");

                    if (tmpFileDir != null && tmpFileDir.canWrite()) {
                        file = File.createTempFile(timeStamp, extension, tmpFileDir);
                    }
                }
            }
        } catch (IOException ie) {
            throw ie;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return file;
    }

    public static File getCacheDirectory(Context context) {
        File cacheDir = null;
        try {
            cacheDir = context.getExternalCacheDir();
            // External cache is preferred; when it is null or unwritable the internal cache is
            // used, and a null context throws inside the try, is logged, and yields null.
            if (cacheDir == null || !cacheDir.canWrite()) {
                cacheDir = context.getCacheDir();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return cacheDir;
    }

    public static File getSubDirectory(Context context, File parent, String name) {
        if (context != null && parent != null && !StringUtils.isBlank(name)) {
            // The File is returned whether or not the folder exists afterwards; createTempFile
            // checks canWrite on the tmp result.
            File dir = new File(parent, name);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            return dir;
        }

        return null;
    }

    // Local helper methods
    private static File getChannelDirectory(Context context, String channelId) {
        File directory = null;
        String channelDirectoryPath;
        if (StorageUtils.isExternalStorageAvailable(context)) {
            directory = context.getExternalFilesDir(null);
        } else {
            directory = context.getCacheDir();
        }
        // For channel 42 with external storage available this resolves to the external files dir
        // followed by freshchat/42.
        channelDirectoryPath = directory.getAbsolutePath()
                + File.separator
                + "freshchat"
                + File.separator
                + channelId;

        File channelDirectory = new File(channelDirectoryPath);
        if (!channelDirectory.exists()) {
            channelDirectory.mkdirs();
        }
        return channelDirectory;
    }
}
