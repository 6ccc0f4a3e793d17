/*
 * Caches one work entry's company name and position fields, two dividers, and two close buttons
 * with their icons and containers, one pair for the company and one for the job title. The
 * constructor themes both close icons after all lookups are done. setCompanyCloseVisible and
 * setJobCloseVisible each act only on their own pair, so a row can show one close button without
 * the other.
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

public class WorkExperienceHolder extends RecyclerView.ViewHolder {
    
    public EditText companyNameField;
    
    public EditText companyPositionField;
    
    public View jobDivider;
    
    public View intermediateDivider;
    
    public ImageView companyCloseIcon;
    
    public RelativeLayout companyCloseButton;
    
    public LinearLayout companyContainer;
    
    public RelativeLayout jobCloseButton;
    
    public LinearLayout jobTitleContainer;
    
    public ImageView jobCloseIcon;
    
    public WorkExperienceHolder(View itemView) {
        super(itemView);
        
        companyNameField = (EditText) itemView.findViewById(R.id.company_name_id);
        
        // The id is spelled company_postion_id, the same as in CompanyFieldHolder, so both layouts
        // must declare it exactly so.
        companyPositionField = (EditText) itemView.findViewById(R.id.company_postion_id);
        
        jobDivider = (View) itemView.findViewById(R.id.job_divider);
        
        intermediateDivider = (View) itemView.findViewById(R.id.intermediate_divider);
        
        companyCloseButton = (RelativeLayout) itemView.findViewById(R.id.company_close_button);
        
        companyContainer = (LinearLayout) itemView.findViewById(R.id.company_container);
        
        companyCloseIcon = (ImageView) itemView.findViewById(R.id.company_close_icon);
        
        jobCloseButton = (RelativeLayout) itemView.findViewById(R.id.job_close_button);
        
        jobTitleContainer = (LinearLayout) itemView.findViewById(R.id.job_title_container);
        
        jobCloseIcon = (ImageView) itemView.findViewById(R.id.job_close_icon);
        
        applyCloseIconTheme();
    }

    // apply theme to close icons of WorkExperienceHolder class
    private void applyCloseIconTheme() {

        // Both icons take the first id of icon set 58. Both views must exist, as neither is
        // checked for null.
        companyCloseIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(58)[0]);
        jobCloseIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(58)[0]);
    }

    public void setCompanyCloseVisible(boolean visible) {
        if (visible) {
            // The company container's parent must be a LinearLayout for this cast. Setting the
            // params again makes the weight of 90 take effect, and hiding the button later leaves
            // the weight at 90.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)companyContainer.getLayoutParams();
            params.weight = 90;
            companyContainer.setLayoutParams(params);
            companyCloseButton.setVisibility(View.VISIBLE);
        } else {
            companyCloseButton.setVisibility(View.GONE);
        }
    }
    
    public void setJobCloseVisible(boolean visible) {
        if (visible) {
            // Same rule as the company branch: the job-title container needs a LinearLayout
            // parent, and its weight stays at 90 once set.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)jobTitleContainer.getLayoutParams();
            params.weight = 90;
            jobTitleContainer.setLayoutParams(params);
            jobCloseButton.setVisibility(View.VISIBLE);
        } else {
            jobCloseButton.setVisibility(View.GONE);
        }
    }
}
