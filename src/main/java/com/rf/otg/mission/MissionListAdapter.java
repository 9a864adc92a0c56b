/*
 * Turns a list of RFMission objects into list rows, recycling row views through a ViewHolder kept
 * in each view's tag. Each row shows title and description plus either a star count or a cash
 * amount, chosen by whether the mission type is "task". A click is routed by title to ID
 * confirmation, a photo-upload prompt or the mission detail screen. One endtask flag, fixed per
 * adapter, greys task rows and turns their click into a task-completed dialog.
 */
package com.rf.otg.mission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rf.api.library.v1.models.RFMission;
import com.rf.otg.R;
import com.rf.otg.camera.CameraAction;
import com.rf.otg.sales.ConfirmIdActivity;

import java.util.List;

public class MissionListAdapter extends BaseAdapter{

	private LayoutInflater layoutInflater;
	private List<RFMission> listData;
	Context context;
	public int star = 0;
	/**
	 * Shared by every row: when true, task rows turn grey and their click only shows a dialog; it
	 * is also sent to the detail screen as the string extra "endedTask".
	 */
	boolean endtask;

	public MissionListAdapter(Context context, List<RFMission> listData, boolean endtask) {

		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.endtask = endtask;
	}

	@Override
	public int getCount() {
		// Both branches give the list size, so an empty list gives 0 rows.
		return ((listData.size()!=0)?listData.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list; otherwise an out-of-range position throws from
		// List.get.
		return  (listData.size()!=0)? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vHolder = null;

		// A new row is inflated and its child views looked up once; recycled rows reuse the
		// ViewHolder from their tag, so each field set below must be set on every call to replace
		// the previous row's values.
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.mission_list_item, null);
			vHolder = new ViewHolder();
			vHolder.missionBg = (RelativeLayout)convertView.findViewById(R.id.mission_bg_layout);
			vHolder.missionTitle = (TextView)convertView.findViewById(R.id.textView_mission_title);
			vHolder.missionDescription = (TextView)convertView.findViewById(R.id.textView_mission_description);
			vHolder.missionThumbnail = (ImageView)convertView.findViewById(R.id.imageView_mission_thumb);
			vHolder.missionUsdStar = (TextView)convertView.findViewById(R.id.textView_mission_usd_stars);
			vHolder.missionStar = (TextView)convertView.findViewById(R.id.textView_mission_stars);
			convertView.setTag(vHolder);

		}else{

			vHolder = (ViewHolder)convertView.getTag();   
		}	

		final RFMission missionItem = listData.get(position);
		vHolder.missionTitle.setText(missionItem.title);
		vHolder.missionDescription.setText(missionItem.desc);


		// Type "task" in any case shows the star count with the reward icon and the stars label;
		// any other type shows missionItem.cash with the cash icon and the USD label.
		if (missionItem.type.equalsIgnoreCase("task")) {
			vHolder.missionStar.setText(String.valueOf(listData.get(position).stars));
			vHolder.missionThumbnail.setBackgroundResource(R.drawable.btn_mission_reward);
			vHolder.missionUsdStar.setText(R.string.stars);

		}else{
			vHolder.missionStar.setText(missionItem.cash);
			vHolder.missionThumbnail.setBackgroundResource(R.drawable.btn_mission_cash);
			vHolder.missionUsdStar.setText(R.string.usd);
		}

		if (missionItem.type.equalsIgnoreCase("task")) {
			// endtask comes from the constructor, not from the mission, so every task row in one
			// adapter takes the same branch.
			if (endtask) 
			{
				vHolder.missionBg.setBackgroundColor(Color.parseColor("#D8D8D8"));
				vHolder.missionBg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						alertDialogBuilder.setTitle(R.string.task_completed)
						.setMessage(R.string.this_task_is_completed)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();	
					}
				});

			}else
			{
				vHolder.missionBg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Routes by title text compared ignoring case: "Verify your identity"
						// opens ConfirmIdActivity, "Upload first photo" opens the upload prompt,
						// and any other title opens MissionDetailActivity with its mission_id.
						if (missionItem.title.equalsIgnoreCase("Verify your identity")) 
						{
							Intent GoToCam = new Intent(context, ConfirmIdActivity.class);
							GoToCam.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(GoToCam);

						}else if (missionItem.title.equalsIgnoreCase("Upload first photo")) {
							CameraAction camera = new CameraAction();
							// The cast requires the adapter's context to be an Activity; any other
							// Context throws ClassCastException on click.
							camera.promptUploadImage((Activity) context, null);
							
						}else{
							Intent detailIntent = new Intent(context, MissionDetailActivity.class);

							detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// endedTask is sent as the text "true" or "false", not as a boolean
							// extra, so the detail screen must read it as a string.
							String end = "false"; 
							if(endtask)
								end = "true";
							detailIntent.putExtra("endedTask",end);
							detailIntent.putExtra("missionId",missionItem.mission_id);
							detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(detailIntent);
						}
					}
				});
			}

		}else {
			// Non-task missions ignore endtask for both colour and click, but still pass it to the
			// detail screen. A recycled greyed task row loses its grey here.
			vHolder.missionBg.setBackgroundResource(0);
			// Same routing by title as the non-ended task branch, with endtask only affecting the
			// extra sent to the detail screen.
			vHolder.missionBg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (missionItem.title.equalsIgnoreCase("Verify your identity")) 
					{
						Intent GoToCam = new Intent(context, ConfirmIdActivity.class);
						GoToCam.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(GoToCam);
					}else if (missionItem.title.equalsIgnoreCase("Upload first photo")) {
						CameraAction camera = new CameraAction();
						camera.promptUploadImage((Activity) context, null);
					}
					else{
						Intent detailIntent = new Intent(context, MissionDetailActivity.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						String end = "false"; 
						if(endtask)
							end = "true";
						detailIntent.putExtra("endedTask",end);
						detailIntent.putExtra("missionId",missionItem.mission_id);
						detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(detailIntent);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds one row's child views so getView skips findViewById when a row is recycled.
	 */
	static class ViewHolder{

		RelativeLayout missionBg;	
		TextView missionTitle;
		TextView missionDescription;
		ImageView missionThumbnail;
		TextView missionUsdStar;
		TextView missionStar;

	}
}
