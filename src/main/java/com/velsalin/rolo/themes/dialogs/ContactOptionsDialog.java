/*
 * Shows a dialog that offers two orderings of the same pair of contacts and reports which ordering
 * was picked. onCreate inflates the layout, then bindViews fills both option rows through
 * bindContact and wires their clicks, and only then are the dialog params applied. Tapping a row
 * dismisses the dialog and passes the contacts to the callback as (contact1, contact2) for the
 * first option or (contact2, contact1) for the second. A row is ignored while its error layout is
 * visible.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.support.ResultCallback2;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

public class ContactOptionsDialog extends SafeActivityDialog {
	private ContactItem contact1;
	private ContactItem contact2;
	/**
	 * Optional: when it is null, choosing an option only dismisses the dialog.
	 */
	private ResultCallback2 listener;
	private Activity activity;
	private String defaultName;
	/**
	 * The visibility of these two layouts gates the clicks: while one is VISIBLE, its option
	 * cannot be chosen.
	 */
	private View option1ErrorLayout;
	private View option2ErrorLayout;
	

	public ContactOptionsDialog(Activity context, ContactItem contactItem1, ContactItem contactItem2, ResultCallback2 listener, String defaultName, ProfileBundle bundle1, ProfileBundle bundle2) {
		super(context);
		this.activity = context;
		this.contact1 = contactItem1;
		this.contact2 = contactItem2;
		this.listener = listener;
		this.defaultName = defaultName;
	}

	/**
	 * Needs the content view to be set already, since every lookup goes through findViewById, so
	 * onCreate calls it after setContentView.
	 */
	private void bindViews() {
		Context context = getContext();
		
		bindContact(context, contact1, R.id.option1_contact1_image, R.id.option1_contact1_tile_layout, R.id.option1_contact1_letter_tile);
		bindContact(context, contact2, R.id.option1_contact2_image, R.id.option1_contact2_tile_layout, R.id.option1_contact2_letter_tile);
		
		// The second option shows the same two contacts in swapped order
		bindContact(context, contact2, R.id.option2_contact1_image, R.id.option2_contact1_tile_layout, R.id.option2_contact1_letter_tile);
		bindContact(context, contact1, R.id.option2_contact2_image, R.id.option2_contact2_tile_layout, R.id.option2_contact2_letter_tile);
		
		option1ErrorLayout = findViewById(R.id.option1ErrorLayout);
		option2ErrorLayout = findViewById(R.id.option2ErrorLayout);
		
		TextView option1Error = (TextView) findViewById(R.id.option1Error);
		
		TextView option2Error = (TextView) findViewById(R.id.option2Error);
		
		LinearLayout option1 = (LinearLayout) findViewById(R.id.option1);
		option1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A visible error layout marks this option as unavailable, so the tap is ignored
				// and the dialog stays open.
				if(option1ErrorLayout.getVisibility() == View.VISIBLE) {
					return;
				}
				// The dialog is dismissed before the callback runs.
				dismiss();
				if(listener != null) {
					listener.onResult(contact1, contact2);
				}
			}
		});
		
		LinearLayout option2 = (LinearLayout) findViewById(R.id.option2);
		
		option2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(option2ErrorLayout.getVisibility() == View.VISIBLE) {
					return;
				}
				dismiss();
				if(listener != null) {
					// The second option reverses the order, so the callback receives contact2
					// first.
					listener.onResult(contact2, contact1);
				}
			}
		});
		
		String contact1Name = contact1.getTitle();
		String contact2Name = contact2.getTitle();
		
		// Only the first contact falls back to defaultName; an empty second title is shown as it
		// is.
		if(Utilities.isEmpty2(contact1Name)) {
			contact1Name = defaultName;
		}
		
		TextView option1Contact1Name = (TextView) findViewById(R.id.option1_contact1_display_name);
		option1Contact1Name.setText(contact1Name);
		
		TextView option1Contact2Name = (TextView) findViewById(R.id.option1_contact2_display_name);
		option1Contact2Name.setText(contact2Name);

		TextView option2Contact1Name = (TextView) findViewById(R.id.option2_contact1_display_name);
		// The option2 row mirrors the swapped avatars bound above, so the names are crossed here
		// too.
		option2Contact1Name.setText(contact2Name);
		
		TextView option2Contact2Name = (TextView) findViewById(R.id.option2_contact2_display_name);
		option2Contact2Name.setText(contact1Name);
	}
	
	/**
	 * Passes size 0 and a null type, so the avatar always takes the setAvatarInitial path below.
	 */
	private void bindContact(Context context, ContactItem contactItem, int imageViewId, int textBackgroundId, int textViewId) {
		bindContact(context, contactItem, imageViewId, textBackgroundId, textViewId, 0, null);
	}
	
	/**
	 * Fills one avatar slot: a letter tile is always set up, and the photo view is made visible
	 * only when a photo URL exists. A null contact gets no photo and the tile text "0".
	 */
	private void bindContact(Context context, ContactItem contactItem, int imageViewId, int textBackgroundId, int textViewId, int size, String type) {
		ImageView imageView = (ImageView)findViewById(imageViewId);
		RelativeLayout textBackground = (RelativeLayout) findViewById(textBackgroundId);
		TextView letterTile = (TextView)findViewById(textViewId);
		
		// name keeps "0" unless the contact has no photo URL and has a non-empty title. For
		// example, a contact that has a photo URL still passes "0" to its tile.
		String photoUrl = null, name = "0";
	    if(contactItem != null) {
	    	photoUrl = Utilities.getPhotoUrl(contactItem);
	    	
	    	if(photoUrl == null) {
				if(!Utilities.isEmpty2(contactItem.getTitle())) {
					name = contactItem.getTitle();
				}
			}
	    }
	
	    if(type == null) {
	    	AvatarHelper.setAvatarInitial(context, textBackground, letterTile, name, "0");
	    } else {
	    	AvatarHelper.setAvatarV2(context, textBackground, letterTile, name, type);
	    }
	    
		if(!Utilities.isEmpty2(photoUrl)){
    		// Loaded uncached into a square that is avatar_with_text_avatar_size pixels on each
    		// side.
    		ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), imageView, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
    		imageView.setVisibility(View.VISIBLE);
    	} else {
    		// Clearing drops any earlier image, so a contact without a photo shows only its letter
    		// tile.
    		ImageUtils.clearImage(imageView);
    		imageView.setVisibility(View.GONE);
    	}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before bindViews, whose findViewById calls need this layout.
		setContentView(R.layout.overlay_choose_send_contact_options_layout);

		bindViews();

		ThemeHelper.applyDialogParams(this);
	
	}
}
