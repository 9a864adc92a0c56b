/*
 * Parses the XML body of a user search response into an RFUserList and reports the result as a
 * local broadcast. onFailure sends FAILED directly. onSuccess runs parseTask, which parses on a
 * background thread and then calls onParsed on the main thread. During parsing, an err element
 * stores its values in errCode and errMsg, and onParsed attaches them when stat is not "ok". The
 * caller's Bundle extras go out with every broadcast.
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

/**
 * Handles downloadings and parsing of userlist from getSearchUsers request on api
 * Note: sends two broadcasts based on failure or success, passing back a user list object in 
 * case of success.
 *  <pre>
 *  Events (Broadcasts):
 *   - Failed:GetSearchUsersHandler.FAILED with Error message and code
 *   - Completed:GetSearchUsersHandler.COMPLETED (RFUserList extra with "result" string)
 *   </pre> 
 */
public class GetSearchUsersHandler extends AsyncHttpResponseHandler {

	private Context uaContext;
	private LocalBroadcastManager bm;
	private Bundle uaBundle;
	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Filled from the err element's errcode attribute, while errCode takes the code attribute.
	 * Both stay empty strings if no err element is parsed, and either becomes null if its
	 * attribute is absent.
	 */
	private String errMsg = "";
	
	public static final String COMPLETED = "GetSearchUsersCompleted";
	public static final String FAILED = "GetSearchUsersFailed";
	
	public GetSearchUsersHandler(Context context, Bundle passBundle) {
		uaContext = context;
		bm = LocalBroadcastManager.getInstance(uaContext);
		uaBundle = passBundle;	
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		
		Intent msgIntent = new Intent(GetSearchUsersHandler.FAILED); //failed
		if (uaBundle != null) {
			msgIntent.putExtras(uaBundle);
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
	
	
	private AsyncTask<String, Integer, RFUserList> parseTask = new AsyncTask<String, Integer, RFUserList>() {

		@Override
		protected RFUserList doInBackground(String... params) {
			String htmlResponse = params[0];
			RFUserList _su = null;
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
		protected void onPostExecute(RFUserList result) {
			super.onPostExecute(result);
			
			onParsed(result);
		}
		
		private RFUserList parse(String in) throws XmlPullParserException,
			IOException {
			
			XmlPullParser parser = Xml.newPullParser(); 
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			parser.nextTag();
			return readUserList(parser);
		} 
		
		private RFUserList readUserList(XmlPullParser parser) throws XmlPullParserException, IOException {
			
			RFUserList _info = new RFUserList();
			// stat is read by name here, and require then checks that the root is rsp.
			_info.stat = parser.getAttributeValue(null, "stat");

			parser.require(XmlPullParser.START_TAG, null, "rsp");
			
			while (parser.next() != XmlPullParser.END_TAG) {
				
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("err")) {
					
					errCode = parser.getAttributeValue(null, "code");
					errMsg = parser.getAttributeValue(null, "errcode");
					
				} else if (name.equalsIgnoreCase("photographer")) {
					
					// The total is parsed from the photographer element's first attribute, taken
					// by position.
					_info.total = Integer.parseInt(parser.getAttributeValue(0));
					
					readUserListItem(parser, _info);
					
				} else {
					skip(parser);
				}
			}
			
			return _info;
		}
		
		// Reads consecutive username children of photographer. The first start tag with any other
		// name ends the loop and leaves the parser on that tag, so only the leading run of
		// username elements is collected.
		private void readUserListItem(XmlPullParser parser, RFUserList list) throws XmlPullParserException, IOException {
			
			RFUserListItem userItem;
			
			parser.require(XmlPullParser.START_TAG, null, "photographer");
			while (parser.next() != XmlPullParser.END_TAG) {
				
				String name = parser.getName();
				
				if (parser.getEventType() == XmlPullParser.START_TAG && !name.equalsIgnoreCase("username")) {
					break;
				}
				 
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue; 
				}
				
				// Attributes are read by position: index 0 goes to both the constructor and stat,
				// index 1 to firstname, and index 2 to lastname. nextText returns the text and
				// leaves the parser on the end tag, so the loop's next call moves on.
				userItem = new RFUserListItem(parser.getAttributeValue(0));
				userItem.stat = parser.getAttributeValue(0);
				userItem.firstname = parser.getAttributeValue(1);
				userItem.lastname = parser.getAttributeValue(2);
				userItem.username = parser.nextText();
				
				list.users.add(userItem);				
			}
		}
		
		// Consumes the current element whole by counting depth. For example, <a><b/></a> goes 1,
		// 2, 1, 0 and stops on </a>. It throws IllegalStateException if it is not called on a
		// start tag.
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
	
	
	public void onParsed(RFUserList response) {
		Intent msgIntent;
		if (response != null) {
			// Only a parsed list with stat exactly "ok" gives COMPLETED. Any other stat gives
			// FAILED with err_code and err_message. A null result from a parse error gives FAILED
			// without them.
			if ("ok".equals(response.stat)) {
				msgIntent = new Intent(GetSearchUsersHandler.COMPLETED);
				msgIntent.putExtra("result", response);
			} else {
				msgIntent = new Intent(GetSearchUsersHandler.FAILED);
				msgIntent.putExtra("err_code", errCode);
				msgIntent.putExtra("err_message", errMsg);
			}
		} else {
			msgIntent = new Intent(GetSearchUsersHandler.FAILED); //failed
		}
		
		if (uaBundle != null) {
			msgIntent.putExtras(uaBundle);
		}
		bm.sendBroadcast(msgIntent);
	}
	
	
	
}
