/*
 * Shows one contact's profile screen: a header with photo or letter tile, a detail list run by
 * ContactProfileAdapter, an options menu and, when remote config turns the connection feature on,
 * a connection zone with a status label and a connect button. Almost every piece of work runs as a
 * BackgroundTask tagged with an integer request type. Results come back through requestCallback or
 * cacheListener into handleRequestResult, which switches on that type, updates shared fields such
 * as contactDetails, connection and favouriteState, refreshes the adapter and often starts the
 * next request. onViewCreated, or initViews when the feature is off, must build the views, adapter
 * and callbacks before onResume calls reloadData. The connection state is not stored; it is worked
 * out again from connection and userData each time the zone or the menu is rebuilt.
 */
package com.velsalin.rolo.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.Notifications.NotificationBuilder;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.CallStateManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.contacts.LifecycleListener;
import com.velsalin.rolo.contacts2.ContactStore;
import com.velsalin.rolo.coachmarks.CoachMarkController;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactSummary2;
import com.velsalin.rolo.model.LabelEntry;
import com.velsalin.rolo.model.ParsedProfileInfo;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.UserSession;
import com.velsalin.rolo.model.entity.NamedItem;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.reminder.ResultCallback;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.InviteSmsDialog;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityAddContact;
import com.velsalin.rolo.ui.activities.ActivityInviteToRolo;
import com.velsalin.rolo.ui.activities.ActivitySendContactInfoV2;
import com.velsalin.rolo.ui.support.Connection;
import com.velsalin.rolo.ui.support.ContactProfileAdapter;
import com.velsalin.rolo.ui.support.QueuedConnRequestHelper;
import com.velsalin.rolo.ui.support.ResultListener;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Added as a listener to ContactCache in onResume and removed in onPause. As the AppBarLayout
 * offset listener it fades the header while the app bar collapses, but it is only registered on
 * the feature-on path of onViewCreated.
 */
public class ProfileDetailFragment extends android.support.v4.app.Fragment implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener, LifecycleListener {

    /**
     * The contact on screen. It comes from setUserData, from the "userData" argument, or from
     * saved state. refreshProfile and the 142 result replace it with the copy held in
     * ContactCache, and most requests use its key.
     */
    private ContactItem userData;
    private View rootView;
    public ImageView profileImage;
    public ImageView blurBackground;
    private View backgroundOverlay;
    public RelativeLayout profileTileLayout;
    public TextView letterTile;
    /**
     * Shown by fetchContactById and hidden again when the 142 result arrives.
     */
    ProgressBar progressBar;
    /**
     * Merged records from the 257 or 65 result. hasOnlyUnsupportedNumbers treats null as "only
     * unsupported", so until the profile loads the menu shows only the delete item.
     */
    ArrayList<NamedItem> contactRows;
    /**
     * Set by onActivityResult for request 144. onStart2 reads it, clears it and reloads the data.
     */
    public boolean needsRefresh=false;
    RecyclerView recyclerView;
    /**
     * Taken from contactDetails.isLocked() on each 257 result. toggleFollow flips it at once,
     * before any reply arrives.
     */
    boolean isFollowed = false;
    /**
     * A value of 1 shows the filled favourite icon; any other value shows the empty one. It is
     * read from contactDetails.getLevel(), flipped at once by toggleFavourite, and put back by the
     * 251 result if the reply disagrees.
     */
    int favouriteState=0;
    Toolbar toolbar;
    /**
     * Read from the "rowPosition" argument and passed to AvatarHelper, which picks the tile and
     * the header background colour with it.
     */
    public String rowPosition = null;
    public Uri unusedUri=null;
    /**
     * Together with isFollowed, decides whether the follow menu item is shown. It is set from
     * contactDetails.isDirty() and from the 58 result.
     */
    boolean isFollowPending = false;
    /**
     * Receives every BackgroundTask result sent by this fragment and hands it to
     * handleRequestResult. onDestroy sets it to null, and the fetch, reload and delete methods
     * check for null and skip their request.
     */
    private ValueCallback requestCallback;
    /**
     * The loaded profile bundle. Its entries drive inviting, blocking, the block and unblock menu
     * items and whether the connection zone is shown. It is saved and restored under
     * "CONTACT_DETAILS".
     */
    ProfileBundle contactDetails;
    /**
     * Given to ReminderManager by refreshConnections and refreshSuggestions, so results of type 96
     * and 97 reach handleRequestResult. onDestroy sets it to null.
     */
    public ResultCallback cacheListener;
    RelativeLayout contentLayout;
    private ContactProfileAdapter adapter;
    /**
     * Detached in onStop when set.
     */
    public CoachMarkController coachMark = null;
    /**
     * True from showSavingOverlay until hideSavingOverlay.
     */
    public boolean savingContact = false;
    /**
     * Stops a second favourite toggle while a 251 request is still running. The 251 result clears
     * it.
     */
    private boolean favouriteRequestPending = false;
    ContactStore contactCache;
    ContactImageView profileImageContainer;
    RelativeLayout profileImageSuperContainer;
    LinearLayout connectionLayout;
    FrameLayout connectProgress;
    AppBarLayout appBar;
    /**
     * Tells onOffsetChanged whether the header was last treated as expanded or collapsed, which
     * picks the block that handles the next offset.
     */
    private boolean appBarExpanded = true;
    /**
     * The last valid connection accepted by handleConnection. Null means there is no connection,
     * and then getConnectionState falls back to facts about the contact.
     */
    Connection connection = null;
    /**
     * The last 257 result. getConnectedPhotoUrl reads the photo of its profile info.
     */
    UserSession profileResult;
    /**
     * Connection states. getConnectionState returns one of them, setupConnectButton stores it as
     * the button tag, and the click handler, the label, the button text and the colour all switch
     * on that tag.
     */
    private final int STATE_NONE = 0;
    private final int STATE_CONNECT =1;
    private final int STATE_PENDING = 2;
    private final int STATE_CONNECTED = 3;
    private final int STATE_REJECTED=4;
    private final int STATE_VERSION_PENDING=30;
    private final int STATE_INACTIVE = 40;
    private final int STATE_DISCONNECTED = 20;
    private final int STATE_ACCEPT = 10;
    private final int STATE_UPGRADE_QUEUED=11;

    // Reloads the suggestions when the sync status reports one of the handled states
    private ResultListener syncListener = new ResultListener() {
        @Override
        public void onResult(long id, String key, int status) {
            // refreshSuggestions touches the adapter, so the call is posted to the UI thread. It
            // is skipped when the fragment has no activity or the activity is finishing.
            if (status == 10 || status == 20 || status == 30 || status == 60) {
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSuggestions();
                        }
                    });
                }
            }
        }
    };

    /**
     * Called before the view exists, it makes initViews and onViewCreated skip reading the
     * "userData" argument.
     */
    public void setUserData(ContactItem userData) {
        this.userData = userData;
    }

    /**
     * The app bar's total scroll range. It can still be 0 when onViewCreated reads it before
     * layout, so onOffsetChanged reads it again while it is 0.
     */
    private int scrollRange;

    public ProfileDetailFragment() {
    }

    private boolean hasConnectionFeature() {
        // Needs a non-null userData; the callers check the key first.
        return ContactCache.getInstance().hasRoloConnectionFeature(userData.getKey());
    }
    /**
     * Sends request 286 for the connection of the current contact, and only when the feature is on
     * and the contact qualifies. The result goes to handleConnection in case 286, and a connected
     * or disconnected status then reloads the whole contact.
     */
    private void loadConnections() {

        if(!RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            return;
        }

        if(userData == null) {
            Utilities.log(5, "User data is null....");
        }

        // A contact that is not visible still passes if it is a favourite with a non-empty alias.
        // For example, isVisible false, isFavorite true and alias "Sam" goes on; the same contact
        // with an empty alias stops here.
        if(userData == null || (!userData.isVisible() && !(userData.isFavorite() && !Utilities.isEmpty2(userData.getAlias())))) {
            Utilities.log(5, "can't load connections : non-rolo contact");
            return;
        }

        if(userData.getKey() != null && hasConnectionFeature()) {
            String uuid = ContactCache.getInstance().getNonRoloUuid(userData.getKey());

            // When ContactCache has no non-member uuid for the key, it falls back to the uuid
            // mapped from the contact id.
            if(Utilities.isEmpty2(uuid)) {
                uuid = ContactCache.getInstance().getUuidForContactId(userData.getKey());
            }

            new BackgroundTask(getActivity(), requestCallback, uuid, 286)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean hasConnection() {
        return connection != null;
    }
    private boolean isConnectionAccepted() {
        return connection != null && connection.isConnected();
    }

    /**
     * Rebuilds the connection zone from the current fields. It makes two separate choices: whether
     * the avatar badge is shown, and whether the connect button area is shown. It then sets up the
     * button for the current state and refreshes the options menu.
     */
    private void refreshConnectionLayout() {

        if(!RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            return;
        }
        boolean canShow = false;

        if(userData != null) {
            // The badge shows for visible contacts, or for favourites whose connection is
            // accepted. The overlay is then shown only when the contact is not a favourite.
            if(userData.isVisible() || (userData.isFavorite() && isConnectionAccepted())) {
                Utilities.log(5, "Rolo contact or Untagged user....");
                canShow = true;
            } else {
                canShow = false;
            }
            Utilities.log(5, "Load conection layout : contact available...");
        }

        //**Show the overlay on the profile image here..
        if(canShow) {
            profileImageContainer.badgeView.setVisibility(View.VISIBLE);
            profileImageContainer.setOverlayVisible(!userData.isFavorite());
        } else {
            profileImageContainer.badgeView.setVisibility(View.INVISIBLE);
        }
        //**end

        //**Show/hide connectivity zone here.
        if(contactDetails == null || contactDetails.getEntries()== null || contactDetails.getEntries().isEmpty()) {
            canShow = false;
        } else {
            canShow = true;
        }

        if(canShow) {
            Utilities.log(5, "Need to show connection layout ");
            connectionLayout.setVisibility(View.VISIBLE);
            // Set an increased height to the AppBarLayout to make room for the
            // ConnectionLayout
            int heightInPx = (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.detail_backdrop_height_with_connection);
            appBar.getLayoutParams().height = heightInPx;
            setupConnectButton(connectionLayout);
        } else {
            Utilities.log(5, "dont' show connection layout ");
            connectionLayout.setVisibility(View.INVISIBLE);
        }
        //**end
        showConnectProgress(false);
        if(getActivity() != null) {
            // The menu depends on the connection state (disconnect and reject items), so it is
            // rebuilt as well.
            getActivity().invalidateOptionsMenu();
        }
    }

    private int getConnectionState() {

        if(connection != null) {
            Utilities.log(5, "Connection status is.. "+connection.getStatus());
            if(connection.getStatus() == 1) {
                if(connection.isInitiatedByMe()) {
                    return STATE_PENDING;
                } else {
                    return STATE_ACCEPT;
                }
            }

            if(connection.getStatus() == 5) {
                return connection.isUninstalled() ? STATE_INACTIVE : STATE_CONNECTED;
            }

            if(connection.getStatus() == 2) {
                return STATE_DISCONNECTED;
            }

            if(connection.getStatus() == 4) {
                return STATE_REJECTED;
            }

            Utilities.log(5, "Connection status is not pending.. "+connection.getStatus());
        } else {
            Utilities.log(5, "Connection not available...");
        }


        // Without a usable connection, a visible contact whose uuid was queued by
        // queueIncompatUuid shows as VERSION_PENDING and any other visible contact as CONNECT. A
        // contact that is not visible gets NONE, which the button treats as an invite.
        if(userData != null && userData.isVisible()) {

            if(userData.getKey() != null && QueuedConnRequestHelper.isIncompatUuid(ContactCache.getInstance().getNonRoloUuid(userData.getKey()))){
                return STATE_VERSION_PENDING;

            }

            return STATE_CONNECT;
        }

        return STATE_NONE;
    }

    /**
     * With no phone entries it opens the general invite screen. Otherwise it picks a receiver
     * number. If none can be picked, the user chooses one from a dialog; that choice is saved as
     * the primary number (request 158) and then invited.
     */
    private void inviteUser() {


        if(Utilities.isPushDataBlocked()) {
            Utilities.showPushDialog(getActivity());
            return;
        }

        if(contactDetails == null || contactDetails.getEntries() == null || contactDetails.getEntries().size() == 0) {

            Utilities.log(5, "We cann't invite to these users.......");

            openInviteScreen();

            return;
        }

        String receiverPhone = Utilities.getReceiverPhoneNumber(contactDetails.getEntries(), true);

        if(Utilities.isEmpty2(receiverPhone)) {
            //**No number could be picked, so ask the user to choose one..
            Utilities.showRecipientDialog(getActivity(), contactDetails.getEntries(),
                    new Listeners.BindListener() {
                        @Override
                        public void onBind(Section section) {

                            setPrimaryNumber(section);
                            inviteByNumber(section.getIdentifier());

                        }
                    },
                    false);
        } else {
            inviteByNumber(receiverPhone);
        }
        //**end
    }

    private void openInviteScreen() {

        if(getActivity() != null) {
            AnalyticsTracker.getInstance().trackEvent("conn_invite_rolo_from_ctc_view");
            Intent intent = new Intent(getActivity(), ActivityInviteToRolo.class);
            // The extra value 3 chooses which view ActivityInviteToRolo opens with.
            intent.putExtra("INTENT_VIEW_TYPE_TO_DISPLAY", 3);
            getActivity().startActivity(intent);

        } else {

            Utilities.log(5, "Activity not loaded in scree..");
        }
    }

    /**
     * Asks the contact to update the app through request 293. On a non-null result, case 293
     * queues the uuid, so the next getConnectionState returns VERSION_PENDING and the button shows
     * as pending. It stops without showing the spinner when no uuid is found.
     */
    private void sendUpgradeRequest() {

        String uuid = null;

        if(userData != null && userData.isVisible() && userData.getKey() != null) {
            uuid = ContactCache.getInstance().getNonRoloUuid(userData.getKey());
        }

        if(Utilities.isEmpty2(uuid)) {
            Utilities.log(5, "User doesn't map to the valid uuid..");
            return;
        }

        showConnectProgress(true);

        new BackgroundTask(getActivity(), requestCallback, uuid, 293)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int getPendingColor() {

        return Utilities.getColor2(R.color.conn_req_pending_color);
    }

    /**
     * Uses the activity theme when attached and falls back to the application theme otherwise, so
     * the colour can still be resolved after the fragment is detached.
     */
    private int  getSuccessColor() {

        if(getActivity() != null) {
            return ThemeColorResolver.getInstance().resolveColor("success_color", getActivity().getTheme());
        }

        return ThemeColorResolver.getInstance().resolveColor("success_color", ApplicationNekt.getAppContext().getTheme());
    }

    /**
     * Adds the uuid to QueuedConnRequestHelper, the same list getConnectionState checks through
     * isIncompatUuid.
     */
    private void queueIncompatUuid() {
        String uuid = ContactCache.getInstance().getNonRoloUuid(userData.getKey());
        if(!Utilities.isEmpty2(uuid)) {
            QueuedConnRequestHelper.addUUID(uuid);
            Utilities.log(5, "***Incompat version : UUID added to Queue for ctc id :"+userData.getKey());
        }
    }

    private boolean isDisconnectedByMe() {
        return connection != null && connection.isDisconnectedByMe();
    }

    /**
     * Returns connection.isRetried(). The label, the colour and the enable rules use it as
     * "rejected by the other side".
     */
    private boolean isRejectedByOther() {
        return connection != null && connection.isRetried();
    }

    /**
     * Returns connection.isInitiatedByMe(). For the REJECTED state this decides between a pending
     * look and a connect button.
     */
    private boolean isRejectedByMe(){
        return connection != null && connection.isInitiatedByMe();
    }

    /**
     * Used by refreshData for selected contacts. Request 142 returns a contact id, and case 142
     * either switches to that contact or closes the screen. The progress bar stays visible until
     * that result arrives.
     */
    private void fetchContactById() {

        new BackgroundTask(getActivity(), requestCallback, userData.getKey(), 142)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        progressBar.setVisibility(View.VISIBLE);

    }

    /**
     * Part of the chain started by a 257 result at setup level 109 or higher. Request 80 fills the
     * social feeds and then calls fetchContactFeed.
     */
    private void fetchContactDetails() {

        if(requestCallback == null) return;
        new BackgroundTask(getActivity(), requestCallback, userData.getKey(), 80)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Request 73 returns feeds keyed "social" and "phone". Its handler also clears the adapter's
     * syncing flag.
     */
    private void fetchContactFeed() {

        if(requestCallback == null) return;
        new BackgroundTask(getActivity(), requestCallback, userData.getKey(), 73)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sends request 67, which fills the adapter's potential matches. onError also triggers it for
     * this contact's key.
     */
    private void fetchSocialFeed() {

        if(requestCallback == null) return;
        new BackgroundTask(getActivity(), requestCallback, userData.getKey(), 67)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Starts from the theme accent colour, so a state missing from the switch keeps the accent.
     * Example: DISCONNECTED, not disconnected by me, isRejectedByOther true, gives the pending
     * colour; with isRejectedByOther false it gives the success colour.
     */
    private int getStatusColor(int state) {
        int color;

        if (getActivity() != null) {
            color = ThemeColorResolver.getInstance().resolveColor("colorAccent",getActivity().getTheme());
        } else {
            color = ThemeColorResolver.getInstance().resolveColor("colorAccent", ApplicationNekt.getAppContext().getTheme());
        }

        switch (state) {
            case STATE_PENDING:
            case STATE_VERSION_PENDING:
                color = getPendingColor();
                break;
            case STATE_CONNECTED:
            case STATE_CONNECT:
            case STATE_NONE:
                color =  getSuccessColor();
                break;
            case STATE_REJECTED:
                color = isRejectedByMe() ? getPendingColor():  getSuccessColor();
                break;
            case STATE_DISCONNECTED:
                color = isDisconnectedByMe() ? getSuccessColor() : isRejectedByOther() ? getPendingColor() : getSuccessColor() ;
                break;
            case STATE_ACCEPT:
                color = getSuccessColor();
                break;
            case STATE_INACTIVE:
                color = ThemeHelper.getPrimaryColor(false);
                break;
        }

        return color;
    }

    /**
     * View setup used when the connection feature is off. It does not look up connectionLayout,
     * connectProgress, appBar, profileImageContainer or profileImageSuperContainer, and does not
     * set the toolbar field, so those stay null. The offset listener is not registered either.
     */
    private void initViews(View rootView) {

        this.rootView = rootView;

        if(userData== null) {
            // If setUserData was not called, the arguments must carry the contact under
            // "userData".
            userData = (ContactItem) getArguments().getParcelable("userData");
        }
        rowPosition = (String) getArguments().getSerializable("rowPosition");
        contactCache = ContactStore.getInstance();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        profileTileLayout = (RelativeLayout) rootView.findViewById(R.id.profile_tile_layout);
        letterTile = (TextView) rootView.findViewById(R.id.profile_letter_tile);
        backgroundOverlay = rootView.findViewById(R.id.background_overlay);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
        toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        // Both callbacks send results to handleRequestResult. They differ only in the interface
        // that BackgroundTask and ReminderManager expect.
        cacheListener = new ResultCallback() {
            @Override
            public void onResult(Object results, int requestType) {
                handleRequestResult(results, requestType);
            }
        };

        requestCallback = new ValueCallback() {
            @Override
            public void onResult(Object results, int requestType) {
                handleRequestResult(results, requestType);
            }
        };

        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        if(getActivity() != null && ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.scrollableview);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(ApplicationNekt.getAppContext());
        recyclerView.setLayoutManager(llm);
        // The activity's content frame is passed to the adapter together with the activity and the
        // fragment.
        FrameLayout contentView = (FrameLayout) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        adapter = new ContactProfileAdapter(ApplicationNekt.getAppContext(),this,contentView,getActivity());
        adapter.setContact(userData);
        recyclerView.setAdapter(adapter);
        blurBackground = (ImageView) rootView.findViewById(R.id.profile_image_blur_bg);
        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content_full_layout);
    }

    /**
     * Records that the profile change was viewed and cancels the notification tagged with the
     * profile id and 115.
     */
    private void markProfileChangeSeen(ParsedProfileInfo info) {
        Utilities.log(5, "Contact Detail view : Profile Change: Marking as seen and clearing profile change Notification...");
        info.updateViewedTime(ApplicationNekt.getAppContext());
        //Let's clear Profile change notification here itself...
        NotificationBuilder.getInstance().cancelNotificationWithTag(info.getProfileId(), 115);
    }

    /**
     * Casts the result to Connection and keeps it only when isValid(). An invalid result leaves
     * the previous connection in place. The photo is reloaded because a connected profile may now
     * provide one through getConnectedPhotoUrl.
     */
    private void handleConnection(Object o) {
        if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            Connection conn = (Connection) o;
            if(conn.isValid()) {
               Utilities.log(5, "Valid connection...");
               connection = conn;
               loadProfileImage();
               refreshConnectionLayout();
            }
        }
    }

    private void handleSmsInvite(Object o, String phoneNumber) {
        Object []results = (Object[])o;
        // The first element of the result array is the invite result code. 0 means sent, and any
        // other code shows the message Utilities gives for that code.
        int resultCode = (int) results[0];

        if(resultCode != 0) {
            Utilities.showToast(ApplicationNekt.getAppContext(),Utilities.getInviteResultMessage(resultCode));
        } else {
            AnalyticsTracker.getInstance().trackEvent("conn_invite_rolo_via_sms_from_ctc_view");
            Utilities.showToast(ApplicationNekt.getAppContext(),ApplicationNekt.getAppContext().getString(R.string.sent_invite_via_free_sms));
            // The number is queued with QueuedConnRequestHelper after a successful send.
            QueuedConnRequestHelper.addPhoneNo(phoneNumber);
        }
    }

    /**
     * Needs connectionLayout and connectProgress, which only the feature-on setup assigns. It
     * switches both the overlay and the button's loading look.
     */
    private void showConnectProgress(boolean show) {

        RoloButton button = (RoloButton) connectionLayout.findViewById(R.id.connect_button);
        connectProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        button.setLoading(show);

        if(show) {
            // On Lollipop and later the overlay gets the button's elevation. Without it, the
            // elevated button would draw over the overlay even after bringToFront.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                float elevation = getContext().getResources().getDimension(R.dimen.rolo_button_elevation);
                connectProgress.setElevation(elevation);
            }
            connectProgress.bringToFront();
            ((View)connectProgress.getParent()).requestLayout();
        }
    }


    /**
     * At setup level 109 or higher the adapter list is refreshed first, and syncing is marked only
     * when the bundle has items. With contactDetails present it then sends request 72 with
     * [contact key, entries]; case 72 stores the recent feeds and refreshes the list.
     */
    private void refreshContactInfo(int version){

        if(requestCallback == null) return;

        if(version >= 109) {

            //Load(Set connectSent status and Sync Progress) UI only if it has numbers
            if(contactDetails!= null && contactDetails.getItems() != null && contactDetails.getItems().size() > 0) {

                adapter.setSyncing(true);
            }

            adapter.refreshItemList();
            adapter.notifyDataSetChanged();
        }

        if(contactDetails == null) return;

        ArrayList<Object> args = new ArrayList<>();
        args.add(userData.getKey());
        args.add(contactDetails.getEntries());
        new BackgroundTask(getActivity(), requestCallback, args, 72)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Computes the state once and stores it as the button tag. The click handler and
     * setConnectButtonText read that tag rather than recomputing, so they act on the state as of
     * this call until the layout is rebuilt.
     */
    private void setupConnectButton(View layout) {
        final RoloButton button = (RoloButton) layout.findViewById(R.id.connect_button);
        TextView statusText = (TextView) layout.findViewById(R.id.connection_status);

        int connectState = getConnectionState();
        button.setTag(connectState);

        //Disable functionality logic on the existing state.
        if (hasConnection() &&
                (connectState == STATE_PENDING ||
                connectState == STATE_CONNECTED ||
                (connectState == STATE_REJECTED && isRejectedByMe()) ||
                (connectState == STATE_DISCONNECTED && !isDisconnectedByMe() && isRejectedByOther())) || connectState == STATE_INACTIVE) {

            // Disabled when a connection exists and it is pending, connected, rejected by me, or
            // disconnected by the other side after isRejectedByOther. INACTIVE disables the button
            // even without those checks. Example: status 4 with isInitiatedByMe true gives
            // REJECTED and isRejectedByMe, so the button is disabled.
            button.setEnabled(false);
            button.setOnClickListener(null);

        } else {

            button.setEnabled(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConnectButtonClicked(button);
                }
            });
        }

        setConnectButtonText(button);
        setConnectionStatusText(statusText, connectState);
    }

    /**
     * Acts on the tag stored by setupConnectButton. NONE invites. CONNECT and ACCEPT send connect
     * or accept requests. PENDING, VERSION_PENDING and CONNECTED only log. REJECTED and
     * DISCONNECTED reconnect only when the checks below allow it.
     */
    private void onConnectButtonClicked(RoloButton button) {

        int connectState = (int) button.getTag();

        switch (connectState) {

            case STATE_NONE:
                inviteUser();
                break;
            case STATE_CONNECT:
                // A visible contact without the connection feature gets an update request (293)
                // instead of a connect request.
                if(userData != null && userData.getKey() != null && !hasConnectionFeature()) {
                    Utilities.log(5, "This user doesn't has Connection feature..");
                    sendUpgradeRequest();
                    break;
                }
                initiateConnection();
                break;
            case STATE_VERSION_PENDING:
                Utilities.log(5, "Conn:VersionIncompat queued UI : won't allow to action...");
                break;
            case STATE_PENDING:
                Utilities.log(5, "Conn:PendingReq UI : won't allow to action...");
                break;
            case STATE_ACCEPT:
                acceptConnection();
                break;
            case STATE_REJECTED:

                //If rejected by me, no need to do anything.
                if(isRejectedByMe()) {
                    Utilities.log(5, "Conn:Reject UI: won't allow to action");
                    break;
                }

                Utilities.log(5, "Rejected user tries to connect again.");
                initiateConnection();
                break;
            case STATE_DISCONNECTED:
                if(isDisconnectedByMe()) {
                    AnalyticsTracker.getInstance().trackEvent("conn_reconnect_by_disconn_user");

                    Utilities.log(5, "Disconneced user tries to connect again.");
                    initiateConnection();
                    break;
                }

                if(isRejectedByOther()) {
                    Utilities.log(5, "Conn:Disconnect UI: won't allow to action");
                    break;
                }

                //Disconnected by other and need to show as Pending.
                Utilities.log(5, "Already disconnected by other. Need to show UI as sent.");
                AnalyticsTracker.getInstance().trackEvent("conn_unable_connect_disconn_by_other");
                // No request is sent here. The connection is only marked with addToRetry and the
                // zone rebuilt, so the local object now drives the label and the button.
                if(connection != null) {

                    connection.addToRetry();
                }
                refreshConnectionLayout();

                break;
            case STATE_CONNECTED:
                Utilities.log(5, "Conn:Accepted UI : won't allow to action...");
                break;
        }
    }

    /**
     * Hides the spinner and shows a snackbar for codes 1, 2, 15 and 20. Codes 2 and 15 share one
     * message, and any other code shows nothing.
     */
    private void showConnectError(int error) {
        showConnectProgress(false);

        switch (error) {
            case 1:
                showSnackbar(ApplicationNekt.getAppContext().getString(R.string.internet_not_available));
                break;
            case 2:
                showSnackbar(ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                break;
            case 15:
                showSnackbar(ApplicationNekt.getAppContext().getString(R.string.service_not_available));
                break;
            case 20:
                showSnackbar(ApplicationNekt.getAppContext().getString(R.string.user_uninstalled_app));
                break;
        }
    }

    /**
     * Reloads the contact: a selected contact goes through fetchContactById (142), any other
     * through reloadContact (257). The header is then refreshed on the UI thread, and the
     * adapter's auth and connectivity flags are updated.
     */
    private void refreshData(View v) {
            if (userData != null && userData.isSelected()) {
                fetchContactById();
            }else{
                reloadContact();
            }
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshProfile();
                    }
                });
            }

            // At setup level 109 or higher, auth is required when the store has no source with
            // data for 1002; below that level it is never required.
            boolean require = AppPreferences.getSystemSetup() >= 109
                    ? !contactCache.hasSourceWithData(1002)
                    : false;
            adapter.setAuthRequired(require);
            boolean connected = Utilities.isConnectedForSync();
            adapter.setConnected(connected);

    }

    private void showSmsInviteDialog(final String phone){

        // The phone is queued and the event tracked in onHide. onShow does nothing.
        InviteSmsDialog dialog = new InviteSmsDialog(getActivity(), userData, phone, new Listeners.PanelListener() {
            @Override
            public void onShow() {

            }

            @Override
            public void onHide() {
                AnalyticsTracker.getInstance().trackEvent("conn_invite_rolo_via_sms_from_ctc_view");
                QueuedConnRequestHelper.addPhoneNo(phone);
            }
        });

        dialog.show();
    }

    /**
     * Premium users send the invite directly through request 317; others get the invite dialog.
     */
    private void inviteByNumber(String phone) {
        if(Utilities.isPremiumEnabled()) {
            sendSmsInvite(phone);
        } else {
            showSmsInviteDialog(phone);
        }
    }

    private void sendSmsInvite(final String phone) {

        Activity activity = getActivity();
        // Uses its own callback instead of requestCallback, so the 317 result goes to
        // handleSmsInvite with the phone number it was sent for.
        ValueCallback valueCallback = new ValueCallback() {
            @Override
            public void onResult(Object data,int requestCode) {
                handleSmsInvite(data, phone);
            }
        };

        new BackgroundTask(activity, valueCallback,new Object[]{phone,null}, 317)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showSnackbar(String text) {
        if(rootView == null) return;
        // The text goes through Html.fromHtml, so string resources may carry simple markup.
        // LENGTH_INDEFINITE keeps the snackbar up until its OK action dismisses it.
        final Snackbar snackbar = Snackbar.make(rootView, Html.fromHtml(text), Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Utilities.getColor2(R.color.snackbar_text_color));
        sbView.setBackgroundColor(Utilities.getColor2(R.color.snackbar_background));
        snackbar.setActionTextColor(Utilities.getColor2(R.color.snackbar_button_text_color));

        snackbar.setAction(this.getResources().getString(R.string.ok_button),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        snackbar.dismiss();
                    }
                });
        snackbar.show();

    }



    /**
     * True when the records are null, empty, or every record has getCount2 equal to 1003 or 1004.
     * Example: counts [1003, 1004] give true, [1003, 7] give false. When true, onCreateOptionsMenu
     * shows only the delete item.
     */
    private boolean hasOnlyUnsupportedNumbers() {
        if(contactRows==null) return true;
        for (NamedItem item : contactRows) {
            if(item.getCount2() != 1003 && item.getCount2() != 1004) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the connection id with index 4 as request 289. The index values used here and below
     * (4, 2, 5) are the same statuses getConnectionState maps to REJECTED, DISCONNECTED and
     * CONNECTED.
     */
    private void rejectConnection() {

        Utilities.log(5, "Reject button clicked from three dot....");

        if(connection == null || Utilities.isEmpty2(connection.getConnectionId())) {
            Utilities.log(5, "You can't reject the connection : connection obje or connection is NULL");
            return;
        }

        String connId = connection.getConnectionId();
        LabelEntry entry = new LabelEntry();
        entry.setLabel(connId);
        entry.setIndex(4);
        new BackgroundTask(getActivity(), requestCallback, entry, 289)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Request 288 with index 2. On success, case 288 clears the contact's photo URLs before
     * reloading.
     */
    private void disconnectConnection() {

        Utilities.log(5, "Disconnect button clicked from three dot....");

        if(connection == null || Utilities.isEmpty2(connection.getConnectionId())) {
            Utilities.log(5, "You can't disconnect the connection : connection obje or connection is NULL");
            return;
        }

        String connId = connection.getConnectionId();
        LabelEntry entry = new LabelEntry();
        entry.setLabel(connId);
        entry.setIndex(2);
        new BackgroundTask(getActivity(), requestCallback, entry, 288)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the spinner and sends request 287 with index 5. On success, case 287 cancels the
     * connection notification and reloads the contact.
     */
    private void acceptConnection() {

        Utilities.log(5, "Connection accept clicked....");

        if(connection == null || Utilities.isEmpty2(connection.getConnectionId())) {
            Utilities.log(5, "You can't accept the connection : connection obje or connection is NULL");
            return;
        }

        String connId = connection.getConnectionId();
        //Show progress
        showConnectProgress(true);
        LabelEntry entry = new LabelEntry();
        entry.setLabel(connId);
        entry.setIndex(5);
        new BackgroundTask(getActivity(), requestCallback, entry, 287)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The first time, an intro dialog is shown instead. Its OK button sets the preference and
     * calls this method again, which now goes past the check.
     */
    private void initiateConnection() {
        if(!AppPreferences.getBoolean3("KEY_PROFILE_CONNECTION_FEATURE_INTRO_DIALOGE")) {
            Utilities.log(5, "Showing connection intro dialog...");
           Utilities.showConnectionIntroDialog(getActivity(),new Listeners.ClickListener() {
               @Override
               public void onClick() {
                   Utilities.log(5, "Conn: Feature intro dialoge: Ok button clicked.");
                   AppPreferences.putBoolean("KEY_PROFILE_CONNECTION_FEATURE_INTRO_DIALOGE", true);
                   initiateConnection();
               }
           });
            return;
        }
        //Show progress
        showConnectProgress(true);
        if(userData == null || !userData.isVisible() || userData.getKey() == null) {
            Utilities.log(5, "You can't initate connection for non Rolo user.");
            return;
        }

        String uuid = ContactCache.getInstance().getNonRoloUuid(userData.getKey());

        if(Utilities.isEmpty2(uuid)) {
            Utilities.log(5, "You can't initiate connection without acceptor uUid");
            return;
        }

        // The request body is a ContactSummary2 whose names list holds just the other side's uuid.
        // Case 285 handles the result.
        ContactSummary2 summary = new ContactSummary2();
        ArrayList<String>names = new ArrayList<>();
        names.add(uuid);
        summary.setNames(names);
        new BackgroundTask(getActivity(), requestCallback, summary, 285)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void confirmBlock() {
        String desc = getString(R.string.confirm_block_message_contact);

        // Dialog type 82. Blocking is started from the dialog's onCancel callback with null, which
        // blocks every entry number; onAccept does nothing.
        MessageDialog dialog =
                new MessageDialog(getActivity(),
                        82,
                        getString(R.string.confirm_block_title, userData.getTitle()),
                        desc,
                        new DialogCallback() {
                            @Override
                            public void onAccept() {
                            }

                            @Override
                            public void onCancel() {
                                blockNumber(null);
                            }
                        });

        dialog.show();
    }

    private void confirmUnblock() {

        // Dialog type 83. As with blocking, unblocking all numbers is started from onCancel.
        MessageDialog dialog =
                new MessageDialog(getActivity(),
                        83,
                        getString(R.string.confirm_un_block_title, userData.getTitle()),
                        getString(R.string.confirm_un_block_message_contact),
                        new DialogCallback() {
                    @Override
                    public void onAccept() {

                    }

                    @Override
                    public void onCancel() {
                        unblockNumber(null);
                    }
                });

        dialog.show();
    }

    private void openAddContact() {
        Intent intent = new Intent(getActivity(), ActivityAddContact.class);
        // Opens the editor marked with origin 302 for this contact's key.
        intent.putExtra("origin_screen", 302);
        intent.putExtra("contactId",userData.getKey());
        startActivity(intent);
    }

    /**
     * Flips favouriteState and refreshes the menu before the reply. Example: state 0 becomes 1 and
     * request 251 is sent; if the reply is 0, case 251 sets it back to 0, refreshes the menu and
     * shows a failure toast.
     */
    private void toggleFavourite() {
        if(userData == null || getActivity() == null) return;
        if (favouriteState == 1) {
            favouriteState = 0;
        } else {
            favouriteState = 1;
        }
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        this.favouriteRequestPending = true;
        new BackgroundTask(getActivity(), requestCallback, userData, 251)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void shareContact() {
        Intent intent = new Intent(getActivity(), ActivitySendContactInfoV2.class);
        intent.putExtra("rologram_view_type", 3);
        intent.putExtra("rologram_initiated_from_ez_menu", false);
        // Passes both the contact and the loaded bundle; contactDetails may still be null if the
        // profile has not loaded.
        intent.putExtra("rologram_initiated_cache_data",userData);
        intent.putExtra("rologram_origin_contact_detail",contactDetails);
        getActivity().startActivity(intent);
    }

    /**
     * Picks the header photo. With the feature on it uses the contact's URL or else the connected
     * profile's photo, and only the main image is loaded; the blurred view is made visible but
     * given no image here. With the feature off, both images are loaded from the contact URL, and
     * without one the overlay turns transparent.
     */
    private void loadProfileImage() {

        String photoUrl = null;

        if( userData != null && !Utilities.isEmpty2(userData.getKey())) {
            photoUrl = Utilities.getPhotoUrl(userData);
        }

        if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            if(Utilities.isEmpty2(photoUrl) ) {
                //If connection is available and it has profile info, use it.
                photoUrl = getConnectedPhotoUrl();
                if(Utilities.isEmpty2(photoUrl)) {
                    Utilities.log(5, "Url not found in contact. But profile also doesn't have photo..");
                }
            }
            if(getActivity() != null) {
                backgroundOverlay.setBackgroundColor(ThemeColorResolver.getInstance().resolveColor("profile_picture_bg_color", getActivity().getTheme()));
            }
            if(!Utilities.isEmpty2(photoUrl)) {
                ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), profileImage, Utilities.getDimensionPixels(R.dimen.prof_detail_avatar_size), Utilities.getDimensionPixels(R.dimen.prof_detail_avatar_size));
                profileImage.setVisibility(View.VISIBLE);
                blurBackground.setVisibility(View.VISIBLE);
            } else {
                profileImage.setVisibility(View.GONE);
                // With no photo the blurred image is cleared and the action bar background
                // removed, so the tile background set in refreshProfile shows through.
                blurBackground.setImageDrawable(null);
                if(getActivity() != null && ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable((Drawable) null);
                }
            }
        } else {
            if (userData != null && !Utilities.isEmpty2(userData.getKey())) {
                photoUrl = Utilities.getPhotoUrl(userData);
            }

            if (!Utilities.isEmpty2(photoUrl)) {
                ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), profileImage, Utilities.getDimensionPixels(R.dimen.prof_detail_avatar_size), Utilities.getDimensionPixels(R.dimen.prof_detail_avatar_size));
                ImageUtils.loadProfileImage(photoUrl, ApplicationNekt.getAppContext(), blurBackground, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size), backgroundOverlay, true);
                profileImage.setVisibility(View.VISIBLE);
                blurBackground.setVisibility(View.VISIBLE);
            } else {
                profileImage.setVisibility(View.GONE);
                blurBackground.setImageDrawable(null);
                backgroundOverlay.setBackgroundColor(ApplicationNekt.getAppContext().getResources().getColor(R.color.transparent));

                if (getActivity() != null && ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                    ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setBackgroundDrawable((Drawable) null);
                }
            }
        }


    }

    private void applyToolbarTheme() {
        if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {

            // Takes the first id of icon sets 60 and 61 from the theme resources. It needs the
            // toolbar field, which only onViewCreated assigns.
            toolbar.setNavigationIcon(ThemeIconResources.getInstance().getIconIds(60)[0]);
            if(getActivity() != null) {
                toolbar.setTitleTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", getActivity().getTheme()));
            }
            toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), ThemeIconResources.getInstance().getIconIds(61)[0]));

        } else {

            toolbar.setNavigationIcon(R.drawable.actionbar_back);
            toolbar.setTitleTextColor(Utilities.getColor2(R.color.white));
            toolbar.setOverflowIcon(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.actionbar_option));
        }

    }

    /**
     * Returns null unless a connection exists, is connected, and the last profile result carries
     * info.
     */
    private String getConnectedPhotoUrl() {
        if(connection == null || !connection.isConnected()) {
            return null;
        }

        if(profileResult != null && profileResult.getInfo() != null) {
            Utilities.log(5, "It has connected profile info...");
            return profileResult.getInfo().getPhotoUrl();
        }

        return null;
    }

    /**
     * Prefers the ContactCache copy of the contact so edits made elsewhere are shown, then updates
     * the title, the tile, the header colour and the photo. It casts the activity and expects a
     * support action bar.
     */
    public void refreshProfile() {

        ContactItem contactItem = null;

        if( userData != null && !Utilities.isEmpty2(userData.getKey())) {
            contactItem = ContactCache.getInstance().getContactById(userData.getKey());
        }


        if(contactItem != null) {
            Utilities.log(5, "Usr data reload from contact cache...");
            userData = contactItem;
            adapter.setContact(userData);
        }

        ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(userData.getTitle());

        AvatarHelper.setProfileDetailAvatar(ApplicationNekt.getAppContext(), profileTileLayout, letterTile,userData.getTitle(),rowPosition);
        if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            blurBackground.setBackgroundColor(AvatarHelper.cardBackgroundColorForTheme(rowPosition, getContext().getTheme()));
        } else {
            blurBackground.setBackgroundColor(AvatarHelper.cardBackgroundColor(rowPosition, getContext().getTheme()));
        }
        loadProfileImage();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

            // The range is read lazily here because it can still be 0 when onViewCreated reads it.
            // While it stays 0 the percentage is 0.
            if (scrollRange == 0) {
                scrollRange = appBarLayout.getTotalScrollRange(); // initiate
            }
            int toolbarPercentage = 0;

            if (scrollRange > 0) {
                // Example: a range of 400 and an offset of -300 give 75 percent collapsed.
                toolbarPercentage = (Math.abs(verticalOffset) * 100) / scrollRange;
            }

        // Only when the contact has a photo or thumbnail URL: above 90 percent the toolbar
        // background is removed, and from 71 to 89 its alpha is set to the percentage on the 0 to
        // 255 scale, so it is nearly transparent.
        if (userData != null && (userData.getThumbUrl() != null || userData.getPhotoUrl()!= null)) {
            //Profile image shown: transparent toolbar
            if(toolbarPercentage > 90) {
                toolbar.setBackground(null);
            } else if (toolbarPercentage > 70 && toolbarPercentage < 90 && toolbar.getBackground() != null) {//10% left to change
                toolbar.getBackground().setAlpha(toolbarPercentage);
            }
        }

        //Case 1: the app bar was expanded and is being collapsed.
        if(appBarExpanded) {
            // Example from expanded: 75 percent marks the header collapsed and fades it to 0; 40
            // percent sets alpha 0.4 and keeps it expanded; 5 percent fades it back to 1.
            if (toolbarPercentage >= 70 && toolbarPercentage<=100) {
                appBarExpanded = false;
                profileImageSuperContainer.animate().alpha(0f).setDuration(300).start();
            } else if (toolbarPercentage >= 10 && toolbarPercentage <= 70) { //scroll up
                profileImageSuperContainer.animate().alpha(toolbarPercentage / 100f).setDuration(100).start();
            } else if (toolbarPercentage <= 10) {
                appBarExpanded = true;
                profileImageSuperContainer.animate().alpha(1f).setDuration(300).start();
            }

        }

        //Case 2: the app bar was collapsed and is being expanded.
        if(!appBarExpanded) {
            // Both blocks can run in one call. When the block above marks the header collapsed at
            // 75 percent, this block takes its last branch and repeats the fade to 0.
            if(toolbarPercentage <= 10) {
                appBarExpanded = true;
                profileImageSuperContainer.animate().alpha(1f).setDuration(300).start();
            } else if(toolbarPercentage >= 10 && toolbarPercentage <= 70) { //scroll up
                profileImageSuperContainer.animate().alpha(toolbarPercentage/100f).setDuration(100).start();
            } else if(toolbarPercentage >= 10 ) {
                appBarExpanded = false;
                profileImageSuperContainer.animate().alpha(0f).setDuration(300).start();
            }

        }

    }

    /**
     * Uses the same state rules as setConnectButtonText. For ACCEPT the text is formatted with the
     * contact's title and the method returns early, with the colour already applied.
     */
    public void setConnectionStatusText(TextView status, int state) {

        int res = R.string.connection_status_invite_rolo;

        switch (state) {

            case STATE_NONE:
                res = R.string.connection_status_invite_rolo;
                break;
            case STATE_CONNECT:
                res = R.string.connection_status_connect;
                break;
            case STATE_PENDING:
                res = R.string.connection_status_connection_pending;
                break;
            case STATE_CONNECTED:
                res = R.string.connection_status_connected;
                break;
            case STATE_REJECTED:
                res = isRejectedByMe() ? R.string.connection_status_connection_pending : R.string.connection_status_connect;
                break;
            case STATE_VERSION_PENDING:
                res = R.string.connection_status_connection_pending;
                break;
            case STATE_DISCONNECTED:
                res = isDisconnectedByMe() ? R.string.connection_status_connect :  isRejectedByOther() ?  R.string.connection_status_connection_pending : R.string.connection_status_connect;
                break;
            case STATE_ACCEPT:
                String title = userData.getTitle();
                status.setText(ApplicationNekt.getAppContext().getString(R.string.connection_status_accept, title));
                status.setTextColor(getStatusColor(state));
                return;
            case STATE_INACTIVE:
                res = R.string.connection_status_inactive;
                break;
        }
        status.setText(ApplicationNekt.getAppContext().getString(res));
        status.setTextColor(getStatusColor(state));
    }


    /**
     * Request 158. Cases 158 and 159 reload the contact; a result code of 1 is only logged.
     */
    public void setPrimaryNumber(Section section) {
        new BackgroundTask(ApplicationNekt.getAppContext(), requestCallback,
                section, 158).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Makes the number the contact's default: the other numbers of the list lose the mark, and the new default is saved. */
    public void setPrimaryNumberInList(ArrayList<Section> numbers, Section primary) {
        if (numbers != null) {
            for (Section number : numbers) {
                // The comparison is by reference, so only the same Section object keeps its mark.
                if (number != primary) {
                    number.setIndent(0);
                }
            }
        }
        setPrimaryNumber(primary);
    }

    /**
     * Reads the state tag stored by setupConnectButton, so it must run after that method. INACTIVE
     * also switches the text colour, and the background follows getStatusColor.
     */
    public void setConnectButtonText(RoloButton button) {

        int connectState = (int) button.getTag();
        int res = R.string.connection_button_invite_rolo;

        switch (connectState) {

            case STATE_NONE:
                res = R.string.connection_button_invite_rolo;
                break;
            case STATE_CONNECT:
                res = R.string.connection_button_connect;
                break;
            case STATE_PENDING:
                res = R.string.connection_button_request_pending;
                break;
            case STATE_ACCEPT:
                res = R.string.connection_button_accept;
                break;
            case STATE_CONNECTED:
                res = R.string.connection_button_connected;
                break;
            case STATE_REJECTED:

                res = isRejectedByMe() ? R.string.connection_button_request_pending : R.string.connection_button_connect;

                break;
            case STATE_VERSION_PENDING:
                res = R.string.connection_button_request_pending;
                break;
            case STATE_DISCONNECTED:
                res = isDisconnectedByMe() ? R.string.connection_button_connect :  isRejectedByOther() ?  R.string.connection_button_request_pending : R.string.connection_button_connect;
                break;
            case STATE_INACTIVE:
                res = R.string.connection_button_inactive;
                break;
        }

        button.setText(ApplicationNekt.getAppContext().getString(res));
        button.setButtonTextColorForConnectStatus(connectState == STATE_INACTIVE);
        button.setBackgroundForConnectionType(getStatusColor(connectState));
    }


    /**
     * Handles every result sent by this fragment's tasks and by ReminderManager. The request type
     * chooses the branch. Many branches start further requests, for example 257 leading to 67 and
     * 80, 80 leading to 73, and 97 leading to 96 and then 72.
     */
    public void handleRequestResult(Object results, int forAction) {
        // A request type of -1 resets actionInProgress and refreshes the list and connections.
        // Without an adapter, -1 matches no case below and nothing happens.
        if (forAction == -1 && adapter != null) {
            Utilities.log(5, "Invalid req type, null history" + forAction);
            adapter.actionInProgress = false;
            refreshConnections();
            adapter.refreshItemList();
            return;
        }

        switch (forAction) {
            case 257: {

                // The full profile. It fills the bundle, the records and the follow and favourite
                // flags, and hands the result's state to handleConnection. The menu and zone are
                // refreshed even when results is null.
                if (results != null) {
                    profileResult = (UserSession) results;
                    contactDetails = profileResult.getBundle();
                    contactRows = profileResult.getRecords();
                    adapter.setContactInfo(contactDetails);
                    adapter.setMergedContacts(contactRows);
                    adapter.refreshItemList();
                    adapter.notifyDataSetChanged();
                    isFollowed = contactDetails.isLocked();
                    favouriteState = contactDetails.getLevel();
                    isFollowPending = contactDetails.isDirty();

                    if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
                        //Handle connection here.. It reloads the contact.
                        if(profileResult.getState() != null) {
                            handleConnection(profileResult.getState());

                            //The user has opened the contact detail page, so mark the profile update as viewed.
                            if(profileResult.getInfo() != null && !profileResult.getInfo().isEnabled()) {
                                markProfileChangeSeen(profileResult.getInfo());
                            }
                        }
                    }
                }

                if(getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }

                refreshConnectionLayout();

                int version = AppPreferences.getSystemSetup();
                // While an adapter action is in progress only the contact info (72) is refreshed;
                // otherwise the follow-ups chain (97) starts.
                if(adapter.actionInProgress) {
                    refreshContactInfo(version);
                } else {
                    refreshConnections();
                }
                // Below setup level 109 the feed chain is not started.
                if(version < 109){
                    return;
                }

                fetchSocialFeed();
                fetchContactDetails();
                break;
            }
            case 158:
            case 159:
                if(results != null) {
                    Integer resCode = (Integer) results;
                    if(resCode == 1){
                        //Failed to set primary phone num
                        Utilities.log(5, "Set primary from recent call.... : Failed.");
                    }
                    reloadContact();
                }
                break;
            case 251:
                this.favouriteRequestPending = false;
                if(results != null) {
                    // The reply is the saved favourite level. A value different from the local one
                    // means the toggle did not hold, so the state is put back and a toast is
                    // shown.
                    Integer fav = (Integer) results;
                    if(favouriteState != fav) {
                        favouriteState = fav;
                        if(getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                        Utilities.log(5, "Failed to change Favourite option settings");
                        Utilities.showToast(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.failed_to_update_try_later));
                    }
                }
                break;
            case 65:
                if (results != null) {
                    // Replaces the merged records; the menu is rebuilt because
                    // hasOnlyUnsupportedNumbers depends on them.
                    contactRows = (ArrayList) results;
                    adapter.setMergedContacts(contactRows);
                    adapter.refreshItemList();
                    adapter.notifyDataSetChanged();

                    if(getActivity() != null) {
                        getActivity().invalidateOptionsMenu();
                    }
                }
                break;
            case 67:
                if (results != null) {
                    ArrayList connectionItems = (ArrayList) results;
                    adapter.setPotentialMatches(connectionItems);
                    adapter.refreshItemList();
                    adapter.notifyDataSetChanged();
                }
                break;
            case 72:
                if (results != null) {
                    ArrayList<com.velsalin.rolo.model.ListEntry> dbItems = (ArrayList) results;
                    adapter.setRecentFeeds(dbItems);
                    Utilities.log(5, "resultIntentsize " + dbItems.size());
                }
                // The list is refreshed even when results is null.
                adapter.refreshItemList();
                adapter.notifyDataSetChanged();
                break;
            case 73: {

                if(results != null) {
                    // The map must hold both "social" and "phone" lists; their sizes are logged
                    // directly.
                    HashMap<String, ArrayList<com.velsalin.rolo.model.ListEntry>> resultMap = (HashMap<String, ArrayList<com.velsalin.rolo.model.ListEntry>>) results;
                    ArrayList<com.velsalin.rolo.model.ListEntry> socialItems = resultMap.get("social");
                    ArrayList<com.velsalin.rolo.model.ListEntry> ctcItems = resultMap.get("phone");
                    adapter.setSocialFeeds(socialItems);
                    adapter.setRecentFeeds(ctcItems);
                    Utilities.log(5, "feed size social " + socialItems.size() + " phone " + ctcItems.size());
                    adapter.refreshItemList();
                    adapter.notifyDataSetChanged();
                }
                // Syncing is cleared even when results is null, ending the indicator set by
                // refreshContactInfo.
                adapter.setSyncing(false);

                break;
            }
            case 142:
                progressBar.setVisibility(View.INVISIBLE);
                if(results != null) {
                    String ctcId = (String) results;
                    // The same id coming back (case-insensitive) closes the activity. Otherwise
                    // the contact is swapped for the cached one with that id and reloaded; a
                    // missing cache entry just stops here.
                    if(ctcId.equalsIgnoreCase(userData.getKey())) {
                        Utilities.log(5, "Same ctcid returned, we assumed this because of slow phonebook update");
                        getActivity().finish();
                        return;
                    }
                    ContactItem item = ContactCache.getInstance().getContactById(ctcId);
                    if(item == null) {
                        Utilities.log(5, " Not able to get ctc for id "+ctcId);
                        return;
                    }
                    userData= item;
                    adapter.setContact(userData);
                    reloadContact();
                }
                break;
            case 80: {

                if(results != null) {
                    ArrayList<com.velsalin.rolo.model.ListEntry> socialItems = (ArrayList<com.velsalin.rolo.model.ListEntry>) results;
                    adapter.setSocialFeeds(socialItems);
                    adapter.refreshItemList();
                    adapter.notifyDataSetChanged();
                }
                // The contact feed is fetched whether or not social items came back, which
                // continues the chain.
                fetchContactFeed();
                break;
            }

            case 90:
            case 91:
            case 93:
            case 100:
            case 144:
                // These request types all call Utilities.startChromeSync and then refresh the
                // connections and the list.
                Utilities.startChromeSync();
                refreshConnections();
                adapter.refreshItemList();
                break;

            case 96: {
                if(results != null) {
                    adapter.setNotes((ArrayList) results);
                    // Notes (96) lead to refreshContactInfo and its 72 request, and follow-ups
                    // (97) lead to refreshSuggestions and its 96 request. Starting from
                    // refreshConnections the order is 97, 96, 72.
                    refreshContactInfo(AppPreferences.getSystemSetup());
                }
                break;
            }

            case 97: {
                if(results != null) {
                    adapter.setFollowUps((ArrayList) results);
                    refreshSuggestions();
                }
                break;
            }

            case 58: {
                // The result is unboxed to a boolean, so it must be a non-null Boolean.
                isFollowPending = (boolean) results;
                if(getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            }
            case 43:{
                // The overlay set by deleteContact is hidden first. On success the activity
                // returns RESULT_OK and finishes.
                hideSavingOverlay();
                if ((Boolean) results) {
                    Utilities.log(5, "Deleted successfully");
                    if(getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.deletecontactsuccess,Toast.LENGTH_SHORT).show();
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                } else {
                    Utilities.log(5, "Not able to delete contact");
                    if(getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.deletecontacterror, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            case 285: {
                if(results != null) {
                    Object []values = (Object[]) results;
                    int errorCode = (int) values[0];

                    // Code 0 reloads the connection through loadConnections (286). Codes 1 and 20
                    // are tracked before showConnectError picks the message.
                    if(errorCode == 0) {
                        Utilities.log(5, "Connection initiated successfully");
                        Toast.makeText(ApplicationNekt.getAppContext(), ApplicationNekt.getAppContext().getString(R.string.connection_initiated_successfully), Toast.LENGTH_SHORT).show();
                        AnalyticsTracker.getInstance().trackEvent("conn_init_from_ctc_view");
                        //Load from get connection, not from profile...
                        loadConnections();

                    } else {
                        if(errorCode == 1) {
                            AnalyticsTracker.getInstance().trackEvent("conn_unable_connect_no_internet");
                        } else if(errorCode == 20) {
                            AnalyticsTracker.getInstance().trackEvent("conn_invalid_accptor_from_ctc_view");
                        }
                        showConnectError(errorCode);

                    }
                }
                break;
            }
            case 286: {
                if (results != null) {
                    handleConnection(results);
                    // A connected (5) or disconnected (2) status triggers a full 257 reload. The
                    // check reads the field, which keeps the earlier connection when the new one
                    // was invalid.
                    if(connection != null && (connection.getStatus() == 5 || connection.getStatus() == 2)) {
                        reloadContact();
                    }
                }
                break;
            }
            case 287: {

                if(results != null) {
                    int result = (int) results;
                    if(result == 0) {
                        AnalyticsTracker.getInstance().trackEvent("conn_acc_from_ctc_view");
                        Utilities.log(5, "Connection accepted successfully");
                        if(connection != null) {
                            NotificationBuilder.getInstance().cancelConnectionNotification(connection.getConnectionId());
                        }
                        reloadContact();
                    } else {
                        showConnectError(result);
                    }
                }
                break;
            }
            case 288: {

                if(results != null) {
                    int result = (int) results;
                    if(result == 0) {
                        AnalyticsTracker.getInstance().trackEvent("conn_disconn_from_ctc_view");
                        Utilities.log(5, "Connection disconnected successfully");
                        if(connection != null) {
                            NotificationBuilder.getInstance().cancelAcceptNotification(connection.getConnectionId());
                        }
                        // The cached photo URLs are cleared before the reload, so the header no
                        // longer shows the photo that came with the connection.
                        userData.setPhotoUrl(null);
                        userData.setThumbUrl(null);
                        reloadContact();
                    } else {
                        showConnectError(result);
                    }

                }
                break;
            }
            case 289: {
                if(results != null) {
                    int result = (int) results;
                    if(result == 0) {
                        AnalyticsTracker.getInstance().trackEvent("conn_decline_from_ctc_view");
                        Utilities.log(5, "Connection Rejected successfully");
                        if(connection != null) {
                            NotificationBuilder.getInstance().cancelConnectionNotification(connection.getConnectionId());
                        }
                        //Load from get connection, not from profile...
                        loadConnections();
                    } else {
                        showConnectError(result);

                    }
                }
                break;
            }

            case 293: {

                if(results != null) {
                    Utilities.log(5, "Req to user for upgrading to latest version of Rolo: success");
                    queueIncompatUuid();
                    refreshConnectionLayout();
                }

                break;
            }

            case 835:{
                // Block (835) and unblock (836) results only refresh the menu, which swaps the two
                // items through BlockManager. They return instead of breaking, and the result must
                // be a non-null Boolean.
                if (((Boolean) results)) {
                    if(getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
                return;
            }
            case 836:{
                if ((Boolean) results) {
                    if(getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
                return;
            }
        }
    }

    @Override
    public void onError(String TypeName) {
        // Refetches the social feed when the reported name equals this contact's key, compared
        // case-insensitively.
        if (TypeName!=null && TypeName.equalsIgnoreCase(userData.getKey())) {
            fetchSocialFeed();
        }
    }

    public void sendFollowRequest(String key, boolean value) {
        Object [] data = {key, value};
        AnalyticsTracker.getInstance().trackEvent("follow_from_profile");
        // Sends request type 245 with the key and the new follow flag, on the application context.
        new BackgroundTask(ApplicationNekt.getAppContext(), requestCallback, data, 245)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The request body is a list [chosen section, all entries], sent as request 159. Its result
     * reloads the contact like 158.
     */
    public void sendSetPrimaryRequest(ArrayList<Section> entries, Section first) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(first);
        arrayList.add(entries);
        new BackgroundTask(getActivity(), requestCallback, arrayList,159).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The overlay lives in the activity layout, not in this fragment. Its click listener consumes
     * taps so nothing underneath reacts while saving.
     */
    public void showSavingOverlay() {
        savingContact = true;
        RelativeLayout progressOverlay =
                (RelativeLayout) getActivity().findViewById(R.id.save_contact_progress_overlay);
        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.save_contact_progressBar);
        progressOverlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //just to ignore touch events when progressbar is visible
                Utilities.log(1, "Ignore touch on progress overlay");
                return;
            }
        });
    }

    public void blockNumber(String number) {
        if (contactDetails == null || contactDetails.getEntries() == null) {
            return;
        }

        AnalyticsTracker.getInstance().trackEvent("block_add_number_from_ctc");
        //block all
        ArrayList<String> mList = new ArrayList<>();

        // A null number means every entry of the contact; otherwise only that number is sent with
        // request 835.
        if(number == null) {
            for (Section entry : contactDetails.getEntries()) {
                mList.add(entry.getIdentifier());
            }
        } else {
            mList.add(number);
        }

        new BackgroundTask(ApplicationNekt.getAppContext(), requestCallback, mList, 835)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The success toast shows right after the request is queued, before any result. It names
        // the contact when all numbers were blocked, or the number itself.
        Utilities.showToast(ApplicationNekt.getAppContext(), getString(R.string.number_block_success_message,number == null? userData.getTitle():number));
    }

    public void hideSavingOverlay() {
        if (getActivity() != null) {
            RelativeLayout progressOverlay =
                    (RelativeLayout) getActivity().findViewById(R.id.save_contact_progress_overlay);
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.save_contact_progressBar);
            progressOverlay.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
        savingContact = false;
    }

    public void unblockNumber(String number) {
        if (contactDetails == null || contactDetails.getEntries() == null) {
            return;
        }
        AnalyticsTracker.getInstance().trackEvent("block_rem_number_from_ctc");

        ArrayList<String> mList = new ArrayList<>();

        // Same as blockNumber, with request 836 and the unblock toast.
        if (number == null){
            for (Section entry : contactDetails.getEntries()) {
                mList.add(entry.getIdentifier());
            }
        }else{
            mList.add(number);
        }

        new BackgroundTask(ApplicationNekt.getAppContext(), requestCallback, mList, 836)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Utilities.showToast(ApplicationNekt.getAppContext(), getString(R.string.number_un_block_success_message,number == null ? userData.getTitle() : number));
    }

    @Override
    public void onStart2() {
        // Consumes the flag set for request 144 so the deferred reload runs once.
        if(needsRefresh) {

            Utilities.log(5, "============== delayed refresh set");
            needsRefresh = false;
            reloadData();
        } else {
            Utilities.log(5, "============== delayed refresh not set");
        }
    }
    @Override
    public void onStop2() {
    }
    @Override
    public void onComplete() {
    }

    public void deleteContact() {
        if(requestCallback == null) return;
        showSavingOverlay();
        // Request 43. The saving overlay blocks input until case 43 hides it.
        new BackgroundTask(getActivity(), requestCallback, userData.getKey(), 43)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void confirmDeleteContact() {

        // Dialog type 12. Deletion runs from the onCancel callback; onAccept does nothing.
        MessageDialog dialog =
                new MessageDialog(getActivity(),
                        12,
                        getString(R.string.delete_dialogue_head_for_contact),
                        getString(R.string.delete_confirm_message_for_contact),
                        new DialogCallback() {
                            @Override
                            public void onAccept() {
                            }

                            @Override
                            public void onCancel() {
                                deleteContact();
                            }

                        });

        dialog.show();

    }

    public void reloadContact() {
        if(requestCallback == null) return;
        // Request 257, the full profile load that feeds most of the screen.
        new BackgroundTask(getActivity(), requestCallback,userData.getKey(),257).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void refreshConnections() {
        adapter.refreshItemList();
        // Gives cacheListener to ReminderManager and asks for type 97 for this contact, so the
        // reply arrives as case 97.
        ResultCallback suggestionCallback = cacheListener;
        ReminderManager remMan = ReminderManager.getInstance();
        remMan.setCallback(suggestionCallback);
        remMan.createReminder(userData.getKey(), 1, 97);
    }

    public void refreshSuggestions() {
        adapter.refreshItemList();
        ResultCallback suggestionCallback = cacheListener;
        ReminderManager remMan = ReminderManager.getInstance();
        remMan.setCallback(suggestionCallback);
        // Same as refreshConnections but with type 96, handled as notes in case 96.
        remMan.createReminder(userData.getKey(), 1, 96);
    }

    public void reloadData() {
        refreshData(rootView);
    }

    public void toggleFollow() {
        // The request carries the new value, the opposite of isFollowed, and the flag is flipped
        // at once without waiting for a reply.
        if(isFollowed){
            sendFollowRequest(userData.getKey(),false);
            Utilities.log(5, "unfollow contact "+ userData.getKey());
        }else{
            sendFollowRequest(userData.getKey(), true);
            Utilities.log(5, "follow contact "+userData.getKey());
        }
        isFollowed = !isFollowed;
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utilities.log(5, "FragmentProfileDetailv3 req " + requestCode + " result " + resultCode);
        switch (requestCode){
            // Reloads right away and also sets needsRefresh. reloadData does not clear it, so the
            // next onStart2 reloads once more.
            case 144://from manual sync
                needsRefresh = true;
                reloadData();
                break;
            default:
                // Any other request code is ignored unless the result is RESULT_OK. Code 213 also
                // resets the adapter's actionInProgress before refreshing.
                if (resultCode!= Activity.RESULT_OK)
                    return;
                switch (requestCode){
                    case 7: {
                        refreshConnections();
                        break;
                    }
                    case 213: {
                        if (adapter!=null) {
                            adapter.actionInProgress = false;
                            refreshConnections();
                        }
                        break;
                    }
                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        int systemSetup = AppPreferences.getSystemSetup();
        boolean upgrade = AppPreferences.getBoolean3("KEY_UPGRADE_IN_PROGRESS");
        // The full menu is used only at setup level 109 or higher with no upgrade in progress;
        // otherwise the simpler menu is inflated.
        boolean isUpgradeOver = systemSetup >= 109 && !upgrade;
        if (isUpgradeOver) {
            boolean onlyUnsupportedNumbers = hasOnlyUnsupportedNumbers();

            if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
                inflater.inflate(R.menu.menu_fragment_profile_detailv4, menu);
            } else {
                inflater.inflate(R.menu.menu_fragment_profile_detailv3, menu);
            }

            MenuItem followItem = menu.findItem(R.id.action_profileDetail_follow);
            // The follow item is shown as "Unfollow" for followed contacts and as "Follow" when a
            // follow is pending; otherwise it is hidden.
            if(isFollowed){
                followItem.setTitle("Unfollow");
                followItem.setVisible(true);
                Utilities.log(1, "This is a followed contact");
            }else if(isFollowPending){
                followItem.setTitle("Follow");
                followItem.setVisible(true);
                Utilities.log(1, "This follow is not followed");
            }else{
                followItem.setVisible(false);
            }

            if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {

                int state = getConnectionState();
                MenuItem disconnect = menu.findItem(R.id.action_profDet_disconnect);
                MenuItem reject = menu.findItem(R.id.action_profDet_reject);

                // Disconnect is offered only when connected and reject only for an incoming
                // request (ACCEPT); every other state hides both.
                if(state == STATE_CONNECTED) {
                    disconnect.setVisible(true);
                    reject.setVisible(false);
                } else if(state == STATE_ACCEPT){
                    disconnect.setVisible(false);
                    reject.setVisible(true);
                } else {
                    disconnect.setVisible(false);
                    reject.setVisible(false);
                }
            }

            MenuItem favItem = menu.findItem(R.id.action_favourite);
            if (onlyUnsupportedNumbers) {
                // When every number is unsupported, all items but delete are hidden, including
                // block and unblock until they are set again below.
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getItemId() == R.id.action_profDet_delete) {
                        item.setVisible(true);
                    } else {
                        item.setVisible(false);
                    }
                }
            } else {
                MenuItem editContactOption = menu.findItem(R.id.action_profDet_edit_contact);
                editContactOption.setIcon(ThemeIconResources.getInstance().getIconIds(64)[0]);
                favItem.setVisible(true);
                // Icon sets 62 and 63 give the filled and empty favourite icons for favouriteState
                // 1 and for any other value.
                if (favouriteState == 1) {
                    favItem.setIcon(ThemeIconResources.getInstance().getIconIds(62)[0]);
                } else {
                    favItem.setIcon(ThemeIconResources.getInstance().getIconIds(63)[0]);
                }
            }
        }else{
            inflater.inflate(R.menu.menu_before_automerge_profile, menu);
            MenuItem favItem = menu.findItem(R.id.action_favourite);
            if (favouriteState == 1) {
                favItem.setIcon(R.drawable.star_fill);
            } else {
                favItem.setIcon(R.drawable.star_border);
            }
        }

        MenuItem blockAction = menu.findItem(R.id.menu_block);
        MenuItem unBlockAction = menu.findItem(R.id.menu_unblock);

        // Both menus must contain the block and unblock items. Which one shows depends on
        // BlockManager finding a blocked number among the entries, and without entries both are
        // hidden.
        if (contactDetails != null && contactDetails.getEntries() != null && !contactDetails.getEntries().isEmpty()) {
            boolean isBlocked = BlockManager.getInstance().containsBlockedNumber(contactDetails.getEntries());

            if (isBlocked) {
                blockAction.setVisible(false);
                unBlockAction.setVisible(true);
            } else {
                blockAction.setVisible(true);
                unBlockAction.setVisible(false);
            }
        } else {
            blockAction.setVisible(false);
            unBlockAction.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setHasOptionsMenu(true);

        // Restores the bundle and contact saved by onSaveInstanceState, before any 257 reload.
        if(savedInstanceState != null) {
            contactDetails = (ProfileBundle) savedInstanceState.getSerializable("CONTACT_DETAILS");
            userData = (ContactItem) savedInstanceState.getParcelable("MODIFIED_USER_DATA");
        }
        if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {

            // The feature-on layout contains the connection zone and app bar that onViewCreated
            // looks up; the other layout is used with initViews.
            return inflater.inflate(R.layout.profile_details_fragment_layout_v4, null);
        }

        return inflater.inflate(R.layout.profile_details_fragment_layout_v3, null);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Later fetch, reload and delete calls see null and send nothing.
        requestCallback = null;
        cacheListener=null;
        ReminderManager.getInstance().setCallback(null);
        CallStateManager.getInstance().clearCallListener();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_profDet_edit_contact:
                openAddContact();
                return true;
            case R.id.action_profileDetail_follow:
                toggleFollow();
                return true;
            case R.id.action_profDet_share_contact:
                // When the permission is not yet granted, the request is made and sharing waits
                // for onRequestPermissionsResult with code 118.
                if (!PermissionManager.getInstance().requestPermissions(this, 118)) {
                    return true;
                }
                shareContact();
                return true;
            case R.id.action_profDet_delete:
                confirmDeleteContact();
                return true;

            case R.id.action_favourite:
                // Taps are ignored while a favourite request is still running.
                if (!favouriteRequestPending) {
                    toggleFavourite();
                }
                return true;

            case R.id.menu_block:
                confirmBlock();
                return true;
            case R.id.menu_unblock:
                confirmUnblock();
                return true;
            case android.R.id.home: {
                // up navigation
                getActivity().finish();
                return true;
            }
            case R.id.action_profDet_disconnect: {
               disconnectConnection();
                return true;
            }
            case R.id.action_profDet_reject: {
                rejectConnection();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any adapter action flag and removes the listeners that onResume added, so no call
        // state callbacks arrive while paused.
        adapter.actionInProgress = false;
        ContactCache.getInstance().removeListener(this);
        CallStateManager.getInstance().clearCallListener();
        CallStateManager.getInstance().clearCancelListener();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        AnalyticsTracker.getInstance().logPermissionResult(requestCode, getActivity());

        switch (requestCode) {
            case 115:
            case 116: {
                // Codes 115 and 116 both open SIM selection for the adapter's last dialled number
                // once granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Utilities.showSimSelectionForCall(getActivity(), adapter.lastDialedNumber, (FileOperationListener) null);
                }
                break;
            }

            case 117: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    adapter.callPrimaryNumber();
                }
                break;
            }

            case 118: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareContact();
                }
                break;
            }

            case 128:
            case 129: {
                // With the permissions for 128 or 129 granted, the contact info is refreshed.
                // Otherwise the adapter is redrawn only when no rationale should be shown.
                if (PermissionManager.getInstance().hasPermissionsFor(requestCode)) {
                    int version = AppPreferences.getSystemSetup();
                    refreshContactInfo(version);
                    return;
                }
                if (!PermissionManager.getInstance().shouldShowRationaleFor(getActivity(), requestCode)) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.actionInProgress = false;
        // Listens again for ContactCache and call state events. The submit callback refreshes the
        // contact info.
        ContactCache.getInstance().addListener(this);
        CallStateManager.getInstance().setCallListener(new Listeners.SubmitListener() {
            @Override
            public void onSubmitted(String ctcId, int status) {

            }

            @Override
            public void onSubmit() {
                Utilities.log(5, "Sent sms status changed ");
                int version = AppPreferences.getSystemSetup();
                refreshContactInfo(version);
            }
        });

        if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {

            // With the feature on, a clear event reloads the connection through loadConnections.
            CallStateManager.getInstance().setCancelListener(new Listeners.ClearListener() {
                @Override
                public void onClear() {
                    loadConnections();
                }
            });
        }

        // Every resume reloads the contact and the header.
        reloadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The keys match the ones onCreateView reads back.
        outState.putParcelable("MODIFIED_USER_DATA", userData);
        outState.putSerializable("CONTACT_DETAILS", contactDetails);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop.
        ReminderManager.getInstance().addListener(syncListener);
    }

    @Override
    public void onStop() {
        // The coach mark view is detached before the fragment stops.
        if(coachMark != null) {
            coachMark.detachView();
        }
        ReminderManager.getInstance().removeListener(syncListener);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // With the feature on, this builds the whole view, including the app bar, the connection
        // zone and the themed toolbar; otherwise it hands off to initViews. Views, adapter and
        // callbacks must all exist before onResume runs reloadData.
        super.onCreate(savedInstanceState);
        if(RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {

            this.rootView = view;

            if (userData == null) {
                userData = (ContactItem) getArguments().getParcelable("userData");
            }

            rowPosition = (String) getArguments().getSerializable("rowPosition");
            contactCache = ContactStore.getInstance();
            profileImageContainer = (ContactImageView) view.findViewById(R.id.profile_image_container);
            profileImageSuperContainer = (RelativeLayout) view.findViewById(R.id.profile_image_container_super);
            // Also stores the toolbar in the field, which applyToolbarTheme and onOffsetChanged
            // use.
            Toolbar toolbar = this.toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            profileTileLayout = (RelativeLayout) view.findViewById(R.id.profile_tile_layout);
            letterTile = (TextView) view.findViewById(R.id.profile_letter_tile);
            backgroundOverlay = view.findViewById(R.id.background_overlay);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            appBar = (AppBarLayout) view.findViewById(R.id.appbar);
            appBar.addOnOffsetChangedListener(this);
            scrollRange = appBar.getTotalScrollRange();//initiate

            applyToolbarTheme();

            cacheListener = new ResultCallback() {
                @Override
                public void onResult(Object results, int requestType) {
                    handleRequestResult(results, requestType);
                }
            };

            requestCallback = new ValueCallback() {
                @Override
                public void onResult(Object results, int requestType) {
                    handleRequestResult(results, requestType);
                }
            };

            ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            if(getActivity() != null && ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
                ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            recyclerView = (RecyclerView) view.findViewById(R.id.scrollableview);
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager llm = new LinearLayoutManager(ApplicationNekt.getAppContext());
            recyclerView.setLayoutManager(llm);
            FrameLayout contentView = (FrameLayout) getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
            adapter = new ContactProfileAdapter(ApplicationNekt.getAppContext(),this,contentView,getActivity());
            adapter.setContact(userData);
            recyclerView.setAdapter(adapter);
            blurBackground = (ImageView) view.findViewById(R.id.profile_image_blur_bg);
            profileImage = (ImageView) view.findViewById(R.id.profile_image);
            contentLayout = (RelativeLayout) view.findViewById(R.id.content_full_layout);
            //**Init Connection View...
            connectionLayout = (LinearLayout) view.findViewById(R.id.connection_layout);
            connectProgress = (FrameLayout) view.findViewById(R.id.connect_progressBar);


            // The zone is built from whatever state exists now, and the spinner is shown until a
            // later refreshConnectionLayout (for example from the 257 result) hides it.
            refreshConnectionLayout();
            showConnectProgress(true);

        } else {
            initViews(view);
        }

    }


}
