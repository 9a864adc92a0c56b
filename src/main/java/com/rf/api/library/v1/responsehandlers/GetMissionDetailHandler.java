/*
 * Turns the XML reply to a mission-detail request into an RFMissionDetail and reports it as a
 * local broadcast. onSuccess starts a one-shot AsyncTask that parses the text off the main thread.
 * readMissionDetail reads the mission attributes, readSampleList handles the sample and winner
 * children, and readImage collects the sample images. onPostExecute passes the result to onParsed,
 * which sends COMPLETED with the detail under "result" when stat is "ok", else FAILED. onFailure
 * always sends FAILED, and the caller's Bundle rides on every broadcast.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFMissionDetail;
import com.rf.api.library.v1.models.RFPhoto;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMissionDetailHandler extends AsyncHttpResponseHandler {
	
	private Context mdContext;	
	private LocalBroadcastManager bm;

	/**
	 * Caller-supplied extras attached to each broadcast; may be null.
	 */
	private Bundle mdBundle;
	public static final String COMPLETED = "GetMissionDetailCompleted";
	public static final String FAILED = "GetMissionDetailFailed"; 
	
	public GetMissionDetailHandler(Context c, Bundle b){
		mdContext = c;
		bm = LocalBroadcastManager.getInstance(mdContext);
		mdBundle = b;
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);

		// Unlike the activity and list handlers, every failure broadcasts FAILED, including
		// interrupted requests.
		Intent intent = new Intent(FAILED);
		if(mdBundle!=null){
			intent.putExtras(mdBundle);
		}
		bm.sendBroadcast(intent);
	}
	
	@Override
	public void onSuccess(String content) {
		super.onSuccess(content);

		// An AsyncTask runs only once, so each handler serves a single response; a second
		// onSuccess throws IllegalStateException.
		parseTask.execute(content);
	}	
	
	private AsyncTask<String, Integer, RFMissionDetail> parseTask = new AsyncTask<String, Integer, RFMissionDetail>() {

		@Override
		protected RFMissionDetail doInBackground(String... params) {
	    	 String result = params[0];
	    	 RFMissionDetail ret = null;
	    	 	// Parser errors and missing or bad numbers are logged and return null, which becomes a
	    	 	// FAILED broadcast.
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

	    protected void onPostExecute(RFMissionDetail result) {
			super.onPostExecute(result);
			onParsed(result);
		}
 	 
    	private RFMissionDetail parse(String in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            parser.nextTag();
            return readMissionDetail(parser);
    	}
    	
    	private RFMissionDetail readMissionDetail(XmlPullParser parser) throws XmlPullParserException, IOException {
    		RFMissionDetail missionDetail = new RFMissionDetail();
    		// stat comes from the root's attributes before require confirms the root is rsp; a
    		// different root makes require throw, which ends in null and FAILED.
    		String statVal = parser.getAttributeValue(null, "stat");
    		missionDetail.stat = statVal;

	        parser.require(XmlPullParser.START_TAG, null, "rsp");
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            
	            String ztag = parser.getName();
	            if (ztag.equals("mission")) {
	            	missionDetail.mission_id = parser.getAttributeValue(null, "mission_id");	            	
	            	// level falls back to 0 on any exception, including a missing attribute, since
	            	// parseInt(null) throws NumberFormatException. stars below has no such
	            	// fallback and fails the whole parse.
	            	try {
	            		missionDetail.level = Integer.parseInt(parser.getAttributeValue(null, "level"));
	            	} catch (Exception ex) {
	            		missionDetail.level = 0;
	            	}
	            	missionDetail.title = parser.getAttributeValue(null, "title");
	            	missionDetail.desc = parser.getAttributeValue(null, "description");
	            	missionDetail.stars = Integer.parseInt(parser.getAttributeValue(null, "stars"));
	            	missionDetail.keyword = parser.getAttributeValue(null, "keyword");
	            	missionDetail.dateStart = parser.getAttributeValue(null, "date_start");
	            	missionDetail.dateEnd = parser.getAttributeValue(null, "date_end");
	            	missionDetail.day_left = parser.getAttributeValue(null, "day_left");
	            	missionDetail.status = parser.getAttributeValue(null, "status");
	            	missionDetail.winningStat = parser.getAttributeValue(null, "winning_stat");
	            	missionDetail.cash = parser.getAttributeValue(null, "cash");
	            	missionDetail.action = parser.getAttributeValue(null, "action");
	            	missionDetail.type = parser.getAttributeValue(null, "type");
	            	
	            	// readSampleList consumes the mission element through its end tag, so this
	            	// loop's next() sees the following sibling or the rsp end tag.
	            	missionDetail = readSampleList(parser, missionDetail);
	            } else {
	                skip(parser);
	            }
	        }	        
	        return missionDetail;
    	}
    	
		// Reads the children of mission: sample supplies total and the sample images, winner
		// supplies winningPhoto, and other elements are skipped. Returns with the parser on the
		// mission end tag.
		private RFMissionDetail readSampleList(XmlPullParser parser, RFMissionDetail missionDetail) throws XmlPullParserException, IOException {
    		parser.require(XmlPullParser.START_TAG, null, "mission");

	        // the end tag of <winner> does not end the mission
	        while (parser.next() != XmlPullParser.END_TAG || parser.getName().equals("winner"))
	        {
	        	if (parser.getEventType() != XmlPullParser.START_TAG) 
	        	{
	                continue;
	            }
	            
	            RFPhoto p = new RFPhoto();	
	        	String ztag = parser.getName();
	            if (ztag.equals("sample"))
	            {            	
	            	missionDetail.total = Integer.parseInt(parser.getAttributeValue(null, "total"));
	            	// readImage returns on the sample end tag, so the next pass moves to the
	            	// following sibling.
	            	missionDetail = readImage(parser, missionDetail);
	            }
	            else if (ztag.equals("winner"))
	            {
	            	// Only attributes are read here, and the parser stays on the winner start tag;
	            	// this is why the loop condition must let the winner end tag pass.
	            	p.id = parser.getAttributeValue(null, "id");
	            	p.contributorId = parser.getAttributeValue(null, "contributorid");
	            	p.folder = parser.getAttributeValue(null, "folder");
	            	p.filename = parser.getAttributeValue(null, "filename");
	            	p.description = parser.getAttributeValue(null, "description");
	            	missionDetail.winningPhoto = p;	            	
	            }	            
	            else {
	                skip(parser);
	            }	            
	        }
	        
	        return missionDetail;
    	}
    	
    	private RFMissionDetail readImage(XmlPullParser parser, RFMissionDetail missionDetail) throws XmlPullParserException, IOException {
    		// A new list is made for each sample element, so with two samples only the second
    		// one's images remain.
    		missionDetail.listOfSamples = new ArrayList<RFPhoto>();
    		parser.require(XmlPullParser.START_TAG, null, "sample");
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	        	
	        	String ztag = parser.getName();
	        	RFPhoto p = new RFPhoto();
	            if (ztag.equals("image")) {
	            	p.id = parser.getAttributeValue(null, "id");
	            	p.contributorId = parser.getAttributeValue(null, "contributorid");
	            	p.folder = parser.getAttributeValue(null, "folder");
	            	p.filename = parser.getAttributeValue(null, "filename");
	            	p.description = parser.getAttributeValue(null, "description");
	            	missionDetail.listOfSamples.add(p);
	            } else {
	                skip(parser);
	                continue;
	            }	            
	            // nextTag moves to the image end tag, which the loop's next() then passes. This
	            // expects each image to have no child elements, and non-blank text inside one
	            // makes nextTag throw.
	            parser.nextTag();
	        }	        
	        return missionDetail;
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
  	 * Called on the main thread from onPostExecute. null, from a caught exception, or a stat other
  	 * than "ok" gives FAILED with no result extra.
  	 */
  	public void onParsed(RFMissionDetail missionDeatil) {
		
  		Intent intent;
		if(missionDeatil!=null){
    		if("ok".equals(missionDeatil.stat)){    			
    			intent = new Intent(COMPLETED);
    			intent.putExtra("result", missionDeatil);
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
		
		// Extras go on after result, so a bundle key named "result" would override the detail.
		if(mdBundle!=null)
		{
			intent.putExtras(mdBundle);
		}
		bm.sendBroadcast(intent);
	}

}
