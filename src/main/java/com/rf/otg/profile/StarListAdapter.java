/*
 * Adapts a list of missions to star_list_item rows, reusing rows through a holder stored in each
 * row's tag. Each row shows a title, the user's star count and, for achieved missions, a
 * reformatted date and a thumbnail loaded by Universal Image Loader. Three known English titles
 * are replaced by localized strings. Missions not yet achieved get a blank date and the default
 * star icon.
 */
package com.rf.otg.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rf.api.library.v1.models.RFMission;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StarListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private Context context;
    private List<RFMission> list;
    
    
	/**
	 * The list is kept by reference, so getCount and getView always read the caller's current
	 * contents.
	 */
	public StarListAdapter(Context context, List<RFMission> list) {
        this.context = context;
        this.list = list;
        layoutInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change when the list order changes.
		return position;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	static class StarListItemHolder
	{
		TextView title;
		TextView date;
		TextView star_amount;
		ImageView image;
	}
	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StarListItemHolder viewHolder;
		// A null convertView means no row can be reused, so a row is inflated and its holder
		// attached. Otherwise the holder comes from the tag.
		if(convertView == null)
		{
			//not being recycled need to create new view
			convertView = layoutInflater.inflate(R.layout.star_list_item, null);
			
			viewHolder = new StarListItemHolder();
			viewHolder.title = (TextView)convertView.findViewById(R.id.star_list_item_title_textView);
			viewHolder.date = (TextView)convertView.findViewById(R.id.star_list_item_date_textView);
			viewHolder.star_amount = (TextView)convertView.findViewById(R.id.star_list_item_count);
			viewHolder.image = (ImageView)convertView.findViewById(R.id.star_list_item_imageView);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (StarListItemHolder)convertView.getTag();
		}//end if
		
		RFMission mission = list.get(position);

		String formatedTitle;
		// Matching ignores case; any other title is shown unchanged.
		if(mission.title.equalsIgnoreCase("Approved Images"))
			formatedTitle = this.context.getString(R.string.approved_photo);
		else if(mission.title.equalsIgnoreCase("Upload first photo"))
			formatedTitle = this.context.getString(R.string.uploaded_first_photo);
		else if(mission.title.equalsIgnoreCase("Verify your identity"))
			formatedTitle = this.context.getString(R.string.verified_identity);
		else 
			formatedTitle = mission.title;
		
		Log.d("RFDebug", formatedTitle);
        viewHolder.title.setText(formatedTitle);
        // user_stars is shown as a plain decimal number.
        viewHolder.star_amount.setText(Integer.toString(mission.user_stars));
        // A null dateAchieved marks a mission not yet achieved.
        if(mission.dateAchieved == null)
        {
        	// Clears the text a recycled row may still hold.
        	viewHolder.date.setText("");
        	viewHolder.image.setImageResource(R.drawable.ic_star);
        }
        else
        {
        	try
        	{
	        	String dateAchieved;
	        	// Server dates in yyyy-MM-dd form are shown in MMM dd, yyyy form. A parse failure
	        	// is only logged, so the row keeps whatever date text it held before.
	        	SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd");
	        	Date tmpDate = fromDate.parse(mission.dateAchieved);
	        	SimpleDateFormat toDate = new SimpleDateFormat("MMM dd, yyyy");
	        	dateAchieved = toDate.format(tmpDate);
	        	viewHolder.date.setText(dateAchieved);
	        	
        	} catch (ParseException e) {
				e.printStackTrace();
			}
        	// The thumbnail text "failed", in any case, shows the removed-image placeholder
        	// instead of a download.
        	if(mission.getThumbnail().equalsIgnoreCase("failed"))
        	{
        		viewHolder.image.setImageResource(R.drawable.ic_placeholder_removed);
        	}
        	else
        	{
        		// Loads the thumbnail into the reused ImageView with the application-wide display
        		// options.
        		ImageLoader.getInstance().displayImage(mission.getThumbnail(), 
        				viewHolder.image, 
        				RFApplication.getDisplayImageOptionsInstance());
        	}
        }
		return convertView;
	}

}
