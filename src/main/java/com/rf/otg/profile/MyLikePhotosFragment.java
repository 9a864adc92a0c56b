/*
 * Shows a grid of a user's liked photos, fetched 40 at a time through the application service,
 * with results coming back as local broadcasts. onCreate requests page 1 and registers the
 * receivers. The first result builds the adapter and grid, and later results are appended to the
 * same list. A scroll listener calls loadMoreData near the end of the grid, with isLoadMore
 * allowing one extra page at a time, and the failure receiver rolls the page counter back. Tapping
 * a photo opens an ImageDetailPager that reads and edits this list through the
 * ImageDetailDataSource methods.
 */
package com.rf.otg.profile;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.image.ui.ImageDetailDataSource;
import com.rf.otg.image.ui.ImageDetailPager;
import com.rf.otg.image.ui.ImageThumbGridAdapter;

import java.util.concurrent.Future;

public class MyLikePhotosFragment  extends Fragment 
			implements AdapterView.OnItemClickListener, ImageDetailDataSource {

	private RFApplication mApp;
	private Future<?> mLikesPhotolistRequest;	
	
	/**
	 * Null until the first completed broadcast arrives; later pages are appended to this one
	 * object.
	 */
	RFPhotoList photoList;
	private GridView mGridView;
	private ImageThumbGridAdapter mAdapter;
	private int mImageThumbSize;
	private int mImageThumbSpacing;

	ProgressBar progressBar;
	
	/**
	 * Page last requested or loaded, starting at 1; it moves ahead before a request and back on a
	 * failed extra page.
	 */
	int currentPage = 1;
	final int totalSearchedItem = 20;
	boolean isLoadMore = false;
	boolean isLastPage = false;
    /**
     * Number of items left below the visible ones that triggers the next page.
     */
    int visibleThreshold = 10;
	
    /**
     * Static, so the index is shared by every instance of this fragment.
     */
    static int selectedPhotoIndex;
	String user = null;
	String profile = null;

	private LocalBroadcastManager bm;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The user value is passed to every liked-photo request.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			user = extras.getString("user");
			profile = extras.getString("profile");
		}	
		
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		
		// The request needs getActivity for the application and client, which is available by
		// onCreate.
		LoadLikePhotoList(currentPage);
		
        bm = LocalBroadcastManager.getInstance(getActivity());
        bm.registerReceiver(mLikePhotoListCompleted, new IntentFilter("GetLikedPhotoListCompleted"));
        bm.registerReceiver(mLikePhotoListFailed, new IntentFilter("GetLikedPhotoListFailed"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.like_photolist_fragment, container, false);
		 

		mGridView = (GridView) view.findViewById(R.id.grid_likephotos);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar_likephotos);
		progressBar.setVisibility(View.INVISIBLE);
		
		if (mGridView != null) {
			mGridView.setOnItemClickListener(this);
			
			// After Back from the detail pager the view is recreated while the list is already
			// loaded, so the grid is rebuilt here. On first creation the completed receiver builds
			// it instead.
			if (this.photoList != null) {
				setAdapterAndDrawGridView();
			}
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		getActivity().getActionBar();
				
		((MyLikePhotosActivity)getActivity()).setActionBarTitle(getString(R.string.my_likes_photos));
	}
	
	private BroadcastReceiver mLikePhotoListCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (photoList == null) {
				photoList = (RFPhotoList)intent.getExtras().getParcelable("result");
				
				setAdapterAndDrawGridView();
			}
			else {
				// append the next page to the already loaded list
				RFPhotoList tempPL = (RFPhotoList)intent.getExtras().getParcelable("result");
				
				// Copies the page metadata so the scroll listener's last-page check uses the
				// newest page count.
				photoList.page = tempPL.page;
				photoList.pages = tempPL.pages;
				photoList.perPage = tempPL.perPage;
				photoList.total = tempPL.total;
				for (int i = 0; i < tempPL.photos.size(); ++i) {
					RFPhoto rfp = tempPL.photos.get(i);
					photoList.photos.add(rfp);
				}
				
				// Syncs to the page the server reports and releases the loading flag so scrolling
				// can ask for the next page.
				currentPage = photoList.page;
				isLoadMore = false;
				mAdapter.notifyDataSetChanged();
				
				// Lets other receivers of this action know the shared list has grown.
				bm.sendBroadcast(new Intent("loadMoreSuccess"));
			}	
		}
	};

	private BroadcastReceiver mLikePhotoListFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed extra page undoes the page increment from loadMoreData and releases loading.
			if (isLoadMore) {
				isLoadMore = false;
				// A failed first page does nothing here, so photoList stays null and no grid is
				// built.
				currentPage--;
				bm.sendBroadcast(new Intent("loadMoreFailed"));
			}
		}
	};
	
	private void setAdapterAndDrawGridView() {
		mAdapter = new ImageThumbGridAdapter(getActivity(), photoList);		
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void	onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	if (photoList != null) {

		    		// With pages 3, reaching currentPage 3 sets isLastPage, and nothing in this
		    		// listener clears it again.
		    		if (currentPage >= photoList.pages) isLastPage = true;
		    		if (!isLastPage) {
			    		// Example: 40 items, 12 visible, first visible 18 gives 40-12=28 <=
			    		// 10+18=28, so the next page loads.
			    		if (!isLoadMore && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
		    				isLoadMore = true;
		    				loadMoreData();
		    			}
		    		}
		    	}
			}
		});		
		
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
	    	new ViewTreeObserver.OnGlobalLayoutListener() {
	            @Override
	            public void onGlobalLayout() {
	                // Columns are worked out once, on the first layout pass with a width. Example:
	                // width 720, thumb 100 and spacing 8 give 720/108=6 columns and rows
	                // 720/6-8=112 high. A zero width gives 0 columns and waits for a later pass.
	                if (mAdapter.getNumColumns() == 0) {
	                	int numColumns = (int)Math.floor(mGridView.getWidth() 
	                		/ (mImageThumbSize + mImageThumbSpacing));
	                    if (numColumns > 0) {
	                        final int columnWidth = (mGridView.getWidth() 
	                        		/ numColumns) - mImageThumbSpacing;
	                        mAdapter.setNumColumns(numColumns);
	                        mAdapter.setItemHeight(columnWidth);
	                    }
                	}
            	}
            });
	}
	
	@Override
	public void loadMoreData() {
	    // Incremented before the request; the failure receiver undoes it.
	    currentPage++;
		LoadLikePhotoList(currentPage);
	}
	
	public void LoadLikePhotoList(int curPage) {
		int perpage = 40;
		
		mApp = (RFApplication) this.getActivity().getApplication();
		
		// Hands the previous request's Future to the client's cancel before a new request replaces
		// it.
		mApp.getService().getClient().cancel(getActivity(), true, mLikesPhotolistRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		// The Future is kept only for cancelling; the page itself arrives through the broadcasts
		// registered in onCreate.
		mLikesPhotolistRequest = mApp.getService().getLikedPhotoList(user, curPage, perpage);
	}	
	
	@SuppressLint("NewApi")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Also updates the activity's share link before the pager opens.
		setSelectedPhotoIndex(position);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ImageDetailPager df = new ImageDetailPager();
		df.dataSource = this;
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Added to the back stack so Back returns to the grid, which then rebuilds through
		// onCreateView.
		ft.replace(R.id.fragment_likelist, df, "kImgDetailPager");
		ft.addToBackStack(null);
		ft.commit();		
	}

	@Override
	public boolean isTabBarVisibleOnView() {
		return false;
	}

	@Override
	public int numberOfPhotos() {
		// Counts only the photos loaded so far, not the server total.
		return photoList.photos.size();
	}

	@Override
	public int getSelectedPhotoIndex() {
		return selectedPhotoIndex;
	}
	@Override
	public void setSelectedPhotoIndex(int idx) {
		selectedPhotoIndex = idx;
		
		// idx must lie within the loaded photos.
		RFPhoto shareItem = photoList.photos.get(idx);
		((MyLikePhotosActivity)getActivity()).getShareItems(shareItem);
	}

	@Override
	public RFPhotoList getPhotoList() {
		return this.photoList;
	}

	@Override
	public void replaceUpdatedPhotoAtIndex(int idx, RFPhoto p) {
		// Lets the pager store an updated photo so the grid shows it after returning.
		photoList.photos.set(idx, p);
	}

	@Override
	public int getTotalViewedPage() {
		// The highest page loaded, or the page being loaded while a request is pending.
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
		// Setting true blocks the scroll listener from requesting another page until it is
		// cleared.
		isLoadMore = stat;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Receivers are registered in onCreate and unregistered only here, so a page asked for
		// before or after a pause still arrives.
		bm.unregisterReceiver(mLikePhotoListCompleted);
		bm.unregisterReceiver(mLikePhotoListFailed);	
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
