package com.velsalin.rolo.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;

/**
 * One page of the app tour (ActivityTour): the title and text of the page given by TOUR_PAGE_INDEX.
 */
public class TourPageFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tour_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int pageIndex = getArguments() != null ? getArguments().getInt("TOUR_PAGE_INDEX") : 0;
        String[] titles = getResources().getStringArray(R.array.tour_page_titles);
        String[] texts = getResources().getStringArray(R.array.tour_page_texts);
        if (pageIndex < 0 || pageIndex >= titles.length) {
            pageIndex = 0;
        }
        ((TextView) view.findViewById(R.id.tour_page_title)).setText(titles[pageIndex]);
        ((TextView) view.findViewById(R.id.tour_page_text)).setText(texts[pageIndex]);
    }
}
