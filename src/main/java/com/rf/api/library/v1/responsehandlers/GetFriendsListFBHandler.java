/*
 * Turns an XML friend-list response, received over HTTP, into a local broadcast. A network failure
 * broadcasts FAILED at once; a success hands the body to parseTask, whose doInBackground builds an
 * RFUserList off the main thread and whose onPostExecute passes it to onParsed. onParsed sends
 * COMPLETED with the list when stat is ok, otherwise FAILED with the err code and message that
 * parsing stored in errCode and errMsg. Every broadcast also carries the caller's Bundle extras
 * when a Bundle was given.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFUserList;
import com.rf.api.library.v1.models.RFUserListItem;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetFriendsListFBHandler extends AsyncHttpResponseHandler
{
	public static final String COMPLETED = "GetFriendsListFBCompleted";
	public static final String FAILED = "GetFriendsListFBFailed";

	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Filled from the err element's errcode attribute and sent with FAILED as err_message.
	 */
	private String errMsg = "";
	private Context uaContext;
	private LocalBroadcastManager bm;
	private Bundle uaBundle;
	
	public GetFriendsListFBHandler(Context context, Bundle b)
	{
		super();
		
		uaContext = context;
		// Looked up once here and used by every broadcast this handler sends.
		bm = LocalBroadcastManager.getInstance(uaContext);
		uaBundle = b;
	}
	
	
	@Override
	public void onFailure(Throwable error, String content)
	{
		super.onFailure(error, content);
		
        Intent intent = new Intent(FAILED);
    	if (uaBundle != null)
        	intent.putExtras(uaBundle);
        bm.sendBroadcast(intent);
	}
	
	
	@Override
	public void onSuccess(String content)
	{
		super.onSuccess(content);
		// parseTask is one AsyncTask instance, and an AsyncTask runs only once, so each handler
		// instance can parse a single successful response; a second execute throws
		// IllegalStateException.
		parseTask.execute(content);
	}
	
	
	public void onParsed(RFUserList response)
	{
		Intent intent = null;
		
		if(response != null)
		{
			// The constant is on the left, so an rsp without a stat attribute gives a null stat
			// and lands in FAILED instead of throwing.
			if ("ok".equals(response.stat))
			{
				intent = new Intent(COMPLETED);
	            intent.putExtra("result", response);
			}
			else
			{
				intent = new Intent(FAILED);
                intent.putExtra("err_code", errCode);
                intent.putExtra("err_message", errMsg);
			}
		}
		else
		{
			// Null means parsing threw, so no error codes are attached.
			intent = new Intent(FAILED);
		}
		
    	// The Bundle is added last, so a caller key named result, err_code or err_message replaces
    	// the value set above.
    	if (uaBundle != null)
        	intent.putExtras(uaBundle);
        bm.sendBroadcast(intent);
	}
	
	
	private AsyncTask<String, Integer, RFUserList> parseTask = new AsyncTask<String, Integer, RFUserList>() 
	{		
		@Override
		protected RFUserList doInBackground(String... params)
		{
			// Runs on a worker thread; onPostExecute below delivers the result on the main thread.
			String content = params[0];
			RFUserList _su = null;
			
			try
			{
				_su = parse(content);
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Null after a parser or IO error, which onParsed reports as FAILED.
			return _su;
		}


		@Override
		protected void onPostExecute(RFUserList result)
		{
			super.onPostExecute(result);

			onParsed(result);
		}


		private RFUserList parse(String in) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			// Moves past the prolog and whitespace to the root start tag, where readUserList
			// expects to begin.
			parser.nextTag();
	        
		    return readUserList(parser);
		}
		
		
		private RFUserList readUserList(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			RFUserList _info = new RFUserList();
	        // Read before require checks the root, so this must run while the parser is still on
	        // the root start tag.
	        _info.stat = parser.getAttributeValue(null, "stat");
			
			parser.require(XmlPullParser.START_TAG, null, "rsp");
			
	        while(parser.next() != XmlPullParser.END_TAG)
	        {
	        	if (parser.getEventType() != XmlPullParser.START_TAG)
	            {
					continue;
				}
					
				String tagName = parser.getName();
				
				if(tagName.equals("err"))
				{
					// err is not skipped, so for an empty err element the next event is its own
					// end tag, which ends this loop.
					errCode = parser.getAttributeValue(null, "code");
					errMsg = parser.getAttributeValue(null, "errcode");					
				}
				else if (tagName.equalsIgnoreCase("friendlist"))
				{
					// total comes from the friendlist's first attribute by position, whatever its
					// name.
					_info.total = Integer.parseInt(parser.getAttributeValue(0));
					readUserListItem(parser, _info);
				}
				else
				{
					skip(parser);
				}
	        }
	        
			return _info;
		}
		
		
		private void readUserListItem(XmlPullParser parser, RFUserList list) throws XmlPullParserException, IOException
		{
			parser.require(XmlPullParser.START_TAG, null, "friendlist");
			// reads consecutive <username> entries, stopping at the first other element
			while (parser.next() != XmlPullParser.END_TAG && (parser.getEventType() != XmlPullParser.START_TAG || parser.getName().equalsIgnoreCase("username")))
			{
				if(parser.getEventType() == XmlPullParser.START_TAG)
				{
					// Attributes are taken by position: 0 facebook id, 1 first name, 2 last name,
					// 3 status; nextText then reads the element's text and leaves the parser on
					// the username end tag.
					RFUserListItem item = new RFUserListItem(parser.getAttributeValue(0));
					
					item.facebookId = parser.getAttributeValue(0);
					item.firstname = parser.getAttributeValue(1);
					item.lastname = parser.getAttributeValue(2);
					item.stat = parser.getAttributeValue(3);
					item.username = parser.nextText();
					list.users.add(item);						
				}
			}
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
