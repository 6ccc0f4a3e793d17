/*
 * Gates and launches call-log and SMS backups and schedules restores, acting as the single shared
 * instance the UI talks to. startBackup runs a fixed sequence of checks, each mapped to a negative
 * code reported through the caller's onBackupError, then hands the work to BackupEngine with
 * itself as callback so the in-progress flag is cleared on completion. Per-type enable switches,
 * restore status flags and restore counts live in AppPreferences, while restore jobs are scheduled
 * and probed through RoloWorkScheduler by tag. disableBackup pairs the preference change with
 * server and local deletion and turns the switch back on if either deletion fails.
 */
package com.velsalin.rolo.ui.support;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.LogsDatabase;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.ui.activities.ActivityBkupRestore;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

public class BackupController implements BackupCallback {
	
	/**
	 * Single flag shared by every data type: set around BackupEngine.performBackup in startBackup,
	 * cleared again by onBackupCompleted, and read by isRunning.
	 */
	private boolean				inProgress = false;
	/**
	 * Created eagerly at class load, so getInstance's null branch only runs if this field has been
	 * reset.
	 */
	private static BackupController instance = new BackupController();
	/**
	 * Preference keys holding the per-type user enable switch; enabledKeyFor picks one by type,
	 * and a missing key reads as enabled.
	 */
	private static String			callBkupEnabledKey = "usr_enabled_call_bkup";
	private static String		smsBkupEnabledKey = "usr_enabled_sms_bkup";

	public static BackupController getInstance() {
		if (instance == null) {
			instance = new BackupController();
		}
		
		return instance;
	}
	
	/**
	 * Maps a negative startBackup code to a log message, passes the same code to the caller's
	 * onBackupError when a caller is given, then logs.
	 */
	private void reportResult(int result, BackupCallback caller) {
		String message = null;

		switch(result) {
		case -1:
			message = "Cannot take backup, already running";
			break;
		case -2:
			message = "Cannot take backup, db query failed";
			break;
		case -3:
			message = "Cannot take backup, no permission";
			break;
		case -4:
			message = "Cannot take backup, unknown datatype";
			break;
		case -5:
			message = "Cannot take backup, already performed";
			break;
		case -6:
			message = "Skipping backup, free user";
			break;
        case -7:
                message = "Skip backup.. disabled by user";
                break;
		}

		if (caller != null) {
			caller.onBackupError(result);
		}

		Utilities.logInfo("Controller: " + message);
	}
	
	/**
	 * Only 333 and 222 pass; every other code, including the 444 that startRestore accepts, counts
	 * as unsupported for backup and for the enable switches.
	 */
	private boolean isUnsupportedType(int dataType) {
		switch(dataType) {
		case 333:
		case 222:
			break;
		default:
			return true;
		}

		return false;
	}

    /**
     * Gives the name SyncManager.deleteFromServer receives in disableBackup; null for unsupported
     * types, which disableBackup rejects before calling this.
     */
    private String typeName(int dataType) {
        if (isCallType(dataType)) {
            return "call";
        }

        if (isSmsType(dataType)) {
            return "sms";
        }

        return null;
    }

    private void disableUserBackup(int type) {
        AppPreferences.putBoolean(enabledKeyFor(type), false);
    }

    private void enableUserBackup(int type) {
        AppPreferences.putBoolean(enabledKeyFor(type), true);
    }

    /**
     * Returns null for unsupported types; isDisabled checks isUnsupportedType before reaching
     * isEnabled, and enableBackup and disableBackup reject those types first.
     */
    private String enabledKeyFor(int type) {
        if (isCallType(type)) {
            return callBkupEnabledKey;
        }

        if (isSmsType(type)) {
            return smsBkupEnabledKey;
        }

        return null;
    }

	private boolean isCallType(int dataType) {
		return (dataType == 333);
	}

	/**
	 * Checks run in a fixed order and the first that fails decides the code: disabled -7,
	 * unsupported -4, backup or restore busy or a restore pending -1, first-time request already
	 * done -5, no paid access -6. For example an SMS request with lastSyncTime 0 after
	 * markFirstTimeBackupPerformed gets -5. Otherwise it returns performBackup's inserted row
	 * count or its -2.
	 */
	public int startBackup(int dataType, BackupCallback caller, long lastSyncTime) {

		// Any type other than 222 is labelled CallLog here; the label is only used in the log
		// line.
		Utilities.logInfo(String.format("Controller: Received <%s> backup request for [%s]",
                lastSyncTime == 0 ? "first time" : "delta", dataType == 222 ? "SMS" : "CallLog"));

        // First check if user has disabled this backup
        if (isDisabled(dataType)) {
            reportResult(-7, caller);
            return -7;
        }

		// Comes after the disabled check, which returns false for unsupported types, so an unknown
		// type reaches this -4.
		if (isUnsupportedType(dataType)) {
			reportResult(-4, caller);
			return -4;
		}
		
		if (isBackupOrRestoreBusy(dataType) || Utilities.isRestorePending()) {
			reportResult(-1, caller);
			return -1;
		}

		// A zero lastSyncTime marks a first-time request and is refused once the first-time flag
		// is stored; performBackup takes its own query start time from preferences rather than
		// from this argument.
		if ((lastSyncTime == 0) && isFirstTimeBackupPerformed()) {
			reportResult(-5, caller);
			return -5;
		}

		boolean isFreemium = hasPaidAccess(dataType) ? false : true;		// Dont backup body if user is freemium

        // Non-paid users return here, so performBackup is only reached with isFreemium false and
        // SMS bodies are copied.
        if (isFreemium) {
            reportResult(-6, caller);
            return -6;
        }

		// The flag makes isRunning and isBackupOrRestoreBusy report busy during the synchronous
		// run; it is cleared again after the call because performBackup's -2 path calls
		// onBackupError, which leaves the flag alone, instead of onBackupCompleted.
		setInProgress(true);
		
		// Passes this controller, not the caller, as the callback, so the caller hears only the
		// refusals sent through reportResult.
		int rowsInserted = BackupEngine.getInstance().performBackup(dataType, this, lastSyncTime, isFreemium);

		setInProgress(false);

		return rowsInserted;
	}

	/**
	 * Holds one ConfirmListener at a time; notifyListener calls its onConfirm and clearListener
	 * drops it.
	 */
	public void setListener(Listeners.ConfirmListener listener) {
		this.listener = listener;
	}

	public void attachActivity(ActivityBkupRestore signUpActivity) {
	}

	/**
	 * Called by BackupEngine at the end of a successful run; clears the shared flag and logs the
	 * inserted row count.
	 */
	@Override
	public void onBackupCompleted(BackupProgress bkupStatus) {
		setInProgress(false);

		Utilities.logInfo("Controller: Backup completed, total items: " + bkupStatus.getTotalItems());
	}

	public void setInProgress(boolean enabled) {
		this.inProgress = enabled;
	}

	public void clearListener() {
		listener = null;
	}

	@Override
	public void onBackupError(int bkupStatusCode) {
	}
	
	public void onResume() {
	}
	

	@Override
	public void onBackupProgress(BackupProgress callback) {
		Utilities.logInfo("Controller: Bkup status: No of items to backup " + callback.getItemsToBackup());
	}
	
	/**
	 * Records whether the restore reminder was shown; startRestore resets it to false and
	 * showRestoreReminderIfNeeded sets it to true before showing.
	 */
	public void setRestoreNotificationStatus(boolean status) {
		AppPreferences.putBoolean("BkupRestoreNotificationStatus", status);
	}

	/**
	 * Returns the one shared flag whatever dataType is passed.
	 */
	public boolean isRunning(int dataType) {
		return inProgress;
	}

	private Listeners.ConfirmListener listener = null;

	public void notifyListener() {
		if (listener != null) {
			listener.onConfirm();
		}
	}

	/**
	 * Writes the same key as setRestoreWaitingUserConfirmationPref; isRestoreDialogShowing reads
	 * it.
	 */
	public void setRestoreWaitingUserConfirmation(boolean enabled) {
		AppPreferences.putBoolean("BkupRestoreWaitingUserConfirmation", enabled);
	}
	
	/**
	 * Probes the WorkManager job for the type's restore tag; 444 checks the Ctc tag, and any other
	 * type reports true, so it is treated as busy.
	 */
	public boolean isRestoreTaskRunning(int dataType) {
		if(dataType == 333) {
			return RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_CALL");
		} else if(dataType == 222) {
			return RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_SMS");
		} else if(dataType == 444) {
			return isCtcRestoreRunning();
		}
		return true;
	}
	
	/**
	 * Returns -3 while the system setup stage is below 103, -2 if a backup or that type's restore
	 * is running, -1 for an unknown type, and 1 once the restore job is scheduled.
	 */
	public int startRestore(int dataType) {
		int setup = AppPreferences.getSystemSetup();

		if (setup < 103) {
			Utilities.logInfo("Controller: Restore request: cannot process request, backup file yet to be downloaded");
			return -3;
		}

		// isRunning checks the shared backup flag, so a running backup of either type blocks a
		// restore of any type.
		if (isRunning(dataType) || isRestoreTaskRunning(dataType)) {
			Utilities.logInfo("Controller: Restore request: cannot process request, backup/restore is in progress");
			return -2;
		}

		switch (dataType) {

			case 222:
				startSmsRestoreWork();
				break;

			case 333:
				startCallRestoreWork();
				break;

			case 444:
				startContactRestoreWork();
				break;

			default:
				Utilities.logInfo("Controller: Restore request failure, unknown type");
				return -1;
		}

		// Clearing the shown flag lets showRestoreReminderIfNeeded notify again once this restore
		// finishes.
		setRestoreNotificationStatus(false);
		return 1;
	}
	
	private void startSmsRestoreWork() {
		RoloWorkScheduler.scheduleRestoreSms();
	}
	
	private void startCallRestoreWork() {
		RoloWorkScheduler.scheduleRestoreCall();
	}
	
	private void startContactRestoreWork() {
		RoloWorkScheduler.scheduleRestoreCtc();
	}
	
	public void setRestoreWaitingUserConfirmationPref(boolean enabled) {
		AppPreferences.putBoolean("BkupRestoreWaitingUserConfirmation", enabled);
	}
	
	public boolean isCtcRestoreRunning() {
		return RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_CTC");
	}

	public boolean isCallRestoreRunning() {
		return RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_CALL");
	}

	/**
	 * Paid status or referral premium both count; dataType does not affect the result.
	 */
	public boolean hasPaidAccess(int dataType) {
		return (PremiumStatus.getInstance().isPremium() ||
				ReferralManager.getInstance().hasFreePremium());
	}
	
	public boolean isSmsRestoreRunning() {
		return RoloWorkScheduler.isWorkActive("RWORK_TAG_RESTORE_SMS");
	}

	/**
	 * Contact restore work is not part of this check, only the backup flag and the call and SMS
	 * restore jobs.
	 */
	public boolean isBackupOrRestoreBusy(int dataType) {
		return isRunning(dataType) || isCallRestoreRunning() || isSmsRestoreRunning();
	}

	/**
	 * Only writes the per-type switch; returns -4 for unsupported types and 0 otherwise.
	 */
	public int enableBackup(int dataType) {
        int result = 0;

        if (isUnsupportedType(dataType)) {
            return -4;
        }

        enableUserBackup(dataType);

        return result;
	}

	/**
	 * Steps run in order: mark disabled, delete server data, delete local logs. If either deletion
	 * fails the switch is turned back on so it is not left disabled after a failed delete; it
	 * returns the server's nonzero code, -11 for a local failure, or 0.
	 */
	public int disableBackup(int dataType) {
        int result = 0;

        if (isUnsupportedType(dataType)) {
            return -4;
        }

        // Mark backup disabled for this datatype
        disableUserBackup(dataType);

        // Now delete all data from server for this datatype
        String syncDataType = typeName(dataType);
        // Any nonzero result from the server delete counts as failure and is returned unchanged
        // after re-enabling.
        result = SyncManager.getInstance().deleteFromServer(syncDataType);

        if(result != 0){
            Utilities.logInfo("disableBkup: server delete failed !");
            enableUserBackup(dataType);
            return result;
        }

        // Now delete local logs of this datatype
        result = LogsDatabase.getInstance().deleteLogsByType(dataType);
        // A negative result counts as failure; zero or more is normalised to 0 for the caller.
        if (result < 0) {
            Utilities.logInfo("disableBkup: panic: local delete failed !");
            enableUserBackup(dataType);
            return -11;
        } else {
            result = 0;
        }

        return result;
	}
	
	/**
	 * Set by markFirstTimeBackupPerformed; startBackup refuses requests with lastSyncTime 0 once
	 * it is set.
	 */
	public boolean isFirstTimeBackupPerformed() {
		return AppPreferences.getBoolean3("firstTimeBackupPerformed");
	}

	public void setTotalContactsRestored(int totalContacts){
		AppPreferences.putInt("totalContactsRestored", totalContacts);
	}

	public void markFirstTimeBackupPerformed() {
		Utilities.logInfo("Controller: Marking first time backup performed");
		AppPreferences.putBoolean("firstTimeBackupPerformed", true);
	}

    public boolean isSmsType(int type) {
        return (type == 222);
    }

    public boolean isRestoreNotificationShown() {
        // return true if notification is shown else false
        return AppPreferences.getBoolean2("BkupRestoreNotificationStatus", false);
    }

    private void showRestoreNotification() {
        // show the notification with having message/text
       NotificationBuilder.getInstance().showQueuedNotification(ApplicationNekt.getAppContext());
    }

    /**
     * True only when neither the SMS nor the call restore job is active, the setup stage is at
     * least 109, Utilities.isRestorePending is false and the confirmation dialog flag is clear.
     */
    public boolean isAllDataRestored() {
        boolean isSmsTaskRunning = isSmsRestoreRunning();
        boolean isCallTaskRunning = isCallRestoreRunning();
		// Holds isNetworkBlocked, which returns Utilities.isRestorePending; the log below prints
		// it as Scheduled, while the setup-stage check prints as Merge.
		boolean isCtcRestoreRunning = isNetworkBlocked();
        boolean isCtcRestoreCompleted = (AppPreferences.getSystemSetup() >= 109);
        boolean isRestoreDialogShowing = isRestoreDialogShowing();

        if (!isSmsTaskRunning && !isCallTaskRunning && isCtcRestoreCompleted
                && !isCtcRestoreRunning && !isRestoreDialogShowing) {
            Utilities.logInfo("allDataRestored(): everything restored");
            return true;
        }

        Utilities.logInfo("Not all restored, Status: " + String.format(
                "SMS[%s] Calls[%s] Merge[%s] Scheduled[%s] Dialog[%s]",
				isSmsTaskRunning ? "Running" : "Completed",
				isCallTaskRunning ? "Running" : "Completed",
				isCtcRestoreCompleted ? "Completed" : "Running",
				isCtcRestoreRunning ? "Yes" : "No",
				isRestoreDialogShowing ? "Showing" : "Dismissed"
		));

        return false;
    }

    public boolean isNetworkBlocked() {
        return Utilities.isRestorePending();
    }

    public boolean isRestoreDialogShowing() {
        return AppPreferences.getBoolean3("BkupRestoreWaitingUserConfirmation");
    }

    /**
     * Guards run in order and any one stops it: restore cancelled by the user, normal mode,
     * reminder already shown, dialog awaiting confirmation, or restore unfinished. The shown flag
     * is set before notifying, so the reminder is not repeated until the flag is cleared, as
     * startRestore does.
     */
    public void showRestoreReminderIfNeeded() {
        if (isRestoreCanceledByUser()) {	// If user opted to cancel restore
            return;
        }

        if (Utilities.isNormalMode()) {
            return;
        }

        if (isRestoreNotificationShown()) {	// Check if already shown
            return;
        }

        if (isRestoreDialogShowing()) {
            return;
        }

        if (isAllDataRestored()) {		// Check if all data is restored, no user action req
            setRestoreNotificationStatus(true);
            showRestoreNotification();
        }
    }

    /**
     * Unsupported types are reported as not disabled, so startBackup's first check lets them
     * through to the -4 check.
     */
    public boolean isDisabled (int type) {
        if (isUnsupportedType(type)) {
            return false;
        }

        return !isEnabled(type);
    }

    /**
     * Defaults to true, so a type counts as enabled until a false value is stored for it.
     */
    public boolean isEnabled (int type) {
        return AppPreferences.getBoolean2(enabledKeyFor(type), true);
    }

	public boolean isRestoreCanceledByUser() {
        return AppPreferences.getBoolean2("is_restore_already_canceled_by_user", false);
	}
	
	public int getTotalNotesRestored() {
		return AppPreferences.getInt2("totalNotesRestored");
	}

	public int getTotalRemindersRestored() {
		return AppPreferences.getInt2("totalRemindersRestored");
	}

	public int getTotalContactsRestored() {
		return AppPreferences.getInt2("totalContactsRestored");
	}

	/**
	 * Stores the count returned by countType102Rows under the key getTotalNotesRestored reads
	 * back.
	 */
	public void saveTotalNotesRestored() {
		// Count the total notes in db and store in prefs for use
		AppPreferences.putInt("totalNotesRestored", ContactDatabase.getInstance().countType102Rows());
	}

	public void saveTotalRemindersRestored() {
		AppPreferences.putInt("totalRemindersRestored", ContactDatabase.getInstance().countReminderRows());
	}

	public String applyBackupDefaults() {
		boolean backupDefaultsApplied = AppPreferences.getBoolean2("KEY_BKUP_DEF_APPLIED_2.0.0.10", false);
		if (backupDefaultsApplied) {
			return "Already Applied";
		}

		// Dont apply defaults on premium/freemium user
		boolean isPremium = PremiumStatus.getInstance().isPremium();
		boolean isFreemium = ReferralManager.getInstance().hasFreePremium();

		// When both are true the message says Paid User, since isPremium is tested first.
		if (isPremium || isFreemium) {
			return "Not Applying.. " + (isPremium ? "Paid User" : "Freemium User");
		}

		disableUserBackup(222);
		disableUserBackup(333);
		AppPreferences.putBoolean("KEY_BKUP_DEF_APPLIED_2.0.0.10", true);

		return "Applied Successfully";
	}
}
