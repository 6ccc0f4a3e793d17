/*
 * Caches two edit fields for a company's name and position, plus two divider views, all found once
 * at construction. The position field is looked up under R.id.company_postion_id exactly as
 * spelled, so the layout must declare that id.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.velsalin.rolo.R;

public class CompanyFieldHolder extends RecyclerView.ViewHolder {

    public View divider;

    public EditText companyNameField;

    public EditText companyPositionField;

    public View intermediateDivider;

    public CompanyFieldHolder(View itemView) {
        super(itemView);

        companyNameField = (EditText) itemView.findViewById(R.id.company_name_id);

        companyPositionField = (EditText) itemView.findViewById(R.id.company_postion_id);

        divider = (View) itemView.findViewById(R.id.divider);

        intermediateDivider = (View) itemView.findViewById(R.id.intermediate_divider);
    }
}
