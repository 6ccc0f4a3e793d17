/*
 * Lists the snooze choices from the snooze_options string array for one reminder shown in a
 * dialog. A tap on a row turns the chosen text into a future time and writes it, with a status
 * value, to the reminder identified by rowId through ReminderManager. It then closes the dialog
 * and cancels the notification with id 99. rowId and dialog are fixed at construction, so each
 * adapter serves one dialog and one reminder.
 */
package com.velsalin.rolo.ui.support;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.reminder.ReminderManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SnoozeAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private Dialog dialog;
    private List<String> options;
    private long rowId;
    private String selectedOption;

    public SnoozeAdapter(Context context, Dialog dialog, long rowId) {
        super();
        this.context = context;
        this.options = Arrays.asList(context.getResources().getStringArray(R.array.snooze_options));
        this.selectedOption = null;
        this.dialog = dialog;
        this.rowId = rowId;
    }

    /**
     * Adds time to the current moment according to which localized label the option equals,
     * ignoring case. The multiplier scales the hour, day and week options, while the 30 and 10
     * minute options are fixed. Example: the 1 week option with multiplier 1 adds 7 days. An
     * option that matches no label returns the current time.
     */
    private long computeSnoozeTime(String option, int multiplier) {

        Calendar cal = Calendar.getInstance();
        if (option.equalsIgnoreCase(context.getResources().getString(R.string.snooze_options_1_hour)))
            cal.add(Calendar.HOUR, multiplier);
        else if (option.equalsIgnoreCase(context.getResources().getString(R.string.snooze_options_30_minutes)))
            cal.add(Calendar.MINUTE, 30);
        else if (option.equalsIgnoreCase(context.getResources().getString(R.string.snooze_options_1_day)))
            cal.add(Calendar.DATE, multiplier);
        else if (option.equalsIgnoreCase(context.getResources().getString(R.string.snooze_options_1_week)))
            cal.add(Calendar.DATE, 7 * multiplier);
        else if (option.equalsIgnoreCase(context.getResources().getString(R.string.snooze_options_10_minutes)))
            cal.add(Calendar.MINUTE,10);
        return cal.getTimeInMillis();
    }

    static class SnoozeHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public RelativeLayout container;

        public SnoozeHolder(View itemView) {
            super(itemView);
            this.name = itemView.findViewById(R.id.item_name);
            this.container = itemView.findViewById(R.id.item_contaniner);

        }
    }

    public SnoozeHolder createHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.snooze_list_item, null);
        SnoozeHolder snoozeHolder = new SnoozeHolder(view);
        return snoozeHolder;
    }

    public void bindHolder(SnoozeHolder holder, final int position) {
        String option = options.get(position);
        holder.name.setText(option);
        // The position is tagged on the container, which is the view that gets the click listener,
        // so onClick reads it from there.
        holder.container.setTag(position);
        holder.name.setTag(position);

        holder.container.setOnClickListener(this);

    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SnoozeHolder snoozeHolder = (SnoozeHolder) holder;
        bindHolder(snoozeHolder, position);
    }

    @Override
    public void onClick(View v) {
        // Every tap snoozes at once; there is no separate confirm step.
        int position = (Integer) v.getTag();
        selectedOption = options.get(position);
        long updatedTime = computeSnoozeTime(selectedOption, 1);
        ContentValues cv = new ContentValues();
        // Stores the computed time under data3 and sets status to 1 for the reminder row; the
        // false flag is passed straight through to updateReminder.
        cv.put("data3", updatedTime);
        cv.put("status", 1);
        ReminderManager.getInstance().updateReminder(rowId, cv, false);
        dialog.cancel();
        ((NotificationManager) ApplicationNekt.getAppContext().
                getSystemService(ApplicationNekt.getAppContext().
                        NOTIFICATION_SERVICE)).cancel(99);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

}
