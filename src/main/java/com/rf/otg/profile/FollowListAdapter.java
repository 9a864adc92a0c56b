/*
 * Binds a list of users to rows with a name, a handle and a follow toggle, and turns a tap on the
 * toggle into a local update plus a backend request. A tap flips the button between its follow and
 * following styles, broadcasts a followChange intent with a running net count, and rewrites the
 * item's stat so a rebound row keeps the new state. It then sends the follow or unfollow request.
 * Results come back by local broadcast to the receivers the constructor registers, and a tap on
 * the rest of the row opens that user's profile.
 */
package com.rf.otg.profile;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rf.api.library.v1.models.RFStatus;
import com.rf.api.library.v1.models.RFUserListItem;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.image.ui.AvatarImgThumbHelper;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Binds users with a follow or unfollow toggle. The constructor registers receivers for the
 * results of follow updates; unregisterReceivers lets them go.
 */
@SuppressLint("ResourceAsColor")
public class FollowListAdapter extends BaseAdapter {
	Context context;
	private List<RFUserListItem> listData;
	private LayoutInflater layoutInflater;
	/**
	 * Overwritten on every getView with the item just bound, so outside code sees the last row
	 * bound, not a selected one.
	 */
	public RFUserListItem userItem;
	public int star = 0;
	/**
	 * Net change since this adapter was built, sent as currentFollowNum: follow, follow, unfollow
	 * gives 1 + 1 - 1 = 1.
	 */
	public int followingIncreaseNum = 0;
	/**
	 * Reflects only the last row passed through setFollowButton.
	 */
	public boolean isFollowing = false;
	protected LocalBroadcastManager bm;
	public String fromWhere = null;
	public String user = null;
	public String profile = null;

	/**
	 * Only the most recent request and its username are kept; UpdateFollowStatus uses them to
	 * cancel a repeat for the same user.
	 */
	private Future<?> mFollowUpdateRequest;
	private String mFollowUpdateUser;
	private RFApplication mApp;

	public FollowListAdapter(Context context, List<RFUserListItem> listData,
			String user, String profile, String from) {
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.fromWhere = from;
		this.profile = profile;
		this.user = user;

		bm = LocalBroadcastManager.getInstance(context);
		bm.registerReceiver(mFollowUpdateCompleted, new IntentFilter(
				"UpdateFollowCompleted"));
		bm.registerReceiver(mFollowUpdatetFailed, new IntentFilter(
				"UpdateFollowFailed"));

	}

	@Override
	public int getCount() {
		return listData.size() != 0 ? listData.size() : 0;

	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list; otherwise position must be in range.
		return listData.size() != 0 ? listData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// A new row inflates the layout and caches its views in a ViewHolder stored on the row's
		// tag; a recycled row reuses that holder.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.follow_list_item,
					null);
			holder = new ViewHolder();

			holder.followBg = (RelativeLayout) convertView
					.findViewById(R.id.follow_bg_layout);
			holder.textVfollowerName = (TextView) convertView
					.findViewById(R.id.textView_follow_title);

			holder.textVfollowerDetail = (TextView) convertView
					.findViewById(R.id.textView_follow_detail);

			holder.userThumb = (ImageView) convertView
					.findViewById(R.id.imageView_follow_thumb);

			holder.btnFollow = (Button) convertView
					.findViewById(R.id.button_followers_follow);
			holder.btnFollow.setTag(position);

			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		userItem = listData.get(position);

		final String itemUserName = listData.get(position).username;

		setFollowButton(holder.btnFollow, userItem, itemUserName);

		// Listeners are set again on every bind so they capture this position; otherwise a
		// recycled row would act on the item it showed before.
		holder.btnFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateButtonColor(holder.btnFollow, position);
			}
		});

		holder.followBg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String selectedProfile = listData.get(position).username;
				String selectedFristName = listData.get(position).firstname;
				String selectedLastName = listData.get(position).lastname;
				// The button's current text is passed on, so the profile screen receives the
				// follow state as this row displays it, in the current language.
				String followStatus = holder.btnFollow.getText().toString();

				Intent proAct = new Intent(context, ProfileActivity.class);
				proAct.putExtra("user", user);
				proAct.putExtra("profile", selectedProfile);
				proAct.putExtra("firstname", selectedFristName);
				proAct.putExtra("lastname", selectedLastName);
				proAct.putExtra("otherUserFollowStatus", followStatus);
				proAct.putExtra("isOtherUserProfile", true);
				// With CLEAR_TOP, a ProfileActivity already in the task is brought forward and the
				// activities above it are closed, rather than another one being stacked.
				proAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(proAct);
			}
		});

		holder.textVfollowerName.setText(userItem.firstname + " "
				+ userItem.lastname);
		holder.textVfollowerDetail.setText("@" + userItem.username);

		AvatarImgThumbHelper.getOthersAvatarImg(userItem.username);

		return convertView;
	}

	/**
	 * Cancels a pending follow request for the same user first, so only that user's latest toggle
	 * stays in flight; a request for another user goes on. The 30 s timeout is set on the shared
	 * client.
	 */
	public void UpdateFollowStatus(int pos, String action) {
		mApp = (RFApplication) context.getApplicationContext();
		// Example: tapping user A twice cancels A's first request. Tapping A and then B lets both
		// run, and a later tap on A no longer cancels A's earlier request, because the stored user
		// is now B.
		if (listData.get(pos).username.equals(mFollowUpdateUser)) {
			mApp.getService().getClient()
					.cancel(context, true, mFollowUpdateRequest);
		}
		mApp.getService().getClient().setTimeout(30 * 1000);
		mFollowUpdateUser = listData.get(pos).username;
		mFollowUpdateRequest = mApp.getService().updateFollow(user,
				listData.get(pos).username, action);
	}

	public void setFollowButton(Button btn, RFUserListItem userItem,
			String itemUserName) {
		// Compared ignoring case. The signed-in user's own row hides the toggle, and INVISIBLE
		// keeps its space so rows stay aligned.
		if (itemUserName.equalsIgnoreCase(user)) {
			btn.setVisibility(View.INVISIBLE);
		} else {
			btn.setVisibility(View.VISIBLE);
			if (userItem.followFlag == 1) {
				Log.d("follow", "set button following");
			} else {
				Log.d("follow", "set button follow");
			}

			// Only a stat of NotFollowing, in any case, shows the follow style; every other value
			// shows the following style. followFlag above is only logged.
			if (userItem.stat.equalsIgnoreCase("NotFollowing")) {
				isFollowing = false;
				btn.setBackgroundResource(R.drawable.selector_btn_follow);
				btn.setText(R.string.follow);
			} else {
				isFollowing = true;
				btn.setBackgroundResource(R.drawable.selector_btn_following);
				btn.setText(R.string.following);
			}
		}
	}

	public void UpdateButtonColor(Button btn, int pos) {

		RFUserListItem userItem = listData.get(pos);
		Log.e("flag", userItem.followFlag + "");
		Log.e("flag", btn.getText().toString());
		Log.e("flag", context.getString(R.string.following));

		// The branch goes by the button's displayed text, not the item's stat, so it compares
		// against the same localized string that setFollowButton writes.
		if (btn.getText().toString()
				.equalsIgnoreCase(context.getString(R.string.following))) {
			btn.setBackgroundResource(R.drawable.selector_btn_follow);
			btn.setText(R.string.follow);
			Intent intent = new Intent("followChange");
			followingIncreaseNum = followingIncreaseNum - 1;
			intent.putExtra("currentFollowNum", followingIncreaseNum);
			intent.putExtra("whichChange", "following");
			bm.sendBroadcast(intent);

			// update backend
			String action = "unfollow";
			// Changing stat before the request means a rebound or recycled row shows the new state
			// at once.
			userItem.stat = "NotFollowing";
			UpdateFollowStatus(pos, action);
		} else {
			btn.setBackgroundResource(R.drawable.selector_btn_following);
			btn.setText(R.string.following);
			Intent intent = new Intent("followChange");
			followingIncreaseNum = followingIncreaseNum + 1;
			// update backend
			String action = "follow";
			intent.putExtra("currentFollowNum", followingIncreaseNum);
			intent.putExtra("whichChange", "following");
			bm.sendBroadcast(intent);

			userItem.stat = "Following";
			UpdateFollowStatus(pos, action);

		}

	}

	private BroadcastReceiver mFollowUpdateCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The RFStatus result is read from the extras and the success is only logged; the list
			// is not refreshed.
			RFStatus rfStatus = (RFStatus) intent.getExtras()
					.getParcelable("result");

			Log.i("ivana", "ivana update success");

		}
	};

	private BroadcastReceiver mFollowUpdatetFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A failure is only logged, so the button and stat keep the toggled state.
			Log.i("ivana", "ivana update faile");

		}
	};

	/**
	 * Unregisters the receivers that the constructor registered, for the screen to call when its
	 * list goes.
	 */
	public void unregisterReceivers() {
		bm.unregisterReceiver(mFollowUpdateCompleted);
		bm.unregisterReceiver(mFollowUpdatetFailed);
	}

	public void clearData() {
		// clear the data
		if (listData.size() > 0) {
			// This empties the caller's own list object, because the constructor keeps the
			// reference it was given.
			listData.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds a row's views so that rebinding a recycled row needs no findViewById lookups.
	 */
	static class ViewHolder {
		RelativeLayout followBg;
		TextView textVfollowerName;
		TextView textVfollowerDetail;
		ImageView userThumb;
		Button btnFollow;

	}

}
