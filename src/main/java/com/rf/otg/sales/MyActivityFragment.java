/*
 * Hosts two child pages, notification history and earnings, inside `R.id.earn_content`, switched
 * by two buttons. `onCreate` starts a profile check through `SalesHelper`; its success callback
 * records whether the user is genuine, sets `hasLoad` and redraws. `showView` builds one
 * transaction that finds existing children by tag, then adds or attaches the page for
 * `currentPage` and detaches the others. The earnings page picks between `NoIdFragment` and
 * `SalesFragment` by genuineness and waits, behind the progress bar, until the profile result has
 * arrived. `onDestroyView` detaches any child still attached.
 */
package com.rf.otg.sales;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

public class MyActivityFragment extends Fragment implements View.OnClickListener {

	/**
	 * Tags under which the child fragments are added, so `showView` can find and reattach existing
	 * instances instead of creating duplicates.
	 */
	private static final String SALES = "earning";
	private static final String HISTORY = "history";
	private static final String NOID = "noid";
	Button btn_notification, btn_earnings;
	NoIdFragment mNoIdFragment;
	SalesFragment mSalesFragment;
	NotificationFragment notificationFragment;
	RFApplication mApp;
	ProgressBar progressBar;
	FragmentTransaction ft;
	/**
	 * 1 means notifications, 2 means earnings; earnings is the page shown first.
	 */
	int currentPage = 2;
	private boolean isGenuineUser;
	private View mRoot;
	/**
	 * Stays false until `onSuccess` runs; `onFailed` never sets it, so in that case the earnings
	 * page keeps showing only the progress bar.
	 */
	boolean hasLoad;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (RFApplication) getActivity().getApplication();
		SalesHelper salesHelper = new SalesHelper(getActivity(),
				new SalesCallback() {

					@Override
					public void onSuccess(boolean isUserGenuine) {
						Log.d("onSuccess", Boolean.toString(isUserGenuine));
						isGenuineUser = isUserGenuine;
						hasLoad = true;
						// Redraws now that genuineness is known, so the earnings page can replace
						// the progress bar.
						showView();
					}

					@Override
					public void onFailed() {
						Log.d("onFailed", "is not genuine");

					}

				});
		salesHelper.loadUserProfile();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Opening this screen stores the "hasNewData" preference as the string "false".
		mApp.getService().savePreferencesForKey("hasNewData",
				Boolean.toString(false));
		getActivity().getActionBar().setTitle(getString(R.string.my_activity));
		mRoot = inflater.inflate(R.layout.myactivity_fragment, null);

		btn_notification = (Button) mRoot
				.findViewById(R.id.btn_notification);
		btn_earnings = (Button) mRoot.findViewById(R.id.btn_earnings);
		progressBar = (ProgressBar) mRoot.findViewById(R.id.progressBar2);
		btn_notification.setOnClickListener(this);
		btn_earnings.setOnClickListener(this);
		progressBar.setVisibility(View.VISIBLE);
		
		// On first creation `currentPage` is 2 and `hasLoad` is usually still false, so this call
		// commits nothing and only the progress bar shows.
		showView();
		
		return mRoot;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_notification:
			currentPage = 1;
			showView();
			break;

		case R.id.btn_earnings:
			currentPage = 2;
			showView();
			break;
		default:
			break;
		}
	}

	private void showView() {

		try {
			final FragmentManager fm = getFragmentManager();
			if (fm != null) {
				ft = fm.beginTransaction();

				// Lookups by tag let a child that was only detached earlier be attached again,
				// keeping its state rather than adding a second copy.
				notificationFragment = (NotificationFragment) fm
						.findFragmentByTag(HISTORY);
				mNoIdFragment = (NoIdFragment) fm
						.findFragmentByTag(NOID);
				mSalesFragment = (SalesFragment) fm
						.findFragmentByTag(SALES);

				switch (currentPage) {
				case 1:
					// The notifications page does not depend on the profile check, so the progress
					// bar is hidden right away.
					progressBar.setVisibility(View.GONE);
					btn_notification.setSelected(true);
					btn_earnings.setSelected(false);
					if (notificationFragment == null) {
						notificationFragment = new NotificationFragment();
						ft.add(R.id.earn_content, notificationFragment, HISTORY);
					} else {
						ft.attach(notificationFragment);
					}
					if (mNoIdFragment != null) {
						ft.detach(mNoIdFragment);
					}
					if (mSalesFragment != null) {
						ft.detach(mSalesFragment);
					}
					ft.commit();
					break;

				case 2:
					btn_notification.setSelected(false);
					btn_earnings.setSelected(true);
					// Without a profile result no transaction is committed, so the previous page
					// stays as it is.
					if (hasLoad) {
						progressBar.setVisibility(View.GONE);
						if (!isGenuineUser) {
							if (mNoIdFragment == null) {
								mNoIdFragment = new NoIdFragment();
								ft.add(R.id.earn_content, mNoIdFragment, NOID);
							} else {
								ft.attach(mNoIdFragment);
							}

						} else {
							if (mSalesFragment == null) {
								mSalesFragment = new SalesFragment();
								// The sales fragment is only added when the container is currently
								// in the activity's view hierarchy; otherwise the field is cleared
								// so a later call tries again.
								View earnContent = getActivity().findViewById(R.id.earn_content);
								if (earnContent != null) {
									ft.add(R.id.earn_content, mSalesFragment, SALES);
								} else {
									mSalesFragment = null;
								}
							} else {
								ft.attach(mSalesFragment);
							}
						}
						// Detaching notifications here happens only once earnings content is
						// ready, so switching early leaves notifications showing.
						if (notificationFragment != null) {
							ft.detach(notificationFragment);
						}
						ft.commit();
					}
					break;
				default:
					break;
				}
			}

		} catch (IllegalArgumentException ex) {
			// Any `IllegalArgumentException` from building the transaction is printed and that
			// redraw is skipped.
			ex.printStackTrace();
		}

	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Each still-attached child is detached in its own transaction; a child already detached
		// just has its field cleared, so the next `showView` finds it by tag again.
		try {
			if (notificationFragment != null) {
				if (!notificationFragment.isDetached()) {
					getFragmentManager()
							.beginTransaction()
							.detach(notificationFragment)
							.commit();
				}
				else
				{
					notificationFragment = null;
				}
			}
			if (mNoIdFragment != null) {
				if (!mNoIdFragment.isDetached()) {
					getFragmentManager()
							.beginTransaction()
							.detach(mNoIdFragment)
							.commit();
				}else
				{
					mNoIdFragment = null;
				}
			}
			if (mSalesFragment != null) {
				if (!mSalesFragment.isDetached()) {
					getFragmentManager().beginTransaction()
							.detach(mSalesFragment).commit();
				}else
				{
					mSalesFragment = null;
				}
			}

		} catch (RuntimeException ex) {
			Log.e("No idea", ex.toString());
			ex.printStackTrace();
		}

	}

	/**
	 * Implemented inline in `onCreate`; `SalesHelper` reports either a genuineness flag or a
	 * failure with no details.
	 */
	public interface SalesCallback {

		void onSuccess(boolean isUserGenuine);

		void onFailed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A global broadcast with action "dismissIcon" is sent on every resume, not through a
		// local broadcast manager.
		Intent in = new Intent("dismissIcon");
		getActivity().sendBroadcast(in);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Logs each stop at error level; no other work is done here.
		Log.e("MyActivity", "on stopppppppppppppppppp");

	}
}
