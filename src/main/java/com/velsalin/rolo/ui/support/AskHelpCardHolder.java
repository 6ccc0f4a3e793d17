package com.velsalin.rolo.ui.support;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

/**
 * The home feed's "ask your connections for help" card (home_conn_ask_help): the connections
 * intro on top (first time only), the user's avatar, and the button to the connections list.
 */
class AskHelpCardHolder extends IntroCardViewHolder {
    public final View cardLayout;
    public final View actionButton;
    public final RelativeLayout avatarTileLayout;
    public final TextView avatarLetterTile;
    public final ImageView avatarImage;

    public AskHelpCardHolder(View itemView) {
        super(itemView);
        cardLayout = itemView.findViewById(R.id.ask_help_card);
        actionButton = itemView.findViewById(R.id.ask_help_conn_list);
        avatarTileLayout = selfProfileTileLayout;
        avatarLetterTile = selfProfileLetterTile;
        avatarImage = selfProfileImage;
    }
}
