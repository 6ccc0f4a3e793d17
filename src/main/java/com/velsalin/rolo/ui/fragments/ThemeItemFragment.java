package com.velsalin.rolo.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velsalin.rolo.R;

public class ThemeItemFragment extends android.support.v4.app.Fragment {

    private ImageView themeImage;
    private View divider;
    private int pageIndex;

    private void showThemeImage() {
        int resId = 0;
        switch (pageIndex) {
            case 0:
                resId = R.drawable.light_themes;
                break;
            case 1:
                resId = R.drawable.dark_theme;
                break;
            case 2:
                resId = R.drawable.blue_theme;
                break;
            case 3:
                resId = R.drawable.black_theme;
                break;
            case 4:
                resId = R.drawable.mountain_stars;
                break;
            case 5:
                resId = R.drawable.green_pattern;
                break;
            case 6:
                resId = R.drawable.purple_pink_gradient;
                break;
            case 7:
                resId = R.drawable.green_blue_gradient;
                break;
        }
        themeImage.setImageResource(resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.themes_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pageIndex = getArguments().getInt("THEME_PAGE_INDEX");
        themeImage = view.findViewById(R.id.themes_base_image);
        divider = view.findViewById(R.id.theme_page_divider);
        showThemeImage();
    }
}
