/*
 * Shows a sales screen: the seller's total earnings for a chosen month and their latest downloads
 * in an expandable list. Each request goes through the application's service, and its result comes
 * back as a local broadcast. The fragment registers a success and a failure receiver just before
 * each request; whichever one fires hides the progress bar, fills the view and unregisters both.
 * Picking a month opens SelectDateFragment, which builds its dialog through customDatePicker, and
 * the chosen date comes back via mDateSetListner into populateSetDate. onCreateView must run
 * before any receiver or populateSetDate touches the view fields, since that is where they are
 * looked up.
 */
package com.rf.otg.sales;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFDownloadList;
import com.rf.api.library.v1.models.RFEarning;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

public class SalesFragment extends Fragment{

    private LocalBroadcastManager bm;
    private RFApplication mApp;
    private ProgressBar pBar,progB_Earning;
    private TextView txtSelectMonthYear,txtTotalEarning,noDownloadText;
    private Future<?> mGetTotalEarnings;
    private RelativeLayout relativeLayoutListView;
    private ExpandableListView expandableListView;
    private LatestDownloadExpandableAdapter latestDownloadExpandableAdapter;
    private RFDownloadList photoList;
    private List<RFPhoto> photoListItem ;
    private Button btnSelMonthYear;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.btnSelectMonthYear:
                    DialogFragment newFragment = new SelectDateFragment();
                    // The target must be set before show, because SelectDateFragment reads it in
                    // onCreateDialog and casts it to SalesFragment.
                    newFragment.setTargetFragment(SalesFragment.this, 0);
                    newFragment.show(getActivity().getSupportFragmentManager(), "DatePicker");
                    break;
            }
        }
    };

    /**
     * Receives the picked date. The day is passed along, but populateSetDate uses only the year
     * and month, so any day of a month fetches the same total.
     */
    DatePickerDialog.OnDateSetListener mDateSetListner = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            populateSetDate(year,monthOfYear,dayOfMonth);
        }
    };

    /**
     * Static, as the fragment manager requires; it reaches the sales fragment's customDatePicker
     * through its target fragment.
     */
    public static class SelectDateFragment extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getTargetFragment must be a SalesFragment, as the click listener arranges; anything
            // else throws ClassCastException here.
            MyDatePickerDialog datePickerDialog = ((SalesFragment) getTargetFragment()).customDatePicker();
            return datePickerDialog;
        }
    }

    /**
     * Handles a completed earnings request: the RFEarning under "result" supplies totalSales,
     * which is shown with two decimals, so 12.5 becomes "$ 12.50".
     */
    private BroadcastReceiver mGetEarningsSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progB_Earning.setVisibility(View.GONE);

            if (intent != null) {
                if (intent.getExtras() != null) {
                    RFEarning earning = (RFEarning) intent.getExtras().getParcelable("result");
                    String totalEarning = String.format("$ %.2f", earning.totalSales);
                    txtTotalEarning.setText(totalEarning);

                }
            }

            // Both receivers are removed whichever one fires, so only one outcome per request is
            // handled; populateSetDate registers them again for the next month.
            bm.unregisterReceiver(mGetEarningsSuccess);
            bm.unregisterReceiver(mGetEarningsFailed);
        }
    };

    /**
     * Builds the failure text as get_earning_failed plus " = " and a detail. The detail is
     * err_message if present, else err_code, else the generic error_occurred string. With no
     * extras at all, the label falls back to "$ 0.00".
     */
    private BroadcastReceiver mGetEarningsFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progB_Earning.setVisibility(View.GONE);

            if (intent != null) {
                Bundle intentExtras = intent.getExtras();
                String msg = "$ 0.00";

                if (intentExtras != null){
                    String error_code = intentExtras.getString("err_code") == null ? getResources().getString(R.string.error_occurred) : intentExtras.getString("err_code");
                    msg = intentExtras.getString("err_message") == null ? error_code : intentExtras.getString("err_message");

                    msg = getString(R.string.get_earning_failed) + " = " + msg;
                }
                else{
                    msg = "$ 0.00";
                }
                txtTotalEarning.setText(msg);
            }

            bm.unregisterReceiver(mGetEarningsSuccess);
            bm.unregisterReceiver(mGetEarningsFailed);
        }
    };

    /**
     * Fills the latest-downloads list from the RFDownloadList under "result"; an empty list shows
     * the no_downloaded_image text instead of an adapter.
     */
    private BroadcastReceiver mDownloadListCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //stop progressbar
            pBar.setVisibility(View.INVISIBLE);

            //set data to adapter
            photoList = intent.getExtras().getParcelable("result");
            photoListItem = photoList.downloads;
            if (photoListItem.size() == 0){
                noDownloadText.setVisibility(View.VISIBLE);
                noDownloadText.setText(getString(R.string.no_downloaded_image));
            }
            else{
                noDownloadText.setVisibility(View.INVISIBLE);
                // A new adapter is built for each result, with a single group titled
                // latest_30_downloads holding every photo; group 0 is expanded so the photos show
                // without a tap.
                latestDownloadExpandableAdapter = new LatestDownloadExpandableAdapter(getActivity());
                latestDownloadExpandableAdapter.addData(getString(R.string.latest_30_downloads),photoListItem);
                expandableListView.setAdapter(latestDownloadExpandableAdapter);
                if (latestDownloadExpandableAdapter.getGroupCount() > 0){
                    expandableListView.expandGroup(0);
                }

                //close broadcast
                bm.unregisterReceiver(mDownloadListCompleted);
                bm.unregisterReceiver(mDownloadListFailed);
            }
        }
    };

    /**
     * Only a toast is shown; the list keeps whatever adapter it already had, or none.
     */
    private BroadcastReceiver mDownloadListFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            //stop progressbar
            pBar.setVisibility(View.INVISIBLE);

            //notification photo failed to load
            Toast.makeText(context, R.string.failed_to_load_photo_list, Toast.LENGTH_SHORT).show();

            //close broadcast
            bm.unregisterReceiver(mDownloadListCompleted);
            bm.unregisterReceiver(mDownloadListFailed);
        }
    };

    private BroadcastReceiver mUploadCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            Toast.makeText(ctx, R.string.photo_has_been_uploaded, Toast.LENGTH_SHORT).show();
        }
    };

    private BroadcastReceiver mUploadFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            Toast.makeText(ctx, R.string.photo_upload_failed, Toast.LENGTH_SHORT).show();
            Log.d("yy", "upload failed ");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // bm and mApp come from the host activity, so the fragment must already be attached here;
        // every later method relies on both.
        bm = LocalBroadcastManager.getInstance(getActivity());
        mApp = (RFApplication) getActivity().getApplication();

        // The upload receivers stay registered for the whole fragment, from here until onDestroy,
        // unlike the per-request receivers registered elsewhere.
        bm.registerReceiver(mUploadCompleted, new IntentFilter("UploadPhotoCompleted"));
        bm.registerReceiver(mUploadFailed, new IntentFilter("UploadPhotoFailed"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sales_fragment, container, false);

        txtSelectMonthYear = (TextView) view.findViewById(R.id.txtMonthYear);
        txtTotalEarning  = (TextView) view.findViewById(R.id.tv_total_earning);
        noDownloadText = (TextView) view.findViewById(R.id.nodownloadtext);

        //progress bar
        pBar = (ProgressBar) view.findViewById(R.id.progressBar_latestdownload_list);
        // The list progress bar stays visible until one of the download-list receivers hides it.
        pBar.setVisibility(View.VISIBLE);
        noDownloadText.setVisibility(View.INVISIBLE);

        //bottom view
        relativeLayoutListView = (RelativeLayout) view.findViewById(R.id.bottomSalesView);
        expandableListView         = (ExpandableListView) view.findViewById(R.id.latest_download_expandableListView);

        progB_Earning = (ProgressBar) view.findViewById(R.id.progB_earning);

        //btnSelectMonthYear
        btnSelMonthYear    = (Button) view.findViewById(R.id.btnSelectMonthYear);
        btnSelMonthYear.setOnClickListener(mOnClickListener);

        // Both requests start as soon as the views exist: the download list for the logged-in user
        // and, through populateSetDate, the earnings of the current month.
        String currentUser = mApp.getService().userLogin.username;
        loadLatest30Download(currentUser);

        Calendar c = Calendar.getInstance(Locale.getDefault());
        int mMonth = c.get(Calendar.MONTH);
        int mYear = c.get(Calendar.YEAR);
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        populateSetDate(mYear,mMonth,mDay);


        return  view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getActionBar();
    }

    /**
     * Builds the month picker, opened at today's date and titled select_month. The day column is
     * hidden by reflection. The dialog class's own declared fields are searched for one named
     * mDatePicker, then that field's type is searched for mDayPicker or mDaySpinner, and whichever
     * exists is set to GONE. Any exception in this search is swallowed, so the dialog is still
     * returned, with the day column left visible.
     */
    private MyDatePickerDialog customDatePicker() {
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        MyDatePickerDialog dpd = new MyDatePickerDialog(getActivity(), mDateSetListner,mYear, mMonth,
                mDay);
        dpd.setPermanentTitle(getString(R.string.select_month));
        //hide the day field on the date picker dialog
        try {
            Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();
            for (Field datePickerDialogField : datePickerDialogFields) {
                if (datePickerDialogField.getName().equals("mDatePicker")) {
                    datePickerDialogField.setAccessible(true);
                    DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
                    Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
                    for (Field datePickerField : datePickerFields) {
                        if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                            datePickerField.setAccessible(true);
                            Object dayPicker = datePickerField.get(datePicker);
                            ((View) dayPicker).setVisibility(View.GONE);
                        }
                    }
                }

            }
        } catch (Exception ex) {
        }
        return dpd;
    }

    public void populateSetDate(int year, int month,int day) {
        txtSelectMonthYear.setText(getMonth(month)+" "+year);

        // The earnings receivers are registered before the request is issued, so the answer has a
        // listener; the receiver that handled the previous month removed them.
        bm.registerReceiver(mGetEarningsSuccess, new IntentFilter("GetEarningsCompleted"));
        bm.registerReceiver(mGetEarningsFailed, new IntentFilter("GetEarningsFailed"));

        // Calendar months are zero-based, so the index is shifted up by one and zero-padded after
        // the year: index 0 gives "-01" and index 11 gives "-12" in the string passed to
        // loadTotalEarnings.
        int changeMonth = (month == 13) ? 12 : month + 1; //if month == 13 change it to 12, else +1 //the month is start at 0,1,2
        String combMonthYear = String.format(Locale.US, "%s-%02d",year,changeMonth);
        loadTotalEarnings(combMonthYear);
    }

    /**
     * Looks up the full month name in the default locale; month is the zero-based Calendar index,
     * where 0 is the first month.
     */
    public String getMonth(int month) {
        return new DateFormatSymbols().getMonths()[month];
    }

    /**
     * Passes the previous earnings request to the client's cancel before starting a new one; the
     * returned Future is stored so that the next call can cancel it in turn.
     */
    private void loadTotalEarnings(String monthYear){
        progB_Earning.setVisibility(View.VISIBLE);
        String currentUser = mApp.getService().userLogin.username;
        mApp.getService().getClient().cancel(getActivity(), true, mGetTotalEarnings);
        mApp.getService().getClient().setTimeout(30000);
        mGetTotalEarnings = mApp.getService().getEarningsTotal(currentUser,monthYear);
    }

    private void loadMissionList(String user) {
        Log.d("yy", "Load total Mission");
    }

    /**
     * Registers the download-list receivers before the request is issued, so its result broadcast
     * has a listener.
     */
    private void loadLatest30Download(String user) {
        Log.d("yy", "Load 30 Download List");

        //Set up Listener (onSuccess - mDownloadListCompleted and onFailed - mDownloadListFailed)
        bm.registerReceiver(mDownloadListCompleted, new IntentFilter("GetUserDownloadListCompleted"));
        bm.registerReceiver(mDownloadListFailed, new IntentFilter("GetUserDownloadListFailed"));
        mApp.getService().getDownloadList(user);
    }

    /**
     * Removes the per-request receivers together with the view, since their handlers write into
     * views that no longer exist after this point.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //unregister broadcast listener
        bm.unregisterReceiver(mDownloadListCompleted);
        bm.unregisterReceiver(mDownloadListFailed);
        bm.unregisterReceiver(mGetEarningsSuccess);
        bm.unregisterReceiver(mGetEarningsFailed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These four removals repeat the ones in onDestroyView. The upload receivers from onCreate
        // are removed only here.
        bm.unregisterReceiver(mDownloadListCompleted);
        bm.unregisterReceiver(mDownloadListFailed);
        bm.unregisterReceiver(mGetEarningsSuccess);
        bm.unregisterReceiver(mGetEarningsFailed);
        bm.unregisterReceiver(mUploadCompleted);
        bm.unregisterReceiver(mUploadFailed);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
