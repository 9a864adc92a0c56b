/*
 * Shows a settings list whose fixed titles are split into section headers and tappable rows, and
 * sends each tap to a web page, another screen, a payment screen or a logout confirmation.
 * onCreate builds the titles, reads the "user" extra and attaches the inner adapter. It then calls
 * loadUserDetail, which copies stored payment and verification values into fields that the click
 * handlers read later. The adapter tells headers from rows only by comparing the position with the
 * HDR_POS constants, so those constants must match the order of setting_list. Confirming logout
 * closes the Facebook session, sends a logout request, unregisters from GCM, clears stored
 * preferences and restarts MainActivity in a fresh task.
 */
package com.rf.otg.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.rf.api.library.v1.models.RFUser;
import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.findfriends.FacebookFriendsActivity;
import com.rf.otg.findfriends.SuggestedUsersActivity;
import com.rf.otg.general.RFApplication;
import com.rf.otg.search.SearchUsersKeywordsActivity;
import com.rf.otg.webview.WebViewActivity;

import java.util.concurrent.Future;

public class SettingActivity extends Activity {

	/**
	 * Tags set on inflated views so getView can tell whether a recycled view came from the header
	 * layout or the row layout.
	 */
	private static final Integer LIST_HEADER = 0;
	private static final Integer LIST_ITEM = 1;
	/**
	 * Positions in setting_list drawn as section headers: 0 options, 2 find friends, 6 info, 9
	 * legal and 13 app. Adding or reordering titles means changing these values.
	 */
	public final static int HDR_POS1 = 0;
	public final static int HDR_POS2 = 2;
	public final static int HDR_POS3 = 6;
	public final static int HDR_POS4 = 9;
	public final static int HDR_POS5 = 13;

	/**
	 * Titles in display order. Click handlers identify a row by comparing its displayed text with
	 * these same string resources.
	 */
	public String[] setting_list;
	public RFUser userObj;

	/**
	 * Filled by loadUserDetail from preferences. The first four are passed as extras to
	 * PaymentOptionActivity, and genuine decides whether that screen opens at all.
	 */
	public String paymentMethod = null;
	public String paymentLimit = null;
	public String payEmail = null;
	public String genuine = null;

	/**
	 * Taken from the "user" extra and left null when the intent has no extras. Payment options
	 * only opens when it is non-empty.
	 */
	String username = null;
	private int limitPosition;

	public ListView lv;

	private RFApplication mApp;

	/**
	 * Handle of the last logout request, so logoutProcess can cancel it before sending a new one.
	 */
	private Future<?> mLogoutRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main_activity);

		getActionBar().setTitle(R.string.settings);

		// Fifteen entries, indexed 0 to 14, with log out last at 14.
		setting_list = new String[] { getString(R.string.options),
				getString(R.string.payment_options),
				getString(R.string.find_friends),
				getString(R.string.facebook_friends),
				getString(R.string.search_users_id),
				getString(R.string.suggested_users), getString(R.string.info),
				getString(R.string.about_us),
				getString(R.string.open_source_attribution),
				getString(R.string.legal),
				getString(R.string.terms__conditions),
				getString(R.string.privacy_policy),
				getString(R.string.contributors_agreement),
				getString(R.string.app), getString(R.string.log_out) };

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			username = b.getString("user");
		}

		lv = (ListView) findViewById(R.id.listView_setting);

		// populate data
		lv.setAdapter(new mListAdapter(this));

		// The list itself takes no clicks. Each row's TextView gets its own listener in getView.
		lv.setClickable(false);
		lv.setFocusable(false);

		// Must be assigned before loadUserDetail, which reads preferences through mApp.
		mApp = (RFApplication) getApplication();

		// initial call
		loadUserDetail();
	}

	/****************************************
	 * Create the dropdown menu in the toolbar
	 *****************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_setting, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	// show the app version in the menu
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.setting_version_text);

		// Fallback used if the package lookup throws, so the menu shows "v0.0.0".
		String version = "0.0.0";

		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// (version = "0.0.0")
			e.printStackTrace();
		}

		item.setTitle("v"+version);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inner class so it can read setting_list, the payment fields and username, and start
	 * activities on the enclosing activity.
	 */
	public class mListAdapter extends BaseAdapter {

		private final Context mContext;

		public mListAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return setting_list.length;
		}

		@Override
		public Object getItem(int position) {
			return setting_list[position];
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// A non-null title means this position is a section header. Otherwise the item is
			// built as a tappable row.
			String title = getHeader(position);

			if (title != null) {
				// Section header
				if ((view == null) || (view.getTag() == LIST_ITEM)) {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.setting_header, parent, false);
					view.setTag(LIST_HEADER);
				}

				TextView listHdr = (TextView) view
						.findViewById(R.id.lv_list_hdr);
				listHdr.setText(title);
			} else {
				// Data row
				if ((view == null) || (view.getTag() == LIST_HEADER)) {
					view = LayoutInflater.from(mContext).inflate(
							R.layout.setting_row_item, parent, false);
					view.setTag(LIST_ITEM);
				}
				final TextView header = (TextView) view
						.findViewById(R.id.lv_item_header);

				// For every position below getCount the modulo leaves the position unchanged, so
				// this is simply the title at that index.
				String st_list = setting_list[position
						% setting_list.length];

				// The log out row is drawn red and bold. Other rows have their colour set back to
				// black because recycled views may have been the log out row.
				if (st_list.equalsIgnoreCase(getResources().getString(
						R.string.log_out))) {
					header.setTextColor(Color.RED);
					header.setTypeface(null, Typeface.BOLD);
				} else {
					header.setTextColor(Color.BLACK);
				}

				header.setText(st_list);

				header.setBackgroundResource(R.drawable.selector_setting_list);

				// clickable item
				header.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// First pass: only the five web-page titles set url, and every other row
						// leaves it null. For example, tapping the privacy policy row sets url to
						// url_privacy.
						String url = null;
						if (header
								.getText()
								.equals(getResources()
										.getString(
												R.string.payment_options))) {

						} else if (header.getText().equals(
								getResources().getString(R.string.about_us))) {
							url = getString(R.string.url_about_us);
						} else if (header.getText().equals(
								getResources().getString(
										R.string.open_source_attribution))) {
							url = getString(R.string.url_attribution);
						} else if (header.getText().equals(
								getResources().getString(
										R.string.terms__conditions))) {
							url = getString(R.string.url_terms);
						} else if (header.getText().equals(
								getResources()
										.getString(R.string.privacy_policy))) {
							url = getString(R.string.url_privacy);
						} else if (header.getText().equals(
								getResources().getString(
										R.string.contributors_agreement))) {
							url = getString(R.string.url_contributor);
						} else {
							Log.i("setting option", header.getText().toString());
						}

						// Second pass decides the action. Any title without its own branch below,
						// such as about us, falls to WebViewActivity with the url chosen above and
						// the row text as its title.
						String webTitle = header.getText().toString();

						if (webTitle.equalsIgnoreCase(getResources().getString(
								R.string.log_out))) {
							// create default dialog

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									SettingActivity.this);

							alertDialogBuilder
									.setTitle(
											getResources().getString(
													R.string.logout))
									.setMessage(
											getResources()
													.getString(
															R.string.sign_out_from_this_application))
									.setCancelable(false)
									.setNegativeButton(
											getResources().getString(
													R.string.cancel),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											})
									.setPositiveButton(
											getResources().getString(
													R.string.okay),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													// Order on confirm: close the Facebook session, send
													// the logout request, unregister from GCM, clear
													// stored preferences, then restart MainActivity and
													// finish. logoutProcess reads the login username
													// before the preferences are cleared.
													onClickLogout();
													logoutProcess();

													GCMRegistrar
															.unregister(mContext);
													GCMRegistrar
															.setRegisteredOnServer(
																	mContext,
																	false);

													mApp.getService()
															.clearAllPreferences();

													final Intent main = new Intent(
															getApplication(),
															MainActivity.class);
													// NEW_TASK together with CLEAR_TASK empties the
													// current task, so pressing back from MainActivity
													// does not return to this screen.
													main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

													startActivity(main);
													finish();
												}
											});

							AlertDialog alertDialog = alertDialogBuilder
									.create();

							alertDialog.show();

						} else if (webTitle.equalsIgnoreCase(getResources()
								.getString(R.string.payment_options))) {
							// Only a stored value equal to "yes", ignoring case, opens payment
							// options. Any other value shows the verification-required dialog
							// instead.
							if (genuine.equalsIgnoreCase("yes")) {
								// With no username or an empty one nothing happens on tap.
								if (username != null && username.length() != 0) {
									// Passes the stored method, limit, limit position and email so
									// the payment screen starts with the current values.
									final Intent payIntent = new Intent(
											getApplication(),
											PaymentOptionActivity.class);
									payIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									payIntent.putExtra("user", username);
									payIntent.putExtra("paymethod",
											paymentMethod);
									payIntent.putExtra("paylimit", paymentLimit);
									payIntent.putExtra("paylimitposition",
											limitPosition);
									payIntent.putExtra("payemail", payEmail);
									startActivity(payIntent);
								}
							} else {

								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
										SettingActivity.this);

								alertDialogBuilder
										.setTitle(
												getResources()
														.getString(
																R.string.verification_required))
										.setMessage(
												getResources()
														.getString(
																R.string.you_must_first_verify_your_id))
										.setCancelable(false)
										.setNegativeButton(
												getResources().getString(
														R.string.ok),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});

								AlertDialog alertDialog = alertDialogBuilder
										.create();

								alertDialog.show();

							}

						} else if (webTitle.equalsIgnoreCase(getResources()
								.getString(R.string.facebook_friends))) {
							final Intent facebookFriendsIntent = new Intent(
									getApplication(),
									FacebookFriendsActivity.class);
							// CLEAR_TOP reuses an existing instance of the target screen in the
							// back stack instead of stacking a second one.
							facebookFriendsIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							facebookFriendsIntent.putExtra("skipButtonTitle",
									getResources().getString(R.string.close));
							startActivity(facebookFriendsIntent);
						} else if (webTitle.equalsIgnoreCase(getResources()
								.getString(R.string.search_users_id))) {
							final Intent findFriendIntent = new Intent(
									getApplication(),
									SearchUsersKeywordsActivity.class);
							findFriendIntent
									.putExtra(
											SearchUsersKeywordsActivity.ACTION_CODE,
											2001);
							findFriendIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(findFriendIntent);
						} else if (webTitle.equalsIgnoreCase(getResources()
								.getString(R.string.suggested_users))) {
							final Intent suggestedUsersIntent = new Intent(
									getApplication(),
									SuggestedUsersActivity.class);
							suggestedUsersIntent
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(suggestedUsersIntent);
						} else {

							final Intent webIntent = new Intent(
									getApplication(), WebViewActivity.class);
							// url is non-null only for the five web titles matched in the first
							// pass.
							webIntent.putExtra("url", url);
							webIntent.putExtra("title", webTitle);
							webIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(webIntent);
						}

					}
				});

				// Hide separator after second item
				final View view_separator = view
						.findViewById(R.id.item_separator);
				// Hides the separator on position 1, the payment options row, which sits just
				// above the find friends header at position 2.
				if (position == 1) {
					view_separator.setVisibility(View.INVISIBLE);
				}
			}

			return view;
		}

		/**
		 * Returns the title when the position is one of the five header positions and null for
		 * every data row. For example, position 6 gives the info title and position 7 gives null.
		 */
		private String getHeader(int position) {
			if (position == HDR_POS1 || position == HDR_POS2
					|| position == HDR_POS3 || position == HDR_POS4
					|| position == HDR_POS5) {
				return setting_list[position];
			} else {
				return null;
			}
		}

	}

	/****************************************************
	 * Logout process
	 *****************************************************/
	private void logoutProcess() {

		// Cancels any pending logout request, then sets the client timeout to 30000 before issuing
		// a new request for the logged-in username.
		mApp.getService().getClient().cancel(this, true, mLogoutRequest);
		mApp.getService().getClient().setTimeout(30000);
		mLogoutRequest = mApp.getService().logout(
				mApp.getService().userLogin.username);
	}

	/****************************************************
	 * Load payment details from preferences
	 *****************************************************/
	private void loadUserDetail() {

		// Reads all stored values through the application's service. Called once from onCreate, so
		// values changed elsewhere only show after the activity is recreated.
		genuine = mApp.getService().getPreferencesForKey("kGenuine");

		paymentMethod = mApp.getService().getPreferencesForKey(
				"kPaymentMethod");
		paymentLimit = mApp.getService().getPreferencesForKey("kPaymentLimit");

		String limit = mApp.getService().getPreferencesForKey(
				"kPaymentLimitPosition");
		// An empty stored position is treated as "0", so parseInt yields 0 and the first limit is
		// selected. A non-numeric value would make parseInt throw NumberFormatException.
		if (limit.isEmpty()) {
			limit = "0";
		}
		limitPosition = Integer.parseInt(limit);

		payEmail = mApp.getService().getPreferencesForKey("kPaymentEmail");

		Log.i("loaduserDeatail - jordan payment metod: ", paymentMethod);

	}

	/****************************************
	 * Logout from FB
	 *****************************************/
	private void onClickLogout() {

		// Creates a new Session for this activity, makes it the active one, and closes it while
		// clearing its token information unless it is already closed.
		Session.getActiveSession();
		Session session = new Session(this);
		Session.setActiveSession(session);

		if (!session.isClosed()) {

			session.closeAndClearTokenInformation();
		}
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/****************************************
	 * Called when activity becomes invisible
	 *****************************************/
	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Back simply finishes this activity and returns to whatever screen started it.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

}
