/*
 * Runs a paged app tour and remembers the last page viewed. onCreate themes the toolbar and
 * buttons, installs TourPagerAdapter with a page listener, and then calls onReload to return to
 * the page saved under LAST_SAVED_PAGE. onPageChanged runs for each selected page and for the
 * restored one. It sets which controls show for the first page, the last page (11) or a middle
 * page, and saves the position. One click listener handles next, previous, start or close, and
 * skip by view id.
 */
package com.velsalin.rolo.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.fragments.TourFinalFragment;
import com.velsalin.rolo.ui.fragments.TourPage12Fragment;
import com.velsalin.rolo.ui.fragments.TourPageFragment;
import com.velsalin.rolo.util.Utilities;

public class ActivityTour extends SyncResultActivity {

        /**
         * One listener shared by four views and dispatched on view id; next and prev just move the
         * pager one step either way.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    switch (v.getId()) {
                        case R.id.tour_next_layout: {
                            pager.setCurrentItem(pager.getCurrentItem()+1);
                            break;
                        }

                        case R.id.tour_prev_layout: {
                            pager.setCurrentItem(pager.getCurrentItem()-1);
                            break;
                        }

                        case R.id.tour_start_layout: {
                            // The action depends on the button's current text, which onPageChanged
                            // sets. Start learning moves ahead one page and records
                            // START_LEARNING_CLICKED. Close resets the saved page and finishes.
                            // Any other text does nothing.
                            if (buttonText.getText().equals(getString(R.string.tour_start_learning))) {
                                pager.setCurrentItem(pager.getCurrentItem()+1);
                                AppPreferences.putBoolean("START_LEARNING_CLICKED", true);
                                AnalyticsTracker.getInstance().trackEvent("tour_start");
                            }
                            else if (buttonText.getText().equals(getString(R.string.close_button))) {
                                // Resetting to 0 makes the next tour start from the beginning,
                                // unlike skip, which keeps the saved page.
                                AppPreferences.putInt("LAST_SAVED_PAGE", 0);
                                AnalyticsTracker.getInstance().trackEvent("tour_completed");
                                finish();
                            }
                            break;
                        }

                        // LAST_SAVED_PAGE is not reset here, so reopening the tour resumes where
                        // the user left off.
                        case R.id.tour_skip_button: {
                            AnalyticsTracker.getInstance().trackEvent("tour_skip_clicked");
                            finish();
                            break;
                        }
                    }

                }
            };
        private View nextLayout;
        private View prevLayout;
        private ViewPager pager;
        private View startLearningPage;
        private TextView buttonText;
        private TextView skipButton;

        /**
         * Hides the start-learning page and shows the pager and arrows, then restores the saved
         * page.
         */
        private void onReload() {
            startLearningPage.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            prevLayout.setVisibility(View.VISIBLE);
            nextLayout.setVisibility(View.VISIBLE);
            int currentPage = AppPreferences.getInt2("LAST_SAVED_PAGE");

            // Brings a bad saved value back to the first page; valid pages are 0 to 11, matching
            // getCount, so a stored 12 or -1 becomes 0.
            if(currentPage < 0 || currentPage >= 12) {
                currentPage = 0;
            }

            pager.setCurrentItem(currentPage);
            // Called directly so the controls match the restored page even when the pager sends no
            // selection event for it.
            onPageChanged(currentPage);
        }

        private void setNextVisible(boolean visible) {
            if(visible) {
                nextLayout.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift
                // between pages.
                nextLayout.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Sets the control state for a page and saves it, so the position survives leaving the
         * tour. For example, position 5 shows both arrows and skip, hides the main button, and
         * stores 5.
         */
        private void onPageChanged(int position) {
            // On the first page only the start-learning button and skip show; the arrows are
            // hidden.
            if(position == 0) {
                setPrevVisible(false);
                setNextVisible(false);
                buttonText.setText(getString(R.string.tour_start_learning));
                buttonText.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
            }
            else if(position == 11) {
                setPrevVisible(false);
                setNextVisible(false);
                buttonText.setText(getString(R.string.close_button));
                buttonText.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.INVISIBLE);
            }
            else {
                setPrevVisible(true);
                setNextVisible(true);
                buttonText.setVisibility(View.INVISIBLE);
                skipButton.setVisibility(View.VISIBLE);
            }

            // Written on every change, including the restore in onReload, so the stored page
            // always matches what is on screen.
            AppPreferences.putInt("LAST_SAVED_PAGE", position);
        }

        private void setPrevVisible(boolean visible) {
            if(visible) {
                prevLayout.setVisibility(View.VISIBLE);
            }
            else {
                prevLayout.setVisibility(View.INVISIBLE);
            }
        }

    /**
     * Tracked as a skip, and like skip it leaves LAST_SAVED_PAGE as it is.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AnalyticsTracker.getInstance().trackEvent("tour_skip_clicked");
    }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Theme set before super.onCreate so views inflate with it and theme attributes
            // resolve to its colours.
            ThemeHelper.applyActivityTheme(this);
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_tour);
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Title colour comes from the active theme's attribute, not a fixed resource.
            toolbar.setTitleTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", getTheme()));
            ThemeIconResources resources = ThemeIconResources.getInstance();
            toolbar.setNavigationIcon(resources.getIconIds(35)[0]);
            toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar back arrow counts as a skip, for both tracking and the kept
                    // saved page.
                    AnalyticsTracker.getInstance().trackEvent("tour_skip_clicked");
                    finish();
                }
            });

            buttonText = (TextView)findViewById(R.id.tour_button_text);
            skipButton = (TextView)findViewById(R.id.tour_skip_button);
            skipButton.setOnClickListener(clickListener);

            int themeColor = ThemeColorResolver.getInstance().resolveColor("colorAccent", getTheme());
            // The icon set must hold at least two ids: index 0 goes on the right of next and index
            // 1 on the left of prev.
            int nav[] = ThemeIconResources.getInstance().getIconIds(16);
            TextView nextButton = (TextView)findViewById(R.id.tour_next_button);
            TextView prevButton = (TextView)findViewById(R.id.tour_prev_button);
            nextButton.setCompoundDrawablesWithIntrinsicBounds(0,0,nav[0],0);
            prevButton.setCompoundDrawablesWithIntrinsicBounds(nav[1], 0, 0, 0);
            nextButton.setTextColor(themeColor);
            prevButton.setTextColor(themeColor);
            buttonText.setTextColor(themeColor);
            skipButton.setTextColor(themeColor);

            nextLayout = findViewById(R.id.tour_next_layout);
            nextLayout.setOnClickListener(clickListener);

            prevLayout = findViewById(R.id.tour_prev_layout);
            prevLayout.setOnClickListener(clickListener);

            View startLearning = findViewById(R.id.tour_start_layout);
            startLearning.setOnClickListener(clickListener);

            startLearningPage = findViewById(R.id.tour_start_learning_page);

            pager = (ViewPager)findViewById(R.id.tour_view_pager);
            // Adapter and listener go in before onReload, so the pager has pages to restore and
            // the listener handles later selections.
            pager.setAdapter(new TourPagerAdapter(getSupportFragmentManager()));
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Tracked for each selected page, whether reached by swipe or by buttons.
                    AnalyticsTracker.getInstance().trackEvent("tour_navigation");
                    onPageChanged(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            onReload();
        }

    /**
     * Builds each tour page and tells it its index through TOUR_PAGE_INDEX; positions 0 to 10
     * share TourPageFragment, 11 is TourFinalFragment, and positions with no case get null with no
     * arguments.
     */
    private static class TourPagerAdapter extends FragmentStatePagerAdapter {

        private TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 1: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 2: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 3: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 4: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 5: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 6: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 7: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 8: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 9: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 10: {
                    fragment = new TourPageFragment();
                    break;
                }

                case 11: {
                    fragment = new TourFinalFragment();
                    break;
                }

                case 12: {
                    fragment = new TourPage12Fragment();
                    break;
                }

                default: {
                    return null;
                }
            }

            // Eleven pages use the same fragment class, so this index is all that tells their
            // fragments apart.
            Bundle bundle = new Bundle();
            bundle.putInt("TOUR_PAGE_INDEX", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Twelve pages, 0 to 11, matching the bounds check in onReload and the last-page case
            // in onPageChanged.
            return 12;
        }
    }
}
