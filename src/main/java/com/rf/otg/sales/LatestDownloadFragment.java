/*
 * Shows the logged-in user's latest downloads by asking the app service for the list and waiting
 * for a local broadcast with the outcome. `onCreate` reads the username and configures the service
 * client. `onCreateView` shows the progress bar, issues the request, then registers one receiver
 * for the completed action and one for the failed action. On completion the parcelled
 * `RFDownloadList` is shown through a new `LatestDownloadAdapter`, or a "no downloads" message if
 * it is empty. On failure the progress bar is hidden and a toast is shown.
 */
package com.rf.otg.sales;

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

import com.rf.api.library.v1.models.RFDownloadList;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.util.List;
import java.util.concurrent.Future;

public class LatestDownloadFragment extends Fragment {
	ListView downloadListView;
	RFDownloadList photoList;
	List<RFPhoto> photoListItem;
	TextView noDownloadText;

	LatestDownloadAdapter latestDownloadAdapter;
	String user = null;
	private RFApplication mApp;
	ProgressBar pBar;
	private Future<?> mDownloadRequest;

	private LocalBroadcastManager bm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (RFApplication) getActivity().getApplication();
		mApp.getService().getClient().cancel(getActivity(), true, mDownloadRequest);
		mApp.getService().getClient().setTimeout(30000);
		// The username is captured once here and reused by every later `GetLatestDownloadList`
		// call.
		user = mApp.getService().userLogin.username;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.latest_downloadlist_fragment, container, false);
	    getActivity().getActionBar().setTitle("Latest 30 Downloads");	    
	    noDownloadText = (TextView) view.findViewById(R.id.nodownloadtext);
	    pBar = (ProgressBar) view.findViewById(R.id.progressBar_latestdownload_list);
	    downloadListView = (ListView) view.findViewById(R.id.latest_download_listView);

	    // Until a broadcast arrives, the progress bar is shown and the empty-list text hidden;
	    // both receivers hide the progress bar again.
	    pBar.setVisibility(View.VISIBLE);
	    noDownloadText.setVisibility(View.INVISIBLE);
	    GetLatestDownloadList();
	    bm = LocalBroadcastManager.getInstance(getActivity());
		// Action strings must match exactly what the service broadcasts. Registration is undone in
		// onDestroyView, so a reply that comes while the screen is away still arrives.
		bm.registerReceiver(mDownloadListCompleted, new IntentFilter("GetUserDownloadListCompleted"));			
		bm.registerReceiver(mDownloadListFailed, new IntentFilter("GetUserDownloadListFailed"));	
	    return view;
	}

	/**
	 * Only triggers the service call; the result is delivered later through the broadcasts
	 * registered in `onCreateView`.
	 */
	public void GetLatestDownloadList(){			
		mApp.getService().getDownloadList(user);
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registrations in `onCreateView`, so each creation and destruction of the
		// view registers and unregisters both receivers exactly once.
		bm.unregisterReceiver(mDownloadListCompleted);
		bm.unregisterReceiver(mDownloadListFailed);
	}

	
	private BroadcastReceiver mDownloadListCompleted= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			pBar.setVisibility(View.INVISIBLE);
			// Expects the service to put the list under the "result" key; a fresh adapter is built
			// for each completed broadcast.
			photoList = (RFDownloadList) intent.getExtras().getParcelable("result");
			photoListItem = photoList.downloads;
			 
			// An empty download list shows the message instead of setting an adapter, so any
			// earlier adapter stays on the list view.
			if(photoListItem.size() == 0)
			{
				noDownloadText.setVisibility(View.VISIBLE);
				noDownloadText.setText("No downloaded image");
			}
			else
			{
				noDownloadText.setVisibility(View.INVISIBLE);
	            latestDownloadAdapter = new  LatestDownloadAdapter(getActivity(),photoListItem); 
	            downloadListView.setAdapter(latestDownloadAdapter);
			}
		}
	};
	
	private BroadcastReceiver mDownloadListFailed= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			pBar.setVisibility(View.INVISIBLE);
			// Only the toast is shown on failure; the list view and empty text are left as they
			// were.
			Toast.makeText(getActivity(), "failed to load photo list", Toast.LENGTH_SHORT).show();
			
		}
	};
}
