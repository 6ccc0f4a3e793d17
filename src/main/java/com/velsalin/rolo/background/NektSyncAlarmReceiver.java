/*
 * Decides, on an alarm broadcast, which sync service to start from the stored setup state and
 * onboarding mode. The branches are tested in order and the first match wins. A full contact
 * import runs on an unlocked device at setup 109 or above. A first-time import runs in the early
 * setup ranges. An initial pull runs at state 100. For states 101 to 108, either an unfinished
 * import is resumed or a sync is requested. No branch starts a service that the same branch checks
 * as running, and when nothing matches, the current state is logged instead.
 */
package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.db.ContactDatabase;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

public class NektSyncAlarmReceiver extends BroadcastReceiver {
    /**
     * Public, so it can be called without a broadcast. Each branch reads the preferences afresh
     * rather than caching the setup state.
     */
    public void startSyncServicesIfNeeded() {

        // Needs all four conditions. A locked device at state 109 fails here, and because every
        // later branch requires a state below 109, it ends in the logging branch.
        if (!Utilities.isDeviceLocked(ApplicationNekt.getAppContext())
                && AppPreferences.getSystemSetup() >= 109
                && !Utilities.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext())
                && !Utilities.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())) {

            Intent intent = new Intent(ApplicationNekt.getAppContext(), ContactImportService.class);
            intent.putExtra("isSyncAll", true);
            ApplicationNekt.getAppContext().startService(intent);
            Utilities.log(Log.WARN, "Contact import service started @NektSyncAlarmReceiver");

        } else if ((AppPreferences.getSystemSetup() >= 101
                && AppPreferences.getSystemSetup() < 104
                && AppPreferences.getInt("ONBOARDING_MODE", 0) == 0
                || AppPreferences.getSystemSetup() >= 103
                && AppPreferences.getSystemSetup() < 104
                && AppPreferences.getInt("ONBOARDING_MODE", 0) == 1)
                && !Utilities.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext())
                && !Utilities.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())) {
            // First time contact import
            Intent intent = new Intent(ApplicationNekt.getAppContext(), ContactImportService.class);
            // Because && binds tighter than ||, the earlier test reads as: a state from 101 up to
            // 104 with onboarding mode 0, or a state from 103 up to 104 with mode 1, and in either
            // case neither service running. For example, state 102 in mode 1 does not match.
            intent.putExtra("isSyncAll", true);
            ApplicationNekt.getAppContext().startService(intent);
            Utilities.log(Log.WARN, "Contact import service started @NektSyncAlarmReceiver - First time contact import");

        } else if (AppPreferences.getSystemSetup() == 100
                && AppPreferences.getInt("ONBOARDING_MODE", 0) == 1
                && AppPreferences.getInt("ONBOARDING_STATE") > 30
                && !Utilities.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())) {

            // Type 5 asks RoloSyncService for the initial pull. It is reached only at state 100 in
            // onboarding mode 1 past onboarding state 30, and only RoloSyncService is checked as
            // running.
            Intent intent = new Intent(ApplicationNekt.getAppContext(), RoloSyncService.class);
            intent.putExtra("roloSyncServiceType", 5);
            ApplicationNekt.getAppContext().startService(intent);
            Utilities.log(Log.WARN, "Init pull delta service started @NektSyncAlarmReceiver");
        } else if (AppPreferences.getSystemSetup() >= 101
                && AppPreferences.getSystemSetup() < 109
                && !Utilities.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())
                ) {
            // This branch checks only that RoloSyncService is not running. A pending import is
            // restarted as a full import, and otherwise a regular sync is requested.
            if (ContactDatabase.getInstance().hasPendingContactImport()) { //- If any contact import pending
                //if contact is not fully imported yet, start the import again
                Intent intent = new Intent(ApplicationNekt.getAppContext(), ContactImportService.class);
                intent.putExtra("isSyncAll", true);
                ApplicationNekt.getAppContext().startService(intent);
                Utilities.log(Log.WARN, "Contact import service started @NektSyncAlarmReceiver pending contact import");
            } else {
                SyncManager.getInstance().requestSync();
                Utilities.log(Log.WARN, "Init rolo sync started @NektSyncAlarmReceiver");
            }
        } else {
            // Logs each input the branches test, so it can be seen why no service started.
            Utilities.log(Log.WARN, "--------------------- Not able to start services when app restarted ---------------------");
            Utilities.log(Log.WARN, "App state = " + AppPreferences.getSystemSetup());
            Utilities.log(Log.WARN, "Device is locked = " + Utilities.isDeviceLocked(ApplicationNekt.getAppContext()));
            Utilities.log(Log.WARN, "ContactImportService running status = " + Utilities.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext()));
            Utilities.log(Log.WARN, "RoloSyncService running status = " + Utilities.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext()));
            Utilities.log(Log.WARN, "Onboarding user mode = " + AppPreferences.getInt("ONBOARDING_MODE", 0));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(SyncManager.getInstance().isBackgroundWorkBlocked()){
            return;
        }

        //Start the sync services if the current state allows it
        try {
            // Any exception from the decision is caught and ignored, so it does not leave
            // onReceive.
            startSyncServicesIfNeeded();
        } catch (Exception e) {
        }
    }

}
