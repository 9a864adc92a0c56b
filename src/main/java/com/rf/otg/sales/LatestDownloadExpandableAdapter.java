/*
 * Adapter for an expandable list of downloaded photos, where each group is a header string and its
 * children are the photos stored under that header. `addData` appends the header to `headerList`
 * and maps it to its photos in `listDataChild`, so group positions follow the order of `addData`
 * calls. `getChildView` binds one photo row: it shows the price, ID, reformatted date and size
 * label, and loads the thumbnail asynchronously. Tapping either the thumbnail or the row
 * background opens `MissionExampleActivity` with the whole group's photo list and the tapped child
 * index.
 */
package com.rf.otg.sales;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ParseException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LatestDownloadExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ArrayList<String> headerList;
	private HashMap<String, List<RFPhoto>> listDataChild;
	private LayoutInflater layoutInflater;

	public LatestDownloadExpandableAdapter(Context context) {
		this.context = context;
        layoutInflater = LayoutInflater.from(context);
		headerList = new ArrayList<String>();
		listDataChild = new HashMap<String, List<RFPhoto>>();
	}

	/**
	 * The header is appended even if it is already present, but the map keeps only the last list.
	 * A repeated header therefore yields two groups that both show the newer children.
	 */
	public void addData(String header, List<RFPhoto> children) {
		headerList.add(header);
		listDataChild.put(header, children);
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		// Resolves the group position to its header, then indexes that header's photo list.
		// Positions outside either list throw rather than returning null.
		return this.listDataChild.get(this.headerList.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child reports id 0, and `hasStableIds` returns false, so the list does not rely on
		// child ids.
		return 0;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

	    ExpandableViewHolder holder;

	    // A view-holder pattern: the row is inflated and its subviews looked up only for a new
	    // row, then cached in the tag so recycled rows skip the `findViewById` calls.
	    if (convertView == null) {
	    	// inflate only once

	    	convertView = layoutInflater.inflate(R.layout.latestdownload_list_item, null);
	      	holder = new ExpandableViewHolder();
	    	holder.textVImgId = (TextView) convertView.findViewById(R.id.textView_downloadlist_title);
	    	holder.textVImgDate = (TextView) convertView.findViewById(R.id.textView_downloadlist_date);
	    	holder.imgThumb = (ImageView) convertView.findViewById(R.id.imageView_downloadlist_thumb);
	    	holder.textVImgPrize = (TextView) convertView.findViewById(R.id.textView_downloadlist_prize);
	    	holder.textVImgSize = (TextView) convertView.findViewById(R.id.textView_downloadlist_size);
	    	holder.listBg = (RelativeLayout) convertView.findViewById(R.id.relative_sale_bg);
	    
	    	convertView.setTag(holder);
	    	
	    } else {
	    	holder = (ExpandableViewHolder) convertView.getTag();
	    }

	    final RFPhoto listItem = (RFPhoto) getChild(groupPosition,childPosition);
 
	   // Set text and image
	   String imgSize = listItem.downloadSize;
	   String itemId = listItem.id;
	   double price = listItem.downloadEarning;
	   // Always three decimals, e.g. 1.5 becomes "1.500". The default locale decides the decimal
	   // separator.
	   String priceS = String.format("%.3f", price);
	   String dtStart = listItem.downloadDate;
	   String downDate = null;
	   	
		    // Parses a year-month-day string and renders it as abbreviated month, two-digit day,
		    // comma, then four-digit year.
		    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	        try {
		        Date date = format.parse(dtStart);
			        SimpleDateFormat sformat = new SimpleDateFormat("MMM dd, yyyy");
			        downDate = sformat.format(date); 
	           
	        } catch (ParseException e) {
	            e.printStackTrace();
	        } catch (java.text.ParseException e) {
				e.printStackTrace();
			}
		   holder.textVImgPrize.setText("$ "+priceS);	
		   holder.textVImgId.setText("ID : "+itemId);
		   holder.textVImgDate.setText(downDate);
		   
		   // Size labels are normalised case-insensitively: any casing of "Subs" shows as "Subs",
		   // and "XXL TIFF" is shortened to "TIFF". Every other value is shown unchanged.
		   if (imgSize.equalsIgnoreCase("Subs")) {
		  	 holder.textVImgSize.setText("Subs");
		   } else if (imgSize.equalsIgnoreCase("XXL TIFF")){
			 holder.textVImgSize.setText("TIFF");
		   } else {
		  	 holder.textVImgSize.setText(imgSize);
		   }
		    

	   final String userThumbLink = listItem.getThumbnailCdn();
	   // Because rows are recycled, the image loader is given the thumbnail view every bind, so
	   // the thumbnail follows the row's current photo.
	   ImageLoader.getInstance().displayImage(userThumbLink, holder.imgThumb, RFApplication.getDisplayImageOptionsInstance());

	   // Listeners are replaced on every bind so the captured group and child positions match the
	   // photo now in this recycled row.
	   holder.imgThumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    Intent mExampleAct = new Intent(context, MissionExampleActivity.class);
			    mExampleAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    // The static index is set just before starting the activity so it pairs with the
			    // list put in the extras. The index is the child position within that group's
			    // list.
			    MissionExampleActivity.selectedPhotoIndex = childPosition;
	            // put serialized data list into this
	 		    Bundle bundle = new Bundle();
			    // The group's list is passed whole under "kListOfSamples"; the cast throws at
			    // runtime if the list given to `addData` is not `Serializable`.
			    bundle.putSerializable("kListOfSamples", (Serializable) listDataChild.get(headerList.get(groupPosition)));
			    mExampleAct.putExtras(bundle);
			    context.startActivity(mExampleAct);
		   }

	    });
	    
	    //load image item to MissionExampleActivity

		holder.listBg.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {

	            //a critical step to inform which item has been clicked
	            Intent mExampleAct = new Intent(context, MissionExampleActivity.class);
	            mExampleAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            // Same launch as the thumbnail tap, so tapping anywhere on the row background
	            // behaves identically.
	            MissionExampleActivity.selectedPhotoIndex = childPosition;

	            // put serialized data list into this
	            Bundle bundle = new Bundle();
	            bundle.putSerializable("kListOfSamples", (Serializable)listDataChild.get(headerList.get(groupPosition)));
	            mExampleAct.putExtras(bundle);

	            context.startActivity(mExampleAct);
	         }
	    });
	    return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the size of the list mapped to that group's header.
		return this.listDataChild.get(this.headerList.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.headerList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.headerList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are just positions, so they change if headers are inserted in a different
		// order.
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String headerTitle = (String) getGroup(groupPosition);
		if (convertView == null) {
			// The header layout is inflated only for a new view; recycled header views just get
			// their text and typeface reset below.
			convertView = layoutInflater.inflate(R.layout.latestdownload_list_header, null);
		}

		TextView lblListHeader = (TextView) convertView
				.findViewById(R.id.lblListHeader);
		// Passing a null typeface with `BOLD` keeps the default family but bold.
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText(headerTitle);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	    /**
	     * Caches the six subviews of a child row so rebinding a recycled row needs no lookups.
	     */
	    static class ExpandableViewHolder {

		    ImageView imgThumb;
		    TextView textVImgId;
		    TextView textVImgDate;
		    TextView textVImgPrize;
		    TextView textVImgSize;
		    RelativeLayout listBg;
		 }

}
