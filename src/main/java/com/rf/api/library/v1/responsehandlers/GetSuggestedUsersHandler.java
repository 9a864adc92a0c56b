/*
 * Turns an HTTP response listing suggested users into a local broadcast. A network failure
 * broadcasts FAILED at once. A successful body goes to an AsyncTask that parses the XML off the
 * main thread, then hands the RFUserList to onParsed on the main thread. onParsed broadcasts
 * COMPLETED with the list, or FAILED with the error code and message. The parser writes errCode
 * and errMsg on this handler, so onParsed reads whatever the background parse left there.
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
 * Http response handler
 */
public class GetSuggestedUsersHandler extends AsyncHttpResponseHandler
{
	/**
	 * Intent actions broadcast by this handler; receivers register for these names.
	 */
	public static final String COMPLETED			= "GetSuggestedUsersCompleted";
	public static final String FAILED				= "GetSuggestedUsersFailed";

	private LocalBroadcastManager bm				= null;
	/**
	 * Extras from the caller, copied onto every broadcast; may be null.
	 */
	private Bundle uaBundle							= null;
	private Context uaContext						= null;
	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode					= "";
	/**
	 * Filled from the errcode attribute of an err element and sent as err_message with FAILED.
	 */
	private String errMsg							= "";

	public GetSuggestedUsersHandler(Context context, Bundle b)
	{
		uaContext		= context;
		bm				= LocalBroadcastManager.getInstance(uaContext);
		uaBundle		= b;
	}

	@Override
	public void onFailure(Throwable error, String content)
	{
		super.onFailure(error, content);
		Intent intent 		= new Intent(FAILED);
		if(uaBundle != null) intent.putExtras(uaBundle);
		bm.sendBroadcast(intent);
	}

	@Override
	public void onSuccess(String content)
	{
		super.onSuccess(content);
		// The AsyncTask is a single field, so each handler parses one response; executing the same
		// task a second time throws IllegalStateException.
		parseTask.execute(content);
	}

	public void onParsed(RFUserList response)
	{
		Intent intent = null;
		// A null list means parsing threw, and a list whose stat is not "ok" means the server
		// answered with an error; only that second case carries err_code and err_message.
		if(response != null){
			if("ok".equals(response.stat)){
				intent = new Intent(COMPLETED);
				intent.putExtra("result", response);
			}else{
				intent = new Intent(FAILED);
				intent.putExtra("err_code", errCode);
				intent.putExtra("err_message", errMsg);
			}
		}else{
			intent = new Intent(FAILED);
		}
		if(uaBundle != null) intent.putExtras(uaBundle);
		bm.sendBroadcast(intent);
	}

	private AsyncTask<String, Integer, RFUserList> parseTask = new AsyncTask<String, Integer, RFUserList>()
	{
		@Override
		protected RFUserList doInBackground(String... strings)
		{
			// Only the first argument is parsed, since execute is given one string.
			String content	= strings[0];
			RFUserList _su	= null;
			try {
				_su			= parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Stays null when parsing throws, which onParsed turns into a bare FAILED.
			return _su;
		}

		@Override
		protected void onPostExecute(RFUserList result)
		{
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, so the broadcast is sent from there.
			onParsed(result);
		}

		private RFUserList parse(String in) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			// Moves to the root element, which readUserList requires to be rsp.
			parser.nextTag();
			return readUserList(parser);
		}

		private RFUserList readUserList(XmlPullParser parser) throws XmlPullParserException, IOException {
			RFUserList _info = new RFUserList();

			// stat is read before require, while the parser still sits on the rsp start tag; if
			// the attribute is absent it is null, which onParsed treats as failure.
			_info.stat = parser.getAttributeValue(null, "stat");

			parser.require(XmlPullParser.START_TAG, null, "rsp");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				String name = parser.getName();
				if (name.equals("err")) {
					errCode = parser.getAttributeValue(null, "code");
					errMsg  = parser.getAttributeValue(null, "errcode");
				} else if(name.equalsIgnoreCase("contributors")){
					// total is the first attribute of contributors, taken by position rather than
					// by name.
					_info.total	= Integer.parseInt(parser.getAttributeValue(0));
					readUserListItem(parser, _info);
				} else {
					skip(parser);
				}
			}
			
			return _info;
		}

	    @SuppressWarnings("static-access")
		private void readUserListItem(XmlPullParser parser, RFUserList _info) throws XmlPullParserException, IOException {
	    	parser.require(XmlPullParser.START_TAG, null, "contributors");
	    	// Stops at the first element that is not a username
	    	while (parser.next() != XmlPullParser.END_TAG && (parser.getEventType() != XmlPullParser.START_TAG || parser.getName().equalsIgnoreCase("username"))) {
	            if (parser.getEventType() == XmlPullParser.START_TAG) {
	            	// Attributes are read by position: index 0 feeds both the constructor and
	            	// firstname, then 1 is lastname, 2 is stat and 3 is the photo count.
	            	RFUserListItem item 	= new RFUserListItem(parser.getAttributeValue(0));
	            	item.firstname		= parser.getAttributeValue(0);
	            	item.lastname		= parser.getAttributeValue(1);
	            	item.stat			= parser.getAttributeValue(2);
	            	item.totalPhoto		= Integer.parseInt(parser.getAttributeValue(3));
	            	// nextText returns the element text and leaves the parser on the username end
	            	// tag, so the loop's next call moves past it.
	            	item.username		= parser.nextText();
	            	_info.users.add(item);
	            }
	        }
	    }

		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// Counts nesting from the current start tag. For <a><b/></a> the depth goes 2, 1, 0,
			// so it stops on a's end tag.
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
