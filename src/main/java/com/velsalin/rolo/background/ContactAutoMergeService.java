/*
 * Runs automatic contact merging inside one database transaction, then tells SyncManager and the
 * contact cache how it ended. onHandleIntent must set dataStore before runAutoMerge or mergeAll is
 * called, since both read it. Eligibility (no network import and no manual merge) is checked
 * before starting and again after each contact. Either event stops the loop, and the merges done
 * so far are already committed in batches.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.db.ContactDatabase;
import com.velsalin.rolo.db.DbTransaction;
import com.velsalin.rolo.merge.AutoMerger;
import com.velsalin.rolo.merge.MergeCandidates;
import com.velsalin.rolo.cache.ContactCache;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ContactAutoMergeService extends IntentService {
	
	MergeCandidates mergeCandidates;
	ContactDatabase dataStore;
	AutoMerger merger;
	
	boolean forceStart = false;

	public ContactAutoMergeService() {
		super("ContactAutoMergeService");
	}
	
	private boolean isEligible() {
		return !dataStore.isNetworkImportInProgress() && !ApplicationNekt.manualMergeInProgress;
	}

	public void runAutoMerge(boolean invokeSync) {
		if (isEligible()) {
			
			merger = new AutoMerger();
			
			boolean updateHappened = false;
			try {
				DbTransaction.getInstance().beginTransaction();
				updateHappened = mergeAll();
			} catch (Exception e) {
				e.printStackTrace();
				Utilities.log(5, "AUTOMERGEALL: " + e.getLocalizedMessage());
				updateHappened = false;
			}
			// endTransaction sits outside the try, so it runs whether mergeAll finished or threw
			// an Exception.
			DbTransaction.getInstance().endTransaction();
			// mergeAll returns true on every return path, so the sync branch is taken only when
			// invokeSync is set and no exception was caught.
			if (updateHappened && invokeSync) {
				SyncManager.getInstance().onAutoMergeCompletedWithSync();
			} else {
				SyncManager.getInstance().onMergeSuccess();
				ContactCache.getInstance().notifyAutoMergeDone();
			}
			Utilities.log(5, "automerge service completed");
		} else {
			Utilities.log(5, "automerge service not eligible to start");
		}
	}

	public boolean mergeAll() {
		mergeCandidates = new MergeCandidates();
		
		ArrayList<String> eligibleContactIds = dataStore.getAutoMergeCandidateIds();
		ArrayList<String> currentContactsInCache = dataStore.getCachedContactIds();
		MergeCandidates mc = new MergeCandidates();
		
		Utilities.log(5, "Num Contacts eligible for Automerge: " + eligibleContactIds.size());
		
		for (int i = 0; i < eligibleContactIds.size(); i ++) {
			
			String contactId = eligibleContactIds.get(i);
			merger.mergeContact(contactId, currentContactsInCache, mc, false);
			
			DbTransaction.getInstance().commitBatch();
			
			if (!(isEligible())) {
				Utilities.log(5, "Manual automerge flag set, exiting");
				break;
			}
			
			// Progress is logged at i = 50, 100, 150 and so on, never for the first contact.
			if (i % 50 == 0 && i != 0) Utilities.log(5, "Automerge completed " + i + " of " + eligibleContactIds.size());
		}
		
		// The timestamp and the cache reload below happen even when the loop stopped early. The
		// reload is requested whenever there were candidates, whether or not a merge changed
		// anything.
		AppPreferences.getInstance().putLong("lastAutoMerge", System.currentTimeMillis(), true);
		
		if (eligibleContactIds.size() > 0) {
			// Ask the cache service to reload
			Utilities.sendLocalDataRequest(66, null, null);
		} else {
			Utilities.log(5, "========= Not reloading cache, auto merge did not update any contact.");
		}

		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (SyncManager.getInstance().isBackgroundWorkBlocked())
			return;

		dataStore = ContactDatabase.getInstance();

		if (intent == null) {
			Utilities.log(5, "========= ContactAutoMergeService Intent is null");
			return;
		}
		forceStart = intent.getBooleanExtra("forceStart", false);
		
		boolean runRoloSync = intent.getBooleanExtra("INTENT_RUN_ROLO_SYNC", false);
		
		runAutoMerge(runRoloSync);
	}
}
