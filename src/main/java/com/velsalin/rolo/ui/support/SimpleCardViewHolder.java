/*
 * Caches the OK button, root card and frame of a simple card, each found once in the constructor
 * from the item view. The fields are package-private, so adapters in this package bind them
 * directly.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloCard;

/**
 * view holder / container for views for implementing simple card view
 */
class SimpleCardViewHolder extends RecyclerView.ViewHolder {

	RoloButton okButton;
	RoloCard rootCard;
	FrameLayout frame;

	public SimpleCardViewHolder(View itemView) {
		super(itemView);
		okButton = (RoloButton) itemView.findViewById(R.id.ok);
		rootCard = (RoloCard) itemView.findViewById(R.id.root);
		frame = (FrameLayout) itemView.findViewById(R.id.frame);
	}
}
