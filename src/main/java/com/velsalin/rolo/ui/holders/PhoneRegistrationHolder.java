/*
 * Caches the views for one number being registered: an edit field, a verification button, a
 * divider, a close button with its icon and the container holding the field. The constructor
 * themes the close icon after all lookups, and setCloseVisible toggles the close button while
 * setting the container's weight. Unlike the education and edit-field holders, the theming step
 * checks for a missing close_icon, so a layout without it still builds.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;

public class PhoneRegistrationHolder extends RecyclerView.ViewHolder {
    
    public EditText registerNumberField;
    
    public RoloButton verificationButton;
    
    public View divider;
    
    public ImageView closeIcon;
    
    public RelativeLayout closeButton;
    
    public LinearLayout phoneContainer;
    
    public PhoneRegistrationHolder(View itemView) {
        super(itemView);
        
        registerNumberField = (EditText) itemView.findViewById(R.id.register_number);
        
        verificationButton = (RoloButton) itemView.findViewById(R.id.verificationStatus);
        
        divider = (View) itemView.findViewById(R.id.divider);
        
        closeButton = (RelativeLayout) itemView.findViewById(R.id.close_button);
        
        phoneContainer = (LinearLayout) itemView.findViewById(R.id.phone_container);
        
        closeIcon = (ImageView) itemView.findViewById(R.id.close_icon);

        applyCloseIconTheme();

    }

    // apply theme to the close icon, if present
    private void applyCloseIconTheme() {
        // Skipped when the layout has no close_icon, so this holder also works with layouts that
        // omit that view.
        if (closeIcon != null)
            closeIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(58)[0]);
    }

    public void setCloseVisible(boolean visible) {
        if (visible) {
            // The container's parent must be a LinearLayout for this cast. The weight of 90 is set
            // before the button appears. Setting the params again triggers a relayout, and the
            // weight stays at 90 after the button is later hidden.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)phoneContainer.getLayoutParams();
            params.weight = 90;
            phoneContainer.setLayoutParams(params);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }
}
