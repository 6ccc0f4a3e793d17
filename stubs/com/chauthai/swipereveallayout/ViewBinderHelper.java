/* Stand-in for com.chauthai.swipereveallayout (swipe-reveal-layout; not served by the registry here): the members Rolo calls. */
package com.chauthai.swipereveallayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Keeps each row's open/closed state by id while a RecyclerView recycles its layouts. */
public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<SwipeRevealLayout, String> boundIds = new HashMap<>();
    private final Set<String> lockedIds = new HashSet<>();
    private boolean openOnlyOne;

    /** With true, opening one row closes the other bound rows. */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /** Stops the rows with these ids from being dragged. */
    public void lockSwipe(String... ids) {
        setLock(true, ids);
    }

    public void unlockSwipe(String... ids) {
        setLock(false, ids);
    }

    private void setLock(boolean lock, String... ids) {
        for (String id : ids) {
            if (lock) {
                lockedIds.add(id);
            } else {
                lockedIds.remove(id);
            }
        }
        for (Map.Entry<SwipeRevealLayout, String> e : boundIds.entrySet()) {
            if (Arrays.asList(ids).contains(e.getValue())) {
                e.getKey().setLockDrag(lock);
            }
        }
    }

    public void bind(final SwipeRevealLayout layout, final String id) {
        String previous = boundIds.put(layout, id);
        if (previous != null && !previous.equals(id)) {
            openStates.put(previous, layout.isOpened());
        }
        if (Boolean.TRUE.equals(openStates.get(id))) {
            layout.open(false);
        } else {
            layout.close(false);
        }
        layout.setLockDrag(lockedIds.contains(id));
        layout.setStateListener(new SwipeRevealLayout.StateListener() {
            @Override
            public void onOpened(SwipeRevealLayout opened) {
                openStates.put(id, true);
                if (openOnlyOne) {
                    for (Map.Entry<SwipeRevealLayout, String> e : boundIds.entrySet()) {
                        if (e.getKey() != opened) {
                            openStates.put(e.getValue(), false);
                            e.getKey().close(true);
                        }
                    }
                }
            }

            @Override
            public void onClosed(SwipeRevealLayout closed) {
                openStates.put(id, false);
            }
        });
    }

    /** Closes every bound row, forgetting which were open; lockDrag stops them being dragged. */
    public void closeAll(boolean lockDrag) {
        openStates.clear();
        for (SwipeRevealLayout layout : boundIds.keySet()) {
            layout.close(false);
            layout.setLockDrag(lockDrag);
        }
    }

    /** Forgets all rows and their states. */
    public void clear() {
        openStates.clear();
        boundIds.clear();
        lockedIds.clear();
    }
}
