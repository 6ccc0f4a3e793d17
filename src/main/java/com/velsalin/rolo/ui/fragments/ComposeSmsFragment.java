/*
 * Shows a screen for writing an SMS to one recipient, whose id, number, name and picture URL come
 * from the fragment arguments. onViewCreated fills the recipient header, loads or hides the avatar
 * and wires the attach button, the send button and the message field. Sending passes the number
 * and typed text to Utilities.sendSmsWithSimChoice and finishes the host activity on success. The
 * host activity must be an ActivitySendSMS, because it is cast to that type both for the attach
 * button and for prefilling the message from its contacts field.
 */
package com.velsalin.rolo.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.ui.activities.ActivitySendSMS;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

public class ComposeSmsFragment extends Fragment
{
	/**
	 * These views are assigned in onViewCreated; onDestroy null-checks them because it may run
	 * without them having been set.
	 */
	private RelativeLayout attachButton = null;
	private RelativeLayout sendButton = null;
	private EditText messageInput = null;


	private RoundedImageView contactImage = null;
	private String contactId = null;
	private String phoneNumber = null;
	private String displayName = null;
	private String imageUrl = null;
	private String draftText = null;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without a parent, so the fragment manager attaches the returned
		// view to the container.
		return inflater.inflate(R.layout.compose_sms_fragment_layout, null);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Clearing the listeners removes the anonymous classes' references to this fragment from
		// the buttons.
		if (attachButton != null)
			attachButton.setOnClickListener(null);

		if (sendButton != null)
			sendButton.setOnClickListener(null);

	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// This runs on every resume, so the shared toolbar in the host layout gets this screen's
		// back icon and title each time the screen is shown.
		Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.actionbar_back);
		toolbar.setTitle(R.string.send_sms);
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState)
	{
		super.onViewCreated(rootView, savedInstanceState);

		// Each argument is optional, and a missing key leaves its field null; any value that is
		// present must be a String, or the cast throws ClassCastException.
		if (getArguments() != null)
		{
			Object object = getArguments().getSerializable("contactId");
			if (object != null)
				contactId = (String) object;

			object = getArguments().getSerializable("phoneNumber");
			if (object != null)
				phoneNumber = (String) object;

			object = getArguments().getSerializable("displayName");
			if (object != null)
				displayName = (String) object;

			object = getArguments().getSerializable("imageUrl");
			if (object != null)
				imageUrl = (String) object;
		}

		RelativeLayout sendToPhone = (RelativeLayout) rootView.findViewById(R.id.send_to_phone);
		RelativeLayout sendToName = (RelativeLayout) rootView.findViewById(R.id.send_to_name);

		TextView toTextPhone = (TextView) rootView.findViewById(R.id.send_to_phone_label);
		toTextPhone.setText(phoneNumber);

		TextView toTextName = (TextView) rootView.findViewById(R.id.send_to_name_label);
		toTextName.setText(displayName);

		// The choice tests the label text, not displayName, so a null name shows as an empty label
		// and selects the phone row; for example, a name of "" shows the number, and a name of
		// "Ann" shows the name row.
		if(Utilities.isEmpty2(toTextName.getText().toString()))
		{
			sendToPhone.setVisibility(View.VISIBLE);
			sendToName.setVisibility(View.GONE);
		}
		else
		{
			sendToPhone.setVisibility(View.GONE);
			sendToName.setVisibility(View.VISIBLE);
		}

		contactImage = (RoundedImageView) rootView.findViewById(R.id.send_to_image);
		// When a URL is present, the avatar is loaded square, with the
		// avatar_with_text_avatar_size dimension as both width and height.
		if (!Utilities.isEmpty2(imageUrl))
		{
            ImageUtils.loadImageUncached(imageUrl, ApplicationNekt.getAppContext(),
                    contactImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));

			contactImage.setVisibility(View.VISIBLE);
		}
		else
		{
            ImageUtils.clearImage(contactImage);
			contactImage.setVisibility(View.GONE);
			// When there is no avatar, the name label gets 20 pixels of horizontal padding in
			// place of the hidden image.
			toTextName.setPadding(20, 0, 20, 0);
		}

		attachButton = (RelativeLayout) rootView.findViewById(R.id.attach_button);
		attachButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The attach button only asks the host activity to run its onRefresh.
				ActivitySendSMS activity = (ActivitySendSMS)getActivity();
				activity.onRefresh();
			}
		});


		sendButton = (RelativeLayout) rootView.findViewById(R.id.send_button);
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The text is read at the moment of the click; on success the host activity is
				// finished, and on failure nothing is done, so the screen stays open with the text
				// kept.
				Utilities.sendSmsWithSimChoice(ComposeSmsFragment.this.getActivity(), phoneNumber, messageInput.getText().toString(),new FileOperationListener() {
					@Override
					public void onSuccess() {

						ComposeSmsFragment.this.getActivity().finish();
					}
					@Override
					public void onFailure() {

					}
				},null,null);
			}
		});

		messageInput = (EditText) rootView.findViewById(R.id.edit_sms);
		messageInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// The minimum height follows the line count plus one, capped at 4; for example,
				// "a\nb" splits into 2 parts and gives 3 lines, five lines give 4, and "a\n" gives
				// 2 because split drops trailing empty strings.
				if (s != null && s.length() > 0)
				{
					String[] values = s.toString().split("\n");
					int count2 = values.length + 1;
					if (count2 > 4)
						count2 = 4;

					messageInput.setMinLines(count2);
					messageInput.setMaxLines(4);
				}
				else
				{
					messageInput.setMinLines(2);
					messageInput.setMaxLines(4);
				}
			}
		});

		// The watcher is added before this setText, so prefilled contact names also resize the
		// field.
		ActivitySendSMS activitySendSMS = (ActivitySendSMS)getActivity();
		if(activitySendSMS.contacts != null)
		{
			String contacts = Utilities.getContactName(activitySendSMS.contacts);
			messageInput.setText(contacts);
		}



		// The keyboard is opened for the message field as soon as the view is ready.
		Utilities.showKeyboard(getActivity(), messageInput);
	}

}
