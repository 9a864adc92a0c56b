/*
 * Parses the XML body of a suggested-keywords response into an RFKeywords list and reports the
 * result as a local broadcast. onFailure sends FAILED directly. onSuccess runs parseTask, which
 * parses on a background thread and then calls onParsed on the main thread. An err element stores
 * errCode and errMsg for a FAILED broadcast when stat is not "ok", and the caller's Bundle extras
 * go out with every broadcast.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFKeywords;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles downloadings and parsing of keywords from GetSuggestedKeywords request on api
 * Note: sends two broadcasts based on failure or success, passing back a RFKeywords object in 
 * case of success.
 *  <pre>
 *  Events (Broadcasts):
 *   - Failed:GetSuggestedKeywordsHandler.FAILED with Error message and code
 *   - Completed:GetSuggestedKeywordsHandler.COMPLETED (RFKeywords extra with "result" string)
 *   </pre>  
 */

public class GetSuggestedKeywordsHandler extends AsyncHttpResponseHandler {
	
	private Context mContext;
	private LocalBroadcastManager bm;
	private Bundle mBundle;
	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Filled from the err element's errcode attribute, while errCode takes the code attribute.
	 * Both stay empty strings until an err element is parsed.
	 */
	private String errMsg = "";
	
	public static final String COMPLETED = "GetSuggestedKeywordsCompleted";
	public static final String FAILED = "GetSuggestedKeywordsFailed";
	
	public GetSuggestedKeywordsHandler(Context context, Bundle passBundle) {
		mContext = context;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = passBundle;
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		
		Intent msgIntent = new Intent(GetSuggestedKeywordsHandler.FAILED); //failed
		if (mBundle != null) {
			msgIntent.putExtras(mBundle);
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
	
	private AsyncTask<String, Integer, RFKeywords> parseTask = new AsyncTask<String, Integer, RFKeywords>() {

		@Override
		protected RFKeywords doInBackground(String... params) {
			String htmlResponse = params[0];
			RFKeywords _k = null;
			try {
				_k = parse(htmlResponse);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		
			return _k;
		}
		
		@Override
		protected void onPostExecute(RFKeywords result) {
			super.onPostExecute(result);
			
			onParsed(result);
		}
		
		private RFKeywords parse(String in) throws XmlPullParserException,
			IOException {
			
			XmlPullParser parser = Xml.newPullParser(); 
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			parser.nextTag();
			return readKeywordList(parser);
		} 
		
		private RFKeywords readKeywordList(XmlPullParser parser) throws XmlPullParserException, IOException {
			
			RFKeywords _info = new RFKeywords();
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
					
				} else if (name.equalsIgnoreCase("keywords")) {
					
					// The total is parsed from the keywords element's first attribute, taken by
					// position.
					_info.total = Integer.parseInt(parser.getAttributeValue(0));
					
					readKeywordListItem(parser, _info);
					
				} else {
					skip(parser);
				}
			}
			
			return _info;
		}
		
		// Replaces listOfKeywords with a new list, then collects the text of each child element,
		// whatever its name. Empty texts are not added.
		private void readKeywordListItem(XmlPullParser parser, RFKeywords list) throws XmlPullParserException, IOException {
			
			parser.require(XmlPullParser.START_TAG, null, "keywords");
			list.listOfKeywords = new ArrayList<String>();
			
			while (parser.next() != XmlPullParser.END_TAG) {
			
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue; 
				}
				
				// nextText leaves the parser on the child's end tag, so the loop moves on. A child
				// that contains elements makes nextText throw XmlPullParserException, which
				// doInBackground turns into a null result and therefore FAILED.
				String kWord = parser.nextText();
				if (!kWord.equals("")) {
					list.listOfKeywords.add(kWord);
				}
				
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
	
	public void onParsed(RFKeywords response) {
		Intent msgIntent;
		if (response != null) {
			// Only a parsed result with stat exactly "ok" gives COMPLETED. Any other stat gives
			// FAILED with err_code and err_message, and a null result gives FAILED without them.
			if ("ok".equals(response.stat)) {
				msgIntent = new Intent(GetSuggestedKeywordsHandler.COMPLETED);
				msgIntent.putExtra("result", response);
			} else {
				msgIntent = new Intent(GetSuggestedKeywordsHandler.FAILED);
				msgIntent.putExtra("err_code", errCode);
				msgIntent.putExtra("err_message", errMsg);
			}
		} else {
			msgIntent = new Intent(GetSuggestedKeywordsHandler.FAILED); //failed
		}
		
		if (mBundle != null) {
			msgIntent.putExtras(mBundle);
		}
		bm.sendBroadcast(msgIntent);
	}

}
