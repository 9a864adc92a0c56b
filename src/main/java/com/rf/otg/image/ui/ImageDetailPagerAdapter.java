/*
 * Feeds the ViewPager of ImageDetailPager with one ImageDetailFragment per photo and reads the
 * page count from the data source's list on every call. mPageReferenceMap tracks the page at each
 * position while it is live. Pages are added when built or restored and removed when destroyed,
 * and the pager uses the map to reach the current page.
 */
package com.rf.otg.image.ui;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class ImageDetailPagerAdapter extends FragmentStatePagerAdapter {
	@SuppressLint("UseSparseArrays")
	protected Map<Integer, ImageDetailFragment> mPageReferenceMap;
	ImageDetailPager mPager;
	
	public ImageDetailPagerAdapter(FragmentManager fm, ImageDetailPager pager) {
		super(fm);
		mPageReferenceMap = new HashMap<Integer, ImageDetailFragment>();
		mPager = pager;
	}

	@Override
	public int getCount() {
		return mPager.dataSource.getPhotoList().photos.size();
	}

	public int getTotalStoredReference(){
		return mPageReferenceMap.size();
	}
	
	public ImageDetailFragment getFragment(int key){
		return mPageReferenceMap.get(Integer.valueOf(key));
	}

	@Override
	public Fragment getItem(int position) {
		// Each page is built from the photo at its position and is given that position.
		ImageDetailFragment imgDetailFrag = ImageDetailFragment.newInstance(mPager.dataSource.getPhotoList().photos.get(position), position);
		mPageReferenceMap.put(position, imgDetailFrag);
		return imgDetailFrag;

	}

	/**
	 * Pages restored from saved state come back without getItem, so every page handed to the
	 * pager is recorded here.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageDetailFragment imgDetailFrag = (ImageDetailFragment) super.instantiateItem(container, position);
		mPageReferenceMap.put(position, imgDetailFrag);
		return imgDetailFrag;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mPageReferenceMap.remove(Integer.valueOf(position));
	}
}
