/*
 * Supplies a RecyclerView with a row count for a list of Connection items held for an
 * ActivityConnectReqSent screen. Every position reports the same fixed view type, and the count is
 * zero until the items list is assigned.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velsalin.rolo.ui.activities.ActivityConnectReqSent;

import java.util.ArrayList;

public class ConnectReqSentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int viewType = 124;
    private ActivityConnectReqSent activity = null;
    ArrayList<Connection> items = null;

    public ConnectReqSentAdapter(ActivityConnectReqSent activity) {
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        getItemViewType(i);
    }

    @Override
    public int getItemCount() {
        // A null items list counts as empty, so the view shows no rows rather than failing.
        int size = 0;
        if (items != null) {
            size = items.size();
        }
        return size;
    }
}
