/*
 * Builds a contact's profile screen as a RecyclerView adapter in which each adapter position is a
 * whole card section, such as contact details, follow-ups, notes, duplicate suggestions, recent
 * calls and messages, social posts, merged contacts and find-and-merge. Each bind inflates that
 * card's rows into its container from scratch. The owning fragment passes data in through the
 * setters, then calls refreshItemList to rebuild the position-to-section map that getItemCount and
 * getItemViewType read. See-more toggles flip a per-section flag and rebind one position. Merge,
 * unmerge, reject and lookup jobs run as BackgroundTask instances whose results all come back
 * through one callback into onTaskResult.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.analytics.AnalyticsTracker;
import com.velsalin.rolo.blocking.BlockManager;
import com.velsalin.rolo.calllog.CallType;
import com.velsalin.rolo.calllog.Constants2;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.remoteconfig.RemoteConfigManager;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileManager;
import com.velsalin.rolo.model.Attribute;
import com.velsalin.rolo.model.Category;
import com.velsalin.rolo.model.Contact;
import com.velsalin.rolo.model.ContactDetail;
import com.velsalin.rolo.model.ContactEntry;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ContactRecord;
import com.velsalin.rolo.model.ConversationInfo;
import com.velsalin.rolo.model.Identifier;
import com.velsalin.rolo.model.IpMessage;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.model.MessageRecord;
import com.velsalin.rolo.model.ProfileBundle;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.Publication;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.model.email.SyncRecord;
import com.velsalin.rolo.contact.Profile;
import com.velsalin.rolo.model.entity.NamedItem;
import com.velsalin.rolo.detail.Address;
import com.velsalin.rolo.permission.PermissionManager;
import com.velsalin.rolo.reminder.ReminderManager;
import com.velsalin.rolo.tasks.BackgroundTask;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.ThemeSelection;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.themes.dialogs.MenuDialog;
import com.velsalin.rolo.themes.dialogs.MessageDialog;
import com.velsalin.rolo.themes.dialogs.listeners.DialogCallback;
import com.velsalin.rolo.themes.dialogs.listeners.OptionSelectListener;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityAccountsAuth;
import com.velsalin.rolo.ui.activities.ActivityMessageThread;
import com.velsalin.rolo.ui.activities.ActivityViewHistory;
import com.velsalin.rolo.ui.activities.ActivityViewNotesHistory;
import com.velsalin.rolo.ui.activities.FindAndMergeActivity;
import com.velsalin.rolo.ui.dialogs.DialogHelper;
import com.velsalin.rolo.ui.dialogs.DialogHelper2;
import com.velsalin.rolo.ui.fragments.ProfileDetailFragment;
import com.velsalin.rolo.ui.holders.AddressLinkHolder;
import com.velsalin.rolo.ui.holders.BaseFeedViewHolder;
import com.velsalin.rolo.ui.holders.CallLogHolder;
import com.velsalin.rolo.ui.holders.EmailViewHolder;
import com.velsalin.rolo.ui.holders.FeedHolder;
import com.velsalin.rolo.ui.holders.FeedItemViewHolder;
import com.velsalin.rolo.ui.holders.HeaderViewHolder;
import com.velsalin.rolo.ui.holders.ImportMessageViewHolder;
import com.velsalin.rolo.ui.holders.LabelAddressViewHolder;
import com.velsalin.rolo.ui.holders.MailingAddressViewHolder;
import com.velsalin.rolo.ui.holders.MergeRejectViewHolder;
import com.velsalin.rolo.ui.holders.MessageViewHolder;
import com.velsalin.rolo.ui.holders.PhoneNumberHolder;
import com.velsalin.rolo.ui.holders.PostalAddressViewHolder;
import com.velsalin.rolo.ui.holders.ProfileHeaderHolder;
import com.velsalin.rolo.ui.holders.SectionHeaderHolder;
import com.velsalin.rolo.ui.holders.SmsHolder;
import com.velsalin.rolo.ui.holders.WebsiteViewHolder;
import com.velsalin.rolo.ui.holders.WhatsappHolder;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;
import com.velsalin.rolo.animation.RevealView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Extends SwipeRevealAdapter, which supplies resetSwipe, closeItemById and the swipeState binder
 * used by the note rows, since none of them is declared here. Most actions are handed to the
 * hosting ProfileDetailFragment. It starts the activities, supplies rowPosition, needsRefresh and
 * cacheListener, and carries out blocking and primary-number changes.
 */
public class ContactProfileAdapter extends SwipeRevealAdapter {
    /**
     * View type codes for the sections. refreshItemList stores them as the values of viewTypes,
     * and onCreateViewHolder maps them to three card layouts plus the import-progress row. The
     * codes must stay distinct because both switches branch on them.
     */
    final int typeHeader = 200;
    final int typeContactInfo = 201;
    final int typeRecentActivity = 202;
    final int typeSocialFeed = 203;
    final int typeMergedContacts = 204;
    final int typePotentialMatches = 205;
    final int typeFindAndMerge = 206;
    final int typeFollowUps = 207;
    final int typeNotes = 208;
    final int typeImportProgress = 209;

    private DialogHelper2 dialogHelper;

    ContactCache contactRepository;
    ProfileBundle contactInfo;
    ContactItem contact;
    ProfileDetailFragment fragment;

    private FrameLayout containerLayout;
    private Context appContext;
    /**
     * Serves two purposes in the contact-info card. It is the number of detail groups whose first
     * row is drawn while the card is collapsed. It is also the total entry count above which the
     * card offers "see all". Being static, it is shared by every adapter instance.
     */
    private static int maxVisibleItems = 3;

    ArrayList<NamedItem> mergedContacts;
    ArrayList<ContactItem> potentialMatches;
    private ArrayList<ListEntry> socialFeeds;
    ArrayList<ListEntry> recentFeeds;
    /**
     * Both lists stay null until setNotes and setFollowUps run. The bind methods treat null as
     * zero rows. The quick-action listeners index the lists directly, and those listeners are only
     * attached to rows built from a non-null list.
     */
    ArrayList<ConversationInfo> notes = null;
    ArrayList<ConversationInfo> followUps = null;

    /**
     * Expanded state for each section. A section's see-more button flips its flag and the next
     * bind reads it. The flags live on the adapter rather than on holders, so they survive holder
     * reuse and stay set until toggled again.
     */
    boolean showAllContactInfo = false;
    boolean authRequired = false;
    /**
     * Feed status flags set by the fragment. connected and authRequired decide whether the
     * recent-activity card starts with a status card. syncing, together with those two, decides
     * whether that card's refresh button is visible.
     */
    boolean connected = false;
    boolean syncing = false;
    /**
     * Set to true by setContactInfo when the bundle has email items, and never set back to false
     * in this class. It is one half of the test for showing the sign-in status card.
     */
    boolean hasEmailAddresses = false;
    boolean showAllRecent = false;
    boolean showAllSocial = false;
    boolean showAllMerged = false;
    boolean showAllPotentialMatches = false;
    boolean showAllNotes = false;
    boolean showAllFollowUps = false;
    /**
     * Chosen by setContactInfo through Utilities.getPrimaryNumber. It is only read when opening
     * the notes-history screen, which receives it as the selectedPhoneNumber extra.
     */
    private String selectedPhoneNumber = "0";
    public int lastClickedPosition = -1;
    private int pendingPosition = -1;
    private Activity hostActivity;
    private ValueCallback asyncCallback;
    /**
     * Written on every tap of a phone row or call-log row, before the permission check. It
     * therefore holds the last number the user tried to call even when the tap stops at the
     * permission request. It is public, so code outside this class can read it.
     */
    public String lastDialedNumber;

    private ImageView placeholderImage = null;
    private ImageView avatarImage = null;
    private RevealView avatarHolder = null;
    private RelativeLayout headerLayout = null;
    private FrameLayout cardContainer = null;
    private RelativeLayout.LayoutParams cardLayoutParams = null;
    private ConversationInfo activeNote = null;
    public boolean pendingAction = false;
    public boolean refreshing = false;
    /**
     * Guard shared by the add buttons, note-row taps and quick actions. Opening a note screen or a
     * reminder dialog sets it to true, and each of those entry points returns early while it stays
     * true. Nothing in this class sets it back to false, so the owner must clear it before those
     * actions can run again.
     */
    public boolean actionInProgress = false;
    int avatarSize = 0;

    /**
     * Icons for the see-more rows: index 0 is drawn while a section is collapsed and index 1 while
     * it is expanded.
     */
    private int[] expandIcons = ThemeIconResources.getInstance().getIconIds(22);

    // Number of sections and the view type shown at each position
    int itemCount = 0;
    /**
     * Maps adapter position to section view type. refreshItemList appends keys 0, 1, 2 and so on
     * in ascending order, so each key equals its index and itemCount equals the map's size.
     */
    SparseArray<Integer> viewTypes = new SparseArray<>();

    private EmptyPresenter noOpListener;

    private View.OnClickListener notesQuickActionListener;
    private View.OnClickListener followUpQuickActionListener;

    public ContactProfileAdapter(Context appContext, ProfileDetailFragment context, FrameLayout containerLayout, Activity activityContext) {
        hostActivity = activityContext;
        this.containerLayout = containerLayout;
        this.appContext = appContext;

        // One callback shared by every BackgroundTask started here. It forwards the result and the
        // task's tag (40, 41, 42 or 136) to onTaskResult, whose switch handles only 41 and 136.
        asyncCallback = new ValueCallback() {
            @Override
            public void onResult(Object data, int tag) {
                onTaskResult(data, tag);
            }
        };
        fragment = context;
        avatarSize = ApplicationNekt.getAppContext().getResources().getDimensionPixelSize(R.dimen.avatar_with_text_avatar_size);
        contactRepository = ContactCache.getInstance();

        this.noOpListener = new EmptyPresenter() {

        };

        // Notes quick action listener
        notesQuickActionListener = new View.OnClickListener() {

            // Shared by the four swipe actions on every note row. Each button carries its row
            // index as an Integer tag, set in createNoteView, and the button's view id picks the
            // action.
            @Override
            public void onClick(View v) {
                // Any revealed row is closed first, whichever action follows, even when the bounds
                // check below drops the tap.
                resetSwipe(false);
                int position = (int) v.getTag();
                int id = v.getId();
                // The index was captured when the row was built. If notes has since been replaced
                // by a shorter list, the tap is dropped instead of indexing past the end. With
                // three notes, any tag of 3 or more returns here.
                if (position >= notes.size())
                    return;
                ConversationInfo note = notes.get(position);
                if (note != null) {
                    String action = null;
                    // Button 4 calls, button 3 opens the editor ("reminder"), button 2 deletes and
                    // button 1 archives. handleQuickAction does the work, including its own
                    // actionInProgress check.
                    if (id == R.id.quick_action_4) {
                        action = "call";
                    } else if (id == R.id.quick_action_3) {
                        action = "reminder";
                    } else if (id == R.id.quick_action_2) {
                        action = "delete";
                    } else if (id == R.id.quick_action_1) {
                        action = "archive";
                    }
                    handleQuickAction(note, action);
                }
            }
        };

        // Follow-up quick action listener
        followUpQuickActionListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetSwipe(false);
                int position = (int) v.getTag();
                int id = v.getId();
                // Same bounds rule as for notes, checked against followUps, because the tag
                // indexes that list.
                if (position >= followUps.size())
                    return;
                ConversationInfo followUp = followUps.get(position);
                if (followUp != null) {
                    String action = null;
                    if (id == R.id.quick_action_4) {
                        action = "call";
                    } else if (id == R.id.quick_action_3) {
                        // Follow-ups label the third action "snooze" instead of "reminder".
                        // handleQuickAction treats both the same way, opening either the note
                        // screen or the reminder dialog.
                        action = "snooze";
                    } else if (id == R.id.quick_action_2) {
                        action = "delete";
                    } else if (id == R.id.quick_action_1) {
                        action = "archive";
                    }
                    handleQuickAction(followUp, action);
                }
            }
        };

        dialogHelper = new DialogHelper2();
    }

    /**
     * Direction icons shared by the call, SMS and email rows in createFeedView. For calls, index 0
     * is incoming, 1 is outgoing and 2 is missed.
     */
    private final int[] callTypeIcons = ThemeIconResources.getInstance().getIconIds(38);
    /**
     * Icon sets passed to MessageViewHolder: createNoteView gives reminderIcons to follow-up rows
     * and noteIcons to note rows.
     */
    private int[] noteIcons = ThemeIconResources.getInstance().getIconIds(54);
    private int[] reminderIcons = ThemeIconResources.getInstance().getIconIds(55);

    @Override
    public int getItemCount() {
        // Counts sections placed by the last refreshItemList call, not individual notes or feed
        // entries. It stays 0 until that method has run.
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // valueAt takes an index, not a key. That gives the right type only because viewTypes
        // holds keys 0 to itemCount - 1 in order, so index and position coincide.
        int itemViewType = viewTypes.valueAt(position);
        return itemViewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        // Each section rebuilds all of its rows on every bind. The holder class cast in each
        // branch must match the holder onCreateViewHolder built for that type.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case typeHeader:
                bindHeader((ProfileHeaderHolder) genericHolder);
                break;
            case typeContactInfo:
                bindContactInfo((SectionHeaderHolder) genericHolder, position);
                break;
            case typeRecentActivity:
                bindRecentActivity((SectionHeaderHolder) genericHolder, position);
                break;
            case typeSocialFeed:
                bindSocialFeed((SectionHeaderHolder) genericHolder, position);
                break;
            case typeMergedContacts:
                bindMergedContacts((SectionHeaderHolder) genericHolder, position);
                break;
            case typePotentialMatches:
                bindPotentialMatches((SectionHeaderHolder) genericHolder, position);
                break;
            case typeFindAndMerge:
                bindFindAndMerge((SectionHeaderHolder) genericHolder, position);
                break;
            case typeFollowUps:
                bindFollowUps((HeaderViewHolder) genericHolder, position, viewType);
                break;
            case typeNotes:
                bindNotes((HeaderViewHolder) genericHolder, position, viewType);
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for a type with no case below. refreshItemList only places types that have
        // a case.
        RecyclerView.ViewHolder theViewHolder = null;
        View contentV = null;

        switch (viewType) {
            case typeHeader:
                // Inflating with a null root drops the layout's own root LayoutParams, so
                // RecyclerView gives these cards its default params.
                contentV = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_details_header_layout, null);
                theViewHolder = new ProfileHeaderHolder(contentV);
                break;
            case typeContactInfo:
            case typeRecentActivity:
            case typeSocialFeed:
            case typeMergedContacts:
            case typePotentialMatches:
            case typeFindAndMerge:
                // All six card-style sections share one layout and one holder. Each bind method
                // shows, hides and fills the header, container, see-more row and refresh button
                // itself.
                contentV = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_card_container, null);
                theViewHolder = new SectionHeaderHolder(contentV);
                break;
            case typeFollowUps:
            case typeNotes:
                contentV = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_notes_container, null);
                theViewHolder = new HeaderViewHolder(contentV);
                break;
            case typeImportProgress:
                contentV = LayoutInflater.from(parent.getContext()).inflate(R.layout.import_inprogress_state_row, null);
                theViewHolder = new ImportMessageViewHolder(contentV);
                break;

        }
        return theViewHolder;
    }

    /**
     * Builds the card that asks for one missing permission. The button starts as "allow" when the
     * system would still show a rationale, and as the settings label otherwise. A tap re-checks
     * the rationale and then does one of three things: requests the permission through the
     * fragment, relabels the button to settings once the rationale no longer applies, or opens the
     * app's system settings when the label already says so.
     */
    private View createPermissionCard(final int permissionCode, Context context) {
        View itemView = View.inflate(context, R.layout.check_permission_card, null);
        int imageResourceId = 0;
        String contentText = null;
        String buttonText = null;

        // Only the two codes used by bindRecentActivity get artwork and text: 128 gets the
        // call-log picture and message, and 129 gets the SMS-log ones. Any other code leaves image
        // id 0 and null text.
        if (permissionCode == 128) {
            imageResourceId = R.drawable.caller_id_phone_log;
            contentText = ApplicationNekt.getAppContext().getString(R.string.permission_call_log_tab);
        } else if (permissionCode == 129) {
            imageResourceId = R.drawable.callerid_msg_log;
            contentText = ApplicationNekt.getAppContext().getString(R.string.permission_sms_log_tab);

        }
        ImageView permissionImage = (ImageView) itemView.findViewById(R.id.permission_card_image);
        TextView permissionTextView = (TextView) itemView.findViewById(R.id.permission_card_content);
        permissionImage.setImageResource(imageResourceId);
        permissionTextView.setText(contentText);
        itemView.findViewById(R.id.permission_card_shadow).setBackground(ThemeHelper.getShadowDrawable(context, true));


        if (PermissionManager.getInstance().shouldShowRationaleFor(hostActivity, permissionCode)) {
            buttonText = ApplicationNekt.getAppContext().getString(R.string.allow);
        } else {
            buttonText = ApplicationNekt.getAppContext().getString(R.string.permission_popup_setting_button);
        }

        final RoloButton okayButton = (RoloButton) itemView.findViewById(R.id.permission_card_okay);
        okayButton.setText(buttonText);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen from the button's current label. The first tap after the
                // rationale lapses only switches the label, and a second tap opens settings.
                if (okayButton.getText().toString().equalsIgnoreCase(ApplicationNekt.getAppContext().getString(R.string.allow))) {
                    if (PermissionManager.getInstance().shouldShowRationaleFor(hostActivity, permissionCode)) {
                        //permission request
                        PermissionManager.getInstance().requestPermissions(fragment, permissionCode);
                    } else {
                        okayButton.setText(ApplicationNekt.getAppContext().getString(R.string.permission_popup_setting_button));
                    }
                } else {
                    //open settings
                    Utilities.openAppSettings();

                }
            }
        });

        return itemView;
    }

    /**
     * Row for one postal address. The value is getFullName, the optional label is getSuffix, and
     * the default check mirrors isExpanded. showIcon is false for every row after the first in a
     * group. The icon is then INVISIBLE rather than GONE, so it still takes its space and the
     * values stay aligned.
     */
    private View createAddressView(ContactRecord address, boolean showIcon, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.profile_contact_view_address, null);

        AddressLinkHolder holder = new AddressLinkHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(28)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        //address label
        holder.valueText.setText(address.getFullName());
        if (Utilities.isEmpty2(address.getSuffix())) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(address.getSuffix());
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        holder.defaultIndicator.setChecked(address.isExpanded());
        AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS");
        return itemView;


    }

    /**
     * Row for one company entry. The company name is read from the detail's first name and the job
     * title from its last name. The default check follows isPrimary.
     */
    private View createCompanyView(ContactDetail company, boolean showIcon, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.profile_contact_view_company, null);

        LabelAddressViewHolder holder = new LabelAddressViewHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(23)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        //company label
        String company1 = company.getFirstName();
        String jobTitle = company.getLastName();
        //Show company name, if not then job title
        company1 = company1 != null ? company1 : jobTitle;
        holder.valueText.setText(company1);
        // The label repeats the title only when it differs from the value. Company "A" with title
        // "Engineer" shows both. A null company with title "Engineer" shows "Engineer" once,
        // because the value fell back to the title and the equality test hides the label.
        if (Utilities.isEmpty2(jobTitle) || company1.equals(jobTitle)) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(jobTitle);
        }


        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        holder.defaultIndicator.setChecked(company.isPrimary());
        AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS");
        return itemView;
    }

    /**
     * Row for the contact's single event attribute. The value is the attribute's code, the label
     * is always the shared birthday label, and the default check is always on.
     */
    private View createEventView(Attribute event, boolean showIcon, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.profile_contact_view_events, null);

        PostalAddressViewHolder holder = new PostalAddressViewHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(26)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        //event label
        holder.valueText.setText(event.getCode());
        String birthdayLabel = Constants2.birthdayLabel;
        holder.labelText.setVisibility(View.VISIBLE);
        holder.labelText.setText(birthdayLabel);

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        holder.defaultIndicator.setChecked(true);


        return itemView;
    }

    /**
     * Row for one identifier shown as education. The value comes from getIsbn, the optional label
     * from getDoi, and the default check from isPrimary.
     */
    private View createEducationView(Identifier identifier, boolean showIcon, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.profile_contact_view_education, null);

        MailingAddressViewHolder holder = new MailingAddressViewHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(24)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        //Education institute label
        String education = identifier.getIsbn();
        String degree = identifier.getDoi();
        holder.valueText.setText(education);
        if (Utilities.isEmpty2(degree)) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(identifier.getDoi());
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        holder.defaultIndicator.setChecked(identifier.isPrimary());
        AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS");


        return itemView;
    }

    /**
     * Row for one email address. A tap composes a mail to getTitle through the fragment, and a
     * long press opens the copy menu from showEmailOptions. The optional label is getCode and the
     * default check follows isComplete.
     */
    private View createEmailView(final Category emailAccount, boolean showIcon, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.profile_contact_view_email, null);

        EmailViewHolder holder = new EmailViewHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(29)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        //Account label
        holder.valueText.setText(emailAccount.getTitle());
        if (Utilities.isEmpty2(emailAccount.getCode())) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(emailAccount.getCode());
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.composeEmail(emailAccount.getTitle(), fragment);
            }
        });
        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showEmailOptions(emailAccount);
                return true;
            }
        });

        holder.defaultIndicator.setChecked(emailAccount.isComplete());


        return itemView;
    }

    /**
     * Row for one special date from the groups list. The value is the middle name and the optional
     * label is the first name. Unlike createEventView, the default check is always off.
     */
    private View createSpecialDateView(Contact specialDateDetail, boolean showIcon, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.profile_contact_view_events, null);

        PostalAddressViewHolder holder = new PostalAddressViewHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(26)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        //event label
        String eventName, eventType;
        eventName = specialDateDetail.getMiddleName();
        eventType = specialDateDetail.getFirstName();
        holder.valueText.setText(eventName);
        if (Utilities.isEmpty2(eventType)) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(specialDateDetail.getFirstName());
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        holder.defaultIndicator.setChecked(false);
        AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS");


        return itemView;
    }

    /**
     * Row for one backup number, shown as the WhatsApp prefix string, two spaces and the number.
     * It has no label and no default check. When showIcon is false, only the action icon is
     * hidden.
     */
    private View createWhatsAppView(final Section phoneAccount, final boolean showIcon, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.profile_contact_view_whatsapp, null);

        WhatsappHolder holder = new WhatsappHolder(itemView);

        //Action Image
        if (!showIcon) {
            holder.actionIcon.setVisibility(View.INVISIBLE);
        }
        //Account label
        holder.valueText.setText(ApplicationNekt.getAppContext().getString(R.string.whatsapp_prefix) + "  " + phoneAccount.getIdentifier());
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("contactscreen_whatsapp");
                // The event is tracked before the launch, so it is logged even when no app handles
                // the intent.
                openWhatsApp(phoneAccount.getIdentifier());
            }
        });
        return itemView;
    }

    /**
     * Row for one phone number. A tap calls, a long press opens the options menu, and the SMS
     * button opens a message thread. The call icon and the message icon come from two different
     * icon sets.
     */
    private View createPhoneView(final Section phoneAccount, boolean showIcon, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.profile_contact_view_phone, null);

        PhoneNumberHolder holder = new PhoneNumberHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(31)[0]);
        holder.messageIcon.setImageResource(ThemeIconResources.getInstance().getIconIds(30)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        //phone label
        holder.valueText.setText(phoneAccount.getIdentifier());
        if (Utilities.isEmpty2(phoneAccount.getKey())) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(phoneAccount.getKey());
        }

        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastDialedNumber = phoneAccount.getIdentifier();

                // When the permission request returns false the tap ends without dialling, and
                // lastDialedNumber still holds the number. When it returns true, the SIM chooser
                // is shown for the stored number.
                if (!PermissionManager.getInstance().requestPermissions(fragment, 115)) {
                    return;
                }

                AnalyticsTracker.getInstance().trackEvent("contactscreen_call");
                FragmentActivity activity = fragment.getActivity();
                String number = lastDialedNumber;
                Utilities.showSimSelectionForCall((Activity) activity, number, null);
            }
        });
        holder.row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showPhoneOptions(phoneAccount);
                return true;
            }
        });

        // isTreeDone drives the default check. showPhoneOptions reads the same entry's indent to
        // decide whether to offer set-default or clear-default.
        holder.defaultIndicator.setChecked(phoneAccount.isTreeDone());

        holder.smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("contactscreen_sms");
                // The thread screen receives a MessageRecord built from this number and the
                // current contact, plus the fragment's rowPosition. The extra keys are the same
                // ones openSmsThread uses.
                MessageRecord smsRecord = Utilities.createContactData(phoneAccount.getIdentifier(), contact);

                Intent i = new Intent(fragment.getActivity(), ActivityMessageThread.class);
                i.putExtra("sms_log_data", smsRecord);
                i.putExtra("sms_log_data_postion", fragment.rowPosition);
                fragment.startActivity(i);
            }
        });

        return itemView;
    }

    private View createWebsiteView(ContactEntry socialAccount, boolean showIcon, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.profile_contact_view_website, null);

        WebsiteViewHolder holder = new WebsiteViewHolder(itemView);

        //Icon
        holder.icon.setImageResource(ThemeIconResources.getInstance().getIconIds(27)[0]);
        if (!showIcon) {
            holder.icon.setVisibility(View.INVISIBLE);
        }

        holder.valueText.setText(socialAccount.getDetail());
        if (Utilities.isEmpty2(socialAccount.getNote())) {
            holder.labelText.setVisibility(View.GONE);
        } else {
            holder.labelText.setVisibility(View.VISIBLE);
            holder.labelText.setText(socialAccount.getNote());
        }
        // The URL is kept as the row's tag and read back on tap, so the click handler holds no
        // reference to the entry.
        holder.row.setTag(socialAccount.getDetail());
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openUrl(fragment.getActivity(), v.getTag().toString());
            }
        });
        holder.defaultIndicator.setChecked(socialAccount.isSelected());
        AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS");


        return itemView;
    }

    /**
     * Row for one raw contact that is already merged into the viewed one. Tapping the name looks
     * that raw contact up, using getNote2 with type "rawid", and onTaskResult shows it in a
     * dialog. The action button unmerges it. position keys the text avatar and sectionPosition is
     * the card to rebind.
     */
    private View createMergedContactView(final NamedItem mergedContact, final int position, final int sectionPosition, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.duplicate_item, null);

        final MergeRejectViewHolder holder = new MergeRejectViewHolder(itemView);
        holder.nameText.setText(mergedContact.getName());
        holder.nameRow.setTag(mergedContact.getNote2());
        holder.nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchContactDetails(v.getTag().toString(), "rawid");
            }
        });

        hideMatchDetails(holder);

        // A non-empty summary is parsed as a JSON array, and only its first two entries are shown,
        // one per source label. A parse error hides both labels again.
        if (!Utilities.isEmpty2(mergedContact.getSummary())) {
            try {
                TextView[] txt = new TextView[2];
                txt[0] = holder.firstSourceLabel;
                txt[1] = holder.secondSourceLabel;

                JSONArray jsonArray = new JSONArray(mergedContact.getSummary());


                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i < 2) {
                        Utilities.setSourceLabel(txt[i], jsonArray.get(i).toString(), mergedContact.getName());
                    }
                }
            } catch (JSONException e) {
                hideMatchDetails(holder);
            }
        }

        // The source icon is chosen from getCount2, the same value hasAccountIssues checks for
        // 1003 and 1004.
        holder.sourceIcon.setImageDrawable(Utilities.getSourceDrawable(mergedContact.getCount2(), appContext));
        holder.actionIcon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.duplicate_close));
        String photoUrl = Utilities.getPhotoUrl(mergedContact);
        // A text avatar is always bound. When a photo URL exists, the photo view is loaded and
        // shown. Otherwise the photo view is cleared and hidden.
        AvatarHelper.setAvatarV2(appContext, holder.avatarView, holder.avatarText, mergedContact.getName(), String.valueOf(position));


        //If avatar, show image view
        if (!Utilities.isEmpty2(photoUrl)) {
            ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), holder.photoImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.photoImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.photoImage);
            holder.photoImage.setVisibility(View.GONE);

        }

        // destData is the viewed contact and sourceData is the raw id being split off. Both are
        // captured now, so a later setContact does not change what this button unmerges.
        final String destData = contact.getKey();
        final String sourceData = mergedContact.getNote2();

        // The last remaining raw contact can't be unmerged
        if (mergedContacts.size() != 1) {
            holder.primaryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order of steps: the background unmerge starts, the entry leaves the local
                    // list, the button hides if one entry remains, then the section map is rebuilt
                    // and the card rebound. With two merged entries, one tap leaves one, and the
                    // rebind draws that row through the branch below with its button hidden.
                    unmergeContacts(destData, sourceData);
                    mergedContacts.remove(mergedContact);

                    if (mergedContacts.size() == 1) {
                        holder.primaryButton.setOnClickListener(null);
                        holder.primaryButton.setVisibility(View.INVISIBLE);
                    }
                    refreshItemList();
                    notifyItemChanged(sectionPosition);
                }
            });
        } else {
            holder.primaryButton.setOnClickListener(null);
            holder.primaryButton.setVisibility(View.INVISIBLE);
        }
        return itemView;
    }

    /**
     * Row for one suggested duplicate. Tapping the name fetches that contact by its key with type
     * "ctcid". The primary button merges it into the viewed contact, and the secondary button,
     * made visible only in this row type, rejects the suggestion. The photo comes from
     * getContactPhotoUrl rather than from the item.
     */
    private View createPotentialMatchView(final ContactItem potentialContact, final int position, final int sectionPosition, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.duplicate_item, null);

        final MergeRejectViewHolder holder = new MergeRejectViewHolder(itemView);
        holder.nameText.setText(potentialContact.getTitle());
        holder.nameRow.setTag(potentialContact.getKey());
        holder.nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchContactDetails(v.getTag().toString(), "ctcid");
            }
        });

        hideMatchDetails(holder);

        boolean hideSourceDetail = Utilities.isEmpty2(potentialContact.getSummary());
        if (!hideSourceDetail) {
            try {
                TextView[] txt = new TextView[2];
                txt[0] = holder.firstSourceLabel;
                txt[1] = holder.secondSourceLabel;

                JSONArray jsonArray = new JSONArray(potentialContact.getSummary());

                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i < 2) {
                        Utilities.setSourceLabel(txt[i], jsonArray.get(i).toString(), potentialContact.getTitle());
                    }
                }
            } catch (JSONException e) {
                hideMatchDetails(holder);
            }
        }

        holder.secondaryButton.setVisibility(View.VISIBLE);
        holder.actionIcon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.profile_merge));
        String photoUrl = Utilities.getContactPhotoUrl(potentialContact.getKey());
        AvatarHelper.setAvatarV2(appContext, holder.avatarView, holder.avatarText, potentialContact.getTitle(), String.valueOf(position));

        if (!Utilities.isEmpty2(photoUrl)) {
            ImageUtils.loadImageUncached(photoUrl, ApplicationNekt.getAppContext(), holder.photoImage, Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            holder.photoImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.photoImage);
            holder.photoImage.setVisibility(View.GONE);
        }
        final String destData = contact.getKey();
        final String sourceData = potentialContact.getKey();

        holder.primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mergeContacts(destData, sourceData);
                potentialMatches.remove(potentialContact);
                refreshItemList();
                // When the last suggestion goes, refreshItemList no longer places this section, so
                // every later position shifts and only a full notifyDataSetChanged keeps the list
                // in step. Otherwise only this card is rebound. Example with sections [contact
                // info, follow-ups, notes, matches, recent]: removing the last match moves recent
                // from position 4 to 3.
                if (potentialMatches.size() == 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemChanged(sectionPosition);
                }
            }
        });
        holder.secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectMerge(destData, sourceData);
                potentialMatches.remove(potentialContact);
                refreshItemList();
                if (potentialMatches.size() == 0) {
                    notifyDataSetChanged();
                } else {
                    notifyItemChanged(sectionPosition);
                }
            }
        });
        return itemView;
    }

    //View Builders
    private View createRecentItemView(ListEntry recentFeed, Context context) {
        View itemView = null;

        // Social rows are chosen by the entry's position value. 25 gets the tweet layout with an
        // Address payload. 1 to 10 get the Facebook layout with a Profile payload, and the value
        // is passed on as the post kind. Any other value returns null, and bindSocialFeed skips
        // null rows.
        if (recentFeed.getPosition() == 25) {
            itemView = LayoutInflater.from(context).inflate(R.layout.twitter_profile_feed_view_layout, null);
            final FeedHolder holder = new FeedHolder(itemView);

            Address twitterFeed = (Address) recentFeed.getPayload();
            bindTweetView(holder, twitterFeed, recentFeed);

        } else if (recentFeed.getPosition() > 0 && recentFeed.getPosition() <= 10) {
            itemView = LayoutInflater.from(context).inflate(R.layout.fb_profile_view_layout, null);
            final FeedItemViewHolder holder = new FeedItemViewHolder(itemView);

            Profile fbFeed = (Profile) recentFeed.getPayload();
            bindFacebookFeed(holder, fbFeed, recentFeed, recentFeed.getPosition());

        }
        return itemView;
    }

    /**
     * Shows the contact found by a name tap (result tag 136) in a detail dialog on the host
     * activity.
     */
    private void showContactSuggestionDialog(Publication pub) {
        DialogHelper dialogHelper = new DialogHelper();
        dialogHelper.showDetailDialog(hostActivity, pub);
    }

    /**
     * Builds a recent-activity row chosen by the entry's position value: 30 is a call, 31 an SMS,
     * 26 a synced email, 102 a note and 103 a follow-up. The payload must be of the type cast in
     * that branch. Any other value returns null.
     */
    private View createFeedView(ListEntry item, Context context) {
        View itemView = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (item.getPosition() == 30) {
            final ProfileItem callRecord = (ProfileItem) item.getPayload();
            itemView = inflater.inflate(R.layout.phonefeed_calllog, null);
            final CallLogHolder holder = new CallLogHolder(itemView);

            holder.phoneText.setText(callRecord.getCaption());
            holder.durationText.setText(Utilities.formatDuration(callRecord.getCreatedAt()));

            // Incoming and outgoing calls use the primary text colour. Missed calls use the error
            // colour and the third icon. For any other owner value, the icon and colour stay as
            // inflated.
            if (callRecord.getOwner() == CallType.INCOMING) {
                holder.phoneText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", holder.phoneText.getContext().getTheme()));
                holder.directionIcon.setImageResource(callTypeIcons[0]);
            } else if (callRecord.getOwner() == CallType.OUTGOING) {
                holder.phoneText.setTextColor(ThemeColorResolver.getInstance().resolveColor("roloPrimaryTextColor", holder.phoneText.getContext().getTheme()));
                holder.directionIcon.setImageResource(callTypeIcons[1]);
            } else if (callRecord.getOwner() == CallType.MISSED) {
                holder.directionIcon.setImageResource(callTypeIcons[2]);
                holder.phoneText.setTextColor(ThemeColorResolver.getInstance().resolveColor("error_color", holder.phoneText.getContext().getTheme()));
            }

            Utilities.setSimIcon(holder.simSlotIcon, callRecord.getStatus());

            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as a phone row: the number is stored first, and the tap ends if
                    // the permission request returns false. Otherwise the SIM chooser is shown for
                    // the call-log number.
                    lastDialedNumber = callRecord.getCaption();

                    if (!PermissionManager.getInstance().requestPermissions(fragment, 116)) {
                        return;
                    }
                    Utilities.showSimSelectionForCall((Activity) (fragment.getActivity()), callRecord.getCaption(), null);
                }
            });

            holder.timeLabel.setText(Utilities.formatRelativeDate(callRecord.getTimestamp()));

        } else if (item.getPosition() == 31) {
            final MessageRecord smsRecord = (MessageRecord) item.getPayload();
            itemView = inflater.inflate(R.layout.phonefeed_msglog, null);
            final SmsHolder holder = new SmsHolder(itemView);

            holder.phoneText.setText(smsRecord.getNormalizedAddress());
            holder.msgText.setText(smsRecord.getBody());
            holder.timeLabel.setText(Utilities.formatRelativeDate(smsRecord.getTimestamp()));

            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSmsThread(smsRecord);
                }
            });

            //Sms icon
            if (Utilities.isMatchingResult(smsRecord.getKind(), smsRecord.getType())) {
                // The matching-result check picks icon 0 and the success-code check picks icon 1.
                // If neither holds, the icon stays as inflated.
                holder.directionIcon.setImageResource(callTypeIcons[0]);
            } else if (Utilities.isSuccessCode(smsRecord.getKind(), smsRecord.getType())) {
                holder.directionIcon.setImageResource(callTypeIcons[1]);
            }

            //Sim Card Icon
            Utilities.setSimIcon(holder.simSlotIcon, smsRecord.getSlot());

        } else if (item.getPosition() == 26) {
            final SyncRecord emailSyncItem = (SyncRecord) item.getPayload();
            itemView = inflater.inflate(R.layout.emailfeed, null);
            final SmsHolder holder = new SmsHolder(itemView);

            // Email rows reuse SmsHolder. The server id fills the address slot, getMimeType the
            // subject and getSyncToken the body. Subject and body are rendered as HTML when
            // present, or replaced by the no-subject and no-message strings when empty.
            holder.phoneText.setText(emailSyncItem.getServerId());
            holder.msgText.setText(Utilities.isEmpty2(emailSyncItem.getMimeType()) ? ApplicationNekt.getAppContext().getString(R.string.fb_feed_no_subject) : Html.fromHtml(emailSyncItem.getMimeType()));
            holder.msgBodyText.setText(Utilities.isEmpty2(emailSyncItem.getSyncToken()) ? ApplicationNekt.getAppContext().getString(R.string.fb_feed_no_message) : Html.fromHtml(emailSyncItem.getSyncToken()));
            holder.timeLabel.setText(Utilities.formatRelativeDate(item.getTimestamp()));

            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // Deleted items get the outgoing-style icon and all others the incoming-style one.
            if (emailSyncItem.isDeleted()) {
                holder.directionIcon.setImageResource(callTypeIcons[1]);
            } else {
                holder.directionIcon.setImageResource(callTypeIcons[0]);
            }
        } else if (item.getPosition() == 102) {
            final ConversationInfo reminder = (ConversationInfo) item.getPayload();
            itemView = inflater.inflate(R.layout.phonefeed_notes, null);
            final CallLogHolder holder = new CallLogHolder(itemView);

            if (Utilities.isEmpty2(reminder.getSubtitle())) {
                holder.phoneText.setText(ApplicationNekt.getAppContext().getString(R.string.no_subject));
            } else {
                holder.phoneText.setText(reminder.getSubtitle());
            }
            holder.timeLabel.setText(fragment.getResources().getString(R.string.created_on_formatted, Utilities.formatDate(item.getTimestamp())));
            holder.icon.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.timeline_notes));

            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            holder.attachmentImage.setVisibility(View.GONE);
            // Only the first parsed attachment is previewed, loaded from its cached file path at
            // the list-thumbnail size. With no attachments the thumbnail stays hidden.
            ArrayList<IpMessage> imageMessages = ReminderManager.getInstance().parseAttachments(reminder.getAvatar());
            if (imageMessages != null && imageMessages.size() > 0) {
                holder.attachmentImage.setVisibility(View.VISIBLE);
                IpMessage imageMessage = imageMessages.get(0);

                //Load cached image
                ImageUtils.loadImageUncached(FileManager.getInstance().getCachedImagePath(imageMessage, 101), ApplicationNekt.getAppContext(), holder.attachmentImage, Utilities.getDimensionPixels(R.dimen.notes_attachment_thumbnail_width_list_item), Utilities.getDimensionPixels(R.dimen.notes_attachment_thumbnail_height_list_item));
            }

        } else if (item.getPosition() == 103) {
            final ConversationInfo followups = (ConversationInfo) item.getPayload();
            itemView = inflater.inflate(R.layout.phonefeed_notes, null);
            final CallLogHolder holder = new CallLogHolder(itemView);

            if (Utilities.isEmpty2(followups.getSubtitle())) {
                holder.phoneText.setText(ApplicationNekt.getAppContext().getString(R.string.quick_action_reminder));
            } else {
                // Only the text before the first newline becomes the follow-up's title, so a
                // multi-line reminder shows just its first line here.
                holder.phoneText.setText(Utilities.splitFirstPart(followups.getSubtitle(), "\n"));
            }
            holder.timeLabel.setText(fragment.getResources().getString(R.string.due_date_formatted, Utilities.formatDate(item.getTimestamp())));
            holder.icon.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.timeline_reminder));

            holder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        return itemView;
    }


    /**
     * Binds nothing, so the header is displayed exactly as inflated.
     */
    private void bindHeader(final ProfileHeaderHolder holder) {
    }

    /**
     * The tweet text comes from getCity, the image URL from getRegion, the status id from
     * getCountry and the handle from getPostalCode.
     */
    private void bindTweetView(final FeedHolder holder, final Address twitterFeed, final ListEntry item) {
        String text = "";
        String twitterUsername;
        String senderTag;

        if (!Utilities.isEmpty2(twitterFeed.getCity())) {
            text = twitterFeed.getCity();
        }

        // Retweets are unwrapped. For "RT abc: hello", removing "RT " leaves "abc: hello". The
        // prefix up to the colon is "abc:", the text becomes "hello" and the user is "abc", and
        // the sender line uses the retweet header string. For other tweets, both the sender line
        // and the URL user are "@" plus the handle.
        if (text.startsWith("RT")) {
            text = text.replaceFirst("RT ", "");
            String retweetPrefix = text.substring(0, text.indexOf(':') + 1);
            text = text.replaceAll(retweetPrefix, "").trim();
            twitterUsername = retweetPrefix.replace(":", "").trim();
            senderTag = ApplicationNekt.getAppContext().getString(R.string.retweet_header, twitterUsername);
        } else {
            senderTag = "@" + twitterFeed.getPostalCode();
            twitterUsername = senderTag;
        }

        holder.statusText.setText(Html.fromHtml(text));
        if (!Utilities.isEmpty2(twitterFeed.getRegion())) {
            holder.thumbImage.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(twitterFeed.getRegion(), ApplicationNekt.getAppContext(), holder.thumbImage, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
        } else {
            ImageUtils.clearImage(holder.thumbImage);
            holder.thumbImage.setVisibility(View.GONE);

        }

        bindFeedFooter(holder, item, senderTag, Utilities.formatRelativeDate(item.getTimestamp()));

        // The status URL joins the user found above with the status id. It is kept as the card's
        // tag and opened by openSocialLink.
        String url = "http://twitter.com/" + twitterUsername + "/status/" + twitterFeed.getCountry();
        holder.cardLayout.setTag(url);
        holder.cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialLink(v);
            }
        });
    }

    /**
     * Fills a Facebook-style row for kinds 1 to 10. text becomes the footer line, status holds the
     * post text or description, and originalContent holds secondary content. bindFacebookImage
     * shows getTitle as an image URL. Kinds 7 and 9 hide both the image and originalContent.
     */
    private void bindFacebookFeed(final FeedItemViewHolder holder, final Profile fbFeed, final ListEntry entry, final int position) {
        String text = "";
        String type = "";

        if (position == 7) {
            text = appContext.getResources().getString(R.string.fb_feed_new_friend);

            if (fbFeed.getNickname() != null) {
                String name = fbFeed.getNickname();
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(name);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            holder.originalContent.setVisibility(View.GONE);
            holder.feedThumbPic.setVisibility(View.GONE);

        } else if (position == 2) {
            // Kinds 2, 5 and 4 share one pattern: the nickname, or a fixed string when it is null,
            // becomes the footer, and status shows getCompany. Kinds 2 and 5 fall back to
            // getMiddleName; kind 4 has no such fallback.
            if (fbFeed.getNickname() != null) {
                text = fbFeed.getNickname();
            } else {
                text = appContext.getResources().getString(R.string.fb_feed_with_tag);
            }
            bindFacebookImage(holder, fbFeed.getTitle(), fbFeed.getSuffix());

            if (fbFeed.getCompany() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String address1 = fbFeed.getCompany();
                holder.status.setText(address1);
            } else if (fbFeed.getMiddleName() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String region_name = fbFeed.getMiddleName();
                holder.status.setText(region_name);
            } else {
                holder.status.setVisibility(View.GONE);
            }

        } else if (position == 1) {

            // Kind 1 leaves the footer text empty. status shows the middle name followed directly
            // by the nickname, skipping either one when it is empty.
            String text2 = "";
            if (!Utilities.isEmpty2(fbFeed.getMiddleName())) {
                text2 = fbFeed.getMiddleName();
            }

            if (!Utilities.isEmpty2(fbFeed.getNickname())) {
                text2 = text2 + fbFeed.getNickname();
            }

            holder.status.setText(text2);

            bindFacebookImage(holder, fbFeed.getTitle(), fbFeed.getSuffix());
        } else if (position == 5) {
            if (fbFeed.getNickname() != null) {
                text = fbFeed.getNickname();
            } else {
                text = appContext.getResources().getString(R.string.fb_feed_added_photo);
            }

            bindFacebookImage(holder, fbFeed.getTitle(), fbFeed.getSuffix());

            if (fbFeed.getCompany() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String address1 = fbFeed.getCompany();
                holder.status.setText(address1);
            } else if (fbFeed.getMiddleName() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String region_name = fbFeed.getMiddleName();
                holder.status.setText(region_name);
            } else {
                holder.status.setVisibility(View.GONE);
            }
        } else if (position == 9) {
            text = ApplicationNekt.getAppContext().getString(R.string.fb_feed_wrote_on_wall);

            if (fbFeed.getMiddleName() != null) {
                String name = fbFeed.getMiddleName();
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(name);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            holder.originalContent.setVisibility(View.GONE);
            holder.feedThumbPic.setVisibility(View.GONE);
        } else if (position == 4) {
            if (fbFeed.getNickname() != null) {
                text = fbFeed.getNickname();
            } else {
                text = appContext.getResources().getString(R.string.fb_feed_profile_pic_updated);
            }

            bindFacebookImage(holder, fbFeed.getTitle(), fbFeed.getSuffix());

            if (fbFeed.getCompany() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String address1 = fbFeed.getCompany();
                holder.status.setText(address1);
            } else {
                holder.status.setVisibility(View.GONE);
            }

        } else if (position == 8) {
            if (fbFeed.getNickname() != null) {
                text = fbFeed.getNickname();
            } else {
                text = appContext.getResources().getString(R.string.fb_feed_status_updated);
            }
            // Kind 8 puts the middle name in status and getCompany in originalContent, hiding each
            // one when it is null.
            if (fbFeed.getMiddleName() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String region_name = fbFeed.getMiddleName();
                holder.status.setText(region_name);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            bindFacebookImage(holder, fbFeed.getTitle(), fbFeed.getSuffix());

            if (fbFeed.getCompany() != null) {
                holder.originalContent.setVisibility(View.VISIBLE);
                String address1 = fbFeed.getCompany();
                holder.originalContent.setText(address1);
            } else {
                holder.originalContent.setVisibility(View.GONE);
            }

        } else if (position == 6) {
            if (fbFeed.getNickname() != null) {
                text = fbFeed.getNickname();
            } else {
                text = appContext.getResources().getString(R.string.fb_feed_shared_link);
            }

            bindFacebookImage(holder, fbFeed.getTitle(), fbFeed.getSuffix());

            if (fbFeed.getMiddleName() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String address1 = fbFeed.getMiddleName();
                holder.status.setText(address1);
            } else if (fbFeed.getAddress() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String description = fbFeed.getAddress();
                holder.status.setText(description);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            // Kind 6 fills originalContent from getFirstName, or clears it. status uses the middle
            // name, or getAddress when that is null.
            if (fbFeed.getFirstName() != null) {
                type = fbFeed.getFirstName();
                holder.originalContent.setText(type);
            } else {
                holder.originalContent.setText("");
            }

        } else if (position == 10 || position == 3) {
            if (fbFeed.getNickname() != null) {
                text = fbFeed.getNickname();
            } else {
                text = appContext.getResources().getString(R.string.fb_feed_shared_photo);
            }

            bindFacebookImage(holder, fbFeed.getTitle(), fbFeed.getSuffix());

            if (fbFeed.getMiddleName() != null) {
                holder.status.setVisibility(View.VISIBLE);
                String description = fbFeed.getMiddleName();
                holder.status.setText(description);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            if (fbFeed.getCompany() != null) {
                type = fbFeed.getCompany();
                holder.originalContent.setText(type);
            } else {
                holder.originalContent.setText("");
            }
        }

        bindFeedFooter(holder, entry, text, Utilities.formatRelativeDate(entry.getTimestamp()));

        // Post ids of the form "<user>_<post>" link to the post, others to the feed's own link
        String url;
        if (fbFeed.getSuffix().split("_").length == 2) {
            url = "https://www.facebook.com/" + fbFeed.getSuffix().split("_")[0] + "/posts/" + fbFeed.getSuffix().split("_")[1];
        } else {
            url = fbFeed.getSuffix();
        }

        holder.cardView.setTag(url);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSocialLink(v);
            }
        });

    }


    /**
     * title is an image URL. When it is null the view is cleared and hidden, so no earlier image
     * stays visible.
     */
    private void bindFacebookImage(final FeedItemViewHolder holder, final String title, final String suffix) {
        if (title != null) {
            holder.feedThumbPic.setVisibility(View.VISIBLE);
            ImageUtils.loadImageUncached(title, ApplicationNekt.getAppContext(), holder.feedThumbPic, Utilities.getDimensionPixels(R.dimen.social_feed_image_size), Utilities.getDimensionPixels(R.dimen.social_feed_image_size));
        } else {
            ImageUtils.clearImage(holder.feedThumbPic);
            holder.feedThumbPic.setVisibility(View.GONE);
        }
    }

    /**
     * Footer shared by both social row types: the name line, the time text, and a source icon
     * picked from the entry's count.
     */
    private void bindFeedFooter(final BaseFeedViewHolder holder, final ListEntry item, final String senderTag, final String source) {
        holder.contactName.setText(senderTag);
        holder.highlightText.setText(source);
        holder.srcImage.setImageDrawable(Utilities.getSourceDrawable(item.getCount(), appContext));
    }

    /**
     * Called before the summary is parsed and again on a parse error. A row without a valid
     * summary therefore shows neither source label.
     */
    private void hideMatchDetails(final MergeRejectViewHolder holder) {
        holder.firstSourceLabel.setVisibility(View.GONE);
        holder.secondSourceLabel.setVisibility(View.GONE);
    }

    private void bindFindAndMerge(final SectionHeaderHolder holder, int position) {
        // Every card bind empties the container first, because the holder may be reused and rows
        // are added fresh each time.
        holder.container.removeAllViews();
        holder.headerLayout.setVisibility(View.GONE);
        holder.seeMoreButton.setVisibility(View.GONE);
        View theView = LayoutInflater.from(holder.container.getContext()).inflate(R.layout.find_and_merge_layout, null);
        holder.container.addView(theView);
        TextView placeholderText = (TextView) theView.findViewById(R.id.text);
        if (placeholderText != null) {
            placeholderText.setText(ApplicationNekt.getAppContext().getString(R.string.findAndMerge_search_placeholder));
        }
        // The click covers the whole container. It starts FindAndMergeActivity through the
        // fragment with request code 144, so the result goes to the fragment's onActivityResult.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.getInstance().trackEvent("contactscreen_findandmerge");
                Intent findIntent = new Intent(ApplicationNekt.getAppContext(), FindAndMergeActivity.class);
                findIntent.putExtra("userData", contact);
                fragment.startActivityForResult(findIntent, 144);
            }
        });
    }

    /**
     * Merged-contacts card. Collapsed, it shows at most three rows. Expanded, it shows every entry
     * and has no history link. The see-more row appears only when there are more than three
     * entries.
     */
    private void bindMergedContacts(final SectionHeaderHolder holder, final int position) {
        // Returns without touching the holder when the list is null or empty, so whatever the
        // holder showed before stays on screen.
        if (mergedContacts == null || mergedContacts.size() == 0) {
            Utilities.log(5, "mergedContacts empty!!");
            return;
        }
        holder.container.removeAllViews();
        holder.headerLayout.setVisibility(View.VISIBLE);
        holder.titleText.setText(ApplicationNekt.getAppContext().getString(R.string.contact_merged));
        int viewCountMerged;
        if (mergedContacts.size() < 3) {
            viewCountMerged = mergedContacts.size();
        } else if (showAllMerged) {
            viewCountMerged = mergedContacts.size();
        } else {
            viewCountMerged = 3;
        }
        for (int i = 0; i < viewCountMerged; i++) {
            View theView = createMergedContactView(mergedContacts.get(i), i, position, holder.container.getContext());
            holder.container.addView(theView);
        }
        if (mergedContacts.size() > 3) {
            holder.seeMoreButton.setVisibility(View.VISIBLE);
            if (showAllMerged) {
                holder.arrowIcon.setImageResource(expandIcons[1]);
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_less));
            } else {
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_more));
                holder.arrowIcon.setImageResource(expandIcons[0]);
            }
        } else {
            holder.seeMoreButton.setVisibility(View.GONE);
        }
        holder.seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllMerged = !showAllMerged;
                // Rebinding only this position redraws the card with the new row count. No other
                // section moves.
                notifyItemChanged(position);
            }
        });
    }


    private void bindSocialFeed(final SectionHeaderHolder holder, final int position) {
        if (socialFeeds == null || socialFeeds.size() == 0) {
            Utilities.log(5, "socialFeed empty!!");
            return;
        }
        holder.container.removeAllViews();
        holder.headerLayout.setVisibility(View.VISIBLE);
        holder.titleText.setText(ApplicationNekt.getAppContext().getString(R.string.social));
        int viewCountSocial = 0;

        // Count examples: 2 posts show 2. 5 posts show 3 collapsed and 5 expanded. 6 or more
        // posts, expanded, give 7 slots: slots 0 to 5 are posts and slot 6 is the history link.
        // Exactly 3 posts show all three and no see-more row.
        if (socialFeeds.size() < 3) {
            viewCountSocial = socialFeeds.size();
        } else if (showAllSocial) {
            viewCountSocial = socialFeeds.size();
            if (viewCountSocial >= 6) {
                viewCountSocial = 7;
            }
        } else {
            viewCountSocial = 3;
        }
        for (int i = 0; i < viewCountSocial; i++) {
            View theView;
            // Slot 6 opens ActivityViewHistory with the contact and history kind 100 instead of
            // drawing a seventh post.
            if (i == 6) {
                theView = LayoutInflater.from(holder.container.getContext()).inflate(R.layout.view_more_history, null);
                theView.findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent recHistIntent = new Intent(ApplicationNekt.getAppContext(), ActivityViewHistory.class);
                        recHistIntent.putExtra("userData", contact);
                        recHistIntent.putExtra("viewHistory", 100);

                        fragment.startActivity(recHistIntent);
                    }
                });

            } else {
                theView = createRecentItemView(socialFeeds.get(i), holder.container.getContext());
            }
            // Null rows from unknown kinds are skipped, so the card can show fewer rows than the
            // slot count.
            if (theView != null) {
                holder.container.addView(theView);
            }
        }

        //set the see more/less
        if (socialFeeds.size() > 3) {
            holder.seeMoreButton.setVisibility(View.VISIBLE);
            if (showAllSocial) {
                holder.arrowIcon.setImageResource(expandIcons[1]);
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_less));
            } else {
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_more));
                holder.arrowIcon.setImageResource(expandIcons[0]);
            }

        } else {
            holder.seeMoreButton.setVisibility(View.GONE);
        }
        holder.seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllSocial = !showAllSocial;
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Recent-activity card. Cards for a missing call-log or SMS permission come first. Then comes
     * an optional status card, followed by up to six call, SMS, email, note or follow-up rows and
     * a history link.
     */
    private void bindRecentActivity(final SectionHeaderHolder holder, final int position) {
        holder.container.removeAllViews();
        holder.headerLayout.setVisibility(View.VISIBLE);
        holder.titleText.setText(ApplicationNekt.getAppContext().getString(R.string.recent_section));

        //Adding permissions card
        if (!PermissionManager.getInstance().hasPermissionsFor(128)) {
            holder.container.addView(createPermissionCard(128, holder.container.getContext()));
        }
        if (!PermissionManager.getInstance().hasPermissionsFor(129)) {
            holder.container.addView(createPermissionCard(129, holder.container.getContext()));
        }

        // With nothing to list and no status card, only the permission cards remain and the method
        // stops. refreshItemList places this section only when feeds exist, a status card applies,
        // or a permission is missing.
        if ((recentFeeds == null || recentFeeds.size() == 0) && !showsStatusCard()) {
            Utilities.log(5, "phoneFeeds empty!!");
            holder.seeMoreButton.setVisibility(View.GONE);
            return;
        }

        int viewCountRecent = 0;
        // Same limits as the social card: fewer than 3 entries are all shown, collapsed shows 3,
        // and expanded shows all, except that 6 or more become 7 slots with the last one as the
        // history link.
        if (recentFeeds != null) {
            if (recentFeeds.size() < 3) {
                viewCountRecent = recentFeeds.size();
            } else if (showAllRecent) {
                viewCountRecent = recentFeeds.size();
                if (viewCountRecent >= 6) {
                    viewCountRecent = 7;
                }
            } else {
                viewCountRecent = 3;
            }
        }

        // The status card takes the first slot
        if (showsStatusCard()) {
            viewCountRecent++;
        }


        // The refresh button shows only while a sync runs, the device is connected and no
        // re-authorisation is pending. INVISIBLE keeps its space in the header.
        if (syncing && !authRequired && connected) {
            holder.refreshButton.setVisibility(View.VISIBLE);
        } else {
            holder.refreshButton.setVisibility(View.INVISIBLE);
        }

        // Slot layout with a status card: slot 0 is the card, slots 1 to 6 are feeds 0 to 5, and
        // slot 7 is the link. Example: ten feeds expanded with the card give 7 + 1 = 8 slots.
        // Without the card, slots 0 to 5 are feeds and slot 6 is the link.
        for (int i = 0; i < viewCountRecent; i++) {
            View theView = null;


            // The link slot moves from index 6 to 7 when the status card takes slot 0. && binds
            // tighter than ||, so the test reads (i > 6 && card) || (i == 6 && !card).
            if ((i > 6 && showsStatusCard()) || (i == 6) && !showsStatusCard()) {
                theView = LayoutInflater.from(holder.container.getContext()).inflate(R.layout.view_more_history, null);
                theView.findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent recHistIntent = new Intent(ApplicationNekt.getAppContext(), ActivityViewHistory.class);
                        recHistIntent.putExtra("userData", contact);
                        // The history screen receives the contact, its phone list, kind 101 and
                        // the fragment's rowPosition.
                        recHistIntent.putExtra("phoneList", contactInfo.getEntries());

                        // phone history | sms history
                        recHistIntent.putExtra("viewHistory", 101);
                        recHistIntent.putExtra("rowPosition", fragment.rowPosition);

                        fragment.startActivity(recHistIntent);
                    }
                });
            } else if (i == 0 && showsStatusCard()) {
                // check internet card
                RoundedImageView statusIcon = null;
                View statusCardView = null;

                // showsStatusCard guarantees that one of these two branches matches, so
                // statusCardView is non-null here. The offline card wins when both apply.
                // Otherwise the sign-in card is used, whose button opens ActivityAccountsAuth with
                // filter 100.
                if (!connected && hasAccountIssues()) {
                    statusCardView = LayoutInflater.from(holder.container.getContext()).inflate(R.layout.check_internet_card, null);
                } else if (authRequired && hasEmailAddresses) {
                    statusCardView = LayoutInflater.from(holder.container.getContext()).inflate(R.layout.auth_reqd, null);
                    View authButton = statusCardView.findViewById(R.id.auth_button);
                    statusIcon = (RoundedImageView) statusCardView.findViewById(R.id.icon);
                    authButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent authIntent = new Intent(ApplicationNekt.getAppContext(), ActivityAccountsAuth.class);
                            authIntent.putExtra("FILTER_TYPE", 100);
                            fragment.startActivity(authIntent);
                        }
                    });
                }

                if (statusIcon != null) {
                    statusIcon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.feeds_thumb_gmail));
                }
                theView = statusCardView;
            } else {
                // The feed index is one less than the slot while the status card occupies slot 0.
                int indexToUse = showsStatusCard() ? i - 1 : i;
                theView = createFeedView(recentFeeds.get(indexToUse), holder.container.getContext());
            }
            holder.container.addView(theView);
        }

        //set see more/see less
        if (recentFeeds != null && recentFeeds.size() > 3) {
            holder.seeMoreButton.setVisibility(View.VISIBLE);
            if (showAllRecent) {
                holder.arrowIcon.setImageResource(expandIcons[1]);
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_less));
            } else {
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_more));
                holder.arrowIcon.setImageResource(expandIcons[0]);
            }

        } else {
            holder.seeMoreButton.setVisibility(View.GONE);
        }
        holder.seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllRecent = !showAllRecent;
                notifyItemChanged(position);
            }
        });

    }

    /**
     * True when re-authorisation is needed and the contact has emails, or when the device is
     * offline and hasAccountIssues holds. refreshItemList and bindRecentActivity both call it, so
     * the section's presence and its first card agree as long as the flags don't change between
     * refresh and bind.
     */
    private boolean showsStatusCard() {
        return (authRequired && hasEmailAddresses) || (!connected && hasAccountIssues());
    }

    /**
     * True if the contact has any email item, or if any merged raw contact reports source code
     * 1003 or 1004. A null bundle with no such merged entry gives false.
     */
    private boolean hasAccountIssues() {
        if (contactInfo != null && contactInfo.getItems() != null && contactInfo.getItems().size() > 0) {
            return true;
        }

        if (mergedContacts != null) {
            for (NamedItem duplicate : mergedContacts) {
                if (duplicate.getCount2() == 1003 || duplicate.getCount2() == 1004) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Contact-info card. Groups are drawn in a fixed order: phones, emails, backup numbers,
     * addresses, one event, websites, companies, then education. Each group shows its first row
     * with its icon, and while expanded it adds the remaining rows without icons.
     */
    private void bindContactInfo(SectionHeaderHolder holder, final int position) {
        // Only logs: the card still binds and may come out empty.
        if ((contactInfo.getEntries() == null || contactInfo.getEntries().size() == 0) && (contactInfo.getItems() == null || contactInfo.getItems().size() == 0)) {
            Utilities.log(5, "Both phone and email are empty!!");
        }
        holder.container.removeAllViews();

        // viewCountPhone counts all entries, viewCountEmail the sections already shown
        int viewCountPhone = 0, viewCountEmail = 0;

        if (contactInfo.getEntries() != null && contactInfo.getEntries().size() > 0) {
            viewCountPhone = contactInfo.getEntries().size();
            View phoneCardView = createPhoneView(contactInfo.getEntries().get(0), true, holder.container.getContext());
            holder.container.addView(phoneCardView);
            if (showAllContactInfo && contactInfo.getEntries().size() > 1) {
                for (int i = 1; i < contactInfo.getEntries().size(); i++) {
                    phoneCardView = createPhoneView(contactInfo.getEntries().get(i), false, holder.container.getContext());
                    holder.container.addView(phoneCardView);
                }
            }
            // Phones, emails and backup numbers always show their first row, and each adds one to
            // viewCountEmail. The later groups show their first row only while the card is
            // expanded or while fewer than maxVisibleItems groups have been shown.
            viewCountEmail = 1;
        }

        if (contactInfo.getItems() != null && contactInfo.getItems().size() > 0) {
            viewCountPhone += contactInfo.getItems().size();
            View emailCardView = createEmailView(contactInfo.getItems().get(0), true, holder.container.getContext());
            viewCountEmail++;
            holder.container.addView(emailCardView);
            if (showAllContactInfo && contactInfo.getItems().size() > 1) {

                for (int i = 1; i < contactInfo.getItems().size(); i++) {
                    emailCardView = createEmailView(contactInfo.getItems().get(i), false, holder.container.getContext());
                    holder.container.addView(emailCardView);
                }
            }
        }

        if (contactInfo.getBackupEntries() != null && contactInfo.getBackupEntries().size() > 0) {
            viewCountPhone += contactInfo.getBackupEntries().size();
            View whatsappCardView = createWhatsAppView(contactInfo.getBackupEntries().get(0), true, holder.container.getContext());
            viewCountEmail++;
            holder.container.addView(whatsappCardView);
            if (showAllContactInfo && contactInfo.getBackupEntries().size() > 1) {

                for (int i = 1; i < contactInfo.getBackupEntries().size(); i++) {
                    whatsappCardView = createWhatsAppView(contactInfo.getBackupEntries().get(i), false, holder.container.getContext());
                    holder.container.addView(whatsappCardView);
                }
            }
        }

        if (contactInfo.getNotes() != null && contactInfo.getNotes().size() > 0) {
            viewCountPhone += contactInfo.getNotes().size();
            // Example, collapsed, with one phone, email, address and website each: the phone
            // brings the group count to 1 and the email to 2. The address passes 2 < 3 and brings
            // it to 3, so the website is not drawn. viewCountPhone reaches 4, which is above 3, so
            // the see-all row appears.
            if (showAllContactInfo || viewCountEmail < maxVisibleItems) {
                View addressCardView = createAddressView(contactInfo.getNotes().get(0), true, holder.container.getContext());
                viewCountEmail++;
                holder.container.addView(addressCardView);
                if (showAllContactInfo && contactInfo.getNotes().size() > 1) {

                    for (int i = 1; i < contactInfo.getNotes().size(); i++) {
                        addressCardView = createAddressView(contactInfo.getNotes().get(i), false, holder.container.getContext());
                        holder.container.addView(addressCardView);
                    }
                }
            }
        }

        if (contactInfo != null) {
            // Groups are pruned before the event check below reads them.
            contactInfo.pruneGroups();
        }
        // The event counts once toward viewCountPhone, however many dates exist. A settings
        // attribute takes the first row; without one, the first special date is used.
        if (contactInfo.getSettings() != null || (contactInfo.getGroups() != null && contactInfo.getGroups().size() > 0)) {
            viewCountPhone++;
            if (showAllContactInfo || viewCountEmail < maxVisibleItems) {
                View eventCardView;
                if (contactInfo.getSettings() != null) {
                    eventCardView = createEventView(contactInfo.getSettings(), true, holder.container.getContext());
                } else {
                    eventCardView = createSpecialDateView(contactInfo.getGroups().get(0), true, holder.container.getContext());
                }
                viewCountEmail++;
                holder.container.addView(eventCardView);
                if (showAllContactInfo && contactInfo.getGroups() != null && contactInfo.getGroups().size() > 1) {

                    for (int i = 1; i < contactInfo.getGroups().size(); i++) {
                        View eventCardView1 = createSpecialDateView(contactInfo.getGroups().get(i), false, holder.container.getContext());
                        holder.container.addView(eventCardView1);
                    }
                }
            }
        }


        if (contactInfo.getMediaItems() != null && contactInfo.getMediaItems().size() > 0) {
            viewCountPhone += contactInfo.getMediaItems().size();
            if (showAllContactInfo || viewCountEmail < maxVisibleItems) {
                View websiteCardView = createWebsiteView(contactInfo.getMediaItems().get(0), true, holder.container.getContext());
                viewCountEmail++;
                holder.container.addView(websiteCardView);
                if (showAllContactInfo && contactInfo.getMediaItems().size() > 1) {
                    for (int i = 1; i < contactInfo.getMediaItems().size(); i++) {
                        View websiteCardView1 = createWebsiteView(contactInfo.getMediaItems().get(i), false, holder.container.getContext());
                        holder.container.addView(websiteCardView1);
                    }
                }
            }
        }

        if (contactInfo.getAccounts() != null && contactInfo.getAccounts().size() > 0) {
            viewCountPhone += contactInfo.getAccounts().size();
            if (showAllContactInfo || viewCountEmail < maxVisibleItems) {
                View companyCardView = createCompanyView(contactInfo.getAccounts().get(0), true, holder.container.getContext());
                viewCountEmail++;
                holder.container.addView(companyCardView);
                if (showAllContactInfo && contactInfo.getAccounts().size() > 1) {
                    for (int i = 1; i < contactInfo.getAccounts().size(); i++) {
                        View companyCardView1 = createCompanyView(contactInfo.getAccounts().get(i), false, holder.container.getContext());
                        holder.container.addView(companyCardView1);
                    }
                }
            }
        }

        if (contactInfo.getLinks() != null && contactInfo.getLinks().size() > 0) {
            viewCountPhone += contactInfo.getLinks().size();
            if (showAllContactInfo || viewCountEmail < maxVisibleItems) {
                View educationCardView = createEducationView(contactInfo.getLinks().get(0), true, holder.container.getContext());
                holder.container.addView(educationCardView);
                if (showAllContactInfo && contactInfo.getLinks().size() > 1) {

                    for (int i = 1; i < contactInfo.getLinks().size(); i++) {
                        View educationCardView1 = createEducationView(contactInfo.getLinks().get(i), false, holder.container.getContext());
                        holder.container.addView(educationCardView1);
                    }
                }
            }
        }

        // Show items with more than one entry for collapsed/expanded
        if ((contactInfo.getEntries() != null && contactInfo.getEntries().size() > 1) || (contactInfo.getItems() != null && contactInfo.getItems().size() > 1) || (contactInfo.getBackupEntries() != null && contactInfo.getBackupEntries().size() > 1) || viewCountPhone > maxVisibleItems) {
            // More than one phone, email or backup number always needs the toggle, since only
            // their first row shows collapsed. Otherwise it appears only when more than three
            // entries exist in total.
            holder.seeMoreButton.setVisibility(View.VISIBLE);
            if (showAllContactInfo) {
                holder.arrowIcon.setImageResource(expandIcons[1]);
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_less));
            } else {
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_all));
                holder.arrowIcon.setImageResource(expandIcons[0]);

            }

        } else {
            holder.seeMoreButton.setVisibility(View.GONE);
        }
        holder.seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllContactInfo = !showAllContactInfo;
                notifyItemChanged(position);
            }
        });

    }

    /**
     * Used by the call quick action. With any phone entry, the list goes to showPhoneChooser. With
     * none, a fixed English alert is shown.
     */
    public void callPrimaryNumber() {
        if (contactInfo != null && contactInfo.getEntries() != null && contactInfo.getEntries().size() > 0) {
            showPhoneChooser(contactInfo.getEntries());
            return;
        }
        Utilities.showInfoDialog(ApplicationNekt.getAppContext(), fragment.getActivity(), "Alert", "This contact doesn't have Phone number.", "OK");
    }


    /**
     * Opens the view's tag as a URL with ACTION_VIEW and logs the click. A null or empty tag does
     * nothing, and the tag must be a String for the cast to succeed.
     */
    public void openSocialLink(View v) {
        String socialUrl = (String) v.getTag();
        if (!Utilities.isEmpty2(socialUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(socialUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AnalyticsTracker.getInstance().trackEvent("social_feed_click");
            fragment.startActivity(intent);
        }

    }

    public void setContact(ContactItem contact) {
        this.contact = contact;
    }

    /**
     * contactInfo must not be null, because getEntries is read from it unconditionally.
     * hasEmailAddresses is only ever raised here, never lowered.
     */
    public void setContactInfo(ProfileBundle contactInfo) {
        this.contactInfo = contactInfo;
        if (this.contactInfo != null && this.contactInfo.getItems() != null && this.contactInfo.getItems().size() > 0) {
            hasEmailAddresses = true;
        }
        selectedPhoneNumber = Utilities.getPrimaryNumber(contactInfo.getEntries());
    }

    /**
     * Receives every BackgroundTask result through asyncCallback. Tag 41 is an unmerge: when data
     * is present, the overlay from unmergeContacts is hidden, and a second list element holds the
     * id of the contact to show next. Tag 136 shows a looked-up contact in a dialog. Tags 40 and
     * 42, merge and reject, have no case.
     */
    public void onTaskResult(Object preTaskData, int resultType) {
        switch (resultType) {
            case 41:
                if (preTaskData != null) {
                    fragment.hideSavingOverlay();
                    ArrayList unmergeData = (ArrayList) preTaskData;
                    if (unmergeData.size() > 1) {
                        String newCtcId = (String) unmergeData.get(1);

                        // If the cache has no contact for the new id, the method logs and stops,
                        // leaving the old contact shown. The overlay has already been hidden.
                        ContactItem newContact = ContactCache.getInstance().getContactById(newCtcId);

                        if (newContact == null) {
                            Utilities.log(5, "ERROR: Unmerge Not able to get ctc for id " + newCtcId);
                            return;
                        }
                        // The fragment gets the new contact before the adapter does, and
                        // reloadData runs last, after the rebind request.
                        fragment.setUserData(newContact);
                        this.contact = newContact;
                        notifyDataSetChanged();
                        fragment.reloadData();
                        Utilities.log(5, "Local contact id updated");
                    }
                }
                break;
            case 136:
                if (preTaskData != null) {
                    showContactSuggestionDialog((Publication) preTaskData);
                }
                break;
        }

    }

    /**
     * Starts the unmerge job (tag 41) on the shared thread pool with the data [viewed contact id,
     * raw id]. The saving overlay shown here is hidden in onTaskResult, and the fragment's
     * needsRefresh flag is set.
     */
    public void unmergeContacts(String id, String sourceData) {
        fragment.showSavingOverlay();
        fragment.needsRefresh = true;
        ArrayList<String> data = new ArrayList<>();
        data.add(id);
        data.add(sourceData);
        AnalyticsTracker.getInstance().trackEvent("contactscreen_unmerge");
        AnalyticsTracker.getInstance().trackEvent("unmerge");
        BackgroundTask backgroundTask = new BackgroundTask(ApplicationNekt.getAppContext(), asyncCallback, data, 41);
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setSocialFeeds(ArrayList<ListEntry> socialFeeds) {
        this.socialFeeds = socialFeeds;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    /**
     * Rebuilds the position map from the current data. Call it after the setters and before
     * notifying the adapter, because getItemCount and getItemViewType read only this map. Section
     * order: optional header (only while the connection feature is off), contact info, follow-ups,
     * notes, potential matches, recent activity, social, merged contacts, find-and-merge.
     */
    public void refreshItemList() {

        if (RemoteConfigManager.getInstance().isConnectionFeatureEnabled()) {
            itemCount = 0;
            viewTypes.clear();
        } else {
            itemCount = 1;
            viewTypes.clear();
            viewTypes.append(0, typeHeader);

        }

        // Contact info is placed when any listed group is non-empty. Example with the feature on:
        // one phone, no emails, no feeds, both permissions granted and a setup level below 109
        // give [contact info, follow-ups, notes], with itemCount 3.
        if (contactInfo != null && ((contactInfo.getEntries() != null && contactInfo.getEntries().size() > 0) || (contactInfo.getItems() != null && contactInfo.getItems().size() > 0) || (contactInfo.getNotes() != null && contactInfo.getNotes().size() > 0) ||
                (contactInfo.getLinks() != null && contactInfo.getLinks().size() > 0) || (contactInfo.getGroups() != null && contactInfo.getGroups().size() > 0) || (contactInfo.getAccounts() != null && contactInfo.getAccounts().size() > 0) ||
                (contactInfo.getAccounts() != null && contactInfo.getAccounts().size() > 0) || (contactInfo.getTags() != null && contactInfo.getTags().size() > 0) || (contactInfo.getMediaItems() != null && contactInfo.getMediaItems().size() > 0))
                ) {
            itemCount++;
            viewTypes.append(itemCount - 1, typeContactInfo);
        }

        // Follow-ups and notes are always placed. Their binds show an "add" state when the list is
        // empty.
        itemCount++;
        viewTypes.append(itemCount - 1, typeFollowUps);

        itemCount++;
        viewTypes.append(itemCount - 1, typeNotes);

        // Potential matches, merged contacts and find-and-merge are placed only when the stored
        // setup level is at least 109.
        int systemSetup = AppPreferences.getSystemSetup();
        if (systemSetup >= 109 && potentialMatches != null && potentialMatches.size() > 0) {
            itemCount++;
            viewTypes.append(itemCount - 1, typePotentialMatches);
        }


        // Recent activity is placed even with no feeds when a status card applies or when
        // permission 128 or 129 is missing, so the status or permission cards have somewhere to
        // go.
        if ((recentFeeds != null && recentFeeds.size() > 0) || showsStatusCard() || !PermissionManager.getInstance().hasPermissionsFor(128) || !PermissionManager.getInstance().hasPermissionsFor(129)) {
            itemCount++;
            viewTypes.append(itemCount - 1, typeRecentActivity);
        }

        if (socialFeeds != null && socialFeeds.size() > 0) {
            itemCount++;
            viewTypes.append(itemCount - 1, typeSocialFeed);
        }

        if (systemSetup >= 109) {
            if (mergedContacts != null && mergedContacts.size() > 0) {
                itemCount++;
                viewTypes.append(itemCount - 1, typeMergedContacts);
            }
            itemCount++;
            viewTypes.append(itemCount - 1, typeFindAndMerge);
        }


    }

    /**
     * Starts the merge job (tag 40) with [viewed contact id, suggested contact id] and sets
     * needsRefresh. Unlike unmerge, it shows no overlay, and onTaskResult has no case for its
     * result.
     */
    public void mergeContacts(String param1, String param2) {
        fragment.needsRefresh = true;
        ArrayList<String> data = new ArrayList<>();
        data.add(param1);
        data.add(param2);
        AnalyticsTracker.getInstance().trackEvent("accept_merge_suggestion");
        AnalyticsTracker.getInstance().trackEvent("contactscreen_merge");
        BackgroundTask backgroundTask = new BackgroundTask(ApplicationNekt.getAppContext(), asyncCallback, data, 40);
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setPotentialMatches(ArrayList<ContactItem> potentialMatches) {
        this.potentialMatches = potentialMatches;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    /**
     * Duplicate-suggestions card, with the same collapsed limit of three and no history link, like
     * the merged card. Each row can merge or reject its suggestion.
     */
    private void bindPotentialMatches(final SectionHeaderHolder holder, final int position) {
        if (potentialMatches == null || potentialMatches.size() == 0) {
            Utilities.log(5, "potentialMatches empty!!");
            return;
        }
        holder.container.removeAllViews();

        holder.headerLayout.setVisibility(View.VISIBLE);
        holder.titleText.setText(ApplicationNekt.getAppContext().getString(R.string.possible_duplicates));
        int viewCountMatch = 0;


        if (potentialMatches.size() < 3) {
            viewCountMatch = potentialMatches.size();
        } else if (showAllPotentialMatches) {
            viewCountMatch = potentialMatches.size();
        } else {
            viewCountMatch = 3;
        }
        for (int i = 0; i < viewCountMatch; i++) {
            View theView = createPotentialMatchView(potentialMatches.get(i), i, position, holder.container.getContext());
            holder.container.addView(theView);
        }
        if (potentialMatches.size() > 3) {
            holder.seeMoreButton.setVisibility(View.VISIBLE);
            if (showAllPotentialMatches) {
                holder.arrowIcon.setImageResource(expandIcons[1]);
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_less));
            } else {
                holder.seeMoreText.setText(ApplicationNekt.getAppContext().getString(R.string.see_more));
                holder.arrowIcon.setImageResource(expandIcons[0]);
            }

        } else {
            holder.seeMoreButton.setVisibility(View.GONE);
        }

        holder.seeMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllPotentialMatches = !showAllPotentialMatches;
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Blocking runs from the dialog's onCancel callback, and onAccept is empty. Which button fires
     * which callback is decided inside MessageDialog.
     */
    private void confirmBlockContact(final Section recipient) {

        String message = fragment.getString(R.string.confirm_block_message);

        MessageDialog md = new MessageDialog(fragment.getActivity(), 82, fragment.getString(R.string.confirm_block_title, recipient.getIdentifier()), message, new DialogCallback() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
                fragment.blockNumber(recipient.getIdentifier());
            }
        });
        md.show();
    }

    /**
     * Mirrors confirmBlockContact: unblocking runs from onCancel, and onAccept does nothing.
     */
    private void confirmUnblockContact(final Section recipient) {
        MessageDialog md = new MessageDialog(fragment.getActivity(), 83, fragment.getString(R.string.confirm_un_block_title, recipient.getIdentifier()),
                fragment.getString(R.string.confirm_un_block_message), new DialogCallback() {
            @Override
            public void onAccept() {
            }

            @Override
            public void onCancel() {
                fragment.unblockNumber(recipient.getIdentifier());
            }
        });
        md.show();
    }

    /**
     * Starts the reject job (tag 42). Unlike merge and unmerge, it leaves the fragment's
     * needsRefresh untouched.
     */
    public void rejectMerge(String param1, String param2) {
        ArrayList<String> data = new ArrayList<>();
        data.add(param1);
        data.add(param2);
        AnalyticsTracker.getInstance().trackEvent("reject_merge_suggestion");
        AnalyticsTracker.getInstance().trackEvent("contactscreen_reject");
        BackgroundTask backgroundTask = new BackgroundTask(ApplicationNekt.getAppContext(), asyncCallback, data, 42);
        backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setRecentFeeds(ArrayList<ListEntry> recentFeeds) {
        this.recentFeeds = recentFeeds;
    }


    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public void setFollowUps(ArrayList<ConversationInfo> followUps) {
        this.followUps = followUps;
    }

    public void setNotes(ArrayList<ConversationInfo> notes) {
        this.notes = notes;
    }

    public void setMergedContacts(ArrayList<NamedItem> mergedContacts) {
        this.mergedContacts = mergedContacts;
    }

    /**
     * Looks up a contact by id on the thread pool. idType is "rawid" for merged rows and "ctcid"
     * for suggestions, and the result (tag 136) opens a detail dialog.
     */
    private void fetchContactDetails(String id, String idType) {
        new BackgroundTask(ApplicationNekt.getAppContext(), asyncCallback, new String[]{id, idType}, 136)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Prepares the record for the thread screen. The digits of its address get a thread id from
     * SmsController, which is stored as the record's phone number when positive. The viewed
     * contact's key, names, count, photo and alias overwrite the record's own. The record passed
     * in is modified in place.
     */
    private void openSmsThread(MessageRecord mrecord) {
        String number = Utilities.extractDigits(mrecord.getNormalizedAddress());
        SmsController smsController = SmsController.getInstance();
        String[] numbers = new String[1];
        numbers[0] = number;
        Long threadId = smsController.createThreadId(numbers);
        if (threadId > 0) {
            mrecord.setPhoneNumber("" + threadId);
        }
        if (contact != null) {
            mrecord.setKey(contact.getKey());
            mrecord.setTitle(contact.getTitle());
            mrecord.setCount(contact.getCount());
            mrecord.setSubtitle(contact.getSubtitle());
            mrecord.setPhotoUrl(contact.getPhotoUrl());
            mrecord.setAlias(contact.getAlias());
        }
        Intent smsIntent = new Intent(fragment.getActivity(), ActivityMessageThread.class);

        smsIntent.putExtra("sms_log_data", mrecord);
        smsIntent.putExtra("sms_log_data_postion", fragment.rowPosition);
        fragment.startActivity(smsIntent);
    }

    /**
     * Long-press menu for a phone row: copy, an optional set-default or clear-default entry, and
     * block or unblock.
     */
    private void showPhoneOptions(final Section preset) {
        ArrayList<String> options = new ArrayList<>();
        options.add(fragment.getString(R.string.dialog_recent_call_log_line1));

        // The default entry appears only while no default upgrade is in progress and the contact
        // has more than one number. A non-zero indent offers clear-default, and zero offers
        // set-default.
        if (!AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS") && contactInfo.getEntries().size() > 1) {
            if (preset.getIndent() != 0) {
                options.add(fragment.getString(R.string.dialog_clear_default_title_string));
            } else {
                options.add(fragment.getString(R.string.dialog_set_default_title_string));
            }
        }

        // A number that checkIncomingCall reports as blocked gets the unblock entry, and any other
        // number gets the block entry.
        if (BlockManager.getInstance().checkIncomingCall(preset.getIdentifier(), false, false)) {
            options.add(fragment.getString(R.string.dialog_recent_call_log_line4));
        } else {
            options.add(fragment.getString(R.string.dialog_recent_call_log_line3));
        }

        MenuDialog phoneOptions = new MenuDialog(fragment.getActivity(), options, new OptionSelectListener() {
            @Override
            public void onSelect(String value) {
                // Selections are matched by their text. Anything other than copy, block or unblock
                // is taken as the default entry.
                if (ApplicationNekt.getAppContext().getString(R.string.dialog_recent_call_log_line1).equals(value)) {
                    ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(preset.getIdentifier(), preset.getIdentifier());
                    clipboard.setPrimaryClip(clip);
                    Utilities.showToast(appContext, ApplicationNekt.getAppContext().getString(R.string.phone_number_copied));
                } else if (value.equals(ApplicationNekt.getAppContext().getString(R.string.dialog_recent_call_log_line3))) {
                    // block the number
                    confirmBlockContact(preset);
                } else if (value.equals(ApplicationNekt.getAppContext().getString(R.string.dialog_recent_call_log_line4))) {
                    // unblock the number
                    confirmUnblockContact(preset);
                } else {
                    // Set default
                    int primary = preset.getIndent() == 0 ? 1 : 0;
                    // The default entry flips the indent: 0 becomes a set (1) and non-zero becomes
                    // a clear (0).
                    setDefaultPhone(preset, primary);
                }
            }
        }, 4, preset.getIdentifier());
        phoneOptions.show();

    }

    /**
     * Long-press menu for an email row, with copy as its only entry. A selection copies the
     * address and shows a toast.
     */
    private void showEmailOptions(final Category preset) {
        ArrayList<String> options = new ArrayList<>();
        options.add(fragment.getString(R.string.dialog_recent_call_log_line1));

        MenuDialog phoneOptions = new MenuDialog(fragment.getActivity(), options, new OptionSelectListener() {
            @Override
            public void onSelect(String value) {
                if (ApplicationNekt.getAppContext().getString(R.string.dialog_recent_call_log_line1).equals(value)) {
                    ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(preset.getTitle(), preset.getTitle());
                    clipboard.setPrimaryClip(clip);
                    Utilities.showToast(appContext, ApplicationNekt.getAppContext().getString(R.string.email_copied));
                }
            }
        }, 4, preset.getTitle());
        phoneOptions.show();

    }

    /**
     * primary 1 marks this entry as default and lets the fragment update it within the full phone
     * list. primary 0 clears it through setPrimaryNumber. The indent is changed on the entry
     * before the fragment is called.
     */
    private void setDefaultPhone(final Section phoneItem, final int primary) {
        if (primary == 1) {
            Utilities.log(5, "Set default... in profile view");
            phoneItem.setIndent(primary);
            fragment.setPrimaryNumberInList(contactInfo.getEntries(), phoneItem);
        } else {
            Utilities.log(5, "Clear Default... in profile view");
            phoneItem.setIndent(primary);
            fragment.setPrimaryNumber(phoneItem);
        }

    }

    /**
     * Follow-ups card. An add button opens the reminder dialog, then come up to six rows with a
     * history link, an import notice during onboarding, and an empty state with no rows.
     */
    private void bindFollowUps(final HeaderViewHolder holder, final int position, final int viewType) {
        holder.rowContainer.removeAllViews();
        holder.addButton.setVisibility(View.VISIBLE);
        holder.headerText.setText(R.string.follow_ups);
        holder.superContainer.setVisibility(View.GONE);

        // At most six follow-ups are shown inline, the seventh slot opens the full history
        int viewCountFollowUps = 0;
        // Examples: 2 follow-ups show 2. 5 show 3 collapsed and 5 expanded. Exactly 6 expanded
        // show 6 and no link. 7 or more expanded give 7 slots: six rows and the link in slot 6.
        // The test here is > 6, while the feed cards use >= 6.
        if (followUps != null) {
            if (followUps.size() < 3) {
                viewCountFollowUps = followUps.size();
            } else if (showAllFollowUps) {
                viewCountFollowUps = followUps.size();
                if (viewCountFollowUps > 6) {
                    viewCountFollowUps = 7;
                }
            } else {
                viewCountFollowUps = 3;
            }
        }

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionInProgress) {
                    return;
                }
                AnalyticsTracker.getInstance().trackEvent("contactscreen_addreminder");
                resetSwipe(false);
                String reminderTitle = "Reminder - " + Utilities.getDisplayName(contact);
                // The flag is raised before the dialog opens, blocking further adds and row taps.
                // The new item's count of 103 sends its later taps to the reminder dialog rather
                // than the note screen, which needs 102.
                actionInProgress = true;
                ConversationInfo createFollowUp = new ConversationInfo();
                createFollowUp.setCount(103);
                dialogHelper.showDialog(fragment.getActivity(), createFollowUp, contact, fragment.cacheListener);
            }
        });

        for (int i = 0; i < viewCountFollowUps; i++) {
            View theView;
            if (i == 6) {
                // During onboarding, the import notice goes just above the history link when the
                // link is drawn. Otherwise the check after the loop adds it, so each bind adds it
                // once.
                addImportProgressRow(holder.rowContainer, viewType);
                theView = LayoutInflater.from(holder.rowContainer.getContext()).inflate(R.layout.view_more_history, null);
                theView.findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent recHistIntent = new Intent(ApplicationNekt.getAppContext(), ActivityViewNotesHistory.class);
                        recHistIntent.putExtra("contactId", contact.getKey());
                        recHistIntent.putExtra("contactObject", contact);
                        recHistIntent.putExtra("selectedPhoneNumber", selectedPhoneNumber);
                        recHistIntent.putExtra("showFollowUps", true);
                        // Request code 7 routes the history screen's result to the fragment.
                        // showFollowUps true opens it on follow-ups.
                        fragment.startActivityForResult(recHistIntent, 7);
                    }
                });

            } else {
                theView = createNoteView(followUps.get(i), typeFollowUps, i, viewCountFollowUps, holder.rowContainer.getContext());
            }
            if (theView != null) {
                holder.rowContainer.addView(theView);
            }
        }
        if (!showAllFollowUps || (showAllFollowUps && followUps.size() <= 6)) {
            addImportProgressRow(holder.rowContainer, viewType);
        }
        // With no rows, the card turns into an invitation: reminder image, "add follow-ups" title,
        // and no see-more row.
        if (viewCountFollowUps == 0) {
            holder.headerImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.timeline_reminder));
            holder.superContainer.setVisibility(View.VISIBLE);
            holder.headerText.setText(R.string.add_follow_ups);
            holder.seeAllLayout.setVisibility(View.GONE);
            return;
        }
        // The see-more row appears only above three follow-ups. Its arrow and text reflect the
        // current expanded flag.
        if (followUps.size() > 3) {
            holder.seeAllLayout.setVisibility(View.VISIBLE);
            if (showAllFollowUps) {
                holder.iconImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.up_arrow));
                holder.seeAllText.setText(ApplicationNekt.getAppContext().getString(R.string.see_less));
            } else {
                holder.seeAllText.setText(ApplicationNekt.getAppContext().getString(R.string.see_more));
                holder.iconImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.down_arrow));
            }
        } else {
            holder.seeAllLayout.setVisibility(View.GONE);
        }

        holder.seeAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllFollowUps = !showAllFollowUps;
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Same structure as bindFollowUps for notes. The add button opens the note screen (request
     * 213) with a new item whose count is 102, and the history link passes showFollowUps as false.
     */
    private void bindNotes(final HeaderViewHolder holder, final int position, final int viewType) {
        holder.rowContainer.removeAllViews();
        holder.addButton.setVisibility(View.VISIBLE);
        holder.headerText.setText(R.string.notes);
        holder.superContainer.setVisibility(View.GONE);

        // At most six notes are shown inline, the seventh slot opens the full history
        int viewCountNotes = 0;
        if (notes != null) {
            if (notes.size() < 3) {
                viewCountNotes = notes.size();
            } else if (showAllNotes) {
                viewCountNotes = notes.size();
                if (viewCountNotes > 6) {
                    viewCountNotes = 7;
                }
            } else {
                viewCountNotes = 3;
            }
        }

        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionInProgress) {
                    return;
                }
                AnalyticsTracker.getInstance().trackEvent("contactscreen_addnote");
                resetSwipe(false);
                ConversationInfo createNote = new ConversationInfo();
                createNote.setCount(102);
                actionInProgress = true;
                Utilities.openNoteFragment(fragment, 213, createNote, contact);
            }
        });

        for (int i = 0; i < viewCountNotes; i++) {
            View theView;
            if (i == 6) {
                addImportProgressRow(holder.rowContainer, viewType);
                theView = LayoutInflater.from(holder.rowContainer.getContext()).inflate(R.layout.view_more_history, null);
                theView.findViewById(R.id.card_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent recHistIntent = new Intent(ApplicationNekt.getAppContext(), ActivityViewNotesHistory.class);
                        recHistIntent.putExtra("contactId", contact.getKey());
                        recHistIntent.putExtra("contactObject", contact);
                        recHistIntent.putExtra("selectedPhoneNumber", selectedPhoneNumber);
                        recHistIntent.putExtra("showFollowUps", false);
                        fragment.startActivityForResult(recHistIntent, 7);

                    }
                });

            } else {
                theView = createNoteView(notes.get(i), typeNotes, i, viewCountNotes, holder.rowContainer.getContext());
            }
            if (theView != null) {
                holder.rowContainer.addView(theView);
            }
        }
        // Same rule as for follow-ups: during onboarding, exactly one import notice per bind,
        // either above the link or at the end.
        if (!showAllNotes || (showAllNotes && notes.size() <= 6)) {
            addImportProgressRow(holder.rowContainer, viewType);
        }
        if (viewCountNotes == 0) {
            holder.headerImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.timeline_notes));
            holder.superContainer.setVisibility(View.VISIBLE);
            holder.headerText.setText(R.string.add_notes);
            holder.seeAllLayout.setVisibility(View.GONE);
            return;
        }
        if (notes.size() > 3) {
            holder.seeAllLayout.setVisibility(View.VISIBLE);
            if (showAllNotes) {
                holder.iconImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.up_arrow));
                holder.seeAllText.setText(ApplicationNekt.getAppContext().getString(R.string.see_less));
            } else {
                holder.seeAllText.setText(ApplicationNekt.getAppContext().getString(R.string.see_more));
                holder.iconImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.down_arrow));

            }

        } else {
            holder.seeAllLayout.setVisibility(View.GONE);
        }

        holder.seeAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAllNotes = !showAllNotes;
                notifyItemChanged(position);
            }
        });
    }

    /**
     * Builds one swipeable row for a note or a follow-up. Its content, spacing, attachment
     * preview, swipe state, the four quick actions and the tap that opens the editor all depend on
     * viewType and position.
     */
    private View createNoteView(final ConversationInfo note, final int viewType, final int position, final int totalCount, Context context) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.profile_notes_item, null);
        final MessageViewHolder holder = new MessageViewHolder(itemView, viewType == typeFollowUps ? reminderIcons : noteIcons);

        // Top spacing only on the first item, bottom spacing and divider not on the last
        holder.profileTopLine.setVisibility(View.VISIBLE);
        holder.profileBottomLine.setVisibility(View.VISIBLE);
        holder.profileContentDividerLine.setVisibility(View.VISIBLE);
        if (position == 0) {
            holder.profileTopLine.setVisibility(View.GONE);
        }
        // totalCount is the slot count, including the history link. With 7 slots, the sixth row
        // (position 5) keeps its bottom line and divider, because only position 6 matches.
        if (position == totalCount - 1) {
            holder.profileBottomLine.setVisibility(View.GONE);
            holder.profileContentDividerLine.setVisibility(View.GONE);
        }

        if (viewType == typeFollowUps) {
            holder.timeText.setText(fragment.getResources().getString(R.string.due_date_formatted, Utilities.formatDate(note.getLastSent())));
            holder.quickActionText4.setText(ApplicationNekt.getAppContext().getString(R.string.done_btn));
        } else {
            holder.timeText.setText(fragment.getResources().getString(R.string.last_saved_formatted, Utilities.formatDate(note.getLastRead())));
            holder.quickActionText4.setText(ApplicationNekt.getAppContext().getString(R.string.archive_btn));
        }

        holder.contentText.setText(Utilities.getNoteText(appContext, note));

        holder.attachmentThumbnail.setVisibility(View.GONE);
        // Only note rows preview an attachment: the first one parsed from getAvatar.
        if (viewType == typeNotes) {
            ArrayList<IpMessage> noteVoicemessages = ReminderManager.getInstance().parseAttachments(note.getAvatar());
            if (noteVoicemessages != null && noteVoicemessages.size() > 0) {
                holder.attachmentThumbnail.setVisibility(View.VISIBLE);
                final IpMessage messageItem = noteVoicemessages.get(0);
                holder.attachmentThumbnail.bindAttachment(messageItem, fragment.getActivity(), null, false);
            }
        }
        holder.rowLayout.setTag(viewType);
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionInProgress) {
                    return;
                }
                // A tap on a row whose actions are revealed only closes it, because closeItemById
                // returns true. A tap on a closed row opens the editor: the note screen for count
                // 102, the reminder dialog for anything else.
                if (closeItemById(position, viewType)) {
                    return;
                }
                resetSwipe(false);
                actionInProgress = true;
                if (note.getCount() == 102) {
                    Utilities.openNoteFragment(fragment, 213, note, contact);
                } else {
                    dialogHelper.showDialog(fragment.getActivity(), note, contact, fragment.cacheListener);
                }
            }
        });

        holder.swipeLayout.close(false);
        holder.swipeLayout.setLockDrag(false);
        // Swipe mode depends on the theme: theme id 11 uses mode 0 and every other theme uses mode
        // 1.
        if (ThemeSelection.getInstance().getThemeId() == 11) {
            holder.swipeLayout.setMode(0);
        } else {
            holder.swipeLayout.setMode(1);
        }

        // State is kept per key "type-index", for example "207-2" for the third follow-up and
        // "208-2" for the third note, so equal indexes in the two cards don't share open state.
        swipeState.bind(holder.swipeLayout, viewType + "-" + String.valueOf(position));

        // The action strip is sized to the screen width minus 66 dp, converted to pixels. On a 360
        // dp screen it is 294 dp wide.
        LinearLayout.LayoutParams quickActionsLayoutParams = new LinearLayout.LayoutParams(Utilities.dpToPixels(appContext, Utilities.getScreenWidthDp() - 66),
                ViewGroup.LayoutParams.MATCH_PARENT);


        holder.bgLayout.setLayoutParams(quickActionsLayoutParams);

        // The plain tag holds the Integer row index, and the item type is stored under its own key
        // further down.
        holder.swipeLayout.setTag(position);
        holder.swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onClosed(SwipeRevealLayout view) {

            }

            @Override
            public void onSlide(SwipeRevealLayout view, float percentageViewSwiped) {

            }

            @Override
            public void onOpened(SwipeRevealLayout view) {
                // openSocialLink casts the tag to String, so it is called only when the tag is a
                // String.
                if (view.getTag() instanceof String) {
                    openSocialLink(view);
                }
            }
        });
        if (viewType == typeFollowUps) {
            // One shared listener per card type. It reads the Integer tags set just below to find
            // the item.
            holder.quickAction1.setOnClickListener(followUpQuickActionListener);
            holder.quickAction2.setOnClickListener(followUpQuickActionListener);
            holder.quickAction3.setOnClickListener(followUpQuickActionListener);
            holder.quickAction4.setOnClickListener(followUpQuickActionListener);

        } else {
            holder.quickAction1.setOnClickListener(notesQuickActionListener);
            holder.quickAction2.setOnClickListener(notesQuickActionListener);
            holder.quickAction3.setOnClickListener(notesQuickActionListener);
            holder.quickAction4.setOnClickListener(notesQuickActionListener);
        }

        holder.quickAction1.setTag(position);
        holder.quickAction2.setTag(position);
        holder.quickAction3.setTag(position);
        holder.quickAction4.setTag(position);

        holder.swipeLayout.setTag(R.id.tag_key_item_type, viewType);

        holder.quickAction1.setVisibility(View.VISIBLE);
        holder.quickAction2.setVisibility(View.VISIBLE);
        holder.quickAction3.setVisibility(View.VISIBLE);
        holder.quickAction4.setVisibility(View.VISIBLE);
        holder.bgLayout.setWeightSum(4);

        // The fourth action is hidden when the note's title resolves to a cached contact that
        // isn't archived. The weight sum then drops to 3, so the remaining buttons fill the strip.
        ContactItem noteContact = ContactCache.getInstance().getContactById(note.getTitle());

        if (noteContact != null && !noteContact.isArchived()) {
            holder.quickAction4.setVisibility(View.GONE);
            holder.bgLayout.setWeightSum(3);
        }


        if (viewType == typeFollowUps) {
            holder.sourceImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.timeline_reminder));

        } else {
            holder.sourceImage.setImageDrawable(Utilities.getDrawableCompat(appContext, R.drawable.timeline_notes));
        }


        return itemView;
    }

    /**
     * Adds the "import in progress" row only in onboarding mode. Its text depends on whether the
     * card holds follow-ups or notes, and any other type gets the layout's default text.
     */
    private void addImportProgressRow(LinearLayout rootView, int viewType) {
        if (!Utilities.isOnboardingMode()) {
            return;
        }
        View itemView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.import_inprogress_state_profile_row, null);
        ImportMessageViewHolder holder = new ImportMessageViewHolder(itemView);

        switch (viewType) {
            //set text depending on the viewType
            case typeFollowUps: {
                holder.importMessage.setText(ApplicationNekt.getAppContext().getText(R.string.import_inprogess_reminder_profile_view));
                break;
            }
            case typeNotes: {
                holder.importMessage.setText(ApplicationNekt.getAppContext().getText(R.string.import_inprogess_notes_profile_view));
                break;
            }
        }

        rootView.addView(itemView);
    }

    /**
     * Runs one swipe action on a note or follow-up. It stops while another action is in progress
     * or when the fragment has no activity.
     */
    private void handleQuickAction(Object item, String action) {
        if (actionInProgress) {
            return;
        }
        FragmentActivity host = fragment.getActivity();
        if (host == null) {
            Utilities.log(2, "getActivity is null @ handleQuickActionClickEvent FragmentContactPicker");
            return;
        }
        // Kept in a field so that the delete confirmation reads it at confirm time. A quick action
        // taken before confirming replaces it.
        activeNote = (ConversationInfo) item;

        switch (action) {
            case "archive":
                ReminderManager manager = ReminderManager.getInstance();
                manager.setCallback(fragment.cacheListener);
                // Archive updates the reminder's status, passing its count and last-sent time, and
                // ReminderManager reports back through the fragment's cacheListener.
                manager.updateReminderStatus(activeNote, activeNote.getCount(), activeNote.getLastSent());
                break;
            case "call":
                // A false result from the permission request ends the call action. Otherwise
                // showPhoneChooser picks the contact's number; nothing is taken from the note
                // itself.
                if (!PermissionManager.getInstance().requestPermissions(fragment, 117)) {
                    return;
                }
                AnalyticsTracker.getInstance().trackEvent("ezmenu_call");
                callPrimaryNumber();
                break;
            case "snooze":
            case "reminder":
                // The editor is chosen by count, as for a row tap: 102 opens the note screen
                // (request 213), and anything else opens the reminder dialog. The flag blocks
                // other actions until it is cleared.
                actionInProgress = true;
                if (activeNote.getCount() == 102) {
                    Utilities.openNoteFragment(fragment, 213, activeNote, contact);
                } else {
                    dialogHelper.showDialog(fragment.getActivity(), activeNote, contact, fragment.cacheListener);
                }
                break;
            case "delete":
                // Delete asks first. Confirming removes the item through ReminderManager with the
                // fragment's cacheListener, and cancelling closes the revealed row.
                dialogHelper.showDeleteConfirm(fragment.getActivity(), appContext.getString(R.string.confirm_note_reminder_delete), new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ReminderManager m = ReminderManager.getInstance();
                        m.setCallback(fragment.cacheListener);
                        m.deleteReminder(activeNote);
                    }

                    @Override
                    public void onCancel() {
                        resetSwipe(false);
                    }
                });
                break;
        }

    }

    /**
     * Sends an smsto: intent limited to the com.whatsapp package, shown in a chooser with an empty
     * title. If nothing can handle it, the exception is only logged.
     */
    private void openWhatsApp(String number) {
        Uri uri = Uri.parse("smsto:" + number);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.setPackage("com.whatsapp");
        try {
            fragment.startActivity(Intent.createChooser(i, ""));
        } catch (ActivityNotFoundException e) {
            Utilities.log(5, e.getMessage());
        }
    }


    /**
     * While the default-upgrade flag is set, it dials the first non-null number straight away.
     * Otherwise it dials the primary number. With no primary set, it shows a recipient picker
     * whose choice is made primary through the fragment, and no call is placed from that choice
     * here.
     */
    public void showPhoneChooser(ArrayList<Section> phoneList) {
        if (AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS")) {
            String dialNum = Utilities.getFirstNonNullNumber(phoneList);
            if (dialNum != null) {
                Utilities.showSimSelectionForCall((Activity) (fragment.getActivity()), dialNum, null);
            }
        } else {
            //check for default number
            String dialNum = Utilities.getPrimaryNumber(phoneList);
            if (dialNum != null) {
                //phone to call is already set, use and show chooser
                Utilities.showSimSelectionForCall((Activity) (fragment.getActivity()), dialNum, null);
            } else {
                //not set, show recipient dialog to set default
                Utilities.log(5, "Open popup to set default number");
                FragmentActivity host = fragment.getActivity();
                Listeners.BindListener bindListener = new Listeners.BindListener() {
                    @Override
                    public void onBind(Section recipient) {
                        Utilities.log(5, "Set default... in profile via Quick action");
                        fragment.setPrimaryNumber(recipient);
                    }
                };

                Utilities.showRecipientDialog(host, phoneList, bindListener, true);
            }
        }
    }

}
