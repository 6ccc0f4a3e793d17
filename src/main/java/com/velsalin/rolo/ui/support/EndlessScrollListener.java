package com.velsalin.rolo.ui.support;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Fires onHideRequested after more than 20 px scrolled down while shown, and onShowRequested after
 * more than 20 px back up or on reaching the first item.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener 
{
    private int scrollDistance = 0;
    private boolean atTop = true;

    /**
    * Sets whether the view is treated as shown and resets
    * the tracked scroll distance.
    *
    * @param enabled - true if treated as shown
    */

    public void setTracking(boolean enabled)
    {
      atTop = enabled;
      scrollDistance = 0;
    }

    /**
     * Implement this method to react to scroll state changes
     * @param view - the scrolled view
     * @param scrollState - the new scroll state
     */

    public abstract void onScrollStateChange(RecyclerView view, int scrollState);

    /**
     * Implement this method to define the show action
     */
    public abstract void onShowRequested();

    /**
     * Implement this method to define the hide action
     */
    public abstract void onHideRequested();

    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        onScrollStateChange(view, scrollState);
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        RecyclerView.Adapter adapter = view.getAdapter();

        // mode 12: skip tracking
        if((adapter instanceof ConversationListAdapter) && ((ConversationListAdapter)adapter).mode == 12) {
            return;
        }

        if((adapter instanceof CallerListAdapter2) && ((CallerListAdapter2)adapter).mode == 12) {
            return;
        }

        // Requires a LinearLayoutManager, since any other layout manager fails this cast.
        LinearLayoutManager mLayoutManager = (LinearLayoutManager)view.getLayoutManager();

        if(mLayoutManager.findFirstVisibleItemPosition() == 0)
        {
            if(!atTop)
            {
                onShowRequested();
                atTop = true;
            }
        }
        else if (((scrollDistance > 20) && atTop))
        {
            onHideRequested();
            atTop = false;
            scrollDistance = 0;
        }
        else if (((scrollDistance < -20) && !atTop))
        {
            onShowRequested();
            atTop = true;
            scrollDistance = 0;
        }

        // Distance is checked before this dy is added. Only movement that could change the state
        // accumulates, and scrolling the other way leaves the total alone.
        if ((atTop && dy > 0) || (!atTop && dy < 0))
            scrollDistance += dy;
    }
}
