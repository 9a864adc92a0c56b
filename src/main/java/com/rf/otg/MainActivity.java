/*
 * Acts as a routing screen that never stays open. On creation it checks GCM registration, clears
 * queued notification events when opened from a notification, and decides from stored preferences
 * whether a session exists. A stored session with usable renewal data is restored into the shared
 * service, the device token and profile are refreshed, and the home screen opens. Otherwise any
 * session is ended and the walkthrough opens. The activity then finishes itself.
 */
package com.rf.otg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.otg.general.RFApplication;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.pushnotification.CommonUtilities;
import com.rf.otg.pushnotification.GCMIntentService;
import com.rf.otg.signin.WalkThroughActivity;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class MainActivity extends FragmentActivity {
	
	/**
	 * Handles of in-flight requests, kept so that a repeated call can cancel the earlier request
	 * first.
	 */
	private Future<?> mLogoutRequest;
	private RFApplication mApp;	
	private boolean isLoggedIn;
	private boolean isFromNotification;
	private Future<?> mUpdateDeviceTokenRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mApp = (RFApplication) getApplication();
		checkRegisterIdInGCM(getApplicationContext());
		
		if(getIntent().getExtras() != null){
			isFromNotification = getIntent().getExtras().getBoolean("isOpenFromNotification");
			
			// Opening from a notification discards the queued events and removes the flag, so a
			// re-delivery of this intent is not treated as a notification open again.
			if(isFromNotification){
				Log.e("GCM", "here");
				Log.e("GCM", "b4 size= " + GCMIntentService.events.size());
				GCMIntentService.events = new ArrayList<>();
				Log.e("GCM", "after size= " + GCMIntentService.events.size());
				getIntent().removeExtra("isOpenFromNotification");
			}
		}
		
		boolean gotUsername = mApp.getService().checkIfValueExistInPreferenceForKey(
				"kUsername");
		boolean gotSessKey = mApp.getService().checkIfValueExistInPreferenceForKey(
				"kSess");
		boolean gotSecret = mApp.getService().checkIfValueExistInPreferenceForKey(
				"kSecret");
		// All three credentials must be stored; if any one is missing, the user is sent to the
		// walkthrough without touching the session.
		isLoggedIn = gotUsername && gotSessKey && gotSecret;
		
		Intent whichActivity;
		if (isLoggedIn) {
			mApp.getService().userLogin = new RFLogin();
			mApp.getService().userLogin.username = mApp.getService().getPreferencesForKey("kUsername").toString();
			mApp.getService().userLogin.sesskey = mApp.getService().getPreferencesForKey("kSess").toString();
			mApp.getService().userLogin.secret = mApp.getService().getPreferencesForKey("kSecret").toString();
			mApp.getService().userLogin.lightboxid = mApp.getService().getPreferencesForKey("kLightBoxId").toString();
			
			// Any failure here, such as a missing value or a non-numeric string, sets both period
			// and last renewal to 0, which the next check treats as an unusable session.
			try{
				mApp.getService().userLogin.period = Long.valueOf(mApp.getService().getPreferencesForKey("kPeriod").toString());
				Log.d("yy", mApp.getService().getPreferencesForKey("kPeriod").toString());
				mApp.getService().lastRenewal = Long.valueOf(mApp.getService().getPreferencesForKey(
										"kLastRenewal").toString());
				Log.d("yy", mApp.getService().getPreferencesForKey("kLastRenewal").toString());
			} catch(Exception e){
				mApp.getService().userLogin.period =0L;
				mApp.getService().lastRenewal =0L;
			}	
			
			// Only when both values are 0 is the session discarded. The Facebook session is
			// replaced by a fresh one and its token cleared, the server logout is sent with the
			// username still in memory, and only then are the preferences wiped.
			if(mApp.getService().userLogin.period == 0L && mApp.getService().lastRenewal == 0L ){
				Session.getActiveSession();
				Session fbSession= new Session(this);
				Session.setActiveSession(fbSession);
				if(!fbSession.isClosed()){
					fbSession.closeAndClearTokenInformation();
				}
				logoutProcess();
				mApp.getService().clearAllPreferences();
				whichActivity = new Intent(this, WalkThroughActivity.class);
			} else {
				whichActivity = new Intent(this, HomeActivity.class);	
				if(isFromNotification){
					whichActivity.putExtra("isOpenFromNotification", isFromNotification);
				}
				mApp.getService().saveUserCredentialsToPref(mApp.getService().userLogin);
				updateDeviceTokenProcess();
				updateUserProfile();
			}
		} else {
			whichActivity = new Intent(this, WalkThroughActivity.class);
		}
		
		// CLEAR_TOP together with finish leaves the chosen screen as the only entry reached from
		// here.
		whichActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(whichActivity);
		finish();	
	}
	
	/**
	 * Returns the stored GCM registration id, or the empty string when none exists yet or any
	 * check throws. When no id exists it starts registration, but this call still returns the
	 * empty string.
	 */
	public static String checkRegisterIdInGCM(Context _ctx){
		String regId = "";
		try{
			GCMRegistrar.checkDevice(_ctx);
			GCMRegistrar.checkManifest(_ctx);
			
			regId = GCMRegistrar.getRegistrationId(_ctx);
			Log.d("debug", "regId= |" + regId + "|");
			if(regId.equals("") || regId == null){
				GCMRegistrar.register(_ctx, CommonUtilities.SENDER_ID);
			}else{
				Log.d("debug", "Already registered with GCM");
			}
		}catch(Exception e){
			regId = "";
		}
		return regId;
	}
	
	private void logoutProcess() {
		Log.d("yy", "Logout");
		// Cancels any earlier logout still running, then starts a new one with a 30000 ms (30 s)
		// timeout on the shared client.
		mApp.getService().getClient().cancel(this, true, mLogoutRequest);
		mApp.getService().getClient().setTimeout(30000);		
		mLogoutRequest = mApp.getService().logout(	
							mApp.getService().userLogin.username);
	}
	
	private void updateDeviceTokenProcess(){
		
		String email = mApp.getService().userLogin.username;
		// The token is sent as returned, which is the empty string when no registration id is
		// stored yet.
		String device_token = checkRegisterIdInGCM(this);
		
		mApp.getService().getClient().cancel(MainActivity.this, true, mUpdateDeviceTokenRequest);
		mApp.getService().getClient().setTimeout(30000);
		mUpdateDeviceTokenRequest = mApp.getService().updateDeviceToken(email,device_token);
	}
	
	private void updateUserProfile(){
		String username = mApp.getService().userLogin.username;
		// The profile requested is the user's own, so the username serves as both requester and
		// profile id.
		String profileId = username;
		mApp.getService().getUserProfile(username, profileId,"1","1" );
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Errors from GCM cleanup are logged and swallowed so they cannot break destruction.
		try {
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
	}
}
