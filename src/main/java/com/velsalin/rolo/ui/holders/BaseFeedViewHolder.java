/*
 * Resolves the header views shared by feed-style rows. These are the name, highlight text, time
 * label, profile image, source image and the letter-tile fallback for the profile picture.
 * ActionCardViewHolder, AuthViewHolder, FeedItemViewHolder and MergeRejectViewHolder extend this
 * class. Each calls this constructor first, so these fields are set before their own lookups.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class BaseFeedViewHolder extends RecyclerView.ViewHolder {
    public ImageView srcImage;
    public ImageView profileImage;
    public TextView highlightText;
    public TextView timeLabel;
    public TextView contactName;
    public RelativeLayout headerLayout;
    public RelativeLayout profileTileLayout;
    public TextView profileLetterTile;

    public BaseFeedViewHolder(View itemView) {
        super(itemView);
        contactName = (TextView) itemView.findViewById(R.id.contact_name);
        // The field name and the resource id are spelled differently, so search for the id as
        // written when editing the layout.
        highlightText = (TextView) itemView.findViewById(R.id.hightlightText);
        timeLabel = (TextView) itemView.findViewById(R.id.time_label);
        profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
        srcImage = (ImageView) itemView.findViewById(R.id.src_image);
        headerLayout = (RelativeLayout) itemView.findViewById(R.id.headerLayout);
        // The tile layout and its letter text sit next to profileImage, so binding code can show a
        // letter tile in place of a photo.
        profileTileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
        profileLetterTile = (TextView) itemView.findViewById(R.id.profile_letter_tile);
    }
}
