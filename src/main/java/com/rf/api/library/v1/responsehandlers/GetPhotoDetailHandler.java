/*
 * Parses a photo-detail XML response into a single RFPhotoDetail and reports it by local
 * broadcast. A successful body is parsed off the main thread by an AsyncTask whose readers all
 * fill one shared photo field. The rsp root supplies stat, an image element supplies coordinates,
 * media type and id, and its keywords child supplies the keyword strings. Each reader returns that
 * same object, and onPostExecute passes it to onParsed, which broadcasts COMPLETED with it or
 * FAILED, always carrying the caller's Bundle.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFPhotoDetail;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Broadcasts a single photo's detail: position, media type, id and keywords. Same pattern as the
 * other handlers, but stat is compared case-insensitively.
 */
public class GetPhotoDetailHandler extends AsyncHttpResponseHandler {
	private Context mContext;
	private Bundle mBundle;
	private LocalBroadcastManager bm;
	public final static String COMPLETED = "GetPhotoDetailCompleted";
	public final static String FAILED = "GetPhotoDetailFailed";

	public GetPhotoDetailHandler(Context c, Bundle b) {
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

		parseTask.execute(content);
	}

	public void onParsed(RFPhotoDetail photoDetail) {
		Intent intent;
		if (photoDetail != null){
			// stat stays unset when the root has no attributes or parsing threw before reaching
			// it; a null stat counts as failure.
			if (photoDetail.stat == null) {
				intent = new Intent(FAILED);
			} else if (photoDetail.stat.equalsIgnoreCase("ok")) {
				intent = new Intent(COMPLETED);
				intent.putExtra("result", photoDetail);
			} else {
				intent = new Intent(FAILED);
			}
		} else {
			intent = new Intent(FAILED);
		}
		// Merged after result, so the caller's keys travel with every outcome, and a key named
		// result would override the detail.
		if (mBundle != null) {
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}

	private AsyncTask<String, Integer, RFPhotoDetail> parseTask = new AsyncTask<String, Integer, RFPhotoDetail>() {
		// Shared by every reader below and returned even when parsing throws, so a failed parse
		// yields a partly filled object rather than null; onParsed then decides the outcome from
		// its stat.
		RFPhotoDetail photo = new RFPhotoDetail();

		@Override
		protected RFPhotoDetail doInBackground(String... strs) {
			String content = strs[0];

			try {
				photo = this.parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return photo;
		}

		@Override
		protected void onPostExecute(RFPhotoDetail result) {
			super.onPostExecute(result);

			onParsed(result);
		}

		private RFPhotoDetail parse(String in) throws XmlPullParserException,
				IOException {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			parser.nextTag();
			return readPhotoKeyWordList(parser);
		}

		private RFPhotoDetail readPhotoKeyWordList(XmlPullParser parser)
				throws XmlPullParserException, IOException {

			// stat is read by position from the root's first attribute, before the root is checked
			// to be <rsp>. A root with no attributes leaves stat unset.
			if (parser.getAttributeCount() > 0) {
				photo.stat = parser.getAttributeValue(0);
			}

			parser.require(XmlPullParser.START_TAG, null, "rsp");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();

				if (name.equals("image")) {
					String lat = parser.getAttributeValue(null, "latitude");
					String lon = parser.getAttributeValue(null, "longitude");
					String type = parser.getAttributeValue(null, "mediatype");

					// A missing latitude, longitude or mediatype attribute is stored as zero.
					if (lat != null) {
						photo.latitude = Double.parseDouble(lat);
					} else {
						photo.latitude = 0.0D;
					}

					if (lon != null) {
						photo.longitude = Double.parseDouble(lon);
					} else {
						photo.longitude = 0.0D;
					}

					if (type != null) {
						photo.mediaType = Integer.parseInt(type);
					} else {
						photo.mediaType = 0;
					}

					// Stored as the raw attribute string, null when the attribute is absent.
					photo.imageId = parser.getAttributeValue(null, "id");

					// Reads the image's children into the same object; the reference returned is
					// the photo field itself.
					photo = readPhotoKeywords(parser);
				} else {
					skip(parser);
				}
			}
			return photo;
		}

		private RFPhotoDetail readPhotoKeywords(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			parser.require(XmlPullParser.START_TAG, null, "image");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();
				if (name.equals("keywords")) {
					// Each keywords element starts a fresh list, so if an image held two of them,
					// only the words of the last would remain.
					photo.keywords = new ArrayList<String>();
					photo = readPhotoKeyword(parser);
				} else {
					skip(parser);
				}
			}
			return photo;
		}

		private RFPhotoDetail readPhotoKeyword(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			parser.require(XmlPullParser.START_TAG, null, "keywords");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equalsIgnoreCase("keyword")) {
					// nextText returns the element's text and leaves the parser on the keyword end
					// tag, so the loop's next() moves on to the following sibling.
					String keyword = parser.nextText();
					photo.keywords.add(keyword);
				} else {
					parser.nextTag();
				}
			}
			return photo;
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException,
				IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// Depth starts at 1 for the start tag already current; each nested start adds one and
			// each end subtracts one, so <x><y/></x> ends at depth 0 on x's end tag.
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
