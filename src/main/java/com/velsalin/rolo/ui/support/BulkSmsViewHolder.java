/*
 * Caches the views of one bulk SMS row so binding code can reach them without repeated lookups.
 * Every field is filled once in the constructor by id lookups on the row. The four value views are
 * also exposed under a second name each.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.customviews.RoloFrameCard;
import com.velsalin.rolo.themes.customviews.RoloLinearCard;
import com.velsalin.rolo.themes.customviews.RoloTextView;

class BulkSmsViewHolder extends RecyclerView.ViewHolder {
    public final RoundedImageView avatar;
    public final RoloLinearCard rootLayout;
    public final LinearLayout doneContainer;
    public final LinearLayout deleteContainer;
    public final LinearLayout editContainer;
    public final LinearLayout viewSmsContainer;
    /**
     * Unlike the other fields, these icons are not final and can be replaced after construction.
     */
    public ImageView doneIcon, deleteIcon, editIcon, viewSmsIcon, helpIcon;
    public final RoloFrameCard helpContainer;
    public final RoloTextView whoFromLabel, dueByLabel, addnInfoLabel, dueAmountLabel;
    public final RoloTextView whoFromValue, dueByValue, addnInfoValue, dueAmountValue;

    /**
     * Each alias refers to the same view object as its matching value field, so setting text
     * through either name changes one view.
     */
    public final RoloTextView whoFromValueAlias;
    public final RoloTextView dueByValueAlias;
    public final RoloTextView addnInfoValueAlias;
    public final RoloTextView dueAmountValueAlias;
    public final RoloTextView subjectText1;
    public final RoloTextView subjectText2;

    /**
     * The casts assume the row layout holds views of exactly these types at these ids; a view of
     * another type throws ClassCastException during construction.
     */
    public BulkSmsViewHolder(View row) {
        super(row);
        avatar = (RoundedImageView) row.findViewById(R.id.bulk_sms_filter_avatar);
        subjectText1 = (RoloTextView) row.findViewById(R.id.subject_text_1);
        subjectText2 = (RoloTextView) row.findViewById(R.id.subject_text_2);
        whoFromValue = (RoloTextView) row.findViewById(R.id.who_from_value);
        // Assigned right after the lookup, so the alias and the value field always hold the same
        // reference.
        whoFromValueAlias = whoFromValue;
        dueByValue = (RoloTextView) row.findViewById(R.id.due_by_value);
        dueByValueAlias = dueByValue;
        addnInfoValue = (RoloTextView) row.findViewById(R.id.addn_info_value);
        addnInfoValueAlias = addnInfoValue;
        dueAmountValue = (RoloTextView) row.findViewById(R.id.due_amount_value);
        dueAmountValueAlias = dueAmountValue;
        rootLayout = (RoloLinearCard) row.findViewById(R.id.bulk_sms_root_layout);
        doneContainer = (LinearLayout) row.findViewById(R.id.action_done_container);
        deleteContainer = (LinearLayout) row.findViewById(R.id.action_delete_container);
        editContainer = (LinearLayout) row.findViewById(R.id.action_edit_container);
        viewSmsContainer = (LinearLayout) row.findViewById(R.id.action_view_sms_container);
        doneIcon = (ImageView) row.findViewById(R.id.icon_done);
        deleteIcon = (ImageView) row.findViewById(R.id.icon_delete);
        editIcon = (ImageView) row.findViewById(R.id.icon_edit);
        viewSmsIcon = (ImageView) row.findViewById(R.id.icon_view_sms);
        helpIcon = (ImageView) row.findViewById(R.id.icon_help);
        // The help icon's container is a card, while the other action containers are plain linear
        // layouts.
        helpContainer = (RoloFrameCard) row.findViewById(R.id.icon_help_container);
        whoFromLabel = (RoloTextView) row.findViewById(R.id.who_from_label);
        dueByLabel = (RoloTextView) row.findViewById(R.id.due_by_label);
        addnInfoLabel = (RoloTextView) row.findViewById(R.id.addn_info_label);
        dueAmountLabel = (RoloTextView) row.findViewById(R.id.due_amount_label);
    }
}
