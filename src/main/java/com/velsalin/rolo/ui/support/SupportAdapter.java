package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.ui.holders.CallLogHolder;
import com.velsalin.rolo.ui.holders.SmsHolder;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class SupportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<Object> items;

    private Activity activity;

    public SupportAdapter(Activity activity) {
        this.activity = activity;
    }

    private void bindCallLogViewHolder(final CallLogHolder callLogHolder, int position) {
        ProfileItem feedItem = (ProfileItem) items.get(position);
        callLogHolder.durationText.setText(Utilities.formatDuration(feedItem.getCreatedAt()));
        callLogHolder.phoneText.setText(feedItem.getCaption());
        callLogHolder.phoneText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", callLogHolder.phoneText.getContext().getTheme()));
        Utilities.setSimIcon(callLogHolder.simSlotIcon, feedItem.getStatus());
        callLogHolder.timeLabel.setText(Utilities.formatDateTime(feedItem.getTimestamp()));
    }

    private void bindMessageLogViewHolder(SmsHolder smsHolder, int position) {
        MessageRecord messageRecord = (MessageRecord) items.get(position);
        smsHolder.phoneText.setText(messageRecord.getNormalizedAddress());
        smsHolder.msgBodyText.setText(messageRecord.getAddress());
        smsHolder.timeLabel.setText(Utilities.formatDateTime(messageRecord.getDate()));
        Utilities.setSimIcon(smsHolder.simSlotIcon, messageRecord.getParentId());
    }

    public void setItems(ArrayList<Object> messages) {
        this.items = messages;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int index) {
        Object object = items.get(index);
        if (object instanceof ProfileItem) {
            return 654;
        } else if (object instanceof MessageRecord) {
            return 554;
        }
        return 654;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 654) {
            bindCallLogViewHolder((CallLogHolder) holder, position);
        } else {
            bindMessageLogViewHolder((SmsHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        //inflate your layout and pass it to view holder
        View view = null;
        switch (viewType){

            case 654:
                view = LayoutInflater.from(activity).inflate(R.layout.phonefeed_calllog, null);
                return new CallLogHolder(view);
            case 554:
                view = LayoutInflater.from(activity).inflate(R.layout.phonefeed_msglog, null);
                return new SmsHolder(view);
        }
        return null;
    }

    @Override
    public void onClick(View v) {

    }
}
