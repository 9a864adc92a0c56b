/*
 * Turns an XML news-feed response into an RFPhotoList and reports the outcome by local broadcast.
 * A transport failure is broadcast as FAILED at once. A successful body goes to a background
 * AsyncTask, which walks rsp, then images, then each image element with a pull parser.
 * onPostExecute hands the list to onParsed on the main thread. onParsed chooses COMPLETED or
 * FAILED from the parsed stat and attaches the caller's Bundle to either intent, so receivers can
 * match the reply to their request.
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

public class GetNewsFeedHandler extends AsyncHttpResponseHandler {
	private Context mContext;
	/**
	 * Optional extras from the caller, copied into every broadcast this handler sends, whether it
	 * reports success or failure.
	 */
	private Bundle mBundle;
	private LocalBroadcastManager bm;
	public final static String COMPLETED = "GetNewsFeedCompleted";
	public final static String FAILED = "GetNewsFeedFailed";

	public GetNewsFeedHandler(Context c, Bundle b) {
		super();
		mContext = c;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = b;
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);

		Intent intent = new Intent(FAILED);
		if (mBundle != null) {
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}

	@Override
	public void onSuccess(String content) {
		super.onSuccess(content);

		// An AsyncTask instance can be executed only once, so each handler instance can parse one
		// successful response; a second onSuccess would make execute throw.
		parseTask.execute(content);
	}

	public void onParsed(RFPhotoList photos) {
		Intent intent;
		if (photos != null){
			// stat must be exactly "ok", case included; any other value yields FAILED with no
			// result attached.
			if ("ok".equals(photos.stat)) {
				intent = new Intent(COMPLETED);
				intent.putExtra("result", photos);
			} else {
				intent = new Intent(FAILED);
			}
		} else {
			intent = new Intent(FAILED);
		}
		// The Bundle is merged after the result, so a Bundle key named result would replace the
		// parsed list in the COMPLETED intent.
		if (mBundle != null) {
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}

	private AsyncTask<String, Integer, RFPhotoList> parseTask = new AsyncTask<String, Integer, RFPhotoList>() {
		@Override
		protected RFPhotoList doInBackground(String... strs) {
			String content = strs[0];

			// Stays null when parsing fails or images lacks an attribute, which onParsed reports as
			// FAILED.
			RFPhotoList response = null;
			try {
				response = this.parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

			return response;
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
			// Advances to the first start tag, the root, so readPhotoList can read its attributes.
			parser.nextTag();
			return readPhotoList(parser);
		}

		private RFPhotoList readPhotoList(XmlPullParser parser)
				throws XmlPullParserException, IOException {

			RFPhotoList list = new RFPhotoList();
			list.photos = new ArrayList<RFPhoto>();
			// stat comes from the root's first attribute by position, not by name. It is read
			// before the root is checked to be rsp, and stays unset when the root has no
			// attributes.
			if (parser.getAttributeCount() > 0) {
				list.stat = parser.getAttributeValue(0);
			}
			parser.require(XmlPullParser.START_TAG, null, "rsp");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("images")) {
					String total = parser.getAttributeValue(null, "total");
					// For total="0" the page, pages and perpage attributes are never read and keep
					// their defaults, but the images element is still walked for image children.
					if (!total.equals("")) {
						list.total = Integer.parseInt(total);
					}

					if (!total.equals("0")) {
						String currentP = parser.getAttributeValue(null,
								"page");
						if (!currentP.equals("")) {
							list.page = Integer.parseInt(currentP);
						}

						String pages = parser.getAttributeValue(null, "pages");
						if (!pages.equals("")) {
							list.pages = Integer.parseInt(pages);
						}

						String ppages = parser.getAttributeValue(null,
								"perpage");
						if (!ppages.equals("")) {
							list.perPage = Integer.parseInt(ppages);
						}
					}
					list = readPhoto(parser, list);
				} else {
					skip(parser);
				}
			}
			return list;
		}

		private RFPhotoList readPhoto(XmlPullParser parser, RFPhotoList list)
				throws XmlPullParserException, IOException {
			parser.require(XmlPullParser.START_TAG, null, "images");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				if (parser.getName().equalsIgnoreCase("image")) {
					RFPhoto imgObj = new RFPhoto();
					imgObj.setId(parser.getAttributeValue(null, "id"));
					imgObj.setContributorId(parser.getAttributeValue(null,
							"contributorid"));
					imgObj.setFolder(parser.getAttributeValue(null, "folder"));
					imgObj.setFilename(parser.getAttributeValue(null,
							"filename"));
					imgObj.setDescription(parser.getAttributeValue(null,
							"description"));
					list.photos.add(imgObj);
				} else {
					skip(parser);
					continue;
				}
				// Moves from the image start tag to its end tag; without this, the loop's next()
				// would return that end tag and end the images walk after the first image.
				parser.nextTag();
			}

			return list;
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException,
				IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// Counts nesting so the whole subtree is consumed: for <a><b/></a> entered at a, depth
			// goes 1, 2, 1, 0 and the parser stops on a's end tag.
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
