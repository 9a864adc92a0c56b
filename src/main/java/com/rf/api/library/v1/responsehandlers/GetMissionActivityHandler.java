/*
 * Turns the XML reply to a mission-activity request into an RFMissionList and reports the outcome
 * as a local broadcast. onSuccess hands the response text to a one-shot AsyncTask that parses it
 * off the main thread, walking rsp, then missions, then each mission and its image child.
 * onPostExecute passes the list to onParsed. onParsed sends COMPLETED with the list under "result"
 * only when the rsp stat attribute equals "ok", and FAILED otherwise. The caller's Bundle rides on
 * each broadcast.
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

public class GetMissionActivityHandler extends AsyncHttpResponseHandler {
	
	private Context mContext;	
	private LocalBroadcastManager bm;

	/**
	 * Caller-supplied extras copied onto every broadcast, success or failure; may be null.
	 */
	private Bundle mBundle;
	public static final String COMPLETED = "GetMissionActivityCompleted";
	public static final String FAILED = "GetMissionActivityFailed"; 
	
	public GetMissionActivityHandler(Context c, Bundle b){
		mContext = c;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = b;
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		// A broadcast goes out unless the error has a cause whose string form is exactly
		// "java.io.InterruptedIOException". A null error, or that cause without a message, sends
		// nothing.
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

		// An AsyncTask instance can execute only once, so a second onSuccess on the same handler
		// throws IllegalStateException; each request needs its own handler.
		parseTask.execute(content);
	}	
	
	private AsyncTask<String, Integer, RFMissionList> parseTask = new AsyncTask<String, Integer, RFMissionList>() {

		@Override
		protected RFMissionList doInBackground(String... params) {
	    	 String result = params[0];
	    	 // ret stays null when parse throws one of the caught exceptions, and onParsed turns
	    	 // that null into FAILED.
	    	 RFMissionList ret = null;
	    	 	try {
					ret = parse(result);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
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
            // nextTag moves past the document start and any whitespace to the root start tag;
            // non-blank text before the root makes it throw.
            parser.nextTag();
            return readMissionList(parser);
    	}
    	
    	private RFMissionList readMissionList(XmlPullParser parser) throws XmlPullParserException, IOException {
    		RFMissionList ml = new RFMissionList();
    		// stat is read before require because attributes belong to the current start tag; if
    		// the root is not rsp, require throws and the task returns null.
    		String statVal = parser.getAttributeValue(null, "stat");
    		ml.stat = statVal;
    		
	        parser.require(XmlPullParser.START_TAG, null, "rsp");
	        // Each pass handles one child of rsp. The loop ends on the rsp end tag because
	        // readMission and skip each leave the parser on the end tag of the child they
	        // consumed.
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String ztag = parser.getName();
	            if (ztag.equals("missions")) {
	            	String val = parser.getAttributeValue(null, "total");
	            	ml.total = Integer.parseInt(val);
	            	
	            	ml = readMission(parser, ml);
	            } else {
	                skip(parser);
	            }
	        }
    		
	        return ml;
    	}
    	
    	private RFMissionList readMission(XmlPullParser parser, RFMissionList ml) throws XmlPullParserException, IOException {
    		// A fresh list is allocated on each call, so if rsp held two missions elements only
    		// the second one's entries would remain.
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
	            	m.title = parser.getAttributeValue(null, "title");
	            	m.desc = parser.getAttributeValue(null, "description");
	            	m.dateStart = parser.getAttributeValue(null, "date_start");
	            	m.dateEnd = parser.getAttributeValue(null, "date_end");
	            	m.user_stars = Integer.parseInt(parser.getAttributeValue(null, "user_stars"));
	            	m.type = parser.getAttributeValue(null, "type");
	            	
	            	// parseMissionPhoto consumes the rest of the mission element through its end
	            	// tag, so this loop's next() moves on to the following sibling.
	            	MissionPhoto mp = parseMissionPhoto(parser);
	            	// Without an image child mp is null and the photo fields of m keep their
	            	// defaults.
	            	if(mp!=null)
	            	{
	            		m.dateAchieved = mp.dateAchieved;
	            		m.folder = mp.folder;
	            		m.filename = mp.filename;
	            		m.contributorId = mp.contributorId;
	            		m.id = mp.id;
	            	}
	            	
	            	ml.listOfMissions.add(m);
	            } else {
	                skip(parser);
	            }
	        }	        
	        return ml;
    	}
    	
    	// Returns the attributes of the last image child, or null if there is none, and leaves the
    	// parser on the mission end tag.
    	private MissionPhoto parseMissionPhoto(XmlPullParser parser) throws XmlPullParserException, IOException {
    		parser.require(XmlPullParser.START_TAG, null, "mission");
    		MissionPhoto mp=null;
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	        	
	            String ztag = parser.getName();
	            if (ztag.equals("image")) {
	            	mp = new MissionPhoto();	            	
	            	mp.dateAchieved = parser.getAttributeValue(null, "date_achieved");
	            	mp.folder = parser.getAttributeValue(null, "folder");
	            	mp.filename = parser.getAttributeValue(null, "filename");
	            	mp.contributorId = parser.getAttributeValue(null, "contributorid");
	            	mp.id = parser.getAttributeValue(null, "id");
	            	            	
	            } else {
	                skip(parser);
	                continue;
	            }	            
	            // This lands on the image's end tag, past any children, so the loop's next() moves
	            // past it.
	            skip(parser);
	        }	    
	        return mp;
    	}
    	
    	// Consumes the element whose start tag is current by counting depth, and stops on its
    	// matching end tag. For <a><b/></a> starting at a, depth goes 1, then 2 at b, 1 at b's end
    	// and 0 at a's end.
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
  	 * Called on the main thread from onPostExecute. A null list, or a stat that is null or
  	 * anything but "ok", gives FAILED with no result extra.
  	 */
  	public void onParsed(RFMissionList missionList) {
  		Intent intent;
		if(missionList!=null)
		{
    		if("ok".equals(missionList.stat))
    		{    			
    			intent = new Intent(COMPLETED);
    			intent.putExtra("result", missionList);
    		}
    		else
    		{
    			intent = new Intent(FAILED);
    		}
		}else{
			intent = new Intent(FAILED);
		}
		
		// The caller's extras are added after result, so a bundle key named "result" would replace
		// the parsed list.
		if(mBundle!=null)
		{
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}
	
	/**
	 * Holds one image's attributes until readMission copies them onto the RFMission.
	 */
	static class MissionPhoto
	{
		public String dateAchieved;
		public String folder;
		public String filename;
		public String contributorId;
		public String id;
	}

}
