/*
 * Parses a download-list XML reply into an RFDownloadList of RFPhoto entries and broadcasts the
 * outcome locally. onSuccess hands the body to a background AsyncTask, and its onPostExecute calls
 * onParsed on the main thread. onParsed sends COMPLETED with the list under "result" when the root
 * stat is "ok", and FAILED otherwise. While walking rsp the parser records err attributes into the
 * handler's errCode and errMsg fields, which the later broadcast reads, plus the contributor
 * attribute and each detail element inside downloadlist. HTTP failures broadcast FAILED directly,
 * and the constructor's Bundle goes with every broadcast.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFDownloadList;
import com.rf.api.library.v1.models.RFPhoto;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetDownloadListHandler extends AsyncHttpResponseHandler {

	public static final String COMPLETED = "GetUserDownloadListCompleted";
	public static final String FAILED = "GetUserDownloadListFailed";

	private Context mContext;
	private LocalBroadcastManager bm;
	private Bundle mBundle;
	/**
	 * Both stay null unless the reply contains an err element; errMsg is taken from that element's
	 * errcode attribute.
	 */
	private String errCode;
	private String errMsg;

	public GetDownloadListHandler(Context ctx, Bundle b) {
		mContext = ctx;
		bm = LocalBroadcastManager.getInstance(mContext);
		mBundle = b;
	}

	@Override
	public void onFailure(Throwable error, String content) {
		super.onFailure(error, content);

		// Sent for every transport failure, with no error extras.
		Intent i = new Intent(FAILED);
		if (mBundle != null) {
			i.putExtras(mBundle);
		}
		bm.sendBroadcast(i);
	}

	@Override
	public void onSuccess(String t) {
		super.onSuccess(t);

		// An AsyncTask runs only once and this one is a field, so a handler instance handles a
		// single successful response.
		parseTask.execute(t);
	}

	public void onParsed(RFDownloadList concreteObject) {
		Intent i;
		if (concreteObject != null) {
			// stat "ok" yields COMPLETED. Another stat yields FAILED carrying the err element's
			// values, or null if none was seen. A null list, meaning the XML threw, yields FAILED
			// with err_code "Cannot parse xml".
			if ("ok".equals(concreteObject.stat)) {
				i = new Intent(COMPLETED);
				i.putExtra("result", concreteObject);
			} else {
				i = new Intent(FAILED);
				i.putExtra("err_code", errCode);
				i.putExtra("err_message", errMsg);
			}
		} else {
			i = new Intent(FAILED);
			i.putExtra("err_code", "Cannot parse xml");
		}

		// Merged last, so a Bundle key equal to "result", "err_code" or "err_message" replaces the
		// value set above.
		if (mBundle != null) {
			i.putExtras(mBundle);
		}
        bm.sendBroadcast(i);
    }

    private AsyncTask<String, Integer, RFDownloadList> parseTask = new AsyncTask<String, Integer, RFDownloadList>() {
        @Override
        protected RFDownloadList doInBackground(String... strings) {
            RFDownloadList list = null;
            String content = strings[0];

            try {
                // Parse exceptions are printed and swallowed; the null result is reported by
                // onParsed as a parse failure.
                list = parse(content);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        protected void onPostExecute(RFDownloadList list) {
            super.onPostExecute(list);
            onParsed(list);
        }


        private RFDownloadList parse(String xml) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            return readDownloadList(parser);
        }

        private RFDownloadList readDownloadList(XmlPullParser parser) throws XmlPullParserException, IOException {
            RFDownloadList list;
            parser.require(XmlPullParser.START_TAG, null, "rsp");

            list = new RFDownloadList();
            list.downloads = new ArrayList<RFPhoto>();
	        // stat is the root's first attribute by position, whatever its name; a root with no
	        // attributes leaves stat null, which is reported as FAILED.
	        if (parser.getAttributeCount() > 0) {
	        	list.stat = parser.getAttributeValue(0);
	        }

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
	            String name = parser.getName();
	            if (name.equals("err")) {
		            errCode = parser.getAttributeValue(null, "code");
		            errMsg = parser.getAttributeValue(null, "errcode");
	            }
	            else if (name.equals("contributor")) {
                    // Reads the contributor's first attribute by position; nextTag then moves onto
                    // the empty element's end tag so the loop's next() continues after it.
                    list.contributor = parser.getAttributeValue(0);
                    parser.nextTag();
                }
                else if (name.equalsIgnoreCase("downloadlist")) {
                    // readItem requires the exact lowercase name downloadlist.
                    readItem(parser, list);
                }
                else {
                    skip(parser);
                }
            }
            return list;
        }

        private void readItem(XmlPullParser parser, RFDownloadList list) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, null, "downloadlist");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // A new RFPhoto is built for each child start tag, but only detail elements are
                // added to the list.
                RFPhoto p = new RFPhoto();
                if (name.equals("detail")) {
                    p.id = parser.getAttributeValue(null, "image_id");
                    p.contributorId = parser.getAttributeValue(null, "contributorid");
                    p.folder = parser.getAttributeValue(null, "folder");
                    p.filename = parser.getAttributeValue(null, "filename");
                    p.description = parser.getAttributeValue(null, "desc");
                    // Width and height are not in the reply and are set to 0.
                    p.width = 0;
                    p.height = 0;
                    p.downloadDate = parser.getAttributeValue(null, "dl_date");
                    p.downloadSize = parser.getAttributeValue(null, "dl_size");
                    // The earnings attribute is parsed as a double, e.g. earnings="1.25" gives
                    // 1.25.
                    p.downloadEarning = Double.parseDouble(parser.getAttributeValue(null, "earnings"));
                    list.downloads.add(p);
                } else {
                    skip(parser);
                    // skip already leaves the parser on the skipped element's end tag, so nextTag
                    // is bypassed to avoid moving onto the next sibling.
                    continue;
                }
                // Moves from the detail start tag to its end tag, which holds only when detail has
                // no text or children.
                parser.nextTag();
            }
        }

        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Starts at 1 for the current start tag and returns once the matching end tag brings
            // it back to 0.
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
