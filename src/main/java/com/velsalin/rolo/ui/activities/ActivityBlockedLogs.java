package com.velsalin.rolo.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.blocking.BlockedLogStore;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.themes.ThemeHelper;

import java.util.ArrayList;

/**
 * The log of calls and messages the block list stopped, newest first: all of them, or those of the
 * number given as "selectedPhoneNumber". Opening it clears the blocked notification.
 */
public class ActivityBlockedLogs extends SyncResultActivity {

    /** phone_logs query type that returns blocked calls and blocked messages together. */
    private static final int BLOCKED_CALLS_AND_SMS = 10;

    private BlockedLogAdapter adapter;
    private View emptyView;
    private String selectedNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked_logs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        selectedNumber = getIntent().getStringExtra("selectedPhoneNumber");
        if (selectedNumber != null) {
            setTitle(selectedNumber);
        }
        if (getIntent().getBooleanExtra("from_notification", false)) {
            BlockManager.getInstance().cancelBlockedNotification();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.blocked_logs_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BlockedLogAdapter();
        recyclerView.setAdapter(adapter);
        emptyView = findViewById(R.id.blocked_logs_empty_text);
    }

    @Override
    public void onResume() {
        super.onResume();
        BlockManager.getInstance().markBlockedLogsViewed();
        adapter.items = BlockedLogStore.getInstance().getBlockedLogs(selectedNumber, BLOCKED_CALLS_AND_SMS);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(adapter.items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Rows of blocked calls (ProfileItem) and blocked messages (MessageRecord). */
    private static class BlockedLogAdapter extends RecyclerView.Adapter<BlockedLogAdapter.Holder> {

        ArrayList<Object> items = new ArrayList<>();

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_log_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Object item = items.get(position);
            long time;
            if (item instanceof ProfileItem) {
                ProfileItem call = (ProfileItem) item;
                holder.number.setText(call.getCaption());
                holder.detail.setText(R.string.blocked_log_call);
                time = call.getTimestamp();
            } else {
                MessageRecord message = (MessageRecord) item;
                holder.number.setText(message.getNormalizedAddress());
                holder.detail.setText(message.getAddress());
                time = message.getDate();
            }
            holder.time.setText(DateUtils.getRelativeTimeSpanString(time));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static class Holder extends RecyclerView.ViewHolder {
            TextView number, detail, time;

            Holder(View view) {
                super(view);
                number = (TextView) view.findViewById(R.id.blocked_log_number);
                detail = (TextView) view.findViewById(R.id.blocked_log_detail);
                time = (TextView) view.findViewById(R.id.blocked_log_time);
            }
        }
    }
}
