/*
 * Feeds hand-written response bodies straight into the app's response handlers, with no network,
 * and checks the local broadcast each one sends. reply registers a receiver for a handler's
 * completed and failed actions. It passes the body to onSuccess, or a null body to onFailure, then
 * runs the main looper until a broadcast arrives and returns the first one. result also requires
 * the completed action and returns the parsed model from the result extra. The tests cover
 * whitespace between elements, unknown elements that must be skipped, missing attributes that must
 * produce failures, and error codes that must come from the reply being handled.
 */
package com.rf.api.library.v1.responsehandlers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFDownloadList;
import com.rf.api.library.v1.models.RFEarning;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.api.library.v1.models.RFMissionDetail;
import com.rf.api.library.v1.models.RFMissionList;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.api.library.v1.models.RFUserList;
import com.rf.otg.TestSupport;

/** Response bodies the back-end replacement does not write: indented, with extra elements, or with parts missing. */
@RunWith(RobolectricTestRunner.class)
public class ResponseHandlersTest {

    /**
     * Opening of a successful reply; each body appends its own elements and the closing rsp tag.
     */
    private static final String OK = "<rsp stat=\"ok\">";
    /**
     * Also closes rsp; the note element comes before the two images, so a parser must step past it
     * to count both.
     */
    private static final String IMAGES = "<images page=\"1\" pages=\"1\" perpage=\"20\" total=\"2\"><note/><image id=\"1\"/><image id=\"2\"/></images></rsp>";

    /**
     * Cleared at the start of each reply, so an entry left from an earlier call in the same test
     * never stands in for this one.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    /** Hands the body to the handler as a reply and returns the broadcast it sends. */
    private Intent reply(AsyncHttpResponseHandler handler, String completed, String failed, String body) {
        received.clear();
        IntentFilter filter = new IntentFilter(completed);
        filter.addAction(failed);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(c()).registerReceiver(receiver, filter);
        // A null body stands for a server error: onFailure gets an exception and no response text.
        if (body == null) {
            handler.onFailure(new Exception("Internal Server Error"), null);
        } else {
            handler.onSuccess(body);
        }
        // Waits until either action arrives; a handler that broadcasts neither fails the test when
        // waitFor's time limit runs out.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !received.isEmpty();
            }
        });
        // Unregistered before returning, so this receiver does not also collect the next call's
        // broadcasts.
        LocalBroadcastManager.getInstance(c()).unregisterReceiver(receiver);
        return received.get(0);
    }

    private <T> T result(AsyncHttpResponseHandler handler, String completed, String failed, String body) {
        Intent intent = reply(handler, completed, failed, body);
        // A failure broadcast stops here with an assertion naming both actions, instead of
        // returning a null model.
        assertEquals(completed, intent.getAction());
        return intent.getParcelableExtra("result");
    }

    private Context c() {
        return TestSupport.context();
    }

    @Test
    public void indentedUserListsAreRead() {
        // Each entry begins with a newline and spaces, so the list element's children include
        // whitespace text between the username elements.
        String users = "\n  <username a=\"10\" b=\"Ann\" c=\"Lee\" d=\"2\">ann</username>\n  <username a=\"11\" b=\"Bo\" c=\"Ma\" d=\"1\">bo</username>\n";
        String[] lists = { "follower", "following", "friendlist", "contributors", "photographer" };
        // The three arrays line up by index: the i-th handler reads the i-th element name and
        // broadcasts the i-th action name followed by Completed or Failed.
        AsyncHttpResponseHandler[] handlers = { new GetFollowersHandler(c(), null), new GetFollowingHandler(c(), null),
                new GetFriendsListFBHandler(c(), null), new GetSuggestedUsersHandler(c(), null), new GetSearchUsersHandler(c(), null) };
        String[] actions = { "GetFollowers", "GetFollowing", "GetFriendsListFB", "GetSuggestedUsers", "GetSearchUsers" };
        for (int i = 0; i < lists.length; i++) {
            RFUserList list = result(handlers[i], actions[i] + "Completed", actions[i] + "Failed",
                    "<rsp stat=\"ok\">\n <" + lists[i] + " total=\"2\">" + users + " </" + lists[i] + ">\n</rsp>");
            // The list's name is the assertion message, so a failure shows which handler lost the
            // second user.
            assertEquals(lists[i], "bo", list.users.get(1).username);
        }
    }

    @Test
    public void elementsAListDoesNotKnowAreSkipped() {
        // Each body below puts a note element, or a trailing tail, among the known ones; the
        // counts show the parser skipped it and kept reading.
        RFDownloadList downloads = result(new GetDownloadListHandler(c(), null), GetDownloadListHandler.COMPLETED, GetDownloadListHandler.FAILED,
                OK + "<downloadlist><note/><detail image_id=\"1\" earnings=\"1.50\"/><detail image_id=\"2\" earnings=\"2\"/></downloadlist></rsp>");
        assertEquals(2, downloads.downloads.size());
        RFEarning earning = result(new GetEarningsHandler(c(), null), GetEarningsHandler.COMPLETED, GetEarningsHandler.FAILED,
                OK + "<note/><earnings monthyear=\"2026-11\" total=\"3.50\"/><tail/></rsp>");
        // The total attribute "3.50" must read as the float 3.5; a zero delta is enough because
        // 3.5 is exact in binary.
        assertEquals(3.5f, earning.totalSales, 0);
        RFMissionList missions = result(new GetMissionListHandler(c(), null, "ongoing"), GetMissionListHandler.COMPLETED, GetMissionListHandler.FAILED,
                OK + "<missions total=\"2\"><note/><mission level=\"1\" stars=\"1\" user_stars=\"0\"/><mission level=\"1\" stars=\"2\" user_stars=\"0\"/></missions></rsp>");
        assertEquals(2, missions.listOfMissions.size());
        missions = result(new GetMissionActivityHandler(c(), null), GetMissionActivityHandler.COMPLETED, GetMissionActivityHandler.FAILED,
                OK + "<missions total=\"2\"><mission user_stars=\"1\"><note/><image id=\"7\"><size/></image></mission><mission user_stars=\"0\"/></missions></rsp>");
        assertEquals(2, missions.listOfMissions.size());
        // The first mission's id is taken from the image nested inside it, 7, which sits behind a
        // note element.
        assertEquals("7", missions.listOfMissions.get(0).id);
        RFMissionDetail detail = result(new GetMissionDetailHandler(c(), null), GetMissionDetailHandler.COMPLETED, GetMissionDetailHandler.FAILED,
                OK + "<mission stars=\"1\"><sample total=\"2\"><note/><image id=\"1\"/><image id=\"2\"/></sample></mission></rsp>");
        assertEquals(2, detail.listOfSamples.size());
        RFPhotoList photos = result(new GetNewsFeedHandler(c(), null), GetNewsFeedHandler.COMPLETED, GetNewsFeedHandler.FAILED, OK + IMAGES);
        assertEquals(2, photos.photos.size());
        photos = result(new GetSearchPhotoListHandler(c(), null), GetSearchPhotoListHandler.COMPLETED, GetSearchPhotoListHandler.FAILED, OK + IMAGES);
        assertEquals(2, photos.photos.size());
        photos = result(new GetMissionPhotoListHandler(c(), null), GetMissionPhotoListHandler.COMPLETED, GetMissionPhotoListHandler.FAILED, OK + IMAGES);
        assertEquals(2, photos.photos.size());
        photos = result(new GetLikedPhotoListHandler(c(), null), GetLikedPhotoListHandler.COMPLETED, GetLikedPhotoListHandler.FAILED, OK + IMAGES);
        assertEquals(2, photos.photos.size());
        RFLogin login = result(new GetLinkLoginHandler(c(), null), GetLinkLoginHandler.COMPLETED, GetLinkLoginHandler.FAILED,
                OK + "<session sesskey=\"k\" username=\"ann\"/><status>login</status></rsp>");
        assertEquals("login", login.loginStatus);
    }

    @Test
    public void incompleteRepliesAreReportedAsFailures() {
        // A reply with no stat attribute at all.
        String noStat = "<rsp/>";
        // An images element without its pages, perpage and total attributes.
        String noImagesAttributes = OK + "<images page=\"1\"/></rsp>";
        // Each row holds a handler, the failed action it must broadcast, and the body; the last
        // row's null body goes through onFailure.
        Object[][] cases = {
                { new GetNewsFeedHandler(c(), null), GetNewsFeedHandler.FAILED, noStat },
                { new GetNewsFeedHandler(c(), null), GetNewsFeedHandler.FAILED, noImagesAttributes },
                { new GetSearchPhotoListHandler(c(), null), GetSearchPhotoListHandler.FAILED, noImagesAttributes },
                { new GetMissionPhotoListHandler(c(), null), GetMissionPhotoListHandler.FAILED, noImagesAttributes },
                { new GetLikedPhotoListHandler(c(), null), GetLikedPhotoListHandler.FAILED, noImagesAttributes },
                { new GetMissionPhotoListHandler(c(), null), GetMissionPhotoListHandler.FAILED, noStat },
                { new GetSearchPhotoListHandler(c(), null), GetSearchPhotoListHandler.FAILED, noStat },
                { new GetPhotoDetailHandler(c(), null), GetPhotoDetailHandler.FAILED, noStat },
                { new GetDownloadListHandler(c(), null), GetDownloadListHandler.FAILED, noStat },
                { new GetLinkLoginHandler(c(), null), GetLinkLoginHandler.FAILED, noStat },
                { new GetResendEmailHandler(c(), null), GetResendEmailHandler.FAILED, noStat },
                { new GetMissionDetailHandler(c(), null), GetMissionDetailHandler.FAILED, noStat },
                { new GetMissionDetailHandler(c(), null), GetMissionDetailHandler.FAILED, OK + "<mission level=\"1\"/></rsp>" },
                { new GetMissionDetailHandler(c(), null), GetMissionDetailHandler.FAILED, OK + "<mission stars=\"1\"><sample/></mission></rsp>" },
                { new GetMissionListHandler(c(), null, "ongoing"), GetMissionListHandler.FAILED, OK + "<missions total=\"1\"><mission level=\"1\"/></missions></rsp>" },
                { new GetCurrentMissionTotalHandler(c(), null), GetCurrentMissionTotalHandler.FAILED, null } };
        for (Object[] each : cases) {
            String failed = (String) each[1];
            // The completed action is made by replacing Failed in the failed action's name, so
            // every FAILED constant here must contain that word; a null body prints as null in the
            // message, which still identifies its row.
            assertEquals(each[2] + "", failed, reply((AsyncHttpResponseHandler) each[0], failed.replace("Failed", "Completed"), failed, (String) each[2]).getAction());
        }
    }

    @Test
    public void anErrorCodeBelongsToItsOwnReply() {
        // The err element's code attribute is the error code; errcode holds the message text.
        String err = "<rsp stat=\"fail\"><err code=\"invalid_session\" errcode=\"Invalid session key\"/></rsp>";
        assertEquals("invalid_session", reply(new GetCountCommentHandler(c(), null), GetCountCommentHandler.COMPLETED, GetCountCommentHandler.FAILED, err).getStringExtra("err_code"));
        // A failing reply with no err element must give an empty code, not the code from the reply
        // handled just before it.
        assertEquals("", reply(new GetCountCommentHandler(c(), null), GetCountCommentHandler.COMPLETED, GetCountCommentHandler.FAILED, "<rsp stat=\"fail\"/>").getStringExtra("err_code"));
        assertEquals("invalid_session", reply(new GetCountImageLikeHandler(c(), null), GetCountImageLikeHandler.COMPLETED, GetCountImageLikeHandler.FAILED, err).getStringExtra("err_code"));
        assertEquals("", reply(new GetCountImageLikeHandler(c(), null), GetCountImageLikeHandler.COMPLETED, GetCountImageLikeHandler.FAILED, "<rsp stat=\"fail\"/>").getStringExtra("err_code"));
    }
}
