package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of a list row that binds no data (the empty header row).
 */
public class SupportViewHolder extends RecyclerView.ViewHolder {

    public SupportViewHolder(View itemView) {
        super(itemView);
    }
}
