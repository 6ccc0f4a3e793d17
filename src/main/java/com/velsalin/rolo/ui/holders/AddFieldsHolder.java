/*
 * Caches the one button under R.id.add_fields. The lookup runs once at construction, so binding
 * code can reuse the button without searching the row's views again.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;

public class AddFieldsHolder extends RecyclerView.ViewHolder {
    
    public RoloButton addFieldsButton;
    
    public AddFieldsHolder(View itemView) {
        super(itemView);
        
        addFieldsButton = (RoloButton) itemView.findViewById(R.id.add_fields);
    }
    
}
