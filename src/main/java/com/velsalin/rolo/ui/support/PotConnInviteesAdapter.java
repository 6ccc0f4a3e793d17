/*
 * Shows suggested contacts as cards, each with a Connect or Invite button. Every position uses
 * view type 100, so createCardViewHolder and bindCard handle all rows, and ids come from each
 * contact's hashCode. A button tap packs the position and contact into a two-entry list, hands it
 * to the FeedViewListener and removes the row at once. The toast and error methods take such a
 * list and read the contact from index 1.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.homefeed.FeedViewListener;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class PotConnInviteesAdapter extends RecyclerView.Adapter
{

	private Context context;
	private ArrayList<ContactItem> contacts;
	/**
	 * Receives the connect, invite and card-tap events.
	 */
	FeedViewListener connectionCallback = null;
	ContactCache contactStore;
	private Activity activity;

	/**
	 * Looks up each card view once so bindCard only sets values.
	 */
	public static class InviteeViewHolder extends RecyclerView.ViewHolder
	{
		public RelativeLayout container;
		public ImageView avatarImage;

		public RelativeLayout tileLayout;
		public TextView letterTile;

		public TextView nameText;
		public RelativeLayout nameContainer;

		RoloButton inviteButton;

		public InviteeViewHolder(View v)
		{
			super(v);

			container = (RelativeLayout) v.findViewById( R.id.profile_contact_container );
			inviteButton = (RoloButton) v.findViewById(R.id.invite_btn);
			avatarImage = (ImageView) v.findViewById( R.id.profile_image );
			nameText = (TextView) v.findViewById(R.id.contact_name);

			tileLayout = (RelativeLayout) v.findViewById( R.id.profile_tile_layout );
			letterTile = (TextView) v.findViewById( R.id.profile_letter_tile );

			nameContainer = (RelativeLayout) v.findViewById( R.id.name_container );

		}
	}

	
	public PotConnInviteesAdapter(Context context, FeedViewListener callback, Activity acty)
	{
		this.context = context;
		// Stable ids let RecyclerView match rows by getItemId across notifyDataSetChanged.
		setHasStableIds(true);

		 contactStore = ContactCache.getInstance();
		 connectionCallback = callback;
		activity = acty;
	}

	/**
	 * The letter tile is always set, with the title as both name and initial text; a photo URL
	 * then loads the image and adds the gradient behind the name, while no URL clears the image,
	 * removes the background and hides the image view.
	 */
	private void bindCardAvatarRow(InviteeViewHolder holder, ContactItem contact, String title)
	{
		String photoUrl = Utilities.getPhotoUrl(contact);


			AvatarHelper.setAvatarSquare(context, holder.tileLayout, holder.letterTile, title, title);


			boolean hasNone = Utilities.isEmpty2( photoUrl );

			if ( !hasNone ) {


				ImageUtils.loadImageUncached(photoUrl, context, holder.avatarImage,
						Utilities.getDimensionPixels(R.dimen.social_connect_avatar_width),
						Utilities.getDimensionPixels(R.dimen.social_connect_avatar_size)
						);
					holder.avatarImage.setVisibility(View.VISIBLE);
					holder.nameContainer.setBackgroundResource( R.drawable.grid_name_bg_gradient );
			} else {
				ImageUtils.clearImage( holder.avatarImage );
					holder.nameContainer.setBackgroundResource( 0 );
					holder.avatarImage.setVisibility(View.GONE);
			}

	}

	private void logMessage(String message) {
		Utilities.log(5, "---> (AdapterPotConnInvitees)" + message);
	}

	/**
	 * Removes the entry at the position recorded at bind time, then rebinds every row, which also
	 * refreshes the positions captured by the click listeners.
	 */
	private void removeItemAt(Object param) {
		int pos = getPosition(param);

		ContactItem contact = getContact(param);

		logMessage("Removing item at pos: " +pos + " (contact: " + contact.getTitle() + ")");

		contacts.remove(pos);

		this.notifyDataSetChanged();
	}


	// param is a list holding the position at index 0 and the contact at index 1
	private int getPosition(Object param) {

		return (Integer)((ArrayList)param).get(0);
	}

	private ContactItem getContact(Object param) {
		return (ContactItem)((ArrayList)param).get(1);
	}

	/**
	 * Only type 100 gets a holder; any other type returns null.
	 */
	public InviteeViewHolder createCardViewHolder(ViewGroup parent, int viewType)
	{
		InviteeViewHolder holder = null;
		View v = null;

		if(viewType == 100)
		{
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_connection_follow_card, null);
			holder = new InviteeViewHolder(v);
		}

		return holder;

	}

	public void bindCard(final InviteeViewHolder holder, final int position) {
		Context cx = ApplicationNekt.getAppContext();

		// getItemViewType reports 100 for every position, so every row is bound here.
		int type = getItemViewType(position);

		if(type == 100)
		{

			final ContactItem contact = contacts.get(position);

			holder.nameText.setText(contact.getTitle());

			bindCardAvatarRow(holder, contact, contact.getTitle() );

			// Visible, non-favorite contacts get Connect; all others, such as any favorite, get
			// Invite.
			final boolean connect = (contact.isVisible() && !contact.isFavorite()) ? true: false;

			String buttonText = (connect) ? cx.getString(R.string.rolo_connect_btn_label): cx.getString(R.string.rolo_invite_btn_label);
			holder.inviteButton.setText(buttonText);

			holder.inviteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A blocked push state shows the dialog and leaves the row in place.
					if (Utilities.isPushDataBlocked()) {
						Utilities.showPushDialog(activity);
						return;
					}

					// This list layout is what getPosition and getContact expect: position at
					// index 0, contact at index 1.
					final ArrayList params = new ArrayList();
					params.add(position);
					params.add(contact);
					// Either way the row is removed right after the callback, without waiting for
					// a result.
					if(connect) {
						connectionCallback.onFeedAdded(contact, params);
						removeItemAt(params);
					} else {
						connectionCallback.onFeedRemoved(contact, params);
						removeItemAt(params);
					}
				}
			});

			// A tap elsewhere on the card reports the contact with its title.
			holder.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					connectionCallback.onFeedNamed(contact, contact.getTitle());
				}
			});
		}
	}

	
	/**
	 * The toast names the contact taken from index 1 of the params list.
	 */
	public void showInviteSentToast(Object param) {
		ContactItem contact = getContact(param);

		Utilities.showToast(ApplicationNekt.getAppContext(),
				ApplicationNekt.getAppContext().getString(R.string.sent_invite_via_free_sms_formatted, contact.getTitle()));

	}

	/**
	 * Shows the given message, or the generic try-later text when it is empty; param and errorCode
	 * are not read.
	 */
	public void showInviteError(Object param, int errorCode, String errorMessage) {

		if(Utilities.isEmpty2(errorMessage) )
			errorMessage = ApplicationNekt.getAppContext().getString(R.string.unknown_error_try_later);

		Utilities.showToast(ApplicationNekt.getAppContext(), errorMessage );
		
	}
	/**
	 * Stores the caller's list itself, so removeItemAt removes from that same list.
	 */
	public void setContacts(ArrayList<ContactItem> contacts) {
		this.contacts = contacts;
	}
	public void showConnectSentToast(Object param) {
		ContactItem contact = getContact(param);
		Utilities.showToast(ApplicationNekt.getAppContext(),
				ApplicationNekt.getAppContext().getString(R.string.connection_invite_sent, contact.getTitle()));
	}
	public void showConnectError(Object param, int errorCode, String errorMessage) {
		
		if(Utilities.isEmpty2(errorMessage) )
			errorMessage = ApplicationNekt.getAppContext().getString(R.string.unknown_error_try_later);

		Utilities.showToast(ApplicationNekt.getAppContext(), errorMessage );
		
	}
	
	@Override
	public int getItemCount() {
		return (contacts != null)? contacts.size(): 0;
	}
	
	/**
	 * The contact's hashCode serves as the stable id; 0 when no list is set.
	 */
	@Override
	public long getItemId(int position) {
		
		return (contacts != null)? contacts.get(position).hashCode() : 0;
	}
	
	/**
	 * Every position is type 100.
	 */
	@Override
	public int getItemViewType(int position) 
	{
		ContactItem contact = (ContactItem) contacts.get(position);

		return 100;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		
			bindCard( (InviteeViewHolder)holder, position );

	}
	
	
	/**
	 * Delegates to createCardViewHolder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
			return createCardViewHolder(parent, viewType);
		
		
	}

}
