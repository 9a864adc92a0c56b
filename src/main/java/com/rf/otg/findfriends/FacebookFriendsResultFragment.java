/*
 * Shows which of the user's Facebook friends already have accounts here and lets the user invite
 * others through Facebook. The title and the friends' Facebook ids must be set with setTitle and
 * setFacebookIds before the view is created. onCreateView then sends the ids to the app service as
 * one comma-separated request and registers local broadcast receivers for the completed and failed
 * replies. A completed reply fills the list through a FollowListAdapter and removes those friends'
 * ids from facebookUserIds, which leaves the ids of friends without accounts. The invite button
 * opens a Facebook requests dialog, and sendFilteredChallenge builds an apprequests dialog that
 * suggests up to 100 of the remaining ids.
 */
package com.rf.otg.findfriends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.rf.api.library.v1.models.RFUserList;
import com.rf.api.library.v1.models.RFUserListItem;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.profile.FollowListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;

public class FacebookFriendsResultFragment extends Fragment {
	
	
	private String DEBUG_TAG = "find_friends";
	
	/**
	 * fragmentTitle becomes the action bar title; dialogAction holds the action of the dialog
	 * currently open and is null otherwise.
	 */
	private String fragmentTitle, dialogAction;
	/**
	 * Handle of the pending friends-list request, passed to the client's cancel before a new
	 * request is sent.
	 */
	private Future<?> mGetFriendsListFBRequest;
	private WebDialog dialog;
	/**
	 * Parameters of the open dialog, kept alongside dialog and dialogAction and cleared with them
	 * when the dialog completes.
	 */
	private Bundle dialogParams;
	
	// View	
	private RelativeLayout noFriendsMessage;
	private Button btn_invite;
	private ProgressBar progressBar;
	
	// Data
	private List<RFUserListItem> usersListItem;
	private RFUserList userList;
	/**
	 * facebookUserIds is the list handed in by setFacebookIds; filterFacebookIds holds the
	 * Facebook ids of friends that the reply lists as having accounts.
	 */
	private ArrayList<String> facebookUserIds, filterFacebookIds;
	
	private FollowListAdapter followingAdapter;
	private ListView followingListView;
	private LocalBroadcastManager broadcastManager;
	private RFApplication mApp;
	
	
	private BroadcastReceiver mFriendsListCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Hidden on every reply, whether or not the list is empty.
			progressBar.setVisibility(View.INVISIBLE);
			// The reply carries an RFUserList under the result extra.
			userList = (RFUserList) intent.getExtras().getParcelable("result");
			usersListItem = userList.users;
			
			// An empty user list means none of the friends has an account, so the no-friends
			// message shows and no adapter is set.
			if (userList.users.size() <= 0){
				noFriendsMessage.setVisibility(View.VISIBLE);
			} else {
				// mApp is assigned in getFriendsListFB before the request is sent, so it is
				// already set when this reply is handled.
				followingAdapter = new FollowListAdapter(getActivity(), usersListItem, mApp.getService().userLogin.username, "", "");
				followingListView.setAdapter(followingAdapter);
				
				// Remove friends who already have an account from facebookUserIds
				
				filterFacebookIds = new ArrayList<String>();
				
				for (int i = 0; i < userList.users.size(); i++){
					filterFacebookIds.add(userList.users.get(i).facebookId);
				}
			
				
				// The loop walks filterFacebookIds, not the list being changed, so remove can run
				// inside it. For example, ids 11, 22 and 33 with a reply holding facebookId 22
				// leave 11 and 33. Because setFacebookIds keeps the caller's list, the removal
				// changes that list as well.
				for (String filterId : filterFacebookIds){
					if (facebookUserIds.contains(filterId)){
						facebookUserIds.remove(filterId);
					}
				}			
				
				Log.d(DEBUG_TAG, "Filter count: " + String.valueOf(filterFacebookIds.size()));
			}
			
		}
	};
	
	
	/**
	 * Only hides the progress bar and reports the failure; the list and the no-friends message
	 * stay as they were.
	 */
	private BroadcastReceiver mFriendsListFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(context, R.string.failed_to_get_friends_list, Toast.LENGTH_SHORT).show();
		}
	};
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.facebook_friends_result_fragment, container, false);
		
		progressBar = (ProgressBar)view.findViewById(R.id.facebook_friends_result_progressbar);
		// Stays visible until a reply arrives or getFriendsListFB finds the id list empty.
		progressBar.setVisibility(View.VISIBLE);
		
		// fragmentTitle must be set before the view is created, or the title passed here is null.
		getActivity().getActionBar().setTitle(fragmentTitle);
		
		noFriendsMessage = (RelativeLayout)view.findViewById(R.id.facebook_friends_no_result_msg);
		// Starts hidden; getFriendsListFB or an empty reply makes it visible.
		noFriendsMessage.setVisibility(View.INVISIBLE);
		
		followingListView = (ListView)view.findViewById(R.id.facebook_friends_result_listview);
		
		btn_invite = (Button)view.findViewById(R.id.facebook_friends_invite_button);
		btn_invite.setOnClickListener(btn_invite_handler);
		
		
		// Runs after progressBar and noFriendsMessage are found above, because the empty-list path
		// changes both at once.
		getFriendsListFB();
		
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		broadcastManager.registerReceiver(mFriendsListCompleted, new IntentFilter("GetFriendsListFBCompleted"));
		// Receivers are registered only here and unregistered in onDestroyView, so a reply that
		// arrives while the screen is paused or stopped is still shown.
		broadcastManager.registerReceiver(mFriendsListFailed, new IntentFilter("GetFriendsListFBFailed"));
		
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		menu.clear();
		inflater.inflate(R.menu.menu_facebook_friends_result_fragment, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case R.id.facebook_friends_doneButton:
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private View.OnClickListener btn_invite_handler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openFacebookRequestDialog();
		}
	};
	
	
	// Setters
	public void setTitle (String title){
		// Read in onCreateView, so it must be called before the fragment is added.
		fragmentTitle = title;
	}
	
	public void setFacebookIds(ArrayList<String> facebookIds) {
		// Stores the given list itself rather than a copy.
		facebookUserIds = facebookIds;
	}
	
	
	// Content
	public void openFacebookRequestDialog(){
		// The dialog is built with the active Facebook session and a fixed invitation message.
		Bundle params = new Bundle();
	    params.putString("message", getString(R.string.come_join_123rf_onthego_download_the_apps_now_available_for_android_and_ios));

	    
	    WebDialog requestsDialog = (
	        new WebDialog.RequestsDialogBuilder(getActivity(),
	            Session.getActiveSession(),
	            params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// A cancel exception means the user backed out; any other error is
						// reported as a network error.
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(getActivity()
										.getApplicationContext(), 
										getString(R.string.request_cancelled), 
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity()
										.getApplicationContext(), 
										R.string.network_error, 
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// With no error, a request id means the request was sent, and a
							// missing id is treated as a cancel.
							final String requestId = values.getString("request");
							if (requestId != null) {
								Toast.makeText(getActivity()
										.getApplicationContext(), 
										getString(R.string.request_sent), 
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getActivity()
										.getApplicationContext(), 
										getString(R.string.request_cancelled), 
										Toast.LENGTH_SHORT).show();
							}
						}
					}

	            })
	            .build();
	    requestsDialog.show();
	}
	

	/**
	 * Joins the ids with commas, e.g. ["11","22","33"] becomes "11,22,33". Null ids show the
	 * failure toast. An empty list makes no request and shows the no-friends message, as an empty
	 * reply does.
	 */
	private void getFriendsListFB(){
		if (facebookUserIds == null){
			Toast.makeText(getActivity(), R.string.failed_to_get_friends_list, Toast.LENGTH_SHORT).show();
		} else {
			if (facebookUserIds.size() == 0){
				Log.d(DEBUG_TAG, "no facebook friends");
				progressBar.setVisibility(View.INVISIBLE);
				noFriendsMessage.setVisibility(View.VISIBLE);
			} else {				
				// The joined string starts with the first id and appends the rest, which is why
				// the empty list is handled before this point.
				String facebookId = facebookUserIds.get(0);
				for (int i = 1; i < facebookUserIds.size(); i++){
					facebookId += "," + facebookUserIds.get(i);
				}
				
				Log.d(DEBUG_TAG, facebookId);
				mApp = (RFApplication)getActivity().getApplication();
				// Any earlier friends request held in mGetFriendsListFBRequest is cancelled before
				// the new one replaces it.
				mApp.getService().getClient().cancel(getActivity(), true, mGetFriendsListFBRequest);
				// 30000 ms gives the client a 30 second timeout.
				mApp.getService().getClient().setTimeout(30000);
				// The returned Future is kept so that a later call can cancel it.
				mGetFriendsListFBRequest = mApp.getService().getFriendsListFB(mApp.getService().userLogin.username, facebookId);
			}
		}
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Both receivers are registered once, in onCreateView, so they are released here together
		// with the view.
		broadcastManager.unregisterReceiver(mFriendsListCompleted);
		broadcastManager.unregisterReceiver(mFriendsListFailed);
		// The list's adapter lets its follow receivers go with the view.
		if (followingAdapter != null)
			followingAdapter.unregisterReceivers();
	}
	
	private void sendFilteredChallenge(){
		
		// Shown while the friends query runs and hidden in its callback, whatever the outcome.
		progressBar.setVisibility(View.VISIBLE);
		
		final Session session = Session.getActiveSession();
		// Queries me/friends with the name and devices fields set below; the callback runs when
		// the batch completes.
		Request friendDevicesGraphPathRequest = Request.newGraphPathRequest(session, "me/friends", new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				progressBar.setVisibility(View.INVISIBLE);
				
				FacebookRequestError error = response.getError();
				// An error is only logged, and no dialog is shown.
				if (error != null) {
					Log.e("yy", error.toString());
				} else if (session == Session.getActiveSession()) {
					if (response != null) {
						JSONArray devicesResult = (JSONArray)response.getGraphObject().getProperty("data");
						// No dialog opens when the friends data array is empty.
						if (devicesResult.length() > 0){    
							Bundle params = new Bundle();
							params.putString("message", getString(R.string.come_join_123rf_onthego_download_the_apps_now_available_for_android_and_ios));
							
							ArrayList<String> showFacebookId = new ArrayList<String>();
							int facebookUserMax = 100;
							// Suggestions are capped at 100 ids. For example, 150 remaining ids
							// give the first 100, while 40 ids give the list itself.
							if (facebookUserIds.size() > facebookUserMax){
								for (int i = 0; i < facebookUserMax; i++){
									showFacebookId.add(facebookUserIds.get(i));
								}
							} else {
								showFacebookId = facebookUserIds;
							}
							
							Log.d(DEBUG_TAG, "Size after filter: " + String.valueOf(showFacebookId.size()));
							// The chosen ids are joined with commas into the suggestions
							// parameter.
							params.putString("suggestions", TextUtils.join(",", showFacebookId.toArray(new String[showFacebookId.size()])));
							
							showDialogWithoutNotificationBar("apprequests", params);
						} 
					}
				}
			}
		});
		
		
		Bundle extraParamsBundle = new Bundle();
		String friendDevicesKey = "fields";
		String friendDevicesValue = "name,devices"; 
		extraParamsBundle.putString(friendDevicesKey, friendDevicesValue);
		friendDevicesGraphPathRequest.setParameters(extraParamsBundle);
		// The single request runs asynchronously as a batch of one.
		Request.executeBatchAsync(friendDevicesGraphPathRequest);
		
	}
	
	
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
	    // The dialog is built first so that its window exists before the fullscreen flag is set.
	    dialog = (
	    		new WebDialog.Builder(getActivity(), Session.getActiveSession(), action, params))
	    	.setOnCompleteListener(new WebDialog.OnCompleteListener() {
	            @Override
	            public void onComplete(Bundle values, FacebookException error) {
	                if (error != null) {
	                    if (error instanceof FacebookOperationCanceledException) {
	                    } else {
	                    }
	                }

	                // Whatever the outcome, the dialog and its stored action and parameters are
	                // cleared once it completes.
	                dialog = null;
	                dialogAction = null;
	                dialogParams = null;
	            }
	        }).build();
	    
	    Window dialog_window = dialog.getWindow();  
	    // FLAG_FULLSCREEN hides the status bar while the dialog is shown; it is set before show is
	    // called.
	    dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	    
	    dialogAction = action;
	    dialogParams = params;
	    dialog.show();
	}
	
	
}
