/*
 * Drives the mission detail screen under Robolectric against the in-process back-end replacement,
 * which is seeded through BackendState before any screen opens. openDetail is the shared entry
 * path, and MissionExampleActivityTest reuses it: it taps a mission tab, opens a titled row and
 * launches the intent that tap recorded. It then waits until the winner label is filled, which
 * marks the detail reply as shown. answerJoin and join walk the join flow: the menu item, the
 * upload-source dialog, a camera or gallery result, and the intent handed to the upload screen.
 * Every test calls TestSupport.startBackend first, directly or through these helpers.
 */
package com.rf.otg.mission;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Shadows;

import com.rf.otg.MediaStoreStand;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.camera.PhotoUploadMainActivity;
import com.rf.otg.profile.BackendState;

@RunWith(RobolectricTestRunner.class)
public class MissionDetailTest {

    /** Opens the detail of a row of the given mission tab, once the detail has arrived. */
    static MissionDetailActivity openDetail(MissionActivity missions, int tabId, int rows, String title) {
        // The tab is clicked first so the list holds that tab's missions. MissionActivityTest.rows
        // gets the expected count before a row is looked up by title.
        missions.findViewById(tabId).performClick();
        MissionActivityTest.rows(missions, rows);
        MissionActivityTest.row(missions, title).performClick();
        // Robolectric only records a started activity, so the recorded intent is taken here and
        // launched by hand.
        Intent next = Shadows.shadowOf(missions).getNextStartedActivity();
        final MissionDetailActivity detail = TestSupport.launch(MissionDetailActivity.class, next);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The winner label stays empty until the detail reply is bound, so non-empty text
                // means every detail label is ready for the assertions.
                return text(detail, R.id.TextView_mission_winner).length() > 0;
            }
        });
        return detail;
    }

    static String text(MissionDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheMissionItsWinnerAndPagesOfItsPhotos() throws Exception {
        TestSupport.startBackend();
        // This enters 85 accepted photos in mission "4". With the counts asserted below, that
        // makes pages of 40, 40 and 5.
        BackendState.enterMission(BackendState.addAcceptedPhotos("anna", 85), "4");
        MissionActivity missions = MissionActivityTest.openMissions("demo", "demo123");

        final MissionDetailActivity open = openDetail(missions, R.id.button_mission_latest, 1, "Golden hour");
        assertEquals("Show us your best sunset.", text(open, R.id.textView_mission_detail_description_top));
        assertEquals("100", text(open, R.id.textView_star_count));
        assertEquals("30", text(open, R.id.TextView_mission_dayleft));
        // An open mission shows the "open" string in the winner slot; the ended mission at the end
        // of this test shows "show" instead.
        assertEquals(open.getString(R.string.open), text(open, R.id.TextView_mission_winner));
        final GridView grid = (GridView) open.findViewById(R.id.gridView_mission_detail);
        // The grid's adapter is set only when the first photo page arrives, which is a separate
        // reply from the detail itself.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        // Only the first page of 40 is in the grid, while the photo count label already shows the
        // mission's full 85.
        assertEquals(40, grid.getAdapter().getCount());
        assertEquals("85", text(open, R.id.TextView_mission_photos));
        // a next page that fails is asked for again on the next scroll
        String server = MissionActivityTest.serverUnreachable("http://localhost:1/rest/");
        // serverUnreachable returns the address it replaced, which is kept for restoring.
        // Selecting the last loaded item, 39, asks for page 2, and that request fails with the
        // toast.
        grid.setSelection(39);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return open.getString(R.string.get_photo_list_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // With the address restored, selecting 38 (still near the end) must ask for page 2 again
        // and reach 80. Selecting 79 then loads the last 5, making 85.
        MissionActivityTest.serverUnreachable(server);
        grid.setSelection(38);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 80;
            }
        });
        grid.setSelection(79);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 85;
            }
        });

        // The completed tab lists 4 missions. "Peaks" is ended, so its winner slot shows the
        // "show" string.
        MissionDetailActivity ended = openDetail(missions, R.id.button_mission_completed, 4, "Peaks");
        assertEquals(ended.getString(R.string.show), text(ended, R.id.TextView_mission_winner));
    }

    @Test
    public void detailAnsweredWhileTheScreenIsPausedShowsWhenItResumes() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // The intent is built by hand with the extras the detail reads. Note that endedTask is
        // passed as the string "false".
        Intent open = new Intent().putExtra("missionId", "4").putExtra("endedTask", "false");
        final ActivityController<MissionDetailActivity> controller = Robolectric.buildActivity(MissionDetailActivity.class, open);
        // Setup runs inside pauseBeforeTheReply so the GetMissionDetailCompleted reply lands while
        // the screen is paused. The title assertion then proves the reply was applied on resume.
        MissionActivityTest.pauseBeforeTheReply(controller, "GetMissionDetailCompleted", new Runnable() {
            @Override
            public void run() {
                controller.setup();
            }
        });
        assertEquals("Golden hour", text(controller.get(), R.id.textView_mission_detail_title_top));
    }

    /** Opens the open contest's detail, taps join and picks the given item of the upload dialog. */
    static Intent join(int item) throws Exception {
        // A media-store address and a width of 2400 give a photo large enough to be accepted, in
        // contrast to the 300-wide photo that is refused below.
        MissionDetailActivity detail = answerJoin(item, "content://media/external/images/media/9", 2400);
        Intent upload = Shadows.shadowOf(detail).getNextStartedActivity();
        // The join must hand the mission's id "4" and key "sunset" to PhotoUploadMainActivity.
        assertEquals(PhotoUploadMainActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals("4", upload.getStringExtra("missionId"));
        assertEquals("sunset", upload.getStringExtra("missionKey"));
        return upload;
    }

    /** Taps join on the open contest's detail and answers the given item with a photo of the given width (a gallery photo from the given address). */
    static MissionDetailActivity answerJoin(int item, String address, int width) throws Exception {
        TestSupport.startBackend();
        MissionActivity missions = MissionActivityTest.openMissions("demo", "demo123");
        MissionDetailActivity detail = openDetail(missions, R.id.button_mission_latest, 1, "Golden hour");
        // MediaStoreStand is registered under the address's authority so the content resolver can
        // answer for the picked URI.
        Robolectric.buildContentProvider(MediaStoreStand.class).create(Uri.parse(address).getAuthority());
        Shadows.shadowOf(detail).clickMenuItem(R.id.menu_mission_detail_join);
        // Item 0 of the upload dialog is taken as the camera and any other item as the gallery,
        // which is what the branch below relies on.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The for-result intent is kept because receiveResult needs it to route the answer back to
        // the detail.
        Intent started = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
        // the camera answers with an empty Intent, as many camera apps given EXTRA_OUTPUT do
        Intent data = new Intent();
        if (item == 0) {
            // For the camera, the JPEG (width by 1800) is written to the file named by
            // EXTRA_OUTPUT, since the empty reply intent carries no image.
            BackendState.jpeg(new File(((Uri) started.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, 1800);
        } else {
            Uri picked = Uri.parse(address);
            // For the gallery, the JPEG goes to the cache directory and is remembered in
            // MediaStoreStand.picked; the gallery join test compares image_path against it.
            // registerInputStream makes opening the picked URI yield that file's bytes.
            MediaStoreStand.picked = BackendState.jpeg(new File(detail.getCacheDir(), "entry.jpg"), width, 1800);
            Shadows.shadowOf(detail.getContentResolver()).registerInputStream(picked,
                    new FileInputStream(MediaStoreStand.picked));
            data = new Intent().setData(picked);
        }
        Shadows.shadowOf(detail).receiveResult(started, Activity.RESULT_OK, data);
        return detail;
    }

    @Test
    public void aTooSmallPhotoFromAGalleryProviderIsRefusedWithADialog() throws Exception {
        // A gallery provider authority with a photo only 300 wide must be refused, with a dialog
        // titled image_resolution_invalid.
        final MissionDetailActivity detail = answerJoin(1, "content://com.android.gallery3d.provider/picasa/item/9", 300);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.getString(R.string.image_resolution_invalid).equals(
                        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            }
        });
    }

    @Test
    public void joiningWithAGalleryPhotoHandsTheMissionToTheUpload() throws Exception {
        Intent upload = join(1);
        assertEquals(MediaStoreStand.picked.getPath(), upload.getStringExtra("image_path"));
    }

    @Test
    public void joiningWithACameraPhotoHandsTheMissionToTheUpload() throws Exception {
        Intent upload = join(0);
        // For the camera, image_path must equal the file path behind image_uri.
        assertEquals(new File(Uri.parse(upload.getStringExtra("image_uri")).getPath()).getPath(), upload.getStringExtra("image_path"));
    }
}
