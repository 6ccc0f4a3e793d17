/*
 * Background job that scans SMS for bills and train tickets received since the last scan and
 * counts the reminders it finds. doWork checks canScan, picks the scan start from the stored last
 * scan time, or one month back on a first scan, runs the bill scan and then the ticket scan, and
 * saves the time at which the run began. Finding, deduplicating and saving go through
 * SmsBillsHelper, while SmsScanController holds the scan flags and badge count.
 */
package com.velsalin.rolo.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.ui.support.BillerSms;
import com.velsalin.rolo.ui.support.SmsBillsHelper;
import com.velsalin.rolo.ui.support.SmsScanController;
import com.velsalin.rolo.ui.support.TravelSms;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class WorkerBillerSMSScan extends Worker {

    private static final String TAG = WorkerBillerSMSScan.class.getSimpleName();


    /**
     * This will find irctc related messages
     */
    private ArrayList<TravelSms> scanIrctcMessages(Context c, Long lastScanTime) {
        // On the first ticket scan, the window is narrowed to one month back whatever start the
        // caller passed; later runs use the shared last scan time.
        boolean isIrctcFirstScan = !SmsScanController.isIrctcScanDone();

        if (isIrctcFirstScan) {
            log("IRCTC scan not done before, resetting last scan time for IRCTC");

            // Since its new scan for IRCTC, lets fetch the sms for 1 month only
            lastScanTime = Utilities.getDateMonthsAgo(System.currentTimeMillis(), 1);
        }

        ArrayList<TravelSms> allTickets = null;
        // The loop runs only for type 2, so the returned list holds that type's deduplicated
        // tickets.
        for (int type : new int[]{2}) {
            ArrayList<TravelSms> tickets = SmsBillsHelper.findTickets(c, type, lastScanTime);

            // Remove duplicate
            tickets = SmsBillsHelper.dedupeTickets(tickets);

            SmsBillsHelper.saveTickets(tickets);

            SmsBillsHelper.logTickets(tickets);
            allTickets = tickets;
        }

        // Mark irctc scan done now, so next time, we dont need to restrict our scan to 1 month
        SmsScanController.markIrctcScanDone();

        return allTickets;
    }

    /**
     * @return the valid bills found in scan
     */
    private ArrayList<BillerSms> scanBillerMessages(Context c, Long lastScanTime) {
        // Bills since lastScanTime are narrowed to active ones, deduplicated and saved, then
        // refreshBills runs; the returned list's size goes into the reminder count.
        ArrayList<BillerSms> billerSms = SmsBillsHelper.findBills(c, lastScanTime);

        // Select most relevant bills
        billerSms = SmsBillsHelper.selectActiveBills(billerSms);

        // Remove duplicate bills
        billerSms = SmsBillsHelper.dedupeBills(billerSms);

        SmsBillsHelper.saveBills(billerSms);

        // Refresh any modified bills
        SmsBillsHelper.refreshBills();

        return billerSms;
    }

    /**
     * Returns true when scanning must be skipped: the feature is disabled, SMS permission 110 is
     * missing, or the user is outside India and has a verified phone. A non-Indian user with an
     * unverified phone is still scanned.
     */
    private boolean canScan() {

        if (!SmsScanController.isScanAllowed()) {
            log("Cannot scan, feature disabled");
            return true;
        }

        if (!PermissionManager.getInstance().hasPermissionsFor(110)) {
            log("Cannot scan, no permission to read SMS");
            return true;
        }

        if (!Utilities.isIndiaUser() && Utilities.isPhoneVerified()) {
            log("Cannot scan, non-Indian user");
            return true;
        }

        return false;
    }

    public WorkerBillerSMSScan(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public void log(String msg) {
        Utilities.log(5, "---> " + TAG + ": " + msg);
    }

    @NonNull
    @Override
    public Result doWork() {

        Utilities.log(5, "###### RWORK Biller sms scan");

        // Taken before scanning, so messages that arrive during the scan fall after the saved time
        // and are picked up by the next run.
        Long scanStartTime = System.currentTimeMillis();

        Context c = ApplicationNekt.getAppContext();

        // A true result means the scan is blocked, and the job ends with success without touching
        // the last scan time.
        if (canScan()) {
            return Result.SUCCESS;
        }

        int reminderCount = 0;


        Long lastScanTime = SmsBillsHelper.getLastScanTime();
        // -1 is the stored marker for no previous scan.
        boolean isFirstScan = lastScanTime == -1;

        if (isFirstScan) {
            // lets fetch records from 1 month back
            lastScanTime = Utilities.getDateMonthsAgo(System.currentTimeMillis(), 1);
        }

        log(String.format("Initiating %s scan, starting %s",
                isFirstScan ? "first time" : "new SMS",
                Utilities.formatTimeShort(lastScanTime)));

        ArrayList<BillerSms> bills = scanBillerMessages(c, lastScanTime);
        if (bills != null) {
            reminderCount += bills.size();
        }

        ArrayList<TravelSms> tickets = scanIrctcMessages(c, lastScanTime);
        if (tickets != null) {
            reminderCount += tickets.size();
        }

        // Metadata is saved only on the first scan, with the combined count of bills and tickets.
        if (isFirstScan) {
            SmsBillsHelper.saveMetaData(reminderCount);
        }

        // Example: 3 bills and 1 ticket give 4, which is added to the badge count and announced to
        // reminder listeners; on a first scan the maiden yield flag is also set.
        if (reminderCount > 0) {
            if (isFirstScan) {
                log("Scan completed, reporting maiden yield");
                SmsScanController.setMaidenYield(true);
            }

            log("Scan completed, updating badge, new auto-reminders count: " + reminderCount);
            SmsScanController.addNewBillsCount(reminderCount);
            NotificationHelper.getInstance().notifyReminderListeners();
        }

        log("scan completed, reminders=" + reminderCount + ", updating lastScanTime=" + Utilities.formatTimeShort(scanStartTime));

        // Saved only at the end, so a run that throws earlier scans the same window again next
        // time.
        SmsBillsHelper.saveLastScanTime(scanStartTime);

        Utilities.log(5, "###### RWORK Biller sms Done");

        return Result.SUCCESS;
    }

}
