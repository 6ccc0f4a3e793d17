/*
 * Asks which SIM to use for one call or message, with a checkbox that also saves the choice as the
 * default under a key chosen by the request type. Tapping either SIM container goes through
 * selectSim, which may store the choice, reports 0 or 1 to the OptionListener and dismisses.
 * Cancelling, by back or by tapping outside, instead reports onReload, and nothing is stored.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.DualSimUtil;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.dialogs.OptionListener;
import com.velsalin.rolo.util.Utilities;

/**
 * Sim selection dialog
 */

public class SimSelectionDialog extends SafeActivityDialog {
    private int requestType;
    private OptionListener listener;
    /**
     * Set in setupViews from requestType and read by selectSim when the checkbox is ticked.
     */
    private String selectedSimKey = null;

    public SimSelectionDialog(Activity activity, int requestType, OptionListener listener) {
        super(activity);
        this.requestType = requestType;
        this.listener = listener;
    }

    private void setupViews() {
        final CheckBox checkBox = (CheckBox)findViewById(R.id.sim_selection_checkbox);

        // 101 selects for a call, 102 for a message
        if (requestType == 101) {
            selectedSimKey = "selected_sim_for_call";
            ((TextView)findViewById(R.id.sim_selection_header_text_view)).setText(getContext().getString(R.string.sim_card_settings_call_via));
        } else if (requestType == 102) {
            selectedSimKey = "selected_sim_for_sms";
            ((TextView)findViewById(R.id.sim_selection_header_text_view)).setText(getContext().getString(R.string.sim_card_settings_send_via));
        }

        TextView sim1TextView = (TextView)findViewById(R.id.sim_selection_sim1_text_view);
        TextView sim2TextView = (TextView)findViewById(R.id.sim_selection_sim2_text_view);
        String[] carrierNames = DualSimUtil.getInstance().getCarrierNames(getContext());
        // Carrier names are appended to each label's layout text only when exactly two are
        // returned; a label whose text is T with carrier N becomes "T (N)", and an empty name
        // leaves its label unchanged.
        if (carrierNames != null && carrierNames.length == 2) {
            if (!Utilities.isNullOrEmpty(carrierNames[0])) {
                sim1TextView.setText(sim1TextView.getText() + " (" + carrierNames[0] + ")");
            }

            if (!Utilities.isNullOrEmpty(carrierNames[1])) {
                sim2TextView.setText(sim2TextView.getText() + " (" + carrierNames[1] + ")");
            }
        }

        findViewById(R.id.sim_selection_sim1_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSim(checkBox, listener, 0);
            }
        });

        findViewById(R.id.sim_selection_sim2_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectSim(checkBox, listener, 1);
            }
        });

        // Runs on cancel only; the dismiss in selectSim does not trigger it, so choosing a SIM
        // never also causes onReload.
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onReload();
            }
        });

        setCanceledOnTouchOutside(true);
    }

    /**
     * Reports the chosen SIM (0 or 1) and stores it as default when the checkbox is ticked.
     */
    private void selectSim(CheckBox checkBox, OptionListener listener, int selectedSim) {
        // Saved only when the checkbox is ticked; otherwise the choice applies to this one
        // request.
        if (checkBox.isChecked()) {
            AppPreferences.putInt(selectedSimKey, selectedSim);
        }
        if (listener != null)
            listener.onSelected(selectedSim);

        // Closes only after the listener has been told the choice.
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated before setupViews, which looks up the checkbox, labels and containers in it.
        setContentView(R.layout.sim_selection_dialog);
        setupViews();
        ThemeHelper.applyDialogParams(this);
    }
}
