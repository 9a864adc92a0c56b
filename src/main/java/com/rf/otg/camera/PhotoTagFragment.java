/*
 * Shows a photo, lets the user tap on it to place keyword tags, and hands the tagged photo on to
 * the description step. setTagImage(path, uri, ...) must run before onCreateView so the bitmap is
 * set when the view is built, and onActivityCreated then installs the tap handler. A tap records
 * its point and opens the keyword field. Typed text fetches suggestions, which arrive by local
 * broadcast, and confirming a word places an orange button over the image. On "next", the placed
 * buttons' KeywordTag data is cached as JSON for reuse on the next photo and passed to
 * PhotoDescriptionFragment. The isDone flag, shared by the field, the watcher and the receiver,
 * decides whether a late suggestion reply is still shown.
 */
package com.rf.otg.camera;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rf.api.library.v1.core.KeywordTag;
import com.rf.api.library.v1.core.RFService;
import com.rf.api.library.v1.models.RFKeywords;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Placed tags live as Button children of keywordsContainer and, in the same order, in btnList,
 * each carrying its KeywordTag as the view tag.
 */
@SuppressLint("Recycle")
public class PhotoTagFragment extends Fragment implements OnFocusChangeListener {

	private RFApplication mApp;
	/**
	 * Mirrors the last argument passed to toggleKeywordField.
	 */
	private boolean mKeyboardShown;
	private LocalBroadcastManager bm;
	private String missionId;
	private String imagePath;
	private String missionKey;
	private Uri imageUri;
	private Bitmap displayBitmap;
	private RelativeLayout keywordsContainer;
	private int effectId;
	boolean gps_enabled = false;
	boolean network_enabled = false;

	/**
	 * Last tap point in image-view coordinates; the next keyword typed or picked is placed here.
	 */
	private float cordX;
	private float cordY;
	private EditText mKeywordField;
	private RelativeLayout suggestKeywordLayout;
	private FrameLayout mFieldContainer;
	private InputMethodManager inputManager;
	/**
	 * Last suggestion list shown; each suggestion button's view id is an index into it.
	 */
	private List<String> listOfSuggestKey;
	/**
	 * True while no keyword entry is open; suggestion replies are only displayed while this is
	 * false.
	 */
	private boolean isDone = true;
	private ImageView mImageView;
	/**
	 * Measured image-view bounds used to clamp tag buttons so they stay inside the picture.
	 */
	private int imageWidth;
	private int imageHeight;
	private RelativeLayout customActionMode;

	/**
	 * On the keyboard's action key, hides the suggestions and ends entry. Input of one character
	 * shows an alert and is discarded; longer input becomes a tag at the last tap. Returning false
	 * lets the field's default action handling run as well.
	 */
	private TextView.OnEditorActionListener mOnEditorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {

			String keywordInput = mKeywordField.getText().toString();
			suggestKeywordLayout.removeAllViews();
			suggestKeywordLayout.setVisibility(View.INVISIBLE);
			isDone = true;
			// Empty input only closes the suggestion list, so "" adds nothing, "a" triggers the
			// alert and "sky" is placed as a tag.
			if (null != keywordInput && !keywordInput.equalsIgnoreCase("")) {
				if (keywordInput.length() < 2) {
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.keywords)
							.setMessage(
									R.string.please_tag_at_least_two_keyword)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
					mKeywordField.setText("");

				} else {

					addTagToImage(keywordInput, (int) cordX, (int) cordY);
					mKeywordField.setText("");

				}
			}
			return false;
		}

	};

	/**
	 * Suggestions are requested only when the service locale is "en". Two or more characters send
	 * a query, and fewer hide the list, so deleting back to "s" clears stale suggestions.
	 */
	private TextWatcher mWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Log.d("yy", RFService.LOCALE());
			if (RFService.LOCALE().equalsIgnoreCase("en")) {
				String sKey = s.toString();

				if (sKey.length() >= 2) {

					getSuggestedKeywords(sKey);

				} else {
					suggestKeywordLayout.removeAllViews();
					suggestKeywordLayout.setVisibility(View.INVISIBLE);
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Its size is the tag count that the "next" action checks, and it is reset in onCreateView
	 * together with the new container.
	 */
	private ArrayList<Button> btnList = new ArrayList<Button>();

	/**
	 * Tapping a placed tag asks whether to remove it. The button is made unclickable while the
	 * dialog is open so a second tap cannot stack another dialog. "No" makes it clickable again,
	 * and "Yes" removes it from both the container and btnList.
	 */
	private OnClickListener mOnButtonClicked = new OnClickListener() {
		@Override
		public void onClick(final View v) {

			final Button removeBtn = (Button) v;
			removeBtn.setClickable(false);

			AlertDialog.Builder _adBuilder = new AlertDialog.Builder(
					getActivity());

			_adBuilder.setTitle(getString(R.string.edit_keyword));
			_adBuilder
					.setMessage(getString(R.string.do_you_want_to_remove_this_keyword));
			_adBuilder.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							keywordsContainer.removeView(removeBtn);
							btnList.remove(removeBtn);
							dialog.dismiss();

						}
					}).setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							removeBtn.setClickable(true);
							dialog.cancel();
						}
					});
			_adBuilder.show();
		}

	};
	private OnClickListener mKeywordBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The clicked button's id was set to its list index in displaySuggestedKeywords.
			String _keyword = listOfSuggestKey.get(v.getId());
			addTagToImage(_keyword, (int) cordX, (int) cordY);
			mKeywordField.setText("");

		}
	};

	/**
	 * Reads the RFKeywords parcelable under "result". An empty list, or a reply that arrives after
	 * entry was closed (isDone true), is ignored.
	 */
	private BroadcastReceiver mSuggestKeywordsCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle extras = intent.getExtras();
			final RFKeywords keyword = (RFKeywords) extras
					.getParcelable("result");
			if ((keyword.listOfKeywords.size() != 0) && (isDone == false)) {
				displaySuggestedKeywords(keyword.listOfKeywords);
			}
		}
	};

	private BroadcastReceiver mSuggestKeywordsFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};
	/**
	 * Preference key holding the JSON array of the last confirmed tags.
	 */
	private static String KEYWORD_CACHE = "KEYWORD_CAHCE";

	/**
	 * Inflates the layout and binds the views and listeners. It shows displayBitmap, so the data
	 * setter must have run first, and it ends by offering the cached tags.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		bm = LocalBroadcastManager.getInstance(getActivity());
		View view = inflater
				.inflate(R.layout.photo_tag_fragment, container, false);
		setHasOptionsMenu(true);

		mApp = (RFApplication) getActivity().getApplication();
		mImageView = (ImageView) view.findViewById(R.id.imageView_uploadImage);
		mImageView.setImageBitmap(displayBitmap);
		customActionMode = (RelativeLayout) view
				.findViewById(R.id.photo_tag_fragment_custom_action_mode);
		keywordsContainer = (RelativeLayout) view
				.findViewById(R.id.keywordsContainer);
		btnList = new ArrayList<Button>();
		inputManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mKeywordField = (EditText) view.findViewById(R.id.keywordField);
		mKeywordField.setOnEditorActionListener(mOnEditorListener);
		mKeywordField.addTextChangedListener(mWatcher);
		mFieldContainer = (FrameLayout) view.findViewById(R.id.fieldContainer);
		suggestKeywordLayout = (RelativeLayout) view
				.findViewById(R.id.suggestKeywordsContainer);
		bm = LocalBroadcastManager.getInstance(getActivity());
		promptReusePreviousKeywords(view);
		return view;

	}

	/**
	 * Installs the tap handler on the image. On finger-up it stores the point, measures the view's
	 * bounds and opens the keyword field. It returns false, so the event is not consumed.
	 */
	public void setTagImage() {

		mImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {

					cordX = event.getX();
					cordY = event.getY();

					// return the measured dimension for image view
					mImageView.measure(MeasureSpec.makeMeasureSpec(
							mImageView.getWidth(),
							MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
							mImageView.getHeight(), MeasureSpec.AT_MOST));

					// get width and height of imageView
					imageWidth = mImageView.getMeasuredWidth();
					imageHeight = mImageView.getMeasuredHeight();
					toggleKeywordField(true);

				}

				return false;
			}
		});

	}

	/**
	 * Only stores the inputs for later use: the bitmap is shown in onCreateView, and the rest is
	 * passed on from onOptionsItemSelected.
	 */
	public void setTagImage(String imagePath, Uri imageUri, String missionId,
			String missionKey, Bitmap bitmap, int effectId) {

		this.missionId = missionId;
		this.imagePath = imagePath;
		this.imageUri = imageUri;
		this.missionKey = missionKey;
		displayBitmap = bitmap;
		this.effectId = effectId;
	}

	/**
	 * Runs after onCreateView, so mImageView exists when the tap handler is attached.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setTitle(getString(R.string.tap_to_tag_keywords));
		getActivity().invalidateOptionsMenu();

		setTagImage();

	}

	private void promptReusePreviousKeywords(View view) {

		// If cached tags exist, the custom action bar stays visible with Yes/No buttons; otherwise
		// it is hidden at once.
		String jsonString = mApp.getService().getPreferencesForKey(
				KEYWORD_CACHE);

		if (jsonString != null && !jsonString.equalsIgnoreCase("")) {
			Button yesButton = (Button) view
					.findViewById(R.id.photo_tag_fragment_yes_button);
			yesButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Re-reads the cache at click time, measures the image view so clamping has
					// bounds, and re-adds each cached entry {x, y, keyword} at its stored point. A
					// parse error only logs, leaving any tags added before the bad entry and
					// keeping the bar visible.
					String jsonString = mApp.getService().getPreferencesForKey(
							KEYWORD_CACHE);
					if (jsonString != null
							&& !jsonString.equalsIgnoreCase("")) {
						try {

							// return the measured dimension for image view
							mImageView.measure(
									MeasureSpec.makeMeasureSpec(
											mImageView.getWidth(),
											MeasureSpec.AT_MOST),
									MeasureSpec.makeMeasureSpec(
											mImageView.getHeight(),
											MeasureSpec.AT_MOST));

							// get width and height of imageView
							imageWidth = mImageView.getMeasuredWidth();
							imageHeight = mImageView.getMeasuredHeight();
							JSONArray keywordArray = new JSONArray(jsonString);
							for (int i = 0; i < keywordArray.length(); i++) {
								JSONObject kwt = keywordArray.getJSONObject(i);
								int x = kwt.getInt("x");
								int y = kwt.getInt("y");
								addTagToImage(kwt.getString("keyword"), x, y);
							}
							customActionMode.setVisibility(View.INVISIBLE);
						} catch (JSONException e) {
							Log.d("yy", "read json string error");
						}
					}
				}
			});

			Button noButton = (Button) view
					.findViewById(R.id.photo_tag_fragment_no_button);
			noButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					customActionMode.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			customActionMode.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Opening sets isDone to false so suggestions may be shown. After 200 ms it dispatches a
	 * synthetic ACTION_DOWN then ACTION_UP at (0,0) to the field, as if the user had tapped it.
	 * Closing clears the text and suggestions, hides the soft keyboard and hides the field.
	 */
	public void toggleKeywordField(boolean show) {

		if (show) {
			mFieldContainer.setVisibility(View.VISIBLE);
			isDone = false;

			new Handler().postDelayed(new Runnable() {

				public void run() {

					long downTime = SystemClock.uptimeMillis();
					long eventTime = SystemClock.uptimeMillis();
					float x = 0.0f;
					float y = 0.0f;
					int metaState = 0;
					MotionEvent motionEvent = MotionEvent.obtain(downTime,
							eventTime, MotionEvent.ACTION_DOWN, x, y,
							metaState);

					// Dispatch touch event to view
					mKeywordField.dispatchTouchEvent(motionEvent);

					downTime = SystemClock.uptimeMillis();
					eventTime = SystemClock.uptimeMillis();
					motionEvent = MotionEvent.obtain(downTime, eventTime,
							MotionEvent.ACTION_UP, x, y, metaState);
					mKeywordField.dispatchTouchEvent(motionEvent);

				}
			}, 200);

		} else {
			// Closing the field, as placing a tag does, drops any late suggestion reply.
			isDone = true;
			mKeywordField.setText("");
			suggestKeywordLayout.setVisibility(View.INVISIBLE);
			suggestKeywordLayout.removeAllViews();
			inputManager.hideSoftInputFromWindow(
					mKeywordField.getWindowToken(), 0);
			mFieldContainer.setVisibility(View.INVISIBLE);
		}
		mKeyboardShown = show;
	}

	/**
	 * Clears the menu first, so only this fragment's upload menu items appear.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.photo_upload_menu, menu);
	}

	/**
	 * "Next" with fewer than two tags shows an alert and falls through to super. Otherwise it
	 * serializes each tag, saves the cache, and adds PhotoDescriptionFragment on top with a
	 * back-stack entry. It returns false after navigating.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_upload_next:

			if (btnList.size() < 2) {
				AlertDialog.Builder keywordBuilder = new AlertDialog.Builder(
						getActivity());
				keywordBuilder.setTitle(getString(R.string.tag_keywords));
				keywordBuilder.setMessage(getResources().getString(
						R.string.please_tag_at_least_two_keyword));
				keywordBuilder.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.cancel();
							}
						});
				keywordBuilder.show();

			} else {

				ArrayList<KeywordTag> tags = new ArrayList<KeywordTag>();
				JSONArray keywordsArray = new JSONArray();

				// A JSON put failure only logs, so that entry may be written incomplete while its
				// KeywordTag is still passed on.
				for (Button btn : btnList) {
					KeywordTag kwt = (KeywordTag) btn.getTag();
					JSONObject kw = new JSONObject();
					try {
						kw.put("x", kwt.point.x);
						kw.put("y", kwt.point.y);
						kw.put("keyword", kwt.keyword);
					} catch (Exception e) {
						Log.d("yy", "create Json Object Failed");
					}
					tags.add(kwt);
					keywordsArray.put(kw);
				}

				// Cache Keyword and its location
				mApp.getService().savePreferencesForKey(KEYWORD_CACHE,
						keywordsArray.toString());

				// The mission key is appended after the cache is saved, so it is never restored as
				// a visible tag; it rides along at point (0,0).
				if (missionKey != null) {
					KeywordTag newKey = new KeywordTag(missionKey, new Point(0,
							0));
					tags.add(newKey);
				}

				PhotoDescriptionFragment newFragment = new PhotoDescriptionFragment();
				newFragment.setTagImage(imagePath, imageUri, tags, missionId,
						displayBitmap, effectId);

				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				transaction.add(
						R.id.photo_upload_main_activity_fragment_content,
						newFragment);
				transaction.addToBackStack(null);
				transaction.commit();
				return false;
			}
			break;

		default:
		}
		return super.onOptionsItemSelected(item);

	}

	/**
	 * Any focus change closes the keyword field.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		toggleKeywordField(false);
	}

	/**
	 * Creates the tag button with a fixed 25 dp height, centres it on (x, y) and clamps it to the
	 * image bounds. The KeywordTag keeps the unclamped tap point, while only the button's margins
	 * are clamped. It also closes the keyword field, which is why placing a tag ends entry.
	 */
	@SuppressWarnings("deprecation")
	private void addTagToImage(String word, int x, int y) {

		final Button keywordBtn = new Button(getActivity());
		keywordBtn.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		keywordBtn.setTextSize(10);
		keywordBtn.setTextAppearance(getActivity(), 1);
		keywordBtn.setTextColor(getResources().getColor(R.color.white));
		keywordBtn.setPadding(
				Utils.dpToPixels(getResources(), 5),
				Utils.dpToPixels(getResources(), 2),
				Utils.dpToPixels(getResources(), 5),
				Utils.dpToPixels(getResources(), 2));
		keywordBtn.setBackgroundColor(getActivity().getResources().getColor(
				R.color.orange));
		btnList.add(keywordBtn);
		keywordBtn.setOnClickListener(mOnButtonClicked);
		toggleKeywordField(false);

		Point locationT = new Point();
		locationT.x = x;
		locationT.y = y;

		KeywordTag kt = new KeywordTag(word, locationT);
		keywordBtn.setText(word);
		keywordBtn.setTag(kt);

		// button height fixed to 25
		final int height = Utils.dpToPixels(getResources(), 25);

		// Width is measured with the image width as the upper limit, so a long word cannot exceed
		// the image.
		keywordBtn.measure(MeasureSpec.makeMeasureSpec(mImageView.getWidth(),
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY));
		final int width = keywordBtn.getMeasuredWidth();
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				width, height);

		// Example with imageWidth 720 and button width 100: x=30 gives left -20, raised to 0;
		// x=700 gives 650, and 650+100 > 720 moves it to 620. Top is clamped the same way against
		// imageHeight.
		int left = x - width / 2;
		if (left + width > imageWidth)
			left = imageWidth - width;
		else if (left < 0)
			left = 0;

		int top = y - height / 2;
		if (top + height > imageHeight)
			top = imageHeight - height;
		else if (top < 0)
			top = 0;

		relativeParams.setMargins(left, top, 0, 0);
		keywordsContainer.addView(keywordBtn, relativeParams);

	}

	/**
	 * Keeps the list for click lookups and clears the old buttons. The placement is deferred to a
	 * global-layout callback because it needs the container's real width. The container is shown
	 * and raised above the image right away.
	 */
	private void displaySuggestedKeywords(List<String> listOfKey) {

		listOfSuggestKey = listOfKey;

		suggestKeywordLayout.removeAllViews();

		suggestKeywordLayout
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new OnGlobalLayoutListener() {

							@Override
							@SuppressLint("NewApi")
							public void onGlobalLayout() {

								int containerWidth = suggestKeywordLayout
										.getWidth();
								// Buttons flow left to right from (10,10) with 5 px gaps and wrap
								// when x+5+width reaches the width. Example, width 300 and buttons
								// 120 px wide: they go at x=10 and x=135, then 260+5+120=385 wraps
								// the third to x=10, y=10+5+row height.
								int x = 10;
								int y = 10;
								int spacing = 5;

								for (int i = 0; i < listOfSuggestKey.size(); i++) {

									final Button btnKeyword = new Button(
											getActivity());
									btnKeyword.setText(listOfSuggestKey.get(i));
									// The id doubles as the index read by
									// mKeywordBtnClickListener.
									btnKeyword.setId(i);
									btnKeyword.setTag(i);
									btnKeyword.setTextSize(13);
									btnKeyword.setTextColor(Color.WHITE);
									btnKeyword.setBackgroundColor(Color.DKGRAY);
									btnKeyword.measure(
											MeasureSpec.makeMeasureSpec(
													containerWidth,
													MeasureSpec.AT_MOST),
											MeasureSpec.makeMeasureSpec(100,
													MeasureSpec.EXACTLY));

									final float scale = getActivity()
											.getApplicationContext()
											.getResources().getDisplayMetrics().density;
									// Row height is 35 dp rounded to pixels, e.g. density 2.0
									// gives (int)(70.5) = 70.
									int pixels = (int) (35 * scale + 0.5f);
									int width = btnKeyword.getMeasuredWidth();
									int height = pixels;

									// wrap to the next row when the button does not fit
									if (x + spacing + width >= containerWidth) {
										x = 10;
										y = y + spacing + height;
									}

									RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
											LayoutParams.WRAP_CONTENT, pixels);
									layoutParams.leftMargin = x;
									layoutParams.topMargin = y;

									x = x + spacing + width;
									btnKeyword.setLayoutParams(layoutParams);
									btnKeyword
											.setOnClickListener(mKeywordBtnClickListener);
									suggestKeywordLayout.addView(btnKeyword);

								}

								// The listener removes itself so the buttons are built once per
								// call. Otherwise every later layout pass would add another full
								// set. The NoSuchMethodError catch falls back to the older method
								// name on platforms lacking the newer one.
								ViewTreeObserver obs = suggestKeywordLayout
										.getViewTreeObserver();
								try {
									obs.removeOnGlobalLayoutListener(this);
								} catch (NoSuchMethodError e) {
									obs.removeGlobalOnLayoutListener(this);
								}
							}
						});
		suggestKeywordLayout.setVisibility(View.VISIBLE);
		suggestKeywordLayout.bringToFront();

	}

	/**
	 * Handle of the latest suggestion request, passed to the client's cancel before each new
	 * query.
	 */
	private Future<?> mGetSuggestedKeywordsRequest;

	private void getSuggestedKeywords(String keyword) {
		mApp.getService().getClient().cancel(getActivity(), true,
				mGetSuggestedKeywordsRequest);
		// The 30-second timeout is set on the shared client before each suggestion request.
		mApp.getService().getClient().setTimeout(30000);
		mGetSuggestedKeywordsRequest = mApp.getService()
				.getSuggestedKeywords(keyword);
	}

	/**
	 * Drops the suggestion receivers registered in onResume.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("ak", "destroy");
		bm.unregisterReceiver(mSuggestKeywordsCompleted);
		bm.unregisterReceiver(mSuggestKeywordsFailed);
	}

	/**
	 * Listens on the local broadcast actions that the suggestion request reports to.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e("ak", "resume");
		bm.registerReceiver(mSuggestKeywordsCompleted, new IntentFilter(
				"GetSuggestedKeywordsCompleted"));
		bm.registerReceiver(mSuggestKeywordsFailed, new IntentFilter(
				"GetSuggestedKeywordsFailed"));

	}

}
