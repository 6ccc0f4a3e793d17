/*
 * Shows a paged list of reminders for the bubble currently selected in RoloscopeManager.
 * onViewCreated sets up the RecyclerView and adapter, then loadReminders builds a ConversationInfo
 * query and runs a BackgroundTask. The shared listener appends each page, records the total count
 * and switches between the list and the hint view. Once the list has settled after a scroll, the
 * next page is requested while fewer items than the total are loaded, and the loading flag keeps
 * requests from overlapping. An ActionCallback success clears the list and reloads it from the
 * first page.
 */
package com.velsalin.rolo.roloscope;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ActionCallback;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class RemindersFragment extends Fragment implements ActionCallback {
    private RecyclerView recyclerView;
    private ReminderAdapter adapter;
    /**
     * -1 means the total is not yet known: the scroll check (size < -1) and the footer check (-1 >
     * size) are both false, so nothing pages and no spinner shows until a result arrives.
     */
    private int totalCount = -1;
    private BackgroundTask task;
    /**
     * Guards loadReminders so only one request runs at a time; it is cleared when a result arrives
     * or in cancelLoad.
     */
    private boolean loading = false;
    private RelativeLayout hintLayout;

    private ValueCallback listener = new ValueCallback() {
        @Override
        public void onResult(Object result, int taskId) {
            cancelLoad();
            // Cleared again here because cancelLoad changes nothing when the fragment is not
            // visible, and a stuck flag would block every later load.
            loading = false;
            // 230 is the request id passed to the reminder list task
            if (taskId == 230 && isVisible() && getActivity() != null) {
                // The result is a two-slot array: slot 0 holds the new page of items and slot 1
                // the total count. Going through String.valueOf lets the count parse whether it
                // arrives as a number or as text.
                Object[] resultSet = (Object[]) result;
                ArrayList newItems = (ArrayList) resultSet[0];
                adapter.getItems().addAll(newItems);
                int count = Integer.parseInt(String.valueOf(resultSet[1]));
                totalCount = count;
                showList();
                adapter.notifyDataSetChanged();
                // showList ran first, so an empty result reverts the screen to the hint view.
                if (adapter.getItems().size() == 0) {
                    showEmpty();
                }

                // For example, 45 loaded of 45 allows overscroll, while 20 of 45 disables it while
                // more pages remain.
                if (adapter.getItems().size() == totalCount) {
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                } else {
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                }
            }
        }
    };

    private void loadReminders() {
        if (loading) return;
        loading = true;
        // Assumed non-null here; onViewCreated checks it before the first load.
        RoloBubble selectedBubble = RoloscopeManager.getInstance().getSelectedBubble();

        ConversationInfo conversationInfo = new ConversationInfo();
        conversationInfo.setTitle(selectedBubble.getPhotoUri());
        // The first page is queried with status 3, the same value the adapter marks with the draft
        // label.
        conversationInfo.setStatus(3);

        // continue paging after the last loaded reminder
        if (adapter.getItems().size() > 0) {
            // Paging key: the next request carries the status and lastSent of the last loaded
            // item, so for example a last item sent at time T asks for reminders after T.
            ConversationInfo lastConversation = (ConversationInfo) adapter.getItems().get(adapter.getItems().size() - 1);
            conversationInfo.setStatus(lastConversation.getStatus());
            conversationInfo.setLastSent(lastConversation.getLastSent());
        }

        ArrayList<String> tags = new ArrayList<>();
        tags.add(selectedBubble.getNormalizedNumber());
        conversationInfo.setTags(tags);
        // Kept in a field so cancelLoad can flag this task as cancelled.
        task = new BackgroundTask(ApplicationNekt.getAppContext(), listener, conversationInfo, null, 230);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showList() {
        recyclerView.setVisibility(View.VISIBLE);
        hintLayout.setVisibility(View.GONE);
    }

    private void showEmpty() {
        recyclerView.setVisibility(View.GONE);
        hintLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps in a fresh empty list and resets totalCount, so the spinner hides and scroll paging
     * stops until the first new page reports its count.
     */
    private void reload() {
        if (isVisible()) {
            ArrayList<ConversationInfo> newerItems = new ArrayList<>(0);
            adapter.setItems(newerItems);
            adapter.notifyDataSetChanged();

            totalCount = -1;
            loadReminders();
        }
    }

    @Override
    public void onSuccess() {
        // Called through ActionCallback after a successful action; the list refreshes, and the
        // event is tracked only when the fragment is visible.
        reload();
        if (isVisible()) {
            AnalyticsTracker.getInstance().trackEventStub("Roloscope - Reminders");
        }
    }

    @Override
    public void onFailure() {
    }

    public void removeScrollListeners() {
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
    }

    /**
     * Only acts while visible; the task is flagged rather than stopped, and its reference and the
     * loading flag are released.
     */
    public void cancelLoad() {
        if (isVisible()) {
            if (task != null) {
                task.cancelled = true;
            }

            task = null;
            loading = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ro_reminders_fragment, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //basic sanity check
        if (RoloscopeManager.getInstance().getSelectedBubble() == null) {
            Utilities.log(Log.WARN, "### Bubble list cleared before reminders fragment opened.");
            getActivity().finish();
            return;
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.ro_reminders_recycler);
        hintLayout = (RelativeLayout) view.findViewById(R.id.ro_hint_layout);
        TextView hintText = (TextView) view.findViewById(R.id.ro_hint_text);
        hintText.setText(getString(R.string.ro_reminders_appear_here));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ReminderAdapter();
        recyclerView.setAdapter(adapter);
        // The first page is requested before the scroll listener is attached; later pages come
        // only from the listener.
        loadReminders();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging waits until scrolling has come to rest, and loadReminders drops the call
                // if a request is already running.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter.getItems().size() < totalCount) {
                        loadReminders();
                    }
                }
            }
        });
    }

    /**
     * Lists the loaded reminders plus one trailing footer row that holds the loading spinner.
     */
    private class ReminderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<ConversationInfo> items = new ArrayList<>(0);

        private boolean isFooter(int position) {
            return position == items.size();
        }

        public ArrayList<ConversationInfo> getItems() {
            return items;
        }

        public void setItems(ArrayList<ConversationInfo> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // The extra slot is the footer, so an empty list still reports one row.
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer sits at position items.size(); type 2 selects the loading holder and type
            // 1 a reminder row.
            if (isFooter(position))
                return 2;
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof LoadingViewHolder) {
                // The spinner shows only while the known total exceeds the items loaded.
                if (totalCount > items.size()) {
                    ((LoadingViewHolder) viewHolder).progressBar.setVisibility(View.VISIBLE);
                } else {
                    ((LoadingViewHolder) viewHolder).progressBar.setVisibility(View.GONE);
                }
            } else {
                RowViewHolder rowViewHolder = (RowViewHolder) viewHolder;
                ConversationInfo item = items.get(position);
                rowViewHolder.titleText.setText(Utilities.formatDate(item.getLastSent()));
                // Reminders due in the future use the primary text color, and those already past
                // use the error color.
                if (item.getLastSent() > System.currentTimeMillis())
                    rowViewHolder.titleText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", rowViewHolder.titleText.getContext().getTheme()));
                else
                    rowViewHolder.titleText.setTextColor(ThemeColorResolver.getInstance().resolveColor("error_color", rowViewHolder.titleText.getContext().getTheme()));
                String subTitle;
                // A missing or empty subtitle shows as "-"; either value is then rendered as HTML.
                if (Utilities.isEmpty2(item.getSubtitle()))
                    subTitle = "-";
                else
                    subTitle = item.getSubtitle();
                if (item.getStatus() == 3)
                    rowViewHolder.draftText.setVisibility(View.VISIBLE);
                else
                    rowViewHolder.draftText.setVisibility(View.GONE);
                rowViewHolder.contentText.setText(Html.fromHtml(subTitle));
                // The position is stored as the tag and read back on click, so the handler opens
                // the item at the row's current position.
                rowViewHolder.cardLayout.setTag(position);
                rowViewHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        RoloscopeOverlay activity = (RoloscopeOverlay) getActivity();
                        if (activity != null) {
                            int pos = Integer.parseInt(view.getTag().toString());
                            activity.attachRemindersPresenter(items.get(pos));
                        }
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            RecyclerView.ViewHolder viewHolder;

            if (viewType == 2) {
                // Inflated with no parent, so the row's layout parameters come from the
                // RecyclerView rather than from the layout file.
                view = View.inflate(viewGroup.getContext(), R.layout.loading_ro, null);
                viewHolder = new LoadingViewHolder(view);
            } else {
                view = View.inflate(viewGroup.getContext(), R.layout.ro_recycler_row, null);
                viewHolder = new RowViewHolder(view);
            }

            return viewHolder;
        }
    }

    /**
     * Caches the reminder row's views so binding skips repeated lookups.
     */
    private static class RowViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public TextView contentText;
        public TextView draftText;
        public LinearLayout cardLayout;

        private RowViewHolder(View itemView) {
            super(itemView);
            titleText = (TextView) itemView.findViewById(R.id.ro_recycler_row_title_text);
            contentText = (TextView) itemView.findViewById(R.id.ro_recycler_row_content_text);
            draftText = (TextView) itemView.findViewById(R.id.ro_recycler_row_draft_text);
            cardLayout = (LinearLayout) itemView.findViewById(R.id.ro_recycler_row_card_layout);
        }
    }

    /**
     * Holds the footer's progress bar, whose visibility onBindViewHolder sets on each bind.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.loading_progress_bar);
        }
    }
}
