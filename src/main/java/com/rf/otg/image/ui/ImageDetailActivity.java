/*
 * Hosts the image detail screen; onCreate only inflates image_detail_activity, so everything shown
 * comes from that layout.
 */
package com.rf.otg.image.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rf.otg.R;

public class ImageDetailActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_detail_activity);
	}

}
