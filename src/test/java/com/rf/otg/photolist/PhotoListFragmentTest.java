/*
 * Tests the signed-in user's photo review tab: status and remark rows, load more on an idle
 * scroll, refresh (including one tapped while page 2 is arriving), the help page, resubmitting an
 * ID after a failure, the empty-account notice and long-press deletion. reviewTab is the shared
 * entry path, also used by StatusDetailFragmentTest. It launches HomeActivity, switches to tab 1
 * and waits for the expected row count. When there are photos, the rows include a header at
 * position 0, so 41 rows are 40 photos plus the header, and 6 rows are 5 photos plus the header.
 */
package com.rf.otg.photolist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.rf.api.library.v1.core.KeywordTag;
import com.rf.api.library.v1.core.UploadBundle;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoListFragmentTest {

    /** Opens the photo review tab of the signed-in user's home and waits for the first page. */
    static HomeActivity reviewTab(final int rows) {
        HomeActivity home = TestSupport.launch(HomeActivity.class, new Intent(TestSupport.context(), HomeActivity.class));
        ((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // The tab switch commits its fragment asynchronously, so the looper is idled before the
        // fragment's views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final View indicator = home.findViewById(R.id.loadingIndicator);
        final ListView list = (ListView) home.findViewById(R.id.lvPhotos);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are required, so a list that already has rows but is still
                // loading does not count as ready.
                return indicator.getVisibility() == View.GONE && list.getAdapter().getCount() == rows;
            }
        });
        return home;
    }

    static String rowText(ListView list, int position, int id) {
        // Passing a null convertView inflates a fresh row, so its text can be read without laying
        // the list out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void ownPhotosShowTheirStatusFortyAPageWithLoadMoreRefreshAndHelp() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // 36 more photos make 41: two pages
        for (int i = 0; i < 36; i++) {
            UploadBundle bundle = new UploadBundle();
            bundle.description = "Extra " + i;
            bundle.keywordTags = new ArrayList<KeywordTag>();
            bundle.type = "RF";
            // Each upload sends a one-byte image with type "RF" and no keywords; only the row
            // count and descriptions matter here.
            TestSupport.app().getService().uploadPhoto(new byte[] {1}, bundle, "demo", null);
        }
        // The test waits for the upload queue to empty so all 36 photos are on the back-end before
        // the tab loads.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestSupport.app().getService().uploadingList.isEmpty();
            }
        });

        HomeActivity home = reviewTab(41);
        final ListView list = (ListView) home.findViewById(R.id.lvPhotos);
        // Position 0 is the header, a plain TextView; position 1 is the newest photo.
        assertEquals(home.getString(R.string.uploaded_photos),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(home.getString(R.string.accepted), rowText(list, 1, R.id.tvStatus));

        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // This reports rows 30 to 39 of 41 as visible, then an idle scroll, which asks for page 2.
        // Its one photo makes 42 rows.
        scroll.onScroll(list, 30, 10, 41);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 42;
            }
        });
        // the oldest seed photos come last: 1005 was rejected, its remark shows instead of its description
        assertEquals(home.getString(R.string.rejected), rowText(list, 37, R.id.tvStatus));
        assertEquals("The photo is out of focus", rowText(list, 37, R.id.tvDescription));
        assertEquals(home.getString(R.string.pending), rowText(list, 38, R.id.tvStatus));

        // Refresh reloads from page one, so the list drops back to 41 rows.
        shadowOf(home).clickMenuItem(R.id.menu_refresh);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 41;
            }
        });

        shadowOf(home).clickMenuItem(R.id.menu_help);
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(home.getString(R.string.url_guide), help.getStringExtra("url"));
    }

    @Test
    public void refreshWhileTheNextPageLoadsStartsAgainAtPageOne() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        TestSupport.uploadAcceptedPhotos("Extra", 36);
        // the user taps refresh as page 2 arrives, before the list has taken it
        final HomeActivity[] home = new HomeActivity[1];
        // The receiver is registered before reviewTab so it sees every page reply. It unregisters
        // itself once page 2 arrives, so the refresh it triggers cannot trigger again.
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The page number comes from the RFPhotoList parcelled under "result" in the reply
                // broadcast.
                if (((RFPhotoList) intent.getParcelableExtra("result")).page == 2) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    shadowOf(home[0]).clickMenuItem(R.id.menu_refresh);
                }
            }
        }, new IntentFilter("GetUserPhotoListCompleted"));
        home[0] = reviewTab(41);
        final ListView list = (ListView) home[0].findViewById(R.id.lvPhotos);
        final View indicator = home[0].findViewById(R.id.loadingIndicator);
        // Counting starts after the first page, so only the page 2 reply and the refresh's reply
        // count toward the 2 awaited below.
        final int[] answered = TestSupport.count("GetUserPhotoListCompleted");
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScroll(list, 30, 10, 41);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 41 rows after both replies shows that page 2 was discarded and the list holds
                // only the refreshed page one.
                return answered[0] >= 2 && indicator.getVisibility() == View.GONE && list.getAdapter().getCount() == 41;
            }
        });
        // A second idle scroll must load page 2 again, to 42 rows, which shows paging restarted
        // from page one.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 42;
            }
        });
    }

    /** Sends the ID form's answer, as ConfirmIdActivity does. */
    private static void submissionInfo(File image) {
        // Each value goes under the key the review tab reads from the "submissionInfo" broadcast.
        Intent info = new Intent("submissionInfo");
        info.putExtra("kImgFilePath", image.getAbsolutePath());
        info.putExtra("kCountryCode", "MY");
        info.putExtra("firstname", "Anna");
        info.putExtra("lastname", "Lee");
        LocalBroadcastManager.getInstance(TestSupport.context()).sendBroadcast(info);
    }

    @Test
    public void idIsSubmittedAgainAfterAFailureAndNotByAClosedList() throws Exception {
        File image = File.createTempFile("idcard", ".jpg");
        FileOutputStream out = new FileOutputStream(image);
        // A real 20 by 20 JPEG is written so the ID upload has an image file to read.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        TestSupport.startBackend();
        TestSupport.signIn("anna", "anna123");
        // This first screen opens the review tab and is then destroyed. Its list must not answer
        // the ID broadcasts, which waitForCount checks by expecting exactly one reply.
        ActivityController<HomeActivity> closed = Robolectric.buildActivity(HomeActivity.class).setup();
        ((FragmentTabHost) closed.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        closed.pause().stop().destroy();
        // 3 rows are the header and this user's 2 photos.
        HomeActivity home = reviewTab(3);

        // the server has forgotten the session, so the first submission fails
        TestSupport.backend("reset");
        int[] failed = TestSupport.count("UploadIdFailed");
        submissionInfo(image);
        TestSupport.waitForCount(failed, 1);
        // The stored session under "kSess" is overwritten so that signIn establishes a fresh
        // session for the retry.
        TestSupport.app().getService().savePreferencesForKey("kSess", "");
        TestSupport.signIn("anna", "anna123");
        int[] submitted = TestSupport.count("UploadIdCompleted");
        submissionInfo(image);
        TestSupport.waitForCount(submitted, 1);
        // The success dialog titled id_submitted shows only after the second, accepted submission.
        assertEquals(home.getString(R.string.id_submitted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void emptyAccountShowsItsNotice() {
        TestSupport.startBackend();
        int[] signedUp = TestSupport.count("GetSignupCompleted");
        // The new account has no photos, so the list below has no rows at all, not even a header.
        TestSupport.app().getService().getSignup("newbie", "newbie123", "newbie@example.com", "New", "Bie", "MY", "", null);
        TestSupport.waitForCount(signedUp, 1);
        TestSupport.signIn("newbie", "newbie123");
        HomeActivity home = reviewTab(0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.photo_list_no_item_textview).getVisibility());
    }

    /** Long-presses a row, chooses remove from its menu and confirms. */
    private static void delete(ListView list, int position) {
        // The list is measured and laid out tall enough to hold every row as a child, so
        // getChildAt(position) matches the adapter position. The row's context menu then shows as
        // a dialog whose item 0 removes the photo.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        list.showContextMenuForChild(list.getChildAt(position));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getContext().getString(R.string.delete_photo), shadowOf(confirm).getTitle().toString());
        // The positive button confirms the removal, and idling lets the request be sent.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressDeletesAPhotoAfterConfirmation() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        final HomeActivity home = reviewTab(6);
        final ListView list = (ListView) home.findViewById(R.id.lvPhotos);

        // Deleting position 2 leaves 5 rows, and position 1 is still the newest photo.
        delete(list, 2);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 5;
            }
        });
        assertEquals("Night market", ((RFPhoto) list.getAdapter().getItem(1)).description);

        // an accepted photo stays listed until the back office removes it
        delete(list, 3);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getString(R.string.your_photo_will_be_removed_within_one_working_day)
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(5, list.getAdapter().getCount());
    }
}
