/*
 * Caches a card that shows a heading and a LinearLayout of rows. The card itself is a RoloCard, so
 * binding code can style or click it as a unit. Each view is resolved once by id.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloCard;

public class TextHeadCardViewHolder extends RecyclerView.ViewHolder{

    public LinearLayout rowContainer;
    public RoloCard cardView;
    public TextView textHead;

    public TextHeadCardViewHolder(View itemView) {
        super(itemView);
        cardView = (RoloCard) itemView.findViewById(R.id.card_view);
        textHead = (TextView) itemView.findViewById(R.id.text_head);
        rowContainer = (LinearLayout) itemView.findViewById(R.id.row_container);
    }
}
