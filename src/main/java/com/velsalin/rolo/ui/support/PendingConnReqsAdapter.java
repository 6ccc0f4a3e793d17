/*
 * Binds a RecyclerView of pending connection requests in one of two modes chosen by setData. Mode
 * 1 shows the sent list, where every row is a request card with accept and reject buttons. Any
 * other mode shows the received list, where each entry's getPosition value picks either a header
 * row (2023) or a contact card (2011, 2013, 2017). getItemViewType, onCreateViewHolder and
 * onBindViewHolder all switch on the same codes, so a new code must be added to each. Cards are
 * collapsed to zero height to hide them and restored before each bind, because RecyclerView reuses
 * holders. Clicks go to the activity given to setListener.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.ListEntry;
import com.velsalin.rolo.themes.ThemeColorResolver;
import com.velsalin.rolo.themes.customviews.RoloCard;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.activities.ActivityPendingConnReqs;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class PendingConnReqsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries shown in mode 1. setData replaces this reference rather than copying the list.
     */
    private ArrayList<ListEntry> sentItems = new ArrayList<ListEntry>();
    /**
     * Entries shown in every mode other than 1. Each entry's getPosition value is used as that
     * row's view type.
     */
    private ArrayList<ListEntry> receivedItems = new ArrayList<ListEntry>();
    /**
     * Receives accept, reject and profile-open clicks. The click handlers call it directly, so it
     * must be set through setListener before any row is clicked.
     */
    private ActivityPendingConnReqs listener;
    /**
     * A value of 1 selects the sent list and any other value selects the received list. Only
     * setData sets it.
     */
    private int mode;
    private final ActivityPendingConnReqs activity;


    public PendingConnReqsAdapter(ActivityPendingConnReqs activity) {
        this.activity = activity;
    }

    /**
     * Looks up the contact behind a request by its type code. For 2011 the payload string is
     * treated as a phone number. For 2013 the payload text is mapped to a contact id through the
     * cache, and that id is then loaded. For 2017 the contact comes straight from the payload
     * record. Any other code is logged and yields null, which callers treat as a card to hide.
     */
    private ContactItem getContactForRequest(int reqType, ListEntry item) {
        ContactItem contactItem = null;

        switch (reqType) {
            case 2011: {
                String pNumber = item.getPayloadAsString();
                contactItem = ContactCache.getInstance().getContactByNumber(pNumber);
            }
            break;
            case 2013: {
                String email = item.getPayloadAsText();
                String cache = ContactCache.getInstance().getContactIdForUuid(email);
                contactItem = ContactCache.getInstance().getContactById(cache);
            }
            break;
            case 2017:
                contactItem = item.getPayloadAsRecord().getContact();
                break;
            default: {
                logDebug("PANIC: unknown sent req: " + reqType);
            }
            break;
        }
        return contactItem;
    }


    /**
     * Renders a 2011 entry. If the request's contact is not in the cache, the card is collapsed
     * instead of showing empty fields.
     */
    private void bindInviteCard(final int reqType, final ConnectionViewHolder holder, final ListEntry listEntry, String text) {
        final ContactItem contact = getContactForRequest(reqType, listEntry);
        if (contact == null) {
            hideCard(holder.card, "PANIC failed rendering invite_to_rolo card, null cache");
            return;
        }

        bindSentContact(holder, contact, listEntry, text);
    }

    /**
     * Renders a 2017 entry from its Connection. The name comes from the connection, and the avatar
     * from the cached contact when there is one. Otherwise the avatar comes from the connection's
     * display URL, and avatar clicks are cleared so a reused holder does not keep an earlier
     * handler.
     */
    private void bindConnectionCard(int reqType, ConnectionViewHolder holder, Connection conn, String typeValue) {
        String title = conn.getContactName();
        if (title != null) {
            holder.connectionName.setText(title);
        }

        final ContactItem contact = conn.getContact();

        if (contact != null) {
            bindProfileFields(holder, contact, contact.hashCode(), contact.getTitle(), contact.getTitle());
            holder.profileImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContact(v, contact.getKey());
                }
            });
        } else {
            logDebug("cache info null for xid: " + conn.getConnectionId());
            bindAvatarFromUrl(holder, conn.getContactDisplay());
            holder.profileImageContainer.setOnClickListener(null);
        }

        // A time of 0 or less leaves the label blank; for example, 0 gives an empty string.
        Long time = conn.getUpdateTime();
        String timestamp = "";
        if (time > 0) {
            timestamp = Utilities.formatRelativeDate(time);
        }
        holder.updatedTime.setText(timestamp);
        // Received-list cards show no accept/reject area and no connected message.
        hideActionViews(holder);
    }

    /**
     * Renders a 2013 entry the same way as bindInviteCard. It differs only in the lookup path
     * getContactForRequest takes for this code.
     */
    private void bindInviteToRoloCard(final int reqType, ConnectionViewHolder holder, final ListEntry listEntry, String typeValue) {
        ContactItem contact = getContactForRequest(reqType, listEntry);
        if (contact == null) {
            hideCard(holder.card, "PANIC failed rendering invite_to_rolo card, null cache");
            return;
        }
        bindSentContact(holder, contact, listEntry, typeValue);
    }

    /**
     * Logs why the card is dropped, then gives it zero-height params and hides it. showCard undoes
     * both steps.
     */
    private void hideCard(RoloCard card, String loggingText) {
        logDebug(loggingText);
        // this is to shrink view height at runtime
        RecyclerView.LayoutParams emptyParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, 0);
        card.setLayoutParams(emptyParams);
        card.setVisibility(View.GONE);
    }

    /**
     * Undoes hideCard on a reused holder. Cards that are already visible keep their current
     * params.
     */
    private void showCard(RoloCard card) {
        if (card.getVisibility() == View.GONE) {
            card.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            card.setVisibility(View.VISIBLE);
        }
    }

    private void hideActionViews(ConnectionViewHolder holder) {
        holder.connectedMsg.setVisibility(View.GONE);
        holder.actionLayout.setVisibility(View.GONE);
    }

    /**
     * Draws the letter tile first, then shows the photo over it only when the contact has a photo
     * URL. Without a URL the photo view is cleared and hidden so the tile shows through.
     */
    private void bindProfileFields(ConnectionViewHolder holder, ContactItem contact, int viewType, String text, String sourceText) {
        String url = Utilities.getPhotoUrl(contact);
        AvatarHelper.setAvatarInitial(ApplicationNekt.getAppContext(), holder.profileTileLayout, holder.profileLetterTile, text, sourceText);

        if (Utilities.isEmpty2(url)) {
            ImageUtils.clearImage(holder.profileImage);
            holder.profileImage.setVisibility(View.GONE);
        } else {
            int side = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
            ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), holder.profileImage, side, side);
            holder.profileImage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fills a card for a contact resolved from a list entry: title, avatar, click-to-open on the
     * avatar, an optional hint line and the entry's relative timestamp.
     */
    private void bindSentContact(ConnectionViewHolder holder, ContactItem contact, ListEntry listEntry, String typeValue) {
        holder.connectionName.setText(contact.getTitle());
        bindProfileFields(holder, contact, contact.hashCode(), contact.getTitle(), contact.getTitle());
        holder.profileImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContact(v, contact.getKey());
            }
        });

        // With a null typeValue, the hint view keeps whatever visibility and text it already had.
        if (typeValue != null) {
            holder.connectionHint.setVisibility(View.VISIBLE);
            holder.connectionHint.setText(typeValue);
            // The hint colour comes from the theme attribute named roloTertiaryTextColor, resolved
            // against the application context's theme.
            Resources.Theme theme = ApplicationNekt.getAppContext().getTheme();
            int color = ThemeColorResolver.getInstance().resolveColor("roloTertiaryTextColor", theme);
            holder.connectionHint.setTextColor(color);
        }

        Long time = listEntry.getTimestampValue();
        String timestamp = "";
        if (time > 0) {
            timestamp = Utilities.formatRelativeDate(time);
        }
        holder.updatedTime.setText(timestamp);

        hideActionViews(holder);
    }

    /**
     * Chooses the avatar source for a request: the cached contact when present, otherwise the
     * connection's display URL. When both are null, nothing is bound.
     */
    private void bindReceivedContact(ConnectionViewHolder holder, final ContactItem contact, Connection conn) {
        if (contact != null) {
            bindProfileFields(holder, contact, contact.hashCode(), contact.getTitle(), contact.getTitle());
            holder.profileImageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContact(v, contact.getKey());
                }
            });
        } else {
            if (conn != null) {
                logDebug("cache info null for xid: " + conn.getConnectionId());
                bindAvatarFromUrl(holder, conn.getContactDisplay());
                holder.profileImageContainer.setOnClickListener(null);
            }
        }
    }


    /**
     * Renders one mode 1 row from the Connection held in a sent-list entry. showCard runs first so
     * that a holder collapsed by an earlier bind becomes visible again; the status check below may
     * then collapse it once more.
     */
    private void bindReceivedRequest(ConnectionViewHolder holder, Connection conn) {
        logDebug("Creating received request card");
        showCard(holder.card);

        int connStatus = conn.getStatus();
        // status 5: already connected, so the request card is hidden
        if (connStatus == 5) {
            hideCard(holder.card, "PANIC Found connected card");
            return;
        }
        String title = conn.getContactName();
        if (title != null) {
            holder.connectionName.setText(title);
        }
        ContactItem contactItem = conn.getContact();
        bindReceivedContact(holder, contactItem, conn);

        holder.connectionHint.setText(conn.getHint());

        // Unlike the other cards, this one uses formatTimestamp rather than a relative date. A
        // time of 0 or less shows an empty label.
        Long time = conn.getUpdateTime();
        String timestamp = "";
        if (time > 0) {
            timestamp = Utilities.formatTimestamp(conn.getUpdateTime());
        }
        holder.updatedTime.setText(timestamp);
        showActionButtons(holder, conn);
        conn.notifyIfNeeded();
    }


    /**
     * Renders a received-list contact entry. The entry's index gives the request type, which picks
     * the card binder. Layout rules and the divider are then set for every type, including an
     * unknown type whose card was just hidden.
     */
    private void bindItem(ConnectionViewHolder m, Object item) {
        ListEntry listEntry = (ListEntry) item;
        showCard(m.card);
        int reqType = listEntry.getIndex();

        switch (reqType) {
            case 2011: {
                bindInviteCard(reqType, m, listEntry, null);
            }
            break;
            case 2013: {
                bindInviteToRoloCard(reqType, m, listEntry, null);
            }
            break;
            case 2017: {
                Connection conn = listEntry.getPayloadAsRecord();
                bindConnectionCard(reqType, m, conn, null);
            }
            break;
            default: {
                hideCard(m.card, "PANIC unknown reqType: " + reqType);
            }
            break;
        }

        {
            // These rules are added to the holder's existing params object, so repeating them on
            // each bind leaves the same rules in place. addRule with only a verb stores the rule
            // as RelativeLayout.TRUE.
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) m.connectionHint.getLayoutParams();
            para.addRule(RelativeLayout.ALIGN_BOTTOM);
            m.connectionHint.setLayoutParams(para);
        }

        {
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) m.connectionName.getLayoutParams();
            // -1 is RelativeLayout.TRUE, which centres the name vertically in its parent.
            para.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            m.connectionName.setLayoutParams(para);
        }

        {
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) m.updatedTime.getLayoutParams();
            para.addRule(RelativeLayout.CENTER_VERTICAL, -1);
            m.updatedTime.setLayoutParams(para);
        }


        // Entries whose level is 2029 get no divider and all others show one. The visibility is
        // set both ways because a reused holder may have hidden the divider for an earlier entry.
        if (listEntry.getLevel() == 2029) {
            m.divider.setVisibility(View.GONE);
        } else {
            m.divider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the avatar straight from a URL at the standard avatar size, for when no cached contact
     * exists. The letter tile is left as it was.
     */
    private void bindAvatarFromUrl(ConnectionViewHolder holder, String url) {
        int side = Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size);
        ImageUtils.loadImageUncached(url, ApplicationNekt.getAppContext(), holder.profileImage, side, side);
        holder.profileImage.setVisibility(View.VISIBLE);
    }

    /**
     * Header payloads must be Strings; the cast throws for any other payload type.
     */
    private void bindHeader(SectionTitleViewHolder m, ListEntry listEntry) {
        m.sectionTitle.setText((String) listEntry.getPayload());
    }

    /**
     * Sends all of this adapter's diagnostics through Utilities.log at level 5, with a fixed
     * prefix.
     */
    private void logDebug(String msg) {
        Utilities.log(5, "---> (AdapterConnectionRequests):" + msg);
    }


    /**
     * Shows the accept and reject buttons for a pending request. Each click hands the bound
     * Connection to the listener.
     */
    private void showActionButtons(final ConnectionViewHolder holder, final Connection connection) {
        holder.connectedMsg.setVisibility(View.GONE);

        holder.acceptButton.setVisibility(View.VISIBLE);
        holder.rejectButton.setVisibility(View.VISIBLE);

        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAcceptClicked(connection);
            }
        });
        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRejectClicked(connection);
            }
        });
        holder.actionLayout.setVisibility(View.VISIBLE);
    }


    public int getMode() {
        return this.mode;
    }

    public void setListener(ActivityPendingConnReqs listener) {
        this.listener = listener;
    }

    /**
     * Replaces both lists and the mode together, then redraws every row. The lists are kept by
     * reference.
     */
    public void setData(ArrayList<ListEntry> sent, ArrayList<ListEntry> received, int uiMode) {
        this.sentItems = sent;
        this.receivedItems = received;
        this.mode = uiMode;
        notifyDataSetChanged();
    }


    /**
     * Opens a contact's profile through the listener. If the key is empty or missing from the
     * cache, it instead logs the not_a_rolo_contact string and shows it in a toast.
     */
    private void openContact(View v, String key) {
        Context context = ApplicationNekt.getAppContext();

        if (Utilities.isEmpty2(key)) {
            Utilities.log(5, context.getResources().getString(R.string.not_a_rolo_contact));
            Toast.makeText(ApplicationNekt.getAppContext(), context.getResources().getString(R.string.not_a_rolo_contact), Toast.LENGTH_SHORT).show();
            return;
        }
        ContactItem contact = ContactCache.getInstance().getContactById(key);

        if (contact != null) {
            listener.openContactProfile(contact, contact.getTitle());
        } else {
            Utilities.log(5, context.getResources().getString(R.string.not_a_rolo_contact));
            Toast.makeText(ApplicationNekt.getAppContext(), context.getResources().getString(R.string.not_a_rolo_contact), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Counts the list that the mode selects. For example, with 3 sent and 5 received entries, mode
     * 1 gives 3 and any other mode gives 5.
     */
    @Override
    public int getItemCount() {
        ArrayList<ListEntry> items;

        if (getMode() == 1) {
            items = sentItems;
        } else {
            items = receivedItems;
        }

        return items.size();
    }


    /**
     * In mode 1 every row is a request card (type 1). Otherwise the received entry's getPosition
     * value is the view type, which onCreateViewHolder and onBindViewHolder switch on.
     */
    @Override
    public int getItemViewType(int position) {
        if (getMode() == 1) {
            return 1;
        }
        return receivedItems.get(position).getPosition();
    }

    /**
     * Dispatches on the same type codes as onCreateViewHolder, so each cast matches the holder
     * created for that type. Type 1 reads from the sent list; every other type reads from the
     * received list.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConnectionViewHolder m = null;
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: {
                m = (ConnectionViewHolder) holder;
                bindReceivedRequest(m, sentItems.get(position).getPayloadAsRecord());
            }
            break;
            case 2011:
            case 2013:
            case 2017: {
                m = (ConnectionViewHolder) holder;
                bindItem(m, receivedItems.get(position));
            }
            break;
            case 2023: {
                SectionTitleViewHolder hh = (SectionTitleViewHolder) holder;
                bindHeader(hh, receivedItems.get(position));
            }
            break;
            default: {
                logDebug("(onBindViewHolder) PANIC unknown viewType: " + viewType);
            }
            break;
        }
    }

    /**
     * Header rows (2023) and card rows (1, 2011, 2013, 2017) use different layouts and holder
     * classes. Any other type is logged.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 2023: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_conn_cards_header, null);
                SectionTitleViewHolder holder = new SectionTitleViewHolder(view);
                return holder;
            }
            case 1:
            case 2011:
            case 2013:
            case 2017: {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_conn_cards, null);
                ConnectionViewHolder holder = new ConnectionViewHolder(itemView);
                return holder;
            }
        }
        logDebug("(onCreateViewHolder)PANIC unknown viewType: " + viewType);
        return null;
    }
}
