/*
 * Bridges a spinner to ActivityAddContact's update callbacks, reporting only selections that
 * follow a real touch. onTouch raises a flag and onItemSelected consumes it. It then reads the
 * linked input field's current text and the chosen option, and forwards them with the contact id
 * to the callback picked by requestCode. The setters must all be called before the user can touch
 * the spinner.
 */
package com.velsalin.rolo.ui.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.velsalin.rolo.ui.activities.ActivityAddContact;

import java.util.ArrayList;

/**
 * added as touch listener on spinner to check if it was touched or not
 */
public class SpinnerSelectionListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
    /**
     * Set by a touch and cleared on the next selection, so selections fired by layout or by
     * setSelection calls are ignored.
     */
    boolean touched = false;
    int contactId;
    EditText inputField;
    ActivityAddContact activity;
    ArrayList<String> options;
    String extraA;
    String extraB;
    //selects which ActivityAddContact callback handles the selection (201, 202 or 204)
    int requestCode;

    public void setContactId(int pContactId) {
        contactId = pContactId;
    }

    public void setInputField(EditText pInputField) {
        inputField = pInputField;
    }

    public void setActivity(ActivityAddContact pActivity) {
        activity = pActivity;
    }

    public void setExtraA(String pExtraA) {
        extraA = pExtraA;
    }

    public void setOptions(ArrayList<String> pOptions) {
        options = pOptions;
    }

    public void setRequestCode(int pRequestCode) {
        requestCode = pRequestCode;
    }

    public void setExtraB(String pExtraB) {
        extraB = pExtraB;
    }

    /**
     * options must line up with the spinner's positions. Any requestCode other than 201, 202 or
     * 204 drops the selection silently, though the touch flag is still cleared.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
        if (touched) {
            touched = false;
            String value = inputField.getText().toString();
            if (requestCode == 201) {
                activity.updateEntryType(contactId, value, options.get(position), extraA, extraB);
            } else if (requestCode == 202) {
                activity.updateOtherEntryType(contactId, value, options.get(position), extraA, extraB);
            } else if (requestCode == 204) {
                activity.updateSimpleEntryType(contactId, value, options.get(position));
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //called when nothing is selected, do nothing
    }

    /**
     * Returning false lets the spinner handle the touch normally, so its dropdown still opens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touched = true;
        return false;
    }

}
