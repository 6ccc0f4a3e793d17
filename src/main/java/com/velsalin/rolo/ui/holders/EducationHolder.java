/*
 * Caches an institution edit field, a divider, a close button with its icon and the container
 * holding the field, and themes the close icon once they are found. setCloseVisible shows or
 * removes the close button and sets the container's layout weight when showing it.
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

public class EducationHolder extends RecyclerView.ViewHolder {
    
    public EditText institutionField;
    
    public View divider;
    
    public ImageView closeIcon;
    
    public RelativeLayout closeButton;
    
    public LinearLayout educationContainer;
    
    public EducationHolder(View itemView) {
        super(itemView);
        
        institutionField = (EditText) itemView.findViewById(R.id.education_institude);
        
        divider = itemView.findViewById(R.id.divider);
        
        closeButton = (RelativeLayout) itemView.findViewById(R.id.close_button);
        
        educationContainer = (LinearLayout) itemView.findViewById(R.id.education_container);
        
        closeIcon = (ImageView) itemView.findViewById(R.id.close_icon);

        applyCloseIconTheme();
    }

    // apply theme to the close icon
    private void applyCloseIconTheme() {
        // Uses the first id of icon set 58. closeIcon is dereferenced without a check, so the
        // layout must contain close_icon.
        closeIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(58)[0]);
    }

    public void setCloseVisible(boolean visible) {
        if (visible) {
            // The cast requires the container's parent to be a LinearLayout, because a view's
            // layout params come from its parent; any other parent throws ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)educationContainer.getLayoutParams();
            params.weight = 90;
            // Passing the params back makes the view request a new layout, so the weight of 90
            // takes effect. Only this branch sets the weight; hiding the button leaves the last
            // value in place.
            educationContainer.setLayoutParams(params);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }
}
