/*
 * Caches the views of a mailing-address row: the full address, a label, an icon, a connection
 * status link and a CompoundButton default marker. The constructor resolves each one by id. The
 * ids and field types match those of the label and postal address holders, so binding code written
 * for one works for the others.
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

public class MailingAddressViewHolder extends RecyclerView.ViewHolder{
    public CompoundButton defaultIndicator;

    public TextView valueText;
    public TextView labelText;
    public ConnectionStatusLink connectionStatusLink;
    public ImageView icon;
    public RelativeLayout row;
    public MailingAddressViewHolder(View itemView) {
        super(itemView);
        defaultIndicator = (CompoundButton) itemView.findViewById(R.id.default_indicator);
        valueText = (TextView) itemView.findViewById(R.id.full_address);
        labelText = (TextView) itemView.findViewById(R.id.label);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        // row points at the card_view container, so the whole row can take clicks and backgrounds.
        row = (RelativeLayout) itemView.findViewById(R.id.card_view);
        connectionStatusLink = (ConnectionStatusLink) itemView.findViewById(R.id.connection_status_link);
    }

}
