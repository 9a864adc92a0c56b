/*
 * Shows a photo upload dialog and passes the chosen item index to the dispatchCaptureImageAction
 * method of the screen that asked. promptUploadImage builds the dialog. A tap on item 0 or 1 goes
 * to the fragment when one is given, and to the activity otherwise. The two determine methods pick
 * the target by its exact runtime class.
 */
package com.rf.otg.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.rf.otg.R;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.mission.MissionActivity;
import com.rf.otg.mission.MissionDetailMainFragment;
import com.rf.otg.profile.ProfileFragment;

public class CameraAction {


	


	/**
	 * Pass null for frag to send the choice to act. act is needed in both cases to build the
	 * dialog.
	 */
	public void promptUploadImage(final Activity act, final Fragment frag){

		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(act);
		_adBuilder.setTitle(R.string.upload_photo);

		_adBuilder.setItems(R.array.takePhotoSelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Items 0 and 1 are both forwarded with the index unchanged, so the receiver tells
				// the two choices apart by that number. Any other index just closes the dialog.
				switch(which){
				case 0:
				case 1:
                    if(frag == null){
                        //execute action on Activity
                        determineActivityAndProceedToAction(act, which);
                    }else{
                        //Execute action on Fragment
                        determineFragmentAndProceedToAction(frag, which);
                    }
					break;				
				default:					
					dialog.dismiss();
				}
			}

		});

		_adBuilder.show();

	}
	
	public void determineActivityAndProceedToAction(Activity _act, int actionType){
		// Class names are compared as strings, so only these exact classes match. A subclass or
		// any other activity falls through, and the tap has no effect.
		if(_act.getClass().toString().equals(HomeActivity.class.toString())){
			HomeActivity homeAct = (HomeActivity) _act;
			homeAct.dispatchCaptureImageAction(actionType);
		}else if(_act.getClass().toString().equals(MissionActivity.class.toString())){
			MissionActivity missionAct = (MissionActivity) _act;
			missionAct.dispatchCaptureImageAction(actionType);
		}
		
	}
	
	
	/**
	 * Works like the activity version: only an exact MissionDetailMainFragment or ProfileFragment
	 * receives the index, and any other fragment gets nothing.
	 */
	public void determineFragmentAndProceedToAction(Fragment _frag, int actionType){
		
		if(_frag.getClass().toString().equals(MissionDetailMainFragment.class.toString())){
			MissionDetailMainFragment missionDetailFrag = (MissionDetailMainFragment) _frag;
			missionDetailFrag.dispatchCaptureImageAction(actionType);
		}else if(_frag.getClass().toString().equals(ProfileFragment.class.toString())){
			ProfileFragment profileFrag = (ProfileFragment) _frag;
			profileFrag.dispatchCaptureImageAction(actionType);
		}

	}

}
