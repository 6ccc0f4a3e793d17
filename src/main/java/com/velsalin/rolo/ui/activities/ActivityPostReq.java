/*
 * Composes a help request message and posts it to chosen contacts. onCreate loads two id lists:
 * the selected contact ids and the pool of recipient uids, which also seeds the current filter.
 * Sending trims the text and builds a HelpRequest with the message, a broadcast flag set when the
 * filter is as large as the pool, and the comma-joined filter as members. It then runs request
 * 341, and a status of 1 clears the input and closes the screen. The recipient selector opens
 * ActivityConnHelpSelRecipients with request code 1, and its returned uids replace the filter;
 * back and toolbar navigation both go through the discard check.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.customviews.RoloEditText;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.support.HelpRequest;
import com.velsalin.rolo.ui.support.InteractionUtils;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityPostReq extends SyncResultActivity {

    /**
     * Uids from getRoloCtcIds()[1]; an empty pool hides the recipient selector.
     */
    private ArrayList<String> recipientPool;
    private RoloEditText queryInput;
    private ArrayList<String> selectedRecipients;
    /**
     * Uids the post targets. It starts as the very same list object as recipientPool and is
     * replaced only by a non-empty selector result.
     */
    private ArrayList<String> recipientFilter;
    /**
     * Set once in onCreate to the same list object as selectedRecipients.
     */
    private ArrayList<String> defaultRecipients;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_qn);

        // Read positionally: [0] selected contact ids, [1] recipient uids.
        final Object[] roloIds = InteractionUtils.getRoloCtcIds();
        setSelectedRecipients((ArrayList<String>) roloIds[0]);
        setDefaultRecipients(getSelectedRecipients());
        setRecipientPool((ArrayList<String>) roloIds[1]);
        // With the filter equal to the pool, sameRecipients is true until the user narrows the
        // selection.
        setRecipientFilter(getRecipientPool());

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //If light theme selected, apply theme background properly
        if (ThemeHelper.isLightTheme()) {
            // applyThemeBackground repeats the light-theme check, so this outer check only skips
            // the call.
            applyThemeBackground();
        }

        setupToolbar(toolbar);
        loadSelfProfileTile();
        bindViews();
        // focusInput dereferences queryInput, which bindViews assigns, so this order must be kept.
        focusInput();
        updateRecipientSelector();
    }


    @Override
    public void onResume() {
        super.onResume();
        focusInput();
    }

    private void applyThemeBackground() {
        //Apply card background for activity background ONLY IN LIGHT Theme
        if (ThemeHelper.isLightTheme()) {
            int colorCardBgColor = ThemeColorResolver.getInstance().resolveColor("card_bg_color", getTheme());
            getWindow().getDecorView().setBackgroundColor(colorCardBgColor);
        }
    }

    private void bindViews() {
        queryInput = (RoloEditText) findViewById(R.id.edit_qn);
        queryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the cursor that resetInput hides.
                queryInput.setCursorVisible(true);
            }
        });

        final RoloButton sendButton = (RoloButton) findViewById(R.id.btn_send_qn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden only when a post was started; empty input keeps it open
                // and shows a toast.
                if (submitQuestion()) {
                    hideKeyboard(sendButton.getWindowToken());
                }
            }
        });
    }

    /**
     * Looks the field up again rather than using the field; the text is trimmed, and an empty
     * result becomes null.
     */
    private String getQueryText() {
        RoloEditText queryInput = (RoloEditText) findViewById(R.id.edit_qn);
        String typedQuery = queryInput.getText().toString().trim();
        log("Typed qn: " + typedQuery);
        return (Utilities.isEmpty2(typedQuery)) ? null : typedQuery;
    }

    private boolean submitQuestion() {
        String typedQuery = getQueryText();
        // Returns true as soon as the task is queued; success or failure is reported later in
        // handlePostResult.
        if (Utilities.isEmpty2(typedQuery)) {
            Utilities.showToast(ApplicationNekt.getAppContext(), getString(R.string.empty_qn_txt));
            return false;
        }

        HelpRequest helpRequest = new HelpRequest();
        helpRequest.setMessage(typedQuery);
        // Compares sizes only: with a pool of 5, a filter of 5 posts as broadcast and a filter of
        // 3 does not.
        helpRequest.setBroadcast(sameRecipients());
        // The filter [a, b] becomes "a,b"; a null or empty filter yields null.
        helpRequest.setMembers(joinRecipients());
        BackgroundTask helpPostTask = new BackgroundTask(ApplicationNekt.getAppContext(), new ValueCallback() {
            @Override
            public void onResult(Object results, int requestCode) {
                handlePostResult(results);
            }
        }, helpRequest, 341);
        helpPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private boolean sameRecipients() {
        ArrayList<String> recipientIds = getRecipientFilter();
        if (recipientIds.size() == getRecipientPool().size()) {
            return true;
        }
        return false;
    }

    private void handlePostResult(Object results) {
        // The result is cast directly, so the task must return a HelpRequest; status 1 is the only
        // success case.
        HelpRequest helpRequest = (HelpRequest) results;
        if (helpRequest.getStatus() == 1) {
            log("helpPosted: saved in DB, triggering sync");
            resetInput();
            finish();
        } else {
            log("helpPosted: failure: " + helpRequest.getErrorText());
            Utilities.showToast(ApplicationNekt.getAppContext(), getString(R.string.post_req_activity_failure_toast));
        }
    }

    /**
     * Clears the text and cursor and shows the success toast; handlePostResult calls finish right
     * after.
     */
    private void resetInput() {

        RoloEditText queryInput = (RoloEditText) findViewById(R.id.edit_qn);

        //Reset
        queryInput.setText("");
        queryInput.setCursorVisible(false);

        String confirmationText = getString(R.string.post_req_activity_success_toast);
        Utilities.showToast(ApplicationNekt.getAppContext(), confirmationText);
    }

    private String joinRecipients() {
        ArrayList<String> recipientIds = getRecipientFilter();
        if (recipientIds != null && recipientIds.size() > 0) {
            return TextUtils.join(",", recipientIds);
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Every back press goes through confirmDiscard instead of closing directly.
        confirmDiscard();
    }

    private void confirmDiscard() {
        // Checks the untrimmed text; when empty it hides the keyboard and finishes without a
        // dialog.
        String reqQueryStr = queryInput.getText().toString();
        if (Utilities.isEmpty2(reqQueryStr)) {
            Utilities.hideKeyboardFromActivity(ActivityPostReq.this);
            finish();
        } else {
            showDiscardDialog();
        }
    }

    private void showDiscardDialog() {
        MessageDialog messageDialog;
        // Dialog type 11; only the onCancel callback finishes the activity, and onAccept does
        // nothing, so the activity stays open.
        messageDialog = new MessageDialog(ActivityPostReq.this, 11, getString(R.string.dialogue_edit_message_body_discard_head),getString(R.string.dialogue_edit_message_body_discard_message), new DialogCallback() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        messageDialog.show();
    }

    private void hideKeyboard(IBinder iBinder) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(iBinder, 0);
    }

    private void setupToolbar(final Toolbar toolbar) {

        // This listener is replaced by the second setNavigationOnClickListener at the end, so the
        // later one is the one in effect.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        Resources.Theme theme = this.getTheme();
        ThemeColorResolver colorResolver = ThemeColorResolver.getInstance();

        // Uses the first resource id that ThemeIconResources returns for key 72.
        toolbar.setNavigationIcon(ThemeIconResources.getInstance().getIconIds(72)[0]);

        toolbar.setTitleTextColor(colorResolver.resolveColor("roloPrimaryTextColor", this.getTheme()));

        if (ThemeHelper.isLightTheme()) {
            toolbar.setBackgroundColor(colorResolver.resolveColor("card_bg_color", theme));
        }

        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        // Toolbar title margins are in pixels, so each side grows by 8 px.
        toolbar.setTitleMarginTop(toolbar.getTitleMarginTop() + 8);
        toolbar.setTitleMarginBottom(toolbar.getTitleMarginBottom() + 8);

        //Override default navigation listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });
    }

    private void focusInput() {

        queryInput.requestFocus();
        // The keyboard request is posted 200 ms after requestFocus on the field's message queue
        // instead of immediately.
        queryInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(queryInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    private void loadSelfProfileTile() {


        // Read positionally: [0] image URL, [1] display name.
        final String[] selfContactInfo = Utilities.getPrimaryContactInfo();
        String selfImageUrl = selfContactInfo[0];
        String selfName = selfContactInfo[1];

        RelativeLayout selfProfileTileLayout = (RelativeLayout) findViewById(R.id.self_profile_tile_layout);
        TextView selfProfileLetterTile = (TextView) findViewById(R.id.self_profile_letter_tile);
        ImageView selfProfilePic = (ImageView) findViewById(R.id.self_profile_image);

        // The letter tile is always set from the name, and the photo view shows on top only when a
        // URL exists.
        AvatarHelper.setAvatarSmall(this, selfProfileTileLayout, selfProfileLetterTile, selfName, selfName);

        if (Utilities.isEmpty2(selfImageUrl)) {
            ImageUtils.clearImage(selfProfilePic);
            selfProfilePic.setVisibility(View.GONE);
        } else {

            int size = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);

            // Loaded uncached as a square at the avatar dimension in pixels.
            ImageUtils.loadImageUncached(selfImageUrl, this, selfProfilePic, size, size);
            selfProfilePic.setVisibility(View.VISIBLE);
        }
    }

    private void updateRecipientSelector() {
        FrameLayout recipientSelContainer = (FrameLayout) findViewById(R.id.recipient_selector_container);
        // With no uids to choose from, the selector is hidden and gets no click listener.
        if (getRecipientPool().size() < 1) {
            log("disabling recipient selector");
            recipientSelContainer.setVisibility(View.GONE);
            return;
        }

        recipientSelContainer.setVisibility(View.VISIBLE);
        recipientSelContainer.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("colorAccent", getTheme()));

        recipientSelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecipientSelectorClick();
            }
        });
    }

    private void setSelectedRecipients(ArrayList<String> selectedRecipients) {
        this.selectedRecipients = selectedRecipients;
    }

    private void setDefaultRecipients(ArrayList<String> selectedRecipients) {
        this.defaultRecipients = selectedRecipients;
    }

    private void setRecipientFilter(ArrayList<String> recipients) {
        recipientFilter = recipients;
    }

    private void setRecipientPool(ArrayList<String> recipientPool) {
        this.recipientPool = recipientPool;
    }

    private ArrayList<String> getSelectedRecipients() {
        return selectedRecipients;
    }

    private ArrayList<String> getRecipientPool() {
        return recipientPool;
    }

    private ArrayList<String> getRecipientFilter() {
        return recipientFilter;
    }

    private void onRecipientSelectorClick() {
        log("recipient selector clicked");
        // The keyboard is hidden before the selector activity covers this one.
        Utilities.hideKeyboardFromActivity(this);
        openRecipientSelector();
    }

    private void openRecipientSelector() {
        Intent intent = new Intent(this, ActivityConnHelpSelRecipients.class);
        // The selector receives the contact ids, the full uid pool and the current filter; request
        // code 1 matches the case in onActivityResult.
        intent.putStringArrayListExtra(ActivityConnHelpSelRecipients.EXTRA_RECIPIENT_CTC_IDS, getSelectedRecipients());
        intent.putStringArrayListExtra(ActivityConnHelpSelRecipients.EXTRA_RECIPIENT_UIDS, getRecipientPool());
        intent.putStringArrayListExtra(ActivityConnHelpSelRecipients.EXTRA_SELECTED_UIDS, getRecipientFilter());

        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, and null data or a missing or empty list leaves the filter
        // unchanged, so a selection can never clear it to zero.
        switch (requestCode) {
            case 1:
                if (data == null) {
                    break;
                }
                ArrayList<String> selectedIds = data.getStringArrayListExtra(ActivityConnHelpSelRecipients.EXTRA_RECIPIENT_UIDS);
                if (selectedIds != null && selectedIds.size() > 0) {
                    setRecipientFilter(selectedIds);
                    for (String selectedId : getRecipientFilter()) {
                        log("Selected UID: " + selectedId);
                    }
                }
                break;

            default:
                break;
        }

    }

    private static void log(String log) {
        Utilities.log(5, "---> (ActivityPostReq): " + log);
    }

}
