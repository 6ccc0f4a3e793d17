/*
 * Shows a dialog that cannot be cancelled and lets the user send an SMS invitation to one
 * contact's phone number, filled in with a stock invite text the user can edit. The constructor
 * only stores the activity, the contact, the number and the panel listener. onCreate inflates and
 * wires the views through setUpViews, then applies the shared dialog styling. Every way out
 * reports to the optional PanelListener: a successful send dismisses the dialog and calls onHide,
 * while a failed send, the close button and the back key call onShow.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

public class InviteSmsDialog extends SafeActivityDialog {
    private Activity activity;
    private Listeners.PanelListener listener;
    private boolean textEdited = false;
    private ContactItem contact;
    private String phoneNumber;

    public InviteSmsDialog(Activity activity, ContactItem contact, String
                         phoneNumber, Listeners.PanelListener listener) {
        super(activity);
        this.activity = activity;
        this.contact = contact;
        this.phoneNumber = phoneNumber;
        this.listener = listener;
    }

    private void setUpViews() {
        setContentView(R.layout.dialog_invite);
        // Touches outside the dialog and the system cancel are both turned off. The only ways to
        // close it are a successful send, the close button and the key listener below, and each of
        // them notifies the listener.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        RoloButton sendButton = findViewById(R.id.send_button);
        final EditText message = findViewById(R.id.message);
        final ContactImageView contactImage = findViewById(R.id.contact_container);
        TextView profileNameTextView = findViewById(R.id.profile_name);
        TextView phoneNumberTextView = findViewById(R.id.phone_number);

        // Only the first icon id from the theme's set is used, as the close button image.
        int[] iconIds = ThemeIconResources.getInstance().getIconIds(67);
        ((ImageView) findViewById(R.id.close_icon)).setImageResource(iconIds[0]);

        View sms_header = findViewById(R.id.sms_header_layout);
        Resources.Theme theme = sms_header.getContext().getTheme();
        // The header colour is looked up by name in the theme of the header's own context. The
        // same theme object resolves the instruction text colour further down.
        int headerColor = ThemeColorResolver.getInstance().resolveColor("invite_via_sms_dialog_header_color", theme);
        sms_header.setBackgroundColor(headerColor);

        contactImage.badgeView.setVisibility(View.GONE);
        // Empty titles and numbers become null, so the text views show nothing. AvatarHelper then
        // receives null as the name for the fallback avatar.
        String profileName = Utilities.isEmpty2(contact.getTitle()) ? null : contact.getTitle();
        profileNameTextView.setText(profileName);
        String phone = Utilities.isEmpty2(phoneNumber) ? null : phoneNumber;
        phoneNumberTextView.setText(phone);
        String inviteText = ApplicationNekt.getAppContext().getString(R.string.invite_via_sms_content);
        // These link settings make web URLs in the message tappable. afterTextChanged runs Linkify
        // again on every edit, so URLs the user types also get link spans.
        message.setLinksClickable(true);
        message.setAutoLinkMask(Linkify.WEB_URLS);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        Linkify.addLinks(message, Linkify.WEB_URLS);
        if (!Utilities.isEmpty2(inviteText)) {
            message.setText(inviteText);
            // Puts the cursor after the stock text, so typing adds to the end of the invite.
            message.setSelection(inviteText.length());
        }
        final TextView instruction = findViewById(R.id.send_instruction);
        instruction.setTextColor(ThemeColorResolver.getInstance().resolveColor(
                "roloTertiaryTextColor", theme));

        String mProfileUrl = null;

        // A photo is only looked up when the contact has a key. A null key, or a null URL from
        // getPhotoUrl, leaves mProfileUrl null and leads to the text avatar below.
        if (contact.getKey() != null) {
            mProfileUrl = Utilities.getPhotoUrl(contact);


            if (mProfileUrl != null) {
                // The photo view and the text-avatar layout are switched as a pair, so only one of
                // them is visible at a time.
                contactImage.avatarLayout.setVisibility(View.GONE);
                contactImage.avatarImage.setVisibility(View.VISIBLE);
                // Width and height both use the same avatar dimension, so the photo is requested
                // as a square.
                ImageUtils.loadImageUncached(mProfileUrl, ApplicationNekt.getAppContext(), contactImage.avatarImage,
                        Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_sizev2),
                        Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_sizev2));
            }
        }
        // No photo available: fall back to the generated text avatar
        if (mProfileUrl == null) {
            contactImage.avatarImage.setVisibility(View.GONE);
            contactImage.avatarLayout.setVisibility(View.VISIBLE);
            AvatarHelper.setAvatarV2(activity, contactImage.avatarLayout, contactImage.avatarInitial, profileName, null);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty body shows a short toast and returns without trying to send, which
                // leaves the dialog open.
                if (Utilities.isEmpty2(message.getText().toString())) {
                    Toast.makeText(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R
                            .string.empty_message_body_error_msg), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The send result arrives through the FileOperationListener. On success the dialog
                // closes and onHide is called. On failure the dialog stays open for another try
                // and onShow is called.
                Utilities.sendSmsWithSimChoice(activity, phoneNumber, message.getText().toString(), new FileOperationListener() {
                    @Override
                    public void onSuccess() {
                        dismiss();
                        if (listener != null) listener.onHide();
                    }

                    @Override
                    public void onFailure() {
                        if (listener != null) listener.onShow();
                    }
                }, null, null);
            }
        });
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!Utilities.isEmpty2(message.getText().toString()) && textEdited == false) {
                    textEdited = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Links are added on the Editable itself, so the spans land on the live text the
                // user is editing.
                Linkify.addLinks(s, Linkify.WEB_URLS);
            }
        });
        RelativeLayout close_button = findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onShow();
                dismiss();
            }
        });


        // setCancelable(false) stops the back key from closing the dialog, so this listener closes
        // it instead. It acts only on ACTION_UP, so one press is handled once, and it returns
        // false so the event is not marked as consumed.
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (listener != null) listener.onShow();
                    dismiss();
                }
                return false;
            }

        });
        textEdited = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setUpViews calls setContentView, so it must run here, after super.onCreate and before
        // applyDialogParams styles the finished dialog.
        setUpViews();

        ThemeHelper.applyDialogParams(this);
    }
}
