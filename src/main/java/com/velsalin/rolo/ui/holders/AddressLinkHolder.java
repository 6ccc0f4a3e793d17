package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.views.ConnectionStatusLink;

public class AddressLinkHolder extends RecyclerView.ViewHolder {
    public TextView addressText;

    public TextView labelText;

    public RelativeLayout cardLayout;

    public ImageView icon;

    public ConnectionStatusLink connectionLink;

    public AddressLinkHolder(View itemView) {

        super(itemView);
        addressText = (TextView) itemView.findViewById(R.id.full_address);
        labelText = (TextView) itemView.findViewById(R.id.label);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_view);
        connectionLink = (ConnectionStatusLink) itemView.findViewById(R.id.connection_status_link);

    }
}
