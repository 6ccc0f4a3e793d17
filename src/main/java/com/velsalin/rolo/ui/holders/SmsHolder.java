/*
 * Caches one SMS entry in a feed: the number, two message text views, the card, a time label, and
 * direction, main and SIM-slot icons. Like CallLogHolder, it extends BaseFeedViewHolder and looks
 * up the phone_number, card_view, time_label, direction, icon and sim_slot_image ids, so those
 * views share ids across both row layouts.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class SmsHolder extends BaseFeedViewHolder {

    public TextView phoneText;
    public TextView timeLabel;

    public TextView msgBodyText;

    public TextView msgText;
    public ImageView directionIcon;
    public ImageView icon;
    public RelativeLayout cardLayout;
    public ImageView simSlotIcon;

    public SmsHolder(View itemView) {
        super(itemView);
        phoneText = (TextView) itemView.findViewById(R.id.phone_number);
        msgText = (TextView) itemView.findViewById(R.id.msgText);
        msgBodyText = (TextView) itemView.findViewById(R.id.msgBody);
        cardLayout = (RelativeLayout) itemView.findViewById(R.id.card_view);
        timeLabel = (TextView) itemView.findViewById(R.id.time_label);
        directionIcon = (ImageView) itemView.findViewById(R.id.direction);
        icon = (ImageView) itemView.findViewById(R.id.icon);
        simSlotIcon = (ImageView) itemView.findViewById(R.id.sim_slot_image);
    }
}
