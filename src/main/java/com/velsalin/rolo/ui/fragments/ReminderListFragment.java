package com.velsalin.rolo.ui.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.support.ReminderRowAdapter;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * The notes and reminders of ActivityViewNotesHistory: those of one contact ("contactId" /
 * "contactObject"), or, without a contact, the organizer view of all reminders still due.
 */
public class ReminderListFragment extends Fragment {

    public ResultCallback taskCallback;
    public ArrayList<Section> phoneNumbers;
    public String selectedPhone;
    public boolean isOrgView;

    private String contactId;
    private ContactItem contact;
    private ReminderRowAdapter adapter;
    /** Set while the numbers of a row's contact are read to be called. */
    private boolean dialOnLoad;

    private final ValueCallback loadCallback = new ValueCallback() {
        @Override
        public void onResult(Object result, int taskType) {
            onTaskResult(result, taskType);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reminder_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            contactId = (String) args.getSerializable("contactId");
            contact = args.getParcelable("contactObject");
            selectedPhone = (String) args.getSerializable("selectedPhoneNumber");
        }
        if (contactId == null && contact != null) {
            contactId = contact.getKey();
        }
        isOrgView = contactId == null;

        taskCallback = new ResultCallback() {
            @Override
            public void onResult(Object result, int status) {
                onTaskResult(result, status);
            }
        };

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ReminderRowAdapter(getActivity(), this, contact);
        recyclerView.setAdapter(adapter);

        if (contact != null) {
            new BackgroundTask(getActivity(), loadCallback, contact.getKey(), 71)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        loadReminders();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ReminderManager.getInstance().setCallback(null);
        taskCallback = null;
    }

    /** Reads the contact's notes and reminders, or in the organizer view the reminders due, off the main thread. */
    public void loadReminders() {
        ConversationInfo filter = new ConversationInfo();
        filter.setTitle(contactId);
        filter.setStatus(1);
        filter.setCount(isOrgView ? 97 : 98);
        new BackgroundTask(getActivity(), loadCallback, filter, 250)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Reads the phone numbers of the contact a row belongs to and calls its default one. */
    public void loadContactDetails(ContactItem item) {
        dialOnLoad = true;
        new BackgroundTask(getActivity(), loadCallback, item.getKey(), 71)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void dialContact(ContactItem item) {
        loadContactDetails(item);
    }

    /** The number picked in the recipient dialog becomes the contact's default and is called. */
    public void setDefaultNumber(Section section) {
        new BackgroundTask(getActivity(), loadCallback, section, 158)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Utilities.showSimSelectionForCall(getActivity(), section.getValue(), (FileOperationListener) null);
    }

    private void onTaskResult(Object result, int taskType) {
        if (getActivity() == null || adapter == null) {
            return;
        }
        if (taskType == -1) {
            adapter.actionInProgress = false;
            loadReminders();
            return;
        }
        switch (taskType) {
            case 250:
                if (result != null) {
                    ArrayList<Object> reminders = new ArrayList<Object>((ArrayList) ((ArrayList) result).get(0));
                    if (isOrgView) {
                        adapter.setItems(reminders);
                    } else {
                        adapter.setNoteItems(reminders);
                    }
                    adapter.notifyDataSetChanged();
                }
                break;
            case 71:
                if (result != null) {
                    ArrayList<Section> numbers = ((ProfileBundle) result).getEntries();
                    if (dialOnLoad) {
                        dialOnLoad = false;
                        adapter.dialDefaultNumber(numbers);
                    } else {
                        phoneNumbers = numbers;
                    }
                }
                break;
            case 90:
            case 91:
            case 92:
            case 93:
                loadReminders();
                break;
            default:
                Utilities.log(Log.WARN, "ReminderListFragment: result of task " + taskType);
        }
    }
}
