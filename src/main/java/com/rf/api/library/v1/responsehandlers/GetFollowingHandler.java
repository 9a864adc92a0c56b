/*
 * Parses a following-list XML reply into an RFUserList and broadcasts the outcome locally.
 * onSuccess hands the body to a background AsyncTask, and its onPostExecute calls onParsed on the
 * main thread. COMPLETED carries the list under "result" when the rsp stat is "ok". FAILED
 * otherwise carries err_code and err_message recorded from any err element. Within rsp, the
 * following element supplies the total and its leading username children become RFUserListItem
 * entries; transport failures go straight to FAILED, and the constructor's Bundle is merged into
 * every broadcast.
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

public class GetFollowingHandler extends AsyncHttpResponseHandler {

	public static final String COMPLETED = "GetFollowingCompleted";
	public static final String FAILED = "GetFollowingFailed";

	private Context mContext;
	private LocalBroadcastManager bm;
	private Bundle mBundle;
	/**
	 * Set while an err element is parsed, and sent with FAILED.
	 */
	protected String errCode = "";
	/**
	 * Filled from the err element's errcode attribute and sent as err_message.
	 */
	private String errMsg = "";

	public GetFollowingHandler(Context ctx, Bundle b) {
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

		// The task is a field and an AsyncTask runs only once, so each handler instance handles a
		// single successful response.
		parseTask.execute(t);
	}

	public void onParsed(RFUserList concreteObject) {
		Intent i;
		if (concreteObject != null) {
			if ("ok".equals(concreteObject.stat)) {
				i = new Intent(COMPLETED);
				i.putExtra("result", concreteObject);
			}
			else {
				i = new Intent(FAILED);
				i.putExtra("err_code", errCode);
				i.putExtra("err_message", errMsg);
			}
		} else i = new Intent(FAILED);

		if (mBundle != null) {
			// Merged last, so a Bundle key matching "result", "err_code" or "err_message" replaces
			// that extra.
			i.putExtras(mBundle);
		}
		bm.sendBroadcast(i);
	}

	private AsyncTask<String, Integer, RFUserList> parseTask = new AsyncTask<String, Integer, RFUserList>() {
		@Override
		protected RFUserList doInBackground(String... strings) {
			RFUserList list = null;
			String content = strings[0];

			try {
				list = parse(content);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return list;
		}

		@Override
		protected void onPostExecute(RFUserList list) {
			super.onPostExecute(list);
			onParsed(list);
		}

		private RFUserList parse(String xml) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			return readUserList(parser);
		}

		private RFUserList readUserList(XmlPullParser parser) throws XmlPullParserException, IOException {
			RFUserList info = new RFUserList();
			// stat is read before require confirms the tag is rsp; if absent it is null and
			// onParsed sends FAILED.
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
				} else if (name.equalsIgnoreCase("following")) {
					// total is following's first attribute by position, e.g. "5" gives 5, and is
					// not checked against the number of usernames read.
					info.total = Integer.parseInt(parser.getAttributeValue(0));
					readUserListItem(parser, info);
				} else {
					skip(parser);
				}
			}
			return info;
		}

		private void readUserListItem(XmlPullParser parser, RFUserList list) throws XmlPullParserException, IOException {
			parser.require(XmlPullParser.START_TAG, null, "following");

			// Reads consecutive "username" elements and stops at the first other one
			while (parser.next() != XmlPullParser.END_TAG && (parser.getEventType() != XmlPullParser.START_TAG || parser.getName().equalsIgnoreCase("username"))) {

				if (parser.getEventType() == XmlPullParser.START_TAG) {

					// Positional reads: index 0 goes to both the constructor and stat, 1 to
					// firstname, 2 to lastname.
					RFUserListItem item = new RFUserListItem(parser.getAttributeValue(0));
					item.stat = parser.getAttributeValue(0);
					item.firstname = parser.getAttributeValue(1);
					item.lastname = parser.getAttributeValue(2);
					// nextText returns the text and leaves the parser on </username>, so the
					// loop's next() moves to the following sibling.
					item.username = parser.nextText();

					list.users.add(item);
				}
			}
		}

		private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				throw new IllegalStateException();
			}
			// For <p><q/></p> depth goes 1, 2, 1, 0, ending on </p> so the caller resumes after
			// the element.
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
