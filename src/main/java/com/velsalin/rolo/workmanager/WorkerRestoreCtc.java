/*
 * Restores contacts from the app's store into the native address book, under the device account
 * that matches the user's saved email. restoreContacts sets an in-progress flag and finds that
 * account. For each number key with contacts to restore, it creates native raw contacts for
 * eligible entries, copies their details across and merges entries that share a key into one.
 * finishContactRestore then clears the metadata and, unless the account was missing, marks the
 * restore complete. Static helpers read and write the preference flags that decide whether a
 * restore is pending, running or done.
 */
package com.velsalin.rolo.workmanager;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.calendar.GmailService;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Person;
import com.velsalin.rolo.model.PersonName;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.support.BackupController;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkerRestoreCtc extends Worker {

    public WorkerRestoreCtc(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }


    /**
     * Writes the native raw contact id from the prefix, the given network id and the title into
     * the record named by the given name. data6 is set only when the suffix is non-empty, so any
     * existing value is otherwise kept.
     */
    private void updateRawContactNwid(Person person, String phoneNumber, String rawId) {
        ContentValues value = new ContentValues();
        value.put("phonebookid", person.getPrefix());
        value.put("nwid", phoneNumber);
        value.put("data5", person.getTitle());
        if (!Utilities.isEmpty2(person.getSuffix())) {
            value.put("data6", person.getSuffix());
        }
        ContactStore.getInstance().updateRecord(person.getGivenName(), value);
    }

    /**
     * Detail lists are loaded once per number key and passed to every new contact of that key.
     * Only persons with count 1001 or 1002 from an allowed account are handled. One without a
     * prefix gets a native contact first and is left out of merging if that fails; one with a
     * prefix joins the merge set as it is.
     */
    private void restoreContactsForAccount(String numberKey, String selfNumberKey, String account) {
        String phoneNumber = numberKey;
        HashMap<String, Person> mapPersons = ContactStore.getInstance().loadContactInfos(phoneNumber);
        // Contacts keyed by ctcId that are candidates for merging
        HashMap<String, Person> mergeContactSet = new HashMap<String, Person>();
        if (mapPersons != null) {
            ArrayList<Section> phoneNos = ContactStore.getInstance().getPhoneNumbers(phoneNumber, "ctcid");
            ArrayList<Category> emailIds = ContactStore.getInstance().getPhoneEntries(phoneNumber, "ctcid");
            ArrayList<ContactDetail> jobTitles = ContactStore.getInstance().queryUniqueRecords(phoneNumber, "ctcid");
            ArrayList<ContactRecord> postal = ContactStore.getInstance().getMergedContacts(phoneNumber, "ctcid");
            ArrayList<ContactEntry> websites = ContactStore.getInstance().queryUniqueDetails(phoneNumber, "ctcid");
            ArrayList<Contact> events = ContactStore.getInstance().queryUniqueAliases(phoneNumber, "ctcid");
            ArrayList<PersonName> personNameList = ContactStore.getInstance().queryUniqueEntries(phoneNumber, "ctcid");

            Set<String> keys = mapPersons.keySet();
            String ctcId, phonebookId;
            for (String key:
                    keys) {
                ctcId = key;
                Person person = mapPersons.get(ctcId);
                if ((person.getCount() == 1002) || (person.getCount() == 1001)) {
                    if (!isAccountAllowed(person.getHonorific())) {
                        continue;
                    }
                    //ctc id never been used to create any contact.. so no phonebookId.
                    if (Utilities.isEmpty2(person.getPrefix())) {
                        long googlePhoneBookId = createNativeContact(person, ctcId, account);
                        if (googlePhoneBookId != -1) {
                            phonebookId = String.valueOf(googlePhoneBookId);
                            person.setPrefix(phonebookId);
                            // Table nwid will have self PhoneNumber not phoneNumber ..
                            updateRawContactNwid(person, selfNumberKey, null);
                            // These calls copy phone, email, company, address, website, event and
                            // relationship details to the new native id, and run only after the
                            // prefix is set.
                            ContactSyncer.getInstance().updatePhoneHistory(phoneNos, phonebookId, ctcId, phoneNumber);
                            ContactSyncer.getInstance().updateEmailHistory(emailIds, phonebookId, ctcId, phoneNumber);
                            ContactSyncer.getInstance().updateCompanyHistory(jobTitles, phonebookId, ctcId, phoneNumber);
                            ContactSyncer.getInstance().updateAddresses(postal, phonebookId, ctcId, phoneNumber);
                            ContactSyncer.getInstance().updateWebsites(websites, phonebookId, ctcId, phoneNumber);
                            ContactSyncer.getInstance().updateEvents(events, phonebookId, ctcId, phoneNumber);
                            ContactSyncer.getInstance().updateRelationships(personNameList, phonebookId, ctcId, phoneNumber);
                            mergeContactSet.put(ctcId, person);
                        } else {
                            Utilities.log(Log.WARN,"We wont merge this raw contact because it failed to create in native :" + person.getGivenName());
                        }
                    } else {
                        mergeContactSet.put(ctcId, person);
                    }
                }
            }
            // Merging needs at least two candidates, so a single contact for a key is left alone.
            if(mergeContactSet.size() > 1) {
                mergeDuplicateContacts(mergeContactSet);
            }
        }
    }

    /**
     * The first entry with a non-empty prefix becomes the destination and each later one is merged
     * into it. HashMap iteration order decides which entry that is, not insertion order: prefixes
     * 10, 11, 12 seen in that order merge 11 and 12 into 10. A return of 1 from mergeRawContacts
     * is logged as a failed merge and the loop continues.
     */
    private void mergeDuplicateContacts(HashMap<String, Person> mergeContactSet) {
        Set<String> ctcKeys = mergeContactSet.keySet();
        String destId = null, srcId;
        for(String ctcKey : ctcKeys) {
            srcId = mergeContactSet.get(ctcKey).getPrefix();
            if(Utilities.isEmpty2(srcId)) {
                Utilities.log(Log.WARN,"Need to merged but raw contact entry doesn't have phonebookId.. " + ctcKey);
                continue;
            }
            if(destId!=null) {
                if (ContactSyncer.getInstance().mergeRawContacts(destId, srcId)== 1) {
                    Utilities.log(Log.WARN,"Merging contact (A->B) failed in Native " + destId + "-->" + srcId);
                }
            }else {
                destId = srcId;
            }
        }
    }

    private void setContactRestoreInProgress(boolean status) {
        AppPreferences.putBoolean("ContactRestoreProgressStatus", status);
    }

    /**
     * An empty account is always allowed, and an empty setting allows every account. The remote
     * setting is a comma-separated list compared by exact, case-sensitive match with no trimming.
     * With "a, b" the second entry is " b", so account "b" is still allowed.
     */
    private boolean isAccountAllowed(String account) {
        if (Utilities.isEmpty2(account)) {
            return true;
        }

        String accountList = RemoteConfigManager.getInstance().getString("contactsFilteredAccount");

        if (!Utilities.isEmpty2(accountList)) {
            ArrayList<String> accounts = new ArrayList<String>(Arrays.asList(accountList.split(",")));
            for (String acc :
                    accounts) {
                if (account.equals(acc)) {
                    Utilities.log(Log.WARN,"Ingnoring this contact bez from : " + account);
                    return false;
                }
            }
        } else {
            Utilities.log(Log.WARN,"Filtered string is null...");
        }
        return true;
    }

    /**
     * Returns -1 unless ctcId is non-null, addGoogleRawContact returns something other than 1, and
     * adding the surname as the name does not return 1. When all three hold, the new raw contact
     * id is returned.
     */
    private long createNativeContact(Person person, String ctcId, String account) {
        long googleId;
        long googlePhoneBookId = -1;
        if (ctcId != null) {
            googleId = ContactSyncer.getInstance().addGoogleRawContact(account);
            if (googleId != 1) {
                long result = ContactSyncer.getInstance().addNameToContact(person.getSurname(), String.valueOf(googleId));
                if (result == 1) {
                    Utilities.log(Log.WARN," Name not added for created contact... ");
                    //unable to insert name in address book...
                } else {
                    googlePhoneBookId = googleId;
                }
            }
        }
        return googlePhoneBookId;
    }

    public static boolean isContactRestoreInProgress() {
        return AppPreferences.getBoolean2("ContactRestoreProgressStatus", false);
    }

    public static void markContactRestoreToBeDone() {
        AppPreferences.putBoolean("restore_contact_to_be_done", true);
    }

    public static boolean isContactRestoreToBeDone() {
        return AppPreferences.getBoolean2("restore_contact_to_be_done", false);
    }

    /**
     * True if the to-be-done flag is set or the in-progress flag reads true. The in-progress flag
     * stays set after a run that stopped for a missing account.
     */
    public static boolean needsContactRestore() {
        return isContactRestoreToBeDone() || AppPreferences.getBoolean3("ContactRestoreProgressStatus");
    }

    public static boolean isContactRestoreCompleted() {
        return AppPreferences.getBoolean3("BkupRestoreContactRestoreCompleted");
    }

    public static void clearContactRestoreToBeDone() {
        AppPreferences.remove("restore_contact_to_be_done");
    }

    /**
     * Reads the stored summary JSON. A missing "contacts" or "lastsync" makes optString give an
     * empty string, which fails parsing, so the result is false; a non-numeric value fails the
     * same way. On success lastsync is saved and the result is whether contacts is above 0:
     * {"contacts":"3","lastsync":"5000"} gives true.
     */
    public static boolean isRestoreAvailable2() {
        String restoreSummary = AppPreferences.getString2("restore_meta_data_contact");
        if (restoreSummary != null) {
            try {
                JSONObject restoreAvailableObject = new JSONObject(restoreSummary);

                int contactCount = Integer.parseInt(restoreAvailableObject.optString("contacts"));
                long lastSyncTime = Long.parseLong(restoreAvailableObject.optString("lastsync"));
                AppPreferences.putLong("BkupRestoreLastSyncTime", lastSyncTime);
                Utilities.logInfo( String.format("Summary API: contact[%d] lastSync[%s]", contactCount, Utilities.formatTimeShort(lastSyncTime)));
                return contactCount > 0;
            } catch (JSONException | NumberFormatException e) {
                Utilities.log(Log.WARN,"Error in isRestoreAvailable() response - " + e.getLocalizedMessage());
                return false;
            }
        }
        return false;
    }

    private void markContactRestoreCompleted() {
        AppPreferences.putBoolean("BkupRestoreContactRestoreCompleted", true);
        AppPreferences.putLong("BkupRestoreContactRestoreCompletedTime", System.currentTimeMillis());
    }

    /**
     * The metadata is removed even when the run stopped for a missing account. In that case the
     * in-progress flag stays true and completion is not recorded, so needsContactRestore keeps
     * reporting a pending restore. Otherwise the flags are cleared, the completion time is stored,
     * listeners are told and the restore stage is set to -1.
     */
    private void finishContactRestore() {
        AppPreferences.remove("restore_meta_data_contact");
        boolean isAccountUnavailAtStart = AppPreferences.getBoolean2("RestoreInterruptedGmailAccountUnavil", false);
        if(isAccountUnavailAtStart) {
            Utilities.log(Log.WARN,"Restore Service should start again. Register Gmail account yet not connected..");
            return;
        }
        setContactRestoreInProgress(false);

        markContactRestoreCompleted();
        BackupController.getInstance().notifyListener();
        Utilities.log(Log.WARN,"Removing the flags for ContactRestore...***");
        SyncManager.getInstance().setRestoreStage(-1);
    }

    /**
     * With no saved user email, or no account matching it, the interruption flag is set and
     * nothing is restored. The flag is removed only after every number key has been processed.
     */
    private void restoreContacts() {
        Utilities.log(Log.WARN,"Contact Restore Service: STARTED.................");
        setContactRestoreInProgress(true);
        BackupController.getInstance().notifyListener();
        HashSet<String> numberKeySet = ContactStore.getInstance().getContactIdsToRestore();
        String selfNumberKey = ContactSyncManager.getInstance().getUserEmailNetworkId();
        String email = SettingsDao.getInstance().getString("userEmail");
        if(!Utilities.isEmpty2(email)) {
            String accName = GmailService.matchAccount(email);
            if (Utilities.isEmpty2(accName)) {
                Utilities.log(Log.WARN,"@@@ No email received to Restore contact - addNewContactInNativePhonebookWithOutAccount()");
                AppPreferences.putBoolean("RestoreInterruptedGmailAccountUnavil", true);
                return;
            }
            for (String numberKey : numberKeySet) {
                restoreContactsForAccount(numberKey, selfNumberKey, accName);
            }
            AppPreferences.remove("RestoreInterruptedGmailAccountUnavil");
            Utilities.log(Log.WARN,"Contact Restore Service: ENDED...................");
        } else {
            AppPreferences.putBoolean("RestoreInterruptedGmailAccountUnavil", true);
            Utilities.log(Log.WARN,"@@@ No email received Register mail id while Restore contact - addNewContactInNativePhonebookWithOutAccount()");
            return;
        }
    }
    /**
     * finishContactRestore follows restoreContacts on every run and the result is SUCCESS either
     * way, so a run interrupted for the account is not retried by WorkManager.
     */
    @NonNull
    @Override
    public Result doWork() {
        Utilities.log(Log.WARN,"###### RWORK restore ctc");
        restoreContacts();
        finishContactRestore();
        Utilities.log(Log.WARN,"###### RWORK restore ctc done");
        return Result.SUCCESS;
    }
}
