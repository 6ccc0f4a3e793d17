package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.views.ConnectionStatusLink;

public class PostalAddressViewHolder extends RecyclerView.ViewHolder{

    public TextView fullAddress;
    public TextView label;
    public ConnectionStatusLink connectionStatusLink;
    public ImageView icon;
    public RelativeLayout cardView;
    public PostalAddressViewHolder(View itemView) {
        super(itemView);
        fullAddress = (TextView) itemView.findViewById(R.id.full_address);
        label = (TextView) itemView.findViewById(R.id.label);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);
        connectionStatusLink = (ConnectionStatusLink) itemView.findViewById(R.id.connection_status_link);
    }

}
