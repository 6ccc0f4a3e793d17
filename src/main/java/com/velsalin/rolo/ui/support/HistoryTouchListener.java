package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;

/**
 * Touch listener of the history list: HistoryFragment takes it off its RecyclerView when the
 * view goes away.
 */
public class HistoryTouchListener extends RecyclerView.SimpleOnItemTouchListener {
}
