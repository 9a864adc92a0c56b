/*
 * Turns an XML login response, received over HTTP, into a local broadcast. A network failure
 * broadcasts FAILED; a success runs parseTask, which fills an RFLogin in the background from the
 * rsp root's session, status, username and err children and hands it to onParsed on the main
 * thread. onParsed sends COMPLETED with the RFLogin when stat is ok, otherwise FAILED with the err
 * code and message stored in the fields during parsing. Every broadcast carries the caller's
 * Bundle extras when a Bundle was given.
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

public class GetLinkLoginHandler extends AsyncHttpResponseHandler 
{
	public static final String COMPLETED = "GetLinkLoginCompleted";
	public static final String FAILED = "GetLinkLoginFailed";

	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	private String errMsg = "";
	private Context mContext;
	private LocalBroadcastManager bm;
	private Bundle mBundle;
	
	public GetLinkLoginHandler(Context context, Bundle bundle)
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
		// parseTask is one AsyncTask instance and runs only once, so each handler instance can
		// parse a single successful response.
		parseTask.execute(content);
	}
	
	
	public void onParsed(RFLogin res)
	{
		Intent intent = null;
		
		if(res != null)
		{
			// The constant is on the left, so a root with no attributes leaves stat null and the
			// result lands in FAILED.
			if ("ok".equals(res.stat))
			{
				intent = new Intent(COMPLETED);
	            intent.putExtra("result", res);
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
			intent = new Intent(FAILED);
		}
		
    	// The Bundle is added last, so a caller key named result, err_code or err_message replaces
    	// the value set above.
    	if (mBundle != null)
        	intent.putExtras(mBundle);
        bm.sendBroadcast(intent);
	}
	
	
	private AsyncTask<String, Integer, RFLogin> parseTask = new AsyncTask<String, Integer, RFLogin>() 
	{		
		@Override
		protected RFLogin doInBackground(String... params)
		{
			String content = params[0];
			RFLogin login = null;
			
			try 
			{
				login = parse(content);
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Null after a parser or IO error, which onParsed reports as FAILED without error
			// codes.
			return login;
		}

		@Override
		protected void onPostExecute(RFLogin result)
		{
			super.onPostExecute(result);
			onParsed(result);
		}
		
		private RFLogin parse(String in) throws XmlPullParserException, IOException
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			// Moves past the prolog and whitespace to the root start tag, where readLinkLogin
			// expects to begin.
			parser.nextTag();
	        
		    return readLinkLogin(parser);
		}
		
		private RFLogin readLinkLogin(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			RFLogin login = new RFLogin();
	        
			if (parser.getAttributeCount() > 0)
			{
				// stat is the root's first attribute by position, whatever its name, read while
				// the parser is still on the root.
				login.stat = parser.getAttributeValue(0);
			}
			
			parser.require(XmlPullParser.START_TAG, null, "rsp");
			
	        while(parser.next() != XmlPullParser.END_TAG)
	        {
	        	if (parser.getEventType() != XmlPullParser.START_TAG)
	            {
					continue;
				}
					
				String tagName = parser.getName();
				
				if(tagName.equals("session"))
				{
					// Children are handled in document order, so a status element after session
					// overwrites this value, and a session after status overwrites that one.
					login.loginStatus = "session";
					login.sesskey = parser.getAttributeValue(null, "sesskey");
					login.username = parser.getAttributeValue(null, "username");
					login.secret = parser.getAttributeValue(null, "secret");
					login.lightboxid = parser.getAttributeValue(null, "lightboxid");
					// A fixed value; this response's period attribute, if any, is not read.
					login.period = 604800;
					// Ends on the session's end tag, so the loop goes on to its siblings.
					skip(parser);
				}
				else if (tagName.equals("status")) 
				{
					// readText leaves the parser on the status end tag, so the loop goes on to the
					// next sibling.
					login.loginStatus = readText(parser, "status");
				}
				else if (tagName.equals("username")) 
				{
					login.username = readText(parser, "username");
				}
				else if(tagName.equals("err"))
				{
					// err is not skipped, so for an empty err element the next event is its own
					// end tag, which ends this loop and leaves later children unread.
					errCode = parser.getAttributeValue(null, "code");
					errMsg = parser.getAttributeValue(null, "errcode");					
				}
				else
				{
					skip(parser);
				}				
	        }	        
			return login;
		}

		private String readText(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
		{
			String result = "";
			parser.require(XmlPullParser.START_TAG, null, tag);
			// For <status>ok</status> this returns ok and stops on the end tag; for <status/> the
			// next event is already the end tag and the result stays empty.
			if (parser.next() == XmlPullParser.TEXT)
			{
				result = parser.getText();
				parser.nextTag();
			}
			// An element child instead of text fails here with XmlPullParserException, and the
			// parse yields null.
			parser.require(XmlPullParser.END_TAG, null, tag);
			
			
			return result;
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
