/*
 * Checks the stars screen opened from the own profile. It covers the total star count on the
 * profile, and one row per mission in which demo earned stars, with its title, count and date. It
 * also covers an error toast when the server cannot be reached, and an answer that arrived while
 * the screen was paused being shown on resume. The unreachable case changes the server address
 * inside try and restores the previous address in finally, so later tests reach the backend again.
 */
package com.rf.otg.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.mission.MissionActivityTest;

@RunWith(RobolectricTestRunner.class)
public class StarFragmentTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void starsListTheMissionsInWhichTheUserEarnedStars() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ProfileFragment profile = ProfileFragmentTest.openProfileTab(home);
        final Button stars = (Button) profile.getView().findViewById(R.id.button_star);
        // The button is enabled once the profile's counts have arrived, so the click waits for
        // that.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stars.isEnabled();
            }
        });
        // The profile shows the total number of stars before the list is opened.
        assertEquals("60", ProfileFragmentTest.text(profile, R.id.textView_star_num));
        stars.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        StarFragmentActivity activity = TestSupport.launch(StarFragmentActivity.class, next);
        final ListView list = (ListView) activity.findViewById(R.id.star_fragment_listView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three missions are expected, and the rows are read only after all three are laid
                // out.
                return list.getChildCount() == 3;
            }
        });
        View first = list.getChildAt(0);
        assertEquals(activity.getString(R.string.uploaded_first_photo), text(first, R.id.star_list_item_title_textView));
        assertEquals("10", text(first, R.id.star_list_item_count));
        // The date is 40 days back: 40 times 86400000 ms, one day each, is 3456000000 ms,
        // formatted as MMM dd, yyyy in the default locale.
        String achieved = new SimpleDateFormat("MMM dd, yyyy").format(new Date(System.currentTimeMillis() - 40 * 86400000L));
        assertEquals(achieved, text(first, R.id.star_list_item_date_textView));
        View verified = list.getChildAt(1);
        assertEquals(activity.getString(R.string.verified_identity), text(verified, R.id.star_list_item_title_textView));
        // A verified identity row carries no date.
        assertEquals("", text(verified, R.id.star_list_item_date_textView));
        assertEquals(activity.getString(R.string.approved_photo), text(list.getChildAt(2), R.id.star_list_item_title_textView));
    }

    @Test
    public void starsThatCannotBeLoadedSaySo() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // The address that was in use before is kept, so finally can restore it even if an
        // assertion fails.
        String previous = MissionActivityTest.serverUnreachable("http://localhost:1/rest/");
        try {
            // setupActivity starts the screen with no intent extras, and the failed load must show
            // the error toast.
            StarFragmentActivity activity = Robolectric.setupActivity(StarFragmentActivity.class);
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals(activity.getString(R.string.failed_to_get_mission_activity), ShadowToast.getTextOfLatestToast());
        } finally {
            MissionActivityTest.serverUnreachable(previous);
        }
    }

    @Test
    public void starsAnsweredWhileAwayShowOnReturn() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // The counter is taken before the screen exists, so its first answer is not missed.
        int[] answered = TestSupport.count("GetMissionActivityCompleted");
        ActivityController<StarFragmentActivity> controller;
        // The lock is held while the screen is set up and paused, so its mission request is meant
        // to be answered only after the pause.
        synchronized (BackendState.lock()) {
            controller = Robolectric.buildActivity(StarFragmentActivity.class).setup().pause();
        }
        TestSupport.waitForCount(answered, 1);
        // Resuming must show the three rows that arrived while the screen was paused.
        final ListView list = (ListView) controller.resume().get().findViewById(R.id.star_fragment_listView);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 3;
            }
        });
    }
}
