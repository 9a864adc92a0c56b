package com.rf.otg.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.rf.otg.R;
import com.rf.otg.imagefilter.ImageFilterFragment;

import java.util.List;

/**
 * Hosts ImageFilterFragment for a captured photo. It closes itself as soon as any component
 * broadcasts "UploadPhotoStarted".
 */
public class PhotoUploadMainActivity extends FragmentActivity {

    private LocalBroadcastManager bm; // this allows cross communication between classes

    private BroadcastReceiver mOnUploadStarted = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent i) {

            PhotoUploadMainActivity.this.finish();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_upload_main_activity);

        // Resizes the layout when the keyboard opens, so input fields stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        Bundle extras = getIntent().getExtras();
        // With no extras, no fragment is added and the content area stays empty.
        if (extras != null) {

            String missionId = extras.getString("missionId");
            String missionKey = extras.getString("missionKey");
            
            String tempUriString = extras.getString("image_uri");
            // "image_uri" is required whenever extras are present, because Uri.parse throws on
            // null.
            Uri photoUri = Uri.parse(tempUriString);
            String photoPath = extras.getString("image_path");
            
            FragmentManager fm = getSupportFragmentManager();
     		FragmentTransaction ft = fm.beginTransaction();
     		ImageFilterFragment imageFilterFragment = new ImageFilterFragment();
     		imageFilterFragment.setImageTag(photoPath, photoUri, missionId, missionKey);
     		ft.add(R.id.photo_upload_main_activity_fragment_content, imageFilterFragment);
     		ft.commit();
        }

        bm = LocalBroadcastManager.getInstance(this);
        // Any local broadcast with this action finishes the activity, returning to the screen that
        // opened it.
        bm.registerReceiver(mOnUploadStarted, new IntentFilter("UploadPhotoStarted"));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bm.unregisterReceiver(mOnUploadStarted);
    }

    /**
     * Indicates whether the specified action can be used as an intent. This method
     * queries the package manager for installed packages that can respond to an intent
     * with the specified action. If no suitable package is found, this method returns
     * false.
     *
     * @param context The application's environment.
     * @param action  The Intent action to check for availability.
     * @return True if an Intent with the specified action can be sent and responded to,
     * false otherwise.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

}
