/*
 * Tests username and password sign-in against the test back end. signIn sets up a sign-in screen,
 * types the credentials and taps the button, and dialogWithMessage polls until the newest dialog
 * shows the expected message and then returns it. The tests cover a good login, empty fields, a
 * wrong password, an unverified account with its resend button and resend failure, and the
 * forgot-password link.
 */
package com.rf.otg.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.findfriends.FacebookFriendsActivity;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private SignInActivity signIn(String user, String pass) {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.et_Username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_Password)).setText(pass);
        // The click returns at once and the request completes later, which is why callers poll for
        // its outcome.
        activity.findViewById(R.id.btnSignIn).performClick();
        return activity;
    }

    private static AlertDialog dialogWithMessage(final String message) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
            }
        });
        // The dialog is fetched again after the wait, since the poll's local variable does not
        // leave the anonymous class.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensHome() {
        TestSupport.startBackend();
        final SignInActivity activity = signIn("demo", "demo123");
        assertEquals("Username", ((EditText) activity.findViewById(R.id.et_Username)).getHint().toString());
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        // The asserted order of started screens is friend finding first, then home.
        assertEquals(FacebookFriendsActivity.class.getName(), TestSupport.nextStarted(activity));
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(activity));
        assertEquals("demo", TestSupport.app().getService().getPreferencesForKey("kUsername"));
        // Only the presence of a session key is checked, not its value, since the back end issues
        // it.
        assertEquals(true, TestSupport.app().getService().checkIfValueExistInPreferenceForKey("kSess"));
    }

    @Test
    public void emptyFieldsShowTheInvalidSignInDialog() {
        // No back end is started: an empty password is refused on the device before any request is
        // made.
        signIn("demo", "");
        AlertDialog d = dialogWithMessage(TestSupport.context().getString(R.string.please_fill_in_the_correct_username__password));
        assertEquals(TestSupport.context().getString(R.string.invalid_sign_in), shadowOf(d).getTitle().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        TestSupport.startBackend();
        signIn("demo", "wrong");
        // The message text comes from the server's reply, while the title is a local string.
        AlertDialog d = dialogWithMessage("Invalid username or password");
        assertEquals(TestSupport.context().getString(R.string.cant_verify_account), shadowOf(d).getTitle().toString());
    }

    @Test
    public void unverifiedAccountShowsInactiveDialogWhoseButtonResendsTheEmail() {
        TestSupport.startBackend();
        SignInActivity activity = signIn("ben", "ben123");
        AlertDialog d = dialogWithMessage(TestSupport.context().getString(R.string.please_active_this_account_with_the_activation_email));
        assertEquals(TestSupport.context().getString(R.string.inactive_account), shadowOf(d).getTitle().toString());

        // The positive button requests the activation e-mail again, and the reply replaces the
        // dialog with one titled done.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d = dialogWithMessage(TestSupport.context().getString(R.string.the_activation_email_will_be_sent_in_a_short_while));
        assertEquals(TestSupport.context().getString(R.string.done), shadowOf(d).getTitle().toString());

        // a network failure: the resend's reply carries no extras
        d.dismiss();
        // The done dialog was dismissed first, so a showing latest dialog afterwards can only be
        // one this failure raised.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("GetResendEmailFailed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void forgotPasswordConfirmedOpensItsPage() {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        activity.findViewById(R.id.btnForgotPass).performClick();
        // No back end is needed, because the link asks for confirmation before opening anything.
        AlertDialog d = dialogWithMessage(TestSupport.context().getString(R.string.open_link_with_browser));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestSupport.context().getString(R.string.forgot_password), next.getStringExtra("title"));
        // The forgot-password page opens in the in-app web view, titled with the forgot_password
        // string.
        assertEquals("http://localhost:8089/pages/forgotpass", next.getStringExtra("url"));
    }
}
