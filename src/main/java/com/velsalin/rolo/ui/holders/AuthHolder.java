/*
 * Caches a row's header text, sub text, auth button and icon, each looked up once when the holder
 * is built. An id missing from the inflated layout leaves its field null, and binding code must
 * then handle that.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;

public class AuthHolder extends RecyclerView.ViewHolder {

    public TextView headerText;

    public TextView subText;

    public RoloButton authButton;

    public ImageView icon;

    public AuthHolder(View itemView) {
        super(itemView);
        headerText = (TextView) itemView.findViewById(R.id.header);
        subText = (TextView) itemView.findViewById(R.id.sub_text);
        authButton = (RoloButton) itemView.findViewById(R.id.auth_button);
        icon = (ImageView) itemView.findViewById(R.id.icon);
    }
}
