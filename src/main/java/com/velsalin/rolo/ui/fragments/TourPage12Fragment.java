package com.velsalin.rolo.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;

/**
 * Extra page of the app tour (ActivityTour, index 12): where to find the tour again.
 */
public class TourPage12Fragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tour_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tour_page_title)).setText(R.string.tour_again_title);
        ((TextView) view.findViewById(R.id.tour_page_text)).setText(R.string.tour_again_text);
    }
}
