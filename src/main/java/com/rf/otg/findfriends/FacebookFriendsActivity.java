/*
 * Holds the find-friends fragments in one container and only adds the first step itself. It passes
 * every activity result on to the active Facebook session, when there is one.
 */
package com.rf.otg.findfriends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.rf.otg.R;

/**
 * Hosts the find-friends steps in find_friend_content: FacebookFriendsNoticeFragment first, which
 * swaps itself for FacebookFriendsResultFragment once the friends are known. The optional extra
 * "skipButtonTitle" names the notice's skip item.
 */
public class FacebookFriendsActivity extends FragmentActivity {

    /**
     * Read by SignInActivity after a Facebook sign-in to decide whether to open this screen.
     */
    public static boolean showFindFriendsView = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_friends_activity);
        setTitle(R.string.find_friends);

        // Adds the notice only on a fresh start. After recreation the fragment manager restores
        // whichever step was showing, and adding here again would stack a second notice.
        if (savedInstanceState == null) {
            FacebookFriendsNoticeFragment noticeFragment = new FacebookFriendsNoticeFragment();
            // A missing extra passes null to the fragment.
            noticeFragment.setSkipButtonTitle(getIntent().getStringExtra("skipButtonTitle"));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.find_friend_content, noticeFragment)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login is opened from this activity, so its result arrives here.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
