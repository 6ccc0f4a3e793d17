/*
 * Caches an email edit field and a divider, found once when the holder is built, so binding code
 * can reuse them across recycles.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.velsalin.rolo.R;

public class EmailHolder extends RecyclerView.ViewHolder {
    
    public EditText emailField;
    
    public View divider;
    
    public EmailHolder(View itemView) {
        super(itemView);
        
        emailField = (EditText) itemView.findViewById(R.id.email_id);
        
        divider = (View) itemView.findViewById(R.id.divider);
    }
}
