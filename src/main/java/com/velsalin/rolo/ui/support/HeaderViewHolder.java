package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder{
    public TextView title;
    public TextView count;

    public HeaderViewHolder(View view) {
        super(view);
        title = (TextView) itemView.findViewById(R.id.header_title);
        count = (TextView) itemView.findViewById(R.id.header_count);
    }
}
