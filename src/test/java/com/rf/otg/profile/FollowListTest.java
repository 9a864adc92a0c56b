/*
 * Drives the follower and following lists of the demo account against the test backend. Screens
 * are opened either from the own profile's buttons or straight from an intent shaped like the one
 * the profile sends. Rows are found by the "@name" line they show, and follow buttons are checked
 * both on screen and in BackendState. Two tests hold the backend lock while they act, so that
 * requests started inside the block are meant to be answered only after it ends. This is how a
 * list is made to answer while its screen is paused, and how two follow changes are made to
 * overlap. After a list screen is destroyed, the local broadcast registry is read by reflection to
 * show that no FollowListAdapter receiver is left.
 */
package com.rf.otg.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class FollowListTest {

    /** Opens the list that a button of the own profile starts, once the counts have arrived. */
    static Activity openList(int buttonId) {
        // Each call builds a fresh home screen, and the started intent is read from this screen's
        // shadow, so earlier screens do not affect which list opens.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ProfileFragment profile = ProfileFragmentTest.openProfileTab(home);
        final Button button = (Button) profile.getView().findViewById(buttonId);
        // The counts arrive asynchronously, so the click waits until the button is enabled.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isEnabled();
            }
        });
        button.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Only the follower button maps to FollowerActivity; any other id, such as
        // R.id.button_following, launches the intent as FollowingActivity.
        if (buttonId == R.id.button_follower) {
            return TestSupport.launch(FollowerActivity.class, next);
        }
        return TestSupport.launch(FollowingActivity.class, next);
    }

    /** The row of the given user once the list has been drawn. */
    static View row(Activity activity, final String username) {
        final ListView list = (ListView) activity.findViewById(R.id.follow_listView);
        // A one-element array lets the anonymous condition hand back the row it finds, because a
        // local it captures must be final.
        final View[] found = new View[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the child views the ListView has laid out are searched, so the user's row
                // must be on screen; until it is drawn, the condition stays false.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView detail = (TextView) list.getChildAt(i).findViewById(R.id.textView_follow_detail);
                    // Rows are matched on the detail line, which shows the user name after an @,
                    // for example "@carl" for carl.
                    if (detail.getText().toString().equals("@" + username)) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    @Test
    public void followersAndFollowingFollowUnfollowAndOpenProfiles() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");

        Activity followers = openList(R.id.button_follower);
        assertEquals(" 2 Followers", followers.getActionBar().getTitle().toString());
        Button carl = (Button) row(followers, "carl").findViewById(R.id.button_followers_follow);
        assertEquals("Follow", carl.getText().toString());
        // The label turns to Following straight after the click, before the backend has the
        // change; that change is only awaited below.
        carl.performClick();
        assertEquals("Following", carl.getText().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return BackendState.follows("demo", "carl");
            }
        });
        // Tapping the row itself, not its button, must start that user's profile as another user's
        // profile.
        row(followers, "anna").performClick();
        Intent profile = shadowOf(followers).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("anna", profile.getStringExtra("profile"));
        assertTrue(profile.getBooleanExtra("isOtherUserProfile", false));

        // In the following list, anna is already followed by demo, so her button starts as
        // Following and a click unfollows her.
        Activity following = openList(R.id.button_following);
        Button anna = (Button) row(following, "anna").findViewById(R.id.button_followers_follow);
        assertEquals("Following", anna.getText().toString());
        anna.performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !BackendState.follows("demo", "anna");
            }
        });
    }

    /** The list screen as the own profile opens it. */
    static Intent listIntent(Class<?> cls) {
        return new Intent(TestSupport.context(), cls).putExtra("user", "demo").putExtra("profile", "demo")
                .putExtra("followerCount", 2).putExtra("followingCount", 1);
    }

    /** The list answers while its screen is paused, shows on return, and its rows' receivers go when it closes. */
    static void answeredWhileAway(Class<? extends Activity> cls, String answer) throws Exception {
        // The counter is taken before the screen is built, so the list's first answer is not
        // missed.
        int[] answered = TestSupport.count(answer);
        ActivityController<? extends Activity> controller;
        // The screen is created and paused inside the backend lock, so the list request it sends
        // is meant to be answered only after the pause.
        synchronized (BackendState.lock()) {
            controller = Robolectric.buildActivity(cls, listIntent(cls)).setup().pause();
        }
        TestSupport.waitForCount(answered, 1);
        // Resuming must draw the answer that came while the screen was paused; row waits for
        // anna's row to appear.
        row(controller.resume().get(), "anna");
        // Closing the screen fully must unregister every receiver its rows set up, which
        // followReceiversRegistered checks.
        controller.pause().stop().destroy();
        assertFalse(followReceiversRegistered());
    }

    /** Whether any follow list adapter's receivers are still registered. */
    public static boolean followReceiversRegistered() throws Exception {
        // mReceivers is the private map of LocalBroadcastManager, keyed by registered receiver; it
        // is read by reflection because the class has no public way to list receivers.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(TestSupport.context()));
        for (Object receiver : registered.keySet()) {
            // Nested and anonymous classes of FollowListAdapter have binary names that start with
            // its name followed by a $, so any such receiver still in the map counts.
            if (receiver.getClass().getName().startsWith(FollowListAdapter.class.getName() + "$")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsAnsweredWhileAwayShowOnReturn() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        answeredWhileAway(FollowerActivity.class, "GetFollowersCompleted");
        answeredWhileAway(FollowingActivity.class, "GetFollowingCompleted");
    }

    @Test
    public void followAndUnfollowOfTwoRowsInQuickSuccessionBothGoThrough() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        Activity followers = TestSupport.launch(FollowerActivity.class, listIntent(FollowerActivity.class));
        View carl = row(followers, "carl").findViewById(R.id.button_followers_follow);
        View anna = row(followers, "anna").findViewById(R.id.button_followers_follow);
        // The follow update counter is taken before the clicks, so both answers are counted.
        int[] answered = TestSupport.count("UpdateFollowCompleted");
        // Both clicks are made while the backend lock is held, so the second request is sent
        // before the first one is answered.
        synchronized (BackendState.lock()) {
            carl.performClick();
            anna.performClick();
        }
        TestSupport.waitForCount(answered, 2);
        // carl started as Follow and anna as Following in demo's followers list, so the two clicks
        // must leave carl followed and anna unfollowed.
        assertTrue(BackendState.follows("demo", "carl"));
        assertFalse(BackendState.follows("demo", "anna"));
    }
}
