/*
 * Lets a user choose a payout method, a payout threshold and a payment email, sends them through
 * the application's service, and stores them in shared preferences once a success broadcast
 * arrives. onCreate reads the current settings from the launching intent, turns the method name
 * into an internal code, and fills two spinners. Picking a method rebuilds the limit spinner's
 * list for that method. The Next action checks the input and starts the request. The outcome comes
 * back as a local broadcast, which is received only between onResume and onPause, and the fields
 * paymentMethod, paymentLimit, paymentLimitPosition and paymentEmail carry state across all of
 * these paths.
 */
package com.rf.otg.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class PaymentOptionActivity extends Activity {

	/**
	 * Internal method codes. CHEQUE can be parsed from the intent but has no spinner entry. The
	 * value 0 is never used as a code, so inputCheck treats 0 as no method chosen.
	 */
	private static final int PAYPAL = 1001;
	private static final int MBOOKER = 1002;
	private static final int CHEQUE = 1003;
	private static final int PAYONEER = 1004;
	/**
	 * Name of the private preferences file that savePreferencesForKey writes to.
	 */
	private static final String PREF_NAME = "123RF";

	/**
	 * Handle of the last update request, passed to the client's cancel call before each new
	 * request is started.
	 */
	private Future<?> mUpdatePaymentRequest;
	private ProgressBar updatePb;
	private LocalBroadcastManager bm;
	private RFApplication mApp;
	
	private Spinner spinnerMethod;
	private Spinner spinnerLimit;
	private String[] payMethods;
	private List<String> payLimits;
	private String paypal, moneybookers, payoneer, check;
	ArrayAdapter<String> paymethodAdapter;
	ArrayAdapter<String> paylimitAdapter;
	private EditText textEmail;
	private String username = "";

	/**
	 * paymentMethod holds one of the codes above. paymentLimit holds only the amount text without
	 * its "USD $" prefix, such as "100". paymentLimitPosition is an index into whichever limit
	 * list is currently shown.
	 */
	private int paymentMethod;
	private String paymentLimit ="";
	private int paymentLimitPosition;
	private String paymentEmail ="";
	
	/*
	 * Variable to hold previous spinner selected index value
	 */
	private int previousSelection = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_option_main_activity);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.payment_options));
 
		textEmail = (EditText) findViewById(R.id.editttex_payment_email);
		updatePb = (ProgressBar) findViewById(R.id.progressBar_updatepayment);
		spinnerMethod = (Spinner) findViewById(R.id.spinner_payment_method);
		spinnerLimit = (Spinner) findViewById(R.id.spinner_payment_limit);
		
		paypal = getResources().getString(R.string.paypal);
		moneybookers = getResources().getString(R.string.moneybookers);
		payoneer = getResources().getString(R.string.payoneer);
		check = getResources().getString(R.string.check);
		updatePb.setVisibility(View.GONE);

		payMethods = new String[] {paypal, moneybookers, payoneer};
 
		Intent intent = getIntent();
		
		//parse the intent from previous activity
		if (intent != null) {
			paymentMethod = getPaymentMethodCode(intent.getStringExtra("paymethod")) ; 
			paymentLimit = intent.getStringExtra("paylimit");
			// Defaults to index 0 when the extra is absent.
			paymentLimitPosition = intent.getIntExtra("paylimitposition",0);
			paymentEmail = intent.getStringExtra("payemail");
			username= intent.getStringExtra("user");
 
			textEmail.setText(paymentEmail);
		}
		Log.i("loaduserDeatail payment option", "kora payment method: " + paymentMethod);
		
		//setup on item selected listener for spinner
		spinnerMethod.setOnItemSelectedListener(spinnerMethodListener);
		// methodShowToggle sets previousSelection to the position it selects, so when the method
		// listener reports that initial selection it does not reset paymentLimitPosition, and the
		// limit index from the intent survives.
		spinnerLimit.setOnItemSelectedListener(spinnerLimitListener);

		// Cheque is no longer offered in the spinner, so the user is told and the code is switched
		// to PAYPAL before the spinners are filled, giving them a valid PayPal selection.
		if(paymentMethod == CHEQUE){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentOptionActivity.this);
			// set title
			alertDialogBuilder.setTitle(getResources().getString(R.string.cheque_payment_removal));
			// set dialog message
			alertDialogBuilder
			.setMessage(getResources().getString(R.string.payment_via_cheque_is_no_longer_supported_please_choose_another_payment_method))
			.setCancelable(false)
			.setNegativeButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.cancel();
				}
			});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();
			paymentMethod = PAYPAL;
		}
		
		//set up adapter for the spinner
		paymethodAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, payMethods);
		paymethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Adapter order is 0 PayPal, 1 Moneybookers, 2 Payoneer, and the method listener and
		// methodShowToggle rely on the same positions.
		spinnerMethod.setAdapter(paymethodAdapter);
		
		//setting the limit spinner value and adapter according to the payment method
		limitShowToggle(paymentMethod);
				
		//setting the paymethod spinner value according to the payment method
		methodShowToggle(paymentMethod);
	}

	
	/**
	 * Matches case-insensitively and accepts aliases, so "Cheque" or "CHECK" both give CHEQUE. Any
	 * unrecognised name falls back to PAYPAL. The argument must not be null, because
	 * equalsIgnoreCase is called on it.
	 */
	private int getPaymentMethodCode(String method) {
		int methodCode = PAYPAL;
		if (method.equalsIgnoreCase("paypal"))
			methodCode = PAYPAL;
		else if (method.equalsIgnoreCase("mbooker") || method.equalsIgnoreCase("moneybooker"))
			methodCode = MBOOKER;
		else if (method.equalsIgnoreCase("check") || method.equalsIgnoreCase("cheque"))
			methodCode = CHEQUE;
		else if (method.equalsIgnoreCase("payoneer"))
			methodCode = PAYONEER;
		return methodCode;
	}
	
	/**
	 * Reverse mapping that always produces the canonical names "mbooker" and "cheque". It returns
	 * null for an unknown code, which updateUserEarning uses to skip sending.
	 */
	private String getPaymentMethodToString(int methodCode) {
		String methodString = null;
		switch (methodCode) {
		case PAYPAL: methodString = "paypal"; break;
		case MBOOKER: methodString = "mbooker"; break;
		case CHEQUE: methodString = "cheque"; break;
		case PAYONEER: methodString = "payoneer"; break;
		}
		return methodString;
	}
 
	/**
	 * commit writes synchronously on the calling thread, and its success result is not checked.
	 */
	public void savePreferencesForKey(String key, String value) {
		SharedPreferences prefs=getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
		
	//listener for selection change in spinner for payment method options
	private AdapterView.OnItemSelectedListener spinnerMethodListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Positions map back to codes in adapter order. Any other position leaves
			// paymentMethod unchanged.
			switch (position) {
			case 0: paymentMethod = PAYPAL; break;
			case 1: paymentMethod = MBOOKER; break;
			case 2: paymentMethod = PAYONEER; break;
			default: break;
			}
			//reset the paymentLimitindex to 0 if another method is selected
			if(previousSelection != position)
				paymentLimitPosition = 0;
			// Only a real change of method resets the limit index. An index carried over would
			// name a different amount, because the lists differ: index 1 is "USD $100" for PayPal
			// but "USD $200" for Moneybookers.
			previousSelection = position;
			limitShowToggle(paymentMethod);
		}	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
		
	//listener for selection change in spinner for payment limit options
    private AdapterView.OnItemSelectedListener spinnerLimitListener = new AdapterView.OnItemSelectedListener() {
		private String tempStr;
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
 			// Example: picking position 2 in the PayPal list gives "USD $200", and dropping its
 			// first five characters leaves paymentLimit as "200".
 			paymentLimitPosition = position;
 			tempStr = (String)parent.getItemAtPosition(position);
 			// strip the "USD $" prefix
 			paymentLimit = tempStr.substring(5);
 			Log.d("des", "substring : " + paymentLimit);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    };
    
    
    /****Toggle selection of method spinner */
    public void methodShowToggle(int method){
    	// Updates previousSelection alongside the spinner so that the listener's next report is
    	// not seen as a change of method. Codes without a spinner entry select position 0.
    	switch (method) {
		case PAYPAL:
			spinnerMethod.setSelection(0);
			previousSelection = 0;
			break;
		case MBOOKER:
			spinnerMethod.setSelection(1);
			previousSelection = 1;
			break;			
		case PAYONEER:
			spinnerMethod.setSelection(2);
			previousSelection = 2;
			break;
		default: spinnerMethod.setSelection(0);		
			previousSelection = 0;
		}
    }
    
    /**
     * Builds a new list on every call. PayPal and Payoneer get six amounts starting at 50,
     * Moneybookers gets five starting at 100, and any other code gets an empty list. The stored
     * paymentLimitPosition is then applied to the new list as it stands.
     */
    public void limitShowToggle(int method){
    	payLimits = new ArrayList<String>();
    	switch (method) {
		case PAYPAL :
		case PAYONEER :
			payLimits.add("USD $50");
			payLimits.add("USD $100");
	    	payLimits.add("USD $200");
	    	payLimits.add("USD $300");
	    	payLimits.add("USD $400");
	    	payLimits.add("USD $500");	
			break;

		case MBOOKER :		
			payLimits.add("USD $100");
	    	payLimits.add("USD $200");
	    	payLimits.add("USD $300");
	    	payLimits.add("USD $400");
	    	payLimits.add("USD $500");			
			break;
			
		default: break;
		}
  	
	   	paylimitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, payLimits);
		paylimitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLimit.setAdapter(paylimitAdapter);
		spinnerLimit.setSelection(paymentLimitPosition);
    
		Log.d("des", "paymentLimit: " + paymentLimit);
		Log.d("des", "index: " + paymentLimitPosition);
		
    }
			
	/**
	 * Shows the progress bar, cancels any earlier request through the client, sets the client
	 * timeout, and starts the request with the current field values. The result is not handled
	 * here; it arrives through the two broadcast receivers, which hide the progress bar again.
	 */
	private void updateUserEarning() {
		updatePb.setVisibility(View.VISIBLE);
		mApp = (RFApplication)getApplication();		
		mApp.getService().getClient().cancel(getApplication(), true, mUpdatePaymentRequest);
		mApp.getService().getClient().setTimeout(30000);
		// Init request
		String method = getPaymentMethodToString(paymentMethod);
		if (method != null)
			mUpdatePaymentRequest = mApp.getService().updateEarning(username, method, paymentEmail, paymentLimit);
	}
	
	/**
	 * Copies the typed email into paymentEmail as a side effect. It passes only when the email
	 * matches the platform's address pattern, a limit has been selected and a method code is set.
	 */
	private boolean inputCheck(){
		paymentEmail = textEmail.getText().toString();
		if(Patterns.EMAIL_ADDRESS.matcher(paymentEmail).matches() && (paymentLimit.length()>0 ) && (paymentMethod !=0))
		{	
			return true;
		}else 
			return false;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_payment_option, menu);
		return true;
	}
		
	/****	Call when menu item (action bar) is selected	**/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// If any of the three checks fails, the same dialog asking for a valid email is shown.
		case R.id.menu_option_next:
			//input check
			if(inputCheck()){
				//send the updated payment details
				updateUserEarning();
			}else{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentOptionActivity.this);
				// set dialog message
				alertDialogBuilder
				.setMessage(getResources().getString(R.string.please_enter_a_valid_email_address))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.okay),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						// if this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
			}

		};
		return super.onOptionsItemSelected(item);
	}
	
	
	/****	Receive intents with the update payment result	****/
	private BroadcastReceiver mUpdatePaymentCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Settings are written to preferences only after the success broadcast. The values
			// used are those in the fields at that moment, and the position is stored as a string.
			updatePb.setVisibility(View.INVISIBLE);
			// Save value
			savePreferencesForKey("kPaymentMethod", getPaymentMethodToString(paymentMethod));
			savePreferencesForKey("kPaymentLimit", paymentLimit);
			savePreferencesForKey("kPaymentLimitPosition", Integer.toString(paymentLimitPosition));
			savePreferencesForKey("kPaymentEmail", paymentEmail);
			
			//display dialog box
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentOptionActivity.this);
			// set title
			alertDialogBuilder.setTitle(getResources().getString(R.string.payment_update));
			// set dialog message
			alertDialogBuilder
			.setMessage(getResources().getString(R.string.payment_details_updated))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.okay),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// close the dialog box and go back to the settings
					dialog.cancel();
					// With CLEAR_TOP, if a SettingActivity is already in the task, the activities
					// above it, including this one, are closed and it returns to the top with the
					// user extra.
					Intent settingAct = new Intent(getApplication(),SettingActivity.class);
					settingAct.putExtra("user", username);
					settingAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
					startActivity(settingAct);
				}
			});
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			// show it
			alertDialog.show();		
	
			
		}
	};
	
	/**
	 * On failure nothing is saved and the fields keep their values, so the user can press Next
	 * again to retry.
	 */
	private BroadcastReceiver mUpdatePaymentFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePb.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplication(), getResources().getString(R.string.update_failed), Toast.LENGTH_SHORT).show();		
		}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Receivers are attached only while the activity is resumed. A result broadcast sent while
		// it is paused is not delivered to it.
		bm = LocalBroadcastManager.getInstance(getApplication());		
		//listen for update payment results
		bm.registerReceiver(mUpdatePaymentCompleted, new IntentFilter("UpdatePaymentCompleted"));
		bm.registerReceiver(mUpdatePaymentFailed, new IntentFilter("UpdatePaymentFailed"));
	}
 
	@Override
	public void onPause() {
		super.onPause();
		bm.unregisterReceiver(mUpdatePaymentCompleted);
		bm.unregisterReceiver(mUpdatePaymentFailed);
	}
 
	@Override
	public void onStop() {
		super.onStop();
		bm.unregisterReceiver(mUpdatePaymentCompleted);
		bm.unregisterReceiver(mUpdatePaymentFailed);
	}


}
