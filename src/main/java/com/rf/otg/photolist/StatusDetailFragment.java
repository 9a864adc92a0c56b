/*
 * Shows one photo's image, description and review status, and lays out its keywords as rows of
 * disabled grey labels. The caller sets the public photo field before the fragment reaches its
 * views. onActivityCreated loads the image from the photo's comping URL, onStart fills the texts,
 * and a global layout listener adds the keyword labels once the container has a width. While the
 * fragment is started it asks the home screen, by local broadcast, to hide its tab bar, and onStop
 * asks for it back.
 */
package com.rf.otg.photolist;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.otg.R;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.util.Utils;

public class StatusDetailFragment extends Fragment {
	private TextView mTvDescription, mTvStat;
    private ImageView mImageView;
    /**
     * Must be set from outside before onActivityCreated. If it is still null there, the image
     * load, status text and keyword labels are skipped, and error toasts show instead.
     */
    public RFPhoto photo;

    /**
     * Obtained in onCreate, so onStart and onStop can send the tab-bar broadcasts.
     */
    private LocalBroadcastManager bm;
    private RelativeLayout keywordsContainer;
    
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d("yy", "on click");
        	
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
        bm = LocalBroadcastManager.getInstance(getActivity());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		Log.d("StatusDetailFragment", "onCreateOptionsMenu");
		inflater.inflate(R.menu.imagedetail_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.status_detail_fragment, container, false);
		mTvStat = (TextView)v.findViewById(R.id.tvStat);
		mTvDescription = (TextView) v.findViewById(R.id.tvDesc);
		mImageView = (ImageView) v.findViewById(R.id.imageViewDetail);
        keywordsContainer= (RelativeLayout) v.findViewById(R.id.keywordsContainer);
        // The container has no real width until layout has run, so the labels are placed from a
        // listener that fires on each global layout rather than here.
        keywordsContainer.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Log.d("StatusDetailFragment", "OnCreateView");
		return v;
	}

    /**
     * Places one label per keyword in the RelativeLayout using explicit left and top margins,
     * wrapping like text. The child-count check adds labels only while the container is empty, so
     * later layout passes, including those caused by its own addView calls, do not add them again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
        @Override
        public void onGlobalLayout() {

            if (keywordsContainer.getChildCount() == 0) {
                int containerWidth = keywordsContainer.getWidth();
                int top = 0;
                int left = 0;
                // space is the gap in pixels between labels, both within a row and between rows.
                // buttonHeight is in dp and is converted to pixels below.
                int space = 5;       
                int buttonHeight = 35;
                int keywordCount = 0;
                // If photo or its keyword list is null, keywordCount stays 0 and no labels are added.
                try {
                    keywordCount=photo.keywords.size();
                } catch (Exception e) {

                }

                Log.d("Review Photo", "Container Width: " + containerWidth);

                for (int i = 0; i < keywordCount; i++) {
                    String keyword = photo.keywords.get(i);
                    // Keywords are trimmed, so one made only of spaces counts as empty and gets no
                    // label.
                    keyword = keyword.trim();
                    if (keyword.equalsIgnoreCase("") || keyword == null) {
                        Log.d("yy", "skip "+keywordCount);
                        continue;
                    }
                    Button btnKeyword = new Button(getActivity());
                    try {
                        // Measure the button to determine its width.
                        btnKeyword.setText(keyword);
                        Log.d("yy", "|"+keyword+"|");
                        // Id and tag both hold the keyword's index in photo.keywords, so skipped
                        // keywords leave gaps in the numbering.
                        btnKeyword.setId(i);
                        btnKeyword.setTag(Integer.valueOf(i));
                        btnKeyword.setTextSize(13);
                        btnKeyword.setTextColor(Color.WHITE);
                        btnKeyword.setBackgroundColor(Color.DKGRAY);
                        // Disabled so the labels only display the keyword and do not respond to
                        // taps.
                        btnKeyword.setEnabled(false);
                        // Measuring AT_MOST the container width caps a long keyword's measured
                        // width at the row width.
                        btnKeyword.measure(
                                View.MeasureSpec.makeMeasureSpec(containerWidth,
                                        View.MeasureSpec.AT_MOST), 
                                View.MeasureSpec.makeMeasureSpec(100,
                                        View.MeasureSpec.EXACTLY));
                    } catch (Exception e) {
                        // After a failure the button is still added below, with whatever text and
                        // settings it had reached.
                        Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    }

                    // Transform the button height from dp to pixels
                    float scale = getActivity().getApplication().getResources()
                            .getDisplayMetrics().density;
                    // Rounds to the nearest pixel: 35 dp at density 2.0 gives 35 * 2.0 + 0.5 =
                    // 70.5, which the cast makes 70 px.
                    int minBtnHeight = (int) (buttonHeight * scale + 0.5f);

                    /*
                     * If the button would not fit in the remaining width of
                     * the current row, move down by one button height and
                     * start again at the left side of the container.
                     */
                    int w = btnKeyword.getMeasuredWidth();
                    int h = minBtnHeight;

                    // Example: with containerWidth 300, left 250 and w 60, 250 + 5 + 60 = 315 >=
                    // 300. The label therefore starts a new row at left 0 and top 0 + 5 + 70 = 75
                    // when labels are 70 px high.
                    if ((left + space + w) >= containerWidth) {
                        left = 0;
                        top = top + space + h;

                    }

                    // add the relevant layout params to the button
                    RelativeLayout.LayoutParams curBtnParams = (RelativeLayout.LayoutParams) btnKeyword
                            .getLayoutParams();
                    // The height is the converted minBtnHeight, not the measured height, so every
                    // row has the same height h that the wrap step adds.
                    RelativeLayout.LayoutParams newBtnParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, minBtnHeight);
                    newBtnParams.leftMargin = left;
                    newBtnParams.topMargin = top;
                    // The next label starts after this one's width plus the gap. The label just
                    // placed sits at left with no leading gap.
                    left = space + w + left;

                    btnKeyword.setLayoutParams(newBtnParams);

                    // Add the button to our RelativeLayout
                    keywordsContainer.addView(btnKeyword);

                }

            }
        }
    };

	public void onStart(){
		super.onStart();
        // Paired with the SHOW_TABBAR broadcast in onStop, so the tab bar is hidden only while
        // this screen is started.
        bm.sendBroadcast(new Intent(HomeActivity.HIDE_TABBAR));
        
		if (photo != null) {
			 Log.d("Status Detail", "Loading image url: " + photo.getCompingUrlSite());
             mTvDescription.setText(photo.description);
             String photoStatus;
             // Matching ignores case. Any status other than accepted or rejected is shown as
             // pending.
             if (photo.status.equalsIgnoreCase("accepted")) photoStatus=getString(R.string.accepted);
             else if (photo.status.equalsIgnoreCase("rejected")) photoStatus=getString(R.string.rejected);
             else photoStatus=getString(R.string.pending);
             mTvStat.setText(photoStatus);
             
		} else
			Utils.showErrorToast(getActivity(),
					R.string.failed_to_load_data);
	}

    public void onStop(){
        super.onStop();
        bm.sendBroadcast(new Intent(HomeActivity.SHOW_TABBAR));
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (photo != null) {
            // The shared image loader fetches the comping URL and sets the result into the image
            // view.
            ImageLoader.getInstance().displayImage(photo.getCompingUrlSite(), mImageView);
		} else {
			Toast.makeText(getActivity(),
					R.string.get_profile_detail_failed, Toast.LENGTH_SHORT)
					.show();
		}
	}

}
