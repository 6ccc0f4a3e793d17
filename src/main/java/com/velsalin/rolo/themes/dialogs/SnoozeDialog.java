/*
 * Shows a dialog that lists snooze choices in a vertical RecyclerView. The constructor stores the
 * snooze time. onCreate sets the layout, builds the list with a SnoozeAdapter that receives this
 * dialog and that time, and then applies the dialog params.
 */
package com.velsalin.rolo.themes.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velsalin.rolo.ApplicationNekt;
import com.velsalin.rolo.R;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.SnoozeAdapter;

public class SnoozeDialog extends SafeActivityDialog {
	
	private long snoozeTime;

	public SnoozeDialog(Activity context, long snoozeTime) {
		super(context);
		this.snoozeTime = snoozeTime;
	}
	
	private void setupList() {
		RecyclerView snoozeOptionsList = (RecyclerView) findViewById(R.id.snooze_options);
		LinearLayoutManager layoutManager = new LinearLayoutManager(ApplicationNekt.getAppContext());
		snoozeOptionsList.setLayoutManager(layoutManager);
		SnoozeAdapter adapter = new SnoozeAdapter(ApplicationNekt.getAppContext(), this, snoozeTime);
		snoozeOptionsList.setAdapter(adapter);
		// Tells the RecyclerView that its own size does not depend on the adapter's contents, so
		// item changes do not re-measure the list.
		snoozeOptionsList.setHasFixedSize(true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_snooze);
		setupList();
		
		ThemeHelper.applyDialogParams(this);
	}
	
}
