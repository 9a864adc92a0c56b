/*
 * Shows a paged grid of photo thumbnails for one of two feeds, fresh or following, and lets a
 * detail pager read and page the same list through the ImageDetailDataSource methods.
 * loadThumbImages sends each request through the application's service. Replies arrive as local
 * broadcasts, which the receivers registered in onCreate turn into a new list or append to the
 * current one. Paging state lives in currentPage, isLoadMore and isLastPage, which the scroll
 * listener, the receivers, the feed buttons and the pager all read and change. Each feed keeps its
 * own cached list, so switching back to a loaded feed shows it without a request.
 */
package com.rf.otg.newsfeed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFLogin;
import com.rf.api.library.v1.models.RFMission;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.image.ui.ImageDetailDataSource;
import com.rf.otg.image.ui.ImageDetailPager;
import com.rf.otg.image.ui.ImageThumbGridAdapter;
import com.rf.otg.search.SearchActivity;
import com.rf.otg.search.SearchUsersKeywordsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Acts as its own data source for the detail pager, so the pager and the grid share one list and
 * one set of paging flags.
 */
public class NewsFeedFragment extends Fragment implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		AdapterView.OnItemClickListener, ImageDetailDataSource {
	@SuppressWarnings("unused")
	private static final String TAG = "ImageGridFragment";

	private static final String IMAGE_CACHE_DIR = "thumbs";
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageThumbGridAdapter mAdapter;
	private RFApplication mApp;
	private SearchView mSearchView;
	/**
	 * Static, so it is shared by every instance of this fragment; onItemClick sets it and the
	 * pager reads and writes it through the data source methods.
	 */
	static int selectedPhotoIndex;
	/**
	 * Feed numbers are sent as strings with each request and compared with the feedtype extra of
	 * each reply.
	 */
	private static final int FRESH_TAG = 0;
	private static final int FOLLOWING_TAG = 1;
	private ProgressBar proB;
	private Button btn_fresh;
	private Button btn_following;
	private TextView title_noImages;

	int feedType = FRESH_TAG;
	private RFLogin currentUser;
	/**
	 * Starts at 1. loadMoreData increments it before asking, a failed reply decrements it, and a
	 * successful append sets it to the page the reply reports.
	 */
	int currentPage = 1;
	/**
	 * Page size sent with every feed request.
	 */
	final int totalSearchedItem = 20;
	List<RFMission> missionLists;
	RFMission missionObj;
	private Future<?> mPhotosListRequest;
	private Future<?> mCurrentMissionRequest;
	public RFPhotoList photoList;
	/**
	 * Per-feed caches. The completed receiver points the cache for the current feedType at
	 * photoList itself, so later appends to photoList also reach the cache.
	 */
	public RFPhotoList freshPhotoList;
	public RFPhotoList followPhotoList;
	/**
	 * Keeps the scroll listener from asking for another page while one is pending; either receiver
	 * or a feed switch clears it.
	 */
	boolean isLoadMore = false;
	boolean isLastPage = false;
	/**
	 * How close, in items, the visible window may come to the end of the grid before the next page
	 * is requested.
	 */
	int visibleThreshold = 10;
	boolean proceedSearch;
	private GridView mGridView;
	private LocalBroadcastManager bm;
	protected LinearLayout mainLayout;

	public NewsFeedFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mApp == null)
			mApp = (RFApplication) getActivity().getApplication();
		// The username is sent with every feed request, so a logged-in user must exist before
		// loadThumbImages runs.
		currentUser = mApp.getService().userLogin;
		setHasOptionsMenu(true);
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		// These receivers stay registered until onDestroy, not onDestroyView, so a reply can
		// arrive while no view exists.
		bm = LocalBroadcastManager.getInstance(getActivity());
		bm.registerReceiver(mPhotoListCompleted, new IntentFilter(
				"GetNewsFeedCompleted"));
		bm.registerReceiver(mPhotoListFailed, new IntentFilter(
				"GetNewsFeedFailed"));
		bm.registerReceiver(mUploadCompleted, new IntentFilter(
				"UploadPhotoCompleted"));
		bm.registerReceiver(mUploadFailed, new IntentFilter("UploadPhotoFailed"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.news_feed_fragment,
				container, false);

		mGridView = (GridView) view.findViewById(R.id.grid_view);
		mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);
		proB = (ProgressBar) view.findViewById(R.id.progressBar_newsfeed);
		btn_fresh = (Button) view.findViewById(R.id.button_fresh);
		btn_following = (Button) view.findViewById(R.id.button_following);
		title_noImages = (TextView) view
				.findViewById(R.id.title_no_image_yet);
		// After the detail pager is popped, this fragment is reattached with photoList still set,
		// so the grid is rebuilt from it without a request.
		if (mGridView != null && photoList != null) {
			setAdapterAndDrawGridView();
		}
		// Only a fragment with no list loads here, and it always starts with page 1 of the fresh
		// feed.
		if (photoList == null) {
			showLoading();
			feedType = FRESH_TAG;
			loadThumbImages(currentPage, feedType);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		activity.getActionBar().setTitle(R.string.news_feed);
		if (activity != null) {
			btn_fresh.setOnClickListener(
					mFeedOnClickListener);
			btn_following.setOnClickListener(
					mFeedOnClickListener);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// False is returned even after starting the search, so the item is not reported as
		// consumed.
		switch (item.getItemId()) {
		case R.id.custom_search:
			Intent searchIntent = new Intent(getActivity(),
					SearchUsersKeywordsActivity.class);
			searchIntent.putExtra(SearchUsersKeywordsActivity.ACTION_CODE,
					1001);
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(searchIntent);
			break;
		default:
			break;
		}

		return false;
	}

	@Override
	public boolean onQueryTextChange(String keyword) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String keyword) {
		// An empty result covers both an empty query and a filtered word, and both get the same
		// dialog.
		String checkedKeyword = InputStringCheck(keyword);
		if (checkedKeyword.length() != 0) {
			Intent intent = new Intent(getActivity(), SearchActivity.class);
			intent.putExtra("keyword", checkedKeyword);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					getActivity());
			alertDialogBuilder.setTitle(R.string.no_image_found);
			alertDialogBuilder.setMessage(R.string.please_enter_another_keyword);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

						}
					});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
		return false;
	}

	@Override
	public boolean onClose() {
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		selectedPhotoIndex = position;

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ImageDetailPager df = new ImageDetailPager();
		df.dataSource = this;

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add(R.id.realtabcontent, df, "kImgDetailPager");

		ft.addToBackStack(null);
		ft.detach(this);
		ft.commit();

	}

	// Returns the URL-encoded, lowercased keyword, or an empty string if it
	// contains a filtered word.
	@SuppressLint("DefaultLocale")
	public String InputStringCheck(String keyw) {

		// Each entry is checked as a substring of the encoded keyword, so a keyword like "glass"
		// also comes back empty because it contains "ass".
		String[] pornFilter = { "nude", "naked", "breast", "breasts", "boobs",
				"bosom", "boob", "topless", "sex", "penis", "condom",
				"vagina", "nudity", "erotic", "nipple", "nipples", "ass",
				"asses", "bum", "tit", "tits", "fuck", "intercourse", "nude",
				"sexy", "cock", "labia", "pubic", "anus", "anal", "rectum",
				"dildo", "vibrator", "bare" };
		int len = pornFilter.length;
		try {
			// Encoding happens before matching and lowercasing, so "Red Car" becomes "red+car",
			// which is also the form passed on to SearchActivity. If encoding throws, the keyword
			// is checked as given, not lowercased.
			keyw = URLEncoder.encode(keyw, "utf-8");
			keyw = keyw.toLowerCase();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < len; i++) {
			if (keyw.equalsIgnoreCase(pornFilter[i])
					|| keyw.contains(pornFilter[i])) {

				keyw = "";
				break;
			}
		}

		return keyw;

	}

	/**
	 * Brings the overlay and spinner above the grid; needs the views found in onCreateView.
	 */
	private void showLoading() {
		mainLayout.setVisibility(View.VISIBLE);
		mainLayout.bringToFront();
		proB.setVisibility(View.VISIBLE);
		proB.bringToFront();
	}

	private void hideLoading() {
		// The null check lets a receiver call this before onCreateView has set the views.
		if (mainLayout != null && proB != null) {
			mainLayout.setVisibility(View.GONE);
			proB.setVisibility(View.GONE);
		}
	}

	// load images
	public void loadThumbImages(int pageNum, int feedtype) {
		// Any earlier request is cancelled first, and mPhotosListRequest then tracks only the
		// newest one. The reply comes back as a GetNewsFeedCompleted or GetNewsFeedFailed
		// broadcast.
		mApp.getService().getClient()
				.cancel(getActivity(), true, mPhotosListRequest);
		// Timeout is in milliseconds, so this allows 30 seconds.
		mApp.getService().getClient().setTimeout(30000);
		mPhotosListRequest = mApp.getService().getNewsFeed(
				currentUser.username, pageNum, totalSearchedItem,
				String.valueOf(feedtype));

	}

	
	
	private void setAdapterAndDrawGridView() {
		if (mGridView == null) {
			Log.d("yy", "mGridView NPE");
			return;
		}
		// A fresh adapter starts with no column count, so the layout listener below has to compute
		// it again.
		mAdapter = new ImageThumbGridAdapter(getActivity(), photoList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (photoList != null) {
					// Once currentPage reaches the reported page count, no more pages are asked
					// for until a feed switch clears isLastPage.
					if (currentPage >= photoList.pages) {
						isLastPage = true;
					}
					// Request the next page when close to the end of the grid
					if (!isLastPage && !isLoadMore
							&& ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
						isLoadMore = true;
						loadMoreData();
					}
				}
			}
		});
		// Columns are derived from the laid-out width. For example, a 720-pixel grid with
		// 100-pixel thumbs and 20-pixel spacing gives floor(720 / 120) = 6 columns, each 720 / 6 -
		// 20 = 100 pixels high.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Zero means no column count has been set yet. A width too narrow for one
						// column leaves it at zero, so a later layout pass tries again.
						if (mAdapter.getNumColumns() == 0) {
							final int numColumns = (int) Math.floor(mGridView
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							if (numColumns > 0) {
								final int columnWidth = (mGridView.getWidth() / numColumns)
										- mImageThumbSpacing;

								mAdapter.setNumColumns(numColumns);
								mAdapter.setItemHeight(columnWidth);

							}
						}
					}
				});

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("Debug", "News destroyview!!!");

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Debug", "News Resume!!!");

		// Restores the highlight for the feed that was active before the fragment was detached.
		btn_fresh.setSelected(feedType == FRESH_TAG);
		btn_following.setSelected(feedType == FOLLOWING_TAG);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("Debug", "News Destroy!!!");

		// Pairs with the registrations in onCreate.
		bm.unregisterReceiver(mPhotoListCompleted);
		bm.unregisterReceiver(mPhotoListFailed);
		bm.unregisterReceiver(mUploadCompleted);
		bm.unregisterReceiver(mUploadFailed);

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("Debug", "News Pause!!!");

		if (mSearchView != null && mSearchView.isEnabled()) {
			mSearchView.clearFocus();
		}
	}

	@Override
	public boolean isTabBarVisibleOnView() {
		return true;
	}

	private BroadcastReceiver mPhotoListCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A reply for the feed no longer shown, already being read when the switch cancelled
			// its request, is dropped.
			if (!String.valueOf(feedType).equals(intent.getStringExtra("feedtype"))) {
				return;
			}
			// photoList is null only while waiting for a first page, either at start or after
			// switching to a feed with no cache. Then the reply becomes the list; any other reply
			// is a further page to append.
			if (photoList == null) {
				photoList = intent.getExtras().getParcelable("result");
				if (photoList != null) {
					setAdapterAndDrawGridView();
					// A total of 0, or a reply without a parcel, shows the no-images title instead
					// of an empty grid.
					if (photoList.total == 0) {
						title_noImages
								.setVisibility(View.VISIBLE);
						title_noImages.bringToFront();

					}
				} else {
					title_noImages.setVisibility(View.VISIBLE);
					title_noImages.bringToFront();

				}

			} else {
				RFPhotoList tempPL = intent.getExtras().getParcelable("result");
				// Only the paging fields and photos are copied into the existing list object, so
				// the adapter and the feed cache keep pointing at the same data.
				photoList.page = tempPL.page;
				photoList.pages = tempPL.pages;
				photoList.perPage = tempPL.perPage;
				photoList.total = tempPL.total;
				for (int i = 0; i < tempPL.photos.size(); i++) {
					RFPhoto rfp = tempPL.photos.get(i);
					photoList.photos.add(rfp);
				}
				// The page comes from the reply rather than from the local count, so the next
				// loadMoreData asks for the page after the one actually received.
				currentPage = photoList.page;
				isLoadMore = false;
				Log.d("Debug", "update1= " + photoList.photos.size());
				Log.d("Debug", "update2= " + currentPage);
				mAdapter.notifyDataSetChanged();

				// Announces the appended page on the local bus, alongside the adapter refresh.
				bm.sendBroadcast(new Intent("loadMoreSuccess"));
			}

			hideLoading();

			// Caches the list under the feed that was active when the reply arrived.
			if (feedType == FRESH_TAG) {
				freshPhotoList = photoList;
			} else if (feedType == FOLLOWING_TAG) {
				followPhotoList = photoList;
			}
		}

	};

	private BroadcastReceiver mPhotoListFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// With a list present the failure was a further page, so the increment made in
			// loadMoreData is undone and the same page is asked for next time. A failed first page
			// takes the loading overlay away, so a feed button can ask again.
			if (photoList != null) {
				isLoadMore = false;
				currentPage--;
				bm.sendBroadcast(new Intent("loadMoreFailed"));
			}
			hideLoading();
			Toast.makeText(context, R.string.get_photo_list_failed,
					Toast.LENGTH_SHORT).show();
		}
	};

	private View.OnClickListener mFeedOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			isLoadMore = false;
			// A page still pending for the feed being left is cancelled, so it is not appended to
			// the feed shown next.
			mApp.getService().getClient().cancel(getActivity(), true, mPhotosListRequest);
			isLastPage = false;
			mGridView.smoothScrollToPosition(0);
			title_noImages.setVisibility(View.GONE);

			// A feed with a cached, non-empty list is shown at once and resumes from its cached
			// page. Otherwise photoList is cleared so the completed receiver treats the reply as a
			// first page.
			switch (v.getId()) {

			case R.id.button_fresh:
				btn_fresh
						.setBackgroundResource(R.color.green_blue);
				btn_following
						.setBackgroundResource(R.color.black);
				feedType = FRESH_TAG;
				if (freshPhotoList == null
						|| freshPhotoList.photos.size() == 0) {
					currentPage = 1;
					photoList = null;
					showLoading();
					loadThumbImages(currentPage, feedType);
				} else {
					photoList = freshPhotoList;
					currentPage = freshPhotoList.page;
					mAdapter.setPhotoList(photoList);
				}
				break;

			case R.id.button_following:
				btn_fresh
						.setBackgroundResource(R.color.black);
				btn_following
						.setBackgroundResource(R.color.green_blue);
				feedType = FOLLOWING_TAG;

				if (followPhotoList == null
						|| followPhotoList.photos.size() == 0) {
					currentPage = 1;
					photoList = null;
					showLoading();
					loadThumbImages(currentPage, feedType);
				} else {
					photoList = followPhotoList;
					currentPage = followPhotoList.page;
					mAdapter.setPhotoList(photoList);
				}
				break;
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	private BroadcastReceiver mUploadCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			Toast.makeText(ctx, R.string.photo_has_been_uploaded,
					Toast.LENGTH_SHORT).show();
		}
	};

	private BroadcastReceiver mUploadFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			Toast.makeText(ctx, R.string.photo_upload_failed,
					Toast.LENGTH_SHORT).show();
			Log.d("yy", "upload failed ");
		}
	};

	@Override
	public int numberOfPhotos() {
		// Reads photoList directly, so a list must already be loaded.
		return photoList.photos.size();
	}

	@Override
	public int getSelectedPhotoIndex() {
		return selectedPhotoIndex;
	}

	@Override
	public void setSelectedPhotoIndex(int idx) {
		selectedPhotoIndex = idx;
	}

	@Override
	public RFPhotoList getPhotoList() {
		return photoList;
	}

	@Override
	public void replaceUpdatedPhotoAtIndex(int idx, RFPhoto p) {
		// Replaces in place, so idx must be inside the current list.
		photoList.photos.set(idx, p);
	}

	@Override
	public void loadMoreData() {
		currentPage++;
		Log.d("Debug", "News Load= " + currentPage);

		loadThumbImages(currentPage, feedType);
	}

	@Override
	public int getTotalViewedPage() {
		return currentPage;
	}

	@Override
	public boolean getIsAtLastPage() {
		return isLastPage;
	}

	@Override
	public void setIsAtLastPage(boolean stat) {
		isLastPage = stat;
	}

	@Override
	public boolean getIsLoadingMoreData() {
		return isLoadMore;
	}

	@Override
	public void setIsLoadingMoreData(boolean stat) {
		isLoadMore = stat;
	}

}
