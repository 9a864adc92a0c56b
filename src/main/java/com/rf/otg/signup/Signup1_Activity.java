/*
 * Collects first name, last name and an optional profile photo as the first sign-up step, then
 * passes them on to Signup2_Activity. Entered values and the photo's file path build up in the
 * mapUser HashMap, which is saved together with the bitmap across recreation and sent on as the
 * kMapUser extra. For the photo, promptSelectAnImage launches the camera or a gallery picker.
 * onActivityResult then decodes, rotates and shows the image, writes a JPEG copy through
 * writeTempImageToStorage, and adds a remove-photo entry to the chooser list. The menu's next
 * action and Next on the last name field both go through checkTextField.
 */
package com.rf.otg.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rf.otg.R;
import com.rf.otg.helper.Helper;
import com.rf.otg.helper.ImageHelper;
import com.rf.otg.signin.SignInActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Signup1_Activity extends Activity 
{	
	private EditText	_txtFirstname;
	private EditText	_txtLastname;
	private Button     	_btnLogin;
	private ImageButton _btnUserImg;

	/**
	 * Chooser labels. A remove-photo label is inserted at index 0 once a photo is picked and taken
	 * out again when the photo is removed. arrDialogItems is rebuilt from this list after each
	 * change because the dialog takes an array.
	 */
	private List<String> tempDialogItemList;
    private String[]	arrDialogItems;
	/**
	 * Holds the last dialog built by the two prompt methods so onStop can dismiss it; the image
	 * chooser is shown straight from its builder and is not kept here.
	 */
	private AlertDialog	alertDialog;
    
	/**
	 * These request codes let onActivityResult tell a camera result from a gallery result.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY =  2;

    private Bitmap bitmap;
	/**
	 * Keys used are kFirstname, kLastname and kUserPhoto, the absolute path of the saved JPEG.
	 * Values must stay serializable because the map goes into a Bundle and an Intent extra.
	 */
	private HashMap<String, Object> mapUser;
    
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			// Returns to sign-in and finishes this screen, so it is not left underneath sign-in.
			case R.id.btnLogin:
				Intent loginAct = new Intent(Signup1_Activity.this, SignInActivity.class);
				loginAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginAct);
				Signup1_Activity.this.finish();
				break;
			}
		}
	};
	
	private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener()
	{
		public void onFocusChange(final View v, final boolean hasFocus) 
		{
			// Runs on every focus change of the first name field, whether focus is gained or lost,
			// and capitalizes the text through Helper before the keyboard request.
			_txtFirstname.setText(Helper.capSentenceFirstCharacter(_txtFirstname.getText().toString()));
			// Posting defers the keyboard request until the current focus change has been handled.
			// The keyboard is only requested when the first name field has just gained focus.
			_txtFirstname.post(new Runnable() 
			{  
			    public void run() 
			    {
			    	if (v.getId() == R.id.etFirstname && hasFocus)
					{
						Helper.showKeyboard(Signup1_Activity.this); 
					}
			    }  
			});  
		}	
	};
	
	private TextView.OnEditorActionListener mEditorActionListener =  new TextView.OnEditorActionListener() 
	{
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    {    	    	
	    	switch (actionId)
	    	{
	    	case EditorInfo.IME_ACTION_NEXT:
	    		// Only Next on the last name field validates and moves on; Next on the first name
	    		// field falls through.
	    		if (v == _txtLastname)
					checkTextField();
				break;
	    	}
	        // Returning false leaves the default IME action handling in place.
	        return false;
	    }
	};
	
	View.OnFocusChangeListener edittextHandler = new View.OnFocusChangeListener() 
	{ 
        public void onFocusChange(View v, boolean hasFocus) 
        { 
            if(!hasFocus) 
            { 
            	// Any exception from the cast or the helper is caught and ignored, leaving the
            	// text unchanged.
            	try 
                { 
                    EditText et = (EditText) v;
                    et.setText(Helper.capWordFirstCharacter(et.getText().toString()));
                } 
                catch(Exception e) 
                { 

                } 
            } 
        } 
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_signup_p1);
		
		// init_UI needs the inflated layout. The chooser list must exist before any dialog or
		// photo result reads it.
		init_UI();
		initTemporaryDialogItemList();
		convertTemporaryDialogItemListToArray();
		
		// Starts empty; on recreation the saved map below replaces it.
		mapUser = new HashMap<String, Object>();
		Helper.setupTouchOutsideViewToHideKeyboard(this, findViewById(R.id.parent));

		if (savedInstanceState !=  null)
		{
			// Restores the chosen photo after recreation. It is shown only where the screen has a photo button.
			bitmap = (Bitmap) savedInstanceState.getParcelable("kBitmap");
			// The saved JPEG's path comes back with it, so the photo is still passed on.
			mapUser = (HashMap<String, Object>) savedInstanceState.getSerializable("kMapUser");
			if (_btnUserImg != null)
				_btnUserImg.setImageBitmap(bitmap);
		}
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("kBitmap", bitmap);
		outState.putSerializable("kMapUser", mapUser);
	}
	
	private void initTemporaryDialogItemList()
	{
		tempDialogItemList = new ArrayList<String>();
 		tempDialogItemList.add(getResources().getString(R.string.take_new_photo));
 		tempDialogItemList.add(getResources().getString(R.string.choose_existing_photo));
 		tempDialogItemList.add(getResources().getString(R.string.cancel));
	}
	
	private void convertTemporaryDialogItemListToArray()
	{
		// Copies the list into a fresh array of the same size, e.g. three entries before a photo
		// is chosen and four after.
		arrDialogItems = new String[tempDialogItemList.size()];

		for (int i = 0; i < tempDialogItemList.size(); i++)
			arrDialogItems[i] = tempDialogItemList.get(i);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_signup_p1, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	        // Next validates the names. Any other item, including the home logo enabled in
	        // init_UI, hides the keyboard and goes back.
	        case R.id.action_next:
	        	checkTextField();
	            break;
	        default:
	    		Helper.hideKeyboard(this);
	        	onBackPressed();
	        	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private void init_UI()
	{
		_txtFirstname = (EditText) findViewById(R.id.etFirstname);
		_txtFirstname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		_txtFirstname.setOnFocusChangeListener(mFocusChangeListener);
		_txtFirstname.setOnEditorActionListener(mEditorActionListener);

		_txtLastname = (EditText) findViewById(R.id.etLastname);
		_txtLastname.setNextFocusDownId(R.id.etLastname);
		_txtLastname.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		_txtLastname.setOnEditorActionListener(mEditorActionListener);
		// Only the last name gets the word-capitalizing blur handler; the first name field uses
		// mFocusChangeListener instead.
		_txtLastname.setOnFocusChangeListener(edittextHandler);	
		  
		_btnLogin = (Button) findViewById(R.id.btnLogin);
		_btnLogin.setOnClickListener(mOnClickListener);
		
		Drawable getLeftIconActionBarImage = getResources().getDrawable(R.drawable.ic_close);
		// The close icon becomes the action bar logo. With the home button enabled, tapping it
		// reaches the default branch of onOptionsItemSelected.
		getActionBar().setLogo(getLeftIconActionBarImage);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle(R.string.sign_up);
	}

	private void promptIncompleteField()
	{
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle(getResources().getString(R.string.incomplete_fields));
		_adBuilder.setMessage(getResources().getString(R.string.please_fill_in_your_first_name_and_last_name));
		// The dialog is not cancelable, so it only closes through the okay button.
		_adBuilder.setCancelable(false);
        
        //adding button to dialog
		_adBuilder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		dialog.cancel();
        	}
        });
        
        alertDialog = _adBuilder.create();
        alertDialog.show();
	}
	
	private void promptEmptyProfilePhoto()
	{
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
        _adBuilder.setTitle(R.string.profile_photo);
        _adBuilder.setMessage(R.string.you_didnt_select_a_profile_photo_do_you_want_to_set_one_now);
        
		//adding button to dialog
		_adBuilder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		// Okay opens the photo chooser.
        		promptSelectAnImage();
        	}
        });
		
		//adding button to dialog
		_adBuilder.setNegativeButton(getResources().getString(R.string.skip), new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		dialog.cancel();
        		// Skip continues to step two with the current mapUser, which then may hold no
        		// kUserPhoto.
        		goto_Signup2_Activity();
        	}
        });
        
        alertDialog = _adBuilder.create();
        alertDialog.show();
	}
	
	private void promptSelectAnImage()
	{
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
        _adBuilder.setTitle(R.string.profile_image);
        _adBuilder.setItems(arrDialogItems, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
     		   	// Items are matched by label rather than by index because the remove-photo entry
     		   	// shifts the other positions by one once a photo is set.
     		   	if (arrDialogItems[which].equals(getResources().getString(R.string.remove_photo)))
     			{
     		   		bitmap = null;
     		   		_btnUserImg.setImageResource(R.drawable.btn_avatar);
     		   		// Index 0 is where onActivityResult inserts the remove-photo label, so this
     		   		// drops exactly that entry.
     		   		tempDialogItemList.remove(0);
     				convertTemporaryDialogItemListToArray();
     				
     				// Deletes the saved JPEG and its path, so a later step does not receive a
     				// photo the user removed.
     				if (mapUser.containsKey("kUserPhoto"))
     				{
     					Helper.deleteFileAtPath(mapUser.get("kUserPhoto").toString());
     					mapUser.remove("kUserPhoto");
     				}
     			}
     			else if (arrDialogItems[which].equals(getResources().getString(R.string.take_new_photo)))
     			{
     				Helper.hideKeyboard(Signup1_Activity.this);
     				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
     			    // The camera writes to temp.jpg at the external storage root; onActivityResult
     			    // looks for that name in the same directory.
     			    intent.putExtra(MediaStore.EXTRA_OUTPUT,
     			            Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
     				startActivityForResult(intent, REQUEST_CAMERA);
     			}
     			else if (arrDialogItems[which].equals(getResources().getString(R.string.choose_existing_photo)))
     			{
     				Helper.hideKeyboard(Signup1_Activity.this);
     				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
     				intent.setType("image/*");
     				// A chooser wraps the pick intent so the user can select which gallery app
     				// handles it.
     				startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_file)), REQUEST_GALLERY);
     			}
     			else if (arrDialogItems[which].equals(getResources().getString(R.string.cancel)))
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
    	// Cancelled or failed results change nothing, so the previous photo and chooser list stay
    	// as they were.
    	if (resultCode == Activity.RESULT_OK)
    	{
    		bitmap = null;
    		Bitmap adjustedBitmap = null;

    		switch (requestCode)
    		{
    		case REQUEST_CAMERA:
    			File f = new File(Environment.getExternalStorageDirectory().toString());
    			
    			// Scans the storage root for temp.jpg. If it is not found, f stays the directory
    			// itself.
    			for (File temp : f.listFiles())
				{
	    			if (temp.getName().equals("temp.jpg"))
	    			{
	    				f = temp;
	    				break;
	    			}
				}
    			
    			try
    			{			
    				Uri selectedImageUri = Uri.fromFile(f);
		    		// Decoded with 512 by 512 as the requested size, then adjusted by the rotation
		    		// matrix that Helper derives from the image's URI.
		    		Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(f.getPath(), 512, 512);
		    		Matrix matrix = Helper.rotateImageUsingMatrix(getApplicationContext(), selectedImageUri);
		    		adjustedBitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);
		    		bitmap = adjustedBitmap;
		    		
		    		// The camera's temp file is deleted once decoded; writeTempImageToStorage then
		    		// stores the adjusted bitmap as the kept copy.
		    		f.delete();
		    		writeTempImageToStorage();
		    		
		    		_btnUserImg.setImageBitmap(bitmap);	    		
    			} 
    			catch (Exception e) 
    			{
    				e.printStackTrace();
    			}
    			break;
    		case REQUEST_GALLERY:
    			Uri selectedImageUri = data.getData();
        		String selectedImagePath = "";
        		boolean isUriPath = false;
        		
    			// DATA gives a local file path. The DISPLAY_NAME column is only checked for
    			// presence, in the gallery3d branch.
    			String[] filePathColumn={MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME};
            	Cursor cursor=getContentResolver().query(selectedImageUri,filePathColumn,null,null,null);
            	
            	if (cursor != null)
            	{
            		cursor.moveToFirst();
            		int columnIndex=cursor.getColumnIndex(filePathColumn[0]);
            	
            		// Gallery/Picasa content has no local path, so it is copied out to a file first
            		if (selectedImageUri.toString().startsWith("content://com.android.gallery3d")||
            				selectedImageUri.toString().startsWith("content://com.sec.android.gallery3d")||
            				selectedImageUri.toString().startsWith("content://com.google.android.gallery3d"))
            		{	
            			if (cursor.getColumnIndex(filePathColumn[1])!=-1)
            			{
            				selectedImageUri=Uri.fromFile(ImageHelper.getPicasaOutput(this, selectedImageUri));
            				isUriPath = true;
            			}
            		}
            		else
            		{
            			selectedImagePath=(cursor.getString(columnIndex));
            			isUriPath = false;
            		}
    			}
            	else
            	{
            		// With no cursor, any non-empty URI is copied out to a file and decoded from
            		// that path.
            		if (selectedImageUri != null && selectedImageUri.toString().length() > 0)
            		{
            			selectedImageUri=Uri.fromFile(ImageHelper.getPicasaOutput(this, selectedImageUri));
            			isUriPath = true;
            		}
            	}
            	    			
    			Bitmap sourceBitmap;
    			
    			// isUriPath selects the copied file's path; otherwise the path read from the DATA
    			// column is decoded.
    			if (isUriPath)
            	{
            		sourceBitmap = Helper.decodeSampledBitmapFromResource(selectedImageUri.getPath(), 512, 512);
            	}
    			else
    			{
    			   	sourceBitmap = Helper.decodeSampledBitmapFromResource(selectedImagePath, 512, 512);
    			}
    			
		    	Matrix matrix = Helper.rotateImageUsingMatrix(getApplicationContext(), selectedImageUri);
        		adjustedBitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);
        		
        		bitmap = adjustedBitmap;
	    		writeTempImageToStorage();
        		_btnUserImg.setImageBitmap(bitmap);    
    			break;
    		default:
    			break;
    		}
    		
    		// Adds the remove-photo label once, at index 0, after any successful result. The check
    		// on the first entry stops a second photo from adding a duplicate.
    		if (!tempDialogItemList.get(0).equals(getResources().getString((R.string.remove_photo))))
    		{
	    		tempDialogItemList.add(0, getResources().getString(R.string.remove_photo));
	    		convertTemporaryDialogItemListToArray();
    		}
    	}
	}


	
	private void writeTempImageToStorage()
	{
		// Helper supplies the target file; a null file skips saving and leaves mapUser as it was.
		File tempPictureFile = Helper.getOutputMediaFile(this.getApplicationContext());
        
        if (tempPictureFile != null)
        {
            try
            {
            	//saving reference image to map
            	String filepath = tempPictureFile.getAbsolutePath();
            	// The path is stored before writing, so it stays in mapUser even if the write
            	// below throws. Both exception types are swallowed.
            	mapUser.put("kUserPhoto", filepath);
            	
				FileOutputStream fos = new FileOutputStream(tempPictureFile);                 
		        // Writes a JPEG at quality 85 out of 100.
		        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
		        fos.flush();
		        fos.close();
		        
		    }
            catch (FileNotFoundException e) {} 
            catch (IOException e) {}
		}
	}
	
	private void checkTextField()
	{
		// Trimming applies only to the emptiness check: a name of only spaces counts as missing,
		// but the stored values keep their original spacing.
		if (_txtFirstname.getText().toString().trim().length() == 0 || _txtLastname.getText().toString().trim().length() == 0)
			promptIncompleteField();
		else
		{
			mapUser.put("kFirstname", _txtFirstname.getText().toString());
			mapUser.put("kLastname", _txtLastname.getText().toString());
			goto_Signup2_Activity();
		}
	}
	
	private void goto_Signup2_Activity()
	{
		// Clearing focus fires the fields' focus listeners, including the last name's capitalizing
		// handler, before the next screen starts. The names were already put into mapUser.
		_txtFirstname.clearFocus();
		_txtLastname.clearFocus();

		Intent i = new Intent(Signup1_Activity.this, Signup2_Activity.class);
		// The whole map, with the names and the optional photo path, goes along as the kMapUser
		// extra.
		i.putExtra("kMapUser", mapUser);
		startActivity(i);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Dismissing here keeps a shown prompt from outliving the window when the activity stops.
		if (alertDialog != null && alertDialog.isShowing())
			alertDialog.dismiss();
	}
}
