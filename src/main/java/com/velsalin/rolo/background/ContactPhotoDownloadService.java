/*
 * Downloads remote photos in two passes. The first handles contacts that only have a remote photo
 * and applies each one to the native raw contact and the app's contact store. The second handles
 * valid business cards and records the downloaded path on each card. A preference flag marks the
 * service as running: updatePhotos sets it, markRunning lets callers set it ahead of time,
 * isRunning reads it, and clearStatus removes it once both passes end.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.model.entity.EmailMessage;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.CardDao;
import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.aws.S3Transfer;

import java.io.File;
import java.util.ArrayList;

public class ContactPhotoDownloadService extends IntentService {
	public ContactPhotoDownloadService() {
		super("ContactPhotoDownloadService");
	}
	
	/**
	 * Skipped unless the path, photo and subject are all present. The file path is carried via
	 * setPassword. The raw contact update, done only for a non-zero index, gets the downloaded
	 * path. Then the file is copied to the resized-photo path and the same object is repointed, so
	 * ContactStore stores the copy while the image cache keeps the original path and remote URL.
	 */
	private void applyPhoto(EmailMessage photo, String localPath, String remotePath) {
		if (localPath != null && photo != null && photo.getSubject() != null) {
			Credentials photoFile = new Credentials();
			photoFile.setPassword(localPath);
			
			if (photo.getIndex() != 0)
				ContactSyncer.getInstance().updatePhotoForRawContact(photoFile, String.valueOf(photo.getIndex()));
			
			// Copy file to working path
			String profilePicName = Utilities.getResizedPhotoPath(photo.getSubject());
			
			Utilities.copyFile(new File(localPath), new File(profilePicName));
			photoFile.setPassword(profilePicName);
			
			ContactStore.getInstance().updatePhoto(photo.getSubject(), photoFile, photo.getBody(), false);
			ContactStore.getInstance().setImageCache(photo.getBody(), localPath, remotePath);
			Utilities.log(5, "Image Restore into rawContact " + photo.getSubject() + " from S3 during Contact Restore.");
		}
	}
	
	private void setStatus(boolean status) {
		AppPreferences.putBoolean("ContactPhotoDownloadServiceStatus", status);
	}

	public static boolean isRunning() {
		return AppPreferences.getBoolean("ContactPhotoDownloadServiceStatus");
	}
	
	public static void markRunning() {
		AppPreferences.putBoolean("ContactPhotoDownloadServiceStatus", true);
	}

	private void downloadS3Photos() {
		for (BusinessCard pendingDownload : CardDao.getInstance().getValidCards()) {
			// The local file name is the URL text after the last '/': a/b/card.jpg gives card.jpg,
			// and a URL with no '/' is used whole because lastIndexOf returns -1.
			Utilities.log(5, "S3-Download: " + pendingDownload.getUrl());
			
			// Received URLs are whole URLs. Remove the folder, just keep the file
			String remotePath = pendingDownload.getUrl();
			
			// Get the filename
			String fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
			
			// Create file path
			Uri profilePicLocation = FileManager.getInstance().createImageFileUri(fileName);
			
			if (profilePicLocation != null && S3Transfer.getInstance().download(profilePicLocation.getPath(), remotePath, 1)) {			
				pendingDownload.setLocalPath(profilePicLocation.getPath());
				CardDao.getInstance().updateCard(pendingDownload);
				Utilities.log(5, "S3-Download Copied to " + profilePicLocation.getPath());
			}
		}
	}
	
	private void clearStatus() {
		AppPreferences.remove("ContactPhotoDownloadServiceStatus");
	}
	
	private void updatePhotos() {
		setStatus(true);
		
		// count tallies successful downloads rather than applied photos, since applyPhoto can
		// still skip an entry that has no subject.
		int count = 0;
		// Get the raw contacts whose photos need updating
		ArrayList<EmailMessage> photosArrayList = ContactStore.getInstance().getContactsWithRemotePhotoOnly();
		Utilities.log(5, "Photos need to be updated in the native : total : " + photosArrayList.size());

		for (EmailMessage photo : photosArrayList) {
			String url = photo.getBcc();
			
			if (Utilities.isEmpty(url) || url == null)
				continue;
			
			// Checked per photo. On Wi-Fi, or with Wi-Fi-only off, the download proceeds; with
			// Wi-Fi-only on and no Wi-Fi, the remaining photos are abandoned. That return only
			// leaves updatePhotos, so the business card pass and clearStatus still run.
			if (Utilities.isWifiConnected()) {
			} 
			else if (Utilities.isWifiOnlyEnabled()) {
				Utilities.enableInternetReceiver();
				Utilities.log(5, "Photo download Service interrupted because of internet...");
				return;
			}
			
			Uri profilePicLocation;
			String profilePicUrl;
			
			profilePicLocation = FileManager.getInstance().createImageFileUri(photo.getBody()+"_img.jpg");
			
			if (profilePicLocation == null) {
				Utilities.log(5, "startPhotoDownLoadService: AND-3427 - External path is null, can't proceed for profile pic copy");
				continue;
			} 
			
			profilePicUrl = url;
			// S3 URLs go through S3Transfer; any other URL is fetched and saved scaled to the
			// social feed image size in both dimensions. A failed download skips both the count
			// and applyPhoto.
			if (S3Transfer.getInstance().isS3Url(profilePicUrl)) {
				if(S3Transfer.getInstance().download(profilePicLocation.getPath(), profilePicUrl, 2)) {
					count++;
				} else {
					Utilities.log(5, "Image downloading get failed for the rawContact " + photo.getSubject());
					continue;
				}
				applyPhoto(photo, profilePicLocation.getPath(), profilePicUrl);
			} else {
				if (ImageUtils.saveImageToFile(profilePicUrl, profilePicLocation.getPath(), 
						Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size))) {
					count++;
				} else {
					Utilities.log(5, "Image downloading get failed for the rawContact " + photo.getSubject());
					continue;
				}
				applyPhoto(photo, profilePicLocation.getPath(), profilePicUrl);
			}
		}
		
		Utilities.log(5, "Total photos updated in Raw contact : "+ count);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;
		
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		Utilities.log(5, "Contact photo Download Service : STARTED...");
		
		updatePhotos();
		downloadS3Photos();
		
		Utilities.log(5, "Contact photo Download Service : ENDED...");
		clearStatus();
	}
}
