/*
 * Caches the profile card's views: photo, letter tile and its layout, image and camera containers,
 * source image, full name, an invalid-name label, a pencil edit area and a settings container.
 * After the lookups, the constructor themes three views in order: the label's text color, resolved
 * against the label's own context theme, then the camera container's accent background, then the
 * pencil icon. Those steps read fields set just above, so they must stay after the lookups.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;

public class ProfileHolder extends RecyclerView.ViewHolder {
    public ImageView profileImage;
    
    public RelativeLayout profileTileLayout;
    
    public TextView profileLetterTile;
    
    public FrameLayout profileImageContainer;
    
    public FrameLayout cameraContainer;
    
    public ImageView sourceImage;
    
    public TextView fullNameText;
    
    public TextView invalidNameLabel;
    
    public RelativeLayout pencilContainer;
    
    public LinearLayout settingsAboutContainer;
    
    public ProfileHolder(View itemView) {
        super(itemView);
        
        profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
        
        profileTileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
        
        profileLetterTile = (TextView) itemView.findViewById(R.id.profile_letter_tile);
        
        profileImageContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_container);
        
        cameraContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_camera_container);
        
        sourceImage = (ImageView) itemView.findViewById(R.id.source_img);
        
        fullNameText = (TextView) itemView.findViewById(R.id.fullName);
        
        invalidNameLabel = (TextView) itemView.findViewById(R.id.invalidNameLabel);
        
        pencilContainer = (RelativeLayout) itemView.findViewById(R.id.pencil_layout_container);
        
        settingsAboutContainer = (LinearLayout) itemView.findViewById(R.id.settings_about_container);
        
        // apply theme colors
        invalidNameLabel.setTextColor(ThemeColorResolver.getInstance().resolveColor("error_color", invalidNameLabel.getContext().getTheme()));

        // Hands the round camera drawable to ThemeHelper with the container as target; if the
        // layout lacks profile_image_camera_container, this call receives null.
        ThemeHelper.applyAccentBackground(cameraContainer, R.drawable.camera_bg_round);

        // Kept as a local rather than a field, since it is only needed to set its image here.
        ImageView pencilImage = (ImageView) itemView.findViewById(R.id.pencil_image);

        // Uses the first id of icon set 34 from the theme's icon resources; pencil_image must
        // exist, as the result is used unchecked.
        pencilImage.setImageResource(ThemeIconResources.getInstance().getIconIds(34)[0]);
    }
}
