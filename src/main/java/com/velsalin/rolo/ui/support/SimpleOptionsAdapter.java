/*
 * Shows a list of share cards as toggle rows whose state is shown only by the icon, with no change
 * to background or text colour. setItems provides the shared list that counting, binding and
 * clicks all read. A click on a row flips its type between 0 and 1 in place, swaps the icon
 * directly and then updates the OK button of the host SelectFieldOptionsFragment from a check over
 * the whole list.
 */
package com.velsalin.rolo.ui.support;

import android.app.Activity;
import android.content.Context;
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
import com.velsalin.rolo.ui.fragments.SelectFieldOptionsFragment;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class SimpleOptionsAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private Context context;
    private Activity activity;
    /**
     * Every click casts this to SelectFieldOptionsFragment, so the host must be of that type.
     */
    private android.support.v4.app.Fragment host;
    private ArrayList<ShareCard> items;

    /**
     * Rows are not taken from here; setItems supplies them, and getItemCount reports 0 until it
     * has been called.
     */
    public SimpleOptionsAdapter(Context context, ArrayList<ProfileItem> items, Activity activity, android.support.v4.app.Fragment host) {
        super();
        this.context = context;
        this.activity = activity;
        this.host = host;

    }

    /**
     * Holds no card reference, because rows here differ only by their icon.
     */
    public static class SimpleOptionHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public ImageView icon;
        public RelativeLayout cardView;


        public SimpleOptionHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(R.id.select_title);
            this.icon = itemView.findViewById(R.id.select_option);
            this.cardView = itemView.findViewById(R.id.card_view);

        }
    }

    public SimpleOptionHolder createHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_field_options_row, null);
        SimpleOptionHolder optionHolder = new SimpleOptionHolder(view);
        return optionHolder;
    }

    public void bindHolder(SimpleOptionHolder holder, final int position) {
        ShareCard shareCard = items.get(position);
        holder.title.setText(shareCard.getPhone());
        // Listener and tag are set before the switch so that types 2 and 3 can then remove the
        // listener, and recycled rows of type 0 or 1 get it back.
        holder.cardView.setOnClickListener(this);
        holder.cardView.setTag(position);

        // Share types 2 and 3 are shown dimmed and cannot be toggled
        switch (shareCard.getShareType()) {
            case 0: {
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                break;
            }
            case 1: {
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                break;
            }
            case 2: {
                holder.cardView.setOnClickListener(null);
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                // 128 is about half of the full 255 alpha.
                holder.icon.setImageAlpha(128);

                break;
            }
            case 3: {
                holder.cardView.setOnClickListener(null);
                holder.icon.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                holder.icon.setImageAlpha(128);

                break;
            }
        }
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
        SimpleOptionHolder optionHolder = (SimpleOptionHolder) holder;
        bindHolder(optionHolder, position);
    }

    @Override
    public void onClick(View v) {
        // The position is read from the tag set at bind time.
        final int position = (Integer) v.getTag();
        ShareCard item = items.get(position);

        switch (v.getId()) {
            case R.id.card_view:
                RelativeLayout rl = (RelativeLayout) v;
                ImageView iv = rl.findViewById(R.id.select_option);
                TextView tv = rl.findViewById(R.id.select_title);
                View card = rl.findViewById(R.id.card);

                // Flips only between types 0 and 1 by writing into the shared item, and swaps the
                // icon directly without notifying the adapter.
                switch (item.getShareType()) {
                    case 0: {
                        item.setShareType(1);
                        iv.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_selected));
                        break;
                    }
                    case 1: {
                        item.setShareType(0);
                        iv.setImageDrawable(Utilities.getDrawableCompat(ApplicationNekt.getAppContext(), R.drawable.dont_show_again_normal));
                        break;
                    }
                }


                ((SelectFieldOptionsFragment) host).okButton.setAlpha(1.0f);
                ((SelectFieldOptionsFragment) host).okButton.setEnabled(true);
                // OK is enabled at full opacity first, then dimmed to 0.25 and disabled when
                // allFieldsValid returns true for the list; here okButton itself carries the
                // alpha.
                if (Utilities.allFieldsValid(items)) {
                    ((SelectFieldOptionsFragment) host).okButton.setAlpha(0.25f);
                    ((SelectFieldOptionsFragment) host).okButton.setEnabled(false);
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
        // Removes the click listeners from rows still attached so they stop calling this adapter.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            SimpleOptionHolder holder = (SimpleOptionHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            holder.cardView.setOnClickListener(null);
        }
    }
}
