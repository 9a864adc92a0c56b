/*
 * Sets the layout for the stars screen and adds no other behaviour.
 */
package com.rf.otg.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rf.otg.R;

public class StarFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display layout
        setContentView(R.layout.star_fragment_activity);
 
    }

}
