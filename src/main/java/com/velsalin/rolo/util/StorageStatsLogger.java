/*
 * Writes storage usage to the log at WARN level: first the sizes of two database files, then a
 * file-size breakdown of two app directories. Each directory report counts only files directly
 * inside it and sorts them into five size buckets, summing count and bytes per bucket.
 * Subdirectories are not descended into; each is only named in a log line. Nothing is returned and
 * nothing on disk changes.
 */
package com.velsalin.rolo.util;

import android.util.Log;

import com.velsalin.rolo.contacts2.DbBackupUtil;
import com.velsalin.rolo.prefs.FileManager;

import java.io.File;

public class StorageStatsLogger {
	/**
	 * Runs in a fixed order: databases, then the directory from getCtcDirPath, then the pictures
	 * directory.
	 */
	public static void logAllStorageStats() {
		logDatabaseSizes();
		logInternalStorage();
		logExternalStorage();
	}


	private static void logInternalStorage() {
		// These are int accumulators, and each += narrows a long length, so totals above
		// 2147483647 bytes wrap to negative values.
		int totalBytes = 0;
		int totalFiles = 0;
		int numUnder50k = 0, numUnder100k = 0, numUnder500k = 0, numUnder1Mb = 0, numOver1Mb = 0;
		int bytesUnder50k = 0, bytesUnder100k = 0, bytesUnder500k = 0, bytesUnder1Mb = 0, bytesOver1Mb = 0;
		
		String ctcParentPath = FileManager.getInstance().getCtcDirPath();
		if (!Utilities.isEmpty2(ctcParentPath)) {
			File ctcDir = new File(ctcParentPath);
			// A missing directory skips the scan but still logs a stats line with every count at
			// zero.
			if(ctcDir.exists()) {
				File[] ctcFiles = ctcDir.listFiles();
				if(ctcFiles != null && ctcFiles.length > 0) {
					for(File file : ctcFiles) {
						if(file.isFile()) {
							long fileLength = file.length();
							
							// The bucket limits are 51200, 102400, 512000 and 1048576 bytes, and
							// each limit is excluded from the bucket below it. For example, a
							// 60000-byte file lands in the under-100K bucket. A file of exactly
							// 1048576 bytes matches no branch but is still added to the totals.
							if(fileLength < 50*1024) {  //50k
								numUnder50k++;
								bytesUnder50k += fileLength;
							} else if(fileLength < 100*1024 ) { //100k
								numUnder100k++;
								bytesUnder100k += fileLength;
							} else if(fileLength < 500*1024) { //500k
								numUnder500k++;
								bytesUnder500k += fileLength;
							} else if(fileLength < 1024*1024) { //1Mb
								numUnder1Mb++;
								bytesUnder1Mb += fileLength;
							} else if(fileLength > 1024*1024) { // > 1Mb
								numOver1Mb++;
								bytesOver1Mb += fileLength;
							}
							
							totalFiles++;
							totalBytes += fileLength;
						} else if(file.isDirectory()) {
							// File.length() of a directory is not the total of its contents, so
							// files nested inside it appear in no count.
							Utilities.log(Log.WARN, "Internal Path : ******* Picture folder containing sub folder --- " + file.getName() + " --- size of  " + file.length());
						}
					}
				}
			}
			String strStats = "Internal Path: ";
			// The total is built by float-to-string concatenation and prints every float digit,
			// while the buckets use %.2f. For example, 1572864 bytes shows as 1.5 MB in the total
			// and 1.50 MB in a bucket.
			strStats += String.format("Total files[%d] Mem size[%s MB]", totalFiles , (totalBytes/(1024.0f*1024.0f)) + "" );
			strStats += String.format(" <50K[%d : %.2f MB]", numUnder50k , (bytesUnder50k/(1024.0f*1024.0f)));
			strStats += String.format(" <100K[%d : %.2f MB]", numUnder100k , (bytesUnder100k/(1024.0f*1024.0f)));
			strStats += String.format(" <500K[%d : %.2f MB]", numUnder500k , (bytesUnder500k/(1024.0f*1024.0f)));
			strStats += String.format(" <1MB[%d : %.2f MB]", numUnder1Mb , (bytesUnder1Mb/(1024.0f*1024.0f)));
			strStats += String.format(" >1MB[%d : %.2f MB]", numOver1Mb , (bytesOver1Mb/(1024.0f*1024.0f)));
			Utilities.log(Log.WARN, strStats);
		} else {
			Utilities.log(Log.WARN, "****** MEM STAT: Internal Path : is NULL ******");
		}
	}


	private static void logExternalStorage() {
		int totalBytes = 0;
		int totalFiles = 0;
		int numUnder50k = 0, numUnder100k = 0, numUnder500k = 0, numUnder1Mb = 0, numOver1Mb = 0;
		int bytesUnder50k = 0, bytesUnder100k = 0, bytesUnder500k = 0, bytesUnder1Mb = 0, bytesOver1Mb = 0;
		
		String picturePath = FileManager.getInstance().getPicturesDirPath();
		if (!Utilities.isEmpty2(picturePath)) {
			File pictureDir = new File(picturePath);
			if(pictureDir.exists()) {
				File[] pictureFiles = pictureDir.listFiles();
				if(pictureFiles != null && pictureFiles.length > 0) {
					for(File file : pictureFiles) {
						if(file.isFile()) {
							long fileLength = file.length();
							
							if(fileLength < 50*1024) {  //50k
								numUnder50k++;
								bytesUnder50k += fileLength;
							} else if(fileLength < 100*1024 ) { //100k
								numUnder100k++;
								bytesUnder100k += fileLength;
							} else if(fileLength < 500*1024) { //500k
								numUnder500k++;
								bytesUnder500k += fileLength;
							} else if(fileLength < 1024*1024) { //1Mb
								numUnder1Mb++;
								bytesUnder1Mb += fileLength;
							} else if(fileLength > 1024*1024) { // > 1Mb
								numOver1Mb++;
								bytesOver1Mb += fileLength;
							}
							
							totalFiles++;
							totalBytes += fileLength;
						} else if(file.isDirectory()) {
							Utilities.log(Log.WARN, "External Path : ******* Picture folder containing sub folder --- " + file.getName() + " --- size of  " + file.length());
						}
					}

				} else {
					// Unlike the internal report, an empty or unreadable listing ends the method
					// here with no stats line. A missing directory still falls through and logs
					// zeros.
					Utilities.log(Log.WARN, "External Path : ******* No files in picture path:");
					return;
				}
			}
			String strStats = "External Path: ";
			strStats += String.format("Total files[%d] Mem size[%s MB]", totalFiles , (totalBytes/(1024.0f*1024.0f)) + "" );
			strStats += String.format(" <50K[%d : %.2f MB]", numUnder50k , (bytesUnder50k/(1024.0f*1024.0f)));
			strStats += String.format(" <100K[%d : %.2f MB]", numUnder100k , (bytesUnder100k/(1024.0f*1024.0f)));
			strStats += String.format(" <500K[%d : %.2f MB]", numUnder500k , (bytesUnder500k/(1024.0f*1024.0f)));
			strStats += String.format(" <1MB[%d : %.2f MB]", numUnder1Mb , (bytesUnder1Mb/(1024.0f*1024.0f)));
			strStats += String.format(" >1MB[%d : %.2f MB]", numOver1Mb , (bytesOver1Mb/(1024.0f*1024.0f)));
			Utilities.log(Log.WARN, strStats);
			
		} else {
			Utilities.log(Log.WARN, "*****MEM STAT: External Path : is null **********");
		}
	}

	/**
	 * Logs each database file's byte count and its size in MB. A file that does not exist is
	 * skipped with no log line.
	 */
	private static void logDatabaseSizes() {
		// Main DB
		File mainDbFile = DbBackupUtil.getMainDbFile();
		if (mainDbFile.exists()) {
			long mainDbSize = mainDbFile.length();
			Utilities.log(Log.WARN, "******* DB File Size(rolo_db) : " + mainDbSize + " ---- " + (mainDbSize/(1024.0f* 1024.0f)) + " MB");
		}
		
		// Logs DB
		File logsDbFile = DbBackupUtil.getLogsDbFile();
		if (logsDbFile.exists()) {
			long logsDbSize = logsDbFile.length();
			Utilities.log(Log.WARN, "******* LOGS DB File Size(rolo_logs_db) : " + logsDbSize + " ---- " + (logsDbSize/(1024.0f* 1024.0f)) + " MB");
		}
	}
}
