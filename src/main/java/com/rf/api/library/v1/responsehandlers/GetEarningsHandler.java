/*
 * Parses an earnings XML reply into an RFEarning and broadcasts the outcome locally. onSuccess
 * starts a background AsyncTask whose onPostExecute calls onParsed on the main thread. COMPLETED
 * carries the object under "result" when the rsp stat is "ok". FAILED otherwise carries the
 * err_code and err_message recorded in the handler's fields during parsing. Transport failures go
 * straight to FAILED, and the constructor's Bundle is merged into every broadcast.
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
import com.rf.api.library.v1.models.RFEarning;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetEarningsHandler extends AsyncHttpResponseHandler {

	public static final String COMPLETED = "GetEarningsCompleted";
	public static final String FAILED = "GetEarningsFailed";

	private Context mContext;
	private LocalBroadcastManager bm;
	private Bundle mBundle;
	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Starts as "" so a non-ok reply without an err element still sends empty strings; an err
	 * element lacking the attribute sets it to null.
	 */
	private String errMsg = "";

	public GetEarningsHandler(Context ctx, Bundle b) {
		mContext = ctx;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = b;
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);

		Intent i = new Intent(FAILED);
		if (mBundle != null) {
			i.putExtras(mBundle);
		}
		bm.sendBroadcast(i);
	}

	@Override
	public void onSuccess(String t) {
		super.onSuccess(t);

		// The task field can be executed only once, so each handler instance handles one
		// successful response.
		parseTask.execute(t);
	}

	public void onParsed(RFEarning concreteObject) {

		Intent i;
		if (concreteObject != null) {
			// Bundle extras are merged after this branch, so a matching key in the Bundle would
			// replace "result" or the error extras.
			if ("ok".equals(concreteObject.stat)) {
				i = new Intent(COMPLETED);
				i.putExtra("result", concreteObject);
			} else {
				i = new Intent(FAILED);
				i.putExtra("err_code", errCode);
				i.putExtra("err_message", errMsg);
			}
		} else {
			// A null object means the XML threw while parsing; no error extras are added.
			i = new Intent(FAILED);
		}

		if (mBundle != null) {
			i.putExtras(mBundle);
		}
		bm.sendBroadcast(i);
	}

	private AsyncTask<String, Integer, RFEarning> parseTask = new AsyncTask<String, Integer, RFEarning>() {
		@Override
		protected RFEarning doInBackground(String... strings) {
			RFEarning earning = null;
			String content = strings[0];

			try {
				earning = parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return earning;
		}

		@Override
		protected void onPostExecute(RFEarning rfEarning) {
			super.onPostExecute(rfEarning);
			onParsed(rfEarning);
		}


		private RFEarning parse(String xml) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			return readEarning(parser);
		}

		private RFEarning readEarning(XmlPullParser parser) throws XmlPullParserException, IOException {

			parser.require(XmlPullParser.START_TAG, null, "rsp");
			RFEarning info = new RFEarning();
			info.stat = parser.getAttributeValue(null, "stat");

			while (parser.next() != XmlPullParser.END_TAG) {

				// Logs every event's type and name under the "XP" tag, including text and end
				// events.
				Log.d("XP", "Current event: " + parser.getEventType());
				Log.d("XP", "Current name: " + parser.getName());
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("err")) {
						errCode = parser.getAttributeValue(null, "code");
						errMsg = parser.getAttributeValue(null, "errcode");
					} else if (name.equalsIgnoreCase("contributor")) {
						// Attributes are read by position: contributor's first is the id;
						// earnings' first is monthYear and its second the sales total, so
						// total="12.5" in second place gives totalSales 12.5f.
						info.contributorId = parser.getAttributeValue(0);
					} else if (name.equalsIgnoreCase("earnings")) {
						info.monthYear = parser.getAttributeValue(0);
						info.totalSales = Float.parseFloat(parser.getAttributeValue(1));
					} else {
						skip(parser);
						// skip leaves the parser on the element's end tag, so nextTag is bypassed
						// here.
						continue;
					}
					// Moves from the handled empty element to its end tag so the next iteration
					// starts after it.
					parser.nextTag();
				}
			}
			return info;
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// For <x><y/></x> depth goes 1, 2, 1, 0 and the parser stops on </x>.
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
