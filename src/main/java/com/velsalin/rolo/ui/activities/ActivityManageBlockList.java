package com.velsalin.rolo.ui.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockedLogStore;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.BlockNumberDialog;
import com.velsalin.rolo.ui.support.BlockedNumberAdapter;

/**
 * The block list: the blocked numbers, a button to block one more by hand, and unblocking of the
 * numbers selected with a long press.
 */
public class ActivityManageBlockList extends SyncResultActivity {

    private Toolbar toolbar;
    private View emptyView;
    private BlockedNumberAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_block_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.blocked_numbers_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BlockedNumberAdapter(this);
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.blocked_numbers_empty_text);

        findViewById(R.id.block_number_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBlockNumberDialog();
            }
        });

        loadBlockedNumbers();
    }

    private void loadBlockedNumbers() {
        adapter.setItems(BlockedLogStore.getInstance().getBlockedEntries());
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        onReload();
    }

    private void showBlockNumberDialog() {
        BlockNumberDialog dialog = new BlockNumberDialog(this);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                loadBlockedNumbers();
            }
        });
        dialog.show();
    }

    /** Called by the adapter when the selection changes: the toolbar shows the count and the unblock action. */
    public void onReload() {
        int selected = adapter.getSelectedNumbers().size();
        if (selected > 0) {
            toolbar.setTitle(getString(R.string.block_list_selected, selected));
        } else {
            toolbar.setTitle(R.string.block_list_numbers);
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (adapter != null && adapter.getSelectedNumbers().size() > 0) {
            menu.add(Menu.NONE, R.id.menu_unblock, Menu.NONE, R.string.block_list_unblock)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_unblock) {
            BlockedLogStore.getInstance().unblockNumbers(adapter.getSelectedNumbers());
            loadBlockedNumbers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (adapter.getSelectedNumbers().size() > 0) {
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
            onReload();
            return;
        }
        super.onBackPressed();
    }
}
