/*
 * Dialog for editing the message signature, prefilled from SmsController, that reports back to the
 * owning activity through SignatureListener. OK saves a non-empty signature and Cancel returns the
 * prefilled value, and both hide the keyboard and dismiss first.
 */
package com.velsalin.rolo.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloEditText;
import com.velsalin.rolo.themes.dialogs.SafeActivityDialog;
import com.velsalin.rolo.ui.support.SmsController;
import com.velsalin.rolo.util.Utilities;

public class SignatureDialog extends SafeActivityDialog {

    private SignatureListener listener;
    private Activity activity;
    public SignatureDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Throws ClassCastException unless the activity implements SignatureListener.
        this.listener = (SignatureListener) activity;
    }
    private void setupButtons() {
        final RoloEditText nameEditText = (RoloEditText) findViewById(R.id.name_edit_text);
        // Captured once at setup, so cancelling reports the signature the dialog opened with, even
        // if the field was edited.
        final String signature = SmsController.getInstance().getMsgSignature();
        nameEditText.setText(signature);

        View view = ((RoloButton) findViewById(R.id.ok_button)).getChildAt(0);
        if (view instanceof TextView) {
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textSizePrimary));
        }
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();
                // An empty signature keeps the dialog open, so this button can't clear the
                // signature.
                if (Utilities.isEmpty(name)) {
                        return;
                }
                hideKeyboard(v.getWindowToken());
                dismiss();
                listener.onSignatureSaved(name);

            }
        });

        view = ((RoloButton) findViewById(R.id.cancel_button)).getChildAt(0);
        if (view instanceof TextView) {
            ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.textSizePrimary));
        }
        // Unlike NameDialog, this cancel works even when the field is empty.
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEditText.getText().toString();
                hideKeyboard(v.getWindowToken());
                dismiss();
                listener.onSignatureCancelled(signature);
            }
        });

        // Outside touches close the dialog without this class calling the listener.
        setCanceledOnTouchOutside(true);
    }

    private void hideKeyboard(IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so setupButtons can find its views.
        setContentView(R.layout.set_signature_dialog_layout);

        setupButtons();

        ThemeHelper.applyDialogParams(this);
    }
}
