/*
 * Shows one contact's details: a display name, an avatar, a list of its search entries and, when a
 * delete listener was supplied, a delete button. populate fills every view from the Publication
 * given to the constructor; onCreate runs it after setting the layout and before ThemeHelper
 * adjusts the dialog.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners.DismissListener;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.SearchKey;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.dialogs.ContactDataAdapter;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ContactDetailDialog extends SafeActivityDialog {

    private Publication contact;
    /**
     * Null when built with the two-argument constructor; populate uses that to decide whether the
     * delete button appears.
     */
    private DismissListener onDeleteListener;

    public ContactDetailDialog(Activity activity, Publication contact) {
        super(activity);
        this.contact = contact;
    }

    public ContactDetailDialog(Activity activity, Publication contact, DismissListener onDeleteListener) {
        super(activity);
        this.contact = contact;
        this.onDeleteListener = onDeleteListener;
    }

    private void populate() {
        TextView tvContactName = (TextView) findViewById(R.id.contact_name);

        // The label falls back in order: the path, then the first section's identifier, then the
        // first category's title. If every source is empty, the last value read is shown as it is.
        String contactIdentifier = contact.getPath();
        if(Utilities.isEmpty2(contactIdentifier)) {
            if (contact.getSections() != null && contact.getSections().size() > 0) {
                contactIdentifier = contact.getSections().get(0).getIdentifier();
            }
        }
        if(Utilities.isEmpty2(contactIdentifier)){
            if (contact.getCategories() != null && contact.getCategories().size() > 0) {
                contactIdentifier = contact.getCategories().get(0).getTitle();
            }
        }
        tvContactName.setText(contactIdentifier);
        String imageUrl = null;
        // The fax value selects how the website value becomes a photo location: "ctcid" goes
        // through getContactPhotoUrl and "rawid" through getPhotoPath. Any other value leaves
        // imageUrl null, so no photo is loaded.
        if("ctcid".equals(contact.getFax())) {
            imageUrl = Utilities.getContactPhotoUrl(contact.getWebsite());
        }
        else if("rawid".equals(contact.getFax())) {
            String photoId = contact.getWebsite();
            imageUrl = Utilities.getPhotoPath(photoId);
        }
        ImageView avatarImage = (ImageView) findViewById(R.id.profile_image);

        RelativeLayout layoutAvatarTile = (RelativeLayout) findViewById(R.id.profile_tile_layout);
        TextView letterTile = (TextView) findViewById(R.id.profile_letter_tile);

        // The initial tile is set up from the path first. The photo view below is then shown over
        // it or hidden, so a contact without a photo still gets a tile.
        AvatarHelper.setAvatarInitial(avatarImage.getContext(), layoutAvatarTile, letterTile, contact.getPath(), "");

        if (!Utilities.isEmpty2(imageUrl)) {
            // The same avatar dimension is used for both width and height, giving a square image.
            ImageUtils.loadImageUncached(imageUrl,ApplicationNekt.getAppContext(), avatarImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            avatarImage.setVisibility(View.VISIBLE);
        }
        else {
            ImageUtils.clearImage(avatarImage);
            avatarImage.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        ArrayList<SearchKey> contactDataList = Utilities.collectSearchEntries(contact);

        // A null list leaves the RecyclerView without an adapter, so the list area stays empty.
        if(contactDataList != null) {
            ContactDataAdapter contactDataAdapter = new ContactDataAdapter(contactDataList, contact.getPath());
            recyclerView.setAdapter(contactDataAdapter);
        }

        if(onDeleteListener != null) {
            RoloButton deleteContactButton = (RoloButton) findViewById(R.id.delete_contact);
            deleteContactButton.setVisibility(View.VISIBLE);
            deleteContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs before dismiss, while the dialog is still showing.
                    onDeleteListener.onDismiss();
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_contact_detail);
        populate();
        ThemeHelper.applyDialogParams(this);
    }
}
