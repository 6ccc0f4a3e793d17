package com.velsalin.rolo.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen's bars as the tab lists drive them: scrolling and selection mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityNewTest {

    private HomeActivityNew start(Intent intent) {
        com.velsalin.rolo.prefs.AppPreferences.putInt("ONBOARDING_STATE", 256);
        return Robolectric.buildActivity(HomeActivityNew.class, intent).setup().get();
    }

    @Test
    public void selectionModeShowsTheCountAndBackLeavesIt() {
        HomeActivityNew home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivityNew.class));
        View toolbar = home.findViewById(R.id.home_toolbar);
        View tabs = home.findViewById(R.id.home_tabs);

        home.startSelectionMode();
        home.setSelectedCount(3);
        assertEquals("3 selected", ((TextView) home.findViewById(R.id.selection_count)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, home.floatingButton.getVisibility());
        home.hideViews();
        home.showViews();
        assertEquals(View.GONE, toolbar.getVisibility());

        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertEquals(View.GONE, home.findViewById(R.id.selection_toolbar).getVisibility());
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, home.fab.getVisibility());

        home.hideOnScroll();
        assertEquals(View.GONE, tabs.getVisibility());
        home.showOnScroll();
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void deepLinkToATabNotShownKeepsTheCurrentTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivityNew.class)
                .putExtra("selected_tab_from_deep_link", 5);
        int shownFirst = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivityNew.class)).currentTab;
        HomeActivityNew home = start(intent);
        assertEquals(shownFirst, home.currentTab);
    }
}
