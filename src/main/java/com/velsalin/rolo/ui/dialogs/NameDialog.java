/*
 * Dialog that lets the user edit a display name, prefilled from Utilities.getDisplayName, and
 * reports the outcome to the owning activity through NameListener. OK with a non-empty name hides
 * the keyboard, dismisses, calls onNameSaved and, when syncEnabled is set and the name differs
 * from the prefill, starts a background submit task. Cancel reports the prefilled name through
 * onNameCancelled. The layout is set in onCreate before setupButtons looks up its views.
 */
package com.velsalin.rolo.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloEditText;
import com.velsalin.rolo.themes.customviews.RoloTextView;
import com.velsalin.rolo.themes.dialogs.SafeActivityDialog;
import com.velsalin.rolo.util.Utilities;

public class NameDialog extends SafeActivityDialog {

    private NameListener listener;
    private Activity activity;
    private String title;

    private boolean syncEnabled = false;
    /**
     * Name shown when the dialog opened; used to skip unchanged submits and handed back on cancel.
     */
    private String originalName = null;

    /**
     * Throws ClassCastException when the activity does not implement NameListener.
     */
    public NameDialog(Activity activity, String title, boolean syncEnabled) {
        super(activity);
        this.activity = activity;
        this.listener = (NameListener) activity;
        this.syncEnabled = syncEnabled;
        this.title = title;
    }

    private void setupButtons() {
        // An empty title leaves the layout's own title text in place.
        if (!Utilities.isEmpty(title))
            ((RoloTextView)findViewById(R.id.title_text)).setText(title);
        final RoloEditText nameEditText = (RoloEditText) findViewById(R.id.name_edit_text);
        originalName = Utilities.getDisplayName();
        nameEditText.setText(originalName);

        // Button text is sized from textSizePrimary in raw pixels, and only when the RoloButton's
        // first child is a TextView.
        View view = ((RoloButton) findViewById(R.id.ok_button)).getChildAt(0);
        if (view instanceof TextView) {
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textSizePrimary));
        }
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();
                // An empty name leaves the dialog open and calls no listener.
                if (Utilities.isEmpty(name)) {
                    return;
                }
                // The keyboard is hidden with the clicked view's window token before dismiss,
                // while that window still exists.
                hideKeyboard(v.getWindowToken());
                dismiss();
                listener.onNameSaved(name);
                if (syncEnabled) {
                    // If originalName is null, equals returns false and any entered name is
                    // submitted.
                    if (!name.equals(originalName)) {
                        submitName(name);
                    }
                }
            }
        });

        view = ((RoloButton) findViewById(R.id.cancel_button)).getChildAt(0);
        if (view instanceof TextView) {
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textSizePrimary));
        }
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();
                // This button is also ignored while the field is empty, so the user has to type
                // something even to cancel with it.
                if (Utilities.isEmpty(name)) {
                    return;
                }
                hideKeyboard(v.getWindowToken());
                dismiss();
                // Reports the prefilled name, not whatever was typed.
                listener.onNameCancelled(originalName);
            }
        });

        // An outside touch closes the dialog without this class calling either listener method.
        setCanceledOnTouchOutside(true);
    }

    private void hideKeyboard(IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    private void submitName(String name) {
        // 353: task type that submits the user name
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(),null,name, 353);
        // Runs on the thread-pool executor, so the submit doesn't wait behind other AsyncTasks on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupButtons, whose findViewById calls need these views.
        setContentView(R.layout.get_user_name_dialog_layout);

        setupButtons();

        ThemeHelper.applyDialogParams(this);
    }
}
