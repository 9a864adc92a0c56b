/*
 * Parses the XML body of a signup response into an RFLogin that holds the session values, and
 * reports the result as a local broadcast. onFailure sends FAILED directly. onSuccess runs
 * parseTask, which parses on a background thread and passes the RFLogin to onParsed on the main
 * thread. An err element sets errCode and errMsg, which are sent with FAILED when stat is not
 * "ok".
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

/**
 * Handles downloadings and parsing of user login from getsignup request on api
 * Note: sends two broadcasts based on failure or success, passing back a RFLogin object in 
 * case of success.
 *  <pre>
 *  Events (Broadcasts):
 *   - Failed:GetSignupHandler.FAILED
 *   - Completed:GetSignupHandler.COMPLETED (RFLogin extra with "result" string)
 *   </pre>
 */

public class GetSignupHandler extends AsyncHttpResponseHandler {
	
	private Context suContext;
	private LocalBroadcastManager bm;
	private Bundle suBundle;
	
	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Taken from the err element's errcode attribute, while errCode takes the code attribute. Both
	 * stay empty until an err element is parsed.
	 */
	private String errMsg = "";
	
	public static final String COMPLETED = "GetSignupCompleted";
	public static final String FAILED = "GetSignupFailed";
	
	public GetSignupHandler(Context context, Bundle passBundle) {
		suContext = context;
		bm = LocalBroadcastManager.getInstance(suContext);
		suBundle = passBundle;
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		
		Intent msgIntent = new Intent(GetSignupHandler.FAILED); //failed
		if (suBundle != null) {
			msgIntent.putExtras(suBundle);
		}
		bm.sendBroadcast(msgIntent);
	}
	
	@Override
	public void onSuccess(String content) {
		// parseTask is one AsyncTask instance and can be executed only once, so each handler
		// parses a single response.
		super.onSuccess(content);
		//parse
		parseTask.execute(content);
		
	}
	
	//parser
	private AsyncTask<String, Integer, RFLogin> parseTask = new AsyncTask<String, Integer, RFLogin>() {

		@Override
		protected RFLogin doInBackground(String... params) {
			String htmlResponse = params[0];
			RFLogin _su = null;
			try {
				_su = parse(htmlResponse);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return _su;
		}

		@Override
		protected void onPostExecute(RFLogin result) {
			super.onPostExecute(result);
			onParsed(result);
		}
		
		private RFLogin parse(String in) throws XmlPullParserException,
			IOException {
			
			XmlPullParser parser = Xml.newPullParser(); 
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			parser.nextTag();
			return readLogin(parser);
		}
		
		
		private RFLogin readLogin(XmlPullParser parser) throws XmlPullParserException, IOException {
			
			RFLogin _info = new RFLogin();
			_info.stat = parser.getAttributeValue(null, "stat");

			parser.require(XmlPullParser.START_TAG, null, "rsp");
			
			// session and err are read from their attributes but not consumed. The loop stops at
			// the first END_TAG it reaches, so it relies on these two elements having no content.
			while (parser.next() != XmlPullParser.END_TAG) {
				
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("session")) {
					_info.sesskey = parser.getAttributeValue(null, "sesskey");
					
					_info.username = parser.getAttributeValue(null, "username");
					_info.secret = parser.getAttributeValue(null, "secret");
					_info.lightboxid = parser.getAttributeValue(null, "lightboxid");
					
					// period falls back to 0 when the attribute is missing or is not a number. For
					// example, period="abc" makes parseInt throw, and the catch sets 0.
					try {
						_info.period =  Integer.parseInt(parser.getAttributeValue(null, "period"));
					} catch (Exception e) {
						_info.period = 0;
					}

					
				} else if (name.equals("err")) {
					errCode = parser.getAttributeValue(null, "code");
					errMsg = parser.getAttributeValue(null, "errcode");
					
				} else {
					skip(parser);
				}
			}
			return _info;
		}
		
		
		// Consumes the current element whole by counting depth, stopping on its matching end tag.
		// It throws IllegalStateException if it is not called on a start tag.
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

	
	public void onParsed(RFLogin signupInfo) {
		
		
		Intent msgIntent;
		// COMPLETED is sent only when stat is exactly "ok". Any other stat gives FAILED with the
		// err values, and a null result from a parse error gives FAILED without them.
		if (signupInfo != null) {
			if ("ok".equals(signupInfo.stat)) {
				
				msgIntent = new Intent(GetSignupHandler.COMPLETED); //complete
				msgIntent.putExtra("result", signupInfo);
			} else {
				msgIntent = new Intent(GetSignupHandler.FAILED); //failed
				msgIntent.putExtra("err_code", errCode);
				msgIntent.putExtra("err_message", errMsg);
			}
		} else {
			msgIntent = new Intent(GetSignupHandler.FAILED); //failed
		}
		
		// The caller's extras are added last, so a Bundle key named result would replace the login
		// object.
		if (suBundle != null) {
			msgIntent.putExtras(suBundle);
		}
		bm.sendBroadcast(msgIntent);

	}
	
}
