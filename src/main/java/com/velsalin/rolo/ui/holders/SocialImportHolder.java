/*
 * Caches two matching sets of views, one for Facebook and one for Twitter, each with an image, a
 * status icon, that icon's container and an outer container. The two update methods redraw one
 * service's import status. Each passes the flag to ThemeHelper for the status container's
 * background, then picks the badge. The constructor sets no status, so callers must call these
 * after construction and again whenever the status changes.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;

public class SocialImportHolder extends RecyclerView.ViewHolder {

    public ImageView facebookImage;

    public ImageView facebookStatusIcon;

    public FrameLayout facebookStatusContainer;

    public ImageView twitterStatusIcon;

    public FrameLayout twitterStatusContainer;

    public ImageView twitterImage;

    public FrameLayout facebookContainer;

    public FrameLayout twitterContainer;

    public SocialImportHolder(View itemView) {
        super(itemView);

        facebookImage = (ImageView) itemView.findViewById(R.id.social_fb_image);

        facebookStatusIcon = (ImageView) itemView.findViewById(R.id.social_import_fb_import_status);

        facebookStatusContainer = (FrameLayout) itemView.findViewById(R.id.social_import_fb_import_status_container);

        facebookContainer = (FrameLayout) itemView.findViewById(R.id.social_import_fb_container);

        twitterImage = (ImageView) itemView.findViewById(R.id.social_twitter_image);

        twitterStatusIcon = (ImageView) itemView.findViewById(R.id.social_import_twitter_import_status);

        twitterStatusContainer = (FrameLayout) itemView.findViewById(R.id.social_import_twitter_import_status_container);

        twitterContainer = (FrameLayout) itemView.findViewById(R.id.social_import_twitter_container);
    }

    public void updateFacebookStatus(boolean status) {
        ThemeHelper.applyImportStatusBackground(facebookStatusContainer, status);
        // true shows the tick badge and false the add badge; for example,
        // updateFacebookStatus(false) yields network_badge_add over whatever background
        // ThemeHelper applied for false.
        if (status) {
            facebookStatusIcon.setImageResource(R.drawable.network_badge_tick);
        } else {
            facebookStatusIcon.setImageResource(R.drawable.network_badge_add);
        }
    }

    public void updateTwitterStatus(boolean status) {
        // Same steps as the Facebook method but on the Twitter views; neither method touches the
        // other service's views.
        ThemeHelper.applyImportStatusBackground(twitterStatusContainer, status);
        if (status) {
            twitterStatusIcon.setImageResource(R.drawable.network_badge_tick);
        } else {
            twitterStatusIcon.setImageResource(R.drawable.network_badge_add);
        }
    }

}
