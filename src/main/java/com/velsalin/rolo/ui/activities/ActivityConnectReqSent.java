/*
 * Sets up a list screen: onCreate applies the theme, inflates the layout, makes the toolbar's back
 * icon close the screen, and attaches a vertical list with its adapter and divider lines. A
 * callback field passes each background result, with its task code, on to onAsyncResult.
 */
package com.velsalin.rolo.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsalin.rolo.R;
import com.velsalin.rolo.tasks.ValueCallback;
import com.velsalin.rolo.themes.ThemeHelper;
import com.velsalin.rolo.ui.support.ConnectReqSentAdapter;
import com.velsalin.rolo.ui.views.DividerDecoration;

public class ActivityConnectReqSent extends SyncResultActivity{
	private ValueCallback resultListener;
	private RecyclerView recyclerView;
	private DividerDecoration itemDecoration;
	ConnectReqSentAdapter adapter=null;
	LinearLayoutManager linearLayoutManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		ThemeHelper.applyActivityTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_req_sent);
		// getting a handle to toolbar from layout xml
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.actionbar_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		recyclerView =  (RecyclerView) findViewById(R.id.recycler_view);
		linearLayoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(linearLayoutManager);
		// The adapter starts as null, so on first creation this branch sets both the adapter and
		// the divider decoration; the check keeps them from being attached twice on the same
		// instance.
		if(adapter==null) {
			adapter = new ConnectReqSentAdapter(this);
			recyclerView.setAdapter(adapter);
			itemDecoration = new DividerDecoration(this);
			recyclerView.addItemDecoration(itemDecoration);
		}
		// Forwards each result and its task code to onAsyncResult.
		resultListener = new ValueCallback() {

			@Override
			public void onResult(Object obj, int task) {
				onAsyncResult(obj, task);
			}
		};
	}

	public void onAsyncResult(Object result, int requestCode) {

	}

}
