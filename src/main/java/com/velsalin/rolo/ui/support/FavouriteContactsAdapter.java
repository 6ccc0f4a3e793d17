/*
 * Lays out favourite contacts as a grid with two tiles per RecyclerView row, and turns taps on
 * those tiles into calls or profile opens. setContacts supplies a flat list. getItemCount rounds
 * the contact count up to whole pairs, and bindRow maps row n to list indices 2n and 2n+1. All
 * four clickable views in a row share one listener, which reads the bound ContactItem from the
 * view tag. A tile tap goes to selectContact, which shows a number choice, asks the fragment to
 * reload the contact, or dials directly. A menu tap opens the profile. The fragment passed in must
 * be a ContactListFragment, because every callback casts it to that type.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.calllog.Listeners;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.model.GroupedContact;
import com.velsalin.rolo.model.Section;
import com.velsalin.rolo.prefs.AppPreferences;
import com.velsalin.rolo.prefs.FileOperationListener;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.fragments.ContactListFragment;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class FavouriteContactsAdapter extends RecyclerView.Adapter {

    /**
     * Flat list in which two consecutive entries fill one row. It stays null until setContacts is
     * called, and getItemCount treats null as zero rows.
     */
    private ArrayList<ContactItem> contacts;
    /**
     * The contact last tapped. It is kept so the dialog callback in showDefaultNumberDialog can
     * still read its selected flag after the dialog returns.
     */
    private GroupedContact selectedContact;
    /**
     * Holds the hosting fragment despite its name. It is cast to ContactListFragment for the
     * refresh, update and save callbacks, and its getActivity() supplies the Activity for the call
     * and recipient dialogs.
     */
    private android.support.v4.app.Fragment activity;

    public FavouriteContactsAdapter(android.support.v4.app.Fragment activity) {
        this.activity = activity;
        // Stable ids let RecyclerView match rows through getItemId when the data changes.
        setHasStableIds(true);
    }

    /**
     * One listener serves both tiles and both menu areas of every row. The tag set in bindRow
     * identifies the contact, and the clicked view's id chooses between calling and opening the
     * profile.
     */
    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views without a ContactItem tag are ignored. For a valid tag, the fragment's adapter
            // is refreshed before the action runs.
            if(view.getTag() != null && view.getTag() instanceof ContactItem){
                ((ContactListFragment) activity).refreshAdapter();
                final ContactItem item = (ContactItem) view.getTag();
                switch (view.getId()){
                    case R.id.fav_contact_item_one:
                    case R.id.fav_contact_item_two:
                        // A tile tap casts the item to GroupedContact, so tappable tiles depend on
                        // setContacts being given GroupedContact instances.
                        selectContact((GroupedContact) item);
                        break;
                    case R.id.fav_contact_item_one_menu_layout:
                    case R.id.fav_contact_item_two_menu_layout:
                        Utilities.openProfileFromFragment(activity, item, item.getTitle());
                        break;
                }


            }
        }
    };
    /**
     * Draws one tile. The letter avatar is always set first, and a photo is loaded over it only
     * when the contact has a photo URL. When there is no photo, the image is cleared and hidden
     * and the name area's background is removed, so a recycled holder does not keep the previous
     * contact's photo or gradient.
     */
    private void bindTile(RelativeLayout imageHolder, TextView placeHolderText, ImageView profileImg,
                          RelativeLayout mainTile, ContactItem contactItem) {


        String contactPhotoUrl = Utilities.getContactPhotoUrl(contactItem.getKey());
        AvatarHelper.setAvatarLetter(imageHolder.getContext(), imageHolder, placeHolderText, contactItem.getTitle(), contactItem.getKey());
        boolean hasProfileImage = !Utilities.isEmpty2(contactPhotoUrl);
        if ( hasProfileImage) {

            ImageUtils.loadImageWithHolder(contactPhotoUrl, imageHolder.getContext(), profileImg,
                    Utilities.getDimensionPixels(R.dimen.fav_contact_item_width),
                    Utilities.getDimensionPixels(R.dimen.fav_contact_item_height), mainTile);

            mainTile.setBackgroundResource(R.drawable.grid_name_bg_gradient);
            profileImg.setVisibility(View.VISIBLE);

        } else {
            ImageUtils.clearImage(profileImg);

            mainTile.setBackgroundResource(0);
            profileImg.setVisibility(View.GONE);
        }

    }

    /**
     * Chooses how to call the tapped contact. Because && binds tighter than ||, the test reads as
     * (keywords non-null and non-empty) or expanded. When it passes, a non-empty list of linked
     * entries goes to showDefaultNumberDialog, while a null or empty list makes the fragment
     * update the contact from the database instead. Otherwise the contact's header is handed
     * straight to the SIM selection for a call.
     */
    private void selectContact(GroupedContact item){
        selectedContact = item;
        if (selectedContact.getKeywords() != null && selectedContact.getKeywords().size() != 0 || selectedContact.isExpanded()) {
            ArrayList<Section> entries = selectedContact.getLinkedEntries();
            if (entries != null && entries.size() > 0) {
                showDefaultNumberDialog(selectedContact.getLinkedEntries());
            } else {
                Utilities.log(Log.WARN, "Speed dial: Parsed phone number list is empty. Query db.");
                ((ContactListFragment) activity).updateContact(selectedContact);
            }

        } else {
            Utilities.showSimSelectionForCall((Activity) activity.getActivity(), selectedContact.getHeader(), (FileOperationListener) null);
        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFavouriteHolder(parent, viewType);
    }

    /**
     * viewType is ignored because every row uses the same two-tile layout.
     */
    public FavouriteViewHolder createFavouriteHolder(ViewGroup parent, int viewType){
        View view = null;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.freq_contact_item, null);
        return new FavouriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((FavouriteViewHolder) holder, position);
    }

    /**
     * Row p covers list indices 2p and 2p+1. For example, with 5 contacts, row 2 shows index 4 and
     * hides the second tile.
     */
    public void bindRow(FavouriteViewHolder holder, int position) {
        // Each row shows two contacts side by side
        int i = 2*position;
        ContactItem contactItem = contacts.get(i);
        holder.itemOneName.setText(contactItem.getTitle());
        bindTile(holder.itemOneTile, holder.itemOneTileText, holder.itemOneImage, holder.itemOneNameContainer, contactItem);
        holder.itemOneMenu.setImageResource(R.drawable.favourites_more_option);
        holder.itemOneMenuLayout.setTag(contactItem);
        holder.itemOneContainer.setTag(contactItem);
        holder.itemOneMenuLayout.setOnClickListener(tagClickListener);
        holder.itemOneContainer.setOnClickListener(tagClickListener);

        // The second tile is bound only when index i+1 exists. Setting it back to VISIBLE matters
        // because a recycled holder may have had it hidden for an odd last row.
        if(contacts.size() > i+1) {
            ContactItem contactItem2 = contacts.get(i + 1);
            holder.itemTwoName.setText(contactItem2.getTitle());
            bindTile(holder.itemTwoTile, holder.itemTwoTileText, holder.itemTwoImage, holder.itemTwoNameContainer, contactItem2);
            holder.itemTwoMenu.setImageResource(R.drawable.favourites_more_option);
            holder.itemTwoContainer.setVisibility(View.VISIBLE);
            holder.itemTwoMenuLayout.setTag(contactItem2);
            holder.itemTwoContainer.setTag(contactItem2);
            holder.itemTwoMenuLayout.setOnClickListener(tagClickListener);
            holder.itemTwoContainer.setOnClickListener(tagClickListener);
        }else{
            holder.itemTwoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Caches the views of both tiles in a row so binding does not repeat findViewById. The "one"
     * fields serve index 2p and the "two" fields serve index 2p+1.
     */
    public static class FavouriteViewHolder extends RecyclerView.ViewHolder {
        private FrameLayout itemOneContainer;
        private ImageView itemOneImage;
        private TextView itemOneName;
        private ImageView itemOneMenu;
        private View itemOneMenuLayout;

        private FrameLayout itemTwoContainer;
        private ImageView itemTwoImage;
        private TextView itemTwoName;
        private ImageView itemTwoMenu;
        private View itemTwoMenuLayout;

        private RelativeLayout itemOneTile;
        private RelativeLayout itemTwoTile;
        private TextView itemOneTileText;
        private TextView itemTwoTileText;
        public RelativeLayout itemOneNameContainer;
        public RelativeLayout itemTwoNameContainer;

        public FavouriteViewHolder(View itemView) {
            super(itemView);
            itemOneContainer = (FrameLayout) itemView.findViewById(R.id.fav_contact_item_one);
            itemTwoContainer = (FrameLayout) itemView.findViewById(R.id.fav_contact_item_two);
            itemOneImage = (ImageView) itemView.findViewById(R.id.fav_contact_item_one_prof_img);
            itemTwoImage = (ImageView) itemView.findViewById(R.id.fav_contact_item_two_prof_img);
            itemOneName = (TextView) itemView.findViewById(R.id.fav_contact_item_one_name);
            itemTwoName = (TextView) itemView.findViewById(R.id.fav_contact_item_two_name);
            itemOneMenu = (ImageView) itemView.findViewById(R.id.fav_contact_item_one_menu);
            itemTwoMenu = (ImageView) itemView.findViewById(R.id.fav_contact_item_two_menu);
            itemOneMenuLayout = itemView.findViewById(R.id.fav_contact_item_one_menu_layout);
            itemTwoMenuLayout = itemView.findViewById(R.id.fav_contact_item_two_menu_layout);
            itemOneTile = (RelativeLayout) itemView.findViewById(R.id.fav_contact_item_one_tile_layout);
            itemTwoTile = (RelativeLayout) itemView.findViewById(R.id.fav_contact_item_two_tile_layout);
            itemOneTileText = (TextView) itemView.findViewById(R.id.fav_contact_item_one_tile_text);
            itemTwoTileText = (TextView) itemView.findViewById(R.id.fav_contact_item_two_tile_text);
            itemOneNameContainer = (RelativeLayout) itemView.findViewById(R.id.fav_contact_item_one_name_container);
            itemTwoNameContainer = (RelativeLayout) itemView.findViewById(R.id.fav_contact_item_two_name_container);
        }
    }

    public void setContacts(ArrayList<ContactItem> contacts) {
        this.contacts = contacts;
    }

    /**
     * With the upgrade flag set in preferences, the first non-null number is dialled without
     * asking, and nothing happens if there is none. Otherwise the primary number is dialled. When
     * there is no primary number, a recipient dialog lets the user pick one. This method reads
     * selectedContact, so selectContact must set it before the call.
     */
    public void showDefaultNumberDialog(ArrayList<Section> numbers) {
        if (AppPreferences.getBoolean3("KEY_UPGRADE_DEFAULT_IN_PROGRESS")) {
            String num = Utilities.getFirstNonNullNumber(numbers);
            if (num != null) {
                Utilities.showSimSelectionForCall((Activity) activity.getActivity(), num, (FileOperationListener) null);
            }
        } else {
            String num = Utilities.getPrimaryNumber(numbers);
            if (num != null) {
                Utilities.showSimSelectionForCall((Activity) activity.getActivity(), num, (FileOperationListener) null);
            } else {
                Utilities.log(Log.WARN, "Open popup to set default number");
                Listeners.BindListener listener = new Listeners.BindListener() {
                    @Override
                    public void onBind(Section entry) {
                        Utilities.log(Log.WARN, "Set default... in contacts");
                        // The selected flag is read when the user picks an entry, not when the
                        // dialog opened. The pick is saved as the default number only while that
                        // flag is false.
                        if (!selectedContact.isSelected()) {
                            // Set default in background
                            ((ContactListFragment) activity).saveDefaultNumber(entry);
                        }
                    }
                };
                // The contact's current selected state is passed to the dialog in a one-element
                // array.
                Utilities.showRecipientDialog(activity.getActivity(), numbers, listener, true, new boolean[]{selectedContact.isSelected()});
            }
        }

    }


    /**
     * Rounds up to whole rows. For example, 5 contacts gives 5/2 = 2, and the remainder of 1 adds
     * a third row. An empty or null list gives 0.
     */
    @Override
    public int getItemCount() {
        int itemCount = 0;
        if (contacts != null) {
            itemCount = contacts.size()/2;
            if(contacts.size()%2 != 0){
                itemCount++;
            }
        }
        return itemCount;
    }

    /**
     * Returns the hashCode of the list entry at index pos, or 0 before any list is set.
     */
    @Override
    public long getItemId(int pos) {
        if (contacts != null) {
            return contacts.get(pos).hashCode();
        }
        return 0;
    }

}
