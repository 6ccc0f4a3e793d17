/*
 * Caches the views of a message feed row held in a swipe-reveal layout, with four quick action
 * slots, and gives each slot its icon when the holder is built. Slot n shows the drawable resource
 * id at quickActions[n-1]; the slot labels are not set here.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.views.NotesAttachmentThumbnail;

public class MessageViewHolder extends BaseFeedViewHolder{

    public TextView contentText;

    public TextView relatesToText;

    public TextView timeText;

    public ImageView profileImage3;

    public RelativeLayout rowLayout;

    public ImageView sourceImage;

    public FrameLayout profileTopLine;

    public FrameLayout profileBottomLine;

    public FrameLayout profileContentDividerLine;

    public FrameLayout profileSuperContainer;

    public NotesAttachmentThumbnail attachmentThumbnail;

    public LinearLayout bgLayout;
    public LinearLayout quickAction1;
    public TextView quickActionText1;
    public ImageView quickActionIcon1;

    public LinearLayout quickAction2;
    public TextView quickActionText2;
    public ImageView quickActionIcon2;

    public LinearLayout quickAction3;
    public TextView quickActionText3;
    public ImageView quickActionIcon3;

    public LinearLayout quickAction4;
    public TextView quickActionText4;
    public ImageView quickActionIcon4;

    public SwipeRevealLayout swipeLayout;

    public View rootView;


    /**
     * quickActions must hold at least four drawable resource ids; a shorter array throws
     * ArrayIndexOutOfBoundsException, and entries past the fourth are ignored
     */
    public MessageViewHolder(View view, int[] quickActions) {
        super(view);

        rootView = view;
        contentText = (TextView) view.findViewById(R.id.content_message);

        relatesToText = (TextView) view.findViewById(R.id.relates_to);

        timeText = (TextView) view.findViewById(R.id.time_stamp);

        // profile_image is looked up as a plain ImageView, while ContactViewHolder casts its
        // profile container to ContactImageView
        profileImage3 = (ImageView) view.findViewById(R.id.profile_image);

        rowLayout = (RelativeLayout) view.findViewById(R.id.messageRowLayout);

        sourceImage = (ImageView) view.findViewById(R.id.source_img);

        profileTopLine = (FrameLayout) view.findViewById(R.id.profile_image_top_line);

        profileBottomLine = (FrameLayout) view.findViewById(R.id.profile_image_bottom_line);

        profileContentDividerLine = (FrameLayout) view.findViewById(R.id.profile_content_divider_line);

        profileSuperContainer = (FrameLayout) view.findViewById(R.id.profile_image_super_container);

        attachmentThumbnail = (NotesAttachmentThumbnail) view.findViewById(R.id.attachment_thumbnail_view);

        // the swipeLayout view must be a SwipeRevealLayout, or this cast throws ClassCastException
        swipeLayout = (SwipeRevealLayout)view.findViewById(R.id.swipeLayout);
        bgLayout = (LinearLayout)view.findViewById(R.id.bg_layout);
        quickAction1 = (LinearLayout)view.findViewById(R.id.quick_action_1);
        quickAction2 = (LinearLayout)view.findViewById(R.id.quick_action_2);
        quickAction3 = (LinearLayout)view.findViewById(R.id.quick_action_3);
        quickAction4 = (LinearLayout)view.findViewById(R.id.quick_action_4);
        quickActionIcon1 = (ImageView)view.findViewById(R.id.quick_action_icon_1);
        quickActionIcon2 = (ImageView)view.findViewById(R.id.quick_action_icon_2);
        quickActionIcon3 = (ImageView)view.findViewById(R.id.quick_action_icon_3);
        quickActionIcon4 = (ImageView)view.findViewById(R.id.quick_action_icon_4);
        quickActionText1 = (TextView)view.findViewById(R.id.quick_action_text_1);
        quickActionText2 = (TextView)view.findViewById(R.id.quick_action_text_2);
        quickActionText3 = (TextView)view.findViewById(R.id.quick_action_text_3);
        quickActionText4 = (TextView)view.findViewById(R.id.quick_action_text_4);

        // icons are set once here rather than per bind, so every row built with the same array
        // shows the same four action icons; a layout missing an icon view throws
        // NullPointerException here
        quickActionIcon1.setImageResource(quickActions[0]);
        quickActionIcon2.setImageResource(quickActions[1]);
        quickActionIcon3.setImageResource(quickActions[2]);
        quickActionIcon4.setImageResource(quickActions[3]);
    }

}
