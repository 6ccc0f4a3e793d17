/*
 * Holds the views of one action-card row so an adapter can fill them without looking them up again
 * on each bind. The base class constructor runs first and resolves the shared feed header views,
 * such as the name, time label and profile image. This constructor then resolves the card's own
 * views by id from the inflated item view and keeps each one in a public field. A view missing
 * from the layout leaves its field null, and a view of another type under one of these ids makes
 * its cast throw ClassCastException.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;

/**
 * Adds the card body, OK and cancel buttons, prev/next navigation, the progress and result icons,
 * and the help area to the feed header fields.
 */
public class ActionCardViewHolder extends BaseFeedViewHolder{

    public TextView rowContent;
    public RelativeLayout cardView;
    public TextView mainContent;
    public ImageView helpIcon;
    public RoundedImageView iconImage;
    public RoloButton okButton;
    public RoloButton cancelButton;
    public RelativeLayout prevButton;
    public RelativeLayout nextButton;
    public ImageView prevButtonImg;
    public ImageView nextButtonImg;
    public RelativeLayout animatedLayout;
    public ProgressBar progressBar;
    public ImageView tick;
    public ImageView errorInfo;
    public RelativeLayout helpLayout;

    public ActionCardViewHolder(View itemView) {
        // Must come first, because Java requires the super call first and because it fills the
        // header fields that binding code may use together with the card fields below.
        super(itemView);
        cardView = (RelativeLayout) itemView.findViewById(R.id.card_view);
        rowContent = (TextView) itemView.findViewById(R.id.rowContent);
        okButton = (RoloButton) itemView.findViewById(R.id.ok_button);
        cancelButton = (RoloButton) itemView.findViewById(R.id.cancel_button);
        mainContent = (TextView) itemView.findViewById(R.id.main_content);
        iconImage = (RoundedImageView) itemView.findViewById(R.id.icon_image);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        tick = (ImageView) itemView.findViewById(R.id.tick);

        // The prev/next fields keep the clickable RelativeLayout and its inner ImageView apart, so
        // binding code can set a click listener and an image on each.
        prevButtonImg = (ImageView) itemView.findViewById(R.id.prev_button_img);
        nextButtonImg = (ImageView) itemView.findViewById(R.id.next_button_img);
        errorInfo = (ImageView) itemView.findViewById(R.id.error_info);
        helpIcon = (ImageView) itemView.findViewById(R.id.help_icon);
        prevButton = (RelativeLayout) itemView.findViewById(R.id.prev_button);
        nextButton = (RelativeLayout) itemView.findViewById(R.id.next_button);
        animatedLayout = (RelativeLayout) itemView.findViewById(R.id.animated_layout);
        helpLayout = (RelativeLayout) itemView.findViewById(R.id.help_layout);
    }
}
