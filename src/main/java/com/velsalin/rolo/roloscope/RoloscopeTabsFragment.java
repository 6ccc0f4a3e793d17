package com.velsalin.rolo.roloscope;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ActionCallback;

/**
 * The overlay's default view: the selected caller's recent calls and messages, notes and
 * reminders, one tab each. A tab coming into view is told so (onSuccess) and loads its list for the
 * selected caller; the tab going out of view is told with onFailure.
 */
public class RoloscopeTabsFragment extends Fragment {

    private static final int[] TITLES = {R.string.ro_tab_recent, R.string.ro_tab_notes, R.string.ro_tab_reminders};

    private final Fragment[] tabs = {new RecentLogsFragment(), new NotesFragment(), new RemindersFragment()};
    private ViewPager pager;
    private int currentTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ro_tabs_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pager = (ViewPager) view.findViewById(R.id.ro_tabs_pager);
        pager.setOffscreenPageLimit(tabs.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) view.findViewById(R.id.ro_tabs_layout)).setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((ActionCallback) tabs[currentTab]).onFailure();
                currentTab = position;
                ((ActionCallback) tabs[position]).onSuccess();
            }
        });
    }

    /** Reloads the lists: every tab when another caller was selected, else the tab in view. */
    public void reload(boolean callerChanged) {
        if (callerChanged) {
            for (Fragment tab : tabs) {
                ((ActionCallback) tab).onSuccess();
            }
        } else {
            refresh();
        }
    }

    /** Reloads the list of the tab in view. */
    public void refresh() {
        ((ActionCallback) tabs[currentTab]).onSuccess();
    }

    /** The overlay is closing: stops the tabs' loading and paging. */
    public void refreshFragments() {
        RecentLogsFragment logs = (RecentLogsFragment) tabs[0];
        logs.cancelLoad();
        logs.clearScrollListeners();
        NotesFragment notes = (NotesFragment) tabs[1];
        notes.cancelLoad();
        notes.clearScrollListeners();
        RemindersFragment reminders = (RemindersFragment) tabs[2];
        reminders.cancelLoad();
        reminders.removeScrollListeners();
    }
}
