/*
 * Shows a general-purpose message dialog with a title, one or two lines of content, an optional
 * checkbox and up to two buttons. The integer dialogType chosen by the caller decides which parts
 * are visible and what the buttons say. The constructor stores the title, message and callback.
 * Optional second-line content and a custom positive label come through setters, and all of it is
 * read once in setUpButtons when onCreate runs. Both buttons dismiss the dialog and then notify
 * the DialogCallback, and a few types also write a preference when a button is pressed.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.activities.WebViewActivity;
import com.velsalin.rolo.util.Utilities;

public class MessageDialog extends SafeActivityDialog {
    private Activity activity;
    private int dialogType;
    /**
     * htmlContent and positiveLabel have no constructor parameter. They stay null unless
     * setHtmlContent or setPositiveLabel is called before the dialog is shown.
     */
    private String htmlContent, positiveLabel, message, title;
    private DialogCallback callback;

    public MessageDialog(Activity activity, int dialogType, String title, String message, DialogCallback callback) {
        super(activity);

        this.activity = activity;
        this.dialogType = dialogType;
        this.callback = callback;
        this.title = title;
        this.message = message;
    }

    private void setUpButtons() {
        TextView titleTextView = findViewById(R.id.msg_dialog_title_text_view);
        TextView firstContentTextView = findViewById(R.id.msg_dialog_first_content_text_view);
        TextView secondContentTextView = findViewById(R.id.msg_dialog_second_content_text_view);
        final RoloButton negativeButton = findViewById(R.id.msg_dialog_negative_button);
        final RoloButton positiveButton = findViewById(R.id.msg_dialog_positive_button);
        final CheckBox checkBox = findViewById(R.id.msg_dialog_check_box);

        // The title and first content always get the constructor values first, and the checkbox
        // and second content start hidden. Each case below changes only what differs. A dialogType
        // with no case keeps this state and whatever button labels the layout provides.
        titleTextView.setText(title);
        firstContentTextView.setText(message);

        checkBox.setVisibility(View.GONE);
        secondContentTextView.setVisibility(View.GONE);

        // Several types have identical setups, for example 2 and 10, 8 and 9, 17 and 24, and also
        // 1, 16 and 33. Changing one of them does not change its twins.
        switch (dialogType) {
            case 1:
                // Single-button types hide the negative button and relabel only the positive one.
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button));
                break;

            case 2:
                negativeButton.setText(getContext().getString(R.string.dialogue_edit_contact_discard_keep_editing));
                positiveButton.setText(getContext().getString(R.string.dialogue_edit_contact_discard_ok));
                break;

            case 3:
                checkBox.setVisibility(View.VISIBLE);
                secondContentTextView.setVisibility(View.VISIBLE);
                checkBox.setText(getContext().getString(R.string.dont_show));
                // The second line is parsed as HTML, so setHtmlContent must have been called
                // before show for this type.
                secondContentTextView.setText(Html.fromHtml(htmlContent));
                // Labels are upper-cased in code with toUpperCase, which follows the default
                // locale. Types 4 and 7 also set all-caps on the negative button itself.
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.ok_button).toUpperCase());
                break;

            case 4:
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                negativeButton.setAllCaps(true);
                positiveButton.setText(getContext().getString(R.string.delete_all_data_confirm_btn));
                break;

            case 5:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_got_it));
                break;

            case 6:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.retry));
                break;

            case 7:
                titleTextView.setVisibility(View.GONE);
                secondContentTextView.setVisibility(View.VISIBLE);
                // Type 7 is the only type whose second line reacts to a tap; the click listener at
                // the end of this method opens a web view.
                secondContentTextView.setText(Html.fromHtml(htmlContent));
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                negativeButton.setAllCaps(true);
                positiveButton.setText(getContext().getString(R.string.feedback_dialod_send_button));
                break;

            case 8:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button));
                break;

            case 9:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button));
                break;

            case 10:
                negativeButton.setText(getContext().getString(R.string.dialogue_edit_contact_discard_keep_editing));
                positiveButton.setText(getContext().getString(R.string.dialogue_edit_contact_discard_ok));
                break;

            case 11:
                negativeButton.setText(getContext().getString(R.string.dialogue_edit_message_body_discard_keep_editing));
                positiveButton.setText(getContext().getString(R.string.dialogue_edit_message_body_discard_ok));
                break;

            case 12:
                negativeButton.setText(
                        getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(
                        getContext().getString(R.string.delete).toUpperCase());
                break;

            case 14:
                titleTextView.setVisibility(View.GONE);
                secondContentTextView.setVisibility(View.VISIBLE);
                // Types 14 and 15 set htmlContent as plain text without Html.fromHtml, so any
                // markup in it shows literally.
                secondContentTextView.setText(htmlContent);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.dialog_register_button).toUpperCase());
                break;

            case 15:
                secondContentTextView.setVisibility(View.VISIBLE);
                secondContentTextView.setText(htmlContent);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_got_it).toUpperCase());
                break;

            case 16:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button));
                break;

            case 17:
                titleTextView.setVisibility(View.GONE);

                negativeButton.setText(getContext().getString(R.string.disagree).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.agree).toUpperCase());
                break;

            case 18:
                negativeButton.setVisibility(View.GONE);
                // positiveLabel is used only here. If setPositiveLabel was not called, the button
                // gets null text.
                positiveButton.setText(positiveLabel);
                break;

            case 19:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.add_account));
                break;

            case 20:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.permission_popup_setting_button));
                break;

            case 21:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_got_it));
                break;

            case 22:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setText(getContext().getString(R.string.later_button_text).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.upgrade_button_text).toUpperCase());
                break;

            case 23:
                titleTextView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_got_it));
                break;

            case 24:
                titleTextView.setVisibility(View.GONE);

                negativeButton.setText(getContext().getString(R.string.disagree).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.agree).toUpperCase());
                break;

            case 25:
            case 27:
                // Types 25 and 27 share this setup. Unlike types 3 and 7, they check htmlContent
                // for null and leave the second line hidden when nothing was set.
                if (htmlContent != null) {
                    secondContentTextView.setText(Html.fromHtml(htmlContent));
                    secondContentTextView.setVisibility(View.VISIBLE);
                }
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.ok).toUpperCase());
                break;

            case 26:
                // setChecked(false) runs before the listener is attached, so it does not trigger a
                // relabel. The starting labels are set after the listener is attached.
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(false);
                checkBox.setText(getContext().getString(R.string.dont_show));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // Ticking the box turns the dialog into a single OK button, and unticking
                        // it brings back the two-button invite layout, so the labels always follow
                        // the box state.
                        if (b) {
                            negativeButton.setVisibility(View.GONE);
                            positiveButton.setText(getContext().getString(R.string.ok).toUpperCase());
                        } else {
                            negativeButton.setVisibility(View.VISIBLE);
                            positiveButton.setText(getContext().getString(R.string.ip_msg_invite_dialog_btn_invite));
                        }
                    }
                });
                negativeButton.setText(getContext().getString(R.string.ip_msg_invite_dialog_btn_later));
                positiveButton.setText(getContext().getString(R.string.ip_msg_invite_dialog_btn_invite));
                break;

            case 28:
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.ip_msg_set_up_sim_ok_button).toUpperCase());
                break;

            case 29:
                negativeButton.setText(getContext().getString(R.string.later).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.ok_button).toUpperCase());
                break;

            case 30:
                titleTextView.setVisibility(View.GONE);

                // Type 30 ignores the constructor message and takes both content lines from fixed
                // string resources.
                firstContentTextView.setText(R.string.dialog_verifying_phone_failed_line1);
                secondContentTextView.setText(R.string.dialog_verifying_phone_failed_line2);

                positiveButton.setText(getContext().getString(R.string.ok_got_it));
                break;

            case 31:
                // Type 31 makes the title and both buttons visible explicitly rather than relying
                // on the starting state.
                titleTextView.setVisibility(View.VISIBLE);
                negativeButton.setVisibility(View.VISIBLE);
                positiveButton.setVisibility(View.VISIBLE);
                negativeButton.setText(getContext().getString(R.string.dialog_verification_later));
                positiveButton.setText(getContext().getString(R.string.dialog_verification_Verify));
                break;

            case 32:
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.ip_msg_allow_backup_dialog_button).toUpperCase());
                break;

            case 33:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button));
                break;

            case 34:
                // Types 34 and 35 colour the title with the theme's error_color, resolved from the
                // title view's own theme.
                titleTextView.setTextColor(ThemeColorResolver.getInstance().resolveColor("error_color",
                        titleTextView.getContext().getTheme()));
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.retry).toUpperCase());
                break;

            case 35:
                titleTextView.setTextColor(ThemeColorResolver.getInstance().resolveColor("error_color",
                        titleTextView.getContext().getTheme()));
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_got_it));
                break;

            case 50:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.fake_payment_continue_as_free_user).toUpperCase());
                break;

            case 52:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button).toUpperCase());
                break;

            case 61:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button).toUpperCase());
                break;

            case 70:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_got_it));
                break;

            case 79:
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.disable_and_delete).toUpperCase());
                break;

            case 81:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_got_it));
                break;

            case 82:
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.confirm_block_possitive).toUpperCase());
                break;

            case 83:
                negativeButton.setVisibility(View.VISIBLE);
                negativeButton.setText(getContext().getString(R.string.cancel_button).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.confirm_un_block_possitive));
                break;

            case 84:
                negativeButton.setText(getContext().getString(R.string.cancel).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.confirm_data_backup_enable_button).toUpperCase());
                break;

            case 85:
                negativeButton.setVisibility(View.GONE);
                positiveButton.setText(getContext().getString(R.string.ok_button).toUpperCase());
                break;

            case 86:
                negativeButton.setText(getContext().getString(R.string.cancel).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.feature_needs_push_dialog_button).toUpperCase());
                break;

            case 87:
                negativeButton.setText(getContext().getString(R.string.cancel).toUpperCase());
                positiveButton.setText(getContext().getString(R.string.disable).toUpperCase());
                break;
        }

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 26 the negative button always stores 20 under ip_msg_invite_dialog. In
                // that type the button is visible only while the box is unticked.
                if (dialogType == 26) {
                    AppPreferences.putInt("ip_msg_invite_dialog", 20);
                }

                // The dialog is dismissed before the callback runs, and a null callback is
                // allowed.
                dismiss();
                if (callback != null) {
                    callback.onAccept();
                }
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only types 26 and 3 write a preference here, and only when the checkbox is
                // ticked. Type 26 stores 30 under the same key the negative button sets to 20, and
                // type 3 stores 1 under dontShowDeleteContact. An unticked box stores nothing.
                switch (dialogType) {
                    case 26:
                        if (checkBox.isChecked()) {
                            AppPreferences.putInt("ip_msg_invite_dialog", 30);
                        }
                        break;
                    case 3:
                        if (checkBox.isChecked()) {
                            AppPreferences.putInt("dontShowDeleteContact", 1);
                        }
                        break;
                }

                dismiss();
                if (callback != null)
                    callback.onCancel();
            }
        });

        // The listener is attached for every type, but only type 7 reacts to a tap on the second
        // line.
        secondContentTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialogType == 7)
                    openWebView();
            }
        });
    }

    private void openWebView() {
        // Without a network connection the tap is ignored with no feedback. Otherwise
        // WebViewActivity is started from the owning activity with a web_view_type extra.
        if (!Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("web_view_type", 222);
        activity.startActivity(intent);
    }

    /**
     * Must be called before show, because setUpButtons reads the field only once during onCreate.
     * Later calls do not update a dialog that is already visible.
     */
    public void setHtmlContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }

    /**
     * The same timing rule applies as for setHtmlContent; the label is used only by type 18.
     */
    public void setPositiveLabel(String positiveLabel) {
        this.positiveLabel = positiveLabel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before setUpButtons looks up its views, and
        // applyDialogParams runs last, on the finished dialog.
        setContentView(R.layout.message_dialog);

        setUpButtons();

        ThemeHelper.applyDialogParams(this);
    }
}
