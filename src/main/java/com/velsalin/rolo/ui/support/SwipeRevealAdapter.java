package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.velsalin.rolo.R;

/**
 * Support class to handle open/close swipe on a row of RecyclerView
 *
 * To have a single open row per adapter 
 *
 * Derive your adapter from this class
 *
 * Use the call to closeItemById(), closeItemAt() or resetSwipe() as needed
 */
public class SwipeRevealAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    
    /**
     * Public so derived adapters can bind rows through the shared swipe state.
     */
    public final ViewBinderHelper swipeState = new ViewBinderHelper();

    /**
     * The defaults report no items and create no holder; subclasses override all three.
     */
    @Override
    public int getItemCount() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    }
    
    
    // handle swipe events
    // ------------------- 
    public SwipeRevealLayout openLayout;


    public SwipeRevealAdapter() {
        super();
        // Opening one row closes any other open row.
        swipeState.setOpenOnlyOne(true);
    }
    
    /**
     * openLayout is whatever was last recorded here, and null when nothing is tracked.
     */
    void setOpenLayout(SwipeRevealLayout layout) {
        this.openLayout = layout;
    }
    
    // return true for a successful close
    // false if the requested layout was not open
    // or was no open layout
    public boolean closeItemById(int id, int itemType) {
        // The layout needs Integer tags for both the default key and tag_key_item_type. A missing
        // or non-Integer tag throws, is caught and returns false. openLayout is cleared only after
        // a successful close.
        if(this.openLayout == null)
            return false;
        try {
            int tag = (Integer)openLayout.getTag();
            int type = (Integer)openLayout.getTag(R.id.tag_key_item_type);
            if(tag != id || type != itemType)
                return false;
            this.openLayout.close(true);
        } catch(Exception e) {
            e.printStackTrace();            
            return false;
        }
        this.openLayout = null;
        return true;
    }
    
    /**
     * Also requires isOpened(). The default tag is compared against the position, and openLayout
     * is not cleared after closing.
     */
    public boolean closeItemAt(int pos) {
        
        if(this.openLayout == null) {
            this.openLayout = null;
            return false;
        }
        try {
            int tag = (Integer)openLayout.getTag();
            if(tag != pos || openLayout.isOpened() == false) {
                return false;
            }
            this.openLayout.close(true);
            return true;
        } catch(Exception e) {
            e.printStackTrace();            
            return false;
        }
    }
    
    public boolean hasOpenItem() {
        return (this.openLayout != null);
    }
    
    /**
     * Closes every row through the helper and forgets the tracked layout. lockDragging is passed
     * straight to closeAll.
     */
    public void resetSwipe(boolean lockDragging) {
        swipeState.closeAll(lockDragging);
        this.openLayout = null;
    }
    
    public void closeAll() {
        resetSwipe(true);
    }
    
    public void releaseState() {
        swipeState.clear();
    }
    
    
}
