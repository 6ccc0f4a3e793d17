package com.velsalin.rolo.sync2;

import android.util.Log;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the user's data in step with Rolo's server: backs the local databases up, restores them,
 * and hands out the cloud-store credentials the server issues for this user.
 */
public class SyncManager {

    private static SyncManager instance;

    private volatile boolean busy;
    private Listeners.TimeListener listener;
    private BackupObserver observer;

    /** The user's backup as fetched from the server, kept between the steps of its import. */
    private static final String IMPORT_FILE = "import_backup.json";

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /**
     * The Cognito token, identity id and expiry date the server issues for this user and install,
     * in that order; null when the server can't be reached or refuses.
     */
    public String[] getCognitoCredentials() {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
        } catch (JSONException e) {
            return null;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/aws/cognito", request.toString());
        if (Utilities.isEmpty(response)) {
            Utilities.log(Log.WARN, "Sync: no cognito credentials from server");
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            return new String[]{json.getString("token"), json.getString("identityId"), json.getString("expiry")};
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Sync: bad cognito credentials " + e.getMessage());
            return null;
        }
    }

    /**
     * Forgets this install's id after the server refused it (the account moved to another phone):
     * the user signs in again through onboarding, which issues a new one.
     */
    public void resetInstallId() {
        AppPreferences.remove("installid");
        AppPreferences.remove("isInvalidInstallIdPopupDisplay");
        AppPreferences.remove("ONBOARDING_STATE");
    }

    /** True while a backup or restore of the user's data is running. */
    public boolean isBusy() {
        return busy;
    }

    /** Sync work waits while there is no Rolo account to sync with. */
    public boolean isBackgroundWorkBlocked() {
        return Utilities.isPushDataBlocked();
    }

    /** The screen that shows backup progress: told when a sync starts and when it ends. */
    public synchronized void registerListener(Listeners.TimeListener listener) {
        this.listener = listener;
    }

    public synchronized void unregisterListener() {
        listener = null;
    }

    /** Stage of the restore of the user's backup; -1 when none is under way. */
    public void setRestoreStage(int stage) {
        AppPreferences.putInt("KEY_RESTORE_STAGE", stage);
    }

    /** Local automerge of duplicates finished: setup of the contacts is complete. */
    public void onMergeSuccess() {
        if (AppPreferences.getSystemSetup() < 109) {
            AppPreferences.setSystemSetup(109);
        }
        Utilities.log(Log.WARN, "Sync: automerge completed");
    }

    /** Local automerge failed: setup stays incomplete, so the periodic check runs it again. */
    public void onMergeFailed() {
        Utilities.log(Log.WARN, "Sync: automerge failed, setup stage " + AppPreferences.getSystemSetup());
    }

    /** Forgets this install's sync state and account (the server refused them). */
    public void clearSyncData() {
        AppPreferences.remove("rolo_sync_time");
        AppPreferences.remove("completedTableMap");
        AppPreferences.remove("userid");
        AppPreferences.remove("installid");
    }

    /**
     * Asks the server to delete the user's backed-up data of one type ("call" or "sms"); 0 when it
     * did, 1 when the server could not be reached or refused.
     */
    public int deleteFromServer(String dataType) {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
            request.put("type", dataType);
        } catch (JSONException e) {
            return 1;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/sync/delete", request.toString());
        if (!isOk(response)) {
            Utilities.log(Log.WARN, "Sync: delete of " + dataType + " backup failed: " + response);
            return 1;
        }
        return 0;
    }

    /** True when the server answered with errorcode 200. */
    private static boolean isOk(String response) {
        if (response == null) {
            return false;
        }
        try {
            return "200".equals(new JSONObject(response).optString("errorcode"));
        } catch (JSONException e) {
            return false;
        }
    }

    /** Sends the analytics events kept for the server; 3 when it took them, 1 offline, 2 refused. */
    public int uploadEvents(JSONArray events) {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
            request.put("events", events);
        } catch (JSONException e) {
            return 2;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/events", request.toString());
        if (Utilities.isEmpty(response)) {
            return 1;
        }
        try {
            return "200".equals(new JSONObject(response).optString("errorcode")) ? 3 : 2;
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Sync: bad events response " + e.getMessage());
            return 2;
        }
    }

    /** The screen showing the backup state (home), while it is on screen. */
    public synchronized void register(BackupObserver observer) {
        this.observer = observer;
    }

    public synchronized void unregister() {
        observer = null;
    }

    /** After an upgrade that changed what is backed up: the next sync sends everything again. */
    public void refreshSyncState() {
        AppPreferences.remove("rolo_sync_time");
        AppPreferences.remove("completedTableMap");
        AppPreferences.putInt("exportStatus", 0);
    }

    /** Import step 0: starts a restore of the user's backup from scratch. */
    public void prepareImport() {
        AppPreferences.putInt("importStatus", 0);
        ApplicationNekt.getAppContext().deleteFile(IMPORT_FILE);
    }

    /** Import step 0 -> 1: fetches the user's backup from the server and keeps it for the next step; false when it can't. */
    public boolean canImport() {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
        } catch (JSONException e) {
            return false;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/sync/pull", request.toString());
        if (errorCode(response) != 200) {
            Utilities.log(Log.WARN, "Sync: backup not fetched: " + response);
            return false;
        }
        try {
            JSONObject tables = new JSONObject(response).optJSONObject("tables");
            writeFile(IMPORT_FILE, (tables == null ? new JSONObject() : tables).toString());
        } catch (JSONException | java.io.IOException e) {
            Utilities.log(Log.WARN, "Sync: backup not kept " + e.getMessage());
            return false;
        }
        AppPreferences.putInt("importStatus", 1);
        return true;
    }

    /** Import step 2: the fetched backup is in the databases, its finishing step still waits. */
    public boolean hasPendingUpload() {
        return AppPreferences.getInt("importStatus", -1) == 2;
    }

    /**
     * Ends the restore: the first time marks the backup downloaded (setup 103) with its summary, forgets
     * the fetched copy, and lets the local data be exported next.
     */
    public void completeImport() {
        String kept = readFile(IMPORT_FILE);
        if (AppPreferences.getSystemSetup() < 103) {
            try {
                JSONArray contacts = kept == null ? null : new JSONObject(kept).optJSONArray("contacts");
                JSONObject summary = new JSONObject();
                summary.put("contacts", String.valueOf(contacts == null ? 0 : contacts.length()));
                summary.put("lastsync", String.valueOf(System.currentTimeMillis()));
                AppPreferences.putString("restore_meta_data_contact", summary.toString());
            } catch (JSONException e) {
                Utilities.log(Log.WARN, "Sync: bad backup summary " + e.getMessage());
            }
            AppPreferences.setSystemSetup(103);
        }
        ApplicationNekt.getAppContext().deleteFile(IMPORT_FILE);
        AppPreferences.remove("importStatus");
        AppPreferences.putInt("exportStatus", 0);
    }

    /**
     * Export step 1: pushes the exported chunk files to the server; true when all went (the export is
     * then done), false leaves it at step 1 to be pushed again.
     */
    public boolean exportFinished() {
        long started = System.currentTimeMillis();
        int status = pushChunks();
        if (status != 0) {
            Utilities.log(Log.WARN, "Sync: push failed, status " + status);
            return false;
        }
        AppPreferences.putLong("rolo_sync_time", started);
        AppPreferences.remove("exportStatus");
        return true;
    }

    /** Pushes each chunk file the export listed; 0 when all went, 5 a file missing, 9 refused, 1 offline. */
    private int pushChunks() {
        try {
            String map = AppPreferences.getString("completedTableMap");
            JSONArray files = Utilities.isEmpty(map) ? new JSONArray() : new JSONArray(map);
            for (int i = 0; i < files.length(); i++) {
                String chunk = readFile(files.getString(i));
                if (chunk == null) {
                    return 5;
                }
                int code = errorCode(Utilities.postForString(Utilities.getBaseUrl() + "/sync/push", chunk));
                if (code != 200) {
                    return code == 401 ? 9 : 1;
                }
            }
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Sync: bad export list " + e.getMessage());
            return 5;
        }
        return 0;
    }

    private static String readFile(String name) {
        try (java.io.InputStream in = ApplicationNekt.getAppContext().openFileInput(name)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static void writeFile(String name, String text) throws java.io.IOException {
        try (java.io.OutputStream out = ApplicationNekt.getAppContext().openFileOutput(name, android.content.Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** The server's errorcode, or 0 when it could not be reached. */
    private static int errorCode(String response) {
        if (response == null) {
            return 0;
        }
        try {
            return Integer.parseInt(new JSONObject(response).optString("errorcode", "0"));
        } catch (JSONException | NumberFormatException e) {
            return 0;
        }
    }

    /** Starts a sync with the server in the background (the backup screen's button gives reason 0). */
    public void startSync(int reason) {
        Utilities.log(Log.WARN, "Sync: start, reason " + reason);
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRoloSync(1);
    }

    /** The user asked for a backup (from a reminder): same as the backup screen's button. */
    public void startBackup(int reason) {
        startSync(reason);
    }

    /** Runs the sync of the user's contacts and info with the server (WorkerRoloSync, type 1). */
    public void requestSync() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRoloSync(1);
    }

    /** The user's profile name changed while offline: the sync carries it to the server. */
    public void refreshSync() {
        requestSync();
    }

    /** Setup is not complete yet: merge the duplicates among the contacts now. */
    public void runAutomerge() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleLocalAutomerge();
    }

    /**
     * Contact import finished: duplicates get merged while setup is incomplete (and the periodic
     * automerge check runs them again until setup is complete), else the changes are backed up.
     */
    public void onWorkFinished() {
        if (AppPreferences.getSystemSetup() < 109) {
            com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleLocalAutomerge();
            com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleAutomerge();
        } else {
            com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRoloSyncExport();
        }
    }

    /** The contact import service ended (ContactImportService, the old form of WorkerContactImport). */
    public void onImportServiceFinished() {
        onWorkFinished();
    }

    /** The contacts were imported and the networks synced: sync with the server. */
    public void onImportCompleted() {
        requestSync();
    }

    /** Automerge changed contacts: setup is complete, and the merged contacts are backed up. */
    public void onAutoMergeCompletedWithSync() {
        onMergeSuccess();
        com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleRoloSyncExport();
    }

    /** Backs up the local changes since the last sync. */
    public void exportContacts() {
        runSync(true, false);
    }

    /** A contact changed: its rows are among the changes since the last sync. */
    public void exportSingleContact() {
        runSync(true, false);
    }

    /** Backs up the local changes, then brings in the user's data the server keeps (a restore on a new install). */
    public void syncAllContacts() {
        runSync(true, true);
    }

    /** Brings in the user's data the server keeps (RoloSyncService type 5, the pull of the delta). */
    public void triggerImport() {
        runSync(false, true);
    }

    /** Fetches the contacts' photos (RoloSyncService type 4). */
    public void syncPhotos() {
        com.velsalin.rolo.workmanager.RoloWorkScheduler.schedulePhotoDownload();
    }

    private void runSync(boolean push, boolean pull) {
        synchronized (this) {
            if (busy) {
                return;
            }
            busy = true;
        }
        Listeners.TimeListener l = listener;
        if (l != null) {
            l.onTick();
        }
        int status = 0;
        try {
            if (push) {
                status = pushChanges();
            }
            if (status == 0 && pull) {
                status = pullBackup();
            }
        } finally {
            busy = false;
        }
        Utilities.log(Log.WARN, "Sync: done, status " + status);
        l = listener;
        if (l != null) {
            l.onTimeUpdate(AppPreferences.getLong("rolo_sync_time"), status);
        }
    }

    /** Exports the changed rows and pushes each chunk; 0 when all went, else a sync status (1 network, 5 internal, 6 Wi-Fi only, 8 no account, 9 refused). */
    private int pushChanges() {
        if (!Utilities.isNetworkAvailable()) {
            return 1;
        }
        if (!Utilities.isConnectedForSync()) {
            return 6;
        }
        if (isBackgroundWorkBlocked()) {
            return 8;
        }
        long started = System.currentTimeMillis();
        com.velsalin.rolo.prefs.MetadataCollector.getInstance().collect();
        if (!canExport()) {
            return 5;
        }
        int status = pushChunks();
        if (status == 0) {
            AppPreferences.putLong("rolo_sync_time", started);
            AppPreferences.remove("exportStatus");
        }
        return status;
    }

    /** Fetches and imports the user's backup; 0 when done, 1 when it could not be fetched, 5 when it could not be imported. */
    private int pullBackup() {
        prepareImport();
        if (!canImport()) {
            return 1;
        }
        if (!canProceedTo(1)) {
            return 5;
        }
        completeImport();
        return 0;
    }

    /** Export step 0 -> 1: writes the rows changed since the last sync into chunk files; false when it failed. */
    public boolean canExport() {
        try {
            new DataExporter().exportAll();
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Sync: export failed " + e.getMessage());
            return false;
        }
        AppPreferences.putInt("exportStatus", 1);
        return true;
    }

    /** Import step 1 -> 2: puts each table of the fetched backup into the databases; false when it can't. */
    public boolean canProceedTo(int step) {
        String kept = readFile(IMPORT_FILE);
        if (kept == null) {
            return false;
        }
        try {
            JSONObject tables = new JSONObject(kept);
            DatabaseImporter importer = new DatabaseImporter();
            java.util.Iterator<String> names = tables.keys();
            while (names.hasNext()) {
                String table = names.next();
                importer.importTable(table, tables.getJSONArray(table));
            }
        } catch (JSONException e) {
            Utilities.log(Log.WARN, "Sync: import failed " + e.getMessage());
            return false;
        }
        AppPreferences.putInt("importStatus", step + 1);
        return true;
    }

    /**
     * Sends a reminder set for another Rolo user through the server; marks it sent (2), refused (4, to
     * be rescheduled), or leaves it pending (1) while the server can't be reached.
     */
    public void sendReminderNotification(com.velsalin.rolo.model.ConversationInfo reminder) {
        JSONObject request = new JSONObject();
        try {
            request.put("userid", AppPreferences.getString("userid"));
            request.put("installid", AppPreferences.getString("installid"));
            request.put("id", reminder.getCreatedAt());
            request.put("ctcid", reminder.getTitle());
            request.put("text", reminder.getSubtitle());
            request.put("time", reminder.getLastSent());
        } catch (JSONException e) {
            return;
        }
        String response = Utilities.postForString(Utilities.getBaseUrl() + "/reminder/send", request.toString());
        if (response == null) {
            Utilities.log(Log.WARN, "Sync: reminder " + reminder.getCreatedAt() + " waits for the server");
            return;
        }
        com.velsalin.rolo.contacts2.ReminderManager.getInstance().updateDeliveryStatus(reminder, errorCode(response) == 200 ? 2 : 4);
    }

    /** A reminder the server refused goes back to pending: the next check sends it again. */
    public void rescheduleReminder(com.velsalin.rolo.model.ConversationInfo reminder) {
        com.velsalin.rolo.contacts2.ReminderManager.getInstance().updateDeliveryStatus(reminder, 1);
    }
}
