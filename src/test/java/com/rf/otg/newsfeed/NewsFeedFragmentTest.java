package com.rf.otg.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.search.SearchUsersKeywordsActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedFragmentTest {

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
        waitForCount(grid, 21);
        assertEquals(2, ((NewsFeedFragment) activity.getSupportFragmentManager().findFragmentByTag("home_tab")).currentPage);

        activity.findViewById(R.id.button_following).performClick();
        // demo follows anna, who has two accepted photos
        waitForCount(grid, 2);

        shadowOf(activity).clickMenuItem(R.id.custom_search);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchUsersKeywordsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1001, next.getIntExtra(SearchUsersKeywordsActivity.ACTION_CODE, 0));
    }

    private static void waitForCount(final GridView grid, final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
    }
}
