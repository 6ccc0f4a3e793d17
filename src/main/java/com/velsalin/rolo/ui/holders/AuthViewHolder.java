/*
 * Extends the feed holder with the auth button and an icon.
 */
package com.velsalin.rolo.ui.holders;

import android.view.View;

import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.R;

public class AuthViewHolder extends BaseFeedViewHolder{

    public View authButton;
    public RoundedImageView icon;
    public AuthViewHolder(View itemView) {
        super(itemView);
        // Kept as a plain View, so any view type can serve as the auth button without a cast.
        authButton = itemView.findViewById(R.id.auth_button);
        icon = (RoundedImageView) itemView.findViewById(R.id.icon);
    }
}
