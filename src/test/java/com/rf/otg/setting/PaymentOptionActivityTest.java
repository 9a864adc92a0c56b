/*
 * Runs the payment-option screen end to end against the test back end. After a sign-in and a
 * profile load that marks the user genuine, the screen is opened from the settings list, a method
 * and limit are chosen, and a bad e-mail is rejected; after a pause and resume, a good e-mail is
 * sent. The stored preferences, the return to settings and a second profile load that refills the
 * blanked method show that the choice was kept both locally and on the server.
 */
package com.rf.otg.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PaymentOptionActivityTest {

    /**
     * True only when the newest alert dialog exists, is still showing and has exactly this
     * message; a dismissed dialog with the same text does not count.
     */
    private static boolean dialogShows(String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
    }

    @Test
    public void checkedChoiceIsSentAndStoredEvenAfterAPause() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        TestSupport.app().getService().getUserProfile("demo", "demo", "1", "1");
        SettingActivityTest.waitForProfile("yes");
        SettingActivity settings = SettingActivityTest.settings("demo");
        Intent open = SettingActivityTest.tapRow(settings, 1);

        // Built through a controller rather than a plain launch so the test can pause and resume
        // this same instance later.
        ActivityController<PaymentOptionActivity> controller = Robolectric.buildActivity(PaymentOptionActivity.class, open).setup();
        final PaymentOptionActivity activity = controller.get();
        // a limit picked for one method is not carried back to another: PayPal starts at its first limit
        ((Spinner) activity.findViewById(R.id.spinner_payment_method)).setSelection(2);
        // Idling after each setSelection lets the spinner selection listeners run before the next
        // change, because Robolectric delivers them through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spinner_payment_limit)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spinner_payment_method)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USD $50", ((Spinner) activity.findViewById(R.id.spinner_payment_limit)).getSelectedItem());
        ((Spinner) activity.findViewById(R.id.spinner_payment_method)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spinner_payment_limit)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.editttex_payment_email)).setText("not an e-mail");
        shadowOf(activity).clickMenuItem(R.id.menu_option_next);
        // The invalid address is caught on the device, so the dialog is checked at once with no
        // wait for the back end.
        assertEquals(true, dialogShows(activity.getString(R.string.please_enter_a_valid_email_address)));

        // the user leaves the screen to copy the address, comes back and goes on
        controller.pause().resume();
        ((EditText) activity.findViewById(R.id.editttex_payment_email)).setText("pay+out@example.com");
        shadowOf(activity).clickMenuItem(R.id.menu_option_next);
        // The valid form goes to the back end, so the test polls until the success dialog shows.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialogShows(activity.getString(R.string.payment_details_updated));
            }
        });
        assertEquals("payoneer", TestSupport.app().getService().getPreferencesForKey("kPaymentMethod"));
        // Limit position 3 under method position 2 is stored as the string 300, and the method is
        // stored as the key string asserted just above.
        assertEquals("300", TestSupport.app().getService().getPreferencesForKey("kPaymentLimit"));
        assertEquals("pay+out@example.com", TestSupport.app().getService().getPreferencesForKey("kPaymentEmail"));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success dialog leaves for the settings screen.
        assertEquals(SettingActivity.class.getName(), TestSupport.nextStarted(activity));

        // the server holds it too: a fresh profile load brings the same values back
        TestSupport.app().getService().savePreferencesForKey("kPaymentMethod", "");
        // The method preference is blanked first, so seeing it filled again can only come from
        // this new profile reply.
        TestSupport.app().getService().getUserProfile("demo", "demo", "1", "1");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "payoneer".equals(TestSupport.app().getService().getPreferencesForKey("kPaymentMethod"));
            }
        });
        // Checked only after the wait, once the reply that restored the method has been handled.
        assertEquals("pay+out@example.com", TestSupport.app().getService().getPreferencesForKey("kPaymentEmail"));
    }
}
