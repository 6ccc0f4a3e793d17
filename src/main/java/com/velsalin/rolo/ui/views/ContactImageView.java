package com.velsalin.rolo.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

/**
 * A contact's picture: the photo when there is one, else a tile with the name's initial, and a
 * badge over the corner.
 */
public class ContactImageView extends FrameLayout {

    public RelativeLayout avatarLayout;
    public TextView avatarInitial;
    public ImageView avatarImage;
    public View badgeView;

    public ContactImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.contact_image_view, this, true);
        avatarLayout = (RelativeLayout) findViewById(R.id.avatar_layout);
        avatarInitial = (TextView) findViewById(R.id.avatar_initial);
        avatarImage = (ImageView) findViewById(R.id.avatar_image);
        badgeView = findViewById(R.id.badge_view);
    }

    /** Shows or hides the badge over the picture's corner. */
    public void setOverlayVisible(boolean visible) {
        badgeView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
