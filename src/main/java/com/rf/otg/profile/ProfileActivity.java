/*
 * Only inflates the profile_activity layout in onCreate; nothing here reads the intent, so its
 * extras are taken from the activity's intent by what the layout hosts.
 */
package com.rf.otg.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rf.otg.R;

/**
 * Shows another user's profile. ProfileFragment reads the extras user, profile, firstname,
 * lastname, otherUserFollowStatus and isOtherUserProfile from this activity's intent.
 */
public class ProfileActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
    }
}
