package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of the history list: HistoryFragment takes it off its RecyclerView when the
 * view goes away.
 */
public class HistoryTouchListener extends RecyclerView.SimpleOnItemTouchListener {

    /** Told which row of the list was tapped. */
    public interface ItemClickCallback {
        void onItemClick(View v, int position);
    }

    private final ItemClickCallback callback;
    private final GestureDetector gestureDetector;

    public HistoryTouchListener(Context context, ItemClickCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        if (child != null && callback != null && gestureDetector.onTouchEvent(e)) {
            callback.onItemClick(child, rv.getChildAdapterPosition(child));
        }
        return false;
    }
}
