/*
 * Pages through sample photos passed in the launching intent under "kListOfSamples". onCreate
 * reads that list. If the list is not empty, onCreate installs an ImageDetailPager with this
 * activity as its data source. The pager then reads the count, the selected index and an
 * RFPhotoList that wraps all samples as one page, all through the ImageDetailDataSource methods.
 * Loading more and replacing photos do nothing, and the paging flags are only stored and returned.
 */
package com.rf.otg.mission;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.R;
import com.rf.otg.image.ui.ImageDetailDataSource;
import com.rf.otg.image.ui.ImageDetailPager;

import java.util.List;

public class MissionExampleActivity extends FragmentActivity implements ImageDetailDataSource {
    /**
     * The field is static, so the selected index is shared by every instance and outlives the
     * activity.
     */
    public static int selectedPhotoIndex = 0;
    
	private List<RFPhoto> exampleLists;
	private RFPhotoList photoList;
	
	int currentPage = 1;
	final int totalSearchedItem = 20;
	boolean isLoadMore = false;
	boolean isLastPage = false;
	int visibleThreshold = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.mission_example_activity);
        
        getListOfSample();
        
        // This passes the static value to itself, so the index left by the previous visit carries
        // over instead of resetting to 0.
        setSelectedPhotoIndex(selectedPhotoIndex);
        
        // An empty sample list leaves the container with no pager.
        if(exampleLists.size() != 0){
	        FragmentManager fm = getSupportFragmentManager();
        	
        	ImageDetailPager imgDetailPager = new ImageDetailPager();
	        imgDetailPager.dataSource = this;
	        
    		fm.beginTransaction().replace(R.id.fragment_example, imgDetailPager, "kImgDetailPager").commit();
        }
        
	}

	private void getListOfSample(){
		exampleLists = (List<RFPhoto>)getIntent().getExtras().getSerializable("kListOfSamples");
	}
	
    @Override
    public boolean isTabBarVisibleOnView() {
        return false;
    }

    @Override
    public int numberOfPhotos() {
        return exampleLists.size();
    }

    @Override
    public int getSelectedPhotoIndex() {
        return selectedPhotoIndex;
    }

    @Override
    public void setSelectedPhotoIndex(int idx) {
        MissionExampleActivity.selectedPhotoIndex = idx;
    }

    @Override
    public RFPhotoList getPhotoList() {
    	// A fresh wrapper is built on each call with everything on one page; for example, 5
    	// samples give total 5, pages 1 and page 1.
    	photoList = new RFPhotoList();
    	
    	photoList.total = exampleLists.size();
    	photoList.pages = 1;
    	photoList.page = 1;
    	photoList.photos = exampleLists;
    	
        return photoList;
    }

    /**
     * This is a no-op, since every sample already sits on the single page.
     */
    @Override
    public void loadMoreData() {
    	
    }

    @Override
    public void replaceUpdatedPhotoAtIndex(int idx, RFPhoto p) {
    	
    }

	@Override
	public int getTotalViewedPage() {
		// currentPage is never advanced here, so this always reports 1.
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
