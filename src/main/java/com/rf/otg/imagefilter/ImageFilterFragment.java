/*
 * Lets the user pick one of a fixed set of photo effects and preview it before moving on to
 * tagging. onCreate builds the effect list and filter manager. onCreateView then decodes the image
 * at imagePath, applies the matrix derived from imageUri, round-trips the result through JPEG and
 * shows the current effect applied to it. Effect buttons are built once the button bar height is
 * known; tapping one highlights it and runs the effect on a background task behind a progress
 * dialog. The Next menu item passes the previewed bitmap and effect id to PhotoTagFragment,
 * keeping this fragment on the back stack with its scroll position saved.
 */
package com.rf.otg.imagefilter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rf.otg.R;
import com.rf.otg.camera.PhotoTagFragment;
import com.rf.otg.helper.Helper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ImageFilterFragment extends Fragment {
	
	/**
	 * Links an effect's display name, its ImageFilterManager id and its icon drawable; the name
	 * doubles as the button tag and as the key getEffectIdByName matches on.
	 */
	private class EffectObject {
		public String effectName;
		public int effectId;
		public int effectIconId;
		
		public EffectObject(String effectName, int effectId, int effectIconId){
			this.effectName = effectName; 
			this.effectId = effectId; 
			this.effectIconId = effectIconId;
		}
	}
	
	private String imagePath;
	private Uri imageUri;
	private String missionId;
	private String missionKey;
	
	/**
	 * Passed as both size arguments when decoding the source image, so every preview and cached
	 * effect works on this reduced bitmap.
	 */
	private static int COMPRESSED_SIZE = 256;
	private Bitmap originalImage;
	/**
	 * The JPEG round-tripped copy of originalImage; it is the only bitmap effects are ever applied
	 * to.
	 */
	private Bitmap compressedImage;
	/**
	 * The bitmap currently shown in bigImageView, which goPhotoTagFragment hands on to the next
	 * fragment.
	 */
	private Bitmap afterEffectImage;
	private LinearLayout imageEffectGroup;
	private RelativeLayout buttonGroup; 
	private ImageView bigImageView;
	private ArrayList<EffectObject> effects;
	private ImageFilterManager imageFilterManager;
	private int currentEffectSelected = ImageFilterManager.NONE;
	/**
	 * Tracks the last effect actually applied so a repeated tap on the same button does nothing.
	 */
	private int previousEffectSelected = ImageFilterManager.NONE;
	private ProgressDialog progressDialog = null;
	private HorizontalScrollView horizontalScrollView;
	/**
	 * Scroll offsets saved before leaving for PhotoTagFragment; the fragment instance stays on the
	 * back stack, so they are still set when onCreateView runs again.
	 */
	private int horizontalScrollViewX = 0;
	private int horizontalScrollViewY = 0;
	private RelativeLayout selectedEffectButton;
	
	View.OnClickListener effectHandler = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {	
			
			String effectName = v.getTag().toString();
			currentEffectSelected = getEffectIdByName(effectName);
			
			// Tapping the already selected effect is ignored; otherwise the tapped button is
			// highlighted before the background task starts.
			if(currentEffectSelected != previousEffectSelected) {
				highlightEffectButton((RelativeLayout) v);								
				previousEffectSelected = currentEffectSelected;
				new ApplyEffectToPreview().execute(currentEffectSelected);
			}
		}
	};

	/**
	 * Runs an effect off the UI thread because the first application of an effect may be slow;
	 * later ones come from the manager's map.
	 */
	private class ApplyEffectToPreview extends AsyncTask<Integer, Void, Bitmap> {
		
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}
		
		@Override
		protected Bitmap doInBackground(Integer... params) {			
			// Reads the currentEffectSelected field when the task runs rather than the passed id.
			Bitmap bitmap = imageFilterManager.applyEffect(compressedImage, currentEffectSelected);						
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap afterEffectBitmap) {
			hideProgressDialog();									
			previewImageEffect(afterEffectBitmap);
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		View view = inflater.inflate(R.layout.image_filter_fragment, container, false);
		getActivity().getActionBar().setTitle(R.string.add_effect);
		setHasOptionsMenu(true);
		
		// A null result, e.g. when imagePath is unset or unreadable, leads to removing this
		// fragment instead of building the view.
		Bitmap sourceBitmap = Helper.decodeSampledBitmapFromResource(imagePath,  COMPRESSED_SIZE, COMPRESSED_SIZE);
		if(sourceBitmap == null){
			Toast.makeText(getActivity(), "Data not valid", Toast.LENGTH_LONG).show();
			// Removes this fragment and pops the back stack so the user returns to the previous
			// screen; the inflated view is still returned.
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			getActivity().getSupportFragmentManager().popBackStack();
		}
		else{
			Matrix matrix = Helper.rotateImageUsingMatrix(getActivity().getApplicationContext(), imageUri);
			originalImage = Helper.getAdjustedBitmap(sourceBitmap, matrix);
			// Quality 100 keeps the recompression loss small while giving a decoded bitmap
			// independent of originalImage.
			compressedImage = compressBitmapToJPEG(originalImage, 100);
			
			imageEffectGroup = (LinearLayout) view.findViewById(R.id.image_filter_fragment_image_effect_group);
			bigImageView = (ImageView) view.findViewById(R.id.image_filter_fragment_image_view);			
			// Applied synchronously so the big image shows the current effect at once; on a return
			// from the back stack this is a map hit for the previously chosen effect.
			afterEffectImage = imageFilterManager.applyEffect(compressedImage, currentEffectSelected);			
			bigImageView.setImageBitmap(afterEffectImage);
			horizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.image_filter_fragment_horizontal_scroll_view);
			buttonGroup = (RelativeLayout) view.findViewById(R.id.image_filter_fragment_button_group);
			
			// build the effect buttons once the height of the button bar is known
			buttonGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
				@Override
				public void onGlobalLayout() {					
					// One button per entry in effects, in list order; the button matching
					// currentEffectSelected is highlighted, which restores the selection after
					// returning from the back stack.
					for (int i = 0; i < effects.size(); i++) {
						String effectName = effects.get(i).effectName;
						Bitmap buttonIcon = BitmapFactory.decodeResource(ImageFilterFragment.this.getResources(), effects.get(i).effectIconId);
						RelativeLayout rl = createButton(buttonGroup.getHeight(), effectName, buttonIcon);						
						imageEffectGroup.addView(rl);
						
						if(currentEffectSelected == effects.get(i).effectId) {
							highlightEffectButton(rl);
						}
						
					}			
					// Removed after the first pass so the buttons are not added again on later
					// layouts.
					buttonGroup.getViewTreeObserver().removeGlobalOnLayoutListener(this);			
				}
			});		
			
			// restore the saved scroll position of the effect bar
			horizontalScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {				
				@Override
				public void onGlobalLayout() {
					// Posted so scrollTo runs after the current layout pass has sized the scroll
					// content; scrolling earlier could be clamped to zero.
					horizontalScrollView.post(new Runnable() {						
						@Override
						public void run() {
							horizontalScrollView.scrollTo(horizontalScrollViewX, horizontalScrollViewY);
						}
					});
					horizontalScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		}
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createEffectsList();
		imageFilterManager = new ImageFilterManager();		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_image_filter_fragment, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_image_filter_next_button:
			goPhotoTagFragment();
			break;
		}		
		// Returns false for every item, including the handled Next item.
		return false;
	}

	/**
	 * Builds one effect button: an icon above a bold label, sized from the button bar height. For
	 * a height of 200 the label is 50 tall, the icon 148 (200 - 50 - 2), and the width comes from
	 * the icon's proportions at a height of 170 (200 - 30).
	 */
	private RelativeLayout createButton(int scrollViewHeight, String effectName,
			Bitmap buttonIcon) {
		RelativeLayout rl = new RelativeLayout(getActivity());
		
		int paddingLeftRight = 30;
		int rlWidth = Helper.getRatioWidth(buttonIcon.getWidth(), buttonIcon.getHeight(), scrollViewHeight-paddingLeftRight);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(rlWidth, scrollViewHeight);
		rl.setLayoutParams(param);
		
		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(buttonIcon);
		iv.setAdjustViewBounds(true);
		
		int textViewHeight = scrollViewHeight/4;
		RelativeLayout.LayoutParams ivParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, scrollViewHeight - textViewHeight - 2);
		ivParam.setMargins(0, 5, 0, 5);
		ivParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.addView(iv, ivParam);
		
		TextView tv = new TextView(getActivity());
		tv.setText(effectName);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextColor(getResources().getColor(R.color.white));
		tv.setGravity(Gravity.CENTER);		
		// The label is 10 narrower than the button and sits 5 above its bottom edge.
		RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(rlWidth-10, textViewHeight);
		tvParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tvParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		tvParam.setMargins(0, 0, 0, 5);
		rl.addView(tv, tvParam);
		
		rl.setOnClickListener(effectHandler);
		// The tag carries the display name, which effectHandler turns back into an effect id.
		rl.setTag(effectName);
		
		return rl;
	}
	
	private void previewImageEffect(Bitmap bitmap) {
		// Stored as well as shown, so Next passes on exactly what the user previewed.
		afterEffectImage = bitmap;
		bigImageView.setImageBitmap(bitmap);
	}
	
	private void createEffectsList() {
		effects = new ArrayList<EffectObject>();	
		// List order is the button order in the scroll bar; NONE comes first so the unfiltered
		// image is selectable.
		effects.add(new EffectObject(getString(R.string.none), ImageFilterManager.NONE, R.drawable.ic_eff_none));
		effects.add(new EffectObject(getString(R.string.sunny), ImageFilterManager.EFFECT_1, R.drawable.ic_eff_1));
		effects.add(new EffectObject(getString(R.string.expose), ImageFilterManager.EFFECT_2, R.drawable.ic_eff_2));
		effects.add(new EffectObject(getString(R.string.mystery), ImageFilterManager.EFFECT_3, R.drawable.ic_eff_3));
		effects.add(new EffectObject(getString(R.string.enhance), ImageFilterManager.EFFECT_4, R.drawable.ic_eff_4));
		effects.add(new EffectObject(getString(R.string.warm), ImageFilterManager.EFFECT_5, R.drawable.ic_eff_5));	
		effects.add(new EffectObject(getString(R.string.retro), ImageFilterManager.EFFECT_6, R.drawable.ic_eff_6));
		effects.add(new EffectObject(getString(R.string.grayscale), ImageFilterManager.EFFECT_7, R.drawable.ic_eff_7));
		effects.add(new EffectObject(getString(R.string.monochrome), ImageFilterManager.EFFECT_8, R.drawable.ic_eff_8));
		effects.add(new EffectObject(getString(R.string.vintage), ImageFilterManager.EFFECT_9, R.drawable.ic_eff_9));
		effects.add(new EffectObject(getString(R.string.cherry), ImageFilterManager.EFFECT_10, R.drawable.ic_eff_10));
		effects.add(new EffectObject(getString(R.string.dawn), ImageFilterManager.EFFECT_11, R.drawable.ic_eff_11));
		effects.add(new EffectObject(getString(R.string.glow), ImageFilterManager.EFFECT_12, R.drawable.ic_eff_12));
		effects.add(new EffectObject(getString(R.string.fade), ImageFilterManager.EFFECT_13, R.drawable.ic_eff_13));
		effects.add(new EffectObject(getString(R.string.burnt), ImageFilterManager.EFFECT_14, R.drawable.ic_eff_14));				
	}
	
	/**
	 * Case-insensitive match on display name; the first match wins and an unknown name yields
	 * NONE.
	 */
	private int getEffectIdByName(String effectName) {
		for(int i=0; i<effects.size(); i++) {
			EffectObject eo = effects.get(i);
			if(eo.effectName.equalsIgnoreCase(effectName)) {
				return eo.effectId;
			}
		}
		return ImageFilterManager.NONE;		
	}
	
	/**
	 * Encodes the bitmap to an in-memory JPEG and decodes those bytes again, returning a new
	 * bitmap.
	 */
	private Bitmap compressBitmapToJPEG(Bitmap bitmap, int quality) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(); 
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os); 
		byte[] array=os.toByteArray(); 
		Bitmap decodedImage = BitmapFactory.decodeByteArray(array, 0, array.length);
		return decodedImage;
	}
		
	private void showProgressDialog() {
		// Only one dialog is kept at a time, so overlapping calls do not stack dialogs.
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading));
		}
	}
	
	private void hideProgressDialog() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			// Cleared so the next showProgressDialog creates a fresh dialog.
			progressDialog = null;
		}
	}
	
	private void goPhotoTagFragment() {
		// Saved before the transaction so the scroll bar can be restored when the user comes back.
		horizontalScrollViewX = horizontalScrollView.getScrollX();
		horizontalScrollViewY = horizontalScrollView.getScrollY();
		
		// Dismissed so the dialog does not remain over the next fragment.
		hideProgressDialog();
		
		PhotoTagFragment newFragment = new PhotoTagFragment();
		newFragment.setTagImage(imagePath, imageUri, missionId, missionKey, afterEffectImage, currentEffectSelected);
		FragmentTransaction transaction =
				getActivity().getSupportFragmentManager().beginTransaction();		
		transaction.replace(R.id.photo_upload_main_activity_fragment_content, newFragment);
		// Kept on the back stack so Back returns here with this instance's fields intact.
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	@SuppressLint("NewApi")
	private void highlightEffectButton(RelativeLayout rl) {
		if(selectedEffectButton != null) {
			// setBackground only exists from Jelly Bean on, so earlier versions use the older
			// setBackgroundDrawable; both clear the previous highlight.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				selectedEffectButton.setBackgroundDrawable(null);
			}
			else {
				selectedEffectButton.setBackground(null);
			}
		}				
		rl.setBackgroundResource(R.drawable.image_filter_fragment_effect_selected_hightlight);
		// Only one button holds the highlight at a time.
		selectedEffectButton = rl;
	}
	
	/**
	 * Must be called before the fragment's view is created, since onCreateView decodes imagePath
	 * and reads imageUri.
	 */
	public void setImageTag(String imagePath, Uri imageUri, String missionId, String missionKey) {
		this.imagePath = imagePath;
		this.imageUri = imageUri;
		this.missionId = missionId;
		this.missionKey = missionKey;
	}
	
}
