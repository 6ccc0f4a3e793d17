package com.velsalin.rolo.ui.support;

import android.view.View;

import com.airbnb.lottie.LottieAnimationView;

/**
 * The home feed's merge card (hometab_merge): contacts being optimized, then the results, with
 * the rows that add Facebook and Twitter contacts.
 */
class MergeCardHolder extends AddContactsViewHolder {
    public final LottieAnimationView progressAnimation;
    public final android.widget.TextView headerText;
    public final View facebookRow;
    public final android.widget.TextView facebookText;
    public final android.widget.ImageView facebookIcon;
    public final View twitterRow;
    public final android.widget.TextView twitterText;
    public final android.widget.ImageView twitterIcon;
    public final View cardBackground;

    public MergeCardHolder(View itemView) {
        super(itemView);
        progressAnimation = lottieIndicator;
        headerText = header1Text;
        facebookRow = addFbLayout;
        facebookText = fbAddLabel;
        facebookIcon = fbAddIcon;
        twitterRow = addTwitterLayout;
        twitterText = addTwitterLabel;
        twitterIcon = addTwitterIcon;
        cardBackground = contentFrame;
    }
}
