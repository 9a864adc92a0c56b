/*
 * Launches the web view screen with a title and an address. In one pass it checks the title, the
 * first load, the progress view on the refresh item, reload on refresh, and that links are handed
 * to other apps.
 */
package com.rf.otg.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import com.rf.otg.R;
import com.rf.otg.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsThePageWithItsTitleRefreshReloadsAndLinksOpenOutside() {
        Intent start = new Intent(TestSupport.context(), WebViewActivity.class);
        start.putExtra("title", "Terms");
        start.putExtra("url", "http://localhost:8089/pages/terms");
        WebViewActivity activity = TestSupport.launch(WebViewActivity.class, start);
        WebView web = (WebView) activity.findViewById(R.id.wvPreview);
        assertEquals("Terms", activity.getTitle().toString());
        assertEquals("http://localhost:8089/pages/terms", shadowOf(web).getLastLoadedUrl());

        // while a page loads the refresh item shows the progress view
        RoboMenu menu = new RoboMenu(activity);
        // The menu is created before the client's page callbacks run, because those callbacks set
        // and clear the action view of this menu's refresh item.
        activity.onCreateOptionsMenu(menu);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "http://localhost:8089/pages/terms", null);
        assertNotNull(menu.findItem(R.id.action_refresh).getActionView());
        client.onPageFinished(web, "http://localhost:8089/pages/terms");
        assertEquals(null, menu.findItem(R.id.action_refresh).getActionView());

        web.loadUrl("about:blank");
        // The blank page is loaded first, so the check below shows that refresh loads the original
        // address again, not the current one.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh)));
        assertEquals("http://localhost:8089/pages/terms", shadowOf(web).getLastLoadedUrl());
        // Refresh puts a new client on the view, so the checks below fetch the client again
        // instead of reusing the one held above.
        assertNotSame(client, shadowOf(web).getWebViewClient());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/pages/privacy"));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:8089/pages/privacy", link.getDataString());

        // a link no installed app opens leaves the page as it is
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertFalse(activity.isFinishing());
    }
}
