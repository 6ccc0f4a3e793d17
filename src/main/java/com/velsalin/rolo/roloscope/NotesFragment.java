/*
 * Pages the notes tied to the selected bubble into a list that ends with a loading row. loadNotes
 * builds a ConversationInfo query, using the bubble's number as the tag and fields from the last
 * loaded note, and runs it as BackgroundTask 231. loadCallback appends the returned page and
 * records the total count. A scroll listener asks for more while fewer notes than that total are
 * held. reloadList starts over; it runs on onSuccess and on certain ReminderManager results
 * between onStart and onStop. Tapping a note hands it to the host RoloscopeOverlay.
 */
package com.velsalin.rolo.roloscope;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.support.ResultListener;
import com.velsalin.rolo.ui.views.NotesAttachmentThumbnail;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class NotesFragment extends Fragment implements ActionCallback {
    private RecyclerView notesRecycler;
    private NotesAdapter adapter;
    private RelativeLayout hintLayout;


    private BackgroundTask loadTask;
    /**
     * Stays -1 until the first page arrives. The scroll check notes.size() < totalCount is then
     * false, so no further page is requested before the total is known.
     */
    private int totalCount = -1;
    /**
     * Set by loadNotes and cleared when a result comes back. While it is set, loadNotes returns at
     * once.
     */
    private boolean loading = false;

    /**
     * Handles the result of the task started by loadNotes; only request id 231 is acted on.
     */
    private ValueCallback loadCallback = new ValueCallback() {
        @Override
        public void onResult(Object result, int listId) {
            // loading is cleared again on the next line because cancelLoad does nothing while the
            // fragment is not visible.
            cancelLoad();
            loading = false;
            switch (listId) {
                case 231:
                    // Element 0 is the page of notes. Element 1 is the total number of notes,
                    // parsed through its string form.
                    Object[] response = (Object[]) result;
                    // Results that arrive after the fragment is hidden or detached are dropped, so
                    // the adapter and views are only touched while they are shown.
                    if(isVisible() && getActivity() != null) {
                        adapter.getNotes().addAll((ArrayList<ConversationInfo>) response[0]);
                        totalCount = Integer.parseInt(String.valueOf(response[1]));

                        showList();
                        adapter.notifyDataSetChanged();
                        if (adapter.getNotes().size() == 0) {
                            showHint();
                        }

                        // Overscroll is allowed only once every note is loaded. Example: 20 of 45
                        // loaded gives NEVER, 45 of 45 gives ALWAYS.
                        if (adapter.getNotes().size() == totalCount) {
                            notesRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                        } else {
                            notesRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * With no notes loaded, the query carries status 3 and no last-read time. Otherwise it copies
     * the status and last-read time of the last loaded note.
     */
    private void loadNotes() {
        if (loading)
            return;
        loading = true;
        // Expects a selected bubble; onViewCreated finishes the activity before the first load
        // when there is none.
        RoloBubble bubble = RoloscopeManager.getInstance().getSelectedBubble();

        ConversationInfo info = new ConversationInfo();
        // The bubble's photo URI goes in the title field, and its normalized number is the only
        // tag.
        info.setTitle(bubble.getPhotoUri());
        info.setStatus(3);
        if (adapter.getNotes().size() > 0) {
            ConversationInfo existing = adapter.getNotes().get(adapter.getNotes().size() - 1);
            info.setStatus(existing.getStatus());
            info.setLastRead(existing.getLastRead());
        }
        ArrayList<String> tags = new ArrayList<>();
        tags.add(bubble.getNormalizedNumber());
        info.setTags(tags);
        loadTask = new BackgroundTask(ApplicationNekt.getAppContext(), loadCallback, info, null, 231);
        // Uses the shared thread pool rather than AsyncTask's serial executor, so the load does
        // not queue behind other AsyncTasks.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showList() {
        notesRecycler.setVisibility(View.VISIBLE);
        hintLayout.setVisibility(View.GONE);
    }

    private void showHint() {
        notesRecycler.setVisibility(View.GONE);
        hintLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Drops every loaded note and the known total, then fetches from the start. Does nothing while
     * the fragment is not visible.
     */
    private void reloadList() {
        if (isVisible()) {
            ArrayList<ConversationInfo> items = new ArrayList<ConversationInfo>(0);
            adapter.setNotes(items);
            adapter.notifyDataSetChanged();
            totalCount = -1;
            loadNotes();
        }
    }

    /**
     * Reloads after an action completes. The analytics event is sent only while the fragment is
     * visible.
     */
    @Override
    public void onSuccess() {
        reloadList();
        if (isVisible())
            AnalyticsTracker.getInstance().trackEventStub("Roloscope - Notes");
    }

    @Override
    public void onFailure() {

    }

    /**
     * Lets the host remove the paging listener added in onViewCreated. Does nothing before the
     * view has been created.
     */
    public void clearScrollListeners() {
        if (notesRecycler != null)
            notesRecycler.clearOnScrollListeners();
    }

    /**
     * Flags the pending task as cancelled and forgets it, so loadNotes may start again. Acts only
     * while the fragment is visible; otherwise the task and flag are left as they are.
     */
    public void cancelLoad() {
        if (isVisible()) {
            if (loadTask != null) {
                loadTask.cancelled = true;
            }
            loadTask = null;
            loading = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.ro_notes_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only between onStart and onStop, so sync results that arrive
        // while the fragment is stopped cause no reload.
        ReminderManager.getInstance().addListener(syncListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        ReminderManager.getInstance().removeListener(syncListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If bubble data has been cleared, close the overlay
        if (RoloscopeManager.getInstance().getSelectedBubble() == null) {
            Utilities.log(Log.WARN, "### Bubble list cleared before notes fragment opened.");
            getActivity().finish();
            return;
        }

        // Reached only when a bubble is selected, so loadNotes below can read it.
        notesRecycler = (RecyclerView) view.findViewById(R.id.ro_notes_recycler);
        hintLayout = (RelativeLayout) view.findViewById(R.id.ro_hint_layout);
        TextView hintText = (TextView) view.findViewById(R.id.ro_hint_text);
        hintText.setText(getString(R.string.ro_notes_appear_here));

        LinearLayoutManager layoutManager = new LinearLayoutManager(notesRecycler.getContext(), RecyclerView.VERTICAL, false);
        notesRecycler.setLayoutManager(layoutManager);

        adapter = new NotesAdapter();
        notesRecycler.setAdapter(adapter);

        // The first page is requested before the scroll listener is attached; the listener
        // requests every later page.
        loadNotes();
        notesRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Asks only when scrolling stops, not on each scroll event, and only while fewer
                // notes are held than the reported total.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (adapter.getNotes().size() < totalCount) {
                        loadNotes();
                    }
                }
            }
        });
    }


    /**
     * Shows one row per note plus one trailing loading row.
     */
    private class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<ConversationInfo> notes = new ArrayList<>(0);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 2 is the trailing loading row, as returned by getItemViewType.
            if (viewType == 2) {
                View view = View.inflate(parent.getContext(), R.layout.loading_ro, null);
                return new LoadingViewHolder(view);
            } else {
                View view = View.inflate(parent.getContext(), R.layout.ro_recycler_row, null);
                return new NoteViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof LoadingViewHolder) {
                // The spinner shows only while more notes remain. Example: with 3 of 10 loaded,
                // position 3 is the footer and its bar is visible; with 10 of 10 it is hidden. It
                // is also hidden while totalCount is still -1.
                if (totalCount > notes.size())
                    ((LoadingViewHolder) holder).progressBar.setVisibility(View.VISIBLE);
                else
                    ((LoadingViewHolder) holder).progressBar.setVisibility(View.GONE);
            } else {
                NoteViewHolder row = (NoteViewHolder) holder;
                ConversationInfo info = notes.get(position);
                String title = info.getSubtitle();
                // An empty or missing subtitle falls back to the no-subject string.
                if (Utilities.isEmpty2(title)) {
                    row.titleText.setText(getString(R.string.no_subject));
                } else {
                    row.titleText.setText(info.getSubtitle());
                }

                // Status 3 shows the draft label. Any other status hides it, which also resets
                // recycled rows.
                if (info.getStatus() == 3) {
                    row.draftText.setVisibility(View.VISIBLE);
                } else {
                    row.draftText.setVisibility(View.GONE);
                }

                // The second line is the last-read time, formatted as a last-saved string.
                String timestamp = getString(R.string.last_saved_formatted, Utilities.formatDate(info.getLastRead()));
                row.contentText.setText(timestamp);

                // The click handler reads the note at the position stored in the tag when the row
                // was bound.
                row.cardLayout.setTag(position);
                row.cardLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RoloscopeOverlay nsa = (RoloscopeOverlay) getActivity();
                        if (nsa != null)
                            nsa.attachNotesPresenter(notes.get(Integer.parseInt(v.getTag().toString())));
                    }
                });

                // Hidden by default so a recycled row does not keep a previous note's thumbnail.
                row.attachmentThumbnail.setVisibility(View.GONE);

                // Attachments are parsed from the note's avatar field, and only the first one is
                // shown.
                ArrayList<IpMessage> attachments = ReminderManager.getInstance().parseAttachments(info.getAvatar());
                if (attachments != null && attachments.size() > 0) {
                    row.attachmentThumbnail.setVisibility(View.VISIBLE);
                    IpMessage sample = attachments.get(0);
                    row.attachmentThumbnail.bindAttachment(sample, getActivity(), null, false);
                }

            }
        }

        @Override
        public int getItemCount() {
            // The extra item is the loading row, at index notes.size().
            return notes.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return isLoadingPosition(position) ? 2 : 1;
        }

        private boolean isLoadingPosition(int position) {
            return position == notes.size();
        }

        /**
         * Returns the live list; the load callback appends to it directly.
         */
        public ArrayList<ConversationInfo> getNotes() {
            return notes;
        }

        /**
         * Swaps the reference only; callers notify the adapter themselves.
         */
        public void setNotes(ArrayList<ConversationInfo> notes) {
            this.notes = notes;
        }
    }

    /**
     * Holds a note row's child views, looked up once when the row is inflated.
     */
    private static class NoteViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView contentText;
        public TextView draftText;
        public NotesAttachmentThumbnail attachmentThumbnail;
        public LinearLayout cardLayout;

        private NoteViewHolder(View v){
            super(v);
            titleText = (TextView) v.findViewById(R.id.ro_recycler_row_title_text);
            contentText = (TextView) v.findViewById(R.id.ro_recycler_row_content_text);
            draftText = (TextView) v.findViewById(R.id.ro_recycler_row_draft_text);
            cardLayout = (LinearLayout) v.findViewById(R.id.ro_recycler_row_card_layout);
            attachmentThumbnail = (NotesAttachmentThumbnail) v.findViewById(R.id.attachment_thumbnail_view);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.loading_progress_bar);
        }
    }

    /**
     * Reloads the whole list when ReminderManager reports result 10, 20, 30 or 60, and ignores
     * every other result. The reload is posted to the UI thread because it touches the adapter and
     * views. It is skipped when the activity is gone or finishing.
     */
    private ResultListener syncListener = new ResultListener() {
        @Override
        public void onResult(long id, String message, int result) {
            if (result == 10 || result == 20 || result == 30 || result == 60) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadList();
                        }
                    });
                }
            }
        }
    };
}
