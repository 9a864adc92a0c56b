package com.rf.otg.search;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    // the screen is closed after each test
    private ActivityController<SearchActivity> controller;

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void hyphenatedKeywordFindsPhotosAndANewSearchAfterAPauseShowsItsOwn() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // as a search submitted in the news feed sends it: encoded and lowercased
        Intent intent = new Intent(TestSupport.context(), SearchActivity.class);
        intent.putExtra("keyword", "golden-hour");
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchActivity activity = controller.get();
        GridView grid = (GridView) activity.findViewById(R.id.grid_search);
        // photo 1002 has the keyword "golden hour"
        waitForPhoto(grid, "1002");
        assertEquals("Search: golden-hour", activity.getActionBar().getTitle().toString());

        controller.pause().resume();
        ((SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_search))
                .onQueryTextSubmit("Portrait");
        waitForPhoto(grid, "1003");
    }

    private static void waitForPhoto(final GridView grid, final String id) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                        && ((com.rf.api.library.v1.models.RFPhoto) grid.getAdapter().getItem(0)).id.equals(id);
            }
        });
    }
}
