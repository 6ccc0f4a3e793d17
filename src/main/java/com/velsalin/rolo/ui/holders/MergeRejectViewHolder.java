package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class MergeRejectViewHolder extends BaseFeedViewHolder{

    public TextView contactName2;
    public TextView hint1;
    public TextView hint2;
    public ImageView profileImage4;
    public ImageView sourceImg;
    public ImageView actionImg;
    public RelativeLayout mergeIconLayout;
    public RelativeLayout rejectIconLayout;
    public FrameLayout profileImageSuperContainer;
    public MergeRejectViewHolder(View itemView) {
        super(itemView);
        contactName2 = (TextView) itemView.findViewById(R.id.contact_name);
        hint1 = (TextView) itemView.findViewById(R.id.hint1);
        hint2 = (TextView) itemView.findViewById(R.id.hint2);
        profileImage4 = (ImageView) itemView.findViewById(R.id.profile_image);
        sourceImg = (ImageView) itemView.findViewById(R.id.source_img);
        actionImg = (ImageView) itemView.findViewById(R.id.action_img);
        mergeIconLayout = (RelativeLayout) itemView.findViewById(R.id.merge_icon_layout);
        rejectIconLayout = (RelativeLayout) itemView.findViewById(R.id.reject_icon_layout);
        profileImageSuperContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_super_container);
    }
}
