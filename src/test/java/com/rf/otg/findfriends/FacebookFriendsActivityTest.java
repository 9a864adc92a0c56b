package com.rf.otg.findfriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import com.facebook.Session;
import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendsActivityTest {

    @After
    public void signOutOfFacebook() throws Exception {
        Session.setTestUser(null, null);
    }

    private static FacebookFriendsActivity findFriends(String skipTitle, String... friendIds) throws Exception {
        JSONObject[] friends = new JSONObject[friendIds.length];
        for (int i = 0; i < friendIds.length; i++) {
            friends[i] = new JSONObject().put("id", friendIds[i]);
        }
        Session.setTestUser(new JSONObject().put("id", "3000003").put("email", "demo@example.com"), Arrays.asList(friends));
        Intent start = new Intent(TestSupport.context(), FacebookFriendsActivity.class);
        start.putExtra("skipButtonTitle", skipTitle);
        return TestSupport.launch(FacebookFriendsActivity.class, start);
    }

    @Test
    public void friendsUsingTheAppCanBeFollowedTheOthersInvitedThenDone() throws Exception {
        TestSupport.startBackend();
        TestSupport.signIn("demo", "demo123");
        final FacebookFriendsActivity activity = findFriends("Close", "1000001", "5555");
        activity.findViewById(R.id.facebook_friends_facebookButton).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.facebook_friends_result_listview);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.facebook_friends_result_listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("@anna", ((TextView) row.findViewById(R.id.textView_follow_detail)).getText().toString());
        Button follow = (Button) row.findViewById(R.id.button_followers_follow);
        // demo already follows anna: the button unfollows
        assertEquals(activity.getString(R.string.following), follow.getText().toString());
        follow.performClick();
        assertEquals(activity.getString(R.string.follow), follow.getText().toString());

        activity.findViewById(R.id.facebook_friends_invite_button).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.request_sent).equals(ShadowToast.getTextOfLatestToast());
            }
        });

        shadowOf(activity).clickMenuItem(R.id.facebook_friends_doneButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipTakesItsTitleFromTheCallerAndCloses() throws Exception {
        FacebookFriendsActivity activity = findFriends("Close");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertEquals("Close", menu.findItem(R.id.find_friends_skipButton).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.find_friends_skipButton);
        assertTrue(activity.isFinishing());
    }
}
