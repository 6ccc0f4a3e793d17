package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.util.Log;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.homefeed.HomeFeedManager;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.util.StorageStatsLogger;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.util.ImageUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService runs each intent on one worker thread, one at a time. A run uploads local contact
 * photos first, then downloads profile photos of connections.
 */
public class ContactPhotoSetService extends IntentService {
    public ContactPhotoSetService() {
        super("ContactPhotoSetService");
    }

    /**
     * Resolves the local path where the profile image of the given id is stored
     * @param photoRawId  - id of the photo whose image path is resolved
     * @return Photo path, or null if it can't be resolved
     */
    private String getLocalPhotoPath(String photoRawId) {
        // Returns null, not an empty string, when the id is empty or FileManager gives no Uri.
        String path = null;
        if (Utilities.isEmpty(photoRawId)) {
            Utilities.log(Log.WARN, "Downloading profile image to local path : Cann't create image url with uuid");
            return path;
        }
        // The file name is the id plus ".jpg", so id "abc" maps to "abc.jpg" in the FileManager
        // image folder.
        Uri imageUri = FileManager.getInstance().createImageFileUri(photoRawId + ".jpg");
        if (imageUri == null) {
            Utilities.log(Log.WARN, "getLocalUrlPathForProfileImage: AND-3427 - External path is null, can't proceed for profile pic copy");
            return path;
        }
        path = imageUri.getPath();
        return path;
    }

    /**
     * Copy file from one folder to another folder & delete source folder file
     * @param photoDetails - Photo object for which Image copied
     * @param srcFilePath  - Source file path
     * @param desFilePath  - destination file path
     */
    private void finishImageDownload(Credentials photoDetails, String srcFilePath, String desFilePath) {
        // Only the destination path is persisted. The source value set here is replaced before
        // updatePhotoPath runs.
        photoDetails.setPassword(srcFilePath);
        // The copy is made before the source is deleted, and the record is written only after both
        // steps.
        Utilities.copyFile(new File(srcFilePath) , new File(desFilePath));
        Utilities.deleteFileIfExists(srcFilePath);
        photoDetails.setPassword(desFilePath);

        ProfileDbManager.getInstance().updatePhotoPath(photoDetails);
    }

    /**
     *Once upload finished successfully this method is called to change the url which need to be saved in DB
     * @param photo  - Contact photo object for which url need to be saved
     * @param newUrl - new url uploaded in the server
     */
    private void saveUploadedImageUrl(EmailMessage photo, String newUrl) {
        ContentValues values = new ContentValues();
        values.put("update_time", System.currentTimeMillis());
        values.put("image_url", newUrl);
        values.putNull("data8");
        // All three columns change in one updateRecord2 call, keyed by getSubject().
        ContactStore.getInstance().updateRecord2(photo.getSubject(), values);
    }

    /**
     *
     * @param photoDetails - Photo object for which number profile images need to copy locally
     * @return false if no local path could be resolved for the image or the download failed
     */
    private boolean downloadProfileImage(Credentials photoDetails) {
        // Stays true when getRegion() is null, because there is nothing to fetch.
        boolean allDownloaded = true;
        String photoUrl = photoDetails.getRegion();

        // The image is first fetched into localUri, then copied to desPath. Freshness is judged on
        // desPath only.
        String desPath = Utilities.getPhotoPath(photoDetails.getToken());
        if(photoUrl != null) {
            String localUri = getLocalPhotoPath(photoDetails.getToken());
            // This check comes before the freshness check, so a missing local folder reports
            // failure even when desPath already holds a fresh file.
            if (Utilities.isEmpty(localUri)) {
                // No local path to download into
                return  false;
            }
            if (isLocalImageFresh(desPath, photoDetails)) {
                //File is latest no need to download it again
                return allDownloaded;
            }
            // S3 urls go through S3Transfer. Any other url is fetched and scaled to a
            // social_feed_image_size square.
            if (S3Transfer.getInstance().isS3Url(photoUrl)) {
                if (S3Transfer.getInstance().download(localUri, photoUrl, 2)) {
                    Utilities.log(Log.WARN, "Downloading profile image to local path : Image downloaded at local path " + photoDetails.getToken() + " " + localUri);
                    finishImageDownload(photoDetails, localUri, desPath);
                } else {
                    allDownloaded = false;
                    Utilities.log(Log.WARN, "Downloading profile image to local path : Image downloading get failed : " + photoDetails.getUserName());
                }
            } else {
                int imageSize = Utilities.getDimensionPixels(R.dimen.social_feed_image_size);
                boolean getStatus = ImageUtils.saveImageToFile(photoUrl, localUri, imageSize, imageSize);
                if (getStatus) {
                    Utilities.log(Log.WARN, "Downloading profile image to local path : Image downloaded at local path " + photoDetails.getToken() + " " + localUri);
                    finishImageDownload(photoDetails, localUri, desPath);
                } else {
                    allDownloaded = false;
                    Utilities.log(Log.WARN, "Downloading profile image to local path : Image downloading get failed : " + photoDetails.getUserName());
                }
            }
        }
        return allDownloaded;
    }

    /**
     * Checking given file already downloaded locally or not
     * @param destPath     - Destination Path of image where image copied
     * @param photoDetails - Photo object
     * @return - true if image locally exist
     */
    private boolean isLocalImageFresh(String destPath, Credentials photoDetails) {
        boolean exist = false;
        File file = new File(destPath);
        if (file.canRead()) {
            long lastModifyTime = file.lastModified();
            // lastModified() is in milliseconds since the epoch, so getVersion() must be in the
            // same unit. The comparison is strict, so a file stamped exactly at getVersion() is
            // fetched again.
            if (lastModifyTime > photoDetails.getVersion()) {
                Utilities.log(Log.WARN, "Downloading profile image to local path : Image exist with latest timestamp " + photoDetails.getToken() + " " + lastModifyTime + " - " + photoDetails.getVersion());
                exist = true;
            }
        }
        return exist;
    }

    private URI toUri(String uri) {
        URI imgUri = null;
        try {
            imgUri = URI.create(uri);
        } catch (Exception ex) {
            Utilities.log(Log.WARN, "NativeContactPhotoUpload: Exception while converting path to URI. " + ex.getMessage());
        }
        return imgUri;
    }

    /**
     * New photos are uploaded before modified ones.
     */
    private void uploadContactPhotos() {
        Utilities.log(Log.WARN, "Native contact : photo upload service STARTED....");
        uploadNewPhotos();

        // Upload modified photos
        uploadModifiedPhotos();
        Utilities.log(Log.WARN, "Native contact : photo upload service ENDED.....");
    }

    /**
     * Uploads the modified contact images from sqlite db
     */
    private void uploadModifiedPhotos() {
        Utilities.log(Log.WARN, "Modifying photo : uploading started.. ");

        ArrayList<EmailMessage> modifyPhotos = ContactStore.getInstance().getAllContactPhotos();
        if (modifyPhotos != null && modifyPhotos.size() > 0 ) {
            for (EmailMessage photo : modifyPhotos) {
                String path = photo.getLabel();

                if (Utilities.isEmpty(path))
                    continue;
                // getLabel() holds a uri string, and only its path part is passed to upload. A
                // plain path such as "/a/b.jpg" parses to itself.
                path = Uri.parse(path).getPath();
                String url = S3Transfer.getInstance().upload(path, 2);
                // A null or empty url counts as a failed upload, and the record is left unchanged.
                if (!Utilities.isEmpty(url)) {
                    saveUploadedImageUrl(photo, url);
                    Utilities.log(Log.WARN, "Native contact's image uploaded to server for raw_id " + photo.getSubject());
                } else {
                    //error
                    Utilities.log(Log.WARN, "Uploaded failed.. Url is empty.. " + photo.getSubject());
                }
            }
        }
        Utilities.log(Log.WARN, "Modifying photo : uploading Ended.. ");
    }

    /**
     * we need to upload newly added images from sqlite db
     */
    private void uploadNewPhotos() {
        ArrayList<EmailMessage> photos = ContactStore.getInstance().getContactsWithLocalPhoto();
        if(photos != null && photos.size() > 0 ) {
            for (EmailMessage photo : photos) {
                String path = photo.getLabel();
                if (Utilities.isEmpty(path))
                    continue;
                path = Uri.parse(path).getPath();
                String url = S3Transfer.getInstance().upload(path, 2);
                if (!Utilities.isEmpty(url)) {
                    saveUploadedImageUrl(photo, url);
                } else {
                    //error
                    Utilities.log(Log.WARN, "Uploaded failed.. Url is empty.. " + photo.getSubject());
                }
            }
        }
    }

    /**
     * this method downloads all photos from url save into sdcard / internal folder
     */
    public void downloadProfilePhotos() {
        Utilities.log(Log.WARN, "Profile Photo downloading locally for connected : STARTED....");
        boolean isAllSuccess = false;
        // Get last sync time to sync only latest images
        long lastSyncTime = AppPreferences.getLong2("KEY_PROFILE_PHOTO_SET_SERVICE_LAST_TIME");
        // -1 means no time has been stored yet. It becomes 0, so every photo update is requested.
        lastSyncTime = (lastSyncTime == -1) ? 0 : lastSyncTime;
        // Only connections with status 5 are used. Their peer ids narrow the photo query.
        ArrayList<Connection> localContactList = ConnectionsDb.getInstance().queryConnections(" status = 5");
        Set<String> localContactPhoneSet = new HashSet<>();
        for (Connection entry : localContactList) {
            localContactPhoneSet.add(entry.getPeerId());
        }
        ArrayList<Credentials> photoList = ProfileDbManager.getInstance().getPhotoUpdatesFor(lastSyncTime, localContactPhoneSet);
        ArrayList<String> updatedPhotoUuidList = new ArrayList<>();
        if (photoList != null && photoList.size() > 0) {
            // With an empty or null list this stays false, so the stored sync time is not
            // advanced.
            isAllSuccess = true;
            for (Credentials photoDetails : photoList) {
                if (Utilities.isNetworkAvailable()) {
                    // Entries with no url are skipped and are left out of the cache refresh.
                    if (Utilities.isEmpty(photoDetails.getRegion()))
                        continue;
                    // The token is added before the download, so the cache is refreshed even for
                    // photos that failed.
                    updatedPhotoUuidList.add(photoDetails.getToken());
                    boolean photoSuccess = downloadProfileImage(photoDetails);
                    if (!photoSuccess) {
                        isAllSuccess = photoSuccess;
                    }
                } else {
                    //connectivity issue : come out
                    Utilities.log(Log.WARN, "Internet connection disconnected during profile image copying locally....");
                    // Returning here skips saving the time, the cache refresh and the home feed
                    // refresh.
                    return;
                }
            }
        }
        if (isAllSuccess) {
            // Saving last sync time
            AppPreferences.putLong("KEY_PROFILE_PHOTO_SET_SERVICE_LAST_TIME", AppPreferences.getLong("rolo_sync_time"));
        }
        ContactCache.getInstance().refreshContactCacheForUUIDs(updatedPhotoUuidList);
        Utilities.log(Log.WARN, "Profile Photo downloading locally for connected : ENDED");
        HomeFeedManager.getInstance().onRefreshRequest(1, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When background work is blocked, neither uploads nor downloads run.
        if (SyncManager.getInstance().isBackgroundWorkBlocked()) {
            return;
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // Upload all modified and new photos
        uploadContactPhotos();

        // Download all photos and store into local database
        downloadProfilePhotos();
        StorageStatsLogger.logAllStorageStats();
    }
}
