/*
 * Supplies per-item spacing for a RecyclerView. Each item gets spacing above and below it; the
 * first item gets a doubled or custom top offset, and the last item gets a separate bottom offset.
 */
package com.velsalin.rolo.ui.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int lastBottomOffset;
    private boolean includeLast = true;
    private int firstTopOffset = -1;

    /**
     * The firstTopOffset varargs is optional and only its first value is used. Omitting it leaves
     * the -1 sentinel, so the doubled default top applies.
     */
    public SpacingItemDecoration(int spacing, int lastBottomOffset, int... firstTopOffset) {
        this.spacing = spacing;
        this.lastBottomOffset = lastBottomOffset;
        includeLast = true;
        if (firstTopOffset != null && firstTopOffset.length > 0) {
            this.firstTopOffset = firstTopOffset[0];
        }
    }

    public void setIncludeLast(boolean includeLast) {
        this.includeLast = includeLast;
    }

    /**
     * Example with spacing 8, five items and no first offset: position 0 gets top 16 and bottom 8.
     * Position 4 gets top 8 and bottom lastBottomOffset, or an unchanged bottom when includeLast
     * is false.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        if (parent.getChildAdapterPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = spacing;
        } else if (includeLast) {
            outRect.bottom = lastBottomOffset;
        }

        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = spacing;
        } else {
            outRect.top = spacing * 2;
        }

        // Runs last, so a custom first offset replaces the doubled top set just above.
        if (firstTopOffset != -1 && parent.getChildAdapterPosition(view) == 0) {
            outRect.top = firstTopOffset;
        }
    }
}
