/*
 * Lets the user search for other users by keyword and lists the matches with a FollowListAdapter.
 * The keyboard's search action and the menu search button both lead to loadSearchedUser. It
 * registers two local broadcast receivers, clears the old results, cancels the previous request
 * and starts a new one through the app's service. Whichever receiver fires hides the progress bar
 * and unregisters both, so each search is answered once. The adapter lives in a field rather than
 * in the view, so results survive view recreation and are released in onDestroy.
 */
package com.rf.otg.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFUserList;
import com.rf.api.library.v1.models.RFUserListItem;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.profile.FollowListAdapter;

import java.util.List;
import java.util.concurrent.Future;

public class UserSearchFragment extends Fragment {

	private RFApplication mApp;

	private EditText editText;
	private ProgressBar progressBar;
	private ListView listView;

	/**
	 * Stays null until the first non-empty result arrives; it is replaced with each new non-empty
	 * result and reattached whenever the view is rebuilt.
	 */
	FollowListAdapter followingAdapter = null;

	private LocalBroadcastManager bm;
	/**
	 * Handle of the latest search; it is handed to the client's cancel call before the next search
	 * replaces it.
	 */
	private Future<?> mGetSearchedUsersRequest;
	
	private Button btn_search;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (RFApplication) getActivity().getApplication();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root view.
		View rootView = inflater.inflate(R.layout.search_user_fragment, null);

		editText = (EditText) rootView.findViewById(R.id.et_search_user);
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.searched_users_progressBar);
		listView = (ListView) rootView.findViewById(R.id.lv_search_user);
		
		editText.requestFocus();
		editText.setOnEditorActionListener(onEditorActionListener);
			
		progressBar.setVisibility(View.GONE);
		
		// A view rebuilt after the fragment returns from the back stack gets the earlier results
		// back, because the adapter field outlives the view.
		if (followingAdapter != null){
			listView.setAdapter(followingAdapter);
		}

		return rootView;
	}

	/**
	 * bm is only obtained here, so a search must not run before this callback; searches start from
	 * user input after the view exists.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mApp == null) {
			this.mApp = (RFApplication) getActivity().getApplication();
		}
		bm = LocalBroadcastManager.getInstance(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Clears items added by the activity or other fragments, so only this fragment's search
		// item shows.
		menu.clear();
		inflater.inflate(R.menu.menu_search_user, menu);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		
		case R.id.menu_seach_user_btn_search:
			
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			// Text is trimmed but not checked, so an empty keyword is still sent to the service.
			loadSearchedUser(editText.getText().toString().trim());
			break;
		default:
			break;
		}
		// Returns false even when the search item was handled.
		return false; 
		
	}
	
	/**
	 * Reuses whatever adapter the list holds, so clearing it empties the screen while the new
	 * search runs.
	 */
	private void loadSearchedUser(String keyword){
		FollowListAdapter adapter = (FollowListAdapter) listView.getAdapter();

		// Register the broadcast receivers
		bm.registerReceiver(mGetSearchedUsersCompleted, new IntentFilter(
				"GetSearchUsersCompleted"));
		bm.registerReceiver(mGetSearchedUserFailed, new IntentFilter(
				"GetSearchUsersFailed"));

		
		// There is no adapter until the first non-empty result, so the first search has nothing to
		// clear.
		if (adapter != null) {
			adapter.clearData();
		}

		// Start the request
		progressBar.setVisibility(View.VISIBLE);
		// The previous request is cancelled because both receivers listen by action name only; an
		// older keyword's answer would otherwise be taken as the new one.
		mApp.getService().getClient()
				.cancel(getActivity(), true, mGetSearchedUsersRequest);
		// The timeout of 30000 is set on the shared client before every search.
		mApp.getService().getClient().setTimeout(30000);
		mGetSearchedUsersRequest = mApp.getService().getSearchedUsers(keyword);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hides the keyboard so it does not stay open over the next screen.
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

	}

	@Override
	public void onStop() {
		super.onStop();

		// The receivers stay until a response or onDestroy, so a search answered while the
		// screen is away still shows on return.
	}

	public void onDestroy() {
		super.onDestroy();
		if (bm != null) {
			bm.unregisterReceiver(mGetSearchedUsersCompleted);
			bm.unregisterReceiver(mGetSearchedUserFailed);
		}
		// The adapter outlives the view, so its follow receivers go only here.
		if (followingAdapter != null) {
			followingAdapter.unregisterReceivers();
		}
	}

	private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener(){

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			boolean isImeActionConsummed = false; 
			
			// Only the search action is consumed; other actions return false so the framework's
			// default handling still runs.
			if (actionId == EditorInfo.IME_ACTION_SEARCH){
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				String searchKeyword = v.getText().toString().trim();
				loadSearchedUser(searchKeyword);
				
				isImeActionConsummed = true; 
			}
			
			return isImeActionConsummed;
		}
		
	};

	/**
	 * Reads an RFUserList from the "result" extra. A non-empty list replaces the adapter with a
	 * fresh one. An empty list only shows a toast, and the list stays cleared from
	 * loadSearchedUser.
	 */
	private BroadcastReceiver mGetSearchedUsersCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			progressBar.setVisibility(View.GONE);

			// Assumes the broadcast carries extras with a "result" parcelable; without them this
			// line throws.
			RFUserList userList = (RFUserList) intent.getExtras().getParcelable(
					"result");
			List<RFUserListItem> usersListItem = userList.users;

			Log.d("Debug", "onReceived");

			if (userList.users.size() != 0) {

				// The adapter replaced lets its follow receivers go.
				if (followingAdapter != null) {
					followingAdapter.unregisterReceivers();
				}
				// Built with the logged-in username and two empty strings for the remaining
				// arguments.
				followingAdapter = new FollowListAdapter(
						getActivity(),
						usersListItem,
						mApp.getService().userLogin.username, "", "");
					

				listView.setAdapter(followingAdapter);

				Log.d("Debug", "Searched Friend Count: " + usersListItem.size());
			}
			else {
				Toast.makeText(context, R.string.no_result,
						Toast.LENGTH_SHORT).show();
			}

			// Both receivers are dropped so that the failure receiver cannot also fire for this
			// search.
			bm.unregisterReceiver(mGetSearchedUsersCompleted);
			bm.unregisterReceiver(mGetSearchedUserFailed);

		}

	};

	/**
	 * Shows the failure toast and unregisters both receivers, so a later broadcast is ignored
	 * until the next search registers them again.
	 */
	private BroadcastReceiver mGetSearchedUserFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			progressBar.setVisibility(View.GONE);

			Toast.makeText(getActivity(),
					getResources()
							.getString(R.string.failed_to_get_user_results),
					Toast.LENGTH_SHORT).show();
			bm.unregisterReceiver(mGetSearchedUsersCompleted);
			bm.unregisterReceiver(mGetSearchedUserFailed);

		}

	};
}
