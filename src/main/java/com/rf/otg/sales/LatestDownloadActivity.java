/*
 * Shows the latest downloads screen by inflating the latest_download_activity layout and adds
 * nothing beyond that.
 */
package com.rf.otg.sales;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rf.otg.R;

/**
 * Activity showing the latest downloads.
 */
public class LatestDownloadActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest_download_activity);
	}
}
