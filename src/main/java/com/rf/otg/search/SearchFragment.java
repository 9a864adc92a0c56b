/*
 * Shows a paged grid of photo thumbnails for a keyword search, and opens a detail pager when a
 * thumbnail is tapped. The keyword comes from the activity's intent extras or from the search
 * view, where InputStringCheck filters and URL-encodes it. loadThumbImages sends the request
 * through the application's service, and the reply is picked up by the two local-broadcast
 * receivers. photoList, currentPage, isLoadMore and isLastPage are shared by the receivers, the
 * scroll listener and the data-source methods the pager calls. A null photoList means the next
 * successful reply replaces the grid; otherwise the new page is appended. The scroll listener
 * raises isLoadMore and loadMoreData increments currentPage before each request, and a reply
 * clears the flag, rolling the page back when the result is empty or the request failed.
 */
package com.rf.otg.search;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.image.ui.ImageDetailDataSource;
import com.rf.otg.image.ui.ImageDetailPager;
import com.rf.otg.image.ui.ImageThumbGridAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Future;

public class SearchFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		AdapterView.OnItemClickListener, ImageDetailDataSource {
	private static final String TAG = "SearchFragment";
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private SearchView mSearchView;
	private ProgressBar proB;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private GridView mGridView;
	private ImageThumbGridAdapter mAdapter;
	private Future<?> mPhotoSearchListRequest;
	String kword = null;
	int currentPage = 1;
	/**
	 * Page size sent with every request: 20 photos per page.
	 */
	final int totalSearchedItem = 20;
	RFPhotoList photoList;
	private ActionBar actionBar;

	/**
	 * Static, so every instance shares it; it holds the tapped position that the pager reads back
	 * through getSelectedPhotoIndex.
	 */
	static int selectedPhotoIndex;

	/**
	 * Set only by onQueryTextSubmit, so that the first successful reply to a typed search takes
	 * focus off the search view once.
	 */
	boolean isSearchKword;

	boolean isLoadMore = false, isLastPage = false;
	/**
	 * The next page is requested when the count of items not on screen is at most the first
	 * visible position plus this value (see the scroll listener).
	 */
	int visibleThreshold = 10;

	private LocalBroadcastManager bm;
	private RFApplication mApp;

	private BroadcastReceiver mPhotoSearchListCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A reply while no search or next page is awaited is another search screen's, which
			// shares these actions and can be opened over this one.
			if (photoList != null && !isLoadMore) {
				return;
			}
			RFPhotoList _photoList = ((RFPhotoList) intent.getExtras().getParcelable("result"));
			Log.d("Debug", "here???0= " + _photoList.total);

			// With no results on a first search, only the dialog is shown. During a load-more, the
			// flag is also cleared and the page is rolled back (for example 3 back to 2), so a
			// later scroll asks for the same page again.
			if (_photoList.total == 0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				// set title
				alertDialogBuilder.setTitle(getResources().getString(R.string.no_image_found));
				// set dialog message
				alertDialogBuilder.setMessage(getResources().getString(R.string.please_enter_another_keyword))
						.setCancelable(false).setPositiveButton(getResources().getString(R.string.okay),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// if this button is clicked, close
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				if (photoList != null) {
					isLoadMore = false;
					currentPage--;
				}
			} else {
				if (isSearchKword) {
					mSearchView.clearFocus();
					isSearchKword = false;
				}
				// Turns the encoded plus forms and '+' back into spaces for the title, so
				// "red%2Bcar" shows as "Search: red car".
				actionBar.setTitle("Search: " + kword.replace("%252B", " ").replace("%2B", " ").replace("+", " "));
				if (photoList == null) {
					photoList = _photoList;
					Log.d("Debug", "here???2= " + photoList.photos.size());
					setAdapterAndDrawGridView();
				}

				else {
					// The new photos are added to the existing list, which the adapter already
					// holds, so notifyDataSetChanged is enough to show them.
					RFPhotoList tempPL = ((RFPhotoList) intent.getExtras().getParcelable("result"));
					photoList.page = tempPL.page;
					photoList.pages = tempPL.pages;
					photoList.perPage = tempPL.perPage;
					photoList.total = tempPL.total;
					for (int i = 0; i < tempPL.photos.size(); i++) {
						RFPhoto rfp = tempPL.photos.get(i);
						photoList.photos.add(rfp);
					}
					// The page number is taken from the server's reply rather than from the local
					// counter.
					currentPage = photoList.page;
					isLoadMore = false;
					Log.d("Debug", "update1= " + photoList.photos.size());
					Log.d("Debug", "update2= " + currentPage);
					mAdapter.notifyDataSetChanged();
					// Tells any listener waiting on the next page that it has arrived.
					bm.sendBroadcast(new Intent("loadMoreSuccess"));
				}
			}
			hideLoading();
		}
	};

	private BroadcastReceiver mPhotoSearchListFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Another screen's reply, as in mPhotoSearchListCompleted.
			if (photoList != null && !isLoadMore) {
				return;
			}
			Log.d("des", "failed");
			hideLoading();

			if (photoList != null) {
				isLoadMore = false;
				currentPage--;
				// Rolls back the page that loadMoreData counted and tells waiting listeners the
				// load failed. On a first search there is nothing to roll back.
				bm.sendBroadcast(new Intent("loadMoreFailed"));
			}
			Toast.makeText(context,
					String.format(getResources().getString(
							R.string.get_search_photolist_failed)), Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The first page is requested here, before any view exists; the receivers draw the grid
		// when the reply comes.
		Bundle b = getActivity().getIntent().getExtras();
		if (b != null) {
			kword = b.getString("keyword");
		}
		// Thumbnail size and spacing are used later by the layout listener to work out the column
		// count.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		loadThumbImages(currentPage, kword);

		bm = LocalBroadcastManager.getInstance(getActivity());
		// Receivers are registered here and unregistered in onDestroy, so a reply that arrives
		// while the screen is paused is still taken.
		bm.registerReceiver(mPhotoSearchListCompleted, new IntentFilter("GetSearchPhotoListCompleted"));
		bm.registerReceiver(mPhotoSearchListFailed, new IntentFilter("GetSearchPhotoListFailed"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaceState) {
		View view = inflater.inflate(R.layout.search_fragment, container, false);

		mGridView = (GridView) view.findViewById(R.id.grid_search);
		proB = (ProgressBar) view.findViewById(R.id.progressBar_search);
		// The spinner stays up until one of the receivers calls hideLoading, or at once when the
		// results are already loaded.
		showLoading();
		if (mGridView != null) {
			mGridView.setOnItemClickListener(this);
			// A recreated view reuses the results already loaded, for which no reply will come.
			if (photoList != null) {
				setAdapterAndDrawGridView();
				hideLoading();
			}
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity != null) {
			actionBar = getActivity().getActionBar();
			// Hides the up arrow. The title is built from the keyword, with encoded pluses shown
			// as spaces.
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setTitle(getResources().getString(R.string.search) + ": "
					+ kword.replace("%252B", " ").replace("%2B", " ").replace("+", " "));
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_menu, menu);
		// The search view is the menu item's action view, so setupSearchView can only run once the
		// menu is inflated.
		mSearchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		setupSearchView();
	}

	private void setupSearchView() {
		mSearchView.setIconifiedByDefault(true);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null) {
			// Uses the hosting activity's searchable configuration for the search view.
			SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
			mSearchView.setSearchableInfo(info);
		}

		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for this item lets the activity or other fragments handle it.
		switch (item.getItemId()) {
		case R.id.menu_mission:
			return false;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public boolean onQueryTextChange(String newText) {
		return false;
	}

	public boolean onQueryTextSubmit(String keyword) {
		// InputStringCheck returns an empty string for a blocked word, so that case falls into the
		// "no image found" dialog below.
		kword = InputStringCheck(keyword);
		if (kword.length() != 0) {
			
			isLoadMore = false;
			isLastPage = false;
			currentPage = 1;
			// Clearing photoList makes the next result replace the grid instead of appending; the
			// grid is emptied so no thumbnail of the last search is tapped.
			photoList = null;
			// Resets paging state so the new keyword starts again from page 1.
			mGridView.setAdapter(null);
			isSearchKword = true;

			showLoading();
			loadThumbImages(currentPage, kword);
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			// set title
			alertDialogBuilder.setTitle(getResources().getString(R.string.no_image_found));
			// set dialog message
			alertDialogBuilder.setMessage(getResources().getString(R.string.please_enter_another_keyword))
					.setCancelable(false).setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// if this button is clicked, close
									dialog.cancel();
								}
							});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

		}
		// Returning false lets the SearchView carry on with its default handling of the submit.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// setSelectedPhotoIndex also hands the photo to the activity's share items, so it runs
		// before the pager opens.
		setSelectedPhotoIndex(position);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ImageDetailPager df = new ImageDetailPager();
		// The pager reads photos and paging state back through this fragment as its data source.
		df.dataSource = this;
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.fragment_search, df, "kImgDetailPager");
		// Back returns from the pager to this grid.
		ft.addToBackStack(null);
		ft.commit();
	}

	// Returns the URL-encoded, lower-cased keyword, or an empty string if it contains a blocked word.
	@SuppressLint("DefaultLocale")
	public String InputStringCheck(String keyw) {
		String[] nudityWords = { "nude", "naked", "breast", "breasts", "boobs", "bosom", "boob", "topless", "sex",
				"penis", "condom", "vagina", "nudity", "erotic", "nipple", "nipples", "ass", "asses", "bum", "tit",
				"tits", "fuck", "intercourse", "nude", "sexy", "cock", "labia", "pubic", "anus", "anal", "rectum",
				"dildo", "vibrator", "bare" };
		int len = nudityWords.length;
		try {
			// Encodes first and then lower-cases, so "Red Car" becomes "red+car". The check below
			// is a substring match on that string, so "glasses" is blocked because it contains
			// "ass".
			keyw = URLEncoder.encode(keyw, "utf-8");
			keyw = keyw.toLowerCase();
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the keyword is checked unencoded and in its original case.
			e.printStackTrace();
		}
		for (int i = 0; i < len; i++) {
			if (keyw.equalsIgnoreCase(nudityWords[i]) == true) {
				keyw = "";
				break;
			} else if (keyw.contains(nudityWords[i]) == true) {
				keyw = "";
				break;
			}
		}
		return keyw;
	}

	private void showLoading() {
		proB.setVisibility(View.VISIBLE);
		// Keeps the spinner drawn above the grid.
		proB.bringToFront();
	}

	private void hideLoading() {
		proB.setVisibility(View.GONE);
	}

	public void loadThumbImages(int pageNum, String keyword) {
		// Normalises the separators to '+': "%252B", "%2B", spaces and '-' all become '+', so
		// "red-car" is sent as "red+car".
		keyword = keyword.replace("%252B", "+").replace("%2B", "+").replace(" ", "+").replace("-", "+");
		mApp = (RFApplication) getActivity().getApplication();
		// Cancels the request held from the previous call before starting a new one.
		mApp.getService().getClient().cancel(getActivity(), true, mPhotoSearchListRequest);

		
		// Timeout in milliseconds, 30 seconds.
		mApp.getService().getClient().setTimeout(30000);
		
		// The returned Future is kept so that the next call can cancel it.
		mPhotoSearchListRequest = mApp.getService().getSearchPhotoList(currentPage, totalSearchedItem, keyword);
	}

	private void setAdapterAndDrawGridView() {
		// The adapter wraps photoList itself; later pages are appended to the same list.
		mAdapter = new ImageThumbGridAdapter(getActivity(), photoList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (photoList != null) {

					// pages comes from the latest reply, so once currentPage reaches it no further
					// page is requested.
					if (currentPage >= photoList.pages)
						isLastPage = true;
					if (!isLastPage) {
						if (!isLoadMore) {
							// Example: 40 items, 12 visible and the first visible at position 20
							// gives 40 − 12 = 28 ≤ 30, so the next page loads. Setting isLoadMore
							// first stops later scroll events from sending the same request again.
							if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
								isLoadMore = true;
								loadMoreData();

							}
						}
					}
				}
			}
		});
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Worked out only once, on the first layout where the adapter still has no column
				// count. Example: width 1080, thumbnail 200, spacing 10 gives 1080/210 = 5 columns
				// and 1080/5 − 10 = 206, used as the item height so cells are square.
				if (mAdapter.getNumColumns() == 0) {
					final int numColumns = (int) Math.floor(mGridView.getWidth()
							/ (mImageThumbSize + mImageThumbSpacing));
					if (numColumns > 0) {
						final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
						mAdapter.setNumColumns(numColumns);
						mAdapter.setItemHeight(columnWidth);
					}
				}
			}
		});

	}

	@Override
	public boolean onClose() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		bm.unregisterReceiver(mPhotoSearchListCompleted);
		bm.unregisterReceiver(mPhotoSearchListFailed);

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	@Override
	public boolean isTabBarVisibleOnView() {

		return false;
	}

	@Override
	public int numberOfPhotos() {
		// Counts the photos of every loaded page, not the server's total.
		return photoList.photos.size();
	}

	@Override
	public int getSelectedPhotoIndex() {

		return selectedPhotoIndex;
	}

	@Override
	public void setSelectedPhotoIndex(int idx) {
		selectedPhotoIndex = idx;

		RFPhoto shareItem = photoList.photos.get(idx);

		// Assumes the host activity is a SearchActivity, as the cast requires.
		SearchActivity act = (SearchActivity) getActivity();

		act.getShareItems(shareItem);
	}

	@Override
	public RFPhotoList getPhotoList() {
		return photoList;
	}

	@Override
	public void replaceUpdatedPhotoAtIndex(int idx, RFPhoto p) {
		// Replaces the photo in the same list that the adapter shows.
		photoList.photos.set(idx, p);
	}

	@Override
	public void loadMoreData() {
		// Counted before the request; the receivers undo this on an empty or failed reply.
		currentPage++;
		Log.d("Debug", "Search Load= " + currentPage);

		loadThumbImages(currentPage, kword);

	}

	@Override
	public int getTotalViewedPage() {
		return currentPage;
	}

	@Override
	public boolean getIsAtLastPage() {
		return isLastPage;
	}

	/**
	 * Lets the data-source user override the paging flags kept by the scroll listener.
	 */
	public void setIsAtLastPage(boolean stat) {
		isLastPage = stat;
	}

	@Override
	public boolean getIsLoadingMoreData() {
		return isLoadMore;
	}

	public void setIsLoadingMoreData(boolean stat) {
		isLoadMore = stat;
	}
}
