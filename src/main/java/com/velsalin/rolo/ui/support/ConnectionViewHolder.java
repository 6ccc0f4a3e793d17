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
import com.velsalin.rolo.themes.customviews.RoloTextView;

/**
 * view holder / container for views for implementing connection card
 */
class ConnectionViewHolder extends RecyclerView.ViewHolder {
	/**
	 * Usually the card containing a connection view item.
	 */
	public RoloCard card;
	/**
	 * View at the top of a connection view item that shows profile information.
	 */
	public FrameLayout profileImageContainer;
	/**
	 * Tile, letter and image sit in the same container. The tile shows when the image is gone or
	 * still loading.
	 */
	public RelativeLayout profileTileLayout;
	public TextView profileLetterTile;
	public ImageView profileImage;

	public ImageView srcImage;

	/**
	 * A TextView showing the name of a connection.
	 */
	public RoloTextView connectionName;

	/**
	 * A TextView with details about a connection.
	 */
	public RoloTextView connectionHintAlt;
	/**
	 * A TextView showing the subject (hint) of a Help Request conversation.
	 */
	public RoloTextView connectionHint;
	public RelativeLayout nameHintParentLayout;
	/**
	 * View at the bottom of a connection view item that shows possible actions the user can take.
	 */
	public RelativeLayout actionLayout;
	public RoloButton acceptButton;
	public RoloButton rejectButton;
	public RoloButton connectedMsg;

	public RoloDivider divider;
	public RoloTextView updatedTime;
	public LinearLayout updateContainer;

	/**
	 * Views are found once here and reused each time RecyclerView rebinds this holder to another
	 * row.
	 */
	public ConnectionViewHolder(View itemView) {
		super(itemView);

		card = (RoloCard) itemView.findViewById(R.id.conn_card_view);
		profileImageContainer = (FrameLayout) itemView.findViewById(R.id.profile_image_container_top);

		profileTileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
		profileLetterTile = (TextView) itemView.findViewById(R.id.profile_letter_tile);
		profileImage = (ImageView) itemView.findViewById(R.id.profile_image);

		srcImage = (ImageView) itemView.findViewById(R.id.src_image);

		connectionName = (RoloTextView) itemView.findViewById(R.id.connection_name);
		// connectionHint and connectionHintAlt are one view under two names. Writing either
		// replaces what the other shows.
		connectionHint = connectionHintAlt = (RoloTextView) itemView.findViewById(R.id.connection_hint);


		// Parent of the name and hint rows, kept so both can be laid out or hidden as a unit.
		nameHintParentLayout = (RelativeLayout) itemView.findViewById(R.id.conn_name_hint_parent_layout);
		actionLayout = (RelativeLayout) itemView.findViewById(R.id.conn_action_layout);
		acceptButton = (RoloButton) itemView.findViewById(R.id.conn_action_accept);
		rejectButton = (RoloButton) itemView.findViewById(R.id.conn_action_reject);
		connectedMsg = (RoloButton) itemView.findViewById(R.id.conn_connected_msg);

		divider = (RoloDivider) itemView.findViewById(R.id.divider);
		updatedTime = (RoloTextView) itemView.findViewById(R.id.conn_prof_updated_time);
		updateContainer = (LinearLayout) itemView.findViewById(R.id.conn_prof_update_container);
	}
}
