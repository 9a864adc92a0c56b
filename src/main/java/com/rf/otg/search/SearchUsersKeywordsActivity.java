/*
 * Search screen that, when started with action code 1001, shows two tabs with user-search and
 * keyword-search fragments, and otherwise shows a single user-search layout. While the activity is
 * in the foreground, local broadcasts named by HIDE_TABBAR and SHOW_TABBAR hide or show the tab
 * widget.
 */
package com.rf.otg.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.rf.otg.R;

public class SearchUsersKeywordsActivity extends FragmentActivity {

	/**
	 * Static, so code outside the activity can reach the tab host. This class sets it only in
	 * setupTabs.
	 */
	public static FragmentTabHost fTabHost;
	private static String TAB_USER = "user_tab";
	private static String TAB_KEYWORD = "keyword_tab";

	public static String ACTION_CODE = "actioncode";
	public static String HIDE_TABBAR = "hideTabBar";
	public static String SHOW_TABBAR = "showTabBar";
	private LocalBroadcastManager bm;

	int action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bm = LocalBroadcastManager.getInstance(this);

		// The extra defaults to 0 when it is missing, which selects the user-search layout.
		action = this.getIntent().getIntExtra(ACTION_CODE, 0);
		if (action == 1001) {
			this.getActionBar().setTitle(getResources().getString(R.string.search));
			setupTabs();
		} else {

			this.getActionBar().setTitle(getResources().getString(R.string.search_users_id));
			setContentView(R.layout.user_search_activity);
		}

	}

	private void setupTabs() {
		setContentView(R.layout.fragmenttabhost_search);

		fTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// The host is set up with the support fragment manager before any tab is added.
		fTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		fTabHost.addTab(createSpec(TAB_USER, R.string.users), UserSearchFragment.class, null);
		fTabHost.addTab(createSpec(TAB_KEYWORD, R.string.keywords), KeywordSearchFragment.class, null);

	}

	private TabHost.TabSpec createSpec(String tag, int resId) {
		// Each tab uses its own indicator view carrying a text label.
		View view = View.inflate(this, R.layout.search_tab_layout, null);
		TextView txtLabel = (TextView) view.findViewById(R.id.txt_tab_label);
		txtLabel.setText(resId);
		return fTabHost.newTabSpec(tag).setIndicator(view);
	}

	private void toogleTabBar(boolean show) {
		// Relies on fTabHost having been set by setupTabs.
		fTabHost.getTabWidget().setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private BroadcastReceiver mHideTabBarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			toogleTabBar(false);
		}
	};

	private BroadcastReceiver mShowTabBarReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			toogleTabBar(true);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Registered in onResume and unregistered in onPause, so tab-bar broadcasts are acted on
		// only while the activity is in the foreground.
		bm.registerReceiver(mHideTabBarReceiver, new IntentFilter(HIDE_TABBAR));
		bm.registerReceiver(mShowTabBarReceiver, new IntentFilter(SHOW_TABBAR));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		bm.unregisterReceiver(mHideTabBarReceiver);
		bm.unregisterReceiver(mShowTabBarReceiver);
	}
}
