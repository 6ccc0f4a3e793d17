/*
 * Downloads remote photos into local files in one background run. The first pass handles the
 * profile photos of contacts that only have a remote photo; the second handles the images of valid
 * business cards. Contact photos with S3 URLs go through S3Transfer and all others through
 * ImageUtils, and each saved photo is written to the raw contact and the store by restorePhoto. A
 * preference flag is set while the contact pass runs and is cleared in doWork after both passes.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.R;
import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * To download the profile pic of any contact.
 */

public class WorkerContactPhotoDownloadService extends Worker {


    public WorkerContactPhotoDownloadService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Does nothing unless the path, the contact and its subject are non-null. The Credentials
     * object only carries a file path in its password field. First it carries the full copy, which
     * goes to the raw contact when the index is non-zero; then it carries the resized path, which
     * goes to the store under the subject. The resized file is a plain copy of the full image. The
     * image cache entry is keyed by the contact body and records both the local path and the
     * source URL.
     */
    private void restorePhoto(EmailMessage mail, String fullImageCopyName, String url){
        if (fullImageCopyName != null && mail!=null && mail.getSubject()!=null){
            Credentials cred = new Credentials();
            cred.setPassword(fullImageCopyName);
            if (mail.getIndex() != 0) {
                ContactSyncer.getInstance().updatePhotoForRawContact(cred, String.valueOf(mail.getIndex()));
            }
            String resizedImagePath = Utilities.getResizedPhotoPath(mail.getSubject());
            Utilities.copyFile(new File(fullImageCopyName),new File(resizedImagePath));
            cred.setPassword(resizedImagePath);
            ContactStore.getInstance().updatePhoto(mail.getSubject(),cred,mail.getBody(),false);
            ContactStore.getInstance().setImageCache(mail.getBody(),fullImageCopyName,url);
            Utilities.log(Log.WARN,"Image Restore into rawContact " + mail.getSubject() + " from S3 during Contact Restore.");
        }

    }
    private void setPhotoStatus(boolean status){
        AppPreferences.putBoolean("ContactPhotoDownloadServiceStatus", status);
    }
    private void clearPhotoStatus(){
        AppPreferences.remove("ContactPhotoDownloadServiceStatus");
    }
    /**
     * Contacts with index 0 or an empty URL are skipped. When there is no network and
     * canStartPhotoDownload allows it, the pass stops early and enables the internet receiver. The
     * status flag stays set until doWork clears it after the card pass.
     */
    private void downloadPendingPhotos() {
        setPhotoStatus(true);
        int photoUpdated = 0;
        ArrayList<EmailMessage> contactsList = ContactStore.getInstance().getContactsWithRemotePhotoOnly();
        Utilities.log(Log.WARN,"Photos need to be updated in the native : total : " + contactsList.size());
        for (EmailMessage contact : contactsList) {
            if (contact.getIndex() == 0)
                continue;
            String url = contact.getBcc();
            if (Utilities.isEmpty2(url) || url == null) {
                continue;
            }
            if (!Utilities.isNetworkAvailable() && Utilities.canStartPhotoDownload()){
                Utilities.enableInternetReceiver();
                Utilities.log(Log.WARN,"Photo download Service interrupted because of internet...");
                return;
            }

            // The local name is the contact body plus "_img.jpg". A null URI means there is no
            // storage path, and only this contact is skipped.
            Uri fullImageCopyUri = FileManager.getInstance().createImageFileUri(contact.getBody() + "_img.jpg");
            if (fullImageCopyUri == null) {
                Utilities.log(Log.WARN, "startPhotoDownLoadService: AND-3427 - External path is null, can't proceed for profile pic copy");
                continue;
            }
            String fullImageLocalCopy = fullImageCopyUri.getPath();
            if (S3Transfer.getInstance().isS3Url(url)) {
                if ( S3Transfer.getInstance().download(fullImageLocalCopy, url, 2)) {
                    photoUpdated++;
                    restorePhoto(contact,fullImageLocalCopy, url);
                } else {
                    Utilities.log(Log.WARN,"Image downloading get failed for the rawContact " + contact.getSubject());
                }


            } else {
                // Non-S3 images are saved at the social feed image size for both width and height.
                if (ImageUtils.saveImageToFile(url, fullImageLocalCopy, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size))) {
                    photoUpdated++;
                    restorePhoto(contact, fullImageLocalCopy, url);
                } else {
                    Utilities.log(Log.WARN,"Image downloading get failed for the rawContact " + contact.getSubject());
                }
            }
        }
        Utilities.log(Log.WARN,"Total photos updated in Raw contact : " + photoUpdated);

    }
    /**
     * Each card is saved under the last segment of its URL: for a/b/card.png the name is card.png.
     * A URL without a slash keeps its whole text, since lastIndexOf returns -1 and the substring
     * starts at 0. Only a successful download updates the card's local path, and failures are not
     * logged.
     */
    private void downloadS3Photos() {
        ArrayList<BusinessCard> list = CardDao.getInstance().getValidCards();
        for (BusinessCard card : list) {
            String msg = "S3-Download: " + card.getUrl();
            Utilities.log(Log.WARN, msg);
            String rawUrl = card.getUrl();
            Uri uri = FileManager.getInstance().createImageFileUri(rawUrl.substring(rawUrl.lastIndexOf('/') + 1));
            if (uri != null) {
                if (S3Transfer.getInstance().download(uri.getPath(), rawUrl, 1)) {
                    card.setLocalPath(uri.getPath());
                    CardDao.getInstance().updateCard(card);
                    Utilities.log(Log.WARN, "S3-Download Copied to " + uri.getPath());
                }
            }
        }
    }

    /**
     * Returns SUCCESS when SyncManager is busy, so WorkManager neither retries this request nor
     * runs its downloads.
     */
    @NonNull
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN, "###### RWORK Photo download service");
        if (SyncManager.getInstance().isBusy()) {
            return Result.SUCCESS;
        }
        Utilities.log(Log.WARN,"Contact photo Download Service : STARTED...");
        downloadPendingPhotos();
        downloadS3Photos();
        Utilities.log(Log.WARN,"Contact photo Download Service : ENDED...");
        clearPhotoStatus();
        Utilities.log(Log.WARN, "###### RWORK Photo download service done");
        return Result.SUCCESS;
    }
}
