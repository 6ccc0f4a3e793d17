/*
 * Feeds a dialpad grid from the T9Language word list. Each row is a comma-separated string: a key
 * label, then two text columns in which the literal "null" means blank. Every key view is tagged
 * with its position. A tap sends the key label to the StatusListener, and long presses on
 * positions 10 and 0 take their own paths. Positions 9 and 11 use their own layouts, and
 * findKeyForLetter maps a letter back to its key through the same rows.
 */
package com.velsalin.rolo.ui.support;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.R;
import com.velsalin.rolo.language.T9Language;
import com.velsalin.rolo.util.Utilities;

import java.util.ArrayList;

public class DialpadAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {


    /**
     * Rows read as "key,text1,text2". findKeyForLetter needs at least two columns, and bindItem
     * needs three when the layout has alpha_text.
     */
    ArrayList<String> items;
    StatusListener listener;

    public DialpadAdapter() {
        setHasStableIds(true);
        items = T9Language.getInstance().getLanguageWordList();


    }

    /**
     * Returns the first character of the first row whose second column contains the letter,
     * ignoring case, or ' ' when no row does. Example: for a row "2,abc,null", 'B' gives '2'.
     */
    public char findKeyForLetter(char letter){
        for (String i : items){
            String[] item = i.split(",");
            if (!item[1].equalsIgnoreCase("null") && item[1].toLowerCase().contains(String.valueOf(letter).toLowerCase())){
                return item[0].charAt(0);
            }
        }
        return ' ';
    }

    /**
     * Type 1 gives the normal key layout, 2 the layout used at position 9, and any other type the
     * layout used at position 11.
     */
    public DialpadViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialpad_grid_layout, parent, false);

            DialpadViewHolder holder = new DialpadViewHolder(v);
            return holder;
        }else if (viewType == 2){
            // spl layout
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialpad_grid_layout_spl, parent, false);

            DialpadViewHolder holder = new DialpadViewHolder(v);
            return holder;
        }
        // spl hash layout
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialpad_grid_layout_spl_hash, parent, false);

        DialpadViewHolder holder = new DialpadViewHolder(v);
        return holder;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Layouts without alpha_text show only the key label. With it, when the third column is
     * "null", the second column moves to secText and alphaText is blanked. Otherwise column two
     * goes to alphaText and column three to secText. Example: "2,abc,null" shows "abc" in secText.
     */
    public void bindItem(DialpadViewHolder viewHolder, int position) {
        String row = items.get(position);
        if (!Utilities.isEmpty2(row)) {
            String[] colValues = row.split(",");

            viewHolder.numberText.setText(colValues[0]);
            if (viewHolder.alphaText != null) {
                if (colValues[2].trim().equals("null")) {
                    if (colValues[1].trim().equals("null"))
                        viewHolder.secText.setText("");
                    else
                        viewHolder.secText.setText(colValues[1]);
                    viewHolder.alphaText.setText("");
                } else {
                    if (colValues[1].trim().equals("null"))
                        viewHolder.alphaText.setText("");
                    else
                        viewHolder.alphaText.setText(colValues[1]);
                    if (colValues[2].trim().equals("null"))
                        viewHolder.secText.setText("");
                    else
                        viewHolder.secText.setText(colValues[2]);
                }

            }

        }
        // The tag and listeners are set even for empty rows, so every key responds to taps.
        viewHolder.cardView.setTag(Integer.valueOf(position));
        viewHolder.cardView.setOnClickListener(this);
        viewHolder.cardView.setLongClickable(true);
        viewHolder.cardView.setOnLongClickListener(this);

    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }


    @Override
    public int getItemViewType(int position) {
        if (position == 9) {
            return 2;
        }

        else if (position == 11) {
            return 3;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((DialpadViewHolder) holder, position);
    }

    /**
     * Only the first column, the key label, is reported.
     */
    @Override
    public void onClick(View target) {
        int index = (int) target.getTag();
        if (listener != null) {
            String row = items.get(index);
            if (!Utilities.isEmpty2(row)) {
                String[] colValues = row.split(",");
                listener.onStatus(colValues[0]);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    /**
     * Position 10 reports its trimmed second column instead of the label. Position 0 lets the
     * listener decide through isActive. Any other key consumes the long press without doing
     * anything.
     */
    @Override
    public boolean onLongClick(View target) {
        int index = (int) target.getTag();
        if (listener != null) {
            if (index == 10) {
                String row = items.get(index);
                if (!Utilities.isEmpty2(row)) {
                    String[] colValues = row.split(",");
                    listener.onStatus(colValues[1].trim());
                }
            } else if (index == 0) {
                return listener.isActive();
            }
        }
        return true;
    }


    static class DialpadViewHolder extends RecyclerView.ViewHolder {
        public TextView numberText;
        public TextView alphaText;
        public TextView secText;
        View cardView;

        public DialpadViewHolder(View view) {
            super(view);
            this.numberText = (TextView) view.findViewById(R.id.number_text);
            this.alphaText = (TextView) view.findViewById(R.id.alpha_text);
            this.secText = (TextView) view.findViewById(R.id.sec_text);
            this.cardView = view.findViewById(R.id.card_view);
        }
    }

}
