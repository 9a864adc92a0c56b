/*
 * Asks the service for the logged-in user's profile and reports through the SalesCallback whether
 * the user is genuine. The constructor registers a success and a failure receiver, and
 * loadUserProfile sends the request. Whichever receiver fires calls the callback and unregisters
 * both, so one helper handles a single profile answer.
 */
package com.rf.otg.sales;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rf.api.library.v1.models.RFUser;
import com.rf.otg.general.RFApplication;

import java.util.concurrent.Future;

public class SalesHelper {
    protected LocalBroadcastManager bm;
    NoIdFragment mNoIdFragment;
    SalesFragment mSalesFragment;
    Activity activity;
    MyActivityFragment.SalesCallback callback;
    private RFApplication mApp;
    private Future<?> mGetUserProfileRequest;
    public SalesHelper(Activity activity, MyActivityFragment.SalesCallback callback){
        this.activity = activity;
        this.callback = callback;
        bm = LocalBroadcastManager.getInstance(activity);

        // The receivers are field initializers, which Java runs before the constructor body, so
        // they are already set here even though they are declared below.
        bm.registerReceiver(mGetUserProfileSuccess, new IntentFilter("GetUserProfileCompleted"));
        bm.registerReceiver(mGetUserProfileFailed, new IntentFilter("GetUserProfileFailed"));
    }

    private BroadcastReceiver mGetUserProfileSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                RFUser user = (RFUser) intent.getExtras().getParcelable("result");
                String status = user.genuine;

                // The "getIdStatus" broadcast is sent only when genuine is "yes" (case ignored).
                // Any other value reports a user who is not genuine.
                if (status.equalsIgnoreCase("yes")){
                    callback.onSuccess(true);
                     Intent idStatusIntent = new Intent("getIdStatus");
                     idStatusIntent.putExtra("kUsrGenuine", status);
                     bm.sendBroadcast(idStatusIntent);
                } else {
                    callback.onSuccess(false);
                }

                //unregister broadcast listener
                bm.unregisterReceiver(mGetUserProfileSuccess);
                bm.unregisterReceiver(mGetUserProfileFailed);
            }
        }
    };

    private BroadcastReceiver mGetUserProfileFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("Debug", "Get User Profile Failed!");
            // A failed request is reported the same way as a non-genuine user, through
            // onSuccess(false).
            callback.onSuccess(false);

            //unregister broadcast listener
            bm.unregisterReceiver(mGetUserProfileSuccess);
            bm.unregisterReceiver(mGetUserProfileFailed);
        }
    };

    /**
     * Looks up the application lazily, cancels any earlier profile request held in
     * mGetUserProfileRequest, and keeps the new Future for the next call. The logged-in username
     * serves as both the requesting user and the profile requested.
     */
    public void loadUserProfile(){
        mApp = (RFApplication) activity.getApplication();
        mApp.getService().getClient().cancel(activity, true, mGetUserProfileRequest);
        mApp.getService().getClient().setTimeout(30000);

        String user = mApp.getService().userLogin.username;
        String profile = mApp.getService().userLogin.username;
        mGetUserProfileRequest = mApp.getService().getUserProfile(user, profile,"1","1");
    }
}
