/*
 * Caches the views of a contact or note row as public fields so binding code can reach them
 * without repeated lookups, and hands the quick action array to QuickActionHolder.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.ui.views.NotesAttachmentThumbnail;

public class ContactViewHolder extends QuickActionHolder {

    public TextView nameText;

    public TextView highlightText;

    public TextView timeLabel;

    public RelativeLayout headerLayout;

    public ContactImageView profileImage;

    /**
     * its own reference to the row view, set from the constructor argument
     */
    public View itemView;

    public TextView contentText;

    public TextView relatesToText;

    public TextView timeStampText;

    public RelativeLayout rowLayout;

    public FrameLayout profileTopLine;

    public FrameLayout profileBottomLine;

    public FrameLayout profileContentDividerLine;

    public NotesAttachmentThumbnail attachmentThumbnail;

    public ContactViewHolder(View view,int[] quickActions) {
        super(view,quickActions);


        nameText = (TextView) view.findViewById(R.id.contact_name);

        highlightText = (TextView) view.findViewById(R.id.hightlightText);

        timeLabel = (TextView) view.findViewById(R.id.time_label);

        headerLayout = (RelativeLayout)view.findViewById(R.id.headerLayout);

        // profile_image_container is cast to ContactImageView, so the layout must use that view
        // type under this id
        profileImage = (ContactImageView) view.findViewById(R.id.profile_image_container);


        this.itemView = view;

        // the content, relates-to, time stamp, row, divider and attachment ids are the same ones
        // MessageViewHolder looks up
        contentText= (TextView) view.findViewById(R.id.content_message);

        relatesToText = (TextView) view.findViewById(R.id.relates_to);

        timeStampText = (TextView) view.findViewById(R.id.time_stamp);

        rowLayout = (RelativeLayout)view.findViewById(R.id.messageRowLayout);
        profileTopLine = (FrameLayout) view.findViewById(R.id.profile_image_top_line);
        profileBottomLine = (FrameLayout) view.findViewById(R.id.profile_image_bottom_line);
        profileContentDividerLine = (FrameLayout) view.findViewById(R.id.profile_content_divider_line);
        attachmentThumbnail = (NotesAttachmentThumbnail) view.findViewById(R.id.attachment_thumbnail_view);
    }

}
