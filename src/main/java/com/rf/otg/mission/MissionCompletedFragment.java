/*
 * Lists the user's ended missions. onCreateView inflates the list layout, cancels any earlier
 * request kept in mMissionListRequest, sets the client timeout and asks the service for the
 * "ended" list. onActivityCreated then registers local receivers for "GetMissionListCompleted" and
 * "GetMissionListFailed". A completion whose "type" matches sort fills the list through
 * MissionListAdapter or shows the empty label. A matching completion or any failure hides the
 * progress bar and unregisters both receivers, and onDestroy unregisters them again.
 */
package com.rf.otg.mission;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFMission;
import com.rf.api.library.v1.models.RFMissionList;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.util.List;
import java.util.concurrent.Future;

public class MissionCompletedFragment extends Fragment{

	public String username;
	public String sort = "ended";
	
	/**
	 * Passed to MissionListAdapter; it is true here and false in MissionJoinedFragment.
	 */
	boolean endedTask = true;
	
	RFMission missionObj;
	List<RFMission> missionLists;
	
	MissionListAdapter mAdapter;
	ListView missionListView;
	
	TextView labelText;
	ProgressBar progressBar;
	
	private Future<?> mMissionListRequest;
	private RFApplication mApp;
	
	private LocalBroadcastManager bm;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.mission_list_fragment, container, false);
		
		setHasOptionsMenu(true);
		
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar_missiondetail);
		
		missionListView = (ListView) v.findViewById(R.id.mission_listView);
		labelText = (TextView) v.findViewById(R.id.mission_list_noDisplayLabel);
		
		missionListView.invalidate();
		
		mApp = (RFApplication) getActivity().getApplication();
		
		// On a first view mMissionListRequest is still null; on a recreated view it holds the
		// earlier request, which is cancelled before GetMissionList replaces it.
		mApp.getService().getClient().cancel(getActivity(), true, mMissionListRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		
	    // This needs a logged-in user, because userLogin is dereferenced here.
	    username = mApp.getService().userLogin.username;
		
		// The receivers are registered only later, in onActivityCreated, so the result must be
		// broadcast after that point to reach this screen.
		GetMissionList(username, sort);
		
			
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    ActionBar actionBar = getActivity().getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(false);
	    actionBar.setTitle(R.string.completed_activities);
	    
	    // The progress bar is shown and hidden through alpha rather than visibility; both
	    // receivers set it back to 0.
	    progressBar.setAlpha(1.0f);
		
		// bm is assigned only here, so onDestroy depends on onActivityCreated having run.
		bm = LocalBroadcastManager.getInstance(getActivity());
		bm.registerReceiver(mMissionListCompleted, new IntentFilter("GetMissionListCompleted"));
		bm.registerReceiver(mMissionListFailed, new IntentFilter("GetMissionListFailed"));
	}

	public void GetMissionList(String user, String sort){
		// The Future is kept so the next onCreateView can cancel this request.
		mMissionListRequest = mApp.getService().getMissionList(user, sort);
	}
	
	private BroadcastReceiver mMissionListCompleted = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			RFMissionList rfMissionList = intent.getExtras().getParcelable("result");
			String getType = intent.getExtras().getString("type");
			
			// Both list fragments listen on the same action names. The type extra tells ended
			// results from joined ones, so a broadcast for another sort is ignored and the
			// receivers stay registered.
			if(getType.equalsIgnoreCase(sort)){
				missionLists = rfMissionList.listOfMissions;
				
				// An empty list leaves the list view's adapter unchanged and only shows the
				// no-display label.
				if(missionLists.size() != 0){
					mAdapter = new MissionListAdapter(getActivity(), missionLists, endedTask);
					missionListView.setAdapter(mAdapter);
					labelText.setVisibility(TextView.INVISIBLE);
				} else {
					labelText.setVisibility(TextView.VISIBLE);
				}
				progressBar.setAlpha(0f);
				
				// After this, a later GetMissionList call updates nothing until onActivityCreated
				// registers the receivers again.
				bm.unregisterReceiver(mMissionListCompleted);
				bm.unregisterReceiver(mMissionListFailed);
			}
		}
	};
	
	private BroadcastReceiver mMissionListFailed = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// There is no type check here, so a failure broadcast for any sort ends this screen's
			// wait.
			progressBar.setAlpha(0f);
			Toast.makeText(context, String.format(getString(R.string.get_mission_list_failed)), Toast.LENGTH_SHORT).show();
			
			bm.unregisterReceiver(mMissionListCompleted);
			bm.unregisterReceiver(mMissionListFailed);
		}

	};
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home returns false, so the event counts as not handled by this fragment.
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A receiver a result has already unregistered is ignored by LocalBroadcastManager.
    	bm.unregisterReceiver(mMissionListCompleted);
		bm.unregisterReceiver(mMissionListFailed);
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// The receivers stay registered until onDestroy, so a list answered while this screen is
		// paused still shows.
	}
    
}
