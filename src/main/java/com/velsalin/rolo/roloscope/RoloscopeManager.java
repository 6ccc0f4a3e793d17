package com.velsalin.rolo.roloscope;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.NotificationUtils;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Roloscope, the caller overlay: keeps the callers of the recent calls as bubbles (newest first),
 * shows the floating bubble on screen (or a notification while the phone is locked), opens the
 * overlay on a tap, and clears everything when the bubble is thrown away or a while after the last
 * call ended.
 */
public class RoloscopeManager {

    /** No bubbles. */
    public static final int STATE_IDLE = 0;
    /** The floating bubble is on screen. */
    public static final int STATE_BUBBLE = 1;
    /** The overlay is open. */
    public static final int STATE_OVERLAY = 2;

    /** Event: the bubbles were thrown away (trash). */
    private static final int EVENT_DISMISSED = 4;
    /** Event: the overlay was closed, the bubble goes back on screen. */
    private static final int EVENT_COLLAPSED = 5;

    private static final int NOTIFICATION_ID = 191;
    /** How long the bubble stays after the last call ended. */
    private static final long BUBBLE_TIMEOUT = 10 * 60 * 1000;

    private static final RoloscopeManager instance = new RoloscopeManager();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    private final ArrayList<RoloBubble> bubbles = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BubbleWindow bubbleWindow;
    private RoloscopeListener overlayListener;
    private String selectedNumber;
    private int state = STATE_IDLE;
    private int event;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Utilities.log(5, "Roloscope bubble timed out.");
            setEvent(EVENT_DISMISSED);
            dispatchAction();
        }
    };

    public static RoloscopeManager getInstance() {
        return instance;
    }

    /** A call with this caller began: the caller becomes the first bubble and is shown. */
    public void addCallData(RoloBubble bubble) {
        ContactItem contact = ContactCache.getInstance().getContactByNumber(bubble.getNormalizedNumber());
        if (contact != null) {
            bubble.setDisplayName(contact.getTitle());
            bubble.setPhotoUri(contact.getKey());
        }
        bubble.setTimestamp(System.currentTimeMillis());

        writeLock.lock();
        try {
            bubbles.remove(bubble);
            bubbles.add(0, bubble);
        } finally {
            writeLock.unlock();
        }
        cancelTimer();

        if (state == STATE_OVERLAY && overlayListener != null) {
            overlayListener.onShow();
        } else {
            state = STATE_BUBBLE;
            getBubbleWindow().showBubble();
        }
    }

    /** The call ended: the bubble stays for a while, then goes away by itself. */
    public void onCallEnded() {
        cancelTimer();
        if (getBubbleCount() > 0) {
            handler.postDelayed(timeout, BUBBLE_TIMEOUT);
        }
    }

    public void cancelTimer() {
        handler.removeCallbacks(timeout);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public int getEvent() {
        return event;
    }

    /** Acts on the last event: thrown away clears all bubbles, a closed overlay puts the bubble back. */
    public void dispatchAction() {
        switch (event) {
            case EVENT_DISMISSED:
                cancelTimer();
                dismissBubbles();
                cancelNotification();
                writeLock.lock();
                try {
                    bubbles.clear();
                } finally {
                    writeLock.unlock();
                }
                selectedNumber = null;
                state = STATE_IDLE;
                break;
            case EVENT_COLLAPSED:
                if (getBubbleCount() > 0) {
                    state = STATE_BUBBLE;
                    getBubbleWindow().collapseToRo();
                }
                break;
        }
        event = 0;
    }

    /** Takes the bubble off the screen; the callers are kept. */
    public void dismissBubbles() {
        if (bubbleWindow != null) {
            bubbleWindow.removeBubble();
        }
    }

    public void hideBubble() {
        dismissBubbles();
    }

    /** The screen went off: the callers stay reachable from a notification. */
    public void onLockScreen() {
        if (state == STATE_BUBBLE && getBubbleCount() > 0) {
            showNotification();
        }
    }

    /** The screen came on: the bubble comes back (a locked phone keeps the notification). */
    public void redrawBubbleIfEligible() {
        if (state == STATE_BUBBLE && getBubbleCount() > 0) {
            getBubbleWindow().showBubble();
        }
    }

    /** The phone was unlocked. */
    public void onScreenResumed() {
        redrawBubbleIfEligible();
    }

    public void showNotification() {
        RoloBubble first = getFirstBubble();
        if (first == null) {
            return;
        }
        Context context = ApplicationNekt.getAppContext();
        Intent intent = new Intent(context, RoloscopeOverlay.class);
        intent.putExtra("origin_notification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String name = first.getDisplayName() != null ? first.getDisplayName() : first.getRawNumber();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getChannelId(NOTIFICATION_ID))
                .setSmallIcon(R.drawable.notification_logo)
                .setColor(ContextCompat.getColor(context, R.color.colorSecondaryDark))
                .setContentTitle(context.getString(R.string.roloscope))
                .setContentText(name)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    public void cancelNotification() {
        NotificationManager manager = (NotificationManager) ApplicationNekt.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    public void setOverlayListener(RoloscopeListener listener) {
        this.overlayListener = listener;
    }

    public void setSelectedNumber(String number) {
        this.selectedNumber = number;
    }

    public String getSelectedNumber() {
        return selectedNumber;
    }

    public RoloBubble getSelectedBubble() {
        return findBubble(selectedNumber);
    }

    public RoloBubble findBubble(String normalizedNumber) {
        if (normalizedNumber == null) {
            return null;
        }
        readLock.lock();
        try {
            for (RoloBubble bubble : bubbles) {
                if (normalizedNumber.equals(bubble.getNormalizedNumber())) {
                    return bubble;
                }
            }
            return null;
        } finally {
            readLock.unlock();
        }
    }

    public RoloBubble getFirstBubble() {
        readLock.lock();
        try {
            return bubbles.isEmpty() ? null : bubbles.get(0);
        } finally {
            readLock.unlock();
        }
    }

    public int getBubbleCount() {
        readLock.lock();
        try {
            return bubbles.size();
        } finally {
            readLock.unlock();
        }
    }

    /** The bubbles, newest first; read them under readLock. */
    public ArrayList<RoloBubble> getBubbles() {
        return bubbles;
    }

    /** The bubbles that don't fit in the overlay's top row of three. */
    public ArrayList<RoloBubble> getOverflowBubbles() {
        readLock.lock();
        try {
            return bubbles.size() > 3 ? new ArrayList<>(bubbles.subList(3, bubbles.size())) : new ArrayList<RoloBubble>();
        } finally {
            readLock.unlock();
        }
    }

    /** Moves the selected caller to the front of the bubbles. */
    public void bringSelectedToFront() {
        RoloBubble selected = getSelectedBubble();
        if (selected == null) {
            return;
        }
        writeLock.lock();
        try {
            bubbles.remove(selected);
            bubbles.add(0, selected);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The top row of the overlay makes room for a caller: returns the number of the bubble that
     * leaves the row, the one at position rowEnd of the list once the first newCount bubbles
     * (just added in front) are counted in.
     */
    public String rotateOldestBubble(boolean overflowVisible, int newCount, int rowEnd) {
        readLock.lock();
        try {
            int index = Math.min(rowEnd, bubbles.size() - 1);
            if (index < newCount) {
                return null;
            }
            return bubbles.get(index).getNormalizedNumber();
        } finally {
            readLock.unlock();
        }
    }

    /** Where the first bubble sits in the overlay's top row, from the left edge. */
    public int getBubbleOffsetX() {
        return (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.ro_bubble_margin);
    }

    private BubbleWindow getBubbleWindow() {
        if (bubbleWindow == null) {
            bubbleWindow = new BubbleWindow();
        }
        return bubbleWindow;
    }
}
