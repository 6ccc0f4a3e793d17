package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsalin.rolo.R;

/**
 * The home feed's card introducing connections (home_conn_intro), dismissed with its OK button.
 */
class ConnIntroCardHolder extends RecyclerView.ViewHolder {
    public final View cardBackground;
    public final View dismissButton;

    public ConnIntroCardHolder(View itemView) {
        super(itemView);
        cardBackground = itemView.findViewById(R.id.intro_card_root);
        dismissButton = itemView.findViewById(R.id.ok);
    }
}
