/*
 * Reports an upload's progress through its lifecycle as local broadcasts. STARTED is sent when the
 * request begins, PROGRESS_UPDATED carries byte counts while it runs, and FAILED is sent on a
 * transport error. After a successful reply, parseTask parses the XML in the background and passes
 * the RFResponse to onParsed on the main thread, which sends COMPLETED or FAILED. Every broadcast
 * carries the caller's Bundle. Unlike the other handlers here, a FAILED broadcast that follows a
 * reply always includes a result extra, which is null when parsing failed.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.core.RFService;
import com.rf.api.library.v1.models.RFResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubmitIdHandler extends AsyncHttpResponseHandler {
	public final static String STARTED = "UploadIdStarted";
	public final static String COMPLETED= "UploadIdCompleted";
	public final static String FAILED = "UploadIdFailed";	
	public final static String PROGRESS_UPDATED = "UploadIdProgressUpdated";
	
	protected String errCode = "";
	private String errMsg = "";
	
	/**
	 * LocalBroadcastManager keeps these broadcasts inside the app's process; receivers match them
	 * by the action strings above.
	 */
	private LocalBroadcastManager bm;
	private Context suContext;
	private Bundle suBundle;
	
	public SubmitIdHandler(Context c, Bundle b) {
		suContext = c;
		bm = LocalBroadcastManager.getInstance(suContext);
		suBundle = b;
	 }
	
	@Override
    public void onStart() {
      super.onStart();
      // STARTED has no payload of its own; the caller's Bundle is the only way receivers can tell
      // uploads apart.
      Intent intent = new Intent(STARTED);
      if (suBundle!=null) intent.putExtras(suBundle);
      bm.sendBroadcast(intent);
  }
	
	@Override
    public void onProgress(int current, int total) {
        super.onProgress(current, total);
        // current and total are byte counts, for example 2048 of 8192, which is logged as "Upload
        // Progress 2048/8192 bytes". Receivers get them as the progress and total int extras and
        // can compute 25 percent themselves.
        Log.d(RFService.DEBUG_TAG,String.format("Upload Progress %d/%d bytes", current, total));
    	Intent intent = new Intent(PROGRESS_UPDATED);
    	intent.putExtra("progress", current);
    	intent.putExtra("total", total);
    	if (suBundle!=null) intent.putExtras(suBundle);
    	bm.sendBroadcast(intent);
    }
	
	 @Override
    public void onFailure(Throwable error, String str) {
        super.onFailure(error, str);
        Intent intent = new Intent(FAILED);
        Log.d("RFService","uploadPhotoHandler onFailure " + str);
        if (suBundle!=null) intent.putExtras(suBundle);
    	bm.sendBroadcast(intent);
    }
	
    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        Log.d("RFService","uploadPhotoHandler onSuccess " + response);
        // AsyncTask allows one execute per instance, so a handler must be used for one request
        // only; a second success reply would throw IllegalStateException here.
        parseTask.execute(response);
    }
    
    private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>() {
    	
        @Override
        protected RFResponse doInBackground(String... params) {
            String s = params[0];
            // Left null if the parser throws, and onParsed then sends FAILED with a null result.
            RFResponse _su = null;
            
            try {
                _su = parse(s);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return _su;
        }
        
        @Override
        protected void onPostExecute(RFResponse result) {
            super.onPostExecute(result);
            onParsed(result);
        }
        
        private RFResponse parse(String response) throws XmlPullParserException, IOException {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(response));
            xpp.nextTag();
            return readResponse(xpp);
        }
        
        private RFResponse readResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
            RFResponse _info = new RFResponse();
            // stat is taken from the root before require confirms that the root is rsp; a
            // different root makes require throw and ends the parse as null.
            _info.stat = parser.getAttributeValue(null, "stat");
            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("err")) {
                	_info.errCode = parser.getAttributeValue(null, "code");
                	_info.errMsg = parser.getAttributeValue(null, "errcode");
                } else {
                    skip(parser);
                }
            }
            return _info;
        }
        
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            // Example of the depth count: entered at a in <a><b/></a>, depth rises to 2 at b,
            // falls to 1 at b's end and to 0 at a's end.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                }
            }
        }
    };

    public void onParsed(RFResponse response) {
    	Intent intent;
        if (response != null) {
        	// A null or missing stat fails this check, so any reply without stat="ok" is reported
        	// as FAILED.
        	if ("ok".equals(response.stat)) {
        		intent = new Intent(COMPLETED);
        		intent.putExtra("result", response);
        	} else {
        		intent = new Intent(FAILED);
        		intent.putExtra("result", response);
        		intent.putExtra("err_code", response.errCode);
        		intent.putExtra("err_message", response.errMsg);
        	}
        } else {
        	intent = new Intent(FAILED);
        	// response is always null on this branch, so receivers see a result key with a null
        	// value.
        	intent.putExtra("result", response);
        }
        // Added after the extras above, so a Bundle key such as err_code overrides the parsed
        // value.
        if (suBundle!=null) intent.putExtras(suBundle);
    	bm.sendBroadcast(intent);
        
    }
    
}
