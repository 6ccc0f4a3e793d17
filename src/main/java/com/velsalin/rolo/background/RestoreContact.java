/*
 * Runs a background restore that recreates locally stored raw contacts in the device phonebook and
 * then merges them. onHandleIntent calls runContactRestore, which needs a registered user email
 * that resolves to an account before it does anything. For each account id, mergeAccountContacts
 * creates a native contact for each eligible raw contact, saves the new phonebook id back, copies
 * its phones, emails and other records, and then joins the account's linked contacts through
 * mergeContacts. Progress, pending, interruption and completion are kept as preference flags,
 * which the static helpers read so that other services can decide whether a restore still has to
 * run.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Process;

import com.velsalin.rolo.e.ConfigStore;
import com.velsalin.rolo.j.EmailRecord;
import com.velsalin.rolo.j.EventRecord;
import com.velsalin.rolo.j.GroupRecord;
import com.velsalin.rolo.j.NicknameRecord;
import com.velsalin.rolo.j.NoteRecord;
import com.velsalin.rolo.j.PhoneRecord;
import com.velsalin.rolo.j.RawContact;
import com.velsalin.rolo.j.WebsiteRecord;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.k.ContactDatabase;
import com.velsalin.rolo.p.ContactImporter;
import com.velsalin.rolo.s.NativeContactMerger;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.support.RestoreController;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.w.b.EmailResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class RestoreContact extends IntentService
{

	public RestoreContact() {
		super("RestoreContact");
	}
	
	
	/**
	 * Nothing runs while SyncManager blocks background work, so no flag changes then. Otherwise
	 * finishRestore runs even when runContactRestore returned early for a missing email, and the
	 * interruption flag left behind decides whether the restore stays unfinished.
	 */
	@Override
	protected void onHandleIntent(Intent intent) { 
					
		if ( SyncManager.getInstance().isBackgroundWorkBlocked() ) 
			return;

		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		Utilities.logLine("Contact Restore Service: Received restore request");
		runContactRestore();
		Utilities.logLine("Contact Restore Service: Stopping..");
		
		finishRestore();
	}
	

	private void runContactRestore() 
	{
		Utilities.log(5, "Contact Restore Service: STARTED.................");
	
		// The in-progress flag is raised before the email check, so an early return leaves it set
		// and isRestoreNeeded keeps reporting true.
		this.setRestoreInProgress(true);
		RestoreController.getInstance().refreshProgressUi();
		
		String phonebookId, email;
		HashSet<String> accounts = ContactDatabase.getInstance().getAccountIds();
		
		// The importer key is later written as the network id of each raw contact that gets a
		// native link.
		phonebookId = ContactImporter.getInstance().getImporterKey();
		
		// A missing stored email and one that EmailResolver cannot map both set the interruption
		// flag and stop before any account is touched.
		email = AppPreferences.getInstance().getPreference("userEmail");
		if (!Utilities.isNullOrEmpty(email)) {
			email = EmailResolver.resolveAccountEmail(email);
			
			if (Utilities.isNullOrEmpty(email))
			{
				Utilities.log(5, "@@@ No email received to Restore contact - addNewContactInNativePhonebookWithOutAccount()");
				AppPreferences.putBoolean("RestoreInterruptedGmailAccountUnavil", true);
				
				return;
			}
			
		} else {
			AppPreferences.putBoolean("RestoreInterruptedGmailAccountUnavil", true);
			Utilities.log(5, "@@@ No email received Register mail id while Restore contact - addNewContactInNativePhonebookWithOutAccount()");
			return;
		}
	
		//Loop  for each nekId
		for(String nekid : accounts)
		{
			mergeAccountContacts(nekid, phonebookId, email);
		}
		
		// The interruption flag is cleared only after every account has been processed, so a run
		// after an earlier interrupted one lets finishRestore mark the restore complete.
		AppPreferences.remove("RestoreInterruptedGmailAccountUnavil");
		Utilities.log(5, "Contact Restore Service: ENDED...................");
		
		
	}
	
	
	/**
	 * The record lists are loaded once and the same lists go to every merge call together with the
	 * raw contact id. A raw contact that already has a phonebook id is not recreated but still
	 * joins the merge set, while one whose native creation returns -1 is left out. Example: raw
	 * contacts A (already linked), B (created) and C (creation failed) give a merge set of A and
	 * B.
	 */
	private void mergeAccountContacts(String nekId,String phonebookId,String gmailEmail) 
	{
		
		//Now for this particular nekId ... get all raw contacts
		HashMap<String, RawContact> rawContacts = ContactDatabase.getInstance().getRawContacts(nekId);
		HashMap<String, RawContact> rawContactsToMerge = new HashMap<String, RawContact>();
		
		if ( rawContacts == null )
			return;
		
		//Get all phones etc mapped to ctc ID
		ArrayList<PhoneRecord> phones = ContactDatabase.getInstance().getPhones(nekId, "ctcid");
		ArrayList<EmailRecord> emails = ContactDatabase.getInstance().getEmails(nekId, "ctcid");	
		ArrayList<NicknameRecord> nicknames = ContactDatabase.getInstance().getNicknames(nekId, "ctcid");
		ArrayList<GroupRecord> groups = ContactDatabase.getInstance().getGroups(nekId, "ctcid");
		ArrayList<NoteRecord> notes = ContactDatabase.getInstance().getNotes(nekId, "ctcid");
		ArrayList<EventRecord> events = ContactDatabase.getInstance().getEvents(nekId, "ctcid");
		ArrayList<WebsiteRecord> websitesRec = ContactDatabase.getInstance().getWebsites(nekId, "ctcid");	
		
		String phonebookIdRC = null;
			
		for (String rawContactId : rawContacts.keySet())
		{	
			RawContact rawContact = rawContacts.get(rawContactId);

			//Only source types 1002/1001 from allowed accounts are restored
			if ((rawContact.getSourceType() == 1002 || rawContact.getSourceType() == 1001)
					&& isAccountAllowed(rawContact.getAccountName())) {
				
				//No native link yet: create the contact in native
				if(Utilities.isNullOrEmpty(rawContact.getPhonebookId())) {
					
					long nativeContactId = createNativeContact(rawContact, rawContactId, gmailEmail);
					
					//Now check if the native contact was created
					if (nativeContactId != -1L) {										
						phonebookIdRC = String.valueOf(nativeContactId);
						rawContact.setPhonebookId(phonebookIdRC);
						// The new phonebook id is saved to the database before any records are
						// merged onto the native contact.
						storeRawContact(rawContact, phonebookId, null);
						
						//This will merge the raw bits like ph,em etc to the contact created
						NativeContactMerger.getInstance().mergePhones(phones,phonebookIdRC,rawContactId,nekId);
						NativeContactMerger.getInstance().mergeEmails(emails,phonebookIdRC,rawContactId,nekId);
						NativeContactMerger.getInstance().mergeNicknames(nicknames,phonebookIdRC,rawContactId,nekId);
						NativeContactMerger.getInstance().mergeGroups(groups,phonebookIdRC,rawContactId,nekId);
						NativeContactMerger.getInstance().mergeNotes(notes,phonebookIdRC,rawContactId,nekId);
						NativeContactMerger.getInstance().mergeEvents(events,phonebookIdRC,rawContactId,nekId);
						NativeContactMerger.getInstance().mergeWebsites(websitesRec,phonebookIdRC,rawContactId,nekId);
						
						//Add to list of raw contacts to be merged
						rawContactsToMerge.put(rawContactId, rawContact);
						
					} else {
						
						//It means something wrong... Now this raw contact wont added to rawContactsToMerge
						Utilities.log(5, "We wont merge this raw contact because it failed to create in native :" + rawContact.getRawId());
					}
					
				} else { //If phonebookid exists for given raw contact, it means given raw contact already exists
					rawContactsToMerge.put(rawContactId, rawContact);	
				}
			}	
		}
			
		//Now as we created contact above for this particular nekId ... now merge to avoid duplicates.
		if(rawContactsToMerge.size() > 1){
			// Merging needs at least two linked contacts; with one or none nothing is merged.
			mergeContacts(rawContactsToMerge);	
		}
		
	}
	
	
	/**
	 * Merges every linked contact into the first one met while iterating the map; HashMap order is
	 * unspecified, so which contact survives as master is not fixed. Example: phonebook ids 10, 20
	 * and 30 iterated in that order give the pair merges 10←20 and 10←30. Entries without a
	 * phonebook id are skipped and never become master, and a result of 1 from mergeContactPair is
	 * only logged.
	 */
	private void mergeContacts(HashMap<String, RawContact> rawContacts) {
		
		String phonebookIdRC, phonebookIdRCFirst=null;
		
		for(String rcId : rawContacts.keySet()) {
			
			phonebookIdRC = rawContacts.get(rcId).getPhonebookId();
			
			if ( Utilities.isNullOrEmpty(phonebookIdRC) ) {
				Utilities.log(5, "Need to merged but raw contact entry doesn't have phonebookId.. " + rcId);
				continue;
			}
			
			if(phonebookIdRCFirst != null)  //we take the first phonebookId as master where rest will be merged into it
			{
				//Here we merge phonebook pair
				int merged = NativeContactMerger.getInstance().mergeContactPair(phonebookIdRCFirst, phonebookIdRC); 
				if(merged == 1)
				Utilities.log(5, "Merging contact (A->B) failed in Native "+ phonebookIdRCFirst + "-->" + phonebookIdRC);
			
			} else
				phonebookIdRCFirst = phonebookIdRC;
	
		}
		
	}
	
	private void setRestoreInProgress(boolean state)
	{
		AppPreferences.putBoolean("ContactRestoreProgressStatus", state);
		
	}

	public static boolean isRestoreInProgress()
	{
		return AppPreferences.getBoolean("ContactRestoreProgressStatus", false);
	}
	
	private boolean isAccountAllowed(String accountName) {
	
		if(Utilities.isNullOrEmpty(accountName))	//No account name: the contact is allowed
			return true;

		//Comma separated list of accounts whose contacts are ignored
		String filteredStr = ConfigStore.getInstance().getConfigValue("contactsFilteredAccount"); 
	
		if (!Utilities.isNullOrEmpty(filteredStr)) {
			ArrayList<String> userExcludedAccounts = new ArrayList<String>(Arrays.asList(filteredStr.split(",")));
			
			for (String accountEmail : userExcludedAccounts) {

				if (accountName.equals(accountEmail)) { // If the account is part of block list
					Utilities.log(5, "Ingnoring this contact bez from : " + accountName);
					return false;
				}
			}
		
		} else 
			Utilities.log(5, "Filtered string is null...");
		
		return true;
	}

	/**
	 * The result stays -1 when rawContactId is null, when the id returned for the email equals 1,
	 * or when addDisplayName returns 1; only otherwise is the created id returned.
	 */
	private long createNativeContact(RawContact rc, String rawContactId, String gmailEmail) {
		
		long nativeCid = -1;
		
		if ( rawContactId != null ) {
			//Create the native contact, then set its display name
			long createdCid = NativeContactMerger.getInstance().getNativeContactId(gmailEmail);
		
			if ( createdCid != 1L ) {
				if ( 1 == NativeContactMerger.getInstance().addDisplayName(rc.getRawName(), String.valueOf(createdCid)) )
					Utilities.log(5, " Name not added for created contact... ");
				else
					nativeCid = createdCid;
			}
		}
		
		return nativeCid;
		
	}

	public static void markRestorePending()
	{
		AppPreferences.putBoolean("restore_contact_to_be_done", true);
	}

	public static boolean isRestorePending()
	{
		return AppPreferences.getBoolean("restore_contact_to_be_done", false);
	}
	
	/**
	 * A restore is still needed when one was requested or when a previous run left the in-progress
	 * flag set, for example after stopping for a missing account email.
	 */
	public static boolean isRestoreNeeded() {
		return isRestorePending() || AppPreferences.isFlagSet("ContactRestoreProgressStatus");
	}
	
	public static boolean isRestoreCompleted()
	{
		return AppPreferences.isFlagSet("BkupRestoreContactRestoreCompleted");
	}

	public static void clearRestorePending()
	{
		AppPreferences.remove("restore_contact_to_be_done");
	}
	
	private void storeRawContact(RawContact rawContact,String nekId, String extra) {
		
		//Save the phonebook id on the raw contact record so that it can be used in merging
		ContentValues values = new ContentValues();
		
		values.put("phonebookid", rawContact.getPhonebookId());
		values.put("nwid",nekId);
		values.put("data5", rawContact.getNameField());
		if(!Utilities.isNullOrEmpty(rawContact.getExtraData())) {
			values.put("data6", rawContact.getExtraData());
		}
		
		ContactDatabase.getInstance().updateRawContact(rawContact.getRawId(), values);
	}


	/**
	 * The backup meta data is removed on every finish, so isRestoreAvailable2 returns false
	 * afterwards. While the interruption flag is set, the in-progress flag stays raised and no
	 * completion is recorded; otherwise the completion flag and time are stored, the UI is
	 * refreshed and the restore stage is reset to -1.
	 */
	private void finishRestore() {

		AppPreferences.remove("restore_meta_data_contact");
		
		if(AppPreferences.getBoolean("RestoreInterruptedGmailAccountUnavil", false)) { //If due to register gmail not yet connected...
			Utilities.log(5, "Restore Service should start again. Register Gmail account yet not connected..");
			
		} else {
			
			this.setRestoreInProgress(false);
			this.markRestoreCompleted();		
		
			RestoreController.getInstance().refreshProgressUi();
			Utilities.log(5, "Removing the flags for ContactRestore...***");
	
			SyncManager.getInstance().setRestoreStage(-1);
		}
	}
	
	private void markRestoreCompleted()
	{
		AppPreferences.putBoolean("BkupRestoreContactRestoreCompleted", true);
		AppPreferences.putLong("BkupRestoreContactRestoreCompletedTime", System.currentTimeMillis());
	}

	/**
	 * Both fields are read as strings and parsed, so a missing or non-numeric value throws
	 * NumberFormatException, which is logged like a JSON error and yields false. The last sync
	 * time is stored before the count is checked, so a summary with contacts "0" still updates it
	 * and returns false.
	 */
	public static boolean isRestoreAvailable2() 
	{
		String meta_data_object = AppPreferences.getString("restore_meta_data_contact");
		if ( meta_data_object != null )
		{
			try {
		    	JSONObject backupmeta = new JSONObject(meta_data_object);
		    	String last_sync_time, contacts;
			
		    	contacts = backupmeta.optString("contacts");
		    	last_sync_time = backupmeta.optString("lastsync");
		    	int contactCount = Integer.parseInt(contacts);
		    	long lastSyncTime = Long.parseLong(last_sync_time);
		    	
				AppPreferences.putLong("BkupRestoreLastSyncTime", lastSyncTime);
				Utilities.logLine(String.format("Summary API: contact[%d] lastSync[%s]", contactCount, Utilities.formatTime(lastSyncTime)));
				
				return contactCount > 0;

			}
		   	catch (JSONException e) {
		    		Utilities.log(5,"Error in isRestoreAvailable() response - " + e.getLocalizedMessage());	
		    	}
		   	catch (NumberFormatException e) {
		    		Utilities.log(5,"Error in isRestoreAvailable() response - " + e.getLocalizedMessage());
		    	}
		}  		
		return false;

	}
	
}
