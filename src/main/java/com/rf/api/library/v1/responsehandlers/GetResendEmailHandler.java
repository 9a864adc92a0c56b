/*
 * Parses the XML reply to a resend-email request into an RFResponse and reports it by local
 * broadcast. Transport errors broadcast FAILED immediately. A successful body is parsed by an
 * AsyncTask that keeps only the root's stat attribute and any err element's attributes, and
 * onPostExecute passes the result to onParsed. Error details live in handler fields, not in the
 * response object, and are added only to a FAILED intent built from a parsed response.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFResponse;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetResendEmailHandler extends AsyncHttpResponseHandler {

	private Context mContext;
	private Bundle mBundle;
	private LocalBroadcastManager bm;
	public final static String COMPLETED = "GetResendEmailCompleted";
	public final static String FAILED = "GetResendEmailFailed";

	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Takes the err element's errcode attribute and is sent as err_message.
	 */
	private String errMsg = "";

	public GetResendEmailHandler(Context c, Bundle b) {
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

	public void onParsed(RFResponse info) {
		Intent intent;
		if (info != null) {
			// stat must equal "ok" exactly; a null stat, from a root without a stat attribute,
			// also yields FAILED.
			if ("ok".equals(info.stat)) {
				intent = new Intent(COMPLETED);
				intent.putExtra("result", info);
			} else {
				intent = new Intent(FAILED);
				intent.putExtra("err_code", errCode);
				intent.putExtra("err_message", errMsg);
			}
		} else {
			// Null comes from a parse that threw, so no error extras are attached.
			intent = new Intent(FAILED);
		}
		if (mBundle != null) {
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}

	private AsyncTask<String, Integer, RFResponse> parseTask = new AsyncTask<String, Integer, RFResponse>() {
		@Override
		protected RFResponse doInBackground(String... strs) {
			String content = strs[0];

			RFResponse response = null;
			try {
				response = this.parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(RFResponse result) {
			super.onPostExecute(result);

			onParsed(result);
		}

		private RFResponse parse(String in) throws XmlPullParserException,
				IOException {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(in));
			parser.nextTag();
			return readResponse(parser);
		}

		private RFResponse readResponse(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			RFResponse info = new RFResponse();
			// Read by name before the root tag is checked to be rsp.
			info.stat = parser.getAttributeValue(null, "stat");
			parser.require(XmlPullParser.START_TAG, null, "rsp");

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}

				// The err tag is matched case-insensitively, unlike the root, which must be
				// exactly rsp.
				if (parser.getName().equalsIgnoreCase("err")) {
					errCode = parser.getAttributeValue(null, "code");
					errMsg = parser.getAttributeValue(null, "errcode");
				} else
					skip(parser);
			}
			return info;
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException,
				IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// Depth counting consumes an unwanted element and its subtree, leaving the parser on
			// its end tag for the loop's next().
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
