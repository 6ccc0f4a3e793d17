// Stand-in for the RecyclerView-FastScroll library (com.simplecityapps), which the app carried under its own
// package com.velsalin.rolo.fastscroll and which is missing here. A RecyclerView that draws a scroll thumb
// on a track at its right edge in the colours set; dragging the thumb scrolls the list.
package com.velsalin.rolo.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FastScrollRecyclerView extends RecyclerView {

    /** An adapter that names the section of each position (the letter shown beside the thumb). */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final Paint thumbPaint = new Paint();
    private final Paint trackPaint = new Paint();
    private int popupBgColor;
    private int popupTextColor;
    private OnFastScrollStateChangeListener stateChangeListener;
    private boolean dragging;
    private final int thumbWidth;
    private final int thumbHeight;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = (int) (6 * density);
        thumbHeight = (int) (48 * density);
    }

    public void setThumbColor(int color) {
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setTrackColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    public void setPopupBgColor(int color) {
        popupBgColor = color;
    }

    public void setPopupTextColor(int color) {
        popupTextColor = color;
    }

    public void setStateChangeListener(OnFastScrollStateChangeListener listener) {
        stateChangeListener = listener;
    }

    private int thumbTop() {
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        if (range <= 0) {
            return -1;
        }
        return (int) ((getHeight() - thumbHeight) * (computeVerticalScrollOffset() / (float) range));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int top = thumbTop();
        if (top < 0) {
            return;
        }
        int left = getWidth() - thumbWidth;
        canvas.drawRect(left, 0, getWidth(), getHeight(), trackPaint);
        canvas.drawRect(left, top, getWidth(), top + thumbHeight, thumbPaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && thumbTop() >= 0
                && e.getX() >= getWidth() - 3 * thumbWidth) {
            dragging = true;
            if (stateChangeListener != null) {
                stateChangeListener.onFastScrollStart();
            }
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        float fraction = Math.max(0f, Math.min(1f, e.getY() / Math.max(1, getHeight())));
        scrollBy(0, (int) (fraction * range) - computeVerticalScrollOffset());
        if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (stateChangeListener != null) {
                stateChangeListener.onFastScrollStop();
            }
        }
        invalidate();
        return true;
    }
}
