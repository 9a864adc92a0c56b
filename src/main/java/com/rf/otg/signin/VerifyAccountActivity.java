/*
 * Links a third-party identity to an existing account by asking for that account's password.
 * onCreate reads the identity from intent extras, shows the account name and picture, and
 * registers receivers for login and resend-email results. The next action, given a non-empty
 * password, shows a progress dialog, gets a device id and sends a login with the shown username,
 * the password and a bundle of third-party id, email and type. A successful login marks the device
 * as registered with GCM and replaces the task with HomeActivity. A failure whose message matches
 * the verify-account text offers to resend the activation email; other failures show the message.
 */
package com.rf.otg.signin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.rf.api.library.v1.models.RFThirdPartyBundle;
import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.home.HomeActivity;

import java.util.concurrent.Future;

public class VerifyAccountActivity extends FragmentActivity {
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * user_name is shown in txtUsername, which loginProcess reads back as the login name; it is
	 * also the name sent when the activation email is resent.
	 */
	private String userImgURL, user_name, user_email, user_id, linkType;
	protected LocalBroadcastManager bm;
	private EditText etUserpass;
	private TextView txtUsername;
	private ImageView ivUserImg;
	/**
	 * Created only in checkEditText and dismissed and nulled by the two login receivers; the
	 * resend receivers leave it alone.
	 */
	private ProgressDialog pDialog;
	/**
	 * Pending request handles, each one cancelled before a new request of the same kind is sent.
	 */
	private Future<?> mLoginRequest;
	private Future<?> mResendEmailRequest;
	private RFApplication mApp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifyaccount);
		getActionBar().setTitle(getResources().getString(R.string.link_account));
		getActionBar().setHomeButtonEnabled(true);

		userImgURL = getIntent().getExtras().getString("kUserImgURL");
		user_name = getIntent().getExtras().getString("kUsername");

		user_email = getIntent().getExtras().getString("kUserEmail");
		user_id = getIntent().getExtras().getString("kUserId");
		linkType = getIntent().getExtras().getString("kLinkType");
		etUserpass = (EditText) findViewById(R.id.et_Userpass);
		txtUsername = (TextView) findViewById(R.id.txtUsername);
		txtUsername.setText(user_name);

		ivUserImg = (ImageView) findViewById(R.id.iv_userProfileImg);
		ImageLoader.getInstance().displayImage(userImgURL, ivUserImg);
		
		mApp = (RFApplication) this.getApplication();
		bm = LocalBroadcastManager.getInstance(this);
		bm.registerReceiver(mGetLoginSuccess, new IntentFilter("GetLoginCompleted"));
		bm.registerReceiver(mGetLoginFailed, new IntentFilter("GetLoginFailed"));
		bm.registerReceiver(mGetResendEmailSuccess, new IntentFilter("GetResendEmailCompleted"));
		bm.registerReceiver(mGetResendEmailFailed, new IntentFilter("GetResendEmailFailed"));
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
			
		case R.id.action_next:
			checkEditText();
			break;
		// Any other item, including the home button, hides the keyboard and goes back.
		default:
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etUserpass.getWindowToken(), 0);
			onBackPressed();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the third-party bundle from the extras and starts the login with the device id from
	 * MainActivity.checkRegisterIdInGCM.
	 */
	private void registerDeviceWithGCM() {
		Log.d("yy", "verifyaccountactivity");
		String deviceId = MainActivity.checkRegisterIdInGCM(this.getApplicationContext());
		RFThirdPartyBundle thirdParty = new RFThirdPartyBundle();
		thirdParty.setThirdPartyId(user_id);
		thirdParty.setThirdPartyEmail(user_email);
		thirdParty.setThirdPartyType(linkType);

		loginProcess(deviceId, thirdParty);
	}
	
	private void checkEditText() {
		// Only emptiness is checked; the password is sent as typed, so " a " keeps its spaces.
		if (etUserpass.getText().toString().length() != 0) {
			if (pDialog == null)
				pDialog = ProgressDialog.show(this, null, "Loading...");

			registerDeviceWithGCM();
		} else {
			promptMissingField("", getResources().getString(R.string.please_enter_your_password));
		}
	}

	private void promptMissingField(String title, String msg) {
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle(title);
		_adBuilder.setMessage(msg);
		_adBuilder.setCancelable(false);
		_adBuilder.setPositiveButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = _adBuilder.create();
		alertDialog.show();
	}

	/**
	 * The positive button resends the activation email for user_name and the negative one only
	 * closes the dialog. The resend shows no progress dialog, and its result arrives through the
	 * resend receivers.
	 */
	private void promptInactiveAccount() {
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle(getResources().getString(R.string.inactive_account));
		_adBuilder.setMessage(getResources().getString(
				R.string.please_active_this_account_with_the_activation_email));
		_adBuilder.setCancelable(false);
		_adBuilder.setPositiveButton(getResources().getString(R.string.resend_email),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						resendEmailProcess(user_name);
					}
				});
		_adBuilder.setNegativeButton(getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = _adBuilder.create();
		alertDialog.show();
	}
	
	private void loginProcess(final String deviceId, RFThirdPartyBundle thirdParty) {
		// Cancels the previous login, then sets the client timeout to 30 * 1000 = 30000 before
		// sending; resendEmailProcess does the same.
		mApp.getService().getClient().cancel(this, true, mLoginRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		// The login name comes from the label, which holds the user_name set in onCreate.
		mLoginRequest = mApp.getService().getLogin(txtUsername.getText().toString(),
				etUserpass.getText().toString(), deviceId, thirdParty);
	}
	
	private void resendEmailProcess(String _username) {
		mApp.getService().getClient().cancel(this, true, mResendEmailRequest);
		mApp.getService().getClient().setTimeout(30 * 1000);
		mResendEmailRequest = mApp.getService().resendEmailVerification(_username);
	}
	

	private BroadcastReceiver mGetLoginSuccess = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// pDialog is null in an activity recreated (e.g. rotated) while the request was in
			// flight, as only checkEditText creates it.
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}

			// Records with GCMRegistrar that the server knows this device, since the login request
			// carried the device id.
			GCMRegistrar.setRegisteredOnServer(context, true);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etUserpass.getWindowToken(), 0);

			// NEW_TASK with CLEAR_TASK replaces the back stack, so back from HomeActivity cannot
			// reach the sign-in screens.
			Intent homeAct = new Intent(VerifyAccountActivity.this, HomeActivity.class);
			homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			homeAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(homeAct);
			finish();

		}
	};

	private BroadcastReceiver mGetLoginFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
				pDialog = null;
			}
			String err_code = intent.getExtras().getString("err_code");
			String err_msg = intent.getExtras().getString("err_message");
			
			Log.d("RFService", err_msg == null ? "null" :err_msg);
			// Falls back to the code when the message is null or empty: an empty err_message with
			// err_code "X" displays "X".
			String disp_msg = (err_msg == null) || err_msg.isEmpty() ? err_code : err_msg;
					
			// An inactive account is detected by comparing the shown message with the
			// please_verify_your_account text, ignoring case. Any other wording, or none (a network
			// failure or an unreadable reply carries no error), gets the generic dialog.
			if(getResources().getString(R.string.please_verify_your_account).equalsIgnoreCase(disp_msg)){
				promptInactiveAccount();

			} else {
				// The generic dialog is titled cant_verify_account, and its message may be the
				// bare error code.
				promptMissingField(getResources().getString(R.string.cant_verify_account), disp_msg);
			}
		}
	};
	
	private BroadcastReceiver mGetResendEmailSuccess = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only confirms the resend; the activity stays open so the user can log in again.
			promptMissingField(getResources().getString(R.string.done),getResources()
							.getString(R.string.the_activation_email_will_be_sent_in_a_short_while));
		}
	};

	private BroadcastReceiver mGetResendEmailFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A network failure sends no extras at all.
			String err_code = intent.getStringExtra("err_code");
			String err_msg = intent.getStringExtra("err_message");
			// Uses the same fallback as the login failure: the code is shown when the message is
			// null or empty.
			String errorMessage = (err_msg == null) || err_msg.isEmpty() ? err_code : err_msg;
			promptMissingField("", errorMessage);
		}
	};

	/**
	 * Removes exactly the four receivers registered in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bm.unregisterReceiver(mGetLoginSuccess);
		bm.unregisterReceiver(mGetLoginFailed);
		bm.unregisterReceiver(mGetResendEmailSuccess);
		bm.unregisterReceiver(mGetResendEmailFailed);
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
