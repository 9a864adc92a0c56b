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

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class MyLikePhotosTest {

    @Test
    public void likedPhotosPageOnInTheGridAndThePager() throws Exception {
        TestSupport.startBackend();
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
                return grid.getAdapter() != null && grid.getAdapter().getCount() == 80;
            }
        });
        assertEquals(activity.getString(R.string.my_likes_photos), activity.getActionBar().getTitle().toString());

        // The grid loads the second page as it is drawn; past the middle of the loaded photos the pager asks for the next page.
        grid.performItemClick(null, 60, 60);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("kImgDetailPager") != null
                        && activity.findViewById(R.id.pager) != null;
            }
        });
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(60, pager.getCurrentItem());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 85 && grid.getAdapter().getCount() == 85;
            }
        });
    }
}
