package com.rf.otg.sales;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rf.otg.R;
import com.rf.otg.country.CountryActivity;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * This activity provide method to get an image, names and country from user,
 * and broadcast the data for submission.
 */
public class ConfirmIdActivity extends FragmentActivity 
{
	protected Button btnSelCountry, btnAttachDoc, btnStartUpload;
	protected TextView txtCountry, txtWhyDoINeedSubmitMyId;
	protected ImageView selectedImageView;
	protected EditText firstNameTxt; 
	protected EditText lastNameTxt;
	protected String countryName = null;
	protected String countryCode;
	private static String broadcastId;
	public static String submissionInfo = "submissionInfo";
	public static String submissionOnUpload = "submissionOnUpload";
	
	/** Variable to store options visualized when user clicks button to select document image */ 
	private String[] arrDialogItems;
	private static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2;
	protected String filepath;
	private Bitmap bitmap;                                   		 
	private Future<?> mGetUserProfileRequest;

	private RFApplication mApp;
	protected LocalBroadcastManager bm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_id);

		arrDialogItems = new String[] {getString(R.string.take_new_photo), getString(R.string.choose_existing_photo), getString(R.string.cancel)};

		// The default action is submissionInfo unless the starting intent passes "broadcastId". It
		// is the action of the broadcast sent when the EULA is accepted. The field is static, so
		// the last created instance sets it for all of them.
		broadcastId = submissionInfo;
		if(getIntent().getExtras()!=null && getIntent().getExtras().getString("broadcastId")!=null)		
			broadcastId = getIntent().getExtras().getString("broadcastId");
		
		mApp = (RFApplication) getApplication();
		bm = LocalBroadcastManager.getInstance(this);

		initUI();    
		/** check if savedInstanceState was set; this can happen when this activity is destroyed (e.g because of phone rotation)
		 *  and we can get country name and code and filepath (and so the bitmap) from this bundle */
		if(savedInstanceState != null) {
			// Restores what onSaveInstanceState stored; the bitmap is read back from the image file
			// written at filepath. bitmap comes back null if no image was chosen yet.
			bitmap = Helper.decodeSampledBitmapFromResource(savedInstanceState.getString("kFilePath"), 1024, 1024);
			selectedImageView.setImageBitmap(bitmap);
			selectedImageView.setBackgroundColor(Color.BLACK);
			countryName = savedInstanceState.getString("countryNameStr");
			countryCode = savedInstanceState.getString("countryCodeStr");
			filepath = savedInstanceState.getString("kFilePath");

			if(countryName != null)
				txtCountry.setText(countryName);
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu _menu) 
	{
		MenuInflater inflater = getMenuInflater();
		_menu.clear();
		inflater.inflate(R.menu.menu_confirm_id, _menu);	

		Bundle extra = getIntent().getExtras();
		// Any extras bundle replaces the skip item's title with the "skipButtonTitle" extra, even
		// when that key is absent.
		if(extra != null) {
			MenuItem skipButton = _menu.findItem(R.id.confirmId_skipButton);
			skipButton.setTitle(extra.getString("skipButtonTitle"));
		}
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean _handled;
		switch (item.getItemId()) 
		{		
		// Skipping only closes the screen; no submission broadcast is sent.
		case R.id.confirmId_skipButton:		
			finish();
			_handled = true;
			break;		
		default:
			_handled = super.onOptionsItemSelected(item);
			break;
		}
		return _handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save to bundle in case this activity is destroyed (e.g because of phone rotation). The bitmap is too large
		// for the bundle: onCreate reads it back from the image file at filepath, which is null (default value)
		// in case that user has not introduced an image for upload. this is OK
		outState.putString("kFilePath", filepath);
		// countryName and countryCode are kept too, so they survive recreation of the activity.
		outState.putString("countryNameStr", countryName);
		outState.putString("countryCodeStr", countryCode);
	}

	/************************************************************** Private methods *****************************************************************************************/

	/**
	 * Initialize UI elements
	 */
	private void initUI() 
	{
		btnSelCountry = (Button)findViewById(R.id.btnSelectCountry);
		btnSelCountry.setOnClickListener(mOnClickListener);

		btnAttachDoc = (Button)findViewById(R.id.confirm_id_attachDocBtn);
		btnAttachDoc.setOnClickListener(mOnClickListener);

		btnStartUpload = (Button)findViewById(R.id.btnUpload);
		btnStartUpload.setOnClickListener(mOnClickListener);	

		txtCountry = (TextView)findViewById(R.id.txtSelCountry);
		selectedImageView = (ImageView)findViewById(R.id.confirm_id_selectedImageView);

		txtWhyDoINeedSubmitMyId = (TextView)findViewById(R.id.whyDoINeedToSubmitMyId);
		txtWhyDoINeedSubmitMyId.setOnClickListener(onWhyDoINeedToSubmitMyIdClicked);
		txtWhyDoINeedSubmitMyId.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		firstNameTxt = (EditText)findViewById(R.id.confirm_id_firstNameTxt); 
		lastNameTxt = (EditText)findViewById(R.id.confirm_id_lastNameTxt);
		firstNameTxt.setText(mApp.getService().getPreferencesForKey("kFirstname"));
		lastNameTxt.setText(mApp.getService().getPreferencesForKey("kLastname"));
	}

	/**
	 * Display a dialog with the options for selecting an image showed in {@link #arrDialogItems}
	 */
	private void promptSelectAnImage() 
	{
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle(R.string.select_document_image);
		_adBuilder.setItems(arrDialogItems, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Options are matched by their label text, so the order in arrDialogItems does not
				// matter.
				if (arrDialogItems[which].equals(getString(R.string.take_new_photo))) 
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to temp.jpg in the external storage root;
					// onActivityResult looks it up by that exact name.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
					startActivityForResult(intent, REQUEST_CAMERA);
				}
				else if (arrDialogItems[which].equals(getString(R.string.choose_existing_photo))) 
				{
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_GALLERY);
				}
				else if (arrDialogItems[which].equals(getString(R.string.cancel))) 
				{
					dialog.dismiss();
				}
			}
		});		
		_adBuilder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			// Cleared on every successful result. An exception before the new bitmap is assigned
			// leaves it null, so checkUploadData will refuse to continue.
			bitmap = null;

			switch (requestCode) {
			case REQUEST_CAMERA:

				try { 
					// Searches the storage root for temp.jpg. listFiles() returns null if the
					// directory cannot be listed, which throws into the catch below.
					File f = new File(Environment.getExternalStorageDirectory().toString());
					for (File temp : f.listFiles()) {
						if (temp.getName().equals("temp.jpg")) {
							f = temp;
							break;
						}
					}
					Uri selectedImageUri = Uri.fromFile(f);
					// 1024 and 1024 are passed as the requested width and height. The matrix built
					// from the image Uri is then applied to the decoded bitmap.
					Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(f.getPath(), 1024, 1024);
					Matrix matrix = Helper.rotateImageUsingMatrix(getApplicationContext(), selectedImageUri);
					bitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);
					// temp.jpg is deleted once decoded. The JPEG written by
					// writeTempImageToStorage is the file whose path is submitted.
					f.delete();
					writeTempImageToStorage();
					selectedImageView.setImageBitmap(bitmap);
					selectedImageView.setBackgroundColor(Color.BLACK);
					btnAttachDoc.setText(R.string._reselect_identification_document);
					btnStartUpload.setText(R.string.submit);
					btnStartUpload.setSelected(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case REQUEST_GALLERY: 
				// Unlike the camera branch, this branch has no catch, so any exception from the
				// helpers propagates.
				Uri selectedImageUri = data.getData(); 
				String imgPath = Helper.getPathFromUri_managedQuery(selectedImageUri, this);
				Log.d("GALLERY_TAG","tempath= "+imgPath);
				Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(imgPath, 1024, 1024);
				Matrix matrix = Helper.rotateImageUsingMatrix(getApplicationContext(), selectedImageUri);
				bitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);
				writeTempImageToStorage();
				selectedImageView.setImageBitmap(bitmap);
				selectedImageView.setBackgroundColor(Color.BLACK);
				btnAttachDoc.setText(R.string._reselect_identification_document);
				btnStartUpload.setText(R.string.submit);
				btnStartUpload.setSelected(true);

				break;

			}	
		}
	}

	/** Write bitmap to storage and set filepath inside ConfirmIdActivity.  */
	private void writeTempImageToStorage() {
		// When no file can be created, filepath keeps its previous value.
		File tempPictureFile =  Helper.getOutputMediaFile(getApplicationContext());
		// in case that external storage is not writable
		if (tempPictureFile == null){
			Log.d("GALLERY_TAG","Error creating media file, check storage permissions: ");
			return;
		}

		try {
			// filepath is set before writing, so it names the file even if the write below fails.
			// The JPEG is written at quality 85.
			filepath = tempPictureFile.getAbsolutePath();
			FileOutputStream fos = new FileOutputStream(tempPictureFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.d("GALLERY_TAG", "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d("GALLERY_TAG", "Error accessing file: " + e.getMessage());
		}				
	}


	private void promptSelectACountry() {
		// Listens for "selectedCountry"; mGetCountryCompleted unregisters itself after the first
		// result arrives.
		bm.registerReceiver(mGetCountryCompleted, new IntentFilter("selectedCountry"));
		Intent i = new Intent(this, CountryActivity.class);
		startActivity(i);
	}

	/** Display a EULA dialog when user clicks "submit" button */ 
	private void promptEULADialog() {
		AlertDialog.Builder _builder = new AlertDialog.Builder(this);
		_builder.setMessage(R.string.EULA);
		_builder.setCancelable(true);

		_builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The action is broadcastId. Receivers read the extras "kImgFilePath",
				// "kCountryCode", "firstname" and "lastname". The screen closes only on accept.
				Intent intent = new Intent(broadcastId);
				intent.putExtra("kImgFilePath", filepath);
				intent.putExtra("kCountryCode", countryCode);
				intent.putExtra("firstname", firstNameTxt.getText().toString());
				intent.putExtra("lastname", lastNameTxt.getText().toString());
				bm.sendBroadcast(intent);
				finish();
			}
		});
		_builder.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog _alertDialog = _builder.create();
		_alertDialog.show();	
	}

	/**
	 *  Display a dialog informing user that information is not correct or complete yet. 
	 *  Ask user to provide a valid country and image for confirm ID */ 
	private void promptIncompleteField () {
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle(R.string.incomplete_info);
		_adBuilder.setMessage(R.string.please_select_country_and_image_to_upload);
		_adBuilder.setCancelable(false);
		_adBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();				
			}
		});

		AlertDialog alertDialog = _adBuilder.create();
		alertDialog.show();
	}

	/** Check that there is a valid bitmap, a selected country and non-empty first and last names */ 
	private void checkUploadData() {
		// A country counts as chosen once txtCountry no longer reads "Select country", compared
		// case-insensitively. Names only have to be non-empty, so whitespace passes.
		if((bitmap != null) && (!txtCountry.getText().toString().equalsIgnoreCase("Select country")) 
				&& (!firstNameTxt.getText().toString().equalsIgnoreCase("")) && !(lastNameTxt.getText().toString().equalsIgnoreCase("")) ) 
			promptEULADialog();
		else {
			promptIncompleteField();
			return;
		}
	}

	@SuppressWarnings("unused")
	private void loadUserProfile() 
	{	
		// Any earlier profile request is cancelled first, then the timeout is set to 30 * 1000 =
		// 30000 ms. The username is used both as user and as profile.
		mApp.getService().getClient().cancel(this, true, mGetUserProfileRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);

		String user = mApp.getService().userLogin.username;
		String profile = mApp.getService().userLogin.username;
		
		mGetUserProfileRequest = mApp.getService().getUserProfile(user, profile, "1", "1");
	}

	/************************************************************** Listeners ***********************************************************************************************/

	private OnClickListener mOnClickListener = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
			case R.id.confirm_id_attachDocBtn:
				promptSelectAnImage();
				break;

			case R.id.btnUpload:	
				checkUploadData();				
				break;

			case R.id.btnSelectCountry:
				promptSelectACountry();
				break;
			}
		}
	};

	private BroadcastReceiver mGetCountryCompleted = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context _context, Intent _intent) 
		{
			// Both extras must be present, or toString() throws.
			countryName = _intent.getExtras().get("kCountry").toString();
			countryCode =  _intent.getExtras().get("kCountryCode").toString();
			// Unregistered after one result, so later "selectedCountry" broadcasts are ignored
			// until the next prompt.
			bm.unregisterReceiver(mGetCountryCompleted);
			txtCountry.setText(countryName);
		}
	};

	@Override
	public void onDestroy() 
	{	
		super.onDestroy();
	}

	/** Called when user clicks on "why do I need to submit my id?" to read purpose of the action. */ 
	private OnClickListener onWhyDoINeedToSubmitMyIdClicked = new OnClickListener() 
	{
		public void onClick(View v) 
		{	
			Intent _intent = new Intent(ConfirmIdActivity.this, WhyDoINeedToSubmitMyIdActivity.class);
			startActivity(_intent);			
		}
	};	


}
