/*
 * Lists contacts as follow cards, plus an invite card for one special key. getItemViewType returns
 * 100 for the invite key and 101 for every other contact. inflateViewHolder picks the layout from
 * that type, and bindItem wires the clicks to the FeedViewListener. Tapping follow on a contact
 * card reports the contact's key, removes it from the list and animates the removal. Tapping the
 * contact area opens its feed. On the invite card, both areas call onStart3.
 */
package com.velsalin.rolo.ui.support;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.homefeed.FeedViewListener;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.ThemeIconResources;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class SocialConnectionAdapter extends RecyclerView.Adapter {

    private ArrayList<ContactItem> contacts;
    ContactCache prefs;
    FeedViewListener listener = null;
    /**
     * Used for avatar letters and image loading rather than each view's own context.
     */
    private Context context;

    public SocialConnectionAdapter(Context context, FeedViewListener listener ) {
        this.context = context;
        setHasStableIds(true);
        prefs = ContactCache.getInstance();
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SocialViewHolder) holder, position);
    }

    /**
     * Type 101 inflates the follow card, and every other type inflates the invite card.
     */
    public SocialViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 101) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_connection_follow_card, null);
            SocialViewHolder viewHolder = new SocialViewHolder(view);
            return viewHolder;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_connection_invite_card, null);
            SocialViewHolder viewHolder = new SocialViewHolder(view);
            return viewHolder;
        }
    }

    /**
     * The contact is captured at bind time, so the follow handler reports the right key even after
     * the row has moved.
     */
    public void bindItem(final SocialViewHolder holder, final int pos) {
        int type = getItemViewType(pos);
        if (type == 101) {
            final ContactItem item = contacts.get(pos);
            String name = item.getTitle();
            holder.contactName.setText(name);
            bindAvatar(holder, item, item.getTitle());

            holder.followContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bound position is stale once earlier rows have been removed
                    int position = holder.getAdapterPosition();
                    // NO_POSITION means the row is being removed or has not been laid out yet, so
                    // a second quick tap does nothing.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    listener.onUuidChanged(item.getKey());
                    // Removing by the current position and then calling notifyItemRemoved shifts
                    // later rows without rebinding the whole list.
                    contacts.remove(position);
                    Utilities.log(Log.WARN, "follow contact flag changed: " + item.getKey());
                    notifyItemRemoved(position);
                }
            });

            holder.contactContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFeedNamed(item, item.getTitle());
                }
            });
        } else {
            // The invite card sets no name. It shows an icon from the theme's icon set instead of
            // a photo.
            holder.profileImage.setImageResource(ThemeIconResources.getInstance().getIconIds(18)[0]);
            holder.contactContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStart3();
                }
            });

            holder.followContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onStart3();
                }
            });
        }
    }

    /**
     * The letter square is always drawn, with the name used for both its text and key arguments. A
     * photo is loaded over it only when the URL is non-empty. Otherwise the image is cleared and
     * hidden, so a recycled card does not show another contact's photo.
     */
    private void bindAvatar(SocialViewHolder holder, ContactItem item, String name) {
        String contactPhotoUrl = Utilities.getPhotoUrl(item);
        AvatarHelper.setAvatarSquare(context, holder.profileTileLayout, holder.profileLetterTile, name, name);
        if (!Utilities.isEmpty2(contactPhotoUrl)) {
            ImageUtils.loadImageUncached(contactPhotoUrl, context, holder.profileImage, Utilities.getDimensionPixels(R.dimen.social_connect_avatar_width),
                    Utilities.getDimensionPixels(R.dimen.social_connect_avatar_size));
            holder.profileImage.setVisibility(View.VISIBLE);
        } else {
            ImageUtils.clearImage(holder.profileImage);
            holder.profileImage.setVisibility(View.GONE);
        }
    }

    public void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }

    @Override
    public int getItemCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public long getItemId(int pos) {
        // Returns the contact's hashCode, or 0 before any list is set.
        if (contacts != null) {
            return contacts.get(pos).hashCode();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int pos) {
        // Compares the key with the invite sentinel. Every other key counts as a normal follow
        // card.
        if (contacts.get(pos).getKey().equals("#$INVITE_CTC_ID$#")) {
            return 100;
        }
        return 101;
    }

    public static class SocialViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout contactContainer;
        public RelativeLayout followContainer;
        public ImageView profileImage;
        public TextView contactName;
        public TextView followText;
        public RelativeLayout profileTileLayout;
        public TextView profileLetterTile;

        public SocialViewHolder(View itemView) {
            super(itemView);
            contactContainer = (RelativeLayout) itemView.findViewById(R.id.profile_contact_container);
            followContainer = (RelativeLayout) itemView.findViewById(R.id.following_container);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_image);
            contactName = (TextView) itemView.findViewById(R.id.contact_name);
            followText = (TextView) itemView.findViewById(R.id.follow_text);
            profileTileLayout = (RelativeLayout) itemView.findViewById(R.id.profile_tile_layout);
            profileLetterTile = (TextView) itemView.findViewById(R.id.profile_letter_tile);
        }

    }

}
