/*
 * Keeps one session renewal in flight for an RFService and replays the API calls that failed while
 * the session was expired. A failed call hands renew a type name, a URL and its argument Bundle;
 * renewSession sends the renew request through the service's client, and two local broadcast
 * receivers registered in the constructor react to the outcome. On success the service's login,
 * renewal time and saved credentials are updated, then the triggering call and each queued call
 * are rebuilt by getRunnableFor and run; on failure the queue is discarded. mRenewing and
 * pendingRequests are the state these paths share.
 */
package com.rf.api.library.v1.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.rf.api.library.v1.models.RFLogin;
import com.rf.api.library.v1.responsehandlers.GetRenewSessionHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Renews the user session and replays the requests that failed while it was expired.
 */
public class SessionRenewal {

	/**
	 * The service whose login, client and API methods every path here reads or calls back into.
	 */
	public RFService mService; // to access its method
	/**
	 * True from the moment renewSession sends a request until either receiver fires; while it is
	 * set, further renewals are queued instead of sent.
	 */
	public boolean mRenewing; // checker is phone in renewing state
	
	/**
	 * Field initializers, including both receivers and the empty queue, run before this body, so
	 * the receivers already exist when registered even though bm is declared further down. The
	 * receivers only fire for local broadcasts carrying these two action names.
	 */
	public SessionRenewal(RFService service) {
		mService = service;
		bm = LocalBroadcastManager.getInstance(mService.getContext());
		bm.registerReceiver(mRenewCompleted, new IntentFilter("GetRenewSessionCompleted"));
		bm.registerReceiver(mRenewFailed, new IntentFilter("GetRenewSessionFailed"));
	}
	
	/**
	 * Calls waiting on the current renewal; run in order by onRenewCompleted and dropped by
	 * mRenewFailed, both of which replace the list instead of clearing it.
	 */
	private List<Runnable> pendingRequests = new ArrayList<Runnable>();
	
	/**
	 * Handles a successful renewal: clears mRenewing, swaps in the returned login, stamps the time
	 * and replays the waiting work.
	 */
	protected BroadcastReceiver mRenewCompleted = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mRenewing = false;
			// The renewed login arrives as a Parcelable extra under result; the username from the
			// previous login is copied onto it before it replaces the service's login.
			RFLogin result = intent.getParcelableExtra("result");
			// keep the username from the existing login object
			result.username = mService.userLogin.username; 
			
			mService.userLogin = result; // update userLogin with an updated object.
			// Stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
			mService.lastRenewal = System.currentTimeMillis()/1000;
			
			// Runs only after userLogin is replaced, so the replayed calls use the new session
			// key.
			onRenewCompleted(intent);
		}
	};
	
	/**
	 * Handles a failed renewal: queued calls are discarded without running, and the call that
	 * triggered the renewal is not replayed either.
	 */
	protected BroadcastReceiver mRenewFailed = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			mRenewing = false;
			pendingRequests = new ArrayList<Runnable>(); // Empty the pending requests
		}
	};
	
	private LocalBroadcastManager bm;

	/**
	 * Bundle keys under which renew stores the context of the failed call; onRenewCompleted reads
	 * the type and URL back from the completion intent's extras.
	 */
	public static final String RENEW_TYPE = "renewType";
	public static final String RENEW_URL = "renewUrl";
	public static final String RENEW_USERNAME = "renewUsername";
	
	/**
	 * Entry point for a failed call. It needs a login; while another renewal runs the call is only
	 * queued, otherwise its context is written into parameters, which is handed down to the renew
	 * request's handler.
	 */
	public void renew(String renewType, String renewUrl, Bundle parameters) {
		Log.d("yy", "renew");
		if (!mService.isLoggedIn()) {
			Log.e("SessionRenewal", "Cannot Renew, user login does not exist");
		} else if (mRenewing){
			// This should not be happening, because this only prompt if session is expire, so its behave like a second fail, delay the second renew. then only callback all(single) function bundle
			Log.e("SessionRenewal", "Session is already renewing. New renewal is ignored.");			
			// getRunnableFor decodes the bundle now, at queue time; a null result for an unknown
			// type is still added and skipped when the queue is drained.
			pendingRequests.add(getRunnableFor(renewType, renewUrl, parameters));
		} else {
			Log.e("SessionRenewal", "Session renewing.");
			// parameters must be non-null on this path, as it is written to directly.
			parameters.putString(RENEW_TYPE, renewType);
			parameters.putString(RENEW_USERNAME, renewType);
			parameters.putString(RENEW_URL, renewUrl);
			// Uses the current login's session key and secret to ask for a new one.
			renewSession(mService.userLogin.username, mService.userLogin.sesskey, mService.userLogin.secret, parameters);
		}
	}
	
	/**
	 * Sends the renew request unless one is already in flight, and returns the client's Future, or
	 * null when the call was queued instead.
	 */
	public Future<?> renewSession(String username, String sesskey, String secret, Bundle parameters) {
		Log.d("yy", "renewSession");
		try {
			// Only the username is URL-encoded before going into the query; UTF-8 is always
			// supported in Java, so the catch only satisfies the checked exception and would leave
			// the name unencoded.
			username = URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Future<?> future = null;
		
		// For more safety, plus another layer, this rule only provide for 
		// renew session that has not passed its retry and fail handling method. (eg: renewFailed)
		// so no different session renewal can be rupted with the same renew session.
		if (mRenewing ) {
			// queue for other renewal process			
			Log.e("SessionRenewal", "Session is already renewing. New renewal is ignored.");
			// Second guard for callers that reach renewSession directly: the call is rebuilt from
			// the type and URL stored in parameters and queued, and nothing is sent.
			Runnable runnableFor = null;
			if(parameters!=null){
				runnableFor = getRunnableFor(parameters.getString(RENEW_TYPE), parameters.getString(RENEW_URL), parameters);				
			}
			if (runnableFor != null) pendingRequests.add(runnableFor);
			
			// another simple rule for renew session is, it only allowed to return either renewCallback and/or renewFailed.
			
		} else {
			// Set before the request goes out, so any failure arriving meanwhile is queued rather
			// than starting a second renewal.
			mRenewing = true;
			// The handler receives parameters, so the type and URL written by renew can come back
			// on the outcome broadcast.
			GetRenewSessionHandler handler = new GetRenewSessionHandler(mService.getContext(), parameters);
			String apikey = mService.getApiKey();
			// Values are inserted as given; sesskey and secret are not encoded here.
			String args = String.format("?method=%s&apikey=%s&username=%s&sesskey=%s&secret=%s", 
					"123rf.mobile.renewSessionkey", apikey, username, sesskey, secret);
			String url = mService.getBaseUrl() + args;
			// Logs only the method name, not the query that holds the key and credentials.
			Log.d("RFService", "GET: " + mService.getBaseUrl() + "?method=123rf.mobile.renewSessionkey");
			
			future = mService.getClient().get(mService.getContext(), url, handler);
		}
		return future;
	}
	
	/**
	 * Replays the call that triggered the renewal when the intent names both its type and URL,
	 * then each queued call in insertion order, and finally empties the queue.
	 */
	protected void onRenewCompleted(Intent intent) {
		// callback to original
		String renewType = intent.getStringExtra(RENEW_TYPE);
		String renewUrl = intent.getStringExtra(RENEW_URL);
		RFLogin rfLogin = (RFLogin) intent.getExtras().get("result");
		// Hands the renewed login to the service to be saved.
		mService.saveUserCredentialsToPref(rfLogin);
		
		if(renewType!=null && renewUrl!=null){
			Runnable runnable = getRunnableFor(intent.getStringExtra(RENEW_TYPE), intent.getStringExtra(RENEW_URL), intent.getExtras());
			if (runnable != null) runnable.run();
			else Log.e("SessionRenewal", "Session is renewed, but Runnable to continue does not exists, proceeding.");
		}
		
		
		// Each queued Runnable carries its own bundle; null entries from unknown types are
		// skipped.
		for (Runnable runnable : pendingRequests) {

			if(runnable!=null) runnable.run();
		
			
		}
	
		pendingRequests = new ArrayList<Runnable>();	
	}
	
	/**
	 * Maps a failure type to a Runnable that repeats the matching service call with arguments read
	 * from bundle, or returns null for an unmatched type. The bundle is captured, so its values
	 * are read when the Runnable runs, not when it is built.
	 */
	public Runnable getRunnableFor(String renewType, String renewUrl, final Bundle bundle) {
		Runnable result = null;
		// The service methods keep these arguments URL-encoded in the bundle, and the replayed
		// method encodes them again, so they are decoded once here.
		for (String key : new String[] { "username", "userProfile", "targetUsername", "keywords" }) {
			// Decoding changes the bundle in place, e.g. a%20b becomes a b; a bundle passed here
			// twice is decoded twice.
			if (bundle != null && bundle.getString(key) != null) {
				try {
					bundle.putString(key, URLDecoder.decode(bundle.getString(key), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		// renewType must be non-null, since equals is called on it.
		if (renewType.equals("GetMissionListFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getMissionList(bundle.getString("username"), bundle.getString("sort"));
				}
			};
		} else if (renewType.equals("GetMissionDetailFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getMissionDetail(bundle.getString("username"), bundle.getString("missionId"));
				}
			};
		} else if (renewType.equals("GetMissionPhotoListFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					// Bundle getters return 0 for a missing int key and null for a missing string
					// key, so a bundle lacking page replays page 0.
					mService.getMissionPhotoList(bundle.getString("missionId"), bundle.getInt("page"));
				}
			};
		} else if (renewType.equals("GetUserProfileFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getUserProfile(bundle.getString("username"), bundle.getString("userProfile"), bundle.getString("payment"), bundle.getString("address"));
				}
			};
		} else if (renewType.equals("GetPhotoDetailFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getPhotoDetail(bundle.getString("imageId"));
				}
			};
		} else if (renewType.equals("GetSearchPhotoListFailed")) {

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getSearchPhotoList(bundle.getInt("page"), bundle.getInt("perpage"), bundle.getString("keyword"));
				}
			};
		} else if (renewType.equals("GetNewsFeedFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getNewsFeed(bundle.getString("username"), bundle.getInt("page"), bundle.getInt("perpage"), bundle.getString("feedtype"));
				}
			};
		} else if (renewType.equals("GetUserPhotoListFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					// Here keywords is read as a boolean, while the decode loop only touches that
					// key when it holds a string.
					mService.getUserPhotoList(bundle.getString("username"), bundle.getInt("page"), bundle.getInt("perpage"),bundle.getInt("filter"), bundle.getBoolean("keywords"));
				}
			};
		} else if (renewType.equals("DeletePhotoFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.deletePhoto(bundle.getString("username"),bundle.getString("filename"));
				}
			};
		} else if (renewType.equals("GetLikedPhotoListFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getLikedPhotoList(bundle.getString("username"),bundle.getInt("page"),bundle.getInt("perpage"));
				}
			};
		} else if (renewType.equals("UpdatePaymentFailed")) {	

			result =  new Runnable() {
				@Override
				public void run() {
					mService.updateEarning(bundle.getString("username"),bundle.getString("pmethod"),bundle.getString("email"),bundle.getString("paymentlimit"));
				}
			};
		} else if (renewType.equals("GetFollowingFailed")) {	

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getFollowing(bundle.getString("username"),bundle.getString("profileUsername"));
				}
			};
		} else if (renewType.equals("GetFollowersFailed")) {	

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getFollowers(bundle.getString("username"),bundle.getString("profileUsername"));
				}
			};
		} else if (renewType.equals("UpdateFollowFailed")) {	
			result =  new Runnable() {
				@Override
				public void run() {
					mService.updateFollow(bundle.getString("username"),bundle.getString("targetUsername"), bundle.getString("action"));
				}
			};
		} else if (renewType.equals("GetEarningsFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getEarningsTotal(bundle.getString("username"),bundle.getString("monthyear"));
				}
			};
		} else if (renewType.equals("GetUserDownloadListFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getDownloadList(bundle.getString("username"));
				}
			};
		} else if (renewType.equals("GetCountImageLikeFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getCountImageLike(bundle.getString("filename"));
				}
			};
		} else if (renewType.equals("GetCheckLightBoxImageFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getCheckLightboxImage(bundle.getString("username"),bundle.getString("filename"));
				}
			};
		} else if (renewType.equals("AddRemoveLightboxImageFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.addRemoveLightboxImage(bundle.getString("username"),bundle.getString("lightboxId"),bundle.getString("filename"),bundle.getString("action"));
				}
			};
		} else if (renewType.equals("GetCommentListFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getCommentList(bundle.getString("username"),bundle.getString("filename"),bundle.getInt("page"),bundle.getInt("perpage"));
				}
			};
		} else if (renewType.equals("GetCountCommentFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getTotalComment(bundle.getString("username"),bundle.getString("filename"));
				}
			};
		} else if (renewType.equals("SubmitCommentFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.submitComment(bundle.getString("username"),bundle.getString("comment"), bundle.getString("filename"));
				}
			};
		} else if (renewType.equals("DeleteCommentFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.removeComment(bundle.getString("username"),bundle.getString("filename"), bundle.getString("commentId"));
				}
			};
		} else if (renewType.equals("FlagCommentFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.flagComment(bundle.getString("filename"),bundle.getString("commentId"));
				}
			};
		} else if (renewType.equals("GetUpdateDeviceTokenFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.updateDeviceToken(bundle.getString("username"),bundle.getString("devicetoken"));
				}
			};
		} else if (renewType.equals(RFService.GETNOTIFICATIONFAILED)) {
			// This type is matched through the service's constant rather than a literal.
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getNotificationList(bundle.getString("username"));
				}
			};
		} else if (renewType.equals("GetCurrentMissionTotalFailed")) {
			result =  new Runnable() {
				@Override
				public void run() {
					mService.getCurrenttMissionList(bundle.getString("username"));
				}
			};
		} else if (renewType.equals("GetFriendsListFBFailed")) {

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getFriendsListFB(bundle.getString("username"),bundle.getString("friendidlist"));
				}
			};
		} else if (renewType.equals("GetSuggestedUsersFailed")) {

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getSuggestedUsers(bundle.getInt("totalRetrive"));
				}
			};
		} else if (renewType.equals("GetMissionActivityFailed")) {

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getMissionActivity();
				}
			};
		} else if (renewType.equals("GetSearchUsersFailed")) {

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getSearchedUsers(bundle.getString("keywords"));
				}
			};
		} else if (renewType.equals("GetSuggestedKeywordsFailed")) {

			result =  new Runnable() {
				@Override
				public void run() {
					mService.getSuggestedKeywords(bundle.getString("keywords"));
				}
			};
		}

		// Null when no branch matched.
		return result;
	}
	
}
