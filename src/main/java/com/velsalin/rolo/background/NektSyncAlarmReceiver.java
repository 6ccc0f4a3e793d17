package com.velsalin.rolo.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.db.ContactDatabase;
import com.velsalin.rolo.state.AppState;
import com.velsalin.rolo.storage.AppPrefs;
import com.velsalin.rolo.util.AppUtils;

public class NektSyncAlarmReceiver extends BroadcastReceiver {
    public void startSyncServicesIfNeeded() {

        if (!AppUtils.isDeviceLocked(ApplicationNekt.getAppContext())
                && AppPrefs.getAppState() >= 109
                && !AppUtils.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext())
                && !AppUtils.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())) {

            Intent intent = new Intent(ApplicationNekt.getAppContext(), ContactImportService.class);
            intent.putExtra("isSyncAll", true);
            ApplicationNekt.getAppContext().startService(intent);
            AppUtils.log(Log.WARN, "Contact import service started @NektSyncAlarmReceiver");

        } else if ((AppPrefs.getAppState() >= 101
                && AppPrefs.getAppState() < 104
                && AppPrefs.getInt("ONBOARDING_MODE", 0) == 0
                || AppPrefs.getAppState() >= 103
                && AppPrefs.getAppState() < 104
                && AppPrefs.getInt("ONBOARDING_MODE", 0) == 1)
                && !AppUtils.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext())
                && !AppUtils.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())) {
            // First time contact import
            Intent intent = new Intent(ApplicationNekt.getAppContext(), ContactImportService.class);
            intent.putExtra("isSyncAll", true);
            ApplicationNekt.getAppContext().startService(intent);
            AppUtils.log(Log.WARN, "Contact import service started @NektSyncAlarmReceiver - First time contact import");

        } else if (AppPrefs.getAppState() == 100
                && AppPrefs.getInt("ONBOARDING_MODE", 0) == 1
                && AppPrefs.getSavedInt("ONBOARDING_STATE") > 30
                && !AppUtils.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())) {

            Intent intent = new Intent(ApplicationNekt.getAppContext(), RoloSyncService.class);
            intent.putExtra("roloSyncServiceType", 5);
            ApplicationNekt.getAppContext().startService(intent);
            AppUtils.log(Log.WARN, "Init pull delta service started @NektSyncAlarmReceiver");
        } else if (AppPrefs.getAppState() >= 101
                && AppPrefs.getAppState() < 109
                && !AppUtils.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext())
                ) {
            if (ContactDatabase.getInstance().hasPendingContactImport()) { //- If any contact import pending
                //if contact is not fully imported yet, start the import again
                Intent intent = new Intent(ApplicationNekt.getAppContext(), ContactImportService.class);
                intent.putExtra("isSyncAll", true);
                ApplicationNekt.getAppContext().startService(intent);
                AppUtils.log(Log.WARN, "Contact import service started @NektSyncAlarmReceiver pending contact import");
            } else {
                AppState.getInstance().startRoloSync();
                AppUtils.log(Log.WARN, "Init rolo sync started @NektSyncAlarmReceiver");
            }
        } else {
            AppUtils.log(Log.WARN, "--------------------- Not able to start services when app restarted ---------------------");
            AppUtils.log(Log.WARN, "App state = " + AppPrefs.getAppState());
            AppUtils.log(Log.WARN, "Device is locked = " + AppUtils.isDeviceLocked(ApplicationNekt.getAppContext()));
            AppUtils.log(Log.WARN, "ContactImportService running status = " + AppUtils.isServiceRunning(ContactImportService.class, ApplicationNekt.getAppContext()));
            AppUtils.log(Log.WARN, "RoloSyncService running status = " + AppUtils.isServiceRunning(RoloSyncService.class, ApplicationNekt.getAppContext()));
            AppUtils.log(Log.WARN, "Onboarding user mode = " + AppPrefs.getInt("ONBOARDING_MODE", 0));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppState.getInstance().isUserLoggedOut()){
            return;
        }

        //Start the sync services if the current state allows it
        try {
            startSyncServicesIfNeeded();
        } catch (Exception e) {
        }
    }

}
