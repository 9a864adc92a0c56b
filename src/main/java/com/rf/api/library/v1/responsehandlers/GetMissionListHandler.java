/*
 * Parses the XML reply to a mission-list request into an RFMissionList and reports it as a local
 * broadcast tagged with the sort type given at construction. onSuccess starts a one-shot AsyncTask
 * whose parse walks rsp, then missions, reading each mission's attributes into an RFMission.
 * onPostExecute hands the list to onParsed. When stat is "ok", COMPLETED carries the list under
 * "result" and the sort type under "type"; otherwise FAILED is sent. Transport failures also send
 * FAILED unless the cause is an interrupted IO exception.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFMission;
import com.rf.api.library.v1.models.RFMissionList;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMissionListHandler extends AsyncHttpResponseHandler {
	
	private Context mContext;	
	private LocalBroadcastManager bm;

	/**
	 * Caller-supplied extras copied onto every broadcast; may be null.
	 */
	private Bundle mBundle;
	/**
	 * Passed through unchanged and attached only to COMPLETED broadcasts as "type"; FAILED
	 * broadcasts do not carry it.
	 */
	private String mSortType;
	public static final String COMPLETED = "GetMissionListCompleted";
	public static final String FAILED = "GetMissionListFailed"; 
	
	public GetMissionListHandler(Context c, Bundle b, String type){
		mContext = c;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = b;
		mSortType = type;
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		// Sends a broadcast unless the error's cause has the string form
		// "java.io.InterruptedIOException". An error without a cause is sent too.
		if(error != null)
				if(error.getCause()==null || !error.getCause().toString().equals("java.io.InterruptedIOException"))
				{
					Intent intent = new Intent(FAILED);
					if(mBundle!=null)
					{
						intent.putExtras(mBundle);
					}
					
					bm.sendBroadcast(intent);
				}
	
	}
	
	@Override
	public void onSuccess(String content) {
		super.onSuccess(content);

		// An AsyncTask can execute only once, so a second onSuccess on this handler throws
		// IllegalStateException.
		parseTask.execute(content);
	}	
	
	private AsyncTask<String, Integer, RFMissionList> parseTask = new AsyncTask<String, Integer, RFMissionList>() {

		@Override
		protected RFMissionList doInBackground(String... params) {
	    	 String result = params[0];
	    	 // Any caught exception leaves ret null, and onParsed turns that into FAILED.
	    	 RFMissionList ret = null;
	    	 	try {
					ret = parse(result);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} 
			return ret;
		}

	    protected void onPostExecute(RFMissionList result) {
			super.onPostExecute(result);
			onParsed(result);
		}
 	 
    	private RFMissionList parse(String in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            parser.nextTag();
            return readMissionList(parser);
    	}
    	
    	private RFMissionList readMissionList(XmlPullParser parser) throws XmlPullParserException, IOException {
    		RFMissionList ml = new RFMissionList();
    		String statVal = parser.getAttributeValue(null, "stat");
    		ml.stat = statVal;
    		
	        // require throws when the root is not rsp, which ends in FAILED; stat is read just
	        // before because it belongs to that root tag.
	        parser.require(XmlPullParser.START_TAG, null, "rsp");
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String ztag = parser.getName();
	            if (ztag.equals("missions")) {
	            	String val = parser.getAttributeValue(null, "total");
	            	// total has no fallback either: a missing attribute makes parseInt(null) throw
	            	// NumberFormatException.
	            	ml.total = Integer.parseInt(val);
	            	
	            	ml = readMission(parser, ml);
	            } else {
	                skip(parser);
	            }
	        }
    		
	        return ml;
    	}
    	
    	private RFMissionList readMission(XmlPullParser parser, RFMissionList ml) throws XmlPullParserException, IOException {
    		// A fresh list per call, so a second missions element would replace the first one's
    		// entries.
    		ml.listOfMissions = new ArrayList<RFMission>();
    		parser.require(XmlPullParser.START_TAG, null, "missions");
    		
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	
	        	if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	        	
	            String ztag = parser.getName();
	            RFMission m = new RFMission();
	            if (ztag.equals("mission")) {
	            	m.mission_id = parser.getAttributeValue(null, "mission_id");
	            	// level, stars and user_stars must be present and numeric; these parseInt
	            	// calls have no fallback, and the list is then reported as FAILED.
	            	m.level = Integer.parseInt(parser.getAttributeValue(null, "level"));
	            	m.title = parser.getAttributeValue(null, "title");
	            	m.desc = parser.getAttributeValue(null, "description");
	            	m.stars = Integer.parseInt(parser.getAttributeValue(null, "stars"));
	            	m.keyword = parser.getAttributeValue(null, "keyword");
	            	m.dateStart = parser.getAttributeValue(null, "date_start");
	            	m.dateEnd = parser.getAttributeValue(null, "date_end");
	            	
	            	m.cash = parser.getAttributeValue(null, "cash");
	            	m.user_stars = Integer.parseInt(parser.getAttributeValue(null, "user_stars"));
	            	m.action = parser.getAttributeValue(null, "action");
	            	m.type = parser.getAttributeValue(null, "type");
	            	
	            	ml.listOfMissions.add(m);
	            } else {
	                skip(parser);
	                continue;
	            }
	            // nextTag lands on the mission end tag, so mission elements must hold nothing but
	            // whitespace; the loop's next() then passes that end tag.
	            parser.nextTag();
	        }	        
	        return ml;
    	}
    	
    	// Consumes the current element by depth counting and stops on its matching end tag; throws
    	// if not called on a start tag.
    	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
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
  	
  	/**
  	 * Called on the main thread from onPostExecute. null or a stat other than "ok" gives FAILED
  	 * without result or type extras.
  	 */
  	public void onParsed(RFMissionList missionList) {
  		Intent intent;
		if(missionList!=null){
    		if("ok".equals(missionList.stat)){    			
    			intent = new Intent(COMPLETED);
    			intent.putExtra("result", missionList);
    			intent.putExtra("type", mSortType);
    		}
    		else
    		{
    			intent = new Intent(FAILED);
    		}
		}
		else
		{
			intent = new Intent(FAILED);
		}
		
		// Extras are added last, so bundle keys "result" or "type" would override the values set
		// above.
		if(mBundle!=null)
		{
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}

}
