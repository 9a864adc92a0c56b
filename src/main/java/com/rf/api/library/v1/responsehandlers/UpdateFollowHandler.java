/*
 * Turns the reply to a follow update into a local broadcast. A transport failure goes out as
 * FAILED from onFailure. A successful reply goes to parseTask, which parses the XML into an
 * RFStatus off the main thread and passes it to onParsed on the main thread. The err element's
 * code and message are kept in this handler's errCode and errMsg fields, and the status element's
 * text goes into the RFStatus. Each broadcast carries the caller's Bundle.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFStatus;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateFollowHandler extends AsyncHttpResponseHandler {

	public final static String COMPLETED= "UpdateFollowCompleted";
	public final static String FAILED = "UpdateFollowFailed";
	
	/**
	 * Set, with errMsg, while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Stays empty unless an err element is parsed, so a non-ok reply without one sends an empty
	 * err_message.
	 */
	private String errMsg = "";
	
	private LocalBroadcastManager bm;
	private Context uaContext;
	private Bundle uaBundle;
	
	public UpdateFollowHandler(Context c, Bundle b) {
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
        // AsyncTask executes once only, so each handler instance can handle just one reply.
        parseTask.execute(response);
	}
	
	private AsyncTask<String, Integer, RFStatus> parseTask = new AsyncTask<String, Integer, RFStatus>() {
    	
        @Override
        protected RFStatus doInBackground(String... params) {
            String s = params[0];
            // Remains null when parsing throws; onParsed sends FAILED without error extras for
            // that case.
            RFStatus _su = null;
            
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
        protected void onPostExecute(RFStatus result) {
            super.onPostExecute(result);
            onParsed(result);
        }
        
        private RFStatus parse(String response) throws XmlPullParserException, IOException {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(new StringReader(response));
            xpp.nextTag();
            return readStatus(xpp);
        }
        
        private RFStatus readStatus(XmlPullParser parser) throws XmlPullParserException, IOException {
            RFStatus _info = new RFStatus();
            // Read from the root before require checks that it is rsp; a missing attribute gives
            // null, which onParsed treats as failure.
            _info.stat = parser.getAttributeValue(null, "stat");
            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("err")) {
                	errCode = parser.getAttributeValue(null, "code");
                	errMsg = parser.getAttributeValue(null, "errcode");
                } else if (name.equalsIgnoreCase("status")) {
					// nextText returns the element's text and leaves the parser on its end tag, so
					// the loop's next() moves past status instead of ending there;
					// equalsIgnoreCase also accepts Status or STATUS.
					_info.status = parser.nextText();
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
            // Example: entered at a in <a><b/></a>, depth goes 1, 2, 1, 0, ending on a's end tag.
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
    
    public void onParsed(RFStatus response) {
    	Intent intent;
    	if (response != null) {
    		// stat must be exactly "ok"; null, "fail" or "OK" all lead to FAILED.
    		if ("ok".equals(response.stat)) {
        		intent = new Intent(COMPLETED);
    			intent.putExtra("result", response);
    		} else {
        		intent = new Intent(FAILED);
        		// The error values come from the handler fields set during parsing and are still
        		// empty strings if no err element appeared.
        		intent.putExtra("err_code", errCode);
        		intent.putExtra("err_message", errMsg);
        	}
        } else {
        	intent = new Intent(FAILED);
        }
        // The caller's Bundle is copied after the extras above, so a key of the same name in it
        // replaces them.
        if (uaBundle!=null) intent.putExtras(uaBundle);
    	bm.sendBroadcast(intent);
    }
    
}
