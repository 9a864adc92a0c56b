/*
 * Shows a grid of photo thumbnails found by a keyword search, and loads further pages as the user
 * scrolls. A keyword from the keyboard's search action or the menu button passes through
 * InputStringCheck. Then loadThumbImages asks the application's service for one page. Replies
 * arrive as local broadcasts: the first one installs the photo list and adapter, and later ones
 * append to them. Tapping a thumbnail records its index, builds a share link and opens
 * ImageDetailPager with this fragment as its data source, so the pager can reach the same list and
 * paging flags through the accessors at the end.
 */
package com.rf.otg.search;

import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.image.ui.ImageDetailDataSource;
import com.rf.otg.image.ui.ImageDetailPager;
import com.rf.otg.image.ui.ImageThumbGridAdapter;
import com.rf.otg.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Future;

public class KeywordSearchFragment extends Fragment implements
		OnItemClickListener, ImageDetailDataSource{

	private static final String TAG = "SearchFragment";
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private GridView mGridView;
	private ProgressBar proB;
	private ImageThumbGridAdapter mAdapter;
	private RFApplication mApp ;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	/**
	 * Link built by getShareItems for the most recently tapped photo.
	 */
	String currentShareLink = null;

	
	Button btn_search;
	EditText editText;
	
	/**
	 * Last submitted keyword after InputStringCheck; loadMoreData sends it again for every later
	 * page.
	 */
	String kword = null;
	/**
	 * Null means nothing has been shown for the current search, so the completed receiver installs
	 * the next reply instead of appending it.
	 */
	RFPhotoList photoList;
	/**
	 * One-based number of the last page requested; it is raised before a next-page request and
	 * lowered again if that request fails or comes back empty.
	 */
	int currentPage =1;
	/**
	 * Page size sent with every request: 20 photos each.
	 */
	final int totalSearchedItem =20;
	/**
	 * True while a next page is awaited; it stops the scroll listener from sending a second
	 * request and lets both receivers accept the reply.
	 */
	boolean isLoadMore= false;
	boolean isLastPage = false;
	private LocalBroadcastManager bm;
	private Future<?> mPhotoSearchListRequest;
	/**
	 * A next page is requested once 10 or fewer items remain below the visible ones.
	 */
	int visibleThreshold =10;
	
	/**
	 * Set when a search is submitted and cleared by the first non-empty reply.
	 */
	boolean isSearchKword;
	/**
	 * Static, so the index is shared by every instance of this fragment.
	 */
	static int selectedPhotoIndex;
	
	/**
	 * Only the keyboard's search action is handled; returning false for other actions leaves them
	 * to the default handling.
	 */
	private OnEditorActionListener onEditorActionListener = new OnEditorActionListener() {

		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent keyEvent) {

			boolean handled = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// hide virtual keyboard
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Log.d("TextView", v.getText().toString());
				kword = v.getText().toString();
				
				textSubmit(kword);
				handled = true;
			}

			return handled;
		}
	};

	
	public KeywordSearchFragment() {
		

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu to be called, which supplies the search button.
		setHasOptionsMenu(true);
		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		
		// call api to get images 
		loadThumbImages(currentPage,kword);
		// get the local broadcast manager
		bm = LocalBroadcastManager.getInstance(getActivity());
		// Receivers are registered here and unregistered in onDestroy, so a page that the pager
		// asks for while it replaces this fragment still arrives.
		bm.registerReceiver(mPhotoSearchListCompleted, new IntentFilter(
				"GetSearchPhotoListCompleted"));
		bm.registerReceiver(mPhotoSearchListFailed, new IntentFilter(
				"GetSearchPhotoListFailed"));
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear(); // remove menu items from search fragment
		// Inflate the menu resource
		inflater.inflate(R.menu.menu_search_keyword, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_seach_keyword_btn_search:
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			kword = editText.getText().toString();
			textSubmit(kword);
			
			break;

		default:

			break;

		}

		// Returns false even after a search, so the menu event is not marked as consumed here.
		return false;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View keywordView = inflater.inflate(R.layout.search_keyword_fragment,
				null);
		editText = (EditText) keywordView.findViewById(R.id.et_search_keyword);
		editText.requestFocus();
		editText.setOnEditorActionListener(onEditorActionListener);
		mGridView = (GridView) keywordView.findViewById(R.id.grid_search);
		proB = (ProgressBar) keywordView.findViewById(R.id.progressBar_search);
		
		if (mGridView != null) {
			mGridView.setOnItemClickListener(this);
			// When the view is rebuilt, for example after Back from the detail pager, a list that
			// is already loaded is redrawn at once instead of waiting for a new reply.
			if( photoList!= null){
				setAdapterAndDrawGridView();
			}
		}
		return keywordView;
	}

	/**
	 * An empty result from InputStringCheck, from blank input or a blocked word, shows a dialog
	 * and sends no request; otherwise the paging state is reset to page 1 before the new request.
	 */
	public void textSubmit(String keyword) {
		kword =InputStringCheck(keyword);
		if (kword.length()!= 0){
			isLoadMore= false;
			isLastPage=false;
			currentPage =1;
			// Clearing the list makes the next completed result replace the grid instead of
			// appending to it; the grid is emptied so no thumbnail of the last search is tapped.
			photoList =null;
			mGridView.setAdapter(null);
			isSearchKword = true;
			showLoading();
			// call api to get images again through keyword
			loadThumbImages(currentPage, kword);

		}else{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder
				.setTitle(getResources().getString(R.string.no_image_found));
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.please_enter_another_keyword));
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(
				getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		}
		

	}

	/**
	 * The index and share link are set before the pager is created, so getSelectedPhotoIndex
	 * already returns the tapped position.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		setSelectedPhotoIndex(position);

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ImageDetailPager df = new ImageDetailPager();
		df.dataSource = this;
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Added to the back stack, so Back returns to this grid, whose view is then rebuilt
		// through onCreateView.
		ft.replace(android.R.id.tabcontent, df, "kImgDetailPager");
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Returns the keyword URL-encoded and lowercased, or an empty string if it contains any listed
	 * word as a substring; for example, "Sea Shell" becomes "sea+shell". If encoding fails, the
	 * keyword is checked as given, without lowercasing.
	 */
	@SuppressLint("DefaultLocale")
	public String InputStringCheck(String keyw){
		// keywords that cancel the search
		String[] nudityWords ={"nude","naked","breast","breasts","boobs","bosom","boob","topless","sex","penis","condom","vagina",
				"nudity","erotic","nipple","nipples","ass","asses","bum","tit","tits","fuck","intercourse","nude",
				"sexy","cock","labia","pubic","anus","anal","rectum","dildo","vibrator","bare"};
		int len= nudityWords.length;
		try {
			// URL-encode the keyword, then lowercase it
			keyw= URLEncoder.encode(keyw, "utf-8");
			keyw=keyw.toLowerCase();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		for(int i=0; i<len; i++){
			// if the request includes an unsafe word, cancel it
			if(keyw.equalsIgnoreCase(nudityWords[i])||keyw.contains(nudityWords[i])){
				keyw="";
				break;
			}
		}
						
		return keyw;		
	}
	

	private void showLoading() {
		proB.setVisibility(View.VISIBLE);
		proB.bringToFront();

	}

	private void hideLoading() {
		proB.setVisibility(View.GONE);

	}
	/**
	 * A null keyword sends nothing. Encoded plus signs, spaces and hyphens all become "+", so
	 * "red-car" is sent as "red+car". The result is not returned; it arrives later through the
	 * broadcasts registered in onCreate.
	 */
	public void loadThumbImages(int page, String kw) {
		if (kw != null) {
			// correct the keyword
			kw = kw.replace("%252B", "+");
			kw = kw.replace("%2B", "+");
			kw = kw.replace(" ", "+");
			kw = kw.replace("-", "+");
			mApp =(RFApplication) getActivity().getApplication();
			// Any earlier search still running is cancelled, so one request is in flight at a
			// time.
			mApp.getService().getClient().cancel(getActivity(), true, mPhotoSearchListRequest);
			mApp.getService().getClient().setTimeout(30*1000);
			mPhotoSearchListRequest =mApp.getService().getSearchPhotoList(currentPage, totalSearchedItem, kw);

		}

	}
	/**
	 * Builds a new adapter over the current photoList; it runs on the first reply of a search and
	 * again whenever the view is rebuilt.
	 */
	private void setAdapterAndDrawGridView() {
		mAdapter = new ImageThumbGridAdapter(getActivity(), photoList);
		mGridView.setAdapter(mAdapter);
		// Scroll listener, when near the end of the list, requests the next page of pictures
		mGridView.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {

			}

			public void onScroll(AbsListView absListView,
					int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (photoList != null) {

					// pages comes from the latest reply, so once currentPage reaches it, no
					// further page is requested.
					if (currentPage >= photoList.pages) {
						isLastPage = true;
					}
					// Example: with 40 items, 12 visible and the first visible at 18, 40 - 12 = 28
					// and 18 + 10 = 28, so the next page is requested.
					if (!isLastPage && !isLoadMore
							&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
						isLoadMore = true;
						loadMoreData();
					}
				}
			}
		});

		// This listener is used to get the final width of the GridView and then calculate the
		// number of columns and the width of each column. 
		//The width of each column is variable since the number of columns can change depending on the width of the device.
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						// The layout listener fires on every layout pass; the zero check sizes the
						// columns only once per adapter. Example: a width of 1080 with a thumbnail
						// of 200 and spacing of 16 gives 1080 / 216 = 5 columns, each 1080 / 5 -
						// 16 = 200 wide.
						if (mAdapter.getNumColumns() == 0) {
							final int numColumns = (int) Math
									.floor(mGridView.getWidth()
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

	private BroadcastReceiver mPhotoSearchListCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A reply while no search or next page is awaited is SearchActivity's, which shares
			// these actions and can be opened while this fragment stays registered.
			if (photoList != null && !isLoadMore) {
				return;
			}
			RFPhotoList _photoList = intent.getExtras().getParcelable("result");
			Log.d("Debug", "here???0= "+ _photoList.total);
			// An empty reply leaves the grid as it is; for a next page, the counter is rolled back
			// so the same page can be asked for again.
			if (_photoList.total == 0) {
				Toast.makeText(context, R.string.no_image_found,
						Toast.LENGTH_SHORT).show();

				if (photoList != null) {
					isLoadMore = false;
					currentPage--;
				}
			} else {
				if (isSearchKword) {

					isSearchKword = false;
				}
				// The first reply of a search becomes the list itself; later replies are appended
				// below.
				if (photoList == null) {
					photoList = _photoList;
					Log.d("Debug", "here???2= "+ photoList.photos.size());
					setAdapterAndDrawGridView();
				} else {
					// The list object is kept and extended, so the adapter and the pager keep the
					// same instance, while the paging fields take the newest reply's values.
					RFPhotoList tempPL = intent.getExtras().getParcelable("result");
					photoList.page = tempPL.page;
					photoList.pages = tempPL.pages;
					photoList.perPage = tempPL.perPage;
					photoList.total = tempPL.total;

					for (int i = 0; i < tempPL.photos.size(); i++) {
						RFPhoto rfp = tempPL.photos.get(i);
						photoList.photos.add(rfp);
					}

					currentPage = photoList.page;
					isLoadMore = false;
					Log.d("Debug", "update1= "+photoList.photos.size());
					Log.d("Debug", "update2= "+currentPage);
					mAdapter.notifyDataSetChanged();
					// Tells other listeners in the app that the appended page is ready.
					bm.sendBroadcast(new Intent("loadMoreSuccess"));
				}
			}
			// The spinner is hidden whether the reply was empty or not.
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
			hideLoading();
			// Only a failed next page rolls the counter back; a failed first search leaves the
			// paging state as it is.
			if (photoList != null) {
				isLoadMore = false;
				currentPage--;
				// Tells other listeners that the next page could not be loaded.
				bm.sendBroadcast(new Intent("loadMoreFailed"));
			}

			Toast.makeText(
					context,
					String.format(getResources().getString(
							R.string.get_search_photolist_failed)),
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Example: a description of "red car---blue sky" becomes "red-car-blue-sky" in the link; a
	 * null photo shows an error toast and leaves the previous link in place.
	 */
	private void getShareItems(RFPhoto shareItem) {
		if (shareItem != null) {
			String currentFileId = shareItem.id;
			String currentImgDesc = shareItem.description.replace(" ", "-");
			// replace all between "---", to "-", it will fixed the URL
			// ex.Glowing yellow letters-crescent moon- "||"-stars and clouds---oriental arch---a casbah
			//which should be, Glowing-yellow-letters-crescent-moon-“||”-stars-and-clouds-oriental-arch-a-casbah
			
			currentImgDesc = currentImgDesc.replace("---", "-");
			currentShareLink = "http://www.stockphotos.example/photo_" + currentFileId
					+ "_" + currentImgDesc + ".html";
			Log.i("mira share link", "mira " + currentShareLink);
		} else {
			Utils.showErrorToast(getActivity(), R.string.failed_to_load_data);
		}
	}

	public void onResume() {
		super.onResume();
		Log.d("des", "onResume");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("des", "onDestroy");
		bm.unregisterReceiver(mPhotoSearchListCompleted);
		bm.unregisterReceiver(mPhotoSearchListFailed);

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("des", "onPause");

		// hide virtual keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Always returns true.
	 */
	public boolean isTabBarVisibleOnView() {
		Log.d("des", "isTabBarVisible");
		return true;
	}

	/**
	 * Valid only after a reply has set photoList.
	 */
	public int numberOfPhotos() {
		return photoList.photos.size();
	}

	public int getSelectedPhotoIndex() {
		return selectedPhotoIndex;
	}

	/**
	 * idx must be a position in the loaded list; the share link for that photo is rebuilt each
	 * time.
	 */
	public void setSelectedPhotoIndex(int idx) {
		selectedPhotoIndex = idx;
		RFPhoto shareItem = photoList.photos.get(idx);

		// build the share link for the selected photo
		getShareItems(shareItem);
	}

	public RFPhotoList getPhotoList() {
		return photoList;
	}

	/**
	 * Replaces the entry in place in the list that the grid and the pager share; idx must be in
	 * range.
	 */
	public void replaceUpdatedPhotoAtIndex(int idx, RFPhoto p) {
		photoList.photos.set(idx, p);
	}

	/**
	 * Example: from page 2, this requests page 3; if that fails or comes back empty, the receivers
	 * return the counter to 2.
	 */
	public void loadMoreData() {
		currentPage++;
		Log.d("Debug", "Search Load= " + currentPage);
		loadThumbImages(currentPage, kword);
	}

	/**
	 * Returns the last page requested, which is not necessarily a page that has arrived.
	 */
	public int getTotalViewedPage() {
		return currentPage;
	}
	
	public boolean getIsAtLastPage(){
		return isLastPage;
	}
	
	/**
	 * Lets the data source's user set the flag that the scroll listener also reads and updates.
	 */
	public void setIsAtLastPage(boolean stat){
		isLastPage = stat;
	}

	public boolean getIsLoadingMoreData() {
		return isLoadMore;
	}

	/**
	 * Setting this by hand also changes whether the receivers accept the next reply.
	 */
	public void setIsLoadingMoreData(boolean stat) {
		isLoadMore =stat;

	}
	

}
