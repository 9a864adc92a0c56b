/*
 * Feeds a GridView with center-cropped thumbnails that Universal Image Loader fetches from each
 * photo's thumbnail CDN address. Calling setItemHeight rebuilds the shared layout params and
 * refreshes every cell, and getView reapplies those params to recycled views. setPhotoList swaps
 * the list without notifying, so the caller has to call notifyDataSetChanged itself.
 */
package com.rf.otg.image.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.general.RFApplication;

/**
 * Square thumbnails of a photo list for a GridView. Position n is photos.get(n), and the count is
 * read from the list each time, so photos added to the same list show after
 * notifyDataSetChanged. The number of columns stays 0 until the grid has measured itself and set
 * it.
 */
public class ImageThumbGridAdapter extends BaseAdapter {

    private final Context mContext;
    private RFPhotoList mPhotoList;
    private int mItemHeight = 0;
    private int mNumColumns = 0;
    /**
     * Shared by every cell and replaced, not changed in place, by setItemHeight, so a cell still
     * holding the old object keeps the old height until getView resets it.
     */
    private GridView.LayoutParams mImageViewLayoutParams;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public ImageThumbGridAdapter(Context context, RFPhotoList photoList) {
        super();
        mContext = context;
        mPhotoList = photoList;
        mImageViewLayoutParams = new GridView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
    }

    public void setPhotoList(RFPhotoList photoList) {
        mPhotoList = photoList;
    }

    @Override
    public int getCount() {
        if (mPhotoList == null) {
            return 0;
        }
        return mPhotoList.photos.size();
    }

    @Override
    public Object getItem(int position) {
        return mPhotoList.photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(mImageViewLayoutParams);
        } else {
            imageView = (ImageView) convertView;
        }

        // A recycled view may still carry the height from before setItemHeight.
        if (imageView.getLayoutParams().height != mItemHeight) {
            imageView.setLayoutParams(mImageViewLayoutParams);
        }

        RFPhoto photo = (RFPhoto) getItem(position);
        imageLoader.displayImage(photo.getThumbnailCdn(), imageView,
                RFApplication.getDisplayImageOptionsInstance());
        return imageView;
    }

    /**
     * Sets the height of every cell, normally the column width, so the cells are square.
     */
    public void setItemHeight(int height) {
        // Returning early for the same height avoids rebuilding the params and refreshing every
        // cell.
        if (height == mItemHeight) {
            return;
        }
        mItemHeight = height;
        mImageViewLayoutParams = new GridView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
        notifyDataSetChanged();
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public int getNumColumns() {
        return mNumColumns;
    }
}
