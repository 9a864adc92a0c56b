/*
 * Lets the user type a description for a chosen image before moving on to the license step. The
 * caller passes in the image data through setTagImage. onCreateView then shows the bitmap, opens
 * the keyboard and offers to reuse the last description saved under DESCRIPTION_CACHE. The Next
 * menu item saves the text to that cache and checks its length. When the text is 3 to 100
 * characters long, it adds a PhotoUploadLicenseFragment that carries the same image data plus the
 * description.
 */
package com.rf.otg.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rf.api.library.v1.core.KeywordTag;
import com.rf.otg.R;
import com.rf.otg.general.RFApplication;
import com.rf.otg.helper.Helper;

import java.util.ArrayList;

public class PhotoDescriptionFragment extends Fragment {

    /**
     * Set only by setTagImage. It is shown in the image view and passed on to the next fragment.
     */
    private Bitmap displayBitmap;
    /**
     * imagePath, imageUri, keywordArr, missionId and effectId are not read on this screen; they
     * are only passed on to PhotoUploadLicenseFragment.
     */
    String imagePath;
    Uri imageUri;
    Bitmap selectedBitmap;
    Context mContext;
    EditText descriptionText;
    String imgDescription = null;
    ArrayList<KeywordTag> keywordArr;
    String missionId = null;
    RelativeLayout customActionMode;
    private RFApplication mApp;
    String previous_description;
    /**
     * Preference key that holds the last description entered, so it can be offered again the next
     * time this screen opens.
     */
    private static String DESCRIPTION_CACHE = "DESCRIPTION_CACHE";
    int effectId;

    InputMethodManager lManager;
    Activity tagMainAct;
    LinearLayout descriptionLayout;
    ImageView mImageView2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_description_fragment,
                container, false);

         customActionMode = (RelativeLayout) view.findViewById(R.id.photo_description_fragment_custom_action_mode);




        mImageView2 = (ImageView) view.findViewById(R.id.imageView_uploadImage_two);
        descriptionText = (EditText) view.findViewById(R.id.textView_description_tag);

        // Registers this fragment's menu and asks the activity to rebuild its options, so that
        // onCreateOptionsMenu runs.
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(descriptionText, InputMethodManager.SHOW_FORCED);

        // displayBitmap comes from setTagImage, so that call must happen before the view is
        // created.
        mImageView2.setImageBitmap(displayBitmap);

        descriptionText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When the keyboard's action key is pressed, the first character is upper-cased by
                // hand. For example, "dog" becomes "D" + "og" = "Dog". The result then goes
                // through Helper.capSentenceFirstCharacter before it is written back to the field.
                imgDescription = descriptionText.getText().toString();
                if (imgDescription != null || !imgDescription.equalsIgnoreCase("")) {
                    if (imgDescription.length() > 1) {
                        String firstChar = imgDescription.substring(0, 1).toUpperCase();
                        String leftChar = imgDescription.substring(1, imgDescription.length());
                        imgDescription = firstChar + leftChar;
                    } else {
                        imgDescription = imgDescription.toUpperCase();
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(Helper.capSentenceFirstCharacter(imgDescription));
                    }
                }

                InputMethodManager mgr = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(descriptionText.getWindowToken(), 0);
                // Returning false leaves the action unhandled, so the default editor behaviour
                // still runs after the keyboard is hidden.
                return false;
            }
        });

        // mApp must be set before promptImportPreviousDescription runs, because that method reads
        // the cache through it.
        mApp = (RFApplication) getActivity().getApplication();
        promptImportPreviousDescription(view);


        return view;
    }

    /**
     * Stores everything this screen and the next step need. Call it right after constructing the
     * fragment and before it is added.
     */
    public void setTagImage(String imagePath, Uri imageUri,
                            ArrayList<KeywordTag> keywordTag, String missionId, Bitmap bitmap, int effectId) {
        this.imagePath = imagePath;
        this.imageUri = imageUri;
        this.keywordArr = keywordTag;
        this.missionId = missionId;
        this.displayBitmap = bitmap;
        this.effectId = effectId;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle(getString(R.string.image_description));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or other fragments, so only the description menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.photo_description_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_description_next:

                // The text is cached before validation, so an empty or out-of-range description
                // still replaces the previously cached one.
                imgDescription = Helper.capSentenceFirstCharacter(descriptionText.getText().toString());
                mApp.getService().savePreferencesForKey(DESCRIPTION_CACHE, imgDescription);
                InputMethodManager im = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                //image description validation check
                if (imgDescription.length() == 0) {
                    // Length is measured on the capitalised text with no trimming. A length of 0
                    // shows this error, 3 to 100 goes on, and 1, 2 or over 100 shows the range
                    // error. For example, "ab" (length 2) reaches the last branch.
                    AlertDialog.Builder keywordBuilder = new AlertDialog.Builder(
                            getActivity());
                    keywordBuilder
                            .setTitle(getString(R.string.description_error));
                    keywordBuilder
                            .setMessage(getString(R.string.please_enter_description_for_this_image));
                    keywordBuilder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });

                    keywordBuilder.show();

                } else if (imgDescription.length() <= 100
                        && imgDescription.length() >= 3) {
                    //display fragment
                    PhotoUploadLicenseFragment newFragment = new PhotoUploadLicenseFragment();

                    // Hands over the same image data received in setTagImage, unchanged, together
                    // with the checked description.
                    newFragment.setImageDescription(imagePath, imageUri,
                            imgDescription, keywordArr, missionId, displayBitmap, effectId);

                    // Uses add rather than replace, so this fragment's view stays in place beneath
                    // the license fragment.
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                    // Add this fragment to the content view and put the
                    // transaction on the back stack so the user can navigate back
                    transaction
                            .add(R.id.photo_upload_main_activity_fragment_content,
                                    newFragment);
                    transaction.addToBackStack(null);

                    // Commit the transaction
                    transaction.commit();
                } else {

                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.description)
                            .setMessage(
                                    R.string.description_length_must_within_3_to_100_character)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
                // Returns false even after Next is handled, so the item is not reported as
                // consumed.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field takes focus here, but the keyboard is then hidden, even though onCreateView
        // asked for it to be shown.
        descriptionText.requestFocus();
        descriptionText.setClickable(true);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(descriptionText.getWindowToken(), 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field stops taking clicks while paused; onResume turns clicks back on.
        descriptionText.setClickable(false);
    }

    /**
     * Shows the yes/no bar only when a non-empty description is cached. Yes copies the cached text
     * into the field, and both buttons hide the bar.
     */
    private void promptImportPreviousDescription(View view) {
        previous_description = mApp.getService().getPreferencesForKey(DESCRIPTION_CACHE);
        if (previous_description != null && !previous_description.equalsIgnoreCase("")) {

            Button yesButton = (Button) view.findViewById(R.id.photo_description_fragment_yes_button);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descriptionText.setText(previous_description);
                    customActionMode.setVisibility(View.INVISIBLE);

                }
            });

            Button noButton = (Button) view.findViewById(R.id.photo_description_fragment_no_button);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customActionMode.setVisibility(View.INVISIBLE);
                }
            });

        }else{
            //nothing in cache
            customActionMode.setVisibility(View.INVISIBLE);
        }
    }
}
