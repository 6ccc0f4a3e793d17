/*
 * Caches an edit text, its divider, a close button with its icon and the field's container, and
 * sets the close icon from the theme before any binding. setCloseHidden lets callers drop the
 * close button from the layout.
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

/**
 *
 * ViewHolder for a single editable field with a close button
 */
public class EditFieldHolder extends RecyclerView.ViewHolder {
    
    public EditText editField;
    
    public View fieldDivider;
    
    public ImageView closeIcon;

    public RelativeLayout closeButton;
    
    public LinearLayout fieldContainer;
    
    public EditFieldHolder(View itemView) {
        super(itemView);
        
        editField = (EditText) itemView.findViewById(R.id.edit_field);

        fieldDivider = itemView.findViewById(R.id.field_divider);

        closeButton = (RelativeLayout) itemView.findViewById(R.id.close_button);

        closeIcon = (ImageView) itemView.findViewById(R.id.close_icon);

        fieldContainer = (LinearLayout) itemView.findViewById(R.id.field_container);

        // Must run after closeIcon is assigned above; calling it earlier would dereference a null
        // field.
        applyCloseIconTheme();
    }

    private void applyCloseIconTheme() {
        // Takes the first id from icon set 58 of the theme's icon resources. The close_icon view
        // must exist, since there is no null check.
        closeIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(58)[0]);
    }

    public void setCloseHidden(boolean hidden) {
        // GONE rather than INVISIBLE, so a hidden button gives its space to the rest of the row.
        if (hidden) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }
}
