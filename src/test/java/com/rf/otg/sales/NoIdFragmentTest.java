/*
 * Covers the ID confirmation flow of an unverified account: from the sales tab's noid fragment to
 * ConfirmIdActivity, country choice, photo attachment, agreement and an upload whose progress
 * shows on the home screen. fillForm and accept split the flow, and the two controller fields keep
 * home and the form between them so tests can stop, restart or recreate either activity. Home is
 * paused and stopped while the form is open, so the tests also check that replies arriving while
 * it is stopped still reach it. waitForPending ends each successful path by waiting for the review
 * state.
 */
package com.rf.otg.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.rf.api.library.v1.core.RFService;
import com.rf.otg.MediaStoreStand;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.country.CountryActivity;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class NoIdFragmentTest {

    /**
     * Runs every task queued on the main looper, so posted work such as the country picker handing
     * back its choice has happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Creates the parent directories and writes a blank 1600 by 1200 bitmap as a JPEG at quality
     * 90, so the form has a real image file to read.
     */
    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /**
     * Fields rather than locals, so accept and the tests can drive the home and form lifecycles
     * after fillForm returns.
     */
    private ActivityController<HomeActivity> controller;
    private ActivityController<ConfirmIdActivity> formController;

    /**
     * Anna, not verified, opens the ID form from my activity, picks a country and attaches a photo
     * from the camera or the gallery; home is stopped meanwhile.
     */
    private ConfirmIdActivity fillForm(boolean camera) throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("anna", "anna123");
        // Registers MediaStoreStand under the MediaStore authority, so media store requests made
        // while attaching a photo are answered by it.
        Robolectric.setupContentProvider(MediaStoreStand.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("sales_tab");
        MyActivityFragmentTest.waitForTag(home, "noid");
        home.findViewById(R.id.btn_submitId).performClick();
        // The started intent is taken before home is paused and stopped, then used to build the
        // form as the platform would.
        Intent form = shadowOf(home).getNextStartedActivity();
        controller.pause().stop();
        formController = Robolectric.buildActivity(ConfirmIdActivity.class, form).setup();
        ConfirmIdActivity confirm = formController.get();
        // The form arrives prefilled with the signed-in user's first name.
        assertEquals("Anna", text(confirm, R.id.confirm_id_firstNameTxt));

        confirm.findViewById(R.id.btnSelectCountry).performClick();
        CountryActivity countries = TestSupport.launch(CountryActivity.class, shadowOf(confirm).getNextStartedActivity());
        ((EditText) countries.findViewById(R.id.country_picker_search)).setText("Malay");
        ListView list = (ListView) countries.findViewById(R.id.country_picker_listview);
        list.performItemClick(null, 0, 0);
        // The picker's result reaches the form only after the looper runs, which is why the label
        // is checked after idle.
        idle();
        assertTrue(countries.isFinishing());
        assertEquals("Malaysia", text(confirm, R.id.txtSelCountry));
        // Recreating the form, as on rotation, must keep the chosen country.
        confirm = formController.recreate().get();
        assertEquals("Malaysia", text(confirm, R.id.txtSelCountry));

        confirm.findViewById(R.id.confirm_id_attachDocBtn).performClick();
        // Item 0 of the attach dialog starts the camera and item 1 the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        Intent pick = shadowOf(confirm).getNextStartedActivityForResult().intent;
        Intent data = null;
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
            // For the camera the form supplies the output Uri, so the test writes the JPEG at that
            // path and returns no data intent; for the gallery the picked file's Uri comes back as
            // the result data.
            writeJpeg(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        } else {
            File picked = new File(TestSupport.context().getCacheDir(), "passport.jpg");
            writeJpeg(picked);
            data = new Intent().setData(Uri.fromFile(picked));
        }
        shadowOf(confirm).receiveResult(pick, Activity.RESULT_OK, data);
        // The upload button reads Submit once both country and photo are set.
        assertEquals("Submit", text(confirm, R.id.btnUpload));
        return confirm;
    }

    /** Accepts the agreement, sees the upload start on the stopped home and returns to it. */
    private HomeActivity accept(ConfirmIdActivity confirm) {
        confirm.findViewById(R.id.btnUpload).performClick();
        // Submit first shows the agreement dialog; only its positive button starts the upload.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("By submitting this identity document"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeActivity home = controller.get();
        // Runs main-looper tasks one at a time, at most 20, and stops as soon as the upload
        // container shows, so the checks below see the uploading state while it lasts.
        for (int i = 0; i < 20 && home.findViewById(R.id.container_uploadId).getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.container_uploadId).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.progB_uploading).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.container_submitId).getVisibility());
        // The chosen country reaches the home's noid fragment as the code MY.
        assertEquals("MY", ((NoIdFragment) home.getSupportFragmentManager().findFragmentByTag("noid")).countryCode);
        assertTrue(confirm.isFinishing());
        // Home is started and resumed only after the upload has begun on the stopped activity.
        controller.start().resume();
        return controller.get();
    }

    private static void waitForVisible(final Activity activity, final int id) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void idFromTheCameraIsUploadedAndThenPending() throws Exception {
        HomeActivity home = accept(fillForm(true));

        waitForPending(home);
        assertEquals(View.GONE, home.findViewById(R.id.container_uploadId).getVisibility());
        // Once pending, the upload container is gone and a dialog titled "ID submitted" is the
        // latest one shown.
        assertEquals("ID submitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** The review state shows, and the profile asked for after the upload tells the server's pending state. */
    private static void waitForPending(HomeActivity home) {
        waitForVisible(home, R.id.container_reviewId);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The pending state is read from the kGenuine preference, which changes once the
                // profile is fetched after the upload.
                return "pending".equals(TestSupport.app().getService().getPreferencesForKey("kGenuine"));
            }
        });
    }

    /** The form turned after a photo is attached keeps the photo, though not in its saved state. */
    @Test
    public void formTurnedAfterAttachingKeepsThePhotoOutOfItsSavedState() throws Exception {
        fillForm(true);
        Bundle state = new Bundle();
        formController.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // A bitmap of the written size held in memory would alone take 1600 × 1200 × 4 = 7,680,000
        // bytes, so staying under 100 × 1024 = 102,400 bytes shows the photo is not in the Bundle;
        // the message carries the actual size.
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 100 * 1024);
        // The recreated form must still upload the photo, so the photo survives outside the saved
        // state.
        waitForPending(accept(formController.recreate().get()));
    }

    @Test
    public void idAnsweredWhileHomeIsAwayShowsPendingOnReturn() throws Exception {
        // The counter is taken before the upload, so only its reply is counted.
        int[] answered = TestSupport.count("UploadIdCompleted");
        HomeActivity home = accept(fillForm(false));
        // Home leaves again right after the upload starts, so the reply arrives while it is
        // stopped.
        controller.pause().stop();
        TestSupport.waitForCount(answered, 1);
        controller.start().resume();
        waitForPending(home);
    }

    @Test
    public void failedUploadOffersRetry() throws Exception {
        ConfirmIdActivity confirm = fillForm(false);
        // BASE_URL is a static field of RFService read by reflection; port 1 on localhost makes
        // requests fail to connect, and the finally block restores the value so the retry and
        // later tests reach the back end.
        Field baseUrl = RFService.class.getDeclaredField("BASE_URL");
        baseUrl.setAccessible(true);
        String working = (String) baseUrl.get(null);
        baseUrl.set(null, "http://localhost:1/rest/");
        HomeActivity home;
        try {
            home = accept(confirm);
            waitForVisible(home, R.id.btn_retrySubmitId);
        } finally {
            baseUrl.set(null, working);
        }
        assertEquals(View.GONE, home.findViewById(R.id.progB_uploading).getVisibility());
        // On failure the spinner hides and the status text, with its trailing space, reports the
        // failed submission.
        assertEquals("Submit ID Failed. ", text(home, R.id.txt_uploading));

        // The address is restored by now, so the retry reaches the back end and ends pending.
        home.findViewById(R.id.btn_retrySubmitId).performClick();
        waitForPending(home);
    }

    @Test
    public void missingCountryOrPhotoShowsIncompleteInfo() {
        TestSupport.startBackend();
        TestSupport.signIn("anna", "anna123");
        // Opened directly with no extras, so neither country nor photo is set when Submit is
        // tapped.
        ConfirmIdActivity confirm = Robolectric.setupActivity(ConfirmIdActivity.class);
        confirm.findViewById(R.id.btnUpload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Incomplete info", shadowOf(dialog).getTitle().toString());
        assertEquals("Please select country and image to upload", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void whyPageShowsTheCertificationLink() {
        // No back end is started, since only local screens and intents are checked.
        ConfirmIdActivity confirm = Robolectric.setupActivity(ConfirmIdActivity.class);
        confirm.findViewById(R.id.whyDoINeedToSubmitMyId).performClick();
        WhyDoINeedToSubmitMyIdActivity why = TestSupport.launch(WhyDoINeedToSubmitMyIdActivity.class,
                shadowOf(confirm).getNextStartedActivity());
        Spanned certified = (Spanned) ((TextView) why.findViewById(R.id.txtDescCertified)).getText();
        CharacterStyle[] spans = certified.getSpans(0, certified.length(), CharacterStyle.class);
        // The first styled span of the description must cover exactly the certification provider's
        // name.
        assertEquals("Norton", certified.subSequence(certified.getSpanStart(spans[0]), certified.getSpanEnd(spans[0])).toString());

        why.findViewById(R.id.btnNorton).performClick();
        Intent page = shadowOf(why).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The button opens WebViewActivity with the page address passed in the url extra.
        assertEquals("http://localhost:8089/pages/norton", page.getStringExtra("url"));
    }
}
