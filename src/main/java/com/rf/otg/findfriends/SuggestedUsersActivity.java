/*
 * Shows a short list of suggested users and lets the user load another set. Each load is started
 * from onCreate or the reload button. It clears the current rows, registers two local broadcast
 * receivers and asks the app service for five suggested users. The completed receiver shows the
 * users through a FollowListAdapter, and the failed receiver reports the error. Both receivers
 * unregister themselves after either reply, so every load registers them again, and isLoading
 * keeps a second load from starting while one is pending.
 */
package com.rf.otg.findfriends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFUserList;
import com.rf.api.library.v1.models.RFUserListItem;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.profile.FollowListAdapter;

import java.util.List;
import java.util.concurrent.Future;

public class SuggestedUsersActivity extends Activity{
	
	/**
	 * Number of suggested users asked for on each load.
	 */
	private static int TOTAL_SUGGESTED_USERS = 5;
	
	private ListView listView;
	private Button reloadButton;
	
	private ProgressBar progressBar;
	
	private LocalBroadcastManager bm;
	/**
	 * Pending request, cancelled before the next one is sent.
	 */
	private Future<?> mGetSuggestedUsersRequest;
	private RFApplication mApp;
	
	/**
	 * True from the start of a load until either receiver runs; loadSuggestedUser ignores calls
	 * while it is set.
	 */
	private boolean isLoading = false;
	
	private BroadcastReceiver mGetSuggestedUsersCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isLoading = false;
			progressBar.setVisibility(View.INVISIBLE);
			
			RFUserList userList = (RFUserList) intent.getExtras().getParcelable("result");
			List<RFUserListItem> usersListItem = userList.users;
			
			// An empty list leaves the cleared adapter in place and the reload button hidden.
			if (userList.users.size() != 0){
		 		// The adapter it replaces lets its follow receivers go.
		 		if (listView.getAdapter() instanceof FollowListAdapter)
		 			((FollowListAdapter) listView.getAdapter()).unregisterReceivers();
		 		FollowListAdapter followingAdapter = new FollowListAdapter(SuggestedUsersActivity.this, usersListItem, mApp.getService().userLogin.username, "", "");
	        	listView.setAdapter(followingAdapter);
	        	reloadButton.setVisibility(View.VISIBLE);
	        	Log.d("yy", "Suggested Friend Count: " + String.valueOf(usersListItem.size()));
			}			

			// Both receivers are dropped after a reply so that the next load can register them
			// again without doubling up.
			bm.unregisterReceiver(mGetSuggestedUsersCompleted);
			bm.unregisterReceiver(mGetSuggestedUserFailed);
			
		}
	};
	
	private BroadcastReceiver mGetSuggestedUserFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			isLoading = false;
			progressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(SuggestedUsersActivity.this, getString(R.string.failed_to_get_suggested_user), Toast.LENGTH_SHORT).show();
			
			// The button comes back so the user can retry.
			reloadButton.setVisibility(View.VISIBLE);
			
			bm.unregisterReceiver(mGetSuggestedUsersCompleted);
			bm.unregisterReceiver(mGetSuggestedUserFailed);
		}
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.suggested_users_activity);

        getActionBar().setTitle(R.string.photographers);
        
        progressBar = (ProgressBar)findViewById(R.id.suggested_users_progressBar);
        // Hidden here and shown once loadSuggestedUser starts a load.
        progressBar.setVisibility(View.INVISIBLE);
        
        reloadButton = (Button)findViewById(R.id.suggested_uesrs_anotherButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadSuggestedUser();				
			}
		});
       
        listView = (ListView) findViewById(R.id.suggested_users_listView);
        
        mApp = (RFApplication) getApplication();
        
        // The first load runs here; because isLoading starts false, it always assigns bm, which
        // onDestroy depends on.
        loadSuggestedUser();        
    }
    
    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu (menu, v, menuInfo);
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
    	super.onCreateOptionsMenu (menu);
        getMenuInflater().inflate(R.menu.menu_suggested_users_activity, menu);        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId())
        {
            case R.id.suggested_users_closeButton:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    
    private void loadSuggestedUser(){
    	if (!isLoading){
        	
    		// The adapter is null before the first result, so only an existing list is cleared.
    		FollowListAdapter adapter = (FollowListAdapter) listView.getAdapter();
    		if (adapter != null)
    			adapter.clearData();    		
    		
    		reloadButton.setVisibility(View.INVISIBLE);
    		
    		isLoading = true;
    		progressBar.setVisibility(View.VISIBLE);
    		
    		// Registration happens on each load because each reply unregisters both receivers.
    		bm = LocalBroadcastManager.getInstance(SuggestedUsersActivity.this);
            bm.registerReceiver(mGetSuggestedUsersCompleted, new IntentFilter("GetSuggestedUsersCompleted"));
            bm.registerReceiver(mGetSuggestedUserFailed, new IntentFilter("GetSuggestedUsersFailed"));
            
            // Any earlier suggested-users request is cancelled before the new Future replaces it.
            mApp.getService().getClient().cancel(SuggestedUsersActivity.this, true, mGetSuggestedUsersRequest);
    		// 30 * 1000 ms gives a 30 second timeout.
    		mApp.getService().getClient().setTimeout(30 * 1000);
    		mGetSuggestedUsersRequest = mApp.getService().getSuggestedUsers(TOTAL_SUGGESTED_USERS);
        } 
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// Covers a screen closed while a load is still pending, when the receivers are still
    	// registered.
    	bm.unregisterReceiver(mGetSuggestedUsersCompleted);
		bm.unregisterReceiver(mGetSuggestedUserFailed);
		// The shown list's adapter lets its follow receivers go with the screen.
		if (listView.getAdapter() instanceof FollowListAdapter)
			((FollowListAdapter) listView.getAdapter()).unregisterReceivers();
    }
}
