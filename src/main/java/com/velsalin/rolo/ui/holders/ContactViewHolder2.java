/*
 * Caches the views of a contact row that can be connected or selected. These are the name, a hint
 * line, the profile image and its outer container, a connect button, and a right-hand area with a
 * progress bar and a success icon. A checkbox supports selecting several connections. The
 * constructor resolves each view by id once. The progress bar, success icon and connect button are
 * meant to be shown or hidden by the adapter as a connection request moves from idle to in
 * progress to done.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloDivider;
import com.velsalin.rolo.ui.views.ContactImageView;

public class ContactViewHolder2 extends RecyclerView.ViewHolder {
    public RoloDivider contentDivider;
    public TextView contactName;
    public TextView hint1;
    public ContactImageView profileImageContainer;
    public FrameLayout profileImageSuperContainer;
    /**
     * Declared as a TextView, so the layout may use any TextView subclass for the button.
     */
    public TextView connectButton;
    public RelativeLayout rightIconLayout;
    public ProgressBar progressBar;
    public ImageView successIcon;
    public CheckBox selConnChkBox;

    public ContactViewHolder2(View itemView) {
        super(itemView);
        contactName = (TextView) itemView.findViewById(R.id.contact_name);
        hint1 = (TextView) itemView.findViewById(R.id.hint1);
        profileImageContainer = (ContactImageView) itemView.findViewById(R.id.profile_image_container);
        profileImageSuperContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_super_container);
        rightIconLayout = (RelativeLayout) itemView.findViewById(R.id.right_icon_layout);
        connectButton = (TextView) itemView.findViewById(R.id.connect_button);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
        // The divider is kept so the adapter can hide it on the last row.
        contentDivider = (RoloDivider) itemView.findViewById(R.id.content_divider);
        successIcon = (ImageView) itemView.findViewById(R.id.success_icon);
        selConnChkBox = (CheckBox) itemView.findViewById(R.id.sel_conn_chk_box);
    }
}
