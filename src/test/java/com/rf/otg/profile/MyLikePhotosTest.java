/*
 * Checks paging of the liked photos screen. The grid loads pages as it is drawn, and a tap opens a
 * pager fragment at the tapped photo. Moving past the middle of what is loaded makes the pager
 * fetch the next page, which both the grid and the pager must then show. The second test repeats
 * this after the screen was stopped and restarted, and after one page request failed while the
 * server address pointed somewhere unreachable. That address is restored before paging continues.
 */
package com.rf.otg.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.mission.MissionActivityTest;

@RunWith(RobolectricTestRunner.class)
public class MyLikePhotosTest {

    @Test
    public void likedPhotosPageOnInTheGridAndThePager() throws Exception {
        TestSupport.startBackend();
        // What addAcceptedPhotos returns for 84 new photos of anna is passed to addLikes, so demo
        // likes them all.
        BackendState.addLikes("demo", BackendState.addAcceptedPhotos("anna", 84));
        TestSupport.signIn("demo", "demo123");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ProfileFragment profile = ProfileFragmentTest.openProfileTab(home);
        final Button likes = (Button) profile.getView().findViewById(R.id.button_like);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return likes.isEnabled();
            }
        });
        likes.performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        final MyLikePhotosActivity activity = TestSupport.launch(MyLikePhotosActivity.class, next);
        final GridView grid = (GridView) activity.findViewById(R.id.grid_likephotos);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A count of 80 means both the first page and the second page, which the grid asks
                // for while drawing, have arrived.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 80;
            }
        });
        assertEquals(activity.getString(R.string.my_likes_photos), activity.getActionBar().getTitle().toString());

        // The grid loads the second page as it is drawn; past the middle of the loaded photos the pager asks for the next page.
        grid.performItemClick(null, 60, 60);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the fragment tagged kImgDetailPager and its pager view must exist before
                // the pager is read.
                return activity.getSupportFragmentManager().findFragmentByTag("kImgDetailPager") != null
                        && activity.findViewById(R.id.pager) != null;
            }
        });
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The pager must open on the tapped position.
        assertEquals(60, pager.getCurrentItem());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both adapters must reach 85, the full liked list, which shows that the page
                // fetched by the pager also reached the grid.
                return pager.getAdapter().getCount() == 85 && grid.getAdapter().getCount() == 85;
            }
        });
    }

    @Test
    public void likedPhotosPageOnAfterTheUserLeftAndAPageFailed() throws Exception {
        TestSupport.startBackend();
        BackendState.addLikes("demo", BackendState.addAcceptedPhotos("anna", 84));
        TestSupport.signIn("demo", "demo123");
        Intent intent = new Intent(TestSupport.context(), MyLikePhotosActivity.class).putExtra("user", "demo");
        ActivityController<MyLikePhotosActivity> controller = Robolectric.buildActivity(MyLikePhotosActivity.class, intent).setup();
        final GridView grid = (GridView) controller.get().findViewById(R.id.grid_likephotos);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 80;
            }
        });
        // The user leaves the app and comes back; the page the pager then asks for fails once.
        controller.pause().stop().restart().start().resume();
        // The failure counter is taken before the tap, so its one failed answer is caught.
        int[] failed = TestSupport.count("GetLikedPhotoListFailed");
        // serverUnreachable returns the address that was in use before, and that value is passed
        // back below to restore it.
        String previous = MissionActivityTest.serverUnreachable("http://localhost:1/rest/");
        grid.performItemClick(null, 60, 60);
        TestSupport.waitForCount(failed, 1);
        // The address is restored only after the failure, so the request made by moving the pager
        // reaches the backend again.
        MissionActivityTest.serverUnreachable(previous);
        final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // Moving to 61, still past the middle of the 80 loaded photos, makes the pager ask again
        // for the page that failed.
        pager.setCurrentItem(61, false);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 85 && grid.getAdapter().getCount() == 85;
            }
        });
    }
}
