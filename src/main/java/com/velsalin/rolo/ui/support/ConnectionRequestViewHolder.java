/*
 * Holds the views of one connection-request card in public fields, so binding code elsewhere reads
 * and sets them directly. The constructor finds each view once from the item view. The views cover
 * a header with a help icon, a profile area with letter tile, image and source image, the name and
 * hint text, an update row with a time, a divider, and an action row with accept, reject and
 * connected-message buttons.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.themes.customviews.RoloDivider;
import com.velsalin.rolo.themes.customviews.RoloFrameCard;
import com.velsalin.rolo.themes.customviews.RoloTextView;

/**
 * view holder / container for views for implementing connection card
 */
class ConnectionRequestViewHolder extends RecyclerView.ViewHolder {
	public RoloCard card;

	public ImageView helpIcon;
	public RoloFrameCard helpIconContainer;

	public RoloTextView headerTitle;
	/**
	 * headerParentLayout is declared with the header but assigned near the end of the constructor.
	 * Every lookup reads its own id, so the order of assignment has no effect on which view lands
	 * in which field.
	 */
	public RelativeLayout headerParentLayout;

	public FrameLayout profileImageContainer;
	public RelativeLayout profileTileLayout;
	public TextView profileLetterTile;
	public ImageView profileImage;
	public ImageView srcImage;

	public RoloTextView connectionName;
	public RoloTextView connectionHint;

	/**
	 * connectionHintText is an alias. The constructor stores the same view in it as in
	 * connectionHint, so text set through either field changes the one widget.
	 */
	public RoloTextView connectionHintText;
	public RoloTextView updatedTime;
	public LinearLayout updateContainer;

	public RoloDivider divider;

	public RelativeLayout actionLayout;
	public RoloButton acceptButton;
	public RoloButton rejectButton;
	public RoloButton connectedMsg;

	/**
	 * Lookups search only within itemView. A missing id leaves the field null, and a widget of
	 * another type under a matching id throws ClassCastException during construction.
	 */
	public ConnectionRequestViewHolder(View itemView) {
		super(itemView);

		card = (RoloCard) itemView.findViewById(R.id.conn_card_view);

		helpIcon = (ImageView) itemView.findViewById(R.id.conn_icon_help);
		helpIconContainer = (RoloFrameCard) itemView.findViewById(R.id.conn_icon_help_container);

		headerTitle = (RoloTextView) itemView.findViewById(R.id.conn_header_title);

		profileImageContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_container_top);
		profileTileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
		profileLetterTile = (TextView) itemView.findViewById(R.id.profile_letter_tile);
		profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
		srcImage = (ImageView) itemView.findViewById(R.id.src_image);

		connectionName = (RoloTextView) itemView.findViewById(R.id.connection_name);
		// Chained assignment stores one findViewById result in both fields, so connectionHint ==
		// connectionHintText holds for every instance.
		connectionHint = connectionHintText = (RoloTextView) itemView.findViewById(R.id.connection_hint);

		actionLayout = (RelativeLayout) itemView.findViewById(R.id.conn_action_layout);
		acceptButton = (RoloButton) itemView.findViewById(R.id.conn_action_accept);
		rejectButton = (RoloButton) itemView.findViewById(R.id.conn_action_reject);
		connectedMsg = (RoloButton) itemView.findViewById(R.id.conn_connected_msg);

		headerParentLayout = (RelativeLayout) itemView.findViewById(R.id.conn_header_parent_layout);

		divider = (RoloDivider) itemView.findViewById(R.id.divider);
		
		
		// These two lookups come last and belong to the update row. Both are public fields like
		// the rest, so callers toggle and fill them directly.
		updatedTime = (RoloTextView) itemView.findViewById(R.id.conn_prof_updated_time);
		updateContainer = (LinearLayout) itemView.findViewById(R.id.conn_prof_update_container);
	}
}
