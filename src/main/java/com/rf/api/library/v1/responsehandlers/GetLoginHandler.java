/*
 * Turns an XML login response, received over HTTP, into a local broadcast. A network failure logs
 * the body and broadcasts FAILED; a success runs parseTask, which builds an RFLogin in the
 * background from the rsp root's stat attribute and its session and err children, then calls
 * onParsed on the main thread. onParsed sends COMPLETED with the RFLogin when stat is ok and
 * FAILED otherwise, adding the err code and message that parsing stored in errCode and errMsg.
 * Every broadcast carries the caller's Bundle extras when a Bundle was given.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFLogin;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetLoginHandler extends AsyncHttpResponseHandler 
{
	public static final String COMPLETED = "GetLoginCompleted";
	public static final String FAILED = "GetLoginFailed";

	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	private String errMsg = "";
	private Context lContext;
	private LocalBroadcastManager bm;
	private Bundle lBundle;
	
	public GetLoginHandler(Context context, Bundle bundle)
	{
		super();
		
		lContext = context;
		// Looked up once here and used by every broadcast this handler sends.
		bm = LocalBroadcastManager.getInstance(lContext);
		lBundle = bundle;
		
	}
	
	@Override
	public void onFailure(Throwable error, String content)
	{
		super.onFailure(error, content);
        // Writes the failure body to the debug log before broadcasting.
        Log.d("YY", "error " + content);
        
        Intent intent = new Intent(FAILED);
    	if (lBundle != null)
        	intent.putExtras(lBundle);
        bm.sendBroadcast(intent);
	}
	
	@Override
	public void onSuccess(String content)
	{
		super.onSuccess(content);
        Log.d("content", "success");     
		// parseTask is one AsyncTask instance and runs only once, so each handler instance can
		// parse a single successful response.
		parseTask.execute(content);

		
	}
	
	public void onParsed(RFLogin loginInfo)
	{
		Intent intent = null;
		
		if(loginInfo != null)
		{
			// The constant is on the left, so an rsp without a stat attribute gives a null stat
			// and lands in FAILED.
			if ("ok".equals(loginInfo.stat))
			{
				intent = new Intent(COMPLETED);
	            intent.putExtra("result", loginInfo);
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
    	if (lBundle != null)
        	intent.putExtras(lBundle);
        bm.sendBroadcast(intent);
	}
	
	
	private AsyncTask<String, Integer, RFLogin> parseTask = new AsyncTask<String, Integer, RFLogin>() 
	{		
		@Override
		protected RFLogin doInBackground(String... params)
		{
			String content = params[0];
			RFLogin _login = null;
			
			try 
			{
				_login = parse(content);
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
			return _login;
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
			parser.nextTag();
	        
		    return readLogin(parser);
		}
		
		private RFLogin readLogin(XmlPullParser parser) throws XmlPullParserException, IOException
		{
			RFLogin _info = new RFLogin();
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
				
				if(tagName.equals("session"))
				{
					// session is not skipped, so for an empty session element the next event is
					// its own end tag, which ends this loop and leaves later children unread.
					_info.sesskey = parser.getAttributeValue(null, "sesskey");
					_info.username = parser.getAttributeValue(null, "username");
					_info.secret = parser.getAttributeValue(null, "secret");
					_info.lightboxid = parser.getAttributeValue(null, "lightboxid");
					// A missing attribute gives parseInt(null), which throws
					// NumberFormatException; that and any non-integer value set period to 0, so
					// period="abc" gives 0 and period="3600" gives 3600.
					try
					{
						_info.period = Integer.parseInt(parser.getAttributeValue(null, "period"));
					}
					catch(Exception e)
					{
						_info.period = 0;
					}
				}
				else if(tagName.equals("err"))
				{
					// As with session, err is not skipped, so an empty err element's end tag ends
					// the loop.
					errCode = parser.getAttributeValue(null, "code");
					errMsg = parser.getAttributeValue(null, "errcode");					
				}
				else
				{
					skip(parser);
				}
	        }	        
			return _info;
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
