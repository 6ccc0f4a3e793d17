/*
 * Shows a read-only list of the contacts in a group, given as a list of phone numbers in the
 * launch intent. onCreate reads the title and numbers, and loadContacts resolves each number
 * through ContactCache into a ContactItem. GroupContactsAdapter then shows each item's name and
 * avatar, hiding the row's connect button, right icon and checkbox. The list is loaded once, at
 * creation.
 */
package com.velsalin.rolo.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.contacts.ContactCache;
import com.velsalin.rolo.model.ContactItem;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.ui.holders.ContactViewHolder2;
import com.velsalin.rolo.ui.views.ContactImageView;
import com.velsalin.rolo.ui.views.SpacingItemDecoration;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class ActivityShowGroupContacts extends SyncResultActivity {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ArrayList<String> phoneNumbers;
    private String groupTitle;

    /**
     * Created together with the spacing decoration in onCreate, so that the decoration is added
     * once along with the adapter.
     */
    private GroupContactsAdapter adapter;

    /**
     * Uses the contact-card row layout but shows only the avatar and name; every other control on
     * the row is hidden or has no listener.
     */
    private class GroupContactsAdapter extends RecyclerView.Adapter {
        private ArrayList<ContactItem> contacts;

        /**
         * Stores the caller's list without copying it; onCreate calls notifyDataSetChanged after
         * setting it.
         */
        public void setContacts(ArrayList<ContactItem> contacts) {
            this.contacts = contacts;
        }

        @Override
        public int getItemCount() {
            return contacts.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindViewHolder((ContactViewHolder2) viewHolder, position);
        }

        @Override
        public ContactViewHolder2 onCreateViewHolder(ViewGroup parent, int position) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.conn_list_rolo_connect_card, null);
            ContactViewHolder2 vh = new ContactViewHolder2(v);
            return vh;
        }

        /**
         * The initial-letter avatar is always set first. When there is a photo URL, the photo is
         * loaded over it at the avatar size. With no URL, the image view is cleared and hidden, so
         * the initial shows through.
         */
        private void bindAvatar(Context context, ContactImageView imageView, ContactItem contact, int position, String title) {
            String imageUrl = Utilities.getPhotoUrl(contact);

            // The position is passed as a string alongside the title.
            AvatarHelper.setAvatarInitial(context, imageView.avatarLayout, imageView.avatarInitial, title, "" + position);

            if (!Utilities.isEmpty2(imageUrl)) {
                //Load Contact Image
                ImageUtils.loadImageUncached(imageUrl, ApplicationNekt.getAppContext(), imageView.avatarImage,
                        Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size), Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
                imageView.avatarImage.setVisibility(View.VISIBLE);
            } else {
                //Clear Image and Hide Image Layout for avatar to take its place
                ImageUtils.clearImage(imageView.avatarImage);
                imageView.avatarImage.setVisibility(View.GONE);
            }
            //Hide the delete Image.
            imageView.badgeView.setVisibility(View.INVISIBLE);
        }

        private void bindViewHolder(ContactViewHolder2 holder, int position) {
            ContactItem item = this.contacts.get(position);

            // A null entry leaves the recycled holder showing whatever it last displayed.
            if (item == null) {
                return;
            }

            String title = item.getTitle();
            Context context = ApplicationNekt.getAppContext();

            bindAvatar(context, holder.profileImageContainer, item, position, title);

            holder.contactName.setText(title);

            String indexText = "" + (position);

            // Removes any click handler from the avatar, so tapping it does nothing in this list.
            holder.profileImageContainer.setOnClickListener(null);
            hideOptionalViews(holder, position);
        }

        /**
         * Runs on every bind, so recycled holders also keep these controls hidden.
         */
        private void hideOptionalViews(ContactViewHolder2 holder, int position) {
            holder.connectButton.setVisibility(View.GONE);
            holder.rightIconLayout.setVisibility(View.GONE);
            holder.selConnChkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Numbers with no cached contact are skipped, so the list can be shorter than the input. Each
     * number is looked up on its own: two numbers that resolve to the same contact give two rows,
     * and an input of ["a", "b", "c"] where only "b" is cached gives one row.
     */
    private ArrayList<ContactItem> loadContacts(ArrayList<String> phoneNumbers) {
        ArrayList<ContactItem> contacts = new ArrayList<>();

        for (String number : phoneNumbers) {
            ContactItem contact = ContactCache.getInstance().getContactByNumber(number);
            if (contact != null) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyActivityTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_group_contacts);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.hideOverflowMenu();
        toolbar.setNavigationIcon(R.drawable.close_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        groupTitle = getIntent().getStringExtra("group_title");
        // Without a non-empty group_title extra, the default activity title is kept.
        if (!Utilities.isEmpty2(groupTitle)) {
            setTitle(groupTitle);
        }

        // Get the contact phone number list
        phoneNumbers = getIntent().getStringArrayListExtra("phone_numbers");

        if (null == adapter) {
            adapter = new GroupContactsAdapter();
            recyclerView.setAdapter(adapter);

            // A left margin of very_lowest_margin, converted to whole pixels, is applied by the
            // spacing decoration, with no other inset.
            int marginLeft = (int) ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.very_lowest_margin);
            SpacingItemDecoration dividerItemDecoration = new SpacingItemDecoration(marginLeft, 0);
            recyclerView.addItemDecoration(dividerItemDecoration);
        }

        // load the contacts for the phone numbers
        adapter.setContacts(loadContacts(phoneNumbers));

        // notify the array list to display on ui
        adapter.notifyDataSetChanged();
    }

}
