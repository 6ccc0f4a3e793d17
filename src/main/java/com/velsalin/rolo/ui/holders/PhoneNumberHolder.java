package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.views.ConnectionStatusLink;

public class PhoneNumberHolder extends RecyclerView.ViewHolder {

    public TextView phoneText;

    public TextView labelText;

    public RelativeLayout cardLayout;

    public RelativeLayout msgLayout;
    public ImageView icon;
    public ImageView infoImage;
    public ConnectionStatusLink connectionLink;

    public PhoneNumberHolder(View itemView) {
        super(itemView);
        this.phoneText = (TextView) itemView.findViewById(R.id.phone_number);
        this.labelText = (TextView) itemView.findViewById(R.id.label);
        this.icon = (ImageView) itemView.findViewById(R.id.icon);
        this.infoImage = (ImageView) itemView.findViewById(R.id.info_image);
        this.cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_view);
        msgLayout = (RelativeLayout) itemView.findViewById(R.id.msg_layout);
        this.connectionLink = (ConnectionStatusLink) itemView.findViewById(R.id.connection_status_link);
    }
}
