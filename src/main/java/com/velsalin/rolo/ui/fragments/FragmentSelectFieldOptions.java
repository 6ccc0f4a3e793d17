/*
 * Lists ShareCard fields passed in the fragment arguments in a RecyclerView and wires OK and
 * cancel buttons that call back into the host activity. activityId picks the host: with 4 it is
 * cast to ActivitySendSMS, with 5 to ActivitySendContactInfo, and with any other value the button
 * handlers do nothing and no items are loaded. The arguments can also set the toolbar title, both
 * button titles and whether both buttons are hidden. The host must match activityId, because the
 * fragment casts getActivity() to that type.
 */
package com.velsalin.rolo.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfo;
import com.velsalin.rolo.ui.activities.ActivitySendSMS;
import com.velsalin.rolo.ui.support.SelectOptionsAdapter;
import com.velsalin.rolo.util.Utilities;

import java.io.Serializable;
import java.util.ArrayList;

public class FragmentSelectFieldOptions extends Fragment {

    private SelectOptionsAdapter fieldsAdapter;
    private RecyclerView recyclerView;
    /**
     * Default title, replaced by the selectFieldsToolbarTitle argument and applied to the
     * activity's toolbar on every resume.
     */
    private String toolbarTitle = "Select Fields";

    public TextView okButtonTitle = null;
    public RelativeLayout okButton = null;
    /**
     * Defaults to 4 unless the activityID argument is present; read by every switch in this class.
     */
    public int activityId = 4;

    /**
     * Replaces all items and redraws the whole list; this works only after onViewCreated has
     * created the adapter.
     */
    public void updateFields(ArrayList<ShareCard> updatedFields) {
        fieldsAdapter.setItems(updatedFields);
        fieldsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_field_options_layout, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter when the fragment is destroyed; recyclerView is assigned in
        // onViewCreated.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.log(3,"resume in FragmentSelectFieldOptions");
    }



    @Override
    public void onResume() {

        super.onResume();
        // The toolbar belongs to the activity, so its icon and title are set again each time this
        // fragment resumes.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitle(toolbarTitle);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Calls onReload on the SMS host for 4 or resetAndAdvance on the contact-info host for 5; any
     * other id does nothing.
     */
    private void confirmSelection() {
        switch (activityId) {
            case 4:
                    ((ActivitySendSMS) getActivity()).onReload();
                break;
            case 5:
                    ((ActivitySendContactInfo) getActivity()).resetAndAdvance();
                break;
        }
    }
    /**
     * Calls isInstallIdPopupShown on the SMS host for 4 or continueSending on the contact-info
     * host for 5; any other id does nothing.
     */
    private void cancelSelection() {
        switch (activityId) {
            case 4:
                    ((ActivitySendSMS) getActivity()).isInstallIdPopupShown();
                break;
            case 5:
                    ((ActivitySendContactInfo) getActivity()).continueSending();
                break;
        }
    } @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okButtonTitle = (TextView) view.findViewById(R.id.ok_button_title);
        okButton = (RelativeLayout) view.findViewById(R.id.ok_button);

        // Without arguments, the defaults stay in place and neither button gets a click handler.
        if (getArguments()!=null) {

            Serializable activityIdSerializable = getArguments().getSerializable("activityID");

            if (activityIdSerializable!=null)
                activityId = (Integer)activityIdSerializable;

            Serializable titleSerializable = getArguments().getSerializable("selectFieldsToolbarTitle");

            if (titleSerializable!=null)
                toolbarTitle = (String)titleSerializable;

            Serializable cancelButtonTitleSerializable = getArguments().getSerializable("selectFieldsCancelTitle");

            if (cancelButtonTitleSerializable!=null) {
                TextView  cancelButtonTitle = (TextView) view.findViewById(R.id.cancel_button_title);
                cancelButtonTitle.setText((String)cancelButtonTitleSerializable);
            }

            Serializable okButtonTitleSerializable = getArguments().getSerializable("selectFieldsOkTitle");

            if (okButtonTitleSerializable!=null)
                okButtonTitle.setText((String)okButtonTitleSerializable);


            Serializable disableButtonSerializable = getArguments().getSerializable("selectFieldsDisableButton");

            // Defaults to false, so both buttons are shown unless the argument is exactly true.
            boolean disableButtonOptionFlag = false;

            if (disableButtonSerializable!=null) {
                disableButtonOptionFlag = (Boolean)disableButtonSerializable;
            }

            RelativeLayout cancelButton = (RelativeLayout) view.findViewById(R.id.cancel_button);
            if (disableButtonOptionFlag) {
                okButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
            else {
                okButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelSelection();
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmSelection();
                    }
                });
            }
        }

        // Only when the fragment is restored from saved state does it push the phoneNumber
        // argument back into the matching host.
        if (savedInstanceState!=null) {
            String phoneNumber = (String)getArguments().getSerializable("phoneNumber");
            if (!Utilities.isEmpty2(phoneNumber)) {
                switch (activityId) {
                    case 4:
                        ((ActivitySendSMS) getActivity()).setPhoneNumber(phoneNumber);
                        break;
                    case 5:
                        ((ActivitySendContactInfo) getActivity()).setPhoneNumber(phoneNumber);
                        break;
                }

            }
        }

        recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(ApplicationNekt.getAppContext()));

        // The adapter starts with null items and gets the "contactObject" list from the arguments
        // before it is attached.
        fieldsAdapter = new SelectOptionsAdapter(ApplicationNekt.getAppContext(), null, getActivity(), this);

        loadFieldsFromArguments();
        recyclerView.setAdapter(fieldsAdapter);
        recyclerView.setHasFixedSize(true);
        Utilities.hideKeyboardFromActivity(getActivity());
    }

    /**
     * Both ids read the same "contactObject" list.
     */
    private void loadFieldsFromArguments() {
        switch (activityId) {
            case 4:
                fieldsAdapter.setItems(getArguments().getParcelableArrayList("contactObject"));
                break;
            case 5:
                fieldsAdapter.setItems(getArguments().getParcelableArrayList("contactObject"));
                break;
        }
    }
}
