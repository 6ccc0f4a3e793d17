/*
 * Holds a row with nothing to bind, such as spacers or filler items.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EmptyViewHolder extends RecyclerView.ViewHolder{

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }
}
