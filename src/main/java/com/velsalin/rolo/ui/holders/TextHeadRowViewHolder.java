/*
 * Caches a heading and a row container for a row that has no card around it. Child rows are meant
 * to be added to rowContainer, and both lookups run once when the holder is created.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class TextHeadRowViewHolder extends RecyclerView.ViewHolder{

    public TextView textHead;
    public LinearLayout rowContainer;

    public TextHeadRowViewHolder(View itemView) {
        super(itemView);
        textHead = (TextView) itemView.findViewById(R.id.text_head);
        rowContainer = (LinearLayout) itemView.findViewById(R.id.row_container);
    }
}
