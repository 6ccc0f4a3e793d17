/*
 * Shows the profile of whoever referred the user, loaded in the background, with analytics keyed
 * to the source type (10 or 20). onCreate wires the views and starts loadProfile. loadCallback
 * receives the profile (code 767) and, for source 20, a second result (code 768) holding a
 * referrer contact id. The action button's current label acts as the dialog's state: retry
 * reloads, view-contact opens the cached contact, and any other label just dismisses.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

public class ReferrerInfoDialog extends SafeActivityDialog {

    /**
     * Only 10 and 20 change texts and events; other values fall back to the install-now
     * description and skip the source-specific analytics.
     */
    private int sourceType;
    private Activity activity3;

    private RoloButton actionButton;
    private RoundedImageView avatarImage;
    private TextView nameText;
    private TextView phoneText;
    private TextView descriptionText;

    /**
     * Set only by the 768 result and read when the view-contact label is clicked.
     */
    private String referrerId;

    private ValueCallback loadCallback = new ValueCallback() {
        @Override
        public void onResult(Object result, int resultCode) {
            switch(resultCode) {
                case 767:
                    ParsedProfileInfo profileInfo = (ParsedProfileInfo)result;
                    // A null profile or any version other than 0 counts as a failure and shows the
                    // error state instead.
                    if(profileInfo == null || profileInfo.getVersion() != 0) {
                        showError();
                    } else {
                        bindProfile(profileInfo);
                        // The contact-id lookup starts only after a valid profile for source 20,
                        // so the view-contact label can only replace the OK label bindProfile has
                        // just set.
                        if (sourceType == 20) {
                            loadReferrerId();
                        }
                    }
                    break;
                case 768:
                    referrerId = (String)result;
                    // An empty id leaves the label unchanged, so a click then just dismisses.
                    if(!Utilities.isEmpty2(referrerId))
                        actionButton.setText(activity3.getString(R.string.referrer_button_view_contact));
                    break;
            }
        }
    };

    public ReferrerInfoDialog(Activity activity, int sourceType) {
        super(activity);
        activity3 = activity;
        this.sourceType = sourceType;
    }

    private void loadProfile() {
        // Passes sourceType and 767 to the task. The result comes back through loadCallback under
        // the same code, which is how the callback tells the two loads apart.
        new BackgroundTask(ApplicationNekt.getAppContext(), loadCallback, sourceType, 767)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void bindProfile(ParsedProfileInfo profileInfo) {

        // tile and avatar
        RelativeLayout tileLayout = (RelativeLayout)findViewById(R.id.contact_tile_layout);
        TextView tileText = (TextView)findViewById(R.id.contact_letter_tile);

        // referrer info
        String postalCode = null;
        String region = null;

        if(profileInfo.getContact() != null) {
            postalCode = profileInfo.getContact().getPostalCode();
            region = profileInfo.getContact().getRegion();
        }

        // Other source types keep the button label from the layout.
        if(sourceType == 10) {
            actionButton.setText(activity3.getString(R.string.referrer_button_continue));
        } else if(sourceType == 20) {
            actionButton.setText(activity3.getString(R.string.ok_button));
        }

        String displayName = null;
        // The region is wrapped in bold HTML and substituted into the description string. An empty
        // region leaves displayName null.
        if(!Utilities.isEmpty2(region))
            displayName = "<b>" + region + "</b>";

        int descriptionId = R.string.referrer_description_install_now;
        if(sourceType == 10) {
            descriptionId = R.string.referrer_description_install_now;
        } else if(sourceType == 20) {
            descriptionId = R.string.referrer_description_install_already;
        }

        // Flag 0 is FROM_HTML_MODE_LEGACY; older releases use the single-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descriptionText.setText(Html.fromHtml(activity3.getString(descriptionId, displayName), 0));
        } else {
            descriptionText.setText(Html.fromHtml(activity3.getString(descriptionId, displayName)));
        }

        // The photo object's getRegion value is treated as the image URL; a missing photo gives
        // null and hides the avatar below.
        String pictureUrl = profileInfo.getPhoto() != null ? profileInfo.getPhoto().getRegion() : null;

        // set tile after this
        AvatarHelper.setAvatarInitialRadius(avatarImage.getContext(), tileLayout, tileText, region, region,
                activity3.getResources().getDimension(R.dimen.referrer_photo_avatar_radius));
        // The letter tile is always shown with the region as its text. The avatar image is shown
        // on top only when a URL exists, and is otherwise cleared and hidden.
        tileLayout.setVisibility(View.VISIBLE);

        if(!Utilities.isEmpty2(pictureUrl)) {
            ImageUtils.loadImage(pictureUrl, ApplicationNekt.getAppContext(), avatarImage,
                    Utilities.getDimensionPixels(R.dimen.referrer_photo_avatar_size),Utilities.getDimensionPixels(R.dimen.referrer_photo_avatar_size));
            avatarImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(avatarImage);
            avatarImage.setVisibility(View.GONE);
        }

        if(!Utilities.isEmpty2(region)) {
            nameText.setText(region);
            nameText.setVisibility(View.VISIBLE);
        }

        // The postal-code value is shown in the phone field and normalized for the event name, so
        // each value produces its own event, such as "ref_install_" followed by the normalized
        // number.
        if(!Utilities.isEmpty2(postalCode)) {
            phoneText.setText(postalCode);
            phoneText.setVisibility(View.VISIBLE);
            String phoneNo = Utilities.normalizePhoneNumber(postalCode);

            if(sourceType == 10) {
                AnalyticsTracker.getInstance().trackEvent("ref_install_" + phoneNo);
            } else if(sourceType == 20) {
                AnalyticsTracker.getInstance().trackEvent("ref_add_ctc_" + phoneNo);
            }
        }


    }

    private void loadReferrerId() {
        // A null source and code 768 make this task return the referrer contact id rather than a
        // profile.
        new BackgroundTask(ApplicationNekt.getAppContext(), loadCallback, null, 768)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void showError() {
        nameText.setVisibility(View.GONE);
        phoneText.setVisibility(View.GONE);
        avatarImage.setImageResource(R.drawable.error);

        // With a network connection the failure is reported as profile not found with OK. Without
        // one the button reads retry, which the click handler maps back to loadProfile.
        if(Utilities.isNetworkConnected(ApplicationNekt.getAppContext())) {
            actionButton.setText(activity3.getString(R.string.ok_button));
            descriptionText.setText(activity3.getString(R.string.referrer_error_profile_not_found));
        } else {
            actionButton.setText(activity3.getString(R.string.retry));
            descriptionText.setText(activity3.getString(R.string.referrer_error_no_connectivity));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_referrer_info);
        ThemeHelper.applyDialogParams(this);

        // Outside touches cannot close the dialog; only the close button or the action button can.
        setCanceledOnTouchOutside(false);

        actionButton = (RoloButton)findViewById(R.id.submit_button);
        avatarImage = (RoundedImageView)findViewById(R.id.referrer_profile_image);
        nameText = (TextView)findViewById(R.id.referrer_name);
        phoneText = (TextView)findViewById(R.id.referrer_phone_number);
        descriptionText = (TextView)findViewById(R.id.referrer_description);

        ImageView closeImage = (ImageView)findViewById(R.id.close_button_image);
        closeImage.setImageResource(ThemeIconResources.getInstance().getIconIds(19)[0]);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatch works by comparing the label with the same string resources that
                // bindProfile, showError and loadCallback set, so changing any of those labels
                // changes which branch runs.
                String buttonText = actionButton.getText().toString();

                if (buttonText.equals(activity3.getString(R.string.retry))) {
                    loadProfile();
                } else {
                    if (buttonText.equals(activity3.getString(R.string.referrer_button_view_contact))) {
                        ContactItem contactItem = ContactCache.getInstance().getContactById(referrerId);
                        if (contactItem != null) {
                            Utilities.openProfileDetails(activity3, contactItem, null);
                        }
                    }

                    // Every label except retry ends in dismiss, including a view-contact click
                    // whose id is not in ContactCache.
                    dismiss();
                }
            }
        });

        findViewById(R.id.close_button_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The load starts before the opening event is logged; both happen on every creation of the
        // dialog.
        loadProfile();
        if (sourceType == 10) {
            AnalyticsTracker.getInstance().trackEvent("ref_install");
        } else if(sourceType == 20) {
            AnalyticsTracker.getInstance().trackEvent("ref_add_ctc");
        }
    }
}
