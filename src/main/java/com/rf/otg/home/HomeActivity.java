/*
 * Builds the signed-in home screen as a FragmentTabHost of five tabs and keeps two badges on it
 * current: the mission count in the options menu and the "new" icon over the tab bar. onCreate
 * creates the tabs and registers the receivers that live until onDestroy. onResume registers the
 * tab bar receivers, which live until onPause, rereads the new-data flag and asks for the current
 * mission list again. The receivers either update missionTotal and call invalidateOptionsMenu,
 * which makes onPrepareOptionsMenu redraw the badge, or change the visibility of the tab bar or
 * the icon directly.
 */
package com.rf.otg.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rf.api.library.v1.models.RFMissionList;
import com.rf.otg.R;
import com.rf.otg.camera.CameraAction;
import com.rf.otg.camera.CaptureImageActivity;
import com.rf.otg.general.RFApplication;
import com.rf.otg.mission.MissionActivity;
import com.rf.otg.newsfeed.NewsFeedFragment;
import com.rf.otg.photolist.PhotoListFragment;
import com.rf.otg.profile.ProfileFragment;
import com.rf.otg.pushnotification.CommonUtilities;
import com.rf.otg.sales.MyActivityFragment;

import java.util.concurrent.Future;

/**
 * The signed-in home screen: news feed, photo review, camera, my activity and profile tabs over
 * realtabcontent. The camera tab opens the upload prompt instead of a page, the mission item shows
 * the current mission total, and the "new" icon marks the my activity tab while new data waits.
 */
public class HomeActivity extends CaptureImageActivity {

    public static final String HIDE_TABBAR = "hideTabBar";
    public static final String SHOW_TABBAR = "showTabBar";

    private static final String TAB_HOME = "home_tab";
    private static final String TAB_PHOTO = "photo_tab";
    private static final String TAB_CAMERA = "camera_tab";
    private static final String TAB_SALES = "sales_tab";
    private static final String TAB_PROFILE = "profile_tab";
    /**
     * Index of the sales tab in the order the tabs are added in onCreate (home 0, photo 1, camera
     * 2, sales 3, profile 4); reordering the addTab calls means changing this value.
     */
    private static final int SALES_TAB = 3;

    private FragmentTabHost mTabHost;
    private View mTabBar;
    private NewIconLayout mNewIcon;
    private LocalBroadcastManager bm;
    private RFApplication mApp;
    /**
     * Handle of the last mission list request, kept so the next onResume can cancel it before
     * starting another.
     */
    private Future<?> mCurrentMissionRequest;
    /**
     * Last total read from a mission list broadcast; it stays 0 until one arrives, which keeps the
     * badge number hidden.
     */
    private int missionTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabhostfragment);
        mApp = (RFApplication) getApplication();
        bm = LocalBroadcastManager.getInstance(this);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(TAB_HOME, R.drawable.selector_tab_home, NewsFeedFragment.class);
        addTab(TAB_PHOTO, R.drawable.selector_tab_photo, PhotoListFragment.class);
        // FragmentTabHost needs a fragment class for every tab, so the camera tab gets a bare
        // Fragment; the indicator is returned so its click listener can be replaced.
        View cameraTab = addTab(TAB_CAMERA, R.drawable.selector_tab_camera, Fragment.class);
        addTab(TAB_SALES, R.drawable.selector_tab_sales, MyActivityFragment.class);
        addTab(TAB_PROFILE, R.drawable.selector_tab_profile, ProfileFragment.class);

        // Set after addTab, so it replaces the listener that would select the camera tab: a tap
        // offers camera or gallery, the choice comes back to dispatchCaptureImageAction and the
        // shown tab stays.
        cameraTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CameraAction().promptUploadImage(HomeActivity.this, null);
            }
        });

        mTabBar = findViewById(R.id.main_tab_layout);
        // Added as the tab bar's last child, with full width and wrapped height; showNewIcon in
        // onResume then sets its visibility from the stored flag.
        mNewIcon = new NewIconLayout(this);
        ((ViewGroup) mTabBar).addView(mNewIcon, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Opened from a notification: show my activity. The extra is removed, because the profile
        // tab reads any extras of this intent as another user's profile.
        if (getIntent().getBooleanExtra("isOpenFromNotification", false)) {
            getIntent().removeExtra("isOpenFromNotification");
            mTabHost.setCurrentTab(SALES_TAB);
        }

        // The mission total arrives through the local broadcast manager, and the push and dismiss
        // events through receivers on this context. All three stay registered until onDestroy, so
        // they also act while the screen is paused.
        bm.registerReceiver(mMissionTotalCompleted, new IntentFilter("GetCurrentMissionTotalCompleted"));
        registerReceiver(mNewDataReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
        registerReceiver(mDismissIconReceiver, new IntentFilter("dismissIcon"));
    }

    /**
     * Adds a tab whose indicator shows only the given selector drawable, and returns the indicator.
     */
    private View addTab(String tag, int drawableId, Class<?> fragmentClass) {
        // Inflated without a parent; the tab host attaches it when the spec is added.
        View indicator = View.inflate(this, R.layout.tab_layout, null);
        ImageView image = (ImageView) indicator.findViewById(R.id.tab_image);
        image.setImageResource(drawableId);
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(indicator), fragmentClass, null);
        return indicator;
    }

    /**
     * Shows the "new" icon while the stored "hasNewData" flag is "true".
     */
    private void showNewIcon() {
        // Boolean.parseBoolean yields false for null or for any text other than "true" in any
        // letter case, so a missing preference hides the icon.
        boolean hasNewData = Boolean.parseBoolean(mApp.getService().getPreferencesForKey("hasNewData"));
        mNewIcon.setVisibility(hasNewData ? View.VISIBLE : View.GONE);
    }

    private void openMissions() {
        Intent missionIntent = new Intent(this, MissionActivity.class);
        // CLEAR_TOP reuses a MissionActivity already in the task and closes the activities above
        // it, instead of stacking another copy.
        missionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(missionIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sales_tab_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after the tab fragments built their menus, so the mission item of whichever menu is
     * shown gets the badge with the current total.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem missionItem = menu.findItem(R.id.menu_mission);
        if (missionItem != null) {
            // The badge layout is attached only once; later calls reuse the same action view and
            // only refresh its text.
            if (missionItem.getActionView() == null) {
                missionItem.setActionView(R.layout.mission_badge);
            }
            View badge = missionItem.getActionView();
            TextView count = (TextView) badge.findViewById(R.id.actionbar_notifcation_textview);
            // Example: a total of 4 shows "4"; a total of 0 hides the number but keeps the badge.
            count.setText(String.valueOf(missionTotal));
            count.setVisibility(missionTotal > 0 ? View.VISIBLE : View.GONE);
            // A custom action view takes the clicks itself, and they do not reach
            // onOptionsItemSelected, so the badge needs its own listener to open missions.
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMissions();
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_mission:
            openMissions();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tab bar reacts to "hideTabBar" and "showTabBar" only while this screen is shown.
        bm.registerReceiver(mHideTabBarReceiver, new IntentFilter(HIDE_TABBAR));
        bm.registerReceiver(mShowTabBarReceiver, new IntentFilter(SHOW_TABBAR));
        showNewIcon();

        // Cancelling first means only the request from the latest resume is kept; the new handle
        // replaces the old one.
        mApp.getService().getClient().cancel(this, true, mCurrentMissionRequest);
        mCurrentMissionRequest = mApp.getService().getCurrenttMissionList(
                mApp.getService().userLogin.username);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bm.unregisterReceiver(mHideTabBarReceiver);
        bm.unregisterReceiver(mShowTabBarReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver registered in onCreate is released here; a context receiver left
        // registered would keep this activity alive.
        bm.unregisterReceiver(mMissionTotalCompleted);
        unregisterReceiver(mNewDataReceiver);
        unregisterReceiver(mDismissIconReceiver);
    }

    private BroadcastReceiver mHideTabBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTabBar.setVisibility(View.GONE);
        }
    };

    private BroadcastReceiver mShowTabBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTabBar.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver mMissionTotalCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects a parcelable RFMissionList under "result" in the extras;
            // invalidateOptionsMenu then makes onPrepareOptionsMenu run again, so the badge shows
            // the new total.
            RFMissionList missionList = intent.getExtras().getParcelable("result");
            missionTotal = missionList.total;
            invalidateOptionsMenu();
        }
    };

    /**
     * A push message was received; GCMIntentService has stored the "hasNewData" flag.
     */
    private BroadcastReceiver mNewDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNewIcon();
        }
    };

    /**
     * Sent by MyActivityFragment when my activity is shown.
     */
    private BroadcastReceiver mDismissIconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the icon at once without reading the stored flag; the next showNewIcon call,
            // on resume or on a push, reads the flag again.
            mNewIcon.setVisibility(View.GONE);
        }
    };
}
