/*
 * Supplies ImageDetailPager with its photo list and selected index and holds its paging state. The
 * pager sets and checks the loading and last-page flags around loadMoreData and asks whether the
 * tab bar must be hidden.
 */
package com.rf.otg.image.ui;

import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;

public interface ImageDetailDataSource{
	public RFPhotoList getPhotoList();
	public int getSelectedPhotoIndex();
	public void setIsLoadingMoreData(boolean isloading);
	public boolean getIsLoadingMoreData();
	public int getTotalViewedPage();
	public void setIsAtLastPage(boolean atlastpage);
	public boolean getIsAtLastPage();
	public void loadMoreData();
	public boolean isTabBarVisibleOnView();
	public void replaceUpdatedPhotoAtIndex(int index, RFPhoto photo);
	public int numberOfPhotos();
	public void setSelectedPhotoIndex(int index);
}
