/*
 * Caches the views of one message row: sender name, profile image, message body, time stamp, row
 * layout and a divider line. Lookups happen once in the constructor, and binding code then writes
 * to these fields.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.views.ContactImageView;

public class ContactMessageHolder extends RecyclerView.ViewHolder {

    public TextView nameText;

    public ContactImageView profileImage;

    public View rowView;

    public TextView messageText;

    public TextView timeText;

    public RelativeLayout rowLayout;

    public FrameLayout dividerLine;

    public ContactMessageHolder(View itemView) {
        super(itemView);
        this.nameText = (TextView) itemView.findViewById(R.id.contact_name);
        this.profileImage = (ContactImageView) itemView.findViewById(R.id.profile_image_container);
        // Keeps the whole row, the same object RecyclerView stores in itemView, so row-wide
        // listeners can be attached through either reference.
        this.rowView = itemView;
        this.messageText=(TextView)itemView.findViewById(R.id.message_body_content);
        this.timeText=(TextView)itemView.findViewById(R.id.time_stamp);
        this.rowLayout=(RelativeLayout)itemView.findViewById(R.id.messageRowLayout);
        this.dividerLine= (FrameLayout)itemView.findViewById(R.id.profile_content_divider_line);
    }
}
