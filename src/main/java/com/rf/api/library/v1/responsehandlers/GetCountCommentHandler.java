/*
 * Turns the XML body of a comment-count request into a local broadcast. onSuccess hands the body
 * to parseTask, which parses it off the main thread into an RFStatus, storing the "total"
 * attribute of a "comments" element as status and copying "err" attributes into the handler's
 * errCode and errMsg fields. onPostExecute then calls onParsed on the main thread, which
 * broadcasts COMPLETED with the result or FAILED with the error extras. A transport failure
 * broadcasts FAILED at once, and the caller's bundle is merged into every broadcast.
 */
package com.rf.api.library.v1.responsehandlers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.rf.api.library.v1.models.RFStatus;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Handles the response of a request that gets the number of comments for an
 * image; the count is read from the "total" attribute of "comments".
 */

public class GetCountCommentHandler extends AsyncHttpResponseHandler {


    public static final String COMPLETED = "GetCountCommentCompleted";
    public static final String FAILED = "GetCountCommentFailed";
    /**
     * uaBundle is the data will carry to the caller.
     */
    private Bundle uaBundle;
    /**
     * Context of control
     */
    private Context uaContext;

    /**
     * LocalBroadcastManager makes sure data will not leak outside of
     * application.
     */
    private LocalBroadcastManager bm;
    /**
     * Written by readStatus on the background thread and read by onParsed after onPostExecute;
     * both stay "" when the response has no "err" element.
     */
    protected String errCode = "";
    private String errMsg = "";

    public GetCountCommentHandler(Context context, Bundle bundle) {

        uaContext = context;
        bm = LocalBroadcastManager.getInstance(uaContext);

        uaBundle = bundle;

    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content);

        // Sent for every failure cause, with no err_code or err_message extras.
        Intent intent = new Intent(GetCountCommentHandler.FAILED);
        if (uaBundle != null) {
            intent.putExtras(uaBundle);

        }
        bm.sendBroadcast(intent);
    }

    @Override
    public void onSuccess(String content) {
        super.onSuccess(content);
        // An AsyncTask can be executed only once, so this handler can process a single successful
        // response; a second onSuccess on the same instance throws IllegalStateException.
        parseTask.execute(content);
    }

    private AsyncTask<String, Integer, RFStatus> parseTask = new AsyncTask<String, Integer, RFStatus>() {
        @Override
        protected RFStatus doInBackground(String... params) {

            String content = params[0];
            // Stays null when parsing throws, and onParsed turns null into a bare FAILED
            // broadcast.
            RFStatus list = null;
            try {
                list =  parse(content);

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return list;
        }

        @Override
        protected void onPostExecute(RFStatus msg) {
            super.onPostExecute(msg);
            onParsed(msg);
        }


        private RFStatus parse(String content) throws XmlPullParserException,
                IOException {

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
                    false);
            parser.setInput(new StringReader(content));
            parser.nextTag();
            return readStatus(parser);
        }

        private RFStatus readStatus(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            RFStatus response = new RFStatus();

            // Read before the require check, so a root other than "rsp" makes require throw, and
            // the whole result becomes null.
            response.stat = parser.getAttributeValue(null, "stat");

            parser.require(XmlPullParser.START_TAG, null, "rsp");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("err")) {
                    errCode = parser.getAttributeValue(null, "code");
                    errMsg = parser.getAttributeValue(null, "errcode");
                } else if (name.equalsIgnoreCase("comments")) {
                    // The count is kept as the raw attribute string: a comments element with
                    // total="12" gives status "12".
                    response.status = parser.getAttributeValue(null, "total");
                } else {
                    skip(parser);
                }
            }
            return response;

        }

        /**
         * Skips the current element, including all nested elements.
         */
        private void skip(XmlPullParser parser)
                throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts open elements so that the nested ones are consumed: for a element a holding
            // an empty element b, depth goes 1, 2 at b's start, 1 at b's end and 0 at a's end,
            // leaving the parser on a's end tag.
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
     * Broadcasts the parsed response.
     */
    public void onParsed(RFStatus response) {

        Intent intent;

        if (response != null) {
            // Only an exact "ok" counts as success; a missing stat attribute gives null here and
            // is treated as failure.
            if ("ok".equals(response.stat)) {
                intent = new Intent(GetCountCommentHandler.COMPLETED);
                intent.putExtra("result", response);
            } else {
                intent = new Intent(GetCountCommentHandler.FAILED);
                intent.putExtra("err_code", errCode);
                intent.putExtra("err_message", errMsg);
            }
        } else {
            intent = new Intent(GetCountCommentHandler.FAILED);
        }
        // putExtras replaces keys already set, so a bundle entry named "result" or "err_code"
        // would overwrite the handler's own extra.
        if (uaBundle != null) {
            intent.putExtras(uaBundle);
        }
        bm.sendBroadcast(intent);
    }
}
