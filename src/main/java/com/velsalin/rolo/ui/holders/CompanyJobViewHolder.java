/*
 * Caches the company-name and job-title edit rows, each with its field, divider, container and
 * close button. It also sets the themed close icon on both rows. The constructor resolves every
 * view by id first and then calls applyCloseIcons. That order matters, because the icon setter
 * dereferences companyCloseIcon and jobCloseIcon, and calling it earlier would throw a
 * NullPointerException. The close buttons are the RelativeLayouts around the icons, so click
 * handling and the drawable live on different views.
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

public class CompanyJobViewHolder extends RecyclerView.ViewHolder{

    public EditText companyNameField;
    public EditText jobTitleField;
    public View companyNameDivider;
    public View jobTitleDivider;
    public ImageView companyCloseIcon;
    public ImageView jobCloseIcon;
    public RelativeLayout companyNameCloseButton;
    public RelativeLayout jobTitleCloseButton;
    public LinearLayout companyNameFieldContainer;
    public LinearLayout jobTitleFieldContainer;
    public CompanyJobViewHolder(View itemView) {
        super(itemView);
        companyNameField = (EditText) itemView.findViewById(R.id.company_name_field);
        companyNameDivider = itemView.findViewById(R.id.company_name_divider);
        companyNameCloseButton = (RelativeLayout) itemView.findViewById(R.id.company_name_close_button);
        companyNameFieldContainer = (LinearLayout) itemView.findViewById(R.id.company_name_field_container);
        companyCloseIcon = (ImageView) itemView.findViewById(R.id.company_close_icon);

        jobTitleField = (EditText) itemView.findViewById(R.id.job_title_field);
        jobTitleDivider = itemView.findViewById(R.id.job_title_divider);
        jobTitleCloseButton = (RelativeLayout) itemView.findViewById(R.id.job_title_close_button);
        jobTitleFieldContainer = (LinearLayout) itemView.findViewById(R.id.job_title_field_container);
        jobCloseIcon = (ImageView) itemView.findViewById(R.id.job_close_icon);
        // Runs last so that both icon fields are already assigned.
        applyCloseIcons();
    }

    /**
     * Asks the ThemeIconResources singleton for the icon ids under key 58 and uses the first
     * element of that array for both close icons, so the two always match. If the returned array
     * is empty, this throws ArrayIndexOutOfBoundsException during holder creation.
     */
    private void applyCloseIcons(){
        companyCloseIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(58)[0]);
        jobCloseIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(58)[0]);
    }

}
