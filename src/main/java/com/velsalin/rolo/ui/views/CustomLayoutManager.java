package com.velsalin.rolo.ui.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velsalin.rolo.util.Utilities;

/**
 * Vertical list layout manager for lists whose data is swapped while a layout pass runs: an
 * inconsistency found by RecyclerView is logged instead of crashing the screen.
 */
public class CustomLayoutManager extends LinearLayoutManager {

    public CustomLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Utilities.log(6, "CustomLayoutManager: inconsistency in layout: " + e);
        }
    }
}
