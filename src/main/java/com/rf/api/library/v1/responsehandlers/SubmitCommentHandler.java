/*
 * Turns the server's reply to a comment submission into a local broadcast. A transport failure
 * goes out as FAILED directly from onFailure. A successful HTTP reply goes to parseTask, which
 * parses the XML off the main thread and hands the result to onParsed on the main thread. onParsed
 * then picks COMPLETED or FAILED from the rsp element's stat attribute. Every broadcast carries
 * the caller's Bundle so receivers can tell which request it answers.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubmitCommentHandler extends AsyncHttpResponseHandler {
	public final static String COMPLETED= "SubmitCommentCompleted";
	public final static String FAILED = "SubmitCommentFailed";
	
	/**
	 * LocalBroadcastManager delivers only within this app's process, so receivers must register
	 * with the same manager.
	 */
	private LocalBroadcastManager bm;
	private Bundle mBundle;
	private Context mContext;
    
	public SubmitCommentHandler(Context context, Bundle bundle) {
		mContext = context;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = bundle;
	  }
	
	@Override
    public void onFailure(Throwable error, String str) {
        super.onFailure(error, str);
        // Interrupted requests were cancelled on purpose and are not reported as failures
        if (error.getCause() == null || !error.getCause().toString().equals("java.io.InterruptedIOException")) {
        	Intent intent = new Intent(FAILED);
        	if (mBundle!=null) intent.putExtras(mBundle);
        	bm.sendBroadcast(intent);
        }
    }
	
    @Override
    public void onSuccess(String response) {
        super.onSuccess(response);
        // An AsyncTask can be executed only once, so each handler serves a single reply; a second
        // execute on parseTask throws IllegalStateException.
        parseTask.execute(response);
    }
    
    private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>() {
    	
        @Override
        protected RFResponse doInBackground(String... params) {
            String s = params[0];
            // Parse errors are printed and leave this null, which onParsed turns into a FAILED
            // broadcast with no error extras.
            RFResponse su = null;
            try {
                su = parse(s);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return su;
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
            // stat is read before require checks the tag name; a root other than rsp makes require
            // throw, so the result becomes null. A missing stat attribute yields null, which
            // onParsed treats as not ok.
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
            // Example: entered at a in <a><b/></a>, depth goes from 1 to 2 at b's start, back to 1
            // at b's end and to 0 at a's end, leaving the parser on a's end tag for the caller's
            // next().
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
        	// Putting the constant first keeps a null stat from throwing and sends it to the
        	// FAILED branch.
        	if ("ok".equals(response.stat)) {
        		intent = new Intent(COMPLETED);
        		intent.putExtra("result", response);
        	} else {
        		intent = new Intent(FAILED);
        		intent.putExtra("err_code", response.errCode);
        		intent.putExtra("err_message", response.errMsg);
        	}
        } else {
        	intent = new Intent(FAILED);
        }
        // The caller's Bundle is copied in last, so any key of the same name there, such as
        // result, replaces the value set above.
        if (mBundle!=null) intent.putExtras(mBundle);
    	bm.sendBroadcast(intent);
    }
}
