/*
 * Pins one new_icon image against the right edge of a full-width frame. A margin worked out from
 * the screen width pushes it left so it sits over one of five equal tabs. The constructor casts
 * its context to an Activity and adds the image at once. The margin step reads the display metrics
 * through that Activity.
 */
package com.rf.otg.home;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rf.otg.R;

public class NewIconLayout extends FrameLayout {

	Activity activity;
	private static final int NUM_OF_TAB = 5;
	private static final int ICON_WIDTH_PX = 55;

	public NewIconLayout(Context context) {
		super(context);
		// The context must be an Activity, or this cast throws before any view is added.
		activity = (Activity)context;
		addIconImage();
	}

	private void addIconImage() {

		int imageMarginFromRight = getImageMarginFromRight();
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT;
		params.setMargins(0, 0, imageMarginFromRight, 0);
		
		ImageView icon = new ImageView(getContext());
		icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.new_icon));
		icon.setLayoutParams(params);
		addView(icon);
	}
	
	private int getImageMarginFromRight() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Example: a screen 1080 px wide gives 216 px tabs and (216 - 55) / 2 = 80, so the margin
		// is 216 + 80 = 296 px.
		int width = displaymetrics.widthPixels;
		// Centres the icon over the second tab from the right
		int margin = (width / NUM_OF_TAB) + (((width / NUM_OF_TAB) - ICON_WIDTH_PX) / 2);
		Log.d("des", "position : " + margin);
		return margin;
	}
}
