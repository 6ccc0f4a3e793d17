/*
 * Caches the views of one call entry in a feed: number, duration, card, direction and SIM-slot
 * icons, time label, main icon and attachment image. It extends BaseFeedViewHolder and passes the
 * row to that constructor before its own lookups, so these fields sit beside whatever the base
 * class keeps. Each field is found once here and then reused each time the holder is recycled.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class CallLogHolder extends BaseFeedViewHolder {
    public TextView phoneText;

    public TextView durationText;

    public RelativeLayout cardLayout;

    public ImageView directionIcon;

    public ImageView simSlotIcon;
    public TextView timeLabel;

    public ImageView icon;

    public ImageView attachmentImage;

    public CallLogHolder(View itemView) {
        super(itemView);
        phoneText = (TextView) itemView.findViewById(R.id.phone_number);
        durationText = (TextView) itemView.findViewById(R.id.duration);
        cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_view);
        directionIcon = (ImageView) itemView.findViewById(R.id.direction);
        simSlotIcon = (ImageView) itemView.findViewById(R.id.sim_slot_image);
        timeLabel = (TextView) itemView.findViewById(R.id.time_label);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        attachmentImage = (ImageView) itemView.findViewById(R.id.attachment_image);
    }
}
