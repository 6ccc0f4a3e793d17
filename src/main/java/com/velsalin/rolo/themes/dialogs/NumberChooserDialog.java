/*
 * Lists a contact's numbers as Section items in a RecyclerView. On a tap it hands the chosen
 * number and the remember checkbox state to Utilities.setContactAction, then dismisses. Cancelling
 * instead notifies the callback when it is also an ActionListener.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners.ActionListener;
import com.velsalin.rolo.calllog.Listeners.BindListener;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.dialogs.listeners.ChooserAdapter;
import com.velsalin.rolo.themes.dialogs.listeners.ItemClickListener;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * This dialog is used to choose a number.
 *
 */

public class NumberChooserDialog extends SafeActivityDialog {
    private ArrayList<Section> numbers;
    private BindListener callback;
    private boolean useDefaultNumber;
    private Activity activity;

    /**
     * Stays false unless the optional varargs flag is passed; only the first element is used.
     */
    private boolean rememberChoice = false;

    private CheckBox rememberCheckBox;

    /*
    * The optional flag hides the remember-choice checkbox when true
    * */
    public NumberChooserDialog(Activity activity, ArrayList<Section> numbers, BindListener callback, boolean useDefaultNumber, boolean... rememberChoice) {
        super(activity);
        this.activity = activity;
        this.numbers = numbers;
        this.callback = callback;
        this.useDefaultNumber = useDefaultNumber;
        // A null array, which a caller can pass explicitly, is treated the same as no flag.
        if (null != rememberChoice && rememberChoice.length > 0)
            this.rememberChoice = rememberChoice[0];
    }

    private void setupList() {

        RecyclerView chooserListView = (RecyclerView) findViewById(R.id.chooser_list_view);
        chooserListView.setLayoutManager(new LinearLayoutManager(getContext()));

        TextView title = (TextView) findViewById(R.id.chooser_dialog_title);
        title.setText(R.string.choose_number);

        rememberCheckBox = (CheckBox) findViewById(R.id.remember_choice_checkbox);

        if (rememberChoice)
            rememberCheckBox.setVisibility(View.GONE);
        else
            rememberCheckBox.setVisibility(View.VISIBLE);

        // With null numbers no adapter is set and the list stays empty.
        if (null != numbers) {
            ChooserAdapter adapter = new ChooserAdapter(numbers, new ItemClickListener() {

                @Override
                public void onItemClick(Object object) {

                    Section number = (Section) object;
                    // The checkbox state is sent as 1 or 0; it is read even when the checkbox is
                    // hidden.
                    int rememberChoice = rememberCheckBox.isChecked() ? 1 : 0;
                    Utilities.setContactAction(activity, number, rememberChoice, callback, useDefaultNumber);
                    dismiss();
                }

            });

            chooserListView.setAdapter(adapter);
        }

        // Set here during onCreate, so it replaces any cancel listener a caller set before the
        // dialog was shown.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Only callbacks that also implement ActionListener learn of a cancel; a plain
                // BindListener gets nothing.
                if (callback instanceof ActionListener)
                    ((ActionListener) callback).onAction();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_dialog);
        setupList();
        ThemeHelper.applyDialogParams(this);
    }
}
