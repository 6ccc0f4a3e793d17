/*
 * Lets the user page through theme previews and apply one. initViews installs ThemePagerAdapter
 * and restores the pager to the stored theme through getSavedPosition. On every page change,
 * selectPosition keeps selectedPosition, the dot indicators and the two labels in step. The apply
 * button, wired in onReload, calls onRefresh, which turns selectedPosition back into a theme id.
 * Position 0 is stored directly; every other position goes through applyTheme, which opens the
 * premium screen unless premium or referral premium is active. After a theme is stored, openHome
 * restarts the home screen.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.tips.TipManager;
import com.velsalin.rolo.ui.fragments.LocalWallpaperFragment;
import com.velsalin.rolo.ui.fragments.ThemeItemFragment;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.util.Utilities;

public class ActivityThemeSettings extends SyncResultActivity  {

    /**
     * Name and price labels; only selectPosition writes to them.
     */
    private TextView themeNameView;
    private TextView themeValueView;
    private TextView submitButton;
    /**
     * Dots 1 to 8 stand for pager positions 0 to 7, and dot 9 stands for position -1; initViews
     * hides dot 9.
     */
    private View themeDot1;
    private View themeDot2;
    private View themeDot3;
    private View themeDot4;
    private View themeDot5;
    private View themeDot6;
    private View themeDot7;
    private View themeDot8;
    private View themeDot9;
    ProgressBar progressBar;
    ViewPager themePager;
    /**
     * Last position passed to selectPosition, which onRefresh reads to pick the theme id;
     * initViews replaces the initial 0 with the saved position.
     */
    int selectedPosition = 0;

    /**
     * Looks the apply button up each time instead of keeping a field, and routes its clicks to
     * onRefresh.
     */
    private void onReload() {
        TextView apply = (TextView)findViewById(R.id.apply_button);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });


    }

    /**
     * Sends the user to the premium screen; applyTheme calls it whenever the premium check fails.
     */
    private void isInstallIdPopupShown() {
        Utilities.openPremium(this);
    }

    private void applyTheme(int themeId) {

        // Checked fresh on every apply, so premium bought since the screen opened counts at once.
        boolean premium = PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium();

        // Without premium nothing is written to theme_type and the activity stays open, so the
        // user keeps their current theme.
        if(!premium) {
            isInstallIdPopupShown();
        }
        else {
            AnalyticsTracker.getInstance().trackEvent("new_theme_applied");
            AppPreferences.putInt("theme_type", themeId);
            // The new theme_type is stored before home is restarted, so the new screen can read
            // it.
            openHome();
        }
    }

    /**
     * Maps pager positions to theme ids and must stay the exact inverse of getSavedPosition; the
     * ids are not in index order, e.g. position 3 gives applyTheme(15), and getSavedPosition maps
     * 15 back to 3.
     */
    private void onRefresh() {

        switch (selectedPosition) {
            case 0: {
                // Theme 11 skips applyTheme, so it needs no premium; selectPosition labels this
                // page as free.
                AppPreferences.putInt("theme_type", 11);
                openHome();
                break;
            }

            case 1: {
                applyTheme(12);
                break;
            }

            case 2: {
                applyTheme(13);
                break;
            }

            case 3: {
                applyTheme(15);
                break;
            }

            case 4: {
                applyTheme(14);
                break;
            }

            case 5: {
                applyTheme(16);
                break;
            }

            case 6: {
                applyTheme(17);
                break;
            }

            case 7: {
                applyTheme(18);
                break;
            }

            // Sets the base theme from the local wallpaper page's toggle: unchecked stores 11,
            // checked stores 12; if that fragment is not held, the base pref is left as it was,
            // but theme 900 is still applied.
            case -1: {
                ThemePagerAdapter adapter = (ThemePagerAdapter)themePager.getAdapter();
                LocalWallpaperFragment fragment = (LocalWallpaperFragment)adapter.getFragmentAt(-1);
                if(fragment != null && !fragment.baseThemeToggle.isChecked()) {
                    AppPreferences.putInt("local_wallpaper_base_theme", 11);
                }
                else if(fragment != null) {
                    AppPreferences.putInt("local_wallpaper_base_theme", 12);
                }

                applyTheme(900);
                break;
            }
        }

    }

    /**
     * Clears all nine dots before highlighting one, so at most one dot is ever selected; a
     * position with no case leaves every dot cleared and the labels unchanged.
     */
    private void selectPosition(int position) {

        selectedPosition = position;

        themeDot1.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot2.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot3.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot4.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot5.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot6.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot7.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot8.setBackgroundResource(R.drawable.onboard_rounded_unselected);
        themeDot9.setBackgroundResource(R.drawable.onboard_rounded_unselected);

        switch (position) {
            case 0:
                themeDot1.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_light_name));
                themeValueView.setText(getString(R.string.free_theme_label));
                break;

            case 1:
                themeDot2.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_dark_name));
                // Premium label is upper-cased here, while the free label at position 0 is shown
                // as stored.
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;

            case 2:
                themeDot3.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_blue_name));
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;

            case 3:
                themeDot4.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_black_name));
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;

            case 4:
                themeDot5.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_mountain_stars));
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;

            case 5:
                themeDot6.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_green_pattern));
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;

            case 6:
                themeDot7.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_purple_pink_gradient));
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;

            case 7:
                themeDot8.setBackgroundResource(R.drawable.onboard_rounded_selected);
                themeNameView.setText(getString(R.string.theme_green_blue_gradient));
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;

            case -1:
                themeDot9.setBackgroundResource(R.drawable.onboard_rounded_selected);
                // This position has no theme name, so the previous name is cleared, not left
                // behind.
                themeNameView.setText(null);
                themeValueView.setText(getString(R.string.premium_theme_label).toUpperCase());
                break;
        }

    }

    /**
     * Must run before anything that reads themePager, the dots or the labels: onActivityResult,
     * onRefresh and selectPosition all use these fields.
     */
    private void initViews() {

        submitButton = (TextView)findViewById(R.id.submit_button);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);


        themeDot1 = findViewById(R.id.theme_dot1);
        themeDot2 = findViewById(R.id.theme_dot2);
        themeDot3 = findViewById(R.id.theme_dot3);
        themeDot4 = findViewById(R.id.theme_dot4);
        themeDot5 = findViewById(R.id.theme_dot5);
        themeDot6 = findViewById(R.id.theme_dot6);
        themeDot7 = findViewById(R.id.theme_dot7);
        themeDot8 = findViewById(R.id.theme_dot8);
        themeDot9 = findViewById(R.id.theme_dot9);

        // With dot 9 gone, eight dots stay visible, one for each of the adapter's eight pages.
        themeDot9.setVisibility(View.GONE);

        themePager = (ViewPager)findViewById(R.id.themes_view_pager);

        themeNameView = (TextView)findViewById(R.id.theme_name);
        themeValueView = (TextView)findViewById(R.id.theme_value);

        // The adapter has to be set before setCurrentItem below, or the restored position would
        // have no pages to land on.
        themePager.setAdapter(new ThemePagerAdapter(getSupportFragmentManager()));

        int currentPosition = getSavedPosition();
        themePager.setCurrentItem(currentPosition);
        // Called directly because the page listener is added only after setCurrentItem, so the
        // restore fires no onPageSelected.
        selectPosition(currentPosition);

        themePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    // Maps the stored theme id to its pager position
    private int getSavedPosition() {
        // Any id not listed falls back to 0, the free theme, e.g. an unset or unknown id opens on
        // the first page.
        int theme = ThemeSelection.getInstance().getThemeId();
        switch (theme) {
            case 11: return 0;
            case 12: return 1;
            case 13: return 2;
            case 15: return 3;
            case 14: return 4;
            case 16: return 5;
            case 17: return 6;
            case 18: return 7;
            case 900: return -1;
            default: return 0;
        }
    }

    private void openHome() {

        Intent intent = new Intent(this, HomeActivityNew.class);
        // Clear-top and clear-task flags are set so the home activity comes up fresh with the new
        // theme; this activity does not call finish itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful 125 result is ignored, a 203 result with any result code goes to the local
        // wallpaper fragment if it is held, and super runs in every case.
        if(resultCode == RESULT_OK && requestCode == 125) {
            //Do nothing
        }
        else if(requestCode == 203) {
            ThemePagerAdapter adapter = (ThemePagerAdapter)themePager.getAdapter();
            LocalWallpaperFragment fragment = (LocalWallpaperFragment)adapter.getFragmentAt(-1);
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the layout inflates with the current
        // theme.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_themes_trail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_black);
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.myTextPrimaryColor2));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // initViews sets themePager and the dots; TipManager is told of event 4 when the screen
        // opens.
        initViews();
        onReload();
        TipManager.getInstance().onEvent(4);
    }

    /**
     * Keeps each created page in a SparseArray keyed by position so the activity can reach the
     * page's fragment; destroyItem removes entries, so only pages currently held are found.
     */
    private static class ThemePagerAdapter extends FragmentStatePagerAdapter {

        private SparseArray<Fragment> fragments = new SparseArray<>();

        private ThemePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position -1 gets a LocalWallpaperFragment with no arguments; every other position
            // gets a ThemeItemFragment told its index through THEME_PAGE_INDEX.
            Fragment fragment;
            if(position == -1) {
                fragment = new LocalWallpaperFragment();
            }
            else {
                fragment = new ThemeItemFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("THEME_PAGE_INDEX", position);
                fragment.setArguments(bundle);
            }
            fragments.put(position, fragment);
            return fragment;
        }

        /**
         * Returns null when no fragment is stored for that position, which is why callers check
         * for null.
         */
        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before the superclass destroys the page, so the map never
            // points at a destroyed fragment.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Eight pages, positions 0 to 7, one per theme id in onRefresh's positive cases.
            return 8;
        }
    }


}
