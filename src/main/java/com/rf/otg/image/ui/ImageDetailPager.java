/*
 * Pages through a photo list one ImageDetailFragment at a time, with ImageDetailDataSource as the
 * shared model. The source supplies the list and the selected index, and the pager writes back the
 * selected index and the loading and last-page flags. Swiping past the middle of the list calls
 * loadMoreData. Local broadcasts of UPDATE_LOAD_MORE_DATA_SUCCESS or FAILED clear the loading
 * flag, and a success also refreshes the adapter. The pager keeps a share link for the current
 * photo and, when the data source asks, hides the home tab bar until onDestroy.
 */
package com.rf.otg.image.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.util.Utils;

import java.util.Map;

public class ImageDetailPager extends Fragment implements View.OnClickListener{

	ActionBar actionBar;
	private LocalBroadcastManager bm;
	/**
	 * Read in onCreate and onCreateView and by the adapter, so it must be assigned before the
	 * fragment reaches onCreate.
	 */
	public ImageDetailDataSource dataSource;
	private ImageDetailPagerAdapter mAdapter;
	private ViewPager mPager;
	private RFPhoto photo;	
	protected RFPhotoList photoList;

	public int currentPosition = 0;

	String currentFileId = "";
	String currentImgDesc = "";
	public String currentImgWebLink = "";

	public static final String UPDATE_LOAD_MORE_DATA_SUCCESS = "loadMoreSuccess";
	public static final String UPDATE_LOAD_MORE_DATA_FAILED = "loadMoreFailed";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bm = LocalBroadcastManager.getInstance(getActivity());
		// Both receivers stay registered until onDestroy, so load-more results arrive even while
		// the fragment is paused.
		bm.registerReceiver(mLoadMoreCompleted, new IntentFilter(UPDATE_LOAD_MORE_DATA_SUCCESS));
		bm.registerReceiver(mLoadMoreFailed, new IntentFilter(UPDATE_LOAD_MORE_DATA_FAILED));

		try {
			photoList = dataSource.getPhotoList();
			if(photoList != null){
				// The selected index must lie within photos. An index outside it is caught below
				// and shows the generic error toast. A null description leaves the slug empty.
				photo = photoList.photos.get(dataSource.getSelectedPhotoIndex());
				if(photo != null){
					currentFileId =  photo.id;
					// Example: "Sunset over sea" becomes "Sunset-over-sea", and "Red - car"
					// becomes "Red---car" and then "Red-car".
					currentImgDesc = photo.description == null ? "" : photo.description.replace(" ", "-").replace("---", "-");
					currentImgWebLink = "http://www.stockphotos.example/photo_"+currentFileId+"_"+currentImgDesc+".html";
				} else {
					Utils.showErrorToast(getActivity(), R.string.failed_to_load_data);
				}
			}
			// Hidden here and shown again in onDestroy, both times only when the data source
			// reports a tab bar on this view.
			if(dataSource.isTabBarVisibleOnView()){
				bm.sendBroadcast(new Intent(HomeActivity.HIDE_TABBAR));
			}
		} catch (Exception e) {
			// Any exception, including a null dataSource or an out-of-range index, only shows this
			// toast; the link fields keep their empty defaults.
			Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// actionBar is set in onCreateView, which runs before onActivityCreated, so it is
		// available here when the activity has an action bar.
		actionBar.setTitle("StockPhotos");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.image_detail_pager, container, false);
		setHasOptionsMenu(true);
		actionBar = getActivity().getActionBar();
		getActivity().invalidateOptionsMenu();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// The pages are this fragment's children, so they go and come back with its view.
		mAdapter = new ImageDetailPagerAdapter(getChildFragmentManager(), this);
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
		mPager.setOffscreenPageLimit(1); 		//Pre-load x pages (in literal, in every right & left move)
		// The selected page is set before the listener is attached, so this first jump does not
		// run onPageSelected or its reload.
		mPager.setCurrentItem(dataSource.getSelectedPhotoIndex());
		mPager.setOnPageChangeListener(mOnPageChangeListener);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The current page registers its receivers again and reloads its counts, which a screen
		// opened from it may have changed. No page exists yet on the first resume.
		ImageDetailFragment idf = ((ImageDetailPagerAdapter)mPager.getAdapter()).getFragment(mPager.getCurrentItem());
		if(idf != null){
			idf.retrieveData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageDetailFragment idf;
		// Only the pages the adapter currently holds are unregistered; onResume registers just the
		// current one again.
		for(Map.Entry<Integer, ImageDetailFragment> entry : ((ImageDetailPagerAdapter)mPager.getAdapter()).mPageReferenceMap.entrySet()) {
			idf = entry.getValue();
			idf.unregisterBroadcast();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(getActivity().getClass().getName().equals(HomeActivity.class.getName())){
			Log.d("Debug", "pager yea man thats right");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bm.unregisterReceiver(mLoadMoreCompleted);
		bm.unregisterReceiver(mLoadMoreFailed);
		if(dataSource.isTabBarVisibleOnView()){
			bm.sendBroadcast(new Intent(HomeActivity.SHOW_TABBAR));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);

		case android.R.id.home:

			// Returning false leaves Up navigation to the activity.
			return false;

		case R.id.menu_share:

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, currentImgWebLink);	
			startActivity(Intent.createChooser(share, "StockPhotos Image Sharing"));
			return false;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,	MenuInflater inflater) {
		// Clearing first drops any items already in the menu, so only imagedetail_menu shows.
		menu.clear();
		inflater.inflate(R.menu.imagedetail_menu, menu);
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The data source is updated first because getFragment below is looked up by the
			// stored index; the newly selected page then reloads its data.
			dataSource.setSelectedPhotoIndex(position);
			photo = photoList.photos.get(position);

			if(photo != null){
				currentFileId =  photo.id;
				currentImgDesc = photo.description == null ? "" : photo.description.replace(" ", "-").replace("---", "-");
				currentImgWebLink = "http://www.stockphotos.example/photo_"+currentFileId+"_"+currentImgDesc+".html";
				Log.d("Debug", "PageSelected= "+dataSource.getSelectedPhotoIndex());
				ImageDetailFragment idf = ((ImageDetailPagerAdapter)mPager.getAdapter()).getFragment(dataSource.getSelectedPhotoIndex());
				idf.retrieveData();
			} else {
				Utils.showErrorToast(getActivity(), R.string.failed_to_load_data);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// Once the viewed page count reaches the list's total pages, the last-page flag is
			// set; nothing here clears it again.
			if(dataSource.getTotalViewedPage() >= dataSource.getPhotoList().pages){
				dataSource.setIsAtLastPage(true);
			}
			// Loading starts once the position passes half the list: with 20 photos, position 11
			// triggers (11 > 10) but 10 does not. The loading flag blocks repeat calls across the
			// many scroll callbacks until a broadcast clears it.
			if ((position > photoList.photos.size()/2) && !dataSource.getIsLoadingMoreData() && !dataSource.getIsAtLastPage()) {
				dataSource.setIsLoadingMoreData(true);
				dataSource.loadMoreData();
				Log.d("Debug", "Go Load more--frompos= "+position+" offset= "+positionOffset);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_IDLE:
				Log.d("Debug", "ScrollStateChanged=IDLE="+state);
				break;
			case ViewPager.SCROLL_STATE_DRAGGING:
				Log.d("Debug", "ScrollStateChanged=DRAGGING="+state);
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				Log.d("Debug", "ScrollStateChanged=SETTLING="+state);
				break;
			}
		}
	};

	private BroadcastReceiver mLoadMoreCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing the flag lets the next scroll past the midpoint load again;
			// notifyDataSetChanged makes the adapter read the new count.
			dataSource.setIsLoadingMoreData(false);
			mAdapter.notifyDataSetChanged();
			mAdapter.finishUpdate(mPager);
		}
	};

	private BroadcastReceiver mLoadMoreFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the flag is cleared, so the next qualifying scroll tries again.
			dataSource.setIsLoadingMoreData(false);
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {

		// Each click flips the pager between low-profile and normal system UI.
		int vis = mPager.getSystemUiVisibility();
		if ((vis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		} else {
			mPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
}
