/*
 * Parses a session-renewal XML response into an RFLogin and reports it by local broadcast.
 * Transport errors broadcast FAILED at once. A successful body is parsed by an AsyncTask that
 * reads stat from the rsp root and then the status, err and session children, and onPostExecute
 * hands the result to onParsed. An err element's values are kept in handler fields rather than in
 * the RFLogin, so onParsed can add them to a FAILED intent.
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

public class GetRenewSessionHandler extends AsyncHttpResponseHandler {
	private Context mContext;
	private Bundle mBundle;
	private LocalBroadcastManager bm;
	public final static String COMPLETED = "GetRenewSessionCompleted";
	public final static String FAILED = "GetRenewSessionFailed";
	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Holds the err element's errcode attribute, which is sent as err_message.
	 */
	private String errMsg = "";

	public GetRenewSessionHandler(Context c, Bundle b) {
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

		// The single AsyncTask allows one successful response per handler instance.
		parseTask.execute(content);
	}

	public void onParsed(RFLogin response) {
		Intent intent;
		if (response != null){
			if ("ok".equals(response.stat)) {
				intent = new Intent(COMPLETED);
				intent.putExtra("result", response);
			} else {
				// When no err element was parsed, err_code and err_message are sent as empty
				// strings.
				intent = new Intent(FAILED);
				intent.putExtra("err_code", errCode);
				intent.putExtra("err_message", errMsg);
			}
		} else {
			// A parse that threw yields null here, and the FAILED intent carries no error extras.
			intent = new Intent(FAILED);
		}
		if (mBundle != null) {
			intent.putExtras(mBundle);
		}
		bm.sendBroadcast(intent);
	}

	private AsyncTask<String, Integer, RFLogin> parseTask = new AsyncTask<String, Integer, RFLogin>() {
		@Override
		protected RFLogin doInBackground(String... strs) {
			String content = strs[0];

			RFLogin response = null;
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
			return readStatus(parser);

		}

		private RFLogin readStatus(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			RFLogin info = new RFLogin();
			// Read by name, so attribute order does not matter; null when the root has no stat
			// attribute.
			info.stat = parser.getAttributeValue(null, "stat");
			parser.require(XmlPullParser.START_TAG, null, "rsp");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("err")) {
					errCode = parser.getAttributeValue(null, "code");
					errMsg = parser.getAttributeValue(null, "errcode");
				} else if (name.equalsIgnoreCase("status")) {
					// A status child's text overrides the root's stat attribute.
					info.stat = parser.nextText();
				} else if (name.equalsIgnoreCase("session")) {
					info.sesskey = parser.getAttributeValue(null, "sesskey");
					info.username = parser.getAttributeValue(null, "username");
					info.secret = parser.getAttributeValue(null, "secret");
					info.lightboxid = parser.getAttributeValue(null,
							"lightboxid");
					try {
						// A missing or non-numeric period makes parseInt throw, which is caught
						// and leaves period at 0.
						info.period = Integer.parseInt(parser
								.getAttributeValue(null, "period"));
					} catch (Exception e) {
						info.period = 0L;
					}
				} else {
					skip(parser);
				}
			}
			return info;
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException,
				IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// Consumes the current element and all its descendants by counting depth down to 0.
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
