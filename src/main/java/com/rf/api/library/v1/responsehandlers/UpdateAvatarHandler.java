/*
 * Turns the reply to an avatar update into a local broadcast. onFailure sends FAILED at once.
 * onSuccess starts parseTask, which parses the XML reply into an RFLogin in the background and
 * calls onParsed on the main thread. The code and message from an err element are stored in this
 * handler's errCode and errMsg fields, not in the RFLogin, and onParsed reads them from there when
 * stat is not ok. Each broadcast carries the caller's Bundle.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFLogin;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateAvatarHandler extends AsyncHttpResponseHandler {

	public final static String COMPLETED= "UpdateAvatarCompleted";
	public final static String FAILED = "UpdateAvatarFailed";
	
	/**
	 * Set, with errMsg, while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Starts empty, so a reply without stat="ok" and without an err element sends an empty
	 * err_message.
	 */
	private String errMsg = "";
	
	private LocalBroadcastManager bm;
	private Context uaContext;
	private Bundle uaBundle;
	
	public UpdateAvatarHandler(Context c, Bundle b) {
		uaContext = c;
		bm = LocalBroadcastManager.getInstance(uaContext);
		uaBundle = b;
	  }
	
	@Override
    public void onFailure(Throwable error, String str) {
        super.onFailure(error, str);
        Intent intent = new Intent(FAILED);
        if (uaBundle!=null) intent.putExtras(uaBundle);
    	bm.sendBroadcast(intent);
    }
	
	@Override
	public void onSuccess(String response) {
		super.onSuccess(response);
        // parseTask can run only once, so one handler instance handles one reply.
        parseTask.execute(response);
	}
	
	private AsyncTask<String, Integer, RFLogin> parseTask = new AsyncTask<String, Integer, RFLogin>() {
    	
        @Override
        protected RFLogin doInBackground(String... params) {
            String s = params[0];
            // Stays null on a parse error; onParsed then sends a bare FAILED.
            RFLogin _su = null;
            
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
        protected void onPostExecute(RFLogin result) {
            super.onPostExecute(result);
            onParsed(result);
        }
        
        private RFLogin parse(String response) throws XmlPullParserException, IOException {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(response));
            xpp.nextTag();
            return readUpdateAvatar(xpp);
        }
        
        private RFLogin readUpdateAvatar(XmlPullParser parser) throws XmlPullParserException, IOException {
            RFLogin _info = new RFLogin();
            // Only stat is copied into the RFLogin, and non-err children are skipped, so a
            // COMPLETED result carries an RFLogin with just stat set by this code.
            _info.stat = parser.getAttributeValue(null, "stat");
            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("err")) {
                	// These are written on the background thread; AsyncTask makes them visible to
                	// onPostExecute, where onParsed reads them on the main thread.
                	errCode = parser.getAttributeValue(null, "code");
                	errMsg = parser.getAttributeValue(null, "errcode");
                } else {
                    skip(parser);
                }
            }
            return _info;
        }
        
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts nested start and end tags until the element's own end tag brings depth to 0,
            // e.g. 1, 2, 1, 0 for <a><b/></a>.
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
    
    public void onParsed(RFLogin response) {
    	Intent intent;
        if (response != null) {
        	if ("ok".equals(response.stat)) {
        		intent = new Intent(COMPLETED);
    			intent.putExtra("result", response);
    		} else {
        		intent = new Intent(FAILED);
        		// These handler fields, not the RFLogin, hold the err values; both are still empty
        		// if no err element was seen.
        		intent.putExtra("err_code", errCode);
        		intent.putExtra("err_message", errMsg);
        	}
        } else {
        	intent = new Intent(FAILED);
        }
        // The caller's Bundle goes in last, so its keys win over result, err_code or err_message.
        if (uaBundle!=null) intent.putExtras(uaBundle);
    	bm.sendBroadcast(intent);
    }
    
}
