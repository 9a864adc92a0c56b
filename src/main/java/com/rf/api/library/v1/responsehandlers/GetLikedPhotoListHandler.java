/*
 * Turns an XML response listing liked photos, received over HTTP, into a local broadcast. A
 * network failure broadcasts FAILED; a success hands the body to parseTask, which builds an
 * RFPhotoList in doInBackground and passes it to onParsed from onPostExecute on the main thread.
 * onParsed sends COMPLETED with the list when stat is ok and FAILED otherwise, with no error
 * codes, since this parser reads no err element. Every broadcast carries the caller's Bundle
 * extras when a Bundle was given.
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

public class GetLikedPhotoListHandler extends AsyncHttpResponseHandler 
{
	public static final String COMPLETED = "GetLikedPhotoListCompleted";
	public static final String FAILED = "GetLikedPhotoListFailed";

	private Context mContext;
	private LocalBroadcastManager bm;
	private Bundle mBundle;
	
	public GetLikedPhotoListHandler(Context context, Bundle bundle)
	{
		super();
		
		mContext = context;
		// Looked up once here and used by every broadcast this handler sends.
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = bundle;
		
	}
	
	
	@Override
	public void onFailure(Throwable error, String content)
	{
		super.onFailure(error, content);
		
        Intent intent = new Intent(FAILED);
    	if (mBundle != null)
        	intent.putExtras(mBundle);
        bm.sendBroadcast(intent);
	}
	
	
	@Override
	public void onSuccess(String content)
	{
		super.onSuccess(content);
		// parseTask is one AsyncTask instance and an AsyncTask runs only once, so each handler
		// instance can parse a single successful response; a second execute throws
		// IllegalStateException.
		parseTask.execute(content);
	}
	
	
	public void onParsed(RFPhotoList photos)
	{
		Intent intent = null;
		
		if(photos != null)
		{
			// The constant is on the left, so a list whose root had no attributes keeps a null
			// stat and lands in FAILED.
			if ("ok".equals(photos.stat))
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
		
    	// The Bundle is added last, so a caller key named result replaces the list set above.
    	if (mBundle != null)
        	intent.putExtras(mBundle);
        bm.sendBroadcast(intent);
	}
	
	
	private AsyncTask<String, Integer, RFPhotoList> parseTask = new AsyncTask<String, Integer, RFPhotoList>() 
	{		
		@Override
		protected RFPhotoList doInBackground(String... params)
		{
			String content = params[0];
			RFPhotoList list = null;		
			
			// Parser and IO errors, and missing or bad numbers, are logged and yield null, which
			// onParsed turns into FAILED.
			try
			{
				list = parse(content);
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			return list;
		}


		@Override
		protected void onPostExecute(RFPhotoList result)
		{
			super.onPostExecute(result);

			onParsed(result);
		}


		private RFPhotoList parse(String in) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			// Moves past the prolog and whitespace to the root start tag, where readPhotoList
			// expects to begin.
			parser.nextTag();
	        
		    return readPhotoList(parser);
		}
		
		
		private RFPhotoList readPhotoList(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			RFPhotoList list = new RFPhotoList();
			// Created here so readPhoto can add entries, and an rsp with no images element still
			// yields an empty list.
			list.photos = new ArrayList<RFPhoto>();
	        
	        if (parser.getAttributeCount() > 0)
	        {
	        	// stat is the root's first attribute by position, whatever its name; read before
	        	// require, while the parser is still on the root.
	        	list.stat = parser.getAttributeValue(0);
	        }
			
			parser.require(XmlPullParser.START_TAG, null, "rsp");
			
	        while(parser.next() != XmlPullParser.END_TAG)
	        {
	        	if (parser.getEventType() != XmlPullParser.START_TAG)
	            {
					continue;
				}
					
				String tagName = parser.getName();
				
				if(tagName.equals("images"))
				{
					// page, perpage and total must all be integers, or FAILED is sent.
					String currentP = parser.getAttributeValue(null, "page");
					list.page = Integer.parseInt(currentP);
					String ppages = parser.getAttributeValue(null, "perpage");
					list.perPage = Integer.parseInt(ppages);
					String total = parser.getAttributeValue(null, "total");
					list.total = Integer.parseInt(total);
					// readPhoto fills and returns the same list object, leaving the parser on the
					// images end tag.
					list = readPhoto(parser, list);
					// Rounds up: total 45 and perpage 20 give 2.25, so 3 pages. Float division by
					// a perpage of 0 gives infinity, which the cast turns into Integer.MAX_VALUE,
					// or NaN when total is also 0, which becomes 0.
					list.pages = (int) Math.ceil(list.total/(float)list.perPage);
				}
				else
				{
					skip(parser);
				}
	        }
			return list;
		}
		
		
		private RFPhotoList readPhoto(XmlPullParser parser, RFPhotoList list) throws XmlPullParserException, IOException
		{			
			parser.require(XmlPullParser.START_TAG, null, "images");
			while (parser.next() != XmlPullParser.END_TAG)
			{
				if (parser.getEventType() != XmlPullParser.START_TAG)
		        {	        		
		        	continue;
		        }

				// Matched case-insensitively; each attribute is read by name, and a missing one
				// passes null to its setter.
				if (parser.getName().equalsIgnoreCase("image"))
				{	
					RFPhoto imgObj = new RFPhoto();	
					imgObj.setId(parser.getAttributeValue(null, "id"));
                	imgObj.setContributorId(parser.getAttributeValue(null, "contributorid"));
                	imgObj.setFolder(parser.getAttributeValue(null, "folder"));
                	imgObj.setFilename(parser.getAttributeValue(null, "filename"));
                	imgObj.setDescription(parser.getAttributeValue(null, "description"));
                	list.photos.add(imgObj);					
				}
				else
				{
					skip(parser);
					// continue bypasses the nextTag below, because skip has already left the
					// parser on this child's end tag.
					continue;
				}
				// Moves to the image end tag, which for <image .../> is the next event; text
				// inside an image makes nextTag throw, and the whole parse then yields null.
				parser.nextTag();
			}
			return list;
		}
		
		
		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
			{
				throw new IllegalStateException();
			}
		    // Counts nesting from the current start tag and returns on its matching end tag; for
		    // <a><b/></a> depth goes 1, 2, 1, 0.
		    int depth = 1;
		    while (depth != 0)
		    {
		        switch (parser.next())
		        {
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
