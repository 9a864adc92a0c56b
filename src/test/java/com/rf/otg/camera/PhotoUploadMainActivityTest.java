/*
 * Drives the photo upload screen under Robolectric against the test back-end, from a picked JPEG
 * through the effect, keyword, description and licence steps to the photo stored on the server.
 * open() launches the screen with a freshly written image, and toLicence() walks it to the licence
 * step. From there a test either answers no and watches the home screen's review list, or answers
 * yes and plays back the ID screen's reply broadcast. newestPhoto() and uploadedGray() check the
 * result on the server: the stored photo's status, and whether the grayscale effect reached the
 * uploaded pixels.
 */
package com.rf.otg.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.rf.api.library.v1.filters.PhotoListFilter;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.sales.ConfirmIdActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoUploadMainActivityTest {

    /**
     * Used both as the typed description and as the marker that picks the uploaded photo out of
     * the server's lists.
     */
    private static final String DESCRIPTION = "Red wall at noon";

    /**
     * Writes a 2000x2000 single-colour JPEG at quality 90 to a new temp file. With rgb(200, 30,
     * 30), red and blue differ by 170, a gap that uploadedGray() expects to drop below 8 once the
     * grayscale effect is applied.
     */
    private static File redJpeg() throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 30, 30));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /**
     * Starts the back-end, signs in and requests the user's profile, then blocks until the
     * service's preferences hold the kGenuine key before any screen is opened.
     */
    private static void signIn(final String user, String password) {
        TestSupport.startBackend();
        TestSupport.signIn(user, password);
        TestSupport.app().getService().getUserProfile(user, user, "1", "1");
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.app().getService().checkIfValueExistInPreferenceForKey("kGenuine");
            }
        });
    }

    /** Opens the upload for a picked photo, as the camera tab hands it on. */
    private static PhotoUploadMainActivity open() throws Exception {
        File picked = redJpeg();
        // The two extras carry the same picked file, once as a path and once as a file URI.
        Intent intent = new Intent(TestSupport.context(), PhotoUploadMainActivity.class);
        intent.putExtra("image_path", picked.getAbsolutePath());
        intent.putExtra("image_uri", Uri.fromFile(picked).toString());
        return TestSupport.launch(PhotoUploadMainActivity.class, intent);
    }

    /** Picks the grayscale effect, tags two keywords and describes the photo. */
    private static PhotoUploadMainActivity toLicence() throws Exception {
        final PhotoUploadMainActivity activity = open();
        final ViewGroup effects = (ViewGroup) activity.findViewById(R.id.image_filter_fragment_image_effect_group);
        // Waits until the effect group holds 15 children before it looks up the grayscale one by
        // its tag; an earlier lookup could find nothing and fail on the click.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return effects.getChildCount() == 15;
            }
        });
        effects.findViewWithTag(activity.getString(R.string.grayscale)).performClick();
        // Moves on only once the latest dialog has closed. It then goes to the keyword step and
        // drains the main looper so that step's views exist.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowAlertDialog.getLatestDialog().isShowing();
            }
        });
        shadowOf(activity).clickMenuItem(R.id.menu_image_filter_next_button);
        shadowOf(Looper.getMainLooper()).idle();

        // one keyword from the server's suggestions, one typed
        activity.findViewById(R.id.imageView_uploadImage).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 40, 0));
        // Typing two letters asks the server for keyword suggestions, and the first one shown is
        // expected to be sunset.
        final EditText field = (EditText) activity.findViewById(R.id.keywordField);
        field.setText("su");
        final ViewGroup suggestions = (ViewGroup) activity.findViewById(R.id.suggestKeywordsContainer);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return suggestions.getChildCount() > 0;
            }
        });
        assertEquals("sunset", ((TextView) suggestions.getChildAt(0)).getText().toString());
        // tapped while the next keystroke's suggestions are on their way: they no longer show
        int[] suggested = TestSupport.count("GetSuggestedKeywordsCompleted");
        field.setText("sun");
        suggestions.getChildAt(0).performClick();
        // Waits for exactly one more suggestion reply, the one for "sun", so the visibility check
        // runs only after that late reply has been handled.
        TestSupport.waitForCount(suggested, 1);
        assertEquals(View.INVISIBLE, suggestions.getVisibility());
        field.setText("red wall");
        // The done action adds the typed text as a second tag next to the tapped suggestion, which
        // the count of 2 checks.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.keywordsContainer)).getChildCount());
        shadowOf(activity).clickMenuItem(R.id.menu_upload_next);
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) activity.findViewById(R.id.textView_description_tag)).setText(DESCRIPTION);
        shadowOf(activity).clickMenuItem(R.id.menu_description_next);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The user's newest photo on the server, once it is there, as the app's service lists it. */
    private static RFPhoto newestPhoto(final String user) {
        // A one-slot array lets the receiver, an inner class, hand the photo back to the waiting
        // test.
        final RFPhoto[] newest = new RFPhoto[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                RFPhotoList list = intent.getParcelableExtra("result");
                // Keeps asking for the list until its first entry carries DESCRIPTION, because the
                // upload may not be listed yet when a reply arrives. Each reply either stores the
                // photo or triggers another identical request, so the loop ends only through
                // waitFor.
                if (list.photos.size() > 0 && DESCRIPTION.equals(list.photos.get(0).description)) {
                    newest[0] = list.photos.get(0);
                } else {
                    TestSupport.app().getService().getUserPhotoList(user, 1, 40, PhotoListFilter.ALL, true);
                }
            }
        };
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(TestSupport.context());
        bm.registerReceiver(receiver, new IntentFilter("GetUserPhotoListCompleted"));
        TestSupport.app().getService().getUserPhotoList(user, 1, 40, PhotoListFilter.ALL, true);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return newest[0] != null;
            }
        });
        // Unregistered once the photo is found, so no further re-requests follow.
        bm.unregisterReceiver(receiver);
        return newest[0];
    }

    /** True when the centre of the uploaded image has no colour left. */
    private static boolean uploadedGray(RFPhoto photo) throws Exception {
        // Fetches the stored image by the photo's filename and decodes it.
        InputStream in = new URL("http://localhost:8089/" + photo.filename + ".jpg").openStream();
        Bitmap uploaded = BitmapFactory.decodeStream(in);
        in.close();
        int pixel = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
        // Only the centre pixel's red and blue are compared. The source has 200 and 30, a gap of
        // 170, while a gray pixel has equal channels; the margin of 8 leaves room for JPEG
        // rounding.
        return Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8;
    }

    @Test
    public void filteredTaggedPhotoUploadsWithProgressInTheReviewList() throws Exception {
        // demo is signed in and the home screen's second tab, holding the review list, is shown
        // before the upload starts, so the uploading row can appear in it.
        signIn("demo", "demo123");
        HomeActivity home = TestSupport.launch(HomeActivity.class, new Intent(TestSupport.context(), HomeActivity.class));
        FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        ListView review = (ListView) home.findViewById(R.id.lvPhotos);
        final String uploading = home.getString(R.string.uploading);

        final PhotoUploadMainActivity activity = toLicence();
        // In this test, answering no on the licence step starts the upload without any ID request.
        activity.findViewById(R.id.imageButton_no).performClick();
        // one task at a time, so the row is seen before the server's answer removes it
        while (!(TestSupport.app().getService().uploadingList.size() > 0 && review.getAdapter().getCount() > 0
                && uploading.equals(((TextView) review.getAdapter().getView(0, null, review)).getText().toString()))) {
            // When the looper has nothing queued, a short sleep gives background replies time to
            // post their tasks instead of spinning.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                Thread.sleep(5);
            }
        }
        // away on the news feed while the upload finishes and its first page is answered
        int[] answered = TestSupport.count("GetUserPhotoListCompleted");
        tabs.setCurrentTab(0);
        // Runs the tab switch's fragment transaction now, so the review list really leaves the
        // screen before the awaited page is answered.
        home.getSupportFragmentManager().executePendingTransactions();
        TestSupport.waitForCount(answered, 1);
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) home.findViewById(R.id.lvPhotos);
        // Once the upload screen is finishing, the photo is looked for at position 1 of the list
        // and recognised by its description.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing() && list.getAdapter().getCount() > 1
                        && list.getAdapter().getItem(1) instanceof RFPhoto
                        && DESCRIPTION.equals(((RFPhoto) list.getAdapter().getItem(1)).description);
            }
        });
        RFPhoto photo = (RFPhoto) list.getAdapter().getItem(1);
        // demo's upload is accepted, whereas the unverified user's upload in the last test stays
        // pending.
        assertEquals("accepted", photo.status);
        assertTrue(uploadedGray(photo));
    }

    @Test
    public void lastKeywordsCanBeReused() throws Exception {
        // Seeds two saved keywords, with their positions, under the key KEYWORD_CAHCE. The tag
        // step must then offer to reuse both, in order, and hide the offer once it is taken.
        TestSupport.app().getService().savePreferencesForKey("KEYWORD_CAHCE",
                "[{\"x\":10,\"y\":10,\"keyword\":\"sunset\"},{\"x\":60,\"y\":10,\"keyword\":\"beach\"}]");
        PhotoUploadMainActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.menu_image_filter_next_button);
        shadowOf(Looper.getMainLooper()).idle();
        View offer = activity.findViewById(R.id.photo_tag_fragment_custom_action_mode);
        assertEquals(View.VISIBLE, offer.getVisibility());
        activity.findViewById(R.id.photo_tag_fragment_yes_button).performClick();
        ViewGroup tags = (ViewGroup) activity.findViewById(R.id.keywordsContainer);
        assertEquals(2, tags.getChildCount());
        assertEquals("beach", ((TextView) tags.getChildAt(1)).getText().toString());
        assertEquals(View.INVISIBLE, offer.getVisibility());
    }

    @Test
    public void aClosedUploadScreenIsNotFinishedByALaterUpload() {
        // The screen is built without extras and torn down. The broadcast after destroy must not
        // make the destroyed screen finish.
        ActivityController<PhotoUploadMainActivity> closed = Robolectric.buildActivity(PhotoUploadMainActivity.class).setup();
        closed.pause().stop().destroy();
        LocalBroadcastManager.getInstance(TestSupport.context()).sendBroadcast(new Intent("UploadPhotoStarted"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(closed.get().isFinishing());
    }

    @Test
    public void unverifiedUserSubmitsIdThenTheFilteredPhotoUploads() throws Exception {
        // anna is the unverified user, so answering yes on the licence step leads to an ID
        // submission before the upload.
        signIn("anna", "anna123");
        final PhotoUploadMainActivity activity = toLicence();
        // Back once and on to the licence step again: only the shown step answers the ID form
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.menu_description_next);
        shadowOf(Looper.getMainLooper()).idle();
        // The yes answer brings up the submit-identification dialog. Its positive button starts
        // ConfirmIdActivity with a broadcastId extra that names the action the reply must use.
        activity.findViewById(R.id.imageButton_yes).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.submit_identification), shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmIdActivity.class.getName(), confirm.getComponent().getClassName());

        // ConfirmIdActivity's reply on the broadcast it was given
        Intent reply = new Intent(confirm.getStringExtra("broadcastId"));
        // The reply reuses a generated JPEG as the ID image, together with the country and name
        // fields.
        reply.putExtra("kImgFilePath", redJpeg().getAbsolutePath());
        reply.putExtra("kCountryCode", "MY");
        reply.putExtra("firstname", "Anna");
        reply.putExtra("lastname", "Lee");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(reply);
        // The screen finishes once the reply is handled. The photo is then polled from the server,
        // where it must be pending with the effect applied.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        RFPhoto photo = newestPhoto("anna");
        assertEquals("pending", photo.status);
        assertTrue(uploadedGray(photo));
    }
}
