/*
 * Shows a list of string options inside a dialog and reports the tapped one. Each row's container
 * is tagged with its option text. A tap dismisses the owning dialog and then passes that text to
 * the OptionSelectListener.
 */
package com.velsalin.rolo.themes.dialogs.listeners;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsalin.rolo.R;

import java.util.ArrayList;

public class MenuOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * Held by reference; each string is both a row's label and the value reported on tap.
	 */
	private ArrayList<String> options;
	private OptionSelectListener listener;
	private Dialog dialog;
	
	public MenuOptionsAdapter(ArrayList<String> options, OptionSelectListener listener, Dialog dialog) {
		this.options = options;
		this.listener = listener;
		this.dialog = dialog;
	}
	
	@Override
	public int getItemCount() {
		return options.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only makes MenuOptionViewHolder.
		MenuOptionViewHolder viewHolder = (MenuOptionViewHolder) holder;
		String item = options.get(position);
		viewHolder.text.setText(item);
		// The text itself is the tag, so the listener receives a string rather than a position,
		// and two equal options cannot be told apart.
		viewHolder.container.setTag(item);
		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissal comes first, so the listener runs after the dialog has been asked to
				// close.
				dialog.dismiss();
				listener.onSelect(v.getTag().toString());
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MenuOptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_option_item_layout, parent, false));
	}

	private static class MenuOptionViewHolder extends RecyclerView.ViewHolder {
		private TextView text;
		private LinearLayout container;
		
		private MenuOptionViewHolder(View itemView) {
			super(itemView);
			
			text = (TextView) itemView.findViewById(R.id.menu_option_item_text);
			container = (LinearLayout) itemView.findViewById(R.id.menu_option_item_container);
		}
	}
}
