package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;

class TakeTourViewHolder extends RecyclerView.ViewHolder{
    public RoloButton takeTourButton;
    public FrameLayout frame;
    public TakeTourViewHolder(View view) {
        super(view);
         takeTourButton = (RoloButton)view.findViewById(R.id.take_tour);
         frame = (FrameLayout)view.findViewById(R.id.frame);
    }
}
