/*
 * Tests the Facebook friends screen under Robolectric with a test Facebook user whose friends are
 * given by ID. findFriends() sets that user, passes the skip button title and sets the screen up,
 * keeping the controller for tests that pause and resume it. The @After method clears the test
 * user so no session carries into the next test. The tests cover which friends show with follow
 * buttons, invitations, the done and skip menu items, an empty friend list, a session closed
 * before the request is answered, and a reply that arrives while the screen is stopped.
 */
package com.rf.otg.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.rf.otg.profile.FollowListTest;
import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsActivityTest {

    @After
    public void signOutOfFacebook() throws Exception {
        Session.setTestUser(null, null);
    }

    private ActivityController<FacebookFriendsActivity> controller;

    private FacebookFriendsActivity findFriends(String skipTitle, String... friendIds) throws Exception {
        JSONObject[] friends = new JSONObject[friendIds.length];
        for (int i = 0; i < friendIds.length; i++) {
            friends[i] = new JSONObject().put("id", friendIds[i]);
        }
        // Every test signs in as the same Facebook identity; only the friend IDs differ.
        Session.setTestUser(new JSONObject().put("id", "3000003").put("email", "demo@example.com"), Arrays.asList(friends));
        Intent start = new Intent(TestSupport.context(), FacebookFriendsActivity.class);
        start.putExtra("skipButtonTitle", skipTitle);
        controller = Robolectric.buildActivity(FacebookFriendsActivity.class, start).setup();
        return controller.get();
    }

    @Test
    public void friendsUsingTheAppCanBeFollowedTheOthersInvitedThenDone() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        final FacebookFriendsActivity activity = findFriends("Close", "1000001", "5555");
        activity.findViewById(R.id.facebook_friends_facebookButton).performClick();
        // Of the two IDs passed, the list must settle at exactly one row, which shows as anna.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.facebook_friends_result_listview);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.facebook_friends_result_listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("@anna", ((TextView) row.findViewById(R.id.textView_follow_detail)).getText().toString());
        Button follow = (Button) row.findViewById(R.id.button_followers_follow);
        // demo already follows anna: the button unfollows
        assertEquals(activity.getString(R.string.following), follow.getText().toString());
        // The click flips the label from following to follow at once, without waiting for the
        // server.
        follow.performClick();
        assertEquals(activity.getString(R.string.follow), follow.getText().toString());

        activity.findViewById(R.id.facebook_friends_invite_button).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.request_sent).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        shadowOf(activity).clickMenuItem(R.id.facebook_friends_doneButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void friendsAnsweredWhileTheScreenIsAwayShowOnReturn() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        final FacebookFriendsActivity activity = findFriends("Close", "1000001");
        int[] answered = TestSupport.count("GetFriendsListFBCompleted");
        // the back-end answers only once the screen has been left
        synchronized (ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer")) {
            activity.findViewById(R.id.facebook_friends_facebookButton).performClick();
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return activity.findViewById(R.id.facebook_friends_result_listview) != null;
                }
            });
            // Stopped while the request is still outstanding; the reply tracked by answered is
            // awaited only after the lock is released.
            controller.pause().stop();
        }
        TestSupport.waitForCount(answered, 1);
        controller.restart().resume();
        // On return the list shows the one friend and the progress bar is hidden. After destroy,
        // no follow receivers may stay registered.
        assertEquals(1, ((ListView) activity.findViewById(R.id.facebook_friends_result_listview)).getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.facebook_friends_result_progressbar).getVisibility());
        controller.pause().stop().destroy();
        assertFalse(FollowListTest.followReceiversRegistered());
    }

    @Test
    public void aFailedFriendsRequestClosesTheProgressAndSaysSo() throws Exception {
        // No back-end is started here. The test runs main-looper tasks one at a time until the
        // session opens, then closes it so the friends request fails.
        FacebookFriendsActivity activity = findFriends("Close", "1000001");
        activity.findViewById(R.id.facebook_friends_facebookButton).performClick();
        // the session opens, then is closed before the friends request is answered
        while (!Session.getActiveSession().isOpened()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Session.getActiveSession().closeAndClearTokenInformation();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.failed_to_get_friends_list), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noFacebookFriendsShowsTheNoFriendsMessage() throws Exception {
        // With no friend IDs, the no-result message must be visible and the progress bar hidden.
        final FacebookFriendsActivity activity = findFriends("Close");
        activity.findViewById(R.id.facebook_friends_facebookButton).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.facebook_friends_no_result_msg) != null;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.facebook_friends_no_result_msg).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.facebook_friends_result_progressbar).getVisibility());
    }

    @Test
    public void skipTakesItsTitleFromTheCallerAndCloses() throws Exception {
        FacebookFriendsActivity activity = findFriends("Close");
        RoboMenu menu = new RoboMenu(activity);
        // The options menu is built by hand into a RoboMenu so the skip item's title can be read.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Close", menu.findItem(R.id.find_friends_skipButton).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.find_friends_skipButton);
        assertTrue(activity.isFinishing());
    }
}
