/*
 * Shows a web page in an embedded WebView, taking the page's title and URL from the launching
 * Intent's "title" and "url" extras. onCreate reads those extras, sets the action bar close icon,
 * then builds and loads the WebView. The refresh menu item rebuilds the WebView the same way. A
 * WebViewClient hands followed links to an external ACTION_VIEW activity and shows a progress
 * spinner on the refresh item while a page loads. The isLoadingFinish and isRedirect flags, shared
 * by the client callbacks, decide when that spinner is removed.
 */
package com.rf.otg.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rf.otg.R;

public class WebViewActivity extends Activity {

	private Menu optionsMenu;
	private String actBar_title, urlToLoad;
	private Boolean isRedirect,isLoadingFinish;
	
	/* WebView */
	private WebView _previewWeb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		assignTitleAndURL();
		init_UI();
		init_previewWeb();
		
		// These set the idle, no-redirect starting state that the client callbacks read.
		isLoadingFinish = true;
		isRedirect = false;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_webview, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_refresh:
			init_previewWeb();
			return true;
		// Any other item, including the home close icon enabled in init_UI, closes the activity.
		default:
			onBackPressed();
			return super.onOptionsItemSelected(item);
		}
	}

	// Get the title and URL passed in the calling activity
	private void assignTitleAndURL() {
		Intent intent = getIntent();
		actBar_title = intent.getStringExtra("title");
		urlToLoad = intent.getStringExtra("url");

		setTitle(actBar_title);
	}

	// Init UI
	private void init_UI() {
		// Actionbar left icon with image
		Drawable getLeftIconActionBarImage = getResources().getDrawable(
				R.drawable.ic_close);
		getActionBar().setIcon(getLeftIconActionBarImage);
		getActionBar().setHomeButtonEnabled(true);
	}
	
	/**
	 * Refresh also calls this, so each call clears the cache, history and view, installs a new
	 * client and reloads urlToLoad.
	 */
	private void init_previewWeb() {
		_previewWeb = (WebView) findViewById(R.id.wvPreview);
		_previewWeb.clearCache(true);
		_previewWeb.clearHistory();
		_previewWeb.clearView();
		
		// Open followed links in an external activity
		_previewWeb.setWebViewClient(new WebViewClient() {
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url){
				// A link that arrives while a load is still unfinished is marked as a redirect, so
				// the next onPageFinished is not treated as the last one.
				if (!isLoadingFinish) {
		            isRedirect = true;
		        }
		        isLoadingFinish = false;
		        Uri uri = Uri.parse(url);
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        try {
		        	startActivity(intent);
		        } catch (ActivityNotFoundException e) {
		        	// No installed app handles the link's scheme; the tap then opens nothing.
		        }
		        // Returning true stops the WebView from loading the link itself, so the current
		        // page stays shown.
		        return true; 
		    }
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		    	setRefreshActionButtonState(true);
		    	isLoadingFinish = false;
		    }
			@Override
			public void onPageFinished(WebView view, String url) {
		    	super.onPageFinished(view, url);
		    	// Normal case: onPageStarted clears isLoadingFinish, then this sets it and hides
		    	// the spinner. When a redirect was flagged, this only resets isRedirect, and the
		    	// spinner stays until a later finish.
		    	if(!isRedirect){
		            isLoadingFinish = true;
		        }
		    	if(isLoadingFinish && !isRedirect){
		    		//HIDE Loading Image
		            setRefreshActionButtonState(false);
		        }else{
		            isRedirect = false;
		        }
		    }
		});
		_previewWeb.getSettings().setJavaScriptEnabled(true);
		_previewWeb.getSettings().setBuiltInZoomControls(true);
		_previewWeb.getSettings().setLoadWithOverviewMode(true);
		_previewWeb.getSettings().setUseWideViewPort(true);
		_previewWeb.loadUrl(urlToLoad);
	}
	
	public void setRefreshActionButtonState(boolean refreshing) {
	    // optionsMenu is null until onCreateOptionsMenu runs, so page callbacks that fire before
	    // then leave the menu untouched.
	    if (optionsMenu != null) {
	        final MenuItem refreshItem = optionsMenu.findItem(R.id.action_refresh);
	        if (refreshItem != null) {
	            if (refreshing) {
	                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	            } else {
	                refreshItem.setActionView(null);
	            }
	        }
	    }
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }
	
	@Override
    public void onBackPressed() {
        // Closes the activity directly instead of calling super.onBackPressed().
        finish();
        Log.e("webviewactivity", "finish here");
    }

}
