package com.velsalin.rolo.background;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.BadgeNotifier;
import com.velsalin.rolo.r.FeatureFlags;
import com.velsalin.rolo.ui.support.PendingItem;
import com.velsalin.rolo.ui.support.ReminderGrouper;
import com.velsalin.rolo.ui.support.ReminderSupport;
import com.velsalin.rolo.ui.support.SmsReminder;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class SmsFilterService extends IntentService {


    private static final String TAG = SmsFilterService.class.getSimpleName();

    public SmsFilterService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Long lastScanned;
        Long scanPeriod;

        Long scanStartTime = System.currentTimeMillis();
        Context context = ApplicationNekt.getAppContext();
        if (canScan()) return;
        lastScanned = ReminderGrouper.getLastScanTime();
        boolean isFirstScan = lastScanned == -1;

        if (isFirstScan) {//first time
            scanPeriod = Utilities.addDays(System.currentTimeMillis(), -1);
        } else {
            scanPeriod = lastScanned;
        }

        log(String.format("Initiating %s scan, starting %s",
                isFirstScan ? "first time" : "new SMS", Utilities.formatDate(scanPeriod)));

        int itemCount = 0;

        ArrayList<PendingItem> pendingArrayList = collectPendingItems(context, scanPeriod);
        if (pendingArrayList != null) itemCount += pendingArrayList.size();

        ArrayList<SmsReminder> smsReminders = collectSmsItems(context, scanPeriod);
        if (smsReminders != null) itemCount += smsReminders.size();

        if (isFirstScan) {
            ReminderGrouper.recordFirstScanYield(itemCount);
        }

        if (itemCount > 0) {
            if (isFirstScan) {
                log("Scan completed, reporting maiden yield");
                ReminderSupport.setMaidenYieldReported(true);
            }

            log("Scan completed, updating badge, new auto-reminders count: " + itemCount);
            ReminderSupport.setAutoReminderCount(itemCount);
            BadgeNotifier.getInstance().refresh();
        }


        log("scan completed, reminders=" + itemCount + ", updating lastScanTime="
                + Utilities.formatDate(scanStartTime));
        ReminderGrouper.setLastScanTime(scanStartTime);

    }

    // Returns true when the scan has to be skipped.
    private boolean canScan() {
        if (!ReminderSupport.isSmsScanEnabled()) {
            log("Cannot scan, feature disabled");
            return true;
        }
        if (!FeatureFlags.getInstance().hasPermission(110)) {
            log("Cannot scan, no permission to read SMS");
            return true;
        }
        if (!Utilities.isIndiaUser() && Utilities.isPhoneVerified()) {
            log("Cannot scan, non-Indian user");
            return true;
        }
        return false;
    }

    public void log(String label) {
        Utilities.log(5, "---> " + TAG + ": " + label);
    }

    private ArrayList<PendingItem> collectPendingItems(Context context, Long scanPeriod) {
        ArrayList<PendingItem> pendingItems = ReminderGrouper.toPendingItems(
                ReminderGrouper.filterPending(ReminderGrouper.queryPending(context, scanPeriod)));

        ReminderGrouper.savePending(pendingItems);//save as reminders
        ReminderGrouper.clearPending(); //delete pending table

        return pendingItems;
    }

    private ArrayList<SmsReminder> collectSmsItems(Context context, Long scanPeriod) {
        int grouping[] = new int[]{2};

        if(!ReminderSupport.isIrctcScanned()) {
            log("IRCTC scan not done before, resetting last scan time for IRCTC");
            scanPeriod = Utilities.addDays(System.currentTimeMillis(), -1);
        }

        ArrayList<SmsReminder> reminders = null;
        for (int smsGroup : grouping) {
            reminders = ReminderGrouper.group(ReminderGrouper.querySms(context, smsGroup, scanPeriod));
            ReminderGrouper.sortReminders(reminders);
            ReminderGrouper.saveReminders(reminders);
        }

        ReminderSupport.markIrctcScanned();

        return reminders;
    }

}
