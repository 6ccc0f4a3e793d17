package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloTextView;

/**
 * view holder for the title of the sent connections section
 */
class SectionTitleViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Final and found once per holder, so the adapter only sets text when binding.
	 */
	public final RoloTextView sectionTitle;

	public SectionTitleViewHolder(View itemView) {
		super(itemView);
		sectionTitle = (RoloTextView) itemView.findViewById(R.id.conn_sent_section_title);
	}
}
