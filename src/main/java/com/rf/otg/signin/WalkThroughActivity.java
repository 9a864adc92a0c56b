/*
 * Shows the first screen of the sign-in flow: a swipeable pager of six static walkthrough pages
 * with a dot indicator, plus sign-up and login buttons. onCreate wires both buttons to one shared
 * click listener that starts the matching activity. It then fills the pager from the inner
 * adapter, which builds a WalkThroughFragment for each page index from a layout id, and finally
 * binds the indicator to the pager.
 */
package com.rf.otg.signin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.signup.Signup1_Activity;

public class WalkThroughActivity extends FragmentActivity 
{
	/**
	 * One listener serves both buttons and dispatches on view id. This activity stays on the back
	 * stack, while CLEAR_TOP removes any activities sitting above an existing instance of the
	 * target.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.btnSignUp:
				Intent signUpAct = new Intent(WalkThroughActivity.this, Signup1_Activity.class);
				signUpAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(signUpAct);
				break;
			case R.id.btnLogin:
				Intent loginAct = new Intent(WalkThroughActivity.this, SignInActivity.class);
				loginAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginAct);
				break;
			}
		}
	};
		
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walkthrough_fragment);

        Button btn_Signup =  (Button) findViewById(R.id.btnSignUp);
        Button btn_Login =  (Button) findViewById(R.id.btnLogin);

        btn_Signup.setOnClickListener(mOnClickListener);
        btn_Login.setOnClickListener(mOnClickListener);
        MainActivity.checkRegisterIdInGCM(getApplicationContext());

        WalkThroughFragmentAdapter mAdapter = new WalkThroughFragmentAdapter(getSupportFragmentManager());
        ViewPager mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        CirclePageIndicator mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
    }
    
    private class WalkThroughFragmentAdapter extends FragmentPagerAdapter 
    {
    	protected final int[] CONTENT_LAYOUT = new int[] {
    			R.layout.walkthrough_01, R.layout.walkthrough_02,
    			R.layout.walkthrough_03, R.layout.walkthrough_04,
    			R.layout.walkthrough_05, R.layout.walkthrough_06
    	};
    	
        private int mCount = CONTENT_LAYOUT.length;

        public WalkThroughFragmentAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) 
        {
            // The modulo keeps the index inside the array. Since getCount returns the array
            // length, positions 0 to 5 map straight to walkthrough_01 to walkthrough_06.
            return WalkThroughFragment.newInstance(CONTENT_LAYOUT[position % mCount]);
        }

        @Override
        public int getCount() 
        {
            return mCount;
        }
    }
}
