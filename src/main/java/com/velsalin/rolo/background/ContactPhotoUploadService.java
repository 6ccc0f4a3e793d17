/*
 * Uploads every contact photo that ContactStore reports as cached locally, one at a time, and
 * records each returned URL on that contact's record. onHandleIntent loads the list into the
 * photos field and starts uploadNextPhoto, which handles the entry at currentIndex, advances the
 * index and calls itself until the list is exhausted. Nothing runs while background work is
 * blocked or when ContactStore reports no network link.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.net.URI;
import java.util.ArrayList;

public class ContactPhotoUploadService extends IntentService {
    /**
     * Position in photos of the next entry to handle. uploadNextPhoto advances it whether the
     * upload succeeded or not.
     */
    private int currentIndex = 0;

    /**
     * Set by onHandleIntent before uploadNextPhoto runs. uploadNextPhoto reads it without a null
     * check.
     */
    private ArrayList<EmailMessage> photos;

    public ContactPhotoUploadService() {
        super("ContactPhotoUploadService");
    }

    /**
     * Returns null instead of throwing when URI.create rejects the string, so the caller skips
     * that photo as it would an empty path.
     */
    private URI toUri(String uri) {
        URI imgUri = null;
        try {
            imgUri = URI.create(uri);
        } catch (Exception ex) {
            Utilities.log(Log.WARN, "Exception while converting path to URI." + ex.getMessage());
        }
        return imgUri;
    }

    private void uploadNextPhoto() {
        // Ends the recursion. With three photos, the calls at index 0, 1 and 2 each upload one
        // photo, and the call at index 3 returns.
        if(photos.size() <= currentIndex) {
            return;
        }
        String path = photos.get(currentIndex).getLabel();
        URI imgUri = Utilities.isEmpty(path) ? null : toUri(path);
        String url = (imgUri == null) ? null : S3Transfer.getInstance().upload(imgUri.getPath(), 2);
        // Only a non-empty URL updates the record and refreshes the contact. A failed upload
        // changes nothing and moves on to the next entry.
        if (!Utilities.isEmpty(url)) {
            ContentValues values = new ContentValues();
            values.put("update_time", System.currentTimeMillis());
            values.put("image_url", url);
            ContactStore.getInstance().updateRecord2(photos.get(currentIndex).getSubject(), values);
            ContactSyncManager.getInstance().refreshContact(photos.get(currentIndex).getBody());
            Utilities.log(Log.WARN, "Profile image uploaded to server");
        }
        currentIndex++;
        uploadNextPhoto();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (SyncManager.getInstance().isBackgroundWorkBlocked()) {
            return;
        }
        if(!ContactStore.getInstance().isNetworkLinked()) {
            Utilities.log(Log.WARN, "Photo upload nothing to sync");
            return;
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        photos = ContactStore.getInstance().getContactsWithCachedPhotos();
        if(photos != null && !photos.isEmpty()) {
            Utilities.log(Log.WARN, "Photo upload Total size  = " + photos.size());
            uploadNextPhoto();
        }
    }
}
