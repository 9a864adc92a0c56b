/*
 * Runs the app's RFService against the back-end replacement under Robolectric and checks what it
 * stores in preferences and what it broadcasts. setUp resets the back-end for each test. Each test
 * then calls service methods, whose replies come back as local broadcasts. listen registers
 * receivers that collect these intents into one list, and await runs the main looper until an
 * intent with the wanted action is in it. Several tests first push the stored renewal time back so
 * the session is expired. The service must then renew it before it answers or replays the request,
 * and the replay must keep its parameters intact.
 */
package com.rf.api.library.v1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.rf.api.library.v1.models.RFKeywords;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.api.library.v1.models.RFMissionDetail;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.api.library.v1.models.RFResponse;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class RFServiceTest {

    /**
     * Taken from the application after the back-end reset, so every test calls the same service
     * object the app itself uses.
     */
    private RFService service;
    /**
     * Every intent any listen receiver gets, in arrival order and for all actions together; find
     * scans it from the start, so the first broadcast of an action wins.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        TestSupport.startBackend();
        service = TestSupport.app().getService();
    }

    /**
     * Registers one receiver per action and never unregisters them; this does no harm because
     * FreshBroadcastsPlugin gives the next test a new manager.
     */
    private void listen(String... actions) {
        for (String action : actions) {
            LocalBroadcastManager.getInstance(TestSupport.context()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, new IntentFilter(action));
        }
    }

    private Intent await(final String action) {
        // Fails through waitFor's AssertionError if no such broadcast comes within its time limit;
        // the second find returns the same intent the condition saw.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(action) != null;
            }
        });
        return find(action);
    }

    private Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /** Signs in, then lets the session's period pass so the next gated call must renew it. */
    private String signInWithExpiredSession() {
        TestSupport.signIn("demo", "demo123");
        // Moves the recorded renewal back by one more than the session's period, and the assertion
        // then requires isSessionExpired to treat the session as expired; the returned key lets
        // callers check that it changed.
        service.lastRenewal -= service.userLogin.period + 1;
        assertTrue(service.isSessionExpired());
        return service.userLogin.sesskey;
    }

    @Test
    public void loginStoresTheSessionKeys() {
        TestSupport.signIn("demo", "demo123");

        // Each preference mirrors the signed-in state; period and lastRenewal are stored as
        // decimal strings, the same format storeSession writes.
        assertEquals("demo", service.getPreferencesForKey("kUsername"));
        assertEquals(service.userLogin.sesskey, service.getPreferencesForKey("kSess"));
        assertEquals(service.userLogin.secret, service.getPreferencesForKey("kSecret"));
        assertEquals(Long.toString(service.userLogin.period), service.getPreferencesForKey("kPeriod"));
        assertEquals(Long.toString(service.lastRenewal), service.getPreferencesForKey("kLastRenewal"));
    }

    @Test
    public void failedLoginBroadcastsTheServersCodeAndMessage() {
        listen("GetLoginFailed");
        service.getLogin("demo", "wrong", "", null);

        Intent failed = await("GetLoginFailed");
        // The failure broadcast passes on the server's code and message unchanged, and the session
        // key preference reads as an empty string, not null, after a failed login.
        assertEquals("login_failed", failed.getStringExtra("err_code"));
        assertEquals("Invalid username or password", failed.getStringExtra("err_message"));
        assertEquals("", service.getPreferencesForKey("kSess"));
    }

    @Test
    public void expiredSessionIsRenewedAndTheRequestAnswered() {
        String oldKey = signInWithExpiredSession();
        listen("GetUserProfileCompleted");

        // With the session expired the call returns null at once; its answer comes only as a
        // broadcast after renewal, which must replace the old key both in memory and in
        // preferences, and the profile answer sets kGenuine to yes.
        assertEquals(null, service.getUserProfile("demo", "demo", "1", "1"));

        await("GetUserProfileCompleted");
        assertNotEquals(oldKey, service.userLogin.sesskey);
        assertEquals(service.userLogin.sesskey, service.getPreferencesForKey("kSess"));
        assertEquals("yes", service.getPreferencesForKey("kGenuine"));
    }

    @Test
    public void deviceTokenUpdateIsReplayedAfterRenewal() {
        signInWithExpiredSession();
        listen("GetUpdateDeviceTokenCompleted", "FlagCommentCompleted", "FlagCommentFailed");

        // The replay must repeat the same request: it must broadcast the token update's completion
        // and no flag-comment broadcast of either kind.
        service.updateDeviceToken("demo", "device-1");

        await("GetUpdateDeviceTokenCompleted");
        assertEquals(null, find("FlagCommentCompleted"));
        assertEquals(null, find("FlagCommentFailed"));
    }

    @Test
    public void replayedPaymentEmailReachesTheServerAsTyped() {
        signInWithExpiredSession();
        listen("UpdatePaymentCompleted", "GetUserProfileCompleted");

        // A plus sign sent unescaped in a form-encoded request would be read as a space; the
        // profile refresh afterwards stores the server's copy under kPaymentEmail for the
        // comparison.
        service.updateEarning("demo", "payoneer", "dana+payouts@example.org", "100");
        await("UpdatePaymentCompleted");
        service.getUserProfile("demo", "demo", "1", "1");
        await("GetUserProfileCompleted");
        assertEquals("dana+payouts@example.org", service.getPreferencesForKey("kPaymentEmail"));
    }

    @Test
    public void replayedKeywordsAreNotEncodedTwice() {
        signInWithExpiredSession();
        listen("GetSuggestedKeywordsCompleted");

        // The space must be encoded once; re-encoding text that is already encoded would send a
        // literal percent sequence, and the prefix would then match no keyword.
        service.getSuggestedKeywords("golden h");

        RFKeywords keywords = await("GetSuggestedKeywordsCompleted").getParcelableExtra("result");
        assertTrue(keywords.listOfKeywords.toString(), keywords.listOfKeywords.contains("golden hour"));
    }

    @Test
    public void searchKeywordWithAnAmpersandReachesTheServerWhole() {
        TestSupport.signIn("demo", "demo123");
        // The descriptions become "Salt & pepper 0" and "Salt flats 0"; an unescaped ampersand
        // would cut the keyword to "salt ", which both match, so a single result shows the keyword
        // arrived whole.
        TestSupport.uploadAcceptedPhotos("Salt & pepper", 1);
        TestSupport.uploadAcceptedPhotos("Salt flats", 1);
        listen("GetSearchPhotoListCompleted");

        service.getSearchPhotoList(1, 40, "salt & pepper");

        RFPhotoList list = await("GetSearchPhotoListCompleted").getParcelableExtra("result");
        assertEquals(1, list.photos.size());
    }

    @Test
    public void facebookEmailWithAPlusFindsItsAccount() {
        listen("GetSignupCompleted", "GetLinkLoginCompleted");
        // Signs up with an address that contains a plus, then links by that same address; a
        // loginStatus of login shows the lookup found the new account.
        service.getSignup("dana2", "secret1", "dana+fb@example.org", "Dana", "Lee", "US", "", null);
        await("GetSignupCompleted");

        service.linkLogin("login", "dana+fb@example.org", "", "55");

        RFLogin login = await("GetLinkLoginCompleted").getParcelableExtra("result");
        assertEquals("login", login.loginStatus);
    }

    @Test
    public void notificationsCarryAHalfHourTimeZone() {
        TestSupport.signIn("demo", "demo123");
        TimeZone zone = TimeZone.getDefault();
        // Changes the JVM-wide default zone and restores it in finally so later tests keep theirs;
        // the returned text must hold the offset parameter the service derives for this zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            assertTrue(service.getNotificationList("demo").contains("timeoffset=570&"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void profileReplyAfterLogoutIsIgnored() {
        TestSupport.signIn("demo", "demo123");
        listen("GetUserProfileCompleted");

        service.getUserProfile("demo", "demo", "1", "1");
        // The reply still has to be broadcast when the login was cleared between sending the
        // request and handling its answer.
        service.userLogin = null; // as logout leaves it before the reply arrives

        await("GetUserProfileCompleted");
    }

    @Test
    public void modelsKeepTheirFieldsAcrossAParcel() {
        RFMissionDetail detail = new RFMissionDetail();
        detail.title = "Golden hour";
        detail.winningPhoto = new RFPhoto();
        detail.winningPhoto.setStatus("accepted");
        Parcel parcel = Parcel.obtain();
        // Writes a detail, a response and a string back to back, then reads them in the same
        // order; if either model read more or less than it wrote, the last read would not return
        // next.
        detail.writeToParcel(parcel, 0);
        new RFResponse().writeToParcel(parcel, 0);
        parcel.writeString("next");
        parcel.setDataPosition(0);

        RFMissionDetail read = RFMissionDetail.CREATOR.createFromParcel(parcel);
        RFResponse.CREATOR.createFromParcel(parcel);
        assertEquals("Golden hour", read.title);
        assertEquals("accepted", read.winningPhoto.status);
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }
}
