/*
 * Caches the views of one add-contacts card so an adapter can bind it without repeating view
 * lookups. The constructor resolves every field once from the inflated item view. The fields are
 * package-private, so only code in this package reads or changes them.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloTextView;

/**
 * view holder / container for views for implementing add contact card
 */
class AddContactsViewHolder extends RecyclerView.ViewHolder {
	FrameLayout progressContainer;
	LottieAnimationView lottieIndicator;
	RoloButton viewResultsButton;
	RoloTextView addAllContactsText;
	RoloTextView header1Text;
	RoloTextView bodyText;
	FrameLayout contentFrame;
	RelativeLayout addFbLayout;
	RelativeLayout addTwitterLayout;
	TextView fbAddLabel;
	TextView addTwitterLabel;
	ImageView fbAddIcon;
	ImageView addTwitterIcon;

	/**
	 * Every lookup searches only inside itemView and casts to the field's declared widget type. An
	 * id that is absent from the layout leaves its field null, because findViewById returns null
	 * when nothing matches. A widget of a different type under a matching id throws
	 * ClassCastException while the holder is being built.
	 */
	public AddContactsViewHolder(View itemView) {
		super(itemView);

		progressContainer = (FrameLayout) itemView.findViewById(R.id.progress_container);
		lottieIndicator = (LottieAnimationView) itemView.findViewById(R.id.lottie_prog_indicator);
		viewResultsButton = (RoloButton) itemView.findViewById(R.id.btn_view_res);
		addAllContactsText = (RoloTextView) itemView.findViewById(R.id.text_add_all_contacts);
		header1Text = (RoloTextView) itemView.findViewById(R.id.hdr1);
		bodyText = (RoloTextView) itemView.findViewById(R.id.body);
		contentFrame = (FrameLayout) itemView.findViewById(R.id.frame);

		// The two rows are resolved in parallel groups: first both RelativeLayouts, then both
		// labels, then both icons. Each field reads its own id, so this order does not change the
		// result.
		addFbLayout = (RelativeLayout) itemView.findViewById(R.id.add_fb);
		addTwitterLayout = (RelativeLayout) itemView.findViewById(R.id.add_twitter);

		fbAddLabel = (TextView) itemView.findViewById(R.id.fb_add_label);
		addTwitterLabel = (TextView) itemView.findViewById(R.id.add_twitter_label);

		fbAddIcon = (ImageView) itemView.findViewById(R.id.fb_add_icon);
		addTwitterIcon = (ImageView) itemView.findViewById(R.id.add_twitter_icon);
	}
}
