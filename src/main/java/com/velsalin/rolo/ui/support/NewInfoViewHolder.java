/*
 * Holds the icon, text and divider views of one row. They are looked up once by id when the holder
 * is created, so binding code can set them directly.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloDivider;
import com.velsalin.rolo.themes.customviews.RoloTextView;

public class NewInfoViewHolder extends RecyclerView.ViewHolder {
    public RoloTextView newInfoText;
    public RoloDivider divider;
    public ImageView icon;

    public NewInfoViewHolder(View row) {
        super(row);
        icon = (ImageView) row.findViewById(R.id.icon);
        newInfoText = (RoloTextView) row.findViewById(R.id.new_info_text);
        divider = (RoloDivider) row.findViewById(R.id.divider);
    }
}
