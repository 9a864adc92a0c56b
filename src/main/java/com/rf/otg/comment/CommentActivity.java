/*
 * Shows the comments on one photo, whose file name arrives in the launching intent, and lets the
 * current user post, remove or flag comments. Each network action goes through the application's
 * service and returns a Future, and its outcome comes back as a local broadcast handled by one of
 * eight receivers registered in onCreate and removed in onDestroy. Comments are fetched ten at a
 * time. The first page creates commentList, scrolling near the end appends later pages, and a
 * successful submit reloads page one and merges unseen comments at the top. CommentAdapter shares
 * the comment list and writes editIndex before asking for a remove or flag.
 */
package com.rf.otg.comment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFComment;
import com.rf.api.library.v1.models.RFCommentList;
import com.rf.api.library.v1.models.RFLogin;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;

import java.util.concurrent.Future;

public class CommentActivity extends FragmentActivity {
    private static final String IMAGE_CACHE_DIR = "images";
    private ListView listComment;
    private ProgressBar pbComment;
    protected EditText etMessage;
    private Button btnSendMsg;
    protected TextView txtNoComment;

    private RFApplication mApp;
    private Context ctx;
    /**
     * Page size sent with every list request, including the reload of page one after a submit.
     */
    final int totalSearchedItem = 10;
    public RFLogin currentUser;
    protected RFCommentList commentList;

    private CommentAdapter mAdapter;
    private LocalBroadcastManager bm;
    /**
     * Static, so it is shared by all instances of this screen; onCreate resets it to 1 for each
     * new one.
     */
    static int currentPage = 1;
    /**
     * isLoadMore stays true from the moment a next-page request starts until its reply or failure
     * arrives, so scrolling cannot start a second request for the same page. isLastPage latches
     * once the loaded count reaches the server total.
     */
    boolean isLoadMore = false;
    boolean isLastPage = false;
    /**
     * Set when a submit succeeds, so the next list reply is merged into the top of the list
     * instead of being appended as a further page.
     */
    protected boolean isLoadCommentAfterSubmit;
    /**
     * Row position of the comment being removed or flagged. CommentAdapter writes it when a row's
     * action button is tapped, and the delete-completed receiver reads it.
     */
    protected int editIndex;

    /**
     * How close to the end of the loaded rows the user may scroll before the next page is
     * requested.
     */
    int visibleThreshold = 10;

    protected String photoFilename;
    protected String commentText;

    protected Future<?> mGetCommentListRequest;
    protected Future<?> mSubmitCommentRequest;
    protected Future<?> mRemoveCommentRequest;
    protected Future<?> mFlagCommentRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        bm = LocalBroadcastManager.getInstance(this);
        mApp = (RFApplication) getApplication();
        currentUser = mApp.getService().userLogin;

        ctx = getApplicationContext();
        listComment = (ListView) findViewById(R.id.listComment);
        pbComment = (ProgressBar) findViewById(R.id.pbComment);
        txtNoComment = (TextView) findViewById(R.id.txtNoComment);
        etMessage = (EditText) findViewById(R.id.etMessage);
        etMessage.addTextChangedListener(mTextChangedListener);
        btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
        btnSendMsg.setOnClickListener(mOnClickListener);
        // The send button starts disabled and dimmed until the text watcher sees non-blank text.
        btnSendMsg.setEnabled(false);
        btnSendMsg.setAlpha(0.4f);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Drawable getLeftIconActionBarImage = getResources().getDrawable(R.drawable.ic_close);
        getActionBar().setIcon(getLeftIconActionBarImage);
        getActionBar().setHomeButtonEnabled(true);

        // A null commentList marks that no page has arrived yet; both list receivers branch on it.
        currentPage = 1;
        commentList = null;

        // The launching intent must carry extras with this key; every request below sends this
        // file name.
        photoFilename = getIntent().getExtras().getString("kPhotoFilename");

        loadCommentList(currentPage, totalSearchedItem);
        // Registered until onDestroy, so a reply that arrives while the screen is away is not
        // lost.
        registerBroadcast();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the action bar shows only the close icon set
        // in onCreate.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        // Any action bar item closes the screen
        onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcast();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Builds the adapter over the same list object that commentList holds, so later adds and
     * removes on that list appear after notifyDataSetChanged. It runs only once the list is
     * non-empty, either on the first reply or when a post-submit reload fills an empty list.
     */
    private void setAdapterAndDrawListView() {
        mAdapter = new CommentAdapter(this, R.layout.listview_item_row, commentList.listOfComments);
        listComment.setAdapter(mAdapter);
        listComment.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Checked on every scroll callback; once the loaded size reaches total, this
                // screen requests no further page.
                if (commentList.listOfComments.size() >= commentList.total) {
                    isLastPage = true;
                }

                if (!isLastPage) {
                    if (!isLoadMore) {
                        // Fires when total rows minus visible rows is at most the first visible
                        // index plus the threshold. Example: with 20 loaded, 8 visible and a
                        // threshold of 10, the test is 12 <= first + 10, which holds once the
                        // first visible row is 2 or more.
                        if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                            // Near the end of the list: fetch the next page
                            isLoadMore = true;

                            loadMoreData();
                        }
                    }

                }
            }
        });

    }

    public void loadMoreData() {

        // The page counter advances before the request. The failure receiver steps it back, and
        // the success receiver replaces it with the page number the server returned.
        currentPage++;

        Log.d("Debug", "Load= " + currentPage);

        loadCommentList(currentPage, totalSearchedItem);
    }

    private void loadCommentList(int _currentPage, int _totalSearchedItem) {
        // Every request method first cancels the shared client's requests for the application
        // context and resets the timeout to 30000 ms. Only then does it start its own request, so
        // the new request comes after the cancel.
        mApp.getService().getClient().cancelRequests(this.ctx, true);
        mApp.getService().getClient().setTimeout(30000);
        // Uses the page argument rather than the field, so the post-submit reload can ask for page
        // 1 without touching currentPage.
        mGetCommentListRequest = mApp.getService().getCommentList(currentUser.username, photoFilename, _currentPage, _totalSearchedItem);
    }

    private void submitComment() {
        mApp.getService().getClient().cancelRequests(this.ctx, true);
        mApp.getService().getClient().setTimeout(30000);
        mSubmitCommentRequest = mApp.getService().submitComment(currentUser.username, commentText, photoFilename);
    }

    protected void deleteComment(String _userName, String _fileName, String _commentId) {
        mApp.getService().getClient().cancelRequests(this.ctx, true);
        mApp.getService().getClient().setTimeout(30000);
        mRemoveCommentRequest = mApp.getService().removeComment(_userName, _fileName, _commentId);
    }

    protected void flagComment(String _fileName, String _commentId) {
        mApp.getService().getClient().cancelRequests(this.ctx, true);
        mApp.getService().getClient().setTimeout(30000);
        mFlagCommentRequest = mApp.getService().flagComment(_fileName, _commentId);

    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The text is captured into commentText before the field is cleared. Clearing the
            // field runs the text watcher, which disables the send button again.
            commentText = etMessage.getText().toString();
            etMessage.setText(null);
            Helper.hideKeyboard(CommentActivity.this);
            submitComment();
        }
    };

    private TextWatcher mTextChangedListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Whitespace-only input counts as empty and keeps the button disabled; the alpha then
            // mirrors the enabled state.
            if (etMessage.getText().toString().trim().length() != 0) {
                btnSendMsg.setEnabled(true);
            } else {
                btnSendMsg.setEnabled(false);
            }
            btnSendMsg.setAlpha(btnSendMsg.isEnabled() ? 1f : 0.4f);
        }
    };

    /**
     * Each action has a completed receiver and a failed receiver, keyed by plain action strings
     * that the incoming broadcasts must match.
     */
    public void registerBroadcast()
    {
        bm.registerReceiver(mGetCommentListCompleted, new IntentFilter("GetCommentListCompleted"));
        bm.registerReceiver(mGetCommentListFailed, new IntentFilter("GetCommentListFailed"));

        bm.registerReceiver(mSubmitCommentCompleted, new IntentFilter("SubmitCommentCompleted"));
        bm.registerReceiver(mSubmitCommentFailed, new IntentFilter("SubmitCommentFailed"));

        bm.registerReceiver(mDeleteCommentCompleted, new IntentFilter("DeleteCommentCompleted"));
        bm.registerReceiver(mDeleteCommentFailed, new IntentFilter("DeleteCommentFailed"));

        bm.registerReceiver(mFlagCommentCompleted, new IntentFilter("FlagCommentCompleted"));
        bm.registerReceiver(mFlagCommentFailed, new IntentFilter("FlagCommentFailed"));
    }

    /**
     * Mirrors registerBroadcast, removing each receiver registered there.
     */
    public void unregisterBroadcast()
    {
        bm.unregisterReceiver(mGetCommentListCompleted);
        bm.unregisterReceiver(mGetCommentListFailed);

        bm.unregisterReceiver(mSubmitCommentCompleted);
        bm.unregisterReceiver(mSubmitCommentFailed);

        bm.unregisterReceiver(mDeleteCommentCompleted);
        bm.unregisterReceiver(mDeleteCommentFailed);

        bm.unregisterReceiver(mFlagCommentCompleted);
        bm.unregisterReceiver(mFlagCommentFailed);
    }

	private BroadcastReceiver mGetCommentListCompleted = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On the first reply the parsed list becomes commentList itself. An empty first page
			// shows the no-comment text and creates no adapter, which is why the post-submit
			// branch builds one when the list is empty.
			if (commentList == null) {
				commentList = intent.getExtras().getParcelable("result");

				pbComment.setVisibility(View.GONE);

				if (commentList.listOfComments.isEmpty())
                    txtNoComment.setVisibility(View.VISIBLE);
				else
					setAdapterAndDrawListView();
			} else {
                // Reload of the first page after a comment was submitted
                if (isLoadCommentAfterSubmit) {
                    RFCommentList tempCL = intent.getExtras().getParcelable("result");
                    // Only total is copied here; page and perPage keep the values from the scroll
                    // loads, so paging continues where it stopped.
                    commentList.total = tempCL.total;
                    if (commentList.listOfComments.size() == 0)
                    {
                        // Assign
                        commentList.listOfComments = tempCL.listOfComments;
                        txtNoComment.setVisibility(View.GONE);
                        setAdapterAndDrawListView();

                    } else {
                        // Insert comments not yet in the list
                        for (int i = 0; i < tempCL.listOfComments.size(); i++) {
                            RFComment tempRfc = tempCL.listOfComments.get(i);
                            Boolean isContained = listContains(tempRfc);
                            if (!isContained) {
                                // Each unseen comment goes in at its own index in the reply, so
                                // new comments keep the server's order at the top. Example: with
                                // C1 and C2 loaded, a reply of N, C1, C2 inserts N at index 0 and
                                // skips the other two.
                                commentList.listOfComments.add(i, tempRfc);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    // Cleared so that the next reply is handled as a scrolled page again.
                    isLoadCommentAfterSubmit = false;

                } else {
                    // Next page loaded while scrolling
                    RFCommentList tempCL = intent.getExtras().getParcelable("result");

                    commentList.page = tempCL.page;
                    commentList.perPage = tempCL.perPage;
                    commentList.total = tempCL.total;
                    for (int i = 0; i < tempCL.listOfComments.size(); i++) {

                        RFComment rfc = tempCL.listOfComments.get(i);
                        commentList.listOfComments.add(rfc);

                    }
                    // currentPage follows the page number in the reply rather than the local
                    // increment.
                    currentPage = commentList.page;
                    // Clearing this lets onScroll request the next page.
                    isLoadMore = false;

                    Log.d("Debug", "update0= " + commentList.total);
                    Log.d("Debug", "update1= " + commentList.listOfComments.size());
                    Log.d("Debug", "update2= " + currentPage);
                    mAdapter.notifyDataSetChanged();
                }
			}

		}
	};

    private BroadcastReceiver mGetCommentListFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pbComment.setVisibility(View.GONE);
            // A failed first load only shows a message, and so does a failed reload of page 1 after
            // a submit, which only clears its flag. A failed later page undoes the increment and
            // clears isLoadMore so that scrolling can retry.
            if (commentList == null) {
                Toast.makeText(ctx, String.format(getString(R.string.get_comment_list_failed)), Toast.LENGTH_LONG).show();

            }
            else if (isLoadCommentAfterSubmit) {
                isLoadCommentAfterSubmit = false;
                Toast.makeText(ctx, String.format(getString(R.string.get_comment_list_failed)), Toast.LENGTH_LONG).show();
            }
            else {
                isLoadMore = false;
                currentPage--;
                Toast.makeText(ctx, String.format(getString(R.string.load_more_comment_list_failed)), Toast.LENGTH_LONG).show();
            }

        }
    };

    private BroadcastReceiver mSubmitCommentCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag must be set before the reload so that its reply takes the merge branch. The
            // reload asks for page 1 however many pages are already loaded.
            isLoadCommentAfterSubmit = true;
            loadCommentList(1, totalSearchedItem);
            Toast.makeText(ctx, String.format(getString(R.string.comment_added)), Toast.LENGTH_LONG).show();
        }
    };
    private BroadcastReceiver mSubmitCommentFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The error code and message come from the extras as text.
            String _err = intent.getStringExtra("err_code");
            String _errMsg = intent.getStringExtra("err_message");
            // A missing (network failure) or empty message falls back to the error code.
            if (_errMsg == null || _errMsg.isEmpty())
                _errMsg = _err;

            // Builds the toast text by appending a %s placeholder to the localized prefix and
            // filling it with the message or code.
            Toast.makeText(ctx, String.format(getString(R.string.failed_to_submit_comment) + " %s", _errMsg), Toast.LENGTH_LONG).show();

        }
    };
    private BroadcastReceiver mDeleteCommentCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the row at the position the adapter stored in editIndex when the action
            // button was tapped. Because the list is shared with the adapter, notifying redraws
            // the list without that row.
            commentList.listOfComments.remove(editIndex);
            mAdapter.notifyDataSetChanged();
            Toast.makeText(ctx, String.format(getString(R.string.comment_removed)), Toast.LENGTH_LONG).show();
        }
    };
    private BroadcastReceiver mDeleteCommentFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the submit and flag failures, this shows only the error code, with no message
            // fallback.
            String _err = intent.getStringExtra("err_code");
            Toast.makeText(ctx, String.format(getString(R.string.failed_to_delete_comment) + " %s", _err), Toast.LENGTH_LONG).show();

        }
    };
    private BroadcastReceiver mFlagCommentCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(ctx, String.format(getString(R.string.comment_flagged)), Toast.LENGTH_LONG).show();
        }
    };
    private BroadcastReceiver mFlagCommentFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String _err = intent.getStringExtra("err_code");
            String _errMsg = intent.getStringExtra("err_message");
            if (_errMsg == null || _errMsg.isEmpty())
                _errMsg = _err;

            Toast.makeText(ctx, String.format(getString(R.string.failed_to_flag_comment) + " %s", _errMsg), Toast.LENGTH_LONG).show();

        }
    };

    /**
     * Scans the loaded comments one by one and compares comment ids without regard to case. The
     * post-submit merge uses it to skip comments already loaded. On an empty list it returns
     * false.
     */
    public boolean listContains(RFComment value){
        boolean result = false;
        for (int i = 0; i < commentList.listOfComments.size(); i++) {
            RFComment rfc = commentList.listOfComments.get(i);
            if (rfc.comment_id.equalsIgnoreCase(value.comment_id)) {
                result = true;
                break;
            }
        }
        return result;
    }

}
