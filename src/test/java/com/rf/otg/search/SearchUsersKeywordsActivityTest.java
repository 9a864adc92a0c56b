/*
 * Checks the two-tab search screen. The keyword tab fills a grid with results and opens a photo
 * pager on a tap, and the users tab lists people whose follow buttons toggle on the server. open
 * builds the activity with an action code and keeps its controller, which closeScreen ends after
 * each test unless a test has already closed it and cleared the field. Other tests make the back
 * end unreachable or hold it back, to check that spinners hide on failure and that replies
 * arriving while the screen is paused or stopped still show.
 */
package com.rf.otg.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.image.ui.ImageDetailPager;
import com.rf.otg.mission.MissionActivityTest;
import com.rf.otg.profile.FollowListTest;
import com.rf.otg.profile.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class SearchUsersKeywordsActivityTest {

    private ActivityController<SearchUsersKeywordsActivity> controller;

    @After
    public void closeScreen() {
        // Null when a test has already closed the screen itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void keywordsTabPagesResultsSearchesAgainAfterAPauseAndOpensAPhoto() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // Uploads 43 accepted photos with the text "Mountain view" on top of the seeded ones.
        TestSupport.uploadAcceptedPhotos("Mountain view", 43);
        SearchUsersKeywordsActivity activity = open();
        // fTabHost is a static field of the activity; tab 1 holds the keyword fragment.
        SearchUsersKeywordsActivity.fTabHost.setCurrentTab(1);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        View tab = activity.getSupportFragmentManager().findFragmentByTag("keyword_tab").getView();
        EditText field = (EditText) tab.findViewById(R.id.et_search_keyword);
        GridView grid = (GridView) tab.findViewById(R.id.grid_search);

        // 2 seed photos and 43 uploads: the second page follows the first, the pager asks for the third
        field.setText("Mountain");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForCount(grid, 40);
        // Opening position 30 shows the photo pager, which then loads further results until it
        // counts all 45 matches.
        grid.performItemClick(grid, 30, 30);
        shadowOf(Looper.getMainLooper()).idle();
        final ViewPager photos = (ViewPager) activity.getSupportFragmentManager().findFragmentByTag("kImgDetailPager")
                .getView().findViewById(R.id.pager);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photos.getAdapter().getCount() == 45;
            }
        });
        // a search of SearchActivity, opened from the photo page, adds nothing to these results
        int[] foreign = TestSupport.count("GetSearchPhotoListCompleted");
        // A request from outside this screen raises the same completion event, yet the pager must
        // keep exactly 45 photos.
        TestSupport.app().getService().getSearchPhotoList(1, 40, "Portrait");
        TestSupport.waitForCount(foreign, 1);
        assertEquals(45, photos.getAdapter().getCount());
        activity.getSupportFragmentManager().popBackStackImmediate();
        // Views are looked up again after the back stack pops, since the tab's view may have been
        // rebuilt.
        tab = activity.getSupportFragmentManager().findFragmentByTag("keyword_tab").getView();
        field = (EditText) tab.findViewById(R.id.et_search_keyword);
        grid = (GridView) tab.findViewById(R.id.grid_search);
        // Back on the tab, the grid shows all 45 results the pager loaded.
        waitForCount(grid, 45);

        // a search without results leaves no thumbnail of the last one to tap
        int[] searched = TestSupport.count("GetSearchPhotoListCompleted");
        field.setText("quokka");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitForCount(searched, 1);
        assertEquals(0, grid.getCount());

        // A pause and resume before the next search checks that searching still works once the
        // screen returns.
        controller.pause().resume();
        field.setText("Portrait");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForCount(grid, 1);

        grid.performItemClick(grid, 0, 0);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        ImageDetailPager pager = (ImageDetailPager) activity.getSupportFragmentManager().findFragmentByTag("kImgDetailPager");
        assertEquals("1003", pager.dataSource.getPhotoList().photos.get(pager.dataSource.getSelectedPhotoIndex()).id);
        // While the photo pager shows, the tab bar is hidden.
        assertEquals(View.GONE, SearchUsersKeywordsActivity.fTabHost.getTabWidget().getVisibility());
    }

    @Test
    public void aKeywordSearchThatFailsHidesItsSpinner() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        SearchUsersKeywordsActivity activity = open();
        SearchUsersKeywordsActivity.fTabHost.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        View tab = activity.getSupportFragmentManager().findFragmentByTag("keyword_tab").getView();
        EditText field = (EditText) tab.findViewById(R.id.et_search_keyword);
        int[] failed = TestSupport.count("GetSearchPhotoListFailed");
        // serverUnreachable sets a new server address and returns the old one, which the finally
        // block puts back even if the wait fails.
        String previous = MissionActivityTest.serverUnreachable("http://localhost:1/rest/");
        try {
            field.setText("Mountain");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            TestSupport.waitForCount(failed, 1);
        } finally {
            MissionActivityTest.serverUnreachable(previous);
        }
        // A failed search must still hide the spinner.
        assertEquals(View.GONE, tab.findViewById(R.id.progressBar_search).getVisibility());
    }

    @Test
    public void usersTabFindsPeopleFollowsAndUnfollowsAndOpensAProfile() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        SearchUsersKeywordsActivity activity = open();
        View tab = activity.getSupportFragmentManager().findFragmentByTag("user_tab").getView();
        EditText field = (EditText) tab.findViewById(R.id.et_search_user);
        ListView list = (ListView) tab.findViewById(R.id.lv_search_user);

        // The surrounding spaces must not stop the search from finding the account.
        field.setText(" Anna ");
        View row = searchFirstRow(field, list);
        assertEquals("Anna Lee", text(row, R.id.textView_follow_title));
        assertEquals("@anna", text(row, R.id.textView_follow_detail));
        // demo follows anna
        assertEquals(activity.getString(R.string.following), text(row, R.id.button_followers_follow));

        // The button flips at once on tap; the search after the reply confirms the server kept the
        // unfollow.
        row.findViewById(R.id.button_followers_follow).performClick();
        assertEquals(activity.getString(R.string.follow), text(row, R.id.button_followers_follow));
        waitForFollowReply();
        assertEquals(activity.getString(R.string.follow), text(searchFirstRow(field, list), R.id.button_followers_follow));

        // A fresh row is built for the second tap, because the last search set a new adapter.
        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.button_followers_follow).performClick();
        waitForFollowReply();
        row = searchFirstRow(field, list);
        assertEquals(activity.getString(R.string.following), text(row, R.id.button_followers_follow));

        row.findViewById(R.id.follow_bg_layout).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("anna", profile.getStringExtra("profile"));
        assertEquals("demo", profile.getStringExtra("user"));
        // Closing here and clearing the controller stops closeScreen from destroying the activity
        // twice, and checks that no follow receivers stay registered once the screen is destroyed.
        closeScreen();
        controller = null;
        assertFalse(FollowListTest.followReceiversRegistered());
    }

    @Test
    public void aUserSearchAnsweredWhileTheScreenIsAwayShowsOnReturn() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        View tab = open().getSupportFragmentManager().findFragmentByTag("user_tab").getView();
        EditText field = (EditText) tab.findViewById(R.id.et_search_user);
        int[] answered = TestSupport.count("GetSearchUsersCompleted");
        // the back-end answers only once the screen has been left
        synchronized (ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer")) {
            field.setText("anna");
            field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            controller.pause().stop();
        }
        // The counter was taken before the search, so this waits for that reply alone.
        TestSupport.waitForCount(answered, 1);
        controller.restart().resume();
        // The reply that arrived while the screen was stopped is shown on return, and its spinner
        // is gone.
        assertEquals(1, ((ListView) tab.findViewById(R.id.lv_search_user)).getAdapter().getCount());
        assertEquals(View.GONE, tab.findViewById(R.id.searched_users_progressBar).getVisibility());
    }

    /** Runs the search typed in the field and returns a fresh view of the first row found. */
    private static View searchFirstRow(EditText field, final ListView list) {
        // The wait requires an adapter other than this one, so results left from the previous
        // search are never taken as the new ones.
        final ListAdapter before = list.getAdapter();
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter() != before && list.getAdapter().getCount() > 0;
            }
        });
        // getView with a null convert view builds a new row each time, so callers get its current
        // state.
        return list.getAdapter().getView(0, null, list);
    }

    private static void waitForFollowReply() {
        // Counts from this call on and waits for one follow update reply.
        TestSupport.waitForCount(TestSupport.count("UpdateFollowCompleted"), 1);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private SearchUsersKeywordsActivity open() {
        Intent intent = new Intent(TestSupport.context(), SearchUsersKeywordsActivity.class);
        intent.putExtra(SearchUsersKeywordsActivity.ACTION_CODE, 1001);
        controller = Robolectric.buildActivity(SearchUsersKeywordsActivity.class, intent).setup();
        return controller.get();
    }

    private static void waitForCount(final GridView grid, final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the grid's adapter exists and holds exactly the given number of
                // items.
                return grid.getAdapter() != null && grid.getAdapter().getCount() == count;
            }
        });
    }
}
