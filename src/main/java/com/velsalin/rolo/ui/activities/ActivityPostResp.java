/*
 * Shows the replies already posted to a help request and lets the user post a new one. onCreate
 * reads the request from the intent and finishes at once if it is missing; otherwise it builds the
 * views and listeners, starts a background fetch of existing responses into the recycler adapter,
 * and cancels the notification tagged with the request id. The reply is built from the typed text,
 * the public/private flag chosen in a dialog, and at most one contact attachment picked through
 * ActivityContactPicker, then posted by a background task whose callback finishes the screen on
 * success. Back and toolbar navigation both go through handleCloseRequest, which asks before
 * discarding typed text.
 */
package com.velsalin.rolo.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Messaging.views.FlowLayout;
import com.velsalin.rolo.Messaging.views.RecipientChip;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners.BindListener;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.customviews.RoloEditText;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.dialogs.PrivacyConfigListener;
import com.velsalin.rolo.ui.support.HelpRequest;
import com.velsalin.rolo.ui.support.HelpResponse;
import com.velsalin.rolo.ui.support.HelpRespAttachment;
import com.velsalin.rolo.ui.support.InteractionUtils;
import com.velsalin.rolo.ui.support.PostRespAdapter;
import com.velsalin.rolo.ui.support.PostRespListener;
import com.velsalin.rolo.ui.views.CustomLayoutManager;
import com.velsalin.rolo.ui.views.CustomRecyclerView;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

/**
 * Acts as the privacy dialog's listener (onPublicChosen, onCancel) and as the adapter's listener
 * for contact actions on a response (showContactSuggestions, openAddContact).
 */
public class ActivityPostResp extends AppCompatActivity implements PrivacyConfigListener, PostRespListener {

    /**
     * Read from the intent in onCreate. Fetching, posting and notification cancelling all use it,
     * so it is non-null once onCreate gets past its null check.
     */
    private HelpRequest connHelpRequest;
    private RoloEditText questionEditText;
    private ImageButton privacySelectorButton, attachButton;
    private FlowLayout attachmentFlowLayout;
    private RelativeLayout editTextLayout;
    private LinearLayout attachmentInfoLayout;
    private CustomRecyclerView recyclerView;
    private CustomLayoutManager layoutManager;
    public PostRespAdapter responseAdapter;
    /**
     * Starts as public. Only onPublicChosen changes it, and submitResponse copies it into the
     * reply through isPublic.
     */
    private boolean responsePublic = true;
    /**
     * Null until the first valid attachment arrives. Only element 0 is shown and sent, and tapping
     * the chip sets the field back to null.
     */
    private ArrayList<HelpRespAttachment> attachments;
    /**
     * Read once from the intent in onCreate and reused in onResume, so the keyboard request is
     * repeated on every resume.
     */
    boolean showKeyboard = false;
    /**
     * Kept as a field so onDestroy can remove the same instance it added.
     */
    SpacingItemDecoration itemDecoration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout is
        // styled with it.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        connHelpRequest = getIntent().getParcelableExtra("obj_conn_help_req");
        // Without a request there is nothing to fetch or reply to. The early return stops the
        // later setup steps, which all dereference connHelpRequest.
        if (connHelpRequest == null) {
            Utilities.logPanic("ActivityPostResp.onCreate: req object null");
            finish();
            return;
        }

        setContentView(R.layout.activity_post_resp);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run before the setup calls below, because they use the view fields it fills.
        findViews();

        if (ThemeHelper.isLightTheme())
            applyWindowTheme();

        setupToolbar(toolbar);
        setupListeners();
        initRecyclerView();
        showKeyboard = getIntent().getBooleanExtra("bool_conn_help_req_show_kb", false);
        focusEditText(showKeyboard);
        // onResume follows onCreate, so on first launch the fetch and the notification cancel each
        // run twice.
        fetchResponses();
        sendNotification();
    }

    @Override
    public void onBackPressed() {
        handleCloseRequest();
    }

    private void findViews() {
        privacySelectorButton = findViewById(R.id.privacy_selector_btn);
        attachButton = findViewById(R.id.attach_btn);
        editTextLayout = findViewById(R.id.edit_text_layout);
        questionEditText = findViewById(R.id.edit_qn);

        attachmentInfoLayout = findViewById(R.id.attachment_info_layout);
        attachmentFlowLayout = findViewById(R.id.attachment_info_flow_layout);
    }

    /**
     * Restyles the input container on every call. When asked, it focuses the edit text and asks
     * the input method to show the keyboard 200 ms later, through a runnable posted on the edit
     * text.
     */
    private void focusEditText(boolean toShowKeyBoard) {

        Context context = editTextLayout.getContext();
        Drawable conDrawable = ThemeHelper.getDialogBackground(context);
        editTextLayout.setBackground(conDrawable);

        questionEditText.setCursorVisible(true);

        if(toShowKeyBoard){
            questionEditText.requestFocus();
            questionEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context
                            .INPUT_METHOD_SERVICE);
                    imm.showSoftInput(questionEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        focusEditText(showKeyboard);
        fetchResponses();
        sendNotification();
    }

    /**
     * Cancels the notification tagged with this request's id, using the mask of all interaction
     * flags, so no alert stays for a request the user is viewing.
     */
    private void sendNotification() {
        NotificationBuilder.getInstance().cancelTaggedNotification(connHelpRequest.getRequestId(),
                InteractionUtils.getAllFlagsMask());
    }

    @Override
    protected void onDestroy() {
        // Detaching the decoration, the scroll listeners and the adapter releases the recycler's
        // references to the adapter, which holds this activity through setActivity.
        super.onDestroy();
        if (recyclerView != null) {
            if (itemDecoration != null) {
                recyclerView.removeItemDecoration(itemDecoration);
            }
            recyclerView.clearOnScrollListeners();
            recyclerView.setAdapter(null);
        }
    }

    private void initRecyclerView() {
        recyclerView = findViewById(R.id.recycle_view_responses);
        // The layout manager and the adapter get the application context; the activity itself
        // reaches the adapter separately through setActivity.
        layoutManager = new CustomLayoutManager(ApplicationNekt.getAppContext());
        recyclerView.setLayoutManager(layoutManager);
        responseAdapter = new PostRespAdapter(ApplicationNekt.getAppContext());
        responseAdapter.setActivity(this);
        Resources res = ApplicationNekt.getAppContext().getResources();
        // Only the second spacing argument is nonzero. The cast truncates the pixel dimension, so
        // for example 24.6 px becomes 24.
        itemDecoration = new SpacingItemDecoration(0,
                (int) res.getDimension(R.dimen.feed_header_row_text_row_size), 0);
        // With no item animator, the notifyDataSetChanged in handleFetchResponse redraws without
        // change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(responseAdapter);
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public void onPublicChosen(boolean isPublic) {
        Utilities.logLine("ActivityPostResp: response marked " + (isPublic? "public. " : "private."));
        responsePublic = isPublic;
        updatePrivacyIcon();
    }

    /**
     * Dismissing the privacy dialog leaves responsePublic as it was.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void showContactSuggestions(HelpResponse resp) {
        Publication contactData = toContactData(resp.getAttachment());
        if (contactData != null && contactData.getSections() != null
                && contactData.getSections().size() > 0) {
            int sectionCount = contactData.getSections().size();
            if (sectionCount == 1) {
                String number = contactData.getSections().get(0).getIdentifier();
                Utilities.showSimSelectionForCall((Activity) this, number, (FileOperationListener) null);
            } else {
                Utilities.showRecipientDialog(this,
                        contactData.getSections(),
                        new BindListener() {
                            @Override
                            public void onBind(Section section) {
                            }
                        }, true, new boolean[]{true});
            }
        }
    }

    public boolean isPublic() {
        return responsePublic;
    }

    @Override
    public void openAddContact(HelpResponse resp) {
        Publication contactData = toContactData(resp.getAttachment());
        Intent intent = new Intent(this, ActivityAddContact.class);
        intent.putExtra("parsed_ctc_data", contactData);
        intent.putExtra("origin_screen", 304);
        startActivity(intent);
    }

    /**
     * Opens the privacy dialog preselected with the current choice; the answer comes back through
     * onPublicChosen or onCancel.
     */
    public void clickedPrivacySelector(View view) {
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.showPostResponseDialog(this, responsePublic);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        switch (reqCode) {
            case 3:
                if (resCode != RESULT_OK) {
                    Utilities.logLine("ActivityPostResp.onActivityResult(): no contact picked, res: "
                            + resCode);
                    addAttachment(null);
                    return;
                }
                // Type 1 is the only attachment type updateAttachView renders; it logs and skips
                // any other type.
                HelpRespAttachment attachment = new HelpRespAttachment();
                attachment.setAttachType(1);
                attachment.readFromIntent(data);
                addAttachment(attachment);
                break;
            default:
                Utilities.logPanic("ActivityPostResp.onActivityResult(): unknown reqCode: "
                        + reqCode);
                break;
        }
    }

    private void setupToolbar(Toolbar toolbar) {
        // A second listener set at the end of this method replaces this one. Both reach
        // handleCloseRequest, because onBackPressed is overridden to call it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Resources.Theme theme = getTheme();
        ThemeColorResolver colorHandler = ThemeColorResolver.getInstance();

        // setting color for back arrow icon
        int[] iconIds = ThemeIconResources.getInstance().getIconIds(72);
        // Element 0 of icon set 72 becomes the navigation icon.
        toolbar.setNavigationIcon(iconIds[0]);
        toolbar.setTitleTextColor(colorHandler.resolveColor(
                "roloPrimaryTextColor", getTheme()));
        if (ThemeHelper.isLightTheme()) {
            toolbar.setBackgroundColor(colorHandler.resolveColor("card_bg_color", theme));
        }

        // setting color for overflow menu icon
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(),
                R.drawable.actionbar_option));
        // Adds 8 px above and 8 px below the title, on top of the current margins.
        toolbar.setTitleMarginTop(toolbar.getTitleMarginTop() + 8);
        toolbar.setTitleMarginBottom(toolbar.getTitleMarginBottom() + 8);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleCloseRequest();
            }
        });
    }

    /**
     * Paints the whole window with the card background so, in the light theme, it matches the
     * toolbar color set in setupToolbar.
     */
    private void applyWindowTheme() {
        if(ThemeHelper.isLightTheme()){
            int color = ThemeColorResolver.getInstance().resolveColor("card_bg_color", getTheme());
            this.getWindow().getDecorView().setBackgroundColor(color);
        }
    }

    private void setupListeners() {
        privacySelectorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedPrivacySelector(view);
            }
        });
        // Sets the initial icons: the public icon, because responsePublic starts true, and the
        // attach button, because attachments is still null.
        updatePrivacyIcon();
        updateAttachButton();
        questionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                questionEditText.setCursorVisible(true);
            }
        });
        final ImageButton sendButton = findViewById(R.id.btn_send_qn);
        LinearLayout layoutSendButton = findViewById(R.id.layout_send_qn);
        Context context = layoutSendButton.getContext();
        Drawable sendButtonDrawable = ThemeHelper.getAlertButtonDrawable(context, context.getTheme());
        layoutSendButton.setBackground(sendButtonDrawable);
        // Within icon set 79, index 0 is used for send, 1 and 2 for private and public, and 3 for
        // attach.
        int[] iconIds = ThemeIconResources.getInstance().getIconIds(79);
        sendButton.setImageResource(iconIds[0]);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden only when the reply was accepted for posting; on empty
                // text the keyboard stays up with the toast.
                if (submitResponse())
                    hideKeyboard(sendButton.getWindowToken());
            }
        });
    }

    /**
     * The button is hidden while an attachment is held, so at most one contact can be added
     * through it. When shown, its listener and icon are set again each time.
     */
    private void updateAttachButton() {
        if (attachments != null && attachments.size() > 0) {
            attachButton.setVisibility(View.GONE);
        } else {
            attachButton.setVisibility(View.VISIBLE);
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAttachButtonClick(view);
                }
            });
            ThemeIconResources icons = ThemeIconResources.getInstance();
            int[] iconIds = icons.getIconIds(79);
            attachButton.setImageResource(iconIds[3]);
        }
    }

    private void onAttachButtonClick(View view) {
        onAttachClick(view);
    }

    private void onAttachClick(View view) {
        openContactPicker();
    }

    private void hideKeyboard(IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    private void updatePrivacyIcon() {
        ThemeIconResources icons = ThemeIconResources.getInstance();
        if (responsePublic) {
            privacySelectorButton.setImageResource(icons.getIconIds(79)[2]);
        } else {
            privacySelectorButton.setImageResource(icons.getIconIds(79)[1]);
        }
    }

    /**
     * Request code 3 matches the case handled in onActivityResult.
     */
    private void openContactPicker() {
        Intent chooseMemberIntent = new Intent(this, ActivityContactPicker.class);
        chooseMemberIntent.putExtra("bool_ctc_pick_for_conn_help", true);
        this.startActivityForResult(chooseMemberIntent, 3);
    }

    /**
     * Refreshes the attach button first. With no attachments it hides the info row; with an
     * unknown type it logs and leaves the row untouched; otherwise it adds a chip.
     */
    private void updateAttachView() {
        updateAttachButton();
        if (attachments == null || attachments.size() == 0) {
            attachmentInfoLayout.setVisibility(View.GONE);
            return;
        }
        HelpRespAttachment respAttachment = attachments.get(0);
        if (respAttachment.getAttachType() != 1) {
            Utilities.logPanic("ActivityPostResp.updateAttachView: unknown attachment type: "
                    + respAttachment.getAttachType());
            return;
        }
        addAttachmentView();
    }

    private void addAttachmentView() {
        HelpRespAttachment attachment = attachments.get(0);
        // Only the first phone number of the picked contact is shown on the chip.
        String numPicked = attachment.getPhoneNumbers().get(0);
        final RecipientChip chip = new RecipientChip(this,
                Utilities.createContactData(numPicked, attachment.getContact()));
        attachmentInfoLayout.setVisibility(View.VISIBLE);
        // The chip is inserted before the row's last child, so that child stays at the end. With 2
        // children the index is 1; with none the index is -1, which ViewGroup treats as append.
        attachmentInfoLayout.addView(chip, attachmentInfoLayout.getChildCount() - 1);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the chip drops all attachments and removes the chip; updateAttachView
                // then hides the row and brings back the attach button.
                attachments = null;
                attachmentInfoLayout.removeView(chip);
                updateAttachView();
            }
        });
    }

    public void addAttachment(HelpRespAttachment attachment) {
        // Null arrives from a cancelled picker. Null and invalid attachments are ignored, and the
        // list is created on first use.
        if ( (attachment == null) || !attachment.hasValidData()) {
            return;
        }

        if (attachments == null)
            attachments = new ArrayList<>();
        attachments.add(attachment);
        Utilities.logLine("ActivityPostResp.addAttachment() attachment data: " + attachment.toString());
        updateAttachView();
    }

    /**
     * Builds a Publication named after the attachment's display name, with one Section per phone
     * number in the same order. It never returns null.
     */
    private Publication toContactData(HelpRespAttachment attachment) {
        Publication contactData = new Publication();
        contactData.setTarget(attachment.getDisplayName());
        contactData.setSections(new ArrayList<Section>());
        for (String num : attachment.getPhoneNumbers()) {
            Section numDetail = new Section();
            numDetail.setIdentifier(num);
            contactData.getSections().add(numDetail);
        }
        return contactData;
    }

    private String getQuestionText() {
        // Trimming makes whitespace-only input, such as "   ", count as empty, so the method
        // returns null for it.
        String quest = questionEditText.getText().toString().trim();
        logDebug("Typed qn: " + quest);
        if (Utilities.isEmpty2(quest))
            return null;
        return quest;
    }

    /**
     * Returns false after a toast when there is no text. Otherwise it starts posting and returns
     * true at once, before the task finishes; onHelpPosted handles the outcome.
     */
    private boolean submitResponse() {
        String quest = getQuestionText();
        if (Utilities.isEmpty2(quest)) {
            Utilities.showToast(ApplicationNekt.getAppContext(), getString(R.string.empty_qn_txt));
            return false;
        }

        logDebug("respond: qid: " + connHelpRequest.getRequestId());
        // The reply is built from the request it answers. Reply-all follows the privacy choice,
        // and only the first attachment is sent.
        HelpResponse helpResponse = new HelpResponse(connHelpRequest);
        helpResponse.setText(quest);
        helpResponse.setReplyAll(isPublic());
        if (attachments != null)
            helpResponse.setAttachment(attachments.get(0));

        final BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(),
                new ValueCallback() {
                    @Override
                    public void onResult(Object result, int token) {
                        onHelpPosted(result);
                    }
                }, helpResponse, 347);
        task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private void clearInput() {
        // Looks the edit text up again by id; it is the same view as questionEditText.
        RoloEditText roloEditText = findViewById(R.id.edit_qn);
        roloEditText.setText("");
        roloEditText.setCursorVisible(false);
        Utilities.showToast(ApplicationNekt.getAppContext(),
                getString(R.string.post_resp_activity_success_toast));
    }

    /**
     * The untrimmed text is checked here. An empty field closes the screen after hiding the
     * keyboard; anything else asks for confirmation first.
     */
    private void handleCloseRequest() {
        if (Utilities.isEmpty2(questionEditText.getText().toString())) {
            Utilities.hideKeyboardFromActivity(ActivityPostResp.this);
            finish();
        } else {
            showDiscardDialog();
        }
    }

    private void showDiscardDialog() {
        // The onCancel callback closes the screen and drops the text; onAccept keeps the screen
        // open.
        MessageDialog dialog = new MessageDialog(
                ActivityPostResp.this,
                11,
                getString(R.string.dialogue_edit_message_body_discard_head),
                getString(R.string.dialogue_edit_message_body_discard_message),
                new com.velsalin.rolo.themes.dialogs.listeners.DialogCallback() {
                    @Override
                    public void onAccept() {

                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
        dialog.show();
    }

    private void onHelpPosted(Object result) {
        // The cast relies on the posting task returning a HelpResponse. Any status other than 1
        // shows the failure toast and keeps the typed text, so the user can send again.
        HelpResponse helpResp = (HelpResponse)result;
        if (helpResp.getStatus() != 1) {
            logDebug("helpPosted: failure: " + helpResp.getStatus());
            Utilities.showToast(ApplicationNekt.getAppContext(), getString(
                    R.string.post_req_activity_failure_toast));
            return;
        }

        logDebug("respPosted: saved in DB, triggering sync");
        // On success the input is cleared and the success toast shown before the screen closes.
        clearInput();
        finish();
    }

    /**
     * Logs at level 5 with a fixed prefix.
     */
    private static void logDebug(String msg) {
        Utilities.log(5, "---> (ActivityPostReq): " + msg);
    }

    /**
     * Token 349 asks BackgroundTask for the responses to connHelpRequest; the result list is
     * passed to handleFetchResponse.
     */
    private void fetchResponses() {
        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(),
                new ValueCallback() {
                    @Override
                    public void onResult(Object result, int token) {
                        handleFetchResponse((ArrayList<HelpResponse>)result);
                    }
                }, connHelpRequest, 349);
        task.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR);

    }

    private void handleFetchResponse(ArrayList<HelpResponse> resp) {
        // A null list is logged and nothing is shown. The adapter check guards a callback that
        // could arrive when no adapter exists.
        if (resp == null) {
            Utilities.logPanic("ActivityPostResp.handleFetchResp: null response object");
            return;
        }

        if (responseAdapter == null)
            return;

        responseAdapter.setData(connHelpRequest, resp);
        responseAdapter.notifyDataSetChanged();
        // Scrolls to the newest item: with 5 responses the target position is 4.
        recyclerView.smoothScrollToPosition(responseAdapter.getItemCount() - 1);
    }
}
