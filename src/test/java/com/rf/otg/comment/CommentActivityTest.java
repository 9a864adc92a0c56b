/*
 * Exercises the comment screen for one photo under Robolectric against the test back-end: list
 * paging, posting, removing and flagging comments, failure toasts that quote the server's message,
 * and replies that arrive while the screen is stopped. Each test opens the screen through open(),
 * which keeps the controller so the @After method can pause, stop and destroy it; a test that
 * never calls open() would fail there. Rows are read with row(), which asks the adapter for a
 * fresh view each time. waitForRows() and waitForToast() poll until the asynchronous replies have
 * been applied.
 */
package com.rf.otg.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.rf.api.library.v1.models.RFComment;
import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    private ActivityController<CommentActivity> controller;

    @After
    public void closeScreenAndCounters() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listsTenAPageThenPostsRemovesOwnAndFlagsOthers() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // carl's comment on photo1003 and 11 of demo's: two pages
        int[] posted = TestSupport.count("SubmitCommentCompleted");
        // Each post waits for its own completion before the next is sent, so the comments are
        // stored in order and Comment 10 is newest. With carl's that makes 12 comments: 10 on page
        // one and 2 on page two.
        for (int i = 0; i < 11; i++) {
            TestSupport.app().getService().submitComment("demo", "Comment " + i, "photo1003");
            TestSupport.waitForCount(posted, i + 1);
        }

        open("photo1003");
        final CommentActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.listComment);
        // fewer than ten rows lie below the screen, so the second page is asked for at once
        waitForRows(list, 12);
        View newest = row(list, 0);
        assertEquals("Comment 10", text(newest, R.id.txtComment));
        // The date shows as an age in seconds because the comment was just posted. demo's own
        // comments get the close icon and carl's get the flag icon.
        assertTrue(text(newest, R.id.txtDatePosted), text(newest, R.id.txtDatePosted).matches("\\d+s ago"));
        assertEquals(R.drawable.ic_close_small, shadowOf(newest.findViewById(R.id.imgAction).getBackground()).getCreatedFromResId());
        View carl = row(list, 11);
        assertEquals("carl", text(carl, R.id.txtCommenterName));
        assertEquals(R.drawable.ic_flag, shadowOf(carl.findViewById(R.id.imgAction).getBackground()).getCreatedFromResId());

        // replies still arrive after the screen was paused and resumed
        controller.pause().resume();
        TextView message = (TextView) activity.findViewById(R.id.etMessage);
        View send = activity.findViewById(R.id.btnSendMsg);
        // A message of only spaces leaves the send button disabled.
        message.setText("   ");
        assertFalse(send.isEnabled());
        message.setText("Nice light");
        send.performClick();
        // The new comment goes on top and the list grows from 12 to 13.
        waitForRows(list, 13);
        assertEquals("Nice light", text(row(list, 0), R.id.txtComment));
        assertEquals(activity.getString(R.string.comment_added), ShadowToast.getTextOfLatestToast());

        // The action on demo's own top comment removes it after confirmation, which brings back
        // Comment 10 as newest.
        row(list, 0).findViewById(R.id.btnAction).performClick();
        confirm();
        waitForRows(list, 12);
        assertEquals("Comment 10", text(row(list, 0), R.id.txtComment));
        assertEquals(activity.getString(R.string.comment_removed), ShadowToast.getTextOfLatestToast());

        // carl's comment is flagged rather than removed, so the count stays at 12.
        row(list, 11).findViewById(R.id.btnAction).performClick();
        confirm();
        waitForToast(activity.getString(R.string.comment_flagged));
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void failuresShowTheServerMessage() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        CommentActivity activity = open("photo1003").get();
        final ListView list = (ListView) activity.findViewById(R.id.listComment);
        // On a freshly started back-end only carl's comment is listed.
        waitForRows(list, 1);

        // flagging a comment twice is refused
        row(list, 0).findViewById(R.id.btnAction).performClick();
        confirm();
        waitForToast(activity.getString(R.string.comment_flagged));
        row(list, 0).findViewById(R.id.btnAction).performClick();
        confirm();
        // The refusal toast appends the server's message to the failure text after a space.
        waitForToast(activity.getString(R.string.failed_to_flag_comment) + " You have already flagged this comment");

        // the photo is deleted meanwhile: the comment can't be posted
        int[] deleted = TestSupport.count("DeletePhotoCompleted");
        // Deleting the photo through the service before posting makes the back-end answer the post
        // with "No such image".
        TestSupport.app().getService().deletePhoto("demo", "photo1003");
        TestSupport.waitForCount(deleted, 1);
        TextView message = (TextView) activity.findViewById(R.id.etMessage);
        message.setText("Too late");
        activity.findViewById(R.id.btnSendMsg).performClick();
        waitForToast(activity.getString(R.string.failed_to_submit_comment) + " No such image");
    }

    @Test
    public void aPageAnsweredWhileAwayShowsAndAFailedReloadKeepsThePaging() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // carl's comment and 10 of demo's: a second page of one
        int[] posted = TestSupport.count("SubmitCommentCompleted");
        // Ten posts plus carl's comment give 11: page one of ten and a second page of one.
        for (int i = 0; i < 10; i++) {
            TestSupport.app().getService().submitComment("demo", "Comment " + i, "photo1003");
            TestSupport.waitForCount(posted, i + 1);
        }
        final int[] listed = TestSupport.count("GetCommentListCompleted");
        int[] failed = TestSupport.count("GetCommentListFailed");
        // the session ends on the server once the next comment is posted, so the reload of page 1
        // is refused
        LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                TestSupport.backend("reset");
            }
        }, new IntentFilter("SubmitCommentCompleted"));
        // the back-end answers only once the screen has been left
        synchronized (ClassLoader.getSystemClassLoader().loadClass("backend.BackendServer")) {
            open("photo1003").pause().stop();
        }
        // the first page, and maybe the second it asks for at once
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listed[0] >= 1;
            }
        });
        // Back on screen, the page answered while stopped must show, and the second page is then
        // requested, for 11 rows in all.
        controller.restart().resume();
        CommentActivity activity = controller.get();
        // the second page is asked for at once
        waitForRows((ListView) activity.findViewById(R.id.listComment), 11);

        ((TextView) activity.findViewById(R.id.etMessage)).setText("Late");
        // This post fires the reset receiver, so the reload of page one that follows it fails.
        // currentPage stays at 2 and isLoadCommentAfterSubmit is cleared.
        activity.findViewById(R.id.btnSendMsg).performClick();
        TestSupport.waitForCount(failed, 1);
        assertEquals(2, CommentActivity.currentPage);
        assertFalse(activity.isLoadCommentAfterSubmit);
        assertEquals(activity.getString(R.string.get_comment_list_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void undatedCommentsAndFailuresWithAPercentOrNoMessageShow() {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        CommentActivity activity = open("photo1003").get();
        ListView list = (ListView) activity.findViewById(R.id.listComment);
        // A comment with an empty datePosted must still render, with an empty date label.
        RFComment undated = new RFComment();
        undated.username = "carl";
        undated.comment = "Hi";
        undated.datePosted = "";
        View row = new CommentAdapter(activity, R.layout.listview_item_row, Arrays.asList(undated)).getView(0, null, list);
        assertEquals("Hi", text(row, R.id.txtComment));
        assertEquals("", text(row, R.id.txtDatePosted));

        // as the handlers send them: a server message, and no extras after a network failure
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(activity);
        // A percent sign in the server message has to show as is. An intent without extras shows
        // the failure text followed by "null".
        bm.sendBroadcast(new Intent("SubmitCommentFailed").putExtra("err_code", "full").putExtra("err_message", "Disk 100% full"));
        waitForToast(activity.getString(R.string.failed_to_submit_comment) + " Disk 100% full");
        bm.sendBroadcast(new Intent("FlagCommentFailed").putExtra("err_code", "full").putExtra("err_message", "Disk 100% full"));
        waitForToast(activity.getString(R.string.failed_to_flag_comment) + " Disk 100% full");
        bm.sendBroadcast(new Intent("SubmitCommentFailed"));
        waitForToast(activity.getString(R.string.failed_to_submit_comment) + " null");
        bm.sendBroadcast(new Intent("FlagCommentFailed"));
        waitForToast(activity.getString(R.string.failed_to_flag_comment) + " null");
    }

    private ActivityController<CommentActivity> open(String filename) {
        Intent intent = new Intent(TestSupport.context(), CommentActivity.class);
        intent.putExtra("kPhotoFilename", filename);
        // Stores the controller so the @After method can tear the screen down.
        controller = Robolectric.buildActivity(CommentActivity.class, intent).setup();
        return controller;
    }

    private static void confirm() {
        // Clicks the positive button of the latest dialog, which is the confirmation that the row
        // action opens.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view with no recycled view, so rows outside the visible part can be
        // read too.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitForRows(final ListView list, final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requires the exact count, and treats an adapter that is not set yet as not
                // ready.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    private static void waitForToast(final String text) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
