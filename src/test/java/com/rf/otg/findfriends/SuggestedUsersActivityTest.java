/*
 * Tests the suggested users screen under Robolectric against the test back-end. signUpMembers()
 * adds members through the service's sign-up request so there are enough users to suggest. shown()
 * waits for the another button to become visible, then reads each row's name. The tests check that
 * five users are shown, that the next five leave out the one just followed, that suggestions
 * answered while the screen is stopped appear on return, and that no follow receivers stay
 * registered after destroy.
 */
package com.rf.otg.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.rf.otg.profile.FollowListTest;
import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SuggestedUsersActivityTest {

    /** Adds members through the sign-up request, so there are more than five to suggest. */
    private static void signUpMembers(int count) {
        int[] done = TestSupport.count("GetSignupCompleted");
        // All requests are sent before any waiting; the single wait then covers count completions
        // in total.
        for (int i = 1; i <= count; i++) {
            TestSupport.app().getService().getSignup("member" + i, "pass" + i, "member" + i + "@example.com",
                    "Member", "No" + i, "US", "", null);
        }
        TestSupport.waitForCount(done, count);
    }

    private static List<String> shown(final SuggestedUsersActivity activity) {
        final ListView list = (ListView) activity.findViewById(R.id.suggested_users_listView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The another button turning visible is taken as the sign that the list has been
                // filled.
                return activity.findViewById(R.id.suggested_uesrs_anotherButton).getVisibility() == View.VISIBLE;
            }
        });
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.textView_follow_detail)).getText().toString());
        }
        return names;
    }

    @Test
    public void showsFiveThenAnotherFiveWithoutTheOneJustFollowed() throws Exception {
        TestSupport.startBackend();
        // Six new members plus the existing users give more than five candidates, so a second five
        // can be shown.
        signUpMembers(6);
        TestSupport.signIn("demo", "demo123");
        ActivityController<SuggestedUsersActivity> controller = Robolectric.buildActivity(SuggestedUsersActivity.class).setup();
        SuggestedUsersActivity activity = controller.get();
        List<String> first = shown(activity);
        assertEquals(5, first.size());

        ListView list = (ListView) activity.findViewById(R.id.suggested_users_listView);
        int[] followed = TestSupport.count("UpdateFollowCompleted");
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_followers_follow).performClick();
        // Waits for the follow to complete before asking for another five, so the followed user
        // can be left out.
        TestSupport.waitForCount(followed, 1);
        activity.findViewById(R.id.suggested_uesrs_anotherButton).performClick();
        List<String> next = shown(activity);
        assertEquals(5, next.size());
        assertTrue(!next.contains(first.get(0)));
        // the first five's adapter lets its follow receivers go when the next five replace it
        controller.pause().stop().destroy();
        assertFalse(FollowListTest.followReceiversRegistered());
    }

    @Test
    public void suggestionsAnsweredWhileTheScreenIsAwayShowOnReturn() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        int[] answered = TestSupport.count("GetSuggestedUsersCompleted");
        ActivityController<SuggestedUsersActivity> controller;
        // the back-end answers only once the screen has been left
        synchronized (ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer")) {
            controller = Robolectric.buildActivity(SuggestedUsersActivity.class).setup().pause().stop();
        }
        TestSupport.waitForCount(answered, 1);
        // On return the suggestions answered while stopped must show, and destroying the screen
        // afterwards must leave no follow receivers registered.
        controller.restart().resume();
        assertFalse(shown(controller.get()).isEmpty());
        controller.pause().stop().destroy();
        assertFalse(FollowListTest.followReceiversRegistered());
    }
}
