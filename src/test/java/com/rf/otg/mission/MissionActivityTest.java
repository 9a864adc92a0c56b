/*
 * Tests the missions screen, which lists missions in latest, joined and completed tabs. Rows show
 * a title, a reward and a reward label, and the verify-identity row opens the ID form. Shared
 * helpers open the screen from home, read rows as "title|reward|label" strings, and find a row by
 * title. pauseBeforeTheReply holds the BackendServer class monitor while a request is made and the
 * screen is paused, so the back-end's reply arrives while the screen is paused. The remaining
 * tests cover an ID form answer sent while the list is in the background, including a first
 * attempt that fails, and a server that cannot be reached, redirected through the static BASE_URL
 * field.
 */
package com.rf.otg.mission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import com.rf.api.library.v1.core.RFService;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.profile.BackendState;
import com.rf.otg.sales.ConfirmIdActivity;

@RunWith(RobolectricTestRunner.class)
public class MissionActivityTest {

    /** Opens the missions from the home screen's mission item, as a signed-in user. */
    static MissionActivity openMissions(String user, String password) {
        // Signing in comes first, because the home screen and the missions it opens read the
        // session as they start.
        TestSupport.signIn(user, password);
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home).clickMenuItem(R.id.menu_mission);
        // The missions screen is launched with exactly the intent the home screen's mission item
        // started.
        return TestSupport.launch(MissionActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** Each shown row as "title|reward|label", once the list has the given number of rows. */
    static List<String> rows(MissionActivity activity, final int count) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.mission_listView);
                // The adapter can be set before the rows are laid out, so the wait is for the
                // ListView to hold exactly count children.
                return list != null && list.getAdapter() != null && list.getChildCount() == count;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.mission_listView);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // For example, a 20-star verification mission reads "Verify your identity|20|Stars".
            rows.add(text(row, R.id.textView_mission_title) + "|" + text(row, R.id.textView_mission_stars) + "|"
                    + text(row, R.id.textView_mission_usd_stars));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row with the given title in the shown list. */
    static View row(MissionActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.mission_listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.textView_mission_title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        // The title goes into the message, so a missing row is named when the test fails.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void latestJoinedAndEndedListsAndTheVerifyRowOpensTheIdForm() {
        TestSupport.startBackend();
        final MissionActivity activity = openMissions("anna", "anna123");
        // The latest tab is shown first, with two missions: one paying Stars and one paying USD.
        assertEquals("[Verify your identity|20|Stars, Golden hour|100|USD]", rows(activity, 2).toString());

        activity.findViewById(R.id.button_mission_joined).performClick();
        assertEquals("[Peaks|200|USD]", rows(activity, 1).toString());
        // Switching tabs also changes the action bar title.
        assertEquals(activity.getString(R.string.activities_joined), activity.getActionBar().getTitle().toString());

        activity.findViewById(R.id.button_mission_completed).performClick();
        assertEquals("[Upload first photo|10|Stars, Approved Images|30|Stars, Peaks|200|USD]", rows(activity, 3).toString());
        // a greyed task row recycled for a contest loses its grey
        ListView list = (ListView) activity.findViewById(R.id.mission_listView);
        // Row 0 is "Upload first photo", a task row. Passing it as the recycled view for position
        // 2, the "Peaks" contest, must leave no background behind.
        assertEquals(null, list.getAdapter().getView(2, list.getChildAt(0), list).getBackground());

        activity.findViewById(R.id.button_mission_latest).performClick();
        rows(activity, 2);
        row(activity, "Verify your identity").performClick();
        // nextStarted is given the activity, and the started activity must be the ID confirmation
        // form.
        assertEquals(ConfirmIdActivity.class.getName(), TestSupport.nextStarted(activity));
    }

    /** Runs the step and pauses the screen while the back-end holds its replies, waits until the action's reply came while paused, then resumes. */
    static void pauseBeforeTheReply(ActivityController<?> controller, String action, Runnable step) throws Exception {
        // The counter is taken before the step, so only the reply caused by this step is awaited.
        int[] replied = TestSupport.count(action);
        // The class is loaded by name through the system class loader, so the lock is that
        // loader's Class object rather than the test loader's copy. Both the step and the pause
        // happen while holding it.
        synchronized (ClassLoader.getSystemClassLoader().loadClass(BackendServer.class.getName())) {
            step.run();
            // The main looper is drained inside the lock, so the step's queued work, including
            // sending the request, runs before the pause.
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause();
        }
        // The wait happens outside the lock, so a held reply can be delivered; it arrives while
        // the screen is still paused.
        TestSupport.waitForCount(replied, 1);
        controller.resume();
    }

    @Test
    public void listsAnsweredWhileTheScreenIsPausedShowWhenItResumes() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("anna", "anna123");
        // The controller is only built here, so that setup, and the first list request it makes,
        // run inside pauseBeforeTheReply.
        final ActivityController<MissionActivity> controller = Robolectric.buildActivity(MissionActivity.class);
        pauseBeforeTheReply(controller, "GetMissionListCompleted", new Runnable() {
            @Override
            public void run() {
                controller.setup();
            }
        });
        final MissionActivity activity = controller.get();
        assertEquals(2, rows(activity, 2).size());
        // The tab id sits in an array, so the same Runnable can click the joined tab first and the
        // completed tab later.
        final int[] tab = {R.id.button_mission_joined};
        Runnable click = new Runnable() {
            @Override
            public void run() {
                activity.findViewById(tab[0]).performClick();
            }
        };
        pauseBeforeTheReply(controller, "GetMissionListCompleted", click);
        assertEquals("[Peaks|200|USD]", rows(activity, 1).toString());
        tab[0] = R.id.button_mission_completed;
        pauseBeforeTheReply(controller, "GetMissionListCompleted", click);
        assertEquals(3, rows(activity, 3).size());
    }

    @Test
    public void theIdFormsAnswerIsSubmittedFromTheLatestList() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("anna", "anna123");
        ActivityController<MissionActivity> controller = Robolectric.buildActivity(MissionActivity.class).setup();
        MissionActivity activity = controller.get();
        rows(activity, 2);
        row(activity, "Verify your identity").performClick();
        // Pausing and stopping puts the missions screen behind the form, which is where it is when
        // the form answers.
        controller.pause().stop();

        // The ID form answers while the missions wait behind it, then closes.
        Intent answer = new Intent(ConfirmIdActivity.submissionInfo);
        // BackendState.jpeg writes a 300 by 200 JPEG into the cache directory and returns its
        // file.
        answer.putExtra("kImgFilePath", BackendState.jpeg(new File(activity.getCacheDir(), "id.jpg"), 300, 200).getPath());
        answer.putExtra("kCountryCode", "MY");
        answer.putExtra("firstname", "Anna");
        answer.putExtra("lastname", "Lee");
        // the server has forgotten the session, so the first submission fails and the user sends the form again
        TestSupport.backend("reset");
        // After the back-end reset, the first broadcast must end in one "UploadIdFailed". The
        // stored session is then cleared before signing in again and resending the same answer.
        int[] failed = TestSupport.count("UploadIdFailed");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(answer);
        TestSupport.waitForCount(failed, 1);
        TestSupport.app().getService().savePreferencesForKey("kSess", "");
        TestSupport.signIn("anna", "anna123");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(answer);
        // The screen is restarted only after the second submission. The success dialog must
        // therefore appear once the screen is back in front.
        controller.restart().start().resume();

        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(activity.getString(R.string.id_submitted), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Points the service at a local port where nothing answers, as when the server cannot be reached; returns the previous address. */
    public static String serverUnreachable(String url) throws Exception {
        // BASE_URL is a private static field, so it is read and written with reflection and a null
        // instance.
        Field base = RFService.class.getDeclaredField("BASE_URL");
        base.setAccessible(true);
        String previous = (String) base.get(null);
        base.set(null, url);
        // The previous address is returned so that callers can restore it, as the finally block
        // below does.
        return previous;
    }

    @Test
    public void aMissionListThatCannotBeLoadedSaysSo() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // The service is pointed at a port where nothing answers for this test only; finally
        // restores the address even if an assertion fails.
        String previous = serverUnreachable("http://localhost:1/rest/");
        try {
            MissionActivity activity = Robolectric.setupActivity(MissionActivity.class);
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.getTextOfLatestToast() != null;
                }
            });
            assertEquals(activity.getString(R.string.get_mission_list_failed), ShadowToast.getTextOfLatestToast());
            // After the failure the progress bar is hidden by an alpha of exactly 0.
            assertEquals(0f, activity.findViewById(R.id.progressBar_missiondetail).getAlpha(), 0f);
            activity.findViewById(R.id.button_mission_joined).performClick();
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A second failure, caused by the joined tab's request, must show a second
                    // toast, taking the count to 2.
                    return ShadowToast.shownToastCount() == 2;
                }
            });
            assertEquals(0f, activity.findViewById(R.id.progressBar_missiondetail).getAlpha(), 0f);
        } finally {
            serverUnreachable(previous);
        }
    }
}
