/*
 * Uploads contact photos that are held only in a local cache and records the resulting URLs.
 * doWork lowers the thread priority, loads the pending list into a field and walks it with
 * uploadPendingPhotos. That method shares the list and currentIndex with itself across recursive
 * calls. The work is skipped while a sync is busy or when ContactStore reports no network link.
 */
package com.velsalin.rolo.workmanager;

import android.content.ContentValues;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.aws.S3Transfer;
import com.velsalin.rolo.util.Utilities;

import java.net.URI;
import java.util.ArrayList;

public class WorkerPhotoUploadService extends Worker {
    /**
     * Set in doWork and read by uploadPendingPhotos; currentIndex is the position of the next
     * entry to handle.
     */
    private ArrayList<EmailMessage> pendingPhotos;
    private int currentIndex = 0;

    public WorkerPhotoUploadService(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }
    private URI parseUri(String url) {
        URI tempUri = null;
        try {
            tempUri = URI.create(url);
        } catch (Exception exception) {
            Utilities.log(Log.WARN,"Exception while converting path to URI." + exception.getMessage());
        }
        return tempUri;
    }

    /**
     * Handles one entry per call and then calls itself with currentIndex advanced, stopping once
     * the index reaches the list size. Empty labels, unparsable URIs and empty upload results
     * advance without touching the record. A success writes image_url and update_time by subject,
     * then refreshes the contact identified by the body.
     */
    private void uploadPendingPhotos() {

        if(pendingPhotos.size()<=currentIndex)
        {
            return ;
        }

        String photoUrl = pendingPhotos.get(currentIndex).getLabel();
        if (Utilities.isEmpty2(photoUrl)) {
            currentIndex++;
            uploadPendingPhotos();
            return ;
        }
        URI uri = parseUri(photoUrl);
        if (uri == null) {
            currentIndex++;
            uploadPendingPhotos();
            return ;
        }
        String photoPath = uri.getPath();
        String uploadUrl = S3Transfer.getInstance().upload(photoPath,2);
        if (Utilities.isEmpty2(uploadUrl)) {
            currentIndex++;
            uploadPendingPhotos();
            return ;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("update_time", System.currentTimeMillis());
        contentValues.put("image_url", uploadUrl);

        ContactStore.getInstance().updateRecord2(pendingPhotos.get(currentIndex).getSubject(), contentValues);
        ContactSyncManager.getInstance().refreshContact(pendingPhotos .get(currentIndex).getBody());
        Utilities.log(Log.WARN,"Profile image uploaded to server");
        currentIndex++;
        uploadPendingPhotos();
    }

    @NonNull
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN,"###### RWORK Photo Upload");
        if( SyncManager.getInstance().isBusy()) {
            return Result.SUCCESS;
        }
        if (!ContactStore.getInstance().isNetworkLinked()) {
            Utilities.log(Log.WARN,"Photo upload nothing to sync");
            return Result.SUCCESS;
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        pendingPhotos = ContactStore.getInstance().getContactsWithCachedPhotos();
        Utilities.log(Log.WARN,"Photo upload Total size  = " + (pendingPhotos == null ? 0 : pendingPhotos.size()));
        // The null and empty checks keep uploadPendingPhotos from running against a missing list.
        if (pendingPhotos != null && !pendingPhotos.isEmpty()) {
            uploadPendingPhotos();
        }
        Utilities.log(Log.WARN,"###### RWORK Photo Upload done");
        return Result.SUCCESS;
    }
}
