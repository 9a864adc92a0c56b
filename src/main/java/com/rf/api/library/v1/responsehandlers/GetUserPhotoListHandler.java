/*
 * Broadcasts a page of a user's photos parsed from an XML response. HTTP failures broadcast FAILED
 * directly. A successful body goes to an AsyncTask that walks rsp, then images, then each image
 * and its keywords in the background, building an RFPhotoList. onParsed then broadcasts COMPLETED
 * with that list when stat is "ok", or FAILED otherwise. FAILED here carries only the caller's
 * extras, with no error code or message.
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
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Http response handler
 */
public class GetUserPhotoListHandler extends AsyncHttpResponseHandler
{
	/**
	 * Action names for the broadcasts; receivers filter on these strings.
	 */
	public static final String COMPLETED	        = "GetUserPhotoListCompleted";
	public static final String FAILED		        = "GetUserPhotoListFailed";

	private LocalBroadcastManager bm				= null;
	/**
	 * Caller extras copied onto every broadcast; null means none.
	 */
	private Bundle mBundle							= null;
	private Context mContext						= null;

	public GetUserPhotoListHandler(Context context, Bundle b)
	{
		mContext	= context;
		bm			= LocalBroadcastManager.getInstance(mContext);
		mBundle		= b;
	}

	@Override
	public void onFailure(Throwable error, String content)
	{
		super.onFailure(error, content);
		Intent intent 		= new Intent(FAILED);
		if(mBundle != null) intent.putExtras(mBundle);
		bm.sendBroadcast(intent);
	}

	@Override
	public void onSuccess(String content)
	{
		super.onSuccess(content);
		// One AsyncTask per handler, and an AsyncTask runs only once, so each handler parses a
		// single response.
		parseTask.execute(content);
	}

	public void onParsed(RFPhotoList photos)
	{
		Intent intent = null;
		// Null means parsing threw. A stat other than "ok", including the "failed" set when rsp
		// has no attributes, also gives FAILED.
		if(photos != null){
			if("ok".equals(photos.stat)){
				intent = new Intent(COMPLETED);
				intent.putExtra("result", photos);
			}else{
				intent = new Intent(FAILED);
			}
		}else{
			intent = new Intent(FAILED);
		}
		if(mBundle != null) intent.putExtras(mBundle);
		bm.sendBroadcast(intent);
	}

	private AsyncTask<String, Integer, RFPhotoList> parseTask = new AsyncTask<String, Integer, RFPhotoList>()
	{
		@Override
		protected RFPhotoList doInBackground(String... strings)
		{
			String content		    = strings[0];
			RFPhotoList list		= null;
			try {
				list		        = parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Null when an XML or IO error was caught.
			return list;
		}

		@Override
		protected void onPostExecute(RFPhotoList result)
		{
			super.onPostExecute(result);
			onParsed(result);
		}

		private RFPhotoList parse(String in) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			// Errors while setting up the parser are discarded here, so readPhotoList still runs,
			// and its require on rsp decides whether parsing goes on.
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(new StringReader(in));
				parser.nextTag();
			} catch(Exception e) {}

			return readPhotoList(parser);
		}

	    private RFPhotoList readPhotoList(XmlPullParser parser) throws XmlPullParserException, IOException {
			RFPhotoList list = new RFPhotoList();
			list.photos = new ArrayList<RFPhoto>();
			try{
				// stat is the first attribute of rsp, taken by position. If rsp has no attributes,
				// getAttributeValue throws and stat becomes "failed".
				list.stat 	= parser.getAttributeValue(0);
			} catch(Exception e){
				list.stat	= "failed";
			}
			
			parser.require(XmlPullParser.START_TAG, null, "rsp");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				if(!parser.getName().equals("images")){
					skip(parser);
					continue;
				} else {
					// page and perpage must be present and numeric, or parseInt throws.
					list.page		= Integer.parseInt(parser.getAttributeValue(null, "page"));
					list.perPage	= Integer.parseInt(parser.getAttributeValue(null, "perpage"));
					String total = parser.getAttributeValue(null,"total");
					// An empty total leaves list.total at whatever value it already held.
					if(!total.equals("")) list.total = Integer.parseInt(total);
					list			= readPhoto(parser, list);
					// The page count rounds up: total 45 with perPage 20 gives 2.25, so pages is
					// 3.
					list.pages		= (int) Math.ceil((float)list.total / (float)list.perPage);
				}
			}
			return list;
	    }

	    @SuppressWarnings("static-access")
		private RFPhotoList readPhoto(XmlPullParser parser, RFPhotoList list) throws XmlPullParserException, IOException {
	    	// Reads the image children of images up to its end tag, skipping any other element
	    	// together with its subtree.
	    	parser.require(XmlPullParser.START_TAG, null, "images");
	    	while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
	            if(!parser.getName().equalsIgnoreCase("image")){
	            	skip(parser);
	            	continue;
	            }
	            // Each image's fields come from its attributes by name; a missing attribute gives
	            // null.
	            RFPhoto currentPhoto = new RFPhoto();
	            currentPhoto.setId(parser.getAttributeValue(null, "id"));
	            currentPhoto.setContributorId(parser.getAttributeValue(null, "contributorid"));
	            currentPhoto.setFolder(parser.getAttributeValue(null, "folder"));
	            currentPhoto.setFilename(parser.getAttributeValue(null, "filename"));
	            currentPhoto.setOldFilename(parser.getAttributeValue(null, "oldfilename"));
	            currentPhoto.setDescription(parser.getAttributeValue(null, "description"));
	            currentPhoto.setStatus(parser.getAttributeValue(null, "status"));
	            currentPhoto.setRemark(parser.getAttributeValue(null, "remarks"));

	            // readKeywordList consumes the image's children up to its end tag, so this loop
	            // resumes after the image.
	            currentPhoto.keywords		= readKeywordList(parser);
	            list.photos.add(currentPhoto);
	        }
	    	return list;
	    }
	    
	    @SuppressWarnings("static-access")
	    private List<String> readKeywordList(XmlPullParser parser) throws XmlPullParserException, IOException {
	    	parser.require(XmlPullParser.START_TAG, null, "image");
	    	List<String> keywords = new ArrayList<String>();
	    	while (parser.next() != XmlPullParser.END_TAG) {
		        if (parser.getEventType() != XmlPullParser.START_TAG) continue;
		        if(!parser.getName().equalsIgnoreCase("keywords")){
		        	skip(parser);
		        	continue;
		        } else {
		        	parser.require(XmlPullParser.START_TAG, null, "keywords");
		        	while (parser.next() != XmlPullParser.END_TAG || parser.getName().equalsIgnoreCase("keyword")) {
			        	if (parser.getEventType() == XmlPullParser.START_TAG) {
			        		// Keyword texts are collected in document order; nextText leaves the
			        		// parser on that keyword's end tag.
			        		if(parser.getName().equalsIgnoreCase("keyword")) keywords.add(parser.nextText());
		            	}
		        	}
		        }
	    	}
	    	return keywords;
	    }

	    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	        if (parser.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        // Depth starts at 1 for the current tag and rises and falls with nested tags, stopping
	        // on the matching end tag.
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
}
