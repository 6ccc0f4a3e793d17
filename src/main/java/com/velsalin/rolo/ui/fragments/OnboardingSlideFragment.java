package com.velsalin.rolo.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsalin.rolo.R;

public class OnboardingSlideFragment extends android.support.v4.app.Fragment {

    int pageIndex;
    ImageView sliderImage;
    TextView titleText;
    TextView subtitleText;

    boolean initialized = false;

    private void applySlideContent() {
        subtitleText.setVisibility(View.GONE);
        int message = R.string.welcome_user;
        int imageSrcId;
        switch (pageIndex) {
            case 0:
                imageSrcId = R.drawable.welcome_slide_1;
                message = R.string.slide1_message;
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(R.string.slide1_sub_message);
                break;
            case 1:
                imageSrcId = R.drawable.slide_3;
                message = R.string.slide3_message;
                break;
            case 2:
                imageSrcId = R.drawable.slide_4;
                message = R.string.slide4_message;
                break;
            default:
                imageSrcId = R.drawable.welcome_slide_1;
                break;
        }
        sliderImage.setImageResource(imageSrcId);
        titleText.setText(message);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboard_slider, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sliderImage = view.findViewById(R.id.sliderImage);
        titleText = view.findViewById(R.id.message);
        subtitleText = view.findViewById(R.id.message1);
        Bundle bundle = getArguments();
        pageIndex = bundle.getInt("ONBOARD_PAGE_INDEX");
        applySlideContent();
    }
}
