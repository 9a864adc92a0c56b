/*
 * Shows one photo full screen with its description and user name. The values come only from
 * newInstance, which stores them in plain fields. Without a bitmap the view shows an error and
 * leaves.
 */
package com.rf.otg.image.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.otg.R;

public class ImageDetailFullScreenFragment extends Fragment {

	private Bitmap bitmap;
	private String user, desc;

	public static ImageDetailFullScreenFragment newInstance(Bitmap photo, String user, String desc) {
		final ImageDetailFullScreenFragment f = new ImageDetailFullScreenFragment();
		// Plain fields rather than an arguments bundle hold these, so an instance created any
		// other way, for example by the system on restore, starts with a null bitmap.
		f.bitmap = photo;
		f.user = user;
		f.desc = desc;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View vw = inflater.inflate(R.layout.image_detail_full_screen_activity, null);
		ProgressBar progressBar = (ProgressBar) vw.findViewById(R.id.image_detail_full_screen_progressBar);
		TextView descriptionTextView = (TextView) vw.findViewById(R.id.image_detail_full_screen_description);
		TextView userTextView = (TextView) vw.findViewById(R.id.image_detail_full_screen_user);
		ImageView image = (ImageView) vw.findViewById(R.id.image_detail_full_screen_imageView);

		// On a missing bitmap the toast is shown and the back stack popped, but the inflated view
		// is still returned.
		if(bitmap != null){
			image.setImageBitmap(bitmap);
			descriptionTextView.setText(desc);
			userTextView.setText("- " + user);
			progressBar.setVisibility(ProgressBar.GONE);
		} else {
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
			getFragmentManager().popBackStack();
		}



		return vw;
	}
}
