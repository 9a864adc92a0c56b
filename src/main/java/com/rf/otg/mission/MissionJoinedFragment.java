/*
 * Lists the missions the user has joined. onCreateView inflates the shared list layout and
 * requests the "joined" list through GetMissionList. It then binds the views and registers
 * receivers for the "GetMissionListCompleted" and "GetMissionListFailed" local broadcasts. A
 * completion whose "type" matches sort fills the list through MissionListAdapter or shows the
 * empty label. The receivers stay registered after a result, and they are removed in onDestroyView
 * and again in onDestroy.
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

public class MissionJoinedFragment extends Fragment {
	
	/**
	 * Compared case-insensitively with the type extra of each completion broadcast.
	 */
	public final String sort = "joined";
	/**
	 * Passed to MissionListAdapter; it is false here and true in MissionCompletedFragment.
	 */
	boolean endedTask = false;
	public String username = null;
	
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.mission_list_fragment, container, false);
		
		mApp = (RFApplication)getActivity().getApplication();
		
		// GetMissionList repeats this cancel and timeout, so the earlier request is cancelled
		// twice on this path.
		mApp.getService().getClient().cancel(getActivity(), true, mMissionListRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		
		username = mApp.getService().userLogin.username;
		
		// The request starts before the receivers below are registered, so the result must be
		// broadcast after that registration to be shown.
		GetMissionList(username, sort);
		
		missionListView = (ListView) v.findViewById(R.id.mission_listView);
		labelText = (TextView) v.findViewById(R.id.mission_list_noDisplayLabel);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar_missiondetail);
		
		missionListView.invalidate();
		
		// Receivers are registered only in onCreateView and stay until onDestroyView, so a list
		// answered while this screen is paused still shows.
		bm = LocalBroadcastManager.getInstance(getActivity());
		bm.registerReceiver(mMissionListCompleted, new IntentFilter("GetMissionListCompleted"));
		bm.registerReceiver(mMissionListFailed, new IntentFilter("GetMissionListFailed"));
		
		setHasOptionsMenu(true);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    ActionBar actionBar = getActivity().getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(false);
	    actionBar.setTitle(R.string.activities_joined);
	    
	    // Alpha 1 shows the bar; both receivers set it to 0 to hide it.
	    progressBar.setAlpha(1.0f);
	}
	
	private BroadcastReceiver mMissionListCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			RFMissionList rfMissionList = intent.getExtras().getParcelable("result");
			String getType = intent.getExtras().getString("type");
			
			// Results for other sorts share this action name and are ignored by this check.
			if(getType.equalsIgnoreCase(sort)){
				// The receivers stay registered, so each later "joined" result builds a new
				// adapter over the new list.
				missionLists = rfMissionList.listOfMissions;
				
				if(missionLists.size() != 0){
					mAdapter = new MissionListAdapter(getActivity(), missionLists, endedTask);
					missionListView.setAdapter(mAdapter);
					
					progressBar.setAlpha(0f);
					labelText.setVisibility(TextView.INVISIBLE);
				} else {
					progressBar.setAlpha(0f);
					labelText.setVisibility(TextView.VISIBLE);
				}
			}
			
		}
	};
	
	private BroadcastReceiver mMissionListFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A failure hides the progress bar and shows a toast.
			progressBar.setAlpha(0f);
			// There is no type check, so a failure raised for the ended list also shows this toast
			// while this view exists.
			Toast.makeText(context, String.format(getString(R.string.get_mission_list_failed)), Toast.LENGTH_SHORT).show();
		}
	};
	
	public void GetMissionList(String user, String sort){
		// mApp is re-read so this method also works when called from outside onCreateView; it
		// needs the fragment to be attached, because getActivity is dereferenced.
		mApp = (RFApplication)getActivity().getApplication();
		
		mApp.getService().getClient().cancel(getActivity(), true, mMissionListRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		
		// The Future is kept so the next call can cancel this request before starting another.
		mMissionListRequest = mApp.getService().getMissionList(user, sort);
	}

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
    	// Unregistering happens in both onDestroyView and onDestroy. LocalBroadcastManager ignores a
    	// receiver that is not registered.
    	bm.unregisterReceiver(mMissionListCompleted);
		bm.unregisterReceiver(mMissionListFailed);
    }
    
	@Override
	public void onDestroyView() {
		// This pairs with the registration in onCreateView, so a recreated view registers again
		// without doubling the receivers.
		super.onDestroyView();
		bm.unregisterReceiver(mMissionListCompleted);
		bm.unregisterReceiver(mMissionListFailed);
	}


}
