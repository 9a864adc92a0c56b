/*
 * Feeds a list view with one row per RFPhoto download. Each row shows the photo ID, the earning as
 * a dollar price, the reformatted download date, a size label and a thumbnail loaded through
 * ImageLoader. Rows are recycled through ViewHolder tags. Tapping a thumbnail or a row background
 * opens MissionExampleActivity on the whole list, with the tapped position as the start index.
 */
package com.rf.otg.sales;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.mission.MissionExampleActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class LatestDownloadAdapter extends BaseAdapter {    
	private LayoutInflater layoutInflater;
	private List<RFPhoto> listData; 
	/**
	 * Overwritten on every getView call, so it only ever holds the row bound most recently; the
	 * click listeners capture position instead.
	 */
	private RFPhoto listItem;

	Context context;

	public LatestDownloadAdapter(Context aContext, List<RFPhoto> listData) {
		this.listData = listData;
		layoutInflater = LayoutInflater.from(aContext);
		context = aContext;
	}

	@Override
	public int getCount() {
		// Both branches give the list size, so an empty list yields 0 rows.
		return listData.size()!=0?listData.size():0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an empty list; otherwise position must be within range or get throws.
		return listData.size()!=0?listData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder;
		// A null convertView means no row can be recycled, so the layout is inflated once and its
		// subviews are cached in a ViewHolder tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.latestdownload_list_item, null);
			vHolder = new ViewHolder();
			vHolder.textVImgId = (TextView) convertView.findViewById(R.id.textView_downloadlist_title);
			vHolder.textVImgDate = (TextView) convertView.findViewById(R.id.textView_downloadlist_date);
			vHolder.imgThumb = (ImageView) convertView.findViewById(R.id.imageView_downloadlist_thumb);
			vHolder.textVImgPrize = (TextView) convertView.findViewById(R.id.textView_downloadlist_prize);
			vHolder.textVImgSize = (TextView) convertView.findViewById(R.id.textView_downloadlist_size);
			vHolder.listBg = (RelativeLayout) convertView.findViewById(R.id.relative_sale_bg);
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		listItem = listData.get(position);

		String imgSize = listItem.downloadSize;
		String itemId = listData.get(position).id;
		// convert price format
		double price = listItem.downloadEarning ;
		// Always three decimals in the default locale, e.g. an earning of 1.5 becomes "1.500".
		String priceS = String.format("%.3f", price); 
		String dtStart = listItem.downloadDate; 
		String downDate = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Parses a yyyy-MM-dd string and reformats it as abbreviated month, day and year; on a
		// parse failure downDate stays null and the date view is set to null text.
		try {
			Date date = format.parse(dtStart);
			SimpleDateFormat sformat = new SimpleDateFormat("MMM dd, yyyy");  
			downDate = sformat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}
		vHolder.textVImgPrize.setText("$ " + priceS);
		vHolder.textVImgId.setText("ID : "+itemId);
		vHolder.textVImgDate.setText(downDate);

		// "Subs" is normalised to that exact casing and "XXL TIFF" is shortened to "TIFF"; any
		// other size is shown as it is.
		if (imgSize.equalsIgnoreCase("Subs")) {
			vHolder.textVImgSize.setText("Subs");
		} else if (imgSize.equalsIgnoreCase("XXL TIFF")) {
			vHolder.textVImgSize.setText("TIFF");
		} else {
			vHolder.textVImgSize.setText(imgSize);
		}
		String userThumbLink =  listItem.getThumbnailCdn() ;
		ImageLoader.getInstance().displayImage(userThumbLink, vHolder.imgThumb, RFApplication.getDisplayImageOptionsInstance()); 

		vHolder.imgThumb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The static selectedPhotoIndex is set before the start, so the example screen
				// opens at the tapped item; CLEAR_TOP removes activities above an existing
				// instance.
				Intent mExampleAct = new Intent(context, MissionExampleActivity.class);
				mExampleAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				MissionExampleActivity.selectedPhotoIndex = position;
				Bundle bundle = new Bundle();
				// The list is passed whole and must be a Serializable implementation, or this cast
				// throws.
				bundle.putSerializable("kListOfSamples", (Serializable) listData);
				mExampleAct.putExtras(bundle);
				context.startActivity(mExampleAct); 
			} 
		});

		vHolder.listBg.setOnClickListener(new OnClickListener() { 

			@Override
			public void onClick(View v) {
				// Same launch as the thumbnail click, so tapping anywhere on the row background
				// behaves the same way.
				Intent mExampleAct = new Intent(context, MissionExampleActivity.class);
				mExampleAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
				MissionExampleActivity.selectedPhotoIndex = position;
				Bundle bundle = new Bundle();
				bundle.putSerializable("kListOfSamples", (Serializable) listData);
				mExampleAct.putExtras(bundle);
				context.startActivity(mExampleAct);
			} 
		});

		return convertView;
	}

	/**
	 * Holds a row's subviews so that recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder  {
		TextView textVImgId;
		TextView textVImgDate;
		ImageView imgThumb;
		TextView textVImgPrize;
		TextView textVImgSize;
		RelativeLayout listBg;
	}
}
