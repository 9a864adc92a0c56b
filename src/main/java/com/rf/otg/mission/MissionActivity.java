/*
 * Sets the mission layout after super.onCreate has run CaptureImageActivity's setup. It then takes
 * the tab fragment declared in that layout and calls latestButtonPressed on it. onDestroy writes a
 * debug log line.
 */
package com.rf.otg.mission;

import android.os.Bundle;
import android.util.Log;

import com.rf.otg.R;
import com.rf.otg.camera.CaptureImageActivity;

/**
 * Hosts the mission tabs and runs the image flow of CaptureImageActivity.
 */
public class MissionActivity extends CaptureImageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mission_main_activity);

        // The fragment exists only once setContentView has inflated the layout that declares it.
        MissionMainFragment tabFragment = (MissionMainFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_mission_tab);

        tabFragment.latestButtonPressed();
    }

    @Override
	public void onStop() {
		super.onStop();
	}
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d("des","mission on destroy");
    }
}
