/*
 * Keeps contact photos in step with the server in one background pass. doWork first uploads local
 * contact photos, new ones and then modified ones, and writes each returned URL back into the
 * contact record. It then downloads the profile photos of connections whose photo changed since a
 * stored watermark. Each download goes to a temporary file, is copied to its final path, and that
 * path is recorded in the profile database. The watermark moves forward only when a pass finds
 * updates and every download succeeds, and the whole pass is skipped while SyncManager reports
 * busy.
 */
package com.velsalin.rolo.workmanager;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ConnectionsDb;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.StorageStatsLogger;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WorkerPhotoSetService extends Worker {
    public WorkerPhotoSetService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /**
     * Builds the temporary download target from FileManager as the uuid plus ".jpg", so uuid
     * "ab12" gives a file URI ending "ab12.jpg", and returns its path. An empty uuid or a null URI
     * gives null, which makes downloadProfileImage report failure.
     */
    private String getLocalProfileImagePath(String uuid) {
        if (Utilities.isEmpty2(uuid)) {
            Utilities.log(Log.WARN,"Downloading profile image to local path : Cann't create image url with uuid");
            return null;
        }else {
            Uri uri = FileManager.getInstance().createImageFileUri(uuid + ".jpg");
            if(uri==null)
            {
                Utilities.log(Log.WARN,"getLocalUrlPathForProfileImage: AND-3427 " +
                        "- External path is null, can't proceed for profile pic copy");
                return null;
            }
            return uri.getPath();
        }
    }

    /**
     * The temporary file is copied to the final path and then deleted, so only localImgUrl
     * survives. The credentials carry the final path when it is saved through updatePhotoPath.
     */
    private void updateProfileImagePath(Credentials credentials, String tmpImgUrl, String localImgUrl) {

        credentials.setPassword(tmpImgUrl);
        Utilities.copyFile(new File(tmpImgUrl), new File(localImgUrl));
        Utilities.deleteFileIfExists(tmpImgUrl);

        credentials.setPassword(localImgUrl);
        ProfileDbManager.getInstance().updatePhotoPath(credentials);
    }

    /**
     * data8 is cleared alongside the new image URL and update_time, and the record is found by the
     * message's subject.
     */
    private void saveContactImageUrl(EmailMessage emailMessage,String uploadedUrl) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("update_time", System.currentTimeMillis());
        contentValues.put("image_url", uploadedUrl);
        contentValues.putNull("data8");
        ContactStore.getInstance().updateRecord2(emailMessage.getSubject(), contentValues);
    }

    /**
     * Returns true when there is nothing to fetch (null URL) or the local copy is newer than the
     * profile version. It returns false only when the temporary path can't be made or the download
     * fails. The temporary path is checked before the freshness test, so a missing path fails even
     * for an up-to-date image.
     */
    private boolean downloadProfileImage(Credentials credentials) {
        String url = credentials.getRegion();
        String localPathUrl = Utilities.getPhotoPath(credentials.getToken());
        if (url != null) {
            int imageSize =  Utilities.getDimensionPixels(R.dimen.social_feed_image_size);
            String tmpImgUrl = getLocalProfileImagePath(credentials.getToken());
            if (Utilities.isEmpty2(tmpImgUrl)) {
                return false;
            }
            if (isLocalImageUpToDate(localPathUrl, credentials)) {
                return true;
            }


            // S3 URLs go through S3Transfer; any other URL is fetched and scaled by ImageUtils to
            // the square social feed image size.
            if (S3Transfer.getInstance().isS3Url(url)) {
                boolean isSuccess =  S3Transfer.getInstance().download(tmpImgUrl, url,2);
                if (isSuccess) {
                    Utilities.log(Log.WARN,"Downloading profile image to local path : Image downloaded at local path " + credentials.getToken() + " " + tmpImgUrl);
                    updateProfileImagePath(credentials, tmpImgUrl, localPathUrl);
                } else {
                    Utilities.log(Log.WARN,"Downloading profile image to local path : Image downloading get failed : " + credentials.getUserName());
                    return false;
                }
            } else {
                boolean isSuccess = ImageUtils.saveImageToFile(url, tmpImgUrl, imageSize, imageSize);
                if (isSuccess) {
                    Utilities.log(Log.WARN,"Downloading profile image to local path : Image downloaded at local path " + credentials.getToken() + " " + tmpImgUrl);
                    updateProfileImagePath(credentials, tmpImgUrl, localPathUrl);
                } else {
                    Utilities.log(Log.WARN,"Downloading profile image to local path : Image downloading get failed : " + credentials.getUserName());
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Compares the local file's modification time with credentials.getVersion using a strict
     * greater-than: 1700 against 1600 counts as up to date. Equal values, or an unreadable or
     * absent file, mean the image is fetched again.
     */
    private boolean isLocalImageUpToDate(String imageUrl, Credentials credentials) {
        File file = new File(imageUrl);

        if (file.canRead()) {
            long lastModifiedTimestamp = file.lastModified();
            if (lastModifiedTimestamp > credentials.getVersion()) {
                Utilities.log(Log.WARN,"Downloading profile image to local path : Image exist with latest timestamp " + credentials.getToken() + " " + lastModifiedTimestamp + " - " + credentials.getVersion());
                return true;
            }
        }
        return false;
    }

    /**
     * URI.create throws on malformed syntax; the exception is logged and null is returned, so
     * callers skip that contact instead of aborting their loop.
     */
    private URI parseUri(String url) {
        URI tempUri = null;
        try {
            tempUri = URI.create(url);
        } catch (Exception exception) {
            Utilities.log(Log.WARN,"NativeContactPhotoUpload: Exception while converting path to URI. " + exception.getMessage());
        }
        return tempUri;
    }

    /**
     * New photos are uploaded before modified ones. Both passes use the same upload and save steps
     * and differ only in the query that lists the contacts.
     */
    private void uploadNativePhotos() {
        Utilities.log(Log.WARN,"Native contact : photo upload service STARTED....");
        uploadNewPhotos();
        uploadModifiedPhotos();
        Utilities.log(Log.WARN,"Native contact : photo upload service ENDED.....");
    }

    /**
     * An empty label, an unparsable URI or a failed upload only skips that contact; the rest of
     * the list is still processed and nothing is retried in this pass.
     */
    private void uploadModifiedPhotos() {
        Utilities.log(Log.WARN,"Modifying photo : uploading started.. ");
        ArrayList<EmailMessage> emailMessages = ContactStore.getInstance().getAllContactPhotos();
        if (emailMessages != null && emailMessages.size() > 0) {
            String uploadUrl;
            for (EmailMessage emailMessage : emailMessages) {
                String photoUrl = emailMessage.getLabel();
                if (Utilities.isEmpty2(photoUrl)) {
                    continue;
                }
                URI uri = parseUri(photoUrl);
                if (uri == null) {
                    continue;
                }
                String photoPath = uri.getPath();
                uploadUrl = S3Transfer.getInstance().upload(photoPath,2);
                if (Utilities.isEmpty2(uploadUrl)) {
                    Utilities.log(Log.WARN,"Uploaded failed.. Url is empty.. " + emailMessage.getSubject());
                    continue;
                }
                /* Store the uploaded image URL for the raw contact */
                saveContactImageUrl(emailMessage, uploadUrl);
                Utilities.log(Log.WARN,"Native contact's image uploaded to server for raw_id " + emailMessage.getSubject());
            }
        }
        Utilities.log(Log.WARN,"Modifying photo : uploading Ended.. ");
    }

    private void uploadNewPhotos() {
        ArrayList<EmailMessage> emailMsgLst = ContactStore.getInstance().getContactsWithLocalPhoto();
        if (emailMsgLst != null && emailMsgLst.size() > 0) {
            String fileUri;
            for (EmailMessage emailMsg : emailMsgLst) {
                String photoUrl = emailMsg.getLabel();
                if (Utilities.isEmpty2(photoUrl)) {
                    continue;
                }
                URI uri = parseUri(photoUrl);
                if (uri == null) {
                    continue;
                }
                fileUri = uri.getPath();
                String uploadUrl = S3Transfer.getInstance().upload(fileUri,2);
                if (Utilities.isEmpty2(uploadUrl)) {
                    Utilities.log(Log.WARN,"Uploaded failed.. Url is empty.. " + emailMsg.getSubject());
                    continue;
                }
                /* Store the uploaded image URL for the raw contact */
                saveContactImageUrl(emailMsg, uploadUrl);
            }
        }
    }

    /**
     * A stored watermark of -1 is read as 0, so the first run asks for every photo update. Only
     * connections with status 5 supply peer ids for the query.
     */
    public void downloadProfilePhotos() {
        Utilities.log(Log.WARN,"Profile Photo downloading locally for connected : STARTED....");
        long timeStamp = AppPreferences.getLong2("KEY_PROFILE_PHOTO_SET_SERVICE_LAST_TIME");
        if (timeStamp == -1L) {
            timeStamp = 0;
        }
        ArrayList<Connection> recommendedConnections = ConnectionsDb.getInstance().queryConnections(" status = 5");
        Set<String> connectionSet = new HashSet<String>();
        for(Connection con : recommendedConnections)
        {
            connectionSet.add(con.getPeerId());
        }
        ArrayList<Credentials> photoProfiles = ProfileDbManager.getInstance().getPhotoUpdatesFor(timeStamp,connectionSet);
        // isRefreshDone starts true only for a non-empty result and turns false on any failed
        // download. An empty result or a single failure therefore leaves the watermark where it
        // was, and the same profiles come back next time.
        boolean isRefreshDone = false;
        ArrayList<String> uuidList = new ArrayList<String>();
        if (photoProfiles != null && photoProfiles.size() > 0) {
            isRefreshDone = true;
            for (Credentials credentials : photoProfiles) {
                // Losing the network mid-loop returns at once, skipping the watermark update, the
                // cache refresh and the home feed refresh.
                if (Utilities.isNetworkAvailable()) {
                    if (!Utilities.isEmpty2(credentials.getRegion())) {
                        uuidList.add(credentials.getToken());
                        boolean isSuccess = downloadProfileImage(credentials);
                        if (!isSuccess) {
                            isRefreshDone = false;
                        }
                    }
                } else {
                    Utilities.log(Log.WARN,"Internet connection disconnected during profile image copying locally....");
                    return;
                }
            }
        }
        if(isRefreshDone)
        {
            // The new watermark is the last sync time, not the current time.
            AppPreferences.putLong("KEY_PROFILE_PHOTO_SET_SERVICE_LAST_TIME", AppPreferences.getLong2("rolo_sync_time"));
        }
        // The cache is refreshed for every uuid that was attempted, including ones whose download
        // failed.
        ContactCache.getInstance().refreshContactCacheForUUIDs(uuidList);
        Utilities.log(Log.WARN,"Profile Photo downloading locally for connected : ENDED");
        com.velsalin.rolo.homefeed.HomeFeedManager.getInstance().onRefreshRequest(1, null);
    }

    @NonNull
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN,"###### RWORK Photo set");
        // A busy sync manager ends the work with SUCCESS, so nothing is uploaded or downloaded on
        // this run and WorkManager does not retry it.
        if( SyncManager.getInstance().isBusy()) {
            return Result.SUCCESS;
        }
        uploadNativePhotos();
        downloadProfilePhotos();
        StorageStatsLogger.logAllStorageStats();
        Utilities.log(Log.WARN,"###### RWORK Photo set done");
        return Result.SUCCESS;
    }
}
