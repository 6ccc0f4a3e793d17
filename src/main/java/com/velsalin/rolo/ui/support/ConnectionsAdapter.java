/*
 * Feeds a RecyclerView with a sectioned list built from four data sets: a pending-requests card,
 * one card that holds every connection as inline rows, a header plus one row per Rolo user, and a
 * header plus one row per non-Rolo contact. getItemCount rebuilds the viewTypes list that maps
 * each position to a view type, and onCreateViewHolder and onBindViewHolder dispatch on those
 * types. The setters only store data, and setRoloUsers filters its list against the pending
 * requests and connections already stored, so those two must be set first and refresh called
 * afterwards. Row buttons record taps in requestedIds and report them to the listener, while
 * setInvited and setConnected later move a key into invitedIds or connectedIds and redraw.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.themes.customviews.RoloButton;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityConnectionsList;
import com.velsalin.rolo.ui.activities.ActivityPendingConnReqs;
import com.velsalin.rolo.ui.holders.ContactSourceViewHolder;
import com.velsalin.rolo.ui.holders.ContactViewHolder2;
import com.velsalin.rolo.ui.holders.MenuViewHolder;
import com.velsalin.rolo.ui.holders.TextHeadCardViewHolder;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ActivityConnectionsList activity;
    /**
     * The four data lists stay null until their setters run; a null or empty list simply drops its
     * section from getItemCount.
     */
    private ArrayList<ListEntry> pendingRequests = null;
    private ArrayList<Connection> connections = null;
    private ArrayList<ContactItem> roloUsers = null;
    private ArrayList<ContactItem> nonRoloContacts = null;
    /**
     * Receives the contact taps from row buttons; when it is null, taps are not recorded as
     * requested and the button is re-enabled at once.
     */
    private Listeners.ContactListener listener;
    /**
     * Position-to-view-type table, rebuilt on every getItemCount call and read by getItemViewType,
     * so it reflects the lists as they were at the last count.
     */
    private ArrayList<Integer> viewTypes = new ArrayList<>();

    // Connection-state tracking: when a user acts on a row, we record that here.
    private HashSet<String> requestedIds = new HashSet<>();
    /**
     * Keys whose invite finished, set through setInvited; a key here shows the success icon on
     * Rolo user rows.
     */
    private HashSet<String> invitedIds = new HashSet<>();
    /**
     * Keys whose connect finished, set through setConnected; a key here shows the success icon on
     * non-Rolo rows.
     */
    private HashSet<String> connectedIds = new HashSet<>();

    public ConnectionsAdapter(ActivityConnectionsList a, Listeners.ContactListener g) {
        activity = a;
        listener = g;
    }

    /**
     * Needed after the set* methods, because none of those notify the RecyclerView themselves.
     */
    public void refresh() {
        this.notifyDataSetChanged();
    }

    /**
     * Clears the in-progress mark for the key even when createcon is false, so the row's button
     * comes back enabled instead of finished. The key is compared with ContactItem.getKey() when
     * rows bind.
     */
    public void setInvited(String phhoneNumber, boolean createcon) {
        unmarkRequested(phhoneNumber);
        if (createcon) {
            invitedIds.add(phhoneNumber);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Filters the caller's list in place, dropping every connection whose peer id
     * QueuedConnRequestHelper reports as incompatible, so the caller's own list changes as well.
     */
    public void removeExcludedConnections(ArrayList<Connection> conns) {
        for (Iterator<Connection> iterator = conns.iterator(); iterator.hasNext(); ) {
            Connection conn = iterator.next();
            if (QueuedConnRequestHelper.isIncompatUuid(conn.getPeerId())) {
                iterator.remove();
            }
        }
    }

    /**
     * Same flow as setInvited, but the finished state goes into connectedIds, which the non-Rolo
     * rows read.
     */
    public void setConnected(String phoneNumber, boolean createcon) {
        unmarkRequested(phoneNumber);
        if (createcon) {
            connectedIds.add(phoneNumber);
        }
        this.notifyDataSetChanged();
    }

    /**
     * The list is filtered before it is stored, so the connections card count and
     * collectConnectionSuggestionIds only see compatible peers.
     */
    public void setConnections(ArrayList<Connection> conns) {
        removeExcludedConnections(conns);
        this.connections = conns;
    }

    public void setPendingRequests(ArrayList<ListEntry> entries) {
        this.pendingRequests = entries;
    }

    /**
     * Removes, in place, contacts already covered by a pending request, an existing connection or
     * an incompatible uuid; this reads pendingRequests and connections, so those setters must run
     * before this one.
     */
    public void setRoloUsers(ArrayList<ContactItem> ctcItems) {
        if (ctcItems != null && ctcItems.size() > 0) {
            removeAllSuggestedContacts(ctcItems);
        }
        this.roloUsers = ctcItems;
    }

    /**
     * Stored without filtering, unlike the Rolo user list.
     */
    public void setNonRoloContacts(ArrayList<ContactItem> ctcItems) {
        this.nonRoloContacts = ctcItems;
    }

    /**
     * Builds the position table while counting. Example with 3 pending, 2 connections, 2 Rolo
     * users and 1 other contact: viewTypes becomes [1, 2, 10, 11, 12, 50000, 50001] and the count
     * is 7.
     */
    @Override
    public int getItemCount() {
        // view types: 1 pending card, 2 connections card, 10 rolo header (rows from 11),
        // 50000 non-rolo header (rows from 50001)
        viewTypes.clear();
        int total = 0;
        if (pendingRequests != null && pendingRequests.size() > 0) {
            //increment total count
            viewTypes.add(1);
            total++;
        }
        if (connections != null && connections.size() > 0) {
            //increment total count
            viewTypes.add(2);
            total++;
        }
        if (roloUsers != null && roloUsers.size() > 0) {
            //rolo connect header
            viewTypes.add(10);
            total++;
            //rolo users
            int roloItId = 11;
            // Rolo rows take types 11 to size + 10, for example 11 and 12 for two users, so each
            // row's type encodes its list index plus 11.
            int lastId_Of_RoloUserType = roloUsers.size() + 10;
            for (; roloItId <= lastId_Of_RoloUserType; roloItId++) {
                viewTypes.add(roloItId);
                total++;
            }
        }
        if (nonRoloContacts != null && nonRoloContacts.size() > 0) {
            //non-rolo connect header
            viewTypes.add(50000);
            total++;
            //non-rolo users
            int roloItId = 50000;
            // Non-Rolo rows take types 50001 to 50000 + size, because the counter is incremented
            // before each add.
            int generatedId = roloItId + nonRoloContacts.size();
            for (; roloItId < generatedId; ) {
                roloItId++;
                viewTypes.add(roloItId);
                total++;
            }
        }
        return total;
    }

    /**
     * Depends on getItemCount having run since the lists last changed; a position beyond the table
     * throws.
     */
    @Override
    public int getItemViewType(int i) {
        return viewTypes.get(i);
    }

    /**
     * Each row type is unique to one list index, and RecyclerView pools holders per view type, so
     * a recycled row holder is only ever rebound to the same index.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int vType = getItemViewType(i);
        switch (vType) {
            case 1:
                bindPendingHeader((MenuViewHolder) viewHolder);
                break;
            case 2:
                bindConnectedHeader((TextHeadCardViewHolder) viewHolder);
                break;
            case 10:
                bindRoloHeader((TextHeadCardViewHolder) viewHolder);
                break;
            case 50000:
                bindNonRoloHeader((TextHeadCardViewHolder) viewHolder);
                break;
            // Any other type is a row; the Rolo range is checked first because the two ranges meet
            // at 50000.
            default:
                if (isRoloRowType(vType)) {
                    bindRoloRow((ContactViewHolder2) viewHolder, i);
                } else if (isNonRoloRowType(vType)) {
                    bindNonRoloRow((ContactViewHolder2) viewHolder, i);
                }
                break;
        }
    }

    /**
     * Header types share one layout, and every row type, Rolo or not, inflates the same contact
     * card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int vType) {
        switch (vType) {
            case 1:
                // Inflated with no parent, so the root layout parameters are not resolved against
                // the RecyclerView.
                View menu = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.conn_list_pending_card, null);
                return new MenuViewHolder(menu);
            case 2:
            case 10:
            case 50000:
                // All three headers reuse the connected-card's section-header layout.
                View tex = LayoutInflater.from(viewGroup.getContext()).inflate(
                        R.layout.list_conn_field_container, null);
                return new TextHeadCardViewHolder(tex);
            default:
                if (isRoloRowType(vType) || isNonRoloRowType(vType)) {
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                            R.layout.conn_list_rolo_connect_card, null);
                    return new ContactViewHolder2(v);
                }
                // Reached only for types outside every range that getItemCount produces.
                return null;
        }
    }

    //MARK: Implementation

    private void bindRoloHeader(TextHeadCardViewHolder viewHolder) {
        //header
        if (roloUsers == null) {
            Utilities.log(Log.WARN, "Can't load Rolo user Section: Rolo user list is empty");
            return;
        }
        if (activity != null) {
            String headLine = activity.getString(R.string.conn_list_rolo_ctc_card_head);
            viewHolder.textHead.setText(headLine);
        }
        // The Rolo users are separate adapter items, so this card only shows the title and its
        // container is emptied.
        viewHolder.rowContainer.removeAllViews();
    }

    /**
     * When Rolo users exist, the non-Rolo header card is emptied and hidden, leaving the non-Rolo
     * rows to follow straight after the Rolo rows.
     */
    private void bindNonRoloHeader(TextHeadCardViewHolder viewHolder) {
        //header
        if (roloUsers != null && roloUsers.size() > 0) {
            Utilities.log(Log.WARN, "---> (ugly) Rolo header available, skip loading non-rolo header");
            viewHolder.cardView.removeAllViews();
            viewHolder.cardView.setVisibility(View.GONE);
            return;
        }
        if (nonRoloContacts == null) {
            Utilities.log(Log.WARN, "Can't load Rolo user Section: contact list is empty");
            return;
        }
        if (activity != null) {
            String headLine = activity.getString(R.string.conn_list_non_rolo_ctc_card_head);
            viewHolder.textHead.setText(headLine);
        }
        viewHolder.rowContainer.removeAllViews();
    }

    /**
     * Shows the connection count in the title and rebuilds every connection row inside this one
     * card, clearing the container first so a rebind does not duplicate rows.
     */
    private void bindConnectedHeader(TextHeadCardViewHolder viewHolder) {
        //header
        if (connections == null) {
            Utilities.log(Log.WARN, "Can't load connection row: connection list is empty");
            return;
        }
        if (activity != null) {
            String connCount = String.valueOf(connections.size());
            String headLine = activity.getString(R.string.conn_list_connect_card_head, connCount);
            viewHolder.textHead.setText(headLine);
        }
        viewHolder.rowContainer.removeAllViews();

        int total = 0;
        // Starts at 2 and is incremented before use, so rows get ids 3, 4 and so on; with 2
        // connections the second row, id 4, is the last and has its divider hidden.
        int viewId = 2;
        for (Connection connection : connections) {
            viewId++;
            total++;
            boolean isLast = (total == connections.size());
            View vRow = buildConnectedCard(connection, viewHolder.rowContainer.getContext(), viewId, isLast);
            viewHolder.rowContainer.addView(vRow);
        }
    }

    /**
     * Inflates a standalone row for the connection card and returns it for the caller to attach;
     * viewId is passed on as the avatar position and as the profile screen's position key.
     */
    private View buildConnectedCard(final Connection connection, Context context, int viewId, final boolean isLast) {
        View v = LayoutInflater.from(context).inflate(R.layout.conn_list_connected_card, null);
        ContactSourceViewHolder h = new ContactSourceViewHolder(v);
        String tag = connection.getContactName();
        //load image into the image container
        final ContactItem ctcItem = connection.getContact();
        // The contact name doubles as the avatar tag, so the initial comes from the displayed
        // name.
        bindAvatar(context, h.profileImageContainer, connection.getContact(), viewId, tag);
        //name
        h.contactName.setText(tag);
        //list item icon
        int[] icons = ThemeIconResources.getInstance().getIconIds(66);
        h.sourceImg.setImageResource(icons[0]);
        //secondary line
        if (ctcItem != null) {
            h.hint1.setText(ctcItem.getSortKey());
        }
        // Captured as a final string for the click listener, so each row opens the profile with
        // its own id.
        final String positionKey = String.valueOf(viewId);
        h.profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctcItem != null) {
                    Utilities.openProfileDetails(activity, ctcItem, positionKey);
                }
            }
        });
        //card border
        if (isLast) {
            //hide the last card divider
            h.contentDivider.setVisibility(View.INVISIBLE);
        } else {
            h.contentDivider.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Only bound when type 1 was added, which requires pendingRequests to be non-null and
     * non-empty, so the size read below is safe in that path.
     */
    private void bindPendingHeader(MenuViewHolder viewHolder) {
        int[] icons = ThemeIconResources.getInstance().getIconIds(66);
        viewHolder.iconImage.setImageResource(icons[0]);

        // The header reads as the count followed by the localized label, for example "3 " plus the
        // label text.
        String val = String.valueOf(pendingRequests.size());
        if (activity != null) {
            String textVal = val + " " + activity.getString(R.string.conn_pending_card_header_text);
            viewHolder.menuHeader.setText(textVal);
        }

        viewHolder.clickableLayout.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    Intent in = new Intent(activity, ActivityPendingConnReqs.class);
                    activity.startActivity(in);
                }
            }
        }));
    }

    /**
     * Maps the row type back to a list index: type 11 gives index 0, type 12 gives index 1. The
     * size check skips binding if the list shrank after the last count.
     */
    private void bindRoloRow(ContactViewHolder2 viewHolder, int position) {
        int offset = getItemViewType(position) - 10 - 1;
        if (roloUsers != null && roloUsers.size() > offset) {
            ContactItem ctcItem = roloUsers.get(offset);
            if (ctcItem != null) {
                bindRoloContactRow(ctcItem, viewHolder, position, offset);
            }
        }
    }

    private void bindNonRoloRow(ContactViewHolder2 viewHolder, int position) {
        // Type 50001 gives index 0 in nonRoloContacts.
        int rowViewId = getItemViewType(position) - 50000 - 1;
        if (nonRoloContacts != null && nonRoloContacts.size() > rowViewId) {
            ContactItem ctcItem = nonRoloContacts.get(rowViewId);
            if (ctcItem != null) {
                bindNonRoloContactRow(ctcItem, viewHolder, position, rowViewId);
            }
        }
    }

    /**
     * Binds a Rolo user row with the invite button; the divider is hidden on the last Rolo row
     * only when non-Rolo rows follow it, otherwise it stays visible.
     */
    private void bindRoloContactRow(final ContactItem contact, final ContactViewHolder2 viewHolder, int position, int offset) {
        final String name = contact.getTitle();

        bindAvatar(ApplicationNekt.getAppContext(), viewHolder.profileImageContainer, contact, position, name);

        viewHolder.contactName.setText(name);

        String nm = contact.getNote();
        // The note is parsed as a JSON array of label lines by bindNameLines; with an empty note
        // hint1 is left as the view already had it.
        if (!Utilities.isEmpty2(nm)) {
            bindNameLines(contact.getNote(), contact.getTitle(), viewHolder.hint1);
        }

        final String positionKey = String.valueOf(position);

        viewHolder.profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact != null) {
                    Utilities.openProfileDetails(activity, contact, positionKey);
                }
            }
        });

        bindInviteButton(contact, viewHolder);

        //card border
        if ((offset == roloUsers.size() - 1) && nonRoloContacts != null && nonRoloContacts.size() > 0) {
            //hide the last card divider
            viewHolder.contentDivider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.contentDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds a non-Rolo contact row with the connect button and hides the divider on the last row
     * of that list.
     */
    private void bindNonRoloContactRow(final ContactItem contact, final ContactViewHolder2 viewHolder, int position, int offset) {
        final String name = contact.getTitle();

        bindAvatar(ApplicationNekt.getAppContext(), viewHolder.profileImageContainer, contact, position, name);

        viewHolder.contactName.setText(name);

        String nm = contact.getNote();
        if (!Utilities.isEmpty2(nm)) {
            bindNameLines(contact.getNote(), contact.getTitle(), viewHolder.hint1);
        }

        final String positionKey = String.valueOf(position);

        viewHolder.profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contact != null) {
                    Utilities.openProfileDetails(activity, contact, positionKey);
                }
            }
        });

        bindRoloConnectButton(contact, viewHolder);

        if (offset == nonRoloContacts.size() - 1) {
            viewHolder.contentDivider.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.contentDivider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Derives the button look from invitedIds and requestedIds: a finished key uses state 11,
     * otherwise state 10, which picks the color and the label.
     */
    private void bindInviteButton(final ContactItem contact, final ContactViewHolder2 viewHolder) {
        final String key = contact.getKey();

        boolean isInvited = isInvited(key);
        // Must run before the isEnabled check below, because it is what enables or disables the
        // button for this key.
        bindActionState(key, viewHolder, isInvited, false);

        int state = (isInvited) ? 11 : 10;
        int color = colorForType(state);

        Drawable bg = RoloButton.createButtonBackground(activity == null ? ApplicationNekt.getAppContext() : activity, color);
        viewHolder.rightIconLayout.setBackground(bg);

        viewHolder.connectButton.setTextColor(0xffffffff);
        viewHolder.connectButton.setText(buttonLabel(state));

        // A disabled button (in progress or finished) gets its listener cleared so a recycled
        // holder cannot resend the request.
        if (viewHolder.rightIconLayout.isEnabled()) {
            viewHolder.rightIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    acceptConnection(contact, viewHolder);
                }
            });
        } else {
            viewHolder.rightIconLayout.setOnClickListener(null);
        }
    }

    /**
     * Same flow as bindInviteButton but driven by connectedIds, and a tap is refused with a dialog
     * when Utilities reports push data as blocked.
     */
    private void bindRoloConnectButton(final ContactItem contact, final ContactViewHolder2 viewHolder) {
        final String key = contact.getKey();

        boolean isConnected = isConnected(key);
        bindActionState(key, viewHolder, isConnected, true);

        int state = (isConnected) ? 11 : 10;
        int color = colorForType(state);

        Drawable bg = RoloButton.createButtonBackground(activity == null ?
                ApplicationNekt.getAppContext() : activity, color);
        viewHolder.rightIconLayout.setBackground(bg);

        viewHolder.connectButton.setTextColor(0xffffffff);
        viewHolder.connectButton.setText(buttonLabel(state));

        if (viewHolder.rightIconLayout.isEnabled()) {
            viewHolder.rightIconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utilities.isPushDataBlocked()) {
                        Utilities.showPushDialog(activity);
                    } else {
                        rejectConnection(contact, viewHolder);
                    }
                }
            });
        } else {
            viewHolder.rightIconLayout.setOnClickListener(null);
        }
    }

    /**
     * Always sets the initial-letter avatar first, then overlays the photo when a URL exists, so
     * rows without a photo still show an initial.
     */
    private void bindAvatar(Context context, ContactImageView view, ContactItem contact, int position, String tag) {
        String imgUrl = Utilities.getPhotoUrl(contact);
        AvatarHelper.setAvatarInitial(context, view.avatarLayout, view.avatarInitial, tag, String.valueOf(position));
        if (!Utilities.isEmpty2(imgUrl)) {
            ImageUtils.loadImageUncached(
                    imgUrl,
                    ApplicationNekt.getAppContext(), view.avatarImage,
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                    Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
            view.avatarImage.setVisibility(View.VISIBLE);
        } else {
            // Clearing and hiding the image keeps a recycled view from showing a previous
            // contact's photo over the initial.
            ImageUtils.clearImage(view.avatarImage);
            view.avatarImage.setVisibility(View.GONE);
        }
        //hide the badge
        view.badgeView.setVisibility(View.INVISIBLE);
    }

    //MARK: Utilities

    private void bindNameLines(String jsonArrayString, String title, TextView... textView) {
        // Shown up front and hidden again only when the note is not valid JSON.
        textView[0].setVisibility(View.VISIBLE);
        try {
            JSONArray array = new JSONArray(jsonArrayString);
            final int LIMIT = 2;
            // Writes at most two lines and never more than the number of views passed; callers
            // here pass one view, so only the first array element is shown, for example "a" from
            // ["a","b"].
            for (int i = 0; i < array.length() && i < textView.length && i < LIMIT; i++) {
                String line = array.get(i).toString();
                Utilities.setSourceLabel(textView[i], line, title);
            }
        } catch (JSONException e) {
            textView[0].setVisibility(View.GONE);
        }
    }

    /**
     * Marks the key as requested before notifying the listener, then redraws this holder so it
     * shows the spinner at once; without a listener nothing is marked and the button stays
     * enabled.
     */
    private void acceptConnection(ContactItem item, ContactViewHolder2 viewHolder) {
        if (listener != null) {
            markRequested(item.getKey());
            listener.onContactSelected(item);
        }
        bindActionState(item.getKey(), viewHolder, false, false);
    }

    /**
     * Same as acceptConnection but reports onContactRemoved, and remove=true selects the alternate
     * success icon once the key is finished.
     */
    private void rejectConnection(ContactItem item, ContactViewHolder2 viewHolder) {
        if (listener != null) {
            markRequested(item.getKey());
            listener.onContactRemoved(item);
        }
        bindActionState(item.getKey(), viewHolder, false, true);
    }

    /**
     * The boolean marks a finished action. Finished shows a success icon, requested but not
     * finished shows the progress bar, and in both cases the button is disabled and hidden;
     * otherwise the plain button is restored.
     */
    private void bindActionState(String key, ContactViewHolder2 viewHolder, boolean isInvited, boolean remove) {
        if (isRequested(key) || isInvited) {
            viewHolder.rightIconLayout.setEnabled(false);
            viewHolder.connectButton.setVisibility(View.INVISIBLE);
            // The remove flag only chooses which themed icon set marks success.
            if (isInvited) {
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.successIcon.setVisibility(View.VISIBLE);
                if (remove) {
                    int iconId = ThemeIconResources.getInstance().getIconIds(69)[0];
                    viewHolder.successIcon.setImageResource(iconId);
                } else {
                    int iconId = ThemeIconResources.getInstance().getIconIds(68)[0];
                    viewHolder.successIcon.setImageResource(iconId);
                }
            } else {
                // The spinner stays until setInvited or setConnected unmarks the key and the
                // adapter redraws.
                viewHolder.progressBar.setVisibility(View.VISIBLE);
                viewHolder.successIcon.setVisibility(View.GONE);
            }
        } else {
            viewHolder.rightIconLayout.setEnabled(true);
            viewHolder.connectButton.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.successIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Covers 10 to 49999, which includes the Rolo header type; onBindViewHolder and
     * onCreateViewHolder match the header before calling this.
     */
    private boolean isRoloRowType(int vType) {
        return vType >= 10
                && vType < 50000;
    }

    /**
     * Also true for the non-Rolo header type 50000, which the callers match before calling this.
     */
    private boolean isNonRoloRowType(int vType) {
        return vType >= 50000;
    }

    // MARK: Connection-state helpers

    private boolean isRequested(String key) {
        return requestedIds.contains(key);
    }

    /**
     * Keys stay in this set until setInvited or setConnected removes them.
     */
    private void markRequested(String key) {
        requestedIds.add(key);
    }

    private void unmarkRequested(String key) {
        requestedIds.remove(key);
    }

    private boolean isInvited(String key) {
        return invitedIds.contains(key);
    }

    private boolean isConnected(String key) {
        return connectedIds.contains(key);
    }

    //MARK: rolo suggestion filters and formatter(converters)

    private void removeAllSuggestedContacts(ArrayList<ContactItem> ctcItems) {
        // Three passes over the same list, each removing contacts linked through ContactCache to a
        // uuid that is already handled.
        collectRoloSuggestionIds(ctcItems);
        collectConnectionSuggestionIds(ctcItems);
        collectStoredSuggestionIds(ctcItems);
    }

    /**
     * Drops contacts whose ids ContactCache links to an existing connection's peer, so people
     * already connected are not suggested.
     */
    private void collectConnectionSuggestionIds(ArrayList<ContactItem> ctcItems) {
        if (connections != null && connections.size() > 0) {
            for (Connection connection : connections) {
                //find all contact ids
                ArrayList<String> ctcIds = ContactCache.getInstance().getContactIdsForUuid(connection.getPeerId());
                if (ctcIds != null && ctcIds.size() > 0) {
                    for (String ctcId : ctcIds) {
                        removeContactById(ctcItems, ctcId);
                    }
                }
            }
        }
    }

    /**
     * Drops contacts tied to pending requests, so someone with an open request is not suggested
     * again.
     */
    private void collectRoloSuggestionIds(ArrayList<ContactItem> ctcItems) {
        if (pendingRequests != null && pendingRequests.size() > 0) {
            for (ListEntry entry : pendingRequests) {
                // Only entries with index 500 are read, and their payload is cast to Connection,
                // so such entries must carry a Connection.
                if (entry.getIndex() == 500) {
                    Connection requestConn = (Connection) entry.getPayload();
                    //find all contact ids
                    ArrayList<String> ctcIds = ContactCache.getInstance().getContactIdsForUuid(requestConn.getPeerId());
                    if (ctcIds != null && ctcIds.size() > 0) {
                        for (String ctcId : ctcIds) {
                            removeContactById(ctcItems, ctcId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops contacts linked to the uuids that QueuedConnRequestHelper lists as incompatible.
     */
    private void collectStoredSuggestionIds(ArrayList<ContactItem> ctcItems) {
        Set<String> incompatUuids = QueuedConnRequestHelper.getIncompatUuids();
        if (incompatUuids != null && incompatUuids.size() > 0) {
            for (String id : incompatUuids) {
                //find all contact ids
                ArrayList<String> ctcIds = ContactCache.getInstance().getContactIdsForUuid(id);
                if (ctcIds != null && ctcIds.size() > 0) {
                    for (String ctcId : ctcIds) {
                        removeContactById(ctcItems, ctcId);
                    }
                }
            }
        }
    }

    /**
     * Removes only the first contact whose key equals ctcId; a second item with the same key stays
     * in the list.
     */
    private void removeContactById(ArrayList<ContactItem> ctcItems, String ctcId) {
        if (ctcId == null || ctcItems == null || ctcItems.size() <= 0) {
            return;
        }
        for (Iterator<ContactItem> iterator1 = ctcItems.iterator(); iterator1.hasNext(); ) {
            ContactItem contactItem = iterator1.next();
            if (contactItem.getKey() != null && contactItem.getKey().equals(ctcId)) {
                iterator1.remove();
                break;
            }
        }
    }

    //color functions

    private int accentColor() {
        if (activity != null) {
            return ThemeColorResolver.getInstance().resolveColor("accent_color_bg", activity.getTheme());
        }
        return ThemeColorResolver.getInstance().resolveColor("accent_color_bg", ApplicationNekt.getAppContext().getTheme());
    }

    /**
     * Like the other color helpers, resolves against the activity theme when present, otherwise
     * against the application theme.
     */
    private int successColor() {
        if (activity != null) {
            return ThemeColorResolver.getInstance().resolveColor("success_color", activity.getTheme());
        }
        return ThemeColorResolver.getInstance().resolveColor("success_color", ApplicationNekt.getAppContext().getTheme());
    }

    private int successBackground() {
        if (activity != null) {
            return ThemeColorResolver.getInstance().resolveColor("success_color_bg", activity.getTheme());
        }
        return ThemeColorResolver.getInstance().resolveColor("success_color_bg", ApplicationNekt.getAppContext().getTheme());
    }

    /**
     * Starts from the theme's colorAccent and replaces it for known states: 11 gives the success
     * background, 10 the success color, 21 the accent background; other values keep colorAccent.
     */
    private int colorForType(int cnstate) {
        int color = (activity != null) ?
                ThemeColorResolver.getInstance().resolveColor("colorAccent", activity.getTheme()) :
                ThemeColorResolver.getInstance().resolveColor("colorAccent", ApplicationNekt.getAppContext().getTheme());
        switch (cnstate) {
            case 11:
                color = successBackground();
                break;
            case 10:
                color = successColor();
                break;
            case 21:
                color = accentColor();
                break;
        }
        return color;
    }

    /**
     * State 20 gives the invite text and every other state, including 11, gives the connect text.
     */
    private String buttonLabel(int cnstate) {
        int strRes = R.string.conn_state_rolo_connect;
        switch (cnstate) {
            case 10:
                strRes = R.string.conn_state_rolo_connect;
                break;
            case 20:
                strRes = R.string.conn_state_non_rolo_invite;
                break;
        }
        // Reads the string from activity with no fallback, so this needs a non-null activity,
        // unlike the color helpers.
        return activity.getString(strRes);
    }
}
