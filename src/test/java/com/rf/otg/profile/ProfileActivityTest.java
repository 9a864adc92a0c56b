/*
 * Opens ProfileActivity the way a follow list row would, with extras naming the viewing user, the
 * shown profile, first and last name, and a starting follow status of Following. It then checks
 * the screen against the test backend. One test expects anna's title, published count and photo
 * grid, and flips the follow button twice; each time it checks the label at once, then waits for
 * BackendState to agree. The other test opens a profile that cannot be loaded and expects a toast
 * and a hidden spinner.
 */
package com.rf.otg.profile;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /** Opens a profile with the extras a follow list row sends. */
    static ProfileActivity openProfile(String user, String profile, String first, String last) {
        Intent intent = new Intent(TestSupport.context(), ProfileActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("profile", profile);
        intent.putExtra("firstname", first);
        intent.putExtra("lastname", last);
        // Because this status is Following, the first click on the button is expected to unfollow.
        intent.putExtra("otherUserFollowStatus", "Following");
        intent.putExtra("isOtherUserProfile", true);
        return TestSupport.launch(ProfileActivity.class, intent);
    }

    @Test
    public void anotherUsersProfileShowsTheirPhotosAndFollowsAndUnfollows() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        ProfileActivity activity = openProfile("demo", "anna", "Anna", "Lee");
        final Button follow = (Button) activity.findViewById(R.id.button_like);
        final GridView grid = (GridView) activity.findViewById(R.id.profile_grid_view);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are awaited together, because the label and the grid may settle
                // at different times.
                return "Following".equals(follow.getText().toString()) && grid.getAdapter() != null;
            }
        });
        // The title joins the first and last names from the intent with a space: Anna and Lee give
        // "Anna Lee".
        assertEquals("Anna Lee", activity.getActionBar().getTitle().toString());
        assertEquals("2 Published photos", ((TextView) activity.findViewById(R.id.textView_total_photopublished)).getText().toString());
        assertEquals(2, grid.getAdapter().getCount());

        // The label flips right after the click; the backend change is awaited afterwards.
        follow.performClick();
        assertEquals("Follow", follow.getText().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !BackendState.follows("demo", "anna");
            }
        });
        follow.performClick();
        assertEquals("Following", follow.getText().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return BackendState.follows("demo", "anna");
            }
        });
    }

    @Test
    public void aProfileThatCannotBeLoadedSaysSoAndStopsItsSpinner() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // ghost is a profile the backend is expected not to know, so loading its details fails.
        ProfileActivity activity = openProfile("demo", "ghost", "No", "One");
        final View spinner = activity.findViewById(R.id.progressBar_profilethumb);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait also requires the spinner to be gone, so both parts of the failure
                // handling are checked.
                return ShadowToast.getTextOfLatestToast() != null && spinner.getVisibility() == View.GONE;
            }
        });
        assertEquals(activity.getString(R.string.failed_to_load_profile_details), ShadowToast.getTextOfLatestToast());
    }
}
