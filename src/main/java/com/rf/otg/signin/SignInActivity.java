/*
 * Drives the sign-in screen along two paths. With a username and password, it fetches the GCM
 * registration id and calls getLogin. With Facebook, it opens a Session, reads the user's profile
 * and calls linkLogin with those fields. Requests go through the application's shared service, and
 * their results come back as local broadcasts. The receivers for those broadcasts are registered
 * in onResume and removed in onPause, so results that arrive while paused are not handled here.
 * Each receiver dismisses the shared progress dialog, then shows an error or moves on to
 * HomeActivity, ThirdPartySignUpActivity or VerifyAccountActivity.
 */
package com.rf.otg.signin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.findfriends.FacebookFriendsActivity;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.webview.WebViewActivity;

import java.util.Arrays;
import java.util.concurrent.Future;

import org.json.JSONException;

public class SignInActivity extends FragmentActivity {

	// view objects
	private EditText etUsername;
	private EditText etPassword;
	private Button btnSignIn;
	private Button btnForgotPass;
	private Button btnFacebook;

	/**
	 * Application object whose getService() supplies the HTTP client and the login, profile and
	 * email calls used below.
	 */
	private RFApplication mApp; 
	/**
	 * Each Future is kept only so that sending the same kind of request again cancels the earlier
	 * one first; see loginProcess, fbLoginProcess and resendEmailProcess.
	 */
	private Future<?> mLoginRequest;
	private Future<?> mLinkLoginRequest;
	private Future<?> mResendEmailRequest;
	/**
	 * One progress dialog shared by every flow, where null means none is showing: each starter
	 * checks for null before showing one, and each receiver sets it back to null after dismissing.
	 */
	private ProgressDialog pDialog;
	/**
	 * Facebook profile fields filled by mStatusCallback and later passed as extras to the next
	 * screen, so they must be set before a link-login success is received.
	 */
	private Bundle mBundle;
	
	/**
	 * Carries request results to this screen; it is obtained in onCreate, before onResume
	 * registers receivers on it.
	 */
	protected LocalBroadcastManager bm;
	
	// constants
	private static final String DEBUG_TAG = "SignInActivity";
	/**
	 * Used both as the provider name sent to linkLogin and as the kLinkType extra handed to the
	 * next screen.
	 */
	public static final String FB_LOGIN = "facebook";

	// dialog
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// customize action bar
		Drawable closeIcon = getResources().getDrawable(R.drawable.ic_close);
		// The close icon replaces the logo, and the home button is enabled so the tap reaches
		// onOptionsItemSelected.
		getActionBar().setLogo(closeIcon);
		getActionBar().setTitle(getResources().getString(R.string.login));
		getActionBar().setHomeButtonEnabled(true);

		// set UI
		etUsername = (EditText)findViewById(R.id.et_Username);
		// Only the username field has a focus listener, which brings up the keyboard when that
		// field gains focus.
		etUsername.setOnFocusChangeListener(mFocusChangeListener);
		etPassword = (EditText)findViewById(R.id.et_Password);
		btnSignIn = (Button)findViewById(R.id.btnSignIn);
		btnForgotPass = (Button)findViewById(R.id.btnForgotPass);
		btnFacebook = (Button)findViewById(R.id.btnFacebook);
		btnSignIn.setOnClickListener(mOnClickListener);
		btnForgotPass.setOnClickListener(mOnClickListener);
		btnFacebook.setOnClickListener(mOnClickListener);
		
		mApp = (RFApplication) getApplication();
		
		// call back
		bm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the Facebook login screen's result to the active Session so its status callback
		// can run; with no active session an error toast is shown instead.
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
		else {
			Toast.makeText(this, R.string.login_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// any action bar item closes the screen
		Helper.hideKeyboard(this);
		// Any menu or home tap leaves the screen, with the keyboard hidden first.
		onBackPressed();
		return super.onOptionsItemSelected(item);
	}
	
	private void registerDeviceWithGCM() {
		// The registration id goes straight into the password login, so every such login also
		// sends the device id.
		String deviceId = MainActivity.checkRegisterIdInGCM(getApplicationContext());
		Log.d("deviceId", deviceId);
		loginProcess(deviceId);
	}

	private void signInProcess() {

		// Example: a filled username with an empty password gives a length of 0, so only the
		// warning dialog appears and no request is sent.
		if(etUsername.getText().toString().length() == 0 || etPassword.getText().toString().length() == 0) {
			// show prompt warning
			promptInvalidSignIn(getResources().getString(R.string.invalid_sign_in), 
					getResources().getString(R.string.please_fill_in_the_correct_username__password));
		}
		else {
			// The null check stops a second tap from stacking another progress dialog on top of
			// one already showing.
			if(pDialog == null) {
				pDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading));
			}
			
			// register device in GCM service
            registerDeviceWithGCM();
		}
	}

	private void promptInvalidSignIn(String title, String msg) {
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
		adBuilder.setTitle(title);
		adBuilder.setMessage(msg);
		adBuilder.setNegativeButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Kept in a field so onStop can dismiss it; the other prompts use local variables and are
		// not dismissed there.
		alertDialog = adBuilder.create();
		alertDialog.show();
	}

	private void promptOpenLinkWithBrowser() {
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
		adBuilder.setTitle(getResources().getString(R.string.forget_password));
		adBuilder.setMessage(getResources().getString(R.string.open_link_with_browser));
		adBuilder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String titleForgotPass = getResources().getString(R.string.forgot_password);
				String forgotPassURL = getResources().getString(R.string.url_forgotpass);
				// The reset page is loaded in WebViewActivity, which receives the title and url as
				// extras.
				final Intent i = new Intent(SignInActivity.this, WebViewActivity.class);                
				i.putExtra("title", titleForgotPass);
				i.putExtra("url", forgotPassURL);
				startActivity(i);
			}
		});
		adBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = adBuilder.create();
		alertDialog.show();
	}

	private void promptInactiveAccount() {
		AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
		adBuilder.setTitle(getResources().getString(R.string.inactive_account));
		adBuilder.setMessage(getResources().getString(R.string.please_active_this_account_with_the_activation_email));
		// Not cancelable, so the user must choose either resend or okay.
		adBuilder.setCancelable(false);
		adBuilder.setPositiveButton(getResources().getString(R.string.resend_email), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resends for whatever is in the username field right now, which is the name that
				// failed verification unless it has been edited since.
				resendEmailProcess(etUsername.getText().toString());
			}
		});
		adBuilder.setNegativeButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = adBuilder.create();
		alertDialog.show();
	}

	private void loginViaFacebook() {
		
		if(pDialog == null) {
			pDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading));
		}

		Session fbSession = Session.getActiveSession();
		// create new session
		fbSession = new Session(this);
		// set current session & clear app session of all information
		Session.setActiveSession(fbSession);
		// close fbSession and clearing tokenInformation if fbSession != CLOSED state
		if (!fbSession.isClosed()) fbSession.closeAndClearTokenInformation();
		// After the first session is closed and its token cleared, a second fresh Session becomes
		// active, so this login does not start from the cached Facebook token.
		fbSession = new Session(this);
		Session.setActiveSession(fbSession);
		// check on fbSession token state
		if(fbSession.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			// permission to populate information upon call back
			fbSession.openForRead(new Session.OpenRequest(this)
			.setCallback(mStatusCallback)
			.setPermissions(Arrays.asList("email")));
		}

		// A session that is neither opened nor closed is opened for read with the email
		// permission; otherwise openActiveSession is called, with true allowing the login UI to
		// appear.
		if(!fbSession.isOpened() && !fbSession.isClosed()) {
			// session not open and not closed: open the fb sso
			// permission to populate information upon call back
			fbSession.openForRead(new Session.OpenRequest(this)
			.setCallback(mStatusCallback)
			.setPermissions(Arrays.asList("email")));
		}
		else {
			// otherwise open the active session
			Session.openActiveSession(this, true, mStatusCallback);
		}
	}

	/**
	 * Runs on every session state change; only an opened session triggers the profile request, and
	 * all other states are ignored.
	 */
	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// session state change upon open requiring information
			if(session.isOpened()) {
				// create request
				Request fbReq = Request.newMeRequest(session, new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// A null user ends the flow here with no backend call.
						if(user != null) {
							String user_id = "";
							String user_email = "";
							String user_imgURL = "";
							String user_fname = "";
							String user_lname = "";
							
							// data from web: json ->.get("field")
							try {
								// A missing field throws JSONException, which leaves that field
								// and every later one as an empty string. For example, with no
								// email the id is set, but the email, both names and the image URL
								// stay empty.
								user_id = user.getInnerJSONObject().get("id").toString();
								user_email = user.getInnerJSONObject().get("email").toString();
								user_fname = user.getInnerJSONObject().get("first_name").toString();
								user_lname = user.getInnerJSONObject().get("last_name").toString();
								// accessing from facebook
								user_imgURL = String.format("http://graph.facebook.com/%s/picture", user_id);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Built before the backend call so it is ready when
							// mGetLinkLoginSuccess forwards it.
							mBundle = new Bundle();
							mBundle.putString("kUserId", user_id);
							mBundle.putString("kUserEmail", user_email);
							mBundle.putString("kUserFname", user_fname);
							mBundle.putString("kUserLname", user_lname);
							mBundle.putString("kUserImgURL", user_imgURL);
							mBundle.putString("kLinkType", FB_LOGIN);
							
							if(pDialog == null) {
								pDialog = ProgressDialog.show(SignInActivity.this, null, "Loading...");
							}
							
							// do post to backend
							String deviceId = MainActivity.checkRegisterIdInGCM(getApplicationContext());
							// Sends the Facebook email, the Facebook id and the GCM id; the
							// outcome is handled by the GetLinkLogin receivers.
							fbLoginProcess(user_email, user_id, deviceId);						
						}
					}
				});
				// call back
				fbReq.executeAsync();
			}
		}
	};

	private void loginProcess(String regId) {
			
		// Cancels any earlier login still in flight, so a double submit leaves only one live
		// request; the timeout is set before the new call.
		mApp.getService().getClient().cancel(this, true, mLoginRequest);
		mApp.getService().getClient().setTimeout(30000);
		
		// Sends the typed username and password with the registration id; the result is handled by
		// the receivers registered in onResume.
		mLoginRequest = mApp.getService().getLogin(etUsername.getText().toString(), etPassword.getText().toString(), regId, null);
		Log.d("yy", "Normal :" + regId);
	}

	private void fbLoginProcess(String userEmail, String userId, String regId) {

		// Same cancel-then-send pattern as loginProcess, applied to the Facebook link request.
		mApp.getService().getClient().cancel(this, true, mLinkLoginRequest);
		mApp.getService().getClient().setTimeout(30000);

		mLinkLoginRequest = mApp.getService().linkLogin(FB_LOGIN, userEmail, regId, userId);
		Log.d("yy", "Facebook :" + regId);
	}
	
	private BroadcastReceiver mGetLoginSuccess = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Dismissing the shared dialog and setting it to null lets the next attempt show a
			// fresh one.
			if(pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}

			// Marks the registration id as known to the server, since the login request carried
			// it.
			GCMRegistrar.setRegisteredOnServer(context, true);

			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

			// Reads mApp.getService().userLogin, so the service must store the login before it
			// sends this broadcast.
			updateUserProfile();

			// start home activity and add launch flag
			Intent homeAct = new Intent(SignInActivity.this, HomeActivity.class);
			// NEW_TASK together with CLEAR_TASK starts HomeActivity in a cleared task, so pressing
			// back does not return to sign-in.
			homeAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(homeAct);
			// Called after HomeActivity is started and before this activity finishes.
			goFindFriends();
			finish();
		}
	};

	private BroadcastReceiver mGetLoginFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}

			// retrieve data from onfailure
			String err_code = intent.getExtras().getString("err_code");
			// The message is preferred, and the code is shown only when there is no message; for
			// example, code "E1" with a null message displays "E1".
			String err_msg = intent.getExtras().getString("err_message");
			String dispMsg;
			if(err_msg == null) {
				dispMsg = err_code;
			}
			else dispMsg = err_msg;

			// With no code, a generic error is shown. A message that matches the verify-account
			// string, ignoring case, opens the inactive-account prompt with its resend option
			// instead of a plain error.
			if(err_code != null) {
				if(dispMsg.equalsIgnoreCase(getResources().getString(R.string.please_verify_your_account))) {
					promptInactiveAccount();
				}
				else promptInvalidSignIn(getResources().getString(R.string.cant_verify_account), dispMsg);
			}
			else promptInvalidSignIn("", getResources().getString(R.string.login_error));
		}
	};
	
	private BroadcastReceiver mGetLinkLoginSuccess = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}
			
			// The loginStatus value picks the next screen. The register string goes to
			// ThirdPartySignUpActivity, the login string goes to VerifyAccountActivity, and any
			// other value is treated as a completed login.
			RFLogin loginInfo = intent.getExtras().getParcelable("result");
			if(loginInfo.loginStatus.equalsIgnoreCase(getResources().getString(R.string.register))) {

				// first time registration
				Intent thirdPartyAct = new Intent(SignInActivity.this, ThirdPartySignUpActivity.class);
				thirdPartyAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				thirdPartyAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				thirdPartyAct.putExtras(mBundle);
				startActivity(thirdPartyAct);
			}
			else if(loginInfo.loginStatus.equalsIgnoreCase(getResources().getString(R.string.login))) {
				// Adds the backend username to the Facebook fields before they go to
				// VerifyAccountActivity.
				mBundle.putString("kUsername", loginInfo.username);
				// go to verify page
				Intent verifyAccAct = new Intent(SignInActivity.this, VerifyAccountActivity.class);
				verifyAccAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				verifyAccAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				verifyAccAct.putExtras(mBundle);
				startActivity(verifyAccAct);
			}
			else {
				// Stores the login in the shared service, where updateUserProfile reads it, and
				// saves it to preferences.
				mApp.getService().userLogin = loginInfo;

				mApp.getService().saveUserCredentialsToPref(mApp.getService().userLogin);

				// Stored in whole seconds; for example, 12345 ms becomes 12.
				mApp.getService().lastRenewal = System.currentTimeMillis() / 1000L;

				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);

				updateUserProfile();
				
				// start home activity and add launch flag
				Intent homeAct = new Intent(SignInActivity.this, HomeActivity.class);
				homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				homeAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(homeAct);
				goFindFriends();
				finish();
			}
		}
	};
	
	private BroadcastReceiver mGetLinkLoginFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}

			// retrieve data from onfailure
			String err_code = intent.getExtras().getString("err_code");
			String err_msg = intent.getExtras().getString("err_message");
			String dispMsg;
			// Unlike the password path, an empty message also falls back to the code, and every
			// failure here goes to the same error dialog.
			if(err_msg == null || err_msg.isEmpty()) {
				dispMsg = err_code;
			}
			else dispMsg = err_msg;

			promptInvalidSignIn("", dispMsg);
		}
	};

	private void updateUserProfile() {
		
		String authUser, user;

		// Requests the signed-in user's own profile, so the same name fills both the auth and the
		// target argument.
		authUser = mApp.getService().userLogin.username;
		user = authUser;
		
		mApp.getService().getUserProfile(authUser, user, "1", "1");
	}

	private void resendEmailProcess(String _username) {

		// Cancels any earlier resend before sending a new one with the same timeout.
		mApp.getService().getClient().cancel(this, true, mResendEmailRequest);
		mApp.getService().getClient().setTimeout(30000);

		mResendEmailRequest = mApp.getService().resendEmailVerification(_username);
	}

	private BroadcastReceiver mGetResendEmailSuccess = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reuses the error dialog helper to show a confirmation.
			promptInvalidSignIn(getResources().getString(R.string.done), 
					getResources().getString(R.string.the_activation_email_will_be_sent_in_a_short_while));
		}
	};

	private BroadcastReceiver mGetResendEmailFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// retrieve data from onfailure; a network failure sends no extras at all
			String err_code = intent.getStringExtra("err_code");
			// getStringExtra returns null for a missing key, so with no extras both values are
			// null and dispMsg ends up null as well.
			String err_msg = intent.getStringExtra("err_message");
			String dispMsg;
			if(err_msg == null || err_msg.isEmpty()) {
				dispMsg = err_code;
			}
			else dispMsg = err_msg;

			promptInvalidSignIn("", dispMsg);
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Dispatches on the view id, since one listener serves all three buttons.
			switch(v.getId())
			{
			case R.id.btnSignIn:
				signInProcess();
				break;

			case R.id.btnForgotPass:
				promptOpenLinkWithBrowser();
				break;

			case R.id.btnFacebook:
				loginViaFacebook();
				break;
			}
		}
	};

	private View.OnFocusChangeListener mFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {

			// Posting to the field's message queue shows the keyboard after the focus change has
			// been applied; v and hasFocus are final so the Runnable can read them.
			etUsername.post(new Runnable() {

				@Override
				public void run() {
					if(v.getId() == R.id.et_Username && hasFocus) {
						Helper.showKeyboard(SignInActivity.this);
					}
				}
			});
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the same six receivers that onResume registers.
		bm.unregisterReceiver(mGetLoginSuccess);
		bm.unregisterReceiver(mGetLoginFailed);
		bm.unregisterReceiver(mGetLinkLoginSuccess);
		bm.unregisterReceiver(mGetLinkLoginFailed);
		bm.unregisterReceiver(mGetResendEmailSuccess);
		bm.unregisterReceiver(mGetResendEmailFailed);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dismissed here so the dialog does not outlive the activity's window; setting it to null
		// lets a later request create a new one.
		if(pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
			pDialog = null;
		}
		
		// Receivers are removed while the activity is paused, so any result broadcast during that
		// time is not seen here.
		bm.unregisterReceiver(mGetLoginSuccess);
		bm.unregisterReceiver(mGetLoginFailed);
		bm.unregisterReceiver(mGetLinkLoginSuccess);
		bm.unregisterReceiver(mGetLinkLoginFailed);
		bm.unregisterReceiver(mGetResendEmailSuccess);
		bm.unregisterReceiver(mGetResendEmailFailed);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registers each receiver under the action its request reports on, which pairs with the
		// removal in onPause.
		bm.registerReceiver(mGetLoginSuccess, 
				new IntentFilter("GetLoginCompleted"));
		bm.registerReceiver(mGetLoginFailed, 
				new IntentFilter("GetLoginFailed"));
		bm.registerReceiver(mGetLinkLoginSuccess, 
				new IntentFilter("GetLinkLoginCompleted"));
		bm.registerReceiver(mGetLinkLoginFailed, 
				new IntentFilter("GetLinkLoginFailed"));
		bm.registerReceiver(mGetResendEmailSuccess, 
				new IntentFilter("GetResendEmailCompleted"));
		bm.registerReceiver(mGetResendEmailFailed, 
				new IntentFilter("GetResendEmailFailed"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Only the dialog from promptInvalidSignIn is tracked, so only that one is dismissed when
		// the activity stops.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();		
		}
	}
	
	private void goFindFriends() {
		// A static flag on FacebookFriendsActivity decides whether the find-friends screen is
		// opened after HomeActivity once login succeeds.
		if (FacebookFriendsActivity.showFindFriendsView) { // show findfriends view
			Intent findFriendsAct = new Intent(this, FacebookFriendsActivity.class);
			startActivity(findFriendsAct);
		}

	}

}
