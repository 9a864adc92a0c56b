/*
 * Displays one walkthrough page from a layout resource id and sizes the page's topLayout to full
 * width and half the screen height. newInstance sets the id, onSaveInstanceState saves it and
 * onCreate reads it back. So a fragment that the system recreates without going through
 * newInstance still inflates the same page.
 */
package com.rf.otg.signin;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rf.otg.R;

public class WalkThroughFragment extends Fragment 
{
    private static final String KEY_CONTENT = "WalkThroughFragment:Content";

    private int mContent;
    RelativeLayout topLayout;

    public static WalkThroughFragment newInstance(int contentLayoutID) 
    {
    	WalkThroughFragment fragment = new WalkThroughFragment();
        fragment.mContent = contentLayoutID;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        ActionBar actionB = getActivity().getActionBar();
        // This runs each time a page fragment is created, so the host activity's action bar stays
        // hidden while paging.
        actionB.hide();

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) 
        {
            mContent = savedInstanceState.getInt(KEY_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(mContent, container, false);
        
		// The inflated layout must contain a RelativeLayout with id topLayout; its height comes
		// from getDesiredHeight.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getDesiredHeight());
		topLayout = (RelativeLayout) view.findViewById(R.id.topLayout);
		topLayout.setGravity(Gravity.CENTER);
        topLayout.setLayoutParams(rlp);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CONTENT, mContent);
    }

	// Half of the screen height
	private int getDesiredHeight()
	{
	  DisplayMetrics displaymetrics = new DisplayMetrics();
	  getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	  // Integer division: a 1920 px tall display gives 960, and a 1281 px display gives 640.
	  int height = displaymetrics.heightPixels / 2;
	  return height;
	}
}
