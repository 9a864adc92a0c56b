/*
 * Parses the XML reply to a mission photo list into an RFPhotoList with paging figures and reports
 * it as a local broadcast. onSuccess starts a one-shot AsyncTask in which parse finds the rsp
 * root, readPhotoList takes stat and the paging attributes of images, and readPhoto turns each
 * image child into an RFPhoto. onPostExecute hands the result to onParsed, which sends COMPLETED
 * with the list under "result" only when stat is "ok", otherwise FAILED. onFailure always sends
 * FAILED, and the caller's Bundle rides on each broadcast.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFPhoto;
import com.rf.api.library.v1.models.RFPhotoList;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This handler handles the GetMissionPhotoList request
 *
 */
public class GetMissionPhotoListHandler extends AsyncHttpResponseHandler {
	
	private Context mContext;	
	private LocalBroadcastManager bm;

	/**
	 * Caller-supplied extras attached to every broadcast; may be null.
	 */
	private Bundle mBundle;
	public static final String COMPLETED = "GetMissionPhotoListCompleted";
	public static final String FAILED = "GetMissionPhotoListFailed"; 
	
	public GetMissionPhotoListHandler(Context c, Bundle b) {
		mContext = c;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = b;
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);

		// Every failure is reported, with no exception for interrupted requests.
		Intent intent = new Intent(FAILED);
		if(mBundle!=null){
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}
	
	@Override
	public void onSuccess(String content) {
		super.onSuccess(content);

		// An AsyncTask can execute only once, so each handler serves a single response; a second
		// onSuccess throws IllegalStateException.
		parseTask.execute(content);
	}	
	
	private AsyncTask<String, Integer, RFPhotoList> parseTask = new AsyncTask<String, Integer, RFPhotoList>() {

		@Override
		protected RFPhotoList doInBackground(String... params) {
	    	 String result = params[0];
	    	 RFPhotoList pl=null;
	    	 	// Parser errors and missing or bad numbers are logged and yield null, which becomes a
	    	 	// FAILED broadcast.
	    	 	try {
					pl = parse(result);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} 
			return pl;
		}

	    protected void onPostExecute(RFPhotoList result) {
			super.onPostExecute(result);
			onParsed(result);
		}
 	 
    	private RFPhotoList parse(String in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(in));
            parser.nextTag();
            return readPhotoList(parser);
    	}
    	
    	private RFPhotoList readPhotoList(XmlPullParser parser) throws XmlPullParserException, IOException {
    		RFPhotoList pl = new RFPhotoList();
    		// The list exists before any images element is read, so an "ok" reply with no images
    		// element yields an empty list, not null.
    		pl.photos = new ArrayList<RFPhoto>();
    		// stat is read by position, so it must be the first attribute of rsp; without any,
    		// stat stays null and FAILED is sent.
    		if (parser.getAttributeCount() > 0) {
    			String statVal = parser.getAttributeValue(0);
    			pl.stat = statVal;
    		}
    		
	        // require throws if the root is not rsp, so the task returns null and FAILED is sent.
	        parser.require(XmlPullParser.START_TAG, null, "rsp");
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	            String ztag = parser.getName();
	            if (ztag.equals("images")) {
	            	
	            	String page = parser.getAttributeValue(null, "page");
	            	// page, pages, perpage and total must all be present integers, or FAILED is sent.
	            	pl.page = Integer.parseInt(page);
	            	String pages = parser.getAttributeValue(null, "pages");
	            	pl.pages = Integer.parseInt(pages);
	            	String perPage = parser.getAttributeValue(null, "perpage");
	            	pl.perPage = Integer.parseInt(perPage);
	            	String total = parser.getAttributeValue(null, "total");
	            	pl.total = Integer.parseInt(total);
	            	
	            	// readPhoto appends to the existing list, so several images elements would all
	            	// add to it, while page, pages, perpage and total would come from the last
	            	// one.
	            	pl = readPhoto(parser, pl);
	            } else {
	                skip(parser);
	            }
	        }
    		
	        return pl;
    	}
    	
    	private RFPhotoList readPhoto(XmlPullParser parser, RFPhotoList pl) throws XmlPullParserException, IOException {
    		parser.require(XmlPullParser.START_TAG, null, "images");
    		
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	
	        	if (parser.getEventType() != XmlPullParser.START_TAG) {
	                continue;
	            }
	        	
	            RFPhoto p = new RFPhoto();
	            // Matched without regard to case, so Image or IMAGE count too, unlike the other
	            // element names checked here.
	            if (parser.getName().equalsIgnoreCase("image")) {
	            	p.setId(parser.getAttributeValue(null, "id"));
	            	p.setContributorId(parser.getAttributeValue(null, "contributorid"));
	            	p.setFolder(parser.getAttributeValue(null, "folder"));
	            	p.setFilename(parser.getAttributeValue(null, "filename"));
	            	p.setDescription(parser.getAttributeValue(null, "description"));
	            	pl.photos.add(p);
	            } else {
	                skip(parser);
	                continue;
	            }	            
	            // nextTag moves to the image end tag, so image elements must be empty apart from
	            // whitespace; the loop's next() then passes that end tag.
	            parser.nextTag();
	        }	        
	        return pl;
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
  	 * Called on the main thread from onPostExecute. null, or a stat that is missing or not "ok",
  	 * gives FAILED with no result extra.
  	 */
  	public void onParsed(RFPhotoList photos) {
  		Intent intent;
		if(photos!=null)
		{
    		if("ok".equals(photos.stat))
    		{    			
    			intent = new Intent(COMPLETED);
    			intent.putExtra("result", photos);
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
		
		// Extras are added after result, so a bundle key named "result" would replace the photo
		// list.
		if(mBundle!=null)
		{
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}

}
