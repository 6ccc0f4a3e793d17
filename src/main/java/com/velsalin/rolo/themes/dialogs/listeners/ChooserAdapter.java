/*
 * Binds a list of Section items into two-line chooser rows and reports the tapped Section to an
 * ItemClickListener. Each row's container carries its Section as a tag, so the click handler
 * passes the bound item straight to the listener.
 */
package com.velsalin.rolo.themes.dialogs.listeners;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.model.Section;

import java.util.ArrayList;

public class ChooserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	
	/**
	 * Held by reference; its size and order define the rows.
	 */
	private ArrayList<Section> items;
	private ItemClickListener listener;
	
	public ChooserAdapter(ArrayList<Section> items, ItemClickListener listener) {
		this.items = items;
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates ChooserViewHolder.
		ChooserViewHolder viewHolder = (ChooserViewHolder) holder;
		Section item = items.get(position);
		// A null key falls back to the call string resource. For example, a Section with a null
		// key shows that string above its identifier.
		viewHolder.primaryText.setText((item.getKey() == null) ? ApplicationNekt.getAppContext().getString(R.string.call) : item.getKey());
		viewHolder.secondaryText.setText(item.getIdentifier());
		viewHolder.container.setTag(item);
		viewHolder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the tag set above, so the listener gets the Section bound to this row even
				// after rebinding. The listener must not be null.
				listener.onItemClick(v.getTag());
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ChooserViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chooser_item, parent, false));
	}
	
	private static class ChooserViewHolder extends RecyclerView.ViewHolder {
		private TextView primaryText;
		private TextView secondaryText;
		private View container;
		
		private ChooserViewHolder(View itemView) {
			super(itemView);

			primaryText = (TextView) itemView.findViewById(R.id.chooser_text_one);
			secondaryText = (TextView) itemView.findViewById(R.id.chooser_text_two);
			container = itemView.findViewById(R.id.chooser_item_container);
		}
	}
	
}
