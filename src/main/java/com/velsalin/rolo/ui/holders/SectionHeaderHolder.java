package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class SectionHeaderHolder extends RecyclerView.ViewHolder{
    public  RelativeLayout seeAllLayout;

    public RelativeLayout headerLayout;

    public LinearLayout rowContainer;

    public TextView seeAllText;

    public TextView headerText;

    public TextView headerActionText;

    public ImageView iconImage;

    public SectionHeaderHolder(View itemView) {
        super(itemView);

        seeAllLayout = (RelativeLayout) itemView.findViewById(R.id.seeAllLayout);

        headerLayout = (RelativeLayout) itemView.findViewById(R.id.headerLayout);

        rowContainer = (LinearLayout) itemView.findViewById(R.id.row_container);

        seeAllText = (TextView) itemView.findViewById(R.id.seeallText);

        headerText = (TextView) itemView.findViewById(R.id.headerText);

        headerActionText = (TextView) itemView.findViewById(R.id.headerActionText);

        iconImage = (ImageView) itemView.findViewById(R.id.icon_image);
    }
}
