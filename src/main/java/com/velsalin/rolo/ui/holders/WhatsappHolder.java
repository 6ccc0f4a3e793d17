/*
 * Caches one row's id text, action icon and card layout. The icon uses R.id.icon and the card
 * R.id.card_view, the same ids the phone and address holders look up.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class WhatsappHolder extends RecyclerView.ViewHolder {

    public TextView valueText;

    public RelativeLayout row;
    public ImageView actionIcon;

    public WhatsappHolder(View itemView)   {
        super(itemView);
        valueText=(TextView)itemView.findViewById(R.id.whatsappid);
        actionIcon = (ImageView)itemView.findViewById(R.id.icon);
        row = (RelativeLayout) itemView.findViewById(R.id.card_view);
    }
}
