/*
 * Lists contacts in a RecyclerView in one of two modes, chosen by the "activityID" argument: mode
 * 1 is a home list that can hold a tip row and an ad row and shows or hides HomeActivityNew views
 * while scrolling, and mode 3 is a picker inside ActivityContactPicker with frequent and
 * all-contact sections. Work runs in BackgroundTask instances tagged with type codes, whose
 * results come back through taskCallback into onTaskResult: 176 loads the list, 71 looks up one
 * contact and 158 stores a default number. The fragment is a ContactCache listener from onResume
 * to onPause, and isLoading stops list loads from overlapping.
 */
package com.velsalin.rolo.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.fastscroll.FastScrollRecyclerView;
import com.velsalin.rolo.ipmsg.IpMsgManager;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.PrioritizedText;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.activities.ActivityContactPicker;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfoV2;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.dialogs.ChooserDialogHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.CallerListAdapter;
import com.velsalin.rolo.ui.support.DoneListener;
import com.velsalin.rolo.ui.support.EndlessScrollListener;
import com.velsalin.rolo.ui.support.ExtraItem;
import com.velsalin.rolo.ui.support.HistoryTouchListener;
import com.velsalin.rolo.ui.support.SupportMarker;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ContactPickerFragment extends ContactFragmentBase  implements LifecycleListener , BackupObserver
{
	FastScrollRecyclerView recyclerView;
	LinearLayoutManager layoutManager;
	private SpacingItemDecoration itemDecoration;
	private HistoryTouchListener touchListener;
	public CallerListAdapter adapter;
	private RelativeLayout loadingLayout;
	private TextView loadingText;
    /**
     * entryPosition records where buildDisplayList placed selectedEntry, and is -1 until then; it
     * is passed on to Utilities.refreshAdapter.
     */
    AdHolder selectedEntry = null;
    public int entryPosition = -1;
	private ValueCallback taskCallback;
	private SupportMarker placeholder;

	private String lastQuery = null;
	private ContactItem selectedContact = null;
	private String messageText = null;
	private String selectedContactId;
	private ArrayList<ContactItem> contacts = null;
	private ArrayList<ContactItem> filteredContacts = null;
	private ArrayList<GroupedContact> recentItems = null;
	private ArrayList<GroupedContact> recentItemsCopy = null;
	/**
	 * The values 1 and 3 are handled; the value comes from the "activityID" argument and defaults
	 * to 1.
	 */
	public int listMode = 1;
	private String pendingAction = "";
	/**
	 * searchContacts sets awaitingAction; when it is true, a type-71 result is routed to
	 * handleQuickAction with pendingAction.
	 */
	private boolean awaitingAction = false;

	/**
	 * These are saved before permission checks so that onRequestPermissionsResult can replay the
	 * same action.
	 */
	private Object pendingItem;
	private String pendingActionType;
	private boolean fromRologram;
	private DialogHelper2 quickActionHelper;

	private boolean isLoading;

	private int maxLoadingDots = 3;
	private int loadingDotIndex = 0;
	private boolean isLoadingAnimating = false;
	private View rootView;

	/**
	 * Returns null for a null list, and otherwise copies it, may put the tip first, and inserts
	 * the ad row at the manager's position; with 10 contacts plus a tip (11 items), position 5
	 * inserts at 5, and position 20 appends at index 11.
	 */
	private ArrayList<Object> buildDisplayList(ArrayList<ContactItem> contacts2)
	{

		if (contacts2 == null)
			return null;

		ArrayList<Object> newList = new ArrayList<Object>();
		newList.addAll(contacts2);

		newList = addPhoneVerificationTip(newList);
        if (selectedEntry != null)
        {
            int position = getItemPosition(100);
            if (newList.size() > position)
            {
                newList.add(position, selectedEntry);
                entryPosition = position;
            }
            else
            {
                entryPosition = newList.size();
                newList.add(selectedEntry);
            }
        }
		return newList;
	}

	@Override
	public void onError(String error) {

	}

	/**
	 * The dots start after 300 ms, and loadingAnimator reposts itself only while
	 * isLoadingAnimating is true.
	 */
	private void showLoading(View rootView)
	{
		loadingLayout=(RelativeLayout)rootView.findViewById(R.id.loadingLayout);
		loadingText=(TextView)rootView.findViewById(R.id.loadingText);

		loadingLayout.setVisibility(View.VISIBLE);
		loadingDotIndex=0;
		loadingHandler.postDelayed(loadingAnimator,300);
	}

	private Runnable loadingAnimator = new Runnable()
	{

		@Override
		public void run()
		{
			String loadingTextValue = getString(R.string.loading_text);
			String dots="...";

			// The index runs 0, 1, 2, giving ".", "..", "..."; it resets when it reaches
			// maxLoadingDots (3), which keeps substring within the three-character string.
			loadingText.setText(loadingTextValue+dots.substring(0, loadingDotIndex+1));
			loadingDotIndex++;
			if(isLoadingAnimating)
				loadingHandler.postDelayed(loadingAnimator, 300);

			if(loadingDotIndex==maxLoadingDots)
				loadingDotIndex=0;
		}
	};
	private Handler loadingHandler=new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
		}

	};


    /**
     * If the contact has a primary number, a SIM choice for a call is shown; if not, the user
     * picks a number, which is stored as the default through task 158.
     */
    private void sendToContact(ProfileBundle bundle)
    {
        ArrayList<Section> numbersList = bundle.getEntries();
        String phone = Utilities.getPrimaryNumber(numbersList);

        if(phone == null)
        {
            Utilities.log(5, "Contact list : contact doesn't have primary Number");
            Utilities.showRecipientDialog(getActivity(), bundle.getEntries(), new Listeners.BindListener() {
                @Override
                public void onBind(Section section)
                {
                    setDefaultPhone(section);
                }
            }, true);
        }
        else
        {
            Utilities.showSimSelectionForCall((Activity)getActivity(),phone, null);
        }

    }

	/**
	 * The action and result are saved before anything else, so that a permission granted later can
	 * replay this call; "share" and "message" proceed only if requestPermissions (106 or 107)
	 * returns true at once.
	 */
	private void handleQuickAction(Object result,String action)
	{
		if (getActivity() == null)
		{
			Utilities.log(2, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
			return;
		}
		pendingItem = result;
		pendingActionType = action;

		switch (action)
		{
			case "share":
				if (PermissionManager.getInstance().requestPermissions(this, 106))
				{
					Utilities.log(2, "QUICK_ACTION_SHARE is clicked!");
					Intent intent = new Intent(getActivity(), ActivitySendContactInfoV2.class);
					intent.putExtra("rologram_view_type", 3);
					intent.putExtra("rologram_initiated_cache_data", selectedContact);
                    intent.putExtra("rologram_initiated_from_ez_menu", true);
					intent.putExtra("rologram_origin_contact_detail", (ProfileBundle) result);
					getActivity().startActivity(intent);
				}

				break;

			case "notes":
			{
				ConversationInfo info = new ConversationInfo();
				info.setCount(102);
				Utilities.openNoteFragment(this, 208, info, selectedContact);
				break;
			}
			case "reminder":
			{
				Utilities.log(2, "QUICK_ACTION_NOTES is clicked!");
				ConversationInfo info = new ConversationInfo();
				info.setCount(103);
				// The reminder case casts the host to HomeActivityNew to get its dialogListener.
				quickActionHelper.showDialog(getActivity(), info, selectedContact,((HomeActivityNew)getActivity()).dialogListener);
				break;
			}
			case	"message":
				if (PermissionManager.getInstance().requestPermissions(this, 107))
				{
					Utilities.log(2, "QUICK_ACTION_Message is clicked!");
					ArrayList<Section> numbersList = ((ProfileBundle) result).getEntries();
					messageText = Utilities.getReceiverPhoneNumber(numbersList, false);
					// When no receiver number is found but numbers exist, the chosen number
					// becomes the default and the SMS target; with an empty list the composer
					// opens with messageText still null.
					if (messageText == null && numbersList.size() > 0)
						Utilities.showRecipientDialog(getActivity(), numbersList, new Listeners.BindListener() {
							@Override
							public void onBind(Section section)
							{
								setDefaultPhone(section);
								messageText = section.getIdentifier();
								openSmsComposer();
							}
						}, false);
					else
						openSmsComposer();
				}
				break;
		}
	}

	public void openSmsComposer()
	{
		if(getActivity() == null)
		{
			Utilities.log(5, "AND-3312 - Unable to get activity for send sms");
			return;
		}
		ChooserDialogHelper dialogHelper = new ChooserDialogHelper(getActivity(), selectedContact, messageText);
		// The invite dialog is shown only after the chooser reports it is done.
		dialogHelper.showChooser(new DoneListener()
		{
			@Override
			public void onDone()
			{
                IpMsgManager.getInstance().showInviteDialog(getActivity());
			}
		});

	}

	private boolean shouldShowPhoneVerificationTip()
	{
		// All four conditions must hold: mode 1, phone not verified, the tip preference set, and
		// tip 50 due.
		return 	listMode == 1 &&
				!AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")
				&& AppPreferences.getBoolean3("KEY_TIPS_LOG_PHONE_VERIFY_TIP_HOME")
				&& TipManager.getInstance().isTipsLaterDue(50);
	}

	private ArrayList<Object> addPhoneVerificationTip(ArrayList<Object> newList2)
	{
		if(shouldShowPhoneVerificationTip())
		{
			Utilities.log(5, "Phone  not verified. so display phone verification tip");
			if (newList2 == null)
				newList2 = new ArrayList<Object>();

			ExtraItem item = new ExtraItem();
			// The tip goes in at index 0, ahead of the ad insertion, so the ad position counts the
			// tip row.
			newList2.add(0, item);
		}
		return newList2;
	}

	private void hideLoading()
	{
		isLoadingAnimating=false;

		if(loadingLayout!=null){
			loadingLayout.setVisibility(View.GONE);
		}
	}

	private void refreshList()
	{
		hideLoading();

		// Mode 3 refreshes the frequent section and filtered list directly; other modes go through
		// applyAdapter with entryPosition.
		if(listMode == 3)
		{
			adapter.setFrequentContacts(recentItemsCopy);
			ArrayList<Object> newList = buildDisplayList(filteredContacts);
			adapter.setItems(newList);
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter.setItems(buildDisplayList(contacts));
			applyAdapter(adapter, false);
		}
	}

	public void applyAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean isAssetObject)  {
		Utilities.refreshAdapter(adapter, isAssetObject, entryPosition);
	}

	public void onContactClicked(View view, int position)
	{
		ContactItem contact = null;

		// Mode 3 maps the row index past the section headers; with the frequent header at 0 and
		// the all header at 4, position 2 gives recentItemsCopy[1] and position 6 gives
		// filteredContacts[1], while taps on a header are ignored.
		if(listMode == 3)
		{
			final int indexOfAllContact = adapter.getAllContactsHeaderPosition();
			final int indexOfFraquentContact  = adapter.getFrequentHeaderPosition();
			if(position<indexOfAllContact) // has frequent contact
			{
				if(position ==indexOfFraquentContact)
					return;

				contact = recentItemsCopy.get(position - (indexOfFraquentContact+1));

			}
			else
			{
				if(position == indexOfAllContact)
					return;

				contact = filteredContacts.get(position - (indexOfAllContact+1));
			}
		}
		else
		{
		     contact = (ContactItem)contacts.get(position);
		}


		if(contact != null)
		{
			// The host's dialogCancelled flag blocks repeat taps; the lookup runs with showOptions
			// false, so its result goes to confirmSelection.
			if(listMode == 3)
			{
				// not to open dialog multiple times
				if(((ActivityContactPicker)getActivity()).dialogCancelled)
					return;

				((ActivityContactPicker)getActivity()).dialogCancelled = true;
				((ActivityContactPicker)getActivity()).setCurrentContact(contact);
				searchContacts(contact.getKey(),false);

			}
			else
			{
				Utilities.openProfileFromFragment(this, contact, String.valueOf(position));
			}
		}

	}

	public void setDefaultPhone(Section section)
	{
		// Type 158 stores the chosen number as the default; a result of 1 is only logged.
		new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, section, 158).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	public void onTaskResult(Object result, int taskType)
	{

		switch (taskType)
		{
		case 71:
			if (result == null)
				break;
			if(awaitingAction)
			{
				handleQuickAction(result, pendingAction);
			}
			else if(listMode == 3)
			{
				if(getActivity() !=null)
					((ActivityContactPicker)getActivity()).confirmSelection(((ProfileBundle)result));
			}
			else
			{
                sendToContact((ProfileBundle) result);
			}
			break;

		case 158:
			if(result != null)
			{
				int val = 0;
				val = ((Integer) result).intValue();
				if(val == 1){
					Utilities.log(5, "Error during Set Default from popup" );
				}
			}
			break;

		case 176:
			// isLoading is cleared before the null check, so a load that returned nothing can be
			// requested again.
			isLoading = false;

			if(result == null)
				break;
		
			Object[] objectsArray = ((Object[])result);
			// Element 0 holds all contacts; in mode 3, element 1 holds the frequent contacts, and
			// copies of both are kept for the adapter and for click mapping.
			contacts = ((ArrayList<ContactItem>)objectsArray[0]);
			if(listMode == 3)
			{
				recentItems = ((ArrayList<GroupedContact>)objectsArray[1]);
				recentItemsCopy = new ArrayList<GroupedContact>(recentItems);
				filteredContacts= new ArrayList<ContactItem>(contacts);
			}
			refreshList();
			break;

		case 301:
			// The result must be a Boolean; the toast and redraw happen only when it is true and
			// the fragment is attached.
			if((Boolean)result && getActivity()!=null)
			{
				Toast.makeText(getActivity(), R.string.deletecontactssuccess, Toast.LENGTH_SHORT).show();
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	public void searchContacts(String query,boolean showOptions)
	{
		awaitingAction = showOptions;
		new BackgroundTask(getActivity(), taskCallback, query, 71).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setupItemTouch()
	{
		recyclerView.setVisibility(View.VISIBLE);

		touchListener = new HistoryTouchListener(getActivity(), new HistoryTouchListener.ItemClickCallback()
		{
			@Override
			public void onItemClick(View v, int position)
			{
				onContactClicked(v,position);
			}

		});
		recyclerView.addOnItemTouchListener(touchListener);
	}

	

	public void requestContactList()
	{
		if(isLoading)
			return;

		// The request carries the mode as priority and the selected contact id as text, plus the
		// picker class name as hint when fromRologram is set.
		PrioritizedText data  = new PrioritizedText();
		data.setPriority(listMode);
		data.setText(selectedContactId );

		if(fromRologram)
			data.setHint(ActivityContactPicker.class.getName());
		
		new BackgroundTask(getActivity(), taskCallback, data, 176).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The flag is set right after the task starts, on the calling thread, and case 176 clears
		// it.
		isLoading = true;
	}

	@Override
	public void onStart2() {
		// The reload happens only while the fragment is visible, and it is posted to the UI
		// thread.
		if (isVisible()) {

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					requestContactList();
				}
			});
		}
	}


	@Override
	public void onStop2() {

	}

	@Override
	public void onComplete() {

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_contacts_new, null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The animator is stopped first, then the ad row is released through addItem and the cache
		// listener removed, before the list is detached.
		loadingHandler.removeCallbacks(loadingAnimator);
		super.addItem(selectedEntry);
        ContactCache.getInstance().removeListener(this);

		if (touchListener != null)
			recyclerView.removeOnItemTouchListener(touchListener);

		recyclerView.removeItemDecoration(itemDecoration);
		touchListener = null;
		taskCallback = null;
		recyclerView.setAdapter(null);
        recyclerView.clearOnScrollListeners();


	}

	@Override
	public void onPause()
	{
		super.onPause();
		ContactCache.getInstance().removeListener(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        AnalyticsTracker.getInstance().logPermissionResult(requestCode, getActivity());
		switch (requestCode)
		{
		case 106:
		case 107:
			// The stored action is replayed only when the first permission was granted.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				handleQuickAction(pendingItem, pendingActionType);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
			break;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
         // The listener registered here is removed in onPause; only mode 3 reloads the list and
         // sets the picker title on each resume.
         ContactCache.getInstance().addListener(this);
		if(listMode == 3)
		{
			requestContactList();
			Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			toolbar.setTitle(R.string.choose_a_contact);
		}
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState)
	{
		super.onViewCreated(rootView, savedInstanceState);

		// The arguments are read first because listMode decides the spacing, the adapter mode, the
		// ad controller and the scroll listener set up below.
		Bundle bundle = getArguments();
		if(bundle != null)
		{
			selectedContactId = bundle.getString("selectedContactId", null);
			listMode = bundle.getInt("activityID", 1);
			fromRologram = bundle.getBoolean("is_from_rologram", false);
		}

		recyclerView = (FastScrollRecyclerView) rootView.findViewById(R.id.recyclerview);

		layoutManager = new LinearLayoutManager(ApplicationNekt.getAppContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// The top spacing equals the action bar height only in mode 1.
		itemDecoration = new SpacingItemDecoration(0, (int)(ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.card_list_marin_bottom)), listMode == 1 ? (int)(ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.action_bar_height)) : 0);
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.setItemAnimator(null);

		adapter = new CallerListAdapter(ApplicationNekt.getAppContext(), this, null);
		recyclerView.setAdapter(adapter);

		taskCallback = new ValueCallback()
		{
			@Override
			public void onResult(Object result, int type) {
				onTaskResult(result, type);
			}
		};
        placeholder = new SupportMarker() {
        };
        this.rootView = rootView;
		// Mode 3 creates no ad controller, so no ad row can appear there.
		if(listMode == 3)
			adapter.setViewMode(listMode);
		else
        	attachController(1, this);

        quickActionHelper = new DialogHelper2();
        quickActionHelper.setCancelable(true);

		setupItemTouch();
		// The loading view stays up until refreshList hides it.
		showLoading(rootView);

		if (listMode == 1)
		{
			// Mode 1 relies on the host being a HomeActivityNew, whose views are shown or hidden
			// as the list scrolls.
			recyclerView.addOnScrollListener(new EndlessScrollListener()
			{
				@Override
				public void onShowRequested()
				{
					((HomeActivityNew) getActivity()).showViews();
				}

				@Override
				public void onHideRequested()
				{
					((HomeActivityNew) getActivity()).hideViews();
				}

				@Override
				public void onScrollStateChange(RecyclerView recyclerView, int newState)
				{
				}
			});
		}
	}

}
