package com.velsalin.rolo.ui.activities;

import com.velsalin.rolo.ui.fragments.HomeFragment;
import com.velsalin.rolo.ui.fragments.ContactListFragment;
import com.velsalin.rolo.ui.fragments.RecentMessagesFragment;
import com.velsalin.rolo.ui.fragments.RecentCallFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's home screen and launcher: the tabs (home feed, calls, messages, contacts) in a pager
 * under the toolbar and tab bar, the floating action button, and the selection mode the tab lists
 * enter when items are long-pressed.
 */
public class HomeActivityNew extends SyncResultActivity {

    /** Fixed index of each tab; currentTab holds one of these, whichever tabs are added. */
    public static final int TAB_HOME = 0;
    public static final int TAB_CALLS = 1;
    public static final int TAB_MESSAGES = 2;
    public static final int TAB_CONTACTS = 3;

    /** The floating action button, under the names the tab lists use for it. */
    public View floatingButton;
    public View floatingView;
    public View actionButton;

    public View rootView;
    public int currentTab = TAB_HOME;
    public boolean selectionMode;

    /** Passed to the note/reminder dialogs opened from the tab lists. */
    public ResultCallback reminderCallback = new ResultCallback() {
        @Override
        public void onResult(Object result, int resultCode) {
            onDialogResult(result, resultCode);
        }
    };

    /** Passed to the quick action dialogs opened from the contacts tab. */
    public ResultCallback dialogListener = new ResultCallback() {
        @Override
        public void onResult(Object result, int resultCode) {
            onDialogResult(result, resultCode);
        }
    };

    private Toolbar toolbar;
    private View selectionToolbar;
    private android.support.v7.widget.ActionMenuView selectionMenu;
    private TextView selectionCountText;
    private TabLayout tabBar;
    private ViewPager pager;
    private HomePagerAdapter pagerAdapter;
    private int selectedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        // Home is for a signed-up user (ONBOARDING_STATE 256): anyone else goes through onboarding first.
        if (com.velsalin.rolo.prefs.AppPreferences.getInt("ONBOARDING_STATE") != 256) {
            startActivity(new Intent(this, ActivityOnboardingV2.class));
            finish();
            return;
        }
        // A signed-up user's first start: the phonebook is imported into the app's contacts (in the background).
        if (!com.velsalin.rolo.contacts2.ContactStore.getInstance().hasPhonebookAccount()) {
            com.velsalin.rolo.feed.ContactSyncManager.getInstance().initPhoneBookImport();
        }
        setContentView(R.layout.activity_home_new);
        rootView = findViewById(R.id.coordinatorLayout);
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        selectionToolbar = findViewById(R.id.selection_toolbar);
        selectionCountText = (TextView) findViewById(R.id.selection_count);
        findViewById(R.id.selection_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelection();
            }
        });
        selectionMenu = (android.support.v7.widget.ActionMenuView) findViewById(R.id.selection_menu);
        getMenuInflater().inflate(R.menu.menu_home_selection, selectionMenu.getMenu());
        selectionMenu.setOnMenuItemClickListener(new android.support.v7.widget.ActionMenuView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return onSelectionAction(item.getItemId());
            }
        });

        fab = findViewById(R.id.fab);
        floatingButton = fab;
        floatingView = fab;
        actionButton = fab;
        // The floating button opens the dialer. The selection toolbar's actions (delete,
        // block, copy of the selected items) join beside selection_close with their tab's fragment.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivityNew.this, ActivityDialer.class));
            }
        });
        // The tabs list the contact cache: load it once, as the app's start does.
        if (!com.velsalin.rolo.contacts.ContactCache.getInstance().isInitialized()) {
            com.velsalin.rolo.workmanager.RoloWorkScheduler.scheduleContactCache();
        }

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        addTabs(pagerAdapter);
        pager = (ViewPager) findViewById(R.id.home_pager);
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);
        tabBar = (TabLayout) findViewById(R.id.home_tabs);
        tabBar.setupWithViewPager(pager);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabBar.getTabAt(i);
            View tabView = LayoutInflater.from(this).inflate(R.layout.home_tab, null);
            ((TextView) tabView.findViewById(R.id.home_tab_title)).setText(pagerAdapter.getPageTitle(i));
            tab.setCustomView(tabView);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (selectionMode) {
                    closeSelection();
                }
                currentTab = pagerAdapter.getTabIndex(position);
                showViews();
            }
        });
        if (pagerAdapter.getCount() > 0) {
            currentTab = pagerAdapter.getTabIndex(0);
        }
        selectTabFromIntent(getIntent());
        // A referrer's link (DeepLinkHandler) opened by a signed-up user: who invited them.
        if (getIntent().getBooleanExtra("isRedirectedFromDeepLinkReferrer", false)) {
            new com.velsalin.rolo.themes.dialogs.ReferrerInfoDialog(this, 20).show();
        }
    }

    /**
     * Adds the tab of each screen in the order they show. A tab's fragment joins here with one
     * line, once it is in the build, e.g.
     * adapter.addTab(TAB_CALLS, R.string.home_tab_calls, new RecentCallFragment());
     */
    private void addTabs(HomePagerAdapter adapter) {
        adapter.addTab(TAB_HOME, R.string.home_tab_home, new HomeFragment());
        adapter.addTab(TAB_CALLS, R.string.home_tab_calls, new RecentCallFragment());
        adapter.addTab(TAB_MESSAGES, R.string.home_tab_messages, new RecentMessagesFragment());
        adapter.addTab(TAB_CONTACTS, R.string.home_tab_contacts, new ContactListFragment());
    }

    /** The toolbar's menu: search (ActivityRoloSearch, opened as the menu's search), settings, help. */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, ActivityRoloSearch.class)
                    .putExtra(com.velsalin.rolo.calllog.Constants2.isFromSearchKey, true));
            return true;
        } else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, ActivitySettings.class));
            return true;
        } else if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this, ActivityHelp.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        selectTabFromIntent(intent);
    }

    /** Opens the tab an intent asks for: a deep link's tab, or the calls tab from a missed call. */
    private void selectTabFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int tab = -1;
        if (intent.hasExtra("selected_tab_from_deep_link")) {
            tab = intent.getIntExtra("selected_tab_from_deep_link", -1);
        } else if (intent.getBooleanExtra("isRedirectedFromMissedCallNotification", false)) {
            tab = TAB_CALLS;
        }
        if (tab >= 0) {
            selectTab(tab);
        }
    }

    /** Shows the tab with the given fixed index, if it is added. */
    public void selectTab(int tab) {
        int position = pagerAdapter.getPosition(tab);
        if (position < 0) {
            Utilities.log(Log.WARN, "Home: no tab " + tab);
            return;
        }
        pager.setCurrentItem(position);
        currentTab = tab;
    }

    private void onDialogResult(Object result, int resultCode) {
        Utilities.log(Log.VERBOSE, "Home: dialog result " + resultCode);
        if (selectionMode) {
            exitSelectionMode();
        }
    }

    /** Whether the user has premium, bought or free through referrals (no ads in the lists). */
    public boolean isPaidUser() {
        return Utilities.isPremiumEnabled();
    }

    // Toolbar and tab bar, shown and hidden as the lists scroll.

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        if (!selectionMode) {
            toolbar.setVisibility(View.GONE);
        }
    }

    public void showTabBar() {
        tabBar.setVisibility(View.VISIBLE);
    }

    public void hideTabBar() {
        tabBar.setVisibility(View.GONE);
    }

    /** Shows the toolbar, the tab bar and the floating button again. */
    public void showViews() {
        if (!selectionMode) {
            toolbar.setVisibility(View.VISIBLE);
            tabBar.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
        }
    }

    /** Hides the toolbar, the tab bar and the floating button while a list scrolls down. */
    public void hideViews() {
        if (!selectionMode) {
            toolbar.setVisibility(View.GONE);
        }
        tabBar.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
    }

    public void showOnScroll() {
        showViews();
    }

    public void hideOnScroll() {
        hideViews();
    }

    // Selection mode: a list's items are being selected; the selection toolbar shows their count.

    public void startSelectionMode() {
        selectionMode = true;
        selectedCount = 0;
        showSelectionToolbar();
    }

    public void enterSelectionMode() {
        startSelectionMode();
    }

    public void showSelectionToolbar() {
        selectionMode = true;
        toolbar.setVisibility(View.GONE);
        selectionToolbar.setVisibility(View.VISIBLE);
        tabBar.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        updateSelectionViews();
    }

    public void setSelectedCount(int count) {
        selectedCount = count;
        updateSelectionViews();
    }

    public void updateSelectionCount(int count) {
        setSelectedCount(count);
    }

    public void updateSelectionViews() {
        selectionCountText.setText(getString(R.string.home_selection_count, selectedCount));
        // copying takes one number
        selectionMenu.getMenu().findItem(R.id.selection_copy).setVisible(selectedCount == 1 && currentTab == TAB_CALLS);
        invalidateOptionsMenu();
    }

    /** The calls tab's list, if that tab is added. */
    private RecentCallFragment callsTab() {
        int position = pagerAdapter.getPosition(TAB_CALLS);
        return position < 0 ? null : (RecentCallFragment) pagerAdapter.getItem(position);
    }

    /** The fragment of the tab shown, if it is added. */
    private Fragment shownTab() {
        int position = pagerAdapter.getPosition(currentTab);
        return position < 0 ? null : pagerAdapter.getItem(position);
    }

    /** A selection toolbar action on the items selected in the contacts, messages or calls tab. */
    private boolean onSelectionAction(int id) {
        Fragment tab = shownTab();
        if (tab instanceof ContactListFragment) {
            ContactListFragment contacts = (ContactListFragment) tab;
            if (id == R.id.selection_delete) {
                contacts.deleteSelected();
                contacts.refreshAdapter();
            } else if (id == R.id.selection_block) {
                contacts.blockSelected();
            } else if (id == R.id.selection_unblock) {
                contacts.unblockSelected();
            }
            return true;
        }
        if (tab instanceof RecentMessagesFragment) {
            RecentMessagesFragment messages = (RecentMessagesFragment) tab;
            if (id == R.id.selection_delete) {
                messages.deleteSelected();
            } else if (id == R.id.selection_block) {
                messages.blockSelected();
            } else if (id == R.id.selection_unblock) {
                messages.unblockSelected();
            }
            return true;
        }
        RecentCallFragment calls = callsTab();
        if (currentTab != TAB_CALLS || calls == null) {
            return false;
        }
        if (id == R.id.selection_delete) {
            calls.deleteSelectedCallLogs();
        } else if (id == R.id.selection_block) {
            calls.blockSelected();
        } else if (id == R.id.selection_unblock) {
            calls.unblockSelected();
        } else if (id == R.id.selection_copy) {
            calls.copySelectedNumbers();
        }
        return true;
    }

    /** Ends the selection: the list of the tab shown unselects its rows too. */
    private void closeSelection() {
        Fragment tab = shownTab();
        if (tab instanceof ContactListFragment) {
            ((ContactListFragment) tab).refreshAdapter();
        } else if (tab instanceof RecentMessagesFragment) {
            ((RecentMessagesFragment) tab).refreshAdapter();
        }
        RecentCallFragment calls = callsTab();
        if (calls != null) {
            calls.resetAdapter();
        }
        exitSelectionMode();
    }

    public void refreshToolbar() {
        updateSelectionViews();
    }

    public void refreshActionBar() {
        updateSelectionViews();
    }

    public void exitSelectionMode() {
        selectionMode = false;
        selectedCount = 0;
        selectionToolbar.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);
        tabBar.setVisibility(View.VISIBLE);
        fab.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    public void onSelectionCleared() {
        exitSelectionMode();
    }

    /** Android's answer to the default SMS app request (4): a delete the messages tab holds goes on once granted. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int position = pagerAdapter.getPosition(TAB_MESSAGES);
        if (requestCode == 4 && position >= 0) {
            ((RecentMessagesFragment) pagerAdapter.getItem(position)).onDefaultAppGranted();
        }
    }

    @Override
    public void onBackPressed() {
        if (selectionMode) {
            closeSelection();
            return;
        }
        super.onBackPressed();
    }

    /** Shows or hides the dot on the calls tab that says there are missed calls not seen yet. */
    public void refreshMissedCallIndicator(boolean show) {
        int position = pagerAdapter.getPosition(TAB_CALLS);
        if (position < 0 || tabBar.getTabAt(position) == null) {
            return;
        }
        View tabView = tabBar.getTabAt(position).getCustomView();
        if (tabView != null) {
            tabView.findViewById(R.id.home_tab_badge).setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** The tabs' fragments with their fixed indexes and titles, in the order they show. */
    private class HomePagerAdapter extends FragmentPagerAdapter {
        private final List<Integer> tabs = new ArrayList<>();
        private final List<Integer> titles = new ArrayList<>();
        private final List<Fragment> fragments = new ArrayList<>();

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        void addTab(int tab, int titleRes, Fragment fragment) {
            tabs.add(tab);
            titles.add(titleRes);
            fragments.add(fragment);
        }

        int getTabIndex(int position) {
            return tabs.get(position);
        }

        int getPosition(int tab) {
            return tabs.indexOf(tab);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles.get(position));
        }
    }
}
