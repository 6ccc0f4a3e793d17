/*
 * Collects a phone number and an optional name, checks the number, and hands both to a
 * BackgroundTask tagged 839 that runs on the shared thread pool. The task reports through a
 * ValueCallback created in onCreate, which forwards to onTaskResult, and a result tagged 839
 * closes the dialog. A validation error shows inline and is hidden again by a text watcher as soon
 * as the number is edited.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloEditText;
import com.velsalin.rolo.util.Utilities;

public class BlockNumberDialog extends Dialog implements View.OnClickListener {

    /**
     * Assigned in initViews, so it is null until onCreate runs; the cancel and dismiss overrides
     * check for that.
     */
    private RoloEditText numberField;
    private RoloEditText nameField;
    private RelativeLayout okButton;
    private Activity activity;
    private ValueCallback callback;

    public BlockNumberDialog(Activity activity) {
        super(activity, ThemeHelper.getDialogTheme());
        this.activity = activity;
    }

    private void initViews() {
        okButton = (RelativeLayout) findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);
        nameField = (RoloEditText) findViewById(R.id.name);
        numberField = (RoloEditText) findViewById(R.id.number);
        numberField.addTextChangedListener(textWatcher);

        numberField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either a hardware Enter key event or the keyboard's Done action submits.
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }
                return false;
            }
        });
    }

    private void blockNumber(String phoneNumber, String name) {
        AnalyticsTracker.getInstance().trackEvent("block_add_number_from_settings");
        // The same 839 passed here is the id onTaskResult checks, so the two must change together.
        // callback is set in onCreate, before any submit can happen.
        BackgroundTask task = new BackgroundTask(activity, callback, phoneNumber, name, 839);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void submit() {
        String phoneNumber = numberField.getText().toString();
        // An invalid number stops here with the inputs still enabled, so the user can correct it;
        // textWatcher hides the error on the next edit.
        if (!Utilities.isPhoneNumber(phoneNumber)) {
            Utilities.log(Log.WARN, "phone number is null");
            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
            return;
        }
        // Disabling the button and number field before starting the task keeps a second tap or
        // Enter from starting another block request.
        disableInputs();
        blockNumber(phoneNumber, nameField.getText().toString());
    }

    private void disableInputs() {
        okButton.setEnabled(false);
        numberField.setEnabled(false);
    }

    public void onTaskResult(Object data, int taskId) {
        // Results with any other id are ignored; on 839 the dialog closes whatever the data value
        // is.
        if (taskId == 839) {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                submit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_number_to_blocklist);
        ThemeHelper.applyDialogParams(this);
        // Created before initViews, so blockNumber always has a callback to pass to the task.
        callback = new ValueCallback() {
            @Override
            public void onResult(Object data, int taskId) {
                onTaskResult(data, taskId);
            }
        };
        initViews();
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        super.setOnCancelListener(listener);
        if (numberField != null)
            numberField.removeTextChangedListener(textWatcher);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        super.setOnDismissListener(listener);
        if (numberField != null)
            numberField.removeTextChangedListener(textWatcher);
    }

    /**
     * A field initializer, so it exists before the constructor body runs and initViews can
     * register it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            findViewById(R.id.error_message).setVisibility(View.GONE);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
