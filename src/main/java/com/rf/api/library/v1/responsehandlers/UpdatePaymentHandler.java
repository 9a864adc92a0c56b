/*
 * Turns the reply to a payment update into a local broadcast. onFailure sends FAILED for a
 * transport error. onSuccess hands the reply to parseTask, which parses the XML into an RFStatus
 * in the background and then calls onParsed on the main thread. onParsed picks COMPLETED or FAILED
 * by the stat attribute. The err element's code and message are kept in the handler fields errCode
 * and errMsg, the status text goes into the RFStatus, and every broadcast carries the caller's
 * Bundle.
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

public class UpdatePaymentHandler extends AsyncHttpResponseHandler {

	public final static String COMPLETED= "UpdatePaymentCompleted";
	public final static String FAILED = "UpdatePaymentFailed";
	
	/**
	 * Set, with errMsg, while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Empty until an err element is parsed; a reply with a non-ok stat but no err element sends it
	 * as an empty string.
	 */
	private String errMsg = "";
	
	private LocalBroadcastManager bm;
	private Context uaContext;
	private Bundle uaBundle;
	
	public UpdatePaymentHandler(Context c, Bundle b) {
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
        // parseTask is a single AsyncTask instance, and a second execute throws
        // IllegalStateException, so the handler is meant for one request.
        parseTask.execute(response);
	}
	
	private AsyncTask<String, Integer, RFStatus> parseTask = new AsyncTask<String, Integer, RFStatus>() {
    	
        @Override
        protected RFStatus doInBackground(String... params) {
            String s = params[0];
            // A parse exception is printed and this stays null, which onParsed reports as FAILED.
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
            // stat is taken before require verifies the root is rsp; any other root makes require
            // throw, so the whole parse yields null.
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
					// nextText leaves the parser on status's end tag, so the following next()
					// continues with the next sibling rather than ending the loop.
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
            // The depth count ends on the skipped element's own end tag, e.g. 1, 2, 1, 0 for
            // <a><b/></a>.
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
    		// "ok" is compared first so a null stat from a missing attribute goes to FAILED
    		// without throwing.
    		if ("ok".equals(response.stat)) {
        		intent = new Intent(COMPLETED);
    			intent.putExtra("result", response);
    		} else {
        		intent = new Intent(FAILED);
        		// These come from the handler fields, not from the RFStatus, and are empty strings
        		// when the reply had no err element.
        		intent.putExtra("err_code", errCode);
        		intent.putExtra("err_message", errMsg);
        	}
        } else {
        	intent = new Intent(FAILED);
        }
        // Copied in last, so a caller Bundle key such as result or err_code overrides what was set
        // above.
        if (uaBundle!=null) intent.putExtras(uaBundle);
    	bm.sendBroadcast(intent);
    }
    
}
