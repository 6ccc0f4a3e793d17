/*
 * Caches the views of a section header that has an "add more" area, resolving each one by id once
 * when the holder is created. It extends RecyclerView.ViewHolder directly, so it has none of the
 * feed header fields.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class AddMoreHeaderViewHolder extends RecyclerView.ViewHolder{

    public TextView headerText;
    public TextView headerActionText;
    public RelativeLayout headerLayout;
    public RelativeLayout addMoreLayout;
    public TextView addMoreText;
    public LinearLayout rowContainer;
    public ImageView iconImage;

    /**
     * The rows of the section are meant to be added to rowContainer. The layout must use these ids
     * with matching view types, or the casts fail.
     */
    public AddMoreHeaderViewHolder(View itemView) {
        super(itemView);
        addMoreLayout = (RelativeLayout) itemView.findViewById(R.id.addMoreLayout);
        headerLayout = (RelativeLayout) itemView.findViewById(R.id.headerLayout);
        rowContainer = (LinearLayout) itemView.findViewById(R.id.row_container);
        addMoreText = (TextView) itemView.findViewById(R.id.addMoreText);
        headerText = (TextView) itemView.findViewById(R.id.headerText);
        headerActionText = (TextView) itemView.findViewById(R.id.headerActionText);
        iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
    }
}
