/*
 * Loads the followers of a profile and lists them through FollowListAdapter. onCreate reads the
 * counts and usernames from the host activity's intent. onCreateView then sets the action bar
 * title, starts the request, shows the progress bar and registers for the GetFollowersCompleted
 * and GetFollowersFailed broadcasts. The completed receiver builds a new adapter over the returned
 * users and the failed one shows a toast; onDestroyView unregisters both, along with the adapter's
 * own receivers.
 */
package com.rf.otg.profile;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFUserList;
import com.rf.api.library.v1.models.RFUserListItem;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.util.List;
import java.util.concurrent.Future;

public class FollowerFragment extends Fragment {
	RFUserList userList;
	ListView followerListView;
	FollowListAdapter followerAdapter;
	List<RFUserListItem> usersListItem;
	ProgressBar pBar;
	private LocalBroadcastManager bm;

	/**
	 * Both default to 1 when the intent lacks the extra; only followerNum is used here, for the
	 * title.
	 */
	int followerNum = 1;
	int followingNum = 1;
	String user = null;
	String profile = null;
	/**
	 * Passed to each adapter as its fromWhere value.
	 */
	public final String activityName = "FollowerActivity";

	private RFApplication mApp;
	private Future<?> mFollowerListRequest;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			followerNum = intent.getIntExtra("followerCount", 1);
			followingNum = intent.getIntExtra("followingCount", 1);
			user = intent.getStringExtra("user");
			profile = intent.getStringExtra("profile");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.follow_fragment, container, false);
		ActionBar actionB = getActivity().getActionBar();
		// A count of exactly 1 picks the singular word: 1 gives " 1 " plus the follower string,
		// while 0 or 3 take the plural.
		if (followerNum == 1) {
			actionB.setTitle(" " + String.valueOf(followerNum) + " "
					+ getString(R.string.follower));
		} else {
			actionB.setTitle(" " + String.valueOf(followerNum) + " "
					+ getString(R.string.followers));
		}
		getFollowerList(user, profile);
		followerListView = (ListView) view.findViewById(R.id.follow_listView);
		pBar = (ProgressBar) view.findViewById(R.id.progressBar_follow_detail);
		pBar.setVisibility(View.VISIBLE);

		bm = LocalBroadcastManager.getInstance(getActivity());
		bm.registerReceiver(mFollowerListCompleted, new IntentFilter(
				"GetFollowersCompleted"));
		bm.registerReceiver(mFollowerListFailed, new IntentFilter(
				"GetFollowersFailed"));
		return view;
	}

	private void getFollowerList(String username, String profilename) {
		mApp = (RFApplication) getActivity().getApplication();
		// Cancelling the previous request first keeps at most one follower request from this
		// fragment in flight. The 30 s timeout is set on the shared client before the new call.
		mApp.getService().getClient()
				.cancel(getActivity(), true, mFollowerListRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mFollowerListRequest = mApp.getService()
				.getFollowers(username, profilename);
	}

	private BroadcastReceiver mFollowerListCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pBar.setVisibility(View.INVISIBLE);
			// The result extra holds an RFUserList whose users list becomes the adapter's data; a
			// new adapter replaces any earlier one on the list view.
			userList = (RFUserList) intent.getExtras().getParcelable("result");
			usersListItem = userList.users;
			followerAdapter = new FollowListAdapter(getActivity(),
					usersListItem, user, profile, activityName);
			followerListView.setAdapter(followerAdapter);
		}
	};

	private BroadcastReceiver mFollowerListFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress bar hides on failure as well, and the list view keeps no adapter.
			pBar.setVisibility(View.INVISIBLE);
			Toast.makeText(getActivity(),
					getString(R.string.failed_to_get_follower_list),
					Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Receivers are registered in onCreateView, so they stay over a pause and go with the view,
		// along with those of the adapter.
		bm.unregisterReceiver(mFollowerListCompleted);
		bm.unregisterReceiver(mFollowerListFailed);
		if (followerAdapter != null) {
			followerAdapter.unregisterReceivers();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
