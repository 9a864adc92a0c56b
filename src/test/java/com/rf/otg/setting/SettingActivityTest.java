/*
 * Tests the settings list and holds helpers the payment tests share. settings opens the screen for
 * a user, tapRow clicks a row's header view and returns whatever activity that started, and
 * waitForProfile polls until a profile reply has stored the expected genuine flag. The tests check
 * the list layout and each row's target, and the dialog an unverified user gets on the payment
 * row. They also check that a confirmed log-out clears local session state, unregisters push and
 * closes the session on the server.
 */
package com.rf.otg.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.findfriends.FacebookFriendsActivity;
import com.rf.otg.findfriends.SuggestedUsersActivity;
import com.rf.otg.pushnotification.GCMIntentService;
import com.rf.otg.search.SearchUsersKeywordsActivity;
import com.rf.otg.webview.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Sets the user extra, which the payment row needs in order to open anything.
     */
    static SettingActivity settings(String user) {
        Intent start = new Intent(TestSupport.context(), SettingActivity.class);
        start.putExtra("user", user);
        return TestSupport.launch(SettingActivity.class, start);
    }

    /** Taps the row at a position of the list and returns what it started, or null. */
    static Intent tapRow(SettingActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView_setting);
        // The click goes to the header child of a freshly built row view from the adapter, with no
        // recycled view, rather than through the list's item click.
        list.getAdapter().getView(position, null, list).findViewById(R.id.lv_item_header).performClick();
        // Reading the next started activity also removes it from the queue, so each tap's intent
        // is seen once and a later null is not hiding an earlier start.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * kGenuine is written when a profile reply is stored, so polling for the expected value, yes
     * or no, is how tests wait for that reply.
     */
    static void waitForProfile(final String genuine) {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return genuine.equals(TestSupport.app().getService().getPreferencesForKey("kGenuine"));
            }
        });
    }

    @Test
    public void listShowsHeadersAndVersionAndEachRowOpensItsScreen() {
        // Set by hand so the payment row treats the user as genuine with no back end running.
        TestSupport.app().getService().savePreferencesForKey("kGenuine", "yes");
        SettingActivity activity = settings("demo");
        ListView list = (ListView) activity.findViewById(R.id.listView_setting);
        // Fifteen rows: five headers at positions 0, 2, 6, 9 and 13 and ten entries between them,
        // the last being log-out at 14.
        assertEquals(15, list.getAdapter().getCount());
        String[] headers = {"Options", "Find friends", "Info", "Legal", "App"};
        int[] at = {0, 2, 6, 9, 13};
        for (int i = 0; i < at.length; i++) {
            TextView header = (TextView) list.getAdapter().getView(at[i], null, list).findViewById(R.id.lv_list_hdr);
            assertEquals(headers[i], header.getText().toString());
        }
        // Both create and prepare are called on a RoboMenu, as a real menu would receive them,
        // before the version item's title is read.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("v1.0", menu.findItem(R.id.setting_version_text).getTitle().toString());

        assertEquals(PaymentOptionActivity.class.getName(), tapRow(activity, 1).getComponent().getClassName());
        // opened without a user, the payment row does nothing
        assertEquals(null, tapRow(TestSupport.launch(SettingActivity.class, new Intent(TestSupport.context(), SettingActivity.class)), 1));
        Intent friends = tapRow(activity, 3);
        assertEquals(FacebookFriendsActivity.class.getName(), friends.getComponent().getClassName());
        assertEquals(activity.getString(R.string.close), friends.getStringExtra("skipButtonTitle"));
        Intent search = tapRow(activity, 4);
        assertEquals(SearchUsersKeywordsActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(2001, search.getIntExtra(SearchUsersKeywordsActivity.ACTION_CODE, 0));
        assertEquals(SuggestedUsersActivity.class.getName(), tapRow(activity, 5).getComponent().getClassName());
        String[] pages = {"about_us", "attribution", null, "terms", "privacy", "contributor"};
        // Positions 7 to 12 map onto pages at index position minus 7; position 9 is the Legal
        // header, so its slot is null and skipped. For example, position 10 maps to index 3,
        // terms.
        for (int position = 7; position <= 12; position++) {
            if (pages[position - 7] != null) {
                Intent page = tapRow(activity, position);
                assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
                assertEquals("http://localhost:8089/pages/" + pages[position - 7], page.getStringExtra("url"));
            }
        }
    }

    @Test
    public void unverifiedUserGetsTheVerificationRequiredDialog() {
        TestSupport.startBackend();
        TestSupport.signIn("anna", "anna123");
        TestSupport.app().getService().getUserProfile("anna", "anna", "1", "1");
        // Waits for the stored flag no, so the settings screen opened next sees an unverified
        // user.
        waitForProfile("no");

        SettingActivity activity = settings("anna");
        // The payment row starts nothing for this user and shows the verification dialog instead.
        assertEquals(null, tapRow(activity, 1));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.you_must_first_verify_your_id), shadowOf(d).getMessage().toString());
    }

    /** Asks the back-end whether a session key is still open, by a profile request made with it. */
    private static boolean sessionOpen(String sesskey) throws Exception {
        // The key is checked with a raw HTTP profile request to the test back end; a reply
        // containing the ok status means the key still works.
        URL url = new URL("http://localhost:8089/rest/?method=app.mobile.getUserProfile&apikey=devapikey&username=demo&profile=demo&sesskey=" + sesskey);
        // A delimiter matching only the start of input makes next return the whole reply as one
        // token.
        Scanner in = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A");
        String reply = in.next();
        in.close();
        return reply.contains("stat=\"ok\"");
    }

    @Test
    public void logOutConfirmedEndsTheSessionEverywhereAndGoesBackToTheStart() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        // Read before the log-out clears it, so the server side can still be checked afterwards.
        final String sesskey = TestSupport.app().getService().getPreferencesForKey("kSess");
        SettingActivity activity = settings("demo");
        assertEquals(null, tapRow(activity, 14));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sign_out_from_this_application), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The clear-task flag makes the start screen replace the whole task, so no settings screen
        // stays behind it.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
        assertEquals("", TestSupport.app().getService().getPreferencesForKey("kSess"));
        assertEquals(null, TestSupport.app().getService().userLogin);
        // Push unregistration is started on the application as a service intent that carries the
        // unregistered extra.
        Intent unregister = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), unregister.getComponent().getClassName());
        assertNotNull(unregister.getStringExtra("unregistered"));
        // The server-side close is not awaited by the log-out, so the test polls the server until
        // a request with the old key stops succeeding.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !sessionOpen(sesskey);
            }
        });
    }
}
