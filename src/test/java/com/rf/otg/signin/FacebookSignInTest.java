/*
 * Tests the Facebook path through sign-in, with Session.setTestUser supplying the Facebook user
 * and the local test back end answering. facebookSignIn taps the Facebook button on a fresh
 * sign-in screen, polls for the screen the reply starts and returns its intent. The tests follow
 * that intent into sign-up for an unknown id, into password linking for a known e-mail, and
 * through linking with the activity recreated mid-request. Each test clears the Facebook user
 * afterwards so the next one starts signed out.
 */
package com.rf.otg.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.facebook.Session;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.findfriends.FacebookFriendsActivity;
import com.rf.otg.home.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @After
    public void signOutOfFacebook() throws Exception {
        Session.setTestUser(null, null);
    }

    /** Signs in to Facebook as the given user from the sign-in screen and returns the screen the reply opens. */
    private static Intent facebookSignIn(String id, String email) throws Exception {
        // The first and last names set here are what the sign-up screen later shows joined with a
        // space.
        Session.setTestUser(new JSONObject().put("id", id).put("email", email)
                .put("first_name", "Fay").put("last_name", "Book"), null);
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        final SignInActivity activity = controller.get();
        activity.findViewById(R.id.btnFacebook).performClick();
        final Intent[] next = new Intent[1];
        // The Facebook reply and the back-end call finish off the test thread, so the poll repeats
        // getNextStartedActivity until something appears; the one-element array carries the intent
        // out of the anonymous class.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // the next screen covers the sign-in screen
        controller.pause().stop();
        return next[0];
    }

    private static void waitUntilFinishing(final Activity activity) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    /** Links the demo account with the password and turns the phone while the login is in flight. */
    private static VerifyAccountActivity linkAndTurn(String password) throws Exception {
        // This id and e-mail lead to the verify screen, and setup runs the full lifecycle so the
        // menu click below is handled.
        ActivityController<VerifyAccountActivity> controller = Robolectric.buildActivity(VerifyAccountActivity.class,
                facebookSignIn("3000003", "demo@example.com")).setup();
        ((EditText) controller.get().findViewById(R.id.et_Userpass)).setText(password);
        shadowOf(controller.get()).clickMenuItem(R.id.action_next);
        // recreate destroys the activity and builds a new one, as a rotation would, while the
        // login request is still running; the new instance is returned so callers watch it receive
        // the result.
        return controller.recreate().get();
    }

    @Test
    public void turningThePhoneWhileLinkingStillOpensHome() throws Exception {
        TestSupport.startBackend();
        VerifyAccountActivity turned = linkAndTurn("demo123");
        // The replacement instance, not the one that sent the request, has to finish and start
        // home.
        waitUntilFinishing(turned);
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(turned));
    }

    @Test
    public void linkFailuresShowADialogAlsoAfterTurningThePhoneOrWithoutAnError() throws Exception {
        TestSupport.startBackend();
        VerifyAccountActivity turned = linkAndTurn("wrong");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // String.valueOf lets the poll cope with a dialog that has no message, where
                // calling toString would throw.
                return d != null && d.isShowing() && "Invalid username or password".equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
        // a network failure: the login's reply carries only its bundle, the resend's nothing
        LocalBroadcastManager.getInstance(turned).sendBroadcast(new Intent("GetLoginFailed").putExtra("username", "demo"));
        // Idling delivers the local broadcast to the receiver registered by the recreated screen.
        shadowOf(Looper.getMainLooper()).idle();
        // A login failure carrying only a username extra still yields a dialog with the
        // cant_verify_account title.
        assertEquals(turned.getString(R.string.cant_verify_account), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        LocalBroadcastManager.getInstance(turned).sendBroadcast(new Intent("GetResendEmailFailed"));
        shadowOf(Looper.getMainLooper()).idle();
        // A resend failure with no extras at all still ends with a showing dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void newFacebookUserChoosesAUsernameAndIsSignedUp() throws Exception {
        TestSupport.startBackend();
        Intent next = facebookSignIn("2000002", "fay@example.com");
        // An id the back end does not know leads to the third-party sign-up screen.
        assertEquals(ThirdPartySignUpActivity.class.getName(), next.getComponent().getClassName());
        // a "register" reply is no session
        assertFalse(TestSupport.app().getService().isLoggedIn());

        ThirdPartySignUpActivity signUp = TestSupport.launch(ThirdPartySignUpActivity.class, next);
        assertEquals("Fay Book", ((TextView) signUp.findViewById(R.id.txtFirstLastname)).getText().toString());
        ((EditText) signUp.findViewById(R.id.et_Username)).setText("Fay_B");
        shadowOf(signUp).clickMenuItem(R.id.action_next);
        waitUntilFinishing(signUp);

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(signUp));
        // The mixed-case name typed above is stored in lower case.
        assertEquals("fay_b", TestSupport.app().getService().getPreferencesForKey("kUsername"));
        long stored = Long.parseLong(TestSupport.app().getService().getPreferencesForKey("kLastRenewal"));
        // kLastRenewal holds seconds since the epoch; the check allows up to a minute between
        // storing it and this assertion.
        assertTrue(System.currentTimeMillis() / 1000L - stored < 60);
    }

    @Test
    public void knownEmailIsLinkedWithThePasswordThenSignsInDirectly() throws Exception {
        TestSupport.startBackend();
        Intent next = facebookSignIn("3000003", "demo@example.com");
        assertEquals(VerifyAccountActivity.class.getName(), next.getComponent().getClassName());

        VerifyAccountActivity verify = TestSupport.launch(VerifyAccountActivity.class, next);
        // The verify screen shows the existing username the back end found for the Facebook
        // e-mail.
        assertEquals("demo", ((TextView) verify.findViewById(R.id.txtUsername)).getText().toString());
        ((EditText) verify.findViewById(R.id.et_Userpass)).setText("demo123");
        shadowOf(verify).clickMenuItem(R.id.action_next);
        waitUntilFinishing(verify);
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(verify));

        // the account is linked now: the next Facebook sign-in gets a session at once
        TestSupport.app().getService().clearAllPreferences();
        next = facebookSignIn("3000003", "demo@example.com");
        // With the link in place, the reply opens friend finding directly instead of the verify
        // screen.
        assertEquals(FacebookFriendsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demo", TestSupport.app().getService().getPreferencesForKey("kUsername"));
    }
}
