/*
 * Shows the liked-photos screen from a layout and holds a share link for the photo picked last.
 * The share menu item sends that link as plain text through a chooser. The fragment shown in this
 * activity casts its activity to this type, so it can set the title and call getShareItems
 * whenever a photo is selected.
 */
package com.rf.otg.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.otg.R;
import com.rf.otg.util.Utils;

public class MyLikePhotosActivity extends FragmentActivity {

	/**
	 * Stays null until getShareItems receives a non-null photo; the share item sends whatever
	 * value it holds at that moment.
	 */
	protected String currentShareLink;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.like_photolist_activity);
	}

	public void setActionBarTitle(String title){
		getActionBar().setTitle(title);
	}	
	/**
	 * Builds the link from the photo id and a hyphenated description. A null photo shows an error
	 * toast and leaves the previous link in place.
	 */
	public void getShareItems(RFPhoto shareItem) {
		if (shareItem != null ) {
			String currentFileId = shareItem.id;
			// Spaces become hyphens and then triple hyphens collapse to one, so a description "a -
			// b" becomes "a---b" and then "a-b".
			String currentImgDesc = shareItem.description.replace(" ", "-").replace("---", "-");
			currentShareLink = "http://www.123rf.com/photo_"+currentFileId+"_"+currentImgDesc+".html";
		} else {
			Utils.showErrorToast(this, R.string.failed_to_load_data);
		}
	}	
	@Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case R.id.menu_share:
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, currentShareLink);
				startActivity(Intent.createChooser(share, "123RF Image Sharing"));
			case android.R.id.home:
				ret = false;
				break;
			default:
				// Items other than share and home go to the default options handling.
				ret =  super.onOptionsItemSelected(item);
				break;
		}
			
		return ret;
	} 
	
}
