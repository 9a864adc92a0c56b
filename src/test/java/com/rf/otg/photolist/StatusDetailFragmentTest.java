/*
 * Checks that tapping a photo in the review list opens its status page with the tab bar hidden.
 * The page must show the status, the description and one label per keyword, and back must restore
 * the tab bar and the list. The tab is opened through PhotoListFragmentTest.reviewTab, with 6
 * rows.
 */
package com.rf.otg.photolist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class StatusDetailFragmentTest {

    @Test
    public void tappedPhotoShowsItsStatusPageWithoutTheTabBar() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        HomeActivity home = PhotoListFragmentTest.reviewTab(6);
        ListView list = (ListView) home.findViewById(R.id.lvPhotos);
        final View tabBar = home.findViewById(R.id.main_tab_layout);

        // row 1 is the newest photo, 1005: rejected, keywords street and market
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Idling lets the status page's fragment commit before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, tabBar.getVisibility());
        assertEquals(home.getString(R.string.rejected), ((TextView) home.findViewById(R.id.tvStat)).getText().toString());
        assertEquals("Night market", ((TextView) home.findViewById(R.id.tvDesc)).getText().toString());
        final ViewGroup keywords = (ViewGroup) home.findViewById(R.id.keywordsContainer);
        // The keyword labels are added after the page shows, so the test waits for both of them.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return keywords.getChildCount() == 2;
            }
        });
        // white labels on a dark ground, readable under the light theme
        assertEquals(Color.DKGRAY, ((ColorDrawable) keywords.getChildAt(0).getBackground()).getColor());

        // Back closes the status page, after which the tab bar and the list must be visible again.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lvPhotos).getVisibility());
    }
}
