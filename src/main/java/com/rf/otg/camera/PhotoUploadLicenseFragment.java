/*
 * Lets the user mark a tagged photo as Editorial or RF and uploads it, sometimes after collecting
 * identification first. The host calls setImageDescription before the view is built. onCreateView
 * then shows a 50x50 thumbnail and wires two buttons that set imgType and call
 * checkUserGenuineStatus. If the stored kGenuine preference is yes or pending, the photo goes
 * straight to ApplyEffectToSave. Otherwise a dialog offers ConfirmIdActivity, whose reply
 * broadcast reaches mGetSubmissionInfo and then submitId. ApplyEffectToSave rotates the image,
 * applies effectId and hands the bytes with an UploadBundle to the service, keeping the returned
 * Future in mPhotoUploadRequest.
 */
package com.rf.otg.camera;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.core.KeywordTag;
import com.rf.api.library.v1.core.UploadBundle;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;
import com.rf.otg.helper.ImageHelper;
import com.rf.otg.imagefilter.ImageFilterManager;
import com.rf.otg.sales.ConfirmIdActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class PhotoUploadLicenseFragment extends Fragment {

	private String description = null;
	String uid = null;
	
	private ArrayList<KeywordTag> keywordsList;

	/**
	 * Never changed, so every upload bundle built here carries 0 for latitude and longitude.
	 */
	final float latitude = 0;
	final float longitude = 0;
	/**
	 * Holds the Future from the last uploadPhoto call; onCreateView passes it to the client's
	 * cancel.
	 */
	private Future<?> mPhotoUploadRequest;
	
	String missionId = null;
	private UploadBundle uploadBundle;
	private RFApplication mApp;
	
	private Future<?> mGetMissionActivityRequest;
	private TextView tagDescription;
	/**
	 * Set by the Yes ("Editorial") and No ("RF") click handlers, and copied into UploadBundle.type
	 * by both upload tasks.
	 */
	private String imgType;
	private Button btnYes,btnNo;
	private ImageView uploadThumb;
	/**
	 * Supplied by setImageDescription, then replaced by a 50x50 copy in onCreateView, and passed
	 * as the last argument of each uploadPhoto call.
	 */
	private Bitmap displayBitmap;
	private String firstname,lastname;
	
	protected LocalBroadcastManager bm;
	private String imgFilePath;
	private String countryCode;
	
	private ProgressDialog dialog;
	
	private String imagePath;
	private Uri imageUri;
	/**
	 * Filter id handed to ImageFilterManager.applyEffect in ApplyEffectToSave.
	 */
	private int effectId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.image_tag_license, container,
				false);
		
		bm = LocalBroadcastManager.getInstance(getActivity());
		// The same action string is passed to ConfirmIdActivity as "broadcastId", so its reply
		// arrives in mGetSubmissionInfo.
		bm.registerReceiver(mGetSubmissionInfo, new IntentFilter(ConfirmIdActivity.submissionOnUpload));

		mApp = ((RFApplication) getActivity().getApplication());
		// Cancels any request futures left from an earlier view of this fragment before new work
		// starts.
		mApp.getService().getClient().cancel(getActivity(), true, mPhotoUploadRequest);
		mApp.getService().getClient().cancel(getActivity(), true, mGetMissionActivityRequest);
		
		// The same 30000 timeout is set again in submitId just before the ID submission.
		mApp.getService().getClient().setTimeout(30000);

		setHasOptionsMenu(true); // toggle the visibility
		getActivity().invalidateOptionsMenu(); // onCreateOptionMenu is
												// called

		
		uid = mApp.getService().userLogin.username;
		
		String savedFirstname = mApp.getService().getPreferencesForKey("kFirstname");
		Log.i("sam status name ", "sam uid name status "+savedFirstname);
		
		tagDescription = (TextView) view.findViewById(R.id.textView_tag_description);
		btnYes = (Button) view.findViewById(R.id.imageButton_yes);
		btnNo = (Button) view.findViewById(R.id.imageButton_no);
		uploadThumb = (ImageView) view.findViewById(R.id.imageView_thumb_upload_photo);
		
		// Reads displayBitmap, so setImageDescription must already have run; the 50x50 result
		// replaces the original reference.
		displayBitmap = Helper.getResizedBitmap(displayBitmap, 50, 50);
		uploadThumb.setImageBitmap(displayBitmap);
		
		btnYes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Modify Button states
				btnYes.setTextColor(getActivity().getResources()
						.getColor(R.color.green_dark));
				btnNo.setTextColor(getActivity().getResources()
						.getColor(R.color.middle_grey));

				imgType = "Editorial";
				
				checkUserGenuineStatus();
			}
		});

		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Modify Button states
				btnYes.setTextColor(getActivity().getResources()
						.getColor(R.color.middle_grey));
				btnNo.setTextColor(getActivity().getResources().getColor(
						R.color.green_dark));

				imgType = "RF";
				
				checkUserGenuineStatus();
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Empties the menu so this screen shows no action-bar items.
		menu.clear();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView so the receiver does not stay registered
		// after the view is gone.
		bm.unregisterReceiver(mGetSubmissionInfo);
	}
	
	private BroadcastReceiver mGetSubmissionInfo = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// These extras come back under the submissionOnUpload action and fill the fields that
			// submitId reads.
			imgFilePath = intent.getExtras().getString("kImgFilePath");
			countryCode = intent.getExtras().getString("kCountryCode");
			firstname = intent.getExtras().getString("firstname");
			lastname = intent.getExtras().getString("lastname");
			
			submitId();
		}
	};

	/**
	 * Compares kGenuine case-insensitively: "yes" or "pending" uploads at once if imagePath
	 * exists, and otherwise shows the no_image_found toast. Any other value shows a non-cancelable
	 * dialog. OK opens ConfirmIdActivity and leaves the upload to the reply broadcast, while No
	 * uploads without identification.
	 */
	private void checkUserGenuineStatus() {
		
		String status = mApp.getService().getPreferencesForKey("kGenuine");
		Log.i("sam status ", "sam status "+status);
		
		if(status.equalsIgnoreCase("yes") || status.equalsIgnoreCase("pending")) {
			
			if(Helper.checkFileExist(imagePath)) {
				new ApplyEffectToSave().execute();
	        } else {
	        	 Toast.makeText(getActivity(), getString(R.string.no_image_found), Toast.LENGTH_SHORT).show();
	         }
		} else {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle(getString(R.string.submit_identification));
			alertDialogBuilder
			.setMessage(getString(R.string.would_you_like_to_submit_your_identification_so_that_we_can_pay_you_commissions))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					// No upload starts on this branch; it begins only when submitId runs after the
					// reply broadcast.
					Intent i = new Intent(getActivity(), ConfirmIdActivity.class);
					i.putExtra("skipButtonTitle", getString(R.string.ok));
					i.putExtra("broadcastId", ConfirmIdActivity.submissionOnUpload);
					startActivity(i);
				}
			})
			.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,int id) {
					
					if(Helper.checkFileExist(imagePath)) {
						new ApplyEffectToSave().execute();
			        } else {
			        	 Toast.makeText(getActivity(), getString(R.string.no_image_found), Toast.LENGTH_SHORT).show();
			         }
					
					dialog.cancel();
				}
			});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
		}
	}
	
	/**
	 * Starts UploadImage, which sends the rotated photo with no filter applied.
	 */
	private void applyEffectFinish(String imagePath, Uri imageUri) {
		
		new UploadImage().execute(imagePath);
	}
	
	/**
	 * Sends the ID image, decoded down to about 1024x1024 and rotated, along with the names. It
	 * then uploads the photo through ApplyEffectToSave, with the chosen effect. Any exception here
	 * shows the no_image_found toast.
	 */
	private void submitId() {
		
		try {
			File f = new File(imgFilePath);
			Uri selectedImageUri = Uri.fromFile(f);

			Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(
					imgFilePath, 1024, 1024);
			Matrix matrix = Helper.rotateImageUsingMatrix(
					getActivity().getApplicationContext(), selectedImageUri);
			Bitmap bitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);

			byte[] imgByte = Helper.getByteArrayForBitmap(bitmap);

			mApp.getService().getClient().setTimeout(30000);
			// The ID image from imgFilePath and the names go in this call; the photo upload that
			// follows reads a different file, imagePath.
			mApp.getService().submitIdWithFirstLastName(imgByte, mApp.getService().userLogin.username, countryCode, firstname, lastname);
			
			if(Helper.checkFileExist(imagePath)) {
				new ApplyEffectToSave().execute();
	        } else {
	        	 Toast.makeText(getActivity(), getString(R.string.no_image_found), Toast.LENGTH_SHORT).show();
	         }
			
		} catch (Exception e) {
			
			Toast.makeText(getActivity(), R.string.no_image_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Must be called before the fragment's view is created, because onCreateView resizes the
	 * bitmap and onActivityCreated displays the description.
	 */
	public void setImageDescription(String imgPath, Uri imgUri, String description, ArrayList<KeywordTag> keywordArr, String missionId,Bitmap bitmap, int effectId) {
		
		this.keywordsList = keywordArr;
		this.description = description;
		this.imagePath = imgPath;
		this.imageUri = imgUri;
		this.missionId = missionId;
		this.displayBitmap = bitmap;
		this.effectId = effectId;
	}

	/**
	 * Shown by ApplyEffectToSave.onPreExecute and closed by either task's onPostExecute.
	 */
	private void showProgressDialog() {

		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.loading));
		dialog.setCancelable(false);
		dialog.setIndeterminate(false);
		dialog.show();
	}

	private void hideProgressDialog() {

		// Any exception from dismiss is ignored, so onPostExecute still goes on to build and send
		// the upload.
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// Both buttons return to grey on each resume, so neither choice looks selected when the
		// user comes back.
		btnNo.setTextColor(getActivity().getResources().getColor(
				R.color.middle_grey));
		btnYes.setTextColor(getActivity().getResources().getColor(
				R.color.middle_grey));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(getString(R.string.license));

		// tagDescription is already set here because onCreateView runs before onActivityCreated.
		tagDescription.setText(description);

	}

	/**
	 * Reads, rotates, filters and encodes the photo off the main thread; execute() is called with
	 * no arguments, so the Integer params go unread.
	 */
	private class ApplyEffectToSave extends AsyncTask<Integer, Void, byte[]> {

		@Override
		protected void onPreExecute() {
			
			showProgressDialog();
		}

		@Override
		protected byte[] doInBackground(Integer... params) {

			File f = new File(imagePath);
			Uri selectedImageUri = Uri.fromFile(f);
			// Loads the image through readBitmap, not the 1024x1024 sampled decode that submitId
			// uses for the ID image.
			Bitmap bitmap = ImageHelper.readBitmap(getActivity().getApplicationContext(), selectedImageUri);
			Matrix matrix = Helper.rotateImageUsingMatrix(getActivity().getApplicationContext(), selectedImageUri);
			Bitmap adjustedBitmap = Helper.getAdjustedBitmap(bitmap, matrix);
			ImageFilterManager imageFilterManager = new ImageFilterManager();
			Bitmap afterEffectBitmap = imageFilterManager.applyEffect(adjustedBitmap, effectId);
			
			byte[] bytes = Helper.getByteArrayForBitmap(afterEffectBitmap);
			return bytes;
		}

		@Override
		protected void onPostExecute(byte[] photoBytesArray) {
			
			hideProgressDialog();
			
			// A fresh bundle is built for each upload from the fields given to setImageDescription
			// plus imgType.
			uploadBundle = new UploadBundle();
			uploadBundle.description = description;
			uploadBundle.keywordTags = keywordsList;
			uploadBundle.latitude = latitude;
			uploadBundle.longitude = longitude;
			uploadBundle.missionId = missionId;
			uploadBundle.userInfo = null;
			uploadBundle.type = imgType;
			// The Future is kept so a later onCreateView can cancel it; the toast is shown without
			// waiting for the upload result.
			mPhotoUploadRequest = mApp.getService().uploadPhoto(photoBytesArray, uploadBundle, uid, displayBitmap);

			Toast.makeText(getActivity(), getString(R.string.uploading_photo), Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Same pipeline as ApplyEffectToSave but without the filter step or a progress dialog; its own
	 * imagePath field shadows the fragment's and is filled from params[0].
	 */
	private class UploadImage extends AsyncTask<String, Void, byte[]> {

		private String imagePath;

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected byte[] doInBackground(String... params) {

			imagePath = params[0];

			File f = new File(imagePath);
			Uri selectedImageUri = Uri.fromFile(f);

			Bitmap temp = ImageHelper.readBitmap(getActivity().getApplicationContext(), selectedImageUri);
			Matrix matrix = Helper.rotateImageUsingMatrix(getActivity().getApplicationContext(), selectedImageUri);
			Bitmap bitmap = Helper.getAdjustedBitmap(temp, matrix);

			byte[] bytes = Helper.getByteArrayForBitmap(bitmap);

			return bytes;
		}

		@Override
		protected void onPostExecute(byte[] photoBytesArray) {
			
			// hideProgressDialog checks for a null or hidden dialog, so this call does nothing
			// when no dialog is showing.
			hideProgressDialog();

			uploadBundle = new UploadBundle();
			uploadBundle.description = description;
			uploadBundle.keywordTags = keywordsList;
			uploadBundle.latitude = latitude;
			uploadBundle.longitude = longitude;
			uploadBundle.missionId = missionId;
			uploadBundle.userInfo = null;
			uploadBundle.type = imgType;
			mPhotoUploadRequest = mApp.getService().uploadPhoto( photoBytesArray, uploadBundle, uid,displayBitmap);

			Toast.makeText(getActivity(), getString(R.string.uploading_photo), Toast.LENGTH_SHORT).show();
		}

	}
}
