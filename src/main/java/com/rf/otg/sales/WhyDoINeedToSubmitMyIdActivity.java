/*
 * Shows an explanation screen with a certification sentence whose highlighted word is drawn black
 * and bold. A button opens the certification page in WebViewActivity, and a menu item closes the
 * screen. onCreate builds the styled text and wires the button; the menu callbacks only handle
 * closing.
 */
package com.rf.otg.sales;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rf.otg.R;
import com.rf.otg.helper.Helper;
import com.rf.otg.helper.MyCustomSpannable;
import com.rf.otg.webview.WebViewActivity;

public class WhyDoINeedToSubmitMyIdActivity extends Activity {

    protected ImageButton btnNorton;
    protected TextView txtCertified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.why_do_i_need_to_submit_my_id_activity);

        btnNorton = (ImageButton) findViewById(R.id.btnNorton);

        btnNorton.setOnClickListener(btnNortonOnClicked);

        txtCertified = (TextView) findViewById(R.id.txtDescCertified);

        String fullText = getResources().getString(R.string._123rf_commitment_to_customer_privacy_certified_by_norton);
        String highlightTap = getResources().getString(R.string.norton);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(fullText);

        MyCustomSpannable spanCertified = new MyCustomSpannable(highlightTap) {
            @Override
            public void updateDrawState(TextPaint ds) { // override updateDrawState
                super.updateDrawState(ds);
                ds.setColor(Color.BLACK);
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }
        };

        // The span covers the highlight's length, starting from the index Helper returns, so the
        // highlight string must occur in the full text for the range to be valid.
        int nortonStartIndex = Helper.getWordStartIndex(fullText,highlightTap);

        // INCLUSIVE_INCLUSIVE lets text inserted at either edge of the word join the span.
        stringBuilder.setSpan(spanCertified, nortonStartIndex, nortonStartIndex + highlightTap.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // SPANNABLE keeps the span attached in the TextView's text.
        txtCertified.setText(stringBuilder, TextView.BufferType.SPANNABLE);
    }

    private View.OnClickListener btnNortonOnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String titleNortonCertified = getResources().getString(R.string.norton_certified);
            String nortonURL = getResources().getString(R.string.url_norton);

            // The title and URL both come from string resources and are passed under "title" and
            // "url".
            Intent i = new Intent(WhyDoINeedToSubmitMyIdActivity.this, WebViewActivity.class);
            i.putExtra("title", titleNortonCertified);
            i.putExtra("url", nortonURL);
            startActivity(i);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Clears the menu first so only the inflated items remain; the skip item is then
        // relabelled as close.
        menu.clear();
        inflater.inflate(R.menu.menu_confirm_id, menu);
        MenuItem closeButton = menu.findItem(R.id.confirmId_skipButton);
        closeButton.setTitle(getString(R.string.close));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The relabelled item ends the activity; other items go to the default handling.
            case R.id.confirmId_skipButton:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
