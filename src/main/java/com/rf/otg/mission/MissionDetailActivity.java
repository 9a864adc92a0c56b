/*
 * Opens a mission's detail screen. It reads missionId and the "endedTask" value from the intent
 * extras and takes the username from the service's logged-in user. It passes all three to the
 * MissionDetailMainFragment declared in the layout through GetMissionDetail.
 */
package com.rf.otg.mission;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

public class MissionDetailActivity extends FragmentActivity{
	
	RFApplication mApp;
	
	String missionId = null;
	String username = null;
	String isCompleted = "false";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mission_detail_activity_main);
        
        mApp = (RFApplication)this.getApplication();
        
        Bundle b = getIntent().getExtras();
        // With no extras, the fragment gets null for missionId and username and "false" for
        // isCompleted. With extras but no "endedTask" key, isCompleted becomes null.
        if(b != null){
        	missionId = b.getString("missionId");
        	username = mApp.getService().userLogin.username;
        	isCompleted = b.getString("endedTask");
        }
        
        MissionDetailMainFragment tabFragment = (MissionDetailMainFragment)getSupportFragmentManager()
                .findFragmentById(R.id.fragment_mission_main);
        
        tabFragment.GetMissionDetail(username, missionId, isCompleted);
    }
    
}
