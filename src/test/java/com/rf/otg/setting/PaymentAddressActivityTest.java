/*
 * Drives the payment-address screen under Robolectric. One test launches it with street and city
 * already filled in and checks that saving is refused until a country is picked through the
 * country list. The other checks that a profile reload arriving while the screen is open raises no
 * dialog there.
 */
package com.rf.otg.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.country.CountryActivity;

@RunWith(RobolectricTestRunner.class)
public class PaymentAddressActivityTest {

    @Test
    public void prefilledAddressNeedsACountryPickedFromTheListBeforeSaving() {
        Intent start = new Intent(TestSupport.context(), PaymentAddressActivity.class);
        start.putExtra("user", "demo");
        start.putExtra("payadd1", "1 Main Street");
        start.putExtra("paycity", "Springfield");
        // Only street and city come in with the intent, so the country field starts empty, and
        // that empty field is what makes the first save fail.
        PaymentAddressActivity activity = TestSupport.launch(PaymentAddressActivity.class, start);
        assertEquals("1 Main Street", ((EditText) activity.findViewById(R.id.edittext_payment_street_one)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_option_save);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.please_fill_in_your_country), shadowOf(d).getMessage().toString());

        activity.findViewById(R.id.edittext_payment_country).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(CountryActivity.class.getName(), pick.getComponent().getClassName());
        // The country screen is launched on its own from the intent the tap produced, and its
        // selection reaches this activity only once the main looper is idled below.
        TestSupport.launch(CountryActivity.class, pick).onSelectCountry("Malaysia", "MY");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Malaysia", ((TextView) activity.findViewById(R.id.edittext_payment_country)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_option_save);
        // With a country set the save passes validation, and the visible progress bar shows that
        // the update request started; the test does not wait for its reply.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar_pay_address).getVisibility());
    }

    @Test
    public void aProfileLoadIsNotTakenForAPaymentUpdate() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        Intent start = new Intent(TestSupport.context(), PaymentAddressActivity.class);
        start.putExtra("user", "demo");
        PaymentAddressActivity activity = TestSupport.launch(PaymentAddressActivity.class, start);

        // The profile load is fired while the address screen is open, and waiting until the
        // genuine flag reads yes confirms its reply was handled before the dialog check.
        TestSupport.app().getService().getUserProfile("demo", "demo", "1", "1");
        SettingActivityTest.waitForProfile("yes");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A null latest dialog means the screen did not treat the profile reply as the answer to a
        // payment update.
        assertEquals(null, d);
    }
}
