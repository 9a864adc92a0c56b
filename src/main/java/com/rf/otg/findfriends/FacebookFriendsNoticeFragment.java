/*
 * Asks for access to the user's Facebook friends and passes their ids on to a results screen.
 * Tapping the Facebook button shows a progress dialog and opens a fresh Facebook session with the
 * email permission. Once the session opens, its status callback asks for the friends list,
 * collects each friend's id into facebookUserIds and swaps this fragment for a
 * FacebookFriendsResultFragment that carries those ids. The skip menu item finishes the hosting
 * activity instead. Its title can be set with setSkipButtonTitle before the menu is built.
 */
package com.rf.otg.findfriends;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.rf.otg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookFriendsNoticeFragment extends Fragment {
	
	private String DEBUG_TAG = "find_friends";
	
	/**
	 * Title for the skip menu item; null or empty falls back to the skip string when the menu is
	 * built.
	 */
	private String skipButtonTitle;
	/**
	 * Ids gathered by the last successful friends request; filled just before navigation and
	 * handed to the result fragment.
	 */
	private ArrayList<String> facebookUserIds;
	/**
	 * The one progress dialog on screen, or null when none is shown; showProgressDialog and
	 * hideProgressDialog keep that rule.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater ){
		// Clearing first drops items that other screens put in the shared menu, so only this
		// fragment's skip item shows.
		menu.clear();
		inflater.inflate(R.menu.menu_facebook_friends_notice_fragment, menu);
		
		if (skipButtonTitle == null || skipButtonTitle.length() == 0){
			skipButtonTitle = getString(R.string.skip);
		}
		
		MenuItem skipButton = menu.findItem(R.id.find_friends_skipButton);
		skipButton.setTitle(skipButtonTitle);
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
		case R.id.find_friends_skipButton:			
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without this call onCreateOptionsMenu never runs for this fragment and the skip item
		// does not appear.
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.facebook_friends_notice_fragment, container, false);
		
		Button facebookButton = (Button) view.findViewById(R.id.facebook_friends_facebookButton);
		facebookButton.setOnClickListener(buttonHandler);
		
		
		return view;
	}
	
	
	private View.OnClickListener buttonHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()){
			case R.id.facebook_friends_facebookButton:
				Log.d(DEBUG_TAG, "Facebook Button Pressed");
				showProgressDialog();
				prepareFacebookSession();
				break;
			}			
		}
	};
	
	
	private void prepareFacebookSession(){
		Session session = Session.getActiveSession();
		session = new Session(getActivity());
		Session.setActiveSession(session);

		// A session that is not already closed has its cached token information closed and
		// cleared, so the session created next starts without that cached token.
		if (!session.isClosed()){
			session.closeAndClearTokenInformation();
		}
		

		session = new Session(getActivity());
		Session.setActiveSession(session);
		// A session that loaded a cached token is opened for read, with this fragment as the
		// request source and only the email permission.
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			session.openForRead(new Session.OpenRequest(this).setCallback(mStatusCallback).setPermissions(Arrays.asList("email")));
		}
		// A session that is neither open nor closed is opened for read from the activity;
		// otherwise openActiveSession opens one with the login UI allowed. Either way
		// mStatusCallback receives the state changes.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(getActivity()).setCallback(mStatusCallback).setPermissions(Arrays.asList("email")));
		} else {
			Log.d(DEBUG_TAG, "else");
			Session.openActiveSession(getActivity(), true, mStatusCallback);
		}
	}
	
	/**
	 * Runs on every session state change. The progress dialog stays up until the friends list
	 * arrives, the friends request fails or an exception is reported.
	 */
	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			Log.d(DEBUG_TAG, "Session:" + String.valueOf(session.isOpened()));
			
			if (exception != null) {
				hideProgressDialog();
				Log.d(DEBUG_TAG, "Error " + exception.toString());
				Toast.makeText(getActivity(), R.string.failed_to_get_friends_list, Toast.LENGTH_SHORT).show();
			}

			// Each state change that finds the session open starts an asynchronous friends
			// request; its callback runs later, after this method has returned.
			if (session.isOpened()) {
				Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
					
					@Override
					public void onCompleted(List<GraphUser> users, Response response) {
						
						// A null list (the request failed) hides the progress dialog and shows the
						// failure; no navigation happens.
						if (users != null) {
							facebookUserIds = new ArrayList<String>();
							// Only the ids are kept, in the order returned; for example, three
							// friends give a list of three id strings.
							for (int i = 0; i < users.size(); i++) {
								facebookUserIds.add(users.get(i).getId());
							}
							showFindFriendsResultFragment();							
						} else {
							hideProgressDialog();
							Toast.makeText(getActivity(), R.string.failed_to_get_friends_list, Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				request.executeAsync();
			}
		}
	};

	
	private void showFindFriendsResultFragment(){
		// The dialog is dismissed before the transaction so it does not stay over the results
		// screen.
		hideProgressDialog();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();		
		Log.d(DEBUG_TAG, facebookUserIds.toString());
		Log.d(DEBUG_TAG, "Facebook Friends count: " + String.valueOf(facebookUserIds.size()));
		FacebookFriendsResultFragment findFriendsFragment = new FacebookFriendsResultFragment();
		// Title and ids are set before the fragment is added because the result fragment reads
		// both when it builds its view.
		findFriendsFragment.setTitle(getString(R.string.facebook_friends));
		findFriendsFragment.setFacebookIds(facebookUserIds);
		// Adding the results and removing this fragment in one transaction swaps the two in the
		// find_friend_content container in a single step.
		ft.add(R.id.find_friend_content, findFriendsFragment);
		ft.remove(this);
		ft.commit();
	}
	
	private void showProgressDialog(){
		// The null check keeps repeated taps from stacking a second dialog over the first.
		if (progressDialog == null)
			progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
	}
	
	private void hideProgressDialog(){
		if (progressDialog != null)
			progressDialog.dismiss();
		
		// Resetting to null lets the next showProgressDialog create a new dialog.
		progressDialog = null;
	}
	
	
	
	// Setters
	
	public void setSkipButtonTitle(String title){
		// Read the next time the options menu is built.
		skipButtonTitle = title;
	}
}
