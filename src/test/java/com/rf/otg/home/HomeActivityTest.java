/*
 * Drives the home screen under Robolectric with a running back-end and a signed-in account,
 * checking three things. Tab switches swap the fragment in the tab content area. The camera tab
 * either forwards a captured photo to upload or refuses it, depending on the photo's size. The
 * mission menu item shows a count and opens the missions screen. Every test gets its screen from
 * home(), so the back-end and sign-in are always in place before launch. takePhoto plays the
 * camera: it writes a JPEG where the capture intent asks, then delivers the result.
 */
package com.rf.otg.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import com.rf.otg.MediaStoreStand;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.camera.PhotoUploadMainActivity;
import com.rf.otg.mission.MissionActivity;
import com.rf.otg.newsfeed.NewsFeedFragment;
import com.rf.otg.photolist.PhotoListFragment;
import com.rf.otg.profile.ProfileFragment;
import com.rf.otg.sales.MyActivityFragment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The back-end is started and the account signed in before launching, because the screen reads
     * the session and its data as it is created.
     */
    private HomeActivity home() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        return TestSupport.launch(HomeActivity.class, new Intent(TestSupport.context(), HomeActivity.class));
    }

    /** Takes a photo through the camera tab; the camera writes a JPEG of the given size. */
    private Intent takePhoto(HomeActivity activity, int size) throws Exception {
        // Registers MediaStoreStand under the media store authority, so the capture request's
        // output URI can be resolved inside the test.
        Robolectric.buildContentProvider(MediaStoreStand.class).create(MediaStore.AUTHORITY);
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(tabHost).getSpecByTag("camera_tab")))
                .getIndicatorAsView().performClick();
        // The camera tab opens a dialog of choices; item 0 is the one that leads to the
        // image-capture request asserted below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file must exist at the requested path before the result is delivered, because the
        // activity reads it when it handles the result.
        writeJpeg(new File(output.getPath()), size);
        // Clearing the queue means the activity returned below can only be one started by the
        // result handler; it is null if the handler starts nothing.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void writeJpeg(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        // The image is square, size by size pixels. 2000 is accepted and 1000 is refused, so the
        // screen's resolution limit lies between them.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void tabsSwitchTheirScreens() {
        HomeActivity activity = home();
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(android.R.id.tabhost);
        // Index 2 is the camera tab, which opens a dialog rather than a screen; its null entry is
        // never checked because the loop skips 2.
        Class<?>[] screens = {NewsFeedFragment.class, PhotoListFragment.class, null,
                MyActivityFragment.class, ProfileFragment.class};
        // The order 1, 3, 4, 0 leaves a different tab on every step and ends on the first tab. So
        // each check proves a real switch, including the switch back to the start.
        for (int i : new int[] {1, 3, 4, 0}) {
            tabHost.setCurrentTab(i);
            // Fragment transactions from the tab change run on the main looper, so it is drained
            // before the content area is inspected.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(screens[i], activity.getSupportFragmentManager()
                    .findFragmentById(R.id.realtabcontent).getClass());
        }
    }

    @Test
    public void cameraTabHandsALargePhotoToTheUpload() throws Exception {
        HomeActivity activity = home();
        Intent upload = takePhoto(activity, 2000);
        assertEquals(PhotoUploadMainActivity.class.getName(), upload.getComponent().getClassName());
        assertNotNull(upload.getStringExtra("image_path"));
    }

    @Test
    public void cameraTabRefusesASmallPhoto() throws Exception {
        HomeActivity activity = home();
        // With a 1000-pixel photo the result handler starts no activity, so takePhoto returns null
        // and only the low-resolution dialog appears.
        assertEquals(null, takePhoto(activity, 1000));
        assertEquals(activity.getString(R.string.low_image_resolution),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void missionItemShowsTheTotalAndOpensMissions() {
        final HomeActivity activity = home();
        // The options menu and the badge's count arrive after launch, so the test polls until the
        // mission item exists and its badge text is visible.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_mission);
                return item != null && item.getActionView() != null && ((TextView) item.getActionView()
                        .findViewById(R.id.actionbar_notifcation_textview)).getVisibility() == View.VISIBLE;
            }
        });
        View badge = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_mission).getActionView();
        // The badge shows the signed-in account's mission total, which is 1 here. Clicking the
        // action view itself must open MissionActivity.
        assertEquals("1", ((TextView) badge.findViewById(R.id.actionbar_notifcation_textview)).getText().toString());
        badge.performClick();
        assertEquals(MissionActivity.class.getName(), TestSupport.nextStarted(activity));
    }
}
