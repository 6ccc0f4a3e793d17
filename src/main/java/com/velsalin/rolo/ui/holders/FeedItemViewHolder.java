/*
 * Extends the feed header holder with the views of a feed post. These are a status text, its
 * thumbnail, the card container, and a nested block for an original or quoted post with its own
 * header, text and thumbnail. The constructor resolves each one by id after the base header
 * lookup. The original-content container is kept as its own field, so binding code can hide the
 * whole quoted block when a post has none.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class FeedItemViewHolder extends BaseFeedViewHolder {

    public TextView status;
    public TextView originalContentHeader;
    public ImageView feedThumbPic;
    public ImageView feedThumbPicOrig;
    public RelativeLayout cardView;
    public TextView originalContent;
    public RelativeLayout originalContentContainer;

    public FeedItemViewHolder(View itemView) {
        super(itemView);
        status = (TextView) itemView.findViewById(R.id.status);
        originalContentHeader = (TextView) itemView.findViewById(R.id.original_content_header);
        feedThumbPic = (ImageView) itemView.findViewById(R.id.feed_thumb_pic);
        feedThumbPicOrig = (ImageView) itemView.findViewById(R.id.feed_thumb_pic_orig);
        cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);
        originalContent = (TextView) itemView.findViewById(R.id.original_content);
        originalContentContainer = (RelativeLayout) itemView.findViewById(R.id.original_content_container);
    }
}
