/*
 * Shows the bubbles that RoloscopeManager reports as overflow, one row each with an avatar, a name
 * and a number. The adapter is built in onViewCreated. reloadBubbles refills the adapter from the
 * manager whenever the fragment is unhidden. Tapping a row passes that bubble's normalized number
 * to the host activity's replaceBubble, so the host must be a RoloscopeOverlay.
 */
package com.velsalin.rolo.roloscope;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.ui.AvatarHelper;
import com.velsalin.rolo.util.ImageUtils;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class MoreBubblesFragment extends Fragment {

    private MoreBubblesAdapter adapter;
    /**
     * Only stored and returned by the two accessors below; nothing in this class reads it.
     */
    private boolean listEnabled;

    /**
     * Host activity, cast once in onViewCreated; every row click goes through it.
     */
    private RoloscopeOverlay overlay;

    /**
     * Copies the manager's overflow bubbles into a new list, so later changes to the manager's
     * list do not change the adapter's rows until the next reload. It then redraws every row.
     * onViewCreated must have run first, because that is where the adapter is created.
     */
    public void reloadBubbles() {
        ArrayList<RoloBubble> bubbles = new ArrayList<>(0);
        bubbles.addAll(RoloscopeManager.getInstance().getOverflowBubbles());
        adapter.setBubbles(bubbles);
        adapter.notifyDataSetChanged();
    }

    public void setListEnabled(boolean enabled) {
        listEnabled = enabled;
    }

    public boolean isListEnabled() {
        return listEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.ro_more_bubbles_fragment, container, false);
        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment becomes visible, so the rows reflect the overflow set at
        // the moment it is shown.
        if (!hidden) {
            reloadBubbles();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Throws ClassCastException if the fragment is hosted by any other activity.
        overlay = (RoloscopeOverlay) getActivity();

        RecyclerView bubblesRecycler = (RecyclerView) view.findViewById(R.id.ro_more_bubbles_recycler);
        bubblesRecycler.setLayoutManager(new LinearLayoutManager(view.getContext()));

        adapter = new MoreBubblesAdapter();
        bubblesRecycler.setAdapter(adapter);
    }

    private class MoreBubblesAdapter extends RecyclerView.Adapter<MoreBubbleViewHolder> {

        /**
         * Starts empty, so getItemCount is 0 until setBubbles supplies data.
         */
        private ArrayList<RoloBubble> bubbles = new ArrayList<>(0);

        @Override
        public MoreBubbleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRow(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MoreBubbleViewHolder holder, int position) {
            bindRow(holder, position);
        }

        public MoreBubbleViewHolder createRow(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the row's root layout parameters from XML are not
            // applied.
            View view = View.inflate(parent.getContext(), R.layout.ro_more_bubble_row, null);
            return new MoreBubbleViewHolder(view);
        }

        public void bindRow(MoreBubbleViewHolder holder, int position) {
            RoloBubble bubble = bubbles.get(position);

            // The name stays null unless the bubble has a photo URI, so a bubble without a photo
            // gets a letter tile built with no name.
            String name = null;
            if (bubble.getPhotoUri() != null) {
                name = bubble.getDisplayName();
                String processedPhotoUri = Utilities.getContactPhotoUrl(bubble.getPhotoUri());
                // An empty processed URL hides the image view. This also clears an image left over
                // from a recycled row.
                if (!Utilities.isEmpty2(processedPhotoUri)) {
                    // Loads the photo scaled to the avatar dimension in both width and height.
                    ImageUtils.loadImageUncached(processedPhotoUri, ApplicationNekt.getAppContext(), holder.profileImage,
                            Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size),
                            Utilities.getDimensionPixels(R.dimen.avatar_with_text_avatar_size));
                    holder.profileImage.setVisibility(View.VISIBLE);
                } else {
                    holder.profileImage.setVisibility(View.GONE);
                }
            } else {
                holder.profileImage.setVisibility(View.GONE);
            }
            // Runs for every row, with name null when there is no photo.
            AvatarHelper.setAvatarInitialThemed(ApplicationNekt.getAppContext(),
                    holder.profileTileLayout, holder.letterTile, name, null, ApplicationNekt.getAppContext().getResources().getDimension(R.dimen.ro_more_bubble_radius), true);


            // Falls back to the raw number when there is no display name. In that case the second
            // line stays hidden, so the number is not shown twice.
            holder.titleText.setText(bubble.getDisplayName() != null ? bubble.getDisplayName() : bubble.getRawNumber());
            // Hidden first so that a recycled row which showed a number before is reset.
            holder.contentText.setVisibility(View.GONE);
            if (bubble.getDisplayName() != null) {
                holder.contentText.setVisibility(View.VISIBLE);
                holder.contentText.setText(bubble.getRawNumber());
            }

            // The position is stored in the tag and read back in the click handler. The listener
            // is replaced on each bind.
            holder.rowLayout.setTag(position);
            holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.parseInt(v.getTag().toString());
                    RoloBubble bubble = bubbles.get(pos);
                    overlay.replaceBubble(bubble.getNormalizedNumber());
                }
            });
        }

        @Override
        public int getItemCount() {
            return bubbles.size();
        }

        /**
         * Only swaps the reference; the caller must then call notifyDataSetChanged, as
         * reloadBubbles does.
         */
        public void setBubbles(ArrayList<RoloBubble> bubbles) {
            this.bubbles = bubbles;
        }
    }

    /**
     * Looks up a row's child views once, when the row is inflated, so bindRow does not search for
     * them on every bind.
     */
    private static class MoreBubbleViewHolder extends RecyclerView.ViewHolder {

        public TextView titleText;
        public TextView contentText;
        public ImageView profileImage;
        public RelativeLayout profileTileLayout;
        public TextView letterTile;
        public RelativeLayout rowLayout;

        private MoreBubbleViewHolder(View view){
            super(view);
            titleText = (TextView) view.findViewById(R.id.ro_recycler_row_title_text);
            contentText = (TextView) view.findViewById(R.id.ro_recycler_row_content_text);
            profileImage = (ImageView) view.findViewById(R.id.ro_other_bubbles_profile_image);
            profileTileLayout = (RelativeLayout) view.findViewById(R.id.ro_other_bubbles_profile_tile_layout);
            letterTile = (TextView) view.findViewById(R.id.ro_other_bubbles_profile_letter_tile);
            rowLayout = (RelativeLayout) view.findViewById(R.id.ro_more_bubble_recycler_row_layout);
        }
    }

}
