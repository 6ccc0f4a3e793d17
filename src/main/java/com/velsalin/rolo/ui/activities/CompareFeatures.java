/*
 * Shows the free and premium feature lists in tabs, based on the subscription state reported by
 * SubscriptionManager. onCreate applies the theme, sets the layout and wires the toolbar back
 * button to finish the screen. Every onResume rebuilds the pager adapter and tab labels, so the
 * screen reflects the current premium state each time it returns to the foreground. The adapter
 * serves two FeaturesFragment pages to non-premium users and one to premium users, choosing each
 * page's list through an INTENT_FEATURES_TYPE argument of 10 or 20.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.b.ab;
import android.support.v4.b.q;
import android.support.v4.b.v;
import android.support.v4.view.ViewPager;
import android.support.v7.app.e_2;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.fragments.FeaturesFragment;
import com.velsalin.rolo.ui.support.SubscriptionManager;
import com.velsalin.rolo.ui.views.CustomViewPager;
import com.velsalin.rolo.util.Utilities;

public class CompareFeatures extends e_2 {

    private ViewPager viewPager;
    private FeaturesPagerAdapter pagerAdapter = null;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks it up.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_features);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setup runs on every resume rather than once in onCreate, so coming back from the
        // subscription dialog rebuilds pages and labels from the latest premium state.
        setupViews();
    }

    /**
     * Set up view pager and tabs
     */
    private void setupViews() {
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {
            setupAdapter(viewPager);
        }
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        RoloButton upgradeButton = (RoloButton) findViewById(R.id.upgrade_button);

        // Non-premium users get two tabs (free at index 0, premium at index 1), and the pager
        // opens on index 1 so the premium list shows first; premium users get a single page, so
        // the tab strip and upgrade button are hidden.
        if (!SubscriptionManager.getInstance().isPremium()) {
            getSupportActionBar().a(getString(R.string.activity_name_upgrade_account));
            if (tabLayout.a(0) != null)
                tabLayout.a(0).a(getString(R.string.tab_free));
            if (tabLayout.a(1) != null)
                tabLayout.a(1).a(getString(R.string.tab_premium));
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSubscriptionDialog();
                }
            });
            viewPager.setCurrentItem(1);
        } else {
            getSupportActionBar().a(getString(R.string.activity_name_premium_feature));
            if (tabLayout.a(0) != null)
                tabLayout.a(0).a(getString(R.string.tab_premium));
            upgradeButton.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Prepare ViewPager and set adapter for showing features
     */
    private void setupAdapter(ViewPager viewPager) {
        pagerAdapter = new FeaturesPagerAdapter(getSupportFragmentManager(), ApplicationNekt.getAppContext());
        viewPager.setAdapter(pagerAdapter);
    }

    private void openSubscriptionDialog() {
        Intent intent = new Intent(ApplicationNekt.getAppContext(), ActivitySubscriptionDialog.class);
        // Request code 125 tags this launch; the next onResume re-reads the premium state when the
        // dialog closes.
        startActivityForResult(intent, 125);
    }

    static class FeaturesPagerAdapter extends ab {

        Context context;
        /**
         * Maps a page position to the fragment created for it in a; destroyItem removes the entry
         * when the pager discards that page.
         */
        SparseArray<q> fragments = new SparseArray<>();

        public FeaturesPagerAdapter(v fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Builds the page for a position: position 0 gets type 20 for premium users and 10
         * otherwise, and position 1 always gets 20. For a non-premium user, page 0 lists free
         * features (10) and page 1 premium ones (20). Any other position stores and returns null,
         * which getCount keeps out of range.
         */
        @Override
        public q a(int position) {
            Bundle args = new Bundle();
            q fragment = null;
            switch (position) {
                case 0:
                    fragment = new FeaturesFragment();
                    Bundle b = new Bundle();
                    // 20 lists premium features, 10 lists free features
                    if (SubscriptionManager.getInstance().isPremium()) {
                        b.putInt("INTENT_FEATURES_TYPE", 20);
                    } else {
                        b.putInt("INTENT_FEATURES_TYPE", 10);
                    }
                    fragment.setArguments(b);
                    break;
                case 1:
                    fragment = new FeaturesFragment();
                    args.putInt("INTENT_FEATURES_TYPE", 20);
                    fragment.setArguments(args);
                    break;
            }
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Only logs the inherited result and returns it unchanged.
            Utilities.log(5, "Position " + super.getItemPosition(object));
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // One page for premium users and two otherwise, matching the tabs labelled in
            // setupViews.
            return SubscriptionManager.getInstance().isPremium() ? 1 : 2;
        }
    }
}
