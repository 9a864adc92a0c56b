/*
 * Edits a payment address and stores it locally once an update is reported as successful. Prior
 * values arrive as intent extras and fill the fields. Each text field is capitalised by Helper
 * when it loses focus. The country comes from CountryActivity through a "selectedCountry" local
 * broadcast. Saving first requires a non-empty country; otherwise it shows a dialog. The save path
 * shows progress, cancels the previous request and sets the client timeout. When
 * "UpdatePaymentCompleted" arrives, all values go to the "123RF" SharedPreferences and a dialog
 * sends the user back to SettingActivity. "UpdatePaymentFailed" only shows a toast. The update
 * receivers are registered in onResume and removed in onStop.
 */
package com.rf.otg.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.otg.R;
import com.rf.otg.country.CountryActivity;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;

import java.util.concurrent.Future;

@Deprecated
public class PaymentAddressActivity extends Activity {

	/**
	 * Assigned only in UpdateUserEarning, so it is null until a save is attempted.
	 */
	private RFApplication mApp; 
	/**
	 * Passed to the client's cancel call each time a save starts.
	 */
	private Future<?> mUpdatePaymentRequest;
	
	/**
	 * The payment method, limit and email are not editable here; they pass from the extras into
	 * SharedPreferences unchanged on success.
	 */
	String payMethod = null; 
	String payLimit = null; 
	String payEmail = null;
	/**
	 * This value gates saving and is written under kPaymentCountry. It starts as the "paycountry"
	 * extra, and after a pick it holds the kCountryCode value while the view shows the name.
	 */
	String country = null;
	String countrycode = null;

	String street1 = null; 
	String street2 = null;
	String city = null;
	String state = null;
	String poscode = null; 
	
	String user = null; 
	
	ProgressBar updatePb; 
	public static final String GET_COUNTRY_SUCCESS = null;
	
	private LocalBroadcastManager bm;
	
	EditText edittextStreet1, edittextStreet2, edittextCity, edittextState, edittextPoscode;
	TextView edittextCountry;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_address_activity);

		edittextStreet1 = (EditText)  findViewById(R.id.edittext_payment_street_one);
		edittextStreet2 = (EditText) findViewById(R.id.edittext_payment_street_two);
		edittextCity = (EditText) findViewById(R.id.edittext_payment_city);
		edittextState = (EditText) findViewById(R.id.edittext_payment_state);
		edittextCountry = (TextView) findViewById(R.id.edittext_payment_country);
		edittextPoscode = (EditText) findViewById(R.id.edittext_payment_poscode);
		updatePb = (ProgressBar) findViewById(R.id.progressBar_pay_address);
		// INVISIBLE rather than GONE, so the bar keeps its layout space and the form does not
		// shift when it appears.
		updatePb.setVisibility(View.INVISIBLE);
		
		edittextStreet1.setOnFocusChangeListener(edittextHandler);
		edittextStreet2.setOnFocusChangeListener(edittextHandler);
		edittextCity.setOnFocusChangeListener(edittextHandler);
		edittextState.setOnFocusChangeListener(edittextHandler);
		edittextPoscode.setOnFocusChangeListener(edittextHandler);
		

		// Extras are optional. Without them every field stays empty and country stays null, so
		// saving needs a country pick first.
		Bundle bundle = getIntent().getExtras();
		
		if (bundle != null) {
			
			payMethod = bundle.getString("payMethod");
			payLimit = bundle.getString("payLimit");
			payEmail = bundle.getString("payEmail");
			
			street1 = bundle.getString("payadd1"); 
			street2 = bundle.getString("payadd2"); 
			state = bundle.getString("paystate"); 
			city = bundle.getString("paycity");
			country = bundle.getString("paycountry");
			poscode = bundle.getString("payposcode"); 
			
			user = bundle.getString("user"); 
		
			edittextStreet1.setText(street1); 
			edittextStreet2.setText(street2);
			edittextCity.setText(city);
			edittextState.setText(state);
			edittextCountry.setText(country);
			edittextPoscode.setText(poscode); 
			
		}

		// This is the library's way to receive a message from the mApp
		bm = LocalBroadcastManager.getInstance(getApplication());
		
		// This is the library's way to receive a message from the country
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGetCountryCompleted,
				new IntentFilter("selectedCountry"));

		edittextCountry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptSelectACountry();
			}
		});

	}
	
	/**
	 * Each call opens the "123RF" preferences and commits synchronously, so the success path makes
	 * nine separate disk commits; commit's boolean result is ignored.
	 */
	public void savePreferencesForKey(String key, String value)
	{
		SharedPreferences preferences;
		String PREF_NAME = "123RF"; 
		SharedPreferences.Editor editor;
		
		preferences = getApplication().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = preferences.edit();

		//saving value to SharedPreferences
		editor.putString(key, value);
		editor.commit();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_payment_address, menu);
		ActionBar actionbar = getActionBar();
		actionbar.setTitle(getResources().getString(R.string.payment_address));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_option_save:

			// Clearing focus fires edittextHandler on the focused field, so the capitalised text
			// is what the lines below read.
			edittextStreet1.clearFocus();
			edittextStreet2.clearFocus();
			edittextCity.clearFocus();
			edittextState.clearFocus();
			edittextPoscode.clearFocus();
			
			street1 = edittextStreet1.getText().toString();
			street2 = edittextStreet2.getText().toString();
			city = edittextCity.getText().toString();
			state = edittextState.getText().toString();
			poscode = edittextPoscode.getText().toString();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(edittextStreet1.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(edittextStreet2.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(edittextCity.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(edittextState.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(edittextPoscode.getWindowToken(), 0);
			
			// A null or empty country blocks the save and shows a non-cancelable dialog instead.
			if (country != null && country.length() != 0) 
			{
				UpdateUserEarning();
			}
			else 
			{

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	 
					// set title
				alertDialogBuilder.setTitle(getResources().getString(R.string.payment_update));			
				 
					// set dialog message
				alertDialogBuilder
					.setMessage(getResources().getString(R.string.please_fill_in_your_country))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.okay),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					  });

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
	 
					// show it
					alertDialog.show();
			
			}
			
			break;
		}
		// The save branch falls through to the superclass result, as other items do.
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Shows the progress bar until one of the update receivers hides it, then cancels the previous
	 * request and sets a 30000 timeout on the shared client.
	 */
	private void UpdateUserEarning(){
		
		updatePb.setVisibility(View.VISIBLE);

		mApp = (RFApplication) getApplication();
		// Cancel the previous request
		mApp.getService().getClient()
				.cancel(getApplication(), true, mUpdatePaymentRequest);
		mApp.getService().getClient().setTimeout(30000);
		
	}
	
	View.OnFocusChangeListener edittextHandler = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// Runs only when a field loses focus. Any exception is swallowed, which leaves the
			// field's text as it was.
			if (!hasFocus) {
				try {
					EditText et = (EditText) v;
					String text = et.getText().toString();

					text = Helper.capWordFirstCharacter(text);

					et.setText(text);
				} catch (Exception e) {
				}
			}
		}
	};

	/**
	 * Starts the country picker with an "activityName" extra naming this activity; the choice
	 * comes back as a broadcast, not as an activity result.
	 */
	private void promptSelectACountry() {
		
		Intent i = new Intent(this, CountryActivity.class);
		i.putExtra("activityName", "PaymentAddressActivity");
		startActivity(i);
		
	}
	
	/**
	 * Keeps the name for display and the code for saving. The receiver unregisters itself after
	 * one pick, and onResume registers it again when the picker closes and this activity resumes.
	 */
	private BroadcastReceiver mGetCountryCompleted = new BroadcastReceiver() {

		@Override
		
		public void onReceive(Context context, Intent intent) {

			// Calling toString on get throws if either key is missing from the extras.
			String countryName = intent.getExtras().get("kCountry").toString();
			country = intent.getExtras().get("kCountryCode").toString();
			
			// bm and the manager used at registration are the same instance, because getInstance
			// resolves every context to the application context.
			bm.unregisterReceiver(mGetCountryCompleted);

			edittextCountry.setText(countryName);
			
		}
	};
	
	/**
	 * Saves the fields as read at the last save tap, plus the carried payment values, before
	 * showing the success dialog.
	 */
	private BroadcastReceiver mUpdatePaymentCompleted = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updatePb.setVisibility(View.INVISIBLE);
			
			savePreferencesForKey("kPaymentMethod", payMethod); 
			savePreferencesForKey("kPaymentLimit", payLimit); 
			savePreferencesForKey("kPaymentEmail", payEmail); 
			savePreferencesForKey("kPaymentAdd1", street1);
			savePreferencesForKey("kPaymentAdd2", street2); 
			savePreferencesForKey("kPaymentState", state); 
			savePreferencesForKey("kPaymentCity", city);
			savePreferencesForKey("kPaymentCountry", country); 
			savePreferencesForKey("kPaymentPoscode", poscode); 
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PaymentAddressActivity.this);
 
		
				// set title
			alertDialogBuilder.setTitle(getResources().getString(R.string.payment_update));				 
			
				// set dialog message
			alertDialogBuilder
				.setMessage(getResources().getString(R.string.payment_details_updated))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.okay),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// close the dialog and go back to the settings screen
						dialog.cancel();
						// CLEAR_TOP finishes the activities above an existing SettingActivity,
						// this one included, and passes the user extra back to it.
						Intent settingAct = new Intent(getApplication(), SettingActivity.class);
						settingAct.putExtra("user", user);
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

	private BroadcastReceiver mUpdatePaymentFailed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only hides progress and shows a toast; nothing is written to preferences, so the
			// user can tap save again.
			updatePb.setVisibility(View.INVISIBLE);
			Toast.makeText(getApplication(),
					getResources().getString(R.string.update_failed),
					Toast.LENGTH_SHORT).show();
		}
	};

	
	@Override
	public void onResume() {
		super.onResume();
		// Registering here and unregistering in onStop keeps the update receivers active only
		// while the activity is visible. A reply that arrives while it is stopped is missed.
		bm = LocalBroadcastManager.getInstance(getApplication());
		bm.registerReceiver(mUpdatePaymentCompleted, new IntentFilter(
				"UpdatePaymentCompleted"));
		bm.registerReceiver(mUpdatePaymentFailed, new IntentFilter(
				"UpdatePaymentFailed"));
		
		// Re-arms the country receiver after each return from the picker, since that receiver
		// unregisters itself once it fires.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mGetCountryCompleted,
				new IntentFilter("selectedCountry"));
	
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		bm.unregisterReceiver(mUpdatePaymentCompleted);
		bm.unregisterReceiver(mUpdatePaymentFailed);
	}
	

}
