/*
 * Shows one mission's details and a paged grid of its photos, and lets the user join it by taking
 * or picking a photo. onActivityCreated registers four local broadcast receivers and asks for page
 * 1; the receivers fill the labels, build the grid or append later pages, and hide the spinners.
 * Scrolling near the end calls loadMoreData, with isLoadMore and isLastPage stopping repeat or
 * extra requests. The fragment also acts as the ImageDetailDataSource for the pager opened on a
 * tap, so both share photoList and the paging flags. Joining runs from the menu through the camera
 * or gallery result, a resolution check, and PhotoUploadMainActivity.
 */
package com.rf.otg.mission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.api.library.v1.models.RFMission;
import com.rf.api.library.v1.models.RFMissionDetail;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;
import com.rf.otg.MainActivity;
import com.rf.otg.R;
import com.rf.otg.camera.CameraAction;
import com.rf.otg.camera.PhotoUploadMainActivity;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.ImageHelper;
import com.rf.otg.image.ui.ImageDetailDataSource;
import com.rf.otg.image.ui.ImageDetailPager;
import com.rf.otg.image.ui.ImageThumbGridAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class MissionDetailMainFragment extends Fragment implements AdapterView.OnItemClickListener, ImageDetailDataSource
{
	private static final String TAG = "ImageGridFragment"; //$NON-NLS-1$

    private RFApplication mApp; 
    /**
     * Handle of the pending photo-page request; LoadThumbImages cancels it before starting the
     * next, so this fragment has at most one page request running.
     */
    private Future<?> mPhotosListRequest;
    private Future<?> mMisionDetailRequest;
    
    private LocalBroadcastManager bm;

	/**
	 * Static, so the index is shared by every instance of this fragment; the detail pager reads
	 * and writes it through the data-source methods.
	 */
	static int selectedPhotoIndex;//current selected image		
		
	int currentColumn;
	private GridView mGridView;
	private ImageThumbGridAdapter mAdapter;
	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private Uri selectedImageUri;
	private String selectedImagePath;
	
	ImageView missionThumb;
	TextView missionTitle;
	TextView missionDesc;
	TextView cashValue;
	TextView daysLeftLbl;
	TextView photosLbl;
	TextView winnerLbl;
	/**
	 * One-based page number of the last requested photo page. loadMoreData raises it before
	 * asking, and an empty or failed load-more reply lowers it again.
	 */
	int currentPage = 1;	
	final int totalSearchedItem = 20;
	boolean isLoadMore = false;
	boolean isLastPage = false;
	/**
	 * Number of items still below the visible ones at which the next page is fetched; see the
	 * worked numbers in onScroll.
	 */
	int visibleThreshold = 10;	
	/**
	 * Stays null until the first non-empty page arrives. Later pages are appended into this same
	 * object rather than replacing it, because the grid adapter was built on it.
	 */
	public RFPhotoList photoList;
	int feeds = 0;
	int totalItem = 40;
	RelativeLayout layoutWinner;
	
	int scrollY = 0;
		
	RFMission missionObj;
	RFMissionDetail missionDetailObj;
	private TextView labelText;
	String missionAction = null;
	String missionId = null;
	String missionKey = null;
	/**
	 * Compared case-insensitively with "true" in onCreateOptionsMenu to pick the menu for ended
	 * missions.
	 */
	String isCompleted = "false";
	Button btnExample;
	public List<RFPhoto> listOfSamples = new ArrayList<RFPhoto>();
	public List<RFPhoto> listOfWinners = new ArrayList<RFPhoto>();
	public List<RFPhoto> photos;
	ProgressBar progressBar;
	ProgressBar progressBar_dayleft;
	ProgressBar progressBar_photos;
	ProgressBar progressBar_winner;
	ProgressBar progressBar_gridview;


	
	public MissionDetailMainFragment() {}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.mission_detail_main_fragment, container, false);
	     
        currentColumn = 0;
        
        missionThumb = (ImageView) view.findViewById(R.id.imageView_mission_detail_thumb);
        missionTitle = (TextView) view.findViewById(R.id.textView_mission_detail_title_top);
        missionDesc = (TextView) view.findViewById(R.id.textView_mission_detail_description_top);
        cashValue = (TextView) view.findViewById(R.id.textView_star_count);
        daysLeftLbl = (TextView) view.findViewById(R.id.TextView_mission_dayleft);
        photosLbl = (TextView) view.findViewById(R.id.TextView_mission_photos);
        winnerLbl = (TextView) view.findViewById(R.id.TextView_mission_winner);
        btnExample = (Button) view.findViewById(R.id.button_example);
		labelText = (TextView) view.findViewById(R.id.mission_noDisplayLabel);
		progressBar = (ProgressBar)view.findViewById(R.id.progressBar_mission_detail_top);
		progressBar_dayleft = (ProgressBar)view.findViewById(R.id.progressBar_mission_detail_dayleft);
		progressBar_photos = (ProgressBar)view.findViewById(R.id.progressBar_mission_detail_photos);
		progressBar_winner = (ProgressBar)view.findViewById(R.id.progressBar_mission_detail_winner);
		progressBar_gridview = (ProgressBar)view.findViewById(R.id.progressBar_mission_detail_gridview);

        mGridView = (GridView) view.findViewById(R.id.gridView_mission_detail);
        layoutWinner = (RelativeLayout) view.findViewById(R.id.layoutWinner);
        // Default text for missionAction; the join menu item shows it as a toast until mission
        // details arrive with a real action.
        missionAction = getString(R.string.no_item_to_display);
        
        if(mGridView != null) {
        	mGridView.invalidateViews();
        	mGridView.setOnItemClickListener(this);
		}
        
        // Opens the example viewer on the sample photos from the last mission-detail reply,
        // starting at the first one because the viewer's static index is reset to 0.
        btnExample.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		        Intent mExampleAct = new Intent(getActivity(), MissionExampleActivity.class);		
		        mExampleAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        
		        Bundle bundle = new Bundle(); 
		        bundle.putSerializable("kListOfSamples", (Serializable) listOfSamples);
		        mExampleAct.putExtras(bundle);
		        MissionExampleActivity.selectedPhotoIndex = 0;
		        startActivity(mExampleAct);				
			}        	
        
        });
        
        setHasOptionsMenu(true);
        
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_detail_thumbnail_width);
		mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
		
		// The mission id comes from the host activity's intent extra "missionId", so the first
		// page request in onActivityCreated uses it.
		final Intent intent = getActivity().getIntent();
		if(intent != null) {
			missionId = intent.getStringExtra("missionId");
		}
		
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().getActionBar().setTitle(R.string.activities_details);
		
		// Spinners are shown and hidden by alpha, not by visibility, so they keep their layout
		// space; the receivers set the alpha to 0 when a reply arrives.
		progressBar.setAlpha(1.0f);
		progressBar_dayleft.setAlpha(1.0f);
		progressBar_photos.setAlpha(1.0f);
		progressBar_winner.setAlpha(1.0f);
		progressBar_gridview.setAlpha(1.0f);
		bm = LocalBroadcastManager.getInstance(getActivity()); 		
		
		// Receivers are registered before LoadThumbImages runs, so a reply cannot arrive before
		// something is listening. They stay registered until onDestroy.
		bm.registerReceiver(mMissionDetailCompleted, new IntentFilter("GetMissionDetailCompleted"));
        bm.registerReceiver(mMissionDetailFailed, new IntentFilter("GetMissionDetailFailed"));
        bm.registerReceiver(mPhotoListCompleted, new IntentFilter("GetMissionPhotoListCompleted"));
        bm.registerReceiver(mPhotoListFailed, new IntentFilter("GetMissionPhotoListFailed"));
        
		LoadThumbImages(currentPage, missionId);
        
        // Restores the camera output URI set in dispatchCaptureImageAction, so a camera result
        // that carries no data can still be found after the fragment is recreated.
        if(savedInstanceState != null) {
        	String tempUri = savedInstanceState.getString("kUri");
            selectedImageUri = Uri.parse(tempUri);
        }	
	}

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Formatting with %s turns the URI into its string form for the bundle; onActivityCreated
        // parses it back.
        outState.putString("kUri", String.format("%s", selectedImageUri));
    }
	
    /**
     * Cancels any earlier page request, sets the client timeout to 30000 and asks for page pageNum
     * of the mission's photos. Nothing is returned here; this fragment takes photo lists only
     * through the receivers registered in onActivityCreated.
     */
    public void LoadThumbImages(int pageNum, String mId)
    {
        mApp = (RFApplication)getActivity().getApplication();
        mApp.getService().getClient().cancel(getActivity(), true, mPhotosListRequest);
        mApp.getService().getClient().setTimeout(30000);
        
        mPhotosListRequest = mApp.getService().getMissionPhotoList(mId, pageNum);
    }	
	
	/**
	 * Stores the mission id and the completed flag and starts a mission-detail request, after
	 * cancelling any earlier one. The completed flag decides which options menu
	 * onCreateOptionsMenu inflates.
	 */
	public void GetMissionDetail(String username, String missionId, String isCompleted)
	{
		mApp = (RFApplication)getActivity().getApplication();
		mApp.getService().getClient().cancel(getActivity(), true, mMisionDetailRequest);
		mApp.getService().getClient().setTimeout(30000);
		this.missionId = missionId;
        mMisionDetailRequest = mApp.getService().getMissionDetail(username, missionId);
        this.isCompleted = isCompleted;
	}
	
	/**
	 * Called once, on the first non-empty photo page. It binds the adapter to photoList, adds the
	 * scroll paging, and sizes the grid cells once the grid has been laid out and its width is
	 * known.
	 */
	private void setAdapterAndDrawGridView()
	{	
		
        mAdapter = new ImageThumbGridAdapter(getActivity(), photoList);
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i)
			{
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, 
					int visibleItemCount,int totalItemCount)
			{							
				if (photoList != null)
				{		
					// Once the current page reaches the reply's page count, isLastPage stays true
					// and no more pages are asked for.
					if(currentPage >= photoList.pages) {
						isLastPage = true;
					}
					
	                if(!isLastPage) //not at last page yet
	                {		                
	                    if (!isLoadMore)// not loading data yet
	                    {
	                    	// Example: 40 items loaded, 12 visible, first visible at 18 gives
	                    	// 40-12=28 and 10+18=28, so the next page loads; with the first
	                    	// visible at 17 it is 28 against 27, and nothing happens.
	                    	if (totalItemCount - visibleItemCount <= visibleThreshold + firstVisibleItem) {
	                    		// Set before the request so the many onScroll calls that follow do
	                    		// not start it again; the photo receivers clear it when the page
	                    		// arrives or fails.
	                    		isLoadMore = true;	   	                    		
	                    		loadMoreData();	     
	                    	}	                            
	                    }
	                }	            					
				}
			}
		});
		
		mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() 
            {
        		// A fixed column count, when set, wins; otherwise columns are worked out once from
        		// the thumbnail size and then kept.
        		if (currentColumn != 0)
        		{
        		    final int columnWidth = (mGridView.getWidth()/currentColumn) - mImageThumbSpacing; 
                    mAdapter.setNumColumns(currentColumn);
                    mAdapter.setItemHeight(columnWidth);
        		}
        		else {
        		    if (mAdapter.getNumColumns() == 0) {
                        // Example: a 1080-pixel grid with 200-pixel thumbnails and 10-pixel
                        // spacing gives 1080/210=5 columns, with integer division, and cells of
                        // 1080/5-10=206 pixels high. A width of 0 before layout gives 0 columns,
                        // so nothing is set and a later layout pass tries again.
                        int numColumns = (int) Math.floor(mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                        if (numColumns > 0) {
                            final int columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                            mAdapter.setNumColumns(numColumns);
                            mAdapter.setItemHeight(columnWidth);                                
                        }
                    }	
        		}
            }
        });	
	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Completed missions get their own menu; any other value of isCompleted gets the normal
		// menu with the join item.
		if(isCompleted.equalsIgnoreCase("true")) {
			inflater.inflate(R.menu.mission_detail_menu_ended, menu);
		} else
			inflater.inflate(R.menu.mission_detail_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  boolean flag = false;
	  switch (item.getItemId()) {
	  case android.R.id.home:
		  final Intent missionI = new Intent(getActivity(), MainActivity.class);
		  missionI.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  startActivity(missionI);
		  break;
	  case R.id.menu_mission_detail_join:
		  // Only a mission whose action is "contest" can be joined by uploading a photo. Otherwise
		  // the toast shows missionAction, which may be the default text or the detail-failure
		  // message.
		  if(missionAction.equalsIgnoreCase("contest")) {
			final CameraAction cam = new CameraAction();
			cam.promptUploadImage(getActivity(), this);
		  } else
			  Toast.makeText(getActivity(), missionAction, Toast.LENGTH_SHORT).show();
		  
		  break;
	  default:
	    flag = super.onOptionsItemSelected(item);        
	    break;
	  }       
	  return flag;
	}
	
	/**
	 * The action code also serves as the request code: 0 launches the camera, 1 launches the
	 * gallery picker, and any other code does nothing. onActivityResult switches on the same two
	 * values.
	 */
	public void dispatchCaptureImageAction(final int actionCode) {
		switch (actionCode) {
		case 0:
			final Intent _intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			// The output URI is kept in the field because the camera result may come back without
			// data. onSaveInstanceState keeps it across recreation.
			selectedImageUri = Uri.fromFile( ImageHelper.getOutputPhotoFile() );
			_intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
			startActivityForResult( _intent, actionCode );						
			break;
		case 1:
			final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "Select File"),actionCode);
			break;
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			// Cleared so that a stale path is never sent to the upload screen; the branches that
			// copy the image leave it null.
			selectedImagePath = null;				
			switch(requestCode) {
			case 0:										
				// Some camera apps return the image URI in the result; otherwise the URI chosen
				// before launch is used.
				if(data != null && data.getData() != null) {
					selectedImageUri = data.getData();					
					selectedImagePath = selectedImageUri.getPath();
				} else
					selectedImagePath = selectedImageUri.getPath();
				
				checkImageQualification(selectedImageUri);
				
				break;
			case 1:
				selectedImageUri = data.getData();
				
				// DATA gives a file path for ordinary media. DISPLAY_NAME is only tested for
				// presence, as the condition for copying images from the gallery providers.
				final String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
		        final Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
		        if(cursor != null) {
					cursor.moveToFirst();
					final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

					// Images from these gallery providers are copied to a local file by
					// ImageHelper.getPicasaOutput on a worker thread, and checked on the UI thread. This
					// happens only when the cursor has a display-name column.
					if(selectedImageUri.toString().startsWith("content://com.android.gallery3d") || 
							selectedImageUri.toString().startsWith("content://com.sec.android.gallery3d") || 
							selectedImageUri.toString().startsWith("content://com.google.android.gallery3d")){
						
						if(cursor.getColumnIndex(filePathColumn[1]) != -1) {
							new Thread(new Runnable() {
								public void run() {
									selectedImageUri = Uri.fromFile( ImageHelper.getPicasaOutput(getActivity(), selectedImageUri) );
									getActivity().runOnUiThread(new Runnable() {
										public void run() {
											checkImageQualification(selectedImageUri);
										}
									});
								}
							}).start();					
						}

					} else {
						// Ordinary media store items have a real file path, which is passed on to
						// the upload screen as image_path.
						selectedImagePath = cursor.getString(columnIndex);
						checkImageQualification(selectedImageUri);
					}
						
					
		        } else {
		        	// Without a cursor, the URI is still copied to a local file on a worker thread
		        	// when it is not empty, and is then checked on the UI thread.
		        	if(selectedImageUri != null && selectedImageUri.toString().length() > 0) {
						new Thread(new Runnable() {
							public void run() {
								selectedImageUri = Uri.fromFile( ImageHelper.getPicasaOutput(getActivity(), selectedImageUri) );
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										checkImageQualification(selectedImageUri);
									}
								});
							}
						}).start();		        		
		        	}
		        }
		        // Closing here is done after the branches; the worker threads use only the URI,
		        // not the cursor.
		        if(cursor != null) {
		        	cursor.close();
		        }
				break;
			}
			
		} else if (resultCode == Activity.RESULT_CANCELED) {
			Log.e( "Debug", "Take photo cancelled!" );
		}		
	}
	
	/**
	 * Passes the image on to the upload screen only if ImageHelper accepts its resolution;
	 * otherwise it shows a dialog that only dismisses. The mission id and keyword sent along come
	 * from the latest mission-detail reply.
	 */
	private void checkImageQualification(Uri _uriPath)
	{
		boolean proceedToNextStep = ImageHelper.checkImageResolution(getActivity().getApplicationContext(), _uriPath);
		if(proceedToNextStep) {
			final Intent upPhotoIntent = new Intent(getActivity().getApplicationContext(), PhotoUploadMainActivity.class);
			upPhotoIntent.putExtra("missionId", missionId);
			upPhotoIntent.putExtra("missionKey", missionKey);
			upPhotoIntent.putExtra("image_path", selectedImagePath);
			upPhotoIntent.putExtra("image_uri", String.format("%s", selectedImageUri));
			
			startActivity(upPhotoIntent);
		} else {
			final AlertDialog.Builder sizeAlert = new AlertDialog.Builder(getActivity());
			sizeAlert.setTitle(R.string.image_resolution_invalid);
			sizeAlert.setMessage(R.string.image_less_than_required_resolution_to_be_upload_please_choose_another_image);
			sizeAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.cancel();
				}
			});
			sizeAlert.show();
		}
	}

	@Override
	public boolean isTabBarVisibleOnView() {
		return false;
	}

    @Override
    public int numberOfPhotos() {
        // Requires that the first photo page has arrived; photoList is null before then.
        return photoList.photos.size();
    }

    @Override
    public int getSelectedPhotoIndex() {
        return selectedPhotoIndex;
    }
    
    @Override
    public void setSelectedPhotoIndex(int idx){    	
    	selectedPhotoIndex = idx;
    }    

    @Override
    public RFPhotoList getPhotoList() {    	
        return photoList;
    }
    
    /**
     * Lets the detail pager write back a changed photo in place; idx must be within the loaded
     * photos.
     */
    @Override
    public void replaceUpdatedPhotoAtIndex(final int idx, RFPhoto p) {
    	photoList.photos.set(idx, p);
    }

	/**
	 * Reports the last requested page, which the pager can use when it asks for more pages through
	 * loadMoreData.
	 */
	@Override
	public int getTotalViewedPage() {
		return currentPage;
	}
	
	@Override
	public boolean getIsAtLastPage() {
		return isLastPage;
	}

	@Override
	public void setIsAtLastPage(final boolean stat) {
		isLastPage = stat;
	}

	@Override
	public boolean getIsLoadingMoreData() {
		return isLoadMore;
	}

	@Override
	public void setIsLoadingMoreData(final boolean stat) {
		isLoadMore = stat;
	}
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Each of the four receivers registered in onActivityCreated is removed here to match.
		bm.unregisterReceiver(mMissionDetailCompleted);	
		bm.unregisterReceiver(mMissionDetailFailed);
		bm.unregisterReceiver(mPhotoListCompleted);	
		bm.unregisterReceiver(mPhotoListFailed);
	}	
	
	@Override
    public void onPause() {
        super.onPause();
		// The receivers stay until onDestroy, so details or a page arriving while paused still
		// update the screen.
    }	
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Redraws the cells on return, for example from the pager or the upload screen, without
	    // reloading any data.
	    if(mGridView != null) {
	    	mGridView.invalidateViews();
	    }
	}
    
	/**
	 * Handles a photo page. A total of 0 shows the empty label; when a list already exists, that
	 * reply was a load-more, so the page counter steps back. The first non-empty page becomes
	 * photoList and builds the grid. Later pages copy the paging fields, append their photos,
	 * follow the reply's page number, clear isLoadMore, refresh the adapter and send
	 * "loadMoreSuccess".
	 */
	private BroadcastReceiver mPhotoListCompleted = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {            	            	            	        	            	        	            
        	
        	final RFPhotoList _photoList = (RFPhotoList) intent.getExtras().getParcelable( "result" );
    		photosLbl.setText(String.valueOf(_photoList.total));

        	// The photo count label is set from the reply's total before this check, so it shows 0
        	// for an empty mission as well.
        	if(_photoList.total == 0) {
        		labelText.setVisibility(View.VISIBLE);
        		mGridView.setVisibility(View.INVISIBLE);
        		
        		if(photoList != null) {        			
        			isLoadMore = false;
        			currentPage--;
        		}

        	} else {
        		if(photoList == null) {
        			photoList = _photoList;
            		labelText.setVisibility(View.INVISIBLE);
            		mGridView.setVisibility(View.VISIBLE);        			
        			
        			if(photoList != null)
        			{   
        	            setAdapterAndDrawGridView();	
        			}        			
        			
        		} else {
        			// The extra is read a second time here; its paging fields and photos are
        			// copied into the existing list so the adapter keeps the same object.
        			final RFPhotoList tempPL = (RFPhotoList) intent.getExtras().getParcelable("result");
                	photoList.page =  tempPL.page;
                	photoList.pages =  tempPL.pages;
                	photoList.perPage =  tempPL.perPage;
                	photoList.total =  tempPL.total;
                	
                	for(int i=0; i<tempPL.photos.size(); i++) {
                		final RFPhoto rfp = tempPL.photos.get(i);
                		photoList.photos.add(rfp);
                	}
        			
    				// The page number from the reply replaces the local count, so the two stay in
    				// step even if a request was cancelled along the way.
    				currentPage = photoList.page;
    				isLoadMore = false;		            
    	            mAdapter.notifyDataSetChanged();
    	            bm.sendBroadcast(new Intent("loadMoreSuccess"));        			
        		}
        		
        	}
        	
        	progressBar_gridview.setAlpha(0.0f);
        	progressBar_photos.setAlpha(0.0f);
		}
	};	
	
	private BroadcastReceiver mPhotoListFailed = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {   
			Toast.makeText(context, String.format(getString(R.string.get_photo_list_failed)), Toast.LENGTH_SHORT).show();			
			// A failed load-more steps the page counter back and allows loading again, as an
			// empty page does. The spinners stop as after a reply.
			if(photoList != null) {
				isLoadMore = false;
				currentPage--;
				bm.sendBroadcast(new Intent("loadMoreFailed"));
			}
			progressBar_gridview.setAlpha(0.0f);
			progressBar_photos.setAlpha(0.0f);
		}
	};	

	/**
	 * The same "result" extra is read as both RFMission and RFMissionDetail. The mission fields
	 * fill the labels, missionId, missionKey and missionAction, and the detail fields give the
	 * samples, the single winning photo and the winner status.
	 */
	private BroadcastReceiver mMissionDetailCompleted = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {            	            	            	        	            	        	            
        	
        	missionObj = (RFMission) intent.getExtras().getParcelable( "result" );
    		missionDetailObj = (RFMissionDetail) intent.getExtras().getParcelable( "result" );
    		
    		listOfWinners = new ArrayList<RFPhoto>();
    		listOfWinners.add(missionDetailObj.winningPhoto);
    		
    		listOfSamples = missionDetailObj.listOfSamples;
    		missionId = missionObj.mission_id;
    		missionKey = missionObj.keyword;
    		
    		cashValue.setText(missionObj.cash);
    		missionTitle.setText(missionObj.title);
    		missionDesc.setText(missionObj.desc);
    		daysLeftLbl.setText(missionObj.day_left);
    		
    		final String winnerStatus;
    		// A pending winner shows the "open" text and leaves the winner row without a click
    		// listener. Any other status shows "show" and makes the row open the winning photo in
    		// the example viewer.
    		if(missionDetailObj.winningStat.equalsIgnoreCase("pending"))
    			winnerStatus = getString(R.string.open);
    		else {
    			winnerStatus = getString(R.string.show);
    			
        		layoutWinner.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
				        Intent mExampleAct = new Intent(getActivity(), MissionExampleActivity.class);		
				        mExampleAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        
				        Bundle bundle = new Bundle(); 
				        bundle.putSerializable("kListOfSamples", (Serializable) listOfWinners);
				        mExampleAct.putExtras(bundle);
				        MissionExampleActivity.selectedPhotoIndex = 0;
				        startActivity(mExampleAct);				
					}        	
    			
    			});  
    			
    		}
    		
    		winnerLbl.setText(winnerStatus);

    		missionAction = missionObj.action;

    		progressBar.setAlpha(0.0f);
    		progressBar_dayleft.setAlpha(0.0f);
    		progressBar_winner.setAlpha(0.0f);
		}
	};	
	
	/**
	 * Replacing missionAction with the failure text makes a later tap on join show this message
	 * rather than start an upload. The detail spinners are left running.
	 */
	private BroadcastReceiver mMissionDetailFailed = new BroadcastReceiver() {
		public void onReceive(final Context context, final Intent intent) {   
			Toast.makeText(context, String.format(getString(R.string.get_mission_details_failed)), Toast.LENGTH_SHORT).show();
			missionAction = getString(R.string.get_mission_details_failed);
		}
	};
	
	
	/**
	 * Raises the page count before the request, so the reply handlers can lower it again if the
	 * page comes back empty or fails.
	 */
	@Override                                  
	public void loadMoreData() {
		currentPage += 1;
		LoadThumbImages(currentPage, missionId);
	}
	
    /**
     * Stores the tapped position as the shared selection and swaps in the detail pager, using this
     * fragment as its data source. Adding the change to the back stack makes Back return to the
     * grid.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        selectedPhotoIndex = position;
        
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final ImageDetailPager df = new ImageDetailPager();        
        df.dataSource = this;
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.fragment_mission_main, df, "kImgDetailPager");
        ft.addToBackStack(null);
        ft.commit();        
        
    }		
}
