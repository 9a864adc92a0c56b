/*
 * Checks where MainActivity sends the user based on what the preferences hold at start: nothing
 * stored, a live session from a real sign-in, or a stored session whose period and renewal time
 * are both zero.
 */
package com.rf.otg;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.rf.otg.home.HomeActivity;
import com.rf.otg.signin.WalkThroughActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void nothingStoredOpensWalkThrough() {
        // No back-end and no sign-in, so the preferences hold nothing.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(WalkThroughActivity.class.getName(), TestSupport.nextStarted(activity));
    }

    @Test
    public void storedSessionOpensHomeAndRefreshesTheProfile() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
        // Home is started first; the profile refresh shows only later, when its reply sets
        // kGenuine to yes.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "yes".equals(TestSupport.app().getService().getPreferencesForKey("kGenuine"));
            }
        });
    }

    @Test
    public void sessionWithNoPeriodAndNoRenewalLogsOut() {
        // Zero period and zero renewal time; the start must log out, which leaves the stored
        // username empty.
        TestSupport.storeSession("demo", "stale", "secret", 0, 0);

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(WalkThroughActivity.class.getName(), TestSupport.nextStarted(activity));
        assertEquals("", TestSupport.app().getService().getPreferencesForKey("kUsername"));
    }
}
