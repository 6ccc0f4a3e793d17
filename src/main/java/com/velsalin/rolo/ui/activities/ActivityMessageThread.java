package com.velsalin.rolo.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.velsalin.rolo.Messaging.adapter.MessageAdapter;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.sync.MmsHelper;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.dialogs.ChooserDialogHelper;
import com.velsalin.rolo.ui.support.AttachmentItem;
import com.velsalin.rolo.ui.support.AttachmentType;
import com.velsalin.rolo.ui.support.DoneListener;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.GroupMessageUtils;
import com.velsalin.rolo.util.Utilities;

import java.io.File;
import java.util.ArrayList;

/**
 * One conversation: the SMS and MMS of a thread, or of one phone number, read from the phone's
 * message store, with a bar to write and send a reply through SmsController. Opened with the
 * conversation's MessageRecord in "sms_log_data", or with "sms_composer_view" for a new message
 * to a number typed in. A picture picked with the attach button is shown in ActivityMmsAttachMedia
 * and sent from there as an MMS; a tapped MMS part opens in ActivityViewMmsAttch. A group thread's
 * reply goes to all its members. Hands the thread id back to the messages tab so it can clear the
 * unread count.
 */
public class ActivityMessageThread extends SyncResultActivity {

    private MessageRecord conversation;
    private MessageAdapter adapter;
    private EditText recipientInput;
    private EditText messageInput;
    private String threadId;
    private boolean composer;
    /** Request codes: a picture picked from the gallery, then the MMS it was attached to. */
    private static final int PICK_MEDIA = 1;
    private static final int ATTACH_MEDIA = 2;

    private final ValueCallback taskCallback = new ValueCallback() {
        @Override
        public void onResult(Object result, int taskType) {
            onMessagesLoaded((ArrayList<MessageRecord>) result);
        }
    };

    private final Listeners.SubmitListener sentListener = new Listeners.SubmitListener() {
        @Override
        public void onSubmit() {
            loadMessages();
        }

        @Override
        public void onSubmitted(String messageId, int status) {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_thread);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        recipientInput = (EditText) findViewById(R.id.thread_recipient);
        messageInput = (EditText) findViewById(R.id.edit_sms);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MessageAdapter(this);
        adapter.setRecyclerView(recyclerView);
        adapter.setSearchText(getIntent().getStringExtra("sms_searched_text"));
        adapter.setMessages(new ArrayList<MessageRecord>(), false);
        adapter.setDetailsListener(new ResultCallback() {
            @Override
            public void onResult(MessageRecord message, int index) {
                startActivity(new Intent(ActivityMessageThread.this, ActivityViewMmsAttch.class)
                        .putExtra("sms_log_data", message).putExtra("intentMmsClickedImgIndex", index));
            }
        });
        recyclerView.setAdapter(adapter);

        conversation = getIntent().getParcelableExtra("sms_log_data");
        composer = conversation == null || getIntent().getBooleanExtra("sms_composer_view", false);
        recipientInput.setVisibility(composer ? View.VISIBLE : View.GONE);

        if (!composer) {
            String title = !Utilities.isEmpty2(conversation.getTitle())
                    ? conversation.getTitle() : conversation.getNormalizedAddress();
            setTitle(title);
            adapter.setContact(conversation, title);
            threadId = conversation.getPhoneNumber();
            loadMessages();
        }

        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(messageInput.getText().toString(), null, null);
            }
        });
        findViewById(R.id.attach_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_MEDIA);
            }
        });
        findViewById(R.id.send_button).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                schedule();
                return true;
            }
        });
    }

    /** Opens the dialog that schedules an SMS to this number; ScheduledSmsManager sends it at its time. */
    private void schedule() {
        String address = composer ? recipientInput.getText().toString() : conversation.getNormalizedAddress();
        if (Utilities.isEmpty2(Utilities.extractDigits(address))) {
            recipientInput.setError(getString(R.string.enter_valid_number));
            return;
        }
        new ChooserDialogHelper(this, conversation, address).showChooser(new DoneListener() {
            @Override
            public void onDone() {
                loadMessages();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SmsController.getInstance().setCallback(sentListener);
    }

    @Override
    public void onPause() {
        SmsController.getInstance().clearCallback();
        super.onPause();
    }

    /** Reads the conversation's messages off the main thread; onMessagesLoaded shows them. */
    private void loadMessages() {
        new BackgroundTask(this, taskCallback, conversation, 801)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onMessagesLoaded(ArrayList<MessageRecord> messages) {
        if (messages == null) {
            log("no messages for thread " + threadId);
            return;
        }
        adapter.setMessages(messages, true);
        adapter.refresh();

        if (threadId == null && !messages.isEmpty()) {
            threadId = messages.get(0).getPhoneNumber();
        }
        if (threadId != null && SmsController.getInstance().markThreadRead(threadId) > 0) {
            Intent result = new Intent();
            result.putExtra("sms_selected_thread_id", threadId);
            result.putExtra("is_need_to_reset_unread_cnt", true);
            setResult(RESULT_OK, result);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_MEDIA) {
            String path = MmsHelper.copyFileToExternal(data.getData(), true);
            if (Utilities.isEmpty2(path)) {
                Utilities.showToast(this, getString(R.string.send_faield_try_different_attachment));
                return;
            }
            Intent attach = new Intent(this, ActivityMmsAttachMedia.class);
            attach.putExtra("intentMmsAttachedMediaInfo", new AttachmentItem(AttachmentType.TAKE_PICTURE, path, path));
            attach.putExtra("intentMmsRecipeintsAsString", String.valueOf(getTitle()));
            attach.putExtra("sms_composer_view_message_body", messageInput.getText().toString());
            startActivityForResult(attach, ATTACH_MEDIA);
        } else if (requestCode == ATTACH_MEDIA) {
            AttachmentItem media = data.getParcelableExtra("intentMmsAttachedMediaInfo");
            ArrayList<Integer> types = new ArrayList<>();
            ArrayList<Uri> uris = new ArrayList<>();
            types.add(media.isImage() ? 1 : media.isAudio() ? 2 : 3);
            uris.add(Uri.fromFile(new File(media.isImage() ? media.thumbPath : media.filePath)));
            String body = data.getStringExtra("sms_composer_view_message_body");
            send(body == null ? "" : body, types, uris);
        }
    }

    private void send(String body, ArrayList<Integer> types, ArrayList<Uri> uris) {
        if (Utilities.isEmpty2(body) && types == null) {
            log("empty message, nothing sent");
            return;
        }
        String address = composer ? recipientInput.getText().toString() : conversation.getNormalizedAddress();
        if (Utilities.isEmpty2(Utilities.extractDigits(address))) {
            recipientInput.setError(getString(R.string.enter_valid_number));
            return;
        }
        if (!SmsController.getInstance().isDefaultSmsApp()) {
            SmsController.getInstance().promptDefaultSms(this, false);
            return;
        }

        if (!composer && conversation.isGroup()) {
            SmsController.getInstance().sendGroupSms(this, threadId, GroupMessageUtils.splitRecipients(address),
                    body, -1, types, uris);
        } else {
            SmsController.getInstance().sendViaRolo(this, address, body, types, uris, null);
        }
        adapter.sendMessage(body, types, uris);
        messageInput.setText("");

        if (composer) {
            composer = false;
            conversation = new MessageRecord();
            conversation.setNormalizedAddress(address);
            recipientInput.setVisibility(View.GONE);
            setTitle(address);
        }
    }

    private void log(String message) {
        Utilities.log(Log.WARN, "---> MessageThread: " + message);
    }
}
