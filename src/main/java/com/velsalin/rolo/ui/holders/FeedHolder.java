/*
 * Caches a feed card's status text, thumbnail and card layout on top of BaseFeedViewHolder, whose
 * constructor gets the row first; the three lookups then run once per holder.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class FeedHolder extends BaseFeedViewHolder {

    public TextView statusText;

    public ImageView thumbImage;

    public RelativeLayout cardLayout;

    public FeedHolder(View itemView) {
        super(itemView);
        statusText = (TextView) itemView.findViewById(R.id.status);
        thumbImage = (ImageView) itemView.findViewById(R.id.feed_thumb_pic);
        cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_view);
    }
}
