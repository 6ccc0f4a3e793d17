/*
 * Caches the views of a section header row as public fields: title and action text, header image,
 * add button, icon, see-all link and a row container. An id missing from the inflated layout
 * leaves its field null.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    public RelativeLayout headerLayout;
    public TextView headerText;
    public TextView headerActionText;
    public ImageView headerImage;
    public RelativeLayout addButton;
    public ImageView iconImage;
    public TextView seeAllText;
    public RelativeLayout seeAllLayout;
    public LinearLayout rowContainer;
    public FrameLayout superContainer;

    /**
     * the constructor only looks up views; it sets no text, listeners or visibility
     */
    public HeaderViewHolder(View itemView) {
        super(itemView);

        superContainer = (FrameLayout)itemView.findViewById(R.id.header_image_super_container);
        seeAllLayout = (RelativeLayout)itemView.findViewById(R.id.seeAllLayout);
        headerLayout = (RelativeLayout) itemView.findViewById(R.id.headerLayout);
        rowContainer = (LinearLayout)itemView.findViewById(R.id.row_container);
        seeAllText = (TextView)itemView.findViewById(R.id.seeallText);
        headerText = (TextView)itemView.findViewById(R.id.headerText);
        headerActionText = (TextView)itemView.findViewById(R.id.headerActionText);
        iconImage = (ImageView)itemView.findViewById(R.id.icon_image);
        addButton = (RelativeLayout)itemView.findViewById(R.id.add_button);
        headerImage = (ImageView)itemView.findViewById(R.id.headerImage);

    }
}
