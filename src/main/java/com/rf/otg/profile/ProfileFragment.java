/*
 * Shows a profile screen for either the signed-in user or another user: name, star and follow
 * counts, avatar, a follow or likes button, and a paged grid of published photos. Requests go out
 * through the application's service, and this fragment learns of their results only through local
 * broadcasts that the receiver fields handle. onCreateView fixes who is viewing and who is shown
 * and wires the buttons, onResume registers the result receivers and starts the detail and
 * photo-list requests, and onPause unregisters them. photoList, currentPage and the loading flags
 * are shared by the grid's scroll listener, the photo-list receivers and the image detail pager,
 * which reads them through the data source methods. A new avatar comes from the camera or gallery
 * through onActivityResult and is uploaded on a background task.
 */
package com.rf.otg.profile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.filters.PhotoListFilter;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.api.library.v1.models.RFStatus;
import com.rf.api.library.v1.models.RFUser;
import com.rf.otg.R;
import com.rf.otg.camera.CameraAction;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;
import com.rf.otg.helper.ImageHelper;
import com.rf.otg.image.ui.AvatarImgThumbHelper;
import com.rf.otg.image.ui.ImageDetailDataSource;
import com.rf.otg.image.ui.ImageDetailPager;
import com.rf.otg.image.ui.ImageThumbGridAdapter;
import com.rf.otg.setting.SettingActivity;
import com.rf.otg.util.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Future;

public class ProfileFragment extends Fragment implements AdapterView.OnItemClickListener, ImageDetailDataSource {
    private static final String TAG = "ImageProfilwGridFragment";
	private ImageThumbGridAdapter mAdapter;
	private GridView mGridView;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	/**
	 * Latest avatar bitmap built in onActivityResult; it is saved under "kBitmap" and read back in
	 * onActivityCreated.
	 */
	private Bitmap profileBitmap;
	/**
	 * Last page received for the own profile in mUserPhotoListCompleted; the other-user branch
	 * there uses a local variable of the same name instead.
	 */
	RFPhotoList _photoList;
	TextView txtTotalPublish;
	TextView txtviewProfileEmailName;
	TextView txtviewProfilename;
	TextView txtviewProfileStarsNum;
	TextView txtviewProfileFollower;
	TextView txtviewProfileFollowing;
	ImageView imgviewProfile;
	private Button btnStar;
	private Button btnFollower;
	private Button btnFollowing;
	private Button btn_likes;
	private RFApplication mApp;
	public RFUser userObj;
	/**
	 * JPEG bytes of the last avatar upload, written by UploadAvatarImg on its background thread.
	 */
	public byte[] imgByteArr;
	public String avatarUrl = null;
	public String genuine = null;
	private ProgressBar profileStarProgressB;
	private ProgressBar profileFollowingProgressB;
	private ProgressBar profileFollowProgressB;
	private ProgressBar profileLikesProgressB;
	private ProgressBar profileThumbProgressB;
	protected Uri selectedImageUri;
	protected String selectedImagePath;
	protected AvatarImgThumbHelper avatarHelper;
	private LocalBroadcastManager bm;
	/**
	 * Each Future is handed to the client's cancel call before a new request of the same kind
	 * replaces it.
	 */
	private Future<?> mProfileImageThumbRequest;
	private Future<?> mFollowUpdateRequest;
	private Future<?> mProfileDetailRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onActivityCreated read the avatar bitmap back after the fragment is recreated.
		outState.putParcelable("kBitmap", profileBitmap);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_fragment, container, false);
		setHasOptionsMenu(true);

		// Upload receivers are registered here and released only in onDestroy, so they stay active
		// across pause and resume, unlike the six registered in onResume.
		bm = LocalBroadcastManager.getInstance(getActivity());
		bm.registerReceiver(mUploadCompleted, new IntentFilter("UploadPhotoCompleted"));
		bm.registerReceiver(mUploadFailed, new IntentFilter("UploadPhotoFailed"));

		mApp = (RFApplication) getActivity().getApplicationContext();
		mApp.getService().getClient().cancel(getActivity(), true, mFollowUpdateRequest);
		mApp.getService().getClient().setTimeout(30000);

		// Both names start as the logged-in username; user is the viewer and profile is the person
		// shown.
		user = mApp.getService().userLogin.username;
		profile = mApp.getService().userLogin.username;

		mApp.getService().getCurrenttMissionList(user);

		Bundle b = getActivity().getIntent().getExtras();

		// Extras from the hosting activity's intent replace the defaults; isOtherUserProfile then
		// selects branches in onActivityCreated, onItemClick, onResume and the photo-list
		// receiver.
		if (b != null) {
			user = b.getString("user");
			profile = b.getString("profile");
			firstName = b.getString("firstname");
			lastName = b.getString("lastname");
			otherUserFollowStatus = b.getString("otherUserFollowStatus");
			isOtherUserProfile = b.getBoolean("isOtherUserProfile");
		}

		btn_likes = (Button) view.findViewById(R.id.button_like);
		imgviewProfile = (ImageView) view.findViewById(R.id.imageView_profile_avatar);
		txtviewProfilename = (TextView) view.findViewById(R.id.textView_profile_name);
		txtviewProfileEmailName = (TextView) view.findViewById(R.id.textView_profile_emailname);
		txtviewProfileStarsNum = (TextView) view.findViewById(R.id.textView_star_num);
		txtviewProfileFollower = (TextView) view.findViewById(R.id.textView_followers_num);
		txtviewProfileFollowing = (TextView) view.findViewById(R.id.textView_followings_num);
		txtTotalPublish = (TextView) view.findViewById(R.id.textView_total_photopublished);

		profileStarProgressB = (ProgressBar) view.findViewById(R.id.progressBar_profile_starnum);
		profileFollowProgressB = (ProgressBar) view.findViewById(R.id.progressBar_profile_follower);
		profileFollowingProgressB = (ProgressBar) view.findViewById(R.id.progressBar_profile_following);
		profileLikesProgressB = (ProgressBar) view.findViewById(R.id.progressBar_profile_mylike);
		profileThumbProgressB = (ProgressBar) view.findViewById(R.id.progressBar_profilethumb);

		btnFollower = (Button) view.findViewById(R.id.button_follower);
		btnFollowing = (Button) view.findViewById(R.id.button_following);
		btnStar = (Button) view.findViewById(R.id.button_star);
		// These stay disabled until mProfileDetailCompleted fills the count views, because the
		// click handlers parse those views as integers.
		btnFollower.setEnabled(false);
		btnFollowing.setEnabled(false);
		btnStar.setEnabled(false);

		btnStar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent starFragmentActivity = new Intent(getActivity(), StarFragmentActivity.class);
				startActivity(starFragmentActivity);
			}
		});

		// Names are compared ignoring case. On a match the button opens liked photos and the
		// avatar becomes tappable; otherwise the button is turned into follow or following once
		// the status answer arrives.
		if (user.equalsIgnoreCase(profile)) {
			btn_likes.setText(R.string.my_likes);
			btn_likes.setBackgroundResource(R.drawable.selector_btn_mylike);
			btn_likes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent likeIntent = new Intent(getActivity(), MyLikePhotosActivity.class);
					likeIntent.putExtra("user", user); // user is me
					likeIntent.putExtra("profile", profile); // profile is
															 // also me
					likeIntent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP));
					startActivity(likeIntent);
				}
			});
			// A tap on the own avatar offers camera or gallery for a new one.
			imgviewProfile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new CameraAction().promptUploadImage(getActivity(), ProfileFragment.this);
				}
			});

		} else {
			// The "getStatus" answer is handled by mFollowUpdateCompleted, which sets the button's
			// label and click handler.
			mFollowUpdateRequest = mApp.getService().updateFollow(user, profile, "getStatus");

		}

		// Taps on a thumbnail reach onItemClick, which opens the detail pager.
		mGridView = (GridView) view.findViewById(R.id.profile_grid_view);
		if (mGridView != null) {
			mGridView.setOnItemClickListener(this);
		}

		btnFollower.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The counts are read back from the text views, so "12" gives 12. Nothing guards
				// the parse here; the button is enabled only after those views are filled.
				int followerNum = Integer.parseInt(txtviewProfileFollower.getText().toString());
				int followingNum = Integer.parseInt(txtviewProfileFollowing.getText().toString());

				// With no followers a dialog is shown instead of opening an empty list.
				if (followerNum == 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(R.string.follower_not_found).setMessage(R.string.no_follower_yet).setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else {

					Intent followIntent = new Intent(getActivity(), FollowerActivity.class);
					followIntent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP));
					followIntent.putExtra("followerCount", followerNum);
					followIntent.putExtra("followingCount", followingNum);
					followIntent.putExtra("user", user);
					// The shown name loses every "@", so "@alice" is sent as "alice".
					followIntent.putExtra("profile", txtviewProfileEmailName.getText().toString().replace("@", ""));
					startActivity(followIntent);
				}
			}
		});

		btnFollowing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int following = Integer.parseInt(txtviewProfileFollowing.getText().toString());
				if (following == 0) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(R.string.following_not_found).setMessage(R.string.not_following_anyone_yet)
							.setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();

				} else {
					Intent followIntent = new Intent(getActivity(), FollowingActivity.class);
					followIntent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP));
					followIntent.putExtra("followingCount", following);
					followIntent.putExtra("user", user);
					followIntent.putExtra("profile", txtviewProfileEmailName.getText().toString().replace("@", ""));
					startActivity(followIntent);

				}
			}
		});

		// Thumb size and spacing are used later in setAdapterAndDrawGridView to work out the
		// number of grid columns.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_detail_thumbnail_width);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		imgviewProfile.setImageResource(R.drawable.ic_profile_default);
		return view;
	
	}

	// profile photo box, can choose to take a photo (0) or find photo in library (1)
	public void dispatchCaptureImageAction(int actionCode) {
		// The action code doubles as the request code, so onActivityResult's switch matches it: 0
		// takes a picture, 1 picks from the gallery, and any other code does nothing.
		switch (actionCode) {
		case 0:
			Intent _intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image to temp.jpg in external storage; case 0 of
			// onActivityResult finds that file again by name.
			_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
			startActivityForResult(_intent, actionCode);
			break;

		case 1:
			_intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			_intent.setType("image/*");
			startActivityForResult(Intent.createChooser(_intent, "Select File"), actionCode);

			break;

		default:
			break;
		}
	}

	// handles result returned from the camera or from gallary
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// profileBitmap is cleared first, so a failed decode leaves it null and the upload below
		// is skipped.
		if (resultCode == Activity.RESULT_OK) {

			profileBitmap = null;

			switch (requestCode) {
			case 0:
				// f starts as the storage directory and becomes the temp.jpg entry once the
				// listing finds it.
				File f = new File(Environment.getExternalStorageDirectory().toString());
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.jpg")) {
						f = temp;
						break;
					}
				}

				// Any exception here is printed and ends the case, so no upload follows.
				try {
					Uri selectedImageUri = Uri.fromFile(f);

					// The file is decoded through the helper with the bound 70 by 70, then
					// adjusted by a rotation matrix built from its URI; the file is deleted after
					// decoding.
					Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(f.getPath(), 70, 70);
					Matrix matrix = Helper.rotateImageUsingMatrix(getActivity().getApplicationContext(), selectedImageUri);

					profileBitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);
					f.delete();
					// Nothing is uploaded when the image could not be decoded.
					if (profileBitmap != null) {
						new UploadAvatarImg().execute(profileBitmap);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 1:
				selectedImageUri = data.getData();
				boolean isUriPath = false;
				String[] filePathColumn = {MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME};

				// The query asks for both the DATA path column and the DISPLAY_NAME column.
				Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

					// A URI from any other provider is read as a local path from the DATA column.
					// The three gallery3d providers are handled in the next branch only when the
					// DISPLAY_NAME column exists.
					if (!selectedImageUri.toString().startsWith("content://com.android.gallery3d")
							&& !selectedImageUri.toString().startsWith("content://com.sec.android.gallery3d")
							&& !selectedImageUri.toString().startsWith("content://com.google.android.gallery3d")) {
						selectedImagePath = cursor.getString(columnIndex);
						isUriPath = false;
					} else if (cursor.getColumnIndex(filePathColumn[1]) != -1) {
						// gallery providers without a local path: fetch a local copy
						selectedImageUri = Uri.fromFile(ImageHelper.getPicasaOutput(getActivity(), selectedImageUri));
						isUriPath = true;
					}
				} else {
					// When no cursor comes back, any non-empty URI is copied to a local file the
					// same way.
					if ((selectedImageUri != null) && (selectedImageUri.toString().length() > 0)) {
						selectedImageUri = Uri.fromFile(ImageHelper.getPicasaOutput(getActivity(), selectedImageUri));
						isUriPath = true;
					}
				}

				Bitmap sourceBitmap;

				// isUriPath chooses the source: the copied file's path, or the path read from the
				// DATA column.
				if (isUriPath) {
					sourceBitmap = Helper.decodeSampledBitmapFromResource(selectedImageUri.getPath(), 70, 70);
				} else {
					sourceBitmap = Helper.decodeSampledBitmapFromResource(selectedImagePath, 70, 70);
				}

				// The rotation matrix is built from selectedImageUri, which is either the copied
				// file's URI or the original content URI.
				Matrix matrix = Helper.rotateImageUsingMatrix(getActivity().getApplicationContext(), selectedImageUri);
				profileBitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);

				// Nothing is uploaded when no path was obtained or the image could not be decoded.
				if (profileBitmap != null) {
					new UploadAvatarImg().execute(profileBitmap);
				}
				// The cursor is closed only after decoding and the upload call.
				if (cursor != null) {
					cursor.close();
				}
				break;

			default:
				break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled pick is only logged; other result codes are ignored.
			Log.e("Debug", "Take photo cancelled!");
		}
	}

	/**
	 * Compresses the avatar to JPEG at quality 100 off the main thread and passes the bytes and
	 * the viewer's name to the service. The toasts in mUploadCompleted and mUploadFailed answer
	 * the broadcasts registered in onCreateView.
	 */
	private class UploadAvatarImg extends AsyncTask<Bitmap, Void, Void> {

		@Override
		protected Void doInBackground(Bitmap... params) {
			Bitmap bitm = params[0];

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			imgByteArr = stream.toByteArray();
			mApp.getService().updateAvatar(imgByteArr, user);

			return null;
		}
	}

	private class LoadProfileImage extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... url) {
			String imgUrl = url[0];
			Bitmap b = null;
			try {
				InputStream in = new URL(imgUrl).openStream();
				b = BitmapFactory.decodeStream(in);

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();

			}
			return b;

		}

		@Override
		protected void onPostExecute(Bitmap result) {
			imgviewProfile.setImageResource(R.drawable.ic_profile_default);
		}

	}

	/**
	 * Toggles by the button's current label. When it reads the "following" string, the button
	 * switches to follow, a "followChange" broadcast carries the following count minus one, and
	 * "unfollow" is sent. Otherwise the count plus one and "follow" are used. For example, a count
	 * of "5" broadcasts "4" on unfollow. The count view itself is not changed here.
	 */
	public void UpdateButtonColor(Button btn) {
		String action;

		if (btn.getText().toString().equalsIgnoreCase(getString(R.string.following))) {
			btn.setBackgroundResource(R.drawable.selector_btn_follow);
			btn.setText(R.string.follow);

			Intent intent = new Intent("followChange");
			intent.putExtra("currentFollowNum", String.valueOf(Integer.parseInt(txtviewProfileFollowing.getText().toString()) - 1));
			intent.putExtra("whichChange", "following");
			bm.sendBroadcast(intent);
			action = "unfollow";
			UpdateFollowStatus(user, profile, action);

		} else {
			btn.setBackgroundResource(R.drawable.selector_btn_following);
			btn.setText(R.string.following);

			action = "follow";
			Intent intent = new Intent("followChange");

			intent.putExtra("currentFollowNum", String.valueOf(Integer.parseInt(txtviewProfileFollowing.getText().toString()) + 1));
			intent.putExtra("whichChange", "following");
			bm.sendBroadcast(intent);
			UpdateFollowStatus(user, profile, action);

		}

	}

	/**
	 * Keeps the newest request's Future in mFollowUpdateRequest, which is what onCreateView passes
	 * to cancel.
	 */
	public void UpdateFollowStatus(String useName, String proName, String action) {
		mFollowUpdateRequest = mApp.getService().updateFollow(useName, proName, action);
		Log.i("jorun update follower", "request send");
	}

	private String user = null;
	private String profile = null;
	String firstName = "";
	String lastName = "";
	String otherUserFollowStatus = null;
	/**
	 * Stays true until the follow button is first tapped; after that, follow results no longer
	 * rebind the button.
	 */
	boolean firstViewOthers = true;
	boolean isOtherUserProfile = false;

	/**
	 * Sets the title and shows the progress bars while the likes or follow button is hidden and
	 * disabled; mProfileDetailCompleted reverses both once details arrive.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);

		if (isOtherUserProfile) {
			actionBar.setTitle(firstName + " " + lastName);
		} else {
			actionBar.setTitle(R.string.profile);
		}
		profileStarProgressB.setAlpha(1);
		profileFollowingProgressB.setAlpha(1);
		profileFollowProgressB.setAlpha(1);
		profileLikesProgressB.setAlpha(1);
		btn_likes.setAlpha(0);
		btn_likes.setEnabled(false);

		// The saved bitmap is restored into profileBitmap while the view keeps the default
		// drawable.
		if (savedInstanceState != null) {
			profileBitmap = (Bitmap) savedInstanceState.getParcelable("kBitmap");
			imgviewProfile.setImageResource(R.drawable.ic_profile_default);

		}
	}

	/**
	 * Handles follow results carried as an RFStatus under "result". Only while firstViewOthers is
	 * true, a status of "Following" (any case) gives the following look and any other non-null
	 * status gives the follow look. A null status leaves the button as it is. Both click handlers
	 * toggle through UpdateButtonColor and then clear firstViewOthers.
	 */
	private BroadcastReceiver mFollowUpdateCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			RFStatus rfStatus = intent.getExtras().getParcelable("result");

			if (firstViewOthers) {
				otherUserFollowStatus = rfStatus.status;

				if (otherUserFollowStatus != null) {
					if (otherUserFollowStatus.equalsIgnoreCase("Following")) {
						btn_likes.setBackgroundResource(R.drawable.selector_btn_following);
						btn_likes.setText(R.string.following);
						btn_likes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UpdateButtonColor(btn_likes);
								firstViewOthers = false;
							}
						});

					} else {
						btn_likes.setBackgroundResource(R.drawable.selector_btn_follow);
						btn_likes.setText(R.string.follow);
						btn_likes.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								UpdateButtonColor(btn_likes);
								firstViewOthers = false;
							}
						});
					}

				}
			}

		}
	};

	/**
	 * A failed follow update is only logged.
	 */
	private BroadcastReceiver mFollowUpdatetFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("jorun", "jorun update faile");

		}
	};

	/**
	 * Shows the spinner, cancels any earlier photo-list request, and asks for one page of up to 40
	 * published photos of profile without keyword search.
	 */
	private void LoadUserUploadThumb(int page) {
		boolean keywords = false;
		int perpage = 40;

		profileThumbProgressB.setVisibility(View.VISIBLE);

		mApp = ((RFApplication) getActivity().getApplication());
		mApp.getService().getClient().cancel(getActivity(), true, mProfileImageThumbRequest);
		mApp.getService().getClient().setTimeout(30000);
		mProfileImageThumbRequest = mApp.getService().getUserPhotoList(profile, page, perpage, PhotoListFilter.PUBLISHED, keywords);

	}

	/**
	 * Asks for the details of profile as seen by user, with both flags passed as the string "1".
	 */
	private void LoadUserDetail() {
		mApp = ((RFApplication) getActivity().getApplication());
		mApp.getService().getClient().cancel(getActivity(), true, mProfileDetailRequest);
		mApp.getService().getClient().setTimeout(30000);
		int paymentFlag = 1;
		int addressFlag = 1;

		mProfileDetailRequest = mApp.getService().getUserProfile(user, profile, String.valueOf(paymentFlag), String.valueOf(addressFlag));

	}

	/**
	 * isLoadMore blocks overlapping page requests; currentPage is the last page requested;
	 * visibleThreshold is how many items from the end the next page is fetched.
	 */
	boolean isLoadMore = false;
	int currentPage = 1;
	final int totalSearchedItem = 20;
	RFPhotoList photoList;
	boolean isLastPage = false;
	int visibleThreshold = 10;
	/**
	 * Names longer than this are cut to this length in mProfileDetailCompleted.
	 */
	private int maxNameLength = 30;
	/**
	 * Static, so every instance of this fragment shares the selected index.
	 */
	static int selectedPhotoIndex;

	/**
	 * Stores the tapped position for the pager, which reads it through getSelectedPhotoIndex. For
	 * the own profile the pager is added to realtabcontent and this fragment is detached; for
	 * another user it replaces fragment_profile_tab. Both transactions go on the back stack, so
	 * back undoes them.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedPhotoIndex = position;

		if (!isOtherUserProfile) {

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ImageDetailPager df = new ImageDetailPager();
			df.dataSource = this;
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(R.id.realtabcontent, df, "kImgDetailPager");
			ft.addToBackStack(null);
			ft.detach(this);
			ft.commit();

		} else {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ImageDetailPager df = new ImageDetailPager();
			df.dataSource = this;
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.replace(R.id.fragment_profile_tab, df, "kImgDetailPager");
			ft.addToBackStack(null);
			ft.commit();
		}
	}

	@Override
	public boolean isTabBarVisibleOnView() {
		return true;
	}

	/**
	 * The data source methods below expose the same photoList and paging flags that the grid's
	 * scroll listener uses.
	 */
	@Override
	public int numberOfPhotos() {
		return photoList.photos.size();
	}

	@Override
	public int getSelectedPhotoIndex() {
		return selectedPhotoIndex;
	}

	@Override
	public void setSelectedPhotoIndex(int idx) {
		selectedPhotoIndex = idx;
	}

	@Override
	public RFPhotoList getPhotoList() {
		return photoList;
	}

	@Override
	public void replaceUpdatedPhotoAtIndex(int idx, RFPhoto p) {
		photoList.photos.set(idx, p);

	}

	@Override
	public int getTotalViewedPage() {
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

	/**
	 * The page is advanced before the request; the failure receiver, or an empty response to an
	 * extra page, steps it back.
	 */
	@Override
	public void loadMoreData() {
		currentPage++;
		LoadUserUploadThumb(currentPage);
	}

	/**
	 * Registers the six result receivers that onPause releases.
	 */
	@Override
	public void onResume() {
		super.onResume();

		bm = LocalBroadcastManager.getInstance(getActivity());

		bm.registerReceiver(mProfileDetailCompleted, new IntentFilter("GetUserProfileCompleted"));
		bm.registerReceiver(mProfileDetailFailed, new IntentFilter("GetUserProfileFailed"));
		bm.registerReceiver(mUserPhotoListCompleted, new IntentFilter("GetUserPhotoListCompleted"));
		bm.registerReceiver(mUserPhotoListFailed, new IntentFilter("GetUserPhotoListFailed"));
		bm.registerReceiver(mFollowUpdateCompleted, new IntentFilter("UpdateFollowCompleted"));
		bm.registerReceiver(mFollowUpdatetFailed, new IntentFilter("UpdateFollowFailed"));

		// A list kept from an earlier view is drawn again into the new grid.
		if (photoList != null) {
			setAdapterAndDrawGridView();
		}

		// For the own profile both names are reset to the login name before loading. Reloading
		// currentPage is ignored by the receiver when that page is already in the list: a response
		// for page 3 when the list is at page 3 appends nothing.
		if (user.length() == 0 || profile.length() == 0) {
			return;
		} else {
			if (!isOtherUserProfile) {

				user = mApp.getService().userLogin.username;
				profile = mApp.getService().userLogin.username;
				LoadUserDetail();

			} else {

				LoadUserDetail();
			}
			LoadUserUploadThumb(currentPage);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		bm.unregisterReceiver(mProfileDetailCompleted);
		bm.unregisterReceiver(mProfileDetailFailed);
		bm.unregisterReceiver(mUserPhotoListCompleted);
		bm.unregisterReceiver(mUserPhotoListFailed);
		bm.unregisterReceiver(mFollowUpdateCompleted);
		bm.unregisterReceiver(mFollowUpdatetFailed);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (bm != null) {
			bm.unregisterReceiver(mProfileDetailCompleted);
			bm.unregisterReceiver(mProfileDetailFailed);
			bm.unregisterReceiver(mUserPhotoListCompleted);
			bm.unregisterReceiver(mUserPhotoListFailed);
			bm.unregisterReceiver(mFollowUpdateCompleted);
			bm.unregisterReceiver(mFollowUpdatetFailed);
		}

	}

	/**
	 * Releases the upload receivers registered in onCreateView.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		bm.unregisterReceiver(mUploadCompleted);
		bm.unregisterReceiver(mUploadFailed);

	}

	/**
	 * Builds a new adapter over the shared photoList each time and attaches the paging and
	 * column-sizing listeners.
	 */
	private void setAdapterAndDrawGridView() {

		mAdapter = new ImageThumbGridAdapter(getActivity(), photoList);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (photoList == null) {
					return;

				}
				// Once currentPage reaches the server's page count, isLastPage is set and nothing
				// here resets it.
				if (currentPage >= photoList.pages) {
					isLastPage = true;
				}

				// Fetches more when the unseen tail is within the threshold. For example, 40 items
				// with 12 visible from position 18 gives 28 <= 28, so the next page loads.
				if (!isLastPage && !isLoadMore && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					isLoadMore = true;
					loadMoreData();
				}

			}
		});
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Columns are computed once, while the adapter still reports 0. For example, a
				// width of 1080 with thumb 100 and spacing 8 gives 1080 / 108 = 10 columns, each
				// 1080 / 10 - 8 = 100 pixels wide.
				if (mAdapter.getNumColumns() == 0) {
					final int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
					if (numColumns > 0) {
						final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
						mAdapter.setNumColumns(numColumns);
						mAdapter.setItemHeight(columnWidth);
					}

				}
			}
		});

	}

	private void hideLoading() {
		profileThumbProgressB.setVisibility(View.GONE);
	}

	private BroadcastReceiver mUserPhotoListCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// filter defaults to 0 when the extra is missing; only PUBLISHED lists are accepted.
			int filter = intent.getIntExtra("filter", 0);
			String username = intent.getStringExtra("username");

			if (!isOtherUserProfile) {
				// The own-profile branch accepts lists for the login username; the other-user
				// branch below accepts lists for profile.
				if ((username.equals(mApp.getService().userLogin.username)) && (filter == PhotoListFilter.PUBLISHED)) {

					_photoList = intent.getExtras().getParcelable("result");

					// An empty page is counted as a failed extra page when a list already exists:
					// loading is released and the page step from loadMoreData is undone.
					if (_photoList.total == 0) {
						txtTotalPublish.setText("0 " + getString(R.string.published_photo));
                        if (photoList != null) {
                            isLoadMore = false;
                            currentPage--;
                        }

					} else {

						txtTotalPublish.setText(String.valueOf(_photoList.total) + " " + getString(R.string.published_photos));

						// The first non-empty response becomes photoList and builds the grid.
						if (photoList == null) {
							photoList = _photoList;
							if (photoList != null) {
								setAdapterAndDrawGridView();
							}
						} else {
							// Pages are appended only while the local list is shorter than the
							// server total and the page comes after the last one added, so a
							// response arriving after the list is complete, or a page reloaded on
							// resume, adds nothing. The page metadata is copied from the response
							// before the photos are appended.
							if (photoList.photos.size() != _photoList.total && _photoList.page > photoList.page) {

								RFPhotoList tempPL = intent.getExtras().getParcelable("result");

								photoList.page = tempPL.page;
								photoList.pages = tempPL.pages;
								photoList.perPage = tempPL.perPage;
								photoList.total = tempPL.total;

								for (int i = 0; i < tempPL.photos.size(); i++) {
									RFPhoto rfp = tempPL.photos.get(i);
									photoList.photos.add(rfp);
								}

								isLoadMore = false;
								mAdapter.notifyDataSetChanged();
								// Announces the appended page to any listener of
								// "loadMoreSuccess".
								bm.sendBroadcast(new Intent("loadMoreSuccess"));

							}
						}

					}
				}
			} else if (username.equals(profile) && (filter == PhotoListFilter.PUBLISHED)) {

				RFPhotoList _photoList = intent.getExtras().getParcelable("result");

				if (_photoList.total == 0) {
					txtTotalPublish.setText(String.valueOf(_photoList.total) + " " + getString(R.string.published_photo));

                    if (photoList != null) {
                        isLoadMore = false;
                        currentPage--;
                    }

				} else {

					txtTotalPublish.setText(String.valueOf(_photoList.total) + " " + getString(R.string.published_photos));
					if (photoList == null) {
						photoList = _photoList;

						if (photoList != null) {
							setAdapterAndDrawGridView();
						}
					} else {

						if (photoList.photos.size() != _photoList.total && _photoList.page > photoList.page) {
							RFPhotoList tempPL = intent.getExtras().getParcelable("result");

							photoList.page = tempPL.page;
							photoList.pages = tempPL.pages;
							photoList.perPage = tempPL.perPage;
							photoList.total = tempPL.total;

							for (int i = 0; i < tempPL.photos.size(); i++) {
								RFPhoto rfp = tempPL.photos.get(i);
								photoList.photos.add(rfp);
							}
							// Here currentPage is set to the appended page; the own-profile branch
							// above leaves it as loadMoreData set it.
							currentPage = photoList.page;
							isLoadMore = false;
							mAdapter.notifyDataSetChanged();
							bm.sendBroadcast(new Intent("loadMoreSuccess"));
						}

					}

				}
			}
			
			// The spinner is hidden for every broadcast, including lists for other users or
			// filters.
			hideLoading();

		}
	};

	private BroadcastReceiver mUserPhotoListFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed extra page undoes the page increment from loadMoreData and releases loading.
			if (isLoadMore) {
				isLoadMore = false;
				currentPage--;
				bm.sendBroadcast(new Intent("loadMoreFailed"));
			}
			hideLoading();
		}
	};

	private BroadcastReceiver mUploadCompleted = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			Toast.makeText(ctx, R.string.photo_has_been_uploaded, Toast.LENGTH_SHORT).show();
		}
	};

	private BroadcastReceiver mUploadFailed = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			Toast.makeText(ctx, R.string.photo_upload_failed, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Fills the header from the RFUser in "result". A full name longer than 30 characters keeps
	 * its first 27 plus "...", so a 35-character name shows as 30. The title changes only for
	 * another user's profile. The avatar URL comes from the self or others helper, and the
	 * progress bars are hidden as the buttons are enabled.
	 */
	private BroadcastReceiver mProfileDetailCompleted = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			userObj = intent.getExtras().getParcelable("result");

			String name = userObj.firstname + " " + userObj.lastname;
			if (name.length() > maxNameLength) {
				name = name.substring(0, maxNameLength - 3) + "...";
			}
			if (isOtherUserProfile) {
				getActivity().getActionBar().setTitle(name);
			}

			txtviewProfilename.setText(name);
			txtviewProfileEmailName.setText("@" + userObj.username);
			txtviewProfileStarsNum.setText(String.valueOf(userObj.user_total_stars));
			txtviewProfileFollower.setText(String.valueOf(userObj.followers_total));
			txtviewProfileFollowing.setText(String.valueOf(userObj.followings_total));

			genuine = userObj.genuine;

			avatarHelper = new AvatarImgThumbHelper();

			if (isOtherUserProfile) {
				new LoadProfileImage().execute(AvatarImgThumbHelper.getOthersAvatarImg(profile));

			} else {
				new LoadProfileImage().execute(AvatarImgThumbHelper.getSelfAvatarImg(user));
			}

			profileStarProgressB.setAlpha(0);
			profileFollowingProgressB.setAlpha(0);
			profileFollowProgressB.setAlpha(0);
			profileLikesProgressB.setAlpha(0);

			btn_likes.setAlpha(1);
			btn_likes.setEnabled(true);

			btnFollower.setEnabled(true);
			btnFollowing.setEnabled(true);
			// The star button is enabled only when the viewer and the profile match, ignoring
			// case.
			if (user.equalsIgnoreCase(profile)) {
				btnStar.setEnabled(true);
			}

		}
	};
	private BroadcastReceiver mProfileDetailFailed = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, R.string.failed_to_load_profile_details, Toast.LENGTH_SHORT).show();
		}
	};
	
 
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
		// The menu is cleared before the profile menu is inflated, so earlier items are not kept.
		menu.clear();
		inflater.inflate(R.menu.profile_tab_menu, menu);
 }
 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.profile_menu_tips:
			// The detail receivers are released before settings opens; onResume registers them
			// again on return.
			bm.unregisterReceiver(mProfileDetailCompleted);
			bm.unregisterReceiver(mProfileDetailFailed);

			Intent settingActivity = new Intent(getActivity(), SettingActivity.class);
			settingActivity.putExtra("user", user);
			settingActivity.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP));
			startActivity(settingActivity);

			return false;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
