/*
 * Caches a tips card's views, including a nested RecyclerView, header text, an intro image and
 * body, a title container and an OK button. showTitle and showIntro switch between two states. One
 * shows the title container and removes the intro pair, the other does the reverse, so after
 * either call exactly one state is on screen. Neither is called here, so until one runs the
 * layout's own visibility applies.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloTextView;

public class TipsCardHolder extends RecyclerView.ViewHolder {
    public RoloCard topCard;

    public CardView iconCard;

    public RecyclerView recyclerView;

    public RoloTextView tipsHeader;

    public RelativeLayout topContainer;

    public FrameLayout introImage;

    public LinearLayout introBody;

    public RelativeLayout titleContainer;

    public RoloButton okButton;

    /**
     * Starts false; nothing in this class reads or writes it afterwards.
     */
    public boolean expanded = false;

    public TipsCardHolder(View itemView) {
        super(itemView);
        topCard = (RoloCard) itemView.findViewById(R.id.top_layout);
        iconCard = (CardView) itemView.findViewById(R.id.icon_image);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerview);
        tipsHeader = (RoloTextView) itemView.findViewById(R.id.tips_header);
        topContainer = (RelativeLayout) itemView.findViewById(R.id.top_container);
        introImage = (FrameLayout) itemView.findViewById(R.id.intro_image);
        introBody = (LinearLayout) itemView.findViewById(R.id.intro_body);
        titleContainer = (RelativeLayout) itemView.findViewById(R.id.title_container);
        okButton = (RoloButton) itemView.findViewById(R.id.ok);
    }

    public void showTitle() {
        // GONE removes the intro views from the layout entirely, so the title container takes
        // their space.
        introImage.setVisibility(View.GONE);
        introBody.setVisibility(View.GONE);
        titleContainer.setVisibility(View.VISIBLE);
    }

    public void showIntro() {
        introImage.setVisibility(View.VISIBLE);
        introBody.setVisibility(View.VISIBLE);
        titleContainer.setVisibility(View.GONE);
    }
}
