/*
 * Lists the user's scanned visiting cards, with at most one ad slotted into the list, and runs the
 * scan flow: the FAB menu picks camera or gallery, the scan limit and permissions are checked, and
 * the image is captured or copied. The image is then scanned in the background, cropped, and saved
 * against the scanned card's id. Background work goes through BackgroundTask on the thread pool
 * and reports to taskCallback, which hands each result to onTaskResult by task type; scan and save
 * results end in refreshCards, whose result onCardsLoaded turns into adapter items. imageUri is
 * shared by the camera, gallery and crop steps and is kept in the saved instance state. For
 * non-premium users the remaining-count label and limit dialogs come from a remotely configured
 * maximum and a stored counter.
 */
package com.velsalin.rolo.ui.activities;

import android.animation.ObjectAnimator;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.Notifications.TabNotificationManager;
import com.velsalin.rolo.R;
import com.velsalin.rolo.houseads.AdHolder;
import com.velsalin.rolo.houseads.AdPlacement;
import com.velsalin.rolo.houseads.HouseAdActivity;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.background.ReminderListener;
import com.velsalin.rolo.businesscard.BusinessCard;
import com.velsalin.rolo.businesscard.BusinessCardManager;
import com.velsalin.rolo.coachmarks.CoachMarkController;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.LimitExceededDialog;
import com.velsalin.rolo.themes.dialogs.listeners.Performable;
import com.velsalin.rolo.ui.support.BackupObserver;
import com.velsalin.rolo.ui.support.CardResultAdapter;
import com.velsalin.rolo.ui.support.PremiumStatus;
import com.velsalin.rolo.ui.support.ReferralManager;
import com.velsalin.rolo.ui.views.CustomRecyclerView;
import com.velsalin.rolo.ui.views.DividerDecoration;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.Utilities;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

public class ActivityVisitingCard extends HouseAdActivity implements ReminderListener, BackupObserver {

    LinearLayoutManager layoutManager;
    FloatingActionMenu fabMenu;
    /**
     * Request codes that onActivityResult switches on; they must stay distinct from each other,
     * from 3 and from the crop library's request code.
     */
    private final int requestCodeCamera = 0xB;
    private final int requestCodeGallery = 0xC;
    /**
     * The single ad in the list, or null; adPosition is its index in the adapter's item list and
     * starts at -1 before any ad has been inserted.
     */
    AdHolder adObject = null;
    int adPosition = -1;
    /**
     * Last card list loaded by task 172, kept so refreshAd can rebuild the items with or without
     * the ad without reloading; null until the first load.
     */
    ArrayList<BusinessCard> cards = null;
    private Toolbar toolbar;
    private CustomRecyclerView recyclerView;
    /**
     * Written by fabClickListener before the permission request, because openScanSource may run
     * later from onRequestPermissionsResult and must still know which FAB was tapped.
     */
    private int clickedViewId;
    /**
     * Points at the file being worked on: the camera's target file, the gallery copy's
     * destination, or the image handed to the cropper, which is deleted once cropping returns.
     */
    private Uri imageUri;
    private FloatingActionButton cameraFab, galleryFab;
    private CardResultAdapter cardAdapter;
    private SpacingItemDecoration marginDecoration;
    private DividerDecoration spacingDecoration;
    private ValueCallback taskCallback;
    private RoloButton upgradeButton;
    private TextView cardCountText;
    private LinearLayout cardsCountView;
    /**
     * Duration and start delay for the FAB translation animation, plus offsets in pixels, since
     * ObjectAnimator's TRANSLATION_Y works in pixels.
     */
    private int animationDuration = 500, animationDelay = 0, bottomOffset = 94, extraOffset = 0;
    public CoachMarkController coachMarks = null;
    /**
     * Set from the scan result (task 234) and read when the crop returns; while it is 0 a finished
     * crop is not saved.
     */
    public long savedCardId = 0;
    private Snackbar successSnackbar;

    /**
     * Copies the cards into a mixed list and, when an ad exists, places it at getAdPosition(200)
     * if the list is long enough, otherwise at the end. For example, with 10 cards and a position
     * of 5, the ad goes to index 5 and cards 5 to 9 shift down by one. With 3 cards it is appended
     * at index 3. adPosition records where the ad landed. A null input returns null.
     */
    private ArrayList<Object> buildItemsWithAd(ArrayList<BusinessCard> arrayList) {

        if (arrayList == null) {
            return null;
        }
        ArrayList<Object> modifiedList = new ArrayList<>();
        modifiedList.addAll(arrayList);
        if (adObject != null) {
            int adpos = getAdPosition(200);

            if (modifiedList.size() > adpos) {
                modifiedList.add(adpos, adObject);
                adPosition = adpos;
            } else {
                adPosition = modifiedList.size();
                modifiedList.add(adObject);
            }
        }
        return modifiedList;
    }

    /**
     * Saves the cropped image path against the card id from the earlier scan by running task 244;
     * onTaskResult answers that task with refreshCards.
     */
    private void saveVisitingCard(long savedCardId, String photoPath) {

        BusinessCard card = new BusinessCard();

        card.setImagePath(photoPath);
        card.setId(savedCardId);

        new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, card, 244).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        AnalyticsTracker.getInstance().trackEvent("scan_visiting_card");

    }

    /**
     * Animates the menu's translationY to its top position when show is true, or to the top minus
     * offset otherwise. For example, with a top of 1200 and an offset of 94, hiding targets 1106
     * and showing targets 1200.
     */
    private void animateFabTranslation(boolean show, int offset) {
        FloatingActionMenu fabView = (FloatingActionMenu) findViewById(R.id.fab);

        int topY = fabView.getTop();
        int bottomY = topY - offset;
        bottomY = show ? topY : bottomY;
        ObjectAnimator erase = ObjectAnimator.ofFloat(fabView, View.TRANSLATION_Y, bottomY);
        erase.setDuration(this.animationDuration).setStartDelay(this.animationDelay);
        erase.start();
    }

    // Copies the image picked from the gallery to the app's image path, then scans the copy.

    private void copyGalleryImage(final String[] params) {
        // The params are {source path, destination path}; task 106 reports a Boolean, and only on
        // success is the copy at imageUri scanned.
        new BackgroundTask(this, new ValueCallback() {
            @Override
            public void onResult(Object arg, int taskType) {
                boolean success = (Boolean) arg;
                if (success) {
                    scanImage(ActivityVisitingCard.this.imageUri.getPath());
                } else {
                    Utilities.log(Log.WARN, "Copying image from gallery to app path is failed.");
                }
            }
        }, params, 106).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Scanning runs as task 234 on a card that carries only the image path; its result comes back
     * to onTaskResult, which starts cropping.
     */
    private void scanImage(String photoPath) {

        BusinessCard card = new BusinessCard();

        card.setImagePath(photoPath);

        new BackgroundTask(ApplicationNekt.getAppContext(), taskCallback, card, 234).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Opens available scanning sources in the device. Currently opens camera or gallery.
    private void openScanSource() {

        // Premium or referral users skip the limit. Others are blocked only when the stored count
        // equals the remote maximum: with a maximum of 5, a count of 5 shows the limit dialog and
        // stops, while a count of 4 continues.
        boolean isPremiumOrReferral = (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium());

        int maxVisitingCardCount = (int) RemoteConfigManager.getInstance().getLong("maxVisitingCardLimit");

        if (AppPreferences.getInt("visitingCardCount", 0) == maxVisitingCardCount && !isPremiumOrReferral) {

            showLimitDialog();
            Utilities.log(Log.WARN, "Visiting card maximum scan limit reached");
            return;
        }

        // A clickedViewId that matches neither FAB opens nothing.
        switch (this.clickedViewId) {

            case R.id.fab_camera:

                openCamera();

                break;

            case R.id.fab_gallery:

                openGallery();

                break;
        }
    }

    /**
     * The icon animation is turned off, so the menu icon is swapped by hand: the camera icon shows
     * while the menu is closed, and the cross shows while it is open.
     */
    private void setupFabMenu() {

        fabMenu = (FloatingActionMenu) findViewById(R.id.fab);

        fabMenu.setClosedOnTouchOutside(true);

        this.cameraFab = (FloatingActionButton) findViewById(R.id.fab_camera);
        this.galleryFab = (FloatingActionButton) findViewById(R.id.fab_gallery);
        this.cameraFab.setOnClickListener(this.fabClickListener);
        this.galleryFab.setOnClickListener(this.fabClickListener);

        fabMenu.setIconAnimated(false);
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (!opened) {
                    // getDrawable with a theme argument exists only from Lollipop, so older
                    // devices use the deprecated single-argument form.
                    Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.floating_cameraoption, null) : getResources().getDrawable(R.drawable.floating_cameraoption);
                    fabMenu.getMenuIconView().setImageDrawable(drawable);
                }
            }
        });
        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int drawableId;

                // isOpened is read before toggle runs, so an open menu, which is about to close,
                // gets the camera icon, and a closed menu gets the cross.
                if (fabMenu.isOpened()) {
                    drawableId = R.drawable.floating_cameraoption;
                } else {

                    drawableId = R.drawable.fab_cross;
                }

                Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(drawableId, null) : getResources().getDrawable(drawableId);
                fabMenu.getMenuIconView().setImageDrawable(drawable);
                fabMenu.toggle(false);
            }
        });


    }

    /**
     * Handles clicks on the camera and gallery FABs.
     * Stores the id of the clicked FAB, requests the camera permission
     * if it is not available yet and otherwise proceeds with opening the source.
     */
    private View.OnClickListener fabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closes the menu first, so it is not left open behind the permission prompt or the
            // camera and gallery screens.
            fabMenu.close(true);
            // Set the clicked view id for further use.
            clickedViewId = v.getId();

            // Request permissions if required

            if (!PermissionManager.getInstance().requestPermissions(ActivityVisitingCard.this, 120)) {

                // requestPermissions returned false, so the flow stops here; it resumes in
                // onRequestPermissionsResult for code 120.
                return;
            }

            openScanSource();
        }
    };

    /**
     * Acts only when the snackbar is visible. It dismisses the snackbar and snaps the FAB menu
     * back to its top value with a zero-length animation.
     */
    private void dismissSnackbar() {

        if (successSnackbar != null && successSnackbar.isShown()) {

            FloatingActionMenu fabView = (FloatingActionMenu) findViewById(R.id.fab);

            int topY = fabView.getTop();

            ObjectAnimator erase = ObjectAnimator.ofFloat(fabView, View.TRANSLATION_Y, topY);
            erase.setDuration(0).setStartDelay(0);

            successSnackbar.dismiss();

            erase.start();

        }

    }

    /**
     * Dismisses any earlier snackbar first, so only one at a time moves the FAB menu.
     */
    private void showSuccessSnackbar() {

        dismissSnackbar();

        String message = getResources().getString(R.string.visiting_card_success_message);

        successSnackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG);

        final View snackbarView = successSnackbar.getView();

        TextView txt = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        txt.setMaxLines(5);
        txt.setTextColor(Utilities.getColor(R.color.snackbar_text_color));
        snackbarView.setBackgroundColor(Utilities.getColor(R.color.snackbar_background));

        successSnackbar.addCallback(new Snackbar.Callback() {

            @Override
            public void onShown(Snackbar transientBottomBar) {
                super.onShown(transientBottomBar);
                // The snackbar's height is known only once it is shown, so the FAB menu moves
                // again by that height plus extraOffset.
                animateFabTranslation(false, ((extraOffset + snackbarView.getHeight())));
            }

            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                // On dismissal the FAB menu returns to its top value.
                animateFabTranslation(true, 0);
            }
        });

        // Moves the FAB menu by the fixed bottomOffset before showing, until onShown can use the
        // real height.
        animateFabTranslation(false, this.bottomOffset);

        successSnackbar.show();
    }

    private void refreshCards() {

        // Task 172 loads the cards; onTaskResult passes its result to onCardsLoaded.
        new BackgroundTask(this, taskCallback, null, 172).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the notification that is issued when visiting card is scanned and ready.
     */

    private void clearScanNotification() {
        // Cancels notification id 98, then runs task 173 with a card whose status is 12.
        // onTaskResult has no case for 173, so its result is ignored.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(98);

        BusinessCard card = new BusinessCard();
        card.setStatus(12);
        new BackgroundTask(ActivityVisitingCard.this, taskCallback, card, 173).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void refreshAd() {

        boolean isPremiumOrReferral = (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium());

        AdHolder oldAd, replacementAd;

        oldAd = adObject;

        replacementAd = null;

        // A paying user with an ad on screen loses the ad: the items are rebuilt from cards with
        // adObject null, and the adapter is fully refreshed.
        if (isPremiumOrReferral && oldAd != null) {

            adObject = null;

            Utilities.log(Log.WARN, "===================== USER PAID, clearing ad");

            cardAdapter.setItems(buildItemsWithAd(cards));
            refreshAdapter(cardAdapter, true);

            return;
        }

        boolean adEnabled = AppPreferences.getBoolean("KEY_AD_VISCARD_ENABLED", true);

        if (!adEnabled) {

            return;
        }

        long currTime = System.currentTimeMillis();

        // Ads stay hidden until the stored time in milliseconds has passed.
        if (currTime < AppPreferences.getLong("KEY_AD_VISCARD_AFTER")) {

            Utilities.log(Log.WARN, "=========== Ad not enabled now "+currTime+" "+AppPreferences.getLong("KEY_AD_VISCARD_AFTER"));
            return;
        }

        // No ad shown in the card list yet.
        if (oldAd == null) {

            // With an AdPlacement payload, a fresh load is tried; if it also yields an
            // AdPlacement, getReplacementAd decides from the old ad instead.
            replacementAd = loadAd(-1);
        } else if (oldAd.getPayload() != null && oldAd.getPayload() instanceof AdPlacement) {

            replacementAd = loadAd(-1);
            if (replacementAd != null && replacementAd.getPayload() instanceof AdPlacement) {
                replacementAd = getReplacementAd(oldAd, -1);
            }
        } else if (oldAd.getPayload() != null) {

            // Ad currently showing is the main ad and no need to update it.

            return;
        }

        // An old ad with a null payload reaches this point with replacementAd still null, so
        // nothing changes for it.
        if (replacementAd != null) {

            if (oldAd != null) {
                // Reached with a non-null oldAd only when its payload is an AdPlacement, so
                // getPayload() is non-null here; equal payload hash codes count as the same ad.
                if (oldAd.getPayload().hashCode() == replacementAd.getPayload().hashCode()) {
                    // Ignore refresh, same ad
                    Utilities.log(Log.WARN, "Ignoring refresh, same ad");
                    return;
                }
            }

            // Otherwise reload the ad

            adObject = replacementAd; // To be used while rendering

            // The new ad is inserted through buildItemsWithAd, which also updates adPosition
            // before the full refresh.
            cardAdapter.setItems(buildItemsWithAd(cards));
            refreshAdapter(cardAdapter, true);

        }
    }

    /**
     * For non-premium users, shows max minus used: with a maximum of 5 and 3 used, the label reads
     * 2 remaining. At 0, the limit dialog appears only once, guarded by a stored flag. Premium or
     * referral users have the count view hidden.
     */
    private void updateCardCount() {

        boolean isPremiumOrReferral = (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium());

        if (!isPremiumOrReferral) {

            int maxLimit = (int) RemoteConfigManager.getInstance().getLong("maxVisitingCardLimit");
            int balanceCount = (maxLimit - AppPreferences.getInt("visitingCardCount", 0));

            Utilities.log(Log.WARN, "balanceVCardCount = " + balanceCount);

            if (balanceCount == 0 && !AppPreferences.isFlagSet("IS_VISITING_CARD_LIMIT_ALERT_SHOWN")) {

                showLimitDialog();

                AppPreferences.putBoolean("IS_VISITING_CARD_LIMIT_ALERT_SHOWN", true);
            }

            cardCountText.setText(getResources().getQuantityString(R.plurals.visiting_cards_remaining, balanceCount, balanceCount));

            // The listener is set again on every call; each one only opens the upgrade screen.
            upgradeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    openUpgrade();
                }
            });
        } else {

            cardsCountView.setVisibility(View.GONE);
        }
    }

    private void openUpgrade() {

        Utilities.openPremium(ActivityVisitingCard.this);
    }

    private void showInitialDialog() {

        // Code 11 is used for the one-time first-visit dialog shown from onCreate; confirming
        // opens the upgrade screen.
        new LimitExceededDialog(ActivityVisitingCard.this, 11, new Performable() {
            @Override
            public void perform() {

                openUpgrade();

            }
        }).show();
    }

    private void showLimitDialog() {

        // Code 12 is used when the scan limit is hit, both from openScanSource and from
        // updateCardCount; confirming opens the upgrade screen.
        new LimitExceededDialog(ActivityVisitingCard.this, 12, new Performable() {
            @Override
            public void perform() {

                openUpgrade();

            }
        }).show();
    }

    // Opens gallery app to pick image
    public void openGallery() {
        // Picks from external image storage; onActivityResult turns the returned content Uri into
        // a file path.
        Intent getImageFromGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(getImageFromGallery, requestCodeGallery);
    }

    // ReminderListener methods
    @Override
    public void onReminderSelected(long reminderid) {

        // Skips callbacks that arrive while the activity is finishing; otherwise the view updates
        // are posted to the UI thread.
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshCards();
                showSuccessSnackbar();
                updateCardCount();
            }
        });
    }

    public void refreshAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, boolean notifyFull) {
        // Passes adPosition so the shared helper knows where the ad sits in the list.
        Utilities.refreshAdapter(adapter, notifyFull, adPosition);
    }

    public void onCardsLoaded(Object result) {

        // The result list holds the card list at index 0 and, at index 1, a Boolean that is read
        // only when no cards exist. It picks between the first-time and the repeat empty message.
        ArrayList<Object> resultList = (ArrayList<Object>) result;

        cards = (ArrayList<BusinessCard>) resultList.get(0);

        // A null card list leaves the adapter and the empty view as they were.
        if (cards != null) {
            cardAdapter.setItems(buildItemsWithAd(cards));
            refreshAdapter(cardAdapter, false);

            if (cards.isEmpty()) {

                boolean initialPopupshown = (Boolean) resultList.get(1);

                findViewById(R.id.empty_message_layout).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.empty_view_image)).setImageResource(ThemeIconResources.getInstance().getIconIds(45)[0]);

                if (initialPopupshown) {

                    ((TextView) findViewById(R.id.message)).setText(ApplicationNekt.getAppContext().getString(R.string.visiting_card_empty_message));

                } else {
                    ((TextView) findViewById(R.id.message)).setText(ApplicationNekt.getAppContext().getString(R.string.visiting_card_empty_message_first));
                }
            } else {

                findViewById(R.id.empty_message_layout).setVisibility(View.GONE);
            }
        }

    }

    public void onTaskResult(Object result, int taskType) {

        switch (taskType) {

            // Scan result: the card id is kept for the later save and its image goes to the
            // cropper. The list is refreshed even when the scan returned null.
            case 234:


                BusinessCard card = (BusinessCard) result;

                if (card != null) {

                    savedCardId = card.getId();

                    startCrop(card.getImagePath());
                }

                refreshCards();


                break;

            case 244:

                refreshCards();

                break;
            case 172:

                onCardsLoaded(result);

                break;
        }


    }

    /**
     * The timestamped file name gives each capture its own file. imageUri keeps the file Uri,
     * because the camera result is scanned through imageUri.getPath().
     */
    public void openCamera() {


        String fileName = "image_" + System.currentTimeMillis() + ".jpg";

        imageUri = FileManager.getInstance().createImageFileUri(fileName);

        if (imageUri == null) {

            Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));

            return;
        }

        // Open camera intent for user to take picture

        Intent cameraPictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // From Android N, file Uris cannot be given to another app, so the camera gets a content
        // Uri for the same file name, plus read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            Uri contentSchemeUri = FileManager.getInstance().createImageContentUri(fileName);

            if (contentSchemeUri == null) {

                Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));

                return;
            }

            cameraPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentSchemeUri);

            cameraPictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        } else {

            // Send to which uri need to save based on intent
            cameraPictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        }


        startActivityForResult(cameraPictureIntent, requestCodeCamera);
    }

    @Override
    public void onReminderDismissed(long reminderid) {

        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshCards();
            }
        });
    }

    /**
     * An empty path stops the crop. imageUri is pointed at the source image so the crop result
     * handler can delete it, and the cropped output goes to a newly created file.
     */
    public void startCrop(String photoPath) {

        if (Utilities.isEmpty(photoPath)) {

            Utilities.log(Log.WARN, "Image path is null @ startSelectedImageToCrop");
            return;
        }

        imageUri = Uri.fromFile(new File(photoPath));

        // Start cropping with source path
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAllowRotation(false)
                .setAllowFlipping(false)
                .setCropMenuCropButtonIcon(R.drawable.conn_tick_white)
                .setOutputUri(FileManager.getInstance().createImageFileUri(null))
                .start(this);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onActionSelected(int actionCode) {

        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                refreshCards();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, a cancelled crop included, is ignored, so imageUri and savedCardId
        // keep their values.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {

            case 3:

                ContactItem contactItem = data.getParcelableExtra("contactObject");

                break;
            case requestCodeCamera:

                // The camera wrote into the file behind imageUri, so that path is scanned
                // directly.
                scanImage(imageUri.getPath());

                break;

            case requestCodeGallery:

                // Reads the picked image's file path from the DATA column, then creates a new
                // destination file for the copy. A missing destination or path shows a toast and
                // stops.
                Uri selectedImage = data.getData();

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {

                    String photoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));

                    cursor.close();

                    imageUri = FileManager.getInstance().createImageFileUri(null);

                    if (imageUri == null || photoPath == null) {

                        Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.unable_to_access_image));
                        return;
                    }

                    copyGalleryImage(new String[] {photoPath, imageUri.getPath()});
                } else {
                    Utilities.log(Log.WARN, "@@@ Empty cursor retrieved from gallery.");
                }

                if (cursor != null) {

                    cursor.close();
                }

                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:

                // The image at imageUri, the pre-crop source, is deleted. The cropped file is
                // saved only if a scan supplied a card id.
                final CropImage.ActivityResult result = CropImage.getActivityResult(data);

                Uri photoUri = result.getUri();

                if (imageUri != null) {

                    Utilities.deleteFile2(new File(imageUri.getPath()));
                }

                if (savedCardId > 0) {

                    saveVisitingCard(savedCardId, photoUri.getPath());
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {

        // Once the application is initialized, back dismisses visible coach marks instead of
        // leaving the screen.
        if (ApplicationNekt.isInitialized) {

            if(coachMarks != null) {

                coachMarks.dismiss();
            } else {

                super.onBackPressed();
            }
        } else {

            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // use it.
        ThemeHelper.applyActivityTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.visiting_card_activity);
        this.initAds(1, this);
        ApplicationNekt.isActive = true;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.title_visiting_cards));
        toolbar.setTitleTextColor(Utilities.getColor(R.color.white));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));

        // Restores the file Uri saved by onSaveInstanceState, so a camera result that arrives
        // after the activity is recreated still finds its file.
        if (savedInstanceState != null) {
            String fileUri = savedInstanceState.getString("FILEURI");
            if (fileUri != null) {
                imageUri = Uri.parse(fileUri);
            }
        }

        // Shared callback for background tasks; it routes every result to onTaskResult by task
        // type.
        taskCallback = new ValueCallback() {
            @Override
            public void onResult(Object result, int requestCode) {

                onTaskResult(result, requestCode);
            }
        };

        recyclerView = (CustomRecyclerView) findViewById(R.id.recyclerview);

        this.marginDecoration = new SpacingItemDecoration(0, (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.card_list_marin_bottom));
        recyclerView.addItemDecoration(this.marginDecoration);

        cardAdapter = new CardResultAdapter(this);
        recyclerView.setAdapter(cardAdapter);
        recyclerView.setItemAnimator(null);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        this.spacingDecoration = new DividerDecoration(this);

        recyclerView.addItemDecoration(this.spacingDecoration);

        upgradeButton = (RoloButton) findViewById(R.id.upgrade_button);
        cardCountText = (TextView) findViewById(R.id.v_card_count);
        cardsCountView = (LinearLayout) findViewById(R.id.cards_count_view);

        // Runs only after the count views above have been looked up, since it writes to them.
        updateCardCount();

        boolean isPremiumOrReferral = (PremiumStatus.getInstance().isPremium() || ReferralManager.getInstance().hasFreePremium());
        // The first-visit dialog is shown once, only to non-premium users, and a stored flag
        // prevents repeats.
        if (!AppPreferences.isFlagSet("IS_VISITING_CARD_INITIAL_DIALOG_SHOWN") && !isPremiumOrReferral) {

            showInitialDialog();

            AppPreferences.putBoolean("IS_VISITING_CARD_INITIAL_DIALOG_SHOWN", true);
        }

        refreshCards();
        // Clear the notification that is issued after scanning completes.
        clearScanNotification();
        // Set the FAB menu
        setupFabMenu();

        AnalyticsTracker.getInstance().trackEvent("visitingcards_open");

        TabNotificationManager.getInstance().resetSubTab(5, "visitingcard");

        this.refreshAd();

        // Task 833 has no case in onTaskResult, so its result is ignored.
        new BackgroundTask(this, taskCallback, null, 833).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Releases the ad and drops the decorations and FAB listeners set up in onCreate and
        // setupFabMenu.
        super.onDestroy();

        super.destroyAd(adObject);

        this.fabClickListener = null;
        this.recyclerView.removeItemDecoration(this.marginDecoration);
        this.recyclerView.removeItemDecoration(this.spacingDecoration);

        if (cameraFab != null) {
            cameraFab.setOnClickListener(null);
        }

        if (galleryFab != null) {

            galleryFab.setOnClickListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fabMenu != null) {
            fabMenu.close(false);
        }
        // Paired with addListener in onResume, so card manager callbacks arrive only while the
        // screen is in the foreground.
        BusinessCardManager.getInstance().removeListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Every permission result is logged; code 120 continues the scan flow only if the
        // permissions are now held.
        AnalyticsTracker.getInstance().logPermissionResult(requestCode, this);

        switch (requestCode) {

            case 120:

                if (PermissionManager.getInstance().hasPermissionsFor(120)) {

                    openScanSource();
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        ApplicationNekt.isActive = true;
        // Reloads the cards, registers for card manager callbacks, then updates the ad and the
        // count label, which may have changed while the screen was away.
        refreshCards();

        BusinessCardManager.getInstance().addListener(this);

        refreshCards();

        refreshAd();
        updateCardCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the working file Uri across recreation for the camera and crop results; onCreate
        // reads it back under the same key.
        if (imageUri != null) {
            outState.putString("FILEURI", imageUri.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Detaches the coach mark view and clears the active flag that onCreate and onResume set.
        if (coachMarks != null) {
            coachMarks.detachView();
        }
        ApplicationNekt.isActive = false;
        super.onStop();
    }
}
