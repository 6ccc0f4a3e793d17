/*
 * Compares the auto-merge matches computed on the device with the matches the contact store holds
 * from the server, and logs each disagreement. onHandleIntent returns early while background work
 * is blocked. Otherwise runValidation checks the store's auto-merge block, creates a new
 * AutoMergeSession and calls validateContacts. That method walks the auto-merge candidate keys,
 * asks the session for each key's device matches and passes them to validateMapping.
 * validateMapping sorts the result into a case and, when both sides carry a match string and a
 * score string, hands off to compareScores for an entry-by-entry check.
 */
package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Intent;
import android.os.Process;

import com.velsalin.rolo.automerge.AutoMergeSession;
import com.velsalin.rolo.automerge.ContactMatchList;
import com.velsalin.rolo.contacts.ContactStore;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ValidateAutoMergeService extends IntentService {

    
    ContactStore contactStore;
    AutoMergeSession mergeSession;
    ContactMatchList serverMatcher;
    
    
    boolean forceStart = false;

    public ValidateAutoMergeService() {
        super("ValidateAutoMergeService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        if (SyncManager.getInstance().isBackgroundWorkBlocked())
            return;
    
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        
        // Must be set before runValidation, because runValidation and validateContacts both use it
        // directly.
        contactStore = ContactStore.getInstance();

        if (workIntent == null) {
            Utilities.log(5,"========= ValidateAutoMergeService Intent is null");
        } 
        else {
            forceStart = workIntent.getBooleanExtra("forceStart", false);
            this.runValidation();
        }
    }
    
    public void runValidation() {
        
        // Stays false when auto-merge is blocked or validateContacts throws, so the closing log
        // shows false in those cases.
        boolean status = false;
        if (!contactStore.isAutoMergeBlocked())  {
            // Created before validateContacts runs, because that method calls findMatches on it
            // for every key.
            mergeSession = new AutoMergeSession();
            
            try {
                status = this.validateContacts();

            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(5, "AUTOMERGEALL: " + e.getLocalizedMessage());
            }
            
        }
        else{
            Utilities.log(5, "automerge service not eligible to start");
        }
        Utilities.log(5, "validate automerge service completed with status - " + status);
    }
    
    
    public boolean validateContacts() {
        serverMatcher = new ContactMatchList();
        // Each candidate key is checked once, in list order. An empty list logs a count of 0, and
        // the method still returns true.
        ArrayList<String> contacts = contactStore.getAutoMergeCandidates();
        Iterator<String> iterator = contacts.iterator();
        String key;
        
        ArrayList<String> allPhoneNos = contactStore.getAllPhoneNumbers();
        // One matcher instance is passed for every key instead of one per key.
        ContactMatchList deviceMatcher = new ContactMatchList();
        ArrayList<String> matches;
        
        Utilities.log(5, "Num Contacts eligible for Automerge Validate: " + contacts.size() );
        
        while (iterator.hasNext()) {
            key = iterator.next();
            matches =  mergeSession.findMatches(key, allPhoneNos, deviceMatcher, true);
            // Errors are caught per key, so a bad score for one contact is logged and the loop
            // moves on to the next candidate.
            try {
               this.validateMapping(key, matches); 
            }
            catch (Exception e) {
                Utilities.log(5, "Exception: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
        
        // Returns true whenever the loop finishes. Failures inside it are only logged.
        return true;
    }
    
    /**
    *
    * @param key contact whose matches are compared
    * @param deviceMatches match retrieved from local device calculation
    */
   private void validateMapping(String key, ArrayList<String> deviceMatches) {

        // The device list is expected to hold two entries: a comma-separated match string and a
        // comma-separated score string. Only a server array of length two with a device list of
        // size two reaches the detailed comparison.
        String[] serverMatches = contactStore.getServerMatches(key);

        // Cases are tested in this order. First, one side empty while the other is not. Next, both
        // sides with exactly two entries. Anything else falls to the final branch, including both
        // sides empty or either side having a size other than two.
        if ((serverMatches == null || serverMatches.length == 0) && deviceMatches.size() > 0) {
            Utilities.log(5, "MISMATCH: Device has mapping for " + key);
        } else if (serverMatches != null && serverMatches.length > 0 && deviceMatches.size() == 0) {
            Utilities.log(5, "MISMATCH: Server has mapping for " + key);
        }
        else if (serverMatches != null && serverMatches.length == 2 && deviceMatches.size() == 2) {
            
            String serverMatch = serverMatches[0],
                    deviceMatch = deviceMatches.get(0),
                    serverScore = serverMatches[1],
                    deviceScore = deviceMatches.get(1);
            
            // Logs a mismatch when exactly one side's match string, or exactly one side's score
            // string, is empty. When all four strings are empty, nothing is logged.
            if (Utilities.isEmpty(serverMatch) != AppUtil
                            .isEmpty(deviceMatch)
                    || Utilities.isEmpty(serverScore) != AppUtil
                            .isEmpty(deviceScore)) {
                Utilities.log(5, "MISMATCH: Server and client results not matching1 "
                        + key);
                AppUtil
                        .log(5,
                                "serverMatch " + serverMatch
                                        + " deviceMatch " + deviceMatch + " serverScore " + serverScore
                                        + " deviceScore " + deviceScore);
            } else if (!Utilities.isEmpty(serverMatch) && !Utilities.isEmpty(serverScore)) {
                // both are non null, compare match
                compareScores(serverMatch, serverScore, deviceMatch, deviceScore, key);
            }
            
        } else {
            Utilities.log(5, "MISMATCH: Server and client results not matching2 " + key);
        }
    }
   
   private void compareScores(String serverMatch, String serverScore, String deviceMatch, String deviceScore, String key) {
       // Each side's match string and score string are split on commas into parallel arrays, so
       // score i belongs to match i. For example, "a,b" with "3,5" pairs a with 3 and b with 5.
       String serverSrc[] = serverMatch.split(","),
               serverDst[] = serverScore.split(","),
               deviceSrc[] = deviceMatch.split(","),
               deviceDst[] = deviceScore.split(",");
       
       // Length differences are logged but do not stop the comparison below.
       if (serverSrc.length != deviceSrc.length) {
           Utilities.log(5, "MISMATCH: Server-device array size differs (" + 
                   serverSrc.length + ":" + deviceSrc.length + ")" + key);
       }
       
       if (serverDst.length != deviceDst.length) {
           Utilities.log(5, "MISMATCH: Server-device array size differs (" + 
                   serverDst.length + ":" + deviceDst.length + ")" + key);
       }
       
       
       
       // split drops trailing empty strings, so an input made only of commas gives a zero-length
       // array and lands in the else branch.
       if (serverSrc.length > 0 && deviceSrc.length > 0 && serverDst.length > 0 && deviceDst.length > 0) {
           
           ArrayList<String> deviceSrcArr = new ArrayList<String>(), deviceDstArr = new  ArrayList<String>();
           
           Collections.addAll(deviceSrcArr, deviceSrc);
           Collections.addAll(deviceDstArr, deviceDst);
           
           ArrayList<String> serverSrcArr = new ArrayList<String>(), serverDstArr = new  ArrayList<String>();
           
           Collections.addAll(serverSrcArr, serverSrc);
           Collections.addAll(serverDstArr, serverDst);
           
           String curServerMatch, curServerDist, curDeviceMatch;
           int curDeviceDist, index;
           
           
           // First pass: each server match is searched for anywhere in the device match list, and
           // the score at the found device index is compared.
           for (int i = 0; i < serverSrcArr.size(); i++) {
               curServerMatch = serverSrc[i];
               curServerDist = serverDst[i];
               
               index = deviceSrcArr.indexOf(curServerMatch);
               
               if (index == -1) {
                   //no result from device
                   Utilities.log(5, "MISMATCH: Missing locally Src " + key + " match " + curServerMatch);
               }
               else{
                   //see if scores match
                   String curDeviceScore = deviceDstArr.get(index);
                   // The device score is parsed as an integer, while the server score is parsed as
                   // a float and truncated. So device "3" agrees with server "3.7" but not with
                   // "4.0". A non-integer device score throws NumberFormatException, which is
                   // caught per key in validateContacts.
                   curDeviceDist = Integer.valueOf(curDeviceScore);
                   if (curDeviceDist != Float.valueOf(curServerDist).intValue()) {
                       Utilities.log(5, "MISMATCH: Score diff Src " + key + " match " + curServerMatch + " Local:" + curDeviceScore + ", Server:" + curServerDist);
                   }
               }
               
           }
           
           // Second pass: only reports device matches that are absent from the server list, since
           // scores were already compared in the first pass.
           for (int i = 0; i < deviceSrcArr.size(); i++) {
               curDeviceMatch = deviceSrc[i];
               String curDeviceDst = deviceDst[i];
               
               index = serverSrcArr.indexOf(curDeviceMatch);
               
               if (index == -1) {
                   //no result from server side
                   Utilities.log(5, "MISMATCH: Missing server Src " + key + " match " + curDeviceMatch);
               }
           }
       }
       else {
           Utilities.log(5, "MISMATCH: Length diff Src " + key);  
       }
   }
}
