/*
 * Exercises the home screen's news feed fragment. It covers paging the fresh feed as the grid
 * scrolls, switching to the following feed, the search menu item, a page reply that arrives after
 * the feed was switched, and a refused first page. Each test builds HomeActivity through the
 * shared controller field, and closeScreen pauses, stops and destroys it after every test.
 */
package com.rf.otg.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.search.SearchUsersKeywordsActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedFragmentTest {

    /**
     * Every test must assign this before it ends, because closeScreen calls methods on it
     * unconditionally.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void freshFeedPagesOnScrollFollowingFeedAndSearchButton() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // 6 accepted seed photos and 15 uploads by the verified demo user: two pages of 20
        TestSupport.uploadAcceptedPhotos("Upload", 15);

        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // the first page of 20 shows with less than 10 thumbnails below the screen, so the grid
        // asks for the second page at once
        grid.setSelection(19);
        // 6 seed photos plus 15 uploads make 21 items, and loading the second page moves the
        // fragment's currentPage to 2.
        waitForCount(grid, 21);
        // The fragment is found by the "home_tab" tag so its package-visible paging fields can be
        // read.
        assertEquals(2, ((NewsFeedFragment) activity.getSupportFragmentManager().findFragmentByTag("home_tab")).currentPage);

        activity.findViewById(R.id.button_following).performClick();
        // demo follows anna, who has two accepted photos
        waitForCount(grid, 2);

        shadowOf(activity).clickMenuItem(R.id.custom_search);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchUsersKeywordsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra(SearchUsersKeywordsActivity.ACTION_CODE, 0));
    }

    @Test
    public void aPagePendingWhenTheFeedIsSwitchedIsNotAddedToTheOtherFeed() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // 6 accepted seed photos and 35 uploads: three pages of 20
        TestSupport.uploadAcceptedPhotos("Upload", 35);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // The test waits for at least one full first page of 20 before switching feeds.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() >= 20;
            }
        });
        activity.findViewById(R.id.button_following).performClick();
        waitForCount(grid, 2);
        // back on the cached fresh feed, its next page is asked for, then the cached following
        // feed is shown before the back-end answers
        synchronized (ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer")) {
            activity.findViewById(R.id.button_fresh).performClick();
            grid.setSelection(grid.getAdapter().getCount() - 1);
            // Idling the main looper lets the scroll handling run, so isLoadMore is already set
            // when it is asserted.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(((NewsFeedFragment) activity.getSupportFragmentManager().findFragmentByTag("home_tab")).isLoadMore);
            activity.findViewById(R.id.button_following).performClick();
        }
        // once a later request is answered, the held-back one has been too
        int[] listed = TestSupport.count("GetCommentListCompleted");
        // Any request sent after the held one will do; its reply is counted by listed.
        TestSupport.app().getService().getCommentList("demo", "photo1003", 1, 10);
        TestSupport.waitForCount(listed, 1);
        // The following feed still has its 2 items, so the late fresh page was dropped rather than
        // appended.
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void aFailedFirstPageTakesTheLoadingAway() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // the session ends on the server, so the first page is refused
        TestSupport.backend("reset");
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity activity = controller.get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.get_photo_list_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the failure toast, the main layout is gone instead of being left in its loading
        // state.
        assertEquals(View.GONE, activity.findViewById(R.id.mainLayout).getVisibility());
    }

    private static void waitForCount(final GridView grid, final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter check comes first because the grid has no adapter until the first
                // reply is bound. The count must match exactly, not be at least.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
    }
}
