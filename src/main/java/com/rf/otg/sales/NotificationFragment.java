/*
 * Shows the user's notifications as a web page and lets that page open native screens. The service
 * builds the page URL from the logged-in username, and the WebView loads it with JavaScript
 * enabled. A JavaScriptInterface exposed as "JSInterface" lets the page open a profile or a single
 * photo. Page start and finish events swap the refresh menu item for a progress view and back.
 * Choosing refresh shows the WebView again, since a load error hides it, and reloads the page.
 */
package com.rf.otg.sales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.mission.MissionExampleActivity;
import com.rf.otg.profile.ProfileActivity;

import java.util.ArrayList;

public class NotificationFragment extends Fragment {

    RFApplication mApp;
    WebView webview;
    Context context;
    Menu optionsMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (RFApplication) getActivity().getApplication();
        setHasOptionsMenu(true);
        context = this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The URL is requested for the current user each time the view is created, so a new view
        // always loads a freshly built address.
        String url=mApp.getService().getNotificationList((mApp.getService().userLogin.username));


        JavaScriptInterface jsInterface = new JavaScriptInterface(this.getActivity());
        final View view = inflater.inflate(R.layout.webview_notification, null);
        webview = (WebView)view.findViewById(R.id.wv_notification);
        webview .setVisibility(View.VISIBLE);
        webview.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the bridge object under the name JSInterface; since API 17 only its
        // @JavascriptInterface methods are visible to them.
        webview.addJavascriptInterface(jsInterface, "JSInterface");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (description != null) {
                    Toast.makeText(context, getResources().getString(R.string.failed_to_load_data), Toast.LENGTH_SHORT).show();

                }

                // Any load error hides the WebView until a refresh shows it again. The toast shows
                // only when a description is supplied.
                view.setVisibility(View.GONE);
            }
            // Page start and finish bracket each load, so the refresh item shows progress while a
            // page is loading and its icon otherwise.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                setRefreshActionButtonState(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setRefreshActionButtonState(false);

            }

        });

        webview.loadUrl(url);

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear(); // Remove the default items from the menu
        inflater.inflate(R.menu.noti_tab_menu, menu);

        // The menu is kept so setRefreshActionButtonState can change the refresh item later; until
        // this runs the field is null and page events leave the menu alone.
        this.optionsMenu = menu;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {

            case R.id.action_refresh:
                // Makes the WebView visible again in case a load error hid it, then reloads the
                // current page.
                webview.setVisibility(View.VISIBLE);
                webview.reload();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Page scripts call these methods by name; each one builds an Intent and opens a native
     * screen.
     */
    public class JavaScriptInterface {

        private Activity activity;

        public JavaScriptInterface(Activity activiy) {
            this.activity = activiy;
        }


        @JavascriptInterface
        public void loaded() {
            Log.d("JS", "JS loaded");
        }

        @JavascriptInterface
        public void userTapped(String profileUserName) {
            // Opens another user's profile: the logged-in name goes in "user", the tapped name in
            // "profile", and the name and follow fields are left empty.
            Intent userProfileIntent = new Intent(getActivity(), ProfileActivity.class);
            userProfileIntent.putExtra("user", mApp.getService().userLogin.username);
            userProfileIntent.putExtra("profile", profileUserName);
            userProfileIntent.putExtra("firstname", "");
            userProfileIntent.putExtra("lastname", "");
            userProfileIntent.putExtra("otherUserFollowStatus", "");
            userProfileIntent.putExtra("isOtherUserProfile", true);
            activity.startActivity(userProfileIntent);
        }

        @JavascriptInterface
        public void photoTapped(String contributor, String folder, String filename, String id, String description) {
            // The tapped photo becomes a one-item list, so the viewer's static index is set to 0
            // to open that item.
            RFPhoto rfPhoto = new RFPhoto();
            ArrayList<RFPhoto> listPhotos = new ArrayList<RFPhoto>();

            rfPhoto.contributorId = contributor;
            rfPhoto.folder = folder;
            rfPhoto.filename = filename;
            rfPhoto.id = id;
            rfPhoto.description = description;

            listPhotos.add(rfPhoto);
            MissionExampleActivity.selectedPhotoIndex = 0;
            Intent viewImageIntent = new Intent(getActivity(), MissionExampleActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing viewer in the task;
            // without FLAG_ACTIVITY_SINGLE_TOP that viewer is itself recreated with this intent.
            viewImageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            // The list travels as a Serializable extra under "kListOfSamples", so RFPhoto has to
            // be serializable for the viewer to read it back.
            bundle.putSerializable("kListOfSamples", listPhotos);
            viewImageIntent.putExtras(bundle);
            startActivity(viewImageIntent);
        }
    }

    /**
     * Passing true swaps the refresh item's icon for the progress layout, and false clears the
     * action view so the icon shows again; nothing happens while the menu or the item is missing.
     */
    public void setRefreshActionButtonState(final boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu
                    .findItem(R.id.action_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

}
