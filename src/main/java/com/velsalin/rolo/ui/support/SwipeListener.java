package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Follows a finger dragged sideways over a view: reports how far it went (share of the view's
 * width, negative to the left), and on release whether it went far enough to count as a swipe.
 */
public abstract class SwipeListener implements View.OnTouchListener {

    private static final float SWIPE_SHARE = 0.35f;

    private final int touchSlop;
    private float downX;
    private boolean dragging;

    public SwipeListener(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onSwipeProgress(float deltaPercent);

    public abstract void onSwiped();

    public abstract void onSwipeCancelled();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float delta = event.getRawX() - downX;
        float share = view.getWidth() > 0 ? delta / view.getWidth() : 0f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(delta) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    onSwipeProgress(share);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    view.performClick();
                } else if (Math.abs(share) >= SWIPE_SHARE) {
                    onSwiped();
                } else {
                    onSwipeProgress(0f);
                    onSwipeCancelled();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    onSwipeProgress(0f);
                    onSwipeCancelled();
                }
                dragging = false;
                return true;
            default:
                return false;
        }
    }
}
