/*
 * Walks a user through submitting an ID photo and shows where that submission stands. The saved
 * "kGenuine" preference decides which container is visible when the view is built. A local
 * broadcast then carries the image path, country code and names, moves the screen to the uploading
 * state and starts submitId. submitId registers the success and failure receivers before sending,
 * and whichever runs unregisters both, so one pair listens per attempt. The buttons either open
 * ConfirmIdActivity or resend a failed submission using the fields stored from the last broadcast.
 */
package com.rf.otg.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFResponse;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;

import java.io.File;
import java.util.concurrent.Future;

public class NoIdFragment extends Fragment {
    private RFApplication mApp;
    private Future<?> mGetUserProfileRequest;
    /**
     * Holds the pending submit so that the next submitId can cancel it before sending again.
     */
    private Future<?> mSubmitIdRequest;
    private String currentUser;
    protected LocalBroadcastManager bm;
    protected String countryCode;
    /**
     * Path of the image to send. It is set by the submission broadcast, read again on a retry, and
     * deleted once the server answers "ok".
     */
    protected String imgFilePath;
    String firstname;
    String lastname;
    protected RelativeLayout container_verifyId;
    protected RelativeLayout container_noId;
    protected RelativeLayout container_uploadId;
    protected RelativeLayout container_reviewId;
    protected Button btnSubmitId;
    protected Button btnReuploadIdWhenReview;
    protected Button btnRetrySubmit;
    protected TextView txt_uploading;
    protected ProgressBar progB_uploading;
    /**
     * Set by outside code before the view is built. When true, the verify container is shown once
     * and the flag is cleared, so later views of this fragment skip it.
     */
    public boolean isViewFirstLoaded;
    private boolean isUserGenuine;
    String idStatus = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The username is cached here for submitId to send, while the success receiver reads the
        // name from the service again.
        mApp = (RFApplication) getActivity().getApplication();
        currentUser = mApp.getService().userLogin.username;
        bm = LocalBroadcastManager.getInstance(getActivity());
        // Action strings must match those used by the senders. The submission receiver stays until
        // onDestroy, as the form answers while this screen is paused; the others also go in onPause.
        bm.registerReceiver(mGetSubmissionInfo, new IntentFilter("submissionInfo"));
        bm.registerReceiver(mUploadCompleted, new IntentFilter("UploadPhotoCompleted"));
        bm.registerReceiver(mUploadFailed, new IntentFilter("UploadPhotoFailed"));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.no_id_fragment, container, false);
        container_verifyId = (RelativeLayout) view.findViewById(R.id.container_verifyId);
        container_noId = (RelativeLayout) view.findViewById(R.id.container_submitId);
        container_uploadId = (RelativeLayout) view.findViewById(R.id.container_uploadId);
        container_reviewId = (RelativeLayout) view.findViewById(R.id.container_reviewId);
        btnSubmitId = (Button) view.findViewById(R.id.btn_submitId);
        btnReuploadIdWhenReview = (Button) view.findViewById(R.id.btn_reuploadIdWhenReview);
        btnRetrySubmit = (Button) view.findViewById(R.id.btn_retrySubmitId);
        txt_uploading = (TextView) view.findViewById(R.id.txt_uploading);
        progB_uploading = (ProgressBar) view.findViewById(R.id.progB_uploading);

        if (isViewFirstLoaded) {
            container_verifyId.setVisibility(View.VISIBLE);
            isViewFirstLoaded = false;
        }

        // Only the no-ID and review containers are chosen here; any other stored status leaves
        // every container as the layout set it.
        displayIdStatus();

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = this.getActivity();
        if (activity != null) {
            // Listeners are attached here, after onCreateView has found the buttons.
            btnSubmitId.setOnClickListener(mOnClickListener);
            btnReuploadIdWhenReview.setOnClickListener(mOnClickListener);
            btnRetrySubmit.setOnClickListener(mOnClickListener);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.btn_submitId:
                    // The Close text is passed as the skip title; the re-upload path below starts
                    // the same screen without that extra.
                    Intent i = new Intent(getActivity(), ConfirmIdActivity.class);
                    i.putExtra("skipButtonTitle", getString(R.string.close));
                    startActivity(i);
                    break;
                case R.id.btn_retrySubmitId:
                    // Restores the uploading state that the failure receiver undid, then resends
                    // using the path, country and names kept from the last submission broadcast.
                    btnRetrySubmit.setVisibility(View.GONE);
                    progB_uploading.setVisibility(View.VISIBLE);
                    String beingUpload = getResources().getString(R.string.your_id_is_being_uploaded);
                    txt_uploading.setText(beingUpload);
                    submitId();
                    break;

                case R.id.btn_reuploadIdWhenReview:
                    // The old image file is removed before a new one is chosen; the path is still
                    // null if no submission broadcast has reached this fragment instance.
                    if (imgFilePath != null) {
                        Helper.deleteFileAtPath(imgFilePath);
                    }
                    Intent intent = new Intent(getActivity(), ConfirmIdActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    private BroadcastReceiver mGetSubmissionInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All four values are kept in fields because submitId reads them, both now and again
            // on a retry.
            imgFilePath = intent.getExtras().getString("kImgFilePath");
            countryCode = intent.getExtras().getString("kCountryCode");
            firstname = intent.getExtras().getString("firstname");
            lastname = intent.getExtras().getString("lastname");

            container_noId.setVisibility(View.GONE);
            container_uploadId.setVisibility(View.VISIBLE);

            submitId();
        }
    };

    public void displayIdStatus() {
        String genuineStatus = mApp.getService().getPreferencesForKey("kGenuine");

        // The success receiver stores "Pending" with a capital P, and this case-insensitive
        // compare still matches it, so the next view shows the review container.
        if (genuineStatus.equalsIgnoreCase("no")) {
            container_noId.setVisibility(View.VISIBLE);
        } else if (genuineStatus.equalsIgnoreCase("pending")) {
            container_reviewId.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver mSubmitIdSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RFResponse res = intent.getExtras().getParcelable("result");
            // Only an "ok" status, in any letter case, counts as success; any other reply changes
            // nothing and leaves both result receivers registered.
            if (res.stat.equalsIgnoreCase("ok")) {
                // The file is deleted only here, so a failed attempt keeps it for the retry button
                // to send again.
                Helper.deleteFileAtPath(imgFilePath);
                container_uploadId.setVisibility(View.GONE);
                container_reviewId.setVisibility(View.VISIBLE);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setTitle(R.string.id_submitted)
                        .setMessage(R.string.thank_you_for_submitting_your_id_you_may_now_upload_as_many_photos_as_you_like_or_take_part_in_any_of_our_contests_while_your_id_is_pending_approval)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                mApp.getService().savePreferencesForKey("kGenuine", "Pending");

                String username = mApp.getService().userLogin.username;

                // Asks the service for the logged-in user's profile, passing the same name as both
                // user arguments.
                mApp.getService().getUserProfile(username, username, "1", "1");
                // Both receivers are removed together; submitId registers them again on the next
                // attempt.
                bm.unregisterReceiver(mSubmitIdSuccess);
                bm.unregisterReceiver(mSubmitIdFailed);
            }
        }
    };

    private BroadcastReceiver mSubmitIdFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A network failure or an unreadable reply carries no error code.
            String errCode = intent.getStringExtra("err_code");
            // Shows the retry button and hides the progress bar, the reverse of what the retry
            // click does. With no error code the text ends as "Submit ID Failed. " and a trailing
            // space.
            btnRetrySubmit.setVisibility(View.VISIBLE);
            progB_uploading.setVisibility(View.GONE);
            txt_uploading.setText("Submit ID Failed. " + (errCode == null ? "" : errCode));

            bm.unregisterReceiver(mSubmitIdSuccess);
            bm.unregisterReceiver(mSubmitIdFailed);
        }
    };

    private void submitId() {
        // The image is read from the stored path, turned by the matrix Helper builds from the
        // file's URI, and then encoded to bytes.
        File f = new File(imgFilePath);
        Uri selectedImageUri = Uri.fromFile(f);

        // 1024 by 1024 is the target size passed to the sampled decode.
        Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(imgFilePath, 1024, 1024);

        Matrix matrix = Helper.rotateImageUsingMatrix(
                getActivity().getApplicationContext(), selectedImageUri);

        Bitmap bitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);

        byte[] imgByte = Helper.getByteArrayForBitmap(bitmap);

        // Registered before the request goes out, so a reply that comes back quickly still finds a
        // receiver.
        bm.registerReceiver(mSubmitIdSuccess, new IntentFilter("UploadIdCompleted"));
        bm.registerReceiver(mSubmitIdFailed, new IntentFilter("UploadIdFailed"));

        // Any earlier submit still running is cancelled first, so a retry does not leave two
        // requests going; on the first call mSubmitIdRequest is still null.
        mApp.getService().getClient().cancel(getActivity(), true, mSubmitIdRequest);
        // 30000 is set as the client timeout just before this send.
        mApp.getService().getClient().setTimeout(30000);
        mSubmitIdRequest = mApp.getService().submitIdWithFirstLastName(imgByte, currentUser, countryCode, firstname, lastname);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every receiver is unregistered here, including ones a result or onPause already removed;
        // LocalBroadcastManager ignores a receiver it does not hold.
        bm.unregisterReceiver(mGetSubmissionInfo);
        bm.unregisterReceiver(mSubmitIdSuccess);
        bm.unregisterReceiver(mSubmitIdFailed);
        bm.unregisterReceiver(mUploadCompleted);
        bm.unregisterReceiver(mUploadFailed);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters the upload receivers. The submission and ID result receivers stay until
        // onDestroy, as their answers may come while this screen is paused.
        bm.unregisterReceiver(mUploadCompleted);
        bm.unregisterReceiver(mUploadFailed);
    }


    private BroadcastReceiver mUploadCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Toast.makeText(ctx, R.string.photo_has_been_uploaded, Toast.LENGTH_SHORT).show();
        }
    };

    private BroadcastReceiver mUploadFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Toast.makeText(ctx, R.string.photo_upload_failed, Toast.LENGTH_SHORT).show();
            Log.d("yy", "upload failed ");
        }
    };

}
