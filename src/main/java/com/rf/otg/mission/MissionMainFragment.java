/*
 * Hosts three tab buttons for latest, joined and completed missions. Each click paints its own
 * button green-blue and the other two black, then replaces the fragment in
 * fragment_mission_content with a new instance of the matching list fragment. On creation only the
 * latest button is highlighted.
 */
package com.rf.otg.mission;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.rf.otg.R;

public class MissionMainFragment extends Fragment{

	Button btn_latest;
	Button btn_completed;
	Button btn_joined;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mission_main_fragment, container, false);
		btn_latest = (Button)view.findViewById(R.id.button_mission_latest);
		btn_joined = (Button)view.findViewById(R.id.button_mission_joined);
		btn_completed = (Button)view.findViewById(R.id.button_mission_completed);

		// Only the latest button is marked selected, and clicks never change that flag; the
		// background colours alone show which tab is current.
		btn_latest.setSelected(true);
		btn_latest.setBackgroundColor(getResources().getColor(R.color.green_blue));

		btn_latest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				latestButtonPressed();
			}
		});
		
		btn_joined.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				joinedButtonPressed();

			}
		});

		btn_completed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				missionCompletedPressed();

			}
		});
		return view;
	}


	public void missionCompletedPressed(){

		btn_latest.setBackgroundColor(getResources().getColor(R.color.black));
		btn_completed.setBackgroundColor(getResources().getColor(R.color.green_blue));
		btn_joined.setBackgroundColor(getResources().getColor(R.color.black));

		gotoCompletedView();
	}
	
	public void gotoCompletedView(){

		// Uses the manager hosting this fragment; when it is null the press only recolours the
		// buttons and the content stays as it was.
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();	
			// replace removes whichever list fragment was shown, so only one of the three lives in
			// the container at a time.
			ft.replace(R.id.fragment_mission_content, new MissionCompletedFragment());
			ft.commit();
		}
	}

	public void joinedButtonPressed(){

		btn_latest.setBackgroundColor(getResources().getColor(R.color.black));
		btn_completed.setBackgroundColor(getResources().getColor(R.color.black));
		btn_joined.setBackgroundColor(getResources().getColor(R.color.green_blue));

		gotoJoinedView();
	}
	
	public void gotoJoinedView(){
		
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();	
			ft.replace(R.id.fragment_mission_content, new MissionJoinedFragment());
			ft.commit();
		}

	}


	public void latestButtonPressed(){

		btn_latest.setBackgroundColor(getResources().getColor(R.color.green_blue));
		btn_completed.setBackgroundColor(getResources().getColor(R.color.black));
		btn_joined.setBackgroundColor(getResources().getColor(R.color.black));

		gotoLatestView();

	}

	public void gotoLatestView(){

		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			FragmentTransaction ft = fm.beginTransaction();	
			// A fresh MissionLatestFragment is built on each press, so its onCreateView sends a
			// new list request every time the latest tab is chosen.
			ft.replace(R.id.fragment_mission_content, new MissionLatestFragment());
			ft.commit();
		}
	}

}
