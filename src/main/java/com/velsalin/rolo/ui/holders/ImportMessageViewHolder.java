/*
 * Holds the single TextView that shows an import message row. The initial null is always replaced
 * in the constructor by the result of the lookup.
 */
package com.velsalin.rolo.ui.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class ImportMessageViewHolder extends RecyclerView.ViewHolder{

    public TextView importMessage = null;
    public ImportMessageViewHolder(View itemView) {
        super(itemView);
        importMessage = (TextView) itemView.findViewById(R.id.import_message);
    }

}
