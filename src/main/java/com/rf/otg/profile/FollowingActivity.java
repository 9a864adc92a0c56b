/*
 * Displays the following_activity layout as a FragmentActivity, so support-library fragments
 * declared in that layout can run.
 */
package com.rf.otg.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rf.otg.R;

public class FollowingActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.following_activity);

	}

}
