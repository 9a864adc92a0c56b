/*
 * Turns a Location into a short "locality, country" label off the main thread and announces it
 * through a local broadcast. The background task first asks the platform Geocoder. When that
 * yields nothing, it calls getFromLocation, which queries Google's geocoding web service and
 * parses the JSON reply. onPostExecute hands the result to onFinished, which sends COMPLETED with
 * the text, or FAILED when it is null. Listeners must register for those actions with the
 * LocalBroadcastManager of the same context.
 */
package com.rf.otg.image.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressFromLocationHandler{

	public static final String COMPLETED = "GetAddressFromLocationCompleted";
	public static final String FAILED = "GetAddressFromLocationFailed";
	private Context mContext;
	private LocalBroadcastManager bm;
	
	/**
	 * The task is created with the handler, and an AsyncTask can be executed only once. Each
	 * handler instance therefore serves a single getAddress call; a second call throws
	 * IllegalStateException.
	 */
	private AsyncTask<Location, Void, String> getAddressFromLocationAsync = new AsyncTask<Location, Void, String>(){

		@Override
		protected String doInBackground(Location... params) {
			String stateCountry = null;
			Location loc = params[0];
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			List<Address> addresses = null;
			Address add = null;
			try {
				// Asks for at most one address. An IOException here, such as no network or no
				// geocoding backend, leaves the result null, so the web service is tried.
				addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if(addresses != null && !addresses.isEmpty()){
					add = addresses.get(0);
					// Prefers "locality, country" and falls back to whichever single part is
					// present. With neither, the web service below is asked.
					if(add.getLocality() != null && add.getCountryName() != null){
						stateCountry = String.format("%s, %s", add.getLocality().toString(), add.getCountryName().toString());
					} else {
						if(add.getLocality() != null){
							stateCountry = add.getLocality().toString();
						} else {
							stateCountry = add.getCountryName();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The web call also runs here on the background thread, because it blocks on the
			// network.
			if(stateCountry == null){
				stateCountry = getFromLocation(loc.getLatitude(), loc.getLongitude());
			}
			return stateCountry;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so the broadcast is sent from there.
			onFinished(result);
		}
	};
	
	public GetAddressFromLocationHandler(Context ctx){
		mContext = ctx;
		bm = LocalBroadcastManager.getInstance(mContext);
	}
	
	public void getAddress(Location _loc){
		getAddressFromLocationAsync.execute(_loc);
	}

	public void onFinished(String loc) {
		Intent intent = null;
		if(loc != null){
			intent = new Intent(COMPLETED);
			// Receivers read the label from the "kResult" extra; a FAILED intent carries no extra.
			intent.putExtra("kResult", loc);
		} else {
			intent = new Intent(FAILED);
		}
		bm.sendBroadcast(intent);
	}

	/**
	 * Synchronous: it blocks until the whole response is read, so it must be called off the main
	 * thread. It returns null on any network or parsing failure and on any status other than OK.
	 */
	public String getFromLocation(double lat, double lng){
		// Locale.ENGLISH keeps a dot as the decimal separator on every device, so 1.5 becomes
		// "1.500000". The language parameter takes the default locale's language code.
		String address = String.format(Locale.ENGLISH,"http://maps.googleapis.com/maps/api/geocode/json?latlng=%1$f,%2$f&sensor=true&language="+Locale.getDefault().getLanguage(), lat, lng);
		Log.d("Debug", "Get= "+address);
		HttpGet httpGet = new HttpGet(address);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();

		String stateCountry = null;
		try {

			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			while ((b = stream.read()) != -1) {
				stringBuilder.append((char) b);
			}

			JSONObject jsonObject = new JSONObject();
			jsonObject = new JSONObject(stringBuilder.toString());

			ArrayList<Object> arrPositions_special = new ArrayList<Object>();

			if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {

				JSONArray results = jsonObject.getJSONArray("results");
				if (results.length() > 0) {
					JSONObject result = results.getJSONObject(0);
					JSONArray addComp = result.getJSONArray("address_components");
					
					String locality = "";
					String country = "";
					// Only the first entry in each component's types array is compared, and a
					// later matching component overwrites an earlier one.
					for (int i = 0; i < addComp.length(); i++) {
						JSONObject addCompResult = addComp.getJSONObject(i);
						if (addCompResult.getJSONArray("types").get(0).toString().equalsIgnoreCase("locality")) {
							locality = addCompResult.getString("long_name");
						}
						if (addCompResult.getJSONArray("types").get(0).toString().equalsIgnoreCase("country")) {
							country = addCompResult.getString("long_name");
						}
					}
					// Same preference as the Geocoder branch, except that with neither part found
					// the result is an empty string rather than null, so onFinished still reports
					// COMPLETED.
					if((!locality.isEmpty())&&(!country.isEmpty())){
						stateCountry = String.format("%s, %s", locality, country);
					} else {
						if(!locality.isEmpty()){
							stateCountry = locality;
						} else {
							stateCountry = country;
						}
					}
				}
			}

		} catch (ClientProtocolException e) {
			// Failures are logged and the method returns null, which ends as a FAILED broadcast.
			Log.e(GetAddressFromLocationHandler.class.getName(), "Error calling Google geocode webservice.", e);
		} catch (IOException e) {
			Log.e(GetAddressFromLocationHandler.class.getName(), "Error calling Google geocode webservice.", e);
		} catch (JSONException e) {
			Log.e(GetAddressFromLocationHandler.class.getName(), "Error parsing Google geocode webservice response.", e);
		}
		return stateCountry;
	}
}
