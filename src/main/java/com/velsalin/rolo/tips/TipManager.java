/*
 * Decides which tip card the call log screen shows and when, keeping all of its state in
 * AppPreferences. onEvent reacts to app events by stamping per-tip close times and storing the
 * next tip code, chosen by pickTip, under the call log screen's key. getTipFor reads that code
 * back and suppresses it for premium users (except the pro tip) or within a day of the last tip
 * close. Close times are shared across screens, while stored tip codes and last-close times are
 * per screen. migrateIfNeeded runs a one-time carry-over, and the separate "tips later" stamps
 * fall due after a week.
 */
package com.velsalin.rolo.tips;

import com.velsalin.rolo.model.TipCard;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;

import java.util.concurrent.TimeUnit;

public class TipManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares one instance.
     */
    private static TipManager instance = new TipManager();

    /**
     * 86,400,000 ms; wasTipShownRecently hides tips for this long after the call log's last tip
     * close.
     */
    private static final long ONE_DAY_MILLIS=TimeUnit.DAYS.toMillis(1);
    private static final long TEN_SECONDS_MILLIS =TimeUnit.SECONDS.toMillis(10);

    private TipManager() {}

    public static TipManager getInstance() {
        return instance;
    }



    //------------------------------------------------------------------------------------------------------------------

    //a tip stays open until a close time has been recorded for it
    private boolean isTipOpen(int screen, final int forTip) {
        boolean tipClosed = hasClosedTime(screen, forTip);
        return !tipClosed;
    }

    /**
     * Overwrites any earlier stamp; tip codes outside 1–5 have no key and are ignored.
     */
    private void markTipClosed(final int screen, final int tip) {
        final String closedTimeKey = closedTimeKey(screen, tip);
        if(closedTimeKey==null) return;

        AppPreferences.putLong(closedTimeKey, System.currentTimeMillis());
    }

    private boolean hasClosedTime(final int screen, int tip) {
        // Defaults to true, so a tip code without a close key is never reported as open.
        final boolean[] rv = {true};
        String closedTimeKey = closedTimeKey(screen, tip);
        if(closedTimeKey != null) {
            long ctime = AppPreferences.getLong2(closedTimeKey);
            // Only the presence of a positive stamp matters here, not its age.
            rv[0] = (ctime > 0);
        }
        return rv[0];
    }
    /**
     * Returns null for tip codes outside 1–5, which callers treat as having no key.
     */
    private String closedTimeKey(int screen, int tip) {
        String closedTimeKey = null;
        //all screens have a common closedTimeKey for a given tip
        switch (tip) {
            case 1:
                closedTimeKey = "KEY_TM_PROTIP_CLOSED_TIME";
                break;
            case 2:
                closedTimeKey = "KEY_TM_SET_THEMES_CLOSED_TIME";
                break;
            case 3:
                closedTimeKey = "KEY_TM_SET_BKUP_CLOSED_TIME";
                break;
            case 4:
                closedTimeKey = "KEY_TM_INV_MORE_CLOSED_TIME";
                break;
            case 5:
                closedTimeKey = "KEY_TM_BLOCK_AD_CLOSED_TIME";
                break;
        }
        return closedTimeKey;
    }

    private boolean isUpgradedToV2() {
        return AppPreferences.getBoolean2("KEY_TM_UPGRADED_TO_V2", false);
    }


    //calculates next tip for the call log screen
    //returns 0 if no tip is left, -1 for any other screen
    private int pickTip(final int screen) {
        int nextTip = 0;
        if(screen != 1) return -1;

        // Priority order: the pro tip first; without free premium only the block-ad tip follows,
        // with it themes, then backup, then invite-more. Example: free premium with tips 1, 2 and
        // 3 closed and 4 open returns 4.
        boolean canShowMoreTip = isTipOpen(screen, 1);
        if(canShowMoreTip) return 1;

        ReferralManager rm = ReferralManager.getInstance();
        if(!rm.hasFreePremium()) {
            boolean canShowBlockAd = isTipOpen(screen, 5);
            if(canShowBlockAd) {
                return 5;
            }
            return nextTip;
        }

        boolean canShowThemes = isTipOpen(screen, 2);
        if(canShowThemes) return 2;

        boolean canShowBackup = isTipOpen(screen, 3);
        if(canShowBackup) return 3;

        boolean canShowInviteMore = isTipOpen(screen, 4);
        // The OR short-circuits, so the freemium counter is read and bumped only once invite-more
        // is closed; 4 is then returned again only when the counter was 1 before the call.
        if(canShowInviteMore || checkFreemiumEvent()) return 4;

        return nextTip;
    }

    //updating to latest TipV2 preferences
    private void migrateToV2() {
        AppPreferences.putBoolean("KEY_TM_UPGRADED_TO_V2", true);
        logTip("migrateToV2: done");
    }

    private  void storeTipCount(int screen, int tipCount) {
        // Writes the code that getTipFor reads for this screen; 0 means no tip, and screens
        // without a key are ignored.
        String key = screenKey(screen);
        if(key == null) return;
        AppPreferences.putInt(key, tipCount);
    }

    private boolean checkFreemiumEvent() {
        // Each call bumps the counter after reading it, so successive calls starting from 0 return
        // false, true, false and so on.
        int ctr = AppPreferences.getInt2("KEY_TM_FREEMIUM_EVENT_CTR");
        boolean isEvent = (1 == ctr );
        incrementFreemiumEventCounter();
        return isEvent;
    }


    /**
     * These are the close events that toEventCode gives for tips 1–5; onEvent stamps the last tip
     * close time only for them.
     */
    private boolean isTrackedEvent(int event) {
        switch (event) {
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
                 return true;
        }
        return false;
    }

    private void incrementFreemiumEventCounter(){

        // A missing counter starts at 0, so the first increment stores 1.
        int ctr = AppPreferences.getInt3("KEY_TM_FREEMIUM_EVENT_CTR", 0);
        ctr++;
        AppPreferences.putInt("KEY_TM_FREEMIUM_EVENT_CTR", ctr);
    }



    //records the time a tip was last closed on the given screen
    private void recordTipClose(final int screen) {
        // Per-screen stamp that wasTipShownRecently compares against ONE_DAY_MILLIS.
        String lastEventCloseKey = lastTipCloseKey(screen);
        if(lastEventCloseKey==null) return;

        AppPreferences.putLong(lastEventCloseKey, System.currentTimeMillis());
    }

    private int bumpCounter() {
        // Read-increment-write, returning the new value: 4 stored becomes 5 stored and returned.
        int numClicks = getCounter();
        ++numClicks;
        setCounter(numClicks);
        return numClicks;
    }


    private  Long getLastTipCloseTime(int screen) {
        String lastTipCloseKey = lastTipCloseKey(screen);
        // -1 when the screen has no key; otherwise whatever getLong2 returns for the stored stamp.
        Long lastTipCloseTime = (lastTipCloseKey!=null) ?
                AppPreferences.getLong2(lastTipCloseKey) : -1L;
        return lastTipCloseTime;
    }

    /**
     * Preference key for the call log view count that event 11 bumps.
     */
    String counterKey = "KEY_TM_CALLLOG_VIEWED_CNT";
    private int getCounter() {
        return AppPreferences.getInt3(counterKey, 0);
    }

    private String lastTipCloseKey(final int screen) {
        String screenKey = screenKey(screen);
        // Screen 1 gives KEY_TM_CALLOG_LAST_TIP_CLOSE_TIME; screens without a key give null.
        return screenKey!=null?(screenKey + "_LAST_TIP_CLOSE_TIME"):null;
    }

    private void setCounter(int i) {
        AppPreferences.putInt(counterKey, i);
    }

    /**
     * Maps screens 0–3 to their key, which holds that screen's stored tip code and is the prefix
     * for its last-close key.
     */
    private String screenKey(int screen) {
        switch (screen) {
            case 0:
                return "KEY_TM_HOME";
            case 1:
                return "KEY_TM_CALLOG";
            case 3:
                return "KEY_TM_CONTACTS";
            case 2:
                return "KEY_TM_MSGLOG";
        }
        return null;
    }
    /**
     * Maps each tip to the event that closes it, e.g. tip 2 gives 12 ("User Closed Themes Tip");
     * other codes give -1.
     */
    private int toEventCode(int tipCode) {
        switch (tipCode) {
            case 1: return 15;
            case 2: return 12;
            case 3: return 13;
            case 4: return 14;
            case 5: return 17;
        }
        return -1;
    }


    private String eventName(int evtCode) {
        // Indexed by event code, so the order must match the codes onEvent handles; index 16 is
        // "User Signed In".
        final String arr[] = {"Unknown Event", "User Onboarded Without Ref Code"
                , "User Onboarded With Ref Code"
                , "User Applied Ref Code"
                , "User Viewed Themes Screen"
                , "User Viewed Invite Screen"
                , "User Clicked Invite"
                , "User Purchased Premium"
                , "User Earned Ref Benefits"
                , "User Viewed Bkup Settings"

                , "User Premium Expired"
                , "User Viewed CallLog Screen"
                , "User Closed Themes Tip"
                , "User Closed Bkup Settings Tip"
                , "User Closed Invite More Tip"

                , "User Closed Pro Tip"
                , "User Signed In"
                , "User Closed Block Ad"
        };
        String eventName = arr[0];
        // 0, negatives and codes of 18 or more fall back to "Unknown Event".
        if(evtCode > 0 && evtCode < arr.length) {
            eventName = arr[evtCode];
        }
        return eventName;
    }



    public void markTipsLater(final int tipCode) {
        long tookTime = System.currentTimeMillis();
        AppPreferences.putLong("KEY_TIPS_LATER_" + tipCode, tookTime);
    }
    public void updateStatus(String viewedKey, int numViews) {
        Utilities.log(5, "Updating "+viewedKey+" status to "+numViews);
        AppPreferences.putInt(viewedKey, numViews);
    }
    public boolean isLimitReached(String viewedKey) {
        // A key never written defaults to 20 and so counts as reached; only exactly 20 returns
        // true, so 19 or 21 give false.
        int numViews = AppPreferences.getInt3(viewedKey, 20);
        if (numViews == 20) {
            return true;
        } else {
            return false;
        }
    }


    //align AppPreference with latest Tips migration
    public void migrateIfNeeded() {
        boolean migrated = isUpgradedToV2();
        if(migrated) return;

        // A home coach finished before this migration carries over as a closed pro tip.
        boolean coachEnd = AppPreferences.getBoolean3("KEY_HOME_COACH_DONE");
        if(coachEnd) {
            markTipClosed(1, 1);
        }

        migrateToV2();
    }

    public void logTip(String s) {
        Utilities.log(5, "---> (TipsMgr) <---: " + s);
    }

    public boolean isTipsLaterDue(int coachCode) {
        boolean isDue;
        String tlKey = "KEY_TIPS_LATER_" + coachCode;
        Long l = AppPreferences.getLong2(tlKey);
        long currTimeMillis = System.currentTimeMillis();
        // Due when the stored value is -1 or older than a week; 7*24*60*60*1000 is 604,800,000,
        // which fits in an int. Example: deferred 8 days ago gives true.
        isDue = (l==-1)
                || (currTimeMillis - l.longValue()) > 7*24*60*60*1000;
        return isDue;
    }

    //updates the tip stored for the call log screen in reaction to the given event
    public void onEvent(int event) {
        logTip(eventName(event));

        // Handled before the premium check, so it applies to every user: once the pro tip is
        // closed, the call log tip is cleared to 0.
        if(event == 7) {
            if(hasClosedTime(1, 1)) {
                storeTipCount(1, 0);
            }
            return;
        }

        boolean isPremium = PremiumStatus.getInstance().isPremium();
        // Premium users skip the switch and the close stamp below; for them only closing the pro
        // tip changes the stored tip.
        if(isPremium) {
            if(event==15) {
                markTipClosed(1, 1);
                storeTipCount(1, 0);
            }
            return;
        }
        switch (event) {
            case 1:
                storeTipCount(1 , 1);
                break;

            case 2:
            case 3:
            case 8:
                    // Also bumps the counter that pickTip's invite-more check reads, and closes
                    // the block-ad tip only if it is still open, which keeps its first close time.
                    incrementFreemiumEventCounter();
                    boolean hasClosedTime = hasClosedTime(1, 5);
                    if(!hasClosedTime) {
                        markTipClosed(1, 5);
                    }
                storeTipCount(1, pickTip(1));
                break;

            case 4:
            case 12:
                 markTipClosed(1, 2);
                 storeTipCount(1, pickTip(1));
                 break;

            case 17:
                // Stores one pick, then falls through to close invite-more and store a second
                // pick, which is the one kept; each pickTip call may bump the freemium counter.
                markTipClosed(1, 5);
                storeTipCount(1, pickTip(1));
                //falls through
            case 5:
            case 6:
            case 14:
                markTipClosed(1, 4);
                storeTipCount(1, pickTip(1));
                 break;

            case 9:
            case 13:
                markTipClosed(1, 3);
                storeTipCount(1, pickTip(1));
                 break;

            case 10:
                // Like event 7, this clears the tip only once the pro tip is closed; otherwise the
                // stored tip is left as it is.
                if(hasClosedTime(1, 1)) {
                    storeTipCount(1, 0);
                }
                break;

            case 11:
                bumpCounter();
                break;

            case 15:
                markTipClosed(1, 1);
                storeTipCount(1, pickTip(1));
                break;

             default: break;
        }
        //tip-close events record the close time for the call log screen
        if(isTrackedEvent(event))
            recordTipClose(1);
    }



    //check if tip was closed in last 24 hours
    public boolean wasTipShownRecently() {
        // Always reads the call log screen's stamp, whatever screen getTipFor was asked about.
        // Example: a close 23 hours ago gives a diff under 86,400,000, so this returns true.
        Long lastTipCloseTime = getLastTipCloseTime(1);
        long currTimeMillis = System.currentTimeMillis();
        long diff = (currTimeMillis - lastTipCloseTime);
        return (diff < ONE_DAY_MILLIS);
    }

    //returns the tip card to show on the given screen, or null if none is due
    public TipCard getTipFor(final int screen) {
        TipCard tipcard = null;
        String screenKey = screenKey(screen);
        if(screenKey == null) return tipcard;

        // Unset keys default to tip 1, so a screen with no stored code offers the pro tip.
        int tipCode = AppPreferences.getInt3(screenKey, 1);

        // 0 means pickTip found no tip left.
        if(tipCode <= 0) {
            return tipcard;
            }
        if (PremiumStatus.getInstance().isPremium()) {
            if (tipCode != 1) {
                return tipcard;
            }
        }
        boolean recentlyShown = wasTipShownRecently();
        if(recentlyShown) {
            return tipcard;
        }

        // Pairs the tip code with its close event from toEventCode, e.g. tip 3 with event 13.
        tipcard = new TipCard(60, tipCode, toEventCode(tipCode));
        return tipcard;
    }



}
