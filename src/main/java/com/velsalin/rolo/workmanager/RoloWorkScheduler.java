/*
 * Central point that turns app requests into WorkManager jobs. Each schedule method builds a
 * one-time or periodic request for one Worker class, attaches input Data where that worker needs
 * it, and enqueues it under a unique name equal to its tag. Because name and tag match,
 * isWorkActive and cancelWork see exactly the jobs enqueued here. Most one-time jobs use REPLACE,
 * so a new call cancels a pending or running job of the same name; IP messages append instead, and
 * automerge keeps its existing schedule. The periodic contact-sync interval is stored in
 * AppPreferences, so schedulePeriodicSync re-enqueues only when that interval changes or a caller
 * forces it.
 */
package com.velsalin.rolo.workmanager;

import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class RoloWorkScheduler {

    /**
     * Input-data keys written by scheduleContactImport and scheduleCtcImport for
     * WorkerContactImport; the values must match the keys that worker reads.
     */
    public static String EXTRA_RECORD = "NW_RECORD";
    public static String EXTRA_IS_SYNC = "KEY_IS_SYNC";
    public static String EXTRA_IS_SYNC_ALL = "KEY_IS_SYNC_ALL";
    public static String EXTRA_IS_FORCE_SYNC = "KEY_IS_FORCE_SYNC";

    /**
     * Input-data keys that scheduleIpMessage uses to pass one message to WorkerIPMessageService.
     */
    public static String EXTRA_PHONE = "KEY_PHONE";
    public static String EXTRA_MSG = "KEY_MSG";
    public static String EXTRA_TIME = "KEY_TIME";
    public static String EXTRA_MSG_ID = "KEY_MSG_ID";
    public static String EXTRA_STATUS = "KEY_STATUS";
    public static String EXTRA_TYPE = "KEY_TYPE";
    public static String EXTRA_REC_ID = "KEY_REC_ID";

    public RoloWorkScheduler() {
    }

    /**
     * The type reaches WorkerRoloSync under roloSyncServiceType; that worker acts on 1 (sync all)
     * and 5 (export single contact) and ignores other values. REPLACE means a second call before
     * the first finishes cancels the first, so only the latest type runs.
     */
    public static void scheduleRoloSync(int type) {
        Data data = new Data.Builder()
                .putInt("roloSyncServiceType", type)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerRoloSync.class)
                .setInputData(data)
                .addTag("RWORK_TAG_ROLO_SYNC")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_ROLO_SYNC",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleRestoreSms() {
        OneTimeWorkRequest _OneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerRestoreSMS.class)
                .addTag("RWORK_TAG_RESTORE_SMS")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_RESTORE_SMS",
                ExistingWorkPolicy.REPLACE,
                _OneTimeWorkRequest);
    }

    public static void scheduleRestoreCall() {
        OneTimeWorkRequest _OneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerRestoreCall.class)
                .addTag("RWORK_TAG_RESTORE_CALL")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_RESTORE_CALL",
                ExistingWorkPolicy.REPLACE,
                _OneTimeWorkRequest);
    }

    public static void scheduleRestoreCtc() {
        OneTimeWorkRequest _OneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerRestoreCtc.class)
                .addTag("RWORK_TAG_RESTORE_CTC")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_RESTORE_CTC",
                ExistingWorkPolicy.REPLACE,
                _OneTimeWorkRequest);
    }

    public static void scheduleRoloSyncExport() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerRoloSyncExport.class)
                .addTag("RWORK_TAG_ROLO_SYNC_EXP").build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_ROLO_SYNC_EXP",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    /**
     * Each call replaces any pending import, so only the most recent record and flags reach the
     * worker. The periodic variant in scheduleCtcImport uses a different unique name and is not
     * affected.
     */
    public static void scheduleContactImport(String newRecord, boolean isSync, boolean isSyncAll, boolean isForceSync) {
        Data data = new Data.Builder()
                .putString(EXTRA_RECORD, newRecord)
                .putBoolean(EXTRA_IS_SYNC, isSync)
                .putBoolean(EXTRA_IS_SYNC_ALL, isSyncAll)
                .putBoolean(EXTRA_IS_FORCE_SYNC, isForceSync).build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerContactImport.class)
                .setInputData(data)
                .addTag("RWORK_TAG_CTC_IMPORT").build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_CTC_IMPORT",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleNotesThumbnail() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerNotesThumbnailService.class)
                .addTag("RWORK_TAG_NOTES_THUMB")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_NOTES_THUMB",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleNotesAttachment() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerNotesAttachment.class)
                .addTag("RWORK_TAG_NOTES_ATTACH")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_NOTES_ATTACH",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    /**
     * Passes the record id and error flag under literal keys, which WorkerBuzCard must read with
     * the same strings.
     */
    public static void scheduleBusinessCard(long recordId, boolean isError) {
        Data data = new Data.Builder()
                .putLong("intentBusinessCardId", recordId)
                .putBoolean("intentIsBusinessCardError", isError).build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerBuzCard.class)
                .addTag("RWORK_TAG_BUZ_CARD")
                .setInputData(data)
                .build();

        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_BUZ_CARD",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    /**
     * Re-enqueues the periodic contact import only when the stored interval differs from
     * Utilities.getSyncIntervalHours or the first vararg is true. Example: stored 24, current 24,
     * no argument means nothing happens; stored 24, current 12 replaces the job with a 12-hour
     * period and stores 12. Any varargs after the first are ignored.
     */
    public static void schedulePeriodicSync(boolean... forceReSyncPeriodic) {
        boolean doPeriodicSync = false;
        long timeStamp = AppPreferences.getLong2("WORK_PREF_PERIODIC_SYNC_INTERVAL");
        long incomingTimestamp = Utilities.getSyncIntervalHours();

        // Varargs still arrive as null if a caller passes null explicitly, so both null and empty
        // mean not forced.
        if(forceReSyncPeriodic != null && forceReSyncPeriodic.length > 0)
            doPeriodicSync = forceReSyncPeriodic[0];

        if(timeStamp != incomingTimestamp || doPeriodicSync) {
            schedulePeriodicCtcSync(incomingTimestamp);
            // The interval is saved after enqueueing, so if enqueueing throws, the next call still
            // sees the old value and tries again.
            AppPreferences.putLong("WORK_PREF_PERIODIC_SYNC_INTERVAL", incomingTimestamp);
        }
    }

    private static void schedulePeriodicCtcSync(long intervalHours) {
        scheduleCtcImport(intervalHours);
        Utilities.log(Log.WARN, "###### RWORK Work scheduled for ctc sync: " + intervalHours);
    }

    /**
     * Shares its unique name with scheduleIpMessage but uses REPLACE, so a call here cancels any
     * chain of appended message requests still waiting under that name.
     */
    public static void scheduleIpMessageService() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerIPMessageService.class)
                .addTag("RWORK_TAG_IPMSG_SER").build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_IPMSG_SER",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleIpMessage(String mPhone, String mMessage, long timestamp,
                         String unknownEntityMessageId, int status, int type, String recId) {
        Data data = new Data.Builder()
                .putString(EXTRA_PHONE, mPhone)
                .putString(EXTRA_MSG, mMessage)
                .putLong(EXTRA_TIME, timestamp)
                .putString(EXTRA_MSG_ID, unknownEntityMessageId)
                .putInt(EXTRA_STATUS, status)
                .putInt(EXTRA_TYPE, type)
                .putString(EXTRA_REC_ID, recId).build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerIPMessageService.class)
                .addTag("RWORK_TAG_IPMSG_SER")
                .setInputData(data).build();
        // APPEND queues this request behind any unfinished work with the same name, so messages
        // are handled one after another in call order instead of replacing each other. If an
        // earlier link fails or is cancelled, WorkManager fails or cancels the appended ones too.
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_IPMSG_SER",
                ExistingWorkPolicy.APPEND,
                oneTimeWorkRequest);
    }

    public static void scheduleInternetReceiver() {
        // The worker waits until a network connection exists; repeated calls replace the waiting
        // request rather than stacking several.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerInternetReceiver.class)
                .addTag("RWORK_TAG_NET_RECEIVER")
                .setConstraints(constraints).build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_NET_RECEIVER",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleBillerScan() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerBillerSMSScan.class)
                .addTag("RWORK_TAG_BILLER_SCAN")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_BILLER_SCAN",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    /**
     * Data cannot hold a list, so the ids become a String[]. WorkManager caps the serialized size
     * of Data, so a very long list makes build throw.
     */
    public static void scheduleRemoteReminder(ArrayList<String> reminders) {
        String[] idLicenses = reminders.toArray(new String[0]);
        Data data = new Data.Builder().
                putStringArray(WorkerRemoteReminderNotifyService.DELIVERY_SERVICE_KEY, idLicenses).build();
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerRemoteReminderNotifyService.class)
                .addTag("RWORK_TAG_REMOTE_REM_NOTIFY").setInputData(data).build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_REMOTE_REM_NOTIFY",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleContactCache() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerContactCache.class)
                .addTag("RWORK_TAG_CACHE").build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_CACHE",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleAutomerge() {
        long startTime = 20;
        // Repeats every 20 minutes with a 15-minute flex window, so each run can start anywhere in
        // the last 15 minutes of its 20-minute period. KEEP leaves an already enqueued automerge
        // schedule untouched, so repeated calls do not reset its timing.
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(WorkerAutomergeCheck.class, startTime,
                TimeUnit.MINUTES, 15, TimeUnit.MINUTES)
                .addTag("RWORK_TAG_AUTOMERGE").build();
        WorkManager.getInstance().enqueueUniquePeriodicWork("RWORK_TAG_AUTOMERGE", ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
        Utilities.log(Log.WARN, "###### RWORK scheduled for automerge sync: ");
    }

    public static void schedulePhotoSet() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerPhotoSetService.class)
                .addTag("RWORK_TAG_PHOTO_SET")
                .build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_PHOTO_SET",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void schedulePhotoUpload() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerPhotoUploadService.class)
                .addTag("RWORK_TAG_PHOTO_UPLOAD").build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_PHOTO_UPLOAD",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void schedulePhotoDownload() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerContactPhotoDownloadService.class)
                .addTag("RWORK_TAG_PHOTO_DOWNLOAD").build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_PHOTO_DOWNLOAD",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    public static void scheduleLocalAutomerge() {
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(WorkerLocalAutomerge.class)
                .addTag("RWORK_TAG_LOC_AUTOMERGE").build();
        WorkManager.getInstance().enqueueUniqueWork("RWORK_TAG_LOC_AUTOMERGE",
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest);
    }

    /**
     * Blocks the calling thread on the WorkInfo future, then returns true if any job with this tag
     * is running or enqueued. Blocked, succeeded, failed and cancelled jobs count as inactive. An
     * interrupt or a lookup failure is reported as false.
     */
    public static boolean isWorkActive(String tag) {
        try {
            for(WorkInfo workInfo : WorkManager.getInstance().getWorkInfosByTag(tag).get())
                if(workInfo.getState() == WorkInfo.State.RUNNING || workInfo.getState() == WorkInfo.State.ENQUEUED) {
                    Utilities.log(Log.WARN, "RWORK status " + tag + " " + workInfo.getState());
                    return true;
                }
            return false;
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Periodic contact import with a period of the given hours and a 15-minute flex. It uses the
     * same input keys as scheduleContactImport but is fixed to a full sync with no record. REPLACE
     * cancels the old periodic job, which is how schedulePeriodicSync changes the interval.
     */
    private static void scheduleCtcImport(long hour) {
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(WorkerContactImport.class,
                hour, TimeUnit.HOURS, 15, TimeUnit.MINUTES);

        Data data = null;
        data = new Data.Builder()
                .putString(EXTRA_RECORD, (String) null)
                .putBoolean(EXTRA_IS_SYNC, false)
                .putBoolean(EXTRA_IS_SYNC_ALL, true)
                .putBoolean(EXTRA_IS_FORCE_SYNC, false).build();

        PeriodicWorkRequest periodicWorkRequest = builder
                .addTag("RWORK_TAG_CTC_IMPORT_SYNC").setInputData(data).build();

        WorkManager.getInstance().enqueueUniquePeriodicWork("RWORK_TAG_CTC_IMPORT_SYNC",
                ExistingPeriodicWorkPolicy.REPLACE,
                periodicWorkRequest);
    }

    public static void cancelAutomerge() {
        cancelWork("RWORK_TAG_AUTOMERGE");
    }

    /**
     * Cancels by tag, which here equals the unique name, so running and pending instances both
     * stop.
     */
    private static void cancelWork(String tag) {
        WorkManager.getInstance().cancelAllWorkByTag(tag);
        Utilities.log(Log.WARN, "###### RWORK cancelled for tag "+ tag);
    }

    /**
     * Cancels every job in WorkManager, then restores the periodic contact sync and queues a
     * contact cache refresh. The sync is forced because the stored interval usually still matches
     * and would otherwise skip re-enqueueing. Automerge and the other jobs are not re-enqueued
     * here.
     */
    public static void cancelAllWork() {
        Utilities.log(Log.WARN, "RWORK: clearing all pending works");
        WorkManager.getInstance().cancelAllWork();
        schedulePeriodicSync(true);
        scheduleContactCache();
        Utilities.log(Log.WARN, "RWORK: clearing all pending works");
    }
}
