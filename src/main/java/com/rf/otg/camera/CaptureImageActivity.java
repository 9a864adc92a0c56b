/*
 * Starts a camera capture or a gallery pick for a subclass screen. When the result comes back, it
 * turns the image into a Uri and a file path and hands them to checkImageQualification. That
 * method either forwards both to the upload screen or shows a dialog. The two fields carry state
 * between these calls: dispatchCaptureImageAction sets selectedImageUri before the camera runs,
 * onActivityResult reads or replaces it and fills selectedImagePath, and checkImageQualification
 * reads both. A camera result therefore relies on selectedImageUri still holding the value set
 * when the capture started.
 */
package com.rf.otg.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.rf.otg.R;
import com.rf.otg.helper.ImageHelper;

import java.io.File;

/**
 * Runs the image flow shared by HomeActivity and MissionActivity. The request code equals the
 * action code, 0 for camera and 1 for gallery, so onActivityResult can tell the two results apart.
 * A picked image large enough goes on to PhotoUploadMainActivity.
 */
public abstract class CaptureImageActivity extends FragmentActivity {
	/**
	 * File path of the current result, passed to the upload screen as image_path. It is reset at
	 * the start of every successful result.
	 */
	private String selectedImagePath;
    /**
     * Uri of the image being handled. For the camera it is set before the capture starts and read
     * back in onActivityResult.
     */
    private Uri selectedImageUri;

    /**
     * actionCode both picks the source and serves as the request code, so it must be 0 or 1 for
     * onActivityResult to handle the result. Any other value starts nothing.
     */
    public void dispatchCaptureImageAction(int actionCode){
    	
    	switch (actionCode) {
	        case 0: {
	            // Capture with the camera into a new photo file
	            Intent _intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            File f = ImageHelper.getOutputPhotoFile();
	            
		            // The output file URI is kept in a field because the camera may return no data
		            // intent. In that case onActivityResult falls back to this URI.
		            selectedImageUri = Uri.fromFile(f);
		            
		            Log.d("Debug", "here-uri= " + selectedImageUri);
	        	    _intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
	        	    startActivityForResult(_intent, actionCode);
	            
	            
	            break;
	        }
	        
	        case 1:{
	        	// Pick an image from the gallery
	        	Intent _intent = new Intent(Intent.ACTION_PICK, 
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        		_intent.setType("image/*");
        		// The chooser lets the user pick which gallery app answers, and its result still
        		// comes back under actionCode.
        		startActivityForResult(Intent.createChooser(_intent,"Select File"),actionCode);
	        	break;
	        }	        
	        default: break;
    	}
    }
    
    /**
     * Only RESULT_OK with request code 0 or 1 is handled. A cancellation is only logged, and any
     * other result code is ignored. Both handled branches fill selectedImagePath and then pass the
     * Uri to checkImageQualification.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == Activity.RESULT_OK) {
        	// Cleared so that a path from an earlier result never carries over into this one.
        	selectedImagePath = null;
        	
        	switch(requestCode){
        		case 0:{
        			
        			Log.d("Debug", "here1-uri= " + selectedImageUri);
        			
        			// Some camera apps return the image URI in the result intent. Otherwise the
        			// file passed as EXTRA_OUTPUT is used.
        			if(data != null && data.getData() != null){
        				selectedImageUri = data.getData();
            			selectedImagePath = selectedImageUri.getPath();
        			} else {
        				// For the file Uri built in dispatchCaptureImageAction, getPath is the
        				// file system path of the photo the camera wrote.
        				selectedImagePath = selectedImageUri.getPath();
        			}
        			
        			
        			Log.d("Debug", "here1.1-uri= " + selectedImageUri);
        			Log.d("Debug", "here1.1-path= " + selectedImagePath);

        			checkImageQualification(selectedImageUri);
        			break;
        		}
        		
        		case 1:{
        			selectedImageUri = data.getData();
        			Log.d("Debug", "here2-uri= " + selectedImageUri);
        			
                    // The media store DATA column gives the file system path for a gallery URI.
                    // Only the first row is read.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    // Only the DATA column is requested, and its index is then looked up by name.
                    Cursor cursor = getContentResolver().query(selectedImageUri,
                    		filePathColumn, null, null, null);
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // The check below reads the image through the Uri, not this path. The path
                    // only travels on to the upload screen.
                    selectedImagePath = cursor.getString(columnIndex);
                    cursor.close();
                    
                    Log.d("Debug", "here2-path= " + selectedImagePath);

        			checkImageQualification(selectedImageUri);
        			break;
        		}
        		
        		default: break;
        	}
        } else if (resultCode == Activity.RESULT_CANCELED) {
        	Log.d("Debug", "Take photo cancelled!");
        } 
    }
    
    /**
     * Decides the next step from the Uri alone. A null Uri shows a generic error. A readable image
     * at or above the minimum resolution opens PhotoUploadMainActivity with the path and the Uri.
     * Anything else shows the low-resolution dialog.
     */
    private void checkImageQualification(Uri _uriPath){
    	// The resolution check is called even for a null URI. Its result is only used when the URI
    	// is non-null.
    	boolean proceedToNextStep = ImageHelper.checkImageResolution(getApplicationContext(), _uriPath);
    	AlertDialog.Builder builder;
    	
    	if(_uriPath == null){
    		builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.error_occurred);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			         dialog.cancel();
			    }
			});
			builder.show();
    	} else {
    		if(proceedToNextStep){
		   		 // The upload screen gets both forms: image_path as a plain path and image_uri as
		   		 // the Uri's string form.
		   		 Intent upPhotoIntent = new Intent(getApplicationContext(), PhotoUploadMainActivity.class);
		   		 upPhotoIntent.putExtra("image_path", selectedImagePath);
		   		 // String.format turns a null URI into the text "null".
		   		 upPhotoIntent.putExtra("image_uri", String.format("%s",selectedImageUri));
		   		 startActivity(upPhotoIntent);
		   	} else {
		   		// Reached both for an image below the minimum and for one checkImageResolution
		   		// could not read, since it returns false in both cases.
		   		builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.low_image_resolution);
				builder.setMessage(R.string.the_image_dimension_is_below_the_minimum_requirement_size_38_megapixels_please_choose_another_image);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				         dialog.cancel();
				    }
				});
		   		builder.show();
		   	}
    	}
    }
}
