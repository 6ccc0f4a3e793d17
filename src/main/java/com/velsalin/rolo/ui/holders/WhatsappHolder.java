package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class WhatsappHolder extends RecyclerView.ViewHolder {

    public TextView whatsappIdText;

    public RelativeLayout cardLayout;
    public ImageView icon;

    public WhatsappHolder(View itemView)   {
        super(itemView);
        whatsappIdText=(TextView)itemView.findViewById(R.id.whatsappid);
        icon = (ImageView)itemView.findViewById(R.id.icon);
        cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_view);
    }
}
