/*
 * Shows one help request followed by its responses in a RecyclerView. Position 0 is always the
 * request card, bound by bindHeaderRow, and each later position p shows response p-1 through
 * bindItemRow. setData supplies both parts, and setActivity supplies the activity as listener for
 * the contact-card buttons, so it must run before those buttons are tapped. Header and rows both
 * resolve the person either as the current user or from the cache by the uuid in the item's data.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.ui.activities.ActivityPostResp;
import com.velsalin.rolo.ui.holders.EmptyViewHolder;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class PostRespAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

	private final Context context;
	private ArrayList<HelpResponse> itemData;
	private HelpRequest headerData;

	private ActivityPostResp activity;
	/**
	 * Receives contact-card button taps; stays null until setActivity.
	 */
	private PostRespListener listener;
	public PostRespAdapter(Context context) {
		this.context = context;

	}

	//HEADER ROW
	private void bindHeaderRow(final HelpCardViewHolder holder, HelpRequest request, int type){
		final ContactItem contact;

		if(request.isMine())
			contact = ContactCache.getInstance().currentContact;
		else {
			// For someone else's request, the uuid in the request data maps to a contact id and
			// then to the cached contact.
			String contactId = ContactCache.getInstance().getContactIdForUuid(request.getData());
			contact = ContactCache.getInstance().getContactById(contactId);
		}

		holder.bindIncomingRequest(request.isMine(), contact);

		holder.setQuestion(request.getMessage());
		holder.setUpdatedTime(request.getCreationTime());

		// Own requests get profile defaults; others get the resolved contact's connection details.
		if(request.isMine())
			holder.bindProfileDefaults();
		else
			holder.bindConnection(contact);

		holder.setResponseCount(request.getResponseCount(), request.getLatestTime());

		// The card is read-only on this screen: call to action hidden, card not clickable, action
		// shown.
		holder.hideCta();
		holder.setCardClickable(false);
		holder.showAction();
	}

	//ITEM ROW
	private void bindItemRow(ContactCardViewHolder holder, final HelpResponse response, int type){

		ContactItem contact = null;
		if(response.isMine())
			contact = ContactCache.getInstance().currentContact;
		else {
			String id = ContactCache.getInstance().getContactIdForUuid(response.getData());
			// getContactById is called only with a non-null id; when none is found, contact stays
			// null and the name shows "Unknown".
			if(id != null)
				contact = ContactCache.getInstance().getContactById(id);

		}

		holder.setName(contact != null? contact.getTitle(): "Unknown");
		holder.setResponseText(response.getText());

		holder.setUpdatedTime(response.getUpdateTime());

		if( response.isMine() )
			holder.bindDefaultAvatar();
		else
			holder.bindContact(contact, response.getResponderName() );

		holder.showDivider();
		holder.setAttachmentVisible(response.hasAttachment());

		// Buttons are wired only when bindContactCard reports the card as shown; primary asks for
		// contact suggestions, secondary opens add-contact, each passing this response.
		if(response.hasAttachment() ) {
			boolean isVisible = holder.bindContactCard(response);
			if(isVisible) {
				holder.contactCardPrimaryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.showContactSuggestions(response);
					}
				});
				holder.contactCardSecondaryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.openAddContact(response);
					}
				});
			}
		}

	}

	private static void logMessage(String message) {
		Utilities.log(5, "---> (AdapterPostResp): " + message);
	}

	public void setActivity(ActivityPostResp activity) {
		this.activity = activity;
		// The activity doubles as the PostRespListener.
		this.listener = activity;
	}

	public void setData(HelpRequest request, ArrayList<HelpResponse> responses) {
		headerData = request;
		itemData = responses;
	}
	
	@Override
	public int getItemCount() {

		// Zero rows until both parts are set; otherwise one header plus the responses, e.g. 3
		// responses give 4 rows.
		if (headerData == null || itemData == null)
			return 0;

		return itemData.size()+1;

	}

	@Override
	public int getItemViewType(int position) {

		// Only two types exist: 1 for the header at position 0 and 2 for every response.
		if (position == 0)
			return 1;
		else
			return 2;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
	{
		int type = getItemViewType(position);

		switch (type) {
			case 1: {

				bindHeaderRow((HelpCardViewHolder)holder, headerData, type);

			}

			break;
			case 2: {

				bindItemRow((ContactCardViewHolder) holder, itemData.get(position - 1), type);
			}
			break;
			// getItemViewType yields only 1 or 2, so this branch just logs.
			default: {

				logMessage("onBindViewHolder: PANIC unknown type: " + type);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		switch(viewType){
			case 1:
				View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_qn_from_conn, null) ;
				HelpCardViewHolder cv0 = new HelpCardViewHolder( v0 );
				return cv0;

			case 2:
				View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.resp_for_req, null) ;
				ContactCardViewHolder cv1 = new ContactCardViewHolder( v1 );
				return cv1;

			// Any other type gets an empty placeholder row.
			default:
				View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.invalidrowlayout, null) ;
				EmptyViewHolder emptyRowHolder = new EmptyViewHolder(v3);
				return emptyRowHolder;

		}
	}

}
