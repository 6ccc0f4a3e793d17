/*
 * Caches the profile header's root layout, kept as a plain View so any layout type fits, and its
 * card layout, each found once at construction.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.velsalin.rolo.R;

public class ProfileHeaderHolder extends RecyclerView.ViewHolder {
    public View profileHeaderLayout;
    public RelativeLayout cardLayout;

    public ProfileHeaderHolder(View itemView) {
        super(itemView);
        profileHeaderLayout = itemView.findViewById(R.id.profile_header_layout);
        cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_view);
    }
}
