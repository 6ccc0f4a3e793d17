package com.velsalin.rolo.Messaging.views;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.velsalin.rolo.Messaging.adapter.MessageAdapter;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloCard;

import java.util.ArrayList;

/**
 * The views of one message bubble in a conversation (message_item_me / message_item_them):
 * date header, body, status, sender avatar, shared-contact card and MMS attachments.
 */
public class MessageRowViews extends MessageAdapter.MessageViewHolder {

    public MessageRecord message;
    public MessageAdapter.BubbleMetrics metrics;

    public final View root;
    public final TextView dateHeader;
    public final View dateDivider;
    public final TextView timeText;
    public final Space spacer;
    public final ImageView profileIcon;
    public final ImageView simIcon;
    public final View selectionBackground;
    public final View tapTarget;
    public final View sideSpacer;
    public final RelativeLayout avatarContainer;
    public final TextView avatarInitial;
    public final ImageView avatarImage;
    public final View bubble;
    public final View bubbleBackground;
    public final TextView bodyText;
    public final ImageView statusIcon;
    public final View statusContainer;
    public final View alertContainer;
    public final RoloCard dismissCard;
    public final View dismissButton;
    public final View contactList;
    public final ImageView contactIcon;
    public final TextView contactNameText;
    public final View contactListActions;
    public final RoloButton callButton;
    public final RoloButton shareButton;
    public final View viewButton;

    private final View partsView;
    private final ImageView partImage;
    private final TextView partsFooter;
    private final ImageView thumbnailImage;

    public MessageRowViews(View itemView) {
        super(itemView);
        root = itemView;
        dateHeader = (TextView) itemView.findViewById(R.id.date_header);
        dateDivider = itemView.findViewById(R.id.date_divider);
        timeText = (TextView) itemView.findViewById(R.id.time_text);
        spacer = (Space) itemView.findViewById(R.id.spacer);
        profileIcon = (ImageView) itemView.findViewById(R.id.profile_icon);
        simIcon = (ImageView) itemView.findViewById(R.id.sim_icon);
        selectionBackground = itemView.findViewById(R.id.selection_background);
        tapTarget = itemView.findViewById(R.id.tap_target);
        sideSpacer = itemView.findViewById(R.id.side_spacer);
        avatarContainer = (RelativeLayout) itemView.findViewById(R.id.avatar_container);
        avatarInitial = (TextView) itemView.findViewById(R.id.avatar_initial);
        avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
        bubble = itemView.findViewById(R.id.bubble);
        bubbleBackground = itemView.findViewById(R.id.bubble_background);
        bodyText = (TextView) itemView.findViewById(R.id.body_text);
        statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
        statusContainer = itemView.findViewById(R.id.status_container);
        alertContainer = itemView.findViewById(R.id.alert_container);
        dismissCard = (RoloCard) itemView.findViewById(R.id.dismiss_card);
        dismissButton = itemView.findViewById(R.id.dismiss_button);
        contactList = itemView.findViewById(R.id.contact_list);
        contactIcon = (ImageView) itemView.findViewById(R.id.contact_icon);
        contactNameText = (TextView) itemView.findViewById(R.id.contact_name_text);
        contactListActions = itemView.findViewById(R.id.contact_list_actions);
        callButton = (RoloButton) itemView.findViewById(R.id.call_button);
        shareButton = (RoloButton) itemView.findViewById(R.id.share_button);
        viewButton = itemView.findViewById(R.id.view_button);
        partsView = itemView.findViewById(R.id.parts_view);
        partImage = (ImageView) itemView.findViewById(R.id.part_image);
        partsFooter = (TextView) itemView.findViewById(R.id.parts_footer);
        thumbnailImage = (ImageView) itemView.findViewById(R.id.thumbnail_image);
    }

    /** Shows an MMS's attachments: the first one, and below it how many there are. */
    public void bindParts(MessageRecord message) {
        ArrayList<Uri> uris = message.getPartUris();
        partsView.setVisibility(View.VISIBLE);
        partImage.setImageURI(uris.get(0));
        int count = uris.size();
        partsFooter.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        partsFooter.setText(partsFooter.getResources().getQuantityString(R.plurals.mms_attachment_count, count, count));
    }

    public void hideParts() {
        partsView.setVisibility(View.GONE);
        partsFooter.setVisibility(View.GONE);
    }

    public View getPartsView() {
        return partsView;
    }

    public View getFooter() {
        return partsFooter;
    }

    /** Shows the MMS's first picture as a thumbnail in the bubble. */
    public void bindThumbnail(MessageRecord message) {
        ArrayList<Integer> types = message.getPartTypes();
        thumbnailImage.setImageURI(message.getPartUris().get(types.indexOf(1)));
        thumbnailImage.setVisibility(View.VISIBLE);
    }

    public void hideThumbnail() {
        thumbnailImage.setImageDrawable(null);
        thumbnailImage.setVisibility(View.GONE);
    }
}
