/*
 * Loads the users a profile follows and lists them through FollowListAdapter, with the same flow
 * as the follower screen. onCreate reads the following count and the two usernames from the host
 * activity's intent. onCreateView sets the action bar title, starts the request, shows the
 * progress bar and registers for the GetFollowingCompleted and GetFollowingFailed broadcasts. The
 * completed receiver builds a new adapter over the returned users and the failed one shows a
 * toast; onDestroyView unregisters both, along with the adapter's own receivers.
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

public class FollowingFragment extends Fragment{

    private RFApplication mApp;
    RFUserList userList;
    ListView followingListView;

    ProgressBar pBar;
    List<RFUserListItem> usersListItem;
    FollowListAdapter followingAdapter;
    private LocalBroadcastManager bm;
    /**
     * Defaults to 1 when the intent lacks the extra, and supplies the count shown in the title.
     */
    int followingNum = 1;
    String user = null;
    String profile = null;
    /**
     * Passed to each adapter as its fromWhere value, unlike the follower screen, which passes
     * FollowerActivity.
     */
    String activityName = "FollowingFragment";
    private Future<?> mFollowingListRequest;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        if (intent != null) {
            followingNum = intent.getIntExtra("followingCount", 1);
            // user is the signed-in user, whose own row the adapter shows without a toggle;
            // profile is the account whose following list is requested.
            user = intent.getStringExtra("user");
            profile = intent.getStringExtra("profile");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.follow_fragment, container,
                false);

        ActionBar actionB = getActivity().getActionBar();
        // A count of exactly 1 picks the singular following string: 1 gives " 1 following", while
        // 0 or 4 take the followings string.
        if (followingNum == 1) {
            actionB.setTitle(" " + String.valueOf(followingNum) + " "
                    + getString(R.string.following));
        } else {
            actionB.setTitle(" " + String.valueOf(followingNum) + " "
                    + getString(R.string.followings));
        }

        getFollowingList(user, profile);

        followingListView = (ListView) view
                .findViewById(R.id.follow_listView);
        pBar = (ProgressBar) view
                .findViewById(R.id.progressBar_follow_detail);
        pBar.setVisibility(View.VISIBLE);

        bm = LocalBroadcastManager.getInstance(getActivity());
        bm.registerReceiver(mFollowingListCompleted, new IntentFilter( "GetFollowingCompleted"));
        bm.registerReceiver(mFollowingListFailed, new IntentFilter( "GetFollowingFailed"));


        return view;
    }

    private void getFollowingList(String username, String profilename) {

        mApp = (RFApplication) getActivity().getApplication();
        // Cancelling the previous request first keeps at most one following request from this
        // fragment in flight. The 30 s timeout is set on the shared client before the new call.
        mApp.getService().getClient()
                .cancel(getActivity(), true, mFollowingListRequest);
        mApp.getService().getClient().setTimeout(30 * 1000);
        mFollowingListRequest = mApp.getService()
                .getFollowing(username, profilename);

    }

    private BroadcastReceiver mFollowingListCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pBar.setVisibility(View.INVISIBLE);
            // The result extra holds an RFUserList whose users list becomes the adapter's data; a
            // new adapter replaces any earlier one, and the adapter keeps that list without
            // copying it.
            userList = (RFUserList) intent.getExtras().getParcelable("result");
            usersListItem = userList.users;
            followingAdapter = new FollowListAdapter(getActivity(),
                    usersListItem, user, profile, activityName);
            followingListView.setAdapter(followingAdapter);
        }
    };

    private BroadcastReceiver mFollowingListFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The progress bar hides on failure as well, and the list view keeps no adapter.
            pBar.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(),
                    getString(R.string.failed_to_get_following_list),
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Receivers are registered in onCreateView, so they stay over a pause and go with the view,
        // along with those of the adapter.
        bm.unregisterReceiver(mFollowingListCompleted);
        bm.unregisterReceiver(mFollowingListFailed);
        if (followingAdapter != null) {
            followingAdapter.unregisterReceivers();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
