/*
 * Completes account creation for a user who arrived with a third-party identity. onCreate reads
 * that identity from intent extras, shows its name and picture, builds the tappable terms text and
 * registers four local-broadcast receivers. The next action checks that a username was typed, gets
 * a device id and sends a signup request that carries a bundle of third-party id, email and link
 * type. The result comes back as a broadcast. On success the returned login is stored in the
 * application's service, credentials are saved, the task is replaced with HomeActivity and the
 * shown picture is uploaded; on failure an error dialog appears. The progress dialog and the
 * pending request handle are fields shared by the request path and the receivers.
 */
package com.rf.otg.signin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.api.library.v1.models.RFThirdPartyBundle;
import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;
import com.rf.otg.helper.MyCustomSpannable;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.webview.WebViewActivity;

import java.util.Locale;
import java.util.concurrent.Future;

public class ThirdPartySignUpActivity extends FragmentActivity {
	/**
	 * Identity values copied from the intent extras in onCreate; the names fill the label and the
	 * signup request, and userImgURL also decides whether an avatar upload follows a successful
	 * signup.
	 */
	private String userImgURL, user_name, user_email, user_Fname, user_Lname,
			user_id, linkType;
	private LocalBroadcastManager bm;
	private EditText etUsername;
	private TextView txtUserFullname, txtTNC;
	private ImageView ivUserImg;
	/**
	 * Created lazily on a signup attempt and set back to null by either signup receiver, so a
	 * retry after a failure shows a fresh dialog.
	 */
	private ProgressDialog pDialog;
	/**
	 * Handle of the signup in flight, kept so that a repeated tap can cancel it before sending
	 * another.
	 */
	protected Future<?> mSignupRequest;
	protected Future<?> mUpdateAvatarRequest;
	private RFApplication mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_thirdpartysignup);
		getActionBar().setTitle(getResources().getString(R.string.sign_up));
		getActionBar().setHomeButtonEnabled(true);

		// getExtras() must not be null here, so the launching intent has to carry these extras.
		userImgURL = getIntent().getExtras().getString("kUserImgURL");
		user_name = getIntent().getExtras().getString("kUsername");
		user_Fname = getIntent().getExtras().getString("kUserFname");
		user_Lname = getIntent().getExtras().getString("kUserLname");
		user_email = getIntent().getExtras().getString("kUserEmail");
		user_id = getIntent().getExtras().getString("kUserId");
		linkType = getIntent().getExtras().getString("kLinkType");
		etUsername = (EditText) findViewById(R.id.et_Username);

		ivUserImg = (ImageView) findViewById(R.id.iv_userProfileImg);
		ImageLoader.getInstance().displayImage(userImgURL, ivUserImg);
		txtUserFullname = (TextView) findViewById(R.id.txtFirstLastname);

		// If both names are missing the label reads "null null", because string concatenation
		// turns null into "null".
		txtUserFullname.setText(user_Fname + " " + user_Lname);
		txtTNC = (TextView) findViewById(R.id.lblTerms);
		txtTNC.setHighlightColor(Color.TRANSPARENT);
		setClickableLinksForLblTerms();

		mApp = (RFApplication) this.getApplication();
		bm = LocalBroadcastManager.getInstance(this);
		// Registered with the local broadcast manager here and unregistered only in onDestroy, so
		// the receivers stay live while the activity is paused.
		bm.registerReceiver(mSignupCompleted, new IntentFilter(
				"GetSignupCompleted"));
		bm.registerReceiver(mSignupFailed, new IntentFilter("GetSignupFailed"));
		bm.registerReceiver(mUpdateAvatarCompleted, new IntentFilter(
				"UpdateAvatarCompleted"));
		bm.registerReceiver(mUpdateAvatarFailed, new IntentFilter(
				"UpdateAvatarFailed"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_thirdparty_signup, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager imm;
		switch (item.getItemId()) {
		// Next runs the username check and, if it passes, the signup request.
		case R.id.action_next:
			checkEditText();
			break;
		// Any other item, such as the home button enabled in onCreate, hides the keyboard and then
		// goes back.
		default:
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns three parts of the terms sentence into links; each one opens WebViewActivity with its
	 * link text as the title and a URL taken from resources.
	 */
	private void setClickableLinksForLblTerms() {
		String fullText = getResources()
				.getString(
						R.string.by_signing_up_you_agree_to_123rf_terms_of_service_privacy_policy__contributors_agreement);
		String linkTerms = getResources().getString(R.string.terms_of_service);
		String linkPrivacy = getResources().getString(R.string.privacy_policy);
		String linkContributor = getResources().getString(
				R.string.contributors_agreement);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
				fullText);

		// updateDrawState recolors the link after the parent's styling is applied, and onClick
		// hides the keyboard before opening the page.
		MyCustomSpannable spanTerms = new MyCustomSpannable(linkTerms) {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(
						R.color.signup_2_desclink_textcolor));
			}

			@Override
			public void onClick(View widget) {
				String termsURL = getResources().getString(R.string.url_terms);
				Helper.hideKeyboard(ThirdPartySignUpActivity.this);
				Intent i = new Intent(ThirdPartySignUpActivity.this,
						WebViewActivity.class);
				i.putExtra("title", linkTerms);
				i.putExtra("url", termsURL);
				startActivity(i);
			}
		};

		MyCustomSpannable spanPrivacy = new MyCustomSpannable(linkPrivacy) {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(
						R.color.signup_2_desclink_textcolor));
			}

			@Override
			public void onClick(View widget) {
				String privacyURL = getResources()
						.getString(R.string.url_privacy);
				Helper.hideKeyboard(ThirdPartySignUpActivity.this);
				Intent i = new Intent(ThirdPartySignUpActivity.this,
						WebViewActivity.class);
				i.putExtra("title", linkPrivacy);
				i.putExtra("url", privacyURL);
				startActivity(i);
			}
		};

		MyCustomSpannable spanContributor = new MyCustomSpannable(
				linkContributor) {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(
						R.color.signup_2_desclink_textcolor));
			}

			@Override
			public void onClick(View widget) {
				String contributorURL = getResources().getString(
						R.string.url_contributor);
				Helper.hideKeyboard(ThirdPartySignUpActivity.this);
				Intent i = new Intent(ThirdPartySignUpActivity.this,
						WebViewActivity.class);
				i.putExtra("title", linkContributor);
				i.putExtra("url", contributorURL);
				startActivity(i);
			}
		};

		// Spans start at the fixed offsets 34, 52 and 69 of fullText and run for the length of
		// each link string; a 16-character linkTerms covers indices 34 up to 50.
		// INCLUSIVE_INCLUSIVE makes a span grow over text inserted at either edge.
		stringBuilder.setSpan(spanTerms, 34, 34 + linkTerms.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(spanPrivacy, 52, 52 + linkPrivacy.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		stringBuilder.setSpan(spanContributor, 69, 69 + linkContributor.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		txtTNC.setText(stringBuilder, TextView.BufferType.SPANNABLE);
		// LinkMovementMethod routes taps to the clickable spans; without it the links would only
		// be styled.
		txtTNC.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void checkEditText() {
		// Runs on the raw text, before signupUser trims it.
		if (etUsername.getText().toString().length() != 0) {
			registerDeviceWithGCM();
		} else {
			promptMissingField(getResources().getString(
					R.string.please_enter_a_valid_username));
		}
	}

	/**
	 * Shows msg in an untitled dialog that cannot be cancelled by back or an outside tap; its
	 * single button closes it. The failure receiver also uses it for server errors.
	 */
	private void promptMissingField(String msg) {
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle("");
		_adBuilder.setMessage(msg);
		_adBuilder.setCancelable(false);
		_adBuilder.setPositiveButton(getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = _adBuilder.create();
		alertDialog.show();
	}

	private void registerDeviceWithGCM() {
		// The device id from MainActivity.checkRegisterIdInGCM goes unchanged into the signup
		// request.
		String deviceId = MainActivity.checkRegisterIdInGCM(this.getApplicationContext());
		signupUser(deviceId);
	}

	private void signupUser(String deviceId) {
		// An existing dialog is reused, so repeated taps do not stack progress dialogs.
		if (pDialog == null)
			pDialog = ProgressDialog.show(this, null,
					getResources().getString(R.string.loading));

		RFThirdPartyBundle thirdParty = new RFThirdPartyBundle();
		thirdParty.setThirdPartyId(user_id);
		thirdParty.setThirdPartyEmail(user_email);
		thirdParty.setThirdPartyType(linkType);

		// Cancels whatever mSignupRequest holds before replacing it, so only the newest signup
		// stays pending.
		mApp.getService().getClient().cancel(this, true, mSignupRequest);
		// Lowercased with Locale.US and then trimmed: "  Photo99 " becomes "photo99".
		String userName = etUsername.getText().toString()
				.toLowerCase(Locale.US).trim();
		// The password argument is an empty string; the identity is carried by the third-party
		// bundle.
		mSignupRequest = mApp.getService().getSignup(userName, "", user_email,
				user_Fname, user_Lname, RFApplication.COUNTRY, deviceId, thirdParty);

	}

	/**
	 * Uploads the picture shown in ivUserImg for the username of the login stored by
	 * mSignupCompleted, so it must run after that assignment. The cast assumes the view holds a
	 * BitmapDrawable.
	 */
	private void updateUserAvatar() {
		Bitmap bitmap = ((BitmapDrawable) ivUserImg.getDrawable()).getBitmap();
		byte[] imgByte = Helper.getByteArrayForBitmap(bitmap);
		mUpdateAvatarRequest = mApp.getService().updateAvatar(imgByte,
				mApp.getService().userLogin.username);
	}

	/**
	 * NEW_TASK with CLEAR_TASK replaces the whole back stack with HomeActivity, so back cannot
	 * return to the signup screens; finish() closes this activity as well.
	 */
	private void goToNewsFeed() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
		Intent homeAct = new Intent(this, HomeActivity.class);
		homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(homeAct);
		finish();
	}

	private BroadcastReceiver mSignupCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "result" extra is the RFLogin parcel for the new account.
			RFLogin _signup = intent.getExtras().getParcelable("result");
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}

			// Stored first, because saving the credentials and updateUserAvatar both read
			// userLogin.
			mApp.getService().userLogin = _signup;

			// Saving last renewal time
			mApp.getService().lastRenewal = System.currentTimeMillis() / 1000;

			// Save credentials to preferences
			mApp.getService().saveUserCredentialsToPref(
					mApp.getService().userLogin);

			// finish() inside goToNewsFeed does not stop this method, so the avatar upload below
			// still starts.
			goToNewsFeed();

			// Save profile picture
			if (userImgURL != null) {
				updateUserAvatar();
			}
		}
	};

	private BroadcastReceiver mSignupFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}

			// Without extras the progress dialog closes but no message is shown.
			if (intent.getExtras() != null) {
				String errorMessage;
				// The choice depends only on whether err_code is present; if it is, the text shown
				// is err_message.
				if (intent.getExtras().getString("err_code") == null) {
					errorMessage = getResources().getString(
							R.string.get_signup_failed);
				} else {
					errorMessage = intent.getExtras()
							.getString("err_message");
				}
				promptMissingField(errorMessage);
			}

		}
	};

	private BroadcastReceiver mUpdateAvatarCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	private BroadcastReceiver mUpdateAvatarFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Removes exactly the four receivers registered in onCreate; the two lists must be kept in
	 * step.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bm.unregisterReceiver(mSignupCompleted);
		bm.unregisterReceiver(mSignupFailed);
		bm.unregisterReceiver(mUpdateAvatarCompleted);
		bm.unregisterReceiver(mUpdateAvatarFailed);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
