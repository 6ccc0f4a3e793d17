package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.common.FileStorage;
import com.velsalin.rolo.model.records.ContactPhoto;
import com.velsalin.rolo.model.PhotoFile;
import com.velsalin.rolo.db.ContactDatabase;
import com.velsalin.rolo.db.DownloadStore;
import com.velsalin.rolo.cards.PendingDownload;
import com.velsalin.rolo.nativesync.NativeContactMerger;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.util.ImageScaler;
import com.velsalin.rolo.imaging.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

public class ContactPhotoDownloadService extends IntentService {
	public ContactPhotoDownloadService() {
		super("ContactPhotoDownloadService");
	}
	
	private void applyPhoto(ContactPhoto photo, String localPath, String remotePath) {
		if (localPath != null && photo != null && photo.getRawContactId() != null) {
			PhotoFile photoFile = new PhotoFile();
			photoFile.setPath(localPath);
			
			if (photo.getNativeContactId() != 0)
				NativeContactMerger.getInstance().setPhoto (photoFile, String.valueOf(photo.getNativeContactId()));
			
			// Copy file to working path
			String profilePicName = Utilities.getProfilePicPath(photo.getRawContactId());
			
			Utilities.copyFile(new File(localPath), new File(profilePicName));
			photoFile.setPath(profilePicName);
			
			ContactDatabase.getInstance().setContactPhoto(photo.getRawContactId(), photoFile, photo.getContactId(), false);
			ContactDatabase.getInstance().updatePhotoSource(photo.getContactId(), localPath, remotePath);
			Utilities.log(5, "Image Restore into rawContact " + photo.getRawContactId() + " from S3 during Contact Restore.");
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
		for (PendingDownload pendingDownload : DownloadStore.getInstance().getPendingDownloads()) {
			Utilities.log(5, "S3-Download: " + pendingDownload.getRemoteUrl());
			
			// Received URLs are whole URLs. Remove the folder, just keep the file
			String remotePath = pendingDownload.getRemoteUrl();
			
			// Get the filename
			String fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
			
			// Create file path
			Uri profilePicLocation = FileStorage.getInstance().getFileUri(fileName);
			
			if (profilePicLocation != null && ImageDownloader.getInstance().download(profilePicLocation.getPath(), remotePath, 1)) {			
				pendingDownload.setLocalPath(profilePicLocation.getPath());
				DownloadStore.getInstance().updateDownload(pendingDownload);
				Utilities.log(5, "S3-Download Copied to " + profilePicLocation.getPath());
			}
		}
	}
	
	private void clearStatus() {
		AppPreferences.remove("ContactPhotoDownloadServiceStatus");
	}
	
	private void updatePhotos() {
		setStatus(true);
		
		int count = 0;
		// Get the raw contacts whose photos need updating
		ArrayList<ContactPhoto> photosArrayList = ContactDatabase.getInstance().getContactsWithPendingPhotos();
		Utilities.log(5, "Photos need to be updated in the native : total : " + photosArrayList.size());

		for (ContactPhoto photo : photosArrayList) {
			String url = photo.getPhotoUrl();
			
			if (Utilities.isEmpty(url) || url == null)
				continue;
			
			if (Utilities.isWifiConnected()) {
			} 
			else if (Utilities.isWifiOnlyEnabled()) {
				Utilities.enableInternetReceiver();
				Utilities.log(5, "Photo download Service interrupted because of internet...");
				return;
			}
			
			Uri profilePicLocation;
			String profilePicUrl;
			
			profilePicLocation = FileStorage.getInstance().getFileUri(photo.getContactId()+"_img.jpg");
			
			if (profilePicLocation == null) {
				Utilities.log(5, "startPhotoDownLoadService: AND-3427 - External path is null, can't proceed for profile pic copy");
				continue;
			} 
			
			profilePicUrl = url;
			if (ImageDownloader.getInstance().isSupportedUrl(profilePicUrl)) {
				if(ImageDownloader.getInstance().download(profilePicLocation.getPath(), profilePicUrl, 2)) {
					count++;
				} else {
					Utilities.log(5, "Image downloading get failed for the rawContact " + photo.getRawContactId());
					continue;
				}
				applyPhoto(photo, profilePicLocation.getPath(), profilePicUrl);
			} else {
				if (ImageScaler.downloadScaled(profilePicUrl, profilePicLocation.getPath(), 
						Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size))) {
					count++;
				} else {
					Utilities.log(5, "Image downloading get failed for the rawContact " + photo.getRawContactId());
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
