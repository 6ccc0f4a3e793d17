/*
 * Runs one-time migration steps when the installed version code differs from a stored one.
 * checkAppUpgrade compares the package's versionCode with the saved app version and, on a
 * mismatch, runs handleUpgrade and then runDataMigration. checkUpgradeOnSignIn compares it with
 * the version code kept from the server and runs the narrower handleInstall instead. Most steps
 * fire only when the stored version is below a threshold and the new one is at or above it; they
 * set preference flags, clear contact stores or call migration routines on other singletons. Both
 * entry points store the current versionCode as the app version, which is what checkAppUpgrade
 * compares against next time.
 */
package com.velsalin.rolo.prefs;

import android.content.pm.PackageManager;

import com.freshchat.consumer.sdk.Freshchat;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationHelper;
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.contacts2.ContactDatabase;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.contacts2.FeedDb;
import com.velsalin.rolo.contacts2.NotificationDao;
import com.velsalin.rolo.contacts2.ProfileDbManager;
import com.velsalin.rolo.contacts2.ReminderManager;
import com.velsalin.rolo.contacts2.SettingsDao;
import com.velsalin.rolo.feed.ContactSyncManager;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.language.T9Language;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.sync2.SyncManager;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.support.ReferralUtils;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;

/**
 * Initialize features which are new or updated. This runs when the app version changes.
 */
public class FeatureInitializer {

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance always
     * returns this one object, which keeps no state of its own.
     */
    private static FeatureInitializer instance = new FeatureInitializer();

    public static FeatureInitializer getInstance() {
        return instance;
    }

    private FeatureInitializer() {
    }

    /**
     * Handle features that have undergone upgrades.
     *
     * @param curVersion Existing app version
     * @param version New app version
     */
    private void handleUpgrade(int curVersion, int version) {
        // Steps below that have no curVersion threshold run on every detected version change,
        // including when curVersion is 0.
        Utilities.log(5, "UPGRADE DETECTED ===== curVersion " + curVersion + "====== version" + version);
        // set that profile has to be updated to server
        AppPreferences.putBoolean("IS_DIRTY_FOR_PUT_USER_INFO", true);

        // Each threshold gate has this shape: curVersion below N, version at least N, curVersion
        // not 0. A step therefore runs when an update crosses N and never when no earlier version
        // was stored. For example, 400 to 520 runs the 410, 457, 473, 496 and 510 blocks (and 488
        // if its extra condition holds) but skips 287, 293, 294, 304 and 353.
        if (curVersion < 287 && version >= 287 && curVersion != 0) {
            // Update business card meta data. This works only for upgrade.
            BusinessCardManager.getInstance().resetStaleCards();
            AppPreferences.putBoolean("NEED_TO_REFRESH_ALL_CONTACT_NAME_AND_PHOTO", true);

            // Clean up contact store by removing missing contacts from phone book sync.
            ContactStore.getInstance().clearAll();
            ContactStore.getInstance().clearTemp();
        }

        // The gates are not in numeric order, so an update crossing both 287 and 410 runs the 287
        // cleanup first and then this one. Several gates set the refresh flag to true, and
        // repeated writes of true leave the same result.
        if (curVersion < 410 && version >= 410 && curVersion != 0) {
            AppPreferences.putBoolean("NEED_TO_REFRESH_ALL_CONTACT_NAME_AND_PHOTO", true);
            Utilities.log(5, "AND-3066 - To update Favourite contacts on Upgrade, move images to internal storage");
            ContactStore.getInstance().clearPending();
            ContactStore.getInstance().clearTemp();
        }

        if (curVersion < 293 && version >= 293 && curVersion != 0) {
            Utilities.log(5, "### Clearing first time rationale flags for upgrade users.");
            PermissionManager.getInstance().resetPermissionFlags();
        }

        if (curVersion < 304 && version >= 304 && curVersion != 0) {
            SyncManager.getInstance().refreshSyncState();
        }

        // check for merge algo threshold change
        if (Utilities.isMergeThresholdChanged()) {
            // reset auto merge time
            ContactStore.getInstance().resetAutoMergeTime(null);
            // Setup states at or above 109 are moved back to 104 after the auto merge time reset;
            // lower states are left as they are.
            if (AppPreferences.getSystemSetup() >= 109){
                Utilities.log(5, "AND-2738 Performing upgrade");
                Utilities.log(5, "AND-2738 Resetting app state to auto_merge_done");
                AppPreferences.setSystemSetup(104);
            }
            NotificationHelper.getInstance().updateNotificationStatus(100, 202, 100);
            Utilities.updateMergeThreshold();
        }

        // clear boast notifications
        if (NotificationDao.getInstance().hasActive()) {
            // Runs only when the notification DAO reports an active entry; the boast view
            // preference and the stored boast status are reset together.
            AppPreferences.putInt("displayMergeBoastView", 199);
            NotificationDao.getInstance().resetBoastStatus();
            Utilities.log(5, "=== Clearing old boast notification from DB");
        }

        // upgrade users only
        if (curVersion < 294 && version >= 294 && curVersion != 0) {
            AppPreferences.putBoolean("app_first_open", true);
        }

        if (curVersion < 353 && version >= 353 && curVersion != 0) {
            Utilities.log(5, "Profile Table insertion... from Ver Handler");
            ContactSyncManager.getInstance().importSelfContact();
            AppPreferences.putBoolean("NEED_TO_REFRESH_ALL_CONTACT_NAME_AND_PHOTO", true);
        }

        if (curVersion < 510 && version >= 510 && curVersion != 0) {
            applyHomeCoachUpgrade();
        }

        // curVersion 0 means no app version was stored. In that case, with a new version of at
        // least 353, rolo markings are migrated here; the 835 gate below calls the same migration
        // for upgrades that cross 835.
        if ((curVersion == 0) && (version >= 353)) {
            ReminderManager.getInstance().migrateRoloMarking();
        }

        // Depends only on the new version, so it repeats on every version change once version is
        // 432 or more.
        if (version >= 432) {
            ContactSyncManager.getInstance().saveProfileEmail();
        }

        if (curVersion < 496 && version >= 496 && curVersion != 0) {
            // Reads with a default of true and writes the value back, so an upgrade crossing 496
            // stores an explicit setting even when none was saved. The else branch is taken for
            // any call that does not cross 496, including upgrades that started at or above 496.
            boolean isVibrateEnabled = AppPreferences.getBoolean("KEY_IS_VIBRATE_ENABLED", true);
            Utilities.log(5, "---> Version Code >= 496: Vibrate "+ (isVibrateEnabled? "ON" : "OFF"));
            AppPreferences.putBoolean("KEY_IS_VIBRATE_ENABLED", isVibrateEnabled);
        } else {
            Utilities.log(5, "---> Version Code >= 496: Fresh user, skipping vibrate settings");
        }

        // Records whether any of the 457, 553 or 723 feature gates changed the profile, so the
        // force-sync flag below is written once after all steps rather than per gate.
        boolean profileSync = false;
        if (curVersion < 457 && version >= 457 && curVersion != 0) {
            Utilities.log(5, "### IP Msg rologram feature enable in version handler.");
            ProfileDbManager.getInstance().addIpMsgFeature();
            profileSync = true;
        }

        if (curVersion < 473 && version >= 473 && curVersion != 0) {
            // Clean up contact store by removing missing contacts from phone book sync.
            ContactStore.getInstance().clearAll();
        }

        // Needs both the IP message check and the 488 crossing. Backup option 12 is then written
        // only when the user is premium or has free premium through referral; otherwise settings
        // stay unchanged.
        if (IpMsgManager.getInstance().isIpMsgDisabled() && curVersion < 488 && version >= 488 && curVersion != 0) {
            Utilities.log(5, "Version Handler: Rologram backup settings found.");
            boolean isPremium = (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium());
            if (isPremium) {
                // Enable and update rologram backup settings db
                SettingsDao.getInstance().putInt("rologramBackUpOption", 12);
                Utilities.log(5, "Version Handler: Rologram backup settings enabled.");
            }
        }

        if (curVersion < 553 && version >= 553 && curVersion != 0) {
            Utilities.log(5, "### Connection feature enable in version handler.");
            ProfileDbManager.getInstance().addConnectionFeature();
            profileSync = true;
        }
        if (curVersion < 613 && version >= 613 && curVersion != 0) {
            Utilities.log(5, "KEY_ANALYTICS_EVENT_SENT set to true");
            AppPreferences.putBoolean("KEY_ANALYTICS_EVENT_SENT", true);
        }
        if (curVersion < 659 && version >= 659 && curVersion != 0) {
            ContactStore.getInstance().clearAll();
            ContactStore.getInstance().clearTemp();
            AppPreferences.putBoolean("KEY_WHATSAPP_CLEANUP_PENDING", true);
            // force image reset
            ProfileDbManager.getInstance().upgradeImageFixFlags();
            Utilities.log(5, "***UPG: cleared phonebook sync and version. to handle whatsapp entries update.");
        }

        // Conn Help feature enabled
        if (curVersion < 723 && version >= 723 && curVersion != 0) {
            Utilities.log(5, "---> CONN_HELP (VersionHandler) Enabling feature..");
            ProfileDbManager.getInstance().enableConnHelpFeature();
            profileSync = true;
        }

        // reinstall cleanup
        if (curVersion == 0) {
            // Runs for curVersion 0 after the 723 gate and before the 674 and 681 gates, which
            // cannot fire here because they exclude curVersion 0.
            cleanupOnReinstall();
        }

        // Mark popup onboard feature as completed for existing upgrade user login sessions.
        if (curVersion < 674 && version >= 674 && curVersion != 0) {
            Utilities.log(5, "Upgrade: Mark Onboard feature popup as completed");
            AppPreferences.putBoolean("KEY_ONBOARD_FEATURE_SCREEN_COMPLETED", true);
        }
        if (curVersion < 681 && version >= 681 && curVersion != 0) {
            Utilities.log(5, "Upgrade: Mark Onboard feature popup as completed");
            AppPreferences.putBoolean("KEY_AMAZON_DIAL_IN_FIX_REQD", true);
        }

        if (curVersion < 714 && version >= 714 && curVersion != 0) {
            Utilities.log(5, "Upgrade: T9 language check for Português");
            T9Language.getInstance().migrateLegacyLanguage();
        }

        if (curVersion < 762 && version >= 762 && curVersion != 0) {
            Utilities.log(5, "Upgrade: Sending fcm token to server");
            String fcmToken = Utilities.getFcmToken();
            // Passes the stored FCM token to the Freshchat SDK as its push registration token,
            // once for updates crossing 762.
            Freshchat.getInstance(ApplicationNekt.getAppContext()).setPushRegistrationToken(fcmToken);
        }

        if (curVersion < 835 && version >= 835 && curVersion != 0) {
            Utilities.log(5, "Upgrade: Migrate userdata to userdatav2");
            ContactDatabase.getInstance().migrateUserDataToV2();
            ReminderManager.getInstance().migrateRoloMarking();
        }

        if (curVersion < 909 && version >= 909 && curVersion != 0) {
            // For updates crossing 909 all work known to RoloWorkScheduler is cancelled; nothing
            // in this method schedules it again.
            RoloWorkScheduler.cancelAllWork();
        }

        Utilities.log(5, "UPGRADE Completed");

        if (profileSync) {
            Utilities.log(5, "***Profile change: Force sync : FLAG SET...");
            AppPreferences.putBoolean("KEY_FORCE_PROFILE_SET_SYNC", true);
        }

        // Initialize referral
        Utilities.logInfo("App Upgrade: Ref: initializing..");
        // Referral initialisation and tip migration run last on every version change, after the
        // force-sync flag has been decided.
        ReferralUtils.initReferral();

        // Tip details migration
        TipManager.getInstance().migrateIfNeeded();
    }

    /**
     * Handle features that have undergone / requiring upgrades from install.
     * Call this with care and a full understanding of the expected outcome
     * of the flow.
     *
     * @param curVersion Existing app version
     * @param version New app version
     */
    private void handleInstall(int curVersion, int version) {
        Utilities.log(5, "Install - UPGRADE DETECTED ===== curVersion " + curVersion + "====== version" + version);

        // The branch is chosen by the version kept from the server. A move from 505 to 520 applies
        // the home coach upgrade. A move from 515 to 520 skips it, because 515 is not below 510,
        // and marks the swipe coach done because 520 is at least 517. A stored 0 does neither.
        if (curVersion < 510 && version >= 510 && curVersion != 0) {
            applyHomeCoachUpgrade();
        }
        // mark home swipe coach as done
        else if (version >= 517 && curVersion != 0) {
            AppPreferences.putBoolean("KEY_HOME_SWIPE_COACH_DONE", true);
        }

        Utilities.log(5, "Install - UPGRADE Completed");
    }

    private void runDataMigration() {
        // Clears feed entries on every version change, after handleUpgrade, whichever versions are
        // involved.
        FeedDb.getInstance().clearEntries();
    }

    /**
     *  This is for upgrade users only.
     */
    private void applyHomeCoachUpgrade() {
        // Shared by handleUpgrade and handleInstall. It sets home tab index 1 and coach position 0
        // along with the detected and done flags, so running both paths for the same crossing
        // writes identical values.
        Utilities.log(5, "Upgrade detected - Home coach screen updated");
        AppPreferences.putBoolean("KEY_HOME_COACH_UPGRADE_DETECTED", true);
        AppPreferences.putInt("HOME_PAGE_TAB_INDEX", 1);
        AppPreferences.putInt("KEY_HOME_COACH_POSITION", 0);
        AppPreferences.putBoolean("KEY_IS_FIRST_CALL_ROLOSCOPE_DONE", true);
    }

    /**
     * Delete data from features that have been removed / disabled.
     */
    private void cleanupOnReinstall() {
        // Defaults to 0 when no server version is stored, and 0 passes every lastVersionCode > -1
        // check below, so all three cleanups run. A stored 500 runs only the 659 and 681 cleanups,
        // and 700 runs none.
        int lastVersionCode = AppPreferences.getInt("lastVersionCodeFromServer", 0);
        // only when onboarding mode is fresh
        if (AppPreferences.getInt("ONBOARDING_MODE", 1) == 1) {
            // validate last version code - app has been used in the past or not.
            if (lastVersionCode > -1 && lastVersionCode < 301) {
                // Begin cleanup - e.g. contacts from phone book sync
                Utilities.log(5, "Performing phone book contacts cleanup... " + lastVersionCode);
                ContactStore.getInstance().deleteNetworkContacts(1001);
            }
            if (lastVersionCode > -1 && lastVersionCode < 659) {
                AppPreferences.putBoolean("KEY_WHATSAPP_CLEANUP_PENDING", true);
                Utilities.log(5, "UPG: Reinstall - Remove flag set to clear whatsapp entries");
            }
            if (lastVersionCode > -1 && lastVersionCode < 681) {
                Utilities.log(5, "Upgrade: Mark Amazon dial in fix needed.");
                AppPreferences.putBoolean("KEY_AMAZON_DIAL_IN_FIX_REQD", true);
            }
        }
    }

    /**
     * Application upgrade check.
     */
    public void checkAppUpgrade() {
        int versionCode;
        try {
            // Looks up the app's own package. If this throws NameNotFoundException, the stack
            // trace is printed and neither the upgrade steps nor the version write happen.
            versionCode = ApplicationNekt.getAppContext()
                    .getPackageManager()
                    .getPackageInfo(ApplicationNekt.getAppContext().getPackageName(), 0)
                    .versionCode;
            int existingVersionCode = AppPreferences.getAppVersion();

            // handle application upgrade scenarios.
            if (existingVersionCode != versionCode) {
                handleUpgrade(existingVersionCode, versionCode);
                runDataMigration();
            }
            // Written only after the upgrade steps finish. If a step throws an unchecked
            // exception, the version is not saved and the gates are evaluated again on the next
            // call; when the versions were equal, this rewrites the same value.
            AppPreferences.setAppVersion(versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Detect application upgrade , check for sign in flow. If upgrade detected handle accordingly.
     */
    public void checkUpgradeOnSignIn() {
        int newVersion;
        try {
            newVersion = ApplicationNekt.getAppContext().getPackageManager()
                    .getPackageInfo(ApplicationNekt.getAppContext().getPackageName(), 0).versionCode;
            // Compared with the server version rather than the stored app version, so
            // handleInstall runs whenever the two differ, even if checkAppUpgrade has already
            // recorded this version.
            int existingServerVersion = AppPreferences.getInt("lastVersionCodeFromServer");
            if (existingServerVersion != newVersion) {
                Utilities.log(5, "Upgrade detected while get User Data. Signin flow.");
                handleInstall(existingServerVersion, newVersion);
            }
            // Writes the app version but leaves lastVersionCodeFromServer unchanged, so this
            // method's own comparison is not affected by the write.
            AppPreferences.setAppVersion(newVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
