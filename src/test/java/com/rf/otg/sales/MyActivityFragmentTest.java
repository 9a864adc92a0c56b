/*
 * Drives the sales tab of the home screen under Robolectric against the test back end and checks
 * which fragment it shows for a verified and an unverified account. openMyActivity starts the back
 * end, signs in, stores the hasNewData flag and only then sets up the home activity and switches
 * to the sales tab. waitForTag then polls the fragment manager until the tagged fragment exists,
 * because the tab fills in only after server replies. The notification and sales tests reuse both
 * helpers.
 */
package com.rf.otg.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.home.NewIconLayout;

@RunWith(RobolectricTestRunner.class)
public class MyActivityFragmentTest {

    /** Signs in, opens home with the "new" flag set and switches to the my activity tab. */
    static HomeActivity openMyActivity(String user, String pass) {
        TestSupport.startBackend();
        TestSupport.signIn(user, pass);
        // The flag is stored as the string "true", and the first test expects it back as "false"
        // after earnings are seen, so it is written before the home activity is created.
        TestSupport.app().getService().savePreferencesForKey("hasNewData", "true");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sales_tab");
        return home;
    }

    /**
     * Polls through TestSupport.waitFor until a fragment with the tag is known to the fragment
     * manager; a detached fragment still counts, as the isDetached check below relies on.
     */
    static void waitForTag(final HomeActivity home, final String tag) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getSupportFragmentManager().findFragmentByTag(tag) != null;
            }
        });
    }

    @Test
    public void verifiedUserSeesEarningsAndTheNewIconIsDismissed() {
        HomeActivity home = openMyActivity("demo", "demo123");
        waitForTag(home, "earning");

        ViewGroup tabBar = (ViewGroup) home.findViewById(R.id.main_tab_layout);
        // The new icon is taken to be the last child of the tab bar, so its type is checked before
        // its visibility.
        View newIcon = tabBar.getChildAt(tabBar.getChildCount() - 1);
        assertTrue(newIcon instanceof NewIconLayout);
        assertEquals(View.GONE, newIcon.getVisibility());
        assertEquals("false", TestSupport.app().getService().getPreferencesForKey("hasNewData"));

        home.findViewById(R.id.btn_notification).performClick();
        waitForTag(home, "history");
        // Switching to history detaches the earnings fragment instead of removing it, so it is
        // still found by its tag.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("earning").isDetached());
    }

    @Test
    public void unverifiedUserSeesTheIdForm() {
        HomeActivity home = openMyActivity("anna", "anna123");
        waitForTag(home, "noid");
        // For an unverified account the spinner ends gone and the ID submission container shows
        // instead of earnings.
        assertEquals(View.GONE, home.findViewById(R.id.progressBar2).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.container_submitId).getVisibility());
    }
}
