/* Stand-in for com.chauthai.swipereveallayout (swipe-reveal-layout; not served by the registry here): the members Rolo calls. */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A row whose main view (last child) slides sideways to reveal the view behind it (first child).
 * Dragging the main view left opens it; open() and close() do the same from code.
 */
public class SwipeRevealLayout extends ViewGroup {

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SAME_LEVEL = 1;

    /** Told when the row opens, closes or slides. */
    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }

    /** Told when the row ends up open or closed (ViewBinderHelper keeps the states with it). */
    interface StateListener {
        void onOpened(SwipeRevealLayout view);

        void onClosed(SwipeRevealLayout view);
    }

    private SwipeListener swipeListener;
    private StateListener stateListener;
    private boolean lockDrag;
    private int mode = MODE_NORMAL;
    private int offset;
    private boolean opened;
    private float downX;
    private boolean dragging;
    private final int touchSlop;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public void setMode(int mode) {
        this.mode = mode;
        requestLayout();
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return !opened;
    }

    public void open(boolean animation) {
        moveTo(-revealWidth());
    }

    public void close(boolean animation) {
        moveTo(0);
    }

    private int revealWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getMeasuredWidth();
    }

    private void moveTo(int newOffset) {
        opened = newOffset != 0;
        int before = offset;
        offset = Math.max(-revealWidth(), Math.min(0, newOffset));
        requestLayout();
        if (before == offset) {
            return;
        }
        int width = revealWidth();
        if (swipeListener != null) {
            swipeListener.onSlide(this, width == 0 ? 0f : -offset / (float) width);
        }
        if (offset == 0) {
            if (swipeListener != null) {
                swipeListener.onClosed(this);
            }
            if (stateListener != null) {
                stateListener.onClosed(this);
            }
        } else if (offset == -width) {
            if (swipeListener != null) {
                swipeListener.onOpened(this);
            }
            if (stateListener != null) {
                stateListener.onOpened(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            w = Math.max(w, child.getMeasuredWidth());
            h = Math.max(h, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (!dragging) {
            offset = opened ? -revealWidth() : 0;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean main = i == getChildCount() - 1;
            int cw = child.getMeasuredWidth();
            int left;
            if (main) {
                left = offset;
            } else if (mode == MODE_SAME_LEVEL) {
                left = width + offset;
            } else {
                left = width - cw;
            }
            child.layout(left, 0, left + cw, Math.max(height, child.getMeasuredHeight()));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (lockDrag) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging = Math.abs(ev.getX() - downX) > touchSlop;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lockDrag) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                int base = isOpened() ? -revealWidth() : 0;
                int target = base + (int) (ev.getX() - downX);
                offset = Math.max(-revealWidth(), Math.min(0, target));
                requestLayout();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // settle to the nearer end, telling the listener
                int end = offset < -revealWidth() / 2 ? -revealWidth() : 0;
                dragging = false;
                moveTo(end);
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
