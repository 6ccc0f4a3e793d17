/*
 * Caches the views of a menu entry: a header and a sub-text (both RoloTextView), an icon, and the
 * RoloCard that is meant to take the tap. The constructor resolves each one by id when the holder
 * is created.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloTextView;

public class MenuViewHolder extends RecyclerView.ViewHolder{

    public RoloTextView menuHeader;
    public RoloCard clickableLayout;
    public RoloTextView menuSubText;
    public ImageView iconImage;

    public MenuViewHolder(View itemView) {
        super(itemView);
        clickableLayout = (RoloCard) itemView.findViewById(R.id.clickable_layout);
        menuHeader = (RoloTextView) itemView.findViewById(R.id.menu_header);
        menuSubText = (RoloTextView) itemView.findViewById(R.id.menu_subText);
        iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
    }

}
