/*
 * Caches the views of a merge/reject suggestion row on top of the feed header holder. Several
 * lookups reuse ids that the base constructor already resolved. avatarView and profileTileLayout
 * both come from profile_tile_layout, and avatarText and profileLetterTile both come from
 * profile_letter_tile. nameText and contactName both come from contact_name, and photoImage and
 * profileImage both come from profile_image. Each of these pairs refers to the same view, so a
 * change made through one field shows through the other.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class MergeRejectViewHolder extends BaseFeedViewHolder{
    public RelativeLayout avatarView;
    public TextView avatarText;
    public View nameRow;

    public TextView nameText;
    public TextView firstSourceLabel;
    public TextView secondSourceLabel;
    public ImageView photoImage;
    public ImageView sourceIcon;
    public ImageView actionIcon;
    public RelativeLayout primaryButton;
    public RelativeLayout secondaryButton;
    public FrameLayout profileImageSuperContainer;
    public MergeRejectViewHolder(View itemView) {
        super(itemView);
        avatarView = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
        avatarText = (TextView) itemView.findViewById(R.id.profile_letter_tile);
        nameRow = (View) itemView.findViewById(R.id.name_row);
        nameText = (TextView) itemView.findViewById(R.id.contact_name);
        // The two hint ids carry the labels of the two sources being compared.
        firstSourceLabel = (TextView) itemView.findViewById(R.id.hint1);
        secondSourceLabel = (TextView) itemView.findViewById(R.id.hint2);
        photoImage = (ImageView) itemView.findViewById(R.id.profile_image);
        sourceIcon = (ImageView) itemView.findViewById(R.id.source_img);
        actionIcon = (ImageView) itemView.findViewById(R.id.action_img);
        // primaryButton wraps the merge icon and secondaryButton wraps the reject icon.
        primaryButton = (RelativeLayout) itemView.findViewById(R.id.merge_icon_layout);
        secondaryButton = (RelativeLayout) itemView.findViewById(R.id.reject_icon_layout);
        profileImageSuperContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_super_container);
    }
}
