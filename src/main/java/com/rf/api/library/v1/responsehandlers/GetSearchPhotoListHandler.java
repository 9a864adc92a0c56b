/*
 * Turns the body of a successful search response into an RFPhotoList and reports the outcome as a
 * local broadcast. onFailure sends FAILED at once. onSuccess passes the text to parseTask, which
 * parses the XML on a background thread and then calls onParsed on the main thread. onParsed
 * chooses COMPLETED or FAILED from the parsed stat value, and every broadcast carries the caller's
 * Bundle extras.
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
 * Handles downloadings and parsing of photolist from getsearchresults request on api
 * Note: sends two broadcasts based on failure or success, passing back a photo list object in 
 * case of success.
 *  <pre>
 *  Events (Broadcasts):
 *   - Failed:GetSearchPhotoListHandler.FAILED
 *   - Completed:GetSearchPhotoListHandler.COMPLETED (RFPhotoList extra with "result" string)
 *   </pre>  
 */

public class GetSearchPhotoListHandler extends AsyncHttpResponseHandler {

	private Context mContext;
	private LocalBroadcastManager bm;
	/**
	 * The caller's extras, which may be null. They are copied onto every broadcast, whether it is
	 * FAILED or COMPLETED.
	 */
	private Bundle mBundle;

	public static final String COMPLETED = "GetSearchPhotoListCompleted";
	public static final String FAILED = "GetSearchPhotoListFailed";
	
	public GetSearchPhotoListHandler(Context context, Bundle passBundle) {
		mContext = context;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = passBundle;
		
	}
	
	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);
		
		Intent msgIntent = new Intent(GetSearchPhotoListHandler.FAILED); //failed
		if (mBundle != null) {
			msgIntent.putExtras(mBundle);
		}
		bm.sendBroadcast(msgIntent);
	}
	
	@Override
	public void onSuccess(String content) {
		// parseTask is a single AsyncTask instance, and an AsyncTask can be executed only once, so
		// each handler instance can parse only one response.
		super.onSuccess(content);
		//parse
		parseTask.execute(content);
		
	}
	
	//parser
	private AsyncTask<String, Integer, RFPhotoList> parseTask = new AsyncTask<String, Integer, RFPhotoList>() {
		// XML and I/O errors, and an images element that lacks an attribute, are caught here. They
		// produce null, which onParsed reports as FAILED.
		@Override
		protected RFPhotoList doInBackground(String... params) {
			String htmlResponse = params[0];
			RFPhotoList _search = null;
			try {
				_search = parse(htmlResponse);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			return _search;
		}

		@Override
		protected void onPostExecute(RFPhotoList result) {
			super.onPostExecute(result);
			onParsed(result);
		}
		
		private RFPhotoList parse(String in) throws XmlPullParserException,
			IOException {
			
			XmlPullParser parser = Xml.newPullParser(); 
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			// Moves past the prolog and any whitespace to the root start tag, which is where
			// readPhotoList expects the parser to be.
			parser.nextTag();
			return readPhotoList(parser);
		} 
		
		private RFPhotoList readPhotoList(XmlPullParser parser) throws XmlPullParserException, IOException {
			
			RFPhotoList _info = new RFPhotoList();
			
			String currentP = null;
			_info.photos = new ArrayList<RFPhoto>();
			
			// stat is read by position from the root's first attribute, whatever that attribute is
			// named. This happens before require checks that the root is rsp.
			if (parser.getAttributeCount() > 0) {
				_info.stat = parser.getAttributeValue(0);
			}

			parser.require(XmlPullParser.START_TAG, null, "rsp");
			
			// Each child of rsp is consumed whole, by readPhoto or by skip, so the first END_TAG
			// this loop reaches belongs to rsp itself.
			while (parser.next() != XmlPullParser.END_TAG) {
				
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				// An attribute that is present but empty leaves its paging field unchanged.
				if (name.equals("images")) {
					currentP = parser.getAttributeValue(null, "page");
					if (!currentP.equals("")) {
						_info.page = Integer.parseInt(currentP);
					}
					
					currentP = parser.getAttributeValue(null, "pages");
					if (!currentP.equals("")) {
						_info.pages = Integer.parseInt(currentP);
					}
					
					currentP = parser.getAttributeValue(null, "perpage");
					if (!currentP.equals("")) {
						_info.perPage = Integer.parseInt(currentP);
					}
					
					currentP = parser.getAttributeValue(null, "total");
					if (!currentP.equals("")) {
						_info.total = Integer.parseInt(currentP);
					}
					
					
					_info = readPhoto(parser, _info);
					
				} else {
					skip(parser);
				}
			}
			return _info;
		}
		
		// Adds one RFPhoto for each image child, with the name matched case-insensitively, and
		// skips any other child whole. It returns the same list it was given.
		private RFPhotoList readPhoto(XmlPullParser parser, RFPhotoList list) throws XmlPullParserException, IOException {
			
			parser.require(XmlPullParser.START_TAG, null, "images");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equalsIgnoreCase("image")) {
					
					RFPhoto imgObj = new RFPhoto();
					imgObj.setId(parser.getAttributeValue(null, "id"));
					imgObj.setContributorId(parser.getAttributeValue(null, "contributorid"));
					imgObj.setFolder(parser.getAttributeValue(null, "folder"));
					imgObj.setFilename(parser.getAttributeValue(null, "filename"));
					imgObj.setDescription(parser.getAttributeValue(null, "description"));
					
					// nextTag moves to the image's end tag so that the loop's next call steps past
					// it. This expects image elements to have no content.
					list.photos.add(imgObj);
					
				
				} else {
					skip(parser);
					continue;
				}
				
				//parse next
				parser.nextTag();
				
			}
			
			return list;
		}
		
		
		// Consumes the current element and all its contents by counting depth, and stops on the
		// matching end tag. For example, <a><b/></a> goes through depths 1, 2, 1, 0 and stops on
		// </a>. It throws IllegalStateException if it is not called on a start tag.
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
	 * COMPLETED is sent only when parsing produced a list and its stat is exactly "ok". A null
	 * result from a parse error gives FAILED, and so does any other stat.
	 */
	public void onParsed(RFPhotoList photoList) {
		Intent msgIntent;
		if (photoList != null) {
			if ("ok".equals(photoList.stat)) {
				msgIntent = new Intent(GetSearchPhotoListHandler.COMPLETED);
				msgIntent.putExtra("result", photoList);
			} else {
				msgIntent = new Intent(GetSearchPhotoListHandler.FAILED);
			}
		} else {

			msgIntent = new Intent(GetSearchPhotoListHandler.FAILED);
		}
		
		// The caller's extras are added last, so a Bundle key named result would replace the photo
		// list.
		if (mBundle != null) {
			msgIntent.putExtras(mBundle);
		}
		
		bm.sendBroadcast(msgIntent);

	}
	
	

}
