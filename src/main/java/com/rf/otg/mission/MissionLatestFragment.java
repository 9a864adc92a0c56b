/*
 * Shows the current user's missions sorted as "latest" and runs an ID-photo upload, both through
 * local broadcasts. onCreateView starts the list request and onActivityCreated registers the
 * receivers. A list reply whose type matches fills the ListView through MissionListAdapter, or
 * shows the empty label. A "submissionInfo" broadcast stores the photo path, country and names,
 * swaps itself for the two upload-result receivers and calls submitId, which scales, rotates and
 * encodes the image before sending it. The upload receivers then show a confirmation dialog or a
 * toast, and a failure registers the submissionInfo receiver again.
 */
package com.rf.otg.mission;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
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
import com.rf.api.library.v1.models.RFResponse;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;

public class MissionLatestFragment extends Fragment{

	ListView missionListView;
	TextView labelText;
	private RFApplication mApp;
	List<RFMission> missionLists;
	RFMission missionObj;
	private Future<?> mMissionListRequest;
	/**
	 * Sent as the list type with each request and compared, ignoring case, with the "type" extra
	 * of each completion broadcast; replies of any other type are ignored.
	 */
	public String sort = "latest";
	private LocalBroadcastManager bm;
	MissionListAdapter mAdapter;
	ProgressBar progressBar;
	public String username;
	/**
	 * Passed to each adapter this fragment builds; nothing in this class sets it to true, so task
	 * rows here stay clickable and are not greyed.
	 */
	boolean endedTask = false;
	final Context context = getActivity();
	/**
	 * Filled from the latest "submissionInfo" broadcast and read by submitId when the upload
	 * starts.
	 */
	protected String imgFilePath;
	protected String countryCode;
	protected String firstname;
	protected String lastname;
	private Future<?> mSubmitIdRequest;

	/**
	 * Registers the two upload-result receivers before submitId starts the request, then
	 * unregisters itself so later "submissionInfo" broadcasts are ignored until a failure
	 * registers it again.
	 */
	private BroadcastReceiver mGetSubmissionInfo = 
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			// The intent must carry extras; a missing kImgFilePath leaves imgFilePath null, and
			// submitId then passes null to new File, which throws NullPointerException.
			imgFilePath = intent.getExtras().getString("kImgFilePath");
			countryCode = intent.getExtras().getString("kCountryCode");
			firstname = intent.getExtras().getString("firstname");
			lastname = intent.getExtras().getString("lastname");

			bm.registerReceiver(mSubmitIdSuccess, new IntentFilter("UploadIdCompleted"));
			bm.registerReceiver(mSubmitIdFailed, new IntentFilter("UploadIdFailed"));
			bm.unregisterReceiver(mGetSubmissionInfo);

			submitId(); //start uploading

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.mission_list_fragment, container, false);
		
		setHasOptionsMenu(true);
		progressBar = (ProgressBar)v.findViewById(R.id.progressBar_missiondetail);
		mApp = (RFApplication)getActivity().getApplication();
		// Cancels any list request this fragment still holds before starting a new one; the
		// timeout of 30 * 1000 is 30,000 ms and is set on the client returned by the service.
		mApp.getService().getClient().cancel(getActivity(), true, mMissionListRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		// The user comes from the service's login object; the list result arrives later as a
		// broadcast handled by mMissionListCompleted or mMissionListFailed.
		username = mApp.getService().userLogin.username;
		GetMissionList(username, sort);
		missionListView = (ListView)v.findViewById(R.id.mission_listView);
		labelText = (TextView)v.findViewById(R.id.mission_list_noDisplayLabel);
		missionListView.invalidate();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(R.string.latest_activities);
		// Shows the progress bar again; the receivers hide it by setting alpha to 0, not by
		// changing its visibility.
		progressBar.setAlpha(1.0f);

		// bm is first assigned here, so every receiver and onDestroy rely on onActivityCreated
		// having run before they call it.
		bm = LocalBroadcastManager.getInstance(getActivity());
		bm.registerReceiver(mMissionListCompleted, new IntentFilter(
				"GetMissionListCompleted"));
		bm.registerReceiver(mMissionListFailed, new IntentFilter("GetMissionListFailed"));
		bm.registerReceiver(mGetSubmissionInfo, new IntentFilter("submissionInfo"));
	}

	/**
	 * Accepts one reply for this fragment's sort and then stops listening, so a later list reply
	 * is handled only after onActivityCreated registers the receivers again.
	 */
	private BroadcastReceiver mMissionListCompleted = 
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			RFMissionList rfMissionList = intent.getExtras().getParcelable("result");
			String type = intent.getExtras().getString("type");
			// Example: with sort "latest", a broadcast of type "LATEST" is accepted, but one of
			// type "joined" is dropped and both list receivers stay registered for the matching
			// reply.
			if (type.equalsIgnoreCase(sort)) {
				missionLists = rfMissionList.listOfMissions;
				// An empty list leaves the ListView without a new adapter, hides the progress bar
				// and shows the no-display label instead.
				if (missionLists.size()!=0) {
					mAdapter = new MissionListAdapter(getActivity(), missionLists, endedTask);
					missionListView.setAdapter(mAdapter);
					progressBar.setAlpha(0.0f);
					labelText.setVisibility(View.INVISIBLE);
				}else{
					progressBar.setAlpha(0.0f);
					labelText.setVisibility(View.VISIBLE);
				}

				bm.unregisterReceiver(mMissionListCompleted);
				bm.unregisterReceiver(mMissionListFailed);
			}
		}
	};

	/**
	 * Any failure broadcast ends the wait whatever its type, since unlike the completed receiver
	 * this one reads no extras.
	 */
	private BroadcastReceiver mMissionListFailed = 
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			progressBar.setAlpha(0.0f);
			Toast.makeText(context, R.string.get_mission_list_failed, 
					Toast.LENGTH_SHORT).show();

			bm.unregisterReceiver(mMissionListCompleted);
			bm.unregisterReceiver(mMissionListFailed);
		}
	};

	
	/**
	 * Reads imgFilePath, countryCode, firstname and lastname, so it must run only after
	 * mGetSubmissionInfo has filled them.
	 */
	private void submitId(){

		File file = new File(imgFilePath);
		Uri selectedImageUri = Uri.fromFile(file);

		// Decodes the file with 1024 by 1024 as the requested size, applies the rotation matrix
		// read from the file's Uri, and turns the adjusted bitmap into bytes for the upload.
		Bitmap scaledBitmap = Helper.decodeSampledBitmapFromResource(imgFilePath, 1024, 1024);
		Matrix rotateMatrix = Helper.rotateImageUsingMatrix(getActivity().getApplicationContext(), selectedImageUri);
		Bitmap alteredBitmap = Helper.getAdjustedBitmap(scaledBitmap, rotateMatrix);

		byte[] imgByte = Helper.getByteArrayForBitmap(alteredBitmap);

		// Cancels the previous ID upload first so at most one is tracked; the new Future replaces
		// it in mSubmitIdRequest.
		mApp.getService().getClient().cancel(getActivity(), true, mSubmitIdRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mSubmitIdRequest = mApp.getService().submitIdWithFirstLastName(imgByte, mApp.getService().userLogin.username, countryCode, firstname, lastname);
	}
	private BroadcastReceiver mSubmitIdSuccess = 
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			RFResponse res = intent.getExtras().getParcelable("result");
			// A null result unregisters nothing, so both upload receivers stay registered and wait
			// for another broadcast.
			if(res != null){
				// Only a stat of "ok", in any case, shows the dialog; any other stat still reaches
				// the unregistering below without telling the user.
				if ((res.stat != null) && (res.stat.equalsIgnoreCase("ok"))) {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

					alertDialogBuilder.setTitle(R.string.id_submitted)
					.setMessage(R.string.thank_you_for_submitting_your_id_you_may_now_upload_as_many_photos_as_you_like_or_take_part_in_any_of_our_contests_while_your_id_is_pending_approval)
					.setCancelable(false)
					.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				bm.unregisterReceiver(mSubmitIdSuccess);
				bm.unregisterReceiver(mSubmitIdFailed);
				// mGetSubmissionInfo already unregistered itself before the upload began, so after
				// any non-null result this fragment handles no further submissionInfo broadcasts.
				bm.unregisterReceiver(mGetSubmissionInfo);	
			}
		}
	};

	private BroadcastReceiver mSubmitIdFailed = 
			new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {		
			Toast.makeText(context, R.string.submit_id_failed, 
					Toast.LENGTH_SHORT).show();
			// mGetSubmissionInfo unregistered itself before the upload began, so it is registered
			// again for the user to submit once more.
			bm.unregisterReceiver(mSubmitIdSuccess);
			bm.unregisterReceiver(mSubmitIdFailed);
			bm.registerReceiver(mGetSubmissionInfo, new IntentFilter("submissionInfo"));
		}
	};

	/**
	 * Stores the request's Future so the next onCreateView can cancel it; the sort parameter hides
	 * the field of the same name.
	 */
	public void GetMissionList(String user, String sort){

		mMissionListRequest = mApp.getService().getMissionList(user,sort);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		// Returning false leaves the home item unhandled by this fragment.
		case android.R.id.home:
			return false;		
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy(){

		super.onDestroy();
		// Removes all five receivers, including any the handlers already removed, because which
		// ones are still registered depends on how far the list request and the upload got.
		bm.unregisterReceiver(mMissionListCompleted);
		bm.unregisterReceiver(mMissionListFailed);
		bm.unregisterReceiver(mGetSubmissionInfo);
		bm.unregisterReceiver(mSubmitIdSuccess);
		bm.unregisterReceiver(mSubmitIdFailed);
	}

	@Override
	public void onPause(){
		super.onPause();
		// Every receiver stays registered until onDestroy: the ID form, the list and the upload
		// answer while this screen is paused.
	}
}
