/*
 * Caches one phone row's views: a default toggle, number and label texts, the card, an SMS button
 * layout with its icon, the main icon and a connection-status link. It uses the same ids as
 * AddressLinkHolder for the toggle, label, icon, card and link, and adds the messaging views.
 * Lookups run once in the constructor, and missing ids leave fields null.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.widget.CompoundButton;
import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.views.ConnectionStatusLink;

public class PhoneNumberHolder extends RecyclerView.ViewHolder {
    public CompoundButton defaultIndicator;

    public TextView valueText;

    public TextView labelText;

    public RelativeLayout row;

    public RelativeLayout smsButton;
    public ImageView icon;
    public ImageView messageIcon;
    public ConnectionStatusLink connectionLink;

    public PhoneNumberHolder(View itemView) {
        super(itemView);
        defaultIndicator = (CompoundButton) itemView.findViewById(R.id.default_indicator);
        this.valueText = (TextView) itemView.findViewById(R.id.phone_number);
        this.labelText = (TextView) itemView.findViewById(R.id.label);
        this.icon = (ImageView) itemView.findViewById(R.id.icon);
        // The message icon is looked up under R.id.info_image, so the layout must use that id for
        // it.
        this.messageIcon = (ImageView) itemView.findViewById(R.id.info_image);
        this.row = (RelativeLayout) itemView.findViewById(R.id.card_view);
        smsButton = (RelativeLayout) itemView.findViewById(R.id.msg_layout);
        this.connectionLink = (ConnectionStatusLink) itemView.findViewById(R.id.connection_status_link);
    }
}
