/*
 * Checks the search results screen opened with a keyword extra. It must show the matching photo,
 * ignore replies to searches it did not make while paused, show its own reply even when paused
 * before it arrives, and empty its grid when a search finds nothing. The controller field lets
 * closeScreen run the activity through destroy after each test.
 */
package com.rf.otg.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.SearchView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    // the screen is closed after each test
    private ActivityController<SearchActivity> controller;

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void hyphenatedKeywordFindsPhotosAndANewSearchAfterOrDuringAPauseShowsItsOwn() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // as a search submitted in the news feed sends it: encoded and lowercased
        Intent intent = new Intent(TestSupport.context(), SearchActivity.class);
        // The hyphenated keyword must still match a photo whose keyword has a space in its place.
        intent.putExtra("keyword", "golden-hour");
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.grid_search);
        // photo 1002 has the keyword "golden hour"
        waitForPhoto(grid, "1002");
        assertEquals("Search: golden-hour", activity.getActionBar().getTitle().toString());

        // a search of another search screen, opened over this one, adds nothing to its results
        controller.pause().stop();
        int[] foreign = TestSupport.count("GetSearchPhotoListCompleted");
        // A search sent straight through the service raises the same completion event as this
        // screen's own, yet the grid must still hold only 1002.
        TestSupport.app().getService().getSearchPhotoList(1, 20, "Portrait");
        TestSupport.waitForCount(foreign, 1);
        controller.restart().resume();
        waitForPhoto(grid, "1002");
        // after the search box is closed, a search in it still shows its own results, even when
        // the screen is paused before they arrive
        SearchView box = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // Opening, closing and reopening the box covers a search made after the box has been
        // closed once.
        box.setIconified(false);
        box.setIconified(true);
        box.setIconified(false);
        int[] found = TestSupport.count("GetSearchPhotoListCompleted");
        box.setQuery("Portrait", true);
        // Paused right after submitting, so the reply lands while the screen is paused.
        controller.pause();
        TestSupport.waitForCount(found, 1);
        controller.resume();
        waitForPhoto(grid, "1003");
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar_search).getVisibility());

        // a search without results leaves no thumbnail of the last one to tap
        int[] searched = TestSupport.count("GetSearchPhotoListCompleted");
        box.setQuery("quokka", true);
        TestSupport.waitForCount(searched, 1);
        // An empty result leaves an empty grid.
        assertEquals(0, grid.getCount());
    }

    private static void waitForPhoto(final GridView grid, final String id) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the grid holds exactly one photo with the given id.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                        && ((com.rf.api.library.v1.models.RFPhoto) grid.getAdapter().getItem(0)).id.equals(id);
            }
        });
    }
}
