/*
 * Drives a profile-editing RecyclerView built from a ParsedProfileInfo. getItemCount rebuilds the
 * position-to-view-type list, getItemViewType reads it back, onCreateViewHolder inflates one of
 * three holder kinds, and onBindViewHolder hands each holder to a bind method that fills its row
 * container with one row per entry. The photo flow runs from the popup menu through
 * selectAttachment and launchSelectedAttachment to camera or gallery, then onImagePicked crops and
 * onImageCropped saves through saveProfileChanges. Facebook and Twitter imports log in when
 * needed, rely on onActivityResult to forward login results, and load data on a background task
 * whose result schedules an upload. profile, photoUri, itemTypes and socialList are shared by all
 * of these paths.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.Credentials;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.ItemHolder;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.Summary;
import com.velsalin.rolo.model.entity.MediaClip;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.CallbackReceiver;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityUpdateProfile;
import com.velsalin.rolo.ui.holders.CompanyFieldHolder;
import com.velsalin.rolo.ui.holders.EmailHolder;
import com.velsalin.rolo.ui.holders.PhoneRegistrationHolder;
import com.velsalin.rolo.ui.holders.ProfileHolder;
import com.velsalin.rolo.ui.holders.SocialImportHolder;
import com.velsalin.rolo.ui.holders.TextHeadRowViewHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.workmanager.RoloWorkScheduler;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class ProfileEditAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CallbackReceiver.ReceiveListener {

    /**
     * Set by openCamera before capture and by onImageCropped. bindPhotoHolder prefers it over the
     * stored profile photo, saveProfileChanges uploads it when set, and clearImageUri resets it.
     */
    public Uri photoUri;
    private ParsedProfileInfo profile;
    /**
     * Index is the adapter position and value is a view-type constant. It is cleared and refilled
     * on every getItemCount call, so getItemViewType is only correct after a count has been taken
     * for the current profile.
     */
    private ArrayList<Integer> itemTypes = new ArrayList<>();
    /**
     * Created anew on each Facebook import tap; onActivityResult passes request 64206 results to
     * it so the registered login callback fires.
     */
    CallbackManager callbackManager;
    /**
     * The nine view-type constants are distinct, and both switch statements below key on them, so
     * a new section needs a value here plus cases in getItemCount, onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int viewTypePhoto = 112;
    private final int viewTypeSocialImport = 113;
    private final int viewTypePhone = 114;
    private final int viewTypeEmail = 115;
    private final int viewTypeCompany = 116;
    private final int viewTypeEducation = 117;
    private final int viewTypeBirthDate = 118;
    private final int viewTypeWebsite = 119;
    private final int viewTypeAddress = 120;
    private boolean optionsMenuShown = false;
    private ActivityUpdateProfile activity = null;
    private CallbackReceiver resultReceiver = null;
    /**
     * Remembered by bindPhotoHolder. showAttachmentMenu copies its text into the header note, and
     * startPhoneVerification detaches nameWatcher from it.
     */
    private TextView nameView = null;
    private TextView secondaryView = null;
    private PopupWindow attachmentMenu = null;
    private TextWatcher nameWatcher = null;
    /**
     * Scanned by findSocialItem to decide whether a network still needs a login before import.
     */
    private ItemHolder socialList = null;
    /**
     * Positions in activity.socialImportDone: 0 holds the Facebook flag and 1 holds the Twitter
     * flag, both read by the *ImportDone checks.
     */
    int fbImportIndex = 0;
    int twitterImportIndex = 1;

    /**
     * Written when a popup item is tapped and read later by launchSelectedAttachment. While it is
     * NONE, that method opens nothing.
     */
    public AttachmentType attachmentType = AttachmentType.NONE;
    /**
     * Receives BackgroundTask results on behalf of the adapter and forwards the value and request
     * id to onCallbackResult.
     */
    private ValueCallback resultListener = new ValueCallback() {
        @Override
        public void onResult(Object result, int id) {
            onCallbackResult(result, id);
        }
    };

    /**
     * The activity supplies every context used for inflation, dialogs, login and activity results,
     * so it must be set before setupAttachmentMenu runs.
     */
    public ProfileEditAdapter2(ActivityUpdateProfile activity) {
        this.activity = activity;
        // new Handler() binds to the Looper of the constructing thread, so the adapter must be
        // built on a thread that has one, normally the main thread. CallbackReceiver results are
        // then delivered there.
        resultReceiver = new CallbackReceiver(new Handler());
        resultReceiver.setListener(this);
        setupAttachmentMenu();
    }

    /**
     * Builds one company row. The name line appears only when getFirstName or getLastName is
     * non-empty. The top divider and position field are always hidden, and the lower divider
     * separates entries.
     */
    private View createCompanyView(ContactDetail detail, boolean last, Context context) {

        View root = LayoutInflater.from(context).inflate(R.layout.profile_info_company, null);
        CompanyFieldHolder holder = new CompanyFieldHolder(root);

        if (!Utilities.isEmpty2(detail.getFirstName()) || !Utilities.isEmpty2(detail.getLastName())) {
            holder.companyNameField.setVisibility(View.VISIBLE);
            String companyName = buildCompanyTitle(detail);
            holder.companyNameField.setText(companyName);
        }

        holder.divider.setVisibility(View.GONE);

        holder.companyPositionField.setVisibility(View.GONE);

        // INVISIBLE rather than GONE on the last row keeps the row height the same as the others
        // while hiding the line.
        if (last)
            holder.intermediateDivider.setVisibility(View.INVISIBLE);
        else
            holder.intermediateDivider.setVisibility(View.VISIBLE);


        return root;
    }

    /**
     * Reuses the email row layout and shows the entry's getIsbn value, with the same last-row
     * divider rule as the other list rows.
     */
    private View createEducationView(Identifier entity, boolean last, Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.profile_update_email, null);
        EmailHolder holder = new EmailHolder(root);
        holder.emailField.setText(entity.getIsbn());
        if (last) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return root;
    }

    private View createEmailView(Category section, boolean last, Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.profile_update_email, null);
        EmailHolder holder = new EmailHolder(root);

        holder.emailField.setText(section.getTitle());
        if (last) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return root;
    }

    /**
     * Phone rows reuse the registration layout, and the verify button depends on the stored
     * verification flag, not on the section passed in.
     */
    private View createPhoneView(Section section, boolean last, Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.profile_update_phone, null);
        PhoneRegistrationHolder holder = new PhoneRegistrationHolder(root);

        holder.registerNumberField.setText(section.getIdentifier());
        if (last) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        if (AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")) {
            holder.verificationButton.setVisibility(View.GONE);
        } else {
            holder.verificationButton.setVisibility(View.VISIBLE);
            // The listener is attached only while verification is pending; tapping it opens the
            // verify dialog through startPhoneVerification.
            holder.verificationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPhoneVerification();
                }
            });
        }

        return root;
    }

    private View createWebsiteView(String link, Context context, boolean last) {
        View root = LayoutInflater.from(context).inflate(R.layout.profile_update_email, null);
        EmailHolder holder = new EmailHolder(root);

        holder.emailField.setText(link);
        if (last) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return root;
    }

    /**
     * Joins the two parts with " at " when both are present. For example, last "Lead" and first
     * "Studio" give "Lead at Studio", only first "Studio" gives "Studio", and neither gives null;
     * createCompanyView calls this only when one part is non-empty.
     */
    private String buildCompanyTitle(ContactDetail detail) {
        String companyName = null;
        if (!Utilities.isEmpty2(detail.getLastName())) {
            companyName = detail.getLastName();
            if (!Utilities.isEmpty2(detail.getFirstName())) {
                companyName = companyName + " at " + detail.getFirstName();
            }
        } else if (!Utilities.isEmpty2(detail.getFirstName())) {
            companyName = detail.getFirstName();
        }

        return companyName;
    }

    /**
     * Maps a menu entry to its label; NONE and any other value fall through to an empty string.
     */
    private String getAttachmentLabel(AttachmentType value) {
        String title = "";
        switch (value) {
            case CAMERA:
                title = ApplicationNekt.getAppContext().getString(R.string.menu_camera);
                break;
            case TAKE_PICTURE:
                title = ApplicationNekt.getAppContext().getString(R.string.menu_gallery);
                break;
        }
        return title;
    }

    /**
     * Copies the name being edited into the header note first, so that a rebind during the photo
     * flow shows the typed name, because bindPhotoHolder reads the header note.
     */
    private void showAttachmentMenu(View anchor) {
        if (profile != null && profile.getHeader() != null) {
            profile.getHeader().setNote(nameView.getText().toString());
        }

        if (anchor == null) return;
        LinearLayout container = (LinearLayout) attachmentMenu.getContentView();
        // Measuring with UNSPECIFIED lets the wrap-content popup learn its natural size before it
        // is shown.
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Opens below the anchor, raised by half its height; for a 96 px anchor the vertical
        // offset is -48 px.
        attachmentMenu.showAsDropDown(anchor, 0, -anchor.getHeight() / 2, Gravity.BOTTOM);
    }

    /**
     * Runs only for the photo view type, which getItemCount adds only when profile is non-null, so
     * profile can be dereferenced here. The name falls back from the header note to the stored
     * display name and then to the me_header string.
     */
    private void bindPhotoHolder(final ProfileHolder holder) {

        String name = null;
        if (profile.getHeader() != null) {
            name = profile.getHeader().getNote();
        } else {
            name = AppPreferences.getString2("displayName");
            if (Utilities.isEmpty2(name)) {
                name = ApplicationNekt.getAppContext().getString(R.string.me_header);
            }
        }
        holder.fullNameText.setText(name);
        nameView = holder.fullNameText;

        // Chooses the image source in priority order: a picked or captured photoUri, then the
        // profile photo's getPassword value, then its getRegion value.
        String url = null;
        if (photoUri != null) {
            url = photoUri.getPath();
        } else if (profile != null && profile.getPhoto() != null) {
            url = profile.getPhoto().getPassword();
            if (url == null) {
                url = profile.getPhoto().getRegion();
            }
        }

        // With a source, the image loads at the avatar size from resources. Otherwise a letter
        // tile built from the name is shown.
        if (url != null) {
            holder.profileImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(url, ApplicationNekt.getAppContext(), holder.profileImage,
                    Utilities.getDimensionPixels(R.dimen.profile_photo_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.profile_photo_avatar_size));
        } else {
            Context couponContext = ApplicationNekt.getAppContext();
            AvatarHelper.setAvatarInitialRadius(couponContext, holder.profileTileLayout, holder.profileLetterTile, name, name,
                    couponContext.getResources().getDimension(R.dimen.profile_photo_avatar_radius));
            holder.profileTileLayout.setVisibility(View.VISIBLE);

            if (!Utilities.isEmpty2(url)) {
                ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), holder.profileImage,
                        Utilities.getDimensionPixels(R.dimen.profile_photo_avatar_size),
                        Utilities.getDimensionPixels(R.dimen.profile_photo_avatar_size));
                holder.profileImage.setVisibility(View.VISIBLE);
            } else {
                ImageUtils.clearImage(holder.profileImage);
                holder.profileImage.setVisibility(View.GONE);
            }
        }

        // Tapping the camera area opens the photo popup anchored to the tapped view.
        holder.cameraContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentMenu(v);
            }
        });
    }

    /**
     * Sets the Facebook (1003) and Twitter (1004) buttons from their completion state. Holders are
     * recycled, so the done branch explicitly disables the container and removes any earlier
     * listener instead of only skipping it.
     */
    private void bindSocialHolder(final SocialImportHolder holder) {

        if (!isImportCompleted(1003)) {
            holder.facebookContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startFacebookImport();
                }
            });
            holder.updateFacebookStatus(false);
        } else {
            holder.facebookContainer.setClickable(false);
            holder.facebookContainer.setEnabled(false);
            holder.facebookContainer.setOnClickListener(null);
            holder.updateFacebookStatus(true);
        }


        if (!isImportCompleted(1004)) {
            holder.twitterContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startTwitterImport();
                }
            });
            holder.updateTwitterStatus(false);
        } else {
            holder.twitterContainer.setClickable(false);
            holder.twitterContainer.setEnabled(false);
            holder.twitterContainer.setOnClickListener(null);
            holder.updateTwitterStatus(true);
        }
    }

    /**
     * Shows a single row from profile.getAddress().getCode() when that value is non-empty.
     * getItemCount adds this section whenever getAddress is non-null, so the header can appear
     * with no row under it.
     */
    private void bindBirthDateHolder(final TextHeadRowViewHolder holder) {
        holder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.dateOfBirth));
        // Holders are recycled, so every bind method empties the container first; without this,
        // rows from earlier binds would pile up.
        holder.rowContainer.removeAllViews();
        if (profile.getAddress() != null && !Utilities.isEmpty2(profile.getAddress().getCode())) {
            View root = LayoutInflater.from(holder.rowContainer.getContext()).inflate(R.layout.profile_update_email, null);
            EmailHolder eHolder = new EmailHolder(root);
            eHolder.emailField.setText(profile.getAddress().getCode());
            eHolder.divider.setVisibility(View.INVISIBLE);
            holder.rowContainer.addView(root);
        }
    }

    /**
     * Returns -1 when the type has no icon, and addAttachmentItem skips the icon setup for that
     * value.
     */
    private int getAttachmentIcon(AttachmentType value) {
        int iconRes = -1;
        switch (value) {
            case CAMERA:
                iconRes = R.drawable.menu_camera;
                break;
            case TAKE_PICTURE:
                iconRes = R.drawable.menu_gallery;
                break;
        }
        return iconRes;
    }

    /**
     * Address rows reuse the email layout.
     */
    private View createAddressView(String address, Context context, boolean last) {
        View root = LayoutInflater.from(context).inflate(R.layout.profile_update_email, null);
        EmailHolder holder = new EmailHolder(root);

        // TextView applies its filters inside setText, so with the filter set first, an address
        // longer than 256 characters is shown cut to its first 256.
        holder.emailField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        holder.emailField.setText(address);
        if (last) {
            holder.divider.setVisibility(View.INVISIBLE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        return root;
    }

    // Looks up the social import item with the given id
    private MediaClip findSocialItem(int itemId) {
        // Matches on getDuration against the id and returns the first match. It returns null when
        // the list, its items or a match is missing.
        if (socialList != null && socialList.getItems() != null) {
            for (Object entry : socialList.getItems()) {
                if (entry instanceof MediaClip) {
                    MediaClip item = (MediaClip) entry;
                    if (item.getDuration() == itemId) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Handles only request 59. It reads the "responseKey" string and just logs the known values,
     * an empty one and any other. A missing bundle or a non-string value throws inside the try and
     * is logged, not propagated.
     */
    private void handleNetworkResult(int requestCode, Bundle resultData) {
        if (requestCode == 59) {
            try {
                String response = (String) resultData.getSerializable("responseKey");
                if (!Utilities.isEmpty2(response)) {
                    switch (response) {
                        case "WAIT_FOR_ACTTION":
                            Utilities.log(Log.WARN, "Wait for user action");
                            break;
                        case "GOOGLE_AUTH_EXCEPTION":
                            Utilities.log(Log.WARN, "Auth exception");
                            break;
                    }
                } else {
                    Utilities.log(Log.WARN, "Non-recoverable");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Utilities.log(Log.WARN, "Exception in fragment network details receiver : " + e.getMessage());
            }
        }
    }

    /**
     * While the phone is unverified, a single row shows the stored USER_PHONE_NUMBER with a verify
     * button. Once verified, each getEmails entry gets its own row.
     */
    private void bindPhoneHolder(final TextHeadRowViewHolder holder) {
        holder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.phone));
        holder.rowContainer.removeAllViews();

        if (!AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")) {
            Section section = new Section();
            section.setIdentifier(AppPreferences.getString2("USER_PHONE_NUMBER"));
            View root = createPhoneView(section, true, holder.rowContainer.getContext());
            holder.rowContainer.addView(root);
        } else {
            if (profile.getEmails() != null && profile.getEmails().size() > 0) {
                int index = 0;
                for (Section section : profile.getEmails()) {
                    // isLast is computed before the increment, so with 3 entries the check is true
                    // at index 2, the third pass.
                    boolean isLast = (index == profile.getEmails().size() - 1);
                    index++;
                    View root = createPhoneView(section, isLast, holder.rowContainer.getContext());
                    holder.rowContainer.addView(root);
                }
            }
        }
    }

    /**
     * Empty URLs are dropped. Others are queued through RoloWorkScheduler.scheduleContactImport
     * with all three flags false.
     */
    private void uploadImage(String url) {
        if (Utilities.isEmpty2(url)) return;
        RoloWorkScheduler.scheduleContactImport(url, false, false, false);
    }

    /**
     * Builds one email row per getPhones entry; with none, only the header is left, though
     * getItemCount omits the section in that case.
     */
    private void bindEmailHolder(final TextHeadRowViewHolder holder) {
        holder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.email));
        holder.rowContainer.removeAllViews();

        if (profile.getPhones() != null && profile.getPhones().size() > 0) {
            int index = 0;
            for (Category section : profile.getPhones()) {
                boolean isLast = (index == profile.getPhones().size() - 1);
                index++;
                View root = createEmailView(section, isLast, holder.rowContainer.getContext());
                holder.rowContainer.addView(root);
            }
        }

    }

    /**
     * Stores the choice for launchSelectedAttachment and hides the keyboard before control passes
     * to the activity.
     */
    private void selectAttachment(AttachmentType type) {
        Utilities.log(Log.WARN, "type = " + type);
        attachmentType = type;
        Utilities.hideKeyboardFromActivity(activity);
        activity.onAttachmentSourceSelected();
    }

    /**
     * Maps the social ids 1003 and 1004 to their completion checks; any other id counts as not
     * completed.
     */
    private boolean isImportCompleted(int item) {
        boolean isCompleted = false;
        switch (item) {
            case 1003:
                isCompleted = isFacebookImportDone();
                break;
            case 1004:
                isCompleted = isTwitterImportDone();
                break;
        }

        return isCompleted;
    }

    /**
     * One company row per getLinks entry, with the last one hiding its lower divider.
     */
    private void bindCompanyHolder(final TextHeadRowViewHolder holder) {
        holder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.company));
        holder.rowContainer.removeAllViews();
        if (profile.getLinks() != null && profile.getLinks().size() > 0) {
            int index = 0;
            for (ContactDetail detail : profile.getLinks()) {
                boolean isLast = (index == profile.getLinks().size() - 1);
                index++;
                View root = createCompanyView(detail, isLast, holder.rowContainer.getContext());
                holder.rowContainer.addView(root);
            }
        }
    }

    /**
     * Inflates the item against the popup container with attachToRoot false, so layout params
     * resolve without adding it twice, and then adds it explicitly at the end.
     */
    private void addAttachmentItem(final AttachmentType value) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout container = (LinearLayout) attachmentMenu.getContentView();
        View root = inflater.inflate(R.layout.message_composer_attachment_menu_item, container, false);
        TextView title = ((TextView) root.findViewById(R.id.title));
        title.setText(getAttachmentLabel(value));
        root.setTag(value);
        // Dismisses the popup before acting, so the menu is gone when the activity reacts to the
        // choice.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attachmentMenu.dismiss();
                selectAttachment(value);
            }
        });

        int iconRes = getAttachmentIcon(value);
        // Skipped for the -1 sentinel, leaving the item with the layout's default icon.
        if (iconRes != -1) {
            ImageView iconView = (ImageView) root.findViewById(R.id.icon);
            iconView.setImageResource(iconRes);

            Drawable icon = iconView.getDrawable();
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(icon, Utilities.getColor2(R.color.atlas_icon_enabled));
        }

        root.setTag(value);
        container.addView(root);
    }

    /**
     * One row per getEvents entry, shown through createEducationView.
     */
    private void bindEducationHolder(final TextHeadRowViewHolder holder) {
        holder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.education));
        holder.rowContainer.removeAllViews();
        if (profile.getEvents() != null && profile.getEvents().size() > 0) {

            int index = 0;
            for (Identifier id : profile.getEvents()) {
                boolean isLast = (index == profile.getEvents().size() - 1);
                index++;
                View root = createEducationView(id, isLast, holder.rowContainer.getContext());
                holder.rowContainer.addView(root);
            }
        }

    }

    /**
     * One row per getGroups entry, showing each entry's getDetail text.
     */
    private void bindWebsiteHolder(final TextHeadRowViewHolder holder) {
        holder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.website));
        holder.rowContainer.removeAllViews();
        if (profile.getGroups() != null && profile.getGroups().size() > 0) {

            int index = 0;
            for (ContactEntry cat : profile.getGroups()) {
                boolean isLast = (index == profile.getGroups().size() - 1);
                index++;

                View root = createWebsiteView(cat.getDetail(), holder.rowContainer.getContext(), isLast);
                holder.rowContainer.addView(root);
            }
        }
    }

    /**
     * Builds the popup only once; later calls return early, so items are never added twice.
     */
    private void setupAttachmentMenu() {
        if (attachmentMenu != null) return;

        attachmentMenu = new PopupWindow(activity);

        View contentView = LayoutInflater.from(activity).inflate(R.layout.message_composer_attachment_menu, null);
        attachmentMenu.setContentView(contentView);

        attachmentMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        attachmentMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside-touchable plus focusable lets a tap outside the window or the back key dismiss
        // it.
        attachmentMenu.setOutsideTouchable(true);
        attachmentMenu.setFocusable(true);
        attachmentMenu.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.shadow_menu_bg));

        // Item order here is the order shown: camera first, then gallery.
        addAttachmentItem(AttachmentType.CAMERA);
        addAttachmentItem(AttachmentType.TAKE_PICTURE);
    }

    /**
     * One row per getTags entry, showing each record's getFullName.
     */
    private void bindAddressHolder(final TextHeadRowViewHolder holder) {
        holder.textHead.setText(ApplicationNekt.getAppContext().getString(R.string.address));
        holder.rowContainer.removeAllViews();

        if (profile.getTags() != null && profile.getTags().size() > 0) {
            int index = 0;
            for (ContactRecord record : profile.getTags()) {
                boolean isLast = (index == profile.getTags().size() - 1);
                index++;
                View root = createAddressView(record.getFullName(), holder.rowContainer.getContext(), isLast);
                holder.rowContainer.addView(root);
            }
        }
    }

    /**
     * The dialog's dismiss fires on both success and cancel, so the verification preference is
     * re-read to tell them apart. Only a verified result detaches the name watcher and notifies
     * the activity.
     */
    private void startPhoneVerification() {
        AnalyticsTracker.getInstance().trackEvent("phone_verify_from_profile");
        Utilities.showPhoneVerifyDialog(activity, false, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")) {
                    if (nameWatcher != null) {
                        nameView.removeTextChangedListener(nameWatcher);
                    }
                    activity.onPhoneVerified();
                }
            }
        });
    }

    /**
     * Hands the Facebook id to the activity to start its import.
     */
    private void notifyFacebookImported() {
        if (activity != null) {
            activity.startSocialImport(1003);
        }
    }

    private void notifyTwitterImported() {
        if (activity != null) {
            activity.startSocialImport(1004);
        }
    }

    /**
     * When a login is needed, the callback is registered before the login starts, and the result
     * reaches it only via onActivityResult request 64206. A successful login loads data and then
     * notifies the activity. Without a login, the activity is notified at once. The click event is
     * tracked on both paths.
     */
    private void startFacebookImport() {

        Utilities.log(Log.WARN, "Facebook import button tapped....");

        callbackManager = CallbackManager.Factory.create();
        if (needsFacebookAuth()) {
            Utilities.log(Log.WARN, "Facebook need user Authentication...");
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onCancel() {
                            Utilities.log(Log.WARN, "cancel");
                        }

                        @Override
                        public void onError(FacebookException error) {
                            Utilities.log(Log.WARN, "fb login error" + error.getLocalizedMessage());
                            AnalyticsTracker.getInstance().trackEvent("profile_fb_import_authentication_failed");
                        }

                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Utilities.log(Log.WARN, "fb success");
                            loadSocialData(1003);
                            notifyFacebookImported();
                            AnalyticsTracker.getInstance().trackEvent("profile_fb_import_authentication_done");
                        }
                    });

            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(Constants2.facebookPermissions));
        } else {
            notifyFacebookImported();
        }
        AnalyticsTracker.getInstance().trackEvent("profile_fb_import_button_clicked");
    }

    /**
     * The auth client lives in a static on ApplicationNekt and is created lazily on first need.
     * The login result arrives through onActivityResult request 140, which forwards it to that
     * client.
     */
    private void startTwitterImport() {

        Utilities.log(Log.WARN, "Twitter import button tapped....");
        if (needsTwitterAuth()) {
            if (ApplicationNekt.twitterAuthClient == null) {
                ApplicationNekt.twitterAuthClient = new TwitterAuthClient();
            }

            ApplicationNekt.twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {

                @Override
                public void success(Result<TwitterSession> result) {
                    Utilities.log(Log.WARN, "Twitter Authenttication: success");
                    loadSocialData(1004);
                    notifyTwitterImported();
                    AnalyticsTracker.getInstance().trackEvent("profile_twitter_import_authentication_done");
                }

                @Override
                public void failure(TwitterException exception) {
                    Utilities.log(Log.WARN, "Twitter Authenttication: failure " + exception.getLocalizedMessage());
                    AnalyticsTracker.getInstance().trackEvent("profile_twitter_import_authentication_failed");
                }
            });
        } else {
            notifyTwitterImported();
        }

        AnalyticsTracker.getInstance().trackEvent("profile_twitter_import_button_clicked");
    }

    /**
     * Login is required when no Facebook item is found or its getBitrate equals 1.
     * needsTwitterAuth applies the same rule to id 1004.
     */
    private boolean needsFacebookAuth() {
        MediaClip item = findSocialItem(1003);
        if (item == null || item.getBitrate() == 1) {
            return true;
        }
        return false;
    }

    private boolean needsTwitterAuth() {
        MediaClip item = findSocialItem(1004);
        if (item == null || item.getBitrate() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Done when the persisted preference is set or the activity's in-memory flag at fbImportIndex
     * is true, so either source alone disables the button.
     */
    private boolean isFacebookImportDone() {
        return AppPreferences.getBoolean2("KEY_PROFILE_IMPORT_COMPLETED_FOR_FB", false) || activity.socialImportDone[fbImportIndex];
    }

    private boolean isTwitterImportDone() {
        return AppPreferences.getBoolean2("KEY_PROFILE_IMPORT_COMPLETED_FOR_TWITTER", false) || activity.socialImportDone[twitterImportIndex];
    }

    public void clearImageUri() {
        photoUri = null;
    }

    /**
     * The parameter list carries the network id followed by three nulls. Task id 57 routes the
     * result through resultListener to onCallbackResult. The thread-pool executor lets a Facebook
     * and a Twitter load run in parallel.
     */
    public void loadSocialData(final int item) {
        ArrayList params = new ArrayList();
        params.add(item);
        params.add(null);
        params.add(null);
        params.add(null);

        BackgroundTask task = new BackgroundTask(ApplicationNekt.getAppContext(), resultListener,
                params, 57);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the Facebook (64206) and Twitter (140) request codes are handled; others are ignored. A
     * failing Twitter forward is caught and shown as an internal-error toast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Utilities.log(Log.WARN, "Profile: adapter req " + requestCode + " result " + resultCode);
        switch (requestCode) {
            case 64206: // FB Code
                callbackManager.onActivityResult(requestCode, resultCode,
                        result);
                break;

            case 140:
                try {
                    ApplicationNekt.twitterAuthClient.onActivityResult(requestCode, resultCode,
                            result);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.profile_internal_error), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onResult(int requestCode, Bundle resultData) {
        handleNetworkResult(requestCode, resultData);
    }

    /**
     * Stores the profile without notifying the RecyclerView; updateProfile does both.
     */
    public void setProfile(ParsedProfileInfo profile) {
        this.profile = profile;
    }

    public void setSocialList(ItemHolder socialList) {
        this.socialList = socialList;
    }

    /**
     * Only id 57 is acted on. Its result is cast to a String URL, and a non-empty one is uploaded.
     */
    public void onCallbackResult(Object result, int id) {
        switch (id) {
            case 57:
                String url = (String) result;
                if (!Utilities.isEmpty2(url))
                    uploadImage(url);
                break;
        }
    }

    /**
     * An empty path is logged and ignored. Otherwise a new output URI is requested, with a toast
     * if none can be made.
     */
    public void onImagePicked(String path) {
        if (Utilities.isEmpty2(path)) {
            Utilities.log(Log.WARN, "Image path is null @ openCropActivity");
            return;
        }
        // the crop writes a copy of its own: the picked picture itself is left as it is
        Uri output = FileManager.getInstance().createImageFileUri(null);
        if (output == null) {
            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));
            return;
        }
        // The crop is fixed to a 1:1 square with guidelines shown and is started from the
        // activity, so the cropped result goes to the activity.
        CropImage.activity(Uri.fromFile(new File(path)))
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAspectRatio(1, 1)
                .setOutputUri(output)
                .start(activity);
    }

    /** The cropped copy of the picked picture becomes the profile's photo: it is uploaded, then saved. */
    public void onImageCropped(Uri cropped) {
        // Setting photoUri first matters: saveProfileChanges reads it to upload the photo, and the
        // rebind from notifyDataSetChanged shows it through bindPhotoHolder.
        photoUri = cropped;
        saveProfileChanges();
        setOptionsMenuShown(true);
        notifyDataSetChanged();
    }

    /**
     * invalidateOptionsMenu asks the activity to rebuild its menu so it can reflect the new flag.
     */
    public void setOptionsMenuShown(boolean value) {
        optionsMenuShown = value;
        activity.invalidateOptionsMenu();
    }

    public ParsedProfileInfo getProfile() {
        return profile;
    }

    /**
     * Replaces the profile and rebinds every row, which also makes getItemCount rebuild itemTypes.
     */
    public void updateProfile(ParsedProfileInfo profileInfo) {
        profile = profileInfo;
        notifyDataSetChanged();
    }

    /**
     * Dispatches on the type stored by selectAttachment; NONE opens nothing.
     */
    public void launchSelectedAttachment() {
        switch (attachmentType) {
            case CAMERA:
                openCamera();
                break;

            case TAKE_PICTURE:
                openGallery();
                break;
        }
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 15 identifies the gallery result in the activity.
        activity.startActivityForResult(intent, 15);
    }

    /**
     * The file name is "image_" plus the current milliseconds plus ".jpg". photoUri is set to the
     * file URI before the camera starts, so it already points at the capture when the result
     * returns.
     */
    public void openCamera() {
        String filepath = "image_" + System.currentTimeMillis() + ".jpg";
        photoUri = FileManager.getInstance().createImageFileUri(filepath);
        if (photoUri == null) {
            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri contentUri = FileManager.getInstance().createImageContentUri(filepath);
            if (contentUri == null) {
                Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        }

        // Request code 14 identifies the camera result in the activity.
        activity.startActivityForResult(intent, 14);
    }

    /**
     * Saves name and photo edits. When a photo is pending, it goes through uploadProfileImage and
     * saveProfile is not called here. Otherwise saveProfile runs.
     */
    public void saveProfileChanges() {
        boolean needToRefresh = true;
        Summary header = profile.getHeader();

        // A missing header is replaced with an empty Summary, which is attached to the profile
        // only in the name-change branch.
        if (header == null)
            header = new Summary();

        //Save name changes
        if (activity.editedName != null && activity.editedName.equalsIgnoreCase(header.getNote())) {
            Utilities.log(Log.WARN, "Profile Name update: No changes... " + header.getNote());
        } else {
            AnalyticsTracker.getInstance().trackEvent("profile_update_name");
            //save name in the profile header
            header.setNote(activity.editedName != null ? activity.editedName : header.getNote());
            // Marks the header with ordinal 1 and caption "1" whenever the name branch runs.
            header.setOrdinal(1);
            header.setCaption("1");
            profile.setHeader(header);
        }

        //Save image changes
        if (photoUri != null) {
            // Reuses the profile's existing Credentials or creates one. It records the local path
            // with retries 1 and host "1" before the upload is queued.
            Credentials avatar = profile.getPhoto();

            if (avatar == null) {
                avatar = new Credentials();
            }
            avatar.setRetries(1);
            avatar.setPassword(photoUri.getPath());
            avatar.setHost("1");
            profile.setPhoto(avatar);

            //queue image..
            activity.uploadProfileImage(photoUri.getPath());
            needToRefresh = false;
        }

        if (needToRefresh)
            activity.saveProfile();
    }

    /**
     * Rebuilds itemTypes while counting, so the count always equals its size. Order: photo,
     * social, phone, email, birth date, address, company, education, website. For example, a
     * profile with a header, a verified phone, no getEmails and two getPhones yields [photo,
     * social, email], a count of 3. A null profile returns 0 and leaves itemTypes untouched.
     */
    @Override
    public int getItemCount() {
        int count = 0;

        if (profile != null) {
            itemTypes.clear();
            if (profile.getHeader() != null || profile.getPhoto() != null) {
                itemTypes.add(viewTypePhoto);
                count++;
            }

            // The social import row is always present once a profile exists.
            itemTypes.add(viewTypeSocialImport);
            count++;

            // While the phone is unverified, the phone section always appears so the verify button
            // is reachable. Once verified, it appears only when getEmails has entries.
            if (!AppPreferences.getBoolean3("OnBoardingPhoneVerificationStatus")) {
                count++;
                itemTypes.add(viewTypePhone);
            } else if (profile.getEmails() != null && profile.getEmails().size() > 0) {
                count++;
                itemTypes.add(viewTypePhone);
            }


            if (profile.getPhones() != null && profile.getPhones().size() > 0) {
                count++;
                itemTypes.add(viewTypeEmail);
            }

            if (profile.getAddress() != null) {
                count++;
                itemTypes.add(viewTypeBirthDate);
            }

            if (profile.getTags() != null && profile.getTags().size() > 0) {
                count++;
                itemTypes.add(viewTypeAddress);
            }

            if (profile.getLinks() != null && profile.getLinks().size() > 0) {
                count++;
                itemTypes.add(viewTypeCompany);
            }

            if (profile.getEvents() != null && profile.getEvents().size() > 0) {
                count++;
                itemTypes.add(viewTypeEducation);
            }

            if (profile.getGroups() != null && profile.getGroups().size() > 0) {
                count++;
                itemTypes.add(viewTypeWebsite);
            }

        }
        return count;
    }

    /**
     * Reads the list built by the latest getItemCount; an empty list gives 0, which matches no
     * view type.
     */
    @Override
    public int getItemViewType(int position) {
        Integer type = 0;

        if (itemTypes != null && itemTypes.size() > 0) {
            type = itemTypes.get(position);
        }
        return type;
    }

    /**
     * Each cast matches the holder class that onCreateViewHolder builds for the same view type.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case viewTypePhoto:
                final ProfileHolder pHolder = (ProfileHolder) holder;
                bindPhotoHolder(pHolder);
                break;

            case viewTypeSocialImport:
                final SocialImportHolder sHolder = (SocialImportHolder) holder;
                bindSocialHolder(sHolder);
                break;

            case viewTypePhone:
                final TextHeadRowViewHolder mphoneHolder = (TextHeadRowViewHolder) holder;
                bindPhoneHolder(mphoneHolder);
                break;

            case viewTypeEmail:
                final TextHeadRowViewHolder emailHolder = (TextHeadRowViewHolder) holder;
                bindEmailHolder(emailHolder);
                break;

            case viewTypeCompany:
                final TextHeadRowViewHolder companyHolder = (TextHeadRowViewHolder) holder;
                bindCompanyHolder(companyHolder);
                break;

            case viewTypeEducation:
                final TextHeadRowViewHolder educationHolder = (TextHeadRowViewHolder) holder;
                bindEducationHolder(educationHolder);
                break;

            case viewTypeBirthDate:
                final TextHeadRowViewHolder dateHolder = (TextHeadRowViewHolder) holder;
                bindBirthDateHolder(dateHolder);
                break;

            case viewTypeWebsite:
                final TextHeadRowViewHolder websiteHolder = (TextHeadRowViewHolder) holder;
                bindWebsiteHolder(websiteHolder);
                break;

            case viewTypeAddress:
                final TextHeadRowViewHolder addressHolder = (TextHeadRowViewHolder) holder;
                bindAddressHolder(addressHolder);
                break;

        }

    }

    /**
     * The seven list sections share one multi-field container and holder type. Their rows are
     * added during binding.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = null;
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case viewTypePhoto:
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_update_photo, parent, false);
                holder = new ProfileHolder(root);
                break;

            case viewTypeSocialImport:
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_social_import, parent, false);
                holder = new SocialImportHolder(root);
                break;

            case viewTypePhone:
            case viewTypeEmail:
            case viewTypeCompany:
            case viewTypeEducation:
            case viewTypeBirthDate:
            case viewTypeWebsite:
            case viewTypeAddress:
                root = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_multi_field_container, parent, false);
                holder = new TextHeadRowViewHolder(root);
                break;
        }
        return holder;
    }


}
