// Members for com.velsalin.rolo.sync2.SyncManager (paste before its closing brace); they wait for the excluded classes they use: RoloWorkScheduler, DataExporter, DatabaseImporter, WorkerRemoteReminderNotifyService, contacts2.ReminderManager (and ConversationInfo callers).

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

    /** Contact import finished: duplicates get merged while setup is incomplete, else the changes are backed up. */
    public void onWorkFinished() {
        if (AppPreferences.getSystemSetup() < 109) {
            com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleLocalAutomerge();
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
