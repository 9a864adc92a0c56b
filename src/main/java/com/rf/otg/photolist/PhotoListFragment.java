/*
 * Shows the signed-in user's photos in a list, with a section for uploads still in progress above
 * the photos already sent, and lets the user page through, refresh, open and delete them. The
 * fragment asks the app's service for a list page, a delete or an ID submission, and each answer
 * arrives later as a local broadcast. The receiver fields handle these broadcasts by updating
 * mPhotos or the paging flags and then notifying PhotoListAdapter. The adapter reads both mPhotos
 * and the service's uploadingList on every call, so it must be notified whenever either one
 * changes. A notice at the top shows whether the user's ID is marked genuine, and when it is not,
 * tapping the notice opens the ID confirmation screen.
 */
package com.rf.otg.photolist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.rf.api.library.v1.core.UploadProgress;
import com.rf.api.library.v1.filters.PhotoListFilter;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.api.library.v1.models.RFResponse;
import com.rf.api.library.v1.models.RFUser;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;
import com.rf.otg.sales.ConfirmIdActivity;
import com.rf.otg.webview.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Paging state lives in currentPage, isLastPage and isLoading. The scroll listener, the refresh
 * menu item, onStart and the list receivers all read or change these three fields.
 */
public class PhotoListFragment extends Fragment {

    //~ Static Fields -----------------------------------------------------------------------------

    static String DEBUG_TAG = "PhotoListFragment";

    //~ Instance Fields ---------------------------------------------------------------------------

    private LocalBroadcastManager bm;

    protected String countryCode;
    protected String firstname;
    protected String lastname;
    protected String imgFilePath;

    private ListView mPhotosLv;
    private TextView labelText;
    private List<RFPhoto> mPhotos = new ArrayList<RFPhoto>();
    private PhotoListAdapter mListAdapter;
    private Future<?> mSubmitIdRequest;
    private RFApplication mApp;
    private ProgressDialog mProgress;
    /**
     * Read by onCreateOptionsMenu, which changes the notice only when this is non-null.
     */
    String genuine = null;
    /**
     * Next page number to request. Starts at 1 and is advanced by mGetListCompleted after each
     * accepted page.
     */
    private int currentPage = 1;
    /**
     * Page size sent with every list request.
     */
    private int itemLoadPerpage = 40;
    /**
     * Set once a response reports a total page count no greater than the page just loaded. It
     * stops the scroll listener from asking for more until resetLoadSetting clears it.
     */
    private boolean isLastPage = false;
    /**
     * True from the moment a request is sent until a completed or failed list broadcast arrives.
     * It prevents overlapping page requests and tells onStart that an answer may have been missed.
     */
    private boolean isLoading = false;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private ProgressBar mIndicator;

    TextView no_image_textview;

    private Future<?> mProfileDetailRequest;

    RFUser userObj;

    /**
     * Receives the ID photo path, country and names, then starts the submission. The result
     * receivers are registered before submitId runs, so an answer cannot arrive unheard. This
     * receiver unregisters itself, so a second submissionInfo broadcast cannot start another
     * upload until mSubmitIdFailed registers it again.
     */
    private BroadcastReceiver mGetSubmissionInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            imgFilePath = intent.getExtras().getString("kImgFilePath");
            countryCode = intent.getExtras().getString("kCountryCode");
            firstname = intent.getExtras().getString("firstname");
            lastname = intent.getExtras().getString("lastname");
            bm.registerReceiver(mSubmitIdSuccess, new IntentFilter("UploadIdCompleted"));
            bm.registerReceiver(mSubmitIdFailed, new IntentFilter("UploadIdFailed"));

            bm.unregisterReceiver(mGetSubmissionInfo);

            submitId();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use options menu
        setHasOptionsMenu(true);

        // The application object is cast to RFApplication to reach the shared service used here
        // for list, delete, upload and ID requests.
        mApp = (RFApplication) getActivity().getApplication();
        bm = LocalBroadcastManager.getInstance(mApp);

        // Drops any registrations left from an earlier instance state before registering again.
        // Upload completion and submission info are registered here instead of in onStart, so
        // onStop does not remove them; onDestroy does.
        unregisterAllReceiver();

        bm.registerReceiver(mUploadCompleted, new IntentFilter("UploadPhotoCompleted"));
        bm.registerReceiver(mUploadFailed, new IntentFilter("UploadPhotoFailed"));
        bm.registerReceiver(mGetSubmissionInfo, new IntentFilter("submissionInfo"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photolist_fragment, container, false);

        mIndicator = (ProgressBar)v.findViewById(R.id.loadingIndicator);
        labelText = (TextView) v.findViewById(R.id.tvNotice);
        mPhotosLv = (ListView) v.findViewById(R.id.lvPhotos);
        mPhotosLv.setOnItemClickListener(mItemClickListener);

        // The scroll listener needs mPhotosLv, which is set just above; setupListViewOnScroll does
        // nothing while it is null.
        setupListViewOnScroll();

        mListAdapter = new PhotoListAdapter();
        mPhotosLv.setAdapter(mListAdapter);
        no_image_textview = (TextView) v.findViewById(R.id.photo_list_no_item_textview);

        // Enables long-press on rows, which leads to onCreateContextMenu and then the delete flow.
        registerForContextMenu(mPhotosLv);
        // Needs labelText, so it must run after the views are looked up.
        displayGenuineMessage();

        mApp.getService().getCurrenttMissionList(
                mApp.getService().userLogin.username);

        return v;
    }

    /**
     * Loads the next page whenever the list comes to rest with rows on screen, provided the last
     * page has not been reached and no request is pending. onScroll only records how many rows are
     * visible; finishScrolling runs on every state change but acts only on the idle state.
     */
    private void setupListViewOnScroll(){
        if (mPhotosLv != null){
            mPhotosLv.setOnScrollListener(new AbsListView.OnScrollListener() {

                int currentState;
                int currentVisibleCount;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    currentState = scrollState;
                    finishScrolling();
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    currentVisibleCount = visibleItemCount;

                }

                private void finishScrolling(){
                    // Example: a fling ends and the state becomes SCROLL_STATE_IDLE; with 8 rows
                    // visible, isLastPage false and isLoading false, the next page is requested.
                    if (currentVisibleCount > 0 && currentState == SCROLL_STATE_IDLE && isLastPage == false && !isLoading){
                            loadListPager();
                    }
                    else if (isLastPage == true){
                        Log.d(DEBUG_TAG, "Reach Last Page");
                    }
                    else {
                        Log.d(DEBUG_TAG, "Not scroll till end");
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the activity's platform action bar, so the host activity must provide one.
        getActivity().getActionBar().setTitle(R.string.photo_review);
    }

    /**
     * Encodes the chosen ID image and sends it with the user's name and country. The image is
     * decoded through Helper with a 1024 by 1024 target, turned by a matrix derived from the
     * file's URI, and then converted to bytes. Any request still held in mSubmitIdRequest is
     * cancelled first, so only the newest submission is outstanding. Requires imgFilePath,
     * countryCode and the names that mGetSubmissionInfo sets.
     */
    private void submitId() {
        File f = new File(imgFilePath);
        Uri selectedImageUri = Uri.fromFile(f);
        Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(imgFilePath, 1024, 1024);
        Matrix matrix = Helper.rotateImageUsingMatrix(getActivity().getApplicationContext(), selectedImageUri);

        Bitmap bitmap = Helper.getAdjustedBitmap(sourceBitmap, matrix);
        byte[] imgByte = Helper.getByteArrayForBitmap(bitmap);

        mApp.getService().getClient()
                .cancel(getActivity(), true, mSubmitIdRequest);

        // set http client timeout
        mApp.getService().getClient().setTimeout(30 * 1000);

        // 30 * 1000, that is 30000, was passed as the shared client's timeout just above, before
        // this request is made.
        mSubmitIdRequest = mApp.getService().submitIdWithFirstLastName(
                imgByte,
                mApp.getService().userLogin.username, countryCode, firstname, lastname);
    }

    /**
     * Handles the submission answer. A null result leaves all receivers registered. For any
     * non-null result, the confirmation dialog appears only when stat equals ok ignoring case, but
     * the three ID receivers are removed either way, so a non-ok answer ends the flow without a
     * message.
     */
    private BroadcastReceiver mSubmitIdSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            RFResponse res = extras.getParcelable("result");

            if (res != null) {

                if (res.stat != null && res.stat.equalsIgnoreCase("ok")) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            getActivity());

                    // set title
                    alertDialogBuilder
                            .setTitle(R.string.id_submitted)
                            .setMessage(
                                    R.string.thank_you_for_submitting_your_id_you_may_now_upload_as_many_photos_as_you_like_or_take_part_in_any_of_our_contests_while_your_id_is_pending_approval)
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }

                bm.unregisterReceiver(mSubmitIdSuccess);
                bm.unregisterReceiver(mSubmitIdFailed);
                bm.unregisterReceiver(mGetSubmissionInfo);
            }

        }
    };

    /**
     * On failure the two result receivers are removed and mGetSubmissionInfo, which unregistered
     * itself, is registered again, so the user can submit once more.
     */
    private BroadcastReceiver mSubmitIdFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, R.string.submit_id_failed, Toast.LENGTH_SHORT).show();

            bm.unregisterReceiver(mSubmitIdSuccess);
            bm.unregisterReceiver(mSubmitIdFailed);
            bm.registerReceiver(mGetSubmissionInfo, new IntentFilter("submissionInfo"));
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Loads when nothing is held, or when a page asked for was answered while the list
        // receivers were away (isLoading still set). Otherwise returning from the detail page,
        // which detaches and reattaches this fragment, keeps the pages already loaded and the
        // paging state.
        if (mPhotos.size() == 0 || isLoading) {
            resetLoadSetting();
            loadListPager();
        }

        // Register event listeners

        bm.registerReceiver(mGetListCompleted, new IntentFilter("GetUserPhotoListCompleted"));
        bm.registerReceiver(mGetListFailed, new IntentFilter("GetUserPhotoListFailed"));

        bm.registerReceiver(mDeleteCompleted, new IntentFilter("DeletePhotoCompleted"));
        bm.registerReceiver(mDeleteFailed, new IntentFilter("DeletePhotoFailed"));

        bm.registerReceiver(mUploadStarted, new IntentFilter("UploadPhotoStarted"));
        bm.registerReceiver(mUploadProgressUpdated,
                new IntentFilter("UploadPhotoProgressUpdated"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("Debug", "photolist onstop");
        // Mirrors onStart. A list answer that arrives while the fragment is stopped is missed,
        // which is why onStart checks isLoading.
        bm.unregisterReceiver(mGetListCompleted);
        bm.unregisterReceiver(mGetListFailed);
        bm.unregisterReceiver(mDeleteCompleted);
        bm.unregisterReceiver(mDeleteFailed);
        bm.unregisterReceiver(mUploadStarted);
        bm.unregisterReceiver(mUploadProgressUpdated);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every receiver, including the ID result pair, which may still be registered from
        // an unfinished submission.
        unregisterAllReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items show again when it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d("des", "onCreateMenu");
        // Clearing first makes the inflated review menu replace whatever items the menu already
        // held.
        menu.clear();
        inflater.inflate(R.menu.menu_review_list, menu);

        // When genuine is non-null, this repeats the choice made by displayGenuineMessage, but
        // reads it from the field instead of the stored preference. Any value other than Yes,
        // ignoring case, shows the red notice that opens ConfirmIdActivity.
        if (genuine != null) {
            if (genuine.equalsIgnoreCase("Yes")) {
                labelText.setText(R.string.all_accepted_images_will_be_published_within_2_working_days);
                labelText.setTextColor(getResources().getColor(R.color.white));
            } else {
                labelText.setText(R.string.photos_will_be_reviewed_only_once_your_identity_has_been_verified_tap_here_to_submit_your_id);
                labelText.setTextColor(getResources().getColor(R.color.red));
                labelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent confirmIdAct = new Intent(getActivity(), ConfirmIdActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ConfirmIdActivity in the task
                        // forward and finishes activities above it, instead of stacking a new one.
                        confirmIdAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(confirmIdAct);
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Help opens the guide URL in WebViewActivity. Refresh restarts paging at page 1, and the
        // page-1 answer replaces mPhotos. Both handled cases return false; other items go to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_help:
                Intent i = new Intent(getActivity(), WebViewActivity.class);
                i.putExtra("url", getString(R.string.url_guide));
                i.putExtra("title", getActivity().getString(R.string.help));
                startActivity(i);

            break;
            case R.id.menu_refresh:
                resetLoadSetting();
                loadListPager();
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    /**
     * Requests currentPage with the user name, the page size and the ALL filter, then shows the
     * spinner. isLoading is set first so the scroll listener and onStart see a request in flight.
     * mGetListCompleted or mGetListFailed hides the spinner again.
     */
    private void loadListPager(){
        isLoading = true;
        mApp.getService().getUserPhotoList(mApp.getService().userLogin.username, currentPage, itemLoadPerpage, PhotoListFilter.ALL, true);
        mIndicator.setVisibility(View.VISIBLE);
        Log.d(DEBUG_TAG, "Load page : " + currentPage + " Total: " + itemLoadPerpage);
    }

    /**
     * Rewinds paging to page 1 and scrolls to the top without clearing mPhotos, so old rows stay
     * on screen until the page-1 answer replaces the list. Setting currentPage to 1 also makes
     * mGetListCompleted drop any answer still due for a higher page number.
     */
    private void resetLoadSetting(){
        currentPage = 1;
        isLastPage = false;
        mPhotosLv.setSelectionAfterHeaderView();
    }

    /**
     * Lays out up to two sections, each led by a header row: uploads in progress from the
     * service's uploadingList, then the loaded photos in mPhotos. With 2 uploads and 5 photos the
     * rows are: 0 header, 1 and 2 uploading, 3 header, 4 to 8 photos. A section with no items has
     * no header either.
     */
    private class PhotoListAdapter extends BaseAdapter {

        // var for custom listadapter
        private static final int TYPE_UPLOADED = 0;
        private static final int TYPE_UPLOADING = 1;
        private static final int TYPE_HEADER = 2;
        /**
         * Shared between calls of configureUploading, which reassigns both on every call.
         */
        UploadingListViewHolder holder = null;
        View v = null;

        @Override
        public int getCount() {
            // Each non-empty section adds its items plus one header, e.g. (2 + 1) + (5 + 1) = 9.
            // With both sections empty the list has 0 rows.
            int rows = 0;

            if (hasUploading()) {
                rows += mApp.getService().uploadingList.size() + 1;
            }

            if (hasUploaded()) {
                rows += mPhotos.size() + 1;
            }

            return rows;
        }

        @Override
        public Object getItem(int position) {
            Object o = null;

            int type = getItemViewType(position);

            if (type == TYPE_HEADER) {
                o = null;
            } else if (type == TYPE_UPLOADING) {
                // Uploads start right after the first header, so position 1 is uploadingList index
                // 0.
                int index = position - 1;
                o = mApp.getService().uploadingList.get(index);
            } else if (type == TYPE_UPLOADED) {
                // Without uploads only one header precedes the photos, so position 1 is mPhotos
                // index 0.
                int index = position - 1;
                if (hasUploading()) {
                    // Skips the first header, the uploads and the second header. With 2 uploads,
                    // position 4 gives 4 - 3 - 1 = 0.
                    index = position - (mApp.getService().uploadingList.size() + 1) - 1;
                }
                o = mPhotos.get(index);
            } else {
                o = mPhotos.get(position - 1);
            }

            return o;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Position 0 is always a header. With uploads, positions 1 up to the upload count are
         * uploading rows and the next position is the photos header; every other position is
         * treated as an uploaded photo. For 2 uploads, rows 1 and 2 are uploading, row 3 is a
         * header, and rows from 4 on are photos.
         */
        @Override
        public int getItemViewType(int position) {
            int type = TYPE_UPLOADED;

            if (position == 0) {
                type = TYPE_HEADER;
            } else if (hasUploading()) {
                if (position > 0 && position <= mApp.getService().uploadingList.size()) {
                    type = TYPE_UPLOADING;
                } else if (hasUploaded()) {
                    if (position == mApp.getService().uploadingList.size() + 1) {
                        type = TYPE_HEADER;
                    } else if (position > mApp.getService().uploadingList.size()) {
                        type = TYPE_UPLOADED;
                    }
                }
            }
            return type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            // Dispatches on the row type. convertView comes from the same type's recycling pool
            // because getViewTypeCount reports three types.
            int type = getItemViewType(position);

            switch (type) {
                case TYPE_UPLOADED:
                    v = configureUploaded(position, convertView, parent);
                break;
                case TYPE_UPLOADING:
                    v = configureUploading(position, convertView, parent);
                break;
                case TYPE_HEADER:
                    v = configureHeader(position, convertView, parent);
                break;
                default:
                    Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT)
                            .show();
            }
            return v;
        }

        /**
         * Position 0 is the uploads header only while uploads exist. Every other header, and
         * position 0 when there are no uploads, reads as uploaded photos.
         */
        private View configureHeader(int position, View convertView, ViewGroup parent) {
            TextView v;

            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater(null);
                v = (TextView) inflater.inflate(R.layout.photolist_list_header, null);
            } else {
                v = (TextView) convertView;
            }

            if (hasUploading() && position == 0) {
                v.setText(R.string.uploading);
            } else {
                v.setText(R.string.uploaded_photos);
            }

            return v;
        }

        private View configureUploaded(int position, View convertView, ViewGroup parent) {
            UploadedListViewHolder holder = null;
            View v;

            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater(null);
                v = inflater.inflate(R.layout.photolist_fragment_listitem, null);

                holder = new UploadedListViewHolder();
                holder.thumbView = (ImageView) v.findViewById(R.id.ivThumb);
                holder.statusView = (TextView) v.findViewById(R.id.tvStatus);
                holder.descriptionView = (TextView) v.findViewById(R.id.tvDescription);
                holder.statusIndicator = v.findViewById(R.id.vStatus);

                v.setTag(holder);
            } else {
                v = convertView;

                // The instanceof check keeps a reused view's holder only when the tag really is an
                // UploadedListViewHolder.
                if ((v.getTag() instanceof UploadedListViewHolder)) {
                    holder = (UploadedListViewHolder) v.getTag();
                }
            }

            RFPhoto photo = (RFPhoto) getItem(position);

            if (photo != null) {
                Resources res = mApp.getResources();

                // Thumbnails load asynchronously through the shared ImageLoader, using the app's
                // display options.
                imageLoader.displayImage(photo.getThumbnailCdn(), holder.thumbView,
                        RFApplication.getDisplayImageOptionsInstance());
                String photoStatus;
                // Accepted and rejected are matched ignoring case. Any other status, including an
                // unknown one, is shown as pending.
                if(photo.status.equalsIgnoreCase("accepted")){
                    photoStatus = getString(R.string.accepted);
                }else{
                    if(photo.status.equalsIgnoreCase("rejected")){
                        photoStatus = getString(R.string.rejected);
                    }else{
                        photoStatus = getString(R.string.pending);
                    }

                }
                holder.statusView.setText(photoStatus);
                holder.descriptionView.setText(photo.description);
                // The normal description color is set on every bind because rows are recycled.
                // Without this, a row once used for a rejected photo would keep the rejected
                // color.
                holder.descriptionView.setTextColor(res.getColor(R.color.description_normal));

                // The indicator's background must be a GradientDrawable for this cast. Its color
                // follows the same three-way status split, using PhotoListFilter's status names.
                GradientDrawable bg = (GradientDrawable) holder.statusIndicator.getBackground();

                if (photo.status.equalsIgnoreCase(PhotoListFilter.getString(PhotoListFilter.ACCEPTED))) {
                    bg.setColor(res.getColor(R.color.status_approved));
                } else if (photo.status.equalsIgnoreCase(PhotoListFilter.getString(PhotoListFilter.REJECTED))) {
                    bg.setColor(res.getColor(R.color.status_rejected));

                    holder.descriptionView.setTextColor(res
                            .getColor(R.color.description_rejected));

                    // Rejected rows show the review remark in place of the description.
                    holder.descriptionView.setText(photo.remark);
                } else {
                    bg.setColor(res.getColor(R.color.status_pending));

                }
            }

            return v;
        }

        private View configureUploading(int position, View convertView, ViewGroup parent) {
            // Position 1 maps to uploadingList index 0, matching getItem.
            int index = position - 1;

            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater(null);
                v = inflater.inflate(R.layout.photolist_list_uploading, null);

                holder = new UploadingListViewHolder();
                holder.thumbView = (ImageView) v.findViewById(R.id.ivThumb);
                holder.progressTextView = (TextView) v.findViewById(R.id.tvProgress);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

                v.setTag(holder);
            } else {
                v = convertView;
                holder = (UploadingListViewHolder) v.getTag();
            }

            UploadProgress progress = mApp.getService().uploadingList.get(index);
            holder.thumbView.setImageBitmap(progress.thumbnail);

            // Percent is progress times 100 divided by total, cut to an int. For example, 512 of
            // 2048 gives 25, which is shown as 25% and used as the bar value.
            int percent = (int) (progress.progress * 100 / progress.total);
            holder.progressTextView.setText(String.valueOf(percent) + "%");
            holder.progressBar.setProgress(percent);
            Log.d("PhotoListFragment", "Upload Progress: " + percent);
            return v;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the three row type constants 0, 1 and 2, which the list view uses to keep
            // separate recycling pools.
            return 3;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list view ask isEnabled for each row, so header and
            // uploading rows do not respond to clicks.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean enabled = false;

            // Only uploaded photos are selectable
            if (getItemViewType(position) == TYPE_UPLOADED) {
                enabled = true;
            }

            return enabled;
        }

        private boolean hasUploading() {
            // Reads the service's live upload list on every call, so row counts and types change
            // as soon as that list does. The adapter must be notified at that point, which the
            // upload receivers do.
            return (mApp.getService().uploadingList.size() > 0);
        }

        private boolean hasUploaded() {
            return (mPhotos.size() > 0);
        }
    }

    /**
     * Opens StatusDetailFragment for the tapped photo in R.id.realtabcontent and detaches this
     * fragment in the same back-stack transaction. Back then reattaches it, and onStart decides
     * whether to reload. Only uploaded rows are enabled, so the item here is an RFPhoto.
     */
    public AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            RFPhoto photo = (RFPhoto) av.getItemAtPosition(position);
            Log.d(DEBUG_TAG, "Item Clicked: " + position);
            // Show Detail Page
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();

            StatusDetailFragment f = new StatusDetailFragment();
            f.photo = photo;

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.add(R.id.realtabcontent,
                    f,
                    "kImgDetailPager");
            ft.addToBackStack(null);
            // Detaching rather than removing keeps this instance and its fields, including mPhotos
            // and the paging state.
            ft.detach(PhotoListFragment.this);
            ft.commit();

        }
    };

    /**
     * Adds a page of photos to the list or replaces the list with it. Answers for another user or
     * another filter are ignored. isLoading is cleared as soon as any broadcast arrives, before
     * those checks run.
     */
    private BroadcastReceiver mGetListCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                isLoading = false;
                int filter = intent.getIntExtra("filter", 0);
                String username = intent.getStringExtra("username");

                if (username.equals(mApp.getService().userLogin.username)
                        && filter == PhotoListFilter.ALL) {
                    RFPhotoList photoList = (RFPhotoList) intent.getParcelableExtra("result");
                    // A page asked for before a refresh or a finished upload restarted at page 1
                    // is dropped.
                    if (photoList.page != currentPage) {
                        return;
                    }

                    // Page 1 starts a new list, which is how refresh and upload completion replace
                    // old rows; later pages append.
                    if (mPhotos == null || photoList.page == 1) {
                        mPhotos = new ArrayList<RFPhoto>();
                    }

                    for (RFPhoto photo : photoList.photos) {
                        // Empty descriptions get a placeholder prefixed with # so the row is never
                        // blank.
                        if (photo.description.equalsIgnoreCase("")) {
                            photo.description = "#" + context.getString(R.string.no_description);
                        }
                        mPhotos.add(photo);
                    }

                    mPhotosLv.invalidateViews();
                    mIndicator.setVisibility(View.GONE);

                    if(mPhotos != null){
                        if(mPhotos.size() > 0){
                            no_image_textview.setVisibility(View.INVISIBLE);
                        }else{
                            no_image_textview.setVisibility(View.VISIBLE);
                        }
                    }

                    // Example: with pages = 3, the answer for page 3 sets isLastPage, currentPage
                    // then becomes 4, and the scroll listener stops asking.
                    if(photoList.pages <= currentPage){
                        isLastPage = true;
                        Log.d(DEBUG_TAG, "isLastPage TotalPage: " + photoList.pages + " CurrentPage: " + currentPage);
                    }

                    currentPage++;

                    ((BaseAdapter) mPhotosLv.getAdapter()).notifyDataSetChanged();
                }

            }catch(Exception e){

                // Any exception while handling the answer is caught here and only logged.
                Log.d("Debug", "Get List Error");
            }
        }
    };

    /**
     * Clears only the in-flight flag and the spinner. The page number is unchanged, so the next
     * idle scroll asks for the same page again.
     */
    private BroadcastReceiver mGetListFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isLoading = false;
            mIndicator.setVisibility(View.GONE);
        }
    };

    /**
     * Handles a successful delete by filename. It dismisses the progress dialog shown by
     * deletePhotoAtIndex, then looks up the first photo whose filename matches ignoring case. An
     * accepted photo stays listed with a notice; a photo with any other status is removed from
     * mPhotos at once. A filename that is not in the list changes nothing.
     */
    private BroadcastReceiver mDeleteCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mApp.getService().getCurrenttMissionList(
                    mApp.getService().userLogin.username);
            if (mProgress != null) {
                mProgress.dismiss();
            }

            String filename = intent.getStringExtra("filename");

            RFPhoto p = null;

            for (RFPhoto ph : mPhotos) {
                if (ph.filename.equalsIgnoreCase(filename)) {
                    p = ph;
                    break;
                }
            }

            if (p != null) {
                if (p.status.equalsIgnoreCase(PhotoListFilter.getString(PhotoListFilter.ACCEPTED))) {
                    Toast.makeText(context, R.string.your_photo_will_be_removed_within_one_working_day, Toast.LENGTH_LONG)
                            .show();
                } else {
                    mPhotos.remove(p);
                    mPhotosLv.invalidateViews();
                    ((BaseAdapter) mPhotosLv.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    };

    private BroadcastReceiver mDeleteFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mProgress != null) {
                mProgress.dismiss();
            }

            // The toast is shown only while the fragment is added to an activity.
            if(isAdded()){
                Toast.makeText(context, R.string.unable_to_delete_photo_error_occurred, Toast.LENGTH_SHORT)
                .show();
            }

        }
    };

    /**
     * Upload start and progress broadcasts only redraw rows; the data comes from the service's
     * uploadingList, which the adapter reads.
     */
    private BroadcastReceiver mUploadStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ((BaseAdapter) mPhotosLv.getAdapter()).notifyDataSetChanged();
        }
    };

    private BroadcastReceiver mUploadProgressUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ((BaseAdapter) mPhotosLv.getAdapter()).notifyDataSetChanged();
        }
    };

    /**
     * After an upload finishes, paging restarts at page 1, so the list is fetched again and
     * replaces mPhotos.
     */
    private BroadcastReceiver mUploadCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ((BaseAdapter) mPhotosLv.getAdapter()).notifyDataSetChanged();
            Toast.makeText(ctx, R.string.photo_has_been_uploaded, Toast.LENGTH_SHORT).show();

            mApp.getService().getCurrenttMissionList(
                    mApp.getService().userLogin.username);
            Log.d("des", "upload Complete");

            resetLoadSetting();
            loadListPager();

        }
    };

    /**
     * Only redraws the rows and reports the failure; the list itself is not reloaded.
     */
    private BroadcastReceiver mUploadFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ((BaseAdapter) mPhotosLv.getAdapter()).notifyDataSetChanged();
            Toast.makeText(ctx, R.string.photo_upload_failed, Toast.LENGTH_SHORT).show();
            Log.d("yy", "upload failed ");
        }
    };

    /**
     * Every context item leads to the same confirmation dialog. position is the long-pressed list
     * row, which deletePhotoAtIndex maps to its adapter item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_photo)
                .setMessage(R.string.are_you_sure_you_want_to_delete_this_image)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deletePhotoAtIndex(position);
                    }

                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only rows of the photo list offer the remove item.
        if (v.getId() == R.id.lvPhotos) {
            menu.add(0, 0, 0, R.string.remove_image);
        }
    }

    /**
     * index is a list position as used by the adapter, not an index into mPhotos. The progress
     * dialog shown here stays until mDeleteCompleted or mDeleteFailed dismisses it.
     */
    public void deletePhotoAtIndex(int index) {
        RFPhoto photo = (RFPhoto) mPhotosLv.getAdapter().getItem(index);
        mProgress = ProgressDialog.show(getActivity(), getString(R.string.removing_image), "", true);
        mApp.getService().deletePhoto(mApp.getService().userLogin.username, photo.filename);
    }

    /**
     * Cached child views of an uploading row, stored as that row's tag.
     */
    private static class UploadingListViewHolder {
        public ImageView thumbView;
        public TextView progressTextView;
        public ProgressBar progressBar;
    }

    /**
     * Cached child views of an uploaded photo row, stored as that row's tag and checked with
     * instanceof on reuse.
     */
    private static class UploadedListViewHolder {
        public ImageView thumbView;
        public TextView statusView;
        public TextView descriptionView;
        public View statusIndicator;
    }

    /**
     * Chooses the top notice from the stored kGenuine preference. yes, in any case, gives the
     * white publish notice; any other value gives the red notice, which opens ConfirmIdActivity
     * when tapped. The value read for kGenuine must be non-null.
     */
    public void displayGenuineMessage() {
        if (mApp.getService().getPreferencesForKey("kGenuine").equalsIgnoreCase("yes")) {
            labelText.setText(R.string.all_accepted_images_will_be_published_within_2_working_days);
            labelText.setTextColor(getResources().getColor(R.color.white));
        } else {
            labelText.setText(R.string.photos_will_be_reviewed_only_once_your_identity_has_been_verified_tap_here_to_submit_your_id);
            labelText.setTextColor(getResources().getColor(R.color.red));
            labelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent confirmIdAct = new Intent(getActivity(), ConfirmIdActivity.class);
                    confirmIdAct.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(confirmIdAct);
                }
            });
        }
    }

    /**
     * Fades an image in over 500 ms only the first time its URI finishes loading. The static
     * synchronized list remembers shown URIs across all instances for as long as the class stays
     * loaded.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
        final static List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Unregister all broadcast receiver
     */
    private void unregisterAllReceiver(){
        // Removes the list, delete, upload, ID result and submission info receivers.
        bm.unregisterReceiver(mUploadCompleted);
        bm.unregisterReceiver(mUploadFailed);
        bm.unregisterReceiver(mGetSubmissionInfo);
        bm.unregisterReceiver(mGetListCompleted);
        bm.unregisterReceiver(mGetListFailed);
        bm.unregisterReceiver(mDeleteCompleted);
        bm.unregisterReceiver(mDeleteFailed);
        bm.unregisterReceiver(mUploadStarted);
        bm.unregisterReceiver(mUploadProgressUpdated);
        bm.unregisterReceiver(mSubmitIdSuccess);
        bm.unregisterReceiver(mSubmitIdFailed);
    }

}
