/*
 * Keeps an in-memory block list, loaded from the stored blocked_list rows, and uses it to decide
 * whether incoming calls, SMS, contacts and section lists are blocked. Adding numbers writes rows
 * through BlockedLogStore and then calls enableBlockList, which switches the feature on, resets
 * the sync and viewed timestamps and rebuilds the lookup collections through reloadBlockList.
 * checkIncomingCall looks the number up and can end the ringing call by reflection. It can also
 * start a thread that waits three seconds and then posts a summary notification of new blocked
 * calls and SMS. Every check returns false while the enabled preference is off, and the call and
 * section checks also return false while paused.
 */
package com.velsalin.rolo.blocking;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.MediaItem;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.sync.ContactSyncer;
import com.velsalin.rolo.ui.activities.ActivityBlockedLogs;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.util.Utilities;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BlockManager {

    /**
     * Eagerly created single instance shared by every caller, including BlockedLogStore, which
     * calls back into it.
     */
    private static BlockManager instance = new BlockManager();

    /**
     * Normalized number to entry; filled only by reloadBlockList, so it stays empty until that
     * runs, and lookups must pass numbers through normalizeNumber to match its keys.
     */
    private HashMap<String, BlockedEntry> blockedNumbers = new HashMap<>();
    /**
     * Keys of cached contacts whose number is blocked, collected during reloadBlockList and read
     * only by isBlockedContact.
     */
    private HashSet<String> blockedKeys = new HashSet<>();

    /**
     * Held only in memory, so each new instance starts unpaused; it affects checkIncomingCall and
     * containsBlockedNumber but not the other checks.
     */
    private boolean paused = false;

    /**
     * Builds the notification's tap target: a back stack of HomeActivityNew's parents,
     * HomeActivityNew, then ActivityBlockedLogs with the from_notification extra.
     * FLAG_UPDATE_CURRENT with request code 166 makes repeat calls return the same PendingIntent
     * with refreshed extras rather than a new one.
     */
    private PendingIntent buildBlockedLogsIntent(Context context) {
        Intent resultIntent = new Intent(context, ActivityBlockedLogs.class);
        resultIntent.putExtra("from_notification", true);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        final Intent back = new Intent(ApplicationNekt.getAppContext(), HomeActivityNew.class);
        stackBuilder.addNextIntent(back);
        stackBuilder.addParentStack(HomeActivityNew.class);
        stackBuilder.addNextIntent(resultIntent);
        return stackBuilder.getPendingIntent(166, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static BlockManager getInstance() {
        return instance;
    }

    /**
     * Shows the item's name as the title, its path as the text and its timestamp as the time. Id
     * 166 is reused on every post, so each new summary replaces the previous one, and
     * cancelBlockedNotification removes it by the same id.
     */
    private void showBlockedNotification(MediaItem item) {
        Context context = ApplicationNekt.getAppContext();

        int color = ContextCompat.getColor(context, R.color.colorSecondaryDark);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(166))
                .setSmallIcon(R.drawable.notification_logo)
                .setColor(color)
                .setContentTitle((CharSequence) item.getName())
                .setContentText((CharSequence) item.getPath())
                .setAutoCancel(false)
                .setWhen(item.getTimestamp())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_CALL);
        int apiVer = Build.VERSION.SDK_INT;
        if (apiVer >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            notificationBuilder.setShowWhen(true);
        }

        // On KitKat the existing PendingIntent is cancelled, so the call on the next statement
        // creates a fresh one; on other versions the existing one is reused with updated extras. A
        // failure here is only printed and the notification still goes out.
        try {
            if (apiVer == Build.VERSION_CODES.KITKAT) {
                buildBlockedLogsIntent(context).cancel();
            }
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }

        notificationBuilder.setContentIntent(buildBlockedLogsIntent(context));

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.notify(166, notificationBuilder.build());
        }
    }

    /**
     * Joins the current time in milliseconds and the number's hash code with an underscore, e.g.
     * time 1000 and hash 48690 give "1000_48690"; the same number added twice in one millisecond
     * gets the same key.
     */
    private String createUniqueKey(String number) {
        return System.currentTimeMillis() + "_" + number.hashCode();
    }

    // Ends the ringing call through the hidden ITelephony interface
    private void endIncomingCall() {
        TelephonyManager telephonyService = (TelephonyManager) ApplicationNekt.getAppContext().getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            try {
                // Finds the declared getITelephony method on the service's runtime class, opens
                // it, then calls endCall on the returned object. Any failure, such as a missing
                // method, lands in the catch, which tracks block_call_failed and logs; a null
                // TelephonyManager does nothing and tracks nothing.
                Class c = Class.forName(telephonyService.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object telephonyStub = m.invoke(telephonyService);
                telephonyStub.getClass().getMethod("endCall").invoke(telephonyStub);
                AnalyticsTracker.getInstance().trackEvent("block_call");
            } catch (Exception error) {
                AnalyticsTracker.getInstance().trackEvent("block_call_failed");
                error.printStackTrace();
                Utilities.log(Log.WARN, "---> Call blocking error - " + error.getLocalizedMessage());
            }
        }
    }

    /**
     * The notification is built on a new thread after a 3000 ms sleep, so the caller returns at
     * once; an interrupt during the sleep skips the notification entirely.
     */
    private void schedulePostCallUpdate() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    buildBlockedNotification();
                } catch (InterruptedException ex) {
                    Utilities.log(Log.WARN, "Exception in postCallEndEventToUI: " + ex.getLocalizedMessage());
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Gathers new blocked calls from ContactSyncer, plus blocked SMS from ContactSyncer and from
     * the logs database since the blocked-logs screen was last viewed. The text is chosen in
     * order: both kinds present gives both counts; one call gives its number; several calls give a
     * count; then the same for SMS. E.g. 2 calls and 0 SMS picks the call_more text with 2. With
     * nothing found the path stays unset and the notification shows only its title.
     */
    private void buildBlockedNotification() {
        Context context = ApplicationNekt.getAppContext();

        ArrayList<ProfileItem> callLogs = ContactSyncer.getInstance().getNewBlockedCallLogs();
        ArrayList<MessageRecord> pendingMessages = ContactSyncer.getInstance().getBlockedSmsLogs();
        long timestamp = AppPreferences.getLong2("KEY_LAST_VIEWED_TIME_FOR_BLOCKED_LOGS");
        pendingMessages.addAll(BlockedLogStore.getInstance().getBlockedSmsSince(timestamp));
        MediaItem mediaDetails = new MediaItem();
        mediaDetails.setTimestamp(System.currentTimeMillis());
        mediaDetails.setName(context.getString(R.string.notification_blocked_title));

        if (callLogs.size() > 0 && pendingMessages.size() > 0) {
            mediaDetails.setPath(context.getString(R.string.notification_blocked_call_and_sms, callLogs.size(), pendingMessages.size()));
        } else if (callLogs.size() == 1) {
            mediaDetails.setPath(context.getString(R.string.notification_blocked_call_one, callLogs.get(0).getCaption()));
        } else if (callLogs.size() > 0) {
            mediaDetails.setPath(context.getString(R.string.notification_blocked_call_more, callLogs.size()));
        } else if (pendingMessages.size() == 1) {
            mediaDetails.setPath(context.getString(R.string.notification_blocked_sms_one, pendingMessages.get(0).getNormalizedAddress()));
        } else if (pendingMessages.size() > 0) {
            mediaDetails.setPath(context.getString(R.string.notification_blocked_sms_more, pendingMessages.size()));
        }

        showBlockedNotification(mediaDetails);
    }

    /**
     * Only strings that Utilities treats as phone numbers are normalized; anything else, such as a
     * text sender name, is returned unchanged, so it matches keys stored the same way in data1.
     */
    public String normalizeNumber(String number) {
        return Utilities.isPhoneNumber(number) ? Utilities.normalizeNumber(number) : number;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Needs both a map hit on the normalized caption and an owner (call type) that Utilities does
     * not treat as null; the pause flag is not consulted.
     */
    public boolean isBlockedCall(ProfileItem call) {
        boolean blockListEnabled = isBlockListEnabled();
        if (!blockListEnabled)
            return false;

        String number = call.getCaption();
        String normalized = normalizeNumber(number);
        BlockedEntry entry = blockedNumbers.get(normalized);
        return (entry != null && !Utilities.isNull(call.getOwner()));
    }

    /**
     * Matches on the normalized address alone; the pause flag is not consulted.
     */
    public boolean isBlockedSms(MessageRecord message, boolean isSMSEnabled) {
        boolean blockListEnabled = isBlockListEnabled();
        if (!blockListEnabled)
            return false;

        String number = message.getNormalizedAddress();
        String normalized = normalizeNumber(number);
        BlockedEntry entry = blockedNumbers.get(normalized);
        return entry != null;
    }

    /**
     * Saves the digits of the number, the normalized form in data1 (the lookup key read back by
     * reloadBlockList), the label in data2 and type 1. It returns false only for empty input;
     * enableBlockList then reloads, so the number is matched from the next check on.
     */
    public boolean addBlockedNumber(String number, String label) {
        if (Utilities.isEmpty2(number)) {
            Utilities.log(Log.WARN, "BlockMgr --> normalized number is null");
            return false;
        }

        ContentValues cv = new ContentValues();
        String blockUniqueKey = createUniqueKey(number);

        cv.put("blocked_id", blockUniqueKey);
        cv.put("number", Utilities.extractDigits(number));
        cv.put("data1", normalizeNumber(number));
        cv.put("data2", label);
        cv.put("b_type", 1);
        cv.put("created_time", System.currentTimeMillis());
        cv.put("update_time", System.currentTimeMillis());

        BlockedLogStore.getInstance().insertBlockedRow(cv);
        AnalyticsTracker.getInstance().trackEvent("block_add_number");
        enableBlockList();
        return true;
    }

    /**
     * Returns whether the normalized number is blocked, and returns false with no side effects
     * when the list is off or paused. The call is ended only when fromCallEndEvent is true; the
     * delayed notification starts only when the argument and the stored preference, which defaults
     * to true, are both true.
     */
    public boolean checkIncomingCall(String number, boolean fromCallEndEvent, boolean isBlockListNotificationEnabled) {
        if (!isBlockListEnabled()) {
            return false;
        }

        if (isPaused()) {
            return false;
        }

        String normalized = normalizeNumber(number);
        boolean found = blockedNumbers.containsKey(normalized);
        if (found && fromCallEndEvent) {
            // getInstance() returns this same object.
            getInstance().endIncomingCall();
            Utilities.log(Log.WARN, Utilities.maskPhoneNumber(normalized) + "---> Call blocked - This number blocked.");
        }

        if (found && isBlockListNotificationEnabled) {
            boolean isBlocklistNotifierEnabled = AppPreferences.getBoolean2("KEY_IS_BLOCK_LIST_NOTIFICATION_ENABLED", true);
            if (isBlocklistNotifierEnabled) {
                schedulePostCallUpdate();
            }
        }

        return found;
    }

    /**
     * Like addBlockedNumber but stores the string as given in number and writes no label. Empty
     * entries are skipped, the result is always true, and enableBlockList runs even when no row
     * was written.
     */
    public boolean addBlockedNumbers(ArrayList<String> numbers) {
        for (String number : numbers) {
            if (Utilities.isEmpty2(number)) {
                Utilities.log(Log.WARN, "BlockMgr --> normalized number is null");
                continue;
            }
            ContentValues cv = new ContentValues();
            String blockUniqueKey = createUniqueKey(number);

            cv.put("blocked_id", blockUniqueKey);
            cv.put("number", number);
            cv.put("data1", normalizeNumber(number));
            cv.put("b_type", 1);
            cv.put("created_time", System.currentTimeMillis());
            cv.put("update_time", System.currentTimeMillis());
            BlockedLogStore.getInstance().insertBlockedRow(cv);
        }

        AnalyticsTracker.getInstance().trackEvent("block_add_number");
        enableBlockList();
        return true;
    }

    /**
     * Returns the live map; a later reloadBlockList assigns a new map, so a reference held from
     * before no longer sees changes.
     */
    public HashMap<String, BlockedEntry> getBlockedNumbers() {
        return blockedNumbers;
    }

    /**
     * Checks the contact key against keys gathered in reloadBlockList; the pause flag is not
     * consulted.
     */
    public boolean isBlockedContact(String cuid) {
        boolean blockListEnabled = isBlockListEnabled();
        if (!blockListEnabled)
            return false;

        return blockedKeys.contains(cuid);
    }

    /**
     * Expands each contact id into the identifiers of its sections and blocks them all through
     * addBlockedNumbers; empty ids and contacts with no details or no sections add nothing.
     */
    public boolean addBlockedCtcIds(ArrayList<String> ctcIds) {
        ArrayList<String> allNumbers = new ArrayList<>();
        for (String ctcId : ctcIds) {
            if (Utilities.isEmpty2(ctcId)) {
                Utilities.log(Log.WARN, "BlockMgr --> ctcId is null");
                continue;
            }
            Publication item = ContactStore.getInstance().buildContactDetails(ctcId, "ctcid");
            if (item == null || item.getSections() == null) {
                continue;
            }
            List<Section> sectionList = item.getSections();
            for (Section section : sectionList) {
                String number = section.getIdentifier();
                allNumbers.add(number);
            }
        }
        return addBlockedNumbers(allNumbers);
    }

    /**
     * Defaults to true when the preference was never written.
     */
    public boolean isBlockListEnabled() {
        return AppPreferences.getBoolean2("KEY_IS_BLOCK_LIST_ENABLED", true);
    }

    /**
     * Resolves the contacts' numbers exactly as addBlockedCtcIds does, then passes them to
     * unblockNumbers, which marks matching rows deleted and reloads the list.
     */
    public boolean saveBlockedCtcIds(ArrayList<String> ctcIds) {
        ArrayList<String> allNumbers = new ArrayList<>();
        for (String ctcId : ctcIds) {
            if (Utilities.isEmpty2(ctcId)) {
                Utilities.log(Log.WARN, "BlockMgr --> ctcId is null");
                continue;
            }
            Publication item = ContactStore.getInstance().buildContactDetails(ctcId, "ctcid");
            if (item == null || item.getSections() == null) {
                continue;
            }

            List<Section> sectionList = item.getSections();
            for (Section section : sectionList) {
                String number = section.getIdentifier();
                allNumbers.add(number);
            }
        }
        return BlockedLogStore.getInstance().unblockNumbers(allNumbers);
    }

    public boolean isPaused() {
        return this.paused;
    }


    /**
     * Returns true at the first section whose normalized identifier is blocked; off, paused, null
     * or empty input gives false.
     */
    public boolean containsBlockedNumber(ArrayList<Section> sections) {
        boolean blockListEnabled = isBlockListEnabled();
        if (!blockListEnabled) {
            return false;
        }

        boolean isPaused = isPaused();
        if (isPaused) {
            return false;
        }

        if (sections == null) {
            return false;
        }

        for (Section section : sections) {
            String normalized = normalizeNumber(section.getIdentifier());
            boolean found = blockedNumbers.containsKey(normalized);
            if (found) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resetting the sync time means later syncs only pick up calls and SMS after this moment, and
     * resetting the viewed time restarts the notification's SMS count. updateBlockListStatus runs
     * after the flag is written, so it records the enabled status.
     */
    public void enableBlockList() {
        AppPreferences.putBoolean("KEY_IS_BLOCK_LIST_ENABLED", true);
        AppPreferences.putLong("KEY_LAST_SYNC_TIME_FOR_LOG", System.currentTimeMillis());
        AppPreferences.putLong("KEY_LAST_VIEWED_TIME_FOR_BLOCKED_LOGS", System.currentTimeMillis());

        reloadBlockList();
        BlockedLogStore.getInstance().updateBlockListStatus();
        AnalyticsTracker.getInstance().trackEvent("block_enable");
    }

    /**
     * buildBlockedNotification counts blocked SMS in the logs database only after this time.
     */
    public void markBlockedLogsViewed() {
        AppPreferences.putLong("KEY_LAST_VIEWED_TIME_FOR_BLOCKED_LOGS", System.currentTimeMillis());
    }

    /**
     * Fresh collections are assigned before the enabled check, so when the list is off both stay
     * empty and every lookup misses. A contact key is added only when ContactCache has a contact
     * for the normalized number.
     */
    public void reloadBlockList() {
        blockedNumbers = new HashMap<>();
        blockedKeys = new HashSet<>();
        boolean isBlockListEnabled = isBlockListEnabled();
        if (!isBlockListEnabled) {
            return;
        }
        ArrayList<BlockedEntry> entries = BlockedLogStore.getInstance().getBlockedEntries();
        for (BlockedEntry entry : entries) {
            blockedNumbers.put(entry.getNormalizedNumber(), entry);
            ContactItem item = ContactCache.getInstance().getContactByNumber(entry.getNormalizedNumber());
            if (item != null) {
                blockedKeys.add(item.getKey());
            }
        }
    }

    /**
     * Call sync always runs, SMS sync only when SMS access is allowed. The sync time is advanced
     * only afterwards, so both syncs read the previous value and the next run starts from now.
     */
    public void syncBlockLog() {
        BlockedLogStore.getInstance().syncBlockedCalls();
        if (Utilities.isSmsPermitted()) {
            BlockedLogStore.getInstance().syncBlockedSms();
        }
        AppPreferences.putLong("KEY_LAST_SYNC_TIME_FOR_LOG", System.currentTimeMillis());
    }

    /**
     * Removes the summary posted by showBlockedNotification, which uses the same id 166.
     */
    public void cancelBlockedNotification() {
        NotificationManager mgr = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancel(166);
        }
    }

}
