/*
 * Exercises the two-step sign-up flow under Robolectric. Step 1 takes the names and an optional
 * camera photo and starts step 2. Step 2 sends email, username and password to the local back end
 * and then opens home. The helpers are used in that order: firstStep returns step 1's intent,
 * secondStep launches step 2 from it, and submit fills the form and taps the menu item. Tests that
 * reach the back end poll until its answer has been handled, because it is not there right after
 * the tap.
 */
package com.rf.otg.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    /** Step 1 with the given names: the intent it starts step 2 with. */
    private static Intent firstStep(Signup1_Activity step1, String first, String last) {
        ((EditText) step1.findViewById(R.id.etFirstname)).setText(first);
        ((EditText) step1.findViewById(R.id.etLastname)).setText(last);
        // Next is a menu item, not a button, so it is clicked through the activity shadow. The
        // started intent is read back from the same shadow and must target step 2.
        shadowOf(step1).clickMenuItem(R.id.action_next);
        Intent next = shadowOf(step1).getNextStartedActivity();
        assertEquals(Signup2_Activity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Step 1 with the given names, then step 2 as the app starts it. */
    private Signup2_Activity secondStep(String first, String last) {
        // Step 2 is launched with the exact intent step 1 produced, so everything step 1 put in
        // it, such as the kMapUser map, reaches step 2 as it would in the app.
        return TestSupport.launch(Signup2_Activity.class, firstStep(Robolectric.setupActivity(Signup1_Activity.class), first, last));
    }

    private static void submit(Signup2_Activity step2, String email, String user, String pass) {
        ((EditText) step2.findViewById(R.id.etEmail)).setText(email);
        ((EditText) step2.findViewById(R.id.etUser)).setText(user);
        ((EditText) step2.findViewById(R.id.etPass)).setText(pass);
        shadowOf(step2).clickMenuItem(R.id.action_submit);
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null unless the newest alert dialog is still showing, so a dialog that was already
        // dismissed is not taken as the current message.
        return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void twoStepsStoreAFreshSessionAndOpenHome() {
        TestSupport.startBackend();
        final Signup2_Activity step2 = secondStep("Dora", "Lee");
        submit(step2, "dora@example.com", "dora", "dora123");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Step 2 finishing is the sign that the reply was handled; the started activity
                // and the stored preferences are checked only after that.
                return step2.isFinishing();
            }
        });

        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(step2));
        assertEquals("dora", TestSupport.app().getService().getPreferencesForKey("kUsername"));
        long stored = Long.parseLong(TestSupport.app().getService().getPreferencesForKey("kLastRenewal"));
        // kLastRenewal holds seconds, so it is compared with the current time divided by 1000; a
        // gap under 60 means it was written during this test.
        assertTrue(System.currentTimeMillis() / 1000L - stored < 60);
    }

    @Test
    public void emptyNamesStayOnTheFirstStep() {
        Signup1_Activity step1 = Robolectric.setupActivity(Signup1_Activity.class);
        shadowOf(step1).clickMenuItem(R.id.action_next);
        // With both name fields left empty, nothing is started and the missing-names dialog is
        // shown instead.
        assertEquals(null, shadowOf(step1).getNextStartedActivity());
        assertEquals(step1.getString(R.string.please_fill_in_your_first_name_and_last_name), dialogMessage());
    }

    @Test
    public void turningThePhoneKeepsTheTypedNames() {
        ActivityController<Signup1_Activity> controller = Robolectric.buildActivity(Signup1_Activity.class).setup();
        ((EditText) controller.get().findViewById(R.id.etFirstname)).setText("Dora");
        // recreate runs the destroy-and-create cycle that a rotation causes, so the typed name
        // must survive through the saved state.
        Signup1_Activity step1 = controller.recreate().get();
        assertEquals("Dora", ((EditText) step1.findViewById(R.id.etFirstname)).getText().toString());
    }

    @Test
    public void aPhotoTakenBeforeTurningThePhoneIsPassedOn() throws Exception {
        FileOutputStream camera = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "temp.jpg"));
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, camera);
        camera.close();
        ActivityController<Signup1_Activity> controller = Robolectric.buildActivity(Signup1_Activity.class).setup();
        // The camera's return is delivered by hand, with request code 1 and no data intent. The
        // photo must then survive the recreate before step 1 passes it on under kUserPhoto.
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        Intent next = firstStep(controller.recreate().get(), "Dora", "Lee");
        assertTrue(((HashMap<?, ?>) next.getSerializableExtra("kMapUser")).containsKey("kUserPhoto"));
    }

    @Test
    public void invalidEmailIsRefusedBeforeAnyRequest() {
        Signup2_Activity step2 = secondStep("Dora", "Lee");
        // The address has no @ sign and no back end is started, so the dialog must come from the
        // app's own check.
        submit(step2, "dora-at-example", "dora", "dora123");
        assertEquals(step2.getString(R.string.please_enter_a_valid_email_address), dialogMessage());
    }

    @Test
    public void takenUsernameShowsTheServersMessage() {
        TestSupport.startBackend();
        Signup2_Activity step2 = secondStep("Dora", "Lee");
        submit(step2, "dora@example.com", "demo", "dora123");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polling stops once the dialog shows the text that the back end's signup sends
                // when the username is already in use.
                return "Username is already taken".equals(dialogMessage());
            }
        });
    }

    @Test
    public void signupAnsweredWhileAwayOpensHome() {
        TestSupport.startBackend();
        int[] answered = TestSupport.count("GetSignupCompleted");
        ActivityController<Signup2_Activity> controller = Robolectric.buildActivity(Signup2_Activity.class,
                firstStep(Robolectric.setupActivity(Signup1_Activity.class), "Dora", "Lee")).setup();
        submit(controller.get(), "dora@example.com", "dora", "dora123");
        // The activity is paused and stopped before the reply arrives. The test waits for the
        // GetSignupCompleted counter to reach 1, and home must open only after restart and resume.
        controller.pause().stop();
        TestSupport.waitForCount(answered, 1);
        controller.restart().resume();
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStarted(controller.get()));
    }

    @Test
    public void showPasswordRevealsItAndAgreementLinksOpenTheirPages() {
        Signup2_Activity step2 = secondStep("Dora", "Lee");
        ((CheckBox) step2.findViewById(R.id.cbShowPass)).setChecked(true);
        assertTrue(((EditText) step2.findViewById(R.id.etPass)).getTransformationMethod() instanceof HideReturnsTransformationMethod);

        // The privacy link must open the in-app web view, with the policy title and the page
        // address passed as extras.
        step2.findViewById(R.id.activity_signup_p2_pp_tv).performClick();
        Intent page = shadowOf(step2).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(step2.getString(R.string.privacy_policy), page.getStringExtra("title"));
        assertEquals("http://localhost:8089/pages/privacy", page.getStringExtra("url"));
    }
}
