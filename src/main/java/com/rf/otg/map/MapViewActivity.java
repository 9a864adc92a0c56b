/*
 * Shows one location on a Google map. onCreate loads the layout, takes the map from the fragment
 * with id map and sets the action bar icon and home button. Each onResume checks Google Play
 * services. If they are available, drawMap reads an address, latitude and longitude from the
 * launching intent and puts a marker and the camera there; if not, the services error dialog is
 * shown. Any options item, home included, leads to back navigation.
 */
package com.rf.otg.map;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rf.otg.R;

public class MapViewActivity extends FragmentActivity {
    private GoogleMap googleMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapview);
		
		// drawMap skips all drawing while this field is null.
		googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		
		Drawable getLeftIconActionBarImage = getResources().getDrawable(R.drawable.ic_leftarrow);
		 getActionBar().setIcon(getLeftIconActionBarImage);
		 getActionBar().setHomeButtonEnabled(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item (including home) goes back
        item.getItemId();
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }
    
    private void drawMap(){
    	Intent intent = getIntent();
    	// The launching intent must carry extras, or getExtras returns null here; a missing
    	// latitude or longitude reads as 0.0.
    	String address = intent.getExtras().getString("kAddress");
    	Double locLat = intent.getExtras().getDouble("kLat");
    	Double locLong = intent.getExtras().getDouble("kLong");
    	
    	LatLng loc = new LatLng(locLat, locLong);
    	
        if (googleMap != null) {
            // drawMap runs on every onResume, so each return to this screen adds another marker at
            // the same spot.
            googleMap.addMarker(new MarkerOptions().position(loc).title(address));
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setMyLocationEnabled(true);
            // The camera jumps without animation to the marker at zoom level 15.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15));
        }
    }	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		
        if (status == ConnectionResult.SUCCESS) {
	        drawMap();
        }
        else{
        	// The dialog is built and shown again on every resume while services stay unavailable.
        	int requestCode = 10;
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
            dialog.show();
        }
	}
}
