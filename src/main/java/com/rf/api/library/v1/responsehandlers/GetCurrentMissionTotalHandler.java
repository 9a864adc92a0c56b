/*
 * Turns a missions reply into a local broadcast. The HTTP library calls onSuccess with the
 * response text, which starts a background AsyncTask that parses the XML into an RFMissionList.
 * Its onPostExecute then passes the result to onParsed on the main thread. onParsed broadcasts
 * COMPLETED with the list under "result" only when the rsp stat attribute is "ok", and FAILED
 * otherwise. Transport failures go through onFailure instead, and the Bundle given to the
 * constructor is added to every broadcast.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFMissionList;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetCurrentMissionTotalHandler extends AsyncHttpResponseHandler {

	private Context mContext;
	private LocalBroadcastManager bm;
	/**
	 * Optional; when non-null its extras are merged into the Intent after "result" is set, so a
	 * key it shares with that extra replaces it.
	 */
	private Bundle mBundle;

	public static final String COMPLETED = "GetCurrentMissionTotalCompleted";
	public static final String FAILED = "GetCurrentMissionTotalFailed";

	public GetCurrentMissionTotalHandler (Context ctx, Bundle b){
		mContext = ctx;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = b;
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);

		if (error != null) {
			// A failure is broadcast unless the error's cause has the toString() of exactly
			// "java.io.InterruptedIOException", which only a message-less cause of that class
			// produces. An error without a cause is sent too; a null error sends nothing.
			if (error.getCause() == null || !error.getCause().toString().equals("java.io.InterruptedIOException")) {
				Intent i = new Intent(FAILED);
				if (mBundle != null) {
					i.putExtras(mBundle);
				}
				bm.sendBroadcast(i);
			}
		}
	}

	@Override
	public void onSuccess(String t) {
		super.onSuccess(t);

		// The task is a single field and an AsyncTask can be executed only once, so each handler
		// instance serves one successful response.
		parseTask.execute(t);

	}

	public void onParsed(RFMissionList m) {
		Intent i;
		if (m != null) {
			// For <rsp stat="ok"><missions total="3"/></rsp> the list has stat "ok" and total 3
			// and goes out as COMPLETED; any other stat, or a null list, gives FAILED with no
			// error details.
			if ("ok".equals(m.stat)) {
				i = new Intent(COMPLETED);
				i.putExtra("result", m);
			}
			else {
				i = new Intent(FAILED);
			}
		} else {
			i = new Intent(FAILED);
		}

		if (mBundle != null) {
			i.putExtras(mBundle);
		}
		bm.sendBroadcast(i);
	}

	private AsyncTask<String, Integer, RFMissionList> parseTask = new AsyncTask<String, Integer, RFMissionList>() {
		@Override
		protected RFMissionList doInBackground(String... strings) {
			// Parse exceptions are only printed, which leaves m null so onParsed reports FAILED.
			RFMissionList m = null;
			String content = strings[0];

			try {
				m = parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return m;
		}

		@Override
		protected void onPostExecute(RFMissionList m) {
			super.onPostExecute(m);
			onParsed(m);
		}


		private RFMissionList parse(String xml) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			return readMissionList(parser);
		}

		private RFMissionList readMissionList(XmlPullParser parser) throws XmlPullParserException, IOException {
			RFMissionList m = new RFMissionList();
			// stat is read from the current tag before require confirms it is rsp; a missing
			// attribute gives null, which onParsed treats as failure.
			m.stat = parser.getAttributeValue(null, "stat");

			parser.require(XmlPullParser.START_TAG, null, "rsp");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Only the "missions" tag is read, everything else is skipped
				if (name.equals("missions")) {
					m.total = Integer.parseInt(parser.getAttributeValue(null, "total"));
				} else {
					skip(parser);
				}
			}
			return m;
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// Counts nesting from the current start tag: for <a><b/></a> depth goes 1, 2, 1, 0 and
			// the parser stops on </a>, so the caller's next() moves past the whole element.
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
