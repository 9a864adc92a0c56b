/*
 * Drives the walk-through screen under Robolectric: checks the page count, that moving the circle
 * indicator moves the pager with it, and that the sign-up and login buttons each start their own
 * screen.
 */
package com.rf.otg.signin;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.signup.Signup1_Activity;

@RunWith(RobolectricTestRunner.class)
public class WalkThroughActivityTest {

    @Test
    public void sixPagesFollowTheIndicatorAndButtonsOpenSignUpAndSignIn() {
        WalkThroughActivity activity = Robolectric.setupActivity(WalkThroughActivity.class);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        CirclePageIndicator indicator = (CirclePageIndicator) activity.findViewById(R.id.indicator);

        assertEquals(6, pager.getAdapter().getCount());
        // The item is set through the indicator, not the pager, so the check below shows the two
        // are linked: the pager must follow to page 4.
        indicator.setCurrentItem(4);
        assertEquals(4, pager.getCurrentItem());

        activity.findViewById(R.id.btnSignUp).performClick();
        assertEquals(Signup1_Activity.class.getName(), TestSupport.nextStarted(activity));
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals(SignInActivity.class.getName(), TestSupport.nextStarted(activity));
    }
}
