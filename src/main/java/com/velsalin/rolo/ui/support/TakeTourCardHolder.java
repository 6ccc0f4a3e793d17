package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsalin.rolo.R;

/**
 * The home feed's card that offers the tour of the app (home_take_tour_card).
 */
class TakeTourCardHolder extends RecyclerView.ViewHolder {
    public final View cardBackground;
    public final View tourButton;

    public TakeTourCardHolder(View itemView) {
        super(itemView);
        cardBackground = itemView.findViewById(R.id.take_tour_bg_layout);
        tourButton = itemView.findViewById(R.id.take_tour_button);
    }
}
