package com.velsalin.rolo.ui.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.ProfileEditAdapter;
import com.velsalin.rolo.util.Utilities;

/**
 * The user's profile as Facebook (1003) or Twitter (1004) gives it, to look over and correct before
 * it is added to the Rolo profile (started by the profile update screen after a sign-in).
 */
public class ActivityProfileEditDialog extends SyncResultActivity {

    private ProfileEditAdapter adapter;
    private ValueCallback taskCallback;
    private int networkType;
    private boolean changed;
    /** The imported profile; the adapter edits it in place. */
    private Publication profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        networkType = getIntent().getIntExtra("network_type", 1003);

        setContentView(R.layout.activity_edit_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ProfileEditAdapter(this);
        adapter.setEditMode(true);
        recyclerView.setAdapter(adapter);

        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object data, int status) {
                onTaskResult(data, status);
            }
        };
        new BackgroundTask(this, taskCallback, networkType, 278).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onTaskResult(Object data, int status) {
        switch (status) {
            case 278:
                if (data == null) {
                    Utilities.log(Log.WARN, "Profile import: nothing from " + Utilities.getSourceName(networkType));
                    finish();
                    return;
                }
                profile = (Publication) data;
                adapter.setProfile(profile);
                adapter.notifyDataSetChanged();
                break;
            case 279:
                Utilities.log(Log.WARN, "Profile import: saved from " + Utilities.getSourceName(networkType));
                finish();
                break;
        }
    }

    /** A field was edited or removed: the changes can be saved. */
    public void onReload() {
        changed = true;
        invalidateOptionsMenu();
    }

    /** The network the profile comes from (1003 Facebook, 1004 Twitter): it names the links section. */
    public int isInstallIdPopupShown() {
        return networkType;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save && profile != null) {
            Utilities.log(Log.WARN, "Profile import: save, edited " + changed);
            new BackgroundTask(this, taskCallback, new Object[]{networkType, profile}, 279)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
