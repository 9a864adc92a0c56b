/*
 * Shows one photo as a page inside the parent ImageDetailPager: the picture, contributor,
 * descriptions, id, media type, keyword buttons, a location address button, the like state and
 * count, and the comment count. newInstance sets the photo and page index, onCreate gets the
 * broadcast manager, onCreateView wires views only when a pager parent exists, and
 * onActivityCreated fills them and calls retrieveData. retrieveData re-registers the receivers
 * and, for the selected page only, fires service requests whose replies come back as local
 * broadcasts that update the views. Receivers are dropped in onPause and onDestroy and are
 * registered again only by retrieveData.
 */
package com.rf.otg.image.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoDetail;
import com.rf.api.library.v1.models.RFStatus;
import com.rf.otg.R;
import com.rf.otg.comment.CommentActivity;
import com.rf.otg.general.RFApplication;
import com.rf.otg.map.MapViewActivity;
import com.rf.otg.profile.ProfileActivity;
import com.rf.otg.search.SearchActivity;
import com.rf.otg.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.Future;

/**
 * Every page of the pager is a separate instance; tag is compared against the pager's selected
 * photo index to decide whether this page sends requests and acts on broadcasts.
 */
public class ImageDetailFragment extends Fragment {

	static int currentPage = 1;
	final int totalSearchedItem = 10;
	/**
	 * Index of this page in the pager's photo lists, set only by newInstance; used both to look up
	 * photos and to test whether this page is the selected one.
	 */
	protected int tag;

	private RFApplication mApp;
	private RFLogin currentUser;
	private ImageView mImageView;
	private TextView textDetailImgType;
	private TextView textVDetailDesc1;
	private TextView textDetailUser;
	private TextView textVDetailDesc2;
	private TextView textDetailImgID;
	/**
	 * Last count from the server, moved by one on each like tap so the label changes before any
	 * reply arrives.
	 */
	private int totalImgLike;
	private Button btn_Like;
	private Button btn_Comment;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ProgressBar progressBarImgThumb;
	private LocalBroadcastManager bm;
	private ScrollView scrollView;
	private RelativeLayout locLayout;
	private RelativeLayout keywordsLayout;
	/**
	 * Whether the current user's lightbox holds this photo; set by the check reply and flipped by
	 * the like button.
	 */
	private boolean isUserLiked;
	private Context ctx;
	private TextView txtTitleLocation;
	private ImageView imageViewDetailAvatar;
	protected String avatarImgLink;
	/**
	 * imgAddress is filled by the address reply and imgLocation by assignLocation; the location
	 * button sends both to the map screen.
	 */
	protected String imgAddress;
	protected Location imgLocation;
	/**
	 * Assigned directly by newInstance rather than through fragment arguments, so only instances
	 * built by newInstance carry a photo.
	 */
	private RFPhoto photo;
	
	/**
	 * Parent fragment, or null when this fragment is hosted elsewhere; it gates view wiring, data
	 * loading and every receiver's page check.
	 */
	ImageDetailPager pagerFrag;

	public static ImageDetailFragment newInstance(RFPhoto photo, int idx) {
		final ImageDetailFragment f = new ImageDetailFragment();
		f.photo = photo;
		f.tag = idx;
		return f;
	}
	
	public ImageDetailFragment() {
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The avatar link is derived from the contributor id, so it can only be built when a photo
		// was supplied.
		if (photo != null) {
			avatarImgLink = AvatarImgThumbHelper
					.getOthersAvatarImg(photo.contributorId);
		} else {
			Utils.showErrorToast(getActivity(), R.string.failed_to_load_data);
		}
		// bm serves every receiver registration, and ctx is the application context read by
		// dp2pixel and the address receiver.
		bm = LocalBroadcastManager.getInstance(getActivity());
		ctx = getActivity().getApplicationContext();
	}
	
	public String getImageWebLink() {
		return null;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.image_detail_fragment, container,
				false);

		mImageView = (ImageView) v.findViewById(R.id.imageView_detail);
		// Tapping the picture opens a full-screen fragment built from the bitmap already shown
		// plus the user and full description texts.
		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.e("des", "image clicked");

				// If the image has not loaded, getDrawable returns null or another drawable type
				// and the cast or call throws; the catch only logs, so the tap does nothing.
				try {
					ImageDetailFullScreenFragment imageDetFrag = ImageDetailFullScreenFragment
							.newInstance(
									((BitmapDrawable) mImageView.getDrawable())
											.getBitmap(),
									textDetailUser.getText().toString(),
									textVDetailDesc2.getText().toString());
					
					FragmentTransaction ft = getActivity().getSupportFragmentManager()
							.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// add, not replace, lays the zoomed view over the activity's zoomimagelayout
					// container, and the back-stack entry lets Back remove it.
					ft.add(R.id.zoomimagelayout, imageDetFrag, "zoomimagelayout"); 
					ft.addToBackStack(null); 
					ft.commit();
				} catch (Exception e1) {
					Log.d("yy", "No image");
				};

			}
		});

		// Views and listeners are wired only when this page sits in the pager fragment.
		// onActivityCreated checks the same condition before filling them.
		pagerFrag = (ImageDetailPager) getParentFragment();

		if (pagerFrag != null) {

			// get imageview user avatar thumbnail
			imageViewDetailAvatar = (ImageView) v
					.findViewById(R.id.imageView_detail_avatar_thumb);

			// get textview detail short description 1
			textVDetailDesc1 = (TextView) v
					.findViewById(R.id.textView_detail_description1);

			// get textview detail user name
			textDetailUser = (TextView) v
					.findViewById(R.id.textView_detail_username);

			scrollView = (ScrollView) v
					.findViewById(R.id.image_detail_fragment_scrollview);

			keywordsLayout = (RelativeLayout) v
					.findViewById(R.id.detailKeywordsLayout);
			locLayout = (RelativeLayout) v
					.findViewById(R.id.detailLocationLayout);

			// get textview detail description 2
			textVDetailDesc2 = (TextView) v
					.findViewById(R.id.textView_detail_description2);

			// get textview detail image id
			textDetailImgID = (TextView) v
					.findViewById(R.id.textView_detail_imageid);

			// get textview detail image type
			textDetailImgType = (TextView) v
					.findViewById(R.id.textView_detail_imagetype);

			txtTitleLocation = (TextView) v
					.findViewById(R.id.textView_detail_location_title);

			// get like button
			btn_Like = (Button) v.findViewById(R.id.button_first_like);
			btn_Like.setOnClickListener(mLikeBtnClickListener);

			// get image thumb progress bar
			progressBarImgThumb = (ProgressBar) v
					.findViewById(R.id.progressbar_thumb_detail);

			// get comment button
			btn_Comment = (Button) v.findViewById(R.id.button_comment);
			btn_Comment.setOnClickListener(mCommentBtnClickListener);
		
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The logged-in user is read once here; the like-check, like toggle and comment-count
		// requests all use its username.
		mApp = (RFApplication) getActivity().getApplication();
		currentUser = mApp.getService().userLogin;
		if (pagerFrag != null) {

			// Requests are started before the image loads so their replies are not held up by
			// image display.
			retrieveData();
			imageLoader.displayImage(photo.getCompingUrl(), mImageView);

			// assign detail user name
			textDetailUser.setText(photo.contributorId);

			// assign detail short description 1
			String short_description = photo.description;
			// Descriptions over 50 characters are cut to 40 plus "...": a 51-character text
			// becomes 43 characters, while a 50-character one is kept whole.
			if (short_description.length() > 50) {
				short_description = short_description.substring(0, 40) + "...";
			}
			textVDetailDesc1.setText(short_description);

			// assign full description
			textVDetailDesc2.setText(photo.description);

			// assign detail image id link
			textDetailImgID.setText(photo.id);

			// Tapping the avatar opens the contributor's profile as another user's profile,
			// passing the viewer's username and empty first and last names.
			imageViewDetailAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String user = mApp.getService().userLogin.username;

					// The progress bar is shown here and nothing in this class hides it again.
					progressBarImgThumb.setVisibility(View.VISIBLE);

					String selectedFristName = "";
					String selectedLastName = "";
					String selectedPofileName = photo.contributorId;
					String selectedUserName = user;

					Intent proAct = new Intent(getActivity(),
							ProfileActivity.class);

					proAct.putExtra("user", selectedUserName);
					proAct.putExtra("profile", selectedPofileName);
					proAct.putExtra("firstname", selectedFristName);
					proAct.putExtra("lastname", selectedLastName);
					proAct.putExtra("otherUserFollowStatus", "");
					proAct.putExtra("isOtherUserProfile", true);
					// CLEAR_TOP reuses a ProfileActivity already in the task, closing the
					// activities above it, instead of stacking a new one.
					proAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivity(proAct);
				}
			});

		}
	};

	/**
	 * Keyword buttons get their list index as view id in assignKeywords, so v.getId() picks the
	 * matching keyword; encoding turns "red car" into "red+car" before it goes to search.
	 */
	private OnClickListener mKeywordBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			 String keywordImg = photo.photoDetail.keywords.get(v.getId());
			// to preven crash if keyword contains restricted characters
			 try {
				 keywordImg = URLEncoder.encode(keywordImg, "UTF-8");
			 } catch (UnsupportedEncodingException e) {
				 e.printStackTrace();
			 }
			 Intent intent = new Intent(getActivity(), SearchActivity.class);
			 intent.putExtra("keyword", keywordImg);
			 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 startActivity(intent);
		}
	};

	/**
	 * Attached only to the address button, which exists only after assignLocation has set
	 * imgLocation and the address reply has set imgAddress.
	 */
	private OnClickListener mLocBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), MapViewActivity.class);
			i.putExtra("kLat", imgLocation.getLatitude());
			i.putExtra("kLong", imgLocation.getLongitude());
			i.putExtra("kAddress", imgAddress);
			startActivity(i);
		}
	};
	
	private void assignLocation(double lat, double lng) {

		txtTitleLocation.setVisibility(View.VISIBLE);
		// Clearing first keeps a repeated detail reply from stacking a second address button.
		locLayout.removeAllViews();
		imgLocation = new Location("");
		imgLocation.setLatitude(lat);
		imgLocation.setLongitude(lng);

		// get address from latitude and longitude
		bm.registerReceiver(mGetAddFromLocCompleted, new IntentFilter(
				GetAddressFromLocationHandler.COMPLETED));
		// Both address receivers are registered before the lookup starts so no reply is missed;
		// whichever fires first unregisters both.
		bm.registerReceiver(mGetAddFromLocFailed, new IntentFilter(
				GetAddressFromLocationHandler.FAILED));

		// resolve the address only when Google Play services is available
		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getActivity().getBaseContext());

		// Without Google Play services the address lookup is skipped and the platform error dialog
		// is shown instead.
		if (ConnectionResult.SUCCESS == status) {
			GetAddressFromLocationHandler addressHandler = new GetAddressFromLocationHandler(
					getActivity().getBaseContext());
			addressHandler.getAddress(imgLocation);
		} else {
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status,
					getActivity(), requestCode);
			dialog.show();
		}

		// The layout is made visible on both branches, so it shows with its title even when no
		// address button is added.
		locLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Updates the heart icon and count locally first, then sends the matching add or remove
	 * request; a failed request leaves the local state as changed.
	 */
	private OnClickListener mLikeBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			if (isUserLiked) {
				// remove like
				totalImgLike--;
				isUserLiked = false;
				btn_Like.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_heart_small, 0, 0, 0);
				addRemoveImageLike(REMOVE_LIKE);
			} else {
				// like
				totalImgLike++;
				isUserLiked = true;
				btn_Like.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_heart_small_selected, 0, 0, 0);
				addRemoveImageLike(ADD_LIKE);

			}
			// Unlike the count receiver, a count of zero shows "0" here rather than the like
			// label.
			btn_Like.setText(String.format("%d", totalImgLike));
		}
	};

	private OnClickListener mCommentBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), CommentActivity.class);
			// The filename is read from the pager's list at this page's index, not from the photo
			// field.
			i.putExtra("kPhotoFilename", pagerFrag.photoList.photos.get(tag).filename);
			startActivity(i);
		}
	};

	/**
	 * Buttons are placed only after a global layout pass, because keywordsLayout.getWidth() is 0
	 * before the layout has been measured.
	 */
	private void assignKeywords() {

		keywordsLayout.removeAllViews();

		keywordsLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						int containerWidth = keywordsLayout.getWidth();
						int x = 0;
						int y = 0;
						int spacing = dp2pixel(1);

						// lay out keyword buttons in rows, wrapping when a row is full
						for (int i = 0; i < photo.photoDetail.keywords.size(); i++) {

							final Button btnKeyword = new Button(getActivity());
							btnKeyword.setText(photo.photoDetail.keywords
									.get(i));
							// The id doubles as the keyword index that mKeywordBtnClickListener
							// reads back.
							btnKeyword.setId(i);
							btnKeyword.setTag(i);
							btnKeyword.setTextSize(13f);
							btnKeyword.setTextColor(Color.WHITE);
							// Measures against the container width with a fixed 100 px height;
							// only the measured width is used.
							btnKeyword.measure(MeasureSpec.makeMeasureSpec(
									containerWidth, MeasureSpec.AT_MOST),
									MeasureSpec.makeMeasureSpec(100,
											MeasureSpec.EXACTLY));
							int btnW = btnKeyword.getMeasuredWidth();
							int btnH = dp2pixel(35);
							int padding = dp2pixel(8);

							// Wrap test: with width 1000, spacing 2 and padding 16, x=800 and
							// btnW=200 give 1018 >= 1000, so x resets to 0 and y moves down by 2 +
							// btnH. The padding counts only in this test and is never added to x.
							if (x + spacing + btnW + padding >= containerWidth) {
								x = 0;
								y = y + spacing + btnH;
							}

							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnKeyword
									.getLayoutParams();
							layoutParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									btnH);

							// Margins inside the RelativeLayout place each button at absolute x,y,
							// giving a flow layout by hand.
							layoutParams.leftMargin = x;
							layoutParams.topMargin = y;

							x = x + spacing + btnW;

							btnKeyword.setLayoutParams(layoutParams);

							btnKeyword
									.setOnClickListener(mKeywordBtnClickListener);

							keywordsLayout.addView(btnKeyword);
						}

						
						ViewTreeObserver obs = keywordsLayout
								.getViewTreeObserver();
						// removeOnGlobalLayoutListener is missing on older API levels, where the
						// call throws NoSuchMethodError and the deprecated name is used; removal
						// keeps the buttons from being added again on every later layout pass.
						try {
							obs.removeOnGlobalLayoutListener(this);
						} catch (NoSuchMethodError e) {
							obs.removeGlobalOnLayoutListener(this);
						}

					}
				});

	}

	/**
	 * Rounds half up: 35 dp at density 1.5 gives 52.5 + 0.5, truncated to 53 px.
	 */
	private int dp2pixel(int dp) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5);
	}

	// reload like, comment and detail data when this photo is the selected one
	public void retrieveData() {
		// Unregistering first keeps repeated calls from registering a receiver twice and so
		// handling each broadcast twice.
		unregisterBroadcast();
		registerBroadcast();
		// Only the selected page loads; the loaders look up the photo at the selected index, which
		// equals tag at this point.
		if (tag == pagerFrag.dataSource.getSelectedPhotoIndex()) {
			loadCheckLikeBoxImage();
			loadCountImageLike();
			loadPhotoDetail();
			getTotalComments();
		}
	}

	/**
	 * Action values passed to addRemoveLightboxImage by the like button.
	 */
	protected static final String ADD_LIKE = "add";

	protected static final String REMOVE_LIKE = "remove";

	protected Future<?> mLoadUserFollowRequst;
	protected Future<?> mCountImageLikeRequest;
	protected Future<?> mAddRemoveImageRequest;
	protected Future<?> mPhotoDetailRequest;
	protected Future<?> mCheckLightboxImageRequest;
	protected Future<?> mGetTotalCommentRequest;

	/**
	 * Every page hears detail replies, so the reply's image id is matched against this page's
	 * photo before the detail is stored back into the pager's data source.
	 */
	private BroadcastReceiver mPhotoDetailCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RFPhoto selectedPhoto = pagerFrag.dataSource
					.getPhotoList().photos.get(tag);
			RFPhotoDetail pd = intent.getExtras().getParcelable(
					"result");
			String requestImgId = intent.getExtras().getString(
					"imageId");
			if (TextUtils.equals(selectedPhoto.id, requestImgId)) {
				selectedPhoto.photoDetail = pd;
				pagerFrag.dataSource.replaceUpdatedPhotoAtIndex(
						tag, selectedPhoto);

				// assign detail image type

				textDetailImgType
						.setText(MediaTypeHelper.readMediaType(
								photo.photoDetail.mediaType, context));
				// load latlong to address
				if (photo.photoDetail.latitude != 0
						&& photo.photoDetail.longitude != 0) {
					// A location is shown only when both coordinates are non-zero; a photo at
					// latitude 0 or longitude 0 gets none.
					assignLocation(photo.photoDetail.latitude,
							photo.photoDetail.longitude);

				}
				// Keyword buttons are built only when the detail carries at least one keyword.
				if (photo.photoDetail.keywords.size() != 0) {
					assignKeywords();
				}
			}
		}
	};
	/**
	 * Only the selected page shows the failure toast, so one failed request produces one toast
	 * rather than one per page.
	 */
	private BroadcastReceiver mPhotoDetailFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (tag == pagerFrag.dataSource
					.getSelectedPhotoIndex()) {
				Toast.makeText(context, R.string.failed_to_load_data,
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	private BroadcastReceiver mCountImageLikeCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RFStatus result = intent.getExtras().getParcelable("result");
			// The like count, like status and comment count receivers all act only for the
			// selected page and its own photo, because every page hears these broadcasts and a
			// neighbour's replies can still arrive after a swipe back.
			if (tag == pagerFrag.dataSource
					.getSelectedPhotoIndex() && photo.filename.equals(intent.getStringExtra("filename"))) {
				// The count arrives as text; a non-numeric status throws NumberFormatException
				// here.
				totalImgLike = Integer.parseInt(result.status);
				if (totalImgLike == 0) {
					btn_Like.setText(R.string.like);
				} else {
					btn_Like.setText(String.format("%d", totalImgLike));
				}

			}
		}
	};
	private BroadcastReceiver mCountImageLikeFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (tag == pagerFrag.dataSource
					.getSelectedPhotoIndex()) {
			}
		}
	};
	private BroadcastReceiver mCheckLikeBoxImageCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			RFStatus result = intent.getExtras().getParcelable("result");
			// Lowercasing with a fixed English locale keeps the comparison independent of the
			// device language; any status other than the two phrases leaves the button as it was.
			String stat = result.status.toLowerCase(Locale.ENGLISH);
			if (tag == pagerFrag.dataSource
					.getSelectedPhotoIndex() && photo.filename.equals(intent.getStringExtra("filename"))) {
				if (stat.equals("image exist")) {
					btn_Like.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_heart_small_selected, 0, 0, 0);
					isUserLiked = true;
				} else if (stat.equals("image not exist")) {
					btn_Like.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_heart_small, 0, 0, 0);
					isUserLiked = false;
				}

			}
		}
	};
	private BroadcastReceiver mCheckLikeBoxImageFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (tag == pagerFrag.dataSource
					.getSelectedPhotoIndex()) {
			}
		}
	};
	/**
	 * Builds a single 35 dp high button showing the resolved address that opens the map, then
	 * unregisters both address receivers so the next assignLocation can register them again.
	 */
	private BroadcastReceiver mGetAddFromLocCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				imgAddress = intent.getExtras().getString(
						"kResult");
				Button btnAddress = new Button(getActivity());
				btnAddress.setText(imgAddress);
				btnAddress.setTextSize(13f);
				btnAddress.setTextColor(Color.WHITE);

				final float scale = ctx.getResources()
						.getDisplayMetrics().density;
				// Same dp-to-pixel rounding as dp2pixel: 35 dp at density 2 gives 70 px.
				int pixels = (int) (35 * scale + 0.5f);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) btnAddress
						.getLayoutParams();
				layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, pixels);

				btnAddress.setLayoutParams(layoutParams);

				btnAddress.setOnClickListener(mLocBtnClickListener);

				locLayout.addView(btnAddress);

			}

			bm.unregisterReceiver(mGetAddFromLocCompleted);
			bm.unregisterReceiver(mGetAddFromLocFailed);

		}
	};
	private BroadcastReceiver mGetAddFromLocFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On failure no button is added; the location layout stays visible with only its
			// title.
			bm.unregisterReceiver(mGetAddFromLocCompleted);
			bm.unregisterReceiver(mGetAddFromLocFailed);

		}
	};
	private BroadcastReceiver mGetTotalCommentCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (tag == pagerFrag.dataSource
					.getSelectedPhotoIndex() && photo.filename.equals(intent.getStringExtra("filename"))) {
				RFStatus stat = intent.getExtras().getParcelable(
						"result");
				// The status text is shown as-is as the comment count.
				btn_Comment.setText(stat.status);
			}
		}
	};
	private BroadcastReceiver mGetTotalCommentFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (tag == pagerFrag.dataSource
					.getSelectedPhotoIndex()) {
			}
		}
	};

	/**
	 * Each loader cancels the client's requests tied to ctx and resets the timeout to 30,000 ms
	 * before sending its own request.
	 */
	private void loadCountImageLike() {
		RFPhoto p = pagerFrag.photoList.photos.get(pagerFrag.dataSource.getSelectedPhotoIndex());
		mApp.getService().getClient().cancelRequests(ctx, true);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mCountImageLikeRequest = mApp.getService().getCountImageLike(
				p.filename);
	}

	private void loadCheckLikeBoxImage() {
		RFPhoto p = pagerFrag.photoList.photos.get(pagerFrag.dataSource.getSelectedPhotoIndex());
		mApp.getService().getClient().cancelRequests(ctx, true);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mCheckLightboxImageRequest = mApp.getService()
				.getCheckLightboxImage(currentUser.username,
						p.filename);
	}

	private void loadPhotoDetail() {
		RFPhoto p = pagerFrag.photoList.photos.get(pagerFrag.dataSource.getSelectedPhotoIndex());
		mApp.getService().getClient().cancelRequests(ctx, true);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mPhotoDetailRequest = mApp.getService().getPhotoDetail(p.id);
	}

	/**
	 * Uses this page's photo and the user's lightbox id, without checking whether this page is the
	 * selected one.
	 */
	private void addRemoveImageLike(String action) {
		mApp.getService().getClient().cancelRequests(ctx, true);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mAddRemoveImageRequest = mApp.getService().addRemoveLightboxImage(
				currentUser.username, currentUser.lightboxid,
				photo.filename, action);
	}
	
	private void getTotalComments() {
		RFPhoto p = pagerFrag.photoList.photos.get(pagerFrag.dataSource.getSelectedPhotoIndex());
		mApp.getService().getClient().cancelRequests(ctx, true);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mGetTotalCommentRequest = mApp.getService().getTotalComment(
				currentUser.username, p.filename);
	}

	/**
	 * The action strings must match what the service broadcasts; the address actions are
	 * registered separately in assignLocation.
	 */
	public void registerBroadcast() {
		bm.registerReceiver(mPhotoDetailCompleted, new IntentFilter(
				"GetPhotoDetailCompleted"));
		bm.registerReceiver(mPhotoDetailFailed, new IntentFilter(
				"GetPhotoDetailFailed"));
		bm.registerReceiver(mCountImageLikeCompleted, new IntentFilter(
				"GetCountImageLikeCompleted"));
		bm.registerReceiver(mCountImageLikeFailed, new IntentFilter(
				"GetCountImageLikeFailed"));
		bm.registerReceiver(mCheckLikeBoxImageCompleted, new IntentFilter(
				"GetCheckLightBoxImageCompleted"));
		bm.registerReceiver(mCheckLikeBoxImageFailed, new IntentFilter(
				"GetCheckLightBoxImageFailed"));
		bm.registerReceiver(mGetTotalCommentCompleted, new IntentFilter(
				"GetCountCommentCompleted"));
		bm.registerReceiver(mGetTotalCommentFailed, new IntentFilter(
				"GetCountCommentFailed"));
	}

	/**
	 * The address receivers are dropped as well, so leaving the page during a lookup discards its
	 * reply.
	 */
	public void unregisterBroadcast() {
		bm.unregisterReceiver(mPhotoDetailCompleted);
		bm.unregisterReceiver(mPhotoDetailFailed);
		bm.unregisterReceiver(mCountImageLikeCompleted);
		bm.unregisterReceiver(mCountImageLikeFailed);
		bm.unregisterReceiver(mCheckLikeBoxImageCompleted);
		bm.unregisterReceiver(mCheckLikeBoxImageFailed);
		bm.unregisterReceiver(mGetAddFromLocCompleted);
		bm.unregisterReceiver(mGetAddFromLocFailed);
		bm.unregisterReceiver(mGetTotalCommentCompleted);
		bm.unregisterReceiver(mGetTotalCommentFailed);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mImageView != null) {
			// Clearing the drawable drops the view's reference to the loaded bitmap when the
			// fragment goes away.
			mImageView.setImageDrawable(null);
		}

		unregisterBroadcast();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Receivers go away on every pause and come back only through retrieveData, so broadcasts
		// arriving in between are not handled.
		unregisterBroadcast();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

}
