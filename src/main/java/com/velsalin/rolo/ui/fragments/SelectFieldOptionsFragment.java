/*
 * Shows a list of selectable share fields with optional OK and Cancel buttons, and relays the
 * button presses to the host activity. The integer activityId, read from the "activityID" argument
 * and defaulting to 4, picks the host type: with 4 the host is cast to ActivitySendSMS and with 5
 * to ActivitySendContactInfoV2, so the fragment must be attached to the matching activity.
 * onViewCreated applies argument overrides for the titles and button visibility, then builds the
 * adapter and fills it from the "contactObject" argument; setContacts can later replace those
 * items.
 */
package com.velsalin.rolo.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfoV2;
import com.velsalin.rolo.ui.activities.ActivitySendSMS;
import com.velsalin.rolo.ui.support.SimpleOptionsAdapter;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class SelectFieldOptionsFragment extends Fragment {

    public RoloButton  okButton;
    public RoloButton  cancelButton;
    private SimpleOptionsAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Default title, replaced by the "selectFieldsToolbarTitle" argument and applied to the host
     * toolbar in onResume.
     */
    private String     toolbarTitle = "Select Fields";
    /**
     * Public and mutable; onViewCreated overwrites it whenever the "activityID" argument is
     * present.
     */
    public int         activityId   = 4;

    private void loadContacts() {
        // Both supported ids load the same "contactObject" list from the arguments; for any other
        // id no items are set here.
        switch (activityId) {
        case 4:
            adapter.setItems(this.getArguments().getParcelableArrayList("contactObject"));
            break;
        case 5:
            adapter.setItems(this.getArguments().getParcelableArrayList("contactObject"));
            break;

        }
    }

    private void onCancelClicked() {
        // For ids other than 4 and 5 neither button does anything.
        switch (activityId) {
        case 4:
            ((ActivitySendSMS) getActivity()).onReload();
            break;
        case 5:
            ((ActivitySendContactInfoV2) getActivity()).cancelSend();
            break;
        }
    }

    private void onOkClicked() {
        switch (activityId) {
        case 4:
            ((ActivitySendSMS) getActivity()).isInstallIdPopupShown();
            break;
        case 5:
            ((ActivitySendContactInfoV2) getActivity()).sendIfReady();
            break;
        }
    }

    /**
     * Uses the adapter built in onViewCreated, so it must only be called once the view exists;
     * unlike loadContacts it also asks the list to redraw.
     */
    public void setContacts(ArrayList<ShareCard> profileBundles) {
        adapter.setItems(profileBundles);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_field_options_layout, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onViewCreated having set recyclerView; clearing the adapter detaches it from
        // the list when the fragment is destroyed.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.log(Log.DEBUG, "resume in FragmentSelectFieldOptions");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar belongs to the host activity, so that id must exist in its layout; the title
        // is set again on every resume.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitle(toolbarTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        okButton = (RoloButton) view.findViewById(R.id.ok_button_title);
        cancelButton = (RoloButton) view.findViewById(R.id.cancel_button_title);

        if (getArguments() != null) {
            // Each override is read with getSerializable and cast, so these keys must hold an
            // Integer, Strings and a Boolean respectively.
            Object activityType = getArguments().getSerializable("activityID");
            if (activityType != null) {
                activityId = (Integer) activityType;
            }
            Object title = getArguments().getSerializable("selectFieldsToolbarTitle");
            if (title != null) {
                toolbarTitle = (String) title;
            }
            Object cancelBtnTitle = getArguments().getSerializable("selectFieldsCancelTitle");
            if (cancelBtnTitle != null) {
                cancelButton.setText((String) cancelBtnTitle);
            }
            Object checkButtonTitle = getArguments().getSerializable("selectFieldsOkTitle");
            if (checkButtonTitle != null) {
                okButton.setText((String) checkButtonTitle);
            }
            Object disableButtonsObject = getArguments().getSerializable(
                    "selectFieldsDisableButton");
            // A missing flag means the buttons are shown; when they are hidden, no click listeners
            // are attached at all.
            boolean disableButtons = false;
            if (disableButtonsObject != null) {
                disableButtons = (Boolean) disableButtonsObject;
            }
            if (disableButtons) {
                okButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } else {
                okButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onOkClicked();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onCancelClicked();
                    }
                });
            }

        }
        // Only on recreation from saved state is the "phoneNumber" argument passed back to the
        // host, and only when it is non-empty and activityId is 4.
        if (savedInstanceState != null) {
            String phoneNumber = (String) getArguments().getSerializable("phoneNumber");
            if (!Utilities.isEmpty2(phoneNumber) && activityId == 4) {
                ((ActivitySendSMS) getActivity()).setPhoneNumber(phoneNumber);
            }
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(ApplicationNekt.getAppContext()));

        // Built after activityId is settled, so loadContacts takes the right branch; the adapter
        // is given the host activity and this fragment.
        adapter = new SimpleOptionsAdapter(ApplicationNekt.getAppContext(), null, getActivity(),
                SelectFieldOptionsFragment.this);
        loadContacts();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The soft keyboard is hidden as soon as the option list appears.
        Utilities.hideKeyboardFromActivity(getActivity());

    }

}
