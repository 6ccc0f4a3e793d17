/*
 * Lets the user search all cached contacts and pick one to merge with the contact passed in the
 * "userData" extra. Contacts are copied from ContactCache into the results adapter, excluding the
 * source contact, and refreshed on resume and on cache lifecycle callbacks while the activity is
 * registered as a listener. Typed text is regex-escaped and fed to the adapter's filter.
 * startMerge runs a background task with tag 40 that reports back through mergeCallback to
 * onMergeResult, and closing the search returns result code 0.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.support.SearchResultsAdapter;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FindAndMergeActivity extends BaseActivity implements View.OnClickListener, LifecycleListener {
    RecyclerView resultsList;
    RelativeLayout closeButton = null;
    RelativeLayout backButton = null;
    RelativeLayout contentLayout = null;
    EditText searchInput = null;
    boolean isSearchOpen = false;
    /**
     * Full candidate list handed to the adapter; it holds the cache contents minus the source
     * contact.
     */
    private ArrayList<ContactItem> contacts = null;
    private SearchResultsAdapter resultsAdapter;
    private DividerDecoration itemDecoration;
    /**
     * Contact being merged, read from the "userData" parcelable extra; startMerge reads its key
     * directly, so it must be present before a merge starts.
     */
    private ContactItem sourceContact;
    private ValueCallback mergeCallback;

    /**
     * Replaces the adapter's full item list with a fresh copy of the cache. If the cache returns
     * null, the previous list is kept and only a log is written.
     */
    private void refreshContacts() {
        LinkedHashMap<String, ContactItem> smap = ContactCache.getInstance().copyContactMap();
        if (smap == null) {
            Utilities.log(5, "All Contact cache empty");
            return;
        }
        // The contact being merged is not offered as a merge target
        if (!(this.sourceContact == null || this.sourceContact.getKey() == null)) {
            smap.remove(this.sourceContact.getKey());
        }
        this.contacts = new ArrayList<>();
        this.contacts.addAll(smap.values());
        this.resultsAdapter.setAllItems(this.contacts);
        this.resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing the text fires onTextChanged, which resets the filter to empty; the keyboard is
     * requested 200 ms later, after focus has settled on the input.
     */
    public void resetSearch() {
        this.resultsAdapter.setVisibleItems((ArrayList) null);
        this.resultsAdapter.notifyDataSetChanged();
        this.searchInput.requestFocus();
        this.searchInput.setText("");
        this.searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) FindAndMergeActivity.this.getSystemService("input_method")).showSoftInput(FindAndMergeActivity.this.searchInput, 1);
            }
        }, 200);
        refreshContacts();
    }

    /**
     * Tag 40 is the tag startMerge gives its task, so only merge results are tracked.
     */
    public void onMergeResult(Object result, int resultTag) {
        if (resultTag == 40) {
            AnalyticsTracker.getInstance().trackEvent("find_and_merge");
        }
    }

    @Override
    public void onError(String e) {
    }

    /**
     * Result code 0 is the framework's canceled code, telling the caller no merge was chosen on
     * this path.
     */
    public void closeSearch() {
        this.resultsAdapter.setVisibleItems((ArrayList) null);
        this.resultsAdapter.notifyDataSetChanged();
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        this.isSearchOpen = false;
        setResult(0, new Intent());
        finish();
    }

    /**
     * The list holds the source key first and the chosen contact's key second; tag 40 marks the
     * result in onMergeResult.
     */
    public void startMerge(String existingContactKey) {
        ArrayList mergeList = new ArrayList<>();
        mergeList.add(this.sourceContact.getKey());
        mergeList.add(existingContactKey);
        // Runs on the thread-pool executor so it does not wait behind other AsyncTasks on the
        // serial executor.
        new BackgroundTask(ApplicationNekt.getAppContext(), this.mergeCallback, mergeList, 40).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onStart2() {
        // Posted to the UI thread so the adapter is changed there whatever thread delivers the
        // cache callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FindAndMergeActivity.this.refreshContacts();
            }
        });
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onBackPressed() {
        // With search open, back goes through closeSearch so the keyboard is hidden and the
        // canceled result is set.
        if (this.isSearchOpen) {
            closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                closeSearch();
                return;
            case R.id.close_button:
                // Only clears the query; the watcher then resets the filter so all candidates show
                // again.
                this.searchInput.setText("");
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_and_merge_search_layout);
        this.sourceContact = (ContactItem) getIntent().getParcelableExtra("userData");
        this.closeButton = (RelativeLayout) findViewById(R.id.close_button);
        this.contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        this.backButton = (RelativeLayout) findViewById(R.id.back_button);
        this.searchInput = (EditText) findViewById(R.id.menu_search);
        this.resultsList = (RecyclerView) findViewById(R.id.resultsRecyclerView);
        this.backButton.setOnClickListener(this);
        this.closeButton.setOnClickListener(this);
        // Entries 0 and 1 of theme icon set 21 are used as the back and close icons.
        int[] icons = ThemeIconResources.getInstance().getIconIds(21);
        ((ImageView) findViewById(R.id.search_back_icon)).setImageResource(icons[0]);
        ((ImageView) findViewById(R.id.search_close_icon)).setImageResource(icons[1]);
        this.searchInput.setHint(Utilities.getHtmlString(R.string.contact_search_placeholder));
        // Created with no items; refreshContacts, reached through resetSearch at the end of
        // onCreate, fills it.
        this.resultsAdapter = new SearchResultsAdapter(this, null, findViewById(R.id.headerTextViewLayout));
        this.itemDecoration = new DividerDecoration(this);
        this.resultsList.addItemDecoration(this.itemDecoration);
        this.resultsList.setLayoutManager(new LinearLayoutManager(this, 1, false));
        this.resultsList.setAdapter(this.resultsAdapter);
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or null text filters with "" so the list resets; otherwise the text is
                // escaped so characters such as "." or "+" match literally.
                if (s == null || s.length() <= 0) {
                    FindAndMergeActivity.this.resultsAdapter.getFilter().filter("");
                    FindAndMergeActivity.this.resultsAdapter.notifyDataSetChanged();
                    return;
                }
                FindAndMergeActivity.this.resultsAdapter.getFilter().filter(Utilities.escapeRegexChars(s));
                FindAndMergeActivity.this.resultsAdapter.notifyDataSetChanged();
            }
        });
        this.resultsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                ((InputMethodManager) FindAndMergeActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(FindAndMergeActivity.this.searchInput.getWindowToken(), 0);
            }
        });
        this.mergeCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int resultTag) {
                FindAndMergeActivity.this.onMergeResult(result, resultTag);
            }
        };
        resetSearch();
        AnalyticsTracker.getInstance().setUserId("Find and Merge");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the divider decoration added in onCreate from the list.
        this.resultsList.removeItemDecoration(this.itemDecoration);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is only registered between onResume and onPause, so cache callbacks stop
        // while the screen is not in front.
        ContactCache.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ContactCache.getInstance().addListener(this);
        // Reloads contacts to pick up cache changes made while paused.
        refreshContacts();
        this.searchInput.requestFocus();
        this.searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) FindAndMergeActivity.this.getSystemService("input_method")).showSoftInput(FindAndMergeActivity.this.searchInput, 1);
            }
        }, 200);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.searchInput.requestFocus();
        this.searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) FindAndMergeActivity.this.getSystemService("input_method")).showSoftInput(FindAndMergeActivity.this.searchInput, 1);
            }
        }, 200);
    }
}
