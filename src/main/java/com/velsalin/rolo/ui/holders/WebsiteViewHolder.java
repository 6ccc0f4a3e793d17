package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.R;

/**
 * A website (or social account) row of the profile screen: icon, address, label and the mark of
 * the default entry.
 */
public class WebsiteViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView valueText;
    public TextView labelText;
    public View row;
    public CompoundButton defaultIndicator;

    public WebsiteViewHolder(View itemView) {
        super(itemView);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        valueText = (TextView) itemView.findViewById(R.id.value_text);
        labelText = (TextView) itemView.findViewById(R.id.label);
        row = itemView.findViewById(R.id.card_view);
        defaultIndicator = (CompoundButton) itemView.findViewById(R.id.default_indicator);
    }
}
