package com.velsalin.rolo.ui.support;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;

/**
 * The home feed's connection card (home_conn_feed): a connection request, a new connection or a
 * connection's profile updates, under the names the home feed adapter binds them by.
 */
class ConnectionCardHolder extends ConnectionViewHolder {
    public final View cardRoot;
    public final View profileArea;
    public final RelativeLayout avatarTileLayout;
    public final TextView avatarLetterTile;
    public final ImageView avatarImage;
    public final ImageView statusBadge;
    public final TextView contactName;
    public final TextView dateText;
    public final View connectionDetails;
    public final View connectionActions;
    public final RoloButton ignoreButton;
    public final RoloButton messageButton;
    public final TextView cardTitle;
    public final TextView updateSummary;
    public final ImageView typeIcon;
    public final View infoButton;
    public final TextView updateTime;
    public final LinearLayout updatesContainer;

    public ConnectionCardHolder(View itemView) {
        super(itemView);
        cardRoot = card;
        profileArea = profileImageContainer;
        avatarTileLayout = profileTileLayout;
        avatarLetterTile = profileLetterTile;
        avatarImage = profileImage;
        statusBadge = srcImage;
        contactName = connectionName;
        dateText = connectionHint;
        connectionDetails = connectionHint;
        connectionActions = actionLayout;
        ignoreButton = rejectButton;
        messageButton = connectedMsg;
        cardTitle = updateSummary = (TextView) itemView.findViewById(R.id.conn_header_title);
        typeIcon = (ImageView) itemView.findViewById(R.id.conn_icon_help);
        infoButton = itemView.findViewById(R.id.conn_icon_help_container);
        updateTime = updatedTime;
        updatesContainer = updateContainer;
    }
}
