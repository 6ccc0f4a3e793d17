/*
 * Holds a row that contains its own RecyclerView, with a header and an icon card. The expanded
 * flag starts false and is changed only by code outside the holder, so it lasts as long as the
 * holder and goes along when the holder is recycled.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsalin.rolo.R;

public class NestedListViewHolder extends RecyclerView.ViewHolder{
    public boolean expanded = false;
    public RecyclerView recyclerView;
    public RelativeLayout headerLayout;
    public CardView iconCard;

    public NestedListViewHolder(View itemView) {
        super(itemView);
        headerLayout = (RelativeLayout) itemView.findViewById(R.id.headerLayout);
        // The icon is read as a CardView, even though its id is icon_image.
        iconCard = (CardView) itemView.findViewById(R.id.icon_image);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerview);
    }
}
