/*
 * Caches a section header's views: the see-more layout and text, the header layout, a row
 * container, the title, a refresh action and an arrow icon, all found once at construction.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class SectionHeaderHolder extends RecyclerView.ViewHolder{
    public  RelativeLayout seeMoreButton;

    public RelativeLayout headerLayout;

    public LinearLayout container;

    public TextView seeMoreText;

    public TextView titleText;

    public TextView refreshButton;

    public ImageView arrowIcon;

    public SectionHeaderHolder(View itemView) {
        super(itemView);

        seeMoreButton = (RelativeLayout) itemView.findViewById(R.id.seeAllLayout);

        headerLayout = (RelativeLayout) itemView.findViewById(R.id.headerLayout);

        container = (LinearLayout) itemView.findViewById(R.id.row_container);

        seeMoreText = (TextView) itemView.findViewById(R.id.seeallText);

        titleText = (TextView) itemView.findViewById(R.id.headerText);

        // Though named as a button, this is a TextView found under R.id.headerActionText; the
        // layout must declare a TextView there or the cast throws.
        refreshButton = (TextView) itemView.findViewById(R.id.headerActionText);

        arrowIcon = (ImageView) itemView.findViewById(R.id.icon_image);
    }
}
