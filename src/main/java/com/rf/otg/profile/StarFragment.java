/*
 * Shows the user's list of missions and stars. onCreateView inflates the views and calls
 * loadStarList, which registers a completed receiver and a failed receiver and then asks the
 * service for mission activity. The completed receiver fills a StarListAdapter, hides the progress
 * bar and shows the empty-list text when no missions come back. The failed receiver shows a toast
 * instead. Each receiver unregisters both after one reply, and both are unregistered again when
 * the view or fragment is destroyed.
 */
package com.rf.otg.profile;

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
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFMissionList;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.util.concurrent.Future;

public class StarFragment extends Fragment {
	private ListView listView;
	private TextView noListText;
	private ProgressBar progressBar;
	private RFApplication mApp;
	/**
	 * Kept so a repeated load can hand the earlier request to the client's cancel.
	 */
	private Future<?> mGetMissionActivityRequest;
	private LocalBroadcastManager bm;
	
	private BroadcastReceiver mGetMissionActivityCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The result extra holds the parcelled mission list.
			RFMissionList missionList = (RFMissionList)intent.getExtras().getParcelable("result");
			StarListAdapter adapter = new StarListAdapter(getActivity(), missionList.listOfMissions);
			listView.setAdapter(adapter);
			progressBar.setVisibility(View.INVISIBLE);
			// An empty result leaves the list blank and shows the no-list text.
			if(missionList.listOfMissions.size() == 0)
			{
				noListText.setVisibility(View.VISIBLE);
			}
			// One reply ends the load, so both receivers are removed; a new loadStarList registers
			// them again.
			bm.unregisterReceiver(mGetMissionActivityCompleted);
			bm.unregisterReceiver(mGetMissionActivityFailed);
		}	
	};
	private BroadcastReceiver mGetMissionActivityFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(getActivity(), getString(R.string.failed_to_get_mission_activity), Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.INVISIBLE);
			bm.unregisterReceiver(mGetMissionActivityCompleted);
			bm.unregisterReceiver(mGetMissionActivityFailed);
		}	
	};	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.star_fragment, container, false);
        getActivity().getActionBar().setTitle(R.string.stars);
        
        listView = (ListView)view.findViewById(R.id.star_fragment_listView);

        noListText = (TextView)view.findViewById(R.id.star_fragment_no_list_text);
        // Hidden until a completed reply proves the list is empty.
        noListText.setVisibility(View.INVISIBLE);
        
        progressBar = (ProgressBar)view.findViewById(R.id.star_fragment_progressBar);
        

        
        loadStarList();
        
        return view;
    }
    
    public void loadStarList()
    {
    	// The broadcast manager is obtained here, so loadStarList must have run before
    	// onDestroyView or onDestroy use bm.
    	bm = LocalBroadcastManager.getInstance(getActivity());
        bm.registerReceiver(mGetMissionActivityCompleted, new IntentFilter("GetMissionActivityCompleted"));
        bm.registerReceiver(mGetMissionActivityFailed, new IntentFilter("GetMissionActivityFailed"));
                
    	mApp = (RFApplication) getActivity().getApplication();
		mApp.getService().getClient().cancel(getActivity(), true, mGetMissionActivityRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
    	// The reply comes back as GetMissionActivityCompleted or GetMissionActivityFailed,
    	// matching the filters above.
    	mGetMissionActivityRequest = mApp.getService().getMissionActivity();
    	
    	
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		bm.unregisterReceiver(mGetMissionActivityCompleted);
		bm.unregisterReceiver(mGetMissionActivityFailed);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Registered in onCreateView through loadStarList, so a reply that comes while paused
		// still fills the list; a recreated view registers them again.
		bm.unregisterReceiver(mGetMissionActivityCompleted);
		bm.unregisterReceiver(mGetMissionActivityFailed);
	}

}
