/*
 * Shows the search screen's layout and offers a share chooser for a photo link. getShareItems
 * builds the link from the photo's id and its description, with spaces turned into hyphens and
 * triple hyphens collapsed. The share menu item sends that link as plain text.
 */
package com.rf.otg.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.otg.R;
import com.rf.otg.util.Utils;

public class SearchActivity extends FragmentActivity {
	private static final String TAG = "SearchActivity";
	String currentShareLink = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
	}
	/**
	 * A null photo shows an error toast and keeps the previous link.
	 */
	public void getShareItems(RFPhoto shareItem) {
		if (shareItem != null) {
			String currentFileId = shareItem.id;
			String currentImgDesc = shareItem.description.replace(" ", "-");
			// replace all between "---", to "-", it will fixed the URL
			// ex.Glowing yellow letters-crescent moon- "||"-stars and clouds---oriental arch---a casbah
			//which should be, Glowing-yellow-letters-crescent-moon-“||”-stars-and-clouds-oriental-arch-a-casbah
			currentImgDesc = currentImgDesc.replace("---", "-");
			currentShareLink = "http://www.stockphotos.example/photo_" + currentFileId
					+ "_" + currentImgDesc + ".html";
		} else {
			Utils.showErrorToast(this, R.string.failed_to_load_data);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_share:
			// Sends the latest link as plain text through the system chooser.
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, currentShareLink);
			startActivity(Intent.createChooser(share, getResources().getString(
					R.string._123rf_image_sharing)));

		// Returns false, so Home is not marked as consumed here.
		case android.R.id.home:
			return false;

		default:

			// Any other item goes to the standard options handling.
			return super.onOptionsItemSelected(item);
		}
	}
	
}
