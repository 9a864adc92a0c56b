/*
 * Runs the second step of a sign-up flow. It reads a user map passed in the launching intent under
 * "kMapUser", which must already hold "kFirstname" and "kLastname" and may hold "kUserPhoto". It
 * adds the email, username and password the user enters, then submits the sign-up through the
 * application's service. Results come back as local broadcasts on receivers registered in
 * onCreate. On success it stores the returned login, saves the credentials, opens the home screen
 * on a cleared task and, if a photo path is present, uploads it as the avatar. Both the submit
 * menu item and the password field's IME "next" action go through checkTextField, so every
 * submission is validated first.
 */
package com.rf.otg.signup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.rf.api.library.v1.models.RFLogin;
import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;
import com.rf.otg.home.HomeActivity;
import com.rf.otg.webview.WebViewActivity;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Future;

public class Signup2_Activity extends Activity {
	/**
	 * Handle of the pending sign-up request, kept so that a new submission can cancel the previous
	 * one before starting its own.
	 */
	protected Future<?> mSignupRequest;
	protected Future<?> mUpdateAvatarRequest;
	private EditText _txtEmail, _txtUser, _txtPass;
	private TextView _lblTermOfUse, _lblPrivacyPolicy, _lblContributorAgreement;
	private TextView _lblAgreement;
	private CheckBox _cbShowPass;
	private LocalBroadcastManager bm;
	private RFApplication mApp;
	/**
	 * Recomputed on each checkTextField call; null until the first check.
	 */
	private Boolean isEmailEmpty;
	private Boolean isUserEmpty;
	private Boolean isPassEmpty;

	/**
	 * Null whenever no loading dialog is showing. signupUser only creates a dialog when this is
	 * null, and both sign-up receivers reset it after dismissing, so repeated submits do not stack
	 * dialogs.
	 */
	private ProgressDialog _pDialog;
	/**
	 * Carries the whole sign-up payload. It is filled by the previous step and by checkTextField,
	 * and read by signupUser, updateUserAvatar and the receivers.
	 */
	private HashMap<String, Object> mapUser;
	/**
	 * Holds only the most recently shown alert, because each prompt method overwrites it; onStop
	 * dismisses that one.
	 */
	private AlertDialog alertDialog;
	/**
	 * When checked, the password shows as plain text; when unchecked it is masked again.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        if (isChecked) {
	        	_txtPass.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        } else {
	        	_txtPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        }
	    }
	};
	
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the "next" action on the password field triggers validation. On the email and
			// username fields it falls through, and returning false lets the system move focus to
			// the next field.
			switch(actionId) {
			case EditorInfo.IME_ACTION_NEXT:
				if(v == _txtPass)
					checkTextField();
				
				break;
			}
			return false;
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_p2);
        
        // Must run after setContentView, because it looks up views in the inflated layout.
        init_UI();
        init_MapUser();
        Helper.setupTouchOutsideViewToHideKeyboard(this, findViewById(R.id.parent));
        mApp = (RFApplication) getApplication();
        // Receivers stay registered until onDestroy, which unregisters the same four.
        init_BroadcastManager();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_signup_p2, menu);
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Any item other than submit is treated as back, including the home arrow enabled in
	    // init_UI.
	    switch (item.getItemId()) {
	    case R.id.action_submit:
	    	checkTextField();
			break;
	    default:
	    	onBackPressed();
	    	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private void init_MapUser() {
		// Expects the previous step to pass this map; signupUser later calls toString on the name
		// entries without checking them.
		mapUser = (HashMap<String, Object>) getIntent().getSerializableExtra("kMapUser");
	}
	
	private void init_UI() {
		_txtEmail = (EditText) findViewById(R.id.etEmail);
		_txtEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		_txtEmail.setOnEditorActionListener(mEditorActionListener);
		
		_txtUser = (EditText) findViewById(R.id.etUser);
		_txtUser.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		_txtUser.setOnEditorActionListener(mEditorActionListener);
		
		_txtPass = (EditText) findViewById(R.id.etPass);
		_txtPass.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		_txtPass.setOnEditorActionListener(mEditorActionListener);
		
		_cbShowPass = (CheckBox) findViewById(R.id.cbShowPass);
		_cbShowPass.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		_lblAgreement = (TextView) findViewById(R.id.activity_signup_p2_agreement_tv);

		_lblTermOfUse = (TextView) findViewById(R.id.activity_signup_p2_tos_tv);
		// The labels are numbered 1 to 3 in code, so the numbering does not depend on the string
		// resources.
		_lblTermOfUse.setText("1. " + getString(R.string.term_of_use));
		_lblTermOfUse.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each agreement label hides the keyboard and then opens WebViewActivity with a
				// "title" and a "url" extra taken from resources.
				String termsURL     = getResources().getString(R.string.url_terms);
				
				Helper.hideKeyboard(Signup2_Activity.this);
				
				Intent i = new Intent(Signup2_Activity.this, WebViewActivity.class);
				i.putExtra("title", getString(R.string.term_of_use));
				i.putExtra("url", termsURL);
				startActivity(i);
			}
		});
		
		_lblPrivacyPolicy = (TextView) findViewById(R.id.activity_signup_p2_pp_tv);
		_lblPrivacyPolicy.setText("2. " + getString(R.string.privacy_policy));
		_lblPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String privacyURL   = getResources().getString(R.string.url_privacy);

				Helper.hideKeyboard(Signup2_Activity.this);
				
				Intent i = new Intent(Signup2_Activity.this, WebViewActivity.class);
				i.putExtra("title", getString(R.string.privacy_policy));
				i.putExtra("url", privacyURL);
				startActivity(i);
			}
		});
		
		_lblContributorAgreement = (TextView) findViewById(R.id.activity_signup_p2_ca_tv);
		_lblContributorAgreement.setText("3. " + getString(R.string.contributors_agreement));
		_lblContributorAgreement.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String contributorURL   = getResources().getString(R.string.url_contributor);
				
				Helper.hideKeyboard(Signup2_Activity.this);
				
				Intent i = new Intent(Signup2_Activity.this, WebViewActivity.class);
				i.putExtra("title", getString(R.string.contributors_agreement));
				i.putExtra("url", contributorURL);
				startActivity(i);
			}
		});
		
		// action bar
		Drawable getLeftIconActionBarImage = getResources().getDrawable(R.drawable.ic_leftarrow);
		// The left arrow serves as the logo and home is enabled, so tapping it reaches the default
		// branch of onOptionsItemSelected, which calls onBackPressed.
		getActionBar().setLogo(getLeftIconActionBarImage);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle(getResources().getString(R.string.sign_up));
	}
	
	private void promptInvalidEmail() {
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle(getResources().getString(R.string.invalid_email));
		_adBuilder.setMessage(getResources().getString(R.string.please_enter_a_valid_email_address));
		// Not cancelable, so only the OK button closes it; the same holds for the other two
		// prompts.
		_adBuilder.setCancelable(false);
		_adBuilder.setPositiveButton(getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});
		alertDialog = _adBuilder.create();
		alertDialog.show();
	}
	
	private void promptMissingField(String msg) {
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		_adBuilder.setTitle(getResources().getString(R.string.invalid_sign_up));
		_adBuilder.setMessage(msg);
		_adBuilder.setCancelable(false);
		_adBuilder.setPositiveButton(getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});
		alertDialog = _adBuilder.create();
		alertDialog.show();
	}
	
	private void promptErrorSignup(String msg) {
		AlertDialog.Builder _adBuilder = new AlertDialog.Builder(this);
		// Has no title; the message comes from the failure broadcast or falls back to the generic
		// sign-up failure text.
		_adBuilder.setTitle(null);
		_adBuilder.setMessage(msg);
		_adBuilder.setCancelable(false);
		_adBuilder.setPositiveButton(getResources().getString(R.string.okay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
					}
				});
		alertDialog = _adBuilder.create();
		alertDialog.show();
	}

	private void checkTextField() {
		// Trimming makes whitespace-only input count as empty; for example "   " trims to length
		// 0, so isEmailEmpty is true.
		isEmailEmpty = _txtEmail.getText().toString().trim().length() == 0;
		isUserEmpty = _txtUser.getText().toString().trim().length() == 0;
		isPassEmpty = _txtPass.getText().toString().trim().length() == 0;
		
		if (isEmailEmpty || isUserEmpty || isPassEmpty) {
			String errMsg = "";
			// Only the first missing field is reported, in the order email, username, password. If
			// both username and password are empty, only enter_username is shown.
			if (isEmailEmpty)
				errMsg = getResources().getString(R.string.enter_email);
			else if (isUserEmpty)
				errMsg = getResources().getString(R.string.enter_username);
			else if (isPassEmpty)
				errMsg = getResources().getString(R.string.enter_password);
			
			promptMissingField(errMsg);
		} else {
			// Validity is checked on the untrimmed text, while emptiness above used trimmed text.
			Boolean isEmailValid = Helper.isEmailValid(_txtEmail.getText()
					.toString());
			if (!isEmailValid) {
				promptInvalidEmail();
			} else {
				// save
				mapUser.put("kUserEmail", _txtEmail.getText().toString());
				// Stored as typed, not trimmed, so leading or trailing spaces in the username or
				// password are sent as they are.
				mapUser.put("kUsername", _txtUser.getText().toString());
				mapUser.put("kUserPass", _txtPass.getText().toString());
				
				registerDeviceWithGCM();
			}
		}
	}
	
	private void registerDeviceWithGCM() {
		// The device id is obtained synchronously and passed straight into the sign-up request.
		String deviceId = MainActivity.checkRegisterIdInGCM(getApplicationContext());
		
		signupUser(deviceId);
	}
	
	private void signupUser(String deviceId) {
		if (_pDialog == null)
			_pDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading)); 
		
		// Cancels any earlier sign-up request first, so at most one is pending from this screen.
		mApp.getService().getClient().cancel(this, true, mSignupRequest);
		// Calls toString on each map value, so all five keys must be present and non-null before
		// this runs.
		mSignupRequest = mApp.getService().getSignup(mapUser.get("kUsername").toString(), 
				mapUser.get("kUserPass").toString(), 
				mapUser.get("kUserEmail").toString(), 
				mapUser.get("kFirstname").toString(), 
				mapUser.get("kLastname").toString(), 
				RFApplication.COUNTRY, 
				deviceId, 
				null);
		
	}
	
	private void updateUserAvatar() {
		// Decodes a sampled bitmap with 512 by 512 passed as the target size. It builds a rotation
		// matrix from the file's URI, applies it, converts the result to bytes and sends them
		// together with the username.
		String tempImgPath = mapUser.get("kUserPhoto").toString();
		File f = new File(tempImgPath);
		Uri selectedImageUri = Uri.fromFile(f);
		Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(tempImgPath, 512, 512);
		Matrix matrix = Helper.rotateImageUsingMatrix(getApplicationContext(), selectedImageUri);
		Bitmap bitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);
		
		byte[] imgByte = Helper.getByteArrayForBitmap(bitmap);
		
		mUpdateAvatarRequest = mApp.getService().updateAvatar(imgByte, mapUser.get("kUsername").toString());
	}
	
	private void goToNewsFeed() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard for each of the three fields' windows before leaving the screen.
		imm.hideSoftInputFromWindow(_txtEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_txtUser.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(_txtPass.getWindowToken(), 0);
		
		Intent homeAct = new Intent(this, HomeActivity.class);
		// These flags start HomeActivity as the root of a fresh task, so back does not return to
		// sign-up; finish ends this activity as well.
		homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeAct.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(homeAct);
		finish();
	}
	
	private void init_BroadcastManager() {
		bm = LocalBroadcastManager.getInstance(this);
		bm.registerReceiver(mSignupCompleted, new IntentFilter("GetSignupCompleted"));
		bm.registerReceiver(mSignupFailed, new IntentFilter("GetSignupFailed"));
		bm.registerReceiver(mUpdateAvatarCompleted, new IntentFilter("UpdateAvatarCompleted"));
		bm.registerReceiver(mUpdateAvatarFailed, new IntentFilter("UpdateAvatarFailed"));
	}
	
	private void uninit_BroadcastManager() {
		bm.unregisterReceiver(mSignupCompleted);
		bm.unregisterReceiver(mSignupFailed);
		bm.unregisterReceiver(mUpdateAvatarCompleted);
		bm.unregisterReceiver(mUpdateAvatarFailed);
	}
	
	private BroadcastReceiver mSignupCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The service sends the signed-up account as an RFLogin parcelable under "result".
			RFLogin _signup = intent.getExtras().getParcelable("result");
			
			if (_pDialog != null && _pDialog.isShowing()) {
				_pDialog.dismiss();
				_pDialog = null;
			}
			
			mApp.getService().userLogin = _signup;
			// Overrides whatever period the server returned. lastRenewal is kept in seconds, so
			// 5,250 ms becomes 5 s through integer division.
			mApp.getService().userLogin.period = 99999999L;
			mApp.getService().lastRenewal = System.currentTimeMillis() / 1000L;
			// Runs after the period override, so the login object passed here carries the
			// overridden period.
			mApp.getService().saveUserCredentialsToPref(mApp.getService().userLogin);
			goToNewsFeed();
			
			// The avatar upload starts only if the previous step stored a photo path.
			if (mapUser.containsKey("kUserPhoto"))
				updateUserAvatar();
		}
	};
	
	private BroadcastReceiver mSignupFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Dismisses the loading dialog first, so the error prompt is not covered by it.
			if (_pDialog != null && _pDialog.isShowing()) {
				_pDialog.dismiss();
				_pDialog = null;
			}
			
			// The prompt shows "err_message". If reading the extras throws for any reason, the
			// catch shows the generic fail_to_sign_up text instead.
			try {
				String errCode;
				String errMsg;
				
				if (intent.getExtras().getString("err_code").equals(null))
					errCode = getResources().getString(R.string.fail_to_sign_up);
				else
					errCode = intent.getExtras().getString("err_code"); 
				
				if (intent.getExtras().getString("err_message").equals(null))
					errMsg = getResources().getString(R.string.fail_to_sign_up);
				else
					errMsg = intent.getExtras().getString("err_message");
				
				promptErrorSignup(errMsg);
			} catch(Exception ex) {
				promptErrorSignup(getString(R.string.fail_to_sign_up));
			}
		}
	};
	
	private BroadcastReceiver mUpdateAvatarCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Deletes the temporary photo file once the service reports that the avatar upload
			// completed.
			Helper.deleteFileAtPath(mapUser.get("kUserPhoto").toString());
		}
	};
	
	private BroadcastReceiver mUpdateAvatarFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	};
	
	/**
	 * Receivers are registered from onCreate to onDestroy, so a signup answered while the user is
	 * away still closes the loading dialog and goes on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Dismisses the most recent alert when the activity is no longer visible.
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Matches the four registrations made in init_BroadcastManager.
		uninit_BroadcastManager();
	}
}
