/*
 * Exercises the profile tab of HomeActivity for the demo account. It covers the name, the counts,
 * the first page of published photos, paging on scroll, the settings menu, and reloading after a
 * return without duplicating pages. The avatar tests register a MediaStoreStand class as the media
 * store provider, tap the avatar, choose an item of the upload dialog, and feed a result back to
 * the home screen. The gallery and camera paths must end with an avatar in BackendState, while a
 * picked image with no file path must not be uploaded. openProfileTab and text are shared with the
 * other profile tests.
 */
package com.rf.otg.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import android.app.Activity;
import android.provider.MediaStore;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentTabHost;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.rf.otg.MediaStoreStand;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.setting.SettingActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    static ProfileFragment openProfileTab(HomeActivity home) {
        FragmentTabHost tabHost = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
        // Index 4 is the tab whose fragment carries the profile_tab tag looked up below.
        tabHost.setCurrentTab(4);
        // Idling the main looper lets the tab host commit its fragment transaction, so the
        // fragment can be found by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (ProfileFragment) home.getSupportFragmentManager().findFragmentByTag("profile_tab");
    }

    @Test
    public void ownProfileTabShowsCountsPagesPhotosAndOpensSettings() throws Exception {
        TestSupport.startBackend();
        BackendState.addAcceptedPhotos("demo", 85);
        TestSupport.signIn("demo", "demo123");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        final HomeActivity home = controller.get();
        final ProfileFragment profile = openProfileTab(home);
        final TextView name = (TextView) profile.getView().findViewById(R.id.textView_profile_name);
        final GridView grid = (GridView) profile.getView().findViewById(R.id.profile_grid_view);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return name.getText().length() > 0 && grid.getAdapter() != null;
            }
        });
        assertEquals("Dana Morgan", name.getText().toString());
        assertEquals("@demo", text(profile, R.id.textView_profile_emailname));
        assertEquals("2", text(profile, R.id.textView_followers_num));
        assertEquals("1", text(profile, R.id.textView_followings_num));
        assertEquals("88 Published photos", text(profile, R.id.textView_total_photopublished));
        // At first only the first page, 40 photos, is loaded.
        assertEquals(40, grid.getAdapter().getCount());

        // Selecting position 39, the last item of the first page, moves the grid to its end and
        // should bring in the second page, for 80 in all.
        grid.setSelection(39);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter().getCount() == 80;
            }
        });

        shadowOf(home).clickMenuItem(R.id.profile_menu_tips);
        // nextStarted gives the class name of the activity the menu item started.
        assertEquals(SettingActivity.class.getName(), TestSupport.nextStarted(home));
        // Back from settings: the profile reloads, and the pages already shown are not added again.
        controller.pause().stop().restart().start().resume();
        // The hidden spinner marks the end of the reload after the return.
        final android.view.View spinner = profile.getView().findViewById(R.id.progressBar_profilethumb);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner.getVisibility() == android.view.View.GONE;
            }
        });
        // The count is still 80: the reload must not append the pages already shown.
        assertEquals(80, grid.getAdapter().getCount());
    }

    static String text(ProfileFragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Taps the own avatar, picks the given item of the upload dialog and answers the started activity with data. */
    static void pickAvatar(HomeActivity home, Class<? extends MediaStoreStand> store, int item, Intent data) {
        // Creating the provider under MediaStore.AUTHORITY makes media URI queries reach the given
        // store class for the rest of the test.
        Robolectric.buildContentProvider(store).create(MediaStore.AUTHORITY);
        ProfileFragment profile = openProfileTab(home);
        profile.getView().findViewById(R.id.imageView_profile_avatar).performClick();
        // The item is an index into the upload dialog; the tests below use 1 for the gallery and 0
        // for the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The avatar tap must have started an activity for result, and its intent is answered with
        // RESULT_OK and the given data, which may be null.
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, data);
    }

    /** Picks as pickAvatar does from the media store stand-in and waits for the uploaded avatar. */
    static void changeAvatar(HomeActivity home, int item, Intent data) throws Exception {
        pickAvatar(home, MediaStoreStand.class, item, data);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The upload counts as done once the backend holds an avatar for demo.
                return BackendState.avatar("demo") != null;
            }
        });
    }

    @Test
    public void avatarFromGalleryIsUploaded() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // picked is set to what jpeg returns for a 200 by 200 image written at that cache path.
        MediaStoreStand.picked = BackendState.jpeg(new File(home.getCacheDir(), "picked.jpg"), 200, 200);
        changeAvatar(home, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
    }

    @Test
    public void avatarFromCameraIsUploaded() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The camera result carries no data, so the image must already exist as temp.jpg in
        // external storage.
        BackendState.jpeg(new File(Environment.getExternalStorageDirectory(), "temp.jpg"), 200, 200);
        changeAvatar(home, 0, null);
    }

    /** A media store that gives no file path for the picked image. */
    public static class NoPathStand extends MediaStoreStand {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has one row, and its DATA column, the file path, is null.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {null});
            return cursor;
        }
    }

    @Test
    public void avatarWithoutAFilePathIsNotUploaded() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Tasks run at once, so a failing upload task fails the test.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        pickAvatar(home, NoPathStand.class, 1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // No avatar may reach the backend; because tasks ran at once, any upload has already
        // finished by this point.
        assertNull(BackendState.avatar("demo"));
    }
}
