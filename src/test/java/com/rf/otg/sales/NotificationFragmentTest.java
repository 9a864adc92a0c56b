/*
 * Follows the verified account from earnings to the notification history fragment and checks its
 * WebView. The loaded address carries the session key, a load error hides the view until a refresh
 * reloads it, and the JavaScript bridge registered as JSInterface opens profiles and photos. The
 * page is also fetched straight over HTTP to confirm that it calls the bridge.
 */
package com.rf.otg.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.rf.otg.R;
import com.rf.otg.TestSupport;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.mission.MissionExampleActivity;
import com.rf.otg.profile.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    @Test
    public void pageLoadsRefreshesAndOpensProfilesAndPhotos() throws Exception {
        HomeActivity home = MyActivityFragmentTest.openMyActivity("demo", "demo123");
        MyActivityFragmentTest.waitForTag(home, "earning");
        home.findViewById(R.id.btn_notification).performClick();
        MyActivityFragmentTest.waitForTag(home, "history");
        NotificationFragment fragment = (NotificationFragment) home.getSupportFragmentManager().findFragmentByTag("history");
        WebView webView = (WebView) fragment.getView().findViewById(R.id.wv_notification);

        String url = shadowOf(webView).getLastLoadedUrl();
        // The address starts with the notification path and the current session key, followed by
        // further parameters.
        assertTrue(url.startsWith("http://localhost:8089/notification?sesskey="
                + TestSupport.app().getService().userLogin.sesskey + "&"));
        InputStream in = new URL(url).openStream();
        // The \A delimiter makes Scanner return the whole stream as one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The quotes are HTML-escaped, which shows the call sits inside a markup attribute; the
        // page is the failure message.
        assertTrue(page, page.contains("JSInterface.userTapped(&#39;anna&#39;)"));

        // a page that failed to load is shown again by a refresh
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, null, url);
        assertEquals(View.GONE, webView.getVisibility());
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // A refresh reloads exactly once and shows the view again.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, webView.getVisibility());

        NotificationFragment.JavaScriptInterface js =
                (NotificationFragment.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
        // On newer API levels page scripts can call only methods carrying @JavascriptInterface, so
        // the annotation is checked by reflection.
        assertTrue(js.getClass().getMethod("userTapped", String.class).isAnnotationPresent(JavascriptInterface.class));
        js.userTapped("anna");
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("anna", profile.getStringExtra("profile"));
        // The profile opens flagged as another user's profile.
        assertTrue(profile.getBooleanExtra("isOtherUserProfile", false));

        // a download viewed before leaves its index behind
        MissionExampleActivity.selectedPhotoIndex = 2;
        // The stale index set just before must not decide the photo shown, so photoTapped has to
        // select 1001 itself.
        js.photoTapped("demo", "demo", "photo1001", "1001", "City lights at night");
        MissionExampleActivity photo = TestSupport.launch(MissionExampleActivity.class, shadowOf(home).getNextStartedActivity());
        assertNotNull(photo.getSupportFragmentManager().findFragmentByTag("kImgDetailPager"));
        assertEquals("1001", photo.getPhotoList().photos.get(photo.getSelectedPhotoIndex()).id);
        // No toast was shown while opening the photo.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
