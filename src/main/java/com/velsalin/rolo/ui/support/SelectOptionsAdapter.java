/*
 * Shows a list of share cards as toggle rows, each labelled with the card's phone text and styled
 * by its share type through background colour, text colour and icon. setItems supplies the one
 * list that getItemCount, binding and clicks all read; until it is called the list counts as
 * empty. A click flips the item's type between 0 and 1 in place and restyles that row directly
 * instead of rebinding it. It then updates the OK controls of the host FragmentSelectFieldOptions
 * from a check over the whole list.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.ProfileItem;
import com.velsalin.rolo.model.ShareCard;
import com.velsalin.rolo.ui.fragments.FragmentSelectFieldOptions;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class SelectOptionsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private Activity activity;
    private android.support.v4.app.Fragment host;
    private ArrayList<ShareCard> items;
    /**
     * highlightColor is the background for rows that are on or locked on, and dimColor is the
     * background for rows that are off; both are fixed in the constructor.
     */
    private int highlightColor;
    private int dimColor;

    /**
     * Only context, activity and the host fragment are stored here, and rows come later through
     * setItems. Every click casts the host to FragmentSelectFieldOptions, so it must be of that
     * type.
     */
    public SelectOptionsAdapter(Context context, ArrayList<ProfileItem> items, Activity activity, android.support.v4.app.Fragment host1) {
        super();
        this.context = context;
        this.activity = activity;
        this.host = host1;
        highlightColor = Color.WHITE;
        dimColor = Color.LTGRAY;

    }

    /**
     * Holds each row's views so that binding and clicks skip repeated lookups. card is held as a
     * plain View and is cast to CardView only on older platforms.
     */
    public static class OptionHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;
        public RelativeLayout cardView;
        public View card;


        public OptionHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.select_title);
            this.icon = itemView.findViewById(R.id.select_option);
            this.cardView = itemView.findViewById(R.id.card_view);
            this.card = itemView.findViewById(R.id.card);

        }
    }

    public OptionHolder createHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_field_options_row, null);
        OptionHolder optionHolder = new OptionHolder(view);
        return optionHolder;
    }

    /**
     * Sets the listener and tag on every bind because a recycled holder may still lack the
     * listener that was removed for a locked row. The tag stores the adapter position that onClick
     * uses to find the item.
     */
    public void bindHolder(OptionHolder holder, final int position) {
        ShareCard shareCard = items.get(position);
        holder.title.setText(shareCard.getPhone());
        holder.cardView.setOnClickListener(this);
        holder.cardView.setTag(position);

        // Default background; a share type outside 0 to 3 keeps it along with whatever text colour
        // and icon the recycled holder already had.
        int bg_color = highlightColor;

        // Share types 2 and 3 are shown dimmed and cannot be toggled
        switch (shareCard.getShareType()) {
            case 0: {
                bg_color = dimColor;
                holder.title.setTextColor(Color.GRAY);
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                break;
            }
            case 1: {
                bg_color = highlightColor;
                holder.title.setTextColor(Color.BLACK);
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));

                break;
            }
            case 2: {
                bg_color = dimColor;
                holder.title.setTextColor(Color.GRAY);
                holder.cardView.setOnClickListener(null);
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                // 128 is about half of the full 255 alpha, so the icon looks faded.
                holder.icon.setImageAlpha(128);

                break;
            }

            case 3: {
                bg_color = highlightColor;
                holder.title.setTextColor(Color.BLACK);
                holder.cardView.setOnClickListener(null);
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                holder.icon.setImageAlpha(128);

                break;
            }
        }
        // Below API 22 the card is coloured through CardView.setCardBackgroundColor; on newer
        // versions a plain background colour is set on it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
            ((CardView) (holder.card)).setCardBackgroundColor(bg_color);
        else holder.card.setBackgroundColor(bg_color);

    }

    public void setItems(ArrayList<ShareCard> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        OptionHolder optionHolder = (OptionHolder) holder;
        bindHolder(optionHolder, position);
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag written in bindHolder, so it is the index this row had
        // when it was last bound.
        final int position = (Integer) v.getTag();
        ShareCard item = items.get(position);

        switch (v.getId()) {
            case R.id.card_view:
                RelativeLayout rl = (RelativeLayout) v;
                ImageView iv = rl.findViewById(R.id.select_option);
                TextView tv = rl.findViewById(R.id.select_title);
                View card = rl.findViewById(R.id.card);


                int bg_color = highlightColor;
                // Only types 0 and 1 are flipped, and the item is changed in place, so the list
                // passed to setItems holds the new type. Example: a type 0 row becomes type 1 with
                // a white background, black text and the selected icon.
                switch (item.getShareType()) {
                    case 0: {
                        bg_color = highlightColor;
                        tv.setTextColor(Color.BLACK);
                        item.setShareType(1);
                        iv.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                        break;
                    }
                    case 1: {
                        bg_color = dimColor;
                        tv.setTextColor(Color.GRAY);
                        item.setShareType(0);
                        iv.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                        break;
                    }
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
                    ((CardView) (card)).setCardBackgroundColor(bg_color);
                else card.setBackgroundColor(bg_color);


                ((FragmentSelectFieldOptions) host).okButtonTitle.setAlpha(1.0f);
                ((FragmentSelectFieldOptions) host).okButton.setEnabled(true);
                // The OK controls are first enabled at full opacity. They are then dimmed to 0.25
                // and disabled whenever Utilities.allFieldsValid returns true for the whole list,
                // so that check alone sets the final state.
                if (Utilities.allFieldsValid(items)) {
                    ((FragmentSelectFieldOptions) host).okButtonTitle.setAlpha(0.25f);
                    ((FragmentSelectFieldOptions) host).okButton.setEnabled(false);
                }
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Removes the click listeners from rows that are still attached so those views stop
        // calling back into this adapter; only children attached at this moment are reached.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            OptionHolder holder = (OptionHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            holder.cardView.setOnClickListener(null);
        }
    }
}
