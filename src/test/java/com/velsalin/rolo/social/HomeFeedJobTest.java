package com.velsalin.rolo.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.ui.activities.ActivityTour;
import com.velsalin.rolo.ui.activities.HomeActivityNew;
import com.velsalin.rolo.ui.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The home tab, first of the launcher's tabs: the cards of a new user and the tour card's button. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedJobTest {

    /**
     * Starts the launcher and comes back to it once its first loads are done (the home tab listens
     * for its cards from onResume), then waits until the tab shows at least minCards cards.
     */
    static HomeFragment startHome(int minCards) throws InterruptedException {
        AppPreferences.putInt("ONBOARDING_STATE", 256);
        ActivityController<HomeActivityNew> launch = Robolectric.buildActivity(HomeActivityNew.class).setup();
        assertEquals(HomeActivityNew.TAB_HOME, launch.get().currentTab);
        HomeFragment tab = null;
        for (Fragment f : launch.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                tab = (HomeFragment) f;
            }
        }
        settle();
        launch.pause().resume();
        for (int i = 0; i < 100 && tab.cardAdapter.getItemCount() < minCards; i++) {
            settle();
        }
        RecyclerView cards = tab.getView().findViewById(R.id.recyclerview);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 1080, 10000);
        return tab;
    }

    /** Lets the background tasks finish and their results reach the screen. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
        }
    }

    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void aNewUserSeesThePhoneCheckTheOptimizingTheHouseAdAndTheTourCards() throws Exception {
        HomeFragment tab = startHome(4);
        assertEquals(4, tab.cardAdapter.getItemCount());
        assertEquals(500, tab.cardAdapter.getItemViewType(0));
        assertEquals(3023, tab.cardAdapter.getItemViewType(1));
        assertEquals(253, tab.cardAdapter.getItemViewType(2));
        assertEquals(3019, tab.cardAdapter.getItemViewType(3));

        RecyclerView cards = tab.getView().findViewById(R.id.recyclerview);
        List<String> shown = texts(cards, new ArrayList<String>());
        assertTrue(shown.toString(), shown.contains(tab.getString(R.string.phone_not_verified)));
        assertTrue(shown.toString(), shown.contains(tab.getString(R.string.started_optimizing_hdr1)));
        assertTrue(shown.toString(), shown.contains(tab.getString(R.string.house_ad_pro_header)));
        assertTrue(shown.toString(), shown.contains(tab.getString(R.string.home_take_tour_text)));

        cards.getChildAt(3).findViewById(R.id.take_tour_button).performClick();
        assertEquals(ActivityTour.class.getName(),
                shadowOf(tab.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPremiumUserGetsNoHouseAd() throws Exception {
        AppPreferences.putBoolean("KEY_PREMIUM_PAID", true);
        HomeFragment tab = startHome(3);
        settle();
        assertEquals(3, tab.cardAdapter.getItemCount());
        assertEquals(3019, tab.cardAdapter.getItemViewType(2));
    }
}
